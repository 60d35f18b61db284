/*
 * Runs one housekeeping tick per call and keeps the browser window in step with background work
 * and user activity. Every 42nd counted tick it flushes thumbnails, checks memory and repaints the
 * tree. On every tick it loads the wait message from files in the state directory. While the frame
 * is showing, it also adjusts the divider, the tree scroll position, the favorite button, cursor
 * hiding and the slideshow. It then checks for an exit file and a screen orientation change. The
 * static helpers create, test and delete the message files that getCurrentMessage reads back.
 */
package com.dortelio.cascades;

import com.dortelio.cascades.gui.SlideshowPanel;
import com.dortelio.util.Files;
import com.dortelio.util.Lang;
import com.dortelio.util.Screen;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Date;

import javax.swing.tree.DefaultMutableTreeNode;

public class Sleeper implements ActionListener {
  /**
   * Counts only the ticks that got past the refreshing check, so the housekeeping period is
   * measured in ticks that did work.
   */
  int sleepCt = 0;
  public static final int SLEEP_RATE = 740;
  /**
   * Number of consecutive ticks during which the frame held focus; it goes back to 0 on any tick
   * without focus, and the cursor is hidden only once it exceeds 4.
   */
  int frameOwnsFocusCt = 0;
  /**
   * When a file named EXIT exists in this directory, the next tick shuts the application down.
   */
  public static final File exitFile = new File(Browser.uhd + "/EXIT");
  /**
   * Previous orientation and wait-feedback values, kept so that work is done only when the value
   * changes between ticks.
   */
  boolean lastScreenOrient = Screen.isLandscape();
  boolean lastWaitFeedback = Viewport.waitingFeedback;

  public void actionPerformed(ActionEvent e) {
    // Returns before the counter is incremented, so ticks during a refresh neither count nor do
    // anything.
    if (Browser.refreshing) return;
    sleepCt += 1;
    // Fires on counted ticks 42, 84, 126 and so on.
    if ((sleepCt % 42) == 0) {
      IconData.flushThumbs();
      Actions.testMemory();
      if (Browser.tree != null) Browser.tree.repaint();
    }
    // When a leaf is selected, an advance mode of 2 or -1 is changed back to 1 and the feedback is
    // updated.
    if (Tree.isLeafSelected() && (BrowserKeyListener.lastPicAdvance == 2 || BrowserKeyListener.lastPicAdvance == -1)) {
      BrowserKeyListener.lastPicAdvance = 1;
      Actions.updatePicAdvanceFeedback();
    }
    // Runs even when the frame is hidden; the value is the empty string when no message file
    // exists.
    Viewport.cryptMsg = getCurrentMessage();
    Viewport.checkFrameBounds();
    if (Window.frame != null && Window.frame.isShowing() && Browser.getTree() != null) {
      try {
        // The divider is resized while a message is shown, feedback is pending, there was recent
        // activity, or shutdown is under way with the fade fully opaque, but not while graphic
        // wait feedback is active.
        if ((!Viewport.cryptMsg.equals("") || Viewport.waitingFeedback || Actions.recentActivity() || (Actions.gettingReadyToShutDown() && Viewport.fadeAlpha == 1.0f)) && !Graphic.getWaitingFeedback()) Viewport.browser.updateDividerSize();
        // Keep the tree scrolled to the left
        if (Browser.treeScrollPane.getHorizontalScrollBar().getValue() > 5) Browser.treeScrollPane.getHorizontalScrollBar().setValue(0);
        Date now = new Date();
        // Losing focus also calls resetThenMove, so the inactivity timer starts fresh when focus
        // returns.
        if (Window.frameOwnsFocus) frameOwnsFocusCt += 1; else {
          Viewport.resetThenMove();
          frameOwnsFocusCt = 0;
        }
        // Disable the "tag favorite" button if favorite is selected
        try { if (Browser.tree.getSelectionPath() != null) { if (((IconData) ((DefaultMutableTreeNode) Browser.tree.getSelectionPath().getLastPathComponent()).getUserObject()).isFavorite()) Browser.tagFavoriteButton.setEnabled(false); else Browser.tagFavoriteButton.setEnabled(true); } }
        catch (NullPointerException npe) { npe.printStackTrace(System.err); }
        if (!Viewport.resizingWindow) {
          // Hide mouse after a period of inactivity when our window has focus
          if ((now.getTime() - Viewport.thenMove.getTime()) > 1242 && !Browser.areAnyPopupsShowing() && Window.frameOwnsFocus && frameOwnsFocusCt > 4 && !Browser.optionsShowing && !Plugins.dontHideCursor()) {
            Viewport.cursorHidden = true;
            Browser.viewport.setCursor(Browser.viewport.transparentCursor);
            Browser.plugins.cursorInactive();
          }
          // Shut down slideshow if context menu is showing
          if (SlideshowPanel.slideshowRunning && (Viewport.contextMenuPopup.isShowing() || Browser.fileMenu.getPopupMenu().isShowing())) SlideshowPanel.toggleSlideshow();
        }
        // An open popup keeps resetting the last-move time, so the cursor cannot be hidden while
        // the popup stays up; the Alt state is also cleared.
        if (Browser.areAnyPopupsShowing()) {
          BrowserKeyListener.altIsDown = false;
          Viewport.thenMove = new Date();
        }
        // The viewport is repainted only on the tick where the wait-feedback flag flips.
        if (Viewport.waitingFeedback != lastWaitFeedback) Browser.viewport.repaint();
        lastWaitFeedback = Viewport.waitingFeedback;
        Browser.tree.repaint();
      }
      catch (Exception ex) {
        System.err.println("Sleeper failed...");
        ex.printStackTrace(System.err);
        // After a failure in the block above, the viewport is asked to start its sleeper again.
        Browser.viewport.startSleeper();
      }
    }
    // Exit file test
    if (exitFile.exists()) Actions.shutDown();
    // Handle screen orientation changes
    if (lastScreenOrient != Screen.isLandscape()) Window.loadFrameState();
    // Stored after the comparison, so one orientation flip reloads the frame state only once.
    lastScreenOrient = Screen.isLandscape();
  }

