package com.dortelio.cascades.gui;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

// A see-through BorderLayout panel without border, for the parts of the nav bar.
public class EmptyBorderPanel extends JPanel {
	public EmptyBorderPanel() {
		super(new BorderLayout());
		setOpaque(false);
		// An explicit empty border, so the panel adds no inset of its own.
		setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
	}
}
