/*
 * Builds the Swing menus: a context menu whose items depend on the node selected in Browser.tree,
 * the View and Help submenus, and the navigation-bar popup. updateMenuItems clears the given menu
 * and refills it by testing the selected node (video, IconData favorite or soft-deleted state,
 * children, grandchildren, root) and the Browser.isRatio flag. Each item's action calls into
 * Browser, Actions, TreeTraverse, Video or Export. Several actions read static fields
 * (exploreSubDir, openDir) that are written when their item is built, so the latest build decides
 * the target. Check-box options live in Opts.opts.booleans; UpdateMenuCheckBoxAction writes them,
 * saves on a separate thread and then syncs every check box registered under the same option name.
 */
package com.dortelio.cascades;

import com.dortelio.cascades.dialogs.TipsOfTheDay;
import com.dortelio.cascades.gui.ThumbnailsSizeMenuItem;
import com.dortelio.cascades.util.CharMap;
import com.dortelio.cascades.util.KeyAccelMenuItem;
import com.dortelio.util.Dialogs;
import com.dortelio.util.Lang;
import com.dortelio.util.Strings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

public class Menus {
	/**
	 * Owning browser, used for instance calls such as reinitSoft and showOptions, and for the
	 * favorite tag icons.
	 */
	Browser browser;
	/**
	 * Slider item from the most recent getThumbnailsSizeSliderMenu call; each call replaces it.
	 */
	ThumbnailsSizeMenuItem thumbnailsSizeSlider;
	/**
	 * Static, so each getAutoHideMenu call overwrites these two and only the newest menu's items
	 * are held here.
	 */
	public static JCheckBoxMenuItem navPopupAutoHideNavItem;
	public static JCheckBoxMenuItem navPopupAutoHideMenuItem;
	/**
	 * Option name mapped to every check box built for it by getCheckBoxMenuItem, so toggling one
	 * box can set the other copies, such as those in the context menu and the nav bar popup, to
	 * the same state.
	 */
	HashMap<String,ArrayList<JCheckBoxMenuItem>> checkBoxMenuItems = new HashMap<String,ArrayList<JCheckBoxMenuItem>>();

	public Menus(Browser bw) {
		this.browser=bw;
	}

