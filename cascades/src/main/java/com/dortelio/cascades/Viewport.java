/*
 * Shows the current slide in an AWT component and draws the feedback text and overlays painted on
 * top of it. A new picture arrives through setImage, which hands the work to a SetImage thread.
 * That thread loads the image and waits for it, resets the view, preloads neighbouring tree
 * entries and updates the frame title. When the file changes, it also starts a FadeAdvanceThread
 * that raises fadeAlpha from 0 to 1. Each paint runs fitPicView to turn the static PicView pv and
 * the component size into a scale factor and paint offsets, then reuses or rebuilds the back
 * buffer bi and cross-fades it over previousBi. Most fields are static, so several threads and the
 * Swing timers that show and fade messages all share them.
 */
package com.dortelio.cascades;

import com.dortelio.cascades.gui.SlideshowPanel;
import com.dortelio.util.Dialogs;
import com.dortelio.util.GraphicsOps;
import com.dortelio.util.Lang;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.util.Date;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 *  The image area.
 *  Paints the current image and its feedback messages, and accepts mouse wheel events for zooming.
 */
public class Viewport extends java.awt.Component implements Runnable, MouseWheelListener, ImageObserver,
    SlidesViewport
{
    /**
     * Only the last path segment of the current image, taken after the final "/", and later turned
     * into the menu title by updateTitle.
     */
    public static String displayFilename = "";
    /**
     * Holds everything from the last "/" onward, so it always starts with "/", e.g. "./pics/a.jpg"
     * gives "/a.jpg"; updateTitle checks it against PFX.
     */
    static String imgFilename = "";
    /**
     * Set by SetImage to the path with a guaranteed "/" or "./" prefix; stays null until the first
     * image is set, which is why imageUpdate checks it for null.
     */
    static String fullFilename;
    /**
     * updateTitle builds an encoded display name only for image names ending with this suffix.
     */
    public static final String PFX = ".db";
    public static final String PFXM = ".dbm";
    public static final String PFXT = ".tdb";
    public static final String PFXC = ".tdc";
    static String imgSize = "";
    /**
     * Lines of the feedback message; paint draws them while non-null, ShowFeedback.init sets them
     * and the timer clears them when the timeout ends.
     */
    static String[] currentMsg = null;
    public static String currentVideo = "";
    static String currentVideoFull = "";
    public static String currentVideoLabel;
    static String frameTitle;
    static String menuTitle;
    static String encName;
    static String showName;
    /**
     * Empty until the first setImage, and setImage skips the fade while it is empty, so the very
     * first picture appears without a cross-fade.
     */
    static String lastImgFile = "";
    public static String cryptMsg = "";

    static final int CURSOR_HIDE_THRESHOLD = 1242;
    static final int DOUBLE_CLICK_THRESHOLD = 374;

    /**
     * Multiplier on the viewport size that fitPicView uses as the limit for the scaled image; at
     * 1.0 the scaled width never passes the viewport width before magnify is applied.
     * incStretchWidthThreshold shifts it.
     */
    static double STRETCH_WIDTH_THRESHOLD = 1.0;  /* Works in portrait and landscape modes */

    static int clickCount = 0;
    static int paintOffsetX = 0;
    static int paintOffsetY = 0;
    static int modifiedCount = 0;
    static int lastSelectedRow = 0;
    /**
     * Left at Java's default zeros, which the default RGB colour model reads as alpha 0, so the
     * 16x16 cursor image built from it is fully transparent.
     */
    static int[] pixels = new int[16 * 16];
    /**
     * Aspect-ratio text kept in the arithmetic form written by setAspectRatio and read back by
     * getAspectRatio, so setAspectRatio must run first.
     */
    static int[] ratio;
    /**
     * Alpha that paintMessage applies to the whole message; ShowFeedback lowers it linearly from 1
     * to 0 over the message timeout.
     */
    static float currentMessageAlpha = 1.0f;
    /**
     * 100% mode: fitPicView forces scaleFactor to 1, and the animated path draws the image at its
     * natural size.
     */
    static boolean noResize = false;
    static boolean draggingWindow = false;
    public static boolean resizingWindow = false;
    static boolean cursorHidden = false;
    public static boolean menuShowing = true;
    /**
     * True when SetImage got an empty path or one ending in "null"; paint then draws the
     * no-thumbnail message instead of an image.
     */
    static boolean unrepresentedFolderView = false;  
    /**
     * Chooses the direction of automatic rotation in getBufferedImg and fitPicView, and changes
     * how many quarter turns rotate applies.
     */
    static boolean rightRotate = false;
    /**
     * One-shot flag: the next SetImage reads it and then clears it.
     */
    static boolean checkForRedundantNavigation = false;
    static boolean stickMenu = false;
    static boolean isContextMenuClick = false;
    /**
     * When true, SetImage resizes and centres the frame around each newly loaded image.
     */
    static boolean alwaysCenter = false;
    /**
     * While true, the mouse wheel toggles the slideshow instead of zooming.
     */
    static boolean isRightClick = false;
    public static boolean waitingFeedback = false;
    public static boolean showThumbSizeFeedback = false;

    // The PicView instance contains information on how to render the image on screen (pan, zoom, etc.):
    static PicView pv = new PicView();
    /**
     * Static although it is assigned through an instance, so each new Viewport replaces the value
     * that every other use sees.
     */
    public static Browser browser;

    // Copy of the Graphics object passed to paint(), used for painting messages and overlays:
    static Graphics saveG = null;

    /**
     * The back buffer that was on screen before an image change; during a fade it is drawn with
     * alpha 1 - fadeAlpha under the new buffer.
     */
    static BufferedImage previousBi = null;
    /**
     * Back buffer holding the scaled, panned and possibly rotated image at the component's size;
     * null makes the next paint rebuild it.
     */
    static BufferedImage bi;
    /**
     * Current image from loadImg; rotate replaces it with its rotated copy when no animation is
     * running.
     */
    static Image img;
    /**
     * Graphics of the buffer most recently built by getBufferedImg.
     */
    static Graphics2D g2d;
    /**
     * Timestamp that resetThenMove refreshes, for example when the context menu closes.
     */
    static Date thenMove = new Date();
    /**
     * Invisible cursor that getCurrentCursor returns while cursorHidden is set.
     */
    Cursor transparentCursor = Toolkit.getDefaultToolkit().createCustomCursor
        ( Toolkit.getDefaultToolkit().createImage
        (new MemoryImageSource (16, 16, pixels, 0, 16)), new Point (0, 0), "invisiblecursor" );
    /**
     * Each font is passed through Lang.getInternationalizedFont; paintMessage can still shrink it
     * line by line to fit the width.
     */
    static Font WARNING_FONT = com.dortelio.util.Lang.getInternationalizedFont(new Font( "Arial", Font.BOLD, 174 ));
    static Font TH_FONT = com.dortelio.util.Lang.getInternationalizedFont(new Font( "Arial", Font.BOLD, 18 ));
    static Font CRYPT_MESSAGE_FONT = com.dortelio.util.Lang.getInternationalizedFont(new Font( "Arial", Font.BOLD, 16 ));
    static Font MESSAGE_FONT = com.dortelio.util.Lang.getInternationalizedFont(new Font( "Arial", Font.PLAIN, 42 ));
    static final Font THUMB_MESSAGE_FONT = com.dortelio.util.Lang.getInternationalizedFont(new Font( "Arial", Font.PLAIN, 16 ));
    public static JPopupMenu contextMenuPopup;
    /**
     * Swapped by ShowFeedback to the requested colour and restored from savedColor when that
     * message ends or is replaced.
     */
    static Color MESSAGE_FONT_COLOR = new Color( 250, 250, 124 );
    /**
     * Suffix that updateTitle appends to every frame title; init may add one ProxyWindow text to
     * it.
     */
    static String ftp = " - Dortelio Cascading Slides";

    
    /**
     *  Constructor.
     */
    public Viewport( Browser browser )
    {
        this.browser = browser;
        init();
    }
    
    /**
     * Static guard, so the title suffix is extended only once even if several Viewports are built,
     * while the wheel listener is still added for each instance.
     */
    private static boolean hasInit = false;
    private void init()
    {
        currentVideoLabel = currentVideo;
        if ( !hasInit )
        {
            // Only the first of the three checks that passes adds its text.
            if ( ProxyWindow.isVF() ) ftp += ProxyWindow.tp;
            else
            if ( ProxyWindow.areWRL() ) ftp += ProxyWindow.tp2;
            else
            if ( ProxyWindow.isVT() ) ftp += ProxyWindow.tp3;
        }
        addMouseWheelListener( this );
        hasInit = true;
    }

    /**
     * When true, fitPicView skips automatic rotation; rotate sets it for every non-zero rot and
     * Reseter clears it after each load.
     */
    static boolean supressRotate = false;
    /**
     * Number of manual quarter turns, kept in the range 0..3.
     */
    static int rot = 0;

    /**
     *  flip 90 degrees in whatever direction (takes current flip in account).
     */
    public static void rotate( int dir )
    {
        // The animation is paused first so that getRenderImg returns the still snapshot, and that
        // snapshot is what gets turned.
        if ( isAnimated && !animatePaused ) 
            toggleAnimatePause();  // Stop the animation to rotate it.
        // Wraps around for steps of one, e.g. 3 + 1 gives 4, which becomes 0, and 0 - 1 gives -1,
        // which becomes 3.
        rot += dir;
        if ( rot < 0 ) rot = 3;
        else if ( rot > 3 ) rot = 0;
        // j is how many 90-degree pixel turns to make. When the view was auto-rotated, setting
        // supressRotate drops that automatic turn, so the pixel turns must make up for it. E.g. an
        // auto-rotated left view (rightRotate false) turned by -1 reaches rot 3: the lost -90 plus
        // two -90 turns gives a net -180, one quarter beyond the old view. Turning +1 reaches rot
        // 1 and needs no pixels changed.
        int j = 1;
        if ( pv.rotated )
        {
            if ( ( !rightRotate ) && rot == 3 ) j = 2;
            else
            if ( ( !rightRotate ) && rot == 1 ) j = 0;
            else
            if ( rightRotate && rot == 1 ) j = 2;
            else
            if ( rightRotate && rot == 3 ) j = 0;
        }
        // Going back to rot 0 lets fitPicView rotate automatically again.
        if ( rot == 0 ) supressRotate = false;
        else supressRotate = true;

        Image rimg;
        BufferedImage nimg;
        Graphics2D g2;
        for ( int i = 0; i < j; i++ )
        {
            // Read again on every pass because the previous pass replaced img or imgAnimPaused, so
            // the turns add up; the new canvas swaps width and height.
            rimg = getRenderImg();

            // First compute an image on which to render the flipped perspective of the original image:
            nimg = new BufferedImage
                ( rimg.getHeight( Browser.viewport ), rimg.getWidth( Browser.viewport ), BufferedImage.TYPE_INT_RGB );

            // Render flipped perspective on this BufferedImage:
            g2 = (Graphics2D) nimg.getGraphics();

            // Shift so the image rotates within its square perimeter:
            g2.translate( dir * -( rimg.getWidth( Browser.viewport ) - rimg.getHeight( Browser.viewport ) ) / 2d, 
                dir * -( rimg.getWidth( Browser.viewport ) - rimg.getHeight( Browser.viewport ) ) / 2d );
            // After the shift, turning about the canvas centre keeps the picture on the canvas;
            // e.g. a 400x300 image with dir 1 is shifted by -50 on both axes onto a 300x400
            // canvas.
            g2.rotate( dir * 90d * Math.PI / 180d, nimg.getWidth() / 2d, nimg.getHeight() / 2d );
            g2.drawImage( rimg, 0, 0, null );
            if ( !isAnimated ) 
            {
                img = nimg;
            }
            else
            {
                // If animated, rotate the paused snapshot (imgAnimPaused):
                imgAnimPaused = nimg;
            }
        }
        // Dropping the buffer makes the next paint render the turned image.
        bi = null;
        Browser.viewport.repaint();
    }
    
    
    public Component getComponent()
    {
        return this;
    }
    
    /**
     * The four advance methods map directions to Actions navigation: north and south go to the
     * previous and next entry, east and west move within the current folder.
     */
    public void advanceNorth()
    {
        Actions.userRequestedPrevious( false );
    }
    
    public void advanceSouth()
    {
        Actions.userRequestedNext( false );
    }
    
    public void advanceEast()
    {
        Actions.userRequestedNextInFolder();
    }
    
    public void advanceWest()
    {
        Actions.userRequestedPreviousInFolder();
    }
    
    public void advanceRandom()
    {
        Actions.userRequestedRandom();
    }
    
    /**
     *  Rebuilds the context menu and the File menu later, on Swing's event thread.
     */
    public static void updateContextMenu()
    {
        // invokeLater only calls run() on Swing's event thread; no separate thread is started even
        // though UpdateContextMenus extends Thread.
        SwingUtilities.invokeLater( new UpdateContextMenus() );
    }
    
    static class UpdateContextMenus extends Thread
    {
        public void run()
        {
            // The check-box list is cleared before being rebuilt, so its items are not added
            // twice.
            Browser.menus.checkBoxMenuItems.clear();
            Browser.menus.reAddNavPopupCheckBoxes();
            if ( contextMenuPopup != null ) 
            {
                // Items are stripped from the old popup before a new popup replaces it.
                contextMenuPopup.removeAll();
            }
            // The File menu is emptied and refilled with the same items as the popup, with the
            // exit item added last.
            if ( Browser.fileMenu != null ) Browser.fileMenu.removeAll();
            
            contextMenuPopup = new JPopupMenu();
            Browser.menus.updateMenuItems( contextMenuPopup );
            Browser.menus.updateMenuItems( Browser.fileMenu );
            Browser.fileMenu.add( Browser.menus.getExitMenuItem() );
            contextMenuPopup.addPopupMenuListener
            (
                new PopupMenuListener() 
                {
                    public void popupMenuCanceled( PopupMenuEvent e ) {  }
                    public void popupMenuWillBecomeVisible( PopupMenuEvent e ) 
                    {
                    }
                    public void popupMenuWillBecomeInvisible( PopupMenuEvent e ) 
                    {
                        // Closing the popup counts as activity and refreshes thenMove.
                        Viewport.resetThenMove();
                    }
                }
            );
        }
    }

    /**
     * Set when a wheel move during a right click toggled the slideshow.
     */
    boolean slideshowRightClickToggled = false;
    
    public void mouseWheelMoved( MouseWheelEvent e )
    {
        Browser.doDateDiff();
        // With the right button held and mouse actions allowed, the wheel toggles the slideshow.
        // Otherwise wheeling up (negative rotation) zooms in and down zooms out by 1.074 per
        // event, whatever the number of notches.
        if ( isRightClick && Opts.getBooleanOption( "Allow mouse click actions", true ) ) 
        {
            SlideshowPanel.toggleSlideshow();
            slideshowRightClickToggled = true;
        }
        else
        if ( e.getWheelRotation() < 0 )
        {
            incMagnify( 1.074 );
        }
        else
        {
            decMagnify( 1.074 );
        }
    }
    
    /**
     * pv is changed between paints, so paint's opv copy already contains the new offset and would
     * not detect it; clearing bi forces the rebuild.
     */
    public void incHorizontal( int amt )
    {
        pv.offsetX += amt;
        bi = null;
        repaint();
    }
    
    public void incVertical( int amt )
    {
        // Subtracted, so a positive amount moves the picture up on screen.
        pv.offsetY -= amt;
        bi = null;
        repaint();
    }
    
    /**
     * Does not repaint; callers that need the change visible must repaint or clear bi.
     */
    public void resetOffsetsAndMagnification()
    {
        pv.offsetX = pv.offsetY = 0;
        pv.magnify = 1d;
    }
    
    public String getFullFilename()
    {
        return fullFilename;
    }
    
    /**
     * Unlike toggleNoResize, this leaves pan and zoom alone and shows no feedback.
     */
    public void setNoResize( boolean b )
    {
        noResize = b;
        Actions.updateSizeToggleButton();
        Borders.updateFrameBorder();
    }
    
    public void toggleNoResize(){ toggleNoResize( true ); }
    /**
     * reset is false only from magPerc, where magnify already sits at the 100% value and must not
     * be cleared.
     */
    public void toggleNoResize( boolean reset )
    {
        if ( reset ) resetOffsetsAndMagnification();   
        noResize = !noResize;
        Actions.updateSizeToggleButton();
        Borders.updateFrameBorder();
        // setPerc also calls showFeedback right after this; a call less than 250 ms after the last
        // accepted one is ignored, so the "100%" text usually stays.
        if ( noResize ) showFeedback( new String[]{ "100%" }, 1000, SlideshowPanel.startSlideshowCol );
        setPerc();
    }
    
    /**
     * Takes effect on the next paint, because there is no repaint here.
     */
    public void incStretchWidthThreshold( double d )
    {
        STRETCH_WIDTH_THRESHOLD += d;
    }

    public static void setCheckForRedundantNavigation( boolean b )
    {
        checkForRedundantNavigation = b;
    }
    
    /**
     *  Strips a leading "/" or "./" so that paths can be compared.
     */
    private String trimName( String s )
    {
        // Removes only one prefix: "./a/b.jpg" and "/a/b.jpg" both give "a/b.jpg"; a null name
        // gives "" through the caught exception.
        try
        {
            if ( s.startsWith( "/" ) ) return s.substring( 1, s.length() );
            if ( s.startsWith( "./" ) ) return s.substring( 2, s.length() );
        }
        catch ( NullPointerException npe )
        {
            return "";
        }
        return s;
    }
    
    /**
     * Used when the same image is requested again: after waiting 100 ms at low priority it
     * advances through the key listener.
     */
    class RedundantHandler extends Thread
    {
        public void run()
        {
            setPriority( Thread.MIN_PRIORITY );
            try{ sleep( 100 ); }catch( Exception e ) { e.printStackTrace( System.err ); }
            Browser.browserKeyListener.advance();
            Browser.doDateDiffSoft();
        }
    }

    /**
     * Runs on the caller's thread, so lastImgFile still holds the old name here. A fade is set up
     * only when a picture was already shown and the name differs.
     */
    public void setImage( String imgFile )
    {
        boolean doFade = false;
        if ( !lastImgFile.equals( "" ) && !imgFile.equals( lastImgFile ) )
        {
            doFade = true;
            // Captures the buffer on screen before SetImage and Reseter clear bi.
            previousBi = bi;
            // An older fade still running is told to stop before fadeAlpha is reset to 0, which
            // puts paint on its cross-fade path.
            if ( fadeAdvanceThread != null ) fadeAdvanceThread.done = true;
            fadeAlpha = 0f;
        }
        // Loading happens on its own thread so the caller is not blocked while the image loads.
        new SetImage( imgFile, doFade ).start();

        // In ratio mode with ProxyWindow.areWRL() true, a two-line warning is shown for 4000 ms.
        if ( Browser.isRatio && ProxyWindow.areWRL() )
        {
            showFeedback( new String[] 
            { 
                Lang.get( "LITE WARN 1" ), 
                Lang.get( "LITE WARN 2" ) 
            }, 4000 );
        }
    }

    /**
     *  Loads the new image and updates the view state, then starts the fade if one is requested.
     */
    class SetImage extends Thread
    {
        /**
         * The file name may be rewritten in run(), e.g. given a "./" prefix.
         */
        String imgFile;
        boolean doFade;
        public SetImage( String imgFile, boolean doFade )
        {
            this.imgFile = imgFile;
            this.doFade = doFade;
        }

        public void run()
        {
            // The names are compared after trimName, so "./a.jpg" and "a.jpg" count as the same;
            // this must happen before lastImgFile is overwritten on the next line.
            if ( checkForRedundantNavigation && !menuShowing && trimName(imgFile).equals( trimName(lastImgFile) ) )
            {
                new RedundantHandler().start();
            }

            lastImgFile = imgFile;

            try
            {
                // Remembers the first selected tree row; any failure is only logged.
                if ( Browser.getTree() != null && Browser.getTree().getSelectionRows() != null 
                     && Browser.getTree().getSelectionRows().length > 0 )
                    lastSelectedRow = Browser.getTree().getSelectionRows()[0];
            }
            catch ( Exception e ) { System.out.println( "setting lastSelectedRow failed (setImage)" ); }
            // Cleared after each load, so the redundancy check applies to one request only.
            checkForRedundantNavigation = false;

            // A bare name gets a separator, e.g. "a.jpg" becomes "./a.jpg", so the
            // lastIndexOf("/") calls below find one.
            if ( !imgFile.startsWith( "/" ) && !imgFile.startsWith( "./" ) ) imgFile = "./" + imgFile;

            fullFilename = imgFile;

            // A ratio-encoded name containing "(999999999)" turns on the CTRL+T thumbnail prompt
            // in paint.
            if ( getRatioFilename( fullFilename ).matches( ".*\\(999999999\\).*" ) ) paintEmptyThumbMsg = true;
            else paintEmptyThumbMsg = false;

            displayFilename = imgFile.substring( imgFile.lastIndexOf( "/" ) + 1 );
            // In this case img, pv and the video fields keep their previous values; only the flag
            // changes how paint draws.
            if ( imgFile == null || imgFile.length() <= 0 || imgFile.endsWith( "null" ) ) 
            {
                // By setting unrepresentedFolderView to true, we draw the browser image differently
                unrepresentedFolderView = true;
            }
            else
            {
                // Keeps the leading "/" (see imgFilename).
                imgFilename = imgFile.substring( imgFile.lastIndexOf( "/" ), imgFile.length() );
                loadImg( imgFile );
                if ( pv == null ) pv = new PicView();

                currentVideoLabel = imgFile;
                currentVideo = Video.getVideoName( imgFile );

                // Restore normal view state:
                resetOffsetsAndMagnification();
                unrepresentedFolderView = false;
            }
            
            // centerInScreen sizes the frame from img, so it must run after loadImg.
            if ( alwaysCenter ) centerInScreen();

            // Blocks until the image is fully loaded, so that the width and height read by
            // updateTitle and fitPicView are known.
            waitForImage( img );
            boolean doRepaint = true;
            // During a fade the FadeAdvanceThread repaints, so Reseter must not.
            if ( doFade ) doRepaint = false;

            // Reset animation control parameters:
            isAnimated = false;
            // The flags are reset here; imageUpdate sets isAnimated again when GIF frames arrive.
            animatePaused = false;
            // Preloading starts on its own thread after the current image is ready.
            preload();
            new Reseter( doRepaint ).start();
            updateTitle();
            if ( doFade )
            {
                bi = null;
                // Delays are in milliseconds. In a slideshow they are capped at the timeout times
                // 740, e.g. a timeout of 1 caps the default 1250 at 740.
                int del = Opts.getIntegerOption( "Fade delay normal", 250 );
                if ( SlideshowPanel.slideshowRunning ) 
                {
                    del = Opts.getIntegerOption( "Fade delay slideshow", 1250 );
                    
                    // Keep the fade shorter than the slideshow interval:
                    int maxDel = Opts.getIntegerOption( "Slideshow timeout", 10 ).intValue() * 740;
                    if ( del > maxDel ) del = maxDel;

                }
                // Stops any fade that started since setImage before starting this one.
                if ( fadeAdvanceThread != null ) fadeAdvanceThread.done = true;
                fadeAdvanceThread = new FadeAdvanceThread( del );
                fadeAdvanceThread.start();
            }
        }
    }
    
    /**
     * The thread waits 10 ms, rebuilds the menus, drops the old preloaded images and, if the
     * option is on, requests neighbours.
     */
    public static void preload() { new PreLoadImage().start(); }
    static class PreLoadImage extends Thread
    {
        public void run()
        {
            try{ sleep( 10 ); }catch( Exception e ) { e.printStackTrace( System.err ); }
            updateContextMenu();
            Graphic.preLoadedImgs.clear();  // Drop previously pre-loaded images
            if ( Opts.getBooleanOption( "Image pre-loading", true ) ) // Pre-load images
            {
                TreePath tp = Browser.tree.getSelectionPath();
                // On a collapsed folder that has children, the images inside it are preloaded as
                // well as the rows above and below.
                if ( TreeTraverse.hasChildren( tp ) && !Browser.tree.isExpanded( tp ) ) 
                    preLoadHorizontal();
                else 
                    preLoadVertical();
            }
        }
    }
    
    private static void preLoadVertical()
    {
        // When lastPicAdvance is 0 the previous row is requested first, otherwise the next row.
        if ( BrowserKeyListener.lastPicAdvance == 0 ) { preLoad( -1 ); preLoad( 1 ); }
        else { preLoad( 1 ); preLoad( -1 ); }
    }
    
    private static void preLoad( int amt )
    {
        // Rows wrap: row 0 with -1 gives the last row, and the last row with +1 gives row 0.
        int newRow = Browser.tree.getMinSelectionRow() + amt;
        if ( newRow < 0 ) newRow = Browser.tree.getRowCount() - 1;
        else
        if ( newRow >= Browser.tree.getRowCount() ) newRow = 0;
        TreePath newPath = Browser.tree.getPathForRow( newRow );
            
        if ( Browser.tree != null && newPath != null )
        {
            // The cast assumes each tree node's user object is an IconData.
            Object preLoadNode = ( (DefaultMutableTreeNode) newPath.getLastPathComponent() ).getUserObject();
            TreeTraverse.setPreLoadImage( ( (IconData) preLoadNode ).getLink() );
        }
    }
    
    private static void preLoadHorizontal()
    {
        // The order depends on whether lastPicAdvance is -1; preLoadVertical then adds the rows
        // above and below, up to four requests in all.
        if ( BrowserKeyListener.lastPicAdvance == -1 ) { preLoadInFolder( -1 ); preLoadInFolder( 1 ); }
        else { preLoadInFolder( 1 ); preLoadInFolder( -1 ); }
        preLoadVertical();
    }
    
    private static void preLoadInFolder( int amt )
    {
        TreeModel data = Browser.tree.getModel();
        DefaultMutableTreeNode tn = (DefaultMutableTreeNode) Browser.tree.getSelectionPath().getLastPathComponent();
        // The index is relative to TreeTraverse.getCurrentIndex() and wraps within the selected
        // node's children, e.g. with 5 children current 4 + 1 gives 0.
        int preLoadIndex = TreeTraverse.getCurrentIndex() + amt;
        if ( preLoadIndex >= data.getChildCount( tn ) ) preLoadIndex = 0;
        else
        if ( preLoadIndex < 0 ) preLoadIndex = data.getChildCount( tn ) - 1;
        Object preLoadNode = data.getChild( tn, preLoadIndex );
        TreeTraverse.setPreLoadImage( ( (IconData) ( (DefaultMutableTreeNode) preLoadNode ).getUserObject() ).getLink() );
    }

    /**
     *  Resets the buffer and rotation state after an image load, repainting unless a fade will do so.
     */
    class Reseter extends Thread
    {
        boolean doRepaint;
        public Reseter( boolean doRepaint )
        {
            this.doRepaint = doRepaint;
        }
            
        /**
         * Clearing bi and opv makes the next paint rebuild the buffer, and clearing rot and
         * supressRotate lets the new picture rotate automatically.
         */
        public void run()
        {
            bi = null;
            supressRotate = false;
            rot = 0;
            opv = null;
            if ( doRepaint ) Viewport.this.repaint();
        }
    }

    /**
     * 1 means no fade is in progress; paint cross-fades while the value is below 1.
     */
    public static float fadeAlpha = 1.0f;
    /**
     * The current fade thread, kept so a newer image change can stop it.
     */
    static FadeAdvanceThread fadeAdvanceThread;

    /**
     *  Raises fadeAlpha from 0 to 1 over the given number of milliseconds, repainting as it goes.
     */ 
    class FadeAdvanceThread extends Thread
    {
        /**
         * Captured in the constructor, so any time between construction and start already counts
         * toward the fade.
         */
        long start;
        long ms;
        /**
         * Volatile because other threads set it to stop this fade.
         */
        public volatile boolean done = false;
        public FadeAdvanceThread( int ms )
        {
            start = new Date().getTime();
            this.ms = ms;
        }
        public void run()
        {
            // Repaints about every 33 ms; e.g. with ms = 250, alpha goes roughly 0.13, 0.26, and
            // so on, and reaches 1 after about eight steps.
            while( !done && fadeAlpha < 1f ) 
            {
                repaint();
                pause();
                long now = new Date().getTime();
                // Once done, alpha is left to whichever fade replaced this one.
                if ( !done ) fadeAlpha = Math.min( 1f, (float) (now - start) / (float) ms );
            }
            // A final repaint draws the fully faded-in state.
            repaint();
        }
        
        private void pause()
        {
            try{ sleep( 33 ); }catch( Exception e ) { e.printStackTrace( System.err ); }
        }
    }

    private void paintUnrepresentedFolder( Graphics g )
    {
        // Full alpha, so a fading feedback message cannot dim this notice.
        currentMessageAlpha = 1.0f;
        paintMessage( g, new String[] 
        { 
            Lang.get( "This folder has no thumbnail..." ),
            Lang.get( "(Press SHIFT+Enter on any sub-folder/image to assign one" + ")" )
        }, MESSAGE_FONT, MESSAGE_FONT_COLOR, Color.BLACK );
        Graphic.paintCorner( g );
    }
    
    static boolean isAnimated = false;
    public static boolean animatePaused = false;
    static Image imgAnimPaused = null;
  
    /* Marks GIFs as animated when frames arrive and repaints them unless paused. */
    public boolean imageUpdate( Image img, int infoflags, int x, int y, int width, int height ) 
    {
        // Looks at the current file name, not at which image is reporting; any update other than
        // all-bits or frame-bits resets isAnimated to false.
        if ( fullFilename != null && fullFilename.toLowerCase().endsWith( ".gif" ) && isShowing() 
             && ( ( infoflags & ImageObserver.ALLBITS ) != 0 
                  || ( infoflags & ImageObserver.FRAMEBITS ) != 0 ) )
        {
            isAnimated = true;
            if ( !animatePaused ) repaint();
        }
        else isAnimated = false;
        // Returning false once the viewport is hidden tells the toolkit to stop sending updates
        // for that image.
        return isShowing();
    }
  
    /**
     *  Pauses or resumes the animation; pausing takes a snapshot of the current frame.
     */
    public static void toggleAnimatePause()
    {
        // Pausing copies the frame now showing into imgAnimPaused. Resuming leaves the snapshot in
        // place, but getRenderImg then returns img again.
        animatePaused = !animatePaused;
        // Use the BufferedImage hack to pause the animation:
        if ( animatePaused ) 
        {
            BufferedImage banim = new BufferedImage
                ( img.getWidth( Browser.viewport ), img.getHeight( Browser.viewport ), 
                  java.awt.image.BufferedImage.TYPE_INT_RGB );
            Graphics g = banim.createGraphics();
            g.drawImage( img, 0, 0, Browser.viewport );
            imgAnimPaused = banim;
            bi = null;
            // A new PicView resets pan, zoom and rotation for the paused view.
            pv = new PicView();
        }
    }
    
    private void updateTitle()
    {
        // For example " (640x480)", added to the frame title.
        imgSize = " (" + img.getWidth( this ) + "x" + img.getHeight( this ) + ")";
        // Backslashes become "/", then each "/" becomes " > ", so the plain-name title contains no
        // "/".
        menuTitle = displayFilename.replaceAll( "\\\\", "/" ).replaceAll( "/", " > " );
        if ( imgFilename.endsWith( PFX ) )
        {
            encName = ViewportAspectRatio.nameEnc( imgFilename, -1, getAspectRatio() );
            // Drops the last four characters of the encoded name and any "-GIF".
            showName = encName.substring( 0, encName.length() - 4 ).replaceAll( "\\-GIF", "" );
            menuTitle = fullFilename.substring( 0, fullFilename.lastIndexOf( "/" ) ) + showName;

            if ( menuTitle.startsWith( "./" ) )
                frameTitle = Actions.breadCrumbPath( menuTitle.substring( 1 ) + imgSize );
            else
                frameTitle = Actions.breadCrumbPath( menuTitle + imgSize );
        }
        else if ( fullFilename.startsWith( "." ) ) frameTitle = Actions.breadCrumbPath( fullFilename.substring( 1 ) + imgSize );
        else frameTitle = Actions.breadCrumbPath( fullFilename + imgSize );
        // Removes a " (999...)" part, e.g. "a (9991234).jpg" becomes "a.jpg".
        frameTitle = frameTitle.replaceFirst( "^(.*) \\(999\\d+\\)(.*)$", "$1$2" );
        menuTitle = menuTitle.replaceFirst( "^(.*) \\(999\\d+\\)(.*)$", "$1$2" );
        frameTitle = IconData.fixPath( frameTitle );
        Browser.fileMenu.setToolTipText( frameTitle );

        // Keeps the text after the last "/", which only the encoded-name case can contain.
        String fileShowName = menuTitle;
        if ( menuTitle.indexOf( "/" ) > -1 ) 
            fileShowName = menuTitle.substring( menuTitle.lastIndexOf( "/" ) + 1 );
        if ( frameTitle.startsWith( "/" ) && frameTitle.length() > 1 ) frameTitle = frameTitle.substring( 1 );
        if ( menuTitle.startsWith( "./" ) ) menuTitle = menuTitle.substring( 2 );
        // The title switches to a shutdown notice while the auto-close is pending.
        if ( Actions.gettingReadyToShutDown() ) 
        {
            Browser.getFrame().setTitle( "Shutting down..." );
        }
        else 
        {
            Browser.getFrame().setTitle( frameTitle + ftp );
        }
        Browser.fileMenu.setText( fileShowName );
    }

    public void paint( Graphics g ) 
    {
        // Nothing at all is painted while Browser.refreshing is set.
        if ( !Browser.refreshing ) 
        {
            // A fresh copy on each paint; most overlays draw on it so their composite and font
            // changes do not affect g.
            saveG = g.create();
            Graphics2D g2 = (Graphics2D) g;
            boolean shuttingDown = Actions.gettingReadyToShutDown();
            if ( unrepresentedFolderView && !shuttingDown ) paintUnrepresentedFolder( g );
            else 
            {
                if ( img != null )
                {
                    // opv is copied before fitPicView recomputes pv, so getBufferedImg sees
                    // changes made by fitPicView, such as a new scale after a resize, but not
                    // changes made to pv between paints.
                    opv = new PicView( pv );
                    fitPicView( getRenderImg(), this );  // Send whatever state the animated gif is in

                    try
                    {

                        // A running animation is drawn straight to the screen rather than through
                        // bi, so each frame shows up; pan, zoom and rotation are not applied here.
                        if ( isAnimated && !animatePaused  )
                        {
                            // Default inset here is 1 percent, e.g. an 800x600 viewport gives ww
                            // 792, wh 594, offx 4 and offy 3.
                            int ins = Opts.getIntegerOption( "Picture insets", 1 );
                            int offx = 0;
                            int offy = 0;

                            float ww = getWidth() - ( getWidth() * ( ins / 100f ) );
                            float wh = getHeight() - ( getHeight() * ( ins / 100f ) );
                            offx = (int) ( ( getWidth() - ww ) / 2 );
                            offy = (int) ( ( getHeight() - wh ) / 2 );
                            g2.setColor( browser.getBackgroundColor() );

                            // Background alpha is 1 - transparency/100, e.g. the default 74 gives
                            // 0.26; holding Ctrl makes it 0.
                            if ( ProxyWindow.areWR() || !ProxyWindow.isXP() ) 
                            {
                                float al = 1f - Opts.getIntegerOption( "Window transparency", 74 ) / 100f;
                                if ( BrowserKeyListener.ctrlIsDown ) g2.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, 0 ) ); 
                                else g2.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, al ) ); 
                            }
                            g2.fillRect( 0, 0, getWidth(), getHeight() );
                            g2.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, 1.0f ) );  // reset

                            if ( noResize ) 
                            {
                                // Centred at natural size, with a shadow 3 px below and to the
                                // right; both are scaled by fadeAlpha.
                                int x = ( getWidth() - img.getWidth( this ) ) / 2;
                                int y = ( getHeight() - img.getHeight( this ) ) / 2;
                                g2.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, Graphic.SHADOW_ALPHA * fadeAlpha ) );
                                g2.fillRect( x + 3, y + 3, img.getWidth( this ) + 1, img.getHeight( this ) + 1 );
                                g2.fillRect( x + 3, y + 3, img.getWidth( this ), img.getHeight( this ) );
                                g2.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, 1.0f * fadeAlpha ) );
                                g2.drawImage( img, x, y, this );
                                g2.drawRect( x, y, img.getWidth( this ), img.getHeight( this ) );
                            }
                            else
                            {
                                // Fits to the width first; if the result is taller than the area
                                // (y < 0) it fits to the height instead. E.g. in the 792x594 area
                                // a 400x400 image gives h 792 and y -99, so w is 594 and the image
                                // is drawn from x 103 to 697.
                                int h = (int) ( ww / img.getWidth( this ) * img.getHeight( this ) );
                                int y = (int) ( ( wh - h ) / 2f );

                                if ( y < 0 ) 
                                {
                                    int w = (int) ( wh / img.getHeight( this ) * img.getWidth( this ) );
                                    int x = (int) ( ( ww - w ) / 2f );
                                    g.drawImage( img, x + offx, offy, x + w + offx, getHeight() - offy, 
                                            0, 0, img.getWidth( this ), img.getHeight( this ), this );
                                }
                                else
                                {
                                    g.drawImage( img, offx, y + offy, (int) ww + offx, y + h + offy, 
                                            0, 0, img.getWidth( this ), img.getHeight( this ), this );
                                }
                            }
                        }
                        else
                        {

                            // Render the scaled image into the back buffer:
                            getBufferedImg();

                            // Reached for still images and paused animations, which go through the
                            // cached back buffer.
                            g2.setColor( browser.getBackgroundColor() );
                            if ( ProxyWindow.areWR() || !ProxyWindow.isXP() ) 
                            {
                                float al = 1f - Opts.getIntegerOption( "Window transparency", 74 ) / 100f;
                                if ( BrowserKeyListener.ctrlIsDown ) g2.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, 0 ) ); 
                                else g2.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, al ) ); 
                            }
                            g2.fillRect( 0, 0, getWidth(), getHeight() );
                            g2.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, 1.0f ) );  // reset
                            // The buffer is drawn without a cross-fade when the fade is finished,
                            // when Fade is "Never", or when it is "Slideshow only" and no
                            // slideshow is running.
                            if ( fadeAlpha >= 1.0f || Opts.getStringOption( "Fade" ).equals( "Never" ) 
                                 || ( Opts.getStringOption( "Fade" ).equals( "Slideshow only" ) && !SlideshowPanel.slideshowRunning ) )
                                g.drawImage( bi, 0, 0, this );
                            else
                            {
                                if ( previousBi != null )
                                {
                                    // The old buffer fades out as the new one fades in; at
                                    // fadeAlpha 0.5 the old buffer gets 0.5 and the new one 0.537,
                                    // and the new buffer is fully opaque from about 0.931.
                                    g2.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, 1f - fadeAlpha ) );
                                    g2.drawImage( previousBi, 0, 0, this );
                                }
                                g2.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, 
                                            Math.min( 1.0f, fadeAlpha * 1.074f ) ) );
                                g2.drawImage( bi, 0, 0, this );
                                g2.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, 1f ) );  // reset 
                            }
                        }

                        // Message painter:
                        if ( shuttingDown )
                        {
                            // Singular wording only when the timeout is exactly 1.
                            String suffix = "minutes!";
                            Integer timeout = Opts.getOptions().integers.get( "Auto-close timeout" );
                            if ( timeout.intValue() == 1 ) suffix = "minute!";
                            String pfx = Lang.get( "No activity for nearly" ) + " ";
                            paintMessage( saveG, new String[] 
                            { 
                                pfx + timeout.toString() + " " + Lang.get( suffix ),
                                Lang.get( "Preparing to shut down..." ) 
                            }, WARNING_FONT, getWarningShade(), Color.BLACK );
                            // Each paint moves the warning colour one step, and the painter's 50
                            // ms timer keeps the repaints coming; the painter is created once per
                            // shutdown warning.
                            if ( shutDownPainter == null ) 
                            {
                                currentMessageAlpha = 1.0f;
                                shutDownPainter = new ShutDownPainter();
                                shutDownPainter.start();
                            }
                        }
                        else 
                        {
                            // When the shutdown condition ends, the repaint timer stops and the
                            // painter is released so a later warning can start a new one.
                            if ( shutDownPainter != null )
                            {
                                if ( sdt != null ) sdt.stop();
                                shutDownPainter = null;
                            }
                            if ( currentMsg != null ) 
                            {
                                paintMessage( saveG, currentMsg, MESSAGE_FONT, MESSAGE_FONT_COLOR, Color.BLACK );
                            }
                        }

                        if ( Opts.getBooleanOption( "Show captions", true ) ) 
                        {
                            String cap = Caption.getCaption();
                            if ( !cap.equals( "" ) ) Caption.paintCaption( saveG, cap );
                        }
                        // With the menu hidden, folder feedback is drawn, in its grand-children
                        // variant when the selected entry has them.
                        if ( !menuShowing )
                        {
                            TreePath p = Browser.tree.getSelectionPath();
                            if ( TreeTraverse.hasGrandChildren( p ) ) Graphic.paintFolderFeedback( saveG, true );
                            else Graphic.paintFolderFeedback( saveG, false );
                        }
                        if ( waitingFeedback )
                        {
                            Graphic.paintWaitFeedback( saveG );
                            Browser.doDateDiff();
                        }
                        if ( showThumbSizeFeedback ) Graphic.paintThumbnailSizeFeedback( saveG );
                        // The busy message goes on g, not on saveG.
                        if ( !cryptMsg.equals( "" ) ) paintBusyMessage( g );
                        Graphic.paintCorner( saveG );
                        // Set in SetImage from the ratio-encoded name.
                        if ( paintEmptyThumbMsg ) paintMessage( g, new String[] 
                        { 
                            Lang.get( "Press CTRL+T to assign " ),
                            Lang.get( "a thumbnail for this video" ) 
                        }, THUMB_MESSAGE_FONT, Color.GRAY, Color.BLACK );
                    }
                    catch ( OutOfMemoryError oome )
                    {
                        // handleOutOfMemory runs only while Browser.isOutOfMemory is false;
                        // painting then goes on to the border.
                        oome.printStackTrace( System.err );
                        if ( !Browser.isOutOfMemory ) Actions.handleOutOfMemory();
                    }
                    catch ( Exception e ) { e.printStackTrace( System.err ); }
                }
            }

            // Static border over all:
            g2.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, 0.5f ) );
            // The border is drawn at half alpha even when there is no image.
            g2.setColor(  java.awt.Color.BLACK );
            g2.drawRect( 0, 0, getWidth() - 1, getHeight() - 1 );
            // Reset back to normal (!):
            g2.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, 1.0f ) );

            // Draw any plugins:
            Plugins.paintPlugins( g );
        }
    }

    /**
     * Set by SetImage, read by paint.
     */
    private static boolean paintEmptyThumbMsg = false;
    
    /**
     *  Get the encoded name when ratio mode is on, otherwise the name itself.
     */
    public static String getRatioFilename( String str )
    {
        // Outside ratio mode the name is returned unchanged.
        if ( Browser.isRatio ) return ViewportAspectRatio.nameEnc( str, -1 );
        return str;
    }

    /**
     * The busy banner is dark red; bmY is its text baseline in pixels and bmPad its padding on
     * each side.
     */
    static final Color busyBackCol = new Color( 174, 0, 0 );
    static final int bmY = 41;
    static final int bmPad = 6;
    /**
     * The view state as of the start of the last paint, which getBufferedImg compares pv against;
     * null forces a rebuild.
     */
    static PicView opv;
  
    private void paintBusyMessage( Graphics g )
    {
        // cryptMsg is non-empty whenever paint calls this.
        String str = cryptMsg;

        FontMetrics fm = getFontMetrics( CRYPT_MESSAGE_FONT );
        Rectangle2D r = fm.getStringBounds( str, null );
        int w = (int) r.getWidth();
        int h = (int) r.getHeight();

        // Shorten the message word by word until it fits:
        int ind = str.lastIndexOf( " " );
        // Drops the last word and adds "..." until the text fits in 88% of the width or no space
        // is left, e.g. "a b c" becomes "a b..." and then "a...".
        while ( w > getWidth() * 0.88d && ind > 0 )
        {
            str = str.substring( 0, ind ) + "...";
            w = (int) fm.getStringBounds( str, null ).getWidth();
            ind = str.lastIndexOf( " " );
        }

        int x = (int) ( ( getWidth() - w ) / 2d );
        // The rounded background is placed around the text, using its measured height above the
        // baseline plus bmPad.
        GraphicsOps.paintTransparentRoundedBackground
        ( 
                g, 
                busyBackCol, 0.66f, 
                0.42f, 
                2, 
                x - bmPad, bmY + 3 - h - bmPad, 
                w + ( bmPad * 2 ), h + ( bmPad * 2 ), 
                14, 14 
        );
        g.setFont( CRYPT_MESSAGE_FONT );
        g.setColor( Color.BLACK );
        // A black copy offset 2 px sits under the coloured text as a shadow.
        g.drawString( str, x + 2, bmY + 2 );
        g.setColor( MESSAGE_FONT_COLOR );
        g.drawString( str, x, bmY );
    }

    /**
     * True while the back buffer is being checked or rebuilt.
     */
    public static boolean loadingBuffer = false;
    /**
     * Non-null while the shutdown warning's repaint timer is meant to run.
     */
    static ShutDownPainter shutDownPainter;
    /**
     * Repaint timer for the shutdown warning, created by ShutDownPainter.
     */
    static Timer sdt;
  
    private void getBufferedImg()
    {
        loadingBuffer = true;
        // Rebuilds when there is no buffer, the component was resized, opv is missing, or
        // fitPicView changed pv since the last paint.
        if (    bi == null || 
                bi.getWidth() != getWidth() || bi.getHeight() != getHeight() ||
                opv == null || !pv.equals( opv ) ) 
        {
            bi = getBufferedImg( getRenderImg() );
        }
        loadingBuffer = false;
    }
    
    public BufferedImage getBufferedImg( Image rimg )
    {
        // A new transparent ARGB buffer each time, so paint's background fill shows through around
        // the picture.
        BufferedImage ret = new BufferedImage
            ( getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB );
        // Each call replaces g2d with the new buffer's graphics.
        g2d = ret.createGraphics();  // Returns new copy of Graphics object
        // Transforms run in the order translate, rotate, scale, so scaling applies in image space
        // first and the picture is then turned and moved.
        if ( pv.rotated )
        {
            // After a -90 degree turn the picture lies at negative y, so moving down by its scaled
            // width puts it back; with fitPicView's offsets the result is centred vertically, e.g.
            // a scaled width of 400 in a 600 high viewport spans 100 to 500.
            g2d.translate( pv.offsetX + paintOffsetX, img.getWidth( Browser.viewport ) * pv.scaleFactor - ( -pv.offsetY + paintOffsetY ) );
            if ( rightRotate ) g2d.rotate( Math.PI / 2d );
            else g2d.rotate( -Math.PI / 2d );
            // When rotated, the recorded size swaps width and height to match the screen.
            currentImgWidth = img.getHeight( this );
            currentImgHeight = img.getWidth( this );
        }
        else
        {
            g2d.translate( pv.offsetX + paintOffsetX, pv.offsetY  + paintOffsetY );
        }
        // Bilinear when shrinking, bicubic when enlarging, and no hint at exactly 1.
        if ( pv.scaleFactor != 1.0 )
        {
            if ( pv.scaleFactor < 1.0 ) 
            {
                g2d.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
            }
            else
            {
                g2d.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC );
            }
            g2d.transform( AffineTransform.getScaleInstance( pv.scaleFactor, pv.scaleFactor ) );
        }
        g2d.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, 1.0f ) );  // reset to normal (!)
        // The viewport is the observer, so late image data triggers imageUpdate.
        g2d.drawImage( rimg, 0, 0, Browser.viewport );
        return ret;
    }
    
    /**
     *  Get the paused snapshot or the current image (depending on animatePaused state).
     */
    public static Image getRenderImg()
    {
        // A paused animation shows its snapshot, including any turns rotate made to it.
        if ( animatePaused ) return imgAnimPaused;
        return img;
    }

    static class ShutDownPainter extends Thread
    {
        /**
         * The thread only replaces the repaint timer; the Swing timer does the repeated work.
         */
        public void run() 
        {
            if ( sdt != null ) sdt.stop();
            // Repaints every 50 ms so the warning colour keeps cycling.
            sdt = new Timer( 50, new ShutDownTimer() );
            sdt.start();
        }
    }
  
    /**
     * Each tick repaints the shared viewport.
     */
    static class ShutDownTimer implements ActionListener
    {
        public void actionPerformed( ActionEvent e )
        {
            Browser.viewport.repaint();
        }
    }
    /**
     * At most one feedback timer is kept; a new message stops the old one.
     */
    static Timer messageTimer = null;
    /**
     * Time of the last accepted message; requests within 250 ms of it are dropped, e.g. after one
     * at t=1000 a request at t=1200 is ignored and one at t=1300 is shown.
     */
    long lastShowMsg = 0;

    /**
     * Uses the current message colour.
     */
    public void showFeedback( String[] msg, int timeout ){ showFeedback( msg, timeout, MESSAGE_FONT_COLOR ); }
    public void showFeedback( String[] msg, int timeout, Color col )
    {
        // Nothing is shown when the "Show feedback" option is off.
        if ( Opts.getBooleanOption( "Show feedback", true ) )
        {
            long now = new Date().getTime();
            if ( now - lastShowMsg > 250L )
            {
                lastShowMsg = now;
                // Stopping a running message restores the colour its ShowFeedback saved; index 0
                // is the ShowFeedback added when that timer was made.
                if ( messageTimer != null ) { messageTimer.stop(); MESSAGE_FONT_COLOR = ( (ShowFeedback) messageTimer.getActionListeners()[0] ).savedColor; messageTimer = null; }
                // The message appears after a short delay on its own thread.
                new ShowFeedbackLater( msg, timeout, col ).start();
            }
        }
    }

    class ShowFeedbackLater extends Thread
    {
        String[] msg;
        int timeout;
        java.awt.Color col;

        /**
         * Takes whatever message colour is current.
         */
        public ShowFeedbackLater( String[] msg, int timeout )
        {
            this.msg = msg;
            this.timeout = timeout;
            this.col = MESSAGE_FONT_COLOR;
        }

        public ShowFeedbackLater( String[] msg, int timeout, Color col )
        {
            this.msg = msg;
            this.timeout = timeout;
            this.col = col;
        }

        public void run()
        {
            // Waits 50 ms before the message and its timer start.
            try{ sleep( 50L ); }catch( Exception e ) { e.printStackTrace( System.err ); }
            // The ShowFeedback constructor sets currentMsg right away; the timer then steps the
            // fade every 50 ms.
            messageTimer = new Timer( 50, new ShowFeedback( msg, timeout, col ) );
            messageTimer.start();
        }
    }

    /**
     * Timer listener that fades the current message out and then clears it.
     */
    public class ShowFeedback implements ActionListener
    {
        Date invoked;
        int timeout;
        boolean done = false;
        Color savedColor;
        public ShowFeedback( String[] msg, int timeout )
        {
            init( msg, timeout );
        }

        /**
         * Saves the colour it replaces so the colour can be put back when the message ends.
         */
        public ShowFeedback( String[] msg, int timeout, Color col )
        {
            savedColor = MESSAGE_FONT_COLOR;
            MESSAGE_FONT_COLOR = col;
            init( msg, timeout );
        }
        
        /**
         * Starts a message at full alpha, timed from now.
         */
        private void init( String[] msg, int timeout )
        {
            currentMsg = msg;
            this.timeout = timeout;
            invoked = new Date();
            currentMessageAlpha = 1.0f;
            done = false;
        }
    
        public void actionPerformed( ActionEvent e )
        {
            Date now = new Date();
            // Alpha falls linearly, e.g. with a 1000 ms timeout, 250 ms after start it is 0.75.
            // Once the time is up the message is cleared, the colour restored and the timer
            // stopped.
            if ( !done && ( now.getTime() - invoked.getTime() ) < timeout )
            {
                long diff = now.getTime() - invoked.getTime();
                currentMessageAlpha = 1.0f - (float) diff / (float) timeout;
                now = new Date();
            }
            else 
            {
                currentMsg = null;
                MESSAGE_FONT_COLOR = savedColor;
                if ( messageTimer != null ) messageTimer.stop();
                messageTimer = null;
            }
            // Called on every tick whether or not the message is still showing.
            Browser.doDateDiffSoft();
            if ( Browser.viewport != null )
                Browser.viewport.repaint();
        }
    }

    /**
     * loadImg sets the natural size, and fitPicView and getBufferedImg overwrite it with the shown
     * orientation, swapped when rotated.
     */
    public static int currentImgWidth = 0;
    public static int currentImgHeight = 0;
    public static boolean currentImgIsLandscape = false;
    
    /** 
     *  Load image and record its dimensions and orientation.
     */
    public void loadImg( String imgFile )
    {
        // Image.getWidth and getHeight return -1 until the size is known, and SetImage waits for
        // the image only after this call.
        img = Graphic.loadImage( imgFile );
        currentImgWidth = img.getWidth( this );
        currentImgHeight = img.getHeight( this );
        // A square image counts as not landscape.
        if ( currentImgWidth > img.getHeight( this ) ) currentImgIsLandscape = true;
        else currentImgIsLandscape = false;
    }
    
    /**
     *  Get the aspect name for passed-in value (only changed in ratio mode for names containing "`~").
     */
    public static String getAspectName( String n )
    {
        // Names change only in ratio mode and only when they contain "`~".
        if ( !Browser.isRatio ) return n;
        if ( n.indexOf( "`~" ) == -1 ) return n;

        // Drops a final dot and 2 to 4 characters, e.g. "name.jpg" or "name.jpeg" becomes "name".
        return ViewportAspectRatio.nameEnc( n, -1, getAspectRatio() ).replaceFirst( "^(.*)\\....?.?$", "$1" );
    }
    
    /**
     *  Determine whether dragging the mouse moves the image.
     */
    public boolean dragMovesPic()
    {
        // In full screen or a maximised frame, dragging always pans the picture.
        if ( Window.fullScreen || Window.getFrameMaximized() )
            return true;
        
        // In window mode, only the right button moves the image:
        if ( vml != null )
            return vml.mouseIsRight;
        // Before the mouse listener exists, dragging never pans.
        return false;
    }
    
    // Passthroughs to the tree:
    public boolean isTreeLeafSelected(){ return Tree.isLeafSelected(); }
    public boolean isTreeRootSelected(){ return Tree.isRootSelected(); }
    
    /**
     * Exposed to other code through the dontChangeCursor() method.
     */
    public static boolean dontChangeCursor = false;
    
    public boolean dontChangeCursor(){ return dontChangeCursor; }

    /**
     *  Determines which cursor should be rendered in the Viewport layer.
     */
    public Cursor getCurrentCursor()
    {
        // A hidden cursor takes priority; otherwise the hand cursor shows when a drag pans and the
        // move cursor otherwise.
        if ( cursorHidden ) 
        {
            return transparentCursor;
        }
        if( dragMovesPic() )
            return Cursor.getPredefinedCursor( Cursor.HAND_CURSOR );
        return Cursor.getPredefinedCursor( Cursor.MOVE_CURSOR );
    }

    public static void setAspectRatio( String r )
    {
        // Spaces are stored as "@", so getAspectRatio returns "@" where the input had spaces.
        r = r.replaceAll( " ", "@" );
        ratio = new int[ r.length() ];
        for ( int i = 0; i < r.length(); i++ )
        {
            // Each character is stored as -(code + 174), e.g. '4' (52) becomes -226;
            // getAspectRatio turns -226 back into 52.
            ratio[ i ] = r.charAt( i ) + 174;
            ratio[ i ] *= -1;
        }
    }
    
    public static String getAspectRatio()
    {
        // Returns an empty string when ratio is empty.
        StringBuffer ret = new StringBuffer( "" );
        for ( int i = 0; i < ratio.length; i++ )
        {
            ret.append( (char) ( ratio[ i ] * -1 - 174 ) );
        }
        return ret.toString();
    }
    
    /**
     * Plain icons when the menu shows, selected ones when it is hidden; the down variants are for
     * the pressed state.
     */
    static final Image appIcon = Icons.getAppIcon( 16, false, false, false );
    static final Image appIconSelect = Icons.getAppIcon( 16, false, false, true );
    static final Image appIconDown = Icons.getAppIcon( 16, false, true, false );
    static final Image appIconSelectDown = Icons.getAppIcon( 16, false, true, true );

    public void toggleMenu()
    {
        menuShowing = !menuShowing;

        // The divider update is queued on Swing's event thread, while the button and focus update
        // right away.
        SwingUtilities.invokeLater 
        ( 
            new Runnable() 
            { 
                public void run() 
                { 
                    browser.updateDividerSize( "Viewport.toggleMenu()" ); 
                } 
            } 
        );

        updateMenuToggleButton();
        Tree.requestTreeFocus();
    }
    
    public void setMenuShowing( boolean showing )
    {
        menuShowing = showing;
        // Unlike toggleMenu, this updates the divider directly on the caller's thread.
        browser.updateDividerSize( "Viewport.setMenuShowing( " + showing + ")" );
        updateMenuToggleButton();
    }
    
    public boolean getMenuShowing(){ return menuShowing; }
    
    private void updateMenuToggleButton()
    {
      // The selected icons mark that the menu is hidden.
      if ( menuShowing )
        Browser.menuToggleButton.setIcons( appIcon, appIcon, appIconDown );
      else
        Browser.menuToggleButton.setIcons( appIconSelect, appIconSelect, appIconSelectDown );
            
    }

    /**
     *  Magnification at which the image is shown at 100% of its size.
     */
    static double magnify100 = 1d;
    
    public static void setMagnify100()
    {
        // Ratio of image to viewport in the more constrained dimension, e.g. a 1600x1200 image in
        // 800x600 gives 2.
        magnify100 = Math.max( (float) currentImgHeight / (float) Browser.viewport.getHeight(), 
                (float) currentImgWidth / (float) Browser.viewport.getWidth() );
    }
    
    /**
     *  Leaves the 100% (noResize) mode when zooming, starting from the 100% magnification.
     *  Only used by incMagnify and decMagnify, so magnify100 is updated here as well.
     */
    private void resetResize()
    {
        // Only acts in 100% mode: it leaves that mode and starts zooming from the 100%
        // magnification.
        if ( noResize )
        {
            setNoResize( false );
            pv.magnify = Math.max( (float) currentImgHeight / (float) Browser.viewport.getHeight(), 
                (float) currentImgWidth / (float) Browser.viewport.getWidth() );
            magnify100 = pv.magnify;
        }
    }
    
    public static void setPerc()
    {
        setMagnify100();
        // E.g. magnify 1.99 with magnify100 2 gives 99.5, which rounds to 100.
        int perc = (int) Math.round( ( pv.magnify / magnify100) * 100d );
        // 99 and 100 both snap magnify to exactly magnify100, so magPerc's equality test can
        // succeed.
        if ( perc == 99 || perc == 100 )
        {
            pv.magnify = magnify100;
            perc = 100;
        }
        // A percentage that rounds to 0 is not shown.
        if ( perc > 0 )
            Browser.viewport.showFeedback
            (
                new String[]{ perc + "%" }, 740, 
                SlideshowPanel.startSlideshowCol
            );
    }

    public void incMagnify( double amt )
    {
        resetResize();
        // Each step multiplies, e.g. 1 becomes 1.074 and then about 1.153.
        pv.magnify *= amt;
        magPerc();
    }

    public void decMagnify( double amt )
    {
        resetResize();
        pv.magnify /= amt;
        // Lower limit on magnification.
        if ( pv.magnify < 0.0042d ) pv.magnify = 0.0042d;
        magPerc();
    }
    
    private void magPerc()
    {
        setPerc();
        // Exact equality happens only after setPerc's snap, which then switches on 100% mode
        // without clearing pan.
        if ( pv.magnify == magnify100 && !noResize )
            toggleNoResize( false );  // Toggle 100% resize when we scroll to 100% magnify, unless 100% is active
        repaint();
    }

    /**
     *  Render message with an offset shadow so it appears raised.
     */
    private void paintMessage( Graphics g, String[] msg, Font f, Color primaryCol, Color secondaryCol )
    {
        // fm and sf carry over between lines, so a line after one that was shrunk starts from
        // those smaller metrics.
        FontMetrics fm = getFontMetrics( f );
        Font sf = f;
        Graphics2D g2 = (Graphics2D) g;
        // The whole message is drawn at currentMessageAlpha, so it fades as one.
        g2.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, currentMessageAlpha ) );
        for ( int i = 0; i < msg.length; i++ )
        {
            int fontSize = f.getSize();
            // Shrinks one point at a time until the line fits the width minus 14 px, never below 1
            // point.
            while ( fm.getStringBounds( msg[ i ], g2 ).getWidth() > ( getWidth() - 14 ) && fontSize > 1 ) // 1 point at the least
            {
                fontSize--;
                sf = com.dortelio.util.Lang.getInternationalizedFont(new Font( f.getFamily(), f.getStyle(), fontSize ));
                fm = getFontMetrics( sf );
            }
            g2.setFont( sf );
            g2.setColor( secondaryCol );

            int x = (int) ( ( getWidth() - fm.getStringBounds( msg[ i ], g2 ).getWidth() ) / 2d );
            // Every line starts from the vertical centre, so the first line is centred and later
            // lines go below it.
            int y = (int) ( ( getHeight() - fm.getStringBounds( msg[ i ], g2 ).getHeight() ) / 2d );
            // Line i is moved down by i times the line height plus 4 px.
            int strHeight = (int) ( i * ( fm.getStringBounds( msg[ i ], g2 ).getHeight() + 4d ) );
            // A copy 1 px down and right in the second colour acts as a shadow.
            g2.drawString( msg[ i ], x + 1, y + 1 + strHeight );
            g2.setColor( primaryCol );
            g2.drawString( msg[ i ], x, y + strHeight );
        }
        g2.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, 1.0f ) ); // reset!
    }
    
    /**
     * 35 shades going from pure red to a lighter red in steps of 5.
     */
    Color[] warningShades = 
    {    
        new Color( 255,   0,   0 ),
        new Color( 255,   5,   5 ),
        new Color( 255,  10,  10 ),
        new Color( 255,  15,  15 ),
        new Color( 255,  20,  20 ),
        new Color( 255,  25,  25 ),
        new Color( 255,  30,  30 ),
        new Color( 255,  35,  35 ),
        new Color( 255,  40,  40 ),
        new Color( 255,  45,  45 ),
        new Color( 255,  50,  50 ),
        new Color( 255,  55,  55 ),
        new Color( 255,  60,  60 ),
        new Color( 255,  65,  65 ),
        new Color( 255,  70,  70 ),
        new Color( 255,  75,  75 ),
        new Color( 255,  80,  80 ),
        new Color( 255,  85,  85 ),
        new Color( 255,  90,  90 ),
        new Color( 255,  95,  95 ),
        new Color( 255, 100, 100 ),
        new Color( 255, 105, 105 ),
        new Color( 255, 110, 110 ),
        new Color( 255, 115, 115 ),
        new Color( 255, 120, 120 ),
        new Color( 255, 125, 125 ),
        new Color( 255, 130, 130 ),
        new Color( 255, 135, 135 ),
        new Color( 255, 140, 140 ),
        new Color( 255, 145, 145 ),
        new Color( 255, 150, 150 ),
        new Color( 255, 155, 155 ),
        new Color( 255, 160, 160 ),
        new Color( 255, 165, 165 ),
        new Color( 255, 170, 170 ),
    };
    
    /**
     * Starts at -1 so the first call returns index 0.
     */
    int warningShadesAt = -1;
    boolean warningUp = true;
    /**
     * Activity timer created by SleeperStart and stopped by stopSleeper.
     */
    static Timer sleeper;
    /**
     * Mouse listener created in run(); dragMovesPic reads its button state.
     */
    static ViewportMouseListener vml;
    
    private Color getWarningShade()
    {
        // Ping-pongs without repeating the ends: ..., 33, 34, 33, ..., 1, 0, 1, ...
        if ( warningUp ) 
        {
            warningShadesAt++;
            if ( warningShadesAt >= warningShades.length ) { warningUp = false; warningShadesAt = warningShades.length - 2; }
        }
        else 
        {
            warningShadesAt--;
            if ( warningShadesAt < 0 ) { warningUp = true; warningShadesAt = 1; }
        }
        return warningShades[ warningShadesAt ];
    }

    /**
     *  Fit the image to the specified panel.  
     */
    private static void fitPicView( Image img, final Viewport viewport )
    {
        // A null image leaves pv and the offsets untouched.
        if ( img == null ) return;

        final double RESIZE_MIN = 1.0d;
        final double RESIZE_MAX = 1.0d;

        // The offsets are rebuilt from zero on every call.
        paintOffsetY = 0;
        paintOffsetX = 0;
        boolean imgTall;
        // Rotates a tall image (height over 1.1 times width) on a wide viewport, or a non-tall
        // image on a tall one, e.g. 600x1000 on 800x600 is rotated.
        if ( Browser.getAutoRotate() && !supressRotate )
        {
            if ( img.getHeight( viewport ) > img.getWidth( viewport ) * 1.1d ) imgTall = true;
            else imgTall = false;
            boolean screenWide;
            if ( viewport.getHeight() > viewport.getWidth() ) screenWide = false;
            else screenWide = true;
            if ( ( imgTall && screenWide ) || ( !imgTall && !screenWide ) ) pv.rotated = true;
            else pv.rotated = false;
        }
        else pv.rotated = false;

        // Default no stretch
        pv.stretch = 0;

        // First test - is the image rotated?
        if ( pv.rotated )
        {
            // Sizes are recorded as they will appear after the turn.
            currentImgWidth = img.getHeight( Browser.viewport );
            currentImgHeight = img.getWidth( Browser.viewport );
            // Second test - does the image already match the panel?
            if ( img.getHeight( viewport ) >= RESIZE_MIN * viewport.getWidth() && 
                    img.getHeight( viewport ) <= RESIZE_MAX * viewport.getWidth() &&
                    img.getWidth( viewport ) <= RESIZE_MAX * viewport.getHeight() )
            {	
                // Kept at scale 1 only when the image height equals the viewport width and its
                // width fits the viewport height.
                pv.stretch = 0;
                pv.scaleFactor = 1d;
            } 
            else	// Stretch it
            {
                pv.stretch = 1;
                // First fits the image height to the viewport width, then tries fitting the width
                // to the viewport height if that scale falls outside the height limits.
                pv.scaleFactor = getSF( (double) viewport.getWidth() / img.getHeight( viewport ) );
                if (    img.getWidth( viewport ) * pv.scaleFactor < Browser.viewport.getHeight() || 
                        img.getWidth( viewport ) * pv.scaleFactor > viewport.getHeight() * STRETCH_WIDTH_THRESHOLD ) 
                {
                    double scaleFactor = (double) viewport.getHeight() / img.getWidth( viewport );
                    if ( img.getHeight( viewport ) * scaleFactor < viewport.getWidth() * STRETCH_WIDTH_THRESHOLD )
                    {
                        pv.scaleFactor = getSF( scaleFactor );
                    }
                }
            }
            // In every case the turned image may not be wider than the width limit.
            if ( img.getHeight( viewport ) * pv.scaleFactor > viewport.getWidth() * STRETCH_WIDTH_THRESHOLD )
            {
                pv.scaleFactor = getSF( (double) viewport.getWidth() / img.getHeight( viewport ) );
            }
            if ( pv.magnify != 1d ) 
            {
                // User zoom multiplies the fitted scale.
                pv.scaleFactor *= pv.magnify;
            }
            if ( noResize ) 
            {
                // 100% mode overrides both fit and zoom.
                pv.scaleFactor = 1.0d;
            }
            // These offsets are chosen so that getBufferedImg's rotation lands the picture
            // centred; for a right turn, x spans (width - H*s)/2 to (width + H*s)/2.
            if ( rightRotate ) 
            {
                paintOffsetX = (int) ( img.getHeight( viewport ) * pv.scaleFactor + ( viewport.getWidth() - img.getHeight( viewport ) * pv.scaleFactor ) / 2d );
                paintOffsetY = (int) ( img.getWidth( viewport ) * pv.scaleFactor + ( ( img.getWidth( viewport ) * pv.scaleFactor - viewport.getHeight() ) ) / 2d );
            }
            else 
            {
                paintOffsetX = -(int) ( ( img.getHeight( viewport ) * pv.scaleFactor - viewport.getWidth() ) / 2d );
                paintOffsetY = (int) ( ( img.getWidth( viewport ) * pv.scaleFactor - viewport.getHeight() ) / 2d );
            }
        }
        else
        {
            // For example, an 800x600 viewport and a 1600x1200 image with 4% insets give a height
            // fit of 0.48; width 768 fits within 800, so 0.48 stays and the offsets are 16 and 12.
            currentImgWidth = img.getWidth( Browser.viewport );
            currentImgHeight = img.getHeight( Browser.viewport );
            if ( img.getHeight( viewport ) >= RESIZE_MIN * viewport.getHeight() && 
                    img.getHeight( viewport ) < RESIZE_MAX * viewport.getHeight() && 
                    img.getWidth( viewport ) < RESIZE_MAX * viewport.getWidth() )
            {
                pv.scaleFactor = 1d;
            } 
            else	// Stretch it
            {
                pv.stretch = 1;
                // Fits the height first, and uses the width fit instead if the image would be
                // narrower than the viewport and the width fit keeps it within the height limit.
                pv.scaleFactor = getSF( (double) viewport.getHeight() / img.getHeight( viewport ) );
                if ( img.getWidth( viewport ) * pv.scaleFactor < viewport.getWidth() )
                {
                    double scaleFactor = (double) viewport.getWidth() / img.getWidth( viewport );
                    if ( img.getHeight( viewport ) * scaleFactor < viewport.getHeight() * STRETCH_WIDTH_THRESHOLD )
                    {
                        pv.scaleFactor = getSF( scaleFactor );
                    }
                }
            }
            // Caps the width at the viewport width times the threshold.
            if ( img.getWidth( viewport ) * pv.scaleFactor > viewport.getWidth() * STRETCH_WIDTH_THRESHOLD )
            {
                pv.scaleFactor = getSF( (double) viewport.getWidth() / img.getWidth( viewport ) );
            }
            if ( pv.magnify != 1d ) 
                pv.scaleFactor = pv.scaleFactor * pv.magnify;
            if ( noResize ) pv.scaleFactor = 1.0d;
            // The cast comes before the division, e.g. (int)(800 - 768) / 2 gives 16.
            paintOffsetX = (int) ( viewport.getWidth() - img.getWidth( viewport ) * pv.scaleFactor ) / 2;
            paintOffsetY = (int) ( viewport.getHeight() - img.getHeight( viewport ) * pv.scaleFactor ) / 2;
        }
    }
    
    private static double getSF( double suggested )
    {
        double ret = suggested;
        // Shrink by the "Picture insets" percentage unless in full screen:
        double perc = Opts.getIntegerOption( "Picture insets", 4 ).intValue() / 100d;        
        // In a window the scale shrinks by the inset percentage (default 4), e.g. 0.5 becomes
        // 0.48; in full screen it is unchanged.
        if ( !Window.fullScreen ) 
            ret *= ( 1d - perc );
        return ret;
    }
    
    /**
     *  Whether the view has no pan offset and no magnification.
     */
    public boolean pvIsNormalized()
    {
        // Exact comparisons, so any zoom or pan at all counts as not normalised.
        if ( pv.offsetX == 0 && pv.offsetY == 0 && pv.magnify == 1d )
            return true;
        return false;
    }
    
    /**
     *  Build the cache filename in the state directory.
     */
    public static String getCacheFilename( String imgFilename )
    {
        // Slashes become underscores, e.g. "./a/b.jpg" gives "._a_b.jpg" in the state directory.
        return Browser.getStateDirectoryName() + "/" + imgFilename.replaceAll( "/", "_" );
    }
    
    public void run()
    {
        // The mouse listeners are added here in run(), not in the constructor.
        vml = new ViewportMouseListener( this );
        addMouseMotionListener( vml );
        addMouseListener( vml );
        startSleeper();
        // With ProxyWindow.isXP() true, a VidThumb is built on one run in four on average.
        if ( ProxyWindow.isXP() && Math.random() < 0.25 ) new VidThumb( Window.frame );
    }
    
    /**
     * The timer swap happens on a separate thread.
     */
    public void startSleeper()
    {
        new SleeperStart().start();
    }
    
    public void stopSleeper()
    {
        if ( sleeper != null ) sleeper.stop();
    }

    class SleeperStart extends Thread
    {
        public void run()
        {
            // Stops any existing timer first, so only one sleeper runs.
            stopSleeper();
            sleeper = new Timer( Sleeper.SLEEP_RATE, new Sleeper() );
            sleeper.start();
        }
    }

    /**
     * Computed once from the screen's usable area, shrunk by 4 px on each side, and reused
     * afterwards.
     */
    static Rectangle keepWindowInBounds = null;
    /**
     * Count of consecutive off-screen checks.
     */
    static int winBoundCt = 0;
    /**
     *  Prevents window from staying off-screen, occasionally calls viewport.centerInScreen.
     */
    public static void checkFrameBounds()
    {
        if ( keepWindowInBounds == null )
        {
            Rectangle av = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
            keepWindowInBounds = new Rectangle
                ( 4, 4, (int) av.getWidth() - 8, (int) av.getHeight() - 8 );
        }
        if ( keepWindowInBounds != null && Window.frame != null ) 
        {
            if ( !keepWindowInBounds.intersects( Window.frame.getBounds() ) )
            {
                // Post-increment, so centring starts on the 26th consecutive off-screen check and
                // repeats on each one after until the frame is back in bounds.
                if ( winBoundCt++ > 24 ) // Center only after repeated checks found the window off-screen
                {
                    Browser.viewport.centerInScreen();
                }
            }
            else winBoundCt = 0;
        }
        else winBoundCt = 0;
    }

    /**
     *  Reset cursor to current cursor type (hand or move).
     */
    public void unhideCursor()
    {
        // Not applied while the window is being resized.
        if ( !resizingWindow ) 
        {
            cursorHidden = false;
            setCursor( getCurrentCursor() );
        }
    }

    public static void resetThenMove()
    {
        thenMove = new Date();
    }
    
    public void hideContextMenu()
    {
        // Assumes updateContextMenu has already created the popup.
        contextMenuPopup.setVisible( false );
    }

    
  /*
* Helper method that waits for an image to finish loading; returns false on interruption or error.
*/
  static int imgID = -1;
  /**
   * One shared tracker, created with the first viewport that waits for an image.
   */
  static MediaTracker sTracker = null;
  public boolean waitForImage(Image image){
    if(sTracker == null){
      sTracker = new MediaTracker(this);
    }
    // Each wait uses a new ID, so a finished wait never answers for another image.
    imgID++;
    sTracker.addImage(image, imgID);

    try{
      sTracker.waitForID(imgID);
    }catch(InterruptedException ie)
      {
		  ie.printStackTrace( System.err );
		  // The image is removed on every exit path so the tracker holds no old entries.
		  sTracker.removeImage(image);
		  return false;
		     }
    if(sTracker.isErrorID(imgID)){
      sTracker.removeImage(image);
      return false;
    }

    sTracker.removeImage(image);
        return true;
  }
  
  public void toggleAlwaysCenter()
  {
      alwaysCenter = !alwaysCenter;
      // Turning it on centres right away; later loads centre from SetImage.
      if ( alwaysCenter )
      {
          centerInScreen();
          showFeedback( new String[] { Lang.get( "Auto-centering turned ON" )  }, 2000 ); 
      }
      else
      {
          showFeedback( new String[] { Lang.get( "Auto-centering turned OFF" ) }, 2000 ); 
      }
  }

  /**
   *  Center in screen (check if valid image size first).
   */
  public void centerInScreen()
  {
      Rectangle av = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
      // Image plus 8 px; an unknown size (-1) gives 7, which the guard below rejects.
      int w = img.getWidth( this ) + 8;
      int h = img.getHeight( this ) + 8;
      // Adds the tree pane's width, which is the divider location, or the frame width minus it
      // when the viewport is on the right.
      int d = Browser.splitPane.getDividerLocation();
      if ( Browser.viewportIsRight ) 
          d = Window.frame.getWidth() - d;
      w += d;
      
      boolean resize = false;
      boolean resizeWidth = false;
      double rat = 1d;
      // When too big, the dimension with the smaller ratio wins, e.g. in 1000x700 a 1200x900
      // request gives ratios 0.833 and 0.778, so h becomes 700 and w becomes 1000 * 0.778 = 777.
      if ( w > av.getWidth() ) 
      {
          rat = (double) av.getWidth() / (double) w;
          w = (int) av.getWidth();
          resize = true;
          resizeWidth = true;
      }
      if ( h > av.getHeight() ) 
      {
          double r = (double) av.getHeight() / (double) h;
          if ( r < rat ) 
          {
              rat = r;
              resizeWidth = false;
          }
          h = (int) av.getHeight();
          resize = true;
      }
      
      if ( w > 8 && h > 8 )
      {
          if ( resize )
          {
              // Scale the other dimension by the same ratio:
              if ( resizeWidth ) h *= rat; 
              else w *= rat;
          }
          // Toggles so that 100% mode ends up on when the frame fits the natural size and off when
          // it had to shrink; toggleNoResize() also resets pan and zoom.
          if ( ( resize && noResize ) || ( !resize && !noResize ) )
              toggleNoResize();
          // The frame is resized before centring, so centring uses the new size.
          Browser.getFrame().setSize( w, h );
          Dialogs.centerFrameInAvailableSpace( Browser.getFrame() );
      }
    }
}
