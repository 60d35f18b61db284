/*
 * Turns mouse activity over the slide viewport into browser actions. Pointer position toggles the
 * navigation bar and the slides menu, and the bottom-right corner arms a frame resize. Drags
 * resize the frame, pan the picture or move the window, and clicks are counted into double-click
 * gestures or a delayed context menu. State is shared through static fields of Viewport, Browser
 * and Window, while the drag anchor and resize flags live in this instance; mouseMoved sets the
 * resize flags that mouseDragged reads, and mouseReleased clears the anchor and applies any
 * screen-edge snap outline. Each handler also forwards its event to the plugins.
 */
package com.dortelio.cascades;

import com.dortelio.cascades.gui.SlideshowPanel;

import java.awt.Cursor;
import java.awt.GraphicsEnvironment;
import java.awt.IllegalComponentStateException;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Date;

import javax.swing.SwingUtilities;

class ViewportMouseListener implements MouseListener, MouseMotionListener {

	/**
	 * Time of the previous click, compared with the next click to detect a double click.
	 */
	Date thenClick = new Date();
	/**
	 * Button of the previous click; together with the current button it picks which double-click
	 * gesture runs.
	 */
	int lastMouseButton = MouseEvent.BUTTON1;

	/**
	 * Viewport coordinates of the previous drag event; 0 in lastDragX means no anchor yet, so the
	 * first drag event after a release only records a position.
	 */
	int lastDragX = 0;
	int lastDragY = 0;

	boolean treeShowing = true;
	boolean mouseIsDown = false;
	boolean mouseIsRight = false;
	/**
	 * Set by mouseMoved when the pointer is in the resize corner and read by mouseDragged to pick
	 * the resize branch.
	 */
	boolean isResizeRight = false;
	boolean isResizeBottom = false;

	Viewport viewport;

	public ViewportMouseListener(Viewport vp) {
		viewport = vp;
	}
	
	public int getCornerSize() { return 18; } 
	public static float AHG_DIV=6f;
	private static final int SNAP_THRESHOLD = 2;
	

	/**
	 * The menu trigger strip is as wide as the tree panel.
	 */
	private float getDiv() {
			return Browser.tree.getWidth();
	}

	/**
	 * True inside that strip: at the left edge when the viewport is not on the right, otherwise
	 * within the last getDiv() pixels of the frame width.
	 */
	private boolean isMenuOpenMouse(MouseEvent e)  {
		if (!Browser.viewportIsRight && e.getX() < getDiv()) return true;
		else if (Browser.viewportIsRight && e.getX() > Window.frame.getWidth() - getDiv()) return true;
		else return false;
	}

	/**
	 * The mirror test of isMenuOpenMouse; a pointer exactly on the strip boundary matches neither,
	 * so the menu state stays as it is.
	 */
	private boolean isMenuCloseMouse(MouseEvent e) {
		if (!Browser.viewportIsRight && e.getX() > getDiv()) return true;
		else if (Browser.viewportIsRight && e.getX() < Window.frame.getWidth() - getDiv()) return true;
		else return false;
	}

	/**
	 * With a font height of 10 the show band is y < 42; on a 300-pixel viewport the hide limit is
	 * min(34.1, 42) = 34.1, but the show test runs first, so the bar hides only from y 42 down,
	 * and only in full screen or with auto-collapse on.
	 */
	public static void mouseMoveNavToggleCheck(int y) {
		if (y < (Actions.getBaseFontHeight() * 4.2)) {
			Browser.showNavBar(true);
		} else if (Browser.navBarShowing && y > Math.min(Browser.viewport.getHeight() / 8.8, (Actions.getBaseFontHeight() * 4.2))
				&& (Window.fullScreen || Opts.getBooleanOption("Auto-collapse navigation bar", false) == true)) Browser.showNavBar(false);
	}

