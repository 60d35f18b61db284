package com.dortelio.util;

import java.awt.Desktop;
import java.net.URI;

/*
 * 	Opens a web address in the desktop's browser.
 */
public class BrowserLaunch {

	// Prints a message instead of throwing when no browser can be started
	public static void openURL(String url) {
		try {
			// The desktop browser is tried first. Unsupported desktops and failed calls both fall
			// through to the system command below.
			if(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(new URI(url));
				return;
			}
		} catch(Exception e) {
			System.out.println("BrowserLaunch: the desktop could not open " + url + ": " + e.getMessage());
		}
		// The command is passed as an array, so a URL containing spaces stays one argument. The
		// process is not waited on, so a browser that fails after starting goes unreported.
		String[] cmd;
		String os = System.getProperty("os.name");
		if(os.startsWith("Windows")) {
			cmd = new String[] {"rundll32", "url.dll,FileProtocolHandler", url};
		} else if(os.startsWith("Mac")) {
			cmd = new String[] {"open", url};
		} else {
			cmd = new String[] {"xdg-open", url};
		}
		try {
			Runtime.getRuntime().exec(cmd);
		} catch(Exception e) {
			System.out.println("BrowserLaunch: no browser found to open " + url + ": " + e.getMessage());
		}
	}
}
