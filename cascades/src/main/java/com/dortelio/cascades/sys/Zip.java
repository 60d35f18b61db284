package com.dortelio.cascades.sys;

import com.dortelio.cascades.Actions;
import com.dortelio.cascades.Browser;
import com.dortelio.cascades.FilesList;
import com.dortelio.cascades.ProxyWindow;
import com.dortelio.cascades.Sleeper;
import com.dortelio.cascades.ViewportAspectRatio;
import com.dortelio.util.Files;
import com.dortelio.util.Lang;

import java.io.File;
import java.io.IOException;

// Sub-process: Zip "<dir/>" <key> 1|-1
//  1: encodes every plain picture and Rip chunk in <dir> in place (the plain file is deleted);
// -1: decodes the files listed in <dir>_src_.dat into <dir>, then joins the chunks (AppendFiles).
public class Zip {

    public static void main(String[] args) throws IOException {

        // Files are opened as dir + name, so dir must end with "/".
        String dir = args[0];

        String key = args[1];

        if (args[2].equals("1")) {

            // the same picture types XMLMaker indexes
            if (!ProxyWindow.areWR() && ProxyWindow.isXP())
                XMLMaker.picTypes = XMLMaker.picTypesFree;

            Actions.initOpts();

            Files.writeFile(Browser.getStateDirectoryName() + "/zipmsg", Lang.get("Encrypting new files..."));

            String[] files = new File(dir).list();

            // list() gives null when dir is not a readable directory, and the loop then does
            // nothing.
            for (int i = 0; files != null && i < files.length; i++) {

                File file = new File(dir + files[i]);

                // Three-digit extensions are Rip chunks, e.g. "movie.avi.001".
                if (!ignoreFile(files[i]) && !file.isDirectory() &&
                        (isPicFile(files[i]) || files[i].matches(".*\\.\\d\\d\\d"))) {

                    // getFilenameCrypt takes and returns a name with a leading "/". substring(1)
                    // drops it so the encoded file sits in dir.
                    ViewportAspectRatio.fSizeRatio(key, dir + files[i],
                            dir + getFilenameCrypt("/" + files[i], 1, key).substring(1), 1);

                    file.delete();
                }
            }
        } else {

            FilesList list = (FilesList) Files.getSerializedObject(dir + "_src_.dat");

            for (int i = 0; list != null && i < list.size(); i++) {

                String src = list.get(i);

                // Each listed path must contain "/". The substring keeps it as the leading "/"
                // getFilenameCrypt expects, and with none substring(-1) throws.
                ViewportAspectRatio.fSizeRatio(key, src,
                        dir + getFilenameCrypt(src.substring(src.lastIndexOf("/")), -1, key).substring(1), -1);
            }

            new File(dir + "_src_.dat").delete();

            // Runs only after every listed file is decoded into dir, since it joins those chunks.
            AppendFiles.main(new String[] {dir});

            // the export Export started is done
            new File(Browser.uhd + "/exporting").delete();
        }

        deleteMsg();
    }

    // The name of <name> ("/file") encoded (direction 1) or decoded (-1) with <ratio>.
    // Pictures: "/photo.jpg" <-> nameEnc("/photo.") + ".db" (a GIF keeps "-GIF" before the dot),
    // decoded as ".jpg" (ViewportAspectRatio.restoreImageType makes a PNG ".png").
    // Other files (Rip chunks): "/movie.avi.001" <-> nameEnc("/movie.avi.001") + ".dbm".
    public static String getFilenameCrypt(String name, int direction, String ratio) {

        // Any positive direction encodes, and zero or negative decodes.
        if (direction > 0) {

            if (!isPicFile(name))
                return ViewportAspectRatio.nameEnc(name, 1, ratio) + ".dbm";

            // Cuts at the last dot. The dot is put back below so it is encoded with the name, e.g.
            // "/photo.jpg" -> nameEnc("/photo.").
            String base = name.substring(0, name.lastIndexOf("."));

            // Case-insensitive, so "/A.GIF" gets "-GIF" too.
            if (name.toLowerCase().endsWith(".gif"))
                base += "-GIF";

            return ViewportAspectRatio.nameEnc(base + ".", 1, ratio) + ".db";
        }

        // A picture name decodes to a string ending in ".", and the extension was not stored.
        // Every non-GIF picture therefore comes back as ".jpg" here, ".JPG" included.
        if (name.endsWith(".db")) {

            String plain = ViewportAspectRatio.nameEnc(name.substring(0, name.length() - 3), -1, ratio);

            // Cuts the five characters "-GIF.", so "/anim-GIF." gives "/anim.gif".
            if (plain.endsWith("-GIF."))
                return plain.substring(0, plain.length() - 5) + ".gif";

            return plain + "jpg";
        }

        // Drops the ".dbm" suffix before decoding.
        return ViewportAspectRatio.nameEnc(name.substring(0, name.lastIndexOf(".")), -1, ratio);
    }

    public static boolean isPicFile(String fileName) {

        // Case-insensitive match against the picTypes in force.
        String name = fileName.toLowerCase();

        for (int i = 0; i < XMLMaker.picTypes.length; i++)
            if (name.endsWith("." + XMLMaker.picTypes[i]))
                return true;

        return false;
    }

    // The program's own files beside the pictures: hidden files, captions and the export's helper files.
    public static boolean ignoreFile(String fileName) {

        // matches() needs the whole name, so only these exact names are skipped.
        return fileName.startsWith(".") || fileName.endsWith("_caption.txt") ||
                fileName.matches("_src_\\.dat|_csopen\\.txt|_csmplayer\\.txt");
    }

    public static void deleteMsg() {

        Sleeper.deleteMessage("/zipmsg");
    }
}
