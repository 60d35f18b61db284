package com.dortelio.cascades;

import com.dortelio.cascades.gui.DoublePoint;
import com.dortelio.util.Lang;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

/**
 * Draws a tree row: the node's thumbnail (IconAndTipCarrier), its name below it when
 * "Show file names" / "Show folder names" is on, its tooltip when "Show tooltips" is on.
 * While painting a folder it records where, for the +/- icons Tree.paintComponent draws.
 */
public class IconAndTipRenderer extends JLabel implements TreeCellRenderer {
	/**
	 * Shared by every renderer instance; set once in the static block after Lang internationalizes
	 * the base font.
	 */
	public static Font labelFont;
	static final int VERTICAL_PADDING = 4;

	static {
		labelFont = Lang.getInternationalizedFont(new Font("Arial", Font.PLAIN, 12));
	}

	Icon openIcon, closedIcon, leafIcon;
	DefaultMutableTreeNode node;
	boolean leaf, selected;

	// Colours come from the options, as Browser.getForegroundColor() does.
	public IconAndTipRenderer(Icon openIcon, Icon closedIcon, Icon leafIcon, Browser browser) {
		this.openIcon = openIcon;
		this.closedIcon = closedIcon;
		this.leafIcon = leafIcon;
		setFont(labelFont);
		setOpaque(false);
		// Half the padding above and half below, so the whole of VERTICAL_PADDING is added to the
		// row height.
		setBorder(BorderFactory.createEmptyBorder(VERTICAL_PADDING / 2, 0, VERTICAL_PADDING / 2, 0));
		setHorizontalAlignment(LEFT);
		// Text is centered under the icon, so a shown name sits beneath the thumbnail.
		setHorizontalTextPosition(CENTER);
		setVerticalTextPosition(BOTTOM);
	}

	// the part of the row height that is the renderer's own
	public static int getVerticalPadding() {
		return VERTICAL_PADDING;
	}

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
			boolean expanded, boolean leaf, int row, boolean hasFocus) {
		// Node, leaf and selected are kept for paintComponent, which paints this same row next.
		// Value must be a DefaultMutableTreeNode or the cast throws.
		this.node = (DefaultMutableTreeNode) value;
		this.leaf = leaf;
		this.selected = selected;
		Object o = node.getUserObject();
		String tip = null;
		if (o instanceof IconAndTipCarrier) {
			setIcon(((IconAndTipCarrier) o).getIcon(leaf));
			if (Opts.getBooleanOption("Show tooltips", true))
				tip = ((IconAndTipCarrier) o).getToolTipText();
		} else if (leaf)
			setIcon(leafIcon);
		else if (expanded)
			setIcon(openIcon);
		else
			setIcon(closedIcon);
		// Set to null when tooltips are off or the user object is no IconAndTipCarrier, so this
		// shared label never keeps the tip of an earlier row.
		setToolTipText(tip);
		if (leaf ? Opts.getBooleanOption("Show file names", false) : Opts.getBooleanOption("Show folder names", false))
			setText(IconData.fixPath(String.valueOf(o), "/"));
		else
			setText(null);
		// Selected rows take the background colour because paintComponent fills them with the
		// foreground colour.
		setForeground(selected ? Opts.getColorOption("Background color", Color.WHITE)
				: Opts.getColorOption("Foreground color", Color.BLACK));
		setEnabled(tree.isEnabled());
		return this;
	}

	// As wide as the thumbnail: a longer name is cut short with "...".
	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		if (getIcon() != null)
			d.width = getIcon().getIconWidth();
		return d;
	}

	// Called with the bounds of the row being painted, in tree coordinates.
	public void paintComponent(Graphics g) {
		if (!leaf) {
			// Each folder painted adds one entry: to dblExpand when its IconData has
			// grandchildren, otherwise to singleExpand.
			DoublePoint dp = new DoublePoint(new Point(getX(), getY()), node);
			Object o = node.getUserObject();
			if (o instanceof IconData && ((IconData) o).hasGrandchildren)
				Tree.dblExpand.add(dp);
			else
				Tree.singleExpand.add(dp);
			// Holds the height of the last folder row painted.
			Tree.folderHeight = getHeight();
		}
		if (selected) {
			Color fc = Opts.getColorOption("Foreground color", Color.BLACK);
			// Alpha 225 of 255. The fill comes before super.paintComponent so the icon and text
			// lie on top of it.
			g.setColor(new Color(fc.getRed(), fc.getGreen(), fc.getBlue(), Icons.SELECTION_ALPHA_INT));
			g.fillRoundRect(0, 0, getWidth(), getHeight(), 8, 8);
		}
		super.paintComponent(g);
	}
}
