/*
 * Draws the radio indicator of radio-button menu items from four 10x10 icons built in code, one
 * for each mix of selected and enabled. createUI styles the item and rebuilds all four icons, so
 * they pick up the current look-and-feel colours and translucentMenus setting. paintMenuItem then
 * chooses one icon from the item's state and passes it as the check icon to the basic menu item
 * painter, with antialiasing turned on.
 */
package com.dortelio.plaf;

import com.dortelio.util.GraphicsOps;
import com.dortelio.util.Lang;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.plaf.basic.BasicRadioButtonMenuItemUI;

public class DortelioRadioButtonMenuItemUI extends BasicRadioButtonMenuItemUI {
  /**
   * The icons are built at class load and replaced on every createUI call, and each one is shared
   * by all radio menu items.
   */
  static Icon chkIcon = getCheckIcon(false, true),
              chkSelIcon = getCheckIcon(true, true),
              chkDisabled = getCheckIcon(false, false),
              chkSelDisabled = getCheckIcon(true, false);
  
  public static BasicRadioButtonMenuItemUI createUI(JComponent c) {
    c.setOpaque(false);
    c.setFont(Lang.getInternationalizedFont(DortelioLookAndFeel.menuItemFont));
    c.setForeground(DortelioLookAndFeel.popupMenuForegroundCol);
    c.setBorder(DortelioLookAndFeel.menuItemBorder);
    chkIcon = getCheckIcon(false, true);
    chkSelIcon = getCheckIcon(true, true);
    chkDisabled = getCheckIcon(false, false);
    chkSelDisabled = getCheckIcon(true, false);
    return new DortelioRadioButtonMenuItemUI();
  }

  protected void paintMenuItem(Graphics g, JComponent c, Icon checkIcon, Icon arrowIcon, 
                               Color background, Color foreground, int defaultTextIconGap)
  {
    // Starts from the enabled-selected icon and replaces it only when the state differs. A
    // disabled item takes one of the two disabled icons, and an enabled unselected item takes
    // chkIcon. The checkIcon argument is not used.
    Icon chk = chkSelIcon;
    if (!((JRadioButtonMenuItem)c).isEnabled()) {
      if (((JRadioButtonMenuItem)c).isSelected()) chk = chkSelDisabled; else chk = chkDisabled;
    } else {
      if (!((JRadioButtonMenuItem)c).isSelected()) chk = chkIcon;
    }
    Graphics2D g2 = (Graphics2D)g;
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    super.paintMenuItem(g2, c, chk, arrowIcon, background, foreground, defaultTextIconGap);
  }

  
  /**
   * The outline colour is the disabled border colour when disabled; otherwise it is the foreground
   * colour under translucent menus, or black. In the plain style a selected icon gets a smaller
   * inner oval, while the translucent style adds softened pixels along the ring's flat edges and
   * at its corners.
   */
  public static Icon getCheckIcon(boolean sel, boolean enabled) {
    BufferedImage bi = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
    Graphics g = bi.createGraphics();
    if (!enabled) {
      g.setColor(DortelioLookAndFeel.buttonBorderDisabledCol);
    } else {
      if (DortelioLookAndFeel.translucentMenus) g.setColor(DortelioLookAndFeel.foregroundCol);
      else g.setColor(Color.BLACK);
    }
    g.drawOval(0, 0, 9, 9);
    if (!DortelioLookAndFeel.translucentMenus) {
      if (sel) g.drawOval(2, 2, 5, 5);
    } else {
      g.setColor(GraphicsOps.getRatioCol(g.getColor(), 1f, 0.5f));
      g.drawLine(3, 1, 6, 1);
      g.drawLine(3, 8, 6, 8);
      g.drawLine(1, 3, 1, 6);
      g.drawLine(8, 3, 8, 6);
      g.setColor(GraphicsOps.getRatioCol(g.getColor(), 1f, 0.13f));
      g.drawLine(2, 2, 2, 2);
      g.drawLine(7, 2, 7, 2);
      g.drawLine(2, 7, 2, 7);
      g.drawLine(7, 7, 7, 7);
    }
    // The selected dot is a 2x2 square at (4,4) with edge and corner pixels in successively
    // derived colours. It is drawn in both styles, so a plain-style selected icon shows both the
    // inner oval and the dot.
    if (sel) {
      if (!enabled) {
        g.setColor(DortelioLookAndFeel.buttonBorderDisabledCol);
      } else {
        g.setColor(DortelioLookAndFeel.textForegroundCol);
      }
      g.fillRect(4, 4, 2, 2);
      g.setColor(GraphicsOps.getRatioCol(g.getColor(), 1f, 0.8f));
      g.drawLine(4, 3, 5, 3);
      g.drawLine(4, 6, 5, 6);
      g.drawLine(3, 4, 3, 5);
      g.drawLine(6, 4, 6, 5);
      g.setColor(GraphicsOps.getRatioCol(g.getColor(), 1f, 0.2f));
      g.drawLine(3, 3, 3, 3);
      g.drawLine(6, 3, 6, 3);
      g.drawLine(3, 6, 3, 6);
      g.drawLine(6, 6, 6, 6);
    }
    // Releases the image's graphics before the image is wrapped as an icon.
    g.dispose();
    return new ImageIcon(bi);
  }
}
