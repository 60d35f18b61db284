package com.dortelio.cascades;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.SwingUtilities;

/**
 * The nav bar is the window's title bar: dragging it moves the window (kept on the
 * screen, with the snap outline at the screen edges, as when dragging the picture),
 * and a double click does what "Double click type" says.
 */
public class MenuBarMouseListener implements MouseListener, MouseMotionListener {
	// where the pointer grabbed the frame
	int grabX, grabY;

	// It works on Window.frame, the browser's window.
	public MenuBarMouseListener(Browser browser) {
	}

	public void mousePressed(MouseEvent e) {
		// Offset of the pointer inside the frame, kept so that dragging moves the frame without
		// making it jump under the pointer.
		grabX = e.getXOnScreen() - Window.frame.getX();
		grabY = e.getYOnScreen() - Window.frame.getY();
	}

	public void mouseDragged(MouseEvent e) {
		Browser.doDateDiff();
		Viewport.resetThenMove();
		// In full screen, and for other buttons, the viewport is still reset but the frame never
		// moves.
		if (Window.fullScreen || !SwingUtilities.isLeftMouseButton(e))
			return;
		Browser.draggingWindow = true;
		Rectangle av = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		// Clamped to the usable screen area, e.g. bounds 0..1920 wide with an 800 wide frame keep
		// x in 0..1120.
		int x = Math.min(Math.max(e.getXOnScreen() - grabX, av.x), av.x + av.width - Window.frame.getWidth());
		int y = Math.min(Math.max(e.getYOnScreen() - grabY, av.y), av.y + av.height - Window.frame.getHeight());
		// Only a real move clears the maximized state and saves, so a drag pinned at an edge
		// writes nothing.
		if (x != Window.frame.getX() || y != Window.frame.getY()) {
			Window.frame.setLocation(x, y);
			Window.setFrameMaximized(false);
			Window.saveFrameState();
		}
		ViewportMouseListener.checkSnapDrag(e);
	}

	public void mouseReleased(MouseEvent e) {
		Browser.draggingWindow = false;
		ViewportMouseListener.checkSnapRelease(e);
		Tree.requestTreeFocus();
	}

	public void mouseClicked(MouseEvent e) {
		Browser.doDateDiff();
		if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2)
			Window.doubleClicked();
	}

	public void mouseMoved(MouseEvent e) {
		Browser.doDateDiff();
		Viewport.resetThenMove();
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}
}
