package com.dortelio.cascades.gui;

import com.dortelio.cascades.Opts;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JMenu;

// The nav bar's menu titled with the current picture's name: see-through, text in the user's foreground color.
public class FileMenu extends JMenu {
	public FileMenu(String title) {
		super(title);
		setOpaque(false);
	}

	public void paintComponent(Graphics g) {
		// Read at every paint, so a changed option shows without rebuilding. Yellow is the
		// default.
		setForeground(Opts.getColorOption("Foreground color", Color.YELLOW));
		super.paintComponent(g);
	}
}
