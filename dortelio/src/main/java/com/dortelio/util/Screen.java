/*
 * Asks for the usable desktop area, the maximum window bounds, on every call, with no caching.
 */
package com.dortelio.util;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

public class Screen { // container for screen details
	public static Rectangle getBounds() {
		return GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();	
	}
	public static boolean isPortrait() {
		return !isLandscape();
	}
	/**
	 * A strict width > height test, so a square screen counts as portrait.
	 */
	public static boolean isLandscape() {
		Rectangle r = getBounds();
		if(r.getWidth() > r.getHeight()) {
			return true;
		} else {
			return false;
		}
	}
	public static int getWidth() {
		return (int) GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds().getWidth();
	}
	public static int getHeight() {
		return (int) GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds().getHeight();
	}
}
