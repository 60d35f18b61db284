package com.dortelio.cascades;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.dortelio.util.Lang;

import java.io.File;
import java.nio.file.Files;
import java.util.Enumeration;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// A plain album with a video (any bytes: nothing plays it), opened by a new user.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VideoTest {
	/**
	 * The picture the album makes in the video's folder for the video.
	 */
	static final File PLACEHOLDER = new File(Album.DIR, "Beach/movie (999999999).png");

	@BeforeClass
	public static void start() throws Exception {
		Album.make();
		// Three bytes are enough, since the video is never played.
		Files.write(new File(Album.DIR, "Beach/movie.avi").toPath(), new byte[] {1, 2, 3});
		Album.start();
	}

	// Job 17: the video shows as a placeholder picture; playing it (F9) opens the registration window.
	@Test
	public void a_aVideoShowsAsAPlaceholderAndPlayingItIsGated() throws Exception {
		assertTrue(PLACEHOLDER.exists());
		select(PLACEHOLDER.getName());
		Album.click(Album.menuItem(Lang.get("Play video") + " \"movie\""));
		// Two windows open in turn and both must be closed; the registration window comes second.
		Album.dialog(Lang.get(VidThumb.ds + VidThumb.sp[2])).dispose();
		Album.dialog(Lang.get("Registration")).dispose();
	}

	// Ctrl+T: the picture chosen is copied beside the video and replaces the placeholder.
	@Test
	public void b_assignVideoThumbnailReplacesThePlaceholder() throws Exception {
		final File pic = new File(Album.DIR, "pic1.jpg");
		Album.click(Album.menuItem(Lang.get("Assign video thumbnail")));
		// The chooser is the first component of the dialog's content pane.
		final JFileChooser chooser = (JFileChooser) ((JDialog) Album.dialog(Lang.get("Select thumbnail file"))).getContentPane().getComponent(0);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				chooser.setSelectedFile(pic);
				chooser.approveSelection();
			}
		});
		// The assigned thumbnail keeps the chosen picture's extension.
		final File thumb = new File(Album.DIR, "Beach/movie (999999998).jpg");
		Album.waitFor(new Album.Condition() {
			public boolean holds() {
				return thumb.exists() && !PLACEHOLDER.exists();
			}
		});
		// The chosen picture is copied byte for byte.
		assertArrayEquals(Files.readAllBytes(pic.toPath()), Files.readAllBytes(thumb.toPath()));
	}

	// As its user does: opens the folder, then picks the picture.
	static void select(String name) throws Exception {
		// Depth-first visits every node, so pictures in nested folders are found too.
		Enumeration<?> nodes = ((DefaultMutableTreeNode) Browser.tree.getModel().getRoot()).depthFirstEnumeration();
		while (nodes.hasMoreElements()) {
			final DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.nextElement();
			// Only leaves are pictures. Matching "/" + name keeps a longer name ending the same
			// way from matching.
			if (node.isLeaf() && ((IconData) node.getUserObject()).getLink().endsWith("/" + name)) {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						Browser.tree.expandPath(new TreePath(((DefaultMutableTreeNode) node.getParent()).getPath()));
					}
				});
				// The selection waits for the folder to expand, as a click by its user would.
				Thread.sleep(1000); // the expanding
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						Browser.tree.setSelectionPath(new TreePath(node.getPath()));
					}
				});
			}
		}
	}
}
