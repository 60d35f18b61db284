/*
 * Shows the slide tree as a JTree whose model is built from an XML index file by SAX, and draws
 * its own plus/minus markers and shadowed dashed guide lines over the rows. One shared instance
 * sits in Browser.tree, and almost every static method here works on it. Setup runs in order:
 * initOurTree builds the tree or swaps its model, postInitOurTree sets root visibility and
 * expands, and addMouse attaches the listeners. Each paint refills dblExpand and singleExpand, and
 * the mouse-motion listener reads them for hand-cursor hit tests. Selection changes go to
 * low-priority threads, so only the newest pending selection reaches the viewport.
 */
package com.dortelio.cascades;

import com.dortelio.cascades.gui.DoublePoint;
import com.dortelio.cascades.gui.SlideshowPanel;
import com.dortelio.cascades.sys.XMLParser;
import com.dortelio.util.GraphicsOps;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.plaf.metal.MetalTreeUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * One instance handles its own selection, expansion and will-expand callbacks; initOurTree
 * registers it as its own selection listener.
 */
public class Tree extends JTree implements TreeSelectionListener, TreeExpansionListener, TreeWillExpandListener {
        /**
         * SAX handler from the latest parse call; its root becomes the model root.
         */
        static XMLParser handler;
	/**
	 * Lead path of the newest selection event handled by ValueChanger; getTreeLeadPath returns it.
	 */
	static TreePath leadPath;

        public Tree (TreeModel model) {
          	super (model);
          	// Put into UIManager before setUI, so that OurTreeUI, a MetalTreeUI, picks up these
          	// icons when it installs its defaults.
          	UIManager.put("Tree.expandedIcon", new ImageIcon(Icons.getMinusIcon()));
                UIManager.put("Tree.collapsedIcon", new ImageIcon(Icons.getPlusIcon()));
  	
          	setUI(new OurTreeUI());
	  
          	preinit();
        }
	
	private void preinit() {
    	  init();
	}

	// Tree settings of the options (the rest is done by Browser.reinitSoft)
	public void init() {
		// Root handles are shown exactly when the root itself is hidden, so top-level folders
		// still get expand handles.
		setShowsRootHandles(!Opts.getBooleanOption("Show root", false));
		if(Opts.getBooleanOption("Show tooltips", true))
			ToolTipManager.sharedInstance().registerComponent(this);
		else
			ToolTipManager.sharedInstance().unregisterComponent(this);
	}

  	/**
  	 * Sets the hand cursor while the pointer is over a marker recorded by the last paint, and the
  	 * default cursor otherwise.
  	 */
  	static class TreeMouseMotion extends MouseMotionAdapter {
    
 		public void mouseMoved(MouseEvent e) {
      			if(Browser.tree!=null) {
        			// Double-marker points are tested first; single-marker points are tested only
        			// if no double marker matched.
        			boolean assigned = updateCursor(dblExpand, e);
        			if(!assigned)
          				assigned = updateCursor(singleExpand, e);
        	
       				if(!assigned)
              					Browser.tree.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                
       				// Passes the pointer's y relative to the visible top of the scrolled tree by
       				// subtracting the scroll bar value.
       				ViewportMouseListener.mouseMoveNavToggleCheck(e.getY() - Browser.treeScrollPane.getVerticalScrollBar().getValue());
      			}
    		}

 		/**
 		 * The hit box is 12×12, starts 18 px left of the point and is centred on the folder row;
 		 * for point (100,40) and folderHeight 100 it spans x 82–94 and y 84–96, with edges
 		 * excluded by the strict comparisons.
 		 */
 		private boolean updateCursor(ArrayList<DoublePoint> pts, MouseEvent e) {
      			for(int i = 0; i < pts.size(); i++) {
        			DoublePoint point = pts.get(i);
        			int x = point.p.x - 18;
        			int y = point.p.y + folderHeight/2 - 6;
        			if(e.getX() > x && e.getX() < x+12 && e.getY() > y && e.getY() < y+12) {
          				Browser.tree.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
          				return true;
        			}
        		}
      			return false;
    		}	    
  	}

  	/**
  	 * Filled while super.paintComponent paints the rows, because paintComponent clears both lists
  	 * just before that call and reads them right after it.
  	 */
  	public static ArrayList<DoublePoint> dblExpand = new ArrayList<DoublePoint>();
  	public static ArrayList<DoublePoint> singleExpand = new ArrayList<DoublePoint>();
  	/**
  	 * Row height used to centre markers and hit boxes vertically on a folder row.
  	 */
  	public static int folderHeight = 100;

  	/**
  	 * Skipped entirely while Browser.refreshing is set, and the marker lists then keep their
  	 * previous contents. A double marker is drawn only on a collapsed node. A single marker shows
  	 * plus when its node is collapsed and minus when it is expanded. For point (100,40) and
  	 * folderHeight 100 the icon goes at (80,82).
  	 */
  	public void paintComponent(Graphics g) {
    		if(!Browser.refreshing) {
      			dblExpand = new ArrayList<DoublePoint>();
      			singleExpand = new ArrayList<DoublePoint>();
	
      			super.paintComponent(g);
      
      			for(int i = 0; i < dblExpand.size(); i++) {
        			int offx = -20;
        			int offy = folderHeight/2 - 8;
        			if(!Browser.tree.isExpanded(TreeTraverse.getPathOf(dblExpand.get(i).node)))
          				GraphicsOps.drawImageWithDropShadow(g, Icons.getPlusIcon(true), dblExpand.get(i).p.x+offx, dblExpand.get(i).p.y+offy, Browser.tree);
        		}
      			for(int i = 0; i < singleExpand.size(); i++) {
        			int offx = -20;
        			int offy = folderHeight/2 - 8;
			if(Browser.tree!=null)
        			if(!Browser.tree.isExpanded(TreeTraverse.getPathOf(singleExpand.get(i).node)))
          				GraphicsOps.drawImageWithDropShadow(g, Icons.getPlusIcon(), singleExpand.get(i).p.x+offx, singleExpand.get(i).p.y+offy, Browser.tree);
				else
          				GraphicsOps.drawImageWithDropShadow(g, Icons.getMinusIcon(), singleExpand.get(i).p.x+offx, singleExpand.get(i).p.y+offy, Browser.tree);
        		}
    		}
  	}

