package com.dortelio.cascades;

import com.dortelio.util.Files;
import com.dortelio.util.GraphicsOps;
import com.dortelio.util.Lang;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.io.File;
import java.util.ArrayList;

public class Caption {

    static Font captionFont;
    static FontMetrics fm;

    static final int pad = 10;
    static ArrayList<String> captionLines;
    static String lastCap = "";
    static int lastWide = 0;
    static int lastFontSize = 0;
    static int longestStringWidth = 0;
    static String lastFontName = "";
    static String lastFontStyle = "";

    public static void paintCaption(Graphics g, String cap) {

        if (Browser.isRatio) cap = ViewportAspectRatio.nameEnc(cap, -1);

        if (cap.trim().length() > 0) {

            int fs = Font.PLAIN;
            String fss = Opts.getStringOption("Caption font style", "Plain");
            if (fss.equals("Bold")) fs = Font.BOLD;
            else if (fss.equals("Italic")) fs = Font.ITALIC;
            else if (fss.equals("Bold Italic")) fs = Font.BOLD | Font.ITALIC;
            captionFont = Lang.getInternationalizedFont(new Font(Opts.getStringOption("Caption font"), fs,Opts.getIntegerOption("Caption font size", 18)));

            fm = Browser.viewport.getFontMetrics(captionFont);

            // first, make sure the captionLines[] have been updated:
            if (captionLines == null || !cap.equals(lastCap) || lastWide != Browser.viewport.getWidth()
                    || !lastFontName.equals(Opts.getStringOption("Caption font"))
                    || !lastFontStyle.equals(Opts.getStringOption("Caption font style"))
                    || lastFontSize != Opts.getIntegerOption("Caption font size", 18) ) {
                captionLines = getAdjustedCaption(g, fm, cap.replaceAll("\\r\\n", "\n").split("\\n"));
                lastCap = cap;
                lastWide = Browser.viewport.getWidth();
                lastFontName = Opts.getStringOption("Caption font");
                lastFontStyle = Opts.getStringOption("Caption font style");
                lastFontSize = Opts.getIntegerOption("Caption font size", 18);
            }

            int x = (Browser.viewport.getWidth() - longestStringWidth)/2;
            int y = Browser.viewport.getHeight() - fm.getHeight() * captionLines.size() - pad * 2;

            // translucent rounded backdrop behind the caption text:
            Graphics2D g2 = (Graphics2D) g;

            float al = (1.0F - (float) Opts.getIntegerOption("Caption transparency", 50) / 100F);

            GraphicsOps.paintTransparentRoundedBackground(
                 g, Viewport.browser.getForegroundColor(), al * Viewport.fadeAlpha, Graphic.SHADOW_ALPHA * Viewport.fadeAlpha * al, 2,
                 x - pad, y - pad, longestStringWidth + 2 * pad, fm.getHeight()
                      * captionLines.size() - fm.getDescent() + 2 * pad, 24, 24);

            g2.setFont(captionFont);
            for (int i = 0; i < captionLines.size(); i++) {
                // draw them shadow-first:
                Color fg = Viewport.browser.getBackgroundColor();
                if (GraphicsOps.isDarkCol(fg)) g2.setColor(Color.WHITE); else g2.setColor(Color.BLACK);
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Graphic.SHADOW_ALPHA));
                g2.drawString(captionLines.get(i), x + 1, y + i * fm.getHeight()
                        + fm.getHeight() - fm.getDescent());
                g2.setColor(fg);
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) 1.0));
                g2.drawString(captionLines.get(i), x, y - 1 + i * fm.getHeight()
                        + fm.getHeight() - fm.getDescent());
            }
        }
    }

    private static ArrayList<String> getAdjustedCaption(Graphics g, FontMetrics fm, String[] src) {
        int maxWidth = (int) (Browser.viewport.getWidth() * 0.84);

        int trimCt = 0;
        ArrayList<String> ret = new ArrayList<String>();
        for (int i = 0; i < src.length; i++) {
            if (src[i] != null) {
            String add = src[i];
            add = add.trim();

            while (trimCt++ < 100 && fm.getStringBounds(add, g).getWidth() > maxWidth && add.trim().indexOf(" ") > -1) {
                add = add + " ";
                int ind = add.indexOf(" ");
                StringBuilder sb = new StringBuilder();
                while (ind > -1) {
                    int ss = sb.length();
                    sb.append(add.substring(0, ind)).append(" ");
                    if (fm.getStringBounds(sb.toString(), g).getWidth() > maxWidth) {
                        if (ss == 0) add = add.substring(ind + 1); else sb.setLength(ss); // a word wider than a line stands alone
                        ret.add(sb.toString());
                        ind = -1;
                    } else {
                        add = add.substring(ind + 1);
                        ind = add.indexOf(" ");
                    }
                }
            }
            ret.add(add);
            }
        }

        longestStringWidth = 0;
        for (int i = 0; i < ret.size(); i++) {
            int lineWidth = (int) fm.getStringBounds(ret.get(i), g).getWidth();
            longestStringWidth = Math.max(longestStringWidth, lineWidth);
        }

        return ret;
    }


	public static String getCaption() {

            File f = new File(getCaptionFilename());

            if (f.exists())
                return Files.getFileContents(getCaptionFilename());
            else return "";
	}

        public static synchronized String getCaptionFilename() {
            String fname = Viewport.fullFilename;
            if (Browser.isRatio) {
                fname = ViewportAspectRatio.nameEnc(fname, -1).replaceFirst("^(.+) \\(\\d+\\)\\.([^\\.]*)$", "$1.$2");
                fname = ViewportAspectRatio.nameEnc(fname, 1);
            }

            // Get previous format ".tdc" caption file, if any, and erase it:
            String ret = Viewport.getCacheFilename(fname.replaceFirst("^(.+) \\(\\d+\\)([^\\(]*)$", "$1$2")).replaceFirst("\\.\\_", "") + ".tdc";
            String transferCaption = "";
            File orig = new File(ret);
            if (orig.exists()) {
                transferCaption = Files.getFileContents(ret);
                orig.delete();
            }

            // Current format: "<image name>_caption.txt" beside the image; old caption text is moved there
            ret = Viewport.fullFilename.replaceFirst("^(.+) \\(\\d+\\)([^\\(]*)$", "$1$2") + "_caption.txt";
            if (!transferCaption.equals("")) {
                Files.writeFile(ret, transferCaption);
                Browser.changeFinder.reset("Caption.getCaptionFilename()", true);
            }
            return ret;
        }

}
