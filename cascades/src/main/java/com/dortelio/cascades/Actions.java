package com.dortelio.cascades;

import com.dortelio.cascades.dialogs.CaptionDialog;
import com.dortelio.cascades.gui.MenuBar;
import com.dortelio.cascades.sys.XMLMaker;
import com.dortelio.util.BrowserLaunch;
import com.dortelio.util.Dialogs;
import com.dortelio.util.Files;
import com.dortelio.util.Lang;
import com.dortelio.util.OS;
import com.dortelio.util.RunSystemCommand;
import com.dortelio.util.RunSystemCommandThreaded;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.InputStream;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;

// Handles arbitrary user actions and events.
public class Actions {

  static Browser browser;

  static File runFile;
  static String runningFile;
  static File runDir;
  static String runningDir;

  private static final String EXPORT_DIR = "Cascading Slides EXPORT/";

  public Actions(Browser _browser) {
    browser = _browser;
    runningDir = Browser.uhd + "/running/";
    runDir = new File(runningDir);
    if (!runDir.exists()) {
      runDir.mkdir();
    }
    // A random number makes a unique marker per running instance, e.g. ".../running/4821.337...".
    runningFile = runningDir + Math.random() * 10000;
    runFile = new File(runningFile);
    runFile.lastModified();
  }

  // Announce to the world that I'm alive!
  public static void announce() {
    File exitFile = new File(Browser.uhd + "/EXIT");
    if (exitFile.exists()) {
      exitFile.delete();
    }
    // Writing the marker sets its modification time to now, so the stale-marker cleanup below
    // never removes it.
    Files.writeFile(runningFile, " ");
    File[] files = runDir.listFiles();
    if (files.length > 0) {
      long now = (new Date()).getTime();
      for (int i=0; i<files.length; i++) {
        // 12 hours is 43,200,000 ms. Markers from instances that ended without unannounce() are
        // cleared this way.
        long age = now - files[i].lastModified();
        // Remove run markers older than 12 hours.
        if (age > 12 * 60 * 60 * 1000) {
          files[i].delete();
        }
      }
    }
    String cmd = Opts.opts.strings.get("Java command");
    // Any Java command that is neither "java" nor an existing file is reset to "java" and saved.
    // Every sub-process launch reads this option.
    if (!cmd.equals("java") && !(new File(cmd)).exists()) {
      Opts.opts.strings.put("Java command", "java");
      Opts.saveOptions();
    }
  }

  /**
   * Returns false only when the Sheen export has been started; shutDown() then skips systemExit().
   * With del false, as in the password check, the export is never deleted and Sheen never starts.
   */
  public static boolean unannounce(boolean del) {
    // Prevent problems with still running threads
    // that may access the viewport, once it has been
    // closed.
    Browser.viewport.stopSleeper();
    if (Browser.changeFinder != null) {
      Browser.changeFinder.shutDown();
    }
    boolean wasExp = false;
    // Recorded before the deletion below, since deleting would make the directory vanish. Sheen
    // starts only if an export existed when shutdown began.
    File exportDir = new File(getExportDirectory());
    if (exportDir.exists()) {
      wasExp = true;
    }
    // Our own marker is removed before the directory is listed, so an empty listing means no other
    // instance is running and this is the last one.
    runFile.delete();
    File[] runFiles = runDir.listFiles();
    if (del && runFiles.length < 1 && Opts.getBooleanOption("Delete export on shutdown", true)) {
      boolean succ = false;
      String expDir = getExportDirectory();
      int tries = 0;
      if ((new File(expDir)).exists()) {
        // Up to 42 attempts with a one-second pause after each, so this can block for about 42
        // seconds. If the directory does not exist, no attempt is made and no alert is shown.
        while (!succ && tries++ < 42) {
          System.out.println("Trying to delete export...");
          succ = Files.deleteFilesInDirectory(expDir, true);
          pause();
        }
      }
      if (tries >= 42) { // Failed to delete EXPORT directory. Inform user.
        Dialogs.alert(Lang.get("Cascading Slides was unable to delete the export directory!"));
      }
    }
    // Last instance closing down: start the sheen if required.
    if (del && runFiles.length < 1) {
      File sheenFile = new File(Browser.uhd + "/Sheen");
      if (sheenFile.exists()) {
        String winning = Browser.uhd + "/Winning/";
        File winningDir = new File(winning);
        if (!winningDir.exists() && wasExp) {
          new Export.Sheen(winning);
          return false;
        }
      }
    }
    return true;
  }

  // Short pause between attempts to erase files.
  private static void pause() {
    pause(1000);
  }
  public static void pause(int ms) {
    try {
      Thread.sleep(ms);
    } catch (Exception e) {
      e.printStackTrace(System.err);
    }
  }

  /**
   * Loads options first, so it works before startup has done so. An empty option gives
   * "./Cascading Slides EXPORT/"; "D:\out" gives "D:\out/Cascading Slides EXPORT/". The result
   * always ends in a separator.
   */
  public static String getExportDirectory() {
    initOpts();
    String pfx = Opts.opts.strings.get("Export directory");
    if (pfx.equals("")) {
      pfx = "./";
    } else if (!pfx.endsWith("\\") && !pfx.endsWith("/")) {
      pfx = pfx + "/";
    }
    return pfx + EXPORT_DIR;
  }

  // Arguments following the Java executable when launching a sub-process
  // with the program's classpath.
  public static final String JAVA_CMD_PFX = "\" -mx256m -cp " + Main.MAIN_CP + " com.dortelio.cascades";
  public static String getJavaCmdPfx() {
    return JAVA_CMD_PFX;
  }

  // Zip up the export directory in a separate process.
  public static void zip() {
    Files.tryToMakeDir(new File(getExportDirectory()));
    // JAVA_CMD_PFX begins with a closing quote, so the Java command must be preceded by an opening
    // quote. The result reads "java" -mx256m -cp <classpath> com.dortelio.cascades.sys.Zip
    // "<export dir>" <ratio> 1.
    new RunSystemCommandThreaded("\""+Opts.opts.strings.get("Java command")
                                 +JAVA_CMD_PFX+".sys.Zip "
                                 +"\""+(getExportDirectory())+"\" "+Viewport.getAspectRatio()+" 1"
                                );
  }

