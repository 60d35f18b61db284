/*
 * Lays out the middle navigation row and paints its rounded translucent background. The in-folder
 * and step buttons flank the random button, with an 11-pixel strut before the leftmost one, and
 * the slideshow panel sits on the east side. The background is a faint black rounded rectangle,
 * centered when the panel is wider than its parent. When the slideshow activate button is visible,
 * a divider line is drawn whose position depends on whether the timeout controls are shown.
 */
package com.dortelio.cascades.gui;

import com.dortelio.cascades.Browser;
import com.dortelio.cascades.Window;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Box;
import javax.swing.JPanel;

public class MiddleNav extends EmptyBorderPanel {
   public MiddleNav() {
      add(new SlideshowNav(), "Center");
      add(Browser.slideshowPanel, "East");
   }

   class SlideshowNav extends EmptyBorderPanel {
      public SlideshowNav() {
         JPanel west = new EmptyBorderPanel();
         JPanel western = new EmptyBorderPanel();
         western.add(Box.createHorizontalStrut(11), "West");
         western.add(Browser.previousInFolderButton, "Center");
         west.add(western, "West");
         west.add(Browser.previousButton, "East");
         JPanel east = new EmptyBorderPanel();
         east.add(Browser.nextButton, "West");
         east.add(Browser.nextInFolderButton, "East");
         
         add(west, "West");
         add(Browser.randomButton, "Center");
         add(east, "East");
      }
   }

   @Override
   public void paintComponent(Graphics g) {
      Graphics2D g2 = (Graphics2D)g;
      // For example, a 600-wide panel in a 500-wide parent gives xOff 50. The rectangle then
      // starts at x=51 and is 600-3-100 = 497 wide, matching the parent.
      int xOff = 0;
      //Center the rounded background when wider than the parent
      if(getParent().getWidth()<getWidth())
         xOff = (int)(((float)getWidth()-getParent().getWidth())/2f);
      g2.setColor(Color.BLACK);
      g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .23f));
      g2.fillRoundRect(1+xOff, 2, getWidth()-3-2*xOff, getHeight()-7, 30, 38);
      g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .33f));
      g2.drawRoundRect(1+xOff, 2, getWidth()-3-2*xOff, getHeight()-7, 30, 38);

      g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .25f));
      g2.setColor(Color.BLACK);
      if(SlideshowPanel.slideshowActivateButton.isVisible()) {
         // The divider sits 44 pixels from the right edge when only the activate button shows, or
         // 118 when the frame is wide enough for the timeout controls. This is the same threshold
         // test UpdateNavBar uses.
         int x = getWidth()-44;
         if(Window.frame.getWidth()>MenuBar.slideshowTimeoutThreshold)
            x = getWidth()-118;
         g2.drawLine(x, 5, x, getHeight()-6);
         g2.setColor(Color.WHITE);
         // A white line one pixel to the left, and one pixel longer at each end, is paired with
         // the dark line.
         g2.drawLine(x-1, 4, x-1, getHeight()-7);
      }
      // Leaves the Graphics fully opaque and with antialiasing off for any painting that follows
      // on it.
      g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
   }
}
