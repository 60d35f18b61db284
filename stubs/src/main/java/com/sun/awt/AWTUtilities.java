/*
 * Stand-in for com.sun.awt.AWTUtilities, a JDK 6 class that JDK 17 no longer has.
 * Only the member Browser calls; the work is done with Window.setBackground.
 */
package com.sun.awt;

import java.awt.Color;
import java.awt.Window;

public final class AWTUtilities {
	public static void setWindowOpaque(Window window, boolean opaque) {
		Color c = window.getBackground();
		if (c == null)
			c = Color.BLACK;
		window.setBackground(new Color(c.getRed(), c.getGreen(), c.getBlue(), opaque ? 255 : 0));
	}
}
