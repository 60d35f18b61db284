package com.dortelio.cascades;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

// Test album: surefire starts each test class in its own JVM with the working directory
// target/album, where the program shows "the current folder" as a new user would.
class Album {
	static final File DIR = new File(System.getProperty("user.dir"));

	// Empties the album folder and puts pictures in it: pic1, pic2 at the top,
	// Beach/pic3, Beach/pic4, Mountains/Peaks/pic5, and an empty folder Empty.
	static void make() throws Exception {
		delete(DIR);
		picture("pic1.jpg", Color.RED);
		picture("pic2.jpg", Color.BLUE);
		picture("Beach/pic3.jpg", Color.YELLOW);
		picture("Beach/pic4.png", Color.GREEN);
		picture("Mountains/Peaks/pic5.jpg", Color.ORANGE);
		new File(DIR, "Empty").mkdirs();
	}

	static void delete(File dir) {
		for (File f : dir.listFiles()) {
			if (f.isDirectory())
				delete(f);
			f.delete();
		}
	}

	static void picture(String name, Color c) throws Exception {
		File f = new File(DIR, name);
		f.getParentFile().mkdirs();
		BufferedImage bi = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(c);
		g.fillRect(0, 0, 320, 240);
		g.dispose();
		ImageIO.write(bi, name.substring(name.length() - 3), f);
	}

	// Starts the program as its users do, and waits until its window shows a picture.
	static void start(String... args) throws Exception {
		Main.main(args);
		waitFor(new Condition() {
			public boolean holds() {
				return !Browser.stillLoading && Window.frame != null && Window.frame.isShowing()
					&& Viewport.fullFilename != null;
			}
		});
	}

	interface Condition {
		boolean holds();
	}

	static void waitFor(Condition c) throws Exception {
		for (int i = 0; i < 300 && !c.holds(); i++)
			Thread.sleep(100);
		if (!c.holds())
			throw new AssertionError("timed out");
	}
}