  	/**
  	 * Creates the XML index first if it is missing. On the first call it builds the tree and drops
  	 * the first key listener registered on it; on later calls it only replaces the model. With
  	 * xmlOnly true, the selection mode, selection listener and renderer are left untouched.
  	 */
  	public static void initOurTree(Browser browser, boolean xmlOnly) {
    		File xml = new File(Browser.indexFilename);
    		if(!xml.exists()){
      			Browser.initializingXML = true;
	  		Browser.makeXML();
	  	}	

    		if(Browser.tree == null) {
      			Browser.tree = new Tree(parse(browser, Browser.indexFilename, Browser.subdir));
        	
      			if(Browser.tree.getKeyListeners().length > 0) 
        			Browser.tree.removeKeyListener(Browser.tree.getKeyListeners()[0]);
      		} else
      			Browser.tree.setModel(parse(browser, Browser.indexFilename, Browser.subdir));
	
    		if(!xmlOnly) {
	    		Browser.tree.getSelectionModel().setSelectionMode(
                                           TreeSelectionModel.SINGLE_TREE_SELECTION
                                           );
 			Browser.tree.addTreeSelectionListener(Browser.tree);
      
      			DefaultTreeCellRenderer defaultRenderer = new DefaultTreeCellRenderer();
      			// The custom renderer is given the stock open, closed and leaf icons of a plain
      			// DefaultTreeCellRenderer.
      			IconAndTipRenderer renderer = new IconAndTipRenderer(defaultRenderer.getOpenIcon(), defaultRenderer.getClosedIcon(), defaultRenderer.getLeafIcon(), browser);
        	
    	        	Browser.tree.setCellRenderer(renderer); 
  	    	}
  	}

  	/**
  	 * Expects Browser.tree to be set, so it must run after initOurTree.
  	 */
  	public static void postInitOurTree(Browser b) {
    		Browser.tree.setRootVisible(Opts.getBooleanOption("Show root", false));
    		TreeTraverse.assignDefaultFolderIcons();
    		TreeTraverse.expandTree(b, false, false);
  	}

  	/**
  	 * Each call adds one more mouse listener and one more motion listener.
  	 */
  	public static void addMouse() {    	
    		Browser.tree.addMouseListener(new TreeMouse());
    		Browser.tree.addMouseMotionListener(new TreeMouseMotion());
  	}

