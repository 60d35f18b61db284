/*
 * Lets the user resize Window.frame by dragging its edges and corners, unless Window.fullScreen is
 * set. mouseMoved sorts the pointer into one of eight border zones (or none), sets the matching
 * resize flags and the cursor. Because AWT delivers mouseDragged instead of mouseMoved while a
 * button is held, those flags stay fixed for the whole drag. mouseDragged then rebuilds the frame
 * bounds from screen coordinates, passing every width and height through getWindowSize. Leaving
 * the window resets the cursor and can collapse the slides menu or navigation bar, depending on
 * options.
 */
package com.dortelio.cascades;

import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * BrowserMouseListener handles the logic for resizing the Browser window
 * from its edges.
 * 
 * @see Browser
 * @see BrowserKeyListener
 *
 */
public class BrowserMouseListener implements MouseListener, MouseMotionListener {
	Browser browser;
	/**
	 * Offset used when the left or top edge follows the pointer: with the pointer at screen x 500
	 * the frame starts at 498, so the pointer stays 2 px inside the 4 px hit strip.
	 */
	static final int edgeSize = 2;
	/**
	 * Static and shared by all instances and by getWindowSize; each constructor overwrites it. The
	 * one value is the floor for both width and height.
	 */
	static int minWindowSize = 174;
	/**
	 * Set by mouseMoved and read by mouseDragged; a corner sets two of the four.
	 */
	boolean isResizeRight = false;
	boolean isResizeBottom = false;
	boolean isResizeTop = false;
	boolean isResizeLeft = false;

	public BrowserMouseListener(Browser browser) {
		this.browser = browser;
		// 24% of screen height, e.g. 1080 * 0.24 = 259.2, truncated to 259.
		minWindowSize = (int)(Toolkit.getDefaultToolkit().getScreenSize().getHeight() * 0.24d);
	}

	/**
	 * Edge strips are this many pixels wide, and corner squares are three times it (12 px).
	 */
	private int getBorderSize() {
		return 4;
	}

	/**
	 * Cleared before each classification so only the current zone's flags remain.
	 */
	private void resetIsResize() {
		isResizeBottom = false;
		isResizeRight = false;
		isResizeTop = false;
		isResizeLeft = false;
	}