	/**  Build the menu items for the current tree selection.
	 * @param menu Menu component in which to place the items.
	 */
	public synchronized void updateMenuItems(JComponent menu) {
		// Waits for the frame before touching menus, then closes the File menu popup if it is open
		// so it is not left showing while items are rebuilt.
		Browser.waitForFrame();
		if (Browser.fileMenu.getPopupMenu().isShowing()) {Browser.fileMenu.getPopupMenu().setVisible(false);}

		// Clears first, so when nothing is selected the early return below leaves an empty menu.
		menu.removeAll();

		if (Browser.tree==null || Browser.tree.getSelectionPath()==null) {return;}

		Object node=Browser.tree.getSelectionPath().getLastPathComponent();
		// isVideo also decides later which editor item, if any, is shown and whether Export file
		// is offered.
		boolean isVideo = Video.videoFileExists((DefaultMutableTreeNode)node);

		if (isVideo) {
			String s=Lang.get("Play video")+" \""+Video.getVideoFileNameForDisplay((DefaultMutableTreeNode)node)+"\"";

			menu.add(new KeyAccelMenuItem(new AbstractAction(s) {
				public void actionPerformed(ActionEvent e) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							Browser.video.playVideo();
						}
					});
				}
			},KeyStroke.getKeyStroke(KeyEvent.VK_F9,0),Icons.getIcon("res/Video.png")));
			// Thumbnail assignment is only offered on a leaf video node.
			if (((DefaultMutableTreeNode) node).isLeaf()) {
				menu.add(new KeyAccelMenuItem(new AbstractAction(Lang.get("Assign video thumbnail")) {
					public void actionPerformed(ActionEvent e) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								Video.assignThumbnail();
							}
						});
					}
				},KeyStroke.getKeyStroke(KeyEvent.VK_T,KeyEvent.CTRL_MASK)));
			}
		}

		// Select random folder icon from folder items
		if (TreeTraverse.hasChildren(Browser.tree.getSelectionPath())) {
			menu.add(new KeyAccelMenuItem(new AbstractAction(Lang.get("Select random in folder")) {
				public void actionPerformed(ActionEvent e) {
					// When ProxyWindow.areWR() is false and isXP() is true, an IPanel is created
					// in place of the action; otherwise a random thumb is assigned unless shift is
					// held, in which case nothing happens.
					if(!ProxyWindow.areWR()&&ProxyWindow.isXP()) {new ProxyWindow.IPanel();}
					else if (!BrowserKeyListener.shiftIsDown) {
						TreeTraverse.assignRandomFolderThumb();
					}
				}
			}, KeyStroke.getKeyStroke(KeyEvent.VK_DECIMAL,0),new ImageIcon(Icons.getRandomIcon(false,false,false))));
		}

		if (Browser.tree!=null && Browser.tree.getSelectionPath()!=null) {
			// Linked folder (favorites) operations:
			// Caption and Link (i.e. favorites) operations only apply to IconData objects
			if(((DefaultMutableTreeNode)node).getUserObject() instanceof IconData) {

				// Set as parent folder icon
				if (!((DefaultMutableTreeNode)node).isLeaf() && !((IconData)((DefaultMutableTreeNode)node).getUserObject()).isFavorite()){
					// Offered for a non-leaf node that is not yet a favorite;
					// setDirectoryLink(false) tags it, and updateMenusLater(100) asks for the
					// menus to be rebuilt so the un-tag item can replace this one.
					menu.add(new KeyAccelMenuItem(new AbstractAction(Lang.get("Tag pic as folder favorite")) {
						public void actionPerformed(ActionEvent e) {
							Browser.actions.setDirectoryLink(false);
							Viewport.browser.updateMenusLater(100);
						}
					},KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.CTRL_MASK),browser.tagFavoriteIcon));
				}

				// Set as favorite parent folder icon
				if (!Tree.isRootNode((DefaultMutableTreeNode)node)) {
					DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode)((DefaultMutableTreeNode)node).getParent();

					// The parent item is shown unless the parent is the tree root and the "Show
					// root" option is off, which is its default.
					if (parentNode!=null && (!parentNode.isRoot() || Opts.getBooleanOption("Show root",false))) {
						String label = "Tag pic as parent folder favorite";
						Icon tagIcon = Icons.getIcon("res/TagParentFavorite.png");

						KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,KeyEvent.SHIFT_MASK);
						
						// For a leaf the same setDirectoryLink(true) action is labelled as a plain
						// folder favorite with Ctrl+Enter; a non-leaf keeps the parent label with
						// Shift+Enter, so a non-leaf non-favorite node gets both a Ctrl+Enter and
						// a Shift+Enter item.
						if (((DefaultMutableTreeNode)node).isLeaf()) {
							label = "Tag pic as folder favorite";
							tagIcon = browser.tagFavoriteIcon;
							ks = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.CTRL_MASK);
						}

						String s=Lang.get(label);
	
						menu.add(new KeyAccelMenuItem(new AbstractAction(s) {
							public void actionPerformed(ActionEvent e) {
								Browser.actions.setDirectoryLink(true);
								Viewport.browser.updateMenusLater(100);
							}
						},ks,tagIcon));
					}
				}

				// Remove as favorite
				if (((IconData)((DefaultMutableTreeNode)node).getUserObject()).isFavorite()) {
					// Shares Ctrl+Enter with the tag items; for a non-leaf only one of the two is
					// added, since tagging there requires isFavorite() to be false.
					menu.add(new KeyAccelMenuItem(new AbstractAction(Lang.get("Un-tag this folder favorite")) {
						public void actionPerformed(ActionEvent e) {
							Browser.actions.unLink();
							Viewport.browser.updateMenusLater(100);
						}
					},KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.CTRL_MASK),browser.unTagFavoriteIcon));
				}
				
				// Add Caption
				menu.add(new KeyAccelMenuItem(new AbstractAction(Lang.get("Caption...")) {
					public void actionPerformed(ActionEvent e) {
						Actions.annotatePic();
					}
				},KeyStroke.getKeyStroke(KeyEvent.VK_C,KeyEvent.ALT_MASK),Icons.getIcon("res/Annotate.png")));
	
				// Un-soft delete a soft deleted item; soft delete only nodes without children.
				if (((IconData)((DefaultMutableTreeNode)node).getUserObject()).isSoft()) {
					// not perm deleted yet, must be SoftDeleted
					menu.add(new KeyAccelMenuItem(new AbstractAction(Lang.get("Un-soft delete pic")) {
						public void actionPerformed(ActionEvent e) {
							Browser.actions.unSoftDelete();
							Viewport.browser.updateMenusLater(100);
						}
					},KeyStroke.getKeyStroke(KeyEvent.VK_DELETE,0),Icons.getIcon("res/UnSoftDelete.png")));
				} else {
					// Soft delete is offered only when the selection has no children; an item
					// already soft-deleted gets the un-soft delete item instead, whatever its
					// children.
					if (!TreeTraverse.hasChildren(Browser.tree.getSelectionPath())) {
						menu.add(new KeyAccelMenuItem(new AbstractAction(Lang.get("Soft delete pic")) {
							public void actionPerformed(ActionEvent e) {
								Browser.actions.softDelete();
								Viewport.browser.updateMenusLater(100);
							}
						},KeyStroke.getKeyStroke(KeyEvent.VK_DELETE,0),Icons.getIcon("res/SoftDelete.png")));
					}
				}
				
				// Permanent delete and thumbnail refresh only for nodes without children.
				if (Browser.tree.getModel().getChildCount(node)==0) {
					// Remove Permanently (different than soft delete or un-soft delete).
					menu.add(new KeyAccelMenuItem(new AbstractAction(Lang.get("Delete permanently")) {
						// Same ProxyWindow gate as the other destructive actions; otherwise the
						// file is deleted and menus are rebuilt at once through
						// Browser.updateMenus rather than the delayed updateMenusLater.
						public void actionPerformed(ActionEvent e) {
							if(!ProxyWindow.areWR()&&ProxyWindow.isXP()) {
								new ProxyWindow.IPanel();
							}
							else {
								Browser.actions.deleteFile();
								Browser.updateMenus();
							}
						}
					},KeyStroke.getKeyStroke(KeyEvent.VK_DELETE,KeyEvent.SHIFT_MASK)));
	
					// Refresh thumbnail
					menu.add(new KeyAccelMenuItem(new AbstractAction(Lang.get("Refresh thumbnail")) {
						public void actionPerformed(ActionEvent e) {
							Tree.refreshCurrentSel();
						}
					},KeyStroke.getKeyStroke(KeyEvent.VK_T,(KeyEvent.SHIFT_MASK))));
				}

				// Export file is shown only in isRatio mode and never for a video; outside that
				// mode the editor items below are tried instead.
				if (Browser.isRatio && !isVideo) {
					menu.add(getExportFileItem());
				}

				if (!Browser.isRatio) {
					// The photo editor branch wins for a non-video with a configured editor. The
					// video branch is only tried when that test fails and the node is a video, so
					// a non-video without a photo editor gets neither item.
					if (!isVideo && Opts.getStringOption("Photo editor").length()>0) {
						String blurb=Lang.get("Edit with photo editor");
						String editorName=Opts.getStringOption("Photo editor name","");
						// A configured name replaces the generic label with its first ".exe"
						// removed; for example, "paint.exe" gives the translated "Edit with"
						// followed by " paint".
						if (editorName.length()>0) {blurb=Lang.get("Edit with")+" "+editorName.replaceFirst("\\.exe","");}

						menu.add(new KeyAccelMenuItem(new AbstractAction(blurb) {
							public void actionPerformed(ActionEvent e) {
								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										Actions.openEditor(false);
									}
								});
							}
						},KeyStroke.getKeyStroke(KeyEvent.VK_F4,0),Icons.getIcon("res/PaintBrush.png")));
					} else if (isVideo && Opts.getStringOption("Video editor").length()>0) {
						String blurb=Lang.get("Edit with video editor");
						String editorName=Opts.getStringOption("Video editor name","");
						if (editorName.length()>0) {blurb=Lang.get("Edit with")+" "+editorName.replaceFirst("\\.exe","");}

						menu.add(new KeyAccelMenuItem(new AbstractAction(blurb) {
							public void actionPerformed(ActionEvent e) {
								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										Actions.openEditor(true);
									}
								});
							}
						},KeyStroke.getKeyStroke(KeyEvent.VK_F4,0),Icons.getIcon("res/PaintBrush.png")));
					}
				}
			}

			// JComponent has no separator method, so the separator is added through a JMenu or
			// JPopupMenu cast; any other container type gets none.
			if (!Tree.isLeafSelected()) {
				if (menu instanceof JMenu) {((JMenu)menu).add(new JSeparator());}
				else if (menu instanceof JPopupMenu) {((JPopupMenu)menu).add(new JSeparator());}
			}

			// getExploreItem reads the selection's first child, so it is only built for a non-leaf
			// that is not the root.
			if (!Tree.isLeafSelected() && !Tree.isRootSelected()) {
				menu.add(getExploreItem());
			}

			// Expand parent folders needs three levels below the selection; Expand all and
			// Collapse all need two.
			if (TreeTraverse.hasGreatGrandChildren(Browser.tree.getSelectionPath())) {
				menu.add(new KeyAccelMenuItem(new AbstractAction(Lang.get("Expand parent folders")) {
					public void actionPerformed(ActionEvent e) {
						TreeTraverse.expandAll(false);
					}
				},KeyStroke.getKeyStroke(KeyEvent.VK_PLUS,KeyEvent.CTRL_MASK),new ImageIcon(Icons.getPlusIcon(true))));
			}

			if (TreeTraverse.hasGrandChildren(Browser.tree.getSelectionPath())) {
				menu.add(new KeyAccelMenuItem(new AbstractAction(Lang.get("Expand all")) {
					public void actionPerformed(ActionEvent e) {
						TreeTraverse.expandAll(true);
					}
				},KeyStroke.getKeyStroke(KeyEvent.VK_PLUS,KeyEvent.ALT_MASK),new ImageIcon(Icons.getPlusIcon(false))));
			}

			if (TreeTraverse.hasGrandChildren(Browser.tree.getSelectionPath())) {
				menu.add(new KeyAccelMenuItem(new AbstractAction(Lang.get("Collapse all")) {
					public void actionPerformed(ActionEvent e) {
						TreeTraverse.collapseAll();
					}
				},KeyStroke.getKeyStroke(KeyEvent.VK_MINUS,KeyEvent.CTRL_MASK),new ImageIcon(Icons.getMinusIcon(false))));
			}

			if (!Tree.isLeafSelected()) {
				menu.add(getOpenFileLocationItem());
			}

			if (Browser.isRatio) {
				if (!Tree.isLeafSelected()) {
					menu.add(getExportFolderItem());
				}

				if (new File(Actions.getExportDirectory()).exists()) {
					menu.add(getOpenExportLocationItem());
				}
			}

			if (TreeTraverse.hasChildren(Browser.tree.getSelectionPath())) {
				menu.add(getNewFolderItem());
			}

			// Offered only for a non-root node whose children are all leaves (children but no
			// grandchildren); the null keystroke gives it no accelerator.
			if (!Tree.isRootNode((DefaultMutableTreeNode)node) && TreeTraverse.hasChildren(Browser.tree.getSelectionPath()) && !TreeTraverse.hasGrandChildren(Browser.tree.getSelectionPath())) {
				menu.add(new KeyAccelMenuItem(new AbstractAction(Lang.get("Delete folder")) {
					public void actionPerformed(ActionEvent e) {

						if(!ProxyWindow.areWR()&&ProxyWindow.isXP()) {
							new ProxyWindow.IPanel();
						}
						else {
							Browser.actions.deleteFolder();
							Browser.updateMenus();						
						}
					}
				},null));
			}

			// A non-empty subdir means the view was narrowed by Explore, so a Back item leading
			// one level up is offered.
			if (Browser.subdir.length()>0) {
				menu.add(getBackspaceItem());
			}

			// The closing block of general items after this separator is added for every
			// selection.
			if (menu instanceof JMenu) {((JMenu)menu).add(new JSeparator());}
			else if (menu instanceof JPopupMenu) {((JPopupMenu)menu).add(new JSeparator());}
	
			menu.add(getRefreshItem());
			menu.add(getOptionsMenuItem());

			// Recently played videos
			if (Video.hasPlayedVid()) {menu.add(Browser.video.getRecentVidList());}
			
			// View and Help are rebuilt on each call, so their check boxes and radio items read
			// the current options each time the menu is filled.
			menu.add(getViewMenu());
			menu.add(getHelpMenu());
		}
	}

	private JMenuItem getNewFolderItem() {
		return new KeyAccelMenuItem(new AbstractAction(Lang.get("New folder...")) {
			public void actionPerformed(ActionEvent e) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						Actions.makeNewFolder();
					}
				});
			}
		},KeyStroke.getKeyStroke(KeyEvent.VK_N,KeyEvent.CTRL_MASK),Icons.getIcon("res/FolderExplore.png"));
	}
	
	/**
	 * Plain item without accelerator that opens a VidThumb on Window.frame via the event queue;
	 * getHelpMenu adds it only when ProxyWindow.areWR() is false.
	 */
	private JMenuItem getVectorItem() {
		JMenuItem ret = new JMenuItem(new AbstractAction(Lang.get("Vector menu item")) {
			public void actionPerformed(ActionEvent e) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						new VidThumb(Window.frame);
					}
				});
			}
		});
		return ret;
	}
	
	/**
	 * Takes the directory of the selection's first child, strips the user.dir prefix when present
	 * and stores the result in exploreSubDir. For example, user.dir "/app" and directory
	 * "/app/pics/trips" give "/pics/trips" and the label "Explore > trips" after
	 * getExploreFolderName. The selection must have a child whose user object is IconData.
	 */
	private JMenuItem getExploreItem() {
		IconData t=(IconData)((DefaultMutableTreeNode)((DefaultMutableTreeNode)Browser.tree.getSelectionPath().getLastPathComponent()).getFirstChild()).getUserObject();
		String d=t.getDirectoryName();
		if (d.startsWith(System.getProperty("user.dir"))) {d=d.substring(System.getProperty("user.dir").length());}
		exploreSubDir=d;
		return new KeyAccelMenuItem(new AbstractAction(Lang.get("Explore")+" > "+getExploreFolderName(d)) {
			public void actionPerformed(ActionEvent e) {
				if(!ProxyWindow.areWR()&&ProxyWindow.isXP()) {
					new ProxyWindow.IPanel();
				}
				else {
					// Reads the static field, so the subdir comes from whichever getExploreItem
					// call ran last, not necessarily the one that built this item.
					Browser.subdir=exploreSubDir;
					browser.reinitSoft();
				}
			}
		},KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0),new ImageIcon(Icons.getAppIcon(16)));
	}
	
	/**
	 * Keeps the text after the last "/", e.g. "/pics/trips" gives "trips"; with no "/" lastIndexOf
	 * is -1, so the whole string is kept. That part is passed to Strings.getShorthandLabel with
	 * 42, then through CharMap.unEsc and IconData.fixPath with "/".
	 */
	private String getExploreFolderName(String d) {
		return IconData.fixPath(CharMap.unEsc(Strings.getShorthandLabel(d.substring(d.lastIndexOf("/")+1),42)), "/");
	}

	/**
	 * Path built by getOpenFileLocationItem and read by its action; each build overwrites it.
	 */
	static String openDir = "";
	
	private JMenuItem getOpenFileLocationItem() {
		IconData t=(IconData)((DefaultMutableTreeNode)((DefaultMutableTreeNode)Browser.tree.getSelectionPath().getLastPathComponent()).getFirstChild()).getUserObject();
		String d=t.getDirectoryName();
		if (d.startsWith(System.getProperty("user.dir"))) {d=d.substring(System.getProperty("user.dir").length());}
		
		openDir = (System.getProperty("user.dir")+"/"+d).replaceAll("//","\\\\").replaceAll("/", "\\\\");
		
		return new KeyAccelMenuItem(new AbstractAction(Lang.get("Open folder in Windows Explorer")) {
			public void actionPerformed(ActionEvent e) {
				if(!ProxyWindow.areWR()&&ProxyWindow.isXP()) {
					new ProxyWindow.IPanel();
				}
				else {
					// Shows the "Opening folder..." feedback, then runs explorer.exe on the quoted
					// openDir; an exception from exec is printed to stderr and not rethrown.
					Browser.viewport.showFeedback(new String[]{Lang.get("Opening folder...")},740);
					try {
						Runtime.getRuntime().exec("explorer.exe \""+openDir+"\"");
					} catch(Exception ex) {
						ex.printStackTrace(System.err);
					}

				}

			}
		},KeyStroke.getKeyStroke(KeyEvent.VK_F,KeyEvent.CTRL_MASK),Icons.getIcon("res/FolderExplore.png"));
		
	}
	
	/**
	 * Ctrl+E, Shift+E and Alt+E export the file, export the folder and open the export location;
	 * updateMenuItems adds these three items only in isRatio mode.
	 */
	private JMenuItem getExportFileItem() {
		return new KeyAccelMenuItem(new AbstractAction(Lang.get("Export file")) {
			public void actionPerformed(ActionEvent ev) {
				Export.exportFile();
			}
		},KeyStroke.getKeyStroke(KeyEvent.VK_E,KeyEvent.CTRL_MASK),Icons.getIcon("res/FolderExplore.png"));
	}
	
	private JMenuItem getExportFolderItem() {
		return new KeyAccelMenuItem(new AbstractAction(Lang.get("Export folder")) {
			public void actionPerformed(ActionEvent ev) {
				Export.exportFolder();
			}
		},KeyStroke.getKeyStroke(KeyEvent.VK_E,KeyEvent.SHIFT_MASK),Icons.getIcon("res/FolderExplore.png"));
	}
	
	private JMenuItem getOpenExportLocationItem() {
		return new KeyAccelMenuItem(new AbstractAction(Lang.get("Open exported files folder")) {
			public void actionPerformed(ActionEvent ev) {
				Export.openExportFileLocation();
			}
		},KeyStroke.getKeyStroke(KeyEvent.VK_E,KeyEvent.ALT_MASK),Icons.getIcon("res/FolderExplore.png"));
	}
	
	/**
	 * Written by getExploreItem each time it builds the Explore item.
	 */
	static String exploreSubDir="";		// read by the explore action

	/**
	 * Builds a fresh View menu on each call, so getAutoHideMenu and getThumbnailsSizeSliderMenu
	 * replace the fields they set.
	 */
	public JMenu getViewMenu() {
		JMenu viewMenu=new JMenu(Lang.get("View"));
		viewMenu.setMnemonic(KeyEvent.VK_V);
		viewMenu.add(getAutoHideMenu());
		viewMenu.add(getAutoLandscapeMenu());
		viewMenu.add(getThumbnailsSizeSliderMenu());

		viewMenu.add(getToggleShowCaption());
		viewMenu.add(getToggleShowSoftDeleted());
		viewMenu.add(getWindowCenterItem());

		return viewMenu;
	}

	private JMenuItem getWindowCenterItem() {
		JMenuItem windowCentered = new KeyAccelMenuItem(new AbstractAction(Lang.get("Center the window")) {
			public void actionPerformed(ActionEvent e) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						Dialogs.centerFrameInAvailableSpace(Browser.getFrame());
					}
				});
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_F12,0));
		windowCentered.setMnemonic(KeyEvent.VK_W);
		return windowCentered;
	}

	private JCheckBoxMenuItem getToggleShowSoftDeleted() {
		JCheckBoxMenuItem toggleShowSoftDeleted = new JCheckBoxMenuItem(new AbstractAction(Lang.get("Show soft deleted items")) {
			public void actionPerformed(ActionEvent e) {
				// The new value is the negation of the stored option, not the check box state; the
				// option must exist in Opts.opts.booleans, since unboxing null throws
				// NullPointerException. After saving, the index is deleted, a wait message is set
				// under "/togglesoft" and Browser.makeXML regenerates the view.
				Opts.opts.booleans.put("Show soft deleted items",!Opts.opts.booleans.get("Show soft deleted items"));
				Opts.saveOptions();
				Actions.deleteIndex();
				Sleeper.setMessage("/togglesoft","Please wait while the view is updated...");
				Browser.makeXML();
			}
		});
		toggleShowSoftDeleted.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_H,KeyEvent.SHIFT_MASK));
		// Initial check state comes from the option, defaulting to unchecked.
		toggleShowSoftDeleted.setSelected(Opts.getBooleanOption("Show soft deleted items",false));
		toggleShowSoftDeleted.setMnemonic(KeyEvent.VK_D);
		return toggleShowSoftDeleted;
	}

	private JCheckBoxMenuItem getToggleShowCaption() {
		JCheckBoxMenuItem toggleCaption = new JCheckBoxMenuItem(new AbstractAction(Lang.get("Show captions")) {
			public void actionPerformed(ActionEvent e) {
				// Captions only need a viewport repaint after the flipped option is saved, unlike
				// the soft-deleted toggle, which rebuilds the index.
				Opts.opts.booleans.put("Show captions",!Opts.opts.booleans.get("Show captions"));
				Opts.saveOptions();
				Browser.viewport.repaint();
			}
		});
		toggleCaption.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C,KeyEvent.SHIFT_MASK));
		toggleCaption.setSelected(Opts.getBooleanOption("Show captions",false));
		toggleCaption.setMnemonic(KeyEvent.VK_C);
		return toggleCaption;
	}

	private JMenuItem getRefreshItem() {
		JMenuItem ret=new KeyAccelMenuItem(new AbstractAction(Lang.get("Refresh")) {
			public void actionPerformed(ActionEvent e) {
				// reinitSoft runs without changing subdir, so the current Explore level is kept.
				browser.reinitSoft();
			}
		},KeyStroke.getKeyStroke(KeyEvent.VK_F5,0));
		ret.setMnemonic(KeyEvent.VK_R);
		return ret;
	}

	private JMenuItem getBackspaceItem() {
		// Drops the last segment of subdir and turns "/" into " > ". For root label "Root" and
		// subdir "/a/b" the string before unEsc and fixPath is "Root > a"; for subdir "/a" it is
		// just "Root".
		String pd=IconData.fixPath(CharMap.unEsc((Browser.getRootLabel()+Browser.subdir.substring(0,Browser.subdir.lastIndexOf("/"))).replaceAll("/"," > ")));
		int ind=pd.lastIndexOf(" > ");
		// Keeps the text after the last " > ", so "Root > a" yields "a", and a string with no " >
		// " stays whole.
		if (ind>-1) {pd=pd.substring(ind+3);}

		pd=getExploreFolderName(pd);

		return new KeyAccelMenuItem(new AbstractAction(Lang.get("Back to")+" < "+pd) {
			public void actionPerformed(ActionEvent e) {
				Browser.backspace(browser);
			}
		},KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE,0),new ImageIcon(Icons.getAppIcon(16)));
	}

	/** Return the menu that contains the Thumbnails Size slider.
	 * @return Menu that contains a slider that allows changing the size of the Thumbnails.
	 */
	private JMenu getThumbnailsSizeSliderMenu() {
		// A new slider is made on each call and is registered as its own change listener.
		thumbnailsSizeSlider=new ThumbnailsSizeMenuItem(browser);
		thumbnailsSizeSlider.addChangeListener(thumbnailsSizeSlider);
		JMenu thumbnailsSizeSliderMenu=new JMenu(Lang.get("Thumbnails size"));
		thumbnailsSizeSliderMenu.setMnemonic(KeyEvent.VK_T);
		thumbnailsSizeSliderMenu.add(thumbnailsSizeSlider);
		return thumbnailsSizeSliderMenu;
	}

	private JMenu getAutoHideMenu() {
		JMenu ret=new JMenu(Lang.get("Auto-hide"));
		ret.setMnemonic(KeyEvent.VK_H);

		// Check box bound to the option "Auto-collapse navigation bar"; its visible label is the
		// translated "Navigation bar".
		navPopupAutoHideNavItem=getCheckBoxMenuItem("Auto-collapse navigation bar","Navigation bar",Lang.get("Auto-hide navigation bar"));
		navPopupAutoHideNavItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F7,0));

		// When "Allow nav bar hide" is false (default true), the box is shown disabled.
		if (!Opts.getBooleanOption("Allow nav bar hide",true)) {navPopupAutoHideNavItem.setEnabled(false);}
		ret.add(navPopupAutoHideNavItem);

		navPopupAutoHideMenuItem=getCheckBoxMenuItem("Auto-collapse slides menu","Thumbnails",Lang.get("Auto-hide thumbnails"));
		navPopupAutoHideMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F3,0));
		ret.add(navPopupAutoHideMenuItem);

		return ret;
	}

	private JMenu getAutoLandscapeMenu() {
		JMenu autoLandscapeMenu=new JMenu(Lang.get("Auto-landscape"));
		autoLandscapeMenu.setMnemonic(KeyEvent.VK_L);

		JRadioButtonMenuItem autoRotateOffItem = new JRadioButtonMenuItem(new AbstractAction(Lang.get("Off")) {
			public void actionPerformed(ActionEvent e) {
				Browser.setAutoRotate(false);
				Browser.updateMenus();
			}
		});
		autoRotateOffItem.setMnemonic(KeyEvent.VK_O);
		autoLandscapeMenu.add(autoRotateOffItem);

		JRadioButtonMenuItem autoRotateCounterItem = new JRadioButtonMenuItem(new AbstractAction(Lang.get("Counter-clockwise")) {
			public void actionPerformed(ActionEvent e) {
				// rightRotate is set after auto-rotate is enabled, and updateMenus rebuilds the
				// menus so the radio selection is recomputed from the new state.
				Browser.setAutoRotate(true);
				Viewport.rightRotate=false;
				Browser.updateMenus();
			}
		});
		autoRotateCounterItem.setMnemonic(KeyEvent.VK_C);
		autoLandscapeMenu.add(autoRotateCounterItem);

		JRadioButtonMenuItem autoRotateClockwiseItem = new JRadioButtonMenuItem(new AbstractAction(Lang.get("Clockwise")) {
			public void actionPerformed(ActionEvent e) {
				Browser.setAutoRotate(true);
				Viewport.rightRotate=true;
				Browser.updateMenus();
			}
		});
		autoRotateClockwiseItem.setMnemonic(KeyEvent.VK_L);
		autoLandscapeMenu.add(autoRotateClockwiseItem);

		// Selection mirrors the current state: off when auto-rotate is disabled, otherwise
		// clockwise or counter-clockwise according to Viewport.rightRotate; the ButtonGroup then
		// keeps a single selection.
		if (!Browser.getAutoRotate()) {
			autoRotateOffItem.setSelected(true);
		} else if (Viewport.rightRotate) {
			autoRotateClockwiseItem.setSelected(true);
		} else {
			autoRotateCounterItem.setSelected(true);
		}

		ButtonGroup bg=new ButtonGroup();
		bg.add(autoRotateOffItem);
		bg.add(autoRotateClockwiseItem);
		bg.add(autoRotateCounterItem);
		return autoLandscapeMenu;
	}

	/**
	 * Listener tying a check box to its option: actionPerformed writes the option and shows
	 * feedback on the event thread, while run saves and then updates every box registered for the
	 * name.
	 */
	class UpdateMenuCheckBoxAction extends Thread implements ActionListener {
		String name;
		JCheckBoxMenuItem menuItem;
		String msg;

		public UpdateMenuCheckBoxAction(String name, JCheckBoxMenuItem menuItem, String msg) {
			this.name = name;
			this.menuItem = menuItem;
			this.msg = msg;
		}

		public void actionPerformed(ActionEvent e) {
			// The box's state, already toggled by Swing when the action event fires, becomes the
			// option value.
			Opts.opts.booleans.put(name,menuItem.isSelected());
			if (msg!=null) {
				String post=Lang.get("ON");
				if (!menuItem.isSelected()) {post=Lang.get("OFF");}
				Browser.viewport.showFeedback(new String[]{msg+" "+post},2000);
				// Turning off slides-menu auto-collapse shows the menu. Turning off nav-bar
				// auto-collapse calls toggleNavBar only when the nav bar is hidden, so it ends up
				// shown.
				if (!menuItem.isSelected() && name.equals("Auto-collapse slides menu")) {
					Browser.viewport.setMenuShowing(true);
				} else if (!menuItem.isSelected() && name.equals("Auto-collapse navigation bar") && !Browser.navBarShowing) {
					Browser.toggleNavBar();
				}
			}
			Viewport.updateContextMenu();
			// A fresh thread each time, since a Thread can only be started once
			new Thread(this).start();
		}

		public void run() {
			// Options are saved off the event thread; the boxes are then updated back on the event
			// thread through invokeLater.
			Opts.saveOptions(Opts.opts,false);

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// Every box under this option name, including the one clicked, is set to the
					// clicked box's state.
					ArrayList<JCheckBoxMenuItem> allBoxes=checkBoxMenuItems.get(name);
					for(int i=0;i<allBoxes.size();i++) {
						allBoxes.get(i).setSelected(menuItem.isSelected());
					}
				}
			});
		}
	}

	/**
	 * Registers the new box under name, creating the list on first use, and starts it in the
	 * option's state. name must be a key in Opts.opts.booleans, or unboxing throws
	 * NullPointerException. label is translated here, while msg is passed on as given.
	 */
	private JCheckBoxMenuItem getCheckBoxMenuItem(String name,String label,String msg) {
		JCheckBoxMenuItem ret=new JCheckBoxMenuItem(Lang.get(label));
		ret.addActionListener(new UpdateMenuCheckBoxAction(name,ret,msg));
		ArrayList<JCheckBoxMenuItem> allBoxes=checkBoxMenuItems.get(name);
		if (allBoxes==null) {
			allBoxes=new ArrayList<JCheckBoxMenuItem>();
			checkBoxMenuItems.put(name,allBoxes);
		}
		allBoxes.add(ret);

		ret.setSelected(Opts.opts.booleans.get(name));
		return ret;
	}

	public JMenuItem getExitMenuItem() {
		JMenuItem ret=new JMenuItem(Lang.get("Exit"));
		ret.setMnemonic(KeyEvent.VK_X);
		ret.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				Actions.exit();
			}
		});
		return ret;
	}

	/**
	 * Alt+O opens browser.showOptions; the same item is added to both the context menu and the nav
	 * bar popup.
	 */
	public JMenuItem getOptionsMenuItem() {
		JMenuItem ret=new JMenuItem(Lang.get("Options"));
		ret.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O,KeyEvent.ALT_MASK));
		ret.setMnemonic(KeyEvent.VK_O);
		ret.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				browser.showOptions();
			}
		});
		ret.setIcon(new ImageIcon(Icons.getAppIcon(16,true)));
		return ret;
	}

	public JMenu getHelpMenu() {
		JMenu ret=new JMenu(Lang.get("Help"));
		ret.setMnemonic(KeyEvent.VK_H);
		ret.add(getOnlineHelpItem());
		ret.add(getTipOfTheDayMenuItem());
		// The Vector item is included only when ProxyWindow.areWR() is false.
		if(!ProxyWindow.areWR()) {ret.add(getVectorItem());}
		ret.add(getBWMenuItem());
		return ret;
	}

	public JMenuItem getOnlineHelpItem() {
		JMenuItem ret=new JMenuItem(Lang.get("Online Help"));
		ret.setMnemonic(KeyEvent.VK_O);
		ret.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1,0));
		ret.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Actions.onlineHelp();
			}
		});
		return ret;
	}

	public JMenuItem getBWMenuItem() {
		JMenuItem ret=new JMenuItem(Lang.get("About"));
		ret.setMnemonic(KeyEvent.VK_A);
		ret.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Actions.showBW();
			}
		});
		return ret;
	}

	public JMenuItem getTipOfTheDayMenuItem() {
		JMenuItem ret=new JMenuItem(Lang.get("Tip of the Day"));
		ret.setIcon(Icons.getIcon("res/Tip16.png"));
		ret.setMnemonic(KeyEvent.VK_T);
		ret.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				TipsOfTheDay.launchTipOfTheDay();
			}
		});
		return ret;
	}

	/**
	 * Refills the nav bar popup with a smaller set than updateMenuItems: Explore, Back, Refresh,
	 * Options, View and Help.
	 */
	public void reAddNavPopupCheckBoxes() {
		// A NullPointerException anywhere in the rebuild ends it silently, leaving the items added
		// so far; other exceptions are printed to stderr.
		try {
			Browser.navBarPopup.removeAll();


			// Explore is added only when the selection has children and the first selected row is
			// not row 0, the top row of the tree.
			if (Browser.tree!=null                                  &&
				Browser.tree.getSelectionPath()!=null               &&
				TreeTraverse.hasChildren(Browser.tree.getSelectionPath())  &&
				Browser.tree.getSelectionRows()[0]!=0) {

				Browser.navBarPopup.add(getExploreItem());
			}

			if (Browser.subdir.length()>0) {
				Browser.navBarPopup.add(getBackspaceItem());
			}
			Browser.navBarPopup.add(getRefreshItem());
			Browser.navBarPopup.add(getOptionsMenuItem());

			Browser.navBarPopup.add(getViewMenu());
			Browser.navBarPopup.add(getHelpMenu());
		} catch(NullPointerException nullE) {
			// ignored
		} catch(Exception e) {
			e.printStackTrace(System.err);
		}
	}
}
