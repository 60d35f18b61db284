/*
 * Scans a view folder tree on a low-priority background thread and writes an XML index of its
 * folders and viewable pictures to xmlFilename. run lets only one scan proceed at a time; a
 * request that arrives while a scan is busy is handed to one shared TryAgain that retries a second
 * later. getFiles and addPic recurse into each other: getFiles opens a folder element, and addPic
 * returns picture tags or calls getFiles for a subfolder, with everything collected in the static
 * xmlText. In ratio mode, folders whose pictures were listed under encrypted names are gathered in
 * zipDirs, and after the file is written each one gets Rip and Zip commands. Static helpers store
 * and read per-folder link strings in serialized state files and encode or decode folder names.
 */
package com.dortelio.cascades.sys;

import com.dortelio.cascades.Actions;
import com.dortelio.cascades.Browser;
import com.dortelio.cascades.CharsMap;
import com.dortelio.cascades.Opts;
import com.dortelio.cascades.ProxyWindow;
import com.dortelio.cascades.Sleeper;
import com.dortelio.cascades.ThumbnailMaker;
import com.dortelio.cascades.Video;
import com.dortelio.cascades.Viewport;
import com.dortelio.cascades.ViewportAspectRatio;
import com.dortelio.cascades.util.CharMap;
import com.dortelio.util.Files;
import com.dortelio.util.OS;
import com.dortelio.util.RunSystemCommand;

import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Instances are single-use: the constructor starts the thread, so each new scan needs a new
 * object.
 */
public class XMLMaker extends Thread {

   Viewport viewport;
   /**
    * Folders, each with a trailing "/", whose pictures addPic listed under encrypted names; the
    * map only removes duplicates and every value is TRUE. It is cleared at the end of each scan,
    * after Rip and Zip have been started for every key.
    */
   static HashMap<String, Boolean> zipDirs = new HashMap<String, Boolean>();
   /**
    * Shared by all instances; only the run that wins the isProcessing check clears and fills it.
    */
   static StringBuilder xmlText = new StringBuilder();
   String userBase, viewDir, xmlFilename;
   /**
    * addPic sets abort on any exception, which then blocks further entries and the file write.
    */
   boolean done = false, abort = false,
      initializingApp = false;
   /**
    * True from the start of the file write until the end of the run, including the zip step.
    */
   public static boolean writing = false;
   int itemCount = 0;
   static int writeCt = 0;
   static int pct = -1;
   /**
    * Claimed under the class lock in run and cleared once the scan ends; volatile so that other
    * threads see the change.
    */
   public static volatile boolean isProcessing = false;
   boolean forceReload = false;

   /**
    * Extensions tested by showFiletype and hasVideoIcon; because the array is static, the
    * constructor's swap to picTypesFree affects every later caller.
    */
   public static String picTypes[] = {
      "jpg", "png", "jpeg", "gif"
   };

   public final static String picTypesFree[] = {
      "jpg", "png", "jpeg"
   };

   /**
    * Set after a Rip/Zip pass; didZip() reads it and resets it.
    */
   private static boolean didZip = false;

   /**
    * The thread starts inside the constructor (through init), so the fields must be assigned
    * before that call; the caller gets back a thread that is already running.
    */
   public XMLMaker(String viewDir, String xmlFilename,
   Viewport viewport, boolean forceReload) {
       this.viewport = viewport;
       this.viewDir = viewDir;
       this.xmlFilename = xmlFilename;
       this.forceReload = forceReload;
       if (!ProxyWindow.areWR() && ProxyWindow.isXP()) {
          picTypes = picTypesFree;
       }
       setPriority(MIN_PRIORITY);
       init();
   }

   private void init() {
      start();
   }

   /**
    * Reports a finished zip pass once: the first call afterwards returns true and resets the flag,
    * and later calls return false until the next pass.
    */
   public static boolean didZip() {
      if (didZip) {
         didZip = false;
         return true;
      }
      return false;
   }

   /**
    * Reverses the text substitutions made in createFolderName, so a name like "_`ab``c" becomes
    * "`~ab.c" before decoding. A name without the "_`" prefix, or any name when Browser.isRatio is
    * false, comes back unchanged.
    */
   public static String getFolderName(String f) {
      if (Browser.isRatio && f.startsWith("_`")) {
         f = f.replaceFirst("_`", "`~").
            replaceAll("\\`\\`", "\\.");
         return ViewportAspectRatio.nameEnc(f, -1);
      } else return f;
   }