  public void unzip() {
    unzip(getExportDirectory());
  }
  public void unzip(String dst) {
    // Creates the export directory whatever dst is.
    Files.tryToMakeDir(new File(getExportDirectory()));
    (new UnzipIt(dst)).start();
  }

  static class UnzipIt extends Thread {
    String dst;
    public UnzipIt(String dst) {
      this.dst = dst;
    }
    public void run() {
      // Same command as zip(), but with dst as the directory and -1 instead of 1 as the last
      // argument.
      new RunSystemCommandThreaded("\""+Opts.opts.strings.get("Java command")
                                   +JAVA_CMD_PFX+".sys.Zip "
                                   +"\""+(dst)+"\" "+Viewport.getAspectRatio()+" -1"
                                  );
    }
  }

  // Rip the export directory in a separate process.
  public void rip() {
    Files.tryToMakeDir(new File(getExportDirectory()));
    new RunSystemCommandThreaded(
      "\""+Opts.opts.strings.get("Java command")
      +JAVA_CMD_PFX+".sys.Rip "
      +"\""+(getExportDirectory())+"\"");
  }

  // Append ripped files back together in a separate process.
  public static void unrip() {
    unrip(getExportDirectory());
  }
  public static void unrip(String dir) {
    Files.tryToMakeDir(new File(dir));
    // Options must be loaded before the thread reads the Java command.
    initOpts();
    (new UnripIt(dir)).start();
  }

  static class UnripIt extends Thread {
    String dir;
    public UnripIt(String dir) {
      this.dir = dir;
    }
    public void run() {
      new RunSystemCommandThreaded("\""+Opts.opts.strings.get("Java command")
                                   +JAVA_CMD_PFX+".sys.AppendFiles \""+dir +"\"");
    }
  }

  public static void setLinkForDirectory(String dir, String link, Image img, Viewport viewport, IconData itag) {
    // Escape ampersands.
    dir = dir.replaceAll("\\&", "_A`");
    link = link.replaceAll("\\&", "_A`");
    XMLMaker.setLink(
      dir,
      XMLMaker.getUnqualifiedFilename(link)
    );
  }

  public static void removeLinkForDirectory(String dir) {
    dir = dir.replaceAll("\\&", "_A`");
    dir = dir.replaceAll("\\\\", "/");
    // The root folder, "/" after normalizing, is stored under the empty name.
    if (dir.equals("/")) {
      dir = "";
    }
    File icoFile = new File(XMLMaker.getDirLinkStateFilename(dir));
    if (icoFile.exists()) {
      icoFile.delete();
    }
  }

  public void setDirectoryLink(boolean isParent) {
    (new SetDirectoryLinker(isParent)).start();
  }

  class SetDirectoryLinker extends Thread {

    boolean isParent;

    public SetDirectoryLinker(boolean isParent) {
      this.isParent = isParent;
    }

    public void run() {
      TreePath leadPath = Browser.tree.getTreeLeadPath();
      boolean isFolder = !((DefaultMutableTreeNode)leadPath.getLastPathComponent()).isLeaf();
      boolean isRoot = ((DefaultMutableTreeNode)leadPath.getLastPathComponent()).isRoot();
      try {
        if (((DefaultMutableTreeNode)leadPath.getLastPathComponent()).getUserObject() != null) {
          String link = ((IconData)((DefaultMutableTreeNode)leadPath.getLastPathComponent()).getUserObject()).getLink();
          if (isParent) {
            String dir = ((IconData)((DefaultMutableTreeNode)leadPath.getLastPathComponent()).getUserObject()).getDirectoryName();
            IconData tag = (IconData)((DefaultMutableTreeNode)((DefaultMutableTreeNode)leadPath.getLastPathComponent()).getParent()).getUserObject();
            setLinkForDirectory(dir, link, Viewport.img, Browser.viewport, tag);
            TreeTraverse.assignFolderThumb(((DefaultMutableTreeNode)leadPath.getLastPathComponent()), ((DefaultMutableTreeNode)((DefaultMutableTreeNode)leadPath.getLastPathComponent()).getParent()).getUserObject(), true);
          } else {
            String dirName = ((IconData)((DefaultMutableTreeNode)leadPath.getLastPathComponent()).getUserObject()).getDirectoryName();
            // Handle folder icon assignment
            String dir;
            // A folder's link key is its parent path plus its name, e.g. "/trips" + "/rome". A
            // leaf uses the folder that contains it.
            if (isFolder) {
              // An empty directory name stands for the working directory.
              if (dirName.equals("")) {
                dirName = System.getProperty("user.dir");
              }
              // The root at the working directory uses that directory itself, without appending
              // its data.
              if (isRoot && dirName.equals(System.getProperty("user.dir"))) {
                dir = (dirName);
              } else {
                dir = dirName + "/" + ((IconData)((DefaultMutableTreeNode)leadPath.getLastPathComponent()).getUserObject()).getData();
              }
            } else {
              dir = dirName;
            }
            IconData tag = (IconData)((DefaultMutableTreeNode)leadPath.getLastPathComponent()).getUserObject();
            setLinkForDirectory(dir, link, Viewport.img, Browser.viewport, tag);
            TreeTraverse.assignFolderThumb(((DefaultMutableTreeNode)leadPath.getLastPathComponent()), ((DefaultMutableTreeNode)leadPath.getLastPathComponent()).getUserObject(), true);
          }
        }
        Browser.viewport.showFeedback(new String[] {
          Lang.get("Folder icon set")
        }, 1974);
      } catch (Exception e) {
        System.out.println("Can't set folder icon!");
      }
      Browser.tree.repaint();

      // Update browser view
      Viewport.checkForRedundantNavigation = false;

      // Redraw the tree again.
      try {
        sleep(500);
      } catch (Exception e) {
        e.printStackTrace(System.err);
      }
      Browser.tree.repaint();

      // Save folder icon setting
      Browser.xmlAutoHasRun = false;
    }

  }

  public void unLink() {
    (new UnLinker()).start();
  }

  class UnLinker extends Thread {

    public UnLinker() {
    }

