package com.dortelio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import javax.swing.JComboBox;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OptionsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static Options sample() {
		Options o = new Options();
		o.integers.put("Slideshow timeout", 15);
		o.booleans.put("Show captions", true);
		o.doubles.put("d", 0.5d);
		o.floats.put("f", 0.25f);
		o.strings.put("Language", "English");
		o.colors.put("Foreground color", Color.GREEN);
		o.other.put("o", "x");
		return o;
	}

	/**
	 * Both Options give their maps in this order, so equal indices pair up.
	 */
	static HashMap<?, ?>[] maps(Options o) {
		return new HashMap<?, ?>[] {o.integers, o.booleans, o.doubles, o.floats, o.strings, o.colors, o.other};
	}

	@Test
	public void copyOptionsGivesAnEqualSeparateCopyOfEveryMap() {
		Options from = sample();
		Options to = OptionsDialog.copyOptions(from);
		HashMap<?, ?>[] f = maps(from), t = maps(to);
		for (int i = 0; i < f.length; i++) {
			assertEquals(f[i], t[i]);
			// Separate maps mean edits to the copy leave the original alone, as the next two lines
			// check.
			assertNotSame(f[i], t[i]);
		}
		to.strings.put("Language", "German");
		assertEquals("English", from.strings.get("Language"));
	}

	@Test
	public void newOptionsCopyAndSurviveSerialization() throws Exception {
		// every map of a new Options is there to copy
		OptionsDialog.copyOptions(new Options());

		String file = new File(tmp.getRoot(), "Options.csd").getPath();
		// True means the file was written.
		assertTrue(Files.putSerializedObject(file, sample()));
		Options back = (Options) Files.getSerializedObject(file);
		// A fresh sample is the reference, since Options has no equals of its own to compare whole
		// objects.
		HashMap<?, ?>[] a = maps(sample()), b = maps(back);
		for (int i = 0; i < a.length; i++)
			assertEquals(a[i], b[i]);
	}

	@Test(timeout = 60000)
	public void restoringSelectsTheRestoredComboBoxValue() throws Exception {
		CountDownLatch saved = new CountDownLatch(1);
		// save is overridden only to release the latch. await blocks until restoreValues has
		// saved, and the timeout fails the test if it never does.
		OptionsDialog d = new OptionsDialog() {
			public void save(Options o) {
				saved.countDown();
			}
		};
		d.opts = new Options();
		d.newRow();
		JComboBox box = d.addStringComboBoxOption("Layout", "", new String[] {"Left", "Right"}, "Left");
		Options restore = new Options();
		restore.strings.put("Layout", "Right");
		d.restoreValues(() -> restore);
		saved.await();
		assertEquals("Right", box.getSelectedItem());
	}

	@Test(timeout = 60000)
	public void labelPollersEndWhenTheDialogIsClosed() throws Exception {
		OptionsDialog d = new OptionsDialog() {
			public void init() {
				newGroup("Window");
				addStringTextFieldOption("Name", "x");
			}
		};
		d.init(new Options(), "Options", "OK", "Cancel");
		// The frame appears asynchronously, so poll until it is showing.
		while (d.frame == null || !d.frame.isShowing())
			Thread.sleep(50);
		ArrayList<Thread> pollers = new ArrayList<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof OptionsDialog.DisableLabelThread && t.isAlive())
				pollers.add(t);
		// With no pollers found, the joins below would prove nothing.
		assertFalse(pollers.isEmpty());
		d.cancel();
		// join only returns once each poller has ended, so a poller outliving cancel hangs here
		// until the timeout fails the test.
		for (Thread t : pollers)
			t.join();
	}
}
