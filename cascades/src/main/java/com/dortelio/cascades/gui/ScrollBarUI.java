/*
 * Restyles Metal scroll bars using colors read at paint time: the browser viewport's background
 * and foreground, and the current border colors. Swing obtains instances through the static
 * createUI. Both arrow buttons share one static colors object whose getters fetch the live colors
 * on every call. The thumb is filled with the background and shaded with a white or black
 * gradient, depending on how dark the background is. The track is filled with the contrasting
 * color and then shaded toward the background.
 */
package com.dortelio.cascades.gui;

import com.dortelio.cascades.Borders;
import com.dortelio.cascades.Viewport;
import com.dortelio.plaf.DortelioLookAndFeel;
import com.dortelio.plaf.JDortelioArrowButton;
import com.dortelio.util.GraphicsOps;

import java.awt.Adjustable;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalScrollBarUI;

public class ScrollBarUI extends MetalScrollBarUI {
   /**
    * Component passed to createUI; it is handed to each arrow button.
    */
   JComponent comp;
   /**
    * Shared by every scroll bar; because its getters read current colors, a color change needs no
    * rebuild here.
    */
   public static OurArrowButtonColors arrowButtonColors = new OurArrowButtonColors();

   public ScrollBarUI(JComponent comp) {
      this.comp = comp;
      comp.setOpaque(false);
   }

   public static ComponentUI createUI(JComponent c) {
      return new ScrollBarUI(c);
   }

   @Override
   protected JButton createIncreaseButton(int orientation) {
      return new JDortelioArrowButton(orientation, comp, arrowButtonColors);
   }

   @Override
   protected JButton createDecreaseButton(int orientation) {
      return new JDortelioArrowButton(orientation, comp, arrowButtonColors);
   }

   @Override 
   protected void paintThumb(Graphics g, JComponent c, Rectangle thumbBounds) {
      // A disabled bar gets no thumb at all.
      if(!c.isEnabled())
         return;
      // Shifts the origin so thumb drawing can use local coordinates; the translate back at the
      // end must stay paired with this one.
      g.translate(thumbBounds.x, thumbBounds.y);
      Color col = Viewport.browser.getBackgroundColor();
      g.setColor(col);
      g.fillRect(0,2,thumbBounds.width, thumbBounds.height-2);
      if(GraphicsOps.isDarkCol(col)) {
         // A vertical bar shades across its width with a horizontal gradient, and a horizontal bar
         // shades across its height.
         if(scrollbar.getOrientation() == Adjustable.VERTICAL) {
            GraphicsOps.paintHorizontalGradient(g, Color.WHITE, 1, 1, thumbBounds.width-1, thumbBounds.height-2, .66f, 1f, 0.054f, false);
         } else {
            GraphicsOps.paintVerticalGradient(g, Color.WHITE, 1, 1, thumbBounds.width-1, thumbBounds.height-1, .66f, 1f, 0.054f, false);
         }
      } else {
         if(scrollbar.getOrientation() == Adjustable.VERTICAL) {
            GraphicsOps.paintHorizontalGradient(g, Color.BLACK, 1, 1, thumbBounds.width-1, thumbBounds.height-2, .66f, 1f, .054f, true);
         } else {
            GraphicsOps.paintVerticalGradient(g, Color.BLACK, 1, 1, thumbBounds.width-1, thumbBounds.height-1, .66f, 1f, .054f, true);
         }
      }
      g.setColor(Borders.getCurrentBorderColorDark());
      // A raised outer rectangle and a sunken inner one, both in the dark border color.
      g.draw3DRect(0, 0, thumbBounds.width-1, thumbBounds.height-1, true);
      g.draw3DRect(1, 1, thumbBounds.width-3, thumbBounds.height-3, false);
      g.translate(-thumbBounds.x, -thumbBounds.y);
   }

   @Override
   protected void paintTrack(Graphics g, JComponent c, Rectangle trackBounds) {
      Color col = Viewport.browser.getBackgroundColor();
      Color bc = Color.BLACK;
      if(GraphicsOps.isDarkCol(col))
         bc = Color.WHITE;
      g.setColor(bc);
      // The contrasting fill shows through under the gradient of the background color laid over
      // it.
      g.fillRect(trackBounds.x, trackBounds.y, trackBounds.width, trackBounds.height);
      if(GraphicsOps.isDarkCol(col)) {
         GraphicsOps.paintHorizontalGradient(g, col, trackBounds.x, trackBounds.y, trackBounds.x+trackBounds.width, trackBounds.y+trackBounds.height, .66f, 1f, 0.0242f, false);
      } else {
         GraphicsOps.paintHorizontalGradient(g, col, trackBounds.x, trackBounds.y, trackBounds.x+trackBounds.width, trackBounds.y+trackBounds.height, .66f, 1f, 0.01974f, true);
      }
      // The contrast color passed through getRatioCol with ratio 0.74 is used for the sunken
      // outline.
      bc = GraphicsOps.getRatioCol(bc,.74f,1f);
      g.setColor(bc);
      g.draw3DRect(trackBounds.x, trackBounds.y, trackBounds.width-1, trackBounds.height-1, false);
   }

   public static class OurArrowButtonColors extends JDortelioArrowButton.ArrowButtonColors {
      @Override
      public Color getBackgroundCol() {
         return Viewport.browser.getBackgroundColor();
      }

      @Override
      public Color getBackgroundHoverCol() {
         // Derived from the live background on every call, so hover follows background changes.
         Color c = Viewport.browser.getBackgroundColor();
		 //Pure black cannot be brightened by a ratio, so start from a dark gray
		 if(c.getRed() == 0 && c.getGreen() == 0 && c.getBlue() == 0)
		    c = new Color(42,42,42);
         return GraphicsOps.getRatioCol(c, 1.42f, 1f);
      }

      @Override
      public Color getBackgroundPressedCol() {
         return DortelioLookAndFeel.buttonPressedCol;
      }

      @Override
      public Color getDisabledBackgroundCol() {
         return DortelioLookAndFeel.buttonBackgroundDisabledCol;
      }

      @Override
      public Color getForegroundCol() {
         return Viewport.browser.getForegroundColor();
      }

      @Override
      public Color getDisabledForegroundCol() {
         return DortelioLookAndFeel.buttonForegroundDisabledCol;
      }

      public Color getBorderCol() {
         return Borders.getCurrentBorderColor();
      }

      public Color getDisabledBorderCol() {
         // Uses the same 0.74 ratio as the track outline, applied to the current border color.
         return GraphicsOps.getRatioCol(Borders.getCurrentBorderColor(),.74f,1f);
      }
   }
}