   /**
    * Encodes with the current aspect ratio, then turns the "`~" marker into "_`" and each "." into
    * "``"; getFolderName undoes both before decoding.
    */
   public static String createFolderName(String f) {
      return ViewportAspectRatio.nameEnc(f, 1,
         Viewport.getAspectRatio()).
         replaceFirst("`~", "_`").
         replaceAll("\\.", "``");
   }

   public void run() {
      boolean idle;
      // The check and the claim happen under one lock so that two threads started together cannot
      // both scan.
      synchronized (XMLMaker.class) {
         idle = !isProcessing;
         if (idle) isProcessing = true;
      }
      if (idle) {
         boolean toggled = Sleeper.messageExists("/togglesoft"); // asked before this run began: its index has the change

         try {
            System.out.print("\nXMLMaker...");
            abort = false;

            userBase = System.getProperty("user.dir");
            // xmlText is static, so it must be emptied here or the previous scan's text would be
            // written again.
            xmlText.setLength(0);
            File checkState = new File(Browser.getStateDirectoryName());
            // Fewer than three entries in the state folder sets initializingApp; if list() returns
            // null, the exception lands in the catch below.
            if (checkState.list().length < 3) {
               initializingApp = true;
               System.out.println("App initializing...");
            }

            getFiles(viewDir);

            // An aborted scan leaves the previous file on disk untouched.
            if (!abort) {
               writing = true;
               Files.writeFile(xmlFilename, xmlText.toString());
            }

            // Each RunSystemCommand is built from the "Java command" option, the class prefix and
            // the quoted folder, and the Zip command also gets the aspect ratio and "1". This loop
            // runs even after an abort, since zipDirs may already hold entries.
            Set dirsToZip = zipDirs.keySet();
            Iterator i = dirsToZip.iterator();

            while (i.hasNext()) {
               String zipDir = (String) i.next();
               new RunSystemCommand("\"" +
                  Opts.opts.strings.get("Java command") +
                  Actions.JAVA_CMD_PFX +
                  ".sys.Rip \"" + zipDir + "\"");

               new RunSystemCommand("\"" +
                  Opts.opts.strings.get("Java command") +
                  Actions.JAVA_CMD_PFX + ".sys.Zip \"" +
                  zipDir + "\" " + Viewport.getAspectRatio() + " 1");


               Sleeper.deleteMessage("/zipmsg");
               Sleeper.deleteMessage("/ripmsg");
               didZip = true;
            }
            // The message and state-marker clean-up below runs only if no exception escaped above.
            Sleeper.deleteMessage("/newfilesmsg");
            Viewport.cryptMsg = "";
            zipDirs.clear();
            done = true;
            File f = new File(Browser.getStateDirectoryName() + "/inro");
            if (f.exists()) {
               f.delete();
            }
            // A reload happens only when the caller asked for one and the user option allows it;
            // ForceReload runs on its own thread after a short wait.
            if (Opts.getBooleanOption("Notify changes", true) && forceReload) {
               (new ForceReload()).start();
            }
         } catch (Exception e) {
            e.printStackTrace(System.err);
         }
         // Released whether or not the scan failed, before the follow-up steps below.
         isProcessing = false;
         System.out.println("XMLMaker done.");
         // A toggle is consumed here only if it was pending before the scan and is still present;
         // one that appeared during the scan is left for a later run.
         if (toggled && Sleeper.messageExists("/togglesoft")) {
            Sleeper.deleteMessage("/togglesoft");
            Viewport.browser.reinitSoft();
         }
         writing = false;
         // Drops Browser's references to this maker and then calls Browser.restartChangeFinder.
         Browser.xmlMaker = null;
         Browser.xmlMakerAuto = null;
         Browser.restartChangeFinder("XMLMaker");
         File f = new File(Browser.getStateDirectoryName() + "/RIPPING");
         if (f.exists()) {
            f.delete();
         }
      } else {
         // A busy scan gets a single pending retry, shared by all requests that arrive in the
         // meantime.
         if (tryAgain == null) {
            tryAgain = new TryAgain(forceReload);
            tryAgain.start();
         } else if (forceReload) {
            tryAgain.forceReload = true; // a refresh asked for meanwhile is not lost
         }
      }
   }

   /**
    * The single pending retry, or null; run sets it and TryAgain clears it itself.
    */
   static TryAgain tryAgain = null;

   /**
    * Waits one second, then asks Browser for a new scan using the saved forceReload flag.
    */
   static class TryAgain extends Thread {

      boolean forceReload;

