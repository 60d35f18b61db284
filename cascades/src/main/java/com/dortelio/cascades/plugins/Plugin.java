package com.dortelio.cascades.plugins;

import com.dortelio.cascades.SlidesViewport;

import java.awt.Graphics;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

// A feature drawn over the viewport that gets the viewport's mouse events (see Plugins).
public abstract class Plugin implements MouseListener, MouseMotionListener {
	protected SlidesViewport viewport;

	public Plugin(SlidesViewport viewport) {
		this.viewport = viewport;
	}

	public abstract String getName();

	/**
	 * Checked by the caller; PicAdvancer reads an option on every call.
	 */
	public abstract boolean isActive();

	public abstract void paintView(Graphics g);

	// The pointer is inactive: stop showing hover feedback.
	public abstract void cursorInactive();

	/**
	 * true asks the viewport to keep the pointer visible.
	 */
	public abstract boolean dontHideCursor();

	// false while the plugin handles the mouse itself.
	public abstract boolean allowMainViewportMouseActions();
}
