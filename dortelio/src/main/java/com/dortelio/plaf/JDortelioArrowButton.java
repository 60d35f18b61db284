/*
 * Paints arrow buttons in two steps. First it draws the background and border through
 * DortelioButtonUI, then a shaded triangle image centered on the button. The host component
 * decides the painted area, the border direction, one-pixel nudges of the arrow, and whether
 * disabled colors apply. Hover and press flags come from the button listening to its own mouse
 * events. Colors come from an ArrowButtonColors object, which by default reads the look and feel's
 * button colors.
 */
package com.dortelio.plaf;

import com.dortelio.util.GraphicsOps;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.JSpinner;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicArrowButton;

public class JDortelioArrowButton extends BasicArrowButton implements MouseListener {
	
	int dir = SwingConstants.NORTH;
	boolean mouseIsOver = false;
	boolean mouseIsDown= false;
	JComponent comp;
	ArrowButtonColors buttonColors;

	public JDortelioArrowButton(int dir, JComponent comp) {
		super(dir);
		this.dir = dir;
		this.comp = comp;
		buttonColors = new ArrowButtonColors(); 
		init();
	}
	
	public JDortelioArrowButton(int dir, JComponent comp, ArrowButtonColors buttonColors) {
		super(dir);
		this.dir = dir;
		this.comp = comp;
		if(buttonColors == null) {
			this.buttonColors = new ArrowButtonColors();
		}
		else {
			this.buttonColors = buttonColors;
		}
		init();
	}
	
	private void init() {
		addMouseListener(this);
		setOpaque(false);
	}
	
	public void paint(Graphics g) {
		
		// By default the area leaves 2 rows at the top, 3 at the bottom and 2 columns at the
		// right. Spinners get 2 more rows, shifted up for a SOUTH button. Scroll bars get an area
		// reaching one pixel past each side.
		Rectangle area = new Rectangle(0, 2, getWidth()-2, getHeight()-5);
		
		if(comp instanceof JSpinner) {
			area.height += 2;
			if(dir == SwingConstants.SOUTH)
				area.y -= 2;
		}
		else if(comp instanceof JScrollBar) {
			area = new Rectangle(-1, 0, getWidth() + 1, getHeight()-1);
		}
		
		// Color precedence: a disabled host wins over pressed, pressed wins over hover, and hover
		// wins over the default.
		Color col = buttonColors.getBackgroundCol();
		if(mouseIsDown)
			col = buttonColors.getBackgroundPressedCol();
		else
			if(mouseIsOver)
				col = buttonColors.getBackgroundHoverCol();
		if(!comp.isEnabled())
			col = buttonColors.getDisabledBackgroundCol();
		DortelioButtonUI.paintButtonBackground(g, area, this, mouseIsOver, mouseIsDown, col);
		
		int d = dir;
		if(comp instanceof JComboBox) {
			d = 0;
		}
		
		col = buttonColors.getBorderCol();
		if(!comp.isEnabled())
			col = buttonColors.getDisabledBorderCol();
		DortelioButtonUI.paintButtonBorder(g, area, this, d, col); 
		
		// Arrow width is the button width minus 9, kept at least 2 and rounded up to even. For
		// example, a 16-pixel button gives 7, then 8.
		int w = getWidth()-9;
		if(w < 2)
			w = 2;
		if(w % 2 != 0)
			w++;
		
		col = buttonColors.getForegroundCol();
		if(!comp.isEnabled())
			col = buttonColors.getDisabledForegroundCol();
		Image arrowImg = getArrowIcon(w, dir, col);
		// The position is centered as a float, truncated, and then moved one pixel left. For
		// example, button width 16 and image width 8 give x 3.
		int arrowX = (int) ((getWidth() - arrowImg.getWidth(this))/2F) - 1;
		int arrowY = (int) ((getHeight() - arrowImg.getHeight(this))/2F);
		
		if(comp instanceof JSpinner) {
			if(dir == SwingConstants.SOUTH)
				arrowY--;
			else
				arrowY++;
		}
			
		if(comp instanceof JScrollBar) {
			arrowX++;
		}
		
		g.drawImage(arrowImg, arrowX, arrowY, this); 
	}
	
	public void mouseExited(MouseEvent e) {
		mouseIsOver = false;
	}

	public void mouseEntered(MouseEvent e) {
		mouseIsOver = true;
	}
	
	public void mousePressed(MouseEvent e) {
		mouseIsDown = true;
	}
	