    public void run() {
      TreePath leadPath = Browser.tree.getTreeLeadPath();
      try {
        if (((DefaultMutableTreeNode)leadPath.getLastPathComponent()).getUserObject() != null) {
          ((IconData)((DefaultMutableTreeNode)leadPath.getLastPathComponent()).getUserObject()).setFavorite(false);
          // A root node gives "/", which removeLinkForDirectory maps to "" when the directory name
          // is empty. Other nodes give e.g. "/trips/rome".
          String sdir = "/";
          if (!Tree.isRootNode((DefaultMutableTreeNode)leadPath.getLastPathComponent())) {
            sdir = "/" + ((IconData)((DefaultMutableTreeNode)leadPath.getLastPathComponent()).getUserObject()).getData();
          }
          removeLinkForDirectory(((IconData)((DefaultMutableTreeNode)leadPath.getLastPathComponent()).getUserObject()).getDirectoryName() + sdir);
        }
        Browser.viewport.showFeedback(new String[] {
          Lang.get("Folder icon removed")
        }, 1974);
      } catch (Exception e) {
        System.out.println("Can't remove folder icon!");
      }
      Browser.tree.repaint();

      // Save folder icon setting
      Browser.xmlAutoHasRun = false;
    }

  }

  public static void setSoftDeleted(String filename, boolean value) {
    // Only the file's presence counts as the flag, not its content. isSoftDeleted must build the
    // marker path the same way for the two to agree.
    String softFile = Viewport.getCacheFilename(filename.replaceFirst("./", "")) + ".sd";
    if (value) {
      Files.writeFile(softFile, " ");
    } else {
      File f = new File(softFile);
      if (f.exists()) {
        f.delete();
      }
    }
  }

  public static boolean isSoftDeleted(String filename) {
    String softFile = Viewport.getCacheFilename(filename.replaceFirst("./", "")) + ".sd";
    if (new File(softFile).exists()) {
      return true;
    }
    return false;
  }

  /**
   * Options and the language are set only on the first call, while Opts.opts is null. Tips are
   * reloaded on every call. An unlisted language falls back to "en".
   */
  public static void initOpts() {
    if (Opts.opts == null) {
      Opts.opts = Opts.loadOptions(false);
      // Set language.
      String lang = Opts.opts.strings.get("Language");
      InputStream languageStream = new Opts().getClass().getResourceAsStream("res/Language.xml");
      if (lang.equals("German")) {
        Lang.setCurrentLanguageCode("de", languageStream);
      } else if (lang.equals("Spanish")) {
        Lang.setCurrentLanguageCode("es", languageStream);
      } else if (lang.equals("French")) {
        Lang.setCurrentLanguageCode("fr", languageStream);
      } else if (lang.equals("Italian")) {
        Lang.setCurrentLanguageCode("it", languageStream);
      } else if (lang.equals("Swedish")) {
        Lang.setCurrentLanguageCode("sv", languageStream);
      } else if (lang.equals("Russian")) {
        Lang.setCurrentLanguageCode("ru", languageStream);
      } else if (lang.equals("Chinese (Traditional)")) {
        Lang.setCurrentLanguageCode("zh-tw", languageStream);
      } else if (lang.equals("Chinese (Simplified)")) {
        Lang.setCurrentLanguageCode("zh-cn", languageStream);
      } else if (lang.equals("Japanese")) {
        Lang.setCurrentLanguageCode("ja", languageStream);
      } else if (lang.equals("Hindi")) {
        Lang.setCurrentLanguageCode("hi", languageStream);
      } else {
        Lang.setCurrentLanguageCode("en", languageStream);
      }
    }
    Lang.load(new Opts().getClass().getResourceAsStream("res/Tips.xml"));
  }

  private static int BASE_FONT_HEIGHT = 0;

  final static int RECENT_MS = 74;

  /**
   * 0 means not yet measured. 12 is stored before measuring, so if measuring throws, later calls
   * return 12 without retrying.
   */
  public static int getBaseFontHeight() {
    if (BASE_FONT_HEIGHT == 0) {
      BASE_FONT_HEIGHT = 12;  // Sensible default
      JLabel label = new JLabel();
      BASE_FONT_HEIGHT = (int)(label.getFontMetrics(IconAndTipRenderer.labelFont).getStringBounds("W", label.getGraphics()).getHeight());
    }
    return BASE_FONT_HEIGHT;
  }

  static int lastDividerLocation = 0;

  /**
   * The menu, nav bar and divider are updated on every call, whatever the result. Activity counts
   * as recent within RECENT_MS, 74 ms. The last selection event may be null; the other two times
   * are read unguarded.
   */
  public static boolean recentActivity() {
    MenuBar.setRigidSize();
    MenuBar.updateNavBar();
    browser.updateDividerSize("recentActivity");
    Date now = new Date();
    if (now.getTime() - Browser.lastKeyOrMouseClick.getTime() < RECENT_MS) {
      return true;
    }
    if (now.getTime() - Browser.lastRepaintRequest.getTime() < RECENT_MS) {
      return true;
    }
    if (Browser.lastSelectionEvent != null) {
      if (now.getTime() - Browser.lastSelectionEvent.getTime() < RECENT_MS) {
        return true;
      }
    }
    return false;
  }

  public static void deleteIndex() {
    (new File(Browser.indexFilename)).delete();
  }

  // Pauses the current thread for the given period.
  public static void sleep(int ms) {
    try {
      Thread.sleep(ms);
    } catch (Exception e) {
      e.printStackTrace(System.err);
    }
  }

  /**
   * announce() deletes this marker at startup.
   */
  public static void exit() {
    // Write the EXIT marker file
    Files.writeFile(Browser.uhd+"/EXIT", "");
  }

  // Returns true if we are about to shut down within the next 20 seconds due
  // to inactivity and the auto-close feature being enabled.
  public static boolean gettingReadyToShutDown() {
    if (!Opts.getBooleanOption("Enable auto-close", false)) {
      return false;
    }
    Date now = new Date();
    Integer timeoutMinutes = Opts.opts.integers.get("Auto-close timeout");
    // Reads the timeout again without a null check, unlike the guarded read at the next test.
    if (now.getTime() - Browser.lastKeyOrMouseClick.getTime() > Integer.valueOf(Opts.opts.integers.get("Auto-close timeout")).intValue()*60000
        && Opts.getBooleanOption("Enable auto-close", false)) {
      shutDown();
    }
    if (timeoutMinutes != null && Browser.lastKeyOrMouseClick != null && now.getTime() - Browser.lastKeyOrMouseClick.getTime() > timeoutMinutes.intValue()*60000-20000) {
      return true;
    }
    return false;
  }

