/*
 * Expands and collapses branches of the Swing tree held in Browser.tree on background threads, and
 * copies child images up to serve as folder thumbnails. expandTree and expandAll start threads
 * that recurse through expand. Each of these threads ends by starting TraverseFinished, which
 * clears the wait feedback and traverseExpanding. The static flags (cancelTraverse,
 * traverseExpanding, isCollapsing, traverseDepth) are shared by every thread started here, so
 * CollapseAllThread can stop a running expansion by setting cancelTraverse. The thumbnail methods
 * copy an IconData child's link and value onto its parent's IconData, rate-limited through
 * lastAssign and CHANGE_DELAY. Preload threads hold off loading an image until the viewport's fade
 * finishes.
 */
package com.dortelio.cascades;

import com.dortelio.cascades.gui.SlideshowPanel;
import com.dortelio.util.Lang;

import java.awt.Cursor;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class TreeTraverse extends Thread {
	ExpansionFeedbackThread expansionFeedbackThread = null;
	static Browser browser;
	/**
	 * Current recursion level inside expand, raised on entry and lowered in its finally block, and
	 * compared against the depth limit; being static, it is shared by every walk.
	 */
	static int traverseDepth = 0;
	static boolean doCollapse = false;
	static boolean userRequested;
	static boolean saveMenuShowing;
	/**
	 * Set true just before an expansion thread starts and reset to false only by TraverseFinished.
	 */
	static boolean traverseExpanding = false;
	/**
	 * Checked on entry to expand and before each child, so setting it stops a walk at the next
	 * child.
	 */
	static boolean cancelTraverse = false;
	static boolean isCollapsing = false;

	public TreeTraverse(Browser browser) {
		TreeTraverse.browser = browser;
	}

	/**
	 * These are static fields, so run reads whatever values the most recent construction stored.
	 */
	public TreeTraverse(Browser browser, boolean doCollapse, boolean userRequested) {
		TreeTraverse.browser = browser;
		TreeTraverse.doCollapse = doCollapse;
		TreeTraverse.userRequested = userRequested;
	}

	/**
	 * The flag is raised on the calling thread, so it already reads true before the new thread
	 * runs.
	 */
	public static void expandTree(Browser browser, boolean doCollapse, boolean userRequested) {
		traverseExpanding = true;
		new TreeTraverse(browser, doCollapse, userRequested).start();
	}

	public static boolean hasChildren(TreeModel data, Object node) {
		if (data.getChildCount(node) > 0)
			return true;
		return false;
	}

	public static boolean hasChildren(TreePath p) {
		if (Browser.tree == null || p == null)
			return false;
		return hasChildren(Browser.tree.getModel(), (DefaultMutableTreeNode) p.getLastPathComponent());
	}

	/**
	 * Stops at the first child that has children of its own; a node with no children yields false.
	 */
	public static boolean hasGrandChildren(TreeModel data, Object node) {
		for (int i = 0; i < data.getChildCount(node); i++) {
			Object childNode = data.getChild(node, i);
			if (data.getChildCount(childNode) > 0)
				return true;
		}
		return false;
	}

	public static boolean hasGrandChildren(TreePath p) {
		if (Browser.tree == null || p == null)
			return false;
		return hasGrandChildren(Browser.tree.getModel(), (DefaultMutableTreeNode) p.getLastPathComponent());
	}

	/**
	 * True when any child of node has grandchildren, that is, when something lies three levels
	 * below node.
	 */
	public static boolean hasGreatGrandChildren(TreePath p, TreeModel data, Object node) {
		for (int i = 0; i < data.getChildCount(node); i++) {
			if (hasGrandChildren(data, data.getChild(node, i)))
				return true;
		}
		return false;
	}

	public static boolean hasGreatGrandChildren(TreePath p) {
		if (Browser.tree == null || p == null)
			return false;
		return hasGreatGrandChildren(p, Browser.tree.getModel(), (DefaultMutableTreeNode) p.getLastPathComponent());
	}

	/**
	 * Walks from the root with the configured depth limit (default 10). TraverseFinished runs on
	 * both success and exception, so the cursor and traverseExpanding are reset either way.
	 */
	public void run() {
		if (Browser.tree == null || Browser.tree.getModel() == null)
			return;

		try {
			// Clearing the flag lets this walk proceed after an earlier one was cancelled.
			cancelTraverse = false;
			expand(browser, new TreePath(Browser.tree.getModel().getRoot()), Browser.tree.getModel(), Browser.tree.getModel().getRoot(),
				doCollapse, Opts.getIntegerOption("Auto-expand tree maximum depth", new Integer(10)), userRequested);
			Tree.requestTreeFocus();

			// we're done here, darling
			new TraverseFinished(browser).start();
		} catch (Exception e) {
			System.out.println("TreeTraverse.run() failed");
			new TraverseFinished(browser).start();
		}
	}

	/**
	 * Depth-first walk over node's children. With limit 10 started at the root, the root's call
	 * makes traverseDepth 1, and children are expanded while traverseDepth < 10, so expanded
	 * folders lie at most nine levels below the root. With doCollapse, children that are not
	 * expanded are collapsed within.
	 */
	public static void expand(Browser browser, TreePath p, TreeModel data, Object node, boolean doCollapse, int depth, boolean expandToLeaf) {
		// Shows an "Expansion aborted" message and returns focus to the tree instead of walking
		// further.
		if (cancelTraverse) {
			Browser.viewport.showFeedback(new String[] { Lang.get("Expansion aborted") }, 1000, SlideshowPanel.stopSlideshowCol);
			Tree.requestTreeFocus();
			return;
		}

		// The finally block below undoes this even if a deeper call throws, keeping the shared
		// counter balanced.
		traverseDepth++;
		try {
			for (int i = 0; i < data.getChildCount(node) && !cancelTraverse; i++) {
				Object childNode = data.getChild(node, i);
				if (data.getChildCount(childNode) > 0 && (traverseDepth) < depth) {
					TreePath cp = p.pathByAddingChild(childNode);
					// Without expandToLeaf, a child whose children are all leaves stays collapsed,
					// so only branches holding subfolders are opened.
					if ((expandToLeaf && hasChildren(data, childNode)) || hasGrandChildren(data, childNode)) {
						try {
							// A failure here is caught per child, so the walk continues with the
							// next sibling instead of ending.
							Browser.tree.expandPath(cp);
							expand(browser, cp, data, childNode, doCollapse, depth, expandToLeaf);
						} catch (Exception e) {
							System.out.println("traverseExpand failed!");
						}
					} else {
						if (doCollapse)
							collapsePathWithin(cp, data);
					}
				} else {
					// Leaves and children past the depth limit are collapsed within when
					// doCollapse is set.
					if (doCollapse && childNode != null && data != null)
						collapsePathWithin(p.pathByAddingChild(childNode), data);
				}
			}
		} finally {
			traverseDepth--;
		}
	}

	/**
	 * Cleanup run on its own thread: clears the wait feedback, restores the default cursor, clears
	 * traverseExpanding, then starts the XML checker.
	 */
	static class TraverseFinished extends Thread {
		Browser browser;

		public TraverseFinished(Browser browser) {
			this.browser = browser;
		}

		public void run() {
			Browser.paint.setWaitingFeedback(false);
			Browser.tree.setCursor(Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR));
			traverseExpanding = false;
			browser.startXMLChecker();
		}
	}

	/**
	 * Selects p, starts RoboRight to expand it, then polls every 1000/15 ms (about 66 ms) until
	 * the tree's row count differs from hadRows. waitCt++ > 4 first holds on the sixth poll, about
	 * 400 ms in, and from then on each poll turns the waiting feedback on.
	 */
	static class ExpansionFeedbackThread extends Thread {
		Browser browser;
		int hadRows;
		boolean done = false;
		TreePath p;

		public ExpansionFeedbackThread(Browser browser, TreePath p, int hadRows) {
			this.browser = browser;
			this.p = p;
			this.hadRows = hadRows;
		}

		public void run() {
			int waitCt = 0;
			if (Browser.tree != null) {
				try {
					Browser.tree.setSelectionPath(p);
					new RoboRight().start();

					// The loop also ends if Browser.tree becomes null.
					while ((Browser.tree != null && hadRows == Browser.tree.getRowCount())) {
						pause();
						if (waitCt++ > 4) {
							Browser.paint.setWaitingFeedback(true);
							Browser.doDateDiff();
						}
					}
				} catch (Exception e) {
					e.printStackTrace(System.err);
				}
			}

			Browser.paint.setWaitingFeedback(false);
			Browser.tree.setCursor(Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR));
			done = true;

			Browser.doDateDiff();
		}

		private void pause() {
			try {
				sleep(1000 / 15);
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
		}
	}

	/**
	 * Sleeps for the selected node's child count divided by 4 ms, at least 250 ms: 2000 children
	 * wait 500 ms, 400 children wait 250 ms. It then sends a right-arrow press, which JTree treats
	 * as expanding the selected row. Without a Robot it calls expandPath on the Swing event thread
	 * instead.
	 */
	static class RoboRight extends Thread {
		public void run() {
			Viewport.setCheckForRedundantNavigation(true);

			Robot r = Tree.getRob();

			try {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) Browser.tree.getSelectionPath().getLastPathComponent();
				sleep(Math.max(node.getChildCount() / 4, 250));
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
			Tree.mouseLastClick = new Date().getTime();
			if (r != null)
				{ r.keyPress(KeyEvent.VK_RIGHT); r.keyRelease(KeyEvent.VK_RIGHT); }
			else { // no Robot: expand on the Swing thread instead
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						Browser.tree.expandPath(Browser.tree.getSelectionPath());
					}
				});
			}

			// Reset on both branches, after the press or the scheduled expand.
			Tree.expanding = false;
			Browser.doDateDiff();
		}
	}

	/**
	 * Clears isCollapsing, which CollapseAllThread sets, once the whole subtree is done.
	 */
	public static void collapsePathWithin(TreePath p, TreeModel data) {
		doCollapsePathWithin(p, data);
		isCollapsing = false;
	}

	/**
	 * Collapses descendants before p itself, deepest first. JTree keeps the expanded state of
	 * descendants when a parent collapses, so without this the inner branches would reopen with p.
	 */
	public static void doCollapsePathWithin(TreePath p, TreeModel data) {
		for (int i = 0; i < data.getChildCount(p.getLastPathComponent()); i++) {
			Object node = data.getChild(p.getLastPathComponent(), i);
			if (data.getChildCount(node) > 0) {
				doCollapsePathWithin(p.pathByAddingChild(node), data);
			}
		}

		// The lead selection path stays open so the user's current folder remains visible; only
		// expanded paths are collapsed.
		if (!p.equals(Browser.tree.getLeadSelectionPath())) {
			try {
				if (Browser.tree.isExpanded(p)) {
					Browser.tree.collapsePath(p);
				}
			} catch (Exception e) {
				System.out.println("collapsePathWithin failed!");
			}
		}
	}

	/**
	 * Unlike expandTree, the walk starts at the current selection rather than the root.
	 */
	public static void expandAll(boolean toLeaf) {
		cancelTraverse = false;
		traverseExpanding = true;
		new ExpandAllThread(browser, toLeaf).start();
	}

	static class ExpandAllThread extends Thread {
		Browser browser;
		boolean expandToLeaf = false;

		public ExpandAllThread(Browser browser, boolean expandToLeaf) {
			this.browser = browser;
			this.expandToLeaf = expandToLeaf;
		}

		public void run() {

			// Runs only when the selection has grandchildren, with 1000 as the depth limit instead
			// of the default 10, and with doCollapse on. TraverseFinished and IconData.purge run
			// even when no walk happens.
			if (TreeTraverse.hasGrandChildren(Browser.tree.getSelectionPath()))
				TreeTraverse.expand(browser, Browser.tree.getSelectionPath(), Browser.tree.getModel(), Browser.tree.getSelectionPath()
					.getLastPathComponent(), true, 1000, expandToLeaf);

			// we're done here, darling
			new TraverseFinished(browser).start();

			IconData.purge();
		}
	}

	/**
	 * Beeps when the lead selection is not expanded, since there is nothing to collapse.
	 */
	public static void collapseAll() {
		cancelTraverse = false;
		TreePath p = Browser.tree.getLeadSelectionPath();
		if (!Browser.tree.isExpanded(p)) {
			Toolkit.getDefaultToolkit().beep();
		} else {
			new CollapseAllThread(p).start();
		}
	}

	static class CollapseAllThread extends Thread {
		TreePath p;

		public CollapseAllThread(TreePath p) {
			this.p = p;
		}

		/**
		 * While an expansion shows waiting feedback, this sets cancelTraverse and starts a fresh
		 * CollapseAllThread after Actions.sleep(500), repeating until the feedback clears. If
		 * there is no feedback and the selection has no grandchildren, nothing is done.
		 */
		public void run() {
			if (!Graphic.getWaitingFeedback() && TreeTraverse.hasGrandChildren(Browser.tree.getSelectionPath())) {
				isCollapsing = true;
				TreeTraverse.collapsePathWithin(p, Browser.tree.getModel());
			} else if (Graphic.getWaitingFeedback()) { // again once the expansion running is cancelled
				cancelTraverse = true;
				Actions.sleep(500);
				new CollapseAllThread(p).start();
			}
		}
	}

	/**
	 * Walks the whole tree from the root; exceptions are printed rather than passed to the caller.
	 */
	public static void assignDefaultFolderIcons() {
		if (Browser.tree == null || Browser.tree.getModel().getRoot() == null)
			return;
		try {
			traverseAssign(new TreePath(Browser.tree.getModel().getRoot()), Browser.tree.getModel(),
				Browser.tree.getModel().getRoot());
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
	}

	/**
	 * A folder needs an icon when its IconData is not a favorite and its link is null, the text
	 * "null", or its icon file does not exist. Subfolders are handled first by the recursion, then
	 * the child at index pick supplies the image. For 5 children, pick is (int)(5 * random),
	 * between 0 and 4; with "Select random" off, pick is 0.
	 */
	public static void traverseAssign(TreePath p, TreeModel data, Object node) {
		boolean needsIcon = false;
		Object parentNode = ((DefaultMutableTreeNode) node).getUserObject();
		if (parentNode instanceof IconData) {
			String iconFilename = ((IconData) parentNode).getIconFilename();
			String nodeLink = ((IconData) parentNode).getLink();
			if ((nodeLink == null || nodeLink.equals("null") || !new File(iconFilename).exists()) && !((IconData) parentNode).isFavorite())
				needsIcon = true;
		}
		int pick = 0;
		if (Opts.getBooleanOption("Select random", true))
			pick = (int) (data.getChildCount(node) * Math.random());
		// Math.random() is below 1, so pick can equal the count only when there are no children;
		// pick then becomes -1 and the loop below does not run.
		if (pick == data.getChildCount(node))
			pick--;
		for (int i = 0; i < data.getChildCount(node); i++) {
			Object childNode = data.getChild(node, i);

			if (data.getChildCount(childNode) > 0) {
				TreePath cp = p.pathByAddingChild(childNode);
				traverseAssign(cp, data, childNode);
			}
			// Because the recursion above runs first, a subfolder's thumbnail may already have
			// been replaced before it is copied up here.
			if (needsIcon && i == pick) {
				assignParentFolderThumb(data, childNode, parentNode);
				needsIcon = false;
			}
		}
	}

	/**
	 * A child with more than one child passes up one of its children. Otherwise the child's own
	 * image is used.
	 */
	private static void assignParentFolderThumb(TreeModel data, Object childNode, Object parentNode) {
		if (((DefaultMutableTreeNode) childNode).getChildCount() > 1) {
			Object childObject = ((DefaultMutableTreeNode) childNode).getUserObject();
			String potentialLink = ((IconData) childObject).getLink();

			int grandchildPick = 0;
			if (Opts.getBooleanOption("Select random", true))
				grandchildPick = (int) (data.getChildCount(childNode) * Math.random());
			if (grandchildPick == data.getChildCount(childNode))
				grandchildPick--;

			boolean snagged = false;

			for (int j = 0; j < data.getChildCount(childNode) && !snagged; j++) {
				Object gchildNode = data.getChild(childNode, j);
				Object gchildObject = ((DefaultMutableTreeNode) gchildNode).getUserObject();
				if (!snagged && j == grandchildPick) {
					// A grandchild whose link equals the child folder's own link is skipped by
					// moving the pick on. With 4 grandchildren and pick 1 matching, pick becomes 2
					// and index 2 is used on the next pass. The last grandchild is taken even if
					// it matches.
					if (((IconData) gchildObject).getLink().equals(potentialLink) && j < data.getChildCount(childNode) - 1) {
						// same image as the folder's own link, so move on to the next one
						grandchildPick++;
					} else {
						assignFolderThumb(gchildNode, parentNode);
						snagged = true;
					}
				}
			}
		} else {
			assignFolderThumb(childNode, parentNode);
		}
	}

	public static void assignFolderThumb(Object childNode, Object parentNode) {
		assignFolderThumb(childNode, parentNode, false);
	}

	/**
	 * Copies link, value, soft and video flags from the child; the favorite flag is forced true or
	 * copied. The icon is then rebuilt on a separate thread.
	 */
	public static void assignFolderThumb(Object childNode, Object parentNode, boolean favorite) {
		Object childObject = ((DefaultMutableTreeNode) childNode).getUserObject();
		((IconData) parentNode).setLink(((IconData) childObject).getLink());
		((IconData) parentNode).setValue(((IconData) childObject).getValue());
		if (favorite) {
			((IconData) parentNode).setFavorite(true);
		} else {
			((IconData) parentNode).setFavorite(((IconData) childObject).isFavorite());
		}
		((IconData) parentNode).setSoft(((IconData) childObject).isSoft());
		((IconData) parentNode).setHasVideo(((IconData) childObject).hasVideo());
		new AssignFolderThumbIcon(parentNode).start();
	}

	/** Reloads the folder icon on a low-priority thread */
	private static class AssignFolderThumbIcon extends Thread {
		Object parentNode;

		public AssignFolderThumbIcon(Object parentNode) {
			this.parentNode = parentNode;
			// Minimum priority makes the icon rebuild yield to other threads.
			setPriority(Thread.MIN_PRIORITY);
		}

		public void run() {
			((IconData) parentNode).setIcon(null, true);
		}
	}

	/**
	 * Only the sign of rat matters: a positive rat picks the middle child, so 7 children give
	 * (int)3.5 = 3; otherwise the first child is used. Stamping lastAssign blocks random and
	 * stepped changes for CHANGE_DELAY ms.
	 */
	public static void assignRatioFolderThumb(float rat) {
		long now = new Date().getTime();
		DefaultMutableTreeNode tn = (DefaultMutableTreeNode) Browser.tree.getSelectionPath().getLastPathComponent();
		Object node = tn.getUserObject();
		TreeModel data = Browser.tree.getModel();
		int i = 0;
		// we'll go for the middle image first choice
		if (rat > 0f)
			i = (int) (data.getChildCount(tn) * 0.5);
		Object childNode = data.getChild(tn, i);
		assignParentFolderThumb(data, childNode, node);
		((IconData) node).setFavorite(false);
		Tree.forceValueChange();
		Browser.tree.repaint();
		lastAssign = now;
	}

	/**
	 * lastAssign is the millisecond time of the last thumbnail change, 0 before any. CHANGE_DELAY
	 * is the 150 ms window in which assignRandomFolderThumb and incFolderSelection do nothing.
	 */
	static long lastAssign = 0;
	static final int CHANGE_DELAY = 150;
	/**
	 * Last random child index per folder path, so that two picks in a row differ.
	 */
	private static HashMap<TreePath, Integer> lastRand = new HashMap<TreePath, Integer>();

	public static void assignRandomFolderThumb() {
		assignRandomFolderThumb(Browser.tree.getSelectionPath());
	}

	/**
	 * Draws until the pick differs from the last one for this path: with 3 children and last 1,
	 * only 0 or 2 are accepted. TryAgain gets the link from before the change and retries if it is
	 * still the same.
	 */
	public static void assignRandomFolderThumb(final TreePath p) {
		long now = new Date().getTime();
		if (lastAssign != 0 && now - lastAssign <= CHANGE_DELAY)
			return;
		DefaultMutableTreeNode tn = (DefaultMutableTreeNode) p.getLastPathComponent();
		final String link = ((IconData) tn.getUserObject()).getLink();
		Object node = tn.getUserObject();
		TreeModel data = Browser.tree.getModel();
		int pick = -1;

		int cc = data.getChildCount(tn);
		// With one child that child is used directly; lastAssign is not stamped and TryAgain is
		// not started.
		if (cc <= 1) {
			assignParentFolderThumb(data, data.getChild(tn, 0), node);
		} else {
			int last = -1;
			if (lastRand.get(p) != null)
				last = lastRand.get(p).intValue();
			pick = Math.min(data.getChildCount(tn) - 1, (int) (cc * Math.random()));

			while (pick == last) {
				pick = Math.min(data.getChildCount(tn) - 1, (int) (cc * Math.random()));
			}

			lastRand.put(p, pick);

			for (int i = 0; i < data.getChildCount(tn); i++) {
				Object childNode = data.getChild(tn, i);
				if (i == pick) {
					// Will not recurse through levels like assign all folder icons
					assignParentFolderThumb(data, childNode, node);
				}
			}
			((IconData) node).setFavorite(false);
			Tree.forceValueChange();
			Browser.tree.repaint();
			lastAssign = now;
			new TryAgain(link, p).start();
		}
	}

	/** Picks another random image if the selected folder's link hasn't changed */
	static class TryAgain extends Thread {
		String lastLink;
		TreePath p;

		public TryAgain(String link, TreePath p) {
			this.lastLink = link;
			this.p = p;
		}

		/**
		 * Reads the current selection, not p. If the link is unchanged, it sleeps CHANGE_DELAY +
		 * 10 = 160 ms so the 150 ms window has passed, then retries on p.
		 */
		public void run() {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) Browser.tree.getSelectionPath().getLastPathComponent();
			String link = ((IconData) node.getUserObject()).getLink();
			if (link.equals(lastLink)) {
				try {
					sleep(CHANGE_DELAY + 10);
				} catch (Exception e) {
					e.printStackTrace(System.err);
				}

				assignRandomFolderThumb(p);
			}
		}
	}

	/**
	 * Returns the index of the selected folder's child whose link, with its first "./" removed,
	 * equals Viewport.lastImgFile, or -1 when none does.
	 */
	public static int getCurrentIndex() {
		TreeModel data = Browser.tree.getModel();
		DefaultMutableTreeNode tn = (DefaultMutableTreeNode) Browser.tree.getSelectionPath().getLastPathComponent();
		Object childNode = null;
		for (int i = 0; i < data.getChildCount(tn); i++) {
			childNode = data.getChild(tn, i);
			if (((IconData) ((DefaultMutableTreeNode) childNode).getUserObject()).getLink().replaceFirst("\\.\\/", "")
				.equals(Viewport.lastImgFile)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Steps by amt and wraps once: with 5 children, index 4 plus 1 gives 0, and index 0 minus 1
	 * gives 4. When the current index is -1 because nothing matched, +1 lands on 0. AfterChange
	 * repaints 10 ms later on its own thread.
	 */
	public static void incFolderSelection(int amt) {
		long now = new Date().getTime();
		if ((lastAssign == 0 || now - lastAssign > CHANGE_DELAY) && Browser.tree != null) {
			DefaultMutableTreeNode tn = (DefaultMutableTreeNode) Browser.tree.getSelectionPath().getLastPathComponent();
			Object node = tn.getUserObject();
			TreeModel data = Browser.tree.getModel();
			int currentIndex = getCurrentIndex();
			currentIndex += amt;
			if (currentIndex >= data.getChildCount(tn)) {
				currentIndex = 0;
			} else if (currentIndex < 0) {
				currentIndex = data.getChildCount(tn) - 1;
			}
			Object childNode = data.getChild(tn, currentIndex);
			assignFolderThumb(childNode, node);
			((IconData) node).setFavorite(false);
			new AfterChange().start();
			lastAssign = now;
		}
	}

	static class AfterChange extends Thread {
		public void run() {
			try {
				sleep(10);
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
			Tree.forceValueChange();
			Browser.tree.repaint();
		}
	}

	/**
	 * Relative paths gain a "./" prefix, so "a.jpg" becomes "./a.jpg"; paths starting with "/" or
	 * "./" are kept as they are.
	 */
	public static void setPreLoadImage(String img) {
		if (!img.startsWith("/") && !img.startsWith("./"))
			img = "./" + img;
		new AfterChangePre(img).start();
	}

	/**
	 * Preload threads still waiting, changed only through the synchronized add, remove and cancel
	 * methods.
	 */
	static ArrayList<AfterChangePre> preLoaders = new ArrayList<AfterChangePre>();

	/**
	 * Registers itself, then sleeps the "Fade delay normal" option plus 10 ms (default 250, so 260
	 * ms). It then polls every 100 ms while the viewport is loading a buffer or fadeAlpha is below
	 * 1. Finally it loads the image unless load was cleared, and unregisters.
	 */
	static class AfterChangePre extends Thread {
		private String preLoadImg = "";
		/**
		 * Cleared from another thread by cancelPreLoads; the thread still finishes its wait, then
		 * skips loading.
		 */
		public boolean load = true;

		public AfterChangePre(String img) {
			preLoadImg = img;
			setPriority(Thread.MAX_PRIORITY);
		}

		public void run() {
			TreeTraverse.addPreLoad(this);
			try {
				sleep(Opts.getIntegerOption("Fade delay normal", new Integer(250)).intValue() + 10);
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
			while (Viewport.loadingBuffer || Viewport.fadeAlpha < 1f) {
				try {
					pause();
				} catch (Exception e) {
					e.printStackTrace(System.err);
				}
			}
			if (load) {
				Graphic.loadImage(preLoadImg);
			}
			TreeTraverse.removePreLoad(this);
		}

		private void pause() {
			try {
				sleep(1000 / 10);
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
		}
	}

	private static synchronized void addPreLoad(AfterChangePre pre) {
		preLoaders.add(pre);
	}

	/**
	 * Requests garbage collection once the last pending preload finishes.
	 */
	private static synchronized void removePreLoad(AfterChangePre pre) {
		preLoaders.remove(pre);
		if (preLoaders.isEmpty())
			System.gc();
	}

	/**
	 * Does not stop the threads; each one still runs to the end and just skips its load.
	 */
	public static synchronized void cancelPreLoads() {
		for (int i = 0; i < preLoaders.size(); i++) {
			AfterChangePre pre = preLoaders.get(i);
			if (pre != null)
				pre.load = false;
		}
	}

	/** Get path for ANY tree branch, not just leaves */
	public static TreePath getPathOf(TreeNode node) {
		ArrayList<TreeNode> list = new ArrayList<TreeNode>();
		while (node != null) {
			list.add(node);
			node = node.getParent();
		}
		// Nodes were collected leaf-first, so reversing puts the root first: C under B under root
		// A gives [C, B, A], then [A, B, C].
		Collections.reverse(list);
		return new TreePath(list.toArray());
	}
}
