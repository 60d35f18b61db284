package com.dortelio.cascades.util;

import static org.junit.Assert.assertEquals;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class KeyAccelMenuItemTest {
	int fired = 0;

	@Test
	public void shortcutOfAnItemInTheWindowsMenuBarRunsItsAction() throws Exception {
		// invokeAndWait returns only after run has finished on the event thread, so fired can be
		// read afterwards.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// as Browser: a menu bar inside the window, the File menu closed
				JFrame frame = new JFrame();
				JMenuBar bar = new JMenuBar();
				JMenu menu = new JMenu("File");
				menu.add(new KeyAccelMenuItem(new AbstractAction("Play video") {
					public void actionPerformed(ActionEvent e) {
						fired++;
					}
				}, KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0)));
				bar.add(menu);
				JPanel tree = new JPanel();
				frame.getContentPane().add(bar, "North");
				frame.getContentPane().add(tree, "Center");
				frame.pack();
				frame.setVisible(true);
				try {
					// Nothing is bound to F8; it must not fire the action, so the count ends at
					// exactly one.
					SwingUtilities.processKeyBindings(new KeyEvent(tree, KeyEvent.KEY_PRESSED,
						System.currentTimeMillis(), 0, KeyEvent.VK_F8, KeyEvent.CHAR_UNDEFINED));
					SwingUtilities.processKeyBindings(new KeyEvent(tree, KeyEvent.KEY_PRESSED,
						System.currentTimeMillis(), 0, KeyEvent.VK_F9, KeyEvent.CHAR_UNDEFINED));
				} finally {
					frame.dispose();
				}
			}
		});
		assertEquals(1, fired);
	}
}
