package com.dortelio.cascades;

import javax.swing.SwingUtilities;

public class Fix {
	// Brings the frame to the front once the window system has caught up, then puts back
	// the user's "Window always on top" (the frame is created and shown always on top).
	static class ToFronter extends Thread {
		public void run() {
			try {
				sleep(250);
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (Window.frame != null) {
						Window.frame.toFront();
						Browser.setAlwaysOnTop();
					}
				}
			});
		}
	}
}
