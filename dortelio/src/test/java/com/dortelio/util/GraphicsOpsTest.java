package com.dortelio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.JLabel;

import org.junit.Test;

public class GraphicsOpsTest {

	@Test
	public void iconImageKeepsTheIconsTransparentAreas() {
		Icon dot = new Icon() {
			public void paintIcon(Component c, Graphics g, int x, int y) {
				g.setColor(Color.RED);
				g.fillRect(x, y, 1, 1);
			}
			public int getIconWidth() { return 4; }
			public int getIconHeight() { return 4; }
		};
		// The cast assumes iconToImage returns a BufferedImage.
		BufferedImage bi = (BufferedImage) GraphicsOps.iconToImage(dot);
		assertEquals(Color.RED.getRGB(), bi.getRGB(0, 0));
		// The icon never paints (3, 3), so alpha 0 there shows the image is not filled with a
		// background.
		assertEquals(0, bi.getRGB(3, 3) >>> 24);
	}

	@Test
	public void shadowLabelPaintsCentredTextInTheMiddle() {
		JShadowLabel lab = new JShadowLabel("W", JLabel.CENTER);
		lab.setSize(200, 30);
		BufferedImage bi = new BufferedImage(200, 30, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		lab.paint(g);
		g.dispose();
		int left = 200;
		for (int x = 0; x < 200; x++)
			for (int y = 0; y < 30; y++)
				if (bi.getRGB(x, y) >>> 24 != 0)
					left = Math.min(left, x);
		// A centred W in 200 pixels starts near 100 less half its width; left-aligned text would
		// start near 0.
		assertTrue("text starts at " + left, left > 80);
	}
}
