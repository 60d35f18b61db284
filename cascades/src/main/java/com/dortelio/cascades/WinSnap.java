/*
 * Draws the window-snap preview as four borderless, always-on-top windows forming a frame inset 6
 * pixels inside a target rectangle. The rectangle is kept so the caller can later apply it to the
 * main frame. Showing and hiding happen only while the "Enable window snapping" option is on. The
 * first showing derives six shades of the "Snap color" option, at ratios from 1.4 down to 0.6,
 * which all four windows paint with.
 */
package com.dortelio.cascades;

import com.dortelio.util.GraphicsOps;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JWindow;

public class WinSnap {

	int x = 0, y = 0, w = 0, h = 0;

	SnapWindowTop north = new SnapWindowTop();
	SnapWindowBottom south = new SnapWindowBottom();
	SnapWindowLeft west = new SnapWindowLeft();
	SnapWindowRight east = new SnapWindowRight();

	public static final int inset = 6;
	static final int thickness = 6;

	private boolean vis = false;

	/**
	 * The side bars span the inner height and the top and bottom bars fit between them: for (0, 0,
	 * 960, 520) west is (6, 6, 6, 508), east (948, 6, 6, 508), north (12, 6, 936, 6) and south
	 * (12, 508, 936, 6).
	 */
	public void setBounds(int x, int y, int w, int h) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
		west.setBounds(x + inset, y + inset, thickness, h - inset * 2);
		east.setBounds(x + w - inset - thickness, y + inset, thickness, h - inset * 2);
		north.setBounds(x + inset + thickness, y + inset, w - inset * 2 - thickness * 2, thickness);
		south.setBounds(x + inset + thickness, y + h - inset - thickness, w - inset * 2 - thickness * 2, thickness);
	}

	public Rectangle getBounds() {
		return new Rectangle(x, y, w, h);
	}

	/**
	 * With snapping disabled nothing changes, vis included, so isVisible keeps its last value; the
	 * colors are made before any window shows because the paint code uses them.
	 */
	public void setVisible(boolean v) {
		if (Opts.getBooleanOption("Enable window snapping", true)) {
			if (cl1 == null) initCols();
			north.setVisible(v);
			south.setVisible(v);
			east.setVisible(v);
			west.setVisible(v);
			vis = v;
		}
	}
	
	private void initCols() {
		Color c = Opts.getColorOption("Snap color");
		cl1 = GraphicsOps.getRatioCol(c, 1.4f, 1.0f);
		cl2 = GraphicsOps.getRatioCol(c, 1.25f, 1.0f);
		cl3 = GraphicsOps.getRatioCol(c, 1.1f, 1.0f);
		cd1 = GraphicsOps.getRatioCol(c, 0.9f, 1.0f);
		cd2 = GraphicsOps.getRatioCol(c, 0.75f, 1.0f);
		cd3 = GraphicsOps.getRatioCol(c, 0.6f, 1.0f);
	}

	public boolean isVisible() { return vis; }

	public static Color cl1 = null;
	static Color cl2 = null;
	static Color cl3 = null;

	static Color cd1 = null;
	static Color cd2 = null;
	static Color cd3 = null;

	static class SnapWindow extends JWindow {
		public SnapWindow() { setAlwaysOnTop(true); }
	}

	/**
	 * The vertical gradient is painted first, then short lines in each shade shape the two ends of
	 * the bar.
	 */
	static class SnapWindowRight extends SnapWindow {
		public void paint(Graphics g) {
			paintVertical(g, this);

			int w = getWidth();
			int h = getHeight();

			g.setColor(cl1);
			g.drawLine(0, 0, w - 1, 0);
			g.drawLine(0, h - 6, w - 6, h - 6);

			g.setColor(cl2);
			g.drawLine(0, 1, w - 2, 1);
			g.drawLine(0, h - 5, w - 5, h - 5);

			g.setColor(cl3);
			g.drawLine(0, 2, w - 3, 2);
			g.drawLine(0, h - 4, w - 4, h - 4);

			g.setColor(cd1);
			g.drawLine(0, 3, w - 4, 3);
			g.drawLine(0, h - 3, w - 3, h - 3);

			g.setColor(cd2);
			g.drawLine(0, 4, w - 5, 4);
			g.drawLine(0, h - 2, w - 2, h - 2);

			g.setColor(cd3);
			g.drawLine(0, 5, w - 6, 5);
			g.drawLine(0, h - 1, w - 1, h - 1);
		}
	}

	/**
	 * Like the right bar, but the end lines are mirrored toward the inner side.
	 */
	static class SnapWindowLeft extends SnapWindow {
		public void paint(Graphics g) {
			paintVertical(g, this);

			int w = getWidth();
			int h = getHeight();

			g.setColor(cl1);
			g.drawLine(0, 0, w, 0);
			g.drawLine(w - 1, h - 6, w - 1, h - 6);

			g.setColor(cl2);
			g.drawLine(1, 1, w, 1);
			g.drawLine(w - 2, h - 5, w - 1, h - 5);

			g.setColor(cl3);
			g.drawLine(2, 2, w, 2);
			g.drawLine(w - 3, h - 4, w - 1, h - 4);

			g.setColor(cd1);
			g.drawLine(3, 3, w, 3);
			g.drawLine(w - 4, h - 3, w - 1, h - 3);

			g.setColor(cd2);
			g.drawLine(4, 4, w, 4);
			g.drawLine(w - 5, h - 2, w - 1, h - 2);

			g.setColor(cd3);
			g.drawLine(5, 5, w, 5);
			g.drawLine(w - 6, h - 1, w - 1, h - 1);
		}
	}

	static class SnapWindowTop extends SnapWindow {
		public void paint(Graphics g) {
			paintHorizontal(g, this);
		}
	}

	static class SnapWindowBottom extends SnapWindow {
		public void paint(Graphics g) {
			paintHorizontal(g, this);
		}
	}

	/**
	 * Later bands overwrite earlier overlaps, so in a 6-pixel bar each row ends up one shade: row
	 * 0 cl1, row 1 cl2, row 2 cl3, row 3 cd1, row 4 cd2, row 5 cd3.
	 */
	private static void paintHorizontal(Graphics g, JWindow w) {
		g.setColor(cl1);
		g.drawLine(0, 0, w.getWidth(), 0);

		g.setColor(cl2);
		g.fillRect(0, 1, w.getWidth(), 1);

		g.setColor(cl3);
		g.fillRect(0, 2, w.getWidth(), 2);

		g.setColor(cd1);
		g.fillRect(0, 3, w.getWidth(), 3);

		g.setColor(cd2);
		g.fillRect(0, 4, w.getWidth(), 4);

		g.setColor(cd3);
		g.fillRect(0, 5, w.getWidth(), 5);
	}

	/**
	 * The same gradient as paintHorizontal, laid out column by column for the side bars.
	 */
	private static void paintVertical(Graphics g, JWindow w) {

		g.setColor(cl1);
		g.drawLine(0, 0, 0, w.getHeight());

		g.setColor(cl2);
		g.fillRect(1, 0, 1, w.getHeight());

		g.setColor(cl3);
		g.fillRect(2, 0, 2, w.getHeight());

		g.setColor(cd1);
		g.fillRect(3, 0, 3, w.getHeight());

		g.setColor(cd2);
		g.fillRect(4, 0, 4, w.getHeight());

		g.setColor(cd3);
		g.fillRect(5, 0, 5, w.getHeight());
	}

}
