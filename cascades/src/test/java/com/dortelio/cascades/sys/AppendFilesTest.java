package com.dortelio.cascades.sys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dortelio.cascades.Sleeper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AppendFilesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// Job 19: "AppendFiles <dir/>" joins the pieces "<name>.NNN" of each file (Rip's) in order,
	// a file whose name ends with another's kept apart.
	@Test
	public void joinsThePiecesOfEachFile() throws Exception {
		Sleeper.exitFile.delete(); // a File > Exit of all instances aborts the joining
		File dir = tmp.newFolder("export");
		// The pieces are written out of order, so the joined bytes show they are taken by their
		// number, not by when they were written.
		write(dir, "movie.avi.002", new byte[] {4, 5});
		write(dir, "movie.avi.001", new byte[] {1, 2, 3});
		// Its name ends with "movie.avi.001", yet it must come out as a file of its own and not be
		// joined into movie.avi.
		write(dir, "old movie.avi.001", new byte[] {9});

		AppendFiles.main(new String[] {dir + "/"});

		// Only the joined files remain; no piece is left behind.
		assertEquals(new TreeSet<String>(Arrays.asList("movie.avi", "old movie.avi")), new TreeSet<String>(Arrays.asList(dir.list())));
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, Files.readAllBytes(new File(dir, "movie.avi").toPath()));
		assertArrayEquals(new byte[] {9}, Files.readAllBytes(new File(dir, "old movie.avi").toPath()));
	}

	static void write(File dir, String name, byte[] b) throws Exception {
		Files.write(new File(dir, name).toPath(), b);
	}
}
