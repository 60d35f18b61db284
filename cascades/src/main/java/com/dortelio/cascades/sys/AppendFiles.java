/*
 * Rebuilds files that were split into numbered pieces. For each base name found in a directory as
 * "<name>.NNN", the pieces are joined in sorted name order into one file named <name>, and each
 * piece is deleted once its bytes are written. A progress message is kept in the state directory
 * during the work. When the directory also holds a video-name file and a player file, the restored
 * video is then opened on a low-priority thread with that player command. The fields i and files
 * hold the progress reported by getCurrent, getLengthOfTask and isDone.
 */
package com.dortelio.cascades.sys;

import com.dortelio.cascades.Actions;
import com.dortelio.cascades.Browser;
import com.dortelio.cascades.Sleeper;
import com.dortelio.cascades.Video;
import com.dortelio.util.Files;
import com.dortelio.util.Lang;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.StringTokenizer;

public class AppendFiles {

    byte[] outBytes;

    int i;

    String[] files;

    boolean aborted = false;

    /**
     * args[0] is the directory and must end with a separator, since names are joined to it by
     * plain concatenation. Each distinct prefix of a name ending in a dot and three digits is
     * collected; e.g. clip.avi.001 and clip.avi.002 both give clip.avi. The pieces of each prefix
     * are then joined.
     */
    public static void main(String[] args) throws IOException {

        // Used as a set, so each prefix is added once, while prefixes keeps the order in which
        // names were first seen.
        HashMap seenPrefix = new HashMap();

        ArrayList prefixes = new ArrayList();

        String[] allfiles = new File(args[0]).list();

        for (int j = 0; j < allfiles.length; j++) {

            int ind = allfiles[j].lastIndexOf(".");

            if (ind > -1 && allfiles[j].matches(".*\\.\\d\\d\\d")) {

                String prefix = allfiles[j].substring(0, ind);

                if (seenPrefix.get(prefix) == null) {

                    seenPrefix.put(prefix, true);

                    prefixes.add(prefix);
                }
            }
        }

        AppendFiles af = new AppendFiles();

        for (int j = 0; j < prefixes.size(); j++)
            af.appendFiles(args[0], (String) prefixes.get(j));
    }

    /**
     * Aborting is signalled by Sleeper.exitFile existing; this is checked before each piece and
     * again before the video is opened.
     */
    private static boolean isAborted() {
        if (Sleeper.exitFile.exists()) {

            return true;
        }
        return false;
    }

