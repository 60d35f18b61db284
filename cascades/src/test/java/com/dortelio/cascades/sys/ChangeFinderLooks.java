package com.dortelio.cascades.sys;

import java.io.File;

// What the program's change finder has seen, for tests that wait for it rather than for a time.
public class ChangeFinderLooks {
	// The finder has looked at <dir> as it is now: a change to it from here on is noticed.
	public static boolean hasLookedAt(File dir) {
		// dirChanges is null until the finder exists, which counts as not looked yet.
		Long seen = ChangeFinder.dirChanges == null ? null : ChangeFinder.dirChanges.lastMods.get(dir);
		return seen != null && seen.longValue() == dir.lastModified();
	}
}