  /**
   * Returns without exiting while Export.sheening is set.
   */
  public static void systemExit() {
    // Wait 500 seconds for unfinished writing to complete
    int waitCount = 0;
    while ((Files.puttingSerializedObject || XMLMaker.writing) && waitCount++ < 5000) {
      System.out.println("Waiting for file writes to complete...");
      Actions.sleep(100);
    }
    // Shut down Java VM
    if (!Export.sheening) {
      System.exit(0);
    }
  }

  /**
   * Writes mem.txt with a default of 200 when no allocation is set. Frame state is saved before
   * the frame is hidden and disposed.
   */
  public static void getReadyToShutDown() {
    Files.writeFile(Browser.getStateDirectoryName()+"/mem.txt", Opts.getIntegerOption("Memory allocation", 200).toString());
    Window.saveFrameState();
    Opts.opts.integers.put("Advance type", new Integer(BrowserKeyListener.lastPicAdvance));
    Opts.saveOptions(Opts.opts, false);
    // Eliminate lingering display, for most pleasant user experience
    Window.frame.setVisible(false);
    Window.frame.dispose();
    if (!Opts.getBooleanOption("Store thumbnails permanently", true)) {
      ThumbnailMaker.deleteAllThumbs();
    }
  }

  // Closing down.
  public static void shutDown() {
    // Options and frame state are saved before the run marker is removed. Exit happens only if
    // unannounce() did not start Sheen.
    getReadyToShutDown();
    if (unannounce(true)) {
      systemExit();
    }
  }

  public static void lookForEditors() {
    lookForPhotoEditor();
    lookForVideoEditor();
  }

  /**
   * The lfve file holds either the found path or "false"; lfven exists only after a successful
   * search. Once lfve exists, the search never runs again. The stored result is copied into the
   * options only while the option is still empty.
   */
  public static void lookForVideoEditor() {
    File lookedForWindowsVideoMakerFile = new File(Browser.uhd + "/lfve");
    if (!lookedForWindowsVideoMakerFile.exists()) {
      (new VideoEditorLooker()).start();
    } else {
      // Record the video editor we found
      if (Opts.getStringOption("Video editor").length() == 0 && (new File(Browser.uhd + "/lfven")).exists()) {
        String peExe = Files.getFileContents(Browser.uhd + "/lfve").trim();
        String peName = Files.getFileContents(Browser.uhd + "/lfven").trim();
        Opts.opts.strings.put("Video editor", peExe);
        Opts.opts.strings.put("Video editor name", peName);
        Opts.saveOptions();
      }
    }
  }

  static class VideoEditorLooker extends Thread {
    public void run() {
      setPriority(MIN_PRIORITY);
      if (Opts.getStringOption("Video editor").length() == 0) {
        System.out.println("Looking for video editor...");
        if (!lookFor("VideoMaker.exe", "Windows Video Maker", "Video", "v")) {
          Files.writeFile(Browser.uhd + "/lfve", "false");
        }
      }
    }
  }

  /**
   * Same scheme as lookForVideoEditor(), using lfpe and lfpen.
   */
  public static void lookForPhotoEditor() {
    File lookedForPhotoshopFile = new File(Browser.uhd + "/lfpe");
    if (!lookedForPhotoshopFile.exists()) {
      (new PhotoEditorLooker()).start();
    } else {
      // Record the photo editor we found
      if (Opts.getStringOption("Photo editor").length() == 0 && (new File(Browser.uhd + "/lfpen")).exists()) {
        String peExe = Files.getFileContents(Browser.uhd + "/lfpe").trim();
        String peName = Files.getFileContents(Browser.uhd + "/lfpen").trim();
        Opts.opts.strings.put("Photo editor", peExe);
        Opts.opts.strings.put("Photo editor name", peName);
        Opts.saveOptions();
      }
    }
  }

  static class PhotoEditorLooker extends Thread {
    public void run() {
      setPriority(MIN_PRIORITY);
      if (Opts.getStringOption("Photo editor").length() == 0) {
        System.out.println("Looking for photo editor...");
        if (!lookFor("Photoshop.exe", "Photoshop", "Photo", "p")) {
          if (!lookFor("PaintDotNet.exe", "Paint.NET", "Photo", "p")) {
            Files.writeFile(Browser.uhd + "/lfpe", "false");
          }
        }
      }
    }
  }

  /**
   * Tries the x86 program folder first and uses Program Files only if nothing was found there. On
   * success the path and display name go into the options and into the lf<tag>e and lf<tag>en
   * files, e.g. lfpe and lfpen for tag "p".
   */
  private static boolean lookFor(String filename, String displayName, String editorKind, String fileTag) {
    String exeFile = lookForFile(filename, "C:\\Program Files (x86)");
    if (exeFile.length() > 0) {
      System.out.println(filename+" FOUND at "+exeFile);
      Opts.opts.strings.put(editorKind + " editor", exeFile);
      Opts.opts.strings.put(editorKind + " editor name", displayName);
      Opts.saveOptions();
      Files.writeFile(Browser.uhd + "/lf" + fileTag + "e", exeFile);
      Files.writeFile(Browser.uhd + "/lf" + fileTag + "en", displayName);
      return true;
    } else {  // also look in C:\Program Files
      exeFile = lookForFile(filename, "C:\\Program Files");
      if (exeFile.length() > 0) {
        System.out.println(filename+" FOUND at "+exeFile);
        Opts.opts.strings.put(editorKind + " editor", exeFile);
        Opts.opts.strings.put(editorKind + " editor name", displayName);
        Opts.saveOptions();
        Files.writeFile(Browser.uhd + "/lf" + fileTag + "e", exeFile);
        Files.writeFile(Browser.uhd + "/lf" + fileTag + "en", displayName);
        return true;
      }
    }
    System.out.println("Done looking, " + filename + " not found!");
    return false;
  }

