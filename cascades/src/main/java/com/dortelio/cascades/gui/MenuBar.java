/*
 * Paints a translucent menu bar background from a cached ARGB image, and keeps the navigation bar
 * in step with the frame width. paintComponent calls getBI, which rebuilds the static image only
 * when the image is missing or the "Background color" option has changed. It then draws the image
 * and two border lines. updateNavBar and setRigidSize queue their tasks on the Swing event thread,
 * which runs queued tasks in order. UpdateNavBar shows or hides buttons by frame width.
 * SetRigidSize reads that visibility to size the boxes on either side of the nav bar through the
 * static rigidSize.
 */
package com.dortelio.cascades.gui;

import com.dortelio.cascades.Borders;
import com.dortelio.cascades.Browser;
import com.dortelio.cascades.Opts;
import com.dortelio.cascades.ProxyWindow;
import com.dortelio.cascades.Window;
import com.dortelio.util.GraphicsOps;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

public class MenuBar extends JMenuBar {
   /**
    * Shared by every MenuBar instance, so a rebuild by one bar is seen by all of them.
    */
   public static BufferedImage bi = null;
   /**
    * Stays 0 until getBI first runs with a non-zero size, which forces the first build.
    */
   int lastWidth = 0;
   /**
    * Background color used for the last build; a change in the option triggers a rebuild.
    */
   Color lastCol;
   /**
    * When false, paintComponent skips the image but still draws the border lines.
    */
   public boolean paintBack = true;
   /**
    * Width computed by SetRigidSize and applied to both fileMenuBar and winButtonsBox.
    */
   static int rigidSize;

   public MenuBar() {
      //Background is drawn in paintComponent
      setOpaque(false);
   }

