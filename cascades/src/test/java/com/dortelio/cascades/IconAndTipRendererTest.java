package com.dortelio.cascades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.dortelio.cascades.gui.DoublePoint;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.Test;

public class IconAndTipRendererTest {
	/**
	 * A tree value with a blank 60x36 icon and a fixed tooltip, so only hasGrandchildren differs
	 * from node to node.
	 */
	static class Thumb extends IconData {
		Thumb(boolean grandchildren) {
			super("x", null, null, 0);
			hasGrandchildren = grandchildren;
		}

		public Icon getIcon(boolean leaf) {
			return new ImageIcon(new BufferedImage(60, 36, BufferedImage.TYPE_INT_ARGB));
		}

		public String getToolTipText() {
			return "root > a";
		}
	}

	@Test
	public void paintingRecordsEachFolderRowForThePlusMinusIcons() {
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(new Thumb(true));
		DefaultMutableTreeNode folder = new DefaultMutableTreeNode(new Thumb(false));
		root.add(folder);
		folder.add(new DefaultMutableTreeNode(new Thumb(false)));
		JTree tree = new JTree(root);
		IconAndTipRenderer r = new IconAndTipRenderer(null, null, null, null);
		tree.setCellRenderer(r);
		// Expanding the folder makes its leaf a painted row too, so the leaf passes through the
		// renderer and must add nothing.
		tree.expandRow(1);
		tree.setSize(tree.getPreferredSize());
		// The lists are static and keep entries from earlier paints; clearing them right before
		// painting makes the sizes below count this paint only.
		Tree.dblExpand.clear();
		Tree.singleExpand.clear();
		// Painting into an image at the preferred size renders every row without a shown window.
		BufferedImage bi = new BufferedImage(tree.getWidth(), tree.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		tree.paint(g);
		g.dispose();

		// a folder with grandchildren gets the double plus, leaves get nothing
		assertEquals(1, Tree.dblExpand.size());
		assertEquals(1, Tree.singleExpand.size());
		DoublePoint d = Tree.dblExpand.get(0), s = Tree.singleExpand.get(0);
		assertSame(root, d.node);
		assertSame(folder, s.node);
		Rectangle rb = tree.getPathBounds(new TreePath(folder.getPath()));
		assertEquals(rb.getLocation(), s.p);
		assertEquals(tree.getPathBounds(new TreePath(root)).getLocation(), d.p);
		assertEquals(rb.height, Tree.folderHeight);
	}

	@Test
	public void tooltipOnlyWhenShowTooltipsIsOn() {
		JTree tree = new JTree();
		IconAndTipRenderer r = new IconAndTipRenderer(null, null, null, null);
		DefaultMutableTreeNode n = new DefaultMutableTreeNode(new Thumb(false));
		Opts.getOptions().booleans.put("Show tooltips", true);
		assertEquals("root > a", ((JLabel) r.getTreeCellRendererComponent(tree, n, false, false, true, 0, false)).getToolTipText());
		Opts.getOptions().booleans.put("Show tooltips", false);
		try {
			assertNull(((JLabel) r.getTreeCellRendererComponent(tree, n, false, false, true, 0, false)).getToolTipText());
		} finally {
			// Restores the shared option so later tests start with tooltips on.
			Opts.getOptions().booleans.put("Show tooltips", true);
		}
	}
}
