/*
 * Paints separators as a pair of one-pixel, semi-transparent lines, a dark one with a light one
 * beside it, giving an etched groove in either orientation.
 */
package com.dortelio.plaf;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalSeparatorUI;

public class DortelioSeparatorUI extends MetalSeparatorUI {

    /**
     * An alpha of 174 out of 255 lets the background show through both lines.
     */
    public static Color dark = new Color(42, 42, 42, 174);
    public static Color light =new Color(224, 224, 224, 174);

    public static ComponentUI createUI(JComponent c) {
        return new DortelioSeparatorUI();
    }

    public void paint(Graphics g, JComponent c) {
        // Vertical lines run the full height with no inset: dark at x 0 and light at x 1.
        if (((JSeparator)c).getOrientation() == SwingConstants.VERTICAL) {
            g.setColor(dark);
            g.drawLine(0, 0, 0, c.getHeight());
            g.setColor(light);
            g.drawLine(1, 0, 1, c.getHeight());
        } else {
            g.setColor(dark);
            // Horizontal lines are inset from the ends, with the light line one pixel right and
            // down. For example, width 100 gives the dark line at x 3..95 and the light line at x
            // 4..96.
            g.drawLine(3, 0, c.getWidth()-5, 0);
            g.setColor(light);
            g.drawLine(4, 1, c.getWidth()-4, 1);
        }
    }

}
