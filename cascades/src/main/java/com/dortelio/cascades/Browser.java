/*
 * Runs the program's main window: the constructor only starts a StartUp thread, which sets up log
 * output, clears leftover marker files, builds Menus, Video and Actions, and then calls
 * initBrowser. initBrowser loads options, look and feel, layout side and aspect ratio, and creates
 * the viewport. If index.xml is absent it starts an index build and polls every 500 ms; otherwise
 * it goes straight to InitGUI, which creates the buttons, menu bars and frame and then calls
 * displayFrame to assemble the split panes and show the window. Nearly all state is held in static
 * fields shared across worker threads and Swing timers. The refreshing flag guards the soft and
 * hard rebuild paths, which tear these fields down and recreate them.
 */
package com.dortelio.cascades;

import com.dortelio.cascades.dialogs.TipsOfTheDay;
import com.dortelio.cascades.gui.FileMenu;
import com.dortelio.cascades.gui.ImageButton;
import com.dortelio.cascades.gui.MenuBar;
import com.dortelio.cascades.gui.MiddleNav;
import com.dortelio.cascades.gui.NavPanel;
import com.dortelio.cascades.gui.ScrollBarUI;
import com.dortelio.cascades.gui.SlideshowPanel;
import com.dortelio.cascades.sys.ChangeFinder;
import com.dortelio.cascades.sys.XMLMaker;
import com.dortelio.plaf.DortelioLookAndFeel;
import com.dortelio.util.Dialogs;
import com.dortelio.util.Files;
import com.dortelio.util.GraphicsOps;
import com.dortelio.util.Lang;
import com.dortelio.util.Options;
import com.dortelio.util.OptionsApp;
import com.dortelio.util.Strings;
import com.dortelio.util.SystemOutputFrame;
import com.dortelio.util.TipOfTheDayDialog;
import com.sun.awt.AWTUtilities;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicPanelUI;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class Browser implements TipOfTheDayDialog.App, OptionsApp {
    /**
     * Drives most sizes in the layout: the nav pane divider sits at 31 when the bar shows, the
     * menu toggle button is 30x30, center buttons are 28 high, and the app icon is drawn at 30 -
     * 14 = 16 px.
     */
    final public static int MENU_HEIGHT = 30;
    /**
     * Built once at class load from the user.home property, a slash and Borders.cb. The log file,
     * the output-window markers, the exporting marker and the sp file all live under this path.
     */
    public static String uhd = System.getProperty("user.home") + "/" + Borders.cb;
    /**
     * Empty means the root. backspace trims the last "/" segment, and the tip of the day is only
     * offered while this is still empty.
     */
    public static String subdir = "";
    /**
     * Set by initBrowser to ".SlidesData/index.xml", relative to the working directory. It is null
     * until then, so makeXML, WaitForInro and MakeXMLAction depend on initBrowser having run
     * first.
     */
    static String indexFilename;
    /**
     * Created in initBrowser and set back to null by reinitialize. waitForViewport polls until it
     * is non-null again.
     */
    public static Viewport viewport;

    /**
     * Created on the first showOptions call and reused after that. Later calls only restore its
     * frame to the normal state.
     */
    static OurOptionsDialog optionsDialog = null;
    public static BrowserKeyListener browserKeyListener;

    /**
     * Built by StartUp before InitGUI runs, because InitGUI reads its options item and its view
     * menu.
     */
    static Menus menus;
    static Window.MinimizeFrameAction minimizeFrameAction;
    public static Tree tree;
    static JPanel treeWrap;
    /**
     * splitPane places the tree panel and the viewport side by side, and navPane stacks the menu
     * bar above splitPane. Both have zero-size dividers, so panes are shown or hidden only by
     * setting divider locations in code.
     */
    static JSplitPane splitPane, navPane;
    public static JMenu fileMenu;
    static JScrollPane treeScrollPane;
    public static MenuBar fileMenuBar;
    public static JPanel winButtonsBox;
    public static JPanel slideshowPanel;

    static MenuBar menuBar;
    public static NavPanel navPanel;
    static MiddleNav middleNav;
    /**
     * Navigation buttons exposed for other classes to restyle. They stay null until InitGUI
     * creates them.
     */
    public static ImageButton previousButton, nextButton, previousInFolderButton,
        nextInFolderButton, randomButton;

    static ImageButton menuToggleButton;
    public static ImageButton sizeToggleButton, fullScreenButton,
        tagFavoriteButton, rotateCounterClockButton, rotateClockButton,
        annotateButton;

    /**
     * The toggle methods near the end null-check this field because they can run before InitGUI
     * creates it or after reinitialize clears it.
     */
    static ImageButton toggleMaximizedButton;
    static Component middleStrut;
    static ImageButton minimizeButton, closeBrowserButton;
    public static JPopupMenu navBarPopup;
    static JCheckBoxMenuItem toggleAutoHideNavBarCheckBox,
        toggleAutoHideSlidesMenuCheckBox;
    /**
     * Loaded through the class's own resource lookup, so the path is resolved relative to this
     * class's package. Each Browser instance loads its own copy.
     */
    final Icon tagFavoriteIcon =
        new ImageIcon(
            Toolkit.getDefaultToolkit()
                .getImage(getClass().getResource("res/TagFavorite.png")));
    final Icon unTagFavoriteIcon =
        new ImageIcon(
            Toolkit.getDefaultToolkit()
                .getImage(getClass().getResource("res/UnTagFavorite.png")));
    /**
     * Only changed through setAutoRotate and toggleAutoRotate. Viewport.rightRotate holds the
     * direction alongside it.
     */
    private static boolean autoRotate = false;
    /**
     * Only ever set to true, and only in initBrowser when a non-blank ratio is passed. A hard
     * reinit never clears it.
     */
    public static boolean isRatio = false;
    static boolean optionsShowing = false;
    static boolean navBarShowing = false;
    static boolean isOutOfMemory = false;
    /**
     * Stays true until displayFrame has built the panes and restored the frame state, right before
     * the window is shown.
     */
    static boolean stillLoading = true;
    static boolean draggingWindow = false;
    /**
     * Set when the nav bar popup opens. ViewportCursorReseter clears it 1242 ms after the popup
     * closes.
     */
    static boolean navBarPopupShowing = false;
    static boolean updatingTreeUI = false;

    public static Font skinnyFont;

    public static Video video;
    public static Actions actions;
    public static Graphic paint;

    static {
        // Created in a static initializer, so it already exists before any Browser instance does.
        // The soft-rebuild timer and thread call it to toggle the waiting feedback.
        paint = new Graphic();
    }

    public static Plugins plugins;
    /**
     * Replaced by restartChangeFinder and set to null by resetChangeFinder.
     */
    public static ChangeFinder changeFinder;

    /**
     * Returns at once. All setup runs on the StartUp thread, so static fields such as viewport and
     * Window.frame stay null for a while afterwards, and waitForFrame and waitForViewport exist to
     * bridge that gap.
     */
    public Browser(String ratio) {
        init(ratio);
    }

    private void init(String ratio) {
        (new StartUp(ratio, this)).start();
    }

    /**
     * Checks four popups: the nav bar popup, the tree context menu, the File menu's popup and the
     * viewport context menu. Each is null-checked because they are created at different stages,
     * and the method returns true as soon as any one of them is on screen.
     */
    public static boolean areAnyPopupsShowing() {
        if ((navBarPopup != null && navBarPopup.isShowing())
            || (Tree.treeContextPopup != null && Tree.treeContextPopup
                .isShowing())
            || (fileMenu != null && fileMenu.getPopupMenu().isShowing())
            || (Viewport.contextMenuPopup != null && Viewport.contextMenuPopup
                .isShowing()))
            return true;
        return false;
    }

    /**
     * Startup sequence run off the event thread. The order of steps matters, because later steps
     * read the menus, the actions object and the state files that earlier steps prepare.
     */
    class StartUp extends Thread {
        String ratio;
        Browser b;

        public StartUp(String ratio, Browser b) {
            super();
            this.ratio = ratio;
            this.b = b;
        }

        @Override
        public void run() {
            // The output window's title names the working directory, since new
            // File("").getAbsolutePath() resolves to it. Its log goes to java_log.txt under the
            // user-home folder.
            SystemOutputFrame
                .initOutput("System.out/err > " + new File("").getAbsolutePath(),
                    uhd + "/java_log.txt");
            // The output window is shown if either the showSystemOut marker or the System.out
            // marker exists. If both exist, showOutput is called twice.
            final File sysOut = new File(uhd + "/showSystemOut");
            if (sysOut.exists()) {
                SystemOutputFrame.showOutput();
            }
            final File sysOutLog = new File(uhd + "/System.out");
            if (sysOutLog.exists()) {
                SystemOutputFrame.showOutput();
            }

            System.out.println("user.dir: " + System.getProperty("user.dir"));
            System.out.println("user.home: " + System.getProperty("user.home"));

            // Clears three message files so that notices written earlier are not shown again in
            // this run.
            Sleeper.deleteMessage("/zipmsg");
            Sleeper.deleteMessage("/ripmsg");
            Sleeper.deleteMessage("/newfilesmsg");

            // If a plain file sits at the export directory path, it is deleted. An existing
            // directory at that path is left alone.
            File e = new File(Actions.getExportDirectory());
            if (e.exists() && !e.isDirectory()) {
                e.delete();
            }

            File ef = new File(Actions.getExportDirectory());
            if (ef.exists() && !ef.isDirectory()) {
                ef.delete();
            }

            // Must come before InitGUI, which calls menus.getOptionsMenuItem and
            // menus.getViewMenu.
            menus = new Menus(b);

            // The intro window opens only when the Borders option is on (it defaults to true) and
            // the inro marker is absent. Its text appends the root folder name, shortened to 24
            // characters, plus "...". It is queued with invokeLater because this thread is not the
            // event thread.
            final File intf = new File(getStateDirectoryName() + "/inro");
            if (Opts.getBooleanOption("Borders", true) && !intf.exists()) {
                SwingUtilities.invokeLater(new Borders.BorderWindow(b, Lang
                    .get("Borders intro.")
                    + Strings.getShorthandLabel(getRootLabel(), 24, false)
                    + "..."));
            }

            // Both exporting markers are removed at startup, so no export is treated as already
            // running.
            File v = new File(uhd + "/exporting");
            if (v.exists()) {
                v.delete();
            }

            if (Video.videoExportingFile.exists()) {
                Video.videoExportingFile.delete();
            }

            // Video and Actions are created before initBrowser because the GUI built after it uses
            // the actions instance, for example in the favorite button's action.
            video = new Video(b);
            actions = new Actions(b);
            Actions.announce();
            // initBrowser may only schedule the GUI through a timer or a thread, so lookForEditors
            // and the calls after it can run before the frame exists.
            initBrowser(ratio);
            Actions.lookForEditors();
            // Started only while the inro marker is absent, and given the aspect ratio that
            // initBrowser has just set.
            if (!intf.exists()) {
                (new Actions.PasswordCheck(Viewport.getAspectRatio())).start(); // the key the thumbnails were encoded with (spaces as "@")
            }
            // Starts watching the working directory only after startup has finished its other
            // steps.
            restartChangeFinder("init");
        }
    }

    /**
     * Shuts down any existing ChangeFinder before creating a fresh one on the working directory
     * ".".
     */
    public static void restartChangeFinder(String from) {
        if (changeFinder != null) {
            changeFinder.shutDown();
        }
        changeFinder = new ChangeFinder(new File("."));
    }

    /**
     * Asks the current finder to reset, passing a label built from the caller's tag and true. It
     * then drops the reference, so a later restartChangeFinder starts from nothing.
     */
    public static void resetChangeFinder(String from) {
        if (changeFinder != null) {
            changeFinder.reset("resetChange=" + from, true);
        }
        changeFinder = null;
    }

    /**
     * Also run by ReinitHard after reinitialize, with the aspect ratio saved beforehand. Every
     * step here must therefore tolerate running a second time.
     */
    private void initBrowser(String ratio) {
        // Copies the shadow alpha into GraphicsOps so that shared drawing code uses the same value
        // as Graphic.
        GraphicsOps.SHADOW_ALPHA = Graphic.SHADOW_ALPHA;
        viewport = new Viewport(this);

        plugins = new Plugins();

        // Makes sure VidThumb.aeFile exists by writing a single space when it is missing. An
        // existing file is not touched.
        File rv = new File(VidThumb.aeFile);
        if (!rv.exists()) {
            Files.writeFile(VidThumb.aeFile, " ");
        }

        // setLAF calls Actions.initOpts first, so the Opts reads below see loaded options.
        setLAF();
        doDateDiff();
        // Tooltips are forced to black text on white with a gray one-pixel border.
        UIManager.put("ToolTip.background", Color.WHITE);
        UIManager.put("ToolTip.foreground", Color.BLACK);
        UIManager.put("ToolTip.border",
            BorderFactory.createLineBorder(Color.GRAY));
        // Any ratio with non-whitespace content counts: "16:9" sets isRatio, while "" or "   "
        // leaves it as it was.
        if (ratio.trim().length() > 0) {
            isRatio = true;
        }

        // viewportIsRight becomes true only for the exact option value "Thumbnails on the right";
        // any other value puts the tree on the left.
        if (Opts.getStringOption("Layout").equals("Thumbnails on the right"))
        {
            viewportIsRight = true;
        } else {
            viewportIsRight = false;
        }

        // The raw ratio is passed on even when blank. WaitForInro and ReinitHard later read it
        // back through getAspectRatio.
        Viewport.setAspectRatio(ratio);
        indexFilename = getStateDirectoryName() + "/index.xml";

        // With no index yet, makeXML starts building it and a 500 ms timer waits for it. With an
        // index present, the GUI is built right away.
        File f = new File(indexFilename);
        if (!f.exists()) {
            makeXML();
            waitForInroTimer = new Timer(500, new WaitForInro(this));
            waitForInroTimer.start();
        } else {
            (new InitGUI(this)).start();
        }
    }

    /**
     * Non-null only while startup is waiting for the first index. WaitForInro stops it and sets it
     * back to null.
     */
    static Timer waitForInroTimer;

    /**
     * Runs on the event thread every 500 ms. It starts InitGUI only once index.xml exists and the
     * inro marker is gone, then stops and clears the timer so the GUI is built exactly once.
     */
    class WaitForInro implements ActionListener {
        Browser b;

        public WaitForInro(Browser b) {
            this.b = b;
        }

        public void actionPerformed(ActionEvent e) {
            File f = new File(indexFilename);
            final File g = new File(getStateDirectoryName() + "/inro");
            if (f.exists() && !g.exists()) {
                (new InitGUI(b)).start();
                waitForInroTimer.stop();
                waitForInroTimer = null;
            }
        }
    }

    /**
     * Builds every control and the frame on its own thread rather than the event thread, then
     * finishes by calling displayFrame and setting up the tree.
     */
    class InitGUI extends Thread {
        Browser b;

        public InitGUI(Browser b) {
            this.b = b;
        }

        @Override
        public void run() {
            // The mouse listener handles both clicks and motion on the bar. The zero minimum size
            // lets navPane collapse the bar completely when its divider is set to 0.
            menuBar = new MenuBar();

            MenuBarMouseListener mbml = new MenuBarMouseListener(b);
            menuBar.addMouseListener(mbml);
            menuBar.addMouseMotionListener(mbml);
            menuBar.setMinimumSize(new Dimension(0, 0));

            fileMenu = new FileMenu(Lang.get("File"));
            // Uses Arial Narrow at the File menu's default font size plus 3, so a 12-point default
            // becomes 15, passed through Lang's internationalized-font lookup.
            skinnyFont =
                Lang.getInternationalizedFont(
                    new Font("Arial Narrow", Font.PLAIN,
                        fileMenu.getFont().getSize() + 3));
            fileMenu.setFont(skinnyFont);
            fileMenu.add(menus.getOptionsMenuItem());

            // Close calls Actions.shutDown. Its icons come from Icons' Mac-style set when
            // isMacButtons is true, and otherwise from three PNGs in normal, hover and pressed
            // order.
            closeBrowserButton = new ImageButton();
            closeBrowserButton.setAction(new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    Actions.shutDown();
                }
            });
            closeBrowserButton.setShadowIcon("res/WindowCloseShadow.png");
            if (Icons.isMacButtons()) {
                closeBrowserButton.setIcons(
                    Icons.getMacCloseIcon(false, false),
                    Icons.getMacCloseIcon(true, false),
                    Icons.getMacCloseIcon(false, true));
            } else {
                closeBrowserButton.setIcons("res/WindowClose.png",
                    "res/WindowCloseHover.png", "res/WindowCloseDown.png");
            }
            setButtonAttributes(closeBrowserButton);
            closeBrowserButton.setToolTipText(Lang.get("Close"));
            closeBrowserButton.shadowDepth = 1;

            // Kept in a static field so reinitialize can release it along with the frame.
            minimizeFrameAction = new Window.MinimizeFrameAction();
            minimizeButton = new ImageButton();
            minimizeButton.setShadowIcon("res/WindowMinimizeShadow.png");
            minimizeButton.setIcons(
                Icons.getMinimizeIcon(false, false),
                Icons.getMinimizeIcon(true, false),
                Icons.getMinimizeIcon(false, true));
            minimizeButton.shadowDepth = 1;
            setButtonAttributes(minimizeButton);
            minimizeButton.setAction(minimizeFrameAction);
            minimizeButton.setToolTipText(Lang.get("Minimize"));

            toggleMaximizedButton = new ImageButton();
            toggleMaximizedButton.setAction(new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    Window.toggleFrameMaximized();
                    Actions.buttonPressed();
                }
            });
            toggleMaximizedButton
                .setShadowIcon("res/WindowMaximizeShadow.png");
            toggleMaximizedButton
                .setIcons(
                    Icons.getMaximizeIcon(false, false),
                    Icons.getMaximizeIcon(true, false),
                    Icons.getMaximizeIcon(false, true));
            toggleMaximizedButton.shadowDepth = 1;
            setButtonAttributes(toggleMaximizedButton);
            // The tooltip key depends on whether double-click is set to maximize the window (see
            // getMaxToggleTip).
            toggleMaximizedButton.setToolTipText(Lang
                .get(getMaxToggleTip()));

            // Next and next-in-folder are built with the same icon and set as recessed. Previous,
            // previous-in-folder and random use the boolean constructor instead.
            nextButton = new ImageButton(Icons.getNextIcon(false, false, false));
            nextButton.recessed = true;
            nextButton.setToolTipText(Lang.get("Next"));
            nextButton.setAction(new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    Actions.userRequestedNext(false);
                    Actions.buttonPressed();
                }
            });
            nextButton.setShadowIcon("res/NextShadow.png");

            previousButton = new ImageButton(true);
            previousButton.setToolTipText(Lang.get("Previous (Up)"));
            previousButton.setAction(new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    Actions.userRequestedPrevious(false);
                    Actions.buttonPressed();
                }
            });
            previousButton.setShadowIcon("res/PreviousShadow.png");

            nextInFolderButton =
                new ImageButton(Icons.getNextIcon(false, false, false));
            nextInFolderButton.recessed = true;
            // The shortcut shown in the tooltip is only text here; the key handling itself sits in
            // BrowserKeyListener.
            nextInFolderButton.setToolTipText(Lang.get("Next in folder (Right)"));
            nextInFolderButton.setAction(new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    Actions.userRequestedNextInFolder();
                    Actions.buttonPressed();
                }
            });
            nextInFolderButton.setShadowIcon("res/NextInFolderShadow.png");

            previousInFolderButton = new ImageButton(true);
            previousInFolderButton.setToolTipText(Lang.get("Previous in folder (Left)"));
            previousInFolderButton.setAction(new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    Actions.userRequestedPreviousInFolder();
                    Actions.buttonPressed();
                }
            });
            previousInFolderButton
                .setShadowIcon("res/PreviousInFolderShadow.png");

            randomButton = new ImageButton(true);
            randomButton.setAction(new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    Actions.userRequestedRandom();
                    Actions.buttonPressed();
                }
            });
            randomButton.setShadowIcon("res/RandomShadow.png");
            randomButton.setToolTipText(Lang.get("Random"));

            // No icons are set at this point. updateSizeToggleButton gives the button its look
            // after its action is installed.
            sizeToggleButton = new ImageButton();
            sizeToggleButton.setShadowIcon("res/SizeToFullShadow.png");
            sizeToggleButton.setAction(new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    viewport.toggleNoResize();
                    Actions.buttonPressed();
                }
            });
            Actions.updateSizeToggleButton();

            // Normal and hover both use ScreenToFull.png, so only the pressed state looks
            // different.
            fullScreenButton =
                new ImageButton("res/ScreenToFull.png",
                    "res/ScreenToFull.png", "res/ScreenToFullDown.png");
            fullScreenButton.setAction(new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    Window.toggleFullScreen();
                    Actions.buttonPressed();
                }
            });
            fullScreenButton.setShadowIcon("res/ScreenToFullShadow.png");
            fullScreenButton.setToolTipText(Lang
                .get(getFullScreenToggleTip()));

            // The action passes whether a leaf is selected to setDirectoryLink, then refreshes the
            // menus 100 ms later on a separate thread.
            tagFavoriteButton =
                new ImageButton("res/TagFavorite.png",
                    "res/TagFavorite.png",
                    "res/TagFavoriteDown.png");
            tagFavoriteButton.setShadowIcon("res/TagFavoriteShadow.png");
            tagFavoriteButton.setAction(new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    actions.setDirectoryLink(Tree.isLeafSelected()); // on a picture: its folder
                    Viewport.browser.updateMenusLater(100);
                    Actions.buttonPressed();
                }
            });
            tagFavoriteButton
                .setToolTipText(Lang.get("Promote this picture"));

            rotateCounterClockButton =
                new ImageButton("res/Rotate.png", "res/Rotate.png",
                    "res/RotateDown.png");
            // The rotate buttons pass -1 and +1 to Viewport.rotate. Unlike the navigation buttons,
            // neither these nor the caption button call Actions.buttonPressed.
            rotateCounterClockButton.setAction(new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    Viewport.rotate(-1);
                }
            });
            rotateCounterClockButton.setShadowIcon("res/RotateShadow.png");
            rotateCounterClockButton.setToolTipText(Lang
                .get("Rotate counter-clockwise"));

            rotateClockButton =
                new ImageButton("res/RRotate.png", "res/RRotate.png",
                    "res/RRotateDown.png");
            rotateClockButton.setAction(new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    Viewport.rotate(1);
                }
            });
            rotateClockButton.setShadowIcon("res/RRotateShadow.png");
            rotateClockButton
                .setToolTipText(Lang.get("Rotate clockwise"));

            annotateButton =
                new ImageButton("res/Annotate.png", "res/Annotate.png",
                    "res/AnnotateDown.png");
            annotateButton.setAction(new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    Actions.annotatePic();
                }
            });
            annotateButton.setShadowIcon("res/AnnotateShadow.png");
            annotateButton.setToolTipText(Lang.get("Caption"));

            // Ten nav buttons get a fixed 34x28 size here. tagFavoriteButton is not in the list,
            // so it keeps its own size.
            setCenterButtonAttributes(annotateButton);
            setCenterButtonAttributes(rotateCounterClockButton);
            setCenterButtonAttributes(rotateClockButton);
            setCenterButtonAttributes(previousButton);
            setCenterButtonAttributes(nextButton);
            setCenterButtonAttributes(previousInFolderButton);
            setCenterButtonAttributes(nextInFolderButton);
            setCenterButtonAttributes(randomButton);
            setCenterButtonAttributes(sizeToggleButton);
            setCenterButtonAttributes(fullScreenButton);

            // A horizontal box holding the File menu and the menu toggle button, with no painted
            // background and no margins.
            fileMenuBar = new MenuBar();
            fileMenuBar.paintBack = false;
            fileMenuBar.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
            fileMenuBar.setMargin(new Insets(0, 0, 0, 0));
            fileMenuBar.setAlignmentX(Component.LEFT_ALIGNMENT);
            fileMenuBar.setLayout(new BoxLayout(fileMenuBar, BoxLayout.X_AXIS));

            winButtonsBox = new JPanel(new BorderLayout());
            MenuBar.setRigidSize();

            // Fixed at 30x30. updateMenuToggleButton sets its icons and tooltip, and it is called
            // again after Borders.updateBorders.
            menuToggleButton = new ImageButton();
            updateMenuToggleButton();
            menuToggleButton.setShadowIcon("res/AppIconShadow.png");
            menuToggleButton.shadowDepth = 1;
            menuToggleButton.setMaximumSize(new Dimension(MENU_HEIGHT,
                MENU_HEIGHT));
            menuToggleButton.setMinimumSize(new Dimension(MENU_HEIGHT,
                MENU_HEIGHT));
            menuToggleButton.setPreferredSize(new Dimension(MENU_HEIGHT,
                MENU_HEIGHT));
            menuToggleButton.setAction(new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    viewport.toggleMenu();
                    Actions.buttonPressed();
                }
            });
            setButtonAttributes(menuToggleButton);

            // In left orientation the glue pushes the File menu and toggle to the right end of
            // this bar, which itself sits on the east side of menuBar; otherwise the toggle comes
            // first at the far left.
            if (isLeftOrient()) {
                fileMenuBar.add(Box.createHorizontalGlue());
                fileMenuBar.add(fileMenu);
                fileMenuBar.add(menuToggleButton);
            } else {
                fileMenuBar.add(menuToggleButton);
                fileMenuBar.add(fileMenu);
            }

            // Preferred size 68x30. It is filled further down with either three window buttons or
            // a 2 px strut, depending on the minimalist-borders option.
            JPanel windowButtons = new JPanel();
            windowButtons.setOpaque(false);
            windowButtons.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 0));
            windowButtons.setPreferredSize(new Dimension(68, MENU_HEIGHT));
            if (isLeftOrient()) {
                winButtonsBox.add(windowButtons,
                    BorderLayout.WEST);
            } else {
                winButtonsBox.add(windowButtons,
                    BorderLayout.EAST);
            }
            winButtonsBox.setOpaque(false);
            winButtonsBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

            slideshowPanel = new SlideshowPanel();
            // spc is the 15 px gap placed outside the outermost buttons on each side.
            int spc = 15;
            middleNav = new MiddleNav();

            navPanel = new NavPanel();
            navPanel.add(middleNav, BorderLayout.CENTER);

            // Left to right the nav bar reads: 15 px gap, favorite, caption, rotate
            // counter-clockwise, middleNav, rotate clockwise, size toggle, full screen, 15 px gap.
            final JPanel westButtons = new JPanel(new BorderLayout());
            westButtons.setOpaque(false);
            westButtons.setBorder(BorderFactory.createEmptyBorder());
            final JPanel westButton = new JPanel(new BorderLayout());
            westButton.setOpaque(false);
            westButtons.setBorder(BorderFactory.createEmptyBorder());
            westButton.add(Box.createHorizontalStrut(spc),
                BorderLayout.WEST);
            westButton.add(tagFavoriteButton, BorderLayout.CENTER);
            westButtons.add(westButton, BorderLayout.WEST);
            westButtons.add(annotateButton, BorderLayout.CENTER);
            westButtons.add(rotateCounterClockButton, BorderLayout.EAST);

            final JPanel eastButtons = new JPanel(new BorderLayout());
            eastButtons.setOpaque(false);
            eastButtons.setBorder(BorderFactory.createEmptyBorder());
            eastButtons.add(rotateClockButton, BorderLayout.WEST);
            eastButtons.add(sizeToggleButton, BorderLayout.CENTER);
            final JPanel eastButton = new JPanel(new BorderLayout());
            eastButton.setOpaque(false);
            eastButton.setBorder(BorderFactory.createEmptyBorder());
            eastButton.add(Box.createHorizontalStrut(spc),
                BorderLayout.EAST);
            eastButton.add(fullScreenButton, BorderLayout.CENTER);
            eastButtons.add(eastButton, BorderLayout.EAST);

            navPanel.add(westButtons, BorderLayout.WEST);
            navPanel.add(eastButtons, BorderLayout.EAST);

            // The window buttons and the file menu bar swap sides with the button orientation,
            // while the nav panel always stays in the center.
            menuBar.setLayout(new BorderLayout());
            menuBar.setMargin(new Insets(0, 0, 0, 0));
            menuBar.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

            if (isLeftOrient()) {
                menuBar.add(winButtonsBox, BorderLayout.WEST);
                menuBar.add(navPanel, BorderLayout.CENTER);
                menuBar.add(fileMenuBar, BorderLayout.EAST);
            } else {
                menuBar.add(fileMenuBar, BorderLayout.WEST);
                menuBar.add(navPanel, BorderLayout.CENTER);
                menuBar.add(winButtonsBox, BorderLayout.EAST);
            }

            // Holds the view menu. Opening it sets navBarPopupShowing; closing it resets the
            // viewport and starts the delayed clearing of that flag.
            navBarPopup = new JPopupMenu();
            navBarPopup.add(menus.getViewMenu());

            navBarPopup.addPopupMenuListener(new PopupMenuListener() {
                public void popupMenuCanceled(PopupMenuEvent e) {
                }

                public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                    navBarPopupShowing = true;
                }

                public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                    Viewport.resetThenMove();
                    (new ViewportCursorReseter()).start();
                }
            });

            // Registered as the component popup, so the platform popup trigger anywhere on the bar
            // opens it.
            menuBar.setComponentPopupMenu(navBarPopup);

            // With minimalist borders the app draws its own buttons in a 1x3 grid, ordered by side
            // and style. For example, right orientation with non-Mac buttons gives minimize,
            // maximize, close. Without the option, the OS title bar stays and only a 2 px strut is
            // added.
            if (Opts.getBooleanOption("Minimalist window borders",
                false)) {
                windowButtons.setLayout(new GridLayout(1, 3));
                if (isLeftOrient()) {
                    windowButtons.add(closeBrowserButton);
                    if (Icons.isMacButtons()) {
                        windowButtons.add(minimizeButton);
                        windowButtons.add(toggleMaximizedButton);
                    } else {
                        windowButtons.add(toggleMaximizedButton);
                        windowButtons.add(minimizeButton);
                    }
                } else {
                    if (Icons.isMacButtons()) {
                        windowButtons.add(toggleMaximizedButton);
                        windowButtons.add(minimizeButton);
                        windowButtons.add(closeBrowserButton);
                    } else {
                        windowButtons.add(minimizeButton);
                        windowButtons.add(toggleMaximizedButton);
                        windowButtons.add(closeBrowserButton);
                    }
                }
            } else {
                windowButtons.setLayout(new GridLayout(1, 1));
                windowButtons.add(Box.createHorizontalStrut(2));
            }

            // The frame starts always-on-top. setAlwaysOnTop applies the user's option later.
            Window.frame = new JFrame();
            Window.frame.setAlwaysOnTop(true);

            // The frame is undecorated only under the same minimalist option. The content pane
            // starts with the unfocused border.
            Window.frame.setUndecorated(Opts.getBooleanOption("Minimalist window borders",
                false));
            if (Window.frame.getContentPane() instanceof JComponent) {
                ((JComponent) Window.frame.getContentPane())
                    .setBorder(Borders.BORDER_UNFOCUSED);
            }
            Window.frame.setResizable(true);
            // Maximized bounds reach 2 px past every screen edge. A 1920x1080 screen gives (-2,
            // -2, 1924, 1084), so the content pane border falls just off screen.
            int SIDES = 2;
            Window.frame.setMaximizedBounds(new Rectangle(-SIDES, -SIDES,
                (int) Toolkit.getDefaultToolkit().getScreenSize()
                    .getWidth() + (SIDES * 2), (int) Toolkit
                    .getDefaultToolkit().getScreenSize().getHeight()
                    + (SIDES * 2)));

            // Each activation starts a Fix.ToFronter thread.
            Window.frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowActivated(WindowEvent e) {
                    (new Fix.ToFronter()).start();
                }
            });

            Borders.updateBorders();
            updateMenuToggleButton();

            // The tree must be set up here, because displayFrame wraps it in a scroll pane and
            // registers listeners on it.
            Tree.initOurTree(b, false);
            updateWindowTransparency();
            displayFrame();
            ToolTipManager.sharedInstance().registerComponent(tree);

            // After the frame is shown, the first row is selected and the tree is registered as
            // its own expansion and will-expand listener.
            Tree.requestTreeFocus();
            tree.setSelectionRow(0);
            Tree.updateTreeRowHeight();
            tree.addTreeExpansionListener(tree);
            tree.addTreeWillExpandListener(tree);
            Tree.addMouse();
            isOutOfMemory = false;

            // The default mnemonic is F; Spanish switches it to A, and German and French to D. The
            // static field keeps whatever value was set last.
            if (Lang.getCurrentLanguageCode().equals("es"))
                FILE_MENU_KEY_MNEMONIC = KeyEvent.VK_A;
            else if (Lang.getCurrentLanguageCode().equals("de") || Lang.getCurrentLanguageCode().equals("fr"))
                FILE_MENU_KEY_MNEMONIC = KeyEvent.VK_D;

            fileMenu.setMnemonic(FILE_MENU_KEY_MNEMONIC);
        }
    }

    public static int FILE_MENU_KEY_MNEMONIC = KeyEvent.VK_F;
    /**
     * The tooltip follows the viewport's thumbnail-menu state and is skipped while the viewport is
     * null. The icons are always reset, at 16 px, with the third one as the pressed variant.
     */
    public static void updateMenuToggleButton() {
        if (viewport != null) {
            if (viewport.getMenuShowing()) {
                menuToggleButton.setToolTipText(Lang.get("Hide thumbnails"));
            } else {
                menuToggleButton.setToolTipText(Lang.get("Show thumbnails"));
            }
        }

        menuToggleButton.setIcons(Icons.getAppIcon(MENU_HEIGHT - 14, false, false, false),
            Icons.getAppIcon(MENU_HEIGHT - 14, false, false, false),
            Icons.getAppIcon(MENU_HEIGHT - 14, false, true, false));
    }

    /**
     * Runs on a new thread so that option reads and the window-opacity call stay off the caller's
     * thread.
     */
    public static void updateWindowTransparency() {
        new UpdateWinTransparent().start();
    }

    static class UpdateWinTransparent extends Thread {
        @Override
        public void run() {
            try {
                // The transparency option defaults to 20 here, and any value above 0 makes the
                // frame non-opaque. A failure is printed and ignored, and the menu colors below
                // are still applied.
                if (Opts.getIntegerOption("Window transparency",
                    20).intValue() > 0)
                    AWTUtilities.setWindowOpaque(Window.frame, false);
                else
                    AWTUtilities.setWindowOpaque(Window.frame, true);
            } catch (Exception e) {
                e.printStackTrace(System.err);
            }

            // Translucent menus get black backgrounds with the look and feel's green text;
            // otherwise menus are white with black text. The viewport context menu is rebuilt to
            // pick up the change.
            if (Opts.getBooleanOption("Translucent menus", true)) {
                DortelioLookAndFeel.translucentMenus = true;
                DortelioLookAndFeel.popupMenuBackgroundCol = Color.BLACK;
                DortelioLookAndFeel.popupMenuForegroundCol = DortelioLookAndFeel.GREEN;
            } else {
                DortelioLookAndFeel.translucentMenus = false;
                DortelioLookAndFeel.popupMenuBackgroundCol = Color.WHITE;
                DortelioLookAndFeel.popupMenuForegroundCol = Color.BLACK;
            }

            Viewport.updateContextMenu();
        }
    }

    /**
     * True only for the exact option value "on the left".
     */
    private static boolean isLeftOrient() {
        return Opts.getStringOption("Layout OS buttons orientation").equals("on the left");
    }

    /**
     * Derives the panel color from the background color through GraphicsOps.getRatioCol with 0.74
     * and 1.0. treeWrap must already exist, so this only works from displayFrame onwards.
     */
    public void updateTreeBackground() {
        treeWrap.setBackground(GraphicsOps.getRatioCol(getBackgroundColor(), 0.74f, 1.0f));
    }

    /**
     * A non-opaque panel that paints its own background with alpha taken from the transparency
     * option.
     */
    class TreeWrap extends JPanel {
        public TreeWrap() {
            super();
            setOpaque(false);
        }

        @Override
        public void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g;
            // Alpha is 1 minus the option as a fraction. The option defaults to 74 here, giving
            // 0.26; a setting of 20 gives 0.8. When areWR is false and isXP is true, the fill is
            // fully opaque.
            if (ProxyWindow.areWR() || !ProxyWindow.isXP()) {
                float al =
                    1f
                        - (Opts.getIntegerOption("Window transparency",
                            74).intValue() / 100f);
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                    al));
            }

            g2.setColor(getBackground());
            g2.fillRect(0, 0, getWidth(), getHeight());
            // The composite is set back to opaque so that painting after this fill is not faded.
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                1f));
            super.paintComponent(g);
        }
    }

    /**
     * Blocks the calling thread in 250 ms steps for as long as the frame is null. There is no
     * timeout.
     */
    public static void waitForFrame() {
        while (Window.frame == null) {
            Actions.pause(250);
        }
    }

    public static void waitForViewport() {
        while (viewport == null) {
            Actions.pause(250);
        }
    }

    /**
     * Builds the panes around the tree and the viewport, restores the saved window state and shows
     * the frame. It is called from InitGUI's thread.
     */
    public void displayFrame() {
        waitForFrame();
        // A Window.WindowClosing listener handles closing, and a new Window instance is added as
        // the focus listener.
        Window.frame.addWindowListener(new Window.WindowClosing());
        Window.frame.addWindowFocusListener(new Window());

        // One key listener instance serves both the tree and the menu bar.
        browserKeyListener =
            new BrowserKeyListener(this, viewport, Window.frame);
        tree.addKeyListener(browserKeyListener);
        menuBar.addKeyListener(browserKeyListener);

        // The tree scrolls vertically only, with a transparent scroll pane and viewport and a
        // custom scrollbar UI.
        treeScrollPane = new JScrollPane(tree);
        treeScrollPane.setMinimumSize(new Dimension(0, 0));
        treeScrollPane
            .setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        treeScrollPane.setOpaque(false);
        treeScrollPane
            .setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        tree.setBorder(BorderFactory.createEmptyBorder(2, 2, 12, 2));
        tree.setOpaque(false);
        treeScrollPane.setOpaque(false);
        treeScrollPane.getViewport().setOpaque(false);
        treeScrollPane.getVerticalScrollBar().setUI(
            new ScrollBarUI(treeScrollPane.getVerticalScrollBar()));

        // The viewport's own thread is created here but not started until the frame is visible at
        // the end of this method.
        Thread runThread = new Thread(viewport);

        treeWrap = new TreeWrap();
        treeWrap.setUI(new BasicPanelUI());
        updateTreeBackground();
        treeWrap.setLayout(new BorderLayout());
        treeWrap.add(treeScrollPane, BorderLayout.CENTER);
        treeWrap.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

        // In both layouts the divider starts where the tree panel takes the whole width (frame
        // width when the tree is on the left, 0 when it is on the right). UpdateDividerSize moves
        // it later.
        if (!viewportIsRight) {
            splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeWrap, viewport);
            splitPane.setDividerLocation(Window.frame.getWidth());
        } else {
            splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, viewport, treeWrap);
            splitPane.setDividerLocation(0);
        }

        splitPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        splitPane.setBackground(getBackgroundColor());
        splitPane.setDividerSize(0);

        // The divider at 31 shows the 30 px bar; showNavBar moves it to 0 to hide the bar.
        navPane =
            new JSplitPane(JSplitPane.VERTICAL_SPLIT, menuBar, splitPane);
        navPane.setDividerSize(0);
        navPane.setDividerLocation(MENU_HEIGHT + 1);
        navPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

        Window.frame.getContentPane().add(navPane);

        // The nav bar starts visible unless auto-collapse is turned on.
        showNavBar(!Opts.getBooleanOption("Auto-collapse navigation bar",
            false));
        Window.frame.setIconImage(getAppIcon());
        Tree.postInitOurTree(this);
        doDateDiff();
        Actions.updatePicAdvanceFeedback();

        BrowserMouseListener browserMouseListener =
            new BrowserMouseListener(this);
        ((JComponent) Window.frame.getContentPane())
            .addMouseMotionListener(browserMouseListener);
        ((JComponent) Window.frame.getContentPane())
            .addMouseListener(browserMouseListener);
        (Toolkit.getDefaultToolkit()).setDynamicLayout(true);

        // The frame is set to the normal state first, then the saved state is restored, and
        // checkBounds re-centers it if it ended up off the usable screen area.
        Window.frame.setExtendedState(Frame.NORMAL);
        Window.loadFrameState();
        checkBounds();
        stillLoading = false;
        // Tips appear only if they have not been shown today, the tips-off file is absent, and the
        // browser is at the root folder.
        if (!TipsOfTheDay.Tips.tipsHaveShownToday() && shouldShowTips()
            && subdir.equals(""))
            TipsOfTheDay.launchTipOfTheDay();
        BrowserKeyListener.lastPicAdvance = 1;

        // Always-on-top is forced again just before the frame is shown, and both ToFronter and
        // toFront are used to bring it to the front.
        Window.frame.setAlwaysOnTop(true);
        Window.frame.setVisible(true);
        (new Fix.ToFronter()).start();
        Window.frame.toFront();
        // The viewport thread starts only now, once the frame is visible. spDelete then removes
        // the sp marker.
        runThread.start();
        spDelete();
    }

    /**
     * A relative path, so state files resolve against the current working directory.
     */
    public static String getStateDirectoryName() {
        return ".SlidesData";
    }

    public static JFrame getFrame() {
        return Window.frame;
    }

    public static JTree getTree() {
        return tree;
    }

    /**
     * True exactly when the tips-off file is absent; the file's contents are never read.
     */
    public static boolean shouldShowTips() {
        if (new File(TipsOfTheDay.tipShowFile).exists())
            return false;
        else
            return true;
    }

    /**
     * Passing false writes "false" to the tips-off file, which suppresses tips. Passing true
     * deletes that file if it exists.
     */
    public void showTipsAtStartup(boolean b) {
        if (!b) {
            Files.writeFile(TipsOfTheDay.tipShowFile, "false");
        } else {
            File tf = new File(TipsOfTheDay.tipShowFile);
            if (tf.exists()) {
                tf.delete();
            }
        }
    }

    /**
     * Options are loaded first so the look-and-feel choice can be read. Only the exact value
     * naming the bundled look and feel installs it by class name; any other value uses the system
     * look and feel. A failure is printed and the current look and feel stays.
     */
    public static void setLAF() {
        Actions.initOpts();
        UIManager.put("swing.boldMetal", Boolean.FALSE);
        try {
            if (!Opts.getStringOption("Look and Feel").equals("Dortelio"))
                UIManager.setLookAndFeel(UIManager
                    .getSystemLookAndFeelClassName());
            else
                UIManager.setLookAndFeel("com.dortelio.plaf.DortelioLookAndFeel");
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }

    }

    /**
     * A one-shot flag: the next getRestoreOptions call returns a fresh Options object instead of
     * the saved ones and clears the flag.
     */
    public static boolean doRestoreApp = false;

    public Options getRestoreOptions() {
        if (doRestoreApp) {
            doRestoreApp = false;
            return new Options();
        } else
            return Opts.loadOptions(true);
    }

    /**
     * Keeps navBarPopupShowing true for 1242 ms after the popup closes. If the sleep throws, the
     * trace is printed and the flag stays true.
     */
    class ViewportCursorReseter extends Thread {
        @Override
        public void run() {
            try {
                sleep(1242);
                navBarPopupShowing = false;
            } catch (Exception e) {
                e.printStackTrace(System.err);
            }
        }
    }

    /**
     * Width used by setCenterButtonAttributes for every center button.
     */
    public static int NAV_BUTTONS_WIDTH = 34;

    /**
     * Leaves a 4 px right margin and no border.
     */
    public static void setButtonAttributes(JButton button) {
        button.setMargin(new Insets(0, 0, 0, 4));
        button.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    }

    /**
     * Preferred, maximum and current size are all set to 34x28, so layouts cannot stretch these
     * buttons.
     */
    public static void setCenterButtonAttributes(JButton b) {
        b.setMargin(new Insets(0, 0, 0, 0));
        b.setPreferredSize(new Dimension(NAV_BUTTONS_WIDTH, MENU_HEIGHT - 2));
        b.setMaximumSize(new Dimension(NAV_BUTTONS_WIDTH, MENU_HEIGHT - 2));
        b.setSize(new Dimension(NAV_BUTTONS_WIDTH, MENU_HEIGHT - 2));
    }

    /**
     * Applies the option, which defaults to false. This is what removes the always-on-top state
     * forced during startup.
     */
    public static void setAlwaysOnTop() {
        if (!Opts.getBooleanOption("Window always on top", false)) {
            Window.frame.setAlwaysOnTop(false);
        } else {
            Window.frame.setAlwaysOnTop(true);
        }
    }

    /**
     * Computed once and cached, and not cleared afterwards. Backslashes become slashes and only
     * the last segment is kept, so "C:\Pics\Summer" gives "Summer". A path ending in "/" gives an
     * empty label.
     */
    static String rootLabel = null;
    public static String getRootLabel() {
        if (rootLabel == null) {
            rootLabel = System.getProperty("user.dir").replaceAll("\\\\", "/");
            if (rootLabel.indexOf("/") > -1) {
                rootLabel =
                    rootLabel.substring(rootLabel.lastIndexOf("/") + 1);
            }
        }

        return rootLabel;
    }

    /**
     * When areWR is false and isXP is true, an IPanel is shown instead. Otherwise always-on-top is
     * dropped so the dialog can come forward, the dialog is created once, and later calls only
     * restore it from minimized.
     */
    public void showOptions() {
        if (!ProxyWindow.areWR() && ProxyWindow.isXP()) {
            new ProxyWindow.IPanel();
        } else {
            Window.frame.setAlwaysOnTop(false);

            if (optionsDialog == null) {
                optionsDialog = new OurOptionsDialog(this);
            } else
                optionsDialog.frame.setExtendedState(Frame.NORMAL);
        }
    }

    /**
     * Sleeps d milliseconds on a separate thread and then calls updateMenus. The favorite button
     * uses it with a delay of 100.
     */
    public void updateMenusLater(int d) {
        (new UpdateMenusLater(d)).start();
    }

    class UpdateMenusLater extends Thread {
        int d;

        public UpdateMenusLater(int d) {
            this.d = d;
        }

        @Override
        public void run() {
            try {
                sleep(d);
            } catch (Exception e) {
                e.printStackTrace(System.err);
            }

            updateMenus();
        }
    }

    /**
     * Clearing Viewport.bi makes the next repaint rebuild it. viewport must be non-null when this
     * is called.
     */
    public static void updateMenus() {
        Viewport.updateContextMenu();
        Viewport.bi = null;
        viewport.repaint();
    }

    /**
     * True while a soft or hard rebuild is underway. ReinitSoftAction ignores new requests while
     * it is set.
     */
    public static boolean refreshing = false;
    static Timer reinitSoftTimer;
    public static XMLMaker xmlMaker;

    /**
     * Saves the options, prepares for shutdown and unannounces, then hands the current options to
     * Main.runMB.
     */
    public static void reboot() {
        Opts.saveOptions();
        Actions.getReadyToShutDown();
        Actions.unannounce(false);
        Main.runMB(Opts.opts);
    }

    public void reinitSoft() {
        System.out.println("\nreinitSoft()");
        reinitSoft(false);
    }

    /**
     * Runs on a new thread so the caller does not wait. The actual rebuild is driven by a 100 ms
     * timer.
     */
    public void reinitSoft(boolean updateTreeUI) {
        (new ReinitSoftAction(updateTreeUI, this)).start();
    }

    /**
     * When a rebuild is already running, the request is dropped. Otherwise it marks refreshing and
     * starts the timer that waits for the busy feedback to clear.
     */
    class ReinitSoftAction extends Thread {
        boolean updateTreeUI;
        Browser browser;

        public ReinitSoftAction(boolean updateTreeUI, Browser browser) {
            super();
            this.updateTreeUI = updateTreeUI;
            this.browser = browser;
        }

        @Override
        public void run() {
            if (!refreshing) {
                refreshing = true;

                reinitSoftTimer = new Timer(100, new ReinitSoftTimer(updateTreeUI, browser));
                reinitSoftTimer.start();
            }
        }
    }

    /**
     * Fires on the event thread every 100 ms. While waiting feedback is on, it only asks the tree
     * traversal to cancel and tries again on the next tick. Once feedback is off, it empties the
     * tree and icon caches, starts FinishReinitSoft and stops the timer.
     */
    static class ReinitSoftTimer implements ActionListener {
        boolean updateTreeUI;
        Browser browser;

        public ReinitSoftTimer(boolean updateTreeUI, Browser browser) {
            this.updateTreeUI = updateTreeUI;
            this.browser = browser;
        }

        public void actionPerformed(ActionEvent e) {
            if (Graphic.getWaitingFeedback()) {
                TreeTraverse.cancelTraverse = true;
            } else {
                // Turns on the waiting feedback, which stays on until FinishReinitSoft turns it
                // off. The 50 ms sleep blocks the event thread.
                paint.setWaitingFeedback(true);
                try {
                    Thread.sleep(50);
                } catch (Exception ex) {
                    ex.printStackTrace(System.err);
                }

                refreshing = true;

                // Placeholder icons and tree nodes are released before freeing icon memory, and
                // the tree is then rebuilt on a separate thread.
                IconData.emptyPlaceholderIcons();
                Tree.emptyTree();
                IconData.freeAllMemory();

                (new FinishReinitSoft(browser, updateTreeUI)).start();
                if (reinitSoftTimer != null) {
                    reinitSoftTimer.stop();
                }

                reinitSoftTimer = null;
            }
        }
    }

    /**
     * Rebuilds the tree, selects, scrolls to and focuses the first row, then clears refreshing and
     * the feedback. Resetting xmlAutoHasRun lets MakeXMLAction rebuild the index on its next
     * eligible tick.
     */
    static class FinishReinitSoft extends Thread {
        Browser browser;
        boolean updateTreeUI;

        public FinishReinitSoft(Browser browser, boolean updateTreeUI) {
            this.browser = browser;
            this.updateTreeUI = updateTreeUI;
        }

        @Override
        public void run() {
            if (updateTreeUI) {
                tree.updateUI();
            }

            Tree.initOurTree(browser, true);
            Tree.updateTreeRowHeight();
            Tree.postInitOurTree(browser);

            TreePath newPath = tree.getPathForRow(0);
            tree.setSelectionPath(newPath);
            tree.scrollPathToVisible(newPath);

            tree.requestFocusInWindow();
            refreshing = false;
            paint.setWaitingFeedback(false);
            xmlAutoHasRun = false;
        }
    }

    public void reinitHard() {
        (new ReinitHard()).start();
    }

    /**
     * The aspect ratio is saved before reinitialize clears the viewport. refreshing is cleared as
     * soon as initBrowser returns, which can happen before InitGUI has finished rebuilding the
     * window.
     */
    class ReinitHard extends Thread {
        @Override
        public void run() {
            String saveRatio = Viewport.getAspectRatio();
            reinitialize();
            initBrowser(saveRatio);
            refreshing = false;
        }
    }

    /**
     * The saved frame state is written before the frame is disposed. The tree model's root is
     * emptied and the static references are set to null so that initBrowser can rebuild them.
     */
    private synchronized void reinitialize() {
        refreshing = true;
        if (tree != null && tree.getModel() != null) {
            ((DefaultTreeModel) tree.getModel()).setRoot(null);
        }

        Window.saveFrameState();
        tree = null;
        if (Window.frame != null) {
            Window.frame.dispose();
        }

        viewport = null;
        Window.frame = null;
        minimizeFrameAction = null;
        Tree.leadPath = null;
        treeScrollPane = null;
        splitPane = null;
        menuBar = null;
        toggleMaximizedButton = null;
        fullScreenButton = null;
        fileMenu = null;
        navPane = null;
        xmlMaker = null;
        IconData.freeAllMemory();
        System.gc();
    }

    /**
     * Holds the index builder started automatically by MakeXMLAction, as opposed to xmlMaker,
     * which makeXML fills.
     */
    public static XMLMaker xmlMakerAuto = null;

    static XMLMakerThread xmlMakerThread = null;

    /**
     * Counts only qualifying timer ticks. With steady activity the 100th tick, and so a memory
     * report, comes about every 74 s at 740 ms per tick.
     */
    static int makeXMLTicks = 0;
    /**
     * Starts as true, so the automatic index build does not run until a soft rebuild sets it to
     * false.
     */
    public static boolean xmlAutoHasRun = true;

    /**
     * Replaces any running check timer with a new 740 ms timer driven by MakeXMLAction.
     */
    class XMLMakerThread extends Thread {
        public boolean areDone = false;

        @Override
        public void run() {
            if (makeXMLTimer != null) {
                makeXMLTimer.stop();
            }

            makeXMLTimer = new Timer(740, new MakeXMLAction());
            makeXMLTimer.start();
        }
    }

    static Timer makeXMLTimer;

    /**
     * Acts only when the frame exists, there has been recent activity and the window is not
     * minimized. It then builds the index at most once per reset of xmlAutoHasRun.
     */
    static class MakeXMLAction implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            JFrame f = getFrame();
            if (f != null && Actions.recentActivity()
                && f.getExtendedState() != Frame.ICONIFIED) {
                if ((++makeXMLTicks) % 100 == 0) {
                    Actions.reportMem();
                }

                if (!xmlAutoHasRun) {
                    xmlAutoHasRun = true;
                    xmlMakerAuto =
                        new XMLMaker(System.getProperty("user.dir"),
                            indexFilename,
                            viewport, false);
                }
            }
        }
    }

    public static synchronized void makeXML() {
        makeXML(false);
    }

    /**
     * Synchronized on the class. It builds the index for the working directory into indexFilename,
     * and forceReload is passed through to XMLMaker.
     */
    public static synchronized void makeXML(boolean forceReload) {
        xmlMaker =
            new XMLMaker(System.getProperty("user.dir"),
                indexFilename, viewport, forceReload);
    }

    /**
     * Starts the checker only once, because xmlMakerThread is never set back to null.
     */
    public void startXMLChecker() {
        if (xmlMakerThread == null) {
            xmlMakerThread = new XMLMakerThread();
            xmlMakerThread.start();
        }
    }

    public static boolean initializingXML = false;

    /**
     * Reads the color map from the loaded options, falling back to white for the background and
     * black for the foreground.
     */
    public Color getBackgroundColor() {
        if (Opts.opts.colors.get("Background color") != null)
            return Opts.opts.colors.get("Background color");
        else
            return Color.WHITE;
    }

    public Color getForegroundColor() {
        if (Opts.opts.colors.get("Foreground color") != null)
            return Opts.opts.colors.get("Foreground color");
        else
            return Color.BLACK;
    }

    public static String getVideoPlayer() {
        return Opts.getStringOption("Movie player");
    }

    /**
     * "a/b/c" becomes "a/b". A path with no "/", such as "a", only beeps and stays as it is. The
     * soft rebuild runs in both cases.
     */
    public static void backspace(Browser browser) {
        int ind = subdir.lastIndexOf("/");
        if (ind > -1) {
            subdir = subdir.substring(0, ind);
        } else {
            Toolkit.getDefaultToolkit().beep();
        }

        browser.reinitSoft();
    }

    /**
     * The path is built the same way as the user-home folder field, so this removes the sp file
     * under it.
     */
    public static void spDelete() {
        try {
            File df = new File(System.getProperty("user.home") + "/" + Borders.cb + "/sp");
            if (df.exists()) {
                df.delete();
            }
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }

    /**
     * On a 1920x1080 screen the test area is (100, 100, 1720, 880). A frame that overlaps none of
     * it is centered in the available space.
     */
    private void checkBounds() {
        Dimension r = Toolkit.getDefaultToolkit().getScreenSize();
        if (!Window.frame.getBounds().intersects(
            new Rectangle(100, 100, (int) r.getWidth() - 200,
                (int) r.getHeight() - 200))) {
            Dialogs.centerFrameInAvailableSpace(Window.frame);
        }
    }

    public Image getAppIcon() {
        return Icons.getAppIcon(16);
    }

    /**
     * Switches the tooltip, shadow and icons to the restore look. The tooltip key is "Restore"
     * when double-click maximizes the window and "Restore FS" otherwise.
     */
    public static void toggleMaximizedButtonToRestore() {
        if (toggleMaximizedButton != null) {
            if (Opts.getBooleanOption("Allow double click", true)
                && Opts.getStringOption("Double click type").equals(
                    "Window maximized mode")) {
                toggleMaximizedButton.setToolTipText(Lang.get("Restore"));
            } else {
                toggleMaximizedButton.setToolTipText(Lang.get("Restore FS"));
            }
        }

        if (toggleMaximizedButton != null) {
            toggleMaximizedButton.setShadowIcon("res/WindowRestoreShadow.png");
        }

        if (toggleMaximizedButton != null) {
            toggleMaximizedButton.setIcons(Icons.getRestoreIcon(false, false),
                Icons.getRestoreIcon(true, false), Icons.getRestoreIcon(
                    false, true));
        }
    }

    /**
     * Returns a Lang key: "Maximize DC" when double-click is on and set to maximize the window,
     * otherwise "Maximize".
     */
    private static String getMaxToggleTip() {
        String ret = "Maximize";

        if (Opts.getBooleanOption("Allow double click", true)
            && Opts.getStringOption("Double click type").equals(
                "Window maximized mode")) {
            ret = "Maximize DC";
        }

        return ret;
    }

    /**
     * Returns a Lang key: "Full screen toggle DC" when double-click is on and set to full screen
     * mode, otherwise "Full screen toggle".
     */
    private static String getFullScreenToggleTip() {
        String ret = "Full screen toggle";

        if (Opts.getBooleanOption("Allow double click", true)
            && Opts.getStringOption("Double click type").equals(
                "Full screen mode")) {
            ret = "Full screen toggle DC";
        }

        return ret;
    }

    /**
     * Also refreshes the full-screen tooltip, because both tips depend on the same double-click
     * options.
     */
    public static void toggleMaximizedButtonToMaximize() {
        if (toggleMaximizedButton != null) {
            toggleMaximizedButton.setToolTipText(Lang
                .get(getMaxToggleTip()));
        }

        if (toggleMaximizedButton != null) {
            toggleMaximizedButton
                .setShadowIcon("res/WindowMaximizeShadow.png");
        }

        if (toggleMaximizedButton != null) {
            toggleMaximizedButton.setIcons(Icons.getMaximizeIcon(false, false),
                Icons.getMaximizeIcon(true, false), Icons.getMaximizeIcon(
                    false, true));
        }

        if (fullScreenButton != null) {
            fullScreenButton.setToolTipText(Lang
                .get(getFullScreenToggleTip()));
        }
    }

    /**
     * Set by initBrowser from the Layout option. It decides pane order and how divider positions
     * are computed.
     */
    static boolean viewportIsRight = false;
    /**
     * Delegates to the no-argument form.
     */
    public void updateDividerSize(String from) {
        updateDividerSize();
    }

    public void updateDividerSize() {
        (new UpdateDividerSize()).start();
    }

    /**
     * Runs at minimum priority. With the menu showing, tree width 300, frame width 1000 and a 12
     * px scrollbar, x = min(300, 500) + 12 = 312. A left tree then puts the divider at 316, passed
     * through getMenuDiv; a right tree puts it at 1000 - 312 - 8 = 680.
     */
    class UpdateDividerSize extends Thread {
        @Override
        public void run() {
            setPriority(MIN_PRIORITY);
            if (viewport != null) {
                if (viewport.getMenuShowing()) {
                    if (tree != null && splitPane != null) {
                        int x, adj;
                        adj = treeScrollPane.getVerticalScrollBar().getWidth();
                        x = Math.min(tree.getOurWidth(), Window.frame.getWidth() / 2) + adj;
                        if (viewportIsRight) {
                            x = Window.frame.getWidth() - x - 8;
                        } else {
                            x = x + 4;
                        }
                        if (x != splitPane.getDividerLocation()) {
                            splitPane.setDividerLocation(getMenuDiv(x));
                        }
                    }
                } else {
                    // With the menu hidden, the tree is collapsed to 0 on the left or pushed to
                    // the frame width on the right, but only when the divider is currently above
                    // 0.
                    if (splitPane != null && splitPane.getDividerLocation() > 0) {
                        if (!viewportIsRight) {
                            splitPane.setDividerLocation(0);
                        } else {
                            splitPane.setDividerLocation(Window.frame.getWidth());
                        }
                    }
                }

                updateMenuToggleButton();
                MenuBar.setRigidSize();
            }
        }
    }

    /**
     * Remember the last left-side divider position and the last positive step between positions,
     * for getMenuDiv.
     */
    int lastMenuDivX = 0;
    int lastMenuDivXDiff = 0;
    /**
     * Right-side layouts pass through unchanged. On the left, a move back by exactly the last
     * growth is blocked: after 316 to 320 (a step of 4), a request for 316 returns 320 again,
     * while other moves are followed and recorded.
     */
    private int getMenuDiv(int x) {
        if (viewportIsRight) {
            return x;
        }

        if (x != lastMenuDivX) {
            if (lastMenuDivXDiff > 0 &&
                (x + lastMenuDivXDiff) == lastMenuDivX) {
                x = lastMenuDivX;
            } else {
                if (lastMenuDivX > 0) {
                    lastMenuDivXDiff = x - lastMenuDivX;
                }
            }
        }

        lastMenuDivX = x;
        return x;
    }

    public static void toggleNavBar() {
        showNavBar(!navBarShowing);
    }

    /**
     * navBarShowing records the request even when hiding is refused. Hiding happens only when no
     * window drag is in progress and the nav bar hide option is on; otherwise the divider stays at
     * 31.
     */
    public static void showNavBar(boolean show) {
        navBarShowing = show;
        if (!navBarShowing && !draggingWindow
            && Opts.getBooleanOption("Allow nav bar hide", true))
            navPane.setDividerLocation(0);
        else
            navPane.setDividerLocation(MENU_HEIGHT + 1);
        if (Window.frameOwnsFocus)
            Tree.requestTreeFocus();
    }

    public static void setAutoRotate(boolean auto) {
        autoRotate = auto;
    }

    public static boolean getAutoRotate() {
        return autoRotate;
    }

    /**
     * With Shift held while auto-rotate is off, rightRotate is flipped before auto-rotate turns
     * on. Any other call clears rightRotate and flips auto-rotate. So Shift from off with
     * rightRotate false ends with both true.
     */
    public static void toggleAutoRotate(boolean isShift) {
        if (isShift && !autoRotate) {
            if (Viewport.rightRotate) {
                Viewport.rightRotate = false;
            } else {
                if (autoRotate) {
                    autoRotate = false;
                }

                Viewport.rightRotate = true;
            }
        } else {
            Viewport.rightRotate = false;
        }

        autoRotate = !autoRotate;
        updateMenus();
    }

    /**
     * Records the click time and returns keyboard focus to the tree.
     */
    public void viewportMouseWasClicked() {
        doDateDiff();
        Tree.requestTreeFocus();
    }

    static Date lastKeyOrMouseClick;
    static Date lastSelectionEvent;
    static Date lastRepaintRequest = new Date();

    /**
     * Updates only the repaint timestamp, leaving the key and mouse click time as it was.
     */
    public static void doDateDiffSoft() {
        lastRepaintRequest = new Date();
    }

    /**
     * Records the time of the latest key or mouse click. initBrowser, displayFrame and viewport
     * clicks call it.
     */
    public static void doDateDiff() {
        lastKeyOrMouseClick = new Date();
    }
}