      public TryAgain(boolean forceReload) {
         setPriority(MIN_PRIORITY);
         this.forceReload = forceReload;
      }

      public void run() {
         try {
            sleep(1000);
         } catch (Exception e) {
            e.printStackTrace(System.err);
         }
         tryAgain = null; // before: a run still busy then asks again
         Browser.makeXML(forceReload);
      }
   }

   /**
    * Runs reinitSoft on a separate thread after 50 ms, so the scan thread does not wait for it.
    */
   class ForceReload extends Thread {
      public void run() {
         try {
            sleep(50);
         } catch (Exception e) {
            e.printStackTrace(System.err);
         }
         Viewport.browser.reinitSoft();
      }
   }

   /**
    * Maps a folder to its link state file. A "/./" is collapsed ("pics/./Trip" becomes
    * "pics/Trip"), the user.dir prefix is removed, and the rest goes through
    * Viewport.getCacheFilename with "-link.dbl" appended.
    */
   public static String getDirLinkStateFilename(String dir) {
      int ind = dir.indexOf("/./");
      if (ind > -1) {
         dir = dir.substring(0, ind) +
            dir.substring(ind + 2);
      }
      // Backslashes in user.dir are doubled so that a Windows path matches literally as a
      // replaceFirst pattern.
      String match = System.getProperty("user.dir").
         replaceAll("\\\\", "\\\\\\\\");
      return Viewport.getCacheFilename(
         dir.replaceFirst(match, "")) + "-link.dbl";
   }

   /**
    * Strips user.dir, turns a trailing "/." into "/", stores "&" as "_A`" and uses "/" separators,
    * then reads the serialized link; it returns null when no link state file exists.
    */
   public static String getLink(String dir) {
      if (dir.startsWith(System.getProperty("user.dir"))) {
         dir = dir.substring(System.getProperty("user.dir").length());
      }
      dir = dir.replaceFirst("^(.+\\/)\\.$", "$1");
      dir = dir.replaceAll("\\&", "_A`");
      dir = dir.replaceAll("\\\\", "/");
      if (new File(getDirLinkStateFilename(dir)).exists()) {
         return (String)Files.getSerializedObject
            (getDirLinkStateFilename(dir));
      }
      else return null;
   }

   /**
    * Forces the stored link to start with ".": "a/b" and "/a/b" both become "./a/b" and "./a"
    * stays as it is, then double slashes are collapsed. The folder key loses a trailing "/", and
    * the root forms "/", "/." and "./" map to the empty key.
    */
   public static void setLink(String dir, String link) {
      if (dir.startsWith(System.getProperty("user.dir"))) {
         dir = dir.substring(System.getProperty("user.dir").length());
      }
      dir = dir.replaceFirst("^(.+\\/)\\.$", "$1");
      dir = dir.replaceAll("\\&", "_A`");
      link = link.replaceAll("\\&", "_A`");
      String pfix = "";
      if (!link.startsWith(".")) {
         if (!link.startsWith("/")) {
            pfix = "./";
         } else pfix = ".";
      }
      String theLink = (pfix + link).replaceAll("//", "/");
      dir = dir.replaceAll("\\\\", "/");
      if (dir.endsWith("/")) {
         dir = dir.substring(0, dir.length() - 1);
      }
      if (dir.equals("/") || dir.equals("/.") || dir.equals("./")) {
         dir = "";
      }
      Files.putSerializedObject(getDirLinkStateFilename(dir), theLink);
   }

   /**
    * Returns dir relative to user.dir when dir begins with it, printing that result; otherwise
    * returns dir unchanged.
    */
   public static String getUnqualifiedFilename(String dir) {
      if (dir.indexOf(System.getProperty("user.dir")) == 0) {
         System.out.println("getUnqualifiedFilename: " +
            dir.substring(System.getProperty("user.dir").length(), dir.length()));
         return dir.substring(System.getProperty("user.dir").length(), dir.length());
      } else {
         return dir;
      }
   }

   /**
    * Depth-first search that stops at the first picture, video or .db name at any depth; a null or
    * empty listing counts as nothing found.
    */
   private static boolean hasPicOrVid(File dir) {
      File []files = dir.listFiles();
      if (files != null && files.length > 0) {
         for (int i = 0; i < files.length; i++) {
            if (showFiletype(files[i].getName(), false)) {
                  return true;
            }
            if (files[i].isDirectory()) {
               if (hasPicOrVid(files[i])) {
                  return true;
               }
            }
         }
      }
      return false;
   }

