package com.dortelio.cascades;

import com.dortelio.cascades.gui.SlideshowPanel;
import com.dortelio.util.GraphicsOps;
import com.dortelio.util.Lang;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.swing.Timer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;

public class Graphic {

    public static float SHADOW_ALPHA = 0.33f;

	/********************************************************************* WAITING FEEDBACK */

    static Timer spinner = null;

    class WaitingSpin implements ActionListener {
 		@Override
 		public void actionPerformed(ActionEvent e) {
            spinCount++;
            if (spinCount >= spinFade.length) spinCount = 0;
        }
    }

    public static boolean getWaitingFeedback() {  return Viewport.waitingFeedback; }
    public void setWaitingFeedback(boolean b) {
        Viewport.waitingFeedback = b;
        if (b) {
            if (spinner == null) {
                spinner = new Timer(174, new WaitingSpin());
                spinner.start();
            }
        } else {
            if (spinner != null) { spinner.stop(); spinner = null; }
        }
        Viewport.waitingFeedback = b;
    }

    static int spinCount = 0;
    static final float[] spinFade = new float[] { 0.74f, 0.68f, 0.62f, 0.56f, 0.50f, 0.44f, 0.38f, 0.32f};

    static int waitingFeedbackSize;
    static int waitingFeedbackPadding;

    static int waitingFeedbackCounter = 0;

    static int waitingFeedbackThreshold = 4;

    public static void paintWaitFeedback(Graphics g) {
        if (Browser.tree != null) {

            Browser.tree.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            Rectangle av = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
            waitingFeedbackSize = Math.min(Browser.viewport.getWidth() / 4, (int) (av.getHeight() / 9));
            waitingFeedbackPadding = (int) (waitingFeedbackSize * 0.24);

            int x  = waitingFeedbackPadding;
            int s = waitingFeedbackSize - 2 * waitingFeedbackPadding;

            if (Browser.viewportIsRight) x = Browser.viewport.getWidth() - x - s;

            paintWaitFeedback(g, x, waitingFeedbackPadding, s);
            waitingFeedbackCounter++;
        }
    }

