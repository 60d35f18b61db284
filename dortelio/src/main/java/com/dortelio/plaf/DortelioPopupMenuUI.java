/*
 * Paints popup menus as a filled rectangle with a one-pixel outline, then hands the component to
 * the basic UI's paint. When the look and feel's translucentMenus flag is set, the fill is drawn
 * at 82% opacity, and the outline is followed by inner rings whose opacity steps down toward the
 * centre, giving a soft inner border.
 */
package com.dortelio.plaf;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicPopupMenuUI;

public class DortelioPopupMenuUI extends BasicPopupMenuUI {

	public static DortelioPopupMenuUI createUI(JComponent c) {
		c.setOpaque(false);
		c.setForeground(DortelioLookAndFeel.popupMenuForegroundCol);
		return new DortelioPopupMenuUI();
	}

	public void installUI(JComponent c) {
		super.installUI(c);
		c.setOpaque(false);
	}

	public void paint(Graphics g, JComponent c) {
		Graphics2D g2 = (Graphics2D) g;
		if (DortelioLookAndFeel.translucentMenus) {
			g2.setComposite( AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.82f) );
		}
		g2.setColor(DortelioLookAndFeel.popupMenuBackgroundCol);
		g2.fillRect(0, 0, c.getWidth(), c.getHeight());
		g2.setComposite( AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f) );
		g2.setColor(DortelioLookAndFeel.popupMenuBorderCol);
		g2.drawRect(0, 0, c.getWidth()-1, c.getHeight()-1);
		if (DortelioLookAndFeel.translucentMenus) {
			// A popupMenuBorderSize of n gives a step of 1/n. With n = 4, the rings at insets 1, 2
			// and 3 get alpha 0.75, 0.5 and 0.25. Each ring shrinks by i on every side, so the
			// rectangles nest, and a size of 1 draws no rings.
			float dec = 1f / Theme.getInt("popupMenuBorderSize");
			float alpha = 1f - dec;
			for (int i=1; i<Theme.getInt("popupMenuBorderSize"); i++) {
				g2.setComposite( AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha) );
				g2.drawRect(i, i, c.getWidth()-i*2-1, c.getHeight()-i*2-1);
				alpha -= dec;
			}
			// Restores full opacity before the superclass paint and any later drawing on this
			// Graphics.
			g2.setComposite( AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f) );
		}
		super.paint(g2, c);
	}

}