  // Returns boolean - true if passed message file exists
  public static boolean messageExists(String msgFile) {
    // The name is appended with no separator, so msgFile must begin with its own, as in "/zipmsg".
    if (new File(Browser.getStateDirectoryName() + msgFile).exists()) return true; else return false;
  }

  // Creates message file
  public static void setMessage(String msgFile, String msg) {
    // The translated text goes both into memory and onto disk, so the next tick's
    // getCurrentMessage returns the same text.
    Viewport.cryptMsg = Lang.get(msg);
    Files.writeFile(Browser.getStateDirectoryName() + msgFile, Lang.get(msg));
  }
  
  // Remove message file
  public static void deleteMessage(String msgFile) {
    File msg = new File(Browser.getStateDirectoryName() + msgFile);
    // Deleting a message that does not exist does nothing.
    if (msg.exists()) msg.delete();
  }
  
  // Returns the current wait message telling user what the app is doing in the background
  public static String getCurrentMessage() {
    // Handle archive messages
    if (new File(Browser.getStateDirectoryName() + "/zipmsg").exists()) {
      // The checks run in order, so if several message files exist, zipmsg wins over newfilesmsg,
      // and newfilesmsg wins over togglesoft.
      return Files.getFileContents(Browser.getStateDirectoryName() + "/zipmsg");
    }
    // Handle new files messages
    if (new File(Browser.getStateDirectoryName() + "/newfilesmsg").exists()) {
      return Files.getFileContents(Browser.getStateDirectoryName() + "/newfilesmsg");
    }
    // Set wait message for soft toggle
    if (new File(Browser.getStateDirectoryName() + "/togglesoft").exists()) {
      return Files.getFileContents(Browser.getStateDirectoryName() + "/togglesoft");
    }
    // Return the clear string
    return "";
  }
}
