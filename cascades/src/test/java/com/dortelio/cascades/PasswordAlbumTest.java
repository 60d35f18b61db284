package com.dortelio.cascades;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dortelio.cascades.sys.XMLMaker;
import com.dortelio.cascades.sys.Zip;
import com.dortelio.util.Lang;

import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The album opened as a password album ("Main -password") by a new user.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PasswordAlbumTest {
	static final String PASSWORD = "my pass";
	static final String KEY = "my@pass"; // the key the program encodes with: spaces as "@"
	/**
	 * Original bytes by bare file name, read before opening, since opening encodes the files in
	 * place and removes the plain ones. File names must be unique across folders.
	 */
	static final HashMap<String, byte[]> plain = new HashMap<String, byte[]>();

	@BeforeClass
	public static void start() throws Exception {
		Album.make();
		for (String name : new String[] {"pic1.jpg", "pic2.jpg", "Beach/pic3.jpg", "Beach/pic4.png", "Mountains/Peaks/pic5.jpg"})
			plain.put(name.substring(name.lastIndexOf("/") + 1), Files.readAllBytes(new File(Album.DIR, name).toPath()));
		// Opened once for the whole class; the tests run in name order (a_, b_, c_, z_) and each
		// relies on the state the one before left.
		open(PASSWORD);
	}

	// Job 2: the password opens the album; its plain pictures are encoded in place and shown decoded.
	@Test
	public void a_thePasswordOpensTheAlbumEncodedInPlaceAndShownDecoded() throws Exception {
		for (String name : new String[] {"pic1.jpg", "Mountains/Peaks/pic5.jpg"}) {
			int i = name.lastIndexOf("/") + 1;
			// Only the file name is coded; the folder path stays as it was. getFilenameCrypt takes
			// the name with a leading "/", which substring(1) removes again.
			File coded = new File(Album.DIR, name.substring(0, i) + Zip.getFilenameCrypt("/" + name.substring(i), 1, KEY).substring(1));
			assertFalse(name, new File(Album.DIR, name).exists());
			// With no target and -1 the decoded content is returned as an array.
			assertArrayEquals(name, plain.get(name.substring(i)), ViewportAspectRatio.fSizeRatio(KEY, coded.getPath(), null, -1));
		}
		assertTrue(Viewport.fullFilename, Viewport.fullFilename.endsWith(".db"));
		assertEquals(320, Viewport.img.getWidth(null));
		assertTrue(Window.frame.getTitle(), Window.frame.getTitle().matches(".* > pic\\d \\(320x240\\) - .*"));
		// The thumbnail cache is named after the coded name too, plus ".tdb".
		final File thumb = new File(".SlidesData/" + Zip.getFilenameCrypt("/pic1.jpg", 1, KEY).substring(1) + ".tdb");
		Album.waitFor(new Album.Condition() {
			public boolean holds() {
				return thumb.length() > 0;
			}
		});
	}

	// Job 2: a second start with another password is refused (Actions.PasswordCheck), with the same one it is not. Before the
	// export: the change finder takes its new folder for changed files and drops the thumbnails that the check reads.
	@Test
	public void b_aWrongPasswordIsRefused() throws Exception {
		// startAgain gives the second process's exit code: 1 when refused, 0 when accepted.
		assertEquals(1, startAgain("wrong"));
		assertEquals(0, startAgain(PASSWORD));
	}

	// Job 18: Ctrl+E writes the shown picture decoded into the export folder, which Alt+E then opens.
	@Test
	public void c_exportFileWritesThePictureDecoded() throws Exception {
		final File export = new File(Actions.getExportDirectory());
		Album.click(Album.menuItem(Lang.get("Export file")));
		Album.waitFor(new Album.Condition() {
			public boolean holds() {
				// The export counts as done only when exactly one file is there and "_src_.dat" is
				// gone.
				return export.list() != null && export.list().length == 1 && !new File(export, "_src_.dat").exists();
			}
		});
		String name = export.list()[0];
		assertArrayEquals(name, plain.get(name), Files.readAllBytes(new File(export, name).toPath()));
		Album.menuItem(Lang.get("Open exported files folder"));

		// a refresh leaves the export folder out of the album: its files are not encoded again
		Album.waitFor(new Album.Condition() {
			public boolean holds() {
				return !XMLMaker.isProcessing;
			}
		});
		// join waits for the refresh to end before the index is read.
		new XMLMaker(System.getProperty("user.dir"), Browser.indexFilename, Browser.viewport, false).join();
		assertFalse(com.dortelio.util.Files.getFileContents(Browser.indexFilename).contains(export.getName()));
		assertArrayEquals(new String[] {name}, export.list());
	}

	// The last instance to close deletes the export folder ("Delete export on shutdown", default on).
	@Test
	public void z_theLastInstanceToCloseDeletesTheExport() throws Exception {
		// Any other marker would mean another instance is still running, and the export would be
		// kept.
		for (File f : Actions.runDir.listFiles()) // the markers the earlier test classes left
			if (!f.equals(Actions.runFile))
				f.delete();
		assertTrue(new File(Actions.getExportDirectory()).exists());
		Actions.unannounce(true);
		assertFalse(new File(Actions.getExportDirectory()).exists());
	}

	static int startAgain(String password) throws Exception {
		// The same user.home and class path let the child see this album and user folder. Its
		// output is discarded so a full pipe cannot stall it.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + System.getProperty("user.home"),
				"-cp", System.getProperty("java.class.path"), PasswordAlbumTest.class.getName(), password)
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// Fails instead of hanging when the child does not end within 90 seconds.
		assertTrue(p.waitFor(90, TimeUnit.SECONDS));
		return p.exitValue();
	}

	// The second start: "java PasswordAlbumTest <password>" in the album. Exits with 1 when the
	// password is refused (its user presses OK on the alert), else with 0 once it has been checked.
	public static void main(String[] args) throws Exception {
		// Closes the wrong-password alert if one comes. Being a daemon, it never holds the process
		// open.
		Thread ok = new Thread() {
			public void run() {
				try {
					Album.dialog(Lang.get("Wrong password")).dispose();
				} catch (Exception e) { // none: the password was accepted
				}
			}
		};
		ok.setDaemon(true);
		ok.start();
		open(args[0]);
		while (checking()) // the start, which begins Actions.PasswordCheck, then the check itself
			Thread.sleep(100);
		// unannounce(true) deletes the export folder (see z_); false here leaves it in place.
		Actions.unannounce(false);
		System.exit(0);
	}

	/**
	 * True while a start or password check thread is alive, found by type among all live threads.
	 */
	static boolean checking() {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof Actions.PasswordCheck || t instanceof Browser.StartUp)
				return true;
		return false;
	}

	// Starts the program as "Main -password" and types <password> into its password window.
	static void open(final String password) throws Exception {
		// Started before Album.start so it is already waiting when the password window appears.
		new Thread() {
			public void run() {
				try {
					Album.waitFor(new Album.Condition() {
						public boolean holds() {
							return passwordField() != null;
						}
					});
					// The field is set and Enter posted on the event thread.
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							passwordField().setText(password);
							passwordField().postActionEvent(); // Enter
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
		Album.start("-password");
	}

	/**
	 * Only showing frames count, so a field in a closed window is never typed into.
	 */
	static JPasswordField passwordField() {
		for (Frame f : Frame.getFrames())
			if (f.isShowing() && Album.find(f, JPasswordField.class, null) != null)
				return Album.find(f, JPasswordField.class, null);
		return null;
	}
}
