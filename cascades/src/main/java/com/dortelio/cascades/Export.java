package com.dortelio.cascades;

import com.dortelio.util.Files;
import com.dortelio.util.Lang;
import com.dortelio.util.RunSystemCommandThreaded;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.tree.DefaultMutableTreeNode;

// Exports pictures of a password album decoded into Actions.getExportDirectory(): the sys.Zip
// sub-process (Actions.unzip) decodes the files listed in "<export>_src_.dat".
public class Export {

	// true while a Sheen runs: Actions.systemExit() leaves the process to it
	static boolean sheening = false;

	// Ctrl+E: the current picture
	public static void exportFile() {
		FilesList list = new FilesList();
		list.add(Viewport.fullFilename);
		export(list);
	}

	// Shift+E: the encoded files of the selected folder
	public static void exportFolder() {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) Browser.tree.getSelectionPath().getLastPathComponent();
		String d = ((IconData) ((DefaultMutableTreeNode) node.getFirstChild()).getUserObject()).getDirectoryName();
		if (d.startsWith(System.getProperty("user.dir"))) d = d.substring(System.getProperty("user.dir").length());
		File[] files = new File(System.getProperty("user.dir") + "/" + d).listFiles();
		FilesList list = new FilesList();
		for (int i = 0; files != null && i < files.length; i++) {
			String name = files[i].getName();
			if (name.indexOf(ViewportAspectRatio.PRE) > -1 && (name.endsWith(".db") || name.endsWith(".dbm")))
				list.add(files[i].getPath());
		}
		export(list);
	}

	// One export at a time: the marker <uhd>/exporting lasts until the Zip sub-process is done
	// (Browser deletes a stale one at start-up).
	private static void export(final FilesList list) {
		new Thread() {
			public void run() {
				File marker = new File(Browser.uhd + "/exporting");
				synchronized (Export.class) {
					while (marker.exists()) Actions.sleep(250);
					Files.writeFile(marker.getPath(), " ");
				}
				Files.tryToMakeDir(new File(Actions.getExportDirectory()));
				Viewport.updateContextMenu(); // the menus show "Open exported files folder" (Alt+E) once it exists
				Files.writeFile(Browser.getStateDirectoryName() + "/zipmsg", Lang.get("Exporting files..."));
				Files.putSerializedObject(Actions.getExportDirectory() + "_src_.dat", list);
				Browser.actions.unzip();
			}
		}.start();
	}

	// Alt+E
	public static void openExportFileLocation() {
		Browser.viewport.showFeedback(new String[] {Lang.get("Opening folder...")}, 740);
		String dir = new File(Actions.getExportDirectory()).toPath().toAbsolutePath().normalize().toString();
		new RunSystemCommandThreaded("explorer.exe \"" + dir.replaceAll("/", "\\\\") + "\"");
	}

	// Started on the last instance's shutdown when <uhd>/Sheen exists and files were exported:
	// overwrites the free disk space, so the decoded exports deleted from the disk cannot be
	// read back, by filling <dir> (<uhd>/Winning/) until the disk is full, then deletes <dir>
	// and ends the program.
	static class Sheen extends Thread {
		String dir;

		Sheen(String dir) {
			this.dir = dir;
			sheening = true;
			start();
		}

		public void run() {
			new File(dir).mkdirs();
			byte[] block = new byte[4200000];
			try {
				for (int i = 0; ; i++) {
					FileOutputStream out = new FileOutputStream(dir + i);
					try {
						out.write(block);
					} finally {
						out.close();
					}
				}
			} catch (IOException e) {
				System.out.println("Sheen: disk full");
			}
			Files.deleteFilesInDirectory(dir, true);
			sheening = false;
			Actions.systemExit();
		}
	}
}
