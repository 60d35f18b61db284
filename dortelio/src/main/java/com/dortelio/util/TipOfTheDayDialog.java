package com.dortelio.util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/*
 * 	Shows one tip (HTML) at a time, with buttons for the previous and next tips and a check box
 * 	that tells the application whether to show the tips at startup.
 * 	Build it on the event thread.
 */
public class TipOfTheDayDialog extends JDialog {

	// What the dialog needs from the application
	public interface App {
		public void showTipsAtStartup(boolean b);
		public Image getAppIcon();
	}

	App app;
	String[] tips;
	int current;
	HTMLEditorPane tipPane;
	JCheckBox showTips;

	// Shows tips[first]; showAtStartup is the starting state of the check box
	public TipOfTheDayDialog(Frame owner, App app, String[] tips, int first, boolean showAtStartup) {
		super(owner, Lang.get("Tip of the Day"), false);
		this.app = app;
		this.tips = tips;
		current = first;

		JLabel header = new JLabel(Lang.get("Did you know...?"));
		header.setFont(Lang.getInternationalizedFont(new Font("Arial", Font.BOLD, 17)));

		// Transparent, in the colours and font of a label
		tipPane = new HTMLEditorPane("", false);
		// Without this, the HTML text ignores the font and colour set below.
		tipPane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
		tipPane.setFont(Lang.getInternationalizedFont(new Font("Arial", Font.PLAIN, 14)));
		tipPane.setForeground(UIManager.getColor("Label.foreground"));
		tipPane.setBorder(BorderFactory.createEmptyBorder(6, 4, 6, 4));
		// The size is fixed, so pack() does not grow the dialog for a longer tip.
		tipPane.setPreferredSize(new Dimension(440, 150));

		showTips = new JCheckBox(Lang.get("Show tips at startup"), showAtStartup);
		showTips.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The choice reaches the application at once, not when the dialog closes.
				TipOfTheDayDialog.this.app.showTipsAtStartup(showTips.isSelected());
			}
		});

		JButton previous = new JButton(Lang.get("Previous tip"));
		previous.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showTip(current - 1);
			}
		});
		JButton next = new JButton(Lang.get("Next tip"));
		next.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showTip(current + 1);
			}
		});
		JButton close = new JButton(Lang.get("Close"));
		close.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
		buttons.add(previous);
		buttons.add(next);
		buttons.add(close);

		JPanel south = new JPanel(new BorderLayout());
		south.add(showTips, BorderLayout.WEST);
		south.add(buttons, BorderLayout.EAST);

		JPanel content = new JPanel(new BorderLayout(0, 8));
		content.setBorder(BorderFactory.createEmptyBorder(12, 14, 10, 14));
		content.add(header, BorderLayout.NORTH);
		content.add(tipPane, BorderLayout.CENTER);
		content.add(south, BorderLayout.SOUTH);

		setContentPane(content);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setIconImage(app.getAppIcon());
		// Enter closes the dialog.
		getRootPane().setDefaultButton(close);
		// This runs before pack() and setVisible, so the first tip is in place when the dialog
		// appears.
		showTip(first);
		pack();
		Dialogs.centerDialogInAvailableSpace(this);
		setVisible(true);
	}

	// Shows tip i, going round at either end
	void showTip(int i) {
		// With 5 tips, -1 gives 4 and 5 gives 0. This holds for i down to -tips.length; lower
		// values give a negative index.
		current = (i + tips.length) % tips.length;
		tipPane.setText(tips[current]);
	}
}