	public void mouseMoved (MouseEvent e) {
		// Events are ignored while refreshing or when the tree lacks focus; plugins still receive
		// them below.
		if (!Browser.refreshing && Browser.getTree().hasFocus() && Plugins.allowViewportMouseActions()) {
			Browser.doDateDiff();
			Viewport.cursorHidden = false;
			Viewport.resetThenMove();
			mouseMoveNavToggleCheck(e.getY());
			// Opening is held back while TreeTraverse.traverseExpanding is set; opening clears
			// stickMenu, and a set stickMenu keeps the menu from closing.
			if (isMenuOpenMouse(e) && !TreeTraverse.traverseExpanding) {
				if (Window.fullScreen || Opts.getBooleanOption("Auto-collapse slides menu", true) == true) {
					viewport.setMenuShowing(true);
					Viewport.stickMenu = false;
				}
			} else if (isMenuCloseMouse(e))	{
				if (Window.fullScreen || Opts.getBooleanOption("Auto-collapse slides menu", true) == true) {
					if (!Viewport.stickMenu) {
						viewport.setMenuShowing(false);
					}
				}
			}
			if (!Window.fullScreen) {
				// With the 18-pixel corner on an 800x600 viewport, a pointer at (790, 590) is past
				// 782 and 582, so it arms the diagonal resize and locks the cursor.
				if (e.getY() > viewport.getHeight() - getCornerSize() && e.getX() > viewport.getWidth() - getCornerSize()) {
					Viewport.resizingWindow = true;
					isResizeRight = true;
					isResizeBottom = true;
					viewport.setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
					Viewport.dontChangeCursor = true;
				} else {
					Viewport.resizingWindow = false;
					isResizeRight = false;
					isResizeBottom = false;
					Viewport.dontChangeCursor = false;
				}
			} else {
				// In full screen there is no frame to resize, so only the cursor lock is released.
				Viewport.dontChangeCursor = false;
			}
			// Restores the viewport's own cursor unless a resize is armed or plugins are active.
			if (!Viewport.resizingWindow && !Plugins.pluginsAreActive()) viewport.setCursor(viewport.getCurrentCursor());
		}
		Browser.plugins.mouseMoved(e);
	}

	
	public void mouseDragged (MouseEvent e) {
        if (!Browser.refreshing) {
            if (Plugins.allowViewportMouseActions()) {
                Browser.doDateDiff();
                if (viewport.dragMovesPic()) {
                    viewport.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
                } else if (!Viewport.resizingWindow) {
                    viewport.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                }
                // Nothing moves on the first event after a release; that event only sets the
                // anchor below.
                if (lastDragX != 0) {
                    if (isResizeBottom && isResizeRight) {
                        viewport.setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
                        // The corner resize works from absolute screen coordinates: a frame at x
                        // 100 with the pointer at screen x 900 asks getWindowSize for 900 - 100 +
                        // 8 = 808.
                        Rectangle currentSize = Browser.getFrame().getBounds();
                        Browser.getFrame().setBounds(
                                (int) currentSize.getX(), 
                                (int) currentSize.getY(), 
                                BrowserMouseListener.getWindowSize((int) (e.getXOnScreen() - currentSize.getX() + 8d)),
                                BrowserMouseListener.getWindowSize((int) (e.getYOnScreen() - currentSize.getY() + 8d)));
                        Window.setFrameMaximized(false);
                    } else if (isResizeRight) {
                        viewport.setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
                        // Edge resizes add the pointer's movement since the last event to the
                        // current frame size.
                        Rectangle currentSize = Browser.getFrame().getBounds();
                        Browser.getFrame().setBounds(
                                (int) currentSize.getX(), 
                                (int) currentSize.getY(), 
                                BrowserMouseListener.getWindowSize((int) (currentSize.getWidth() + (e.getX() - lastDragX))),
                                BrowserMouseListener.getWindowSize((int) currentSize.getHeight()));
                        Window.setFrameMaximized(false);
                    } else if (isResizeBottom) {
                        viewport.setCursor(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
                        Rectangle currentSize = Browser.getFrame().getBounds();
                        Browser.getFrame().setBounds(
                                (int) currentSize.getX(), (int) currentSize.getY(), 
                                BrowserMouseListener.getWindowSize((int) currentSize.getWidth()), 
                                BrowserMouseListener.getWindowSize((int) (currentSize.getHeight() + (e.getY() - lastDragY))));
                        Window.setFrameMaximized(false);
                    } else if (viewport.dragMovesPic()) {
                        Viewport.pv.offsetX += e.getX() - lastDragX;
                        Viewport.pv.offsetY += e.getY() - lastDragY;
                        Viewport.bi = null;
                        Browser.viewport.repaint();
                    } else if (!Viewport.draggingWindow) {
                        // A full-screen window cannot be moved, so the drag only beeps.
                        if (Window.fullScreen) {
                            Toolkit.getDefaultToolkit().beep();
                        } else {
                            Viewport.draggingWindow = true;
                            Browser.draggingWindow = true;
                            Rectangle currentSize = Browser.getFrame().getBounds();
                            // Moves the frame by the pointer delta, then clamps it inside the
                            // usable screen area: with that area at x 0 and 1920 wide, a 400-wide
                            // frame pushed to x 1800 is put back at 1920 - 400 = 1520.
                            Rectangle newSize = new Rectangle((int) currentSize.getX() + (e.getX() - lastDragX), (int) currentSize.getY() + (e.getY() - lastDragY), (int) currentSize.getWidth(), (int) currentSize.getHeight());
                            Rectangle av = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
                            if (newSize.getX() < av.getX()) newSize.x = av.x;
                            if (newSize.getY() < av.getY()) newSize.y = av.y;
                            if (newSize.getX() + newSize.getWidth() > av.getX() + av.getWidth()) newSize.x = av.x + (int) av.getWidth() - (int) newSize.getWidth();
                            if (newSize.getY() + newSize.getHeight() > av.getY() + av.getHeight()) newSize.y = av.y + (int) av.getHeight() - (int) newSize.getHeight();
                            if (!newSize.equals(currentSize)) Browser.getFrame().setBounds(newSize);
                            Window.setFrameMaximized(false);
                            Window.saveFrameState();
                        }
                    }
                    if (!isResizeRight && !isResizeBottom && !viewport.dragMovesPic()) checkSnapDrag(e); // window drags alone snap
                }
                // After a window move the viewport travels with the frame, so event coordinates
                // are already relative to the new position; keeping the old anchor holds the grab
                // point under the pointer.
                if (!Viewport.draggingWindow) {
                    lastDragX = e.getX();
                    lastDragY = e.getY();
                }
                // The flag lasts only for this event, so the next drag event may move the window
                // again.
                Viewport.draggingWindow = false;
            }
            Browser.plugins.mouseDragged(e);
        }
	}

	// Shows the snap outline when the pointer touches a screen edge or corner
	public static void checkSnapDrag(MouseEvent e) {
		// Edges are tested with a 2-pixel threshold in screen coordinates, and corners win over
		// single edges: on a 1920x1040 area top-left gives (0, 0, 960, 520) and the left edge
		// alone (0, 0, 960, 1040).
		Rectangle av = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		boolean r = isRightSnap(e, av);
		boolean l = isLeftSnap(e);
		boolean t = isTopSnap(e);
		boolean b = isBottomSnap(e, av);
		int w = av.width;
		int h = av.height;
		int hw = av.width / 2;
		int hh = av.height / 2;
		if (!r && !l && !t && !b)  {
			Window.snap.setVisible(false);
		} else {
			if (t && l) {
				Window.snap.setBounds(0, 0, hw, hh);
			} else if (b && l) {
				Window.snap.setBounds(0, hh, hw, hh);
			} else if (t && r) {
				Window.snap.setBounds(hw, 0, hw, hh);
			} else if (b && r) {
				Window.snap.setBounds(hw, hh, hw, hh);
			} else if (t) {
				Window.snap.setBounds(0, 0, w, hh);
			} else if (b) {
				Window.snap.setBounds(0, hh, w, hh);
			} else if (l) {
				Window.snap.setBounds(0, 0, hw, h);
			} else if (r) {
				Window.snap.setBounds(hw, 0, hw, h);
			}
			Window.snap.setVisible(true);
		}
	}

	/**
	 * Compares against the area's width and height, not its right or bottom coordinate.
	 */
	public static boolean isRightSnap(MouseEvent e, Rectangle av) {
		if (e.getXOnScreen() > av.width - SNAP_THRESHOLD) return true;
		else return false;
	}

	public static boolean isLeftSnap(MouseEvent e) {
		if (e.getXOnScreen() < SNAP_THRESHOLD) return true;
		else return false;
	}

	public static boolean isTopSnap(MouseEvent e) {
		if (e.getYOnScreen() < SNAP_THRESHOLD) return true;
		else return false;
	}

	public static boolean isBottomSnap(MouseEvent e, Rectangle av) {
		if (e.getYOnScreen() > av.height - SNAP_THRESHOLD) return true;
		else return false;
	}

	/**
	 * Does nothing while the outline is hidden, which includes whenever snapping is disabled,
	 * since the outline then never reports visible; otherwise full screen or the maximized state
	 * is left first and the frame takes the outline's bounds.
	 */
	public static void checkSnapRelease(MouseEvent e) {
		if (Window.snap.isVisible()) {
			if (Window.fullScreen) {
				Window.fullScreen = false;
				Borders.updateFrameBorder();
				Window.escapeFullScreen();
				resetPic();
			} else if (Window.getFrameMaximized()) {
				Window.setFrameMaximized(false);
				resetPic();
			}
			Window.snap.setVisible(false);
			Window.frame.setBounds(Window.snap.getBounds());
		}
	}

	private static void resetPic() {
			Browser.viewport.toggleNoResize();
			Browser.viewport.toggleNoResize();
	}

	static String dcr = "";
	/**
	 * Clears the drag anchor so the next drag starts fresh, returns focus to the tree, applies any
	 * snap outline, and lets the middle button toggle the slideshow.
	 */
	public void mouseReleased(MouseEvent e) {
		if (Plugins.allowViewportMouseActions()) {
			mouseIsDown = false;
			lastDragX = 0;
			lastDragY = 0;
			Browser.draggingWindow = false;
			Viewport.isRightClick = false;
			Tree.requestTreeFocus();
			if (e.getButton() == MouseEvent.BUTTON3) mouseIsRight = false;
			checkSnapRelease(e);
			if (e.getButton() == MouseEvent.BUTTON2) SlideshowPanel.toggleSlideshow();
			Browser.plugins.mouseReleased(e);
		}
	}

	/**
	 * Records whether the right button went down; clearing slideshowRightClickToggled lets the
	 * delayed context-menu check start afresh.
	 */
	public void mousePressed(MouseEvent e) {
		if (Plugins.allowViewportMouseActions()) {
			mouseIsDown = true;
			viewport.slideshowRightClickToggled = false;
			if (e.getButton() == MouseEvent.BUTTON3) {
				mouseIsRight = true;
				Viewport.isRightClick = true;
			} else mouseIsRight = false;
		}
		Browser.plugins.mousePressed(e);
	}

	/**
	 * Started on a single right click; after a 384 ms wait, made only when click actions are
	 * allowed, it shows the menu unless a second click has cleared isContextMenuClick or
	 * slideshowRightClickToggled was set meanwhile.
	 */
	class ContextMenuPopupChecker extends Thread {
		int x, y;
		public ContextMenuPopupChecker(int x, int y) {
			this.x = x;
			this.y = y;
		}
		public void run() {
			try {
				if (Opts.getBooleanOption("Allow mouse click actions", true)) Thread.sleep(384);
				if (Viewport.isContextMenuClick && !viewport.slideshowRightClickToggled) {
					Viewport.cursorHidden = false;
					Browser.viewport.setCursor(viewport.getCurrentCursor());
					Viewport.clickCount = 0;
					SwingUtilities.invokeLater(new ContextPopupShower(x, y)); // Swing's own thread shows it
				}
			} catch (Exception ex) { ex.printStackTrace(System.err); }
		}
	}

	/**
	 * Run on the Swing event thread through invokeLater rather than started as its own thread.
	 */
	class ContextPopupShower extends Thread {
		int x, y;
		public ContextPopupShower(int x, int y) { this.x = x; this.y = y; }
		public void run() {
			try {
				// JPopupMenu.show throws IllegalComponentStateException when the viewport is not
				// on screen, and the popup is then skipped.
				Viewport.contextMenuPopup.show(viewport, x, y);
				Viewport.contextMenuPopup.repaint();
				Viewport.clickCount = 0;
			} catch (IllegalComponentStateException ex) {
			}
		}
	}
	
	/**
	 * Pending reset of the click count, replaced on every click.
	 */
	ClickCountReseter clickReseter = null;

	public void mouseClicked (MouseEvent e) {
		if (Plugins.allowViewportMouseActions()) {
			// Cancels the previous reset under the same lock the reseter uses, so once this
			// returns the old reseter can no longer zero the count.
			if (clickReseter != null) {
				synchronized (this) { clickReseter.resetWanted = false; }
				clickReseter = null;
			}
			Viewport.clickCount++;
			Date now = new Date();
			// Within DOUBLE_CLICK_THRESHOLD of the previous click, two right clicks reset pan and
			// zoom, or toggle no-resize if already normalized. Two left clicks call
			// Window.doubleClicked, a right click followed by another button turns auto-rotate
			// off, and any other mix turns it on. A handled pair resets the count to 0.
			if (Viewport.clickCount > 1) {
				// While Viewport.isRightClick is set, a pair counts only if click actions are
				// allowed.
				if (!Viewport.isRightClick || Opts.getBooleanOption("Allow mouse click actions", true)) {
					if (now.getTime() - thenClick.getTime() < Viewport.DOUBLE_CLICK_THRESHOLD) {
						Viewport.isContextMenuClick = false;
						if (e.getButton() == MouseEvent.BUTTON3 && lastMouseButton == MouseEvent.BUTTON3) {
							if (!Browser.viewport.pvIsNormalized()) {
								Browser.viewport.resetOffsetsAndMagnification();
							} else {
								Browser.viewport.toggleNoResize();
							}
						} else if (e.getButton() == MouseEvent.BUTTON1 && lastMouseButton == MouseEvent.BUTTON1) {
							Window.doubleClicked();
						} else if (lastMouseButton == MouseEvent.BUTTON3) {
							Browser.toggleAutoRotate(false);
						} else {
							Browser.toggleAutoRotate(true);
						}
						Viewport.clickCount = 0;
					}
				}
			} else if (e.getButton() == MouseEvent.BUTTON3) {
				Viewport.isContextMenuClick = true;
				new ContextMenuPopupChecker(e.getX(), e.getY()).start();
			}
			thenClick = now;
			Viewport.browser.viewportMouseWasClicked();
			Viewport.resetThenMove();
			lastMouseButton = e.getButton();
			// Each click schedules a reset 384 ms later, so clicks further apart than that never
			// pair.
			clickReseter = new ClickCountReseter();
			clickReseter.start();
		}
		Browser.plugins.mouseClicked(e);
	}

	public void mouseExited (MouseEvent e) {
		Browser.plugins.mouseExited(e);
	}

	public void mouseEntered (MouseEvent e) {
		Browser.plugins.mouseEntered(e);
	}
	
	/**
	 * Zeroes the click count 384 ms after starting unless mouseClicked cancels it first; it locks
	 * on the enclosing listener, as mouseClicked does.
	 */
	class ClickCountReseter extends Thread {
		public boolean resetWanted = true;
		public void run() {
			try {
				Thread.sleep(384);
				synchronized (ViewportMouseListener.this) { if (resetWanted) Viewport.clickCount = 0; }
			} catch (Exception ex) { ex.printStackTrace(System.err); }
		}
	}

}
