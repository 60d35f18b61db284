package com.dortelio.util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/*
 * 	Copies System.out and System.err into a log file and into the text area of a window
 * 	that stays hidden until it is shown or toggled.
 */
public class SystemOutputFrame {
	static JFrame frame;
	static JTextArea text;
	static OutputStream log;

	// May be called from any thread; the window is built on the event thread
	public static void initOutput(final String title, String logFile) {
		// frame and text are assigned later, on the event thread. Tasks queued after this,
		// including every text append, run after them.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				text = new JTextArea();
				text.setEditable(false);
				text.setFont(new Font("Monospaced", Font.PLAIN, 12));
				frame = new JFrame(title);
				frame.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
				frame.getContentPane().add(new JScrollPane(text), BorderLayout.CENTER);
				frame.setSize(new Dimension(740, 420));
				Dialogs.centerFrameInAvailableSpace(frame);
			}
		});
		try {
			log = new FileOutputStream(logFile, true);
		} catch(IOException e) {
			System.out.println("SystemOutputFrame: cannot write " + logFile + ": " + e.getMessage());
		}
		// The streams are replaced after the log is opened, so the failure message above goes only
		// to the original stream.
		System.setOut(new PrintStream(new TeeStream(System.out), true));
		System.setErr(new PrintStream(new TeeStream(System.err), true));
	}

	/**
	 * initOutput must run first, or frame is null when this task runs.
	 */
	public static void showOutput() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				SwingUtilities.updateComponentTreeUI(frame); // built before the app set its look and feel
				frame.setVisible(true);
			}
		});
	}

	public static void toggleOutput() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				SwingUtilities.updateComponentTreeUI(frame);
				frame.setVisible(!frame.isVisible());
			}
		});
	}

	// Writes to the original stream, the log file and the text area
	static class TeeStream extends OutputStream {
		PrintStream original;

		TeeStream(PrintStream original) {
			this.original = original;
		}

		public void write(int b) {
			write(new byte[] {(byte)b}, 0, 1);
		}

		public void write(byte[] b, int off, int len) {
			// The console is written first, so it still gets the output if the log fails.
			original.write(b, off, len);
			if(log != null) {
				// The lock keeps writes from System.out and System.err from interleaving in the
				// shared file.
				synchronized(log) {
					try {
						log.write(b, off, len);
					} catch(IOException e) {
						// Not to System.err: that would come back here
						original.println("SystemOutputFrame: log write failed: " + e.getMessage());
					}
				}
			}
			final String s = new String(b, off, len);
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					text.append(s);
				}
			});
		}

		public void flush() {
			original.flush();
		}
	}
}