   /**
    * A missing path gives false without any listing.
    */
   private static boolean hasPicOrVid(String dir) {
      File dirFile = new File(dir);
      if (dirFile.exists()) {
         return hasPicOrVid(dirFile);
      } else {
         return false;
      }
   }

   /**
    * Subfolders are reached through addPic, and their getFiles calls append straight to xmlText
    * while this folder's picture tags wait in innerText. Each folder's text therefore reads: its
    * name, then its subfolder elements, then its pictures, then "</x>".
    */
   private void getFiles(String dir) {
      try {
         // Each folder visited costs a 5 ms pause, which gives other threads room during large
         // scans.
         sleep (5);
      } catch (Exception e) {
         e.printStackTrace(System.err);
      }
      // not the export folder (Actions.getExportDirectory): its decoded copies would be encoded again
      if (hasPicOrVid(dir) && !new File(dir).toPath().toAbsolutePath().normalize().equals(new File(Actions.getExportDirectory()).toPath().toAbsolutePath().normalize())) {
         String files[];
         // The listing is taken after any missing video icons are created, so new icons are
         // included in it.
         files = filesAfterVideoCheck(new File(dir));

         if (files != null) {
            try {
               // Natural-order sort: names are decoded with getFolderName, lowercased and
               // zero-padded, so "img2" sorts before "img10". When both names are .db/.dbm files
               // in ratio mode, they are decoded with the aspect ratio and their last three
               // characters dropped before comparing.
               Arrays.sort(files, new Comparator() {
                      public int compare(Object first,
                      Object second) {
                          String filea =
                             getFolderName((String) first).toLowerCase();
                          String fileb =
                             getFolderName((String) second).toLowerCase();

                          if (filea.matches(".*\\.dbm?") &&
                          fileb.matches(".*\\.dbm?") &&
                          Browser.isRatio) {
                             filea = ViewportAspectRatio.
                                nameEnc((String)(first),
                                -1,
                                Viewport.getAspectRatio());
                              filea = filea.substring(0,
                                 filea.length() - 3);

                             fileb = ViewportAspectRatio.
                                nameEnc((String)(second),
                                -1,
                                Viewport.getAspectRatio());
                              fileb = fileb.substring(0,
                                 fileb.length() - 3);

                             filea = zeroPad(filea);
                             fileb = zeroPad(fileb);
                             return filea.compareToIgnoreCase(fileb);
                          } else {
                             filea = zeroPad(filea);
                             fileb = zeroPad(fileb);
                             return filea.compareToIgnoreCase(fileb);
                          }
                      }
               });
            } catch (Exception e) {
               // If the comparator fails, this is logged and the listing is used in whatever order
               // Arrays.sort left it.
               System.out.println("\nXMLMaker sort failed: " + dir +
                  "\n" + e.getMessage());
            }
         }

         // For user.dir "/home/u" and dir "/home/u/pics/Trip", parentDir is "/pics" and dirName is
         // "Trip". A path with no "/" is split on "\" instead and gets an empty parent.
         if (dir.startsWith(viewDir)) {
            String parentDir = "";
            if (dir.indexOf("/") > -1) {
               parentDir = dir.substring(0, dir.lastIndexOf("/"));
               if (parentDir.startsWith(
               System.getProperty("user.dir"))) {
                  parentDir = parentDir.substring(
                  System.getProperty("user.dir").length());
               }
            }
            String dirName;
            if (dir.indexOf("/") == -1) {
               dirName = dir.substring(dir.lastIndexOf("\\") + 1,
                       dir.length());
            } else {
               dirName = dir.substring(dir.lastIndexOf("/") + 1,
                       dir.length());
            }
            String favString = "";
            // The l attribute holds getLink's result and is written as the text "null" when no
            // link is stored; f="t" marks folders that have a link.
            if (getLink(dir) != null) {
               favString = " f=\"t\"";
            }
            xmlText.append("<x d=\"" + CharMap.esc(parentDir) +
               "\" l=\"" + CharMap.esc("" + getLink(dir)) + "\" " +
                  favString + ">" + CharMap.esc(dirName));
         }
         // Picture tags are held here because addPic may recurse and append subfolder elements to
         // xmlText first.
         StringBuilder innerText = new StringBuilder("");
         if (files != null) {
            for (int i = 0; i < files.length; i++) {
               innerText.append(addPic(dir, files[i]));
            }
         }

         if (dir.startsWith(viewDir)) {
            xmlText.append(innerText);
            xmlText.append("</x>\n");
         }
      }
   }

