/*
 * Paints single-line text fields as a filled rounded box with a rounded outline, using colors and
 * corner size from DortelioLookAndFeel. createUI installs the shared text border, and the
 * constructor makes the field non-opaque. update paints the background and border and then lets
 * the basic UI paint the text. It skips the box for a field whose grandparent is a JSpinner. The
 * box painters are public static methods that size the shape from the component passed in.
 */
package com.dortelio.plaf;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.plaf.basic.BasicTextFieldUI;

public class DortelioTextFieldUI extends BasicTextFieldUI {
	
	JComponent ourTextField; 
	
	public DortelioTextFieldUI(JComponent c) {
		ourTextField = c;
		c.setOpaque(false);
	}
	
	public static DortelioTextFieldUI createUI(JComponent c) {
		c.setBorder(DortelioLookAndFeel.textBorder);
		return new DortelioTextFieldUI(c);
	}
	
	protected void paintBackground(Graphics g) {
		
		paintTextBackAndBorder(g, ourTextField);
	}
	
	public void update(Graphics g, JComponent c) {
		
		if(c.getParent() != null && c.getParent().getParent() != null &&
				c.getParent().getParent() instanceof JSpinner) {
			// The spinner paints the background and border itself
		} else {
			paintTextBackAndBorder(g, ourTextField);
		}
		
		super.paint(g, c);
	}
	
	public static void paintTextBackAndBorder(Graphics g, JComponent c) {
		
		paintTextBack(g, c);
		paintTextBorder(g, c);
	}
	
	public static void paintTextBack(Graphics g, JComponent c) {
		
		Graphics2D g2 = (Graphics2D)g;
		
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		//Set back color
		g2.setColor(DortelioLookAndFeel.textBackgroundCol);
		// Width and height are reduced by one so the rounded shape stays inside the component's
		// last pixel column and row.
		g2.fillRoundRect(0, 0, c.getWidth()-1, c.getHeight()-1, DortelioLookAndFeel.textCornerRoundSize, DortelioLookAndFeel.textCornerRoundSize);
		
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
	}
	
	public static void paintTextBorder(Graphics g, JComponent c) {
		
		Graphics2D g2 = (Graphics2D)g;
		
	g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		// Set Border
		if(!c.isEnabled())
			g2.setColor(DortelioLookAndFeel.textDisabledBorderCol);
		else
			g2.setColor(DortelioLookAndFeel.textBorderCol);
		g2.drawRoundRect(0, 0, c.getWidth()-1, c.getHeight()-1, DortelioLookAndFeel.textCornerRoundSize, DortelioLookAndFeel.textCornerRoundSize);
	
		// When textAntiAliasing is set, antialiasing is left on, so in update it stays on for the
		// text that super.paint draws. paintTextBack, in contrast, always switches it off.
		if(DortelioLookAndFeel.textAntiAliasing == false)
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
	}
	
}
