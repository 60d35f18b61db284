package com.dortelio.cascades;

import com.dortelio.plaf.DortelioLookAndFeel;
import com.dortelio.util.Files;
import com.dortelio.util.Options;

import java.awt.Color;
import java.io.File;

// The options of the album in the current folder, with the app defaults
// behind every option the program reads.
public class Opts {
	/**
	 * This is null until the first getOptions call. saveOptions replaces it with the options it
	 * writes.
	 */
	public static Options opts = null;

	// Kept apart from Browser: sub-processes and class initialisers read options too.
	static String optionsFilename = ".SlidesData/Options.csd";
	/**
	 * The user's own defaults live under the home directory, apart from each album's options file.
	 */
	static String myDefaultsFilename = System.getProperty("user.home") + "/" + Borders.cb + "/Options.csd";

	/**
	 * The first call runs Actions.initOpts and returns whatever that leaves in opts.
	 */
	public static Options getOptions() {
		if (opts == null)
			Actions.initOpts();
		return opts;
	}

	// restore: the user's own defaults instead of this album's options.
	public static Options loadOptions(boolean restore) {
		return loadOptions(restore, false);
	}

	// appDefaults: the app's defaults alone.
	public static Options loadOptions(boolean restore, boolean appDefaults) {
		Options o = getAppDefaults();
		if (appDefaults)
			return o;
		Options saved = restore ? null : read(optionsFilename);
		if (saved == null)
			saved = read(myDefaultsFilename);
		if (saved != null) {
			o.integers.putAll(saved.integers);
			o.booleans.putAll(saved.booleans);
			o.doubles.putAll(saved.doubles);
			o.floats.putAll(saved.floats);
			o.strings.putAll(saved.strings);
			o.colors.putAll(saved.colors);
			o.other.putAll(saved.other);
		}
		return o;
	}

	/**
	 * Returns null when the file is missing; otherwise returns whatever the deserializer gives,
	 * cast to Options.
	 */
	private static Options read(String filename) {
		if (!new File(filename).exists())
			return null;
		return (Options) Files.getSerializedObject(filename);
	}

	public static void saveOptions() {
		saveOptions(getOptions(), false);
	}

	// asMyDefaults: save them as the user's own defaults as well.
	public static void saveOptions(Options o, boolean asMyDefaults) {
		// The in-memory options are replaced before writing. The album file is always written; the
		// user's defaults file is written only when asMyDefaults is true.
		opts = o;
		Files.putSerializedObject(optionsFilename, o);
		if (asMyDefaults)
			Files.putSerializedObject(myDefaultsFilename, o);
	}

	/**
	 * The getters fall back to def only when the key is absent. getStringOption(name) and
	 * getColorOption(name) return null in that case.
	 */
	public static boolean getBooleanOption(String name, boolean def) {
		Boolean b = getOptions().booleans.get(name);
		return b == null ? def : b;
	}

	public static Integer getIntegerOption(String name, Integer def) {
		Integer i = getOptions().integers.get(name);
		return i == null ? def : i;
	}

	public static String getStringOption(String name) {
		return getOptions().strings.get(name);
	}

	public static String getStringOption(String name, String def) {
		String s = getOptions().strings.get(name);
		return s == null ? def : s;
	}

	public static Color getColorOption(String name) {
		return getOptions().colors.get(name);
	}

	public static Color getColorOption(String name, Color def) {
		Color c = getOptions().colors.get(name);
		return c == null ? def : c;
	}

	/**
	 * This builds a fresh Options on each call, so callers may change the result freely. Keys must
	 * match the option names used by the dialog exactly.
	 */
	static Options getAppDefaults() {
		Options o = new Options();

		o.integers.put("Auto-close timeout", 10);
		o.integers.put("Auto-expand tree maximum depth", 10);
		o.integers.put("Caption font size", 18);
		o.integers.put("Caption transparency", 50);
		o.integers.put("Fade delay normal", 250);
		o.integers.put("Fade delay slideshow", 1000);
		o.integers.put("Memory allocation", 64);
		o.integers.put("Picture insets", 4);
		o.integers.put("Slideshow timeout", 15);
		o.integers.put("Thumbnail height", 100);
		o.integers.put("Thumbnail ratio", 100);
		o.integers.put("Window transparency", 50);

		o.booleans.put("Allow double click", true);
		o.booleans.put("Allow mouse click actions", true);
		o.booleans.put("Allow nav bar hide", true);
		o.booleans.put("Auto-collapse navigation bar", false);
		o.booleans.put("Auto-collapse slides menu", false);
		o.booleans.put("Borders", true);
		o.booleans.put("Delete export on shutdown", true);
		o.booleans.put("Enable auto-close", false);
		o.booleans.put("Enable window snapping", true);
		o.booleans.put("Image pre-loading", true);
		o.booleans.put("Minimalist window borders", false);
		o.booleans.put("Notify changes", true);
		o.booleans.put("Play videos in loop mode", true);
		o.booleans.put("Run with more memory", false);
		o.booleans.put("Select random", true);
		o.booleans.put("Show border in full screen mode", true);
		o.booleans.put("Show captions", true);
		o.booleans.put("Show feedback", true);
		o.booleans.put("Show file names", false);
		o.booleans.put("Show folder feedback", true);
		o.booleans.put("Show folder names", true);
		o.booleans.put("Show navigation arrows", true);
		o.booleans.put("Show root", false);
		o.booleans.put("Show soft deleted items", false);
		o.booleans.put("Show tooltips", true);
		o.booleans.put("Store thumbnails permanently", true);
		o.booleans.put("Translucent menus", true);
		o.booleans.put("Window always on top", false);

		o.strings.put("Caption font", "Arial");
		o.strings.put("Caption font style", "Plain");
		o.strings.put("Double click type", "Window maximized mode");
		o.strings.put("Export directory", ".");
		o.strings.put("Fade", "Always");
		o.strings.put("Java command", "java");
		o.strings.put("Language", "English");
		o.strings.put("Layout", "Thumbnails on the left");
		o.strings.put("Layout OS buttons", "with WINDOWS buttons");
		o.strings.put("Layout OS buttons orientation", "on the right");
		o.strings.put("Look and Feel", "Dortelio");
		o.strings.put("Movie player", ".");
		o.strings.put("Photo editor", "");
		o.strings.put("Photo editor name", "");
		o.strings.put("Video editor", "");
		o.strings.put("Video editor name", "");

		o.colors.put("Background color", Color.BLACK);
		o.colors.put("Foreground color", DortelioLookAndFeel.GREEN);
		o.colors.put("Border color", DortelioLookAndFeel.MAIZE);
		o.colors.put("Border actual size color", Color.ORANGE);
		o.colors.put("Border unfocused color", Color.GRAY);
		o.colors.put("Snap color", DortelioLookAndFeel.GREEN);

		return o;
	}
}
