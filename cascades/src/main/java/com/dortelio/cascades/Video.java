/*
 * Plays, exports and deletes the video files tied to browser tree nodes, keeps a recently played
 * menu, and lets the user give a video node its own thumbnail image. playVideo either starts the
 * configured player at once, or in ratio mode looks for an already exported file and otherwise
 * queues a VideoNode. One VideoLauncher thread drains the shared queue and uses videoExportingFile
 * as a marker so that one ExportVideoThread runs at a time. Each export collects .dbm pieces,
 * serializes their list, calls unzip and passes the result to WaitForVideo. The static maps played
 * and keyOfPlayed are shared by all instances and feed the menu.
 */
package com.dortelio.cascades;

import com.dortelio.cascades.sys.Zip;
import com.dortelio.util.FIFOQueue;
import com.dortelio.util.Files;
import com.dortelio.util.Lang;
import com.dortelio.util.OS;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.Timer;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class Video {
  /**
   * Lookups that return the first hit (vidExists, videoExists) follow this order.
   * videoNameOfPicThumb keeps the last hit instead.
   */
  public static String[] videoTypes = {"avi", "mpg", "mpeg", "mov", "wmv", "qt", "3g2", "3gp", "asf",
      "asx", "flv", "mp4", "rm", "swf", "vob"};

  /**
   * Marker file. VideoLauncher creates it before each export and waits while it exists.
   * WaitForVideo deletes it after a direct launch, and ExportVideoThread deletes it when an export
   * fails.
   */
  public static final File videoExportingFile = new File(Browser.uhd + "/movExp");

  /**
   * Pending exports, static and so shared by every Video. playVideo starts a VideoLauncher only
   * when this queue was empty before its add.
   */
  static FIFOQueue<VideoNode> videoQ = new FIFOQueue<VideoNode>();

  Browser browser;

  public static final String INTRO = Lang.get("Vector intro");

  public Video(Browser browser_) {
    browser = browser_;
  }

  /**
   * Matches only an all-lowercase or all-uppercase extension. For example, "clip.mp4" and
   * "clip.MP4" give true, but "clip.Mp4" gives false.
   */
  public static boolean isVideo(String f) {
    for (int i = 0; i < videoTypes.length; i++) {
      if (f.endsWith("." + videoTypes[i]))
        return true;
      if (f.endsWith("." + videoTypes[i].toUpperCase()))
        return true;
    }
    return false;
  }

  /**
   * label is what ExportVideoThread encodes into the export file name. fname is the source path
   * whose directory is scanned for .dbm pieces.
   */
  class VideoNode {
    String label = "";
    String fname = "";

    public VideoNode(String label_, String fname_) {
      label = label_;
      fname = fname_;
    }
  }

  /**
   * Maps a display key (the path relative to the working directory, with " > " between segments)
   * to the full filename. Playing the same file again overwrites its key, so the menu holds no
   * duplicates. Menu order follows HashMap iteration, not play order.
   */
  private static HashMap<String, String> played = new HashMap<String, String>();
  /**
   * Reverse of played, from full filename to display key.
   */
  private static HashMap<String, String> keyOfPlayed = new HashMap<String, String>();

  /**
   * For example, with user.dir "/home/u/app" and filename "/home/u/app/movies/a.avi", the prefix
   * is removed to give "/movies/a.avi". The leading "/" is then dropped, and, provided
   * normalization leaves the path as is, the key becomes "movies > a.avi".
   */
  private void pushVideo(String filename) {
    String ud = System.getProperty("user.dir");
    String name = filename;
    if (name.startsWith(ud))
      name = name.substring(ud.length());
    String n = OS.filepathNormalize(name);
    if (n.startsWith("."))
      n = n.substring(1);
    if (n.startsWith("/"))
      n = n.substring(1);
    played.put(n.replaceAll("/", " > "), filename);
    keyOfPlayed.put(filename, n.replaceAll("/", " > "));
    Viewport.updateContextMenu();
  }

  /**
   * The ProxyWindow test is the negation of the one that makes playVideo show an IPanel instead of
   * playing, so the menu is offered only when playing is possible.
   */
  public static boolean hasPlayedVid() {
    if (played.size() > 0 && (ProxyWindow.areWR() || !ProxyWindow.isXP())) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Builds a new menu on each call. Each PlayVid keeps the full key for its lookup, while the
   * tooltip uses only the last segment with its extension removed.
   */
  public JMenu getRecentVidList() {
    JMenu ret = new JMenu(Lang.get("Recently played videos"));
    ret.setMnemonic('P');
    Set keys = played.keySet();
    Iterator i = keys.iterator();
    while (i.hasNext()) {
      String name = (String) i.next();
      JMenuItem item = new JMenuItem(new PlayVid(name));
      // For example, "movies > a.avi" becomes "a.avi", and trimFilename then gives "a".
      int ind = name.lastIndexOf(" > ");
      if (ind > -1)
        name = name.substring(ind + 3);
      item.setToolTipText(Lang.get("Play") + " " + fixFilename(trimFilename(name)));
      item.setIcon(Icons.getIcon("res/Video.png"));
      ret.add(item);
    }
    ret.add(new JSeparator());
    JMenuItem ci = new JMenuItem(new AbstractAction(Lang.get("Clear the list")) {
      public void actionPerformed(ActionEvent e) {
        // In ratio mode, clearing also deletes every file with a video extension directly in the
        // export directory, and not in its subdirectories.
        if (Browser.isRatio) {
          File f = new File(Actions.getExportDirectory());
          if (f.exists()) {
            File[] fs = f.listFiles();
            for (int i = 0; i < fs.length; i++) {
              if (isVideo(fs[i].getName())) {
                fs[i].delete();
              }
            }
          }
        }
        played.clear();
        Viewport.updateContextMenu();
      }
    });
    // Ratio mode uses its own tooltip key, because there the action also deletes files.
    String tt = "Clear tip";
    if (Browser.isRatio)
      tt = "Clear tip ratio";
    ci.setToolTipText(Lang.get(tt));
    ci.setMnemonic('C');
    ret.add(ci);
    return ret;
  }

  /**
   * In ratio mode, decodes the last " > " segment with nameEnc(..., -1), applies IconData.fixPath
   * and drops one trailing dot. In every mode it then removes a trailing "(digits)": "clip(12)"
   * gives "clip", and "clip (12)" gives "clip " with the space kept.
   */
  private static String fixFilename(String n) {
    if (Browser.isRatio) {
      int ind = n.lastIndexOf(" > ");
      if (ind > -1) {
        n = n.substring(0, ind) + " > "
            + ViewportAspectRatio.nameEnc(n.substring(ind + 3), -1);
      } else {
        n = ViewportAspectRatio.nameEnc(n, -1);
      }
      n = IconData.fixPath(n);
      if (n.endsWith(".")) {
        n = n.substring(0, n.length() - 1);
      }
    }
    return n.replaceFirst("\\(\\d+\\)$", "");
  }

  /**
   * Holds the played key, not the filename, so the filename is looked up in played only when the
   * item is chosen.
   */
  class PlayVid extends AbstractAction {
    String name = "";

    public PlayVid(String name_) {
      super(fixFilename(trimFilename(name_)));
      name = name_;
    }

    public void actionPerformed(ActionEvent e) {
      playVideo(played.get(name));
    }
  }

  /**
   * Cuts from the last dot, so "a.b.avi" gives "a.b". A name with no dot is returned as it is.
   */
  private static String trimFilename(String name) {
    int ind = name.lastIndexOf(".");
    if (ind > -1)
      name = name.substring(0, ind);
    return name;
  }

  /**
   * Replaces the extension with each video type in turn and returns the first path that exists. It
   * returns "" when none exists or when the name has no dot.
   */
  private String vidExists(String name) {
    int ind = name.lastIndexOf(".");
    if (ind > -1) {
      String sub = name.substring(0, ind);
      for (int i = 0; i < videoTypes.length; i++) {
        if (new File(sub + "." + videoTypes[i]).exists()) {
          return sub + "." + videoTypes[i];
        }
      }
    }
    return "";
  }

  /**
   * The option defaults to true. The leading space is needed because the result is appended right
   * after the quoted filename.
   */
  public static String getVidParams() {
    if (Opts.getBooleanOption("Play videos in loop mode", true)) {
      return " --loop";
    } else {
      return "";
    }
  }

  /**
   * Needs a selected tree node whose user object is an IconData.
   */
  public void playVideo() {
    playVideo(videoNameOfPicThumb());
  }

  /**
   * Outside ratio mode the given file is launched directly. In ratio mode the export name comes
   * from the last path segment, including its leading "/", through Zip.getFilenameCrypt with the
   * current aspect ratio. Its extension and any trailing " (digits)" are replaced by ".avi", and
   * an existing file is launched, otherwise an export is queued.
   */
  public void playVideo(String name) {
    if (!ProxyWindow.areWR() && ProxyWindow.isXP()) {
      new ProxyWindow.IPanel();
    } else {
      pushVideo(name);
      Browser.viewport.showFeedback(new String[] {Lang.get("Opening video") + " "
          + getVideoFileNameForDisplay(name)}, 2500);
      if (Browser.isRatio) {
        name = OS.filepathNormalize(name);
        String destVideoFile = Zip.getFilenameCrypt(
            name.substring(name.lastIndexOf("/"), name.length()), -1, Viewport.getAspectRatio());
        destVideoFile =
            destVideoFile.substring(0, destVideoFile.lastIndexOf("."))
                .replaceFirst("\\s\\(\\d+\\)$", "") + ".avi";
        // Collapses "//" that appears when the export directory ends with "/", since the segment
        // starts with one.
        String videoName = (Actions.getExportDirectory() + destVideoFile).replaceAll("\\/\\/", "\\/");
        String s = vidExists(videoName);
        if (s.length() > 0) {
          try {
            // A launch failure is only printed. The played entry has already been added.
            Runtime.getRuntime().exec(
                Browser.getVideoPlayer() + " \"" + s + "\"" + getVidParams());
          } catch (Exception e) {
            e.printStackTrace(System.err);
          }
        } else {
          // newLaunch is read before the add, so only the call that makes the queue non-empty
          // starts a launcher. A launcher that is already running picks up later additions. The
          // queued node uses Viewport.currentVideoLabel and currentVideo, not the name argument.
          boolean newLaunch = false;
          if (videoQ.isEmpty())
            newLaunch = true;
          videoQ.add(new VideoNode(Viewport.currentVideoLabel, Viewport.currentVideo));
          if (newLaunch) {
            new VideoLauncher().start();
          }
        }
      } else {
        try {
          Runtime.getRuntime().exec(
              Browser.getVideoPlayer() + " \"" + name + "\"" + getVidParams());
        } catch (Exception e) {
          e.printStackTrace(System.err);
        }
      }
    }
  }

  /**
   * Removes " (digits).ext" from the selected link, so "movies/clip (3).jpg" gives "movies/clip".
   * Every type is then tried, and the last existing file wins as an absolute path. If none exists,
   * the stripped base with no extension is returned.
   */
  public static String videoNameOfPicThumb() {
    String videoFilename =
        ((IconData) ((DefaultMutableTreeNode) Browser.tree.getLastSelectedPathComponent())
            .getUserObject()).getLink().replaceFirst("^(.*) \\(\\d+\\)\\.[^\\.]*$", "$1");
    for (int i = 0; i < videoTypes.length; i++) {
      File f = new File(videoFilename + "." + videoTypes[i]);
      if (f.exists()) {
        videoFilename = f.getAbsolutePath();
      }
    }
    return videoFilename;
  }

  public static void deleteVideo() {
    new DeleteVideoThread(Viewport.currentVideo).start();
  }

  /**
   * Deletes on its own thread. fname must contain "/". For example, "dir/clip (3).jpg" reduces to
   * "clip.", and every .dbm or video file in dir whose name contains "clip." is deleted, so
   * "myclip.avi" matches too. resetChangeFinder is called before each delete.
   */
  static class DeleteVideoThread extends Thread {
    String fname = "";

    public DeleteVideoThread(String fname_) {
      fname = fname_;
    }

    public void run() {
      String currentVideoDir = fname.substring(0, fname.lastIndexOf("/"));
      File dir = new File(currentVideoDir);
      File[] files = dir.listFiles();
      String currentVideoFile =
          fname.substring(fname.lastIndexOf("/") + 1, fname.length()).replaceFirst(
              "^(.+) \\(\\d+\\)\\.?[^\\.]*$", "$1.");
      for (int i = 0; i < files.length; i++) {
        if ((files[i].getName().endsWith(".dbm") || isVideo(files[i].getName()))
            && files[i].getName().indexOf(currentVideoFile) > -1) {
          Browser.resetChangeFinder("Video.DeleteVideoThread");
          files[i].delete();
        }
      }
    }
  }

  class VideoLauncher extends Thread {
    public void run() {
      // The thread ends as soon as it finds the queue empty. A later playVideo then starts a new
      // one.
      while (!videoQ.isEmpty()) {
        while (videoExportingFile.exists()) {
          pause(250);
        }
        VideoNode m = videoQ.remove();
        // The marker is written before the export starts, so the next pass waits until this
        // export's chain removes it.
        Files.writeFile(videoExportingFile.getAbsolutePath(), " ");
        new ExportVideoThread(m.label, m.fname).start();
        pause(100);
      }
    }

    /**
     * An interruption is printed and the loop goes on.
     */
    private void pause(int n) {
      try {
        sleep(n);
      } catch (Exception e) {
        e.printStackTrace(System.err);
      }
    }
  }

  class ExportVideoThread extends Thread {
    String label;
    String fname;

    public ExportVideoThread(String label_, String fname_) {
      label = label_;
      fname = fname_;
    }

    /**
     * Derives the export name the same way playVideo does, but from label. Outside ratio mode it
     * uses the selected node's link instead. videoExists may then swap ".avi" for another existing
     * extension.
     */
    public void run() {
      Files.tryToMakeDir(new File(Actions.getExportDirectory()));
      String destVideoFile = Zip.getFilenameCrypt(
          label.substring(label.lastIndexOf("/"), label.length()), -1, Viewport.getAspectRatio());
      destVideoFile =
          destVideoFile.substring(0, destVideoFile.lastIndexOf("."))
              .replaceFirst("\\s\\(\\d+\\)$", "") + ".avi";
      String videoName = (Actions.getExportDirectory() + destVideoFile).replaceAll("\\/\\/", "\\/");

      if (!Browser.isRatio) {
        videoName =
            ((IconData) ((DefaultMutableTreeNode) Browser.tree.getLastSelectedPathComponent())
                .getUserObject()).getLink();
      }
      String s = videoExists(videoName);
      if (!s.equals(""))
        videoName = s;
      // The pieces are unpacked only in ratio mode and only when no file was found. Otherwise the
      // existing file goes straight to WaitForVideo without delay.
      if (Browser.isRatio && !new File(videoName).exists()) {
        try {
          FilesList list = new FilesList();
          Files.writeFile(Browser.getStateDirectoryName() + "/zipmsg", Lang
              .get("Exporting video files..."));
          String currentVideoDir = fname.substring(0, fname.lastIndexOf("/"));
          File dir = new File(currentVideoDir);
          String[] ripFiles = dir.list();
          ArrayList filesToCopy = new ArrayList();
          String currentVideoFile =
              fname.substring(fname.lastIndexOf("/") + 1, fname.length());
          for (int i = 0; i < ripFiles.length; i++) {
            // Picks .dbm files whose names contain the full source file name, extension included.
            if (ripFiles[i].endsWith(".dbm") && ripFiles[i].indexOf(currentVideoFile) > -1) {
              filesToCopy.add(ripFiles[i]);
            }
          }
          for (int i = 0; i < filesToCopy.size(); i++) {
            String cpFile = (String) filesToCopy.get(i);
            list.add(currentVideoDir + "/" + cpFile);
          }
          // The serialized list of piece paths is what unzip reads next, so it must be written
          // before unzip is called.
          Files.putSerializedObject(Actions.getExportDirectory() + "_src_.dat", list);
          Browser.actions.unzip();
          // The delayed WaitForVideo writes the open request and does not launch the player
          // itself.
          new WaitForVideo(videoName, true).start();
        } catch (Exception e) {
          e.printStackTrace(System.err);
          // Deleting the marker keeps VideoLauncher from waiting forever after a failed export.
          videoExportingFile.delete();
        }
      } else {
        new WaitForVideo(videoName, false).start();
      }
    }
  }

  /**
   * Returns str when it exists. Otherwise, only for a name ending in ".avi", it tries each type:
   * "x.avi" then "x.mpg" and so on. Any other name fails every regex replacement and gives "".
   */
  private static String videoExists(String str) {
    File f = new File(str);
    if (f.exists()) {
      return str;
    }
    for (int i = 0; i < videoTypes.length; i++) {
      String ret = str.replaceFirst("^(.*\\.)avi$", "$1" + videoTypes[i]);
      f = new File(ret);
      if (f.exists())
        return ret;
    }
    return "";
  }

  public static boolean videoFileExists(DefaultMutableTreeNode node) {
    Object o = node.getUserObject();
    if (o instanceof IconData) {
      // Trusts the node's hasVideo flag without touching the file system.
      return ((IconData) o).hasVideo();
    }
    return false;
  }

  /**
   * ar is "`~" when mov contains it and null otherwise, and it is passed to nameEnc. For example,
   * outside ratio mode "movies/clip (3).jpg" gives dir "movies" and name "/clip (3).", which
   * reduces to "/clip.", so the first path tested is "movies/clip.avi". A path whose only "/" is
   * at index 0, or that has none, gives false.
   */
  public static boolean videoFileExists(String mov) {
    // multiple aspect ratio char prefix
    String ar = "`~";
    if (mov.indexOf(ar) == -1)
      ar = null;
    int ind = mov.lastIndexOf("/");
    if (ind > 0) {
      String dir = mov.substring(0, ind);
      String name = mov;
      if (Browser.isRatio) {
        name = ViewportAspectRatio.nameEnc(mov.substring(ind), -1, Viewport.getAspectRatio());
        if (!name.endsWith(".")) {
          name = name + ".";
        }
      } else {
        name =
            mov.substring(ind).replaceFirst("^(.*\\.)[^\\.]+$", "$1").replaceFirst(
                "^\\.(\\/.*)$", "$1");
      }
      // remove possible appended image number from filename
      name = name.replaceFirst("^(.*)\\s\\(\\d+\\)\\.?[^\\.]*$", "$1.");
      for (int i = 0; i < videoTypes.length; i++) {
        if (checkExtension(dir, name, videoTypes[i], ar)) {
          return true;
        }
      }
      // A second pass tries uppercase extensions after every lowercase one has failed.
      for (int i = 0; i < videoTypes.length; i++) {
        if (checkExtension(dir, name, videoTypes[i].toUpperCase(), ar)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * In ratio mode only the first piece is tested: name, extension and ".001", encoded with
   * nameEnc(..., 1, ar) and followed by ".dbm".
   */
  private static boolean checkExtension(String dir, String name, String ext, String ar) {
    if (!Browser.isRatio) {
      return (new File(dir + name + ext)).exists();
    } else {
      String tst = dir + ViewportAspectRatio.nameEnc(name + ext + ".001", 1, ar) + ".dbm";
      if ((new File(tst)).exists())
        return true;
    }
    return false;
  }

  public static String getVideoFileNameForDisplay(DefaultMutableTreeNode node) {
    return getVideoFileNameForDisplay(((IconData) node.getUserObject()).getLink());
  }

  public static String getVideoFileNameForDisplay() {
    return getVideoFileNameForDisplay(Viewport.currentVideo);
  }

  /**
   * Backslashes become "/" before the last segment is taken. For example, "movies\Holiday trip
   * (3).jpg" gives "Holiday trip". A result longer than 14 characters keeps its first 12 followed
   * by "...", so "A very long video" gives "A very long ...".
   */
  public static String getVideoFileNameForDisplay(String mov) {
    String ret = mov.replaceAll("\\\\", "/");
    if (Browser.isRatio) {
      ret = ViewportAspectRatio.nameEnc(ret, -1, Viewport.getAspectRatio());
    }
    if (ret.indexOf("/") > -1) {
      ret = ret.substring(ret.lastIndexOf("/") + 1);
    }
    // strip the extension and any trailing image number
    ret =
        ret.replaceFirst("^(.*)\\.[^\\.]*$", "$1").replaceFirst("^(.*\\S)\\s?\\(\\d+\\)[^\\(]*$",
            "$1");
    if (ret.length() > 14) {
      ret = ret.substring(0, 12) + "...";
    } else if (ret.endsWith(".")) {
      ret = ret.substring(0, ret.length() - 1);
    }
    return ret;
  }

  /**
   * delay is true when the video is still being unpacked. In that case the filenames and player
   * are written to files in the export directory instead of being launched, and the marker is not
   * deleted here.
   */
  class WaitForVideo extends Thread {

    String videoFilename;
    boolean delay = false;

    public WaitForVideo(String videoFile, boolean delay_) {
      videoFilename = videoFile;
      delay = delay_;
    }

    public void run() {
      try {
        // Switches to backslash separators before the name is tested and launched.
        videoFilename = videoFilename.replaceAll("/", "\\\\");
        System.out.println("Launching video \"" + videoFilename + "\"");
        // test for more than one video
        if (videoFilename.matches("^.*\\_\\d+\\.[^\\.]+$")) {
          String ext = videoFilename.replaceFirst("^.*(\\.[^\\.]+)$", "$1");
          ArrayList files = new ArrayList();
          files.add(videoFilename);
          int num =
              Integer.parseInt(videoFilename.replaceFirst("^.*\\_(\\d+)\\.[^\\.]+$", "$1"));
          String next;
          String base = videoFilename.replaceFirst("^(.*\\_)\\d+\\.[^\\.]+$", "$1");
          for (next = base + (++num) + ext; new File(next).exists(); next = base + (++num) + ext) {
            files.add(next);
          }
          if (files.size() > 1) {
            videoFilename = "";
            for (int i = 0; i < files.size(); i++) {
              // Joins the parts with quote, space, quote, so that inside the outer quotes each
              // part is quoted separately. The final separator of three characters is cut after
              // the loop.
              videoFilename += files.get(i) + "\" \"";
            }
            videoFilename = videoFilename.substring(0, videoFilename.length() - 3);
          }
        }
        if (!delay) {
          Runtime.getRuntime().exec(
              Browser.getVideoPlayer() + " \"" + videoFilename + "\"" + getVidParams());
          videoExportingFile.delete();
        } else {
          Files.writeFile(Actions.getExportDirectory() + "/_csopen.txt", videoFilename);
          Files.writeFile(Actions.getExportDirectory() + "/_csmplayer.txt", Browser
              .getVideoPlayer());
        }
      } catch (IOException e) {
        e.printStackTrace(System.err);
      }
    }
  }

  /**
   * Needs a dot in str. For example, "clip#%x.avi" gives "clip": the extension is stripped first,
   * then the name is cut at "#%" when that occurs after position 0. A name containing "`~" instead
   * has that part decoded, stripped of " (digits)." and re-encoded.
   */
  public static String getVideoName(String str) {
    String ret = str.substring(0, str.lastIndexOf("."));
    String n;
    String pfx = "#%";
    int ind = ret.indexOf("`~");
    if (ind > -1) {
      n = ret.substring(ind);
      String b = ret.substring(0, ind);
      // init comes first because the nameEnc calls below take no aspect ratio argument.
      ViewportAspectRatio.init(Viewport.getAspectRatio());
      n = ViewportAspectRatio.nameEnc(n, -1);
      n = n.replaceFirst("^(.*) \\(\\d+\\)\\..*$", "$1");
      n = ViewportAspectRatio.nameEnc(n, 1);
      return b + n;
    }
    if (ret.indexOf(pfx) > 0) {
      ret = ret.substring(0, ret.indexOf(pfx));
    }
    return ret;
  }

  /**
   * Remembers the last chosen file so that the next dialog opens at its location.
   */
  static File fileChosen = null;

  /**
   * Needs a selected IconData node. The destination keeps the link's last segment with its "/",
   * decoded in ratio mode, and cuts from the last "(digits)". For example, "/clip (3).jpg" gives
   * "/clip ", and the copy becomes "/clip (999999998).png" when a png is chosen. makeXML runs on
   * every exit: cancel, copy failure or success.
   */
  public static void assignThumbnail() {
    Object o = Browser.tree.getSelectionPath().getLastPathComponent();
    IconData id = (IconData) ((DefaultMutableTreeNode) o).getUserObject();
    int ind = id.getLink().lastIndexOf("/");
    String destBase = "";
    if (ind > 0) {
      destBase = id.getLink().substring(0, ind);
    } else {
      ind = 0;
    }
    String destFilename = id.getLink().substring(ind);
    if (Browser.isRatio) {
      destFilename = ViewportAspectRatio.nameEnc(destFilename, -1);
    }
    destFilename = destFilename.replaceFirst("^(.+)\\(\\d+\\).*$", "$1");

    JFileChooser fileChooser;
    if (fileChosen != null) {
      fileChooser = new JFileChooser(fileChosen);
    } else {
      fileChooser = new JFileChooser();
    }

    fileChooser.setFileView(new OurFileView());
    fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    FileFilter filter = new PicFileFilter();
    fileChooser.setFileFilter(filter);
    int ret = fileChooser.showDialog(Browser.viewport, Lang.get("Select thumbnail file"));

    if (ret == JFileChooser.APPROVE_OPTION) {
      // Saved so that LinkUpdater updates the viewport only if this selection is unchanged.
      savePath = Browser.tree.getSelectionPath();
      Browser.resetChangeFinder("Video.assignThumbnail()");
      fileChosen = fileChooser.getSelectedFile();
      String srcFile = fileChosen.getAbsolutePath();
      String ext = srcFile.replaceFirst("^.+(\\.[^\\.]+)$", "$1");
      destFilename = destFilename + "(999999998)" + ext;
      File dstFile = new File(destBase + destFilename);
      try {
        if (dstFile.exists()) {
          dstFile.delete();
        }
        Files.copyFile(fileChosen, dstFile);
        OS.hideFile(dstFile.getAbsolutePath());
      } catch (Exception e) {
        e.printStackTrace(System.err);
        Browser.makeXML();
        return;
      }
      // Gives the sibling "/clip (999999999).png". In ratio mode the last three characters are
      // dropped, leaving the dot, and the rest is encoded with ".db" appended. That file is
      // deleted if it exists.
      String destName = destFilename.replaceFirst("\\(999999998\\)\\.[^\\.]+$", "(999999999).png");
      if (Browser.isRatio) {
        destName = ViewportAspectRatio.nameEnc(destName.substring(0, destName.length() - 3), 1)
            + ".db";
      }
      File dst999 = new File(destBase + destName);
      if (dst999.exists()) {
        dst999.delete();
      }
      id.setIcon(new ImageIcon(fileChosen.getAbsolutePath()), TreeTraverse.hasChildren(savePath));
      // The +1 skips the separator after the working directory, so the copy is expected under
      // user.dir.
      id.setLink(dstFile.getAbsolutePath().substring(System.getProperty("user.dir").length() + 1));
      id.setHasVideo(true);
      Browser.viewport.setImage(id.getLink());

      File d = new File(destBase);
      if (d.exists() && d.isDirectory()) {
        // Removes thumbnails already in the node's directory.
        ThumbnailMaker.deleteThumbsInDir(d);
      }
      if (Browser.isRatio) {
        LinkUpdater l = new LinkUpdater(id);
        Timer lu = new Timer(100, l);
        l.selfTimer = lu;
        lu.start();
      }
    }
    Browser.makeXML();
  }

  static TreePath savePath = null;

  /**
   * Runs every 100 ms on the Swing timer and does nothing while the link's file exists. Once the
   * file is missing, it encodes the link's file name, replaces its last three characters with
   * ".db", stores the new link, and stops its timer. The viewport is refreshed only when the
   * current selection is the same TreePath object as savePath.
   */
  static class LinkUpdater implements ActionListener {
    IconData id;
    public Timer selfTimer;

    public LinkUpdater(IconData id_) {
      id = id_;
    }

    public void actionPerformed(ActionEvent e) {
      File f = new File(id.getLink());
      if (!f.exists()) {
        String base = "";
        String link = id.getLink().replaceAll("\\\\", "/");
        int ind = link.lastIndexOf("/");
        if (ind > -1) {
          base = link.substring(0, ind + 1);
          link = link.substring(ind + 1);
        }
        link = ViewportAspectRatio.nameEnc(link, 1);
        link = link.substring(0, link.length() - ".db".length()) + ".db";
        id.setLink(base + link);
        id.setHasVideo(true);
        if (savePath == Browser.tree.getSelectionPath()) {
          Browser.viewport.setImage(base + link);
        }
        if (selfTimer != null)
          selfTimer.stop();
      }
    }
  }

  /**
   * Directories are accepted so that the user can browse into them. Files are accepted when
   * Zip.isPicFile allows them.
   */
  static class PicFileFilter extends FileFilter {
    public boolean accept(File f) {
      if (f.isDirectory())
        return true;
      if (Zip.isPicFile(f.getName()))
        return true;
      return false;
    }

    public String getDescription() {
      return "Image files";
    }
  }
}