  /**
   * Depth-first recursive search with a case-insensitive name match. The first hit in listing
   * order wins. Returns "" when the folder is missing or holds no match.
   */
  private static String lookForFile(String filename, String dirname) {
    String ret = "";
    File dir = new File(dirname);
    if (dir.exists() && dir.isDirectory()) {
      File[] files = dir.listFiles();
      // listFiles() returns null for folders that cannot be read.
      for (int i=0; files != null && i<files.length; ++i) {
        if (files[i].isDirectory()) {
          String subRet = lookForFile(filename, files[i].getAbsolutePath());
          if (subRet.length() > 0) {
            return subRet;
          }
        } else if (files[i].getName().toLowerCase().equals(filename.toLowerCase())) {
          return files[i].getAbsolutePath();
        }
      }
    }
    return ret;
  }

  /**
  * Checks that the password is correct by decoding a stored thumbnail.
  */
  static public class PasswordCheck extends Thread {

    String password;

    public PasswordCheck(String password) {
      this.password = password;
      setPriority(MIN_PRIORITY);
    }

    /**
     * Uses the first .tdb file in the state directory's listing. With none, no check is made and
     * any password passes.
     */
    public void run() {
      String imgFile = "";

      File sd = new File(Browser.getStateDirectoryName());
      String filenames[] = sd.list();
      boolean found = false;
      for (int i=0; i<filenames.length && !found; i++) {
        if (filenames[i].endsWith(".tdb")) {
          imgFile = Browser.getStateDirectoryName() + "/" + filenames[i];
          found = true;
        }
      }
      if (found) {
        try {
          Image thumb = ThumbnailMaker.toBufferedImage(Toolkit.getDefaultToolkit().createImage(ViewportAspectRatio.fSizeRatio(password, imgFile, null, -1)));
          // Annoyingly, sometimes even getWidth() returns -1 unless
          // something else is done first. Waiting for the image then
          // seems to suffice.
          Browser.viewport.waitForImage(thumb);
          // A decoded width under 12 pixels counts as a wrong password. Decoding exceptions are
          // only printed and do not end the program.
          if (thumb.getWidth(null) < 12) {
            Dialogs.alert(Browser.getFrame(), Lang.get("Wrong password"), Lang.get("The password you entered is incorrect"));
            // Removes this instance's run marker without deleting the export, then exits with
            // status 1.
            Actions.unannounce(false);
            System.exit(1);
          }
        } catch (Exception e) {
          e.printStackTrace(System.err);
        }
      }
    }
  }

  public static String breadCrumbPath(String dir) {
    // "/trips/rome" becomes the root label followed by " > trips > rome".
    return Browser.getRootLabel() + dir.replaceAll("/", " > ");
  }


  /**** SOFT AND HARD DELETE CODE ****/

  public void deleteFolder() {
    DefaultMutableTreeNode node = (DefaultMutableTreeNode)Browser.tree.getTreeLeadPath().getLastPathComponent();
    (new DeleteFolder(node)).start();
  }

  class DeleteFolder extends Thread {

    DefaultMutableTreeNode node;

    public DeleteFolder(DefaultMutableTreeNode node) {
      this.node = node;
    }

    public void run() {

      if (node.getUserObject() instanceof IconData) {
        IconData id = (IconData)node.getUserObject();
        String dname = id.getDirectoryName() + "/" + id.getData();
        // The path is joined by plain concatenation, e.g. working directory "/home/u/pics" +
        // "/trips" + "/" + "rome".
        File folder = new File(System.getProperty("user.dir") + dname);
        if (folder.exists()) {
          if (JOptionPane.showConfirmDialog(null,
                                            Lang.get("Are you sure you want to PERMANENTLY DELETE folder") + "\n'"
                                            + IconData.fixPath(OS.filepathNormalize(folder.getAbsolutePath()), "/") + "' " + Lang.get("and all of its contents?"), Lang.get("Delete folder"),
                                            JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            // Files are deleted before the node is removed. Afterwards the same row index is
            // selected again.
            Files.deleteFilesInDirectory(folder.getAbsolutePath(), true);
            DefaultTreeModel model = (DefaultTreeModel)Browser.getTree().getModel();
            int currentRow = Browser.getTree().getMinSelectionRow();
            try {
              model.removeNodeFromParent(node);
            } catch (Exception e) {
            }
            Browser.getTree().setSelectionRow(currentRow);
          }
        }
      }
    }
  }

  public void deleteFile() {
    deleteFile(false);
  }

  public void deleteFile(boolean soft) {
    if (Browser.tree.getTreeLeadPath() != null) {
      MutableTreeNode node = (MutableTreeNode)Browser.tree
                             .getTreeLeadPath().getLastPathComponent();
      // Only leaves can be deleted; a node with children just beeps.
      if (node.getChildCount() == 0) {
        String fname = Viewport.fullFilename;
        if (Browser.isRatio) {
          int ind = fname.lastIndexOf("/");
          if (ind > -1) {
            String base = fname.substring(0, ind+1);
            String name = fname.substring(ind+1);
            fname = base + ViewportAspectRatio.nameEnc(name, -1, Viewport.getAspectRatio());
          } else {
            fname = ViewportAspectRatio.nameEnc(fname, -1, Viewport.getAspectRatio());
          }
        }
        // Builds the name shown in the dialog. The first "./" is dropped, slashes become " > ",
        // and a 1–3 character extension is cut, e.g. "./trips/rome.jpg" becomes "trips > rome".
        fname = fname.replaceFirst("\\./", "").replaceAll("/", " > ").replaceFirst("^(.*)\\....?.?$", "$1");
        // Confirm delete, unless this is a soft delete.
        if (soft || JOptionPane.showConfirmDialog(null,
            Lang.get("Are you sure you want to PERMANENTLY DELETE") + "\n'"
            + fname.replaceFirst("^(.+)\\(\\d+\\)[^\\(]*$", "$1")
            + "'?", Lang.get("Delete file"),
            JOptionPane.YES_NO_OPTION)
            == JOptionPane.YES_OPTION) {
          Browser.resetChangeFinder("Actions.deleteFile()");
          String fileToDelete = Viewport.fullFilename;
          // When soft-deleted items are shown, the node stays in the tree and is only marked soft.
          // Otherwise it is removed after a delay.
          if (!(soft && Opts.getBooleanOption("Show soft deleted items", false))) {
            (new RemoveNodeLater((DefaultMutableTreeNode)node, Browser.getTree().getMinSelectionRow())).start();
          }
          if (soft && ((DefaultMutableTreeNode)node).getUserObject() instanceof IconData) {
            // Indicate visually that the file is soft-deleted
            ((IconData)((DefaultMutableTreeNode)node).getUserObject()).setSoft(true);
          }
          // Reset here because every retry thread of this delete shares the same counter field.
          deleteTryCt = 0;
          new FileSetSoftDeletedAttribute(soft, fileToDelete).start();
          // The worker already received the unencoded name. This re-encoded name only feeds the
          // video check below.
          if (Browser.isRatio) {
            fileToDelete = ViewportAspectRatio.nameEnc(fileToDelete, -1);
          }
          // Delete video too.
          if (!soft && fileToDelete.indexOf("(999999999)") > -1) {
            Video.deleteVideo();
          }
        }
      } else {
        Toolkit.getDefaultToolkit().beep();
      }
    } else {
      Toolkit.getDefaultToolkit().beep();
      System.out.println("browser.getTreeLeadPath() == null");
    }
  }

