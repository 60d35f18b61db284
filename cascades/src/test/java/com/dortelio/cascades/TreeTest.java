package com.dortelio.cascades;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.junit.Test;

public class TreeTest {
	@Test
	public void initAppliesShowRootAndShowTooltips() {
		Tree tree = new Tree(new DefaultTreeModel(new DefaultMutableTreeNode("root")));
		try {
			// The four runs cover every pairing (0: root, tips; 1: tips only; 2: root only; 3:
			// neither). init runs again on the same tree, so it must remove as well as add.
			for (int i = 0; i < 4; i++) {
				boolean root = i % 2 == 0, tips = i < 2;
				Opts.getOptions().booleans.put("Show root", root);
				Opts.getOptions().booleans.put("Show tooltips", tips);
				tree.init();
				// with the root hidden the top folders need their own expand handles
				assertEquals(!root, tree.getShowsRootHandles());
				assertEquals(tips, Arrays.asList(tree.getMouseListeners()).contains(ToolTipManager.sharedInstance()));
			}
		} finally {
			// Restores the values the other tests expect.
			Opts.getOptions().booleans.put("Show root", false);
			Opts.getOptions().booleans.put("Show tooltips", true);
		}
	}
}
