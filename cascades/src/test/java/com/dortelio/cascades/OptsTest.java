package com.dortelio.cascades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dortelio.util.Files;
import com.dortelio.util.Options;

import java.awt.Color;
import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class OptsTest {
	@Before
	public void newAlbum() throws Exception {
		Album.make();
		new File(".SlidesData").mkdirs();
		new File(Main.getAeDirectory()).mkdirs();
		new File(Opts.myDefaultsFilename).delete();
	}

	// The album's options are saved and read back; what the file lacks comes from the app defaults.
	@Test
	public void savedOptionsLoadBackOverTheDefaults() {
		Options o = new Options();
		o.integers.put("Slideshow timeout", 42);
		o.colors.put("Foreground color", Color.PINK);
		Opts.saveOptions(o, false);
		// Saving also makes the given object the current options.
		assertEquals(o, Opts.opts);

		Options back = Opts.loadOptions(false);
		assertEquals(42, back.integers.get("Slideshow timeout").intValue());
		assertEquals(Color.PINK, back.colors.get("Foreground color"));
		assertEquals("English", back.strings.get("Language"));
		assertEquals(100, back.integers.get("Thumbnail height").intValue());

		// loadOptions(true, true) gives the app defaults alone, where the timeout is 15, not the
		// saved 42.
		assertEquals(15, Opts.loadOptions(true, true).integers.get("Slideshow timeout").intValue());
	}

	// A new album takes the user's own defaults ("Save as my defaults") before the app's.
	@Test
	public void aNewAlbumStartsFromMyDefaults() {
		Options mine = Opts.loadOptions(true, true);
		mine.strings.put("Layout", "Thumbnails on the right");
		Files.putSerializedObject(Opts.myDefaultsFilename, mine);
		// Without the album's own options file the album reads as new, and the user defaults come
		// into play.
		new File(Opts.optionsFilename).delete();

		assertEquals("Thumbnails on the right", Opts.loadOptions(false).strings.get("Layout"));
		// The app defaults stay untouched by the saved user defaults.
		assertEquals("Thumbnails on the left", Opts.loadOptions(true, true).strings.get("Layout"));
	}

	// Restart (runMB): a new Java process on Main, with the memory the options ask for.
	@Test
	public void restartCommandCarriesTheMemoryOption() {
		Options o = Opts.loadOptions(true, true);
		List<String> cmd = Main.getMBCommand(o);
		assertEquals("java", cmd.get(0));
		// Without "Run with more memory" no -Xmx flag follows "java".
		assertFalse(cmd.toString(), cmd.get(1).startsWith("-Xmx"));
		assertEquals("com.dortelio.cascades.Main", cmd.get(cmd.size() - 1));

		o.booleans.put("Run with more memory", true);
		o.integers.put("Memory allocation", 300);
		cmd = Main.getMBCommand(o);
		assertTrue(cmd.toString(), cmd.contains("-Xmx300m"));
		// The new process gets this JVM's class path, so it loads the same classes.
		assertEquals(System.getProperty("java.class.path"), cmd.get(cmd.indexOf("-cp") + 1));
	}
}
