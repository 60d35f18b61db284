package com.dortelio.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RunSystemCommandTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void splitKeepsQuotedTextAsOneArgumentWithoutQuotes() {
		// Quotes are dropped and the double space gives no empty argument.
		assertArrayEquals(new String[] {"java", "-mx256m", "-cp", "/a b/c.jar:/d", "com.x.Zip", "/my dir/", "k", "1"},
				RunSystemCommand.splitCommand("\"java\" -mx256m -cp \"/a b/c.jar:/d\"  com.x.Zip \"/my dir/\" k 1"));
	}

	@Test
	public void quotedCommandsRun() throws Exception {
		// A space in the folder name forces every path to be quoted.
		File dir = tmp.newFolder("with space");
		new RunSystemCommand("\"touch\" \"" + dir + "/a b\"");
		RunSystemCommandThreaded t = new RunSystemCommandThreaded("\"touch\" \"" + dir + "/c d\"");
		// The threaded variants are joined so their files exist before the checks.
		t.join();
		new RunSystemCommandThreaded("touch", 0, new String[] {dir + "/e f"}).join();
		assertTrue(new File(dir, "a b").exists());
		assertTrue(new File(dir, "c d").exists());
		assertTrue(new File(dir, "e f").exists());
	}

	@Test(timeout = 60000)
	public void muchErrorOutputBeforeTheOutputEndsDoesNotHang() throws Exception {
		// 200000 bytes go to stderr before stdout ends. If stderr were not read alongside, the
		// child could block on a full pipe and the run would hang.
		String cmd = "sh -c \"printf '%0200000d' 0 >&2; echo done\"";
		PrintStream out = System.out;
		ByteArrayOutputStream seen = new ByteArrayOutputStream();
		System.setOut(new PrintStream(seen, true));
		try {
			new RunSystemCommand(cmd);
			new RunSystemCommandThreaded(cmd).join();
		} finally {
			System.setOut(out);
		}
		// The -1 limit keeps the trailing empty piece, so pieces minus one counts every "done":
		// one from each run.
		assertEquals(2, seen.toString().split("done", -1).length - 1);
	}

	@Test
	public void systemsOtherThanWindowsAndMacLaunchAsUnix() {
		// Set before new OS so the constructor reads it. These static fields stay changed for
		// later tests in this JVM.
		OS.NAME = "Linux";
		new OS("app");
		assertFalse(OS.IS_WINDOWS);
		assertEquals(":", OS.CP_SEP);
	}
}
