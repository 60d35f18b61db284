package com.dortelio.cascades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dortelio.cascades.dialogs.TipsOfTheDay;
import com.dortelio.util.Files;
import com.dortelio.util.Lang;
import com.dortelio.util.TipOfTheDayDialog;

import java.awt.Dialog;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Help, About, the Options dialog and the registration window, for a new user (unregistered, no trial).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HelpAndLicenceTest {
	@BeforeClass
	public static void start() throws Exception {
		Album.make();
		// no tip shown yet today, tips not switched off
		new File(Browser.uhd + "/tipDate").delete();
		new File(TipsOfTheDay.tipShowFile).delete();
		// The start comes after the deletions because it is the start that decides whether the tip
		// shows.
		Album.start();
	}

	@AfterClass
	public static void tearDown() {
		// The code typed during these tests is removed, so the copy is left unregistered.
		new File(VidThumb.aeFile).delete();
		// the Options dialog saves the user's own defaults when there are none: keep the home new
		if (OurOptionsDialog.greyDefaults != null)
			OurOptionsDialog.greyDefaults.kill();
		new File(Browser.uhd + "/Options.csd").delete();
	}

	// Job 23: the tip shows at start once a day; its check box is the switch the start reads.
	@Test
	public void a_tipOfTheDayShowsAtStartOnceADayAndItsSwitchStopsIt() throws Exception {
		Dialog tip = Album.dialog(Lang.get("Tip of the Day"));
		assertTrue(tip instanceof TipOfTheDayDialog);
		assertTrue(TipsOfTheDay.Tips.tipsHaveShownToday());

		JCheckBox showAtStartup = Album.find(tip, JCheckBox.class, Lang.get("Show tips at startup"));
		assertTrue(showAtStartup.isSelected() && Browser.shouldShowTips());
		// One click writes "false" to the switch file that the start reads. The second click turns
		// tips back on.
		Album.click(showAtStartup);
		assertEquals("false", Files.getFileContents(TipsOfTheDay.tipShowFile, false).trim());
		assertFalse(Browser.shouldShowTips());
		Album.click(showAtStartup);
		assertTrue(Browser.shouldShowTips());
		tip.dispose();
	}

	// Jobs 21, 22: Options (Alt+O, File > Options) is gated: the alert with its Language.xml title, then
	// the registration window, which saves the code typed; a code that is not a key leaves the copy Free.
	@Test
	public void b_optionsOpenTheAlertThenTheRegistrationWindowWhichSavesTheCode() throws Exception {
		// Found by title and closed whether it is showing or not.
		for (java.awt.Window w : java.awt.Window.getWindows())
			if (w instanceof Dialog && Lang.get("Registration").equals(((Dialog) w).getTitle()))
				w.dispose(); // the start's 25% reminder
		final JMenuItem options = Album.menuItem(Lang.get("Options"));
		assertEquals(KeyStroke.getKeyStroke(KeyEvent.VK_O, KeyEvent.ALT_DOWN_MASK), options.getAccelerator());
		SwingUtilities.invokeLater(new Runnable() { // not invokeAndWait: the alert is modal
			public void run() {
				options.doClick();
			}
		});

		Dialog alert = Album.dialog("Free edition");
		// Component 0 of the alert's content pane is the option pane holding the message.
		assertEquals(Lang.get(VidThumb.ds),
			((JOptionPane) ((JDialog) alert).getContentPane().getComponent(0)).getMessage());
		alert.dispose();

		Dialog registration = Album.dialog(Lang.get("Registration"));
		// This code is not a key. It is saved anyway, and the copy stays Free.
		Album.find(registration, JTextField.class, null).setText("ABCD-EFGH-IJKL-MNOP");
		Album.click(Album.find(registration, AbstractButton.class, Lang.get("Register")));
		assertFalse(registration.isShowing());
		assertEquals("ABCD-EFGH-IJKL-MNOP", Files.getFileContents(VidThumb.aeFile, false).trim());
		assertFalse(ProxyWindow.areWR());
		assertTrue(ProxyWindow.isVF());
		// The gate was not passed, so no Options dialog was kept.
		assertNull(Browser.optionsDialog);
	}

	// Job 23: the About window (Help > About, Ctrl+A) opens, closes on Esc, and opens again.
	@Test
	public void c_aboutWindowOpensAndClosesOnEscape() throws Exception {
		Actions.showBW();
		final Borders.BorderWindow bw = Actions.bw;
		Album.waitFor(new Album.Condition() {
			public boolean holds() {
				return bw.dialog != null && bw.dialog.isShowing();
			}
		});
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				bw.dialog.dispatchEvent(new KeyEvent(bw.dialog, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
					KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
			}
		});
		assertTrue(bw.done);
		assertFalse(bw.dialog.isDisplayable());
		Actions.showBW();
		// A second call makes a new window rather than reusing the closed one.
		assertTrue(Actions.bw != bw);
		Album.waitFor(new Album.Condition() {
			public boolean holds() {
				return Actions.bw.dialog != null && Actions.bw.dialog.isShowing();
			}
		});
		Actions.bw.dialog.dispose();
	}

	// Job 21: the dialog's own code past the gate (as Browser.showOptions opens it for the registered):
	// a changed option is applied and saved through Opts, and Save closes the dialog.
	@Test
	public void d_optionsDialogSavesAChangedOptionThroughOpts() throws Exception {
		// The option must start off. The later read uses default false, so only a stored true
		// passes.
		assertFalse(Opts.getBooleanOption("Show file names", false));
		// Made directly and set as Browser.optionsDialog, past the gate. After Save the field must
		// be null again.
		final OurOptionsDialog dialog = new OurOptionsDialog(Viewport.browser);
		Browser.optionsDialog = dialog;
		Album.waitFor(new Album.Condition() {
			public boolean holds() {
				return dialog.frame != null && dialog.frame.isShowing();
			}
		});
		assertTrue(dialog.videoPlayerText.getPreferredSize().height >= OurOptionsDialog.TEXT_HEIGHT); // a row of text fits
		Album.click(Album.find(dialog.frame, JCheckBox.class, Lang.get("Show file names")));
		Album.click(dialog.ok);
		Album.waitFor(new Album.Condition() {
			public boolean holds() {
				return !dialog.frame.isDisplayable();
			}
		});
		assertTrue(Opts.getBooleanOption("Show file names", false));
		// Loading again from the saved file shows the change was stored, not only held in memory.
		assertTrue(Opts.loadOptions(false).booleans.get("Show file names"));
		assertNull(Browser.optionsDialog);
	}
}
