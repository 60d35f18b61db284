/*
 * A non-opaque panel that paints a rounded, filled box inset by its border insets, using the look
 * and feel's text background and border colors.
 */
package com.dortelio.plaf;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.RenderingHints;

import javax.swing.JPanel;

public class JDortelioBorderPanel extends JPanel {
	
	public JDortelioBorderPanel(LayoutManager l) {
		super(l);
		setOpaque(false);
	}
	
	public void paintComponent(Graphics g) {
		
		// A border must be set. Example: insets of 5 on every side give offset 4 and a box running
		// from x 4 to width minus 5.
		int left = getBorder().getBorderInsets(this).left - 1;
		int right = getBorder().getBorderInsets(this).right - 1;
		int top = getBorder().getBorderInsets(this).top - 1;
		int bottom = getBorder().getBorderInsets(this).bottom - 1;
		
		Graphics2D g2 = (Graphics2D) g;
		
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		g2.setColor(DortelioLookAndFeel.textBackgroundCol);
		g2.fillRoundRect(left, top, getWidth()-1-2*right, getHeight()-1-2*bottom, DortelioLookAndFeel.textCornerRoundSize, DortelioLookAndFeel.textCornerRoundSize);
		
		g2.setColor(DortelioLookAndFeel.textBorderCol);
		g2.drawRoundRect(left, top, getWidth()-1-2*right, getHeight()-1-2*bottom, DortelioLookAndFeel.textCornerRoundSize, DortelioLookAndFeel.textCornerRoundSize);
		
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
	}
	
}
