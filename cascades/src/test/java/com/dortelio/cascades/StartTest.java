package com.dortelio.cascades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dortelio.util.Files;

import java.io.File;

import org.junit.Test;

public class StartTest {
	// Job 1: a plain album is indexed, its thumbnails made, and the tree and first picture shown.
	@Test
	public void startIndexesTheFolderAndShowsTheFirstPicture() throws Exception {
		Album.make();
		Album.start();

		// Read without waiting: the index is there once Album.start returns.
		String index = Files.getFileContents(".SlidesData/index.xml");
		assertTrue(index, index.contains("Beach") && index.contains("Peaks") && index.contains("pic3.jpg"));
		assertTrue(Actions.runFile.exists());
		assertTrue(Browser.tree.getRowCount() > 2);
		assertTrue(Viewport.fullFilename, new File(Viewport.fullFilename).exists());
		// Thumbnails are made later, so this one is waited for.
		Album.waitFor(new Album.Condition() {
			public boolean holds() {
				return new File(".SlidesData/pic1.jpg.tdb").length() > 0;
			}
		});
		// Everything from the first " - " on; the Free suffix marks a new user's edition.
		assertEquals(" - Dortelio Cascading Slides Free", Window.frame.getTitle().substring(Window.frame.getTitle().indexOf(" - ")));
	}
}
