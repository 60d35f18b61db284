/*
 * Makes scaled JPEG thumbnails and stores them as ".tdb" cache files. A maker can be built and
 * started directly as a thread, or a filename can be queued with requestThumb. In the queued case
 * a lazily created Swing Timer runs ThumbSleeper, which takes one filename per tick and starts a
 * maker only when no maker is running and enough memory is free. The static maps, the queue and
 * the isRunning flag are shared by all makers and the timer. The remaining static helpers delete
 * cached thumbnails and convert AWT images to BufferedImage.
 */
package com.dortelio.cascades;

import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.ImageIcon;
import javax.swing.Timer;

public class ThumbnailMaker extends Thread {
  Viewport viewport;
  /**
   * Holds filenames the timer has already handed to a maker; duplicates are skipped until the
   * delete methods clear it.
   */
  public static HashMap<String, Boolean> madeThumb = new HashMap<String, Boolean>();
  public static HashMap<String, Boolean> seenThumb = new HashMap<String, Boolean>();
  /**
   * First-in, first-out queue filled by requestThumb and drained one entry per timer tick.
   */
  public static LinkedList<String> makeThumbs = new LinkedList<String>();
  /**
   * Created and started on the first requestThumb call.
   */
  static Timer sleeper;
  IconData iconData;
  ImageObserver io;
  BufferedImage img;
  ImageIcon thumbIcon;
  String imgFilename, saveThumb;
  boolean forceSave, isDirThumb;
  /**
   * Set only while a maker is actually scaling; ThumbSleeper starts a new maker only while this is
   * false.
   */
  static boolean isRunning = false;

  public ThumbnailMaker(BufferedImage img, String imgFilename, ImageObserver io, boolean forceSave, boolean isDirThumb, IconData iconData) {
    this.imgFilename = imgFilename;
    // Removes the working-directory prefix and one separator character; for example, with user.dir
    // "/work", "/work/pics/a.jpg" becomes "pics/a.jpg".
    if (imgFilename.indexOf(System.getProperty("user.dir")) > -1) this.imgFilename = imgFilename.substring(System.getProperty("user.dir").length() + 1, imgFilename.length());
    this.io = io;
    this.forceSave = forceSave;
    this.isDirThumb = isDirThumb;
    this.iconData = iconData;
    this.img = img;
    if (img == null) {
      System.out.println("Thumbnail image is NULL: " + imgFilename);
      this.img = Graphic.loadBufferedImage(imgFilename);
    }
  }

  public void run() {
    // The cache name is built from the shortened filename, so the same image always maps to the
    // same ".tdb" file.
    saveThumb = Viewport.getCacheFilename(imgFilename) + ".tdb";
    // Directory thumbnails are rebuilt even when the cache file already exists.
    if ((!new File(saveThumb).exists() || isDirThumb) && img != null) {
      isRunning = true;
      float aspect = (float) img.getWidth(io) / (float) img.getHeight(io);
      // The height comes from the option (default 100) and the width keeps the aspect ratio; for
      // example, a 400x300 image gives aspect 1.333, h=100 and w=133.
      int h = Opts.getIntegerOption("Thumbnail height", 100), 
      w = (int) (h * aspect);
      // A single scale factor based on the width is used for both axes; in the example it is
      // 133/400 = 0.3325, giving an output of about 133x100.
      float rat = (float) w / (float) img.getWidth(Browser.viewport);
      // Something went wrong if we have zero width/height
      if (w <= 0 || h <= 0) {
        System.out.println("Zero width/height thumbnail maker request: " + saveThumb + " (" + imgFilename + ")");
      } else {
        BufferedImageOp op = new AffineTransformOp(AffineTransform.getScaleInstance(rat, rat), new RenderingHints(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR));
        // A null destination makes the operation create the output image.
        BufferedImage bi = op.filter(img, null);
        thumbIcon = new ImageIcon(bi);
        // The file's existence is checked again because it may have been written since the first
        // check.
        if (forceSave || isDirThumb || !new File(saveThumb).exists()) {
          makeThumb(bi, imgFilename, saveThumb);
          if (iconData != null) {
            try {
              iconData.setIcon(thumbIcon, isDirThumb);
              iconData.setLink(imgFilename);
              iconData.setFavorite(true);
            }
            catch (Exception e) { e.printStackTrace(System.err); }
          }
        }
      }
    }
    // Runs on every path, so the flag is cleared and the references are dropped even when nothing
    // was made.
    isRunning = false;
    nullify();
  }