    public static void paintWaitFeedback(Graphics g, int x, int y, int size) {

        Graphics2D g2 = (Graphics2D) g;

        int ballSize  = (int) (size/3.74);
        int halfWay = (size/2)  - (ballSize / 2);
        int quarterWay = (size/4)  - (ballSize / 2);
        int allTheWay  = size - ballSize;

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // eight balls around a circle, each faded according to the current spin step
        g2.setColor(Borders.borderColors.get(Borders.currentBorder));
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getSpun(7)));
        doOval(g2, x + halfWay, y, ballSize, ballSize);
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getSpun(6)));
        doOval(g2, x + allTheWay - quarterWay, y + quarterWay, ballSize, ballSize);
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getSpun(5)));
        doOval(g2, x + allTheWay, y + halfWay, ballSize, ballSize);
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getSpun(4)));
        doOval(g2, x + allTheWay - quarterWay, y + allTheWay - quarterWay, ballSize, ballSize);
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getSpun(3)));
        doOval(g2, x + halfWay, y + allTheWay, ballSize, ballSize);
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getSpun(2)));
        doOval(g2, x + quarterWay, y + allTheWay - quarterWay, ballSize, ballSize);
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getSpun(1)));
        doOval(g2, x, y + halfWay, ballSize, ballSize);
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getSpun(0)));
        doOval(g2, x + quarterWay, y + quarterWay, ballSize, ballSize);

        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
    }

    private static void doOval(Graphics g, int x, int y, int width, int height) {
        g.setColor(Opts.getColorOption("Foreground color", Color.BLACK));
        g.fillOval(x, y, width, height);
        g.setColor(Opts.getColorOption("Background color", Color.BLACK));
        g.drawOval(x, y, width, height);
    }

    private static float getSpun(int off) {
        int ret = spinCount + off;
        if (ret >= spinFade.length) ret -= spinFade.length;
        return spinFade[ret];
    }

    /********************************************************************* CORNER ICON */
    private static int cornerSize = 18;
    public static void paintCorner(Graphics g) {
        int w = Browser.viewport.getWidth();
        int h = Browser.viewport.getHeight();

        if (!Window.fullScreen && Window.frameOwnsFocus && !Browser.viewportIsRight) {
            paintCornerDot(g, w - cornerSize + 12, h - cornerSize + 4);
            paintCornerDot(g, w - cornerSize + 12, h - cornerSize + 8);
            paintCornerDot(g, w - cornerSize + 12, h - cornerSize + 12);
            paintCornerDot(g, w - cornerSize + 8, h - cornerSize + 8);
            paintCornerDot(g, w - cornerSize + 8, h - cornerSize + 12);
            paintCornerDot(g, w - cornerSize + 4, h - cornerSize + 12);
        }
    }

    private static void paintCornerDot(Graphics g, int x, int y) {
        Graphics2D g2 = (Graphics2D) g;
        g2.setColor(Color.BLACK);
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, ((float) .42)));
        g2.drawLine(x + 2, y + 2, x + 2, y + 2);

        g2.setColor(Borders.borderColors.get(Borders.currentBorder));
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1));
        g2.drawLine(x + 1, y + 1, x + 1, y + 1);
    }

	/********************************************************************* THUMBNAIL SIZE FEEDBACK */

    public static int thumbSizeFeedbackValue = 100;

    final static Font thumbSizeFeedbackFont = Lang.getInternationalizedFont(new Font("Verdana", Font.BOLD, 12));
    public static void paintThumbnailSizeFeedback(Graphics g) {
    	Graphics2D g2 = (Graphics2D) g;

        int h = (int) ((thumbSizeFeedbackValue / 100F) * Opts.getIntegerOption("Thumbnail height", 156));
        int w = (int) (h*1.5);

		int x = Browser.viewport.getWidth() - 20 - w;
		int y = 25;

    	g2.setFont(thumbSizeFeedbackFont);
    	g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) 0.88));
		g2.setColor(Opts.getColorOption("Background color", Color.BLACK));
		g2.drawString("" + thumbSizeFeedbackValue + "%", x + 5, 41);
		g2.setColor(Opts.getColorOption("Foreground color", Color.GREEN));
		g2.drawString("" + thumbSizeFeedbackValue + "%", x + 6, 42);

		g2.draw3DRect(x, y, w , h, true);
		g2.draw3DRect(x+1, y+1, w -2 , h-2, true);
		g2.draw3DRect(x+2, y+2, w -4 , h-4, false);
		g2.draw3DRect(x+3, y+3, w -6 , h-6, false);

        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1));
    }

	/********************************************************************* FOLDER NAVIGATION FEEDBACK */

    static Color folderFeedbackColor = new Color(255, 255, 174, 174);
    static Color folderFeedbackShadowColor = new Color(55, 55, 00, 174);
    static final int feedbackCornerSize = 4;

    static Image folderCanExpandImage = Icons.getPlusIcon(false);
    static Image foldersCanExpandImage = Icons.getPlusIcon(true);
    static Image folderCanCollapseImage = Icons.getMinusIcon(false);
    static final int folderIconInset = 9;

    public static void paintFolderFeedback(Graphics g, boolean isPlural) {
        if (Opts.getBooleanOption("Show folder feedback", true) && !SlideshowPanel.slideshowRunning && Browser.getTree() != null && Browser.tree.getTreeLeadPath() != null && Browser.getTree().getSelectionRows() != null && Browser.tree.getTreeLeadPath().getLastPathComponent() != null) {
            int selectedRow = Browser.getTree().getSelectionRows()[0];
            MutableTreeNode node =  (MutableTreeNode) Browser.tree.getTreeLeadPath().getLastPathComponent();
            DefaultTreeModel model = (DefaultTreeModel) Browser.getTree().getModel();

            if (model.getChildCount(node) > 0)  {

                int x = folderIconInset;
                if (Browser.viewportIsRight) x = Browser.viewport.getWidth() - x - folderCanCollapseImage.getWidth(Browser.viewport);

                if (Browser.getTree().isExpanded(selectedRow)) {
                    GraphicsOps.drawImageWithDropShadow(g, folderCanCollapseImage, x, folderIconInset, Browser.viewport);
                } else if (isPlural) {
                    GraphicsOps.drawImageWithDropShadow(g, Icons.getPlusIcon(true), x, folderIconInset, Browser.viewport);
                } else {
                    GraphicsOps.drawImageWithDropShadow(g, folderCanExpandImage, x, folderIconInset, Browser.viewport);
                }
            }
        }
    }

    /********************************************************************* GENERAL IMAGE LOADER */
    public static BufferedImage loadBufferedImage(String imgFile) {
		BufferedImage ret = null;
		File imf = new File(imgFile);
		if (imf.exists()) {
			if (imgFile.endsWith(".db")) {  // caching enabled thumbnail ratio file;
				try {
					ret = ThumbnailMaker.toBufferedImage(Toolkit.getDefaultToolkit().createImage(
							ViewportAspectRatio.fSizeRatio(Viewport.getAspectRatio(), imgFile, null, -1)));
					Browser.viewport.waitForImage(ret);
				} catch (Exception e) {  e.printStackTrace(System.err);  }
			}  else {
				try {
					ret = ImageIO.read(imf);
					Browser.viewport.waitForImage(ret);
				} catch (Exception e) {   e.printStackTrace(System.err);  }
			}
		}  // imageFile exists
		else System.out.println("loadBufferedImage imgFile doesn't exist!");
		Browser.doDateDiffSoft();
		return ret;
	}

    public static volatile HashMap<String, Image> preLoadedImgs = new HashMap<String, Image>();

    public static Image loadImage(String imgFile) {
        Image ret = null;
        File imf = new File(imgFile);
        if (imf.exists()) {

            ret = preLoadedImgs.get(imgFile);

            if (imgFile.endsWith(".db")) {  // caching enabled thumbnail ratio file;
                if (ret == null) {
                    try {
                        ret = Toolkit.getDefaultToolkit().createImage(
                                ViewportAspectRatio.fSizeRatio(Viewport.getAspectRatio(), imgFile, null, -1));
                        Browser.viewport.waitForImage(ret);
                        preLoadedImgs.put(imgFile, ret);
                    } catch (Exception e) {
                        e.printStackTrace(System.err);
                    }
                }
            } else {
                if (ret == null) {
                    try {
                        URL url = imf.toURI().toURL();
                        ret = Browser.viewport.getToolkit().getImage(url);
                        Browser.viewport.waitForImage(ret);
                        preLoadedImgs.put(imgFile, ret);
                    } catch (Exception e) {
                        e.printStackTrace(System.err);
                    }
                }
            }
        } else { // imageFile doesn't exist
            Browser.viewport.showFeedback(new String[] { Viewport.getAspectName("\"" + imf.getName()).replaceFirst("^(.*) \\(999\\d+\\)(.*)$", "$1$2") + "\" " + Lang.get("doesn't exist"), Lang.get("(Press F5 to refresh the view)") }, 4200);
            ret = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        }
        Browser.doDateDiffSoft();
        return ret;
    }
}
