/*
 * A label that paints its text twice. First comes a shadow, shifted by depth at
 * GraphicsOps.SHADOW_ALPHA in light grey or black, chosen to contrast with the foreground. Then
 * the text is drawn in the foreground colour. paintComponent never calls the superclass, so only
 * the text is painted, placed by its own alignX field.
 */
package com.dortelio.util;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class JShadowLabel extends JLabel {
	public static final Color BLACK = new Color(0, 0, 0, 174);
	public static final Color WHITE = new Color(255, 255, 255, 174);
	int depth = 1;
	JComponent backgroundComp = this;
	public JShadowLabel(JComponent backgroundComp, String text) {
		super(text);
		this.backgroundComp = backgroundComp;
		init();
	}
	public JShadowLabel(JComponent backgroundComp, String text, int depth) {
		super(text);
		this.depth = depth;
		this.backgroundComp = backgroundComp;
		init();
	}
	public JShadowLabel(JComponent backgroundComp, String text, int align, int depth) {
		super(text, align);
		this.depth = depth;
		this.backgroundComp = backgroundComp;
		init();
	}
	public JShadowLabel(String text) {
		super(text);
		init();
	}
	public JShadowLabel(String text, int align) {
		super(text, align);
		init();
	}
	public JShadowLabel(String text, int align, int depth) {
		super(text, align);
		this.depth = depth;
		init();
	}
	private void init() {
		setAlignmentX(getHorizontalAlignment());
	}
	private int alignX = LEFT;
	/**
	 * Takes an int, so it is a separate method beside JComponent.setAlignmentX(float); init copies
	 * the horizontal alignment into it.
	 */
	public void setAlignmentX(int align) {
		alignX = align;
	}
	public void paintComponent(Graphics g) { 
		Graphics2D g2 = (Graphics2D) g;
		Color fg = getForeground();
		boolean wasOp = isOpaque();
		if(isOpaque()) {
			// clear it
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		// Opacity is switched off while painting and restored from wasOp at the end.
		setOpaque(false);
		g2.translate(depth, depth);
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, GraphicsOps.SHADOW_ALPHA));
		g2.setFont(getFont());
		FontMetrics fm = getFontMetrics(getFont());
		Rectangle2D textRect = fm.getStringBounds(getText(), g2); 
		// Any alignment but CENTER, RIGHT included, puts the text 1 pixel from the left edge.
		int x = 1;
		if(alignX == CENTER) {
			x = (int) ((getWidth() - textRect.getWidth()) / 2);
		}
		// Baseline estimate: height 20 and text height 16 give (20-16)/2 + 16 - 2 = 16.
		int y = (int) ((getHeight() - textRect.getHeight()) / 2) + (int) textRect.getHeight() - 2;
		if(GraphicsOps.isDarkCol(fg)) {
			g2.setColor(Color.LIGHT_GRAY);
		} else {
			g2.setColor(Color.BLACK);
		}
		g2.drawString(getText(), x, y); 
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
		g2.setColor(fg);
		g2.translate(-depth, -depth);
		g2.drawString(getText(), x, y); 
		setOpaque(wasOp);
	} 
}
