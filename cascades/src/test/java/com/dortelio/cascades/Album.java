package com.dortelio.cascades;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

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
		// Only the contents are removed and the folder itself stays. listFiles() is null when dir
		// does not exist, which throws here.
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
		// The last three letters of the name pick the ImageIO format: "jpg" or "png".
		ImageIO.write(bi, name.substring(name.length() - 3), f);
	}

	// Starts the program as its users do, and waits until its window shows a picture.
	static void start(String... args) throws Exception {
		Main.main(args);
		waitFor(new Condition() {
			public boolean holds() {
				return !Browser.stillLoading && Window.frame != null && Window.frame.isShowing()
					&& Viewport.fullFilename != null && Viewport.img != null
					&& Window.frame.getTitle().length() > 0; // set as the picture is shown
			}
		});
	}

	interface Condition {
		boolean holds();
	}

	// Returns once the condition is seen to hold: the program may change the state again at once (a new index run).
	static void waitFor(Condition c) throws Exception {
		// 300 tries 100 ms apart gives about 30 seconds before timing out.
		for (int i = 0; i < 300; i++) {
			if (c.holds())
				return;
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}

	// The item of the File menu (or its submenus) whose text starts with <text>, once the menu
	// (rebuilt after each selection) has it.
	static JMenuItem menuItem(final String text) throws Exception {
		final JMenuItem[] found = new JMenuItem[1];
		waitFor(new Condition() {
			public boolean holds() {
				// Assigned inside the check, so the item returned is the one that satisfied it.
				return (found[0] = menuItem(Browser.fileMenu, text)) != null;
			}
		});
		return found[0];
	}

	static JMenuItem menuItem(JMenu menu, String text) {
		for (Component c : menu.getMenuComponents()) {
			// A JMenu is also a JMenuItem. Its items are searched first, then its own text below.
			if (c instanceof JMenu && menuItem((JMenu) c, text) != null)
				return menuItem((JMenu) c, text);
			if (c instanceof JMenuItem && ((JMenuItem) c).getText().startsWith(text))
				return (JMenuItem) c;
		}
		return null;
	}

	static void click(final AbstractButton b) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				b.doClick();
			}
		});
	}

	// The first component of the type (with the text, for buttons) inside c.
	static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component k : c.getComponents()) {
			// With a text given, the match is cast to AbstractButton, so type must then be a
			// button type.
			if (type.isInstance(k) && (text == null || text.equals(((AbstractButton) k).getText())))
				return type.cast(k);
			if (k instanceof Container) {
				T found = find((Container) k, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	// The showing dialog titled <title> (an alert, the registration window, a file chooser...).
	static Dialog dialog(final String title) throws Exception {
		final Dialog[] found = new Dialog[1];
		waitFor(new Condition() {
			public boolean holds() {
				for (java.awt.Window w : java.awt.Window.getWindows())
					if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle()))
						found[0] = (Dialog) w;
				return found[0] != null;
			}
		});
		return found[0];
	}
}