  private void nullify() {
    viewport = null;
    iconData = null;
    io = null;
    img = null;
    thumbIcon = null;
    imgFilename = null;
    saveThumb = null;
  }

  private void makeThumb(BufferedImage bi, String imgFilename, String tfile) {
    // The pattern is a regular expression in which "." matches any character; for example,
    // "./a.jpg" becomes "a.jpg", which has a dot after position 0 and is accepted, while "./pics"
    // has no dot and is rejected.
    if (imgFilename.replaceFirst("./","").indexOf(".") > 0) {
      saveImage(bi, tfile);
      // The saved thumbnail path is passed as both source and destination, so the file is
      // processed in place.
      try { ViewportAspectRatio.fSizeRatio(Viewport.getAspectRatio(), saveThumb, saveThumb, 1); }
      catch (Exception e) { e.printStackTrace(System.err); }
    } else System.out.println("Bad thumb request: " + imgFilename);
  }

  public static void saveImage(BufferedImage bi, String tfile) {
    ImageWriter writer = null;
    ImageOutputStream ios = null;
    try {
      Iterator i = ImageIO.getImageWritersByFormatName("jpg");
      // Uses the first JPEG writer that ImageIO reports.
      if (i.hasNext()) writer = (ImageWriter)i.next();
      ios = ImageIO.createImageOutputStream(new File(tfile));
      writer.setOutput(ios);
      ImageWriteParam iwparam = new JPEGImageWriteParam(Locale.getDefault());
      iwparam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
      // 1.0 is the highest JPEG quality setting.
      iwparam.setCompressionQuality(1.0f);
      if (bi != null && bi.getColorModel().hasAlpha()) {
        // JPEG has no alpha channel: this JDK refuses to write one.
        BufferedImage rgb = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_RGB);
        // Drawing onto an opaque RGB image drops the alpha channel before writing.
        rgb.createGraphics().drawImage(bi, 0, 0, null);
        bi = rgb;
      }
      if (bi != null) writer.write(null, new IIOImage(bi, null, null), iwparam);
      ios.flush();
      writer.dispose();
      ios.close();
      // Clearing both references after closing stops the finally block from disposing or closing
      // them a second time.
      writer = null;
      ios = null;
    }
    catch (IOException e) { e.printStackTrace(System.err); }
    finally {
      if (writer != null) writer.dispose();
      if (ios != null) try { ios.close(); } catch (IOException e) { e.printStackTrace(System.err); }
    }
  }
  
  public static class ThumbSleeper implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // A new maker starts only when more than 250000 bytes are free, no maker is running and the
      // queue is not empty.
      if (Runtime.getRuntime().freeMemory() > 250000 && !isRunning && makeThumbs.size() > 0) {
        String thmb = makeThumbs.remove();
        // The entry is removed from the queue even if it was already made, so a repeated request
        // is dropped here.
        if (madeThumb.get(thmb) == null) {
          new ThumbnailMaker(Graphic.loadBufferedImage(thmb), thmb, null, false, false, null).start();
          madeThumb.put(thmb, true);
        }
        Browser.doDateDiff();
      }
    }
  }

  // Adds an entry to the static LinkedList 'makeThumbs' allowing an automatic thumbnail generator in ThumbnailMaker
  public static synchronized void requestThumb(String imgFile) {
    if (sleeper == null) { 
      // Fires every 74 ms for as long as the application runs.
      sleeper = new Timer(74, new ThumbSleeper());
      sleeper.start();
    }
    // A file is queued only when it has no cache file yet; the same name can be queued more than
    // once and is filtered out later by madeThumb.
    if (!new File(Viewport.getCacheFilename(imgFile) + ".tdb").exists()) makeThumbs.add(imgFile);
  }

  // Clears pending thumbnail requests and seen thumbnails
  public static void flush() {
    // Pending requests are kept while a traversal is expanding.
    if (!TreeTraverse.traverseExpanding) { makeThumbs.clear(); seenThumb.clear(); }
  }

  public static void deleteAllThumbs() {
    System.out.println("Deleting ALL thumbs...");
    File thumbsDir = new File(Browser.getStateDirectoryName());
    File[] files = thumbsDir.listFiles();
    for (int i = 0; i < files.length; i++) {
      if (files[i].getName().endsWith(".tdb")) files[i].delete();
    }
    madeThumb.clear();
    flush();
  }

  public static void deleteThumbsInDir(File dir) {
    Browser.resetChangeFinder("ThumbnailMaker.deleteThumbsInDir()");
    System.out.println("Deleting thumbs in " + dir.getAbsolutePath());
    // Turns the directory into the prefix used by cache names: the path relative to user.dir, with
    // a leading "./" or ".\" removed and separators replaced by underscores, so "/work/pics/cats"
    // becomes "pics_cats".
    String dirBase = dir.getAbsolutePath().substring(System.getProperty("user.dir").length() + 1).replaceFirst("^\\.[\\\\\\/](.+)$", "$1").replaceAll("[\\\\\\/]", "_");
    File thumbsDir = new File(Browser.getStateDirectoryName());
    File[] files = thumbsDir.listFiles();
    for (int i = 0; i < files.length; i++) {
      if (files[i].getName().endsWith(".tdb")) {
        // A dirBase of "." matches every ".tdb" file.
        if (files[i].getName().startsWith(dirBase + "_") || dirBase.equals(".")) {
          String tst = files[i].getName().startsWith(dirBase + "_") ? files[i].getName().substring(dirBase.length() + 1) : files[i].getName();
          // Deletes when the rest of the name has no underscore, meaning a file directly in dir,
          // or when the name without its ".tdb" ending is a file in dir; for example,
          // "pics_cats_a.jpg.tdb" gives "a.jpg.tdb", which has no underscore and is deleted.
          if (tst.indexOf("_") == -1 || new File(dir, tst.substring(0, tst.length() - 4)).isFile()) {
            System.out.println("DELETING THUMB: " + tst);
            files[i].delete();
          }
        }
      }
    }
    madeThumb.clear();
    flush();
  }
  
  public static BufferedImage toBufferedImage(Image image) {
    if (image instanceof BufferedImage) {
      return (BufferedImage)image;
    }

    // This code ensures that all the pixels in the image are loaded
    Browser.waitForViewport();
    // Waits until the image is fully loaded so that its width and height are known.
    Browser.viewport.waitForImage(image);

    // Determine if the image has transparent pixels
    boolean hasAlpha = hasAlpha(image);

    // Create a buffered image with a format that's compatible with the
    // screen
    BufferedImage bimage = null;
    try {
      // Determine the type of transparency of the new buffered image
      int transparency = Transparency.OPAQUE;
      if (hasAlpha) {
        transparency = Transparency.BITMASK;
      }

      // Create the buffered image
      GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
      GraphicsDevice gs = ge.getDefaultScreenDevice();
      GraphicsConfiguration gc = gs.getDefaultConfiguration();
      // Each size is at least 1, so an image whose size is unknown (-1) or 0 still yields a 1x1
      // buffer.
      try { bimage = gc.createCompatibleImage(Math.max(image.getWidth(Browser.viewport), 1), Math.max(image.getHeight(Browser.viewport), 1), transparency); }
      catch (OutOfMemoryError oome) { oome.printStackTrace(System.err); if (!Browser.isOutOfMemory) Actions.handleOutOfMemory(); }
      catch (Exception ex) { ex.printStackTrace(System.err); }
    } catch (Exception e) { e.printStackTrace(System.err); } // No screen available

    // Falls back to a plain image when no screen configuration was available or creating the
    // compatible image failed.
    if (bimage == null) {
        // Create a buffered image using the default color model
        int type = BufferedImage.TYPE_INT_RGB;
        if (hasAlpha) {
            type = BufferedImage.TYPE_INT_ARGB;
        }
        bimage = new BufferedImage(Math.max(image.getWidth(Browser.viewport), 1), Math.max(image.getHeight(Browser.viewport), 1), type);
    }

    // Copy image to buffered image
    Graphics g = bimage.createGraphics();

    // Paint the image onto the buffered image
    g.drawImage(image, 0, 0, null);
    g.dispose();

    return bimage;
  }

  // This method returns true if the specified image has transparent pixels
  public static boolean hasAlpha(Image image) {
    // If buffered image, the color model is readily available
    if (image instanceof BufferedImage) {
      BufferedImage bimage = (BufferedImage)image;
      return bimage.getColorModel().hasAlpha();
    }

    // Use a pixel grabber to retrieve the image's color model;
    // grabbing a single pixel is usually sufficient
     PixelGrabber pg = new PixelGrabber(image, 0, 0, 1, 1, false);
    try {
      // Grabbing one pixel is enough to obtain the color model; if the wait is interrupted the
      // model may be null, and the method then returns false.
      pg.grabPixels();
    } catch (InterruptedException e) {
    }

    // Get the image's color model
    ColorModel cm = pg.getColorModel();
    if (cm != null)
    return cm.hasAlpha();
    return false;
  }
}
