/*
 * Paints scroll bars with thumbs in a flat colour shaded by a white gradient, and tracks filled
 * with a gradient of the thumb colour. The arrow buttons at both ends are JDortelioArrowButton
 * instances, built from the orientation and the scroll bar component kept from construction. Both
 * the thumb and the track pick their gradient call by the bar's orientation.
 */
package com.dortelio.plaf;

import com.dortelio.util.GraphicsOps;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Scrollbar;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalScrollBarUI;

public class DortelioScrollBarUI extends MetalScrollBarUI {

    /**
     * Shared by every scroll bar and set once from the button background at class load. Through
     * isDarkCol it also decides the track's base colour and gradient settings.
     */
    public static Color thumbBackgroundCol = DortelioLookAndFeel.buttonBackgroundCol;

    /**
     * The component passed to createUI, handed to each arrow button.
     */
    JComponent comp;

    public DortelioScrollBarUI(JComponent comp) {
        this.comp = comp;
        comp.setOpaque(false);
    }

    public static ComponentUI createUI(JComponent comp) {
        return new DortelioScrollBarUI(comp);
    }

    protected JButton createIncreaseButton(int orientation) {
        return new JDortelioArrowButton(orientation, comp);
    }

    protected JButton createDecreaseButton(int orientation) {
        return new JDortelioArrowButton(orientation, comp);
    }

    protected void paintThumb(Graphics g, JComponent c, Rectangle thumbBounds) {
        // A disabled scroll bar gets no thumb, only the track.
        if (!c.isEnabled()) return;

        // Translating makes the following coordinates thumb-relative, and the matching translate
        // at the end restores the origin. The two calls must stay paired, or later painting is
        // shifted. The fill leaves out the top and bottom rows, which the 3D border covers.
        g.translate(thumbBounds.x,thumbBounds.y);
        g.setColor(thumbBackgroundCol);
        g.fillRect(0,1,thumbBounds.width,thumbBounds.height-2);
        // scrollbar is the inherited field for the painted bar. The AWT Scrollbar.VERTICAL has the
        // same value, 1, as the Swing constant, so the comparison matches vertical bars.
        if (scrollbar.getOrientation() == Scrollbar.VERTICAL)
          GraphicsOps.paintHorizontalGradient(g, Color.WHITE, 1, 1, thumbBounds.width-2, thumbBounds.height-2, 0.66f, 1f, 0.054f, false);
        else GraphicsOps.paintVerticalGradient(g, Color.WHITE, 1, 1, thumbBounds.width-2, thumbBounds.height-2, 0.66f, 1f, 0.054f, false);

        g.setColor(DortelioLookAndFeel.buttonBorderCol);
        g.draw3DRect(0, 0, thumbBounds.width-1,thumbBounds.height-1,true);

        g.translate(-thumbBounds.x,-thumbBounds.y);
    }

    protected void paintTrack(Graphics g, JComponent c, Rectangle trackBounds) {
        // The base fill is the opposite extreme of the thumb: white under a dark thumb and black
        // otherwise. A gradient of the thumb colour then covers it, with 0.0242 and a final false
        // for a dark thumb, and 0.01974 and true for a light one.
        Color bc = Color.BLACK;
        if (GraphicsOps.isDarkCol(thumbBackgroundCol)) bc = Color.WHITE;

        g.setColor(bc);
        g.fillRect(trackBounds.x, trackBounds.y, trackBounds.width-1, trackBounds.height-1);

        if (scrollbar.getOrientation() == Scrollbar.VERTICAL) {
            if (GraphicsOps.isDarkCol(thumbBackgroundCol))
              GraphicsOps.paintHorizontalGradient(g, thumbBackgroundCol, trackBounds.x,trackBounds.y, 
                                       trackBounds.x+trackBounds.width,trackBounds.y+trackBounds.height, 
                                       0.66f, 1f, 0.0242f, false);
            else GraphicsOps.paintHorizontalGradient(g, thumbBackgroundCol, trackBounds.x,trackBounds.y,
                                           trackBounds.x+trackBounds.width,trackBounds.y+trackBounds.height,
                                           0.66f, 1f, 0.01974f, true);
        } else {
            if (GraphicsOps.isDarkCol(thumbBackgroundCol))
              GraphicsOps.paintVerticalGradient(g, thumbBackgroundCol, trackBounds.x,trackBounds.y,
                                      trackBounds.x+trackBounds.width,trackBounds.y+trackBounds.height,
                                      0.66f, 1f, 0.0242f, false);
            else GraphicsOps.paintVerticalGradient(g, thumbBackgroundCol, trackBounds.x,trackBounds.y,
                                          trackBounds.x+trackBounds.width,trackBounds.y+trackBounds.height,
                                          0.66f, 1f, 0.01974f, true);
        }

        // The outline colour is derived from bc with factor 0.74 and drawn as a lowered 3D
        // rectangle. This makes the track look recessed against the thumb's raised rectangle.
        g.setColor(GraphicsOps.getRatioCol(bc, 0.74f, 1f));
        g.draw3DRect(trackBounds.x, trackBounds.y, trackBounds.width-1, trackBounds.height-1, false);
    }

}