   /**
    * Creates an icon for each video that has none, then lists again so the icons just written
    * appear in the result.
    */
   private String []filesAfterVideoCheck(File dir) {
      String files[];

      files = dir.list();

      for (int i = 0; i < files.length; i++) {
         if (Video.isVideo(files[i])) {
            if (!hasVideoIcon(dir.getAbsolutePath() +
            "/" + files[i])) {
               addVideoIcon(dir.getAbsolutePath() +
                  "/" + files[i]);
            }
         }
      }
      files = dir.list();
      return files;
   }

   /**
    * Checks from the base name whether a thumbnail already exists: "clip.mp4" first tries "clip
    * (999999999).png", then every picture type with the markers 999999999, 999999998 and 1, then
    * "clip.jpg"-style names, then "clip (0)" to "clip (9)". A name whose only dot comes first has
    * no base and returns false.
    */
   private boolean hasVideoIcon(String f) {
      int i, j;

      int ind = f.lastIndexOf(".");

      if (ind > 0) {
         String base = f.substring(0, ind);

         if (new File(
         base + " (999999999).png").exists()) {
            return true;
         }

         for (i = 0; i < picTypes.length; i++) {
            if (new File(
            base + " (999999999)." + picTypes[i]).exists()) {
               return true;
            }
            if (new File(
            base + " (999999998)." + picTypes[i]).exists()) {
               return true;
            }
            if (new File(
            base + " (1)." + picTypes[i]).exists()) {
               return true;
            }
         }

         for (i = 0; i < picTypes.length; i++) {
            if (new File(
            base + "." + picTypes[i]).exists()) {
               return true;
            }
         }

         for (i = 0; i < 10; i++) {
            for (j = 0; j < picTypes.length; j++) {
               if (new File(
               base + " (" + i + ")." + picTypes[j]).exists()) {
                  return true;
               }
            }
         }
      }
      return false;
   }

   /**
    * Saves the bundled VideoLarge.png resource under the first name hasVideoIcon checks, with the
    * last extension replaced by " (999999999).png", and hides that file.
    */
   public void addVideoIcon(String f) {
      String filename = f.replaceFirst("^(.+)\\.[^\\.]+$",
               "$1 (999999999).png");

      BufferedImage img = ThumbnailMaker.toBufferedImage(Toolkit.getDefaultToolkit().getImage(
        Browser.viewport.getClass().
        getResource("res/VideoLarge.png")));
      ThumbnailMaker.saveImage(img, filename);
      OS.hideFile(filename);
   }

   final static String zeros[] = {
      "0", "00", "000", "0000",
      "00000", "000000", "0000000", "00000000"};

   /**
    * Left-pads a run of digits to eight: "42" gives diff 6 and takes zeros[5], six zeros,
    * producing "00000042". Runs of eight or more digits are returned unchanged, so ordering by
    * numeric value holds only up to eight digits.
    */
   private String padNumber(String s) {
      int diff = 8 - s.length();
      if (diff > 0) {
         return zeros[diff - 1] + s;
      } else {
         return s;
      }
   }

   /**
    * Replaces each run of digits with its padded form and copies every other character: "v2-10"
    * becomes "v00000002-00000010". A run at the end of the string is flushed after the loop.
    */
   private String zeroPad(String str) {
      StringBuilder r = new StringBuilder();
      StringBuilder n = new StringBuilder();
      char c;
      boolean parsingNum = false;
      for (int i = 0; i < str.length(); i++) {
         c = str.charAt(i);
         if (!parsingNum) {
            if (Character.isDigit(c)) {
               parsingNum = true;
               n = new StringBuilder();
               n.append(c);
            } else {
               r.append(c);
            }
         } else {
            if (!Character.isDigit(c)) {
               parsingNum = false;
               r.append(padNumber(n.toString()));
               n.setLength(0);
               r.append(c);
            }
            else {
               n.append(c);
            }
         }
      }
      if (n.length() > 0) {
         r.append(padNumber(n.toString()));
      }
      return r.toString();
   }

