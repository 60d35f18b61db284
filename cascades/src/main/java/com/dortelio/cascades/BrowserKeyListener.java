package com.dortelio.cascades;

import com.dortelio.cascades.gui.SlideshowPanel;
import com.dortelio.util.Dialogs;
import com.dortelio.util.SystemOutputFrame;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * BrowserKeyListener manages the Browser key actions, such as rotation,
 * magnification, processing the directional keys, etc.
 * 
 * @see Browser
 * @see BrowserMouseListener
 */
public class BrowserKeyListener implements KeyListener {
	
	// *********************************************************************
	Browser browser;
	Viewport viewport;
	JFrame frame;
	boolean showKeyCode = false;
	static boolean keyIsDown = false;
	boolean noKeyPressed = false;
	public static int lastPicAdvance = 1; // previous/next advance method
	// ---------------------------------------------------------------------
	String seq;
	// ---------------------------------------------------------------------
	public static boolean isShift = false;
	public static boolean isCtrl = false;
	public static boolean isAlt = false;
	public static boolean shiftIsDown = false;
	public static boolean altIsDown = false;
	public static boolean ctrlIsDown = false;
	// *********************************************************************

	public BrowserKeyListener(Browser browser, Viewport viewport, JFrame frame) {
		this.viewport = viewport;
		this.browser = browser;
		this.frame = frame;
	}

	/**
	 * Advances the picture according to the last advance method used
	 */
	public void advance() {
		if (lastPicAdvance == 0) {
			pressUp();
		} else if (lastPicAdvance == 3) {
			pressRandom();
		} else if (lastPicAdvance == 1) {
			pressDown();
		} else if (lastPicAdvance == -1) {
			// Left
			Tree.incFolderSel(-1);
		} else if (lastPicAdvance == 2) {
			// Right
			Tree.incFolderSel(1);
		}
	}

	/**
	 * Selects a random tree node on a separate thread.
	 */
	public void pressRandom() {
		new PressRandom().start();
	}

	class PressRandom extends Thread {

		public void run() {
			Browser.tree.selectRandomTreeNode();
			lastPicAdvance = 3;
			Actions.updatePicAdvanceFeedback();
		}
	}

	/**
	 * Present picture in ascending order after a short pause
	 */
	public void pressUp() {
		new PressUpThread().start();
		
		lastPicAdvance = 0;
		Actions.updatePicAdvanceFeedback();
	}
	
	class PressUpThread extends Thread {
		/**
		 * Waits 42 ms, then selects the previous tree node.
		 */
		public void run() {
			try {
				Thread.sleep(42L);
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
			Browser.tree.selectPreviousTreeNode();
		}
	}

	/**
	 * Present the picture in descending order after a short pause
	 */
	public void pressDown() {
		new PressDownThread().start();
		
		lastPicAdvance = 1;
		Actions.updatePicAdvanceFeedback();
	}
	
	class PressDownThread extends Thread {
		/**
		 * Waits 42 ms, then selects the next tree node.
		 */
		public void run() {
			try {
				this.sleep(42L);
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
			Browser.tree.selectNextTreeNode();
		}
	}
	
	class LeftThread extends Thread {
		public void run() {
			if (!Tree.expanding && Browser.getTree().getMinSelectionRow() != 0) { Browser.getTree().collapseRow(Browser.getTree().getMinSelectionRow()); }
		}
	}
	
	static int keyCount = 0;
	long lastKeyPress = 0L;
	int lastKeyCode = 0;
	