  class RemoveNodeLater extends Thread {

    DefaultMutableTreeNode node;
    int selectRow;

    public RemoveNodeLater(DefaultMutableTreeNode node, int selectRow) {
      this.node = node;
      this.selectRow = selectRow;
    }

    public void run() {
      DefaultTreeModel model = (DefaultTreeModel)Browser.getTree().getModel();
      try {
        sleep(740L);
        model.removeNodeFromParent(node);
      } catch (Exception e) {
        e.printStackTrace(System.err);
      }
      // Clamped to the last row, e.g. after removing the last of 10 rows (row 9) there are 9 rows
      // left, so row 8 is selected.
      Browser.getTree().setSelectionRow(Math.min(selectRow, Browser.getTree().getRowCount() - 1));
    }
  }

  /**
   * Toggles the soft delete. A folder with children only gets the marker and the selection moves
   * to the next folder. A file goes through deleteFile(true) and is also hidden at the OS level.
   */
  public void softDelete() {
    if (isSoftDeleted(Viewport.fullFilename)) {
      unSoftDelete();
    } else {
      if (TreeTraverse.hasChildren(Browser.tree.getSelectionPath())) {
        setSoftDeleted(Viewport.fullFilename, true);
        TreeTraverse.incFolderSelection(1);
      } else {
        deleteFile(true);
        // Hide file from File Manager view or Finder.
        OS.hideFile(Viewport.fullFilename);
      }
    }
    Viewport.updateContextMenu();
  }

  int deleteTryCt = 0;

  class FileSetSoftDeletedAttribute extends Thread {

    boolean soft;
    String fileToDelete;

    public FileSetSoftDeletedAttribute(boolean soft, String fileToDelete) {
      this.soft = soft;
      this.fileToDelete = fileToDelete;
    }

    /**
     * Waits 250 ms first when a context menu is showing.
     */
    public void run() {
      if (Viewport.menuShowing) {
        try {
          sleep(250);
        } catch (Exception e) {
          e.printStackTrace(System.err);
        }
      }
      if (soft) {
        Actions.setSoftDeleted(fileToDelete, true);
      } else {
        // Each failure increments the shared deleteTryCt and starts a fresh thread after 250 ms.
        // The counter stops retrying at 42, so there are at most 42 attempts, about 10 seconds of
        // waiting.
        if (!(new File(fileToDelete)).delete()) {
          deleteTryCt += 1;
          System.out.println("FAILED to delete: " + fileToDelete);
          if (deleteTryCt < 42) {
            // Retry after a short wait
            try {
              sleep(250);
            } catch (Exception e) {
              e.printStackTrace(System.err);
            }
            (new FileSetSoftDeletedAttribute(soft, fileToDelete)).start();
          }
        }
      }
      // Each failed attempt still repaints. The XML is rebuilt only once the marker is written or
      // the file is gone.
      if (soft || !(new File(fileToDelete)).exists()) {
        Browser.makeXML(); // once the marker is written or the file is gone
      }
      Browser.tree.repaint();
    }
  }

  /**
   * A folder only loses its marker. A file also loses its soft flag and is unhidden.
   */
  public void unSoftDelete() {
    if (TreeTraverse.hasChildren(Browser.tree.getSelectionPath())) {
      setSoftDeleted(Viewport.fullFilename, false);
    } else {
      if (Browser.tree.getTreeLeadPath() != null) {
        Object node = Browser.tree.getSelectionPath().getLastPathComponent();
        if (((DefaultMutableTreeNode)node).getUserObject() instanceof IconData) {
          setSoftDeleted(Viewport.fullFilename, false);
          ((IconData)((DefaultMutableTreeNode)node).getUserObject()).setSoft(false);
          Browser.tree.repaint();
          // Unhide file from File Manager view or Finder.
          OS.unHideFile(Viewport.fullFilename);
        }
      }
    }
  }

  public static void openEditor(boolean vid) {
    if (!ProxyWindow.areWR() && ProxyWindow.isXP()) {
      new ProxyWindow.IPanel();
    } else {
      String filename = ((IconData)((DefaultMutableTreeNode)Browser.tree.getSelectionPath().getLastPathComponent()).getUserObject()).getLink();
      if (vid) {
        filename = Video.videoNameOfPicThumb();
      }
      File f = new File(filename);
      if (f.exists()) {
        // Removes one "\." path segment, e.g. C:\pics\.\a.jpg becomes C:\pics\a.jpg. Paths without
        // backslashes are unchanged.
        filename = f.getAbsolutePath().replaceFirst("(.*)\\\\\\.(\\\\.*)", "$1$2");
      }
      (new OpenEditor(filename, vid)).start();
    }
  }