   /**
    * Does nothing while the bar has zero width or height. A width change alone never rebuilds the
    * image, because the image is as wide as the longer screen side. For example, a 1920x1080
    * screen gives a 1920-pixel-wide image in either orientation. The height is the bar height plus
    * 8, or the bar height alone with minimalist borders.
    */
   public void getBI() {
      if(getWidth() > 0 && getHeight() > 0) {
         if(bi == null || lastWidth == 0 || !lastCol.equals(Opts.getColorOption("Background color", Color.GRAY))) {
            Dimension av = Toolkit.getDefaultToolkit().getScreenSize();
            int mwOff = 0;
            if(!Opts.getBooleanOption("Minimalist window borders", false))
               mwOff = 8;
            bi = new BufferedImage(Math.max((int)av.getWidth(), (int)av.getHeight()), getHeight()+mwOff, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = bi.createGraphics();
            // The fill is the background option color passed through getRatioCol with ratio 1.24.
            Color c = GraphicsOps.getRatioCol(Opts.getColorOption("Background color", Color.GRAY), 1.24f, 1f);
            g2.setColor(c);
            if (ProxyWindow.areWR() || !ProxyWindow.isXP()) {
               //Invert the window transparency for the menu background
               float al = (1f-Opts.getIntegerOption("Window transparency", 74).intValue()/100.00f)*1.24f;
               g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.min(1f, al)));
            } 
            g2.fillRect(0, 0, bi.getWidth(), getHeight()+mwOff);
            // Returns to full opacity so the gradient is not scaled again by the fill's alpha.
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
            // On a dark fill a white gradient is used, on a light fill a black one, with the final
            // flag reversed.
            if(GraphicsOps.isDarkCol(c)) {
               GraphicsOps.paintVerticalGradient(g2, Color.WHITE, 0, 0, bi.getWidth(), getHeight()+mwOff, .66f, 1f, .025f, false);
            } else {
               GraphicsOps.paintVerticalGradient(g2, Color.BLACK, 0, 0, bi.getWidth(), getHeight()+mwOff, .66f, 1f, .025f, true);
            }
         }
         // Recorded after every sized call, so later calls rebuild only when the color option
         // changes.
         lastWidth = getWidth();
         lastCol = Opts.getColorOption("Background color", Color.GRAY);
      }
   }

   @Override
   public void paintComponent(Graphics g) {
      // The bar is non-opaque, so this image is its only background.
      getBI();
      if(paintBack && bi != null)
         g.drawImage(bi, 0, 0, this);
      // The last row gets the light border color and the row above it the dark one.
      if(!Window.fullScreen) {
         g.setColor(Borders.borderColors.get(Borders.currentBorder));
         g.drawLine(0, getHeight()-1, getWidth(), getHeight()-1);
         g.setColor(Borders.borderColorsDark.get(Borders.currentBorder));
         g.drawLine(0, getHeight()-2, getWidth(), getHeight()-2);
      }
   }

   /**
    * Frame width at the previous SetRigidSize run, used to repaint the content pane only on a
    * width change.
    */
   static int lastFrameWidth = 0;

   /**
    * The event queue calls run() directly on the event thread; no separate thread is started.
    */
   public static void setRigidSize() {
      SwingUtilities.invokeLater(new SetRigidSize());
   }

   //Sizes the boxes on either side of the navigation bar from the frame width
   static class SetRigidSize extends Thread {
      @Override
      public void run() {
         JFrame frame = Window.frame;
         if(frame != null && frame.isVisible()) {
            Rectangle av = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
            // Starts from the full control width and subtracts each hidden control's width. For
            // example, a 1000-wide frame with every control shown gives (1000-546)/2 = 227. A
            // 600-wide frame gives 27, which the floor raises to 78.
            int navWidth = 546;
            if(!SlideshowPanel.slideshowTimeoutSpinnerBox.isVisible())
               navWidth -= 76;
            if(!SlideshowPanel.slideshowActivateButton.isVisible())
               navWidth -= 35;
            if(!Browser.rotateClockButton.isVisible())
               navWidth -= Browser.NAV_BUTTONS_WIDTH*2;
            if(!Browser.randomButton.isVisible())
               navWidth -= Browser.NAV_BUTTONS_WIDTH;
            if(!Browser.tagFavoriteButton.isVisible())
               navWidth -= Browser.NAV_BUTTONS_WIDTH*2;
            if(!Browser.sizeToggleButton.isVisible())
               navWidth -= Browser.NAV_BUTTONS_WIDTH*2;
            if(!Browser.nextInFolderButton.isVisible())
               navWidth -= Browser.NAV_BUTTONS_WIDTH*2;
            rigidSize = Math.max((Window.frame.getWidth()-(navWidth))/2,78);
            
            // An aspect ratio below 1 means the usable screen area is taller than wide.
            if(((float)av.getWidth())/((float)av.getHeight()) < 1)
               Window.screenIsPortrait = true;
            else
               Window.screenIsPortrait = false;

         } else {
            // Fixed width used while the frame is missing or hidden.
            rigidSize = 210;
         }
         // Compared before the sizes are overwritten, so revalidate runs only when the width
         // really changes.
         boolean resized = Browser.fileMenuBar.getPreferredSize().width != rigidSize;
         Browser.fileMenuBar.setMaximumSize(new Dimension(rigidSize, Browser.MENU_HEIGHT));
         Browser.fileMenuBar.setMinimumSize(new Dimension(rigidSize, 26));
         Browser.fileMenuBar.setPreferredSize(new Dimension(rigidSize, 28));
         Browser.winButtonsBox.setMaximumSize(new Dimension(rigidSize, Browser.MENU_HEIGHT));
         Browser.winButtonsBox.setMinimumSize(new Dimension(rigidSize, 26));
         Browser.winButtonsBox.setPreferredSize(new Dimension(rigidSize, 28));
         if(resized)
            Browser.fileMenuBar.revalidate(); // lay the bar out with the new sizes
         if(frame != null && frame.getContentPane() != null) {
            // Repaints only when the frame width differs from the last run, then records the new
            // width.
            if(lastFrameWidth != frame.getWidth())
               frame.getContentPane().repaint();
            lastFrameWidth = frame.getWidth();
         }
      }
   }

   //Frame width above which the slideshow timeout controls are shown
   public static int slideshowTimeoutThreshold = 750;

   public static void updateNavBar() {
      SwingUtilities.invokeLater(new UpdateNavBar());
   }

   static class UpdateNavBar extends Thread {
      @Override
      public void run() {
         if(Window.frame != null) {
            // Thresholds fall in steps: 750 (timeout controls), 654, 606, 518, 486, 426, 352, then
            // 280 for the whole nav panel. For example, w=500 hides the timeout controls, the
            // activate button, the rotate buttons and the random button, and keeps the tag and
            // full-screen buttons and everything below them. A hidden control shrinks navWidth in
            // SetRigidSize.
            int w = Window.frame.getWidth();
            if(w>slideshowTimeoutThreshold) {
               SlideshowPanel.slideshowTimeoutSpinnerBox.setVisible(true);
               SlideshowPanel.slideshowTimeoutLabel.setVisible(true);
            } else {
               SlideshowPanel.slideshowTimeoutSpinnerBox.setVisible(false);
               SlideshowPanel.slideshowTimeoutLabel.setVisible(false);
            }
            if(w>654) {
               SlideshowPanel.slideshowActivateButton.setVisible(true);
            } else {
               SlideshowPanel.slideshowActivateButton.setVisible(false);
            }	
            if(w>606) {
               Browser.rotateCounterClockButton.setVisible(true);
               Browser.rotateClockButton.setVisible(true);
            } else {
               Browser.rotateCounterClockButton.setVisible(false);
               Browser.rotateClockButton.setVisible(false);
            }
            if(w>518) {
               Browser.randomButton.setVisible(true);
               Browser.randomButton.setVisible(true);
            } else {
               Browser.randomButton.setVisible(false);
               Browser.randomButton.setVisible(false);
            }
            if(w>486) {
               Browser.tagFavoriteButton.setVisible(true);
               Browser.fullScreenButton.setVisible(true);
            } else {
               Browser.tagFavoriteButton.setVisible(false);
               Browser.fullScreenButton.setVisible(false);
            }
            if(w > 426) {
               Browser.sizeToggleButton.setVisible(true);
               Browser.annotateButton.setVisible(true);
            } else {
               Browser.sizeToggleButton.setVisible(false);
               Browser.annotateButton.setVisible(false);
            }
            if(w>352) {
               Browser.nextInFolderButton.setVisible(true);
               Browser.previousInFolderButton.setVisible(true);
            } else {
               Browser.nextInFolderButton.setVisible(false);
               Browser.previousInFolderButton.setVisible(false);
            }
            if(w>280) {
               Browser.navPanel.setVisible(true);
            } else {
               Browser.navPanel.setVisible(false);
            }
         } 
      }
   }
}
