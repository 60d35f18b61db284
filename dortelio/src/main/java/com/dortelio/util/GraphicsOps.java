/*
 * Painting helpers for AWT and Swing. They draw images with an offset translucent copy as a shadow
 * or drawn faded, turn any Icon into an Image, and paint a translucent rounded panel over a black
 * shadow. They also paint gradients as one-pixel lines coloured by getRatioCol, and sort colours
 * into dark and light. The image and panel methods cast Graphics to Graphics2D and end with an
 * opaque SRC_OVER composite, not whatever composite was set before; the gradient methods never
 * touch the composite.
 */
package com.dortelio.util;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class GraphicsOps {
	/**
	 * Public and mutable: it sets the opacity used by the short drawImageWithDropShadow overload
	 * and by every JShadowLabel shadow, so a change here affects all later painting.
	 */
	public static float SHADOW_ALPHA = 0.25f;

	public static void drawImageWithDropShadow(Graphics g, Image img, int x, int y, ImageObserver observer) {
		drawImageWithDropShadow(g, img, x, y, 1, SHADOW_ALPHA, observer);
	}
	/**
	 * The shadow is the same image drawn first, shifted depth pixels right and down at the given
	 * alpha; the opaque copy drawn second covers it except for the shifted fringe.
	 */
	public static void drawImageWithDropShadow(Graphics g, Image img, int x, int y, int depth, float alpha, ImageObserver observer) {
		Graphics2D g2 = (Graphics2D) g;
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
		g2.drawImage(img, x + depth, y + depth, observer);
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
		g2.drawImage(img, x, y, observer);
	}
	public static void drawImageFaded(Graphics g, Image img, int x, int y, float alpha, ImageObserver observer) {
		Graphics2D g2 = (Graphics2D) g;
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
		g2.drawImage(img, x, y, observer);
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
	}
	/**
	 * An ImageIcon hands back its own image. Any other icon is painted at 0,0 onto a translucent
	 * image of the icon's size, made compatible with the default screen.
	 */
	public static Image iconToImage(Icon icon) {
		if (icon instanceof ImageIcon) {
			return ((ImageIcon) icon).getImage();
		} else {
			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			GraphicsDevice gd = ge.getDefaultScreenDevice();
			GraphicsConfiguration gc = gd.getDefaultConfiguration();
			BufferedImage ret = gc.createCompatibleImage(icon.getIconWidth(), icon.getIconHeight(), Transparency.TRANSLUCENT);
			Graphics2D g = ret.createGraphics();
			icon.paintIcon(null, g, 0, 0);
			g.dispose();
			return ret;
		}
	}
	/**
	 * Paint order is shadow fill, shadow outline, background fill, background outline. Each
	 * outline uses double its fill's alpha, capped at 1: an alpha of 0.3 gives 0.6, and 0.7 gives
	 * 1.0.
	 */
	public static void paintTransparentRoundedBackground(Graphics g, Color col, float alpha, float shadowAlpha, int shadowDepth, int x, int y, int width, int height, int arcWidth, int arcHeight) {
		Graphics2D g2 = (Graphics2D) g;
		g2.setColor(Color.BLACK);
		// shadow behind
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, shadowAlpha));
		g2.fillRoundRect(x + shadowDepth, y + shadowDepth, width, height, arcWidth, arcHeight);
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.min(1f, shadowAlpha * 2)));
		g2.drawRoundRect(x + shadowDepth, y + shadowDepth, width, height, arcWidth, arcHeight);
		// real background
		g2.setColor(col);
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
		g2.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.min(alpha * 2, 1f)));
		g2.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
	}
	/**
	 * Column level is start minus degrade times the distance from the left edge, or from the right
	 * edge with leftLight. Example: width 4, start 1, degrade 0.25, leftLight false gives 1, 0.75,
	 * 0.5, 0.25. The level becomes the alpha in getRatioCol, and perc scales the RGB.
	 */
	public static void paintHorizontalGradient(Graphics g, Color col, int x, int y, int width, int height, float start, float perc, float degrade, boolean leftLight) {
		for(int i=x; i<x+width; i++) {
			int comp = i-x;
			if(leftLight) {
				comp = width-(i-x);
			}
			float level = start - (degrade * comp);
			g.setColor(GraphicsOps.getRatioCol(col, perc, level));
			// drawLine includes both end points, so each column covers height+1 pixels.
			g.drawLine(i, y, i, y+height);
		}
	}
	/**
	 * Same scheme by rows; topLight measures from the bottom, so the top row gets comp = height.
	 */
	public static void paintVerticalGradient(Graphics g, Color col, int x, int y, int width, int height, float start, float perc, float degrade, boolean topLight) {
		for(int i=y; i<y+height; i++) {
			int comp = i-y;
			if(topLight) {
				comp = height-(i-y);
			}
			float level = start - (degrade * comp);
			g.setColor(GraphicsOps.getRatioCol(col, perc, level));
			g.drawLine(x, i, x+width, i);
		}
	}

	/**
	 * Alpha is clamped to 0..1 first, then each channel is scaled by perc and clamped. Example:
	 * (200,100,50), perc 1.5, alpha 0.5 gives (255,150,75,127). A null colour gives opaque black,
	 * ignoring both arguments.
	 */
	public static Color getRatioCol(Color c, float perc, float alpha) {
		if(alpha<0f) alpha=0f;
		else if(alpha>1f) alpha=1f;
		if(c==null) return Color.BLACK;
		return new Color(
				GraphicsOps.colNum((double) c.getRed()*perc),
				GraphicsOps.colNum((double) c.getGreen()*perc),
				GraphicsOps.colNum((double) c.getBlue()*perc),
				(int) (255f * alpha)
				);
	}
	/**
	 * Clamps, then truncates: 12.9 gives 12, -3 gives 0, 300 gives 255.
	 */
	public static int colNum(double d) {
		if(d<0) return 0;
		else if(d>255) return 255;
		return (int)d;
	}
	/**
	 * Dark only if no channel exceeds 174: (180,0,0) counts as light, (174,174,174) as dark.
	 */
	public static boolean isDarkCol(Color c) {
		int r = c.getRed();
		int g = c.getGreen();
		int b = c.getBlue();
		int thresh = 174;
		if(r>thresh) return false;
		if(g>thresh) return false;
		if(b>thresh) return false;
		return true;
	}
	public static boolean isLightCol(Color c) {
		return !isDarkCol(c);
	}
}
