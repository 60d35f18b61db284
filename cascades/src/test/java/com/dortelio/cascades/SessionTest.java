package com.dortelio.cascades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dortelio.util.Files;
import com.dortelio.util.Lang;
import com.dortelio.util.Options;

import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Date;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Jobs 3, 4 and 9: the window buttons of "Minimalist window borders", and the ways a session ends.
// Each ending test opens the album again in this JVM; the program's own exit is held back by Export.sheening.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionTest {
	@BeforeClass
	public static void start() throws Exception {
		Album.make();
		new File(".SlidesData").mkdirs();
		Options o = Opts.loadOptions(false);
		o.booleans.put("Minimalist window borders", true);
		Opts.saveOptions(o, false);
		Export.sheening = true;
		open();
	}

	static void open() throws Exception {
		Album.start();
		// Dialogs shown at start are closed on the event thread, so later clicks reach the frame.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				for (java.awt.Window w : java.awt.Window.getWindows())
					if (w instanceof Dialog && w.isShowing())
						w.dispose();
			}
		});
		assertTrue(Actions.runFile.exists()); // this run's marker in the user folder's running/
	}

	static void waitClosed() throws Exception {
		Album.waitFor(new Album.Condition() {
			public boolean holds() {
				// A session counts as closed only when its frame is disposed and its marker
				// removed.
				return !Window.frame.isDisplayable() && !Actions.runFile.exists();
			}
		});
	}

	// Job 9: with minimalist borders the frame has no decorations; its maximize and minimize buttons work.
	@Test
	public void a_maximizeAndMinimizeButtons() throws Exception {
		assertTrue(Window.frame.isUndecorated());
		final Rectangle av = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		final Rectangle before = Window.frame.getBounds();
		Album.click(Browser.toggleMaximizedButton);
		// Maximized means the usable screen area, placed at 0,0.
		BrowseJobsTest.waitBounds(new Rectangle(0, 0, av.width, av.height));
		assertTrue(Window.frameMaximized);
		Album.click(Browser.toggleMaximizedButton);
		BrowseJobsTest.waitBounds(before);
		Album.click(Browser.minimizeButton);
		Album.waitFor(new Album.Condition() {
			public boolean holds() {
				return Window.frame.getExtendedState() == java.awt.Frame.ICONIFIED;
			}
		});
		// Restores the frame so later tests click a visible window.
		Window.frame.setExtendedState(java.awt.Frame.NORMAL);
	}

	// Job 4: the close button saves the frame state and the memory setting, and takes this run's marker away.
	@Test
	public void b_closeButtonEndsTheSession() throws Exception {
		// Deleted first, so its presence after closing shows the close wrote it.
		new File(".SlidesData/Frame.dat").delete();
		Album.click(Browser.closeBrowserButton);
		waitClosed();
		assertTrue(new File(".SlidesData/Frame.dat").exists());
		assertEquals("64", Files.getFileContents(".SlidesData/mem.txt", false).trim());
	}

	// Job 4: File > Exit writes the EXIT marker, on which every running instance closes.
	@Test
	public void c_fileExitClosesEveryInstance() throws Exception {
		open();
		Album.click(Album.menuItem(Lang.get("Exit")));
		assertTrue(new File(Browser.uhd + "/EXIT").exists());
		waitClosed();
	}

	// Job 4: with auto-close on, a session idle for longer than the timeout closes itself.
	@Test
	public void d_autoCloseAfterInactivity() throws Exception {
		open();
		// An EXIT marker left from c_ would close this session at once.
		assertFalse(new File(Browser.uhd + "/EXIT").exists());
		Opts.opts.booleans.put("Enable auto-close", true);
		// A timeout of 1 against a last click 61000 ms ago puts the session one second past a
		// minute.
		Opts.opts.integers.put("Auto-close timeout", 1);
		Album.waitFor(new Album.Condition() {
			public boolean holds() {
				// Set on every poll, so activity recorded in the meantime cannot move the last
				// click forward.
				Browser.lastKeyOrMouseClick = new Date(new Date().getTime() - 61000); // a minute without a key or a click
				return !Window.frame.isDisplayable() && !Actions.runFile.exists();
			}
		});
		// Turned off so later sessions are not closed by it.
		Opts.opts.booleans.put("Enable auto-close", false);
	}

	// Job 3: Shift+F5 starts the album again in a new process, with the options' Java command, then closes this one.
	@Test
	public void e_restartRunsANewProcess() throws Exception {
		open();
		File java = new File("java.sh"), args = new File("restarted.txt");
		// A script run in place of java only writes its arguments to restarted.txt, so the restart
		// is checked without a new JVM.
		Files.writeFile(java.getPath(), "#!/bin/sh\necho \"$@\" > " + args.getAbsolutePath() + "\n");
		java.setExecutable(true);
		Opts.opts.strings.put("Java command", java.getAbsolutePath());
		BrowseJobsTest.key(KeyEvent.VK_F5, InputEvent.SHIFT_DOWN_MASK);
		waitClosed();
		BrowseJobsTest.waitFile(args, true);
		// The file can appear before the script finishes writing; waiting for the line to end in
		// Main avoids a partial read.
		Album.waitFor(new Album.Condition() {
			public boolean holds() {
				return Files.getFileContents("restarted.txt", false).trim().endsWith(" com.dortelio.cascades.Main");
			}
		});
		// The options' Java command replaces "java" itself, so the recorded arguments start at
		// "-cp".
		assertTrue(Files.getFileContents("restarted.txt", false).startsWith("-cp "));
	}
}
