package com.dortelio.cascades.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;

import javax.swing.AbstractAction;

import org.junit.Test;

public class ImageButtonTest {
	static BufferedImage image(Color c) {
		BufferedImage bi = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(c);
		g.fillRect(0, 0, 16, 16);
		g.dispose();
		return bi;
	}

	// the colour drawn at the centre of the button
	static int centre(ImageButton b) {
		BufferedImage bi = new BufferedImage(b.getWidth(), b.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		b.paint(g);
		g.dispose();
		// The centre pixel, away from anything drawn at the edges.
		return bi.getRGB(b.getWidth() / 2, b.getHeight() / 2);
	}

	@Test
	public void keepsItsImagesAndTooltipWhenGivenAnAction() {
		// as Browser builds nextInFolderButton
		ImageButton b = new ImageButton(image(Color.RED));
		b.setToolTipText("Next in folder (Right)");
		// Swing's setAction copies the action's properties onto the button, which could clear the
		// icon and tooltip; both must survive.
		b.setAction(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
			}
		});
		// The shadow icon, set after the action, must not replace the image either.
		b.setShadowIcon("res/NextInFolderShadow.png");
		b.setSize(34, 28);
		assertEquals(Color.RED.getRGB(), centre(b));
		assertEquals("Next in folder (Right)", b.getToolTipText());
	}

	@Test
	public void showsNormalHoverDownAndFadedDisabledImages() {
		ImageButton b = new ImageButton(true);
		b.setIcons(image(Color.RED), image(Color.GREEN), image(Color.BLUE));
		b.setSize(34, 28);
		assertEquals(Color.RED.getRGB(), centre(b));
		b.getModel().setRollover(true);
		assertEquals(Color.GREEN.getRGB(), centre(b));
		// Swing shows the pressed image only while the model is both armed and pressed.
		b.getModel().setArmed(true);
		b.getModel().setPressed(true);
		assertEquals(Color.BLUE.getRGB(), centre(b));
		b.getModel().setPressed(false);
		b.getModel().setRollover(false);
		b.setEnabled(false);
		int c = centre(b);
		// Disabled keeps the red but with alpha below 255: faded by transparency, not by colour.
		assertTrue((c >>> 24) < 255 && (c & 0xffffff) == 0xff0000);
	}
}
