/*
 * Paints opaque panels with their background colour. A panel registered through
 * applyBackgroundGradient also gets a white vertical gradient over that fill. Registration is kept
 * in a static map keyed by component and is never removed here. Non-opaque panels fall back to the
 * base painting.
 */
package com.dortelio.plaf;

import com.dortelio.util.GraphicsOps;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicPanelUI;

public class DortelioPanelUI extends BasicPanelUI {
	JComponent ourPanel;
	
	public static boolean GRADIENT_BACKGROUND = true;
	
	private static HashMap<Component, Boolean> paintGradient = new HashMap<Component, Boolean>();
	
	public static float GRADIENT_ALPHA = 1f;
	public static float GRADIENT_ALPHA_START = .13f;
	public static float GRADIENT_ALPHA_DEGRADE = .034f;
	
	/**
	 * Sets the theme background when the UI is created, replacing any background the panel had
	 * before.
	 */
	public DortelioPanelUI( JComponent c ) {
		super();
		ourPanel = c;
		c.setBackground(DortelioLookAndFeel.backgroundCol);
	}
	
	public static ComponentUI createUI( JComponent c ) {
		return new DortelioPanelUI( c );
	}
	
	/**
	 * Takes effect on the panel's next paint, and only if the panel is opaque.
	 */
	public static void applyBackgroundGradient(Component p) {
		paintGradient.put(p, Boolean.TRUE);
	}
	
	public void paint( Graphics g, JComponent c ) {
		if (c.isOpaque()) {
			g.setColor(c.getBackground());
			g.fillRect(0, 0, c.getWidth(), c.getHeight());
			// g still holds the background colour at this point, so the light/dark test applies to
			// the panel's fill. The decay step is scaled by 6 / height: at 60 px it is .034 × 0.1
			// = .0034.
			if ( paintGradient.get(c) != null )
				GraphicsOps.paintVerticalGradient(g, Color.WHITE, 0, 0, c.getWidth(), c.getHeight(), GRADIENT_ALPHA_START, GRADIENT_ALPHA,
						GRADIENT_ALPHA_DEGRADE * (6f /c.getHeight()), GraphicsOps.isLightCol(g.getColor()));
		}
		else
			super.paint( g, c );
	}
	
}
