package com.dortelio.cascades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.dortelio.cascades.gui.SlideshowPanel;
import com.dortelio.cascades.sys.ChangeFinderLooks;
import com.dortelio.cascades.sys.XMLMaker;
import com.dortelio.cascades.sys.XMLParser;
import com.dortelio.util.Files;
import com.dortelio.util.Lang;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.HashMap;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.xml.parsers.SAXParserFactory;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.xml.sax.InputSource;

// Jobs 5-16 on a plain album, driven as the program's key, button and menu handlers drive them.
// Rows: Beach (pic3, pic4), Mountains (open) > Peaks (pic5), pic1, pic2.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BrowseJobsTest {
	/**
	 * Runs once for the class. The tests then share one running program and a single album, and
	 * they run in name order, so each test starts from the state the one before left.
	 */
	@BeforeClass
	public static void start() throws Exception {
		Album.make();
		Album.start();
		// Windows are listed and closed on the event thread. Keys sent later to the tree would
		// otherwise find a modal dialog in the way.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				for (java.awt.Window w : java.awt.Window.getWindows())
					if (w instanceof Dialog && w.isShowing())
						w.dispose(); // the tip of the day and the start's registration reminder
			}
		});
	}

	// Job 5: Up/Down move through the tree rows and wrap at both ends; Right on a picture is the next one.
	@Test
	public void a_upAndDownFollowTheTreeAndWrapAround() throws Exception {
		// Rows here are Beach 0, Mountains 1, Peaks 2, pic1 3, pic2 4. Up from row 0 must wrap to
		// row 4, and Down from row 4 back to 0.
		select(0);
		key(KeyEvent.VK_UP, 0);
		waitRow(Browser.tree.getRowCount() - 1);
		assertShown("pic2.jpg");
		key(KeyEvent.VK_DOWN, 0);
		waitRow(0);
		// Right from pic1 at row 3 goes to the next picture, pic2 at row 4.
		select(3);
		key(KeyEvent.VK_RIGHT, 0);
		waitRow(4);
	}

	// Job 5: the in-folder buttons and the on-picture arrows step through a closed folder; Shift+8 is random.
	@Test
	public void b_inFolderButtonsArrowsAndRandom() throws Exception {
		// Beach is closed and holds pic3 and pic4. Two in-folder steps come back to the first
		// picture while the tree selection stays on row 0.
		select(0);
		String first = Viewport.fullFilename;
		Album.click(Browser.nextInFolderButton);
		waitShownOtherThan(first);
		String second = Viewport.fullFilename;
		Thread.sleep(300); // quicker steps in a folder are ignored
		final int w = Browser.viewport.getWidth(), h = Browser.viewport.getHeight();
		mouse(MouseEvent.MOUSE_MOVED, w - (int) (w / 7.42f), h / 2); // the east arrow: next in folder
		mouse(MouseEvent.MOUSE_CLICKED, w - (int) (w / 7.42f), h / 2);
		waitShownOtherThan(second);
		assertEquals(first, Viewport.fullFilename);
		assertEquals(0, Browser.tree.getMinSelectionRow());

		// A random pick may land on row 0 again. So Shift+8 is tried up to five times, 300 ms
		// apart like the in-folder steps, and the test fails only if every try stays on row 0.
		for (int i = 0; i < 5 && Browser.tree.getMinSelectionRow() == 0; i++) {
			key(KeyEvent.VK_8, InputEvent.SHIFT_DOWN_MASK);
			Thread.sleep(300);
		}
		assertNotEquals(0, Browser.tree.getMinSelectionRow());
	}

	// Job 6: Space starts the slideshow at the spinner's delay, which is saved; Space or the play button stops it.
	@Test
	public void c_slideshowAdvancesAtTheSpinnerDelay() throws Exception {
		select(2);
		key(KeyEvent.VK_DOWN, 0); // the slideshow repeats the last way of advancing
		waitRow(3);
		key(KeyEvent.VK_SPACE, 0);
		assertTrue(SlideshowPanel.slideshowRunning);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// The spinner is changed on the event thread. The read below uses a default of 15,
				// so only a stored 1 passes.
				SlideshowPanel.slideshowTimeoutSpinner.setValue(1);
			}
		});
		assertEquals(1, Opts.getIntegerOption("Slideshow timeout", 15).intValue());
		String shown = Viewport.fullFilename;
		// Two changes are waited for, so the show keeps advancing rather than stepping once. The
		// second wait takes the name shown at that moment.
		waitShownOtherThan(shown);
		waitShownOtherThan(Viewport.fullFilename);
		Album.click(SlideshowPanel.slideshowActivateButton);
		assertFalse(SlideshowPanel.slideshowRunning);
	}

	// Job 7: zoom (Alt+=), actual size (Insert), rotate (, .), pan (=) and auto-landscape (/).
	@Test
	public void d_zoomActualSizeRotateAndAutoLandscape() throws Exception {
		select(3);
		double magnify = Viewport.pv.magnify;
		key(KeyEvent.VK_EQUALS, InputEvent.ALT_DOWN_MASK);
		// Alt+= multiplies the zoom by 1.1, for example 0.5 to 0.55. The tolerance allows for
		// floating-point rounding.
		assertEquals(magnify * 1.1, Viewport.pv.magnify, 1e-9);
		key(KeyEvent.VK_INSERT, 0);
		assertTrue(Viewport.noResize);
		key(KeyEvent.VK_INSERT, 0);
		assertFalse(Viewport.noResize);
		int width = Viewport.img.getWidth(null);
		// The comma takes rot from 0 to 3 and swaps the image's sides, so the old width is now the
		// height. The period takes rot back to 0.
		key(KeyEvent.VK_COMMA, 0);
		assertEquals(3, Viewport.rot);
		assertEquals(width, Viewport.img.getHeight(null));
		key(KeyEvent.VK_PERIOD, 0);
		assertEquals(0, Viewport.rot);
		// An image must exist first so that the capture below holds a drawn picture. The wait
		// after the pan compares by identity, so it needs a newly drawn image object.
		Album.waitFor(new Album.Condition() {
			public boolean holds() {
				return Viewport.bi != null;
			}
		});
		final java.awt.image.BufferedImage shown = Viewport.bi;
		key(KeyEvent.VK_EQUALS, 0); // pans: the picture is drawn again at once
		Album.waitFor(new Album.Condition() {
			public boolean holds() {
				return Viewport.bi != shown;
			}
		});
		key(KeyEvent.VK_SLASH, 0);
		assertTrue(Browser.getAutoRotate());
		key(KeyEvent.VK_SLASH, 0);
		assertFalse(Browser.getAutoRotate());

		// a pan with the right button up to the screen's edge moves the picture, not the window to a snap
		Rectangle bounds = Window.frame.getBounds();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// All four events go in one event-thread run, so the snap check sees the state
				// between the drag to the edge and the release.
				rightButton(MouseEvent.MOUSE_PRESSED, 200);
				rightButton(MouseEvent.MOUSE_DRAGGED, 200);
				rightButton(MouseEvent.MOUSE_DRAGGED, 0);
				assertFalse(Window.snap.isVisible());
				rightButton(MouseEvent.MOUSE_RELEASED, 0);
			}
		});
		assertEquals(bounds, Window.frame.getBounds());
	}

	/**
	 * Right-button event on the viewport. Its x in the component is 100 + xOnScreen / 10, so
	 * screen x 200 gives 120 and screen x 0 gives 100. Screen x 0 is the screen's left edge.
	 */
	static void rightButton(int id, int xOnScreen) {
		Browser.viewport.dispatchEvent(new MouseEvent(Browser.viewport, id, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK,
			100 + xOnScreen / 10, 100, xOnScreen, 300, 1, false, MouseEvent.BUTTON3));
	}

	// Job 9: F11 full screen, Shift+2 and [ placements (also straight from full screen or maximized), Esc back.
	@Test
	public void e_fullScreenAndPlacementKeys() throws Exception {
		// The usable desktop area. Placements are measured in it, while full screen takes the
		// whole screen size. For example, with 1920 x 1040, Shift+2 gives (640, 0, 640, 520) by
		// integer division.
		final Rectangle av = java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		key(KeyEvent.VK_F11, 0);
		waitBounds(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize()));
		assertTrue(Window.fullScreen);
		key(KeyEvent.VK_2, InputEvent.SHIFT_DOWN_MASK);
		waitBounds(new Rectangle(av.width / 3, 0, av.width / 3, av.height / 2));
		Thread.sleep(500); // the leaving of full screen, on its thread, must not undo the placement
		assertEquals(new Rectangle(av.width / 3, 0, av.width / 3, av.height / 2), Window.frame.getBounds());
		assertFalse(Window.fullScreen);
		// Pause maximizes to the whole usable area. The [ key below then places the window
		// straight from that maximized state.
		key(KeyEvent.VK_PAUSE, 0);
		waitBounds(new Rectangle(0, 0, av.width, av.height));
		key(KeyEvent.VK_OPEN_BRACKET, 0);
		waitBounds(new Rectangle(0, 0, av.width / 2, av.height));
		Thread.sleep(500);
		assertEquals(new Rectangle(0, 0, av.width / 2, av.height), Window.frame.getBounds());
		// The [ placement must also clear the maximized flag, not only change the bounds.
		assertFalse(Window.frameMaximized);
	}

	// Job 9: the frame state is saved in .SlidesData/Frame.dat and restored from it.
	@Test
	public void f_frameStateIsSavedAndRestored() throws Exception {
		// Saving and then moving away in the same event-thread run means the load can only get
		// 100, 50, 500, 400 back from the file.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				Window.frame.setBounds(100, 50, 500, 400);
				Window.saveFrameState();
				Window.frame.setBounds(10, 10, 300, 300);
			}
		});
		new java.awt.Robot().waitForIdle(); // the display has told the window its sizes, and tells no old one after the load
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				Window.loadFrameState();
			}
		});
		assertTrue(new File(".SlidesData/Frame.dat").exists());
		waitBounds(new Rectangle(100, 50, 500, 400));
	}

	// Job 8: \ shows and hides the thumbnails, a tap on Alt the nav bar; View > Auto-hide > Thumbnails is saved.
	@Test
	public void g_thumbnailsAndNavBarShowAndHide() throws Exception {
		boolean thumbnails = Browser.viewport.getMenuShowing(), navBar = Browser.navBarShowing;
		// Key code 92 is KeyEvent.VK_BACK_SLASH.
		key(92, 0);
		assertEquals(!thumbnails, Browser.viewport.getMenuShowing());
		key(92, 0);
		assertEquals(thumbnails, Browser.viewport.getMenuShowing());
		// An Alt press and release with no key between counts as a tap. Each tap switches the nav
		// bar.
		key(KeyEvent.VK_ALT, InputEvent.ALT_DOWN_MASK);
		assertEquals(!navBar, Browser.navBarShowing);
		key(KeyEvent.VK_ALT, InputEvent.ALT_DOWN_MASK);
		assertEquals(navBar, Browser.navBarShowing);
		// The item's text is checked first, so the clicks below switch the thumbnails auto-hide
		// and not some other item.
		assertEquals(Lang.get("Thumbnails"), Menus.navPopupAutoHideMenuItem.getText());
		Album.click(Menus.navPopupAutoHideMenuItem);
		// Each read uses the opposite default, so an option that was never stored cannot pass.
		assertTrue(Opts.getBooleanOption("Auto-collapse slides menu", false));
		Album.click(Menus.navPopupAutoHideMenuItem);
		assertFalse(Opts.getBooleanOption("Auto-collapse slides menu", true));
	}

	// Job 10: Alt+numpad + expands a folder down to its pictures, Ctrl+numpad - collapses it again.
	@Test
	public void h_expandAllAndCollapseAll() throws Exception {
		select(1);
		// This is 5 rows, with Mountains open and Peaks closed. Expanding all opens Peaks and adds
		// pic5, giving 6.
		final int rows = Browser.tree.getRowCount();
		key(KeyEvent.VK_ADD, InputEvent.ALT_DOWN_MASK);
		waitRows(rows + 1); // Peaks > pic5
		key(KeyEvent.VK_SUBTRACT, InputEvent.CTRL_DOWN_MASK);
		waitRows(rows);

		// on an open folder of pictures alone there is nothing within to collapse, and the collapse ends
		key(KeyEvent.VK_ADD, InputEvent.ALT_DOWN_MASK);
		waitRows(rows + 1);
		select(2); // Peaks
		key(KeyEvent.VK_SUBTRACT, InputEvent.CTRL_DOWN_MASK);
		// The row count would not change if nothing collapsed. So the wait is for the collapse
		// thread to end, and the count is checked only after that.
		Album.waitFor(new Album.Condition() {
			public boolean holds() {
				for (Thread t : Thread.getAllStackTraces().keySet())
					if (t instanceof TreeTraverse.CollapseAllThread)
						return false;
				return true;
			}
		});
		assertEquals(rows + 1, Browser.tree.getRowCount());
		select(1);
		key(KeyEvent.VK_SUBTRACT, InputEvent.CTRL_DOWN_MASK);
		waitRows(rows);
	}

	static void waitRows(final int rows) throws Exception {
		Album.waitFor(new Album.Condition() {
			public boolean holds() {
				return Browser.tree.getRowCount() == rows;
			}
		});
	}

	// Job 12: Ctrl+Enter tags a folder favourite (its link file) and un-tags it; "Promote" on a picture tags its folder.
	@Test
	public void i_tagAndUntagAFolderFavourite() throws Exception {
		select(0);
		// The link file is named from the folder and holds the shown picture's path, serialized.
		// The leading "./" is stripped on both sides because either may carry it.
		final File link = new File(".SlidesData/_Beach-link.dbl");
		Album.click(Album.menuItem(Lang.get("Tag pic as folder favorite")));
		waitFile(link, true);
		assertEquals(Viewport.fullFilename.replaceFirst("^\\./", ""),
			((String) Files.getSerializedObject(link.getPath())).replaceFirst("^\\./", ""));
		assertTrue(node(0).isFavorite());
		Album.click(Album.menuItem(Lang.get("Un-tag this folder favorite")));
		waitFile(link, false);

		select(1);
		key(KeyEvent.VK_ADD, InputEvent.ALT_DOWN_MASK); // Mountains > Peaks > pic5
		waitRow(1);
		Album.waitFor(new Album.Condition() {
			public boolean holds() {
				// The six rows are Beach, Mountains, Peaks, pic5, pic1, pic2. Row 3 is pic5 and
				// row 2 is its folder Peaks.
				return Browser.tree.getRowCount() == 6;
			}
		});
		select(3);
		Album.waitFor(new Album.Condition() {
			public boolean holds() {
				return Browser.tagFavoriteButton.isEnabled(); // disabled on favourites
			}
		});
		Album.click(Browser.tagFavoriteButton);
		// For a nested folder, the slash in the path becomes an underscore in the link file's
		// name.
		waitFile(new File(".SlidesData/_Mountains_Peaks-link.dbl"), true);
		Album.waitFor(new Album.Condition() {
			public boolean holds() {
				return node(2).isFavorite();
			}
		});
		assertFalse(node(3).isFavorite());
		key(KeyEvent.VK_SUBTRACT, InputEvent.CTRL_DOWN_MASK);
	}

	// Job 13: Delete soft-deletes a picture (its .sd marker; no registration window), Shift+H shows it, Delete un-deletes.
	@Test
	public void j_softDeleteAndUnSoftDelete() throws Exception {
		select("pic1.jpg");
		// The marker is named after the picture's path inside .SlidesData.
		final File marker = new File(".SlidesData/pic1.jpg.sd");
		keyLater(KeyEvent.VK_DELETE, 0); // not the random folder thumbnail's registration alert, which would wait
		waitFile(marker, true);
		Album.waitFor(new Album.Condition() {
			public boolean holds() {
				return rowOf("pic1.jpg") < 0;
			}
		});
		waitIndexedWithout("./pic1.jpg"); // F5 or a new start keeps it out
		assertEquals(null, showing(Lang.get("Registration")));

		showSoftDeleted(true); // View > Show soft deleted items
		Album.waitFor(new Album.Condition() {
			public boolean holds() {
				// The index must also carry the s="t" mark, or the row could come from a tree that
				// was not read again.
				return rowOf("pic1.jpg") >= 0 && Files.getFileContents(".SlidesData/index.xml", false).contains("s=\"t\"");
			}
		});
		select("pic1.jpg");
		assertTrue(node(rowOf("pic1.jpg")).isSoft());
		Album.menuItem(Lang.get("Un-soft delete pic"));
		// Delete on a soft-deleted picture removes its marker.
		key(KeyEvent.VK_DELETE, 0);
		waitFile(marker, false);
		showSoftDeleted(false);
	}

	// Shift+H; pressed again if it came while the menus, and their shortcuts, were being built again after a change.
	// Then the view is loaded again, as a test that follows expects.
	static void showSoftDeleted(boolean show) throws Exception {
		// The current model is kept so the wait can tell when the tree has been given a new one.
		final Object model = Browser.tree.getModel();
		// At most 300 presses. Reading with the default !show means an option that was never
		// stored counts as not yet switched.
		for (int i = 0; i < 300 && Opts.getBooleanOption("Show soft deleted items", !show) != show; i++)
			key(KeyEvent.VK_H, InputEvent.SHIFT_DOWN_MASK);
		assertEquals(show, Opts.getBooleanOption("Show soft deleted items", !show));
		Album.waitFor(new Album.Condition() {
			public boolean holds() {
				return !Sleeper.messageExists("/togglesoft") && Browser.tree.getModel() != model && !Browser.refreshing;
			}
		});
	}

	// Jobs 16, 14: a picture added while the album is open is noticed, and the refresh offered shows it; Shift+Delete
	// asks, then deletes it for good, and the last row is selected after it.
	@Test
	public void k_aPictureAddedIsShownThenShiftDeleteDeletesIt() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				Browser.tree.requestFocus(); // the window active, as after a click: the change finder looks only then
			}
		});
		Album.waitFor(new Album.Condition() {
			public boolean holds() {
				// pic9 is made only after the change finder has looked at the album folder.
				return ChangeFinderLooks.hasLookedAt(new File("."));
			}
		});
		Album.picture("pic9.jpg", java.awt.Color.CYAN);
		press(Album.dialog(Lang.get("File(s) changed")), "Yes");
		Album.waitFor(new Album.Condition() {
			public boolean holds() {
				return rowOf("pic9.jpg") >= 0 && !Browser.refreshing; // the refresh, which selects the first row at its end, is over
			}
		});
		select("pic9.jpg");
		// pic9 sorts last. Once it is deleted, row - 1 is the new last row, pic2.
		final int row = rowOf("pic9.jpg");
		// keyLater is used because the confirm dialog is modal and invokeAndWait would block until
		// it closed.
		keyLater(KeyEvent.VK_DELETE, InputEvent.SHIFT_DOWN_MASK);
		press(Album.dialog(Lang.get("Delete file")), "Yes");
		waitFile(new File("pic9.jpg"), false);
		waitIndexedWithout("./pic9.jpg");
		waitRow(row - 1);
		assertShown("pic2.jpg");
	}

	// Jobs 10, 11, 14: explore (Enter), random in folder (Delete), delete folder and delete permanently (menu) are
	// gated: each opens the "free edition" alert, then the registration window.
	@Test
	public void l_gatedJobsOpenTheRegistrationWindow() throws Exception {
		select(0);
		keyLater(KeyEvent.VK_ENTER, 0);
		assertGated();
		keyLater(KeyEvent.VK_DELETE, 0);
		assertGated();
		clickLater(Album.menuItem(Lang.get("Delete folder")));
		assertGated();
		select("pic2.jpg");
		clickLater(Album.menuItem(Lang.get("Delete permanently")));
		assertGated();
		// None of the gated jobs may touch the files.
		assertTrue(new File("pic2.jpg").exists() && new File("Beach").exists());
	}

	// Job 14: Ctrl+N makes the folder typed under the selected one, then starts explorer.exe on it.
	@Test
	public void m_newFolder() throws Exception {
		select(0);
		key(KeyEvent.VK_N, InputEvent.CTRL_DOWN_MASK);
		// A one-slot array lets the inner class hand back the window it finds.
		final JFrame[] dialog = new JFrame[1];
		Album.waitFor(new Album.Condition() {
			public boolean holds() {
				for (java.awt.Window w : java.awt.Window.getWindows())
					if (w instanceof JFrame && w.isShowing() && Lang.get("Create a new folder").equals(((JFrame) w).getTitle()))
						dialog[0] = (JFrame) w;
				return dialog[0] != null;
			}
		});
		final JTextField name = Album.find(dialog[0], JTextField.class, null);
		// Each name is posted as Enter in the field. "x.y" leaves the window open, and "Dunes" is
		// made under Beach, the selected row, which closes it.
		for (final String typed : new String[] {"x.y", "Dunes"}) // a dot is refused, as by OK
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					name.setText(typed);
					name.postActionEvent();
				}
			});
		assertFalse(new File("Beach/x.y").exists());
		assertTrue(new File("Beach/Dunes").isDirectory());
		assertFalse(dialog[0].isDisplayable());
	}

	// Job 15: Alt+C captions the picture in <picture>_caption.txt beside it; Shift+C switches showing captions.
	@Test
	public void n_captionAPictureAndShowCaptions() throws Exception {
		select("pic1.jpg");
		key(KeyEvent.VK_C, InputEvent.ALT_DOWN_MASK);
		Dialog caption = Album.dialog(Lang.get("Caption for") + " \"pic1\"");
		final JTextComponent text = Album.find(caption, JTextComponent.class, null);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				text.setText("Red square");
			}
		});
		press(caption, Lang.get("Save"));
		assertEquals("Red square", Files.getFileContents("pic1.jpg_caption.txt", false).trim());
		assertEquals("Red square", Caption.getCaption().trim());
		assertTrue(Browser.changeFinder != null && !Browser.changeFinder.uninstalled); // the folder is still watched

		// typed, then cancelled: the caption stays as it was, also once the update after typing is due
		key(KeyEvent.VK_C, InputEvent.ALT_DOWN_MASK);
		caption = Album.dialog(Lang.get("Caption for") + " \"pic1\"");
		final JTextComponent typed = Album.find(caption, JTextComponent.class, null);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				typed.setText("Blue");
				// The key release is what schedules the update after typing. The cancel is then
				// pressed before that update runs.
				typed.dispatchEvent(new KeyEvent(typed, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_E, 'e'));
			}
		});
		press(caption, Lang.get("Cancel"));
		// The nested class is matched by name. The caption is checked only once every update
		// thread has ended.
		Album.waitFor(new Album.Condition() {
			public boolean holds() {
				for (Thread t : Thread.getAllStackTraces().keySet())
					if (t.getClass().getName().endsWith("CaptionDialog$ViewUpdate"))
						return false;
				return true;
			}
		});
		assertEquals("Red square", Caption.getCaption().trim());
		// This reads with a default of false, so only a stored true passes. The second Shift+C
		// below restores it for the tests after.
		assertTrue(Opts.getBooleanOption("Show captions", false));
		key(KeyEvent.VK_C, InputEvent.SHIFT_DOWN_MASK);
		assertFalse(Opts.getBooleanOption("Show captions", true));
		key(KeyEvent.VK_C, InputEvent.SHIFT_DOWN_MASK);
	}

	// Job 16: Ctrl+F5 deletes the index, F5 rebuilds it.
	@Test
	public void o_rebuildTheIndex() throws Exception {
		Album.waitFor(new Album.Condition() {
			public boolean holds() {
				return !XMLMaker.isProcessing; // an index being written now would come back after Ctrl+F5
			}
		});
		final boolean[] deleted = new boolean[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// The key handler runs directly on the event thread, and the file is checked in
				// the same run.
				keys(KeyEvent.VK_F5, InputEvent.CTRL_DOWN_MASK).run();
				deleted[0] = !new File(".SlidesData/index.xml").exists(); // at once: a run of the program's own may write it again
			}
		});
		assertTrue(deleted[0]);
		key(KeyEvent.VK_F5, 0);
		waitFile(new File(".SlidesData/index.xml"), true);
		Album.waitFor(new Album.Condition() {
			public boolean holds() {
				return rowOf("pic2.jpg") >= 0;
			}
		});
	}

	// Rules: the index lists a folder's sub-folders, then its pictures, by name, and leaves empty folders out; a
	// favourite's link file gives the folder's l="" and f="t"; a soft-delete marker leaves the picture out, or marks
	// it s="t" while soft-deleted items show. Refresh (F5) reads the index back into the tree.
	@Test
	public void p_indexWrittenAndReadBack() throws Exception {
		// The marker is named from the path without "./" and with / as _, so "./Beach/pic3.jpg"
		// gives Beach_pic3.jpg.sd.
		Actions.setSoftDeleted("./Beach/pic3.jpg", true);
		assertTrue(new File(".SlidesData/Beach_pic3.jpg.sd").exists() && Actions.isSoftDeleted("./Beach/pic3.jpg"));
		XMLMaker.setLink("/Mountains/Peaks", "Mountains/Peaks/pic5.jpg");
		// setLink takes the folder from the album root with a leading / and the picture without
		// "./". getLink takes the absolute folder and returns the picture with "./".
		assertEquals("./Mountains/Peaks/pic5.jpg", XMLMaker.getLink(System.getProperty("user.dir") + "/Mountains/Peaks"));
		String xml = index();
		// Empty and Dunes, the folder made earlier, hold no pictures, so both must be left out.
		assertFalse(xml, xml.contains("pic3.jpg") || xml.contains("Empty") || xml.contains("Dunes"));
		assertTrue(xml, xml.indexOf(">Beach<") < xml.indexOf(">Mountains<") && xml.indexOf(">Mountains<") < xml.indexOf(">Peaks<")
			&& xml.indexOf(">Peaks<") < xml.indexOf("./pic1.jpg") && xml.indexOf("./pic1.jpg") < xml.indexOf("./pic2.jpg"));
		// The two spaces between the attributes are part of the written form.
		assertTrue(xml, xml.contains("l=\"./Mountains/Peaks/pic5.jpg\"  f=\"t\">Peaks"));

		// The option is put straight into Opts with no menu rebuild. F5 then reads the index back
		// under it.
		Opts.opts.booleans.put("Show soft deleted items", true);
		assertTrue(index().contains("<x l=\"Beach/pic3.jpg\"  s=\"t\">"));
		key(KeyEvent.VK_F5, 0);
		Album.waitFor(new Album.Condition() {
			public boolean holds() {
				// child walks the model, not the visible rows, so it works whether Beach is open
				// or not.
				return !Browser.refreshing && child(0, 0).isSoft(); // Beach > pic3
			}
		});
		assertTrue(child(1, 0).isFavorite()); // Mountains > Peaks
		// Both changes are undone for the tests after.
		Opts.opts.booleans.put("Show soft deleted items", false);
		Actions.setSoftDeleted("./Beach/pic3.jpg", false);
		assertFalse(new File(".SlidesData/Beach_pic3.jpg.sd").exists());
	}

	// Rules: a picture's caption is <picture>_caption.txt beside it; a copy number " (N)" in the name is left out.
	// A caption wraps at the viewport's width, a word wider than that on a line of its own.
	@Test
	public void q_captionFileNameAndWrap() {
		String shown = Viewport.fullFilename;
		Viewport.fullFilename = "./Beach/pic3 (2).jpg";
		// "./Beach/pic3 (2).jpg" loses its " (2)" and gives "./Beach/pic3.jpg_caption.txt".
		assertEquals("./Beach/pic3.jpg_caption.txt", Caption.getCaptionFilename());
		Viewport.fullFilename = shown;

		// 400 W's make a word wider than the viewport. The caption must wrap into exactly two
		// lines: the word alone, then the rest.
		String word = new String(new char[400]).replace('\0', 'W');
		Caption.paintCaption(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB).createGraphics(), word + " red square");
		assertEquals(2, Caption.captionLines.size());
		assertEquals(word, Caption.captionLines.get(0).trim());
		assertEquals("red square", Caption.captionLines.get(1).trim());
	}

	// Job 11: Ctrl+Down gives a folder the thumbnail of a picture inside by ratio (the middle one); these keys and
	// Ctrl+\ leave the selection on the folder (not the tree's own bindings too).
	@Test
	public void r_folderThumbnailByRatioKeepsTheSelection() throws Exception {
		select(0);
		key(KeyEvent.VK_DOWN, InputEvent.CTRL_DOWN_MASK);
		assertTrue(node(0).getLink(), node(0).getLink().endsWith("Beach/pic4.png"));
		// The tree's own Swing bindings would move the lead on Ctrl+Down and clear the selection
		// on Ctrl+\. Row 0 staying selected shows that only the program's handlers ran.
		key(92, InputEvent.CTRL_DOWN_MASK);
		assertEquals(0, Browser.tree.getMinSelectionRow());
	}

	// Rule: a character the index cannot hold is written as a number, kept in .SlidesData's maps; a new session
	// numbers on from the stored maps.
	@Test
	public void s_specialCharactersAreNumberedOnFromTheStoredMaps() {
		String first = CharsMap.replaceSpecialChar("caf\u00e9.jpg", "\u00e9");
		// Both maps are emptied to act as a new session. The second character must get a number
		// the first does not use, or restoring the first would fail.
		CharsMap.map = new HashMap<String, String>(); // a new session
		CharsMap.pam = new HashMap<String, String>();
		String second = CharsMap.replaceSpecialChar("na\u00efve.jpg", "\u00ef");
		assertEquals("caf\u00e9.jpg", CharsMap.restoreSpecialChars(first));
		assertEquals("na\u00efve.jpg", CharsMap.restoreSpecialChars(second));
	}

	// Rule: exploring a sub-folder reads that folder alone from the index, not a sibling whose name begins alike.
	@Test
	public void t_exploringReadsTheSubFolderAlone() throws Exception {
		XMLParser parser = new XMLParser("/Beach", "");
		// "Beach 2" comes first and begins like "Beach". Matching by prefix would make b.jpg the
		// first leaf.
		SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader("<x d=\"\" l=\"null\" >"
			+ Browser.getRootLabel() + "<x d=\"\" l=\"null\" >Beach 2<x l=\"Beach 2/b.jpg\" >?</x></x>"
			+ "<x d=\"\" l=\"null\" >Beach<x l=\"Beach/a.jpg\" >?</x></x></x>")), parser);
		assertEquals("Beach/a.jpg", ((IconData) ((DefaultMutableTreeNode) parser.getRoot().getFirstLeaf()).getUserObject()).getLink());
	}

	// Rule: a message in a viewport narrower than any text is painted at the smallest font size, 1.
	@Test
	public void u_aMessageInANarrowViewportIsPaintedAtOnePoint() throws Exception {
		// paintMessage is private, so it is reached by reflection.
		Method paintMessage = Viewport.class.getDeclaredMethod("paintMessage", Graphics.class, String[].class, Font.class, Color.class, Color.class);
		paintMessage.setAccessible(true);
		final Rectangle bounds = Browser.viewport.getBounds();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				Browser.viewport.setSize(10, bounds.height); // the divider dragged far
			}
		});
		Graphics g = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB).createGraphics();
		paintMessage.invoke(Browser.viewport, g, new String[] {Lang.get("Slideshow started")}, Viewport.MESSAGE_FONT, Color.WHITE, Color.BLACK);
		// The graphics keeps the font it was last painted with, which is the size that was chosen.
		assertEquals(1, g.getFont().getSize());
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				Browser.viewport.setBounds(bounds);
			}
		});
	}

	// Rule: a folder with a dot in its name is indexed as a folder, with its pictures (here one outside the album).
	@Test
	public void v_aFolderWithADotInItsNameIsIndexed() throws Exception {
		Album.picture("../dotted/Trip 2.1/pic6.jpg", Color.PINK);
		File xml = new File(Album.DIR.getParentFile(), "dotted.xml");
		xml.delete();
		// The run is repeated up to 30 times until the file appears. join waits for each run to
		// end.
		for (int i = 0; i < 30 && !xml.exists(); i++) { // a run of the program's own, begun meanwhile, leaves this one undone
			index(); // none of the program's own index runs alongside: the runs share their buffer
			new XMLMaker(new File(Album.DIR.getParentFile(), "dotted").getPath(), xml.getPath(), Browser.viewport, false).join();
		}
		assertTrue(Files.getFileContents(xml.getPath()).contains("pic6.jpg"));
	}

	// The program's own index, written after the change, lists pic2 and not <picture>, and its run has ended.
	static void waitIndexedWithout(final String picture) throws Exception {
		Album.waitFor(new Album.Condition() {
			public boolean holds() {
				String xml = Files.getFileContents(Browser.indexFilename, false);
				return xml.contains("./pic2.jpg") && !xml.contains(picture) && !XMLMaker.isProcessing;
			}
		});
	}

	/**
	 * Waits for the program to be idle, writes the index itself and waits again, then returns the
	 * file as it stands.
	 */
	static String index() throws Exception {
		Album.Condition idle = new Album.Condition() {
			public boolean holds() {
				return !XMLMaker.isProcessing && !XMLMaker.writing && !Browser.refreshing; // an index run of the program itself
			}
		};
		Album.waitFor(idle);
		new XMLMaker(System.getProperty("user.dir"), Browser.indexFilename, Browser.viewport, false).join();
		Album.waitFor(idle); // a run of the program begun meanwhile, which this one left to, writes the index
		return Files.getFileContents(Browser.indexFilename);
	}

	/**
	 * The free edition alert comes first, then the registration window. Each is waited for by
	 * title and closed.
	 */
	static void assertGated() throws Exception {
		Album.dialog("Free edition").dispose();
		Album.dialog(Lang.get("Registration")).dispose();
	}

	static IconData node(int row) {
		return (IconData) ((DefaultMutableTreeNode) Browser.tree.getPathForRow(row).getLastPathComponent()).getUserObject();
	}

	static IconData child(int... path) {
		DefaultMutableTreeNode n = (DefaultMutableTreeNode) Browser.tree.getModel().getRoot();
		for (int i : path)
			n = (DefaultMutableTreeNode) n.getChildAt(i);
		return (IconData) n.getUserObject();
	}

	/**
	 * Only leaves are matched. A favourite folder's link also ends with a picture name, and it
	 * must not match. Returns -1 when there is no such row.
	 */
	static int rowOf(String picture) {
		for (int i = 0; i < Browser.tree.getRowCount(); i++)
			if (node(i).getLink().endsWith(picture) && ((DefaultMutableTreeNode) Browser.tree.getPathForRow(i).getLastPathComponent()).isLeaf())
				return i;
		return -1;
	}

	// Selects the row as a click does, again while a refresh of the tree resets the selection.
	static void select(final int row) throws Exception {
		select(row, null);
	}

	static void select(String picture) throws Exception {
		select(-1, picture);
	}

	/**
	 * Up to 300 rounds of 100 ms. The row is found again each round because a refresh may move it.
	 * It is set only every 20th round so the program has time to show the picture. "?" never
	 * matches.
	 */
	static void select(int row, String picture) throws Exception {
		for (int i = 0; i < 300; i++) {
			final int r = picture == null ? row : rowOf(picture);
			String link = r < 0 ? "?" : node(r).getLink().replaceFirst("^\\./", "");
			if (Browser.tree.getMinSelectionRow() == r && Viewport.fullFilename != null
				&& Viewport.fullFilename.replaceFirst("^\\./", "").equals(link))
				return;
			if (i % 20 == 0 && r >= 0)
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						Browser.tree.setSelectionRow(r);
					}
				});
			Thread.sleep(100);
		}
		throw new AssertionError("not shown: " + (picture == null ? "row " + row : picture));
	}

	/**
	 * Waits for the selection to arrive, then for the picture to be shown as well.
	 */
	static void waitRow(final int row) throws Exception {
		Album.waitFor(new Album.Condition() {
			public boolean holds() {
				return Browser.tree.getMinSelectionRow() == row;
			}
		});
		select(row);
	}

	static void assertShown(String picture) {
		assertTrue(Viewport.fullFilename, Viewport.fullFilename.endsWith(picture));
	}

	static void waitShownOtherThan(final String shown) throws Exception {
		Album.waitFor(new Album.Condition() {
			public boolean holds() {
				return !shown.equals(Viewport.fullFilename);
			}
		});
	}

	static void waitBounds(final Rectangle r) throws Exception {
		Album.waitFor(new Album.Condition() {
			public boolean holds() {
				return r.equals(Window.frame.getBounds());
			}
		});
	}

	static void waitFile(final File f, final boolean exists) throws Exception {
		Album.waitFor(new Album.Condition() {
			public boolean holds() {
				return f.exists() == exists;
			}
		});
	}

	// The key pressed and released on the tree, where the program's key listener and menu shortcuts get it.
	static void key(final int code, final int modifiers) throws Exception {
		// Press and release carry no character, so no KEY_TYPED follows. The pause gives the
		// handlers time to finish.
		SwingUtilities.invokeAndWait(keys(code, modifiers));
		Thread.sleep(100);
	}

	// For keys that open a modal window.
	static void keyLater(int code, int modifiers) {
		// Returns at once, so the caller can deal with the modal window.
		SwingUtilities.invokeLater(keys(code, modifiers));
	}

	static Runnable keys(final int code, final int modifiers) {
		return new Runnable() {
			public void run() {
				long now = System.currentTimeMillis();
				Browser.tree.dispatchEvent(new KeyEvent(Browser.tree, KeyEvent.KEY_PRESSED, now, modifiers, code, KeyEvent.CHAR_UNDEFINED));
				Browser.tree.dispatchEvent(new KeyEvent(Browser.tree, KeyEvent.KEY_RELEASED, now, modifiers, code, KeyEvent.CHAR_UNDEFINED));
			}
		};
	}

	static void clickLater(final AbstractButton b) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				b.doClick();
			}
		});
	}

	static void mouse(final int id, final int x, final int y) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Left button with no modifiers.
				Browser.viewport.dispatchEvent(new MouseEvent(Browser.viewport, id, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1));
			}
		});
	}

	// Once the window has the focus: an option pane shown just before takes a choice made earlier for none.
	static void press(final Container window, String button) throws Exception {
		Album.waitFor(new Album.Condition() {
			public boolean holds() {
				return ((java.awt.Window) window).isActive();
			}
		});
		Album.click(Album.find(window, AbstractButton.class, button));
	}

	/**
	 * Returns null when no showing dialog has that title.
	 */
	static Dialog showing(String title) {
		for (java.awt.Window w : java.awt.Window.getWindows())
			if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle()))
				return (Dialog) w;
		return null;
	}
}