  	class OurTreeUI extends MetalTreeUI {
    		/**
    		 * Draws the line twice: first in black at 33% opacity, shifted one pixel down and
    		 * right as a shadow, then in the border colour. The shift is undone and the composite
    		 * reset to opaque before the second draw.
    		 */
    		protected void paintHorizontalLine(Graphics g, JComponent c, int y, int left, int right) {
      			Graphics2D g2 = (Graphics2D) g;
	
      			g2.setColor(Color.BLACK);
      			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .33f));
      			g2.translate(1, 1);
      			drawDashedHorizontalLine(g2, y, left, right);
      			g2.translate(-1, -1);
	
      			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));

      			g.setColor(Borders.getCurrentBorderColor());
      			drawDashedHorizontalLine(g, y, left, right);
	
      			if(indentSize == 0) {
        			indentSize = 2*(right-left) + 2;
        			if(Browser.viewportIsRight)
          				indentSize++;
      			}
    			}

    		protected void paintVerticalLine(Graphics g, JComponent c, int x, int top, int bottom) {
      			Graphics2D g2 = (Graphics2D) g;
	
      			g2.setColor(Color.BLACK);
      			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .33f));
      			g2.translate(1, 1);
      			drawDashedVerticalLine(g2, x, top, bottom);
      			g2.translate(-1, -1);
      	
      			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));

      			g.setColor(Borders.getCurrentBorderColor());
      			drawDashedVerticalLine(g, x, top, bottom);
    		}
  	}  
	
  	/**
  	 * Stays 0 until the first horizontal guide line is painted; getOurWidth multiplies by it.
  	 */
  	static int indentSize = 0;

	/**
	 * Post-increment compared with 1, so the error text is printed only on the second failed
	 * parse.
	 */
	static int parseFailCt = 0;
  	/**
  	 * External general and parameter entities are switched off; if the factory rejects either
  	 * feature, the error is logged and parsing goes ahead. When the file is missing, the method
  	 * polls every 50 ms with no limit until the file appears.
  	 */
  	public static TreeModel parse(Browser browser, String filename, String subdir) {
      		SAXParserFactory factory = SAXParserFactory.newInstance();
      		try {
      			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      		} catch (Exception e) {
      			e.printStackTrace(System.err);
      		}
 		// A new handler is made on each call, using the subdirectory and the viewport's aspect
 		// ratio.
 		handler = new XMLParser(subdir, Viewport.getAspectRatio());
		if(!new File(filename).exists())
			Browser.makeXML();

		while(!new File(filename).exists()) {
			Actions.sleep(50);
			System.out.println("parse() sleeping...");
		}
  		try {
		    	SAXParser saxParser = factory.newSAXParser();
 	   		saxParser.parse(new File(filename), handler);		    	 		      
    		} catch (Exception e) {
      			if((parseFailCt++)==1)
				System.err.println("File Read Error: "+ e.getMessage());
			new File(filename).delete(); // delete corrupted XML file
			Browser.makeXML();
			Actions.sleep(50);
    			return parse(browser, filename, subdir);
    		}
  		return new DefaultTreeModel(handler.getRoot());
  	}
  
  	/**
  	 * Shared Robot used to synthesize clicks; it stays null when creation fails, and getRob tries
  	 * again.
  	 */
  	public static Robot robot;

  	static {
  		robot = null;
  		try {
  			robot = new Robot();
  		} catch (Exception e) {
  			e.printStackTrace( System.err );
  		}
  	}
    
  	public static Robot getRob() {
    		if(robot == null) {
      			try {
        			robot = new Robot();
      			} catch (Exception e) {
          			e.printStackTrace( System.err );
        		}
      		}
    		return robot;
  	}

  	/**
  	 * The single context popup, rebuilt each time it is shown.
  	 */
  	public static JPopupMenu treeContextPopup;
  	/**
  	 * Handed to SwingUtilities.invokeLater rather than started, so run executes on the event
  	 * dispatch thread as a plain Runnable.
  	 */
  	public static class TreeContextPopup extends Thread {
  		int x;
  		int y;
	
  		public TreeContextPopup(int x, int y, Browser b) {
  			this.x = x;
  			this.y = y;
  		}
	
  		/**
  		 * Presses and releases the left button at the current pointer position so the row under
  		 * the pointer is clicked before the menu appears. mouseLastClick is zeroed so that the
  		 * synthetic release is not taken as the second half of a double-click.
  		 */
  		public void run() {
  			TreePath p = Browser.tree.getSelectionPath();
	
  			try {
  				if (robot != null) {
  					sleep(5);
  					robot.mousePress( InputEvent.BUTTON1_MASK );
  					robot.mouseRelease( InputEvent.BUTTON1_MASK );
	
  					mouseLastClick = 0;
  					sleep(50);
  				}
  			} catch (Exception e) {
  				e.printStackTrace( System.err );
  			}

  			// The menu is shown in a later event-queue task with the click coordinates.
  			SwingUtilities.invokeLater(new TreeContextPopupShower(x, y, p));
  		}
  	}

  	static class TreeContextPopupShower extends Thread {
  		int x;
  		int y;
  		TreePath path;
	
  		public TreeContextPopupShower(int x, int y, TreePath path) {
  			this.x = x;
  			this.y = y;
  			this.path = path;
  		}
	
  		/**
  		 * Hides and empties any previous popup, then builds a fresh one whose items come from
  		 * Browser.menus. A running slideshow is stopped once the menu is up.
  		 */
  		public void run() {
			if(treeContextPopup!=null) {
	  			if(treeContextPopup.isShowing())
	  				treeContextPopup.setVisible(false);
	  			treeContextPopup.removeAll();
			}
	  		treeContextPopup = new JPopupMenu();
                        Browser.menus.updateMenuItems(treeContextPopup);
  			treeContextPopup.show(Browser.tree, x, y);
  			treeContextPopup.repaint();
	    
  			if(SlideshowPanel.slideshowRunning)
	    			SlideshowPanel.toggleSlideshow();
  		}
  	}
      
  	static class TreeMouse extends MouseAdapter {
  		public TreeMouse() {}

  		public void mouseClicked(MouseEvent e) {
  			Browser.doDateDiff();
  		}

  		/**
  		 * On press, the viewport menu is hidden and preloads are cancelled before the tree changes
  		 * its selection.
  		 */
  		public void mousePressed(MouseEvent e) {
  			Browser.viewport.hideContextMenu();
			TreeTraverse.cancelPreLoads();
  		}
	
  		/**
  		 * Does nothing without a selection. A popup trigger opens the context menu. A left release
  		 * on a leaf within 300 ms of the previous release counts as a double-click and plays the
  		 * video if one exists; releases at 1000 and 1250 ms differ by 250. The middle button
  		 * toggles the slideshow.
  		 */
  		public void mouseReleased(MouseEvent e) {
  			long now = new Date().getTime();
	
  			if(Browser.tree!=null && Browser.tree.getSelectionPath()!=null) {
  				DefaultMutableTreeNode node = (DefaultMutableTreeNode) Browser.tree.getSelectionPath().getLastPathComponent();
	
	  			if (e.isPopupTrigger())
  					SwingUtilities.invokeLater(new TreeContextPopup(e.getX(), e.getY(), Viewport.browser));
	  			else
	  				if(node.isLeaf() && e.getButton() == MouseEvent.BUTTON1 && now - mouseLastClick < 300)
	    					if(Video.videoFileExists(node))
	      						Browser.video.playVideo();
		
  				if(e.getButton() == MouseEvent.BUTTON2)
  					SlideshowPanel.toggleSlideshow();
	
  				// Stamped on every release that has a selection, so the next release measures from
  				// it.
  				mouseLastClick = new Date().getTime();
  			}
  		}
  	}
  
  	/**
  	 * Also stamped by the + and - keys and zeroed by the synthetic context click;
  	 * mouseRecentlyClicked treats the 740 ms after it as recent.
  	 */
  	public static long mouseLastClick = 0;
  	public static boolean mouseRecentlyClicked() {
  		if(new Date().getTime() - mouseLastClick < 740)
	  		return true;
		else
			return false;
  	}
  
  	/**
  	 * Reselects the topmost selected row as a single path.
  	 */
  	public void selectCurrentNode() {
  		TreePath newPath = Browser.tree.getPathForRow(
                                                     Browser.tree.getMinSelectionRow() );
  		Browser.tree.setSelectionPath(newPath);
  	}

  	/**
  	 * Moves the selection by inc rows and wraps at both ends: with 10 rows, row 9 plus 1 gives 0
  	 * and row 0 minus 1 gives 9. The scroll is queued on the event thread because this runs on its
  	 * own thread.
  	 */
  	class SelectRelativeTreeNode extends Thread {
  		int inc;
	
  		public SelectRelativeTreeNode(int inc) {
  			this.inc = inc;
  		}

  		public void run() {
			if(Browser.tree!=null) {
		 		try {	
		  			TreePath newPath;
		  			int newRow = Browser.tree.getMinSelectionRow() + inc; 
  		
		  			if( newRow < 0 ) 
			    			newRow = Browser.tree.getRowCount() - 1;
		  			else if( newRow >= Browser.tree.getRowCount() )
			    			newRow = 0;
  				
		  			newPath = Browser.tree.getPathForRow(newRow);
		  			if (Browser.tree != null && newPath != null)
                                                 Browser.tree.setSelectionPath(newPath);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
					 	Browser.tree.scrollPathToVisible(Browser.tree.getSelectionPath());
					}
				});
				} catch (Exception e) {
						e.printStackTrace(System.err);
				}
			}
		}
  	}
  
  	public void selectPreviousTreeNode() {
  		new SelectRelativeTreeNode(-1).start();
  	}

  	public void selectNextTreeNode() {
  		new SelectRelativeTreeNode(1).start();
  	}

  	/**
  	 * Called once a move has left the selection unchanged: from row 0 it steps back and wraps to
  	 * the last row, and from anywhere else it steps forward and wraps to row 0.
  	 */
  	public void handleBoundaryCondition() {
  		if(Browser.tree.getMinSelectionRow() == 0) 
  			new SelectRelativeTreeNode(-1).start(); // wrap to last slide
  		else
  			new SelectRelativeTreeNode(1).start();  // wrap to first slide
  	}

  	public void checkBoundaries() {
		new CheckForBoundaryConditionThread().start();
	}

	/**
	 * The field initializer records the row on the calling thread when the object is built. After
	 * 174 ms, an unchanged row means the move stopped at an end, so the selection is wrapped.
	 */
	class CheckForBoundaryConditionThread extends Thread {
		int wasRow = Browser.tree.getMinSelectionRow();
		public CheckForBoundaryConditionThread() {}
		public void run() {
			try {
				sleep(174);
				int nowRow = Browser.tree.getMinSelectionRow();
				if(nowRow == wasRow)
					Browser.tree.handleBoundaryCondition();
			} catch(Exception e) {
				e.printStackTrace(System.err);
			}
		}
	}

  	/**
  	 * Starts from row 0, which is the root only while the root is visible. setRoot(null) then
  	 * clears the whole model either way.
  	 */
  	public static void emptyTree() {
  		if(Browser.tree!=null)
  			emptyTree( Browser.tree.getPathForRow(0),  (DefaultTreeModel) Browser.getTree().getModel());
  	}  
  	private static void emptyTree(TreePath p, DefaultTreeModel model) {
  		MutableTreeNode rootNode = (MutableTreeNode) p.getLastPathComponent();   
  		int cc = model.getChildCount(rootNode);
	
  		for(int i = 0; i < cc; i++) {
  			// Always takes index 0: the count is fixed before the loop, and each removal shifts
  			// the remaining children down.
  			MutableTreeNode childNode = (MutableTreeNode) model.getChild(rootNode, 0);
	  		try {
  				model.removeNodeFromParent(childNode);
  			} catch (Exception e) {
  				e.printStackTrace(System.err);
  			}   
  		} 
  		model.setRoot(null);
  	}

  	/**
  	 * Returns false whenever "Show root" is off, whatever the node.
  	 */
  	public static boolean isRootNode(DefaultMutableTreeNode node) {
  		if(!Opts.getBooleanOption("Show root", false))
  			return false;
	
  		return node.isRoot();
  	}
  	public static boolean isLeafSelected() {
  		if(Browser.tree != null) {
  			if(Browser.tree.getSelectionPath() != null)
  				if(Browser.tree.getSelectionPath().getLastPathComponent() != null)
  					return (((DefaultMutableTreeNode) Browser.tree.getSelectionPath().getLastPathComponent()).isLeaf());
  		}
	
  		return false;
  	}
 
  	/**
  	 * Row 0 is the root only when the root is shown, hence the option check.
  	 */
  	public static boolean isRootSelected() {
  		if(Browser.tree!=null)
  			if(Browser.tree.getSelectionRows()!=null)
  				if(Browser.tree.getSelectionRows()[0] == 0) 
  					if(Opts.getBooleanOption("Show root", false)) 
  						return true;
	
  		return false;
  	}

  	/**
  	 * Skipped while the options dialog is showing, so focus is not pulled away from it.
  	 */
  	public static void requestTreeFocus() {
    		if(!Browser.optionsShowing)
      			if(Browser.tree != null)
        			Browser.tree.requestFocusInWindow();
  	}

  	/**
  	 * With a base font height of 14, adj is 7, or 17 when names are shown, and vpad is 3. A
  	 * thumbnail height of 99 at ratio 100 then gives 99+17+3 plus the renderer padding. The height
  	 * is set only when the look and feel is not named "Metal".
  	 */
  	public static void updateTreeRowHeight() {
    		int adj = Actions.getBaseFontHeight()/2;
    		if(Opts.getBooleanOption("Show folder names", false) || Opts.getBooleanOption("Show file names", false))
      			adj = Actions.getBaseFontHeight() + 3;	
    		int vpad = (int)(Actions.getBaseFontHeight()/4.0);
	
		if( !UIManager.getLookAndFeel().getName().equals("Metal") )
    			Browser.tree.setRowHeight( (int)(Opts.getIntegerOption("Thumbnail height", 99) *
                                             (Opts.getIntegerOption("Thumbnail ratio", 100) / 100f)) +
						adj + vpad + IconAndTipRenderer.getVerticalPadding());
  	}
  
  	/**
  	 * Rows not yet visited in the current random round; lastRowCount is the row count when the
  	 * list was built.
  	 */
  	ArrayList<Integer> randomRows = null;
  	int lastRowCount = 0;
  	
        /**
         * Keeps only rows whose IconData link is not the literal string "null".
         */
        public void initRandom() {   
    		System.out.println("Init random: "+Browser.tree.getRowCount());
    		randomRows = new ArrayList<Integer>();
    		for( int i = 0; i < Browser.tree.getRowCount(); i++ )
      			if( ! (((IconData)((DefaultMutableTreeNode) Browser.tree.getPathForRow(i).getLastPathComponent()).
                                 getUserObject())).getLink().equals("null") ) 
        			randomRows.add(i);
	
    		lastRowCount = Browser.tree.getRowCount();
  	}      

  	public void selectRandomTreeNode() {
    	new SelectRandomTreeNode().start();
  	}  
	
  	/**
  	 * Rebuilds the list when it is missing, has fewer than 2 entries, has more than rowCount-1
  	 * entries, or the row count has changed. round(random*size) can equal size: with size 5, 0.95
  	 * gives 5, which is clamped to 4. Up to 100 redraws avoid picking the row already selected.
  	 * The picked entry is removed, so rows do not repeat until the next rebuild, and any exception
  	 * only prints a message.
  	 */
  	class SelectRandomTreeNode extends Thread {
    
		public void run() {
			if(Browser.tree != null ) {
				if( randomRows == null || randomRows.size() < 2 || randomRows.size() > Browser.tree.getRowCount()-1
			  		||  Browser.tree.getRowCount() != lastRowCount) 
					initRandom();
			
				TreePath lastPath = Browser.tree.getSelectionPath();
			
				try {
			  		double rowToSelect = Math.random();
			  		TreePath newPath;
			  		int newRow = (int) Math.round(rowToSelect * randomRows.size() );
			
			  		int safetyCtr = 0;
			  		while( randomRows.get(Math.min(newRow, randomRows.size()-1)) == Browser.tree.getSelectionRows()[0] && safetyCtr < 100) {
			    			rowToSelect = Math.random();
			    			newRow = (int) Math.round(rowToSelect * randomRows.size() );
					        safetyCtr++;
					}
			
			  		if( newRow >= randomRows.size()) 
							newRow = randomRows.size()-1;
			
			  		newPath = Browser.tree.getPathForRow( randomRows.get(newRow) );
			  		Browser.tree.setSelectionPath(newPath);
			  		Browser.tree.scrollPathToVisible(newPath);			  		
		
			  		randomRows.remove(newRow);

					// The previous selection is passed on so its folder thumbnail can change after
					// the move.
					new ChangeLastPath(lastPath).start();
				} catch (Exception e) {
					System.err.println("selectRandomTreeNode failed");
				}
			    }
	  	}
	}

	/**
	 * Waits 500 ms and then, if the previous path has children, gives that folder a random
	 * thumbnail.
	 */
	class ChangeLastPath extends Thread {
	    	TreePath lastPath;
	    
	    	public ChangeLastPath(TreePath p) {
	    		lastPath = p;
	    	}
	    	public void run() {
	    		try {
	    			sleep(500);
	    		} catch (Exception e) {
	      			e.printStackTrace(System.err);
	    		}
		
	    		if(TreeTraverse.hasChildren(lastPath))
	      			TreeTraverse.assignRandomFolderThumb(lastPath);
	
	  	}
  	}
    
  
  	/**
  	 * Depth is recounted and the tree repainted at once on the event thread, while the viewport
  	 * update waits in a background thread.
  	 */
  	public void valueChanged(TreeSelectionEvent tse) {
    	  	if(valueHasChanged != null)
      			valueHasChanged.canceled = true; // most recent always supersedes old

    	  	valueHasChanged = new ValueHasChanged(tse);
  		valueHasChanged.start();  		
		updateDepth();
  		Browser.tree.repaint();
  	}

  	/**
  	 * valueChanger is non-null while an update is running; valueHasChanged is the newest waiting
  	 * request.
  	 */
  	static ValueChanger valueChanger;
  	static ValueHasChanged valueHasChanged;	
    
  	/**
  	 * Polls every 42 ms until the running ValueChanger clears itself, then starts one for its own
  	 * event unless a newer selection has cancelled it. With three quick selections during one
  	 * update, the first two waiters are cancelled and only the third runs.
  	 */
  	class ValueHasChanged extends Thread {
    		TreeSelectionEvent tse;
    		public boolean canceled = false;

    		public ValueHasChanged(TreeSelectionEvent tse) {
      			this.tse = tse;
				setPriority(Thread.MIN_PRIORITY);
    			}

    		public void run() {
      			while(!canceled && valueChanger != null)
        			pause();
	
      			if(!canceled) {
        			valueChanger = new ValueChanger(tse);
        			valueChanger.start();
      			}
    		}
                
    		private void pause() {
      			try {
        			sleep(42);
      			} catch (Exception e) {
          			e.printStackTrace(System.err);
        		}
    		}
  	}

  	class ValueChanger extends Thread {
    		TreeSelectionEvent tse;
    
    		public ValueChanger(TreeSelectionEvent tse) {
      			this.tse = tse;
				setPriority(Thread.MIN_PRIORITY);
		    }
        	
    	/**
    	 * Clearing valueChanger at the end is what lets the next waiting ValueHasChanged proceed.
    	 */
    	public void run() {			
	      		leadPath = tse.getNewLeadSelectionPath();			
			valueChange(leadPath);
			valueChanger = null;
    		}
  	}


	/**
	 * Runs the update on the caller's thread for the current selection, without the waiting
	 * threads.
	 */
	public static void forceValueChange() {
		valueChange(Browser.tree.getSelectionPath());
	}

	/**
	 * Loads the node's linked image into the viewport. It then reads the selection again, because
	 * the passed path may already be stale. The in-folder buttons are enabled only when the
	 * selected node has children and is not the shown root. Any exception is logged.
	 */
	private static void valueChange(TreePath leadPath) {
    		try {
      			if(leadPath != null) 
        			if(leadPath.getLastPathComponent() != null) {
	        			String link = ((IconData) ((DefaultMutableTreeNode)
                                           leadPath.getLastPathComponent()).getUserObject()).getLink();
	        			if(link != null)
	          				Browser.viewport.setImage(link);
        			}
	
      			if(Browser.tree != null)
        			leadPath = Browser.tree.getSelectionPath();
      	
      			if(TreeTraverse.hasChildren(leadPath) && ! isRootSelected()) {
        			Browser.previousInFolderButton.setEnabled(true);
        			Browser.nextInFolderButton.setEnabled(true);
      			} else {
        			Browser.previousInFolderButton.setEnabled(false);
        			Browser.nextInFolderButton.setEnabled(false);
      			}
               
            		Browser.lastSelectionEvent = new Date();
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
	}

  	public TreePath getTreeLeadPath() {
    		return leadPath; 
  	}

  	public void treeExpanded(TreeExpansionEvent e) {
    		Viewport.browser.updateDividerSize("treeExpanded");
  	}  
  
  	public void treeCollapsed(TreeExpansionEvent e)  {
    		Viewport.browser.updateDividerSize("treeCollapsed");
  	}  
  
  	/**
  	 * Keeps the waiting feedback on while a traversal runs, checking TreeTraverse.traverseDepth
  	 * every 66 ms; it then turns the feedback off and restores the default cursor. The loop body
  	 * runs at least once.
  	 */
  	TraverseFeedbackThread traverseFeedbackThread = null;
	class TraverseFeedbackThread extends Thread {
		boolean done = false;
	
		public void run() {
			while(!done) { // waiting for the traversal to end
				Browser.paint.setWaitingFeedback(true);
				Browser.doDateDiff();
				
				pause();
			
	      			if(TreeTraverse.traverseDepth == 0) {
					done = true;
				}
			}
			Browser.paint.setWaitingFeedback(false);
    			Browser.tree.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	
		private void pause() {
			try {
				sleep(66);
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
		}
	}

	/**
	 * isExpanding marks an expansion that was vetoed and handed to ExpansionFeedbackThread and is
	 * still pending.
	 */
	public static boolean isExpanding = false;
	static boolean expanding = false;
	/**
	 * Ignored while TreeTraverse is collapsing. At traverse depth 0, an existing feedback thread
	 * is stopped; otherwise the first request is vetoed, with waiting feedback and a thumbnail
	 * flush, and passed to ExpansionFeedbackThread with the current row count. The next request,
	 * with isExpanding set, is allowed and clears both flags. At a nonzero depth a
	 * TraverseFeedbackThread is started. Only requests that are not vetoed reach the width update.
	 */
	public void treeWillExpand(TreeExpansionEvent e) throws ExpandVetoException {
		expanding = true;
    		if(! TreeTraverse.isCollapsing) {
      			if(TreeTraverse.traverseDepth == 0) {
        			if(traverseFeedbackThread != null) {
          				traverseFeedbackThread.done = true;
          				traverseFeedbackThread = null;
				} else {
					if(!isExpanding) {
	    					isExpanding = true;
		        			Browser.paint.setWaitingFeedback(true);
        					Browser.tree.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			        		Browser.doDateDiff();
						ThumbnailMaker.flush();
						
        					new TreeTraverse.ExpansionFeedbackThread(Viewport.browser, e.getPath(),
		                                                 Browser.tree.getRowCount()).start();
			        		throw new ExpandVetoException(e);
					} else {
						isExpanding = false;
						expanding = false;
		        		}
	      			}
			} else {
		        	traverseFeedbackThread = new TraverseFeedbackThread();
		        	traverseFeedbackThread.setPriority(Thread.MIN_PRIORITY);
		        	traverseFeedbackThread.start();
      			}
    		}
 		new UpdateOurTreeWidth().start();
  	}  

  	/**
  	 * Time of the last vetoed root collapse, or -1 before any.
  	 */
  	long lastRootCollapse = -1;
  	/**
  	 * Collapsing the shown root, or any collapse while waiting feedback is on, is vetoed; two such
  	 * attempts within 500 ms (say at 1000 and 1300) collapse everything instead. Other collapses
  	 * update the divider unless a traversal is collapsing or auto-collapse is on.
  	 */
  	public void treeWillCollapse(TreeExpansionEvent e) throws ExpandVetoException {
		Viewport.browser.lastMenuDivXDiff = 0;
    		if ( ((Opts.getBooleanOption("Show root", false) 
           		&&  e.getPath().equals(Browser.tree.getPathForRow(0)))) ||
           			Graphic.getWaitingFeedback() ) {
      			Viewport.browser.updateDividerSize("Tree.treeWillCollapse()");

      			long now = new Date().getTime(); 
	      			if(now - lastRootCollapse < 500)
        				TreeTraverse.collapseAll();
				
			lastRootCollapse = new Date().getTime();
			throw new ExpandVetoException(e);
    		}

    		if(! TreeTraverse.isCollapsing && ! Opts.getBooleanOption("Auto-collapse slides menu", false))
      			Viewport.browser.updateDividerSize("Tree.treeWillCollapse()");
		
		new UpdateOurTreeWidth().start();
   	}

  /**
   * The 50 ms wait lets the expansion state change first, since the will-expand and will-collapse
   * events fire before the change.
   */
  class UpdateOurTreeWidth extends Thread {
  	public void run() {
  		try{ 
	  		sleep(50);
  		} catch(Exception e) {
  			e.printStackTrace(System.err);
  		}
		Tree.updateDepth();
  	}
  }

  static int depthCt = 0;
  static int maxDepth = 0;
  
  public static int getDepth() {
	return maxDepth;
  }

  /**
   * Synchronized because it is called from the event thread and from UpdateOurTreeWidth threads,
   * and both touch the shared counters.
   */
  public static synchronized void updateDepth() {
  	maxDepth = 0;
  	depthCt = 0;
  	if(Browser.tree!=null)
  	  if(Browser.tree.getModel()!=null)
  	    if(Browser.tree.getModel().getRoot()!=null) {
  	      getDepth(new TreePath(Browser.tree.getModel().getRoot()), 
                       Browser.tree.getModel(), Browser.tree.getModel().getRoot());
  	    }	
  }

  /**
   * Counts one level per node entered and descends only into children that have children and are
   * expanded. An expanded folder A under the root, holding an expanded folder B with a leaf, gives
   * root 1, A 2, B 3, so maxDepth is 3. The root is always counted, and leaves add no level.
   */
  private static synchronized void getDepth(TreePath p, TreeModel data, Object node) {
    	depthCt++;
      	Object childNode;

      	for (int i = 0; i < data.getChildCount(node); i++) {
		childNode = data.getChild(node, i);
        	if(data.getChildCount(childNode) > 0) {
	  		TreePath cp = p.pathByAddingChild(childNode);
          		if(Browser.tree.isExpanded(cp))      
            			getDepth(cp, data, childNode);
      		}
    	}

    	if( depthCt > maxDepth ) {
		maxDepth = depthCt;
    	}
	
    	depthCt--;
  }

 	/**
 	 * Thumbnail width plus one indent per open level plus one more. With height 100, ratio 100,
 	 * indent 22 and depth 3, the result is 100*BASE_RATIO + 66 + 22.
 	 */
 	public int getOurWidth() {          
    		float trat = Opts.getIntegerOption("Thumbnail ratio", 100)/100f;
    		int h = (int) ( Opts.getIntegerOption("Thumbnail height", 100) * trat);
    		int w = (int) ( h * IconData.BASE_RATIO );
	
    		return w + indentSize * getDepth() + indentSize;
  	}

  	/**
  	 * Keeps the custom UI when the look and feel is reapplied, rather than the default tree UI.
  	 */
  	public void updateUI () {
    		setUI(new OurTreeUI());
  	}  

	long lastKeyPress = 0;
	int lastKeyCode = 0;
	static int keyCount = 0;
  	/**
  	 * An event is handled when keyCount is below 4, a leaf is selected, the key differs from the
  	 * last one, this is the first press, or more than 250 ms have passed; otherwise it is dropped.
  	 * keyCount rises for the duration of each handled event and falls at its end. Key presses also
  	 * cancel preloads.
  	 */
  	public void processKeyEvent (KeyEvent e) {          
	    	boolean doSuper;
	    	long now = new Date().getTime();

			if(e.getID() == KeyEvent.KEY_PRESSED ) {
		      		TreeTraverse.cancelPreLoads();
			}

			if(keyCount < 4 || isLeafSelected() || e.getKeyCode() != lastKeyCode || 
	    						lastKeyPress==0 || now - lastKeyPress > 250) {
				lastKeyPress = now;
				lastKeyCode = e.getKeyCode();
	 
	 			keyCount++;
	 			doSuper = false;
     
        
     			// Stamping the click time makes mouseRecentlyClicked true for 740 ms, which blocks
     			// the left/right folder-step branch below.
     			if(e.getKeyCode()==KeyEvent.VK_ADD || e.getKeyCode()==KeyEvent.VK_SUBTRACT)
			mouseLastClick = new Date().getTime();
	    		// Minus falls through to JTree when there is no parent, when the selected folder
	    		// is expanded, or when the parent is the root; otherwise it collapses the parent
	    		// folder itself.
	    		if( e.getKeyCode() == KeyEvent.VK_SUBTRACT && e.getID()==KeyEvent.KEY_PRESSED ) {
	      			TreePath parentPath = Browser.tree.getSelectionPath() == null ? null : Browser.tree.getSelectionPath().getParentPath();
		      		if(parentPath == null || ((!isLeafSelected() && Browser.tree.isExpanded(Browser.tree.getSelectionPath()))
		      				|| ((DefaultMutableTreeNode)parentPath.getLastPathComponent()).isRoot()))
											doSuper = true;
						else
					  		collapseParent();  
			}
			else if( e.getKeyCode() == KeyEvent.VK_RIGHT && isLeafSelected() && e.getID()==KeyEvent.KEY_PRESSED)        
				Actions.userRequestedNext(false);
			else if( e.getKeyCode() == KeyEvent.VK_LEFT  && isLeafSelected() && e.getID()==KeyEvent.KEY_PRESSED)        
				Actions.userRequestedPrevious(false);  
			else if(e.getKeyCode()  == KeyEvent.VK_NUMPAD6 && !isLeafSelected()    && e.getID()==KeyEvent.KEY_PRESSED)
				doSuper = incFolderSel(1);
			else if(e.getKeyCode()  == KeyEvent.VK_NUMPAD4 && !isLeafSelected()    && e.getID()==KeyEvent.KEY_PRESSED)
				doSuper = incFolderSel(-1);
			else if(e.getKeyCode()  == KeyEvent.VK_NUMPAD0 && e.getID()==KeyEvent.KEY_RELEASED)
				Browser.viewport.toggleNoResize();
			else if(! mouseRecentlyClicked() && !isLeafSelected() && 
						(e.getKeyCode() == KeyEvent.VK_RIGHT || e.getKeyCode() == KeyEvent.VK_LEFT)) { 
	      			doSuper = false;
				if(e.getKeyCode() == KeyEvent.VK_RIGHT && e.getID()==KeyEvent.KEY_PRESSED)
					doSuper = incFolderSel(1);
				else if(e.getKeyCode() == KeyEvent.VK_LEFT && e.getID()==KeyEvent.KEY_PRESSED)
					doSuper = incFolderSel(-1);		
	        } else { 
				doSuper = true;
			}
    
    			if(doSuper)
      				super.processKeyEvent(e);
			
			keyCount--;
    		}
  	}

  	/**
  	 * Always returns false, so keys routed here never reach JTree. On an expanded folder, -1
  	 * collapses it and +1 asks for the next picture. On a collapsed folder, the folder selection
  	 * moves by n, and lastPicAdvance is set to -1 or 2 for the advance feedback.
  	 */
  	public static boolean incFolderSel(int n) {
  		boolean doSuper = false;

  		if(Browser.tree.isExpanded(Browser.tree.getSelectionPath())) {
  			if( n == -1 )
  				Browser.tree.collapsePath( Browser.tree.getSelectionPath() ); 
  			else
  				Actions.userRequestedNext(false);
  	 	} else {
  			TreeTraverse.incFolderSelection(n);
  			if(n<0)
  				BrowserKeyListener.lastPicAdvance = -1;
  			else
  				BrowserKeyListener.lastPicAdvance = 2;
  			Actions.updatePicAdvanceFeedback();
  		}
  	  	return doSuper;
  	}

	/**
	 * Requires a selection. Deletes the node's icon file if present, clears its icon with
	 * setIcon(null, true) and repaints.
	 */
	public static void refreshCurrentSel() {
		DefaultMutableTreeNode tn = (DefaultMutableTreeNode) Browser.tree.getSelectionPath().getLastPathComponent();
		Object node = tn.getUserObject();	
		String fname = ((IconData)node).getIconFilename();
		File f = new File(fname);
		if(f.exists())
			f.delete();
					 
		((IconData)node).setIcon(null, true);
		Browser.tree.repaint();
	}

  	/**
  	 * Static so that the queued Runnable reads the path collapsed last.
  	 */
  	static TreePath collapsePath = null;
        /**
         * Does nothing when the parent is the root. Otherwise the parent is collapsed and the
         * scroll to it is queued on the event thread, so it runs after the current event has been
         * handled.
         */
        public static void collapseParent() {
          	DefaultMutableTreeNode node = (DefaultMutableTreeNode) Browser.tree.getSelectionPath().getLastPathComponent();
          	DefaultMutableTreeNode parent = (DefaultMutableTreeNode) node.getParent();

          	if( ! parent.isRoot() ) {
        	collapsePath = new TreePath(parent.getPath());
        	Browser.tree.collapsePath( collapsePath ); 
        	Runnable updateTree = new Runnable() {
                	public void run() {
 	                	Browser.tree.scrollPathToVisible( collapsePath );  
                  		}
                	};
          	SwingUtilities.invokeLater(updateTree);
        	}
       	}  

}
