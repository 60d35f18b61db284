package com.dortelio.cascades.gui;

import java.awt.Point;

import javax.swing.tree.TreeNode;

// Where a folder cell of the tree was painted, and its node.
public class DoublePoint {
	public Point p;
	public TreeNode node;

	/**
	 * Neither argument is checked; both are stored as given.
	 */
	public DoublePoint(Point p, TreeNode node) {
		this.p = p;
		this.node = node;
	}
}