	public void mouseReleased(MouseEvent e) {
		mouseIsDown = false;
	}
	
	public void mouseClicked(MouseEvent e) {}
	
	/**
	 * The image height is half the width for NORTH and SOUTH; for EAST and WEST the two are
	 * swapped. So width 8 gives an 8 by 4 or a 4 by 8 image.
	 */
	public static Image getArrowIcon(int width, int dir, Color col) {
		
		int w = width;
		int h = w/2;
		if(dir == SwingConstants.EAST || dir == SwingConstants.WEST) {	
			w = h;
			h = width;
		}
		
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = bi.createGraphics();
	    drawArrow(g2, w, h, dir, col);
	    g2.dispose();
	    return bi;
	}
	
	/**
	 * Fills the triangle one row or column at a time. It then places a and b at the base and c at
	 * the tip, and draws the three edges in shades derived from col.
	 */
	private static void drawArrow(Graphics g, int w, int h, int dir, Color col) {
		
		g.setColor(col);
		
		Color col1 = GraphicsOps.getRatioCol(col, .88f, 1f);
		Color col2 = GraphicsOps.getRatioCol(col, 1.24f, 1f);
		Color col3 = GraphicsOps.getRatioCol(col, .74f, 1f);
		
		Color c1 = col1, c2 = col2, c3 = col3;
		
		Point a = new Point(1, h-1), b = new Point(w-1, h-1);
		Point c = new Point(w/2, 0);
		
		if(dir == SwingConstants.NORTH) {			
		    
			for(int y=h; y>=0; y--) {
				// Example for w 8 and h 4: row 4 spans x 0 to 8, and row 0 shrinks to the single
				// tip point at x 4.
				g.drawLine(h-y, y, w-(h-y), y);
			}
		}
		else if(dir == SwingConstants.SOUTH) {
			
			for(int y=h; y>=0; y--) {
				g.drawLine(y+1, y, w-y-1, y);
			}
			a = new Point(w-1, 0); 
			b = new Point(1, 0);
			c = new Point(w/2, h-1);
			// As in EAST, the shades of the a-to-c and a-to-b edges are swapped compared with
			// NORTH and WEST.
			c1 = col1; c2 = col3; c3 = col2;
		}
		else if(dir == SwingConstants.EAST) {
			
			for(int x=0; x<=w; x++) {
				g.drawLine(x, x+1, x, h-x-1);
			}
			a = new Point(0, h-1); 
			b = new Point(0, 1);
			c = new Point(w-1, h/2);
			c1 = col1; c2 = col3; c3 = col2;
		}
		else if(dir == SwingConstants.WEST) {
			
			for(int x=0; x<=w; x++) {
				g.drawLine(x, w-x, x, h-(w-x));
			}
			a = new Point(w-1, 1); 
			b = new Point(w-1, h-1);
			c = new Point(0, h/2);
		}
		
		// BOTTOM RIGHT
		g.setColor(c1);
		g.drawLine(b.x, b.y, c.x, c.y);

		// MIDDLE RIGHT
		g.setColor(c2);
		g.drawLine(a.x, a.y, c.x, c.y);

		// MIDDLE LEFT
		g.setColor(c3);
		g.drawLine(a.x, a.y, b.x, b.y);

		// BOTTOM LEFT ERROR CORRECTION
		g.setColor(c1);
		g.drawLine(a.x, a.y, a.x, a.y);
	}
	
	/**
	 * Each getter reads the look and feel's static field at call time, so later changes to those
	 * fields appear on the next paint.
	 */
	public static class ArrowButtonColors {
		
		public Color getBackgroundCol() { return DortelioLookAndFeel.buttonBackgroundCol; }
		public Color getBackgroundHoverCol() { return DortelioLookAndFeel.buttonHoverCol; }
		public Color getBackgroundPressedCol() { return DortelioLookAndFeel.buttonPressedCol; }
		public Color getDisabledBackgroundCol() { return DortelioLookAndFeel.buttonBackgroundDisabledCol; } 
		public Color getForegroundCol() { return DortelioLookAndFeel.buttonForegroundCol; }
		public Color getDisabledForegroundCol() { return DortelioLookAndFeel.buttonForegroundDisabledCol; }
		public Color getBorderCol() { return DortelioLookAndFeel.buttonBorderCol; }
		public Color getDisabledBorderCol() { return DortelioLookAndFeel.buttonBorderDisabledCol; }
	}
	
}
