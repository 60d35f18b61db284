/*
 * Renders checkable menu items with four prebuilt 10x10 check images, one for each mix of selected
 * and enabled, in place of the check icon the base class passes in. The images are drawn from the
 * look-and-feel's color fields and rebuilt on every createUI.
 */
package com.dortelio.plaf;

import com.dortelio.util.Lang;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicCheckBoxMenuItemUI;

public class DortelioCheckBoxMenuItemUI extends BasicCheckBoxMenuItemUI {
    static Icon chkIcon = new ImageIcon(getCheckIcon(false, true));
    static Icon chkSelIcon = new ImageIcon(getCheckIcon(true, true));
    static Icon chkDisabled = new ImageIcon(getCheckIcon(false, false));
    static Icon chkSelDisabled = new ImageIcon(getCheckIcon(true,false));

    public static BasicCheckBoxMenuItemUI createUI(JComponent c) {
        c.setOpaque(false);
        c.setFont(Lang.getInternationalizedFont(DortelioLookAndFeel.menuItemFont));
        c.setBorder(DortelioLookAndFeel.menuItemBorder);
        c.setForeground(DortelioLookAndFeel.popupMenuForegroundCol);

        // The images are static and read again at paint time, so rebuilding them here switches
        // every item, old or new, to the current colors.
        chkIcon = new ImageIcon(getCheckIcon(false, true));
        chkSelIcon = new ImageIcon(getCheckIcon(true, true));
        chkDisabled = new ImageIcon(getCheckIcon(false, false));
        chkSelDisabled = new ImageIcon(getCheckIcon(true,false));

        return new DortelioCheckBoxMenuItemUI();
    }

    @Override
    protected void paintMenuItem(Graphics g, JComponent c, Icon checkIcon, Icon arrowIcon, Color background, Color foreground, int defaultTextIconGap) {
        // Starts from the enabled selected image. A disabled item picks by selection alone, and an
        // enabled unselected one gets the plain image.
        Icon chk = chkSelIcon;
        if (!((JCheckBoxMenuItem)c).isEnabled()) {
            if (((JCheckBoxMenuItem)c).isSelected()) {
                chk = chkSelDisabled;
            } else {
                chk = chkDisabled;
            }
        } else {
            if (!((JCheckBoxMenuItem)c).isSelected()) {
                chk = chkIcon;
            }
        }
        Graphics2D g2 = (Graphics2D) g;
        // The hint is set on the passed graphics itself, so it stays on for all of the base
        // class's item painting.
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        super.paintMenuItem(g2, c, chk, arrowIcon, background, foreground, defaultTextIconGap);
    }

    public static Image getCheckIcon(boolean sel, boolean enabled) {
        BufferedImage bi = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = bi.createGraphics();
        // When selected, the image gets a 4x4 square over pixels 3 to 6, ringed by a 3D frame over
        // pixels 2 to 7 at 66% opacity, drawn first in the square's color and then in black.
        if (sel) {
            if (!enabled) {
                g2.setColor(DortelioLookAndFeel.buttonBorderDisabledCol);
            } else {
                g2.setColor(DortelioLookAndFeel.textForegroundCol);
            }
            g2.fillRect(3, 3, 4, 4);
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.66F));
            g2.draw3DRect(2, 2, 5, 5, true);
            g2.setColor(Color.BLACK);
            g2.draw3DRect(2, 2, 5, 5, true);
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
        }
        if (!enabled) {
            g2.setColor(DortelioLookAndFeel.buttonBorderDisabledCol);
        } else if (DortelioLookAndFeel.translucentMenus) {
            g2.setColor(DortelioLookAndFeel.foregroundCol);
        } else {
            g2.setColor(Color.BLACK);
        }
        // draw3DRect spans width plus one, so this frame covers pixels 0 to 9. Translucent menus
        // add a half-opacity sunken frame over pixels 1 to 8.
        g2.draw3DRect(0, 0, 9, 9, true);
        if (DortelioLookAndFeel.translucentMenus) {
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5F));
            g2.draw3DRect(1, 1, 7, 7, false);
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
        }
        g2.dispose();
        return bi;
    }
}
