package com.dortelio.cascades;

import com.dortelio.util.Dialogs;
import com.dortelio.util.GraphicsOps;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;

// The frame border (focused, focused at actual size, unfocused) and its colours,
// the start-up intro window and the About window.
// The static part is also loaded by ProxyWindow in the sys.Rip sub-process:
// it needs no display and reads no options.
public class Borders {
	// The per-user folder under user.home.
	public static String cb = ".CascadingSlides";

	public static Map<Border, Color> borderColors = new HashMap<Border, Color>();
	public static Map<Border, Color> borderColorsDark = new HashMap<Border, Color>();

	/**
	 * Three separate instances on purpose: the colour maps key on the border object itself, and
	 * FrameBorder paints with borderColors.get(this). AbstractBorder keeps Object's identity
	 * equals and hashCode, so each instance gets its own entry.
	 */
	static final Border BORDER_FOCUSED = new FrameBorder();
	static final Border BORDER_FOCUSED_REAL_SIZE = new FrameBorder();
	static final Border BORDER_UNFOCUSED = new FrameBorder();
	static final Border BORDER_NONE = BorderFactory.createEmptyBorder();

	public static Border currentBorder = BORDER_UNFOCUSED;

	static {
		// Until updateBorders() reads the options.
		putColors(BORDER_FOCUSED, Color.YELLOW);
		putColors(BORDER_FOCUSED_REAL_SIZE, Color.ORANGE);
		putColors(BORDER_UNFOCUSED, Color.GRAY);
	}

	static String cs(int i) {
		return BorderWindow.cs[i];
	}

	public static Color getCurrentBorderColor() {
		// Null when currentBorder has no colour entry. Only the three FrameBorder instances have
		// one.
		return borderColors.get(currentBorder);
	}

	public static Color getCurrentBorderColorDark() {
		return borderColorsDark.get(currentBorder);
	}

	private static void putColors(Border b, Color c) {
		borderColors.put(b, c);
		// Every colour goes through here so both maps always get an entry for the same border at
		// once.
		borderColorsDark.put(b, GraphicsOps.getRatioCol(c, .74f, 1f));
	}

	// Re-reads the three border colours and re-applies the frame border.
	static void updateBorders() {
		putColors(BORDER_FOCUSED, Opts.getColorOption("Border color"));
		putColors(BORDER_FOCUSED_REAL_SIZE, Opts.getColorOption("Border actual size color"));
		putColors(BORDER_UNFOCUSED, Opts.getColorOption("Border unfocused color"));
		updateFrameBorder();
	}

	/**
	 * Unlike updateFrameBorder, this applies b even in full screen, ignoring "Show border in full
	 * screen mode".
	 */
	static void setFrameBorder(Border b) {
		currentBorder = b;
		applyBorder(b);
	}

	private static void applyBorder(Border b) {
		// Before the frame exists only currentBorder and the colours change; the next call after
		// it exists applies the border.
		if (Window.frame != null) {
			((JComponent) Window.frame.getContentPane()).setBorder(b);
			Window.frame.repaint();
		}
	}

