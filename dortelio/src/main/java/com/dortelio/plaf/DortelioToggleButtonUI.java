/*
 * Paints every toggle button through one shared UI instance. Background, border and pressed look
 * are drawn by DortelioButtonUI helpers, and the text gets a one-pixel black shadow. Because the
 * instance is shared, hover and pressed state for each button lives in static weak maps keyed by
 * button. A mouse listener fills those maps; paint attaches it the first time it draws a given
 * button, and uninstallUI removes it. Colors are static fields read from UIManager keys built from
 * the property prefix.
 */
package com.dortelio.plaf;

import com.dortelio.util.Lang;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.WeakHashMap;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicToggleButtonUI;

public class DortelioToggleButtonUI extends BasicToggleButtonUI {
	
	// takes its button from the event: holding it would keep it in the maps
	class OurMouseListener implements MouseListener {
	
		public void mouseExited(MouseEvent e) {
			hovering.remove(e.getComponent());
			e.getComponent().repaint();
		}
	
		public void mouseEntered(MouseEvent e) {
			hovering.put((AbstractButton) e.getComponent(), true);
			e.getComponent().repaint();
		}
		
		public void mousePressed(MouseEvent e) {
			down.put((AbstractButton) e.getComponent(), true);
		}
		
		public void mouseReleased(MouseEvent e) {
			down.remove(e.getComponent());
		}
		
		public void mouseClicked(MouseEvent e) {}
	}
	
	/**
	 * Created once by createUI and returned for every toggle button, so any instance state would
	 * be shared by all of them.
	 */
	protected static DortelioToggleButtonUI buttonUI = null;
	
	// weak, so that a button no longer used can be collected
	protected static WeakHashMap<AbstractButton, MouseListener> addedMouse = new WeakHashMap<AbstractButton, MouseListener>();
	
	/**
	 * A button is in this map between press and release; while it is present, paintFocus draws no
	 * focus rectangle.
	 */
	protected static WeakHashMap<AbstractButton, Boolean> down = new WeakHashMap<AbstractButton, Boolean>();
	/**
	 * A button is present while the pointer is over it; paint passes this as the hover flag.
	 */
	protected static WeakHashMap<AbstractButton, Boolean> hovering = new WeakHashMap<AbstractButton, Boolean>();
	
	// Colors
	protected static Color hoverColor = Color.GRAY;
	protected static Color focusColor = Color.WHITE;     
	protected static Color disabledTextColor = Color.GRAY;
    protected static Color backgroundColor = Color.BLACK;
    protected static Color selectedColor = DortelioLookAndFeel.selectionBackgroundCol;

    /**
     * Overwrites the static colors, so the UIManager values read when the shared instance is
     * created apply to every toggle button.
     */
    public DortelioToggleButtonUI() {
        focusColor = UIManager.getColor(getPropertyPrefix() + "focus");
        selectedColor = UIManager.getColor(getPropertyPrefix() + "select");
        disabledTextColor = UIManager.getColor(getPropertyPrefix() + "disabledText");
        backgroundColor = UIManager.getColor(getPropertyPrefix() + "background");
        hoverColor = UIManager.getColor(getPropertyPrefix() + "hoverBackground");
    }
    
	
	public static ComponentUI createUI(JComponent c) {
		
		// Ensure that the button is transparent
		c.setOpaque(false);
		
		c.setFont(Lang.getInternationalizedFont(DortelioLookAndFeel.buttonFont));
		
		c.setBorder(DortelioLookAndFeel.buttonBorder);
		
		if(buttonUI == null) {
			buttonUI = new DortelioToggleButtonUI();
		}
		
		return buttonUI;
	}
	
	public void uninstallUI(JComponent c) {
		c.removeMouseListener(addedMouse.remove(c));
		super.uninstallUI(c);
	}
	
	public void paint(Graphics g, JComponent c) {	
		
		AbstractButton b = (AbstractButton)c;
		
		// The map entry keeps the listener from being added twice and lets uninstallUI find it
		// again.
		if(addedMouse.get(b) == null) {
			MouseListener ml = new OurMouseListener();
			b.addMouseListener(ml);
			addedMouse.put(b, ml);
			b.setRolloverEnabled(true);
		}
		
		Rectangle area = b.getBounds();
		// Only the width and height of the bounds are used. The rectangle starts at 0,0 and is one
		// pixel smaller so the outline fits. The border is painted after super.paint so it sits
		// above the pressed background and the text.
		DortelioButtonUI.paintButtonBackground(g,  new Rectangle(0, 0, area.width-1, area.height-1), b,
				b.isRolloverEnabled() && (hovering.get(b) != null), false); 
		
		super.paint(g, c);
		
		DortelioButtonUI.paintButtonBorder(g,  new Rectangle(0, 0, c.getWidth()-1, c.getHeight()-1), b, 0); 
	}
	
	protected void paintButtonPressed(Graphics g, AbstractButton b) {
		DortelioButtonUI.paintButtonBackground(g,  new Rectangle(0, 0, b.getWidth()-1, b.getHeight()-1), b,
				false, true); 
		DortelioButtonUI.paintButtonBorder(g,  new Rectangle(0, 0, b.getWidth()-1, b.getHeight()-1), b, 0); 
	}
	
	protected void paintFocus(Graphics g, AbstractButton b, Rectangle viewRect, Rectangle textRect, Rectangle iconRect){
		if (b.isEnabled() && b.hasFocus() && b.isFocusPainted() && down.get(b) == null) {
			Color savedColor = g.getColor();
			g.setColor(focusColor);
			// Example: a union at x 10 with width 40 is outlined from x 7 to x 52, which widens it
			// by three pixels on the left and two on the right.
			Rectangle focusRect = iconRect.union(textRect);	
			// Widen the focus rect horizontally
			g.drawRect(focusRect.x-3, focusRect.y, focusRect.width+5, focusRect.height-1);
			g.setColor(savedColor);
		}
	}
	

	protected void paintText(Graphics g, JComponent c, Rectangle area, String text) {

		AbstractButton b = (AbstractButton) c;
		Font f = b.getFont();
		g.setFont(f);
		FontMetrics fm = g.getFontMetrics(f);

    	// Draws a black copy one pixel right of and one pixel below the text. It then draws the
    	// text on top, in the foreground color, or in gray when disabled.
    	if(b.isEnabled()) {

			g.setColor(Color.BLACK);
			g.drawString(text, area.x+1, area.y+fm.getAscent());
			g.setColor(b.getForeground());
			g.drawString(text, area.x, area.y+fm.getAscent()-1);

		}
		else {

			g.setColor(Color.BLACK);
			g.drawString(text, area.x+1, area.y+fm.getAscent());
			g.setColor(Color.GRAY);
			g.drawString(text, area.x, area.y+fm.getAscent()-1);
		}
	
	}

}
