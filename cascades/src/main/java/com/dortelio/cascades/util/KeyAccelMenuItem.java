package com.dortelio.cascades.util;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

// A menu item for an action with its shortcut key (null: none) and icon.
public class KeyAccelMenuItem extends JMenuItem {
	public KeyAccelMenuItem(Action action, KeyStroke key) {
		super(action);
		// A null key leaves the item without a shortcut.
		setAccelerator(key);
	}

	public KeyAccelMenuItem(Action action, KeyStroke key, Icon icon) {
		this(action, key);
		// Set after the action is applied, so this icon replaces any the action gives.
		setIcon(icon);
	}
}
