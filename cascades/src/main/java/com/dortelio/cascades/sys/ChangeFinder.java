/*
 * Watches a directory tree by polling each directory's modification time. On a change it clears
 * that directory's thumbnails, asks the user whether to refresh, and rebuilds the XML view on a
 * background thread. Construction loads the saved time table from the state directory and starts
 * two low-priority threads: StartLooking walks the tree and fills dirsToMonitor, while Monitor
 * cycles through that list. The table is static, so all instances share it; shutDown saves it, and
 * setting uninstalled ends Monitor's loop.
 */
package com.dortelio.cascades.sys;

import com.dortelio.cascades.Browser;
import com.dortelio.cascades.Opts;
import com.dortelio.cascades.Sleeper;
import com.dortelio.cascades.ThumbnailMaker;
import com.dortelio.cascades.Window;
import com.dortelio.util.Dialogs;
import com.dortelio.util.Files;
import com.dortelio.util.Lang;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class ChangeFinder implements Serializable {

    File dir;

    /**
     * Filled by StartLooking and read by Monitor.
     */
    ArrayList<File> dirsToMonitor = new ArrayList();

    static SHash dirChanges;

    /**
     * Where the table of directory modification times is serialized between runs.
     */
    final static String dirChangesFile = Browser.getStateDirectoryName() + "/dirchanges";

    public boolean uninstalled = false;

    public ChangeFinder(File dir) {

        this.dir = dir;

        init();
    }

    private void init() {

        if (new File(dirChangesFile).exists())
            dirChanges = (SHash) Files.getSerializedObject(dirChangesFile);
        else
            dirChanges = new SHash();

        StartLooking s = new StartLooking();

        s.setPriority(Thread.MIN_PRIORITY);

        s.start();

        Monitor m = new Monitor();

        m.setPriority(Thread.MIN_PRIORITY);

        m.start();
    }

    public void shutDown() {

        uninstalled = true;

        Files.putSerializedObject(dirChangesFile, dirChanges);
    }

    /**
     * Stops monitoring; with del set, the saved table is removed, so the next instance starts with
     * an empty one.
     */
    public void reset(String from, boolean del) {

        System.out.println("ChangeFinder RESET: " + from);

        uninstalled = true;

        if (del)
            new File(dirChangesFile).delete();
    }

    class SHash implements Serializable {

        public HashMap<File, Long> lastMods = new HashMap();
    }

    /**
     * The pause between directories, in ms, shrinks as the tree grows: 174 for none, 100 for 100
     * directories (174 − 74), and a floor of 42 from 179 directories on.
     */
    private int howLongToPause(int numDirs) {

        return Math.max(42, 174 - (int) (numDirs * 0.74f));
    }

    class Monitor extends Thread {

        public void run() {

            // A directory is checked only while the main frame is active and "Notify changes" is
            // on; otherwise each pass just sleeps 5 ms.
            while (true && !uninstalled) {

                pause(5);

                for (int i = 0; i < dirsToMonitor.size() && !uninstalled; i++) {

                    if (dirsToMonitor.get(i) != null &&
                            Window.frame != null &&
                            Window.frame.isActive() &&
                            Opts.getBooleanOption("Notify changes", true)) {

                        ChangeFinder.monitor(dirsToMonitor.get(i));

                        pause(howLongToPause(dirsToMonitor.size()));
                    }
                }
            }
        }

        private void pause(int ms) {

            try {
                sleep(ms);
            } catch (Exception e) {
                e.printStackTrace(System.err);
            }
        }
    }

    /**
     * Compares the directory's modification time with the one stored at the last check. A
     * directory seen for the first time only records its time and reports no change. The new time
     * is stored after any handling, so each change is reported once.
     */
    private static void monitor(File dir) {

        long lastMod = dir.lastModified();

        boolean filesChanged = false;

        if (dirChanges != null && dirChanges.lastMods != null)
            filesChanged = dirChanges.lastMods.get(dir) != null &&
                    lastMod != dirChanges.lastMods.get(dir).longValue();

        boolean forceReload = false;

        if (filesChanged) {

            System.out.println("monitor change detected: " + dir.getAbsolutePath());

            // The thumbnails of a changed directory are cleared whether or not the user chooses to
            // refresh.
            ThumbnailMaker.deleteThumbsInDir(dir);

            if (userWantsReload()) {

                Sleeper.setMessage("/newfilesmsg", "Please wait while the view is updated...");
                forceReload = true;
            }

            // The XML is rebuilt in either case; forceReload only passes the user's answer on to
            // Browser.makeXML.
            new UpdateXML(forceReload).start();
        }

        if (dirChanges != null && dirChanges.lastMods != null)
            dirChanges.lastMods.put(dir, lastMod);
    }

    private static boolean userWantsReload() {

        return Dialogs.confirm(Window.frame,
                Lang.get("File change(s) were detected.") + "\n" +
                        Lang.get("Do you want to refresh the view?"),
                Lang.get("File(s) changed"));
    }

    class StartLooking extends Thread {

        public void run() {

            scan(dir);
        }

        /**
         * Depth-first walk that adds each directory unless its own name equals the state directory
         * name; the subdirectories of an excluded directory are still walked.
         */
        private void scan(File dir) {

            try {
                sleep(2);
            } catch (Exception e) {
                e.printStackTrace(System.err);
            }

            if (!dir.getName().equals(Browser.getStateDirectoryName()))
                dirsToMonitor.add(dir);

            File[] files = dir.listFiles();

            // unreadable directories list as null
            if (files == null)
                return;

            for (int i = 0; i < files.length; i++) {

                if (files[i].isDirectory())
                    scan(files[i]);
            }
        }
    }

    static class UpdateXML extends Thread {

        boolean force;

        public UpdateXML(boolean force) {

            this.force = force;

            setPriority(Thread.MIN_PRIORITY);
        }

        public void run() {

            Browser.makeXML(force);
        }
    }
}
