package com.dortelio.plaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;

import org.junit.BeforeClass;
import org.junit.Test;

public class DortelioLookAndFeelTest {

	@BeforeClass
	public static void installLookAndFeel() throws Exception {
		// Installed once for the whole class, so every component created in these tests gets a
		// Dortelio UI, which the assertSame checks rely on.
		UIManager.setLookAndFeel(new DortelioLookAndFeel());
	}

	/**
	 * The component must be sized first, because a BufferedImage cannot have zero width or height.
	 * With ARGB, pixels the component leaves unpainted keep alpha 0.
	 */
	static BufferedImage paint(JComponent c) {
		BufferedImage bi = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		c.paint(g);
		g.dispose();
		return bi;
	}

	@Test
	public void themeGivesEveryColour() throws Exception {
		for (Field f : DortelioLookAndFeel.class.getFields()) {
			if (Modifier.isStatic(f.getModifiers()) && (f.getType() == Color.class || f.getType() == String.class))
				assertNotNull(f.getName(), f.get(null));
		}
		assertTrue(Theme.getInt("popupMenuBorderSize") > 0);
	}

	@Test
	public void menuItemIsVisibleAndPaintsItsSelection() {
		JMenuItem item = new JMenuItem("Open");
		assertSame(DortelioMenuItemUI.class, item.getUI().getClass());
		Dimension d = item.getPreferredSize();
		assertTrue(d.width > 0 && d.height > 0);
		item.setSize(d);
		item.setArmed(true);
		// An armed item should fill its background with the selection colour, so even pixel (1, 1)
		// near the corner shows it.
		assertEquals(DortelioLookAndFeel.menuSelectionBackgroundCol.getRGB(), paint(item).getRGB(1, 1));
	}

	@Test
	public void spinnerPaintsItsTextBackgroundAndDortelioArrows() {
		JSpinner spinner = new JSpinner(new SpinnerNumberModel(15, 1, 9999, 1));
		assertSame(DortelioSpinnerUI.class, spinner.getUI().getClass());
		int arrows = 0;
		for (Component c : spinner.getComponents())
			if (c instanceof JDortelioArrowButton)
				arrows++;
		assertEquals(2, arrows);
		spinner.setSize(60, 24);
		spinner.doLayout();
		// At (3, 12), half way down the 24-pixel height near the left edge, the editor's text
		// background should show.
		assertEquals(DortelioLookAndFeel.textBackgroundCol.getRGB(), paint(spinner).getRGB(3, 12));
	}

	// Like gui.Spinner, which enables itself while the mouse is over it
	static class HoverSpinner extends JSpinner implements MouseListener {
		HoverSpinner() {
			setUI(new DortelioSpinnerUI(this, null, new DortelioSpinnerUI.EditorTextColors()));
		}
		public void mouseEntered(MouseEvent e) {}
		public void mouseExited(MouseEvent e) {}
		public void mousePressed(MouseEvent e) {}
		public void mouseReleased(MouseEvent e) {}
		public void mouseClicked(MouseEvent e) {}
	}

	@Test
	public void mouseListeningSpinnerHearsItsTextFieldOnce() {
		HoverSpinner s = new HoverSpinner();
		MouseListener[] ls = ((JSpinner.DefaultEditor) s.getEditor()).getTextField().getMouseListeners();
		// Matched by identity: if the spinner were added twice, each mouse event on the text field
		// would reach it twice.
		assertEquals(1, Arrays.asList(ls).stream().filter(l -> l == s).count());
	}

	/**
	 * Only a weak reference is returned, so the test itself keeps the component from being
	 * collected nowhere.
	 */
	static WeakReference<JComponent> painted(JComponent c) {
		c.setSize(80, 24);
		paint(c);
		return new WeakReference<JComponent>(c);
	}

	/**
	 * The timeout ends the loop, which otherwise spins forever if a painted button stays strongly
	 * reachable.
	 */
	@Test(timeout = 60000)
	public void paintedButtonsCanBeCollected() throws Exception {
		for (WeakReference<JComponent> r : Arrays.asList(painted(new JButton("OK")), painted(new JToggleButton("On")))) {
			while (r.get() != null) {
				System.gc();
				Thread.sleep(50);
			}
		}
	}

	@Test
	public void checkBoxPaintsItsTextInItsOwnFont() {
		JCheckBox big = new JCheckBox("W");
		big.setFont(big.getFont().deriveFont(40f));
		big.setSize(80, 60);
		BufferedImage bi = paint(big);
		int top = bi.getHeight(), bottom = 0;
		// Columns before 20 are skipped so the box drawn at the left does not count, only the
		// text.
		for (int x = 20; x < bi.getWidth(); x++)
			for (int y = 0; y < bi.getHeight(); y++)
				if (bi.getRGB(x, y) >>> 24 != 0) {
					top = Math.min(top, y);
					bottom = Math.max(bottom, y);
				}
		// A 40-point W spans well over 20 pixels, while text in the default font would be much
		// shorter.
		assertTrue(bottom - top > 20);
	}
}
