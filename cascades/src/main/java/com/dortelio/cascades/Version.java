/*
 * Appends the current working directory as a new line to a per-user Reg.txt under the home
 * directory, unless some line already equals it after trimming; app name and version are
 * constants.
 */
package com.dortelio.cascades;

import com.dortelio.util.Files;

public class Version {
	static final String APP_NAME = "Dortelio Cascading Slides";
	static final String APP_VERSION = "2.7";
	static String regFilename = System.getProperty("user.home") + "/" + Borders.cb + "/Reg.txt";
	static String thisExe = "Cascading Slides.exe";

	public static void establishThisLocation() {
		String regTxt = Files.getFileContents(regFilename);
		String regs[] = regTxt.split("\n");
		boolean needsAdding = true;

		for (int i = 0; i < regs.length; i++) {
			if (regs[i].trim().equals(System.getProperty("user.dir")))
				needsAdding = false;
		}

		if (needsAdding) {
			regTxt += System.getProperty("user.dir") + "\n";
			Files.writeFile(regFilename, regTxt);
		}
	}
}
