package com.dortelio.cascades;

import com.dortelio.util.Files;
import com.dortelio.util.Lang;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

// The registration window. It only saves the code the user submits into aeFile;
// ProxyWindow alone decides, at its next check, whether that code is a valid key.
// The static part is also loaded by ProxyWindow in the sys.Rip sub-process: no display needed.
public class VidThumb {
	// The saved registration code; its modification time is the registration date.
	static String aeFile = Main.getAeDirectory() + "/ae.txt";

	// Lang keys of the "not available" alert: message ds, title ds + sp[2].
	static String ds = "This feature is not available in the free edition.";
	static String[] sp = { "", "", " title" };

	JDialog dialog;
	JTextField code;

	/**
	 * The dialog is built later on the Swing thread, so dialog and code are still null when the
	 * constructor returns.
	 */
	public VidThumb(final JFrame owner) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				init(owner);
			}
		});
	}

	private void init(JFrame owner) {
		dialog = new JDialog(owner, Lang.get("Registration"));
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		code = new JTextField(24);
		JButton register = new JButton(Lang.get("Register"));
		register.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A blank code is not saved, but the dialog closes either way. The saved code is
				// trimmed.
				if (code.getText().trim().length() > 0)
					save(code.getText());
				dialog.dispose();
			}
		});
		JButton cancel = new JButton(Lang.get("Cancel"));
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		});

		JPanel p = new JPanel(new BorderLayout(0, 8));
		p.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		p.add(new JLabel(Lang.get("Registration code:")), BorderLayout.NORTH);
		p.add(code, BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(register);
		buttons.add(cancel);
		p.add(buttons, BorderLayout.SOUTH);

		dialog.setContentPane(p);
		dialog.getRootPane().setDefaultButton(register);
		dialog.pack();
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
	}

	static void save(String ae) {
		Files.writeFile(aeFile, ae.trim());
	}

	// The saved code in the form ProxyWindow reads: upper case, separators stripped,
	// at least 16 characters (ProxyWindow reads eight pairs).
	static String getAe() {
		// Example: "ab-cd ef" becomes "ABCDEF" plus ten spaces. Locale.ENGLISH keeps upper-casing
		// independent of the default locale.
		String ae = Files.getFileContents(aeFile, false).toUpperCase(Locale.ENGLISH)
			.replaceAll("[^A-Z0-9]", "");
		while (ae.length() < 16)
			ae += " ";
		return ae;
	}

	// The inverse of the key table is not part of this program.
	static String getInverse() {
		return "";
	}
}