	/**
	 * Check if we are on any of the 4 sides and
	 * if we are, start an appropriate drag and resize
	 */
	public void mouseMoved(MouseEvent e) {
		if (!Window.fullScreen) {
			Browser.doDateDiff();
			resetIsResize();
			// Corners are tested before edges so their larger 12 px squares win. For example, on
			// an 800 px wide frame, x above 788 and y within 12 px of the bottom gives the
			// south-east corner.
			if (e.getY() > Window.frame.getHeight() - getBorderSize() * 3 && e.getX() > Window.frame.getWidth() - getBorderSize() * 3) {
				// lower right
				isResizeRight = true;
				isResizeBottom = true;
				Window.frame.getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
			} else if (e.getY() < getBorderSize() * 3 && e.getX() > Window.frame.getWidth() - getBorderSize() * 3) {
				// upper right
				isResizeRight = true;
				isResizeTop = true;
				Window.frame.getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR));
			} else if (e.getX() < getBorderSize() * 3 && e.getY() > Window.frame.getHeight() - getBorderSize() * 3) {
				// lower left
				isResizeLeft = true;
				isResizeBottom = true;
				Window.frame.getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR));
			} else if (e.getX() < getBorderSize() * 3 && e.getY() < getBorderSize() * 3) {
				// upper left
				isResizeLeft = true;
				isResizeTop = true;
				Window.frame.getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR));
			} else if (e.getX() > Window.frame.getWidth() - getBorderSize()) {
				// right
				isResizeRight = true;
				Window.frame.getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
			} else if (e.getY() > Window.frame.getHeight() - getBorderSize()) {
				// bottom
				isResizeBottom = true;
				Window.frame.getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
			} else if (e.getX() < getBorderSize()) {
				// left
				isResizeLeft = true;
				Window.frame.getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
			} else if (e.getY() < getBorderSize()) {
				// top
				isResizeTop = true;
				Window.frame.getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
			} else {
				// No flag is set here, so a drag starting inside the frame does not resize it.
				Window.frame.getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		}
	}

	/**
	 * Resize the window from the edge getting dragged.
	 */
	public void mouseDragged(MouseEvent e) {
		Browser.doDateDiff();
		if (!Window.fullScreen) {
			// Bounds are re-read on every drag event, so each step works from the frame's current
			// position, not from where the drag began.
			Rectangle currentSize = Window.frame.getBounds();
			// Window.setFrameMaximized(false) is called before any resize.
			if (isResizeBottom || isResizeRight || isResizeTop || isResizeLeft) { Window.setFrameMaximized(false); }
			if (isResizeBottom && isResizeRight) {
				Window.frame.getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
				// Keeps the top-left fixed and sets width = pointer x - frame x. Frame at x 100
				// with the pointer at 900 gives width 800.
				Window.frame.setBounds(
					(int)currentSize.getX(),
					(int)currentSize.getY(),
					getWindowSize((int)(e.getXOnScreen() - currentSize.getX())),
					getWindowSize((int)(e.getYOnScreen() - currentSize.getY()))
				);
			} else if (isResizeBottom && isResizeLeft) {
				Window.frame.getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR));
				// Keeps the right edge fixed. Frame at x 100 with width 800 and the pointer at 80
				// gives x 78 and width 800 + 20 + 2 = 822, so the right edge stays at 900.
				Window.frame.setBounds(
					e.getXOnScreen() - edgeSize,
					(int)currentSize.getY(),
					getWindowSize((int)(currentSize.getWidth() + (currentSize.getX() - e.getXOnScreen()) + edgeSize)),
					getWindowSize((int)(e.getYOnScreen() + edgeSize - currentSize.getY()))
				);
			} else if (isResizeBottom) {
				Window.frame.getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
				Window.frame.setBounds(
					(int)currentSize.getX(),
					(int)currentSize.getY(),
					getWindowSize((int)currentSize.getWidth()),
					getWindowSize((int)(e.getYOnScreen() - currentSize.getY()))
				);
			} else if (isResizeTop && isResizeLeft) {
				Window.frame.getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR));
				// Both the top and left edges follow the pointer, while the bottom-right corner
				// keeps its old position.
				Window.frame.setBounds(
					e.getXOnScreen() - edgeSize,
					e.getYOnScreen() - edgeSize,
					getWindowSize((int)((currentSize.getX() + currentSize.getWidth()) - e.getXOnScreen() + edgeSize)),
					getWindowSize((int)((currentSize.getY() + currentSize.getHeight()) - e.getYOnScreen() + edgeSize))
				);
			} else if (isResizeTop && isResizeRight) {
				Window.frame.getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR));
				Window.frame.setBounds(
					(int)currentSize.getX(),
					e.getYOnScreen() - edgeSize,
					getWindowSize((int)(e.getXOnScreen() + edgeSize - currentSize.getX())),
					getWindowSize((int)((currentSize.getY() + currentSize.getHeight()) - e.getYOnScreen() + edgeSize)) // size
				);
			} else if (isResizeTop) {
				Window.frame.getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
				// Height = old bottom - pointer y + edgeSize, so the bottom edge stays put while
				// the top moves.
				Window.frame.setBounds(
					(int)currentSize.getX(),
					e.getYOnScreen() - edgeSize,
					getWindowSize((int)currentSize.getWidth()),
					getWindowSize((int)((currentSize.getY() + currentSize.getHeight()) - e.getYOnScreen() + edgeSize)) // size
				);
			} else if (isResizeLeft) {
				Window.frame.getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
				Window.frame.setBounds(
					e.getXOnScreen() - edgeSize,
					(int)currentSize.getY(),
					getWindowSize((int)(currentSize.getWidth() + (currentSize.getX() - e.getXOnScreen()) + edgeSize)),
					getWindowSize((int)currentSize.getHeight())
				);
			} else if (isResizeRight) {
				Window.frame.getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
				// Width is measured from the frame's left edge to the pointer, plus edgeSize.
				Window.frame.setBounds(
					(int)currentSize.getX(),
					(int)currentSize.getY(),
					getWindowSize((int)(e.getXOnScreen() - currentSize.getX() + edgeSize)),
					getWindowSize((int)(currentSize.getHeight()))
				);
			}
		}
	}

	// clamps a size to the minimum window size
	public static int getWindowSize(int suggestedSize) {
		// The test is strict, so a size equal to the minimum also returns the minimum. Negative
		// sizes, which occur when the pointer crosses the opposite edge, also return the minimum.
		if (suggestedSize > minWindowSize) {
			return suggestedSize;
		} else {
			return minWindowSize;
		}
	}

	/**
	 * Ensure to re-initialize the mouse cursor
	 */
	public void mouseReleased(MouseEvent e) {
		// Only the cursor is reset; the resize flags stay until the next mouseMoved recomputes
		// them.
		Window.frame.getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	/**
	 * Set the cursor back to normal on WINDOW exit. Optionally collapse the menu
	 * under user conditions.
	 */
	public void mouseExited(MouseEvent e) {
		Window.frame.getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		// The option defaults differ: the slides menu collapses unless turned off, while the
		// navigation bar collapses only if turned on.
		if (Opts.getBooleanOption("Auto-collapse slides menu", true)) { Browser.viewport.setMenuShowing(false); }
		if (Opts.getBooleanOption("Auto-collapse navigation bar", false)) { Browser.showNavBar(false); }
	}

	/**
	 * The listener interfaces require these handlers; they do nothing here.
	 */
	public void mouseEntered(MouseEvent e) {}

	public void mouseClicked(MouseEvent e) {}

	public void mousePressed(MouseEvent e) {}
}