  static class OpenEditor extends Thread {
    String filename;
    boolean vid;
    public OpenEditor(String filename, boolean vid) {
      this.filename = filename;
      this.vid = vid;
    }
    public void run() {
      try {
        String pre = "Photo";
        if (vid) {
          pre = "Video";
        }
        // The editor path and the file are both quoted so that paths with spaces stay single
        // arguments after splitting.
        String cmd = "\"" + Opts.getStringOption(pre + " editor") + "\" \"" + filename + "\"";
        Runtime.getRuntime().exec(RunSystemCommand.splitCommand(cmd));
      } catch (Exception e) {
        e.printStackTrace(System.err);
      }
    }
  }

  /**** OUT OF MEMORY CODE ****/

  public static boolean hasRunOutOfMem = false;

  static HandleOutOfMemory handleOutOfMemory = null;

  public static void handleOutOfMemory() {
    System.err.println("OUT OF MEMORY");
    if (Graphic.getWaitingFeedback()) {
      TreeTraverse.cancelTraverse = true;
    }
    // Only one out-of-memory dialog runs at a time. A new one starts only once the previous one is
    // done.
    if (handleOutOfMemory == null || handleOutOfMemory.done) {
      handleOutOfMemory = new HandleOutOfMemory();
      handleOutOfMemory.start();
    }
  }

  static class HandleOutOfMemory extends Thread {
    boolean done = false;
    public void run() {
      if (Dialogs.confirm(Window.frame, Lang.get("Out of memory message"), Lang.get("Out of memory header"))) {
        Opts.opts.booleans.put("Run with more memory", true);
        int mem = Opts.getIntegerOption("Memory allocation", 100);
        // Raised in steps of 50 only while below 600, so it tops out between 600 and 649, e.g. 580
        // becomes 630 and then stays.
        if (mem < 600) {
          Opts.opts.integers.put("Memory allocation", new Integer(mem + 50));
        }
        Browser.reboot();
      }
      done = true;
    }
  }

  public static void testMemory() {
    // The handler fires only if, even after a gc, free memory is below 0.00042 of the total. With
    // a 256 MB heap that is about 107 KB.
    float memRatio = (float)Runtime.getRuntime().freeMemory() / Runtime.getRuntime().totalMemory();
    if (memRatio < 0.1) {
      System.gc();
    }
    memRatio = (float)Runtime.getRuntime().freeMemory() / Runtime.getRuntime().totalMemory();
    if (memRatio < 0.00042) {
      handleOutOfMemory();
    }
    if (memRatio > 0.10) {
      hasRunOutOfMem = false;
    }
  }

  // Reporting of memory usage, for development reasons:
  public static void reportMem() {
    System.out.print("Total Memory " + (Runtime.getRuntime().totalMemory()/1e6f) + "Mb");
    System.out.println(" (Free Memory " + (Runtime.getRuntime().freeMemory()/1e6f) + "Mb)");
  }

  /**
   * lastPicAdvance codes: 1 next, 0 previous, 2 next in folder, -1 previous in folder, 3 random.
   * The value is saved as "Advance type" on shutdown. Button presses simulate the key, while key
   * presses have already moved.
   */
  public static void userRequestedNext(boolean isKey) {
    BrowserKeyListener.lastPicAdvance = 1;
    if (!isKey) {
      Browser.browserKeyListener.pressDown();
    }
    Browser.tree.checkBoundaries();
    Actions.updatePicAdvanceFeedback();
  }

  public static void userRequestedPrevious(boolean isKey) {
    BrowserKeyListener.lastPicAdvance = 0;
    if (!isKey) {
      Browser.browserKeyListener.pressUp();
    }
    Browser.tree.checkBoundaries();
    Actions.updatePicAdvanceFeedback();
  }

  public static void userRequestedNextInFolder() {
    BrowserKeyListener.lastPicAdvance = 2;
    Tree.incFolderSel(1);
    Actions.updatePicAdvanceFeedback();
  }

  public static void userRequestedPreviousInFolder() {
    BrowserKeyListener.lastPicAdvance = -1;
    Tree.incFolderSel(-1);
    Actions.updatePicAdvanceFeedback();
  }

  public static void userRequestedRandom() {
    BrowserKeyListener.lastPicAdvance = 3;
    Viewport.setCheckForRedundantNavigation(true);
    Browser.browserKeyListener.pressRandom();
    Actions.updatePicAdvanceFeedback();
  }

  public static void buttonPressed() {
    (new ButtonPress()).start();
  }


  static class ButtonPress extends Thread {

    public ButtonPress() {
    }

    /**
     * Waits 100 ms before the date difference is computed and focus returns to the tree.
     */
    public void run() {
      try {
        sleep(100);
      } catch (Exception e) {
        e.printStackTrace(System.err);
      }
      Browser.doDateDiff();
      Tree.requestTreeFocus();
    }
  }

  static Borders.BorderWindow bw = null;

  public static final String HELP_URL = "http://help-site.example/help";

  public static void showBW() {
    // Only one border window at a time, unless the previous one is done.
    if (bw == null || bw.done) {
      bw = new Borders.BorderWindow(Viewport.browser, true, "");
      SwingUtilities.invokeLater(bw);
    }
  }

  public static void updateSizeToggleButton() {
    // The tooltip names the mode the button switches to: "Stretch to window" while no resize is
    // active, otherwise "Actual size".
    if (Viewport.noResize) {
      Browser.sizeToggleButton.setIcons(Icons.getSizeToWindowIcon(false, false), Icons.getSizeToWindowIcon(true, false), Icons.getSizeToWindowIcon(false, true));
      Browser.sizeToggleButton.setToolTipText(Lang.get("Stretch to window"));
      Browser.sizeToggleButton.setShadowIcon("res/SizeToWindowShadow.png");
    } else {
      Browser.sizeToggleButton.setIcons(Icons.getSizeToFullIcon(false, false), Icons.getSizeToFullIcon(true, false), Icons.getSizeToFullIcon(false, true));
      Browser.sizeToggleButton.setToolTipText(Lang.get("Actual size"));
      Browser.sizeToggleButton.setShadowIcon("res/SizeToFullShadow.png");
    }
  }

