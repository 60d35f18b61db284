/*
 * A menu bar that paints a gradient background image and a black bottom line. The image is static
 * and shared by all instances. It is made as wide as the largest window bounds, so any bar width
 * fits. It is rebuilt only when it is missing, when this instance has not painted yet, or when the
 * bar height differs from the image height.
 */
package com.dortelio.plaf;

import com.dortelio.util.GraphicsOps;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.JMenuBar;

public class JDortelioMenuBar extends JMenuBar {
	
	public static BufferedImage bi = null;
	int lastWidth = 0;
	
	public JDortelioMenuBar() {
		super();
		
		// Preferred height is 2 times the font size
		int h = this.getFont().getSize();
		// The preferred height is twice the font size; for example, a 12-point font gives 24.
		setPreferredSize(new Dimension(10, h*2));
	}

	public void getBI() {
		
		if(getWidth() > 0 && getHeight() > 0) { 
			
			if(bi == null || lastWidth == 0 || bi.getHeight() != getHeight()) {
		
				// Get available screen
				Rectangle av = GraphicsEnvironment.
						getLocalGraphicsEnvironment().getMaximumWindowBounds();
				
				// Make buffered image
				bi = new BufferedImage((int)av.getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);
				Graphics g = bi.createGraphics();
				
				// Paint back color 
				Color c = GraphicsOps.getRatioCol(DortelioLookAndFeel.menuBarBackgroundCol, 1.24f, 1f);
				g.setColor(c);
				g.fillRect(0, 0, bi.getWidth(), getHeight());
				
				// Paint gradient
				if(GraphicsOps.isDarkCol(c)) 
					GraphicsOps.paintVerticalGradient(g, Color.WHITE, 0, 0, bi.getWidth(), getHeight(), 0.66f, 1.0f, 0.025f, false);
				else
					GraphicsOps.paintVerticalGradient(g, Color.BLACK, 0, 0, bi.getWidth(), getHeight(), 0.66f, 1.0f, 0.025f, true);
			}
			
			// lastWidth serves only as a marker that this instance has painted once; width changes
			// never trigger a rebuild.
			lastWidth = getWidth();
		}
	}
	
	public void paintComponent(Graphics g) {
		
		getBI();
		
		// Paint image
		if(bi != null) {
			g.drawImage(bi, 0, 0, this);
		}
		
		// Paint bottom line
		g.setColor(Color.BLACK);
		g.drawLine(0, getHeight()-1, getWidth(), getHeight()-1);
	}
}
