/*
 * Draws the program's small button and window icons at runtime into new ARGB BufferedImages, and
 * caches icons loaded from classpath resources. Most drawn icons follow one pattern: a one-pixel
 * translate for the pressed state, then black outline strokes, then a fill. The fill uses
 * SELECTION_ALPHA, raised to fully opaque on hover, and for some icons also when the foreground is
 * near white. Colors come from Opts color options, so each call reflects the current settings. Two
 * icons are mirrors of others via drawImage: previous-in-folder flips next-in-folder left to
 * right, and next flips previous top to bottom. In Mac button mode the window buttons composite
 * resource PNGs instead, and clear the shadow icon on the matching Browser button.
 */
package com.dortelio.cascades;

import com.dortelio.util.GraphicsOps;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.util.HashMap;

import javax.swing.ImageIcon;

public class Icons {
	/**
	 * SELECTION_ALPHA is the default fill opacity of the drawn icons. SELECTION_ALPHA_INT is the
	 * 0–255 alpha that getAppIcon applies to its foreground fill, close to the float on that scale
	 * (0.88 × 255 ≈ 224).
	 */
	public final static float SELECTION_ALPHA = 0.88f;
	public final static int SELECTION_ALPHA_INT = 225;

	/**
	 * paleGray is the unselected fill. midGray replaces it when the foreground is near white, so
	 * selected and unselected parts stay apart.
	 */
	final static Color paleGray = new Color(234, 234, 234);
	final static Color midGray = new Color(174, 174, 174);
	/**
	 * Width and height in pixels of the square button icons.
	 */
	final static int CENTER_BTN_WIDTH = 16;

	/**
	 * Keyed by resource path. Entries are never removed, so each distinct path stays loaded once
	 * requested.
	 */
	static HashMap<String, ImageIcon> iconsMap = new HashMap<String, ImageIcon>();

	/**
	 * Returns the cached icon when present. Otherwise it resolves the path relative to this
	 * class's package through getResource, wraps the Toolkit image in an ImageIcon and stores it,
	 * so later calls share one instance.
	 */
	public static ImageIcon getIcon(String resourceFile) {
		if (iconsMap.get(resourceFile) != null) {
			return iconsMap.get(resourceFile);
		}

		ImageIcon ret = new ImageIcon(Toolkit.getDefaultToolkit()
				.getImage(new Icons().getClass().getResource(resourceFile)));
		iconsMap.put(resourceFile, ret);
		return ret;
	}

	/**
	 * The convenience overloads fill in defaults of isOpt false, down false and select true.
	 */
	public static Image getAppIcon(int size) {
		return getAppIcon(size, false);
	}

	public static Image getAppIcon(int size, boolean isOpt) {
		return getAppIcon(size, isOpt, false);
	}

	public static Image getAppIcon(int size, boolean isOpt, boolean down) {
		return getAppIcon(size, isOpt, down, true);
	}

	/**
	 * Draws two equal rectangles, the second offset down and to the right. Their overlap is filled
	 * with the foreground color when select is set. For size 32: w = (int)(32/1.42) = 22 and h =
	 * (int)(32/1.66) = 19. That gives r1 = (1,2,22,19) and r2 = (8,9,22,19), so the overlap is
	 * (8,9,15,12).
	 */
	public static Image getAppIcon(int size, boolean isOpt, boolean down, boolean select) {
		int w = size;
		// At size 16 the second rectangle's shadow outline, drawn at x+1 through x+1+w, reaches
		// column 16. The 20-pixel-wide canvas keeps it inside the image, while the height stays
		// 16.
		if (size == 16) {
			w = 20;
		}
		int h = size;
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics g = bi.createGraphics();
		if (down) {
			g.translate(1, 1);
		}

		// Sizes of 32 and up also get an inner sunken bevel in drawAppRect.
		boolean dbl = true;
		if (size < 32) {
			dbl = false;
		}

		// w and h are reused here as the rectangle size; the canvas size is no longer needed.
		w = (int) (size / 1.42);
		h = (int) (size / 1.66);
		Rectangle r1 = new Rectangle((int) (size * 0.042), (int) (size * 0.074), w, h);
		Rectangle r2 = new Rectangle((int) (size * 0.274), (int) (size * 0.300), w, h);
		// get intersection of the two rectangles to fill with the foreground color
		Rectangle r = r1.intersection(r2);

		// The overlap is painted first, so both translucent rectangle fills and their borders lie
		// over it.
		if (select) {
			Color fgc = Opts.getColorOption("Foreground color", Color.YELLOW);
			g.setColor(new Color(fgc.getRed(), fgc.getGreen(), fgc.getBlue(), SELECTION_ALPHA_INT));
			g.fillRect(r.x, r.y, r.width, r.height);
		}

		// The unfocused-border rectangle is drawn before the border-color one, so r2 ends up on
		// top where they overlap.
		drawAppRect(g, Opts.getColorOption("Border unfocused color", Color.YELLOW), r1.x, r1.y, r1.width, r1.height, dbl, isOpt);
		drawAppRect(g, Opts.getColorOption("Border color", Color.YELLOW), r2.x, r2.y, r2.width, r2.height, dbl, isOpt);

		g.dispose();
		return bi;
	}

