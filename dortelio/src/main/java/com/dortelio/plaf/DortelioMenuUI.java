/*
 * Paints menus so that those placed directly in a JDortelioMenuBar get a hover outline and
 * gradient and a one-pixel shadow under their text. Other menus paint as the base UI does. A
 * menu's parent is only known once it has been added, so the first paint runs doInit. For a menu
 * bar parent, doInit switches the foreground and attaches a mouse listener. That listener records
 * hover in a static map shared by all instances, and paintBackground reads the map.
 */
package com.dortelio.plaf;

import com.dortelio.util.GraphicsOps;
import com.dortelio.util.Lang;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.plaf.basic.BasicMenuUI;

public class DortelioMenuUI extends BasicMenuUI {
	
	/**
	 * Only the presence of a key counts as hovering; mouseExited removes the key.
	 */
	protected static HashMap<JComponent, Boolean> hovering = new HashMap<JComponent, Boolean>();
	/**
	 * Set by doInit so the parent check and listener attachment happen once per UI instance.
	 */
	boolean init = false;
	OurMouseListener hoverListener = null;
	
	
	
	/**
	 * Sets the font, border, foreground and opacity on the component before returning the UI, so
	 * these apply to every menu, including those not in a menu bar.
	 */
	public static DortelioMenuUI createUI( JComponent c ) {
		c.setOpaque( false );
		c.setFont( Lang.getInternationalizedFont( DortelioLookAndFeel.menuItemFont));   // same font menuitems and menus
		c.setBorder( DortelioLookAndFeel.menuItemBorder );
		c.setForeground( DortelioLookAndFeel.popupMenuForegroundCol );
		return new DortelioMenuUI();
		
	}
	
	public void installUI( JComponent c ) {
		super.installUI( c );
		// Repeated after super.installUI so the menu stays non-opaque whatever the base
		// installation sets.
		c.setOpaque( false ) ;
	}
	
	public void uninstallUI( JComponent c ) {
		c.removeMouseListener( hoverListener );
		super.uninstallUI( c );
	}
	
	private void doInit(JMenuItem c) {
		init = true;
		// Only menus whose direct parent is a JDortelioMenuBar get the button foreground and a
		// hover listener.
		if ( c.getParent() instanceof JDortelioMenuBar ) {
			c.setForeground( DortelioLookAndFeel.buttonForegroundCol );
			c.addMouseListener(hoverListener = new OurMouseListener(c));
		}
	}
	
	public void paint( Graphics g, JComponent c ) {
		if (!init)
			doInit(menuItem);
		super.paint( g, c );
	}
	
	/**
	 * There are three cases. A selected menu gets the base selection fill. A hovered top-level
	 * menu gets a 1-pixel rounded grey outline with a white vertical gradient inside it. Any other
	 * menu gets the base background.
	 */
	protected void paintBackground( Graphics g, JMenuItem menuItem, Color bgColor ) {
		if ( menuItem.isSelected() ) {
			super.paintBackground( g, menuItem, bgColor );
		}
		else if ( menuItem.getParent() instanceof JDortelioMenuBar && hovering.get(menuItem) != null ) {
			g.setColor(GraphicsOps.getRatioCol(Color.GRAY, .88f, 1f));
			g.drawRoundRect(0, 0, menuItem.getWidth() -1, menuItem.getHeight()-1, 2, 2);
			GraphicsOps.paintVerticalGradient(g, Color.WHITE, 1, 1, menuItem.getWidth()-2, menuItem.getHeight()-1, .5f, .88f, .01f, false);
		}
		else
			super.paintBackground( g, menuItem, bgColor );
	}
	
	/**
	 * The text of a top-level menu is drawn twice. The first pass is offset by (1, 1) in light
	 * grey if the foreground is dark, or in black otherwise. The second pass is drawn in the real
	 * foreground at the normal position. The colour set on g before each call is what makes the
	 * two passes differ.
	 */
	protected void paintText( Graphics g, JMenuItem menuItem, Rectangle textRect, String text ) {
		if ( menuItem.isSelected() )
			super.paintText( g, menuItem, textRect, text );
		else if ( menuItem.getParent() instanceof JDortelioMenuBar ) {
			Color fc = menuItem.getForeground();
			g.translate(1, 1);
			if ( GraphicsOps.isDarkCol(fc) ) {
				g.setColor(Color.LIGHT_GRAY);
			}
			else {
				g.setColor(Color.BLACK);
			}
			super.paintText( g, menuItem, textRect, text );
			g.setColor(fc);
			// Restores the origin so later painting with the same Graphics is not shifted.
			g.translate(-1, -1);
			super.paintText( g, menuItem, textRect, text );
		}
		else
			super.paintText( g, menuItem, textRect, text );
	}
	
	/**
	 * Tracks hover for one menu. Entering adds the menu to the shared map and exiting removes it.
	 * Each change triggers a repaint so paintBackground picks up the new state.
	 */
	static class OurMouseListener implements MouseListener {
		JComponent c;
		
		public OurMouseListener(JComponent c) {
			this.c = c;
		}
		
		public void mouseExited(MouseEvent e) {
			hovering.remove(c);
			c.repaint();
		}
		
		public void mouseEntered(MouseEvent e) {
			hovering.put(c, true);
			c.repaint();
		}
		
		public void mousePressed(MouseEvent e) {
		}
		
		public void mouseReleased(MouseEvent e) {
		}
		
		public void mouseClicked(MouseEvent e) {
		}
		
	}
	
}