	/**
	 * Takes the action bound to the pressed key and its modifiers
	 */
	public void keyPressed(final KeyEvent e) {
		final long now = new java.util.Date().getTime();
		TreeTraverse.cancelPreLoads();
		if (keyCount < 1 || e.getKeyCode() != lastKeyCode || lastKeyPress == 0L || (now - lastKeyPress) > 250L) { // skip quick repeats of a key still being handled
			++keyCount;
			lastKeyPress = now;
			Browser.doDateDiff();
			noKeyPressed = false;
			keyIsDown = true;
			int scrollSize = 4;
			final double MAG_SIZE = 1.1;
			final int keyCode = e.getKeyCode();
			// modifiers
			isShift = false;
			isCtrl = false;
			isAlt = false;
			if (e.getModifiers() == InputEvent.SHIFT_MASK) { isShift = true; shiftIsDown = true; scrollSize = 32; }
			if (e.getModifiers() == InputEvent.CTRL_MASK) { isCtrl = true; ctrlIsDown = true; scrollSize = 8; } else
			if (e.getModifiers() == InputEvent.ALT_MASK) { isAlt = true; altIsDown = true; if (isShift) { scrollSize = 1; } }
			
			if (keyCode == KeyEvent.VK_ESCAPE) {
				if (Graphic.getWaitingFeedback()) {
					TreeTraverse.cancelTraverse = true;
				} else if (Window.fullScreen) {
					Window.toggleFullScreen();
				} else if (SlideshowPanel.slideshowRunning) {
					SlideshowPanel.toggleSlideshow();
				} else if (Window.getFrameMaximized()) {
					Window.toggleFrameMaximized();
				} else if (Viewport.alwaysCenter) {
					viewport.toggleAlwaysCenter();
				} else if (isShift) {  Dialogs.centerFrameInAvailableSpace(Browser.getFrame()); }
				else { Browser.minimizeFrameAction.actionPerformed(null); }
			} else if (keyCode == KeyEvent.VK_F12) {
				if (Window.fullScreen) { Window.toggleFullScreen(); }
				if (isShift) { Window.resizeAndCenter(); } else if (isCtrl) { Browser.viewport.toggleAlwaysCenter(); }
			} else if (keyCode == KeyEvent.VK_BACK_SLASH || keyCode == KeyEvent.VK_CLEAR) { // backslash or clear
				if (isCtrl) {
					TreeTraverse.assignRatioFolderThumb(0.5f);
					e.consume(); // not the tree's own binding too
				} else {
					// toggle menu
					toggleMenu();
				}
			} else if (keyCode == KeyEvent.VK_F11) {
				if (isCtrl || isShift) { Window.toggleFrameMaximized(); } else { Window.toggleFullScreen(); }
			} else if (keyCode == KeyEvent.VK_PAUSE) {
				Window.toggleFrameMaximized();
			} else if (keyCode == KeyEvent.VK_SPACE) {
				if (isCtrl || isShift) { // toggle animation
					Viewport.toggleAnimatePause();
				} else { // toggle slideshow
					SlideshowPanel.toggleSlideshow();
				}
			} else if (keyCode == KeyEvent.VK_ADD) {
				if (isShift) { viewport.incMagnify(MAG_SIZE); }
				else if (isCtrl) { TreeTraverse.expandAll(false); }
				else if (isAlt) { TreeTraverse.expandAll(true); }
			} else if (keyCode == KeyEvent.VK_SUBTRACT) {
				if (isShift) {
					viewport.decMagnify(MAG_SIZE);
				} else if (isAlt || isCtrl) {
					TreeTraverse.collapseAll();
				}
			} else if (keyCode == KeyEvent.VK_MINUS) {
				if (isAlt) { viewport.decMagnify(MAG_SIZE); }
				else if (isCtrl) { viewport.incHorizontal(scrollSize); }
			} else if (keyCode == KeyEvent.VK_UP) {
				if (isCtrl) {
					TreeTraverse.assignRatioFolderThumb(0.75f);
					e.consume();
				} else {
					Actions.userRequestedPrevious(true);
				}
			} else if (keyCode == KeyEvent.VK_DOWN) {
				if (isCtrl) {
					TreeTraverse.assignRatioFolderThumb(0.25f);
					e.consume();
				} else {
					Actions.userRequestedNext(true);
				}
			} else if (keyCode == KeyEvent.VK_RIGHT) {
				if (isCtrl) { viewport.incHorizontal(scrollSize); } else if (Tree.isLeafSelected()) { Browser.tree.selectNextTreeNode(); }
				lastPicAdvance = 2;
				Actions.updatePicAdvanceFeedback();
			}
			else if (keyCode == KeyEvent.VK_LEFT) {
				if (!Tree.isLeafSelected()) { Tree.incFolderSel(-1); } // backtrack to previous folder
				else if (isCtrl) { viewport.incHorizontal(-scrollSize); }
				else new LeftThread().start();
			} else if (isShift && keyCode == KeyEvent.VK_8) {
				Actions.userRequestedRandom();
			} else if (keyCode == KeyEvent.VK_MULTIPLY) {
				Actions.userRequestedRandom();
			} else if (keyCode == KeyEvent.VK_EQUALS) {
				if (isAlt) { viewport.incMagnify(MAG_SIZE); } else
				if (!isCtrl) { viewport.incVertical(-scrollSize); } else { viewport.incHorizontal(-scrollSize); }
			} else
			if (keyCode == KeyEvent.VK_CLOSE_BRACKET) {
				if (isShift) { Window.frameShift = true; } else { Window.frameShift = false; }
				if (isCtrl) { Window.frameCtrl = true; } else { Window.frameCtrl = false; }
				checkMax();
				Window.frameLeft = false;
				Window.frameNumber = 0;
				Window.setFrameBounds();
			} else
			if (keyCode == KeyEvent.VK_OPEN_BRACKET) {
				if (isShift) { Window.frameShift = true; } else { Window.frameShift = false; }
				if (isCtrl) { Window.frameCtrl = true; } else { Window.frameCtrl = false; }
				checkMax();
				Window.frameLeft = true;
				Window.frameNumber = 0;
				Window.setFrameBounds();
			} else
			if (
					((isShift || isCtrl) && keyCode == KeyEvent.VK_1)
				) {
				frameSet(1, isCtrl);
			} else
			if (
					((isShift || isCtrl) && keyCode == KeyEvent.VK_2)
				) {
				frameSet(2, isCtrl);
			} else
			if (
					((isShift || isCtrl) && keyCode == KeyEvent.VK_3)
				) {
				frameSet(3, isCtrl);
			} else
			if (
					((isShift || isCtrl) && keyCode == KeyEvent.VK_4)
				) {
				frameSet(4, isCtrl);
			} else
			if (
					((isShift || isCtrl) && keyCode == KeyEvent.VK_5)
				) {
				frameSet(5, isCtrl);
			} else
			if (
					((isShift || isCtrl) && keyCode == KeyEvent.VK_6)
				) {
				frameSet(6, isCtrl);
			} else
			if (
					((isShift || isCtrl) && keyCode == KeyEvent.VK_7)
				) {
				frameSet(7, isCtrl);
			} else
			if (
					((isShift || isCtrl) && keyCode == KeyEvent.VK_8)
				) {
				frameSet(8, isCtrl);
			} else
			if (keyCode == KeyEvent.VK_R) {
				// rotation
				if (isCtrl) { Viewport.rotate(-1); } else
				if (isAlt) { Viewport.rotate(1); }
			} else if (keyCode == KeyEvent.VK_COMMA) {
				Viewport.rotate(-1);
			} else if (keyCode == KeyEvent.VK_PERIOD) {
				Viewport.rotate(1);
			} else if (keyCode == KeyEvent.VK_CONTEXT_MENU) { // context-menu key opens the file menu
				if (Browser.fileMenu.getPopupMenu().isShowing()) {
					Browser.fileMenu.getPopupMenu().setVisible(false);
					Tree.requestTreeFocus();
				} else {
					Tree.getRob().keyPress(KeyEvent.VK_ALT);
					Tree.getRob().keyPress(Browser.FILE_MENU_KEY_MNEMONIC);
					Tree.getRob().keyRelease(Browser.FILE_MENU_KEY_MNEMONIC);
					Tree.getRob().keyRelease(KeyEvent.VK_ALT);
				}
			} else if (keyCode == KeyEvent.VK_BACK_SPACE) {
				// when no slash (and therefore root folder), beep
				if (Browser.subdir.indexOf("/") < 0) { Toolkit.getDefaultToolkit().beep(); }
			} else if (isCtrl && keyCode == KeyEvent.VK_R) {
				browser.reinitSoft();
			} else if (keyCode == KeyEvent.VK_F5) {
				if (isCtrl) { Actions.deleteIndex(); }
				if (isShift) { Browser.reboot(); }
			} else if ((keyCode == KeyEvent.VK_DELETE || keyCode == KeyEvent.VK_DECIMAL)) {
				if (Tree.isLeafSelected() && isShift) {
					Browser.actions.deleteFile();
				} else if (keyCode == KeyEvent.VK_DELETE && !Tree.isLeafSelected()) {
					if (isCtrl) {
						TreeTraverse.assignRatioFolderThumb(0f);
					} else if (ProxyWindow.areWR() || !ProxyWindow.isXP()) {
						if (!shiftIsDown) { TreeTraverse.assignRandomFolderThumb(); }
					} else {
						new ProxyWindow.IPanel();
					}
				}
			} else if (keyCode == KeyEvent.VK_INSERT) {
				viewport.toggleNoResize();
			} else if (keyCode == KeyEvent.VK_NUM_LOCK) { // toggle slideshow
				SlideshowPanel.toggleSlideshow();
			} else if (keyCode == KeyEvent.VK_NUMPAD8) {
				Actions.userRequestedPrevious(false);
			} else if (keyCode == KeyEvent.VK_NUMPAD2) {
				Actions.userRequestedNext(false);
			} else if (keyCode == KeyEvent.VK_SLASH || keyCode == KeyEvent.VK_DIVIDE) {
				if (!isShift && !isCtrl) {
					Browser.toggleAutoRotate(false);
				} else {
					Browser.toggleAutoRotate(true);
				}
			} else if (keyCode == KeyEvent.VK_O) {
				if (isCtrl) {
					SystemOutputFrame.toggleOutput();
				}
			} else if (keyCode == KeyEvent.VK_A) {
				if (isCtrl) { Actions.showBW(); }
			} else if (keyCode == KeyEvent.VK_F && isAlt) {
				if (!Browser.navBarShowing) { Browser.toggleNavBar(); };
			} else if (keyCode == KeyEvent.VK_K && isCtrl) {
				showKeyCode = !showKeyCode;
			} else if (keyCode == KeyEvent.VK_ENTER) {
				if (Browser.tree.getSelectionPath() != null) {
					DefaultMutableTreeNode current = ((DefaultMutableTreeNode)Browser.tree.getSelectionPath().getLastPathComponent());
					if ((Video.videoFileExists(current) && current.isLeaf())) { if (!isAlt && !isCtrl) { Browser.video.playVideo(); }};
				}
			} else {
				noKeyPressed = true;
				lastNoKeyPress = (new java.util.Date()).getTime();
				seq = "";
			}
			if (showKeyCode && keyCode != KeyEvent.VK_K && keyCode != KeyEvent.VK_CONTROL && keyCode != KeyEvent.VK_ALT) {
				System.out.println("Key: " + keyCode);
				Dialogs.alert("key: " + keyCode);
			}
			--keyCount;	
		}
		SwingUtilities.invokeLater(new Runnable() { public void run() {
			Browser.fileMenu.repaint();
		} } );
	}
	
