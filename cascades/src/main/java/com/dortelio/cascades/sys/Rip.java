/*
 * Splits every ordinary file in a directory into numbered chunk files of CHUNK_SIZE bytes, named
 * "<name>.001", "<name>.002" and so on, and deletes each source file once it has been split;
 * AppendFiles joins such chunks back together. main starts the work on a thread only when the
 * ProxyWindow checks allow it. A RIPPING marker and a progress message are written to the state
 * directory first. Pictures, database files, existing chunk files, the application's own jar and
 * exe, directories and names that Zip ignores are left in place.
 */
package com.dortelio.cascades.sys;

import com.dortelio.cascades.Browser;
import com.dortelio.cascades.ProxyWindow;
import com.dortelio.util.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class Rip extends Thread {

    /**
     * 4,200,000 bytes per chunk; e.g. a 10,000,000-byte file gives two full chunks and a third
     * chunk of 1,600,000 bytes.
     */
    static final int CHUNK_SIZE = 4200000;

    /**
     * Static, so it is shared by all instances; a fresh buffer is allocated for each chunk.
     */
    static byte[] outBytes;

    int ind;

    String[] files;

    String[] args;

    public static void main(String[] args) throws IOException {

        if (ProxyWindow.areWRF() || !ProxyWindow.isXP() && !ProxyWindow.areWRL())
            new Rip(args).start();
    }

    public Rip(String[] args) {

        this.args = args;
    }

    public void run() {

        Files.writeFile(Browser.getStateDirectoryName() + "/RIPPING", "");

        files = new File(args[0]).list();

        if (files != null) {

            Files.writeFile(Browser.getStateDirectoryName() + "/ripmsg", args[0] + "...");

            for (ind = 0; ind < files.length; ind++) {

                try {

                    // args[0] must end with a path separator, since names are joined to it by
                    // plain concatenation.
                    String filefull = args[0] + files[ind];

                    File theFile = new File(filefull);

                    if (!Zip.ignoreFile(files[ind]) &&
                            !Zip.isPicFile(files[ind]) &&
                            !isDBFile(files[ind]) &&
                            !files[ind].matches(".*\\.\\d\\d\\d") &&
                            !files[ind].endsWith("CascadingSlides.jar") &&
                            !files[ind].endsWith("Cascading Slides.exe") &&
                            !theFile.isDirectory()) {

                        rip(args[0], files[ind]);

                        theFile.delete();
                    }
                } catch (Exception e) {
                    e.printStackTrace(System.err);
                }
            }
        }
    }

    private void rip(String dir, String name) throws IOException { // the file is kept where its chunks fail

        // A ripOld marker file in the state directory selects the older splitter.
        if (new File(Browser.getStateDirectoryName() + "/ripOld").exists())
            ripOld(dir, name);
        else
            ripNew(dir, name);
    }

    private void ripNew(String dir, String name) throws IOException {

        try {

            File inputFile = new File(dir + name);

            FileInputStream in = new FileInputStream(inputFile);

            int readReturn = 0;

            int i = 0;

            long fileLen = inputFile.length();

            int written = 0;

            // An empty file makes the first read return -1, so it yields no chunks at all.
            while (readReturn > -1) {

                outBytes = new byte[CHUNK_SIZE];

                readReturn = in.read(outBytes);

                if (readReturn > -1) {

                    try {

                        String ripFile = dir + name + "." + getIndex(++i);

                        File outputFile = new File(ripFile);

                        FileOutputStream out = new FileOutputStream(outputFile);

                        // Counts a full CHUNK_SIZE per chunk and compares the total with the file
                        // length to size the last chunk; for 10,000,000 bytes the third chunk
                        // brings the count to 12,600,000, so 12,600,000 − 10,000,000 = 2,600,000
                        // is cut, leaving 1,600,000.
                        written += CHUNK_SIZE;

                        // the last chunk only holds the bytes left in the file
                        if ((written > fileLen) && ((CHUNK_SIZE - (int) (written - fileLen)) > 0)) {
                            out.write(outBytes, 0, CHUNK_SIZE - (int) (written - fileLen));
                        } else
                            out.write(outBytes, 0, CHUNK_SIZE);

                        out.close();

                    } catch (Exception e) {
                        e.printStackTrace(System.err);
                        throw e;
                    }
                }
            }

            in.close();

        } catch (Exception e) {
            e.printStackTrace(System.err);
            throw e;
        }
    }

    /**
     * Every pass, including the last one where read returns -1, writes a full CHUNK_SIZE chunk,
     * and bytes that read did not fill stay zero from the new buffer; e.g. a 5,000,000-byte file
     * yields .001, a zero-padded .002, and an all-zero .003.
     */
    private void ripOld(String dir, String name) throws IOException {

        try {

            File inputFile = new File(dir + name);

            FileInputStream in = new FileInputStream(inputFile);

            int readReturn = 0;

            int i = 0;

            while (readReturn > -1) {

                outBytes = new byte[CHUNK_SIZE];

                readReturn = in.read(outBytes);

                try {

                    String ripFile = dir + name + "." + getIndex(++i);

                    File outputFile = new File(ripFile);

                    FileOutputStream out = new FileOutputStream(outputFile);

                    out.write(outBytes, 0, CHUNK_SIZE);

                    out.close();

                } catch (Exception e) {
                    e.printStackTrace(System.err);
                    throw e;
                }
            }

            in.close();

        } catch (Exception e) {
            e.printStackTrace(System.err);
            throw e;
        }
    }

    /**
     * Pads to three digits: 7 gives "007", 42 gives "042", 123 stays "123"; from 1000 up, the
     * number is written unpadded.
     */
    private static String getIndex(int i) {

        if (i < 10)
            return "00" + Integer.toString(i);

        else if (i < 100)
            return "0" + Integer.toString(i);

        else
            return Integer.toString(i);
    }

    /**
     * A case-sensitive suffix test: only names ending in .db or .dbm count.
     */
    public static boolean isDBFile(String file) {

        if (file.endsWith(".db") || file.endsWith(".dbm"))
            return true;
        else
            return false;
    }
}
