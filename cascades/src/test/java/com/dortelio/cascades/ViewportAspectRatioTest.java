package com.dortelio.cascades;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ViewportAspectRatioTest {
	/**
	 * The usual JPEG start bytes FF D8 FF, then filler.
	 */
	static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 1, 2, 3, 4, 5, 6, 7, 8, 9};

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// Job 19: "ViewportAspectRatio <file> <k1> <k2>" writes the file coded, under its coded name + ".db",
	// beside it; with "-d" that gives back the file, name and bytes.
	@Test
	public void mainCodesAFileAndDecodesItBack() throws Exception {
		// A folder and file name with spaces test paths with spaces.
		File pic = new File(tmp.newFolder("my pics"), "photo 1.jpg");
		Files.write(pic.toPath(), JPEG);

		// The key comes in two parts, joined: "Sec" + "ret@1" gives "Secret@1", the key nameEnc is
		// given below.
		ViewportAspectRatio.main(new String[] {pic.getPath(), "Sec", "ret@1"});
		// Removed so that decoding has to recreate it.
		pic.delete();
		File coded = new File(pic.getParentFile(), ViewportAspectRatio.nameEnc("photo 1.jpg", 1, "Secret@1") + ".db");
		assertFalse(Arrays.equals(JPEG, Files.readAllBytes(coded.toPath())));

		ViewportAspectRatio.main(new String[] {coded.getPath(), "Sec", "ret@1", "-d"});
		assertArrayEquals(JPEG, Files.readAllBytes(pic.toPath()));
	}

	// Rule: a file coded chunk by chunk reads back whole, its last, shorter chunk too.
	@Test
	public void aFileLargerThanAChunkIsCodedWhole() throws Exception {
		byte[] big = new byte[10000000];
		// Seeded, so a failure repeats with the same bytes.
		new java.util.Random(7).nextBytes(big);
		File in = tmp.newFile("big.bin"), coded = new File(tmp.getRoot(), "big.db");
		Files.write(in.toPath(), big);
		new ViewportAspectRatio().fSizeRatioTask("Secret@1", in.getPath(), coded.getPath(), 1);
		assertArrayEquals(big, ViewportAspectRatio.fSizeRatio("Secret@1", coded.getPath(), null, -1));
	}
}