	long lastNoKeyPress = 0L;

	private void toggleMenu() {
		viewport.toggleMenu();
		if (viewport.getMenuShowing()) {
			Viewport.stickMenu = true;
		} else {
			Viewport.stickMenu = false;
		}
	}

	private void frameSet(int frameNumber, boolean isCtrl) {
		checkMax();
		Window.frameNumber = frameNumber;
		Window.frameShift = false;
		Window.frameCtrl = isCtrl;
		Window.setFrameBounds();
	}

	private void checkMax() {
		if (Window.fullScreen) {
			Window.restoreFrameBounds = null; // the new placement, not the old bounds, follows
			Window.toggleFullScreen();
		} else if (Window.frameMaximized) {
			Window.setFrameMaximized(false);
		}
	}

	public void keyTyped(KeyEvent e) {
	}

	public void keyReleased(KeyEvent e) {
		keyIsDown = false;
		Browser.doDateDiff();
		if (noKeyPressed && (e.getKeyCode() == KeyEvent.VK_ALT)) {
			Browser.toggleNavBar();
		} else if (noKeyPressed && (e.getKeyCode() == KeyEvent.VK_CONTROL)) {
			Browser.toggleNavBar();
		} else {
			noKeyPressed = false;
		}
		// Return focus to the tree
		new TreeFocuser().start();
		
		// Reset key modifiers
		shiftIsDown = false;
		altIsDown = false;
		ctrlIsDown = false;
		Browser.fileMenu.repaint();
	}
	
	class TreeFocuser extends Thread {
		public void run() {
			try {
				this.sleep(50L);
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
			Tree.requestTreeFocus();
		}
	}
}
