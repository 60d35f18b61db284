package com.dortelio.cascades.gui;

import com.dortelio.cascades.Icons;
import com.dortelio.util.GraphicsOps;

import java.awt.Graphics;
import java.awt.Image;

import javax.swing.Action;
import javax.swing.ButtonModel;
import javax.swing.JButton;

/**
 * A button drawn only with its images: normal, hover and down, over a shadow image
 * offset by shadowDepth. The images are its own, so setAction() keeps them.
 * Image paths are resources of com.dortelio.cascades (Icons.getIcon).
 */
public class ImageButton extends JButton {
	/**
	 * Alpha of the faded normal image drawn while disabled.
	 */
	static final float DISABLED_ALPHA = 0.33f;

	public int shadowDepth = 2;
	// In the sunken middle of the nav bar (MiddleNav), whose hollow is centred 1px higher.
	public boolean recessed = false;
	Image normal, hover, down, shadow;

	public ImageButton() {
		setContentAreaFilled(false);
		setBorderPainted(false);
		setFocusPainted(false);
		setOpaque(false);
		setRolloverEnabled(true);
		setFocusable(false); // the keys stay with the tree
	}

	public ImageButton(boolean recessed) {
		this();
		this.recessed = recessed;
	}

	public ImageButton(Image img) {
		this();
		setIcons(img, img, img);
	}

	public ImageButton(String normal, String hover, String down) {
		this();
		setIcons(normal, hover, down);
	}

	public void setIcons(Image normal, Image hover, Image down) {
		this.normal = normal;
		this.hover = hover;
		this.down = down;
		repaint();
	}

	public void setIcons(String normal, String hover, String down) {
		setIcons(Icons.getIcon(normal).getImage(), Icons.getIcon(hover).getImage(), Icons.getIcon(down).getImage());
	}

	// null: no shadow
	public void setShadowIcon(String shadow) {
		this.shadow = shadow == null ? null : Icons.getIcon(shadow).getImage();
		repaint();
	}

	// An action brings no tooltip here: keep the one already set.
	protected void configurePropertiesFromAction(Action a) {
		String tip = getToolTipText();
		super.configurePropertiesFromAction(a);
		setToolTipText(tip);
	}

	public void paintComponent(Graphics g) {
		ButtonModel m = getModel();
		Image img = normal;
		// Shows down only while armed and pressed. Dragging off the button falls back to hover or
		// normal.
		if (m.isArmed() && m.isPressed())
			img = down;
		else if (m.isRollover())
			img = hover;
		// Paints nothing until the images for the current state are set.
		if (img == null)
			return;
		int lift = recessed ? 1 : 0;
		int x = (getWidth() - img.getWidth(this)) / 2;
		// Centred in the button. A recessed button sits 1px higher.
		int y = (getHeight() - img.getHeight(this)) / 2 - lift;
		// Disabled always draws the faded normal image, without the shadow.
		if (!isEnabled()) {
			GraphicsOps.drawImageFaded(g, normal, x, y, DISABLED_ALPHA, this);
			return;
		}
		// The shadow is centred on its own size, moved right and down by shadowDepth, and drawn
		// first so the image covers it.
		if (shadow != null)
			g.drawImage(shadow, (getWidth() - shadow.getWidth(this)) / 2 + shadowDepth,
				(getHeight() - shadow.getHeight(this)) / 2 - lift + shadowDepth, this);
		g.drawImage(img, x, y, this);
	}
}
