/*
 * Platform helpers with static state. The constructor sorts the OS by its os.name prefix, sets the
 * classpath quote and separator, and creates a per-app directory in the user's home. deployJARs
 * copies bundled jar resources there and builds the CP classpath from them, which executeShell and
 * executeApp hand to a new java process. CP is complete only after deployJARs, so those calls must
 * come after it.
 */
package com.dortelio.util;

import java.io.File;
import java.io.InputStream;

public class OS {
	public static String NAME = System.getProperty("os.name");
	public static boolean IS_UNIX = false;
	/**
	 * These defaults hold until an OS instance is built; before that IS_WINDOWS reads true on any
	 * system.
	 */
	public static boolean IS_WINDOWS = true;
	public static boolean IS_MAC = false;
	public static String EXE_DIR = System.getProperty("user.home");
	public static String attribEXE = null;
	public static void unHideFile(String filename) {
		hideFile(filename, "-");
	}
	public static void hideFile(String filename) {
		hideFile(filename, "+");
	}
	/**
	 * The flag gives "+H" or "-H". Nothing runs when hasAttrib finds no executable.
	 */
	public static void hideFile(String filename, String flag) {
		filename = filename.replaceAll("/", "\\\\");
		if(hasAttrib()) {
			try {
				Runtime.getRuntime().exec(attribEXE + " " + flag + "H \"" + filename + "\"");
			} catch (Exception e) { e.printStackTrace(System.err); }
		}
	}
	/**
	 * Side effect: attribEXE keeps the last path tried, which is the found one when it returns
	 * true.
	 */
	public static boolean hasAttrib() {
		attribEXE = "C:\\WINDOWS\\System64\\ATTRIB.EXE";
		if(new File(attribEXE).exists()) {
			return true;
		} 
		attribEXE = "C:\\WINDOWS\\System32\\ATTRIB.EXE";
		if(new File(attribEXE).exists()) {
			return true;
		} 
		attribEXE = "C:\\WINDOWS\\System\\ATTRIB.EXE";
		if(new File(attribEXE).exists()) {
			return true;
		} 
		return false;
	}
	/**
	 * On Windows the constructor opens CP with a quote and deployJARs closes it.
	 */
	public static String CP = "";
	public static String CP_SEP = ";";
	public OS(String appName) {
		System.out.println("OS.NAME: " + NAME);
		if(NAME.startsWith("Mac ")) {
			IS_UNIX = true;
			IS_MAC = true;
			IS_WINDOWS = false;
		} else if (NAME.startsWith("Windows ")) {
			IS_UNIX = false;
			IS_MAC = false;
			IS_WINDOWS = true;
			CP = "\"";
		} else {
			IS_UNIX = true;
			IS_MAC = false;
			IS_WINDOWS = false;
		}
		if(IS_UNIX) {
			CP_SEP = ":";
		}
		// Uses home/Applications if it exists, else home/AppData, else home itself; the empty case
		// gives a double slash, as in home//appName.
		String home = System.getProperty("user.home");
		String sub = "Applications";
		File f = new File(home+"/"+sub);
		if(!f.exists()) {
			sub = "AppData"; // win vista, etc
			f = new File(home+"/"+sub);
			if(!f.exists()) {
				sub = ""; // mac usual case
				// then win xp usual case
			}
		}
		establishExeDir(home+"/"+sub+"/"+appName);
	}
	public static void establishExeDir(String path) {
		EXE_DIR = path;
		File f = new File(EXE_DIR);
		// mkdir creates only the last level.
		if(!f.exists()) f.mkdir();
	}
	/**
	 * Example: a\.\b becomes a/./b, then a/b.
	 */
	public static String filepathNormalize(String path) {
		return path.replaceAll("\\\\", "/").replaceAll("\\/\\.\\/", "/");
	}
	/**
	 * Static: after any unpack fails it stays false, for later calls too.
	 */
	static boolean jarSuccess = true;
	/**
	 * Each call appends its jars to CP again.
	 */
	public boolean deployJARs(String[]jars) {
		System.out.println("deployJARs: " + EXE_DIR);
		File exeDir = new File(EXE_DIR);
		if(!exeDir.exists()) exeDir.mkdir();
		for(String s:jars) {
			unpackJAR(s);
		}
		if(IS_WINDOWS) {
			CP += "\"";
		}
		return jarSuccess;
	}
	/**
	 * The resource is looked up relative to this class's package. An existing file is deleted
	 * first, and the path joins CP even when the copy fails.
	 */
	private void unpackJAR(String name) {
		String pre = EXE_DIR +"/";
		System.out.println("unpackJAR: " + pre + name);
		InputStream is = this.getClass().getResourceAsStream("res/" + name);
		File jar = new File(pre + name);
		if(jar.exists()) jar.delete();
		try { 
			Files.writeStreamToFile(is, jar); 
		} catch(Exception e) {
			e.printStackTrace(System.err);
			jarSuccess = false;
		}
		CP += pre + name + CP_SEP;
	}
	public void executeShell(String mainClass) {
		String ext = ".sh";
		if(IS_WINDOWS) {
			ext = ".bat";
		}
		// The script holds the single line java -cp CP mainClass, written to run.sh, or run.bat on
		// Windows.
		String cmd = "java -cp "+CP+" " + mainClass;
		String sh = EXE_DIR +"/run" + ext;
		Files.writeFile(sh, cmd);
		if(IS_UNIX) {
			new RunSystemCommandThreaded(new String[]{"chmod", "777", sh}).start();
		}
		// The chmod runs on its own thread; the 50 ms delay lets it go first, and nothing else
		// orders the two.
		new RunSystemCommandThreaded(new String[]{sh}, 50).start();
	} 
	public void executeApp(String mainClass) {
		// CP is passed as one argument, with no shell in between.
		new RunSystemCommandThreaded(new String[]{"java", "-cp", CP, mainClass}).start();
	}
}