	// Picks the border from the frame's state: focus (or the Options dialog previewing
	// the focused colours), actual size, and full screen with or without a border.
	static void updateFrameBorder() {
		// Swing components are changed only on the event thread. From any other thread the call
		// re-posts itself there and returns at once.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					updateFrameBorder();
				}
			});
			return;
		}
		Border b;
		if (Window.frameOwnsFocus || (Browser.optionsShowing && OurOptionsDialog.forcingFocus)) {
			if (Viewport.noResize)
				b = BORDER_FOCUSED_REAL_SIZE;
			else
				b = BORDER_FOCUSED;
		} else
			b = BORDER_UNFOCUSED;
		// currentBorder keeps the state border even when BORDER_NONE is applied below. That way
		// getCurrentBorderColor never looks up BORDER_NONE, which has no colour entry.
		currentBorder = b;
		if (Window.fullScreen && !Opts.getBooleanOption("Show border in full screen mode", true))
			applyBorder(BORDER_NONE);
		else
			applyBorder(b);
	}

	// 2 px: the border colour outside, its dark shade inside (as under the menu bar).
	// BrowserMouseListener resizes the frame from these insets.
	static class FrameBorder extends AbstractBorder {
		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
			g.setColor(borderColors.get(this));
			// drawRect covers width + 1 pixels, hence the - 1. The inner line starts 1 px in on
			// each side. Example: width 100 gives an outer rectangle over pixels 0..99 and an
			// inner one over 1..98.
			g.drawRect(x, y, width - 1, height - 1);
			g.setColor(borderColorsDark.get(this));
			g.drawRect(x + 1, y + 1, width - 3, height - 3);
		}

		public Insets getBorderInsets(Component c, Insets insets) {
			// Must stay 2 on every side to match the two lines painted above. Other values leave
			// gaps or cover content.
			insets.set(2, 2, 2, 2);
			return insets;
		}
	}

	// The intro window shown while the album loads, and the About window.
	static class BorderWindow implements Runnable {
		// Characters of ProxyWindow's title suffixes and key date patterns.
		static String[] cs = {
			"b", "c", "f", "g", "a", "h", "j", "k", "i", "m",
			"n", "o", "p", "q", "s", "r", "u", "v", "w", "M",
			"x", "e", "z", "y", "A", "d", "B", "C", "D", "E",
			"G", "H", "I", "J", "L", "T", "K", "N", "O", "P",
			"Q", "R", "S", "U", "V", "l", "W", "X", "Y", "Z",
			"0", "1", "2", "t", "3", "4", "5", "6", "7", "8",
			"9", " ", ".", "-", "/", ":", "F"
		};

		boolean done = false;
		boolean about;
		String msg;
		JDialog dialog;
		Timer closer;

		// The intro: closes itself once the main frame is up.
		BorderWindow(Browser b, String msg) {
			this(b, false, msg);
		}

		// about: the About window, open until clicked or Esc.
		BorderWindow(Browser b, boolean about, String msg) {
			this.about = about;
			this.msg = msg;
		}

		public void run() {
			dialog = new JDialog(Window.frame);
			dialog.setUndecorated(true);
			// Only the intro stays above the main frame, which is itself set always on top during
			// start-up.
			dialog.setAlwaysOnTop(!about);

			JPanel p = new JPanel(new BorderLayout(0, 8));
			p.setBackground(Color.BLACK);
			p.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(Opts.getColorOption("Border color"), 2),
				BorderFactory.createEmptyBorder(16, 24, 16, 24)));

			JLabel name = new JLabel(Version.APP_NAME + " " + Version.APP_VERSION);
			name.setForeground(Color.WHITE);
			name.setFont(name.getFont().deriveFont(Font.BOLD, 18f));
			p.add(name, BorderLayout.NORTH);
			// msg must be non-null. An empty msg shows only the name line.
			if (msg.length() > 0) {
				JLabel m = new JLabel(msg);
				m.setForeground(Color.LIGHT_GRAY);
				p.add(m, BorderLayout.CENTER);
			}

			p.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					close();
				}
			});
			// A key listener fires only while the dialog itself has focus.
			dialog.addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent e) {
					if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
						close();
				}
			});

			dialog.setContentPane(p);
			dialog.pack();
			Dialogs.centerDialogInAvailableSpace(dialog, true);
			dialog.setVisible(true);

			if (!about) {
				// Polls every 250 ms on the event thread. The intro closes once Browser has
				// cleared stillLoading and the frame is on screen.
				closer = new Timer(250, new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						if (!Browser.stillLoading && Window.frame != null && Window.frame.isShowing())
							close();
					}
				});
				closer.start();
			}
		}

		void close() {
			// The poll is stopped first so a later tick cannot call close again on the disposed
			// dialog.
			if (closer != null)
				closer.stop();
			dialog.dispose();
			done = true;
		}
	}
}
