package com.dortelio.cascades;

import com.dortelio.cascades.dialogs.EntryDialog;
import com.dortelio.cascades.dialogs.EntryDialog2;
import com.dortelio.util.Files;
import com.dortelio.util.Options;

import java.io.File;
import java.util.ArrayList;

// Starts Dortelio Cascading Slides on the pictures below the current folder.
// With the argument -password the album is a password album: the password
// window opens first and the album is opened with that key.
public class Main {
	static final String PASSWORD_ARG = "-password";

	// Class path for the sub-processes, quoted as one argument of a command string.
	public static final String MAIN_CP = "\"" + System.getProperty("java.class.path") + "\"";

	public Main() {
	}

	public static String getAeDirectory() {
		return System.getProperty("user.home") + "/" + Borders.cb;
	}

	public static void main(String[] args) {
		new File(getAeDirectory()).mkdirs();
		new File(".SlidesData").mkdirs();
		Version.establishThisLocation();

		if (args.length > 0 && args[0].equals(PASSWORD_ARG)) {
			// a new password album shows once XMLMaker has encoded its pictures (it deletes the marker)
			if (!new File(".SlidesData/index.xml").exists()) Files.writeFile(".SlidesData/inro", " ");
			new EntryDialog();
		} else
			new EntryDialog2();
	}

	// Runs the album again in a new Java process, with more memory when the options ask for it.
	public static void runMB(Options o) {
		try {
			// inheritIO sends the new process's output to this console; the start is not waited
			// for.
			new ProcessBuilder(getMBCommand(o)).inheritIO().start();
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
		// This process exits whether or not the new one started.
		Actions.systemExit();
	}

	static ArrayList<String> getMBCommand(Options o) {
		ArrayList<String> cmd = new ArrayList<String>();
		cmd.add(o.strings.get("Java command"));
		// Boolean.TRUE.equals treats a null value as off; an allocation of 1024 adds -Xmx1024m.
		if (Boolean.TRUE.equals(o.booleans.get("Run with more memory")))
			cmd.add("-Xmx" + o.integers.get("Memory allocation") + "m");
		cmd.add("-cp");
		// Passed unquoted, unlike MAIN_CP, because ProcessBuilder keeps each list element as one
		// argument.
		cmd.add(System.getProperty("java.class.path"));
		cmd.add(Main.class.getName());
		// Sends the new process down the password branch of main again.
		if (Browser.isRatio)
			cmd.add(PASSWORD_ARG);
		return cmd;
	}
}