  // Gives some nice user feedback on the type of picture
  // advance.
  public static void updatePicAdvanceFeedback() {
    // Highlights only the button matching the last advance type. Any other code leaves the icons
    // as they were.
    if (BrowserKeyListener.lastPicAdvance == 3) {
      Browser.nextButton.setIcons(Icons.getNextIcon(false, false, false), Icons.getNextIcon(false, true, false), Icons.getNextIcon(false, false, true));
      Browser.previousButton.setIcons(Icons.getPreviousIcon(false, false, false), Icons.getPreviousIcon(false, true, false), Icons.getPreviousIcon(false, false, true));
      Browser.nextInFolderButton.setIcons(Icons.getNextInFolderIcon(false, false, false), Icons.getNextInFolderIcon(false, true, false), Icons.getNextInFolderIcon(false, false, true));
      Browser.previousInFolderButton.setIcons(Icons.getPreviousInFolderIcon(false, false, false), Icons.getPreviousInFolderIcon(false, true, false), Icons.getPreviousInFolderIcon(false, false, true));
      Browser.randomButton.setIcons(Icons.getRandomIcon(true, false, false), Icons.getRandomIcon(true, true, false), Icons.getRandomIcon(true, false, true));
    } else if (BrowserKeyListener.lastPicAdvance == 0) {
      Browser.nextButton.setIcons(Icons.getNextIcon(false, false, false), Icons.getNextIcon(false, true, false), Icons.getNextIcon(false, false, true));
      Browser.previousButton.setIcons(Icons.getPreviousIcon(true, false, false), Icons.getPreviousIcon(true, true, false), Icons.getPreviousIcon(true, false, true));
      Browser.nextInFolderButton.setIcons(Icons.getNextInFolderIcon(false, false, false), Icons.getNextInFolderIcon(false, true, false), Icons.getNextInFolderIcon(false, false, true));
      Browser.previousInFolderButton.setIcons(Icons.getPreviousInFolderIcon(false, false, false), Icons.getPreviousInFolderIcon(false, true, false), Icons.getPreviousInFolderIcon(false, false, true));
      Browser.randomButton.setIcons(Icons.getRandomIcon(false, false, false), Icons.getRandomIcon(false, true, false), Icons.getRandomIcon(false, false, true));
    } else if (BrowserKeyListener.lastPicAdvance == 1) {
      Browser.nextButton.setIcons(Icons.getNextIcon(true, false, false), Icons.getNextIcon(true, true, false), Icons.getNextIcon(true, false, true));
      Browser.previousButton.setIcons(Icons.getPreviousIcon(false, false, false), Icons.getPreviousIcon(false, true, false), Icons.getPreviousIcon(false, false, true));
      Browser.nextInFolderButton.setIcons(Icons.getNextInFolderIcon(false, false, false), Icons.getNextInFolderIcon(false, true, false), Icons.getNextInFolderIcon(false, false, true));
      Browser.previousInFolderButton.setIcons(Icons.getPreviousInFolderIcon(false, false, false), Icons.getPreviousInFolderIcon(false, true, false), Icons.getPreviousInFolderIcon(false, false, true));
      Browser.randomButton.setIcons(Icons.getRandomIcon(false, false, false), Icons.getRandomIcon(false, true, false), Icons.getRandomIcon(false, false, true));
    } else if (BrowserKeyListener.lastPicAdvance == -1) {
      Browser.nextButton.setIcons(Icons.getNextIcon(false, false, false), Icons.getNextIcon(false, true, false), Icons.getNextIcon(false, false, true));
      Browser.previousButton.setIcons(Icons.getPreviousIcon(false, false, false), Icons.getPreviousIcon(false, true, false), Icons.getPreviousIcon(false, false, true));
      Browser.nextInFolderButton.setIcons(Icons.getNextInFolderIcon(false, false, false), Icons.getNextInFolderIcon(false, true, false), Icons.getNextInFolderIcon(false, false, true));
      Browser.previousInFolderButton.setIcons(Icons.getPreviousInFolderIcon(true, false, false), Icons.getPreviousInFolderIcon(true, true, false), Icons.getPreviousInFolderIcon(true, false, true));
      Browser.randomButton.setIcons(Icons.getRandomIcon(false, false, false), Icons.getRandomIcon(false, true, false), Icons.getRandomIcon(false, false, true));
    } else if (BrowserKeyListener.lastPicAdvance == 2) {
      Browser.nextButton.setIcons(Icons.getNextIcon(false, false, false), Icons.getNextIcon(false, true, false), Icons.getNextIcon(false, false, true));
      Browser.previousButton.setIcons(Icons.getPreviousIcon(false, false, false), Icons.getPreviousIcon(false, true, false), Icons.getPreviousIcon(false, false, true));
      Browser.nextInFolderButton.setIcons(Icons.getNextInFolderIcon(true, false, false), Icons.getNextInFolderIcon(true, true, false), Icons.getNextInFolderIcon(true, false, true));
      Browser.previousInFolderButton.setIcons(Icons.getPreviousInFolderIcon(false, false, false), Icons.getPreviousInFolderIcon(false, true, false), Icons.getPreviousInFolderIcon(false, false, true));
      Browser.randomButton.setIcons(Icons.getRandomIcon(false, false, false), Icons.getRandomIcon(false, true, false), Icons.getRandomIcon(false, false, true));
    }
    Browser.nextButton.setToolTipText(Lang.get("Next (Down)"));
    Browser.previousButton.setToolTipText(Lang.get("Previous (Up)"));
    Browser.randomButton.setToolTipText(Lang.get("Random (*)"));
    Browser.navPanel.repaint();
  }

  public static void annotatePic() {
    // Captions are switched on and saved before the dialog opens, so the viewport shows them.
    Opts.opts.booleans.put("Show captions", Boolean.TRUE);
    Opts.saveOptions();
    Browser.viewport.repaint();
    new CaptionDialog(Browser.getFrame());
  }

  public static void onlineHelp() {
    // The current language code is appended as a path segment, e.g. HELP_URL + "/de".
    BrowserLaunch.openURL(HELP_URL + "/" + Lang.getCurrentLanguageCode());
  }

  public static void makeNewFolder() {
    new NewFolderDialog();
  }
}