	/**
	 * Fills the rectangle with the color at alpha 174 when isOpt is set, or 50 otherwise. It then
	 * draws a black outline shifted one pixel down-right as a shadow, and a raised 3D border in
	 * the full color. When dbl is set, it adds a lowered 3D border inset one pixel inside it.
	 */
	private static void drawAppRect(Graphics g, Color c, int x, int y, int w, int h, boolean dbl, boolean isOpt) {
		if (isOpt) {
			g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 174));
		}
		else {
			g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 50));
		}
		g.fillRect(x, y, w, h);
		g.setColor(Color.BLACK);
		g.drawRect(x + 1, y + 1, w, h);
		g.setColor(c);
		g.draw3DRect(x, y, w, h, true);

		if (dbl) {
			g.draw3DRect(x + 1, y + 1, w - 2, h - 2, false);
		}
	}

	private static Color getSelectedCol() {
		return Opts.getColorOption("Foreground color");
	}

	private static Color getUnselectedCol() {
		if (foregroundIsWhite()) {
			return midGray;
		}
		return paleGray;
	}

	/**
	 * The channel sum is divided as an int before it becomes a float. For example, (255,255,230)
	 * gives 740/3 = 246, which is white. (240,230,220) gives exactly 230, which is not over the
	 * threshold.
	 */
	private static boolean foregroundIsWhite() {
		Color sc = getSelectedCol();
		float avg = (sc.getRed() + sc.getGreen() + sc.getBlue()) / 3;
		if (avg > 230) {
			return true;
		}
		return false;
	}

	/**
	 * Black outline strokes are laid down first. The colored strokes and fill drawn afterwards
	 * cover the interior pixels, and the whole figure is shifted one column left.
	 */
	public static Image getNextInFolderIcon(boolean selected, boolean hover, boolean down) {
		BufferedImage bi = new BufferedImage(CENTER_BTN_WIDTH, CENTER_BTN_WIDTH, BufferedImage.TYPE_INT_ARGB);
		Graphics g = bi.createGraphics();
		if (down) {
			g.translate(1, 1);
		}

		g.translate(-1, 0);
		g.setColor(Color.BLACK);

		g.drawLine(6, 1, 7, 1);
		g.drawLine(6, 13, 7, 13);

		g.drawLine(5, 2, 7, 4);
		g.drawLine(5, 12, 7, 10);

		g.drawLine(8, 2, 13, 7);
		g.drawLine(8, 12, 12, 8);
		g.drawLine(8, 5, 8, 5);
		g.drawLine(8, 9, 8, 9);
		g.drawLine(9, 6, 9, 8);

		float alpha = SELECTION_ALPHA;
		// Hovering, or a near-white foreground, makes the fill fully opaque. Otherwise it uses
		// SELECTION_ALPHA.
		if (hover || foregroundIsWhite()) {
			alpha = 1.0f;
		}
		// Selected icons take the foreground color option. Unselected ones take the gray chosen by
		// getUnselectedCol, with the same alpha.
		if (selected) {
			g.setColor(GraphicsOps.getRatioCol(Opts.getColorOption("Foreground color"), 1f, alpha));
		}
		else {
			g.setColor(GraphicsOps.getRatioCol(getUnselectedCol(), 1.0f, alpha));
		}
		g.fillRect(10, 6, 2, 3);

		g.drawLine(6, 2, 9, 5);
		g.drawLine(7, 2, 10, 5);

		g.drawLine(12, 7, 12, 7);
		g.drawLine(9, 9, 10, 9);
		g.drawLine(8, 10, 9, 10);

		g.drawLine(7, 11, 8, 11);
		g.drawLine(6, 12, 7, 12);

		g.translate(1, 0);
		g.dispose();
		return bi;
	}

	/**
	 * Renders next-in-folder unpressed, then copies it with the source x corners swapped (w to 0),
	 * which mirrors it left to right. The pressed offset comes only from this method's own
	 * translate, so it is not applied twice.
	 */
	public static Image getPreviousInFolderIcon(boolean selected, boolean hover, boolean down) {
		int w = CENTER_BTN_WIDTH;
		int h = CENTER_BTN_WIDTH;
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics g = bi.createGraphics();
		if (down) {
			g.translate(1, 1);
		}

		Image next = getNextInFolderIcon(selected, hover, false);
		g.drawImage(next, 0, 0, w, h, w, 0, 0, h, null);

		g.dispose();
		return bi;
	}

	public static Image getPreviousIcon(boolean selected, boolean hover, boolean down) {
		BufferedImage bi = new BufferedImage(CENTER_BTN_WIDTH, CENTER_BTN_WIDTH, BufferedImage.TYPE_INT_ARGB);
		Graphics g = bi.createGraphics();
		if (down) {
			g.translate(1, 1);
		}

		g.setColor(Color.BLACK);
		g.drawLine(2, 9, 2, 10);
		g.drawLine(14, 9, 14, 10);

		g.drawLine(7, 7, 9, 7);

		g.drawLine(3, 8, 8, 3);
		g.drawLine(9, 4, 13, 8);
		g.drawLine(10, 8, 13, 11);

		g.drawLine(3, 11, 6, 8);

		float alpha = SELECTION_ALPHA;
		if (hover || foregroundIsWhite()) {
			alpha = 1.0f;
		}
		if (selected) {
			g.setColor(GraphicsOps.getRatioCol(Opts.getColorOption("Foreground color"), 1f, alpha));
		}
		else {
			g.setColor(GraphicsOps.getRatioCol(getUnselectedCol(), 1.0f, alpha));
		}
		g.fillRect(7, 5, 3, 2);

		g.drawLine(8, 4, 8, 4);

		g.drawLine(6, 6, 6, 7);
		g.drawLine(5, 7, 5, 8);
		g.drawLine(4, 8, 4, 9);
		g.drawLine(3, 9, 3, 10);
		g.drawLine(13, 9, 13, 10);

		g.drawLine(12, 8, 12, 9);
		g.drawLine(11, 7, 11, 8);
		g.drawLine(10, 6, 10, 7);

		g.dispose();
		return bi;
	}

	/**
	 * Same scheme as getPreviousInFolderIcon, but the source y corners are swapped (h to 0), so
	 * the previous icon is flipped top to bottom.
	 */
	public static Image getNextIcon(boolean selected, boolean hover, boolean down) {
		int w = CENTER_BTN_WIDTH;
		int h = CENTER_BTN_WIDTH;
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics g = bi.createGraphics();
		if (down) {
			g.translate(1, 1);
		}

		Image next = getPreviousIcon(selected, hover, false);
		g.drawImage(next, 0, 0, w, h, 0, h, w, 0, null);

		g.dispose();
		return bi;
	}

	/**
	 * Unlike the other arrow icons, the colored strokes are drawn before the black ones. Black
	 * therefore wins wherever the two overlap.
	 */
	public static Image getRandomIcon(boolean selected, boolean hover, boolean down) {
		BufferedImage bi = new BufferedImage(CENTER_BTN_WIDTH, CENTER_BTN_WIDTH, BufferedImage.TYPE_INT_ARGB);
		Graphics g = bi.createGraphics();

		float alpha = SELECTION_ALPHA;
		if (hover || foregroundIsWhite()) {
			alpha = 1.0f;
		}

		if (down) {
			g.translate(1, 1);
		}

		g.translate(-1, 0);

		if (selected) {
			g.setColor(GraphicsOps.getRatioCol(Opts.getColorOption("Foreground color"), 1f, alpha));
		}
		else {
			g.setColor(GraphicsOps.getRatioCol(getUnselectedCol(), 1.0f, alpha));
		}

		g.drawLine(9, 2, 9, 4);
		g.drawLine(9, 10, 9, 12);
		g.drawLine(4, 3, 7, 6);
		g.drawLine(11, 6, 14, 3);
		g.drawLine(11, 8, 14, 11);
		g.drawLine(4, 11, 7, 8);
		g.fillRect(8, 5, 3, 5);

		g.setColor(Color.BLACK);
		g.drawLine(8, 1, 10, 1);
		g.drawLine(8, 13, 10, 13);
		g.drawLine(8, 2, 8, 4);
		g.drawLine(10, 2, 10, 4);
		g.drawLine(8, 10, 8, 12);
		g.drawLine(10, 10, 10, 12);

		g.drawLine(4, 2, 7, 5);
		g.drawLine(3, 3, 7, 7);
		g.drawLine(11, 5, 14, 2);
		g.drawLine(11, 7, 15, 3);

		g.drawLine(3, 11, 6, 8);
		g.drawLine(4, 12, 7, 9);
		g.drawLine(11, 9, 14, 12);
		g.drawLine(12, 8, 15, 11);

		g.translate(1, 0);
		g.dispose();
		return bi;
	}

	/**
	 * The play fill always uses the unselected gray, since there is no selected flag here.
	 */
	public static Image getPlayIcon(boolean hover, boolean down) {
		BufferedImage bi = new BufferedImage(CENTER_BTN_WIDTH, CENTER_BTN_WIDTH, BufferedImage.TYPE_INT_ARGB);
		Graphics g = bi.createGraphics();

		float alpha = SELECTION_ALPHA;
		if (hover || foregroundIsWhite()) {
			alpha = 1.0f;
		}

		if (down) {
			g.translate(1, 1);
		}

		g.translate(-1, 0);
		g.setColor(Color.BLACK);
		g.drawLine(4, 1, 4, 14);
		g.drawLine(5, 1, 15, 7);
		g.drawLine(5, 14, 15, 8);

		g.setColor(GraphicsOps.getRatioCol(getUnselectedCol(), 1f, alpha));

		g.fillRect(5, 5, 6, 6);
		g.fillRect(6, 3, 2, 2);
		g.fillRect(6, 11, 2, 2);
		g.fillRect(11, 6, 2, 4);
		g.fillRect(13, 7, 2, 2);

		g.drawLine(5, 2, 5, 4);
		g.drawLine(5, 11, 5, 13);
		g.drawLine(8, 4, 9, 4);
		g.drawLine(8, 11, 9, 11);

		g.translate(1, 0);
		g.dispose();
		return bi;
	}

	/**
	 * The two bars are outlined in black and always filled with the foreground color.
	 */
	public static Image getPauseIcon(boolean hover, boolean down) {
		BufferedImage bi = new BufferedImage(CENTER_BTN_WIDTH, CENTER_BTN_WIDTH, BufferedImage.TYPE_INT_ARGB);
		Graphics g = bi.createGraphics();

		float alpha = SELECTION_ALPHA;
		if (hover || foregroundIsWhite()) {
			alpha = 1.0f;
		}

		if (down) {
			g.translate(1, 1);
		}

		g.translate(-1, 0);
		g.setColor(Color.BLACK);

		g.drawRect(5, 2, 3, 11);
		g.drawRect(10, 2, 3, 11);
		g.setColor(GraphicsOps.getRatioCol(Opts.getColorOption("Foreground color"), 1f, alpha));
		g.fillRect(6, 3, 2, 10);
		g.fillRect(11, 3, 2, 10);

		g.translate(1, 0);
		g.dispose();
		return bi;
	}

	/**
	 * Uses a 19×16 canvas. Only hover changes the alpha here; the foreground color is not checked.
	 */
	public static Image getSizeToWindowIcon(boolean hover, boolean down) {
		BufferedImage bi = new BufferedImage(19, 16, BufferedImage.TYPE_INT_ARGB);
		Graphics g = bi.createGraphics();

		float alpha = SELECTION_ALPHA;
		if (hover) {
			alpha = 1.0f;
		}

		if (down) {
			g.translate(1, 1);
		}

		g.setColor(GraphicsOps.getRatioCol(Opts.getColorOption("Border color"), 1f, alpha));

		// draw center rectangles
		g.drawRect(5, 4, 8, 6);
		g.drawRect(6, 5, 6, 4);

		// draw center rectangles shadow
		g.setColor(GraphicsOps.getRatioCol(Color.BLACK, 1f, 0.74f));
		g.drawRect(5, 4, 8, 6);

		g.setColor(GraphicsOps.getRatioCol(Opts.getColorOption("Border color"), 1f, alpha));

		// drawing shadows
		// left side
		g.drawLine(2, 4, 5, 1);
		g.drawLine(2, 3, 4, 1);
		g.drawLine(2, 2, 3, 1);
		g.drawLine(2, 1, 2, 1);

		// right
		g.drawLine(13, 1, 16, 4);
		g.drawLine(14, 1, 16, 3);
		g.drawLine(15, 1, 16, 2);
		g.drawLine(16, 1, 16, 1);

		// left small under
		g.drawLine(2, 10, 5, 13);
		g.drawLine(2, 11, 4, 13);
		g.drawLine(2, 12, 3, 13);
		g.drawLine(2, 13, 2, 13);

		// right small under
		g.drawLine(13, 13, 16, 10);
		g.drawLine(14, 13, 16, 11);
		g.drawLine(15, 13, 16, 12);
		g.drawLine(16, 13, 16, 13);

		g.setColor(Color.BLACK);

		// edge lines
		g.drawLine(1, 0, 5, 0);
		g.drawLine(13, 0, 17, 0);
		g.drawLine(1, 14, 5, 14);
		g.drawLine(13, 14, 17, 14);

		g.drawLine(1, 1, 1, 4);
		g.drawLine(1, 10, 1, 13);
		g.drawLine(17, 1, 17, 4);
		g.drawLine(17, 10, 17, 13);

		// edge shadow lines
		g.drawLine(2, 5, 6, 1);
		g.drawLine(12, 1, 16, 5);
		g.drawLine(2, 9, 6, 13);
		g.drawLine(12, 13, 16, 9);

		g.dispose();
		return bi;
	}

	/**
	 * The "Border actual size color" is passed through getRatioCol with factor 1.24 and the hover
	 * alpha only when it counts as dark. Otherwise it is used unchanged, so hover then has no
	 * effect.
	 */
	public static Image getSizeToFullIcon(boolean hover, boolean down) {
		BufferedImage bi = new BufferedImage(19, 16, BufferedImage.TYPE_INT_ARGB);
		Graphics g = bi.createGraphics();

		float alpha = SELECTION_ALPHA;
		if (hover) {
			alpha = 1.0f;
		}

		if (down) {
			g.translate(1, 1);
		}

		Color c = Opts.getColorOption("Border actual size color");
		if (GraphicsOps.isDarkCol(c)) {
			c = GraphicsOps.getRatioCol(c, 1.24f, alpha);
		}
		g.setColor(c);

		// draw center rectangles
		g.drawRect(5, 4, 8, 6);
		g.drawRect(6, 5, 6, 4);

		// drawing shadow
		g.setColor(GraphicsOps.getRatioCol(Color.BLACK, 1f, 0.5f));
		g.drawRect(5, 4, 8, 6);

		g.setColor(Color.BLACK);

		// edge lines
		g.drawLine(6, 0, 12, 0);
		g.drawLine(6, 14, 12, 14);
		g.drawLine(1, 4, 1, 10);
		g.drawLine(17, 4, 17, 10);

		// edge shadow
		g.drawLine(6, 1, 9, 4);
		g.drawLine(10, 3, 12, 1);
		g.drawLine(2, 4, 5, 7);
		g.drawLine(2, 10, 4, 8);
		g.drawLine(13, 7, 16, 4);
		g.drawLine(14, 8, 16, 10);
		g.drawLine(6, 13, 9, 10);
		g.drawLine(10, 11, 12, 13);

		g.setColor(c);

		g.drawLine(7, 1, 11, 1);
		g.drawLine(8, 2, 10, 2);
		g.drawLine(9, 3, 9, 3);

		g.drawLine(2, 5, 2, 9);
		g.drawLine(3, 6, 3, 8);
		g.drawLine(4, 7, 4, 7);

		g.drawLine(16, 5, 16, 9);
		g.drawLine(15, 6, 15, 8);
		g.drawLine(14, 7, 14, 7);

		g.drawLine(7, 13, 11, 13);
		g.drawLine(8, 12, 10, 12);
		g.drawLine(9, 11, 9, 11);

		g.dispose();
		return bi;
	}

	/**
	 * Mac mode is on only when the option string equals this exact value.
	 */
	public static boolean isMacButtons() {
		if (Opts.getStringOption("Layout OS buttons").equals("with MAC buttons")) {
			return true;
		}
		return false;
	}

	/**
	 * In Mac mode, hover and down are ignored. The yellow PNG is drawn one pixel up, its ring at
	 * 0.74 opacity, and the minimize button's shadow icon is cleared as a side effect. In the
	 * other mode, pressed translates (1,0) instead of (0,-1), a net shift of one pixel right and
	 * down.
	 */
	public static Image getMinimizeIcon(boolean hover, boolean down) {
		BufferedImage bi = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();

		if (isMacButtons()) {
			Browser.minimizeButton.setShadowIcon(null);

			// Browser.viewport serves as the ImageObserver for the resource images.
			g.drawImage(getIcon("res/MacYellow.png").getImage(), 0, -1, Browser.viewport);

			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.74f));
			g.drawImage(getIcon("res/MacYellowRing.png").getImage(), 0, -1, Browser.viewport);
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
		}
		else {
			float alpha = SELECTION_ALPHA;
			if (hover) {
				alpha = 1.0f;
			}

			if (down) {
				g.translate(1, 0);
			}
			else {
				g.translate(0, -1);
			}

			g.setColor(Color.BLACK);
			g.drawRect(2, 9, 11, 4);
			g.setColor(GraphicsOps.getRatioCol(paleGray, 1f, alpha));
			g.fillRect(3, 10, 10, 3);
		}

		g.dispose();
		return bi;
	}

	public static Image getMaximizeIcon(boolean hover, boolean down) {
		BufferedImage bi = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();

		if (isMacButtons()) {
			// The shadow reset is skipped while toggleMaximizedButton is null.
			if (Browser.toggleMaximizedButton != null) {
				Browser.toggleMaximizedButton.setShadowIcon(null);
			}

			g.drawImage(getIcon("res/MacGreen.png").getImage(), 0, -1, Browser.viewport);

			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.42f));
			g.drawImage(getIcon("res/MacGreenRing.png").getImage(), 0, -1, Browser.viewport);
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
		}
		else {
			float alpha = SELECTION_ALPHA;
			if (hover) {
				alpha = 1.0f;
			}

			if (down) {
				g.translate(1, 0);
			}
			else {
				g.translate(0, -1);
			}

			g.setColor(Color.BLACK);
			g.drawRect(2, 4, 11, 10);
			g.drawRect(5, 7, 5, 4);

			g.setColor(GraphicsOps.getRatioCol(paleGray, 1f, alpha));
			g.drawRect(3, 5, 9, 8);
			g.drawRect(4, 6, 7, 6);
		}
		g.dispose();
		return bi;
	}

	/**
	 * Always draws the Mac red button, whatever the layout option, and clears the close button's
	 * shadow icon. The hover and down flags are not used.
	 */
	public static Image getMacCloseIcon(boolean hover, boolean down) {
		BufferedImage bi = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		Browser.closeBrowserButton.setShadowIcon(null);

		g.drawImage(getIcon("res/MacRed.png").getImage(), 0, -1, Browser.viewport);

		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.42f));
		g.drawImage(getIcon("res/MacRedRing.png").getImage(), 0, -1, Browser.viewport);
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));

		g.dispose();
		return bi;
	}

	/**
	 * In Mac mode the restore and maximize icons are the same image. Otherwise pressed translates
	 * (1,2) versus (0,1), again a one-pixel shift right and down.
	 */
	public static Image getRestoreIcon(boolean hover, boolean down) {
		if (isMacButtons()) {
			return getMaximizeIcon(hover, down);
		}

		BufferedImage bi = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		Graphics g = bi.createGraphics();

		float alpha = SELECTION_ALPHA;
		if (hover) {
			alpha = 1.0f;
		}

		if (down) {
			g.translate(1, 2);
		}
		else {
			g.translate(0, 1);
		}

		g.setColor(Color.BLACK);

		// back
		g.drawRect(2, 3, 9, 9);
		g.drawRect(5, 6, 3, 3);
		g.drawLine(4, 1, 4, 2);
		g.drawLine(5, 1, 13, 1);

		// right side and shadow
		g.drawLine(13, 2, 13, 9);
		g.drawLine(12, 10, 13, 10);

		g.setColor(GraphicsOps.getRatioCol(paleGray, 1f, alpha));

		// right shadow
		g.drawLine(5, 2, 12, 2);
		g.drawLine(12, 3, 12, 9);

		g.drawRect(3, 4, 7, 7);
		g.drawRect(4, 5, 5, 5);

		g.dispose();
		return bi;
	}

	public static Image getMinusIcon() {
		return getMinusIcon(false);
	}

	/**
	 * With mult, the first minus is drawn two pixels down. Translating by (-2,-2) then places the
	 * second at a net (-2,0) from the origin, on top of the first. For example, the first outline
	 * sits at (2,8) and the second at (0,6).
	 */
	public static Image getMinusIcon(boolean mult) {
		BufferedImage bi = new BufferedImage(CENTER_BTN_WIDTH, CENTER_BTN_WIDTH, BufferedImage.TYPE_INT_ARGB);
		Graphics g = bi.createGraphics();

		if (mult) {
			g.translate(0, 2);
		}

		drawMinus(g);

		if (mult) {
			g.translate(-2, -2);
			drawMinus(g);
		}

		g.dispose();
		return bi;
	}

	private static void drawMinus(Graphics g) {
		g.setColor(Color.BLACK);

		g.drawRect(2, 6, 11, 3);
		g.setColor(paleGray);
		g.fillRect(3, 7, 10, 2);
	}

	public static Image getPlusIcon() {
		return getPlusIcon(false);
	}

	/**
	 * A single plus is shifted (-1,1). With mult, the two pluses are offset as in getMinusIcon.
	 * The front one is filled with the current border color, and shadow strokes are added at half
	 * of Graphic.SHADOW_ALPHA in the front plus's coordinates.
	 */
	public static Image getPlusIcon(boolean mult) {
		BufferedImage bi = new BufferedImage(CENTER_BTN_WIDTH, CENTER_BTN_WIDTH, BufferedImage.TYPE_INT_ARGB);
		Graphics g = bi.createGraphics();

		if (mult) {
			g.translate(0, 2);
		}
		else {
			g.translate(-1, 1);
		}

		drawPlus(g, false);

		if (mult) {
			g.translate(-2, -2);
			drawPlus(g, mult);

			// Draw shadow
			Graphics2D g2 = (Graphics2D) g;
			g2.setColor(Color.BLACK);

			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (Graphic.SHADOW_ALPHA / 2.0f)));
			g2.drawLine(11, 2, 11, 4);
			g2.drawLine(4, 9, 6, 9);
			g2.drawLine(8, 13, 11, 13);

			// now draw double shadow
			g2.drawLine(11, 9, 11, 12);
			g2.drawLine(12, 9, 15, 9);

			g2.drawLine(15, 8, 15, 6);
			g2.drawLine(11, 4, 11, 2);
			// The composite is reset so any later drawing on g is opaque again.
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
		}

		g.dispose();
		return bi;
	}

	/**
	 * Sixteen black segments outline a cross 12 pixels wide. The vertical bar and the two arms are
	 * then filled in, either pale gray or the border color at 0.8.
	 */
	private static void drawPlus(Graphics g, boolean mult) {
		g.setColor(Color.BLACK);

		g.drawLine(7, 1, 10, 1);
		g.drawLine(7, 12, 10, 12);

		g.drawLine(3, 5, 3, 8);
		g.drawLine(14, 5, 14, 8);

		g.drawLine(7, 2, 7, 5);
		g.drawLine(10, 2, 10, 5);

		g.drawLine(7, 8, 7, 11);
		g.drawLine(10, 8, 10, 11);

		g.drawLine(4, 5, 6, 5);
		g.drawLine(4, 8, 6, 8);

		g.drawLine(11, 5, 13, 5);
		g.drawLine(11, 8, 13, 8);

		if (mult) {
			g.setColor(GraphicsOps.getRatioCol(Borders.getCurrentBorderColor(), 1f, 0.8f));
		}
		else {
			g.setColor(paleGray);
		}

		g.fillRect(8, 2, 2, 10);
		g.fillRect(4, 6, 4, 2);
		g.fillRect(10, 6, 4, 2);
	}
}
