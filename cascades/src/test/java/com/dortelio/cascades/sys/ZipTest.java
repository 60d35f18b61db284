package com.dortelio.cascades.sys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dortelio.cascades.FilesList;
import com.dortelio.cascades.ViewportAspectRatio;
import com.dortelio.util.Files;

import java.io.File;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// A new user (user.home = target/home): unregistered and expired. The name table is set up once
// per JVM by the first key, so every test uses the same key.
public class ZipTest {
	static final String KEY = "Secret@1";
	/**
	 * Starts with the 8-byte PNG signature so the file is taken as a picture; the trailing bytes
	 * are filler.
	 */
	static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3, 4, 5};
	static final byte[] CHUNK = {9, 8, 7, 6, 5, 4, 3, 2, 1, 0, -1};

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void encodesInPlaceUnderTheIndexedNamesAndExportsThemBack() throws Exception {
		File album = tmp.newFolder("my album");
		write(album, "photo.png", PNG);
		write(album, "movie.avi.001", CHUNK);
		write(album, "photo.png_caption.txt", "A caption".getBytes());
		write(album, "anim.gif", CHUNK); // GIFs are left out of the index for an expired copy

		// The third argument 1 encodes; the export below runs with -1 to decode.
		Zip.main(new String[] {album + "/", KEY, "1"});

		// The encoded names start with "/", and substring(1) leaves the bare name that the folder
		// lists.
		String pic = Zip.getFilenameCrypt("/photo.png", 1, KEY).substring(1);
		String chunk = Zip.getFilenameCrypt("/movie.avi.001", 1, KEY).substring(1);
		// The caption and the GIF keep their plain names; only the picture and the piece are
		// renamed.
		assertEquals(new TreeSet<String>(Arrays.asList(pic, chunk, "photo.png_caption.txt", "anim.gif")),
				new TreeSet<String>(Arrays.asList(album.list())));
		// The content is encoded too, not just the name.
		assertFalse(Arrays.equals(PNG, read(album, pic)));
		// the readers (IconData.getToolTipText, Viewport.updateTitle) drop ".db" and the encoded dot
		assertEquals("/photo", ViewportAspectRatio.nameEnc("/" + pic.substring(0, pic.length() - 4), -1, KEY));

		// With -1, Zip reads the encoded sources from the serialized _src_.dat in this folder and
		// writes them back here.
		File export = tmp.newFolder("Cascading Slides EXPORT");
		FilesList list = new FilesList();
		list.add(album + "/" + pic);
		list.add(album + "/" + chunk);
		Files.putSerializedObject(export + "/_src_.dat", list);

		Zip.main(new String[] {export + "/", KEY, "-1"});

		// _src_.dat is gone afterwards, and the piece comes back as movie.avi without its ".001".
		assertEquals(new TreeSet<String>(Arrays.asList("photo.png", "movie.avi")),
				new TreeSet<String>(Arrays.asList(export.list())));
		assertArrayEquals(PNG, read(export, "photo.png"));
		assertArrayEquals(CHUNK, read(export, "movie.avi"));
	}

	@Test
	public void namesMatchTheOnesCodedByHand() {
		// the picture's extension is dropped: it comes back as ".jpg" (restoreImageType makes a PNG ".png")
		assertEquals("/a b (2).jpg", Zip.getFilenameCrypt(Zip.getFilenameCrypt("/a b (2).JPEG", 1, KEY), -1, KEY));
		// Video.assignThumbnail and Video.checkExtension build these names themselves
		assertEquals(ViewportAspectRatio.nameEnc("/movie (999999999).", 1, KEY) + ".db",
				Zip.getFilenameCrypt("/movie (999999999).png", 1, KEY));
		// A piece gets ".dbm" where a picture gets ".db", so the two kinds can be told apart by
		// name.
		assertEquals(ViewportAspectRatio.nameEnc("/movie.avi.001", 1, KEY) + ".dbm",
				Zip.getFilenameCrypt("/movie.avi.001", 1, KEY));
	}

	@Test
	public void ripRefusesANewUser() throws Exception {
		File dir = tmp.newFolder("videos");
		write(dir, "movie.avi", CHUNK);
		Rip.main(new String[] {dir + "/"});
		Thread.sleep(500); // a ripping thread would have split the file by now
		assertArrayEquals(new String[] {"movie.avi"}, dir.list());
	}

	static void write(File dir, String name, byte[] b) throws Exception {
		java.nio.file.Files.write(new File(dir, name).toPath(), b);
	}

	static byte[] read(File dir, String name) throws Exception {
		return java.nio.file.Files.readAllBytes(Paths.get(dir.getPath(), name));
	}
}
