/*
 * Gives Swing text areas a 3-pixel empty border on every side. Before the basic text area UI
 * paints, it turns on antialiasing, but only when the look and feel's textAntiAliasing flag is
 * set.
 */
package com.dortelio.plaf;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicTextAreaUI;

public class DortelioTextAreaUI extends BasicTextAreaUI {
	
	JComponent ourTextArea; 
	
	public DortelioTextAreaUI(JComponent c) {
		ourTextArea = c;
	}
	
	public static DortelioTextAreaUI createUI(JComponent c) {
		c.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		return new DortelioTextAreaUI(c);
	}
	
	public void update(Graphics g, JComponent c) {
		
		Graphics2D g2 = (Graphics2D)g;
		
		if(DortelioLookAndFeel.textAntiAliasing == true)
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		super.update(g2, c);
	}
	
}