    private void appendFiles(String dir, String namePrefix) {

        files = new File(dir).list();

        if (files != null) {

            // A case-insensitive text sort puts zero-padded pieces in number order; e.g. .009
            // comes before .010.
            Arrays.sort(files, new Comparator() {

                public int compare(Object o1, Object o2) {
                    String filea = (String) o1;
                    String fileb = (String) o2;
                    return filea.compareToIgnoreCase(fileb);
                }
            });

            try {

                // The output file is created, truncating any file of that name, before the first
                // piece is read.
                File outputFile = new File(dir + namePrefix);

                FileOutputStream out = new FileOutputStream(outputFile);

                Actions.initOpts();

                Files.writeFile(Browser.getStateDirectoryName() + "/zipmsg", Lang.get("Restoring video") + " " + namePrefix + "...");

                for (i = 0; i < files.length; i++) {

                    if (isAborted())
                        break;

                    if (files[i].startsWith(namePrefix + ".") && files[i].substring(namePrefix.length() + 1).matches("\\d+")) { // "<namePrefix>.NNN" only

                        // Each piece is held whole in memory, in a buffer sized from its file
                        // length.
                        int fileSize = (int) (new File(dir + files[i]).length());

                        outBytes = new byte[fileSize];

                        File inputFile = new File(dir + files[i]);

                        FileInputStream in = new FileInputStream(inputFile);

                        in.read(outBytes, 0, fileSize);

                        in.close();

                        out.write(outBytes);

                        // A piece is deleted only after its bytes are written, so an exception
                        // leaves that piece and all later ones on disk.
                        inputFile.delete();
                    }
                }

                out.close();

            } catch (Exception e) {

                e.printStackTrace(System.err);
            }

            // The video is opened only when both marker files exist and the run was not aborted.
            File launchvideoFile = new File(dir + "/_csopen.txt");

            File videoPlayerFile = new File(dir + "/_csmplayer.txt");

            if (launchvideoFile.exists() &&
                    videoPlayerFile.exists() && !isAborted()) {

                // The regex strips trailing whitespace, such as a final newline.
                String videoFilename =
                        Files.getFileContents(dir + "/_csopen.txt").replaceFirst("^(.*[^\\s])\\s*$", "$1");

                String videoPlayer =
                        Files.getFileContents(dir + "/_csmplayer.txt");

                // When the named file is missing, the extension is swapped step by step, each step
                // only if the name before it does not exist: clip.avi → clip.mpg → clip.mpeg →
                // clip.mov → clip.wmv → clip.qt.
                if (!(new File(videoFilename)).exists())
                    videoFilename = videoFilename.substring(0, videoFilename.length() - 3) + "mpg";

                if (!(new File(videoFilename)).exists())
                    videoFilename = videoFilename.substring(0, videoFilename.length() - 3) + "mpeg";

                if (!(new File(videoFilename)).exists())
                    videoFilename = videoFilename.substring(0, videoFilename.length() - 4) + "mov";

                if (!(new File(videoFilename)).exists())
                    videoFilename = videoFilename.substring(0, videoFilename.length() - 3) + "wmv";

                if (!(new File(videoFilename)).exists())
                    videoFilename = videoFilename.substring(0, videoFilename.length() - 3) + "qt";

                if ((new File(videoFilename)).exists())
                    new Openvideo(videoFilename, videoPlayer).start();

                // The marker files and Video.videoExportingFile are deleted whether or not any
                // video file was found.
                launchvideoFile.delete();

                videoPlayerFile.delete();

                Video.videoExportingFile.delete();
            }
        }

        // Runs for every prefix, even when the directory could not be listed.
        Zip.deleteMsg();
    }

    /**
     * Runs the player as a separate process. The argument list is the player string split on
     * whitespace, then the video file name as one argument, then the tokens of
     * Video.getVidParams(). For example, the player "play -fs" with clip.mpg gives play, -fs,
     * clip.mpg, and then the parameters.
     */
    class Openvideo extends Thread {

        String videoFilename;

        String videoPlayer;

        public Openvideo(String videoFilename, String videoPlayer) {

            this.videoFilename = videoFilename;

            this.videoPlayer = videoPlayer;

            setPriority(Thread.MIN_PRIORITY);
        }

        public void run() {

            try {

                ArrayList<String> command = new ArrayList<String>();

                StringTokenizer playerTokens = new StringTokenizer(videoPlayer);

                while (playerTokens.hasMoreTokens())
                    command.add(playerTokens.nextToken());

                command.add(videoFilename);

                StringTokenizer paramTokens = new StringTokenizer("" + Video.getVidParams());

                while (paramTokens.hasMoreTokens())
                    command.add(paramTokens.nextToken());

                Runtime.getRuntime().exec(command.toArray(new String[command.size()]));

            } catch (Exception e) {

                e.printStackTrace(System.err);
            }
        }
    }

    /**
     * Valid only after appendFiles has listed a directory; files is null before that.
     */
    public int getLengthOfTask() {

        return files.length;
    }

    public int getCurrent() {

        return i;
    }

    /**
     * True once i has moved past the last listed name, which happens unless the loop broke on
     * abort or stopped on an exception.
     */
    public boolean isDone() {

        if (i < files.length)
            return false;
        else
            return true;
    }

    public void go() {
        ;
    }
}
