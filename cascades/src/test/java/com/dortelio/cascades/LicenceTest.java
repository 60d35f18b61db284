package com.dortelio.cascades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dortelio.util.Files;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// A new user (user.home = target/home): unregistered, no trial, so the "Free" edition.
// ProxyWindow caches only a passed check, which none of these makes.
public class LicenceTest {
	/**
	 * Both files sit in the user folder; deleting them after each test lets every test start as a
	 * new user.
	 */
	File ae = new File(VidThumb.aeFile);
	File cmd = new File(Main.getAeDirectory() + "/cmd");

	@Before
	public void setUp() {
		new File(Main.getAeDirectory()).mkdirs();
	}

	@After
	public void tearDown() {
		ae.delete();
		cmd.delete();
	}

	@Test
	public void newUserIsFreeAndTheTitleSaysSo() {
		assertFalse(ProxyWindow.areWR());
		assertTrue(ProxyWindow.isXP());
		assertTrue(ProxyWindow.isVF());
		// the suffix Viewport.init appends to the title when isVF()
		assertEquals(" Free", ProxyWindow.tp);
	}

	@Test
	public void savedCodesThatAreNotKeysAreRefused() {
		// Spaces and dashes are dropped and letters upper-cased, so "abcd-efgh ijkl-mnop" reads
		// back as 16 letters.
		VidThumb.save("abcd-efgh ijkl-mnop\n");
		assertEquals("ABCDEFGHIJKLMNOP", VidThumb.getAe());
		assertFalse(ProxyWindow.areWR());
		assertTrue(ProxyWindow.isVF());

		// 10+ bytes saved but only 8 characters once stripped: padded, refused, no exception
		VidThumb.save("AB-CD-EF-GH");
		assertEquals(16, VidThumb.getAe().length());
		assertFalse(ProxyWindow.areWR());
	}

	@Test
	public void trialStampFifteenDaysOldHasExpired() {
		// The extra minute keeps the stamp just past fifteen days even if the clock moves between
		// writing and checking.
		long fifteenDaysAgo = System.currentTimeMillis() - 15L * 24 * 60 * 60 * 1000 - 60000;
		Files.writeFile(cmd.getPath(), "" + fifteenDaysAgo);
		assertTrue(ProxyWindow.isXP());
		assertFalse(ProxyWindow.isVT());
	}
}