   // Build an <x> tag for the given picture
   public String addPic(String dir, String pic) {
      // Thumbs.db is deleted from disk only when a viewport and browser exist and Browser.isRatio
      // is set; either way it gets no tag, because showFiletype rejects it.
      if (viewport != null && Viewport.browser != null &&
      Browser.isRatio &&
      pic != null && pic.equals("Thumbs.db")) {
         System.out.println("Deleting Thumbs.db...");
         File thumbFile = new File(dir + "/" + pic);
         thumbFile.delete();
      }
      // After an abort, every later entry returns an empty string, which also stops the recursion.
      if (pic != null && (!abort)) {

         try {
            // In ratio mode a visible picture is listed under its name from Zip.getFilenameCrypt,
            // and its folder is queued for the Rip/Zip pass in run; .db and .dbm files keep their
            // names.
            if (showFiletype(pic, true) && (!pic.startsWith(".")) &&
            Browser.isRatio && (!pic.endsWith(".db")) &&
            (!pic.endsWith(".dbm"))) {
               zipDirs.put(dir + "/", Boolean.TRUE);

               pic = Zip.getFilenameCrypt("/" + pic, 1,
                  Viewport.getAspectRatio()).substring(1);
            }
            boolean folder = !pic.startsWith(".") && new File(dir + "/" + pic).isDirectory(); // "Trip 2.1" too, not hidden ones
            // Names that contain a dot and are not folders, along with the state folder, are
            // handled as files. Everything else goes to getFiles, where a plain file without a dot
            // finds nothing to list and adds nothing.
            if ((pic.indexOf(".") != -1 && !folder) || pic.endsWith(Browser.getStateDirectoryName())) {
               if (showFiletype(pic, true) && (!pic.endsWith(Browser.getStateDirectoryName()))) {
                  String thisDir = "";
                  // thisDir is dir relative to userBase, without its leading separator and with a
                  // trailing "/": userBase "/home/u" and dir "/home/u/pics" give "pics/". A dir
                  // equal to userBase gives "./".
                  if (dir.length() > userBase.length()) {
                     thisDir = dir.substring(userBase.length() + 1, dir.length());
                  }
                  if (thisDir.equals("/")) thisDir = "";
                  if (thisDir.length() > 0 && (!thisDir.endsWith("/"))) thisDir = thisDir + "/";
                  String picShowName;

                  // Matches XMLParser.FILE_CHAR, which that parser turns into an empty path
                  // segment.
                  picShowName = "?";

                  if (thisDir.equals("")) thisDir = "./";
                  // Soft-delete lookups use paths that start with "./" or "/", so "pics/" becomes
                  // "./pics/".
                  String softDir = thisDir;
                  if (!softDir.startsWith("/") && !softDir.startsWith("./")) softDir = "./" + softDir;
                  // Soft-deleted items are skipped unless the option shows them, and then s="t"
                  // marks them; itemCount counts only the tags that are emitted.
                  if (!Actions.isSoftDeleted(softDir + pic) || Opts.getBooleanOption("Show soft deleted items", false)) {
                     itemCount++;
                     String sft = "";
                     if (Actions.isSoftDeleted(softDir + pic)) sft = " s=\"t\"";
                     // When CharsMap reports a special character, the tag uses the replaced name
                     // and the map is stored.
                     String sc = CharsMap.getSpecialChar(pic);
                     if (sc.length() > 0) {
                        String s = CharsMap.replaceSpecialChar(pic, sc);
                        CharsMap.restoreSpecialChars(s);
                        CharsMap.storeMap();
                        pic = s;
                     }
                     return "<x l=\"" + CharMap.esc(thisDir) +
                        CharMap.esc(pic) + "\" " + sft + ">" +
                        CharMap.esc(picShowName) + "</x>";
                   }
                   else {
                      return "";
                   }
               }
               else {
                  return "";
               }
            } else {
               getFiles(dir + "/" + pic);
               return "";
            }
         } catch (Exception e) {
            // Any failure aborts the whole scan: later entries are skipped and run does not write
            // the file.
            abort = true;
            System.out.println("Pics2XML ABORTED!");
            e.printStackTrace(System.err);
            return "";
         }
      } else {
         return "";
      }
   }

   /**
    * Accepts names that contain a dot and whose lowercase form ends in a picture type, plus any
    * .db name except thumbs.db. When literal is false, names ending in a video type are accepted
    * too.
    */
   public static boolean showFiletype(String file,
   boolean literal) {
      if (file.indexOf(".") == -1) return false;

      String lfile = file.toLowerCase();
      if (lfile.equals("thumbs.db")) return false;

         for (int i = 0; i < picTypes.length; i++) {
            if (lfile.endsWith(
            picTypes[i])) {
               return true;
            }
         }
         if (!literal) {
            for (int i = 0; i < Video.videoTypes.length; i++) {
               if (lfile.endsWith(
                  Video.videoTypes[i])) {
                  return true;
               }
            }
         }
         if (lfile.endsWith(".db")) return true;
      return false;
   }
}
