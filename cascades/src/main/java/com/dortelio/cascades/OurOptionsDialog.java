/*
 * Runs the options dialog for the main browser window, laying out grouped controls for window,
 * thumbnails, viewport, applications and other settings. Most controls apply their change at once
 * through saveValues, which writes the values into the shared options and repaints the main
 * window. Construction defers setup to the Swing event thread through ourInit. ourInit records the
 * auto-collapse and layout settings, forces auto-collapse off while the dialog is open, and starts
 * a polling thread for the defaults buttons. Helper threads delay transparency and thumbnail
 * rebuilds and run reboots, and shutDown puts the recorded settings back and stops the poller.
 */
package com.dortelio.cascades;

import com.dortelio.cascades.gui.MenuBar;
import com.dortelio.util.Dialogs;
import com.dortelio.util.Files;
import com.dortelio.util.Lang;
import com.dortelio.util.Options;
import com.dortelio.util.OptionsDialog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileView;

public class OurOptionsDialog extends OptionsDialog implements OptionsDialog.UsesColorChanger {

	/**
	 * Main window the dialog configures; used for soft and hard re-initialisation and for the app
	 * icon on the colour buttons.
	 */
	Browser browser;
	JCheckBox runWithMoreMem;
	JTextField javaCommand;
	JSpinner memoryAllocation;

	JCheckBox minWinBorders;
	JCheckBox showBorderFullScreen;
	JButton minBorderCol, minBorderActualCol, minBorderUnfocusedCol;
	JCheckBox enableAutoCloseCheckbox;
	JSpinner autoCloseTimeoutSpinner;

	/**
	 * Border last applied by borderUpdate.
	 */
	Border lastBorder = null;

	/**
	 * Value of "Picture insets" read at the end of init, with 1 as fallback; cancel writes it back
	 * into Opts.opts.
	 */
	int savedFrameBorderPerc;

	/**
	 * Set by thumbnail and "Select random" changes so that cancel soft-reinitialises the browser.
	 */
	boolean cancelShouldRefresh = false;
	/**
	 * Set by a Reboot run so that cancel also hard-reinitialises the browser.
	 */
	boolean cancelShouldRefreshHard = false;

	/**
	 * Auto-collapse values read in ourInit before both are forced off; shutDown writes them back
	 * on save and on cancel.
	 */
	boolean saveAutoHideNavBar = false, saveAutoHideMenu = false;
	/**
	 * Layout string read in ourInit; only a cancel restores it, so a layout picked and then saved
	 * stays.
	 */
	String saveLayout = "";

	/**
	 * Gaps scale with the base font height. With a height of 15 this gives 3 px, 7 px and 21 px
	 * (15 × 1.42 = 21.3, truncated).
	 */
	final static int GAP_SMALL = (int) (Actions.getBaseFontHeight() * 0.2);
	final static int GAP_LARGE = (int) (Actions.getBaseFontHeight() * 0.5);
	final static int HORIZONTAL_GAP = (int) (Actions.getBaseFontHeight() * 1.42);

	/**
	 * Browsable text fields are 21 font heights wide, e.g. 315 px for a 15 px font.
	 */
	final static Dimension textboxesSize = new Dimension(
			Actions.getBaseFontHeight() * 21, TEXT_HEIGHT);

	JComboBox fade;
	JSpinner fadeDelayNormal, fadeDelaySlideshow;

	JButton restoreAppDefaultsButton;
	JButton restoreMyDefaultsButton;
	JButton useAsMyDefaultsButton;

	JButton winSnapCol;
	JCheckBox winSnap;

	JComboBox doubleClick;
	JCheckBox allowDoubleClick;

	JCheckBox playVideoLooped;
	JTextField videoPlayerText;

	JSlider transWinSlider;

	JCheckBox navHideToggle;

	static FileView fileView = new OurFileView();
	/**
	 * Static cache of font families starting with a capital letter, filled on the first init and
	 * reused by later dialogs.
	 */
	static String fontFamilies[];
	/**
	 * Size factors passed to the colour chooser buttons: thin for the indented border and snap
	 * colours, fat for the main colours.
	 */
	static float THIN_BUTTONS = (float) 0.88;
	static float FAT_BUTTONS = (float) 1.1;

	/**
	 * Set true by the focused and actual-size border colour buttons and false by the unfocused
	 * one.
	 */
	public static boolean forcingFocus = false;
	/**
	 * defaultOpts caches the deserialised Options.csd. initialOpts holds the options loaded when
	 * the first dialog opened.
	 */
	static Options globalOpts,
		defaultOpts, initialOpts;
	/**
	 * Static so that a newly opened dialog can stop the previous dialog's poller before starting
	 * its own.
	 */
	static GreyDefaultsButtons greyDefaults;

	/**
	 * Pending transparency thread, or null when none is running; volatile because the slider
	 * listener and the thread both read and write it.
	 */
	static volatile TransSliderStateChange transSlideChanger;

	/**
	 * Only stores the browser; all building happens later in ourInit on the event thread.
	 */
	public OurOptionsDialog(Browser browser) {
		this.browser = browser;

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				ourInit();
			}
		});
	}

	/**
	 * If Options.csd does not exist yet, the current dialog options are written there first, so
	 * they become the user defaults. The file is then read once and cached. useAsMyDefaults clears
	 * the cache so the next call reads the new file.
	 */
	private Options getDefaultOpts() {
		if (!new File(Browser.uhd + "/Options.csd").exists()) {
			Files.putSerializedObject(Browser.uhd + "/Options.csd", opts);
		}

		if (defaultOpts == null)
			defaultOpts = (Options) Files.getSerializedObject(Browser.uhd
					+ "/Options.csd");
		return defaultOpts;
	}

	/**
	 * Loaded at most once per process because the cache is static.
	 */
	private Options getInitialOpts() {
		if (initialOpts == null) {
			initialOpts = Opts.loadOptions(false);
		}
		return initialOpts;
	}

	/**
	 * Restore app defaults path. The frame state is saved first, then the options from
	 * Opts.loadOptions(true, true) are stored through save and the change finder is reset, all
	 * before Browser.reboot runs.
	 */
	private void rebootAlbum() {
		Window.saveFrameState();

		opts = Opts.loadOptions(true, true);
		save(opts);
		Browser.changeFinder.reset("OurOptionsDialog.rebootAlbum()", true);

		Browser.reboot();
	}

	private void ourInit() {
		getInitialOpts();

		// Recorded so that shutDown can put the layout back on cancel, even though layout changes
		// are saved and applied at once.
		saveLayout = Opts.getStringOption("Layout");

		// The buttons are built before super.init, and the two user buttons are added to
		// userButtons before it.
		restoreAppDefaultsButton = new JButton(new AbstractAction(
				Lang.get("Restore app defaults")) {
			public void actionPerformed(ActionEvent e) {
				rebootAlbum();
			}
		});
		restoreMyDefaultsButton = new JButton(new AbstractAction(
				Lang.get("Restore my defaults")) {
			public void actionPerformed(ActionEvent e) {
				Window.saveFrameState();
				getDefaultOpts();
				// The dialog now holds the cached defaults object itself, not a copy, before
				// saving and rebooting.
				opts = defaultOpts;
				save(opts);
				Browser.reboot();
			}
		});

		useAsMyDefaultsButton = new JButton(new AbstractAction(
				Lang.get("Save as my defaults")) {
			public void actionPerformed(ActionEvent e) {
				if (Dialogs.confirm(
						Browser.optionsDialog,
						Lang.get("Do you really want to save these values as your defaults?"),
						Lang.get("Save as defaults?"))) {
					// saveValues first pulls the current control values into opts, so the
					// serialised file matches what is on screen.
					saveValues();
					Files.putSerializedObject(Browser.uhd + "/Options.csd",
							opts);
					// Clearing the cache makes the poller's next comparison read the newly written
					// defaults, so both defaults buttons grey out.
					defaultOpts = null;
				}
			}
		});

		userButtons.add(restoreMyDefaultsButton);
		userButtons.add(useAsMyDefaultsButton);

		super.init(Opts.loadOptions(false), Lang.get("Options for")
				+ " " + Browser.getRootLabel(), "Save", "Cancel");

		Browser.optionsShowing = true;
		// The auto-collapse flags are remembered, then forced off and saved, so the menu and
		// navigation bar stay visible while the dialog is open.
		saveAutoHideNavBar = Opts.getBooleanOption("Auto-collapse navigation bar", false);
		saveAutoHideMenu = Opts.getBooleanOption("Auto-collapse slides menu", false);
		opts.booleans.put("Auto-collapse navigation bar", false);
		opts.booleans.put("Auto-collapse slides menu", false);
		Opts.saveOptions(opts, false);
		Browser.viewport.setMenuShowing(true);
		Browser.navBarShowing = true;

		if (frame != null) {
			frame.setAlwaysOnTop(true);
		}

		if (Window.frame != null)
			Window.frame.getContentPane().repaint();

		// kill only sets a flag, so the old poller stops on its next pass, within about 100 ms.
		if (greyDefaults != null) {
			greyDefaults.kill();
		}

		greyDefaults = new GreyDefaultsButtons();
		greyDefaults.start();
	}

	/**
	 * Polls every 100 ms until killed. Each pass greys both defaults buttons when the dialog
	 * options match the stored defaults, and enables the loop checkbox only when the movie player
	 * path ends in "vlc.exe".
	 */
	class GreyDefaultsButtons extends Thread {
		volatile boolean killed = false;

		public GreyDefaultsButtons() {
			setPriority(MIN_PRIORITY);
			done = false;
		}

		public void run() {
			while (!killed) {
				// getDefaultOpts can also create Options.csd from the current options if the file
				// is missing.
				if (optionsAreEqual(opts, getDefaultOpts())) {
					restoreMyDefaultsButton.setEnabled(false);
					useAsMyDefaultsButton.setEnabled(false);
				} else {
					restoreMyDefaultsButton.setEnabled(true);
					useAsMyDefaultsButton.setEnabled(true);
				}
				
				// Both fields are assigned only inside init, so the check skips passes that run
				// before the controls exist.
				if (videoPlayerText != null && playVideoLooped != null) {
					// Trimmed so surrounding spaces are ignored; the suffix match is
					// case-sensitive.
					if (videoPlayerText.getText().trim().endsWith("vlc.exe")) {
						playVideoLooped.setEnabled(true);
					}else {
						playVideoLooped.setEnabled(false);
					}
				}
				pause();
			}
		}

		private void pause() {
			try {
				sleep(100);
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
		}

		public void kill() {
			killed = true;
		}
	}

	/**
	 * Runs on its own thread so the control listener returns at once.
	 */
	private void reboot() {
		new Reboot().start();
	}

	/**
	 * Saves the values, marks the browser as refreshing and hard-reinitialises it. It then
	 * schedules the menu and nav bar restore and makes a later cancel reinitialise hard as well.
	 */
	class Reboot extends Thread {

		public void run() {
			saveValues();
			Browser.refreshing = true;
			browser.reinitHard();
			new Rebooter().start();
			cancelShouldRefreshHard = true;
			setEnabledStates();
		}

	}

	/**
	 * Waits 400 ms after the hard reinit, then shows the menu and navigation bar again and
	 * repaints the main window.
	 */
	class Rebooter extends Thread {

		public void run() {
			try {
				sleep(400);
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}

			if (Browser.viewport != null)
				Browser.viewport.setMenuShowing(true);
			Browser.navBarShowing = true;
			if (Window.frame != null) {
				Window.frame.getContentPane().repaint();
			}
		}

	}

	/**
	 * Attaches saveValues by component type. Checkboxes, spinners and sliders get a
	 * ChangeListener, which for a checkbox fires on every button-model change such as press and
	 * rollover. Combo boxes, text fields and buttons get an ActionListener; for a text field this
	 * fires only on Enter. Any other type gets nothing. The same component is returned, so callers
	 * can cast the result back.
	 */
	private JComponent addSaveValuesListener(JComponent comp) {
		ChangeListener cl = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				saveValues();
			}
		};
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveValues();
			}
		};

		if (comp instanceof JCheckBox) {
			((JCheckBox) comp).addChangeListener(cl);
		} else if (comp instanceof JComboBox) {
			((JComboBox) comp).addActionListener(al);
		} else if (comp instanceof JTextField) {
			((JTextField) comp).addActionListener(al);
		} else if (comp instanceof JSpinner) {
			((JSpinner) comp).addChangeListener(cl);
		} else if (comp instanceof JButton) {
			((JButton) comp).addActionListener(al);
		} else if (comp instanceof JSlider) {
			((JSlider) comp).addChangeListener(cl);
		}

		return comp;
	}

	/**
	 * Labels for a 0–100 slider at every quarter, with 0 shown as "None".
	 */
	private Hashtable getPercTable() {
		Hashtable ret = new Hashtable();
		ret.put(new Integer(0), new JLabel(Lang.get("None")));
		ret.put(new Integer(25), new JLabel(Lang.get("25%")));
		ret.put(new Integer(50), new JLabel(Lang.get("50%")));
		ret.put(new Integer(75), new JLabel(Lang.get("75%")));
		ret.put(new Integer(100), new JLabel(Lang.get("100%")));

		return ret;
	}

	class TransSliderStateChange extends Thread {

		public volatile int ct = 0;

		/**
		 * Each pass sleeps 200 ms and then increments ct, so the loop ends once ct reaches 1.
		 */
		public void run() {
			while (ct < 1) {
				try {
					pause();
					ct++;
				} catch (Exception e) {
					e.printStackTrace(System.err);
				}
			}
			// Cleared before applying, so a slider change made while the values are applied starts
			// a new thread.
			transSlideChanger = null;

			saveValues();
			if (Window.frame != null) {
				Browser.updateWindowTransparency();
				MenuBar.bi = null;
				Window.frame.repaint();
			}
		}

		private void pause() {
			try {
				sleep(200);
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
		}

	}

	/**
	 * Builds every group of controls in order and wires their listeners. It finishes by setting
	 * the enabled states, the icon and the fixed size, and by recording the picture insets for
	 * cancel.
	 */
	public void init() {
		frame.setAlwaysOnTop(true);

		newGroup("Window");

		// The layout and OS button choices are applied by a full save and reboot, not live.
		JComboBox layout = addStringComboBoxOption("Layout", new String[] {
				"Thumbnails on the left",
				"Thumbnails on the right" }, "Thumbnails on the left");
		layout.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveAndReboot();
			}
		});

		JComboBox layoutOSButtons = addStringComboBoxOption(
				"Layout OS buttons", " ", new String[] {
						"with WINDOWS buttons",
						"with MAC buttons" },
				"with WINDOWS buttons");
		layoutOSButtons.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveAndReboot();
			}
		});

		JComboBox layoutOSButtonsOrient = addStringComboBoxOption(
				"Layout OS buttons orientation", " ", new String[] {
						"on the left",
						"on the right" }, "on the right");
		layoutOSButtonsOrient.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveAndReboot();
			}
		});

		newRow(GAP_SMALL);
		addSaveValuesListener(addColorChooserOption("Background color",
				"Foreground color", "Choose background color", opts, true,
				browser.getAppIcon(), this, FAT_BUTTONS));
		addHorizontalGap(HORIZONTAL_GAP / 3);
		addSaveValuesListener(addColorChooserOption("Background color",
				"Foreground color", "Choose foreground color", opts, false,
				browser.getAppIcon(), this, FAT_BUTTONS));
		addHorizontalGap(HORIZONTAL_GAP / 3);

		// Not wired to saveValues directly; the transparency thread saves and applies the change
		// after its delay.
		transWinSlider = addIntegerSliderOption("Window transparency", 0, 100,
				50);
		transWinSlider.setLabelTable(getPercTable());
		transWinSlider.setPaintTicks(true);
		transWinSlider.setPaintLabels(true);
		// Fixed pixel size, not scaled by the font height.
		transWinSlider.setPreferredSize(new Dimension(184, 40));
		ChangeListener transChangesListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// A change starts one thread when none is pending. While one is pending, a change
				// only resets its counter.
				if (transSlideChanger == null) {
					transSlideChanger = new TransSliderStateChange();
					transSlideChanger.start();
				}else {
					transSlideChanger.ct = 0;
				}
			}
		};
		transWinSlider.addChangeListener(transChangesListener);

		newRow(GAP_SMALL);
		// Toggling minimal borders needs a reboot; setEnabledStates also ties the border colour
		// buttons, the full-screen border box and the transparency slider to this box.
		minWinBorders = addBooleanCheckBoxOption("Minimalist window borders",
				false);
		minWinBorders.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveAndReboot();
			}
		});
		newRow();
		addHorizontalGap(HORIZONTAL_GAP);
		minBorderCol = addColorChooserOption("Background color",
				"Border color", "Choose border color", opts, false,
				browser.getAppIcon(), this, THIN_BUTTONS);

		addHorizontalGap(HORIZONTAL_GAP / 3);
		// Each border colour button saves before applying its frame border: focused with no-resize
		// off, actual-size with no-resize on, and unfocused.
		minBorderCol.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Browser.viewport.setNoResize(false);
				forcingFocus = true;
				saveValues();
				borderUpdate();
			}
		});

		minBorderActualCol = addColorChooserOption("Background color",
				"Border actual size color", "Choose border color (actual size)",
				opts, false, browser.getAppIcon(), this, THIN_BUTTONS);

		addHorizontalGap(HORIZONTAL_GAP / 3);
		minBorderActualCol.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Browser.viewport.setNoResize(true);
				forcingFocus = true;
				saveValues();
				Borders.setFrameBorder(Borders.BORDER_FOCUSED_REAL_SIZE);
			}
		});
		minBorderUnfocusedCol = addColorChooserOption("Background color",
				"Border unfocused color", "Choose border unfocused color", opts,
				false, browser.getAppIcon(), this, THIN_BUTTONS);
		minBorderUnfocusedCol.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				forcingFocus = false;

				saveValues();
				Borders.setFrameBorder(Borders.BORDER_UNFOCUSED);
			}
		});

		newRow();
		addHorizontalGap(HORIZONTAL_GAP);
		// The cast holds because addSaveValuesListener returns the component it was given.
		showBorderFullScreen = (JCheckBox) addSaveValuesListener(addBooleanCheckBoxOption(
				"Show border in full screen mode", true));

		newRow(GAP_SMALL);
		winSnap = addBooleanCheckBoxOption("Enable window snapping", true);
		winSnap.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveValues();
			}
		});
		newRow();
		addHorizontalGap(HORIZONTAL_GAP);
		winSnapCol = addColorChooserOption("Snap color", "Background color",
				"Choose window snap preview color", opts, true,
				browser.getAppIcon(), this, THIN_BUTTONS);
		// The snap colour is saved before WinSnap.cl1 is cleared.
		winSnapCol.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveValues();
				WinSnap.cl1 = null;
			}
		});

		newRow(GAP_LARGE);
		JCheckBox windowOnTop = addBooleanCheckBoxOption(
				"Window always on top", false);
		// Saved first so Browser.setAlwaysOnTop sees the new choice.
		windowOnTop.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveValues();
				Browser.setAlwaysOnTop();
			}
		});

		newRow();
		enableAutoCloseCheckbox = addBooleanCheckBoxOption(
				"Enable auto-close", false);
		enableAutoCloseCheckbox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveValues();
			}
		});
		newRow();
		addHorizontalGap((int) (HORIZONTAL_GAP / 1.5));
		autoCloseTimeoutSpinner = (JSpinner) addSaveValuesListener(addIntegerSpinnerOption(
				"Auto-close timeout",
				"Automatically close after",
				"minutes of inactivity",
				1, 9999, 1, 10, null));

		newGroup("Thumbnails");
		JSpinner thumbHeightSpinner = addIntegerSpinnerOption(
				"Thumbnail height", "pixels", 10, 500, 5, 100,
				null);
		// Only a height change passes true, which makes the delayed thread delete all cached
		// thumbnails before rebuilding.
		thumbHeightSpinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				requestNewThumbs(true);
			}
		});

		newRow();
		JSpinner deep = addIntegerSpinnerOption("Auto-expand tree maximum depth",
				"folders deep", 1, 99, 1, 10, null);
		deep.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				requestNewThumbs(false);
			}
		});

		newRow(GAP_LARGE);
		JCheckBox showTooltips = addBooleanCheckBoxOption(
				"Show tooltips", true);
		showTooltips.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				requestNewThumbs(false);
			}
		});

		newRow();
		JCheckBox showFilenames = addBooleanCheckBoxOption(
				"Show file names", false);
		showFilenames.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				requestNewThumbs(false);
			}
		});

		newRow();
		JCheckBox showFolderNames = addBooleanCheckBoxOption(
				"Show folder names", true);
		showFolderNames.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				requestNewThumbs(false);
			}
		});
		newRow();
		JCheckBox showRoot = addBooleanCheckBoxOption(
 "Show root", false);
		showRoot.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				requestNewThumbs(false);
			}
		});

		newRow();
		JCheckBox selectRand = addBooleanCheckBoxOption(
 "Select random", true);
		selectRand.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Reinitialises at once rather than through the delayed thumbnail thread, and
				// marks cancel to reinitialise again.
				cancelShouldRefresh = true;
				saveValues();
				browser.reinitSoft(true);
			}
		});
		newRow();
		addSaveValuesListener(addBooleanCheckBoxOption(
				"Store thumbnails permanently", true));

		newGroup("Viewport");
		fade = addStringComboBoxOption("Fade", new String[] {
				"Always",
				"Slideshow only",
				"Never" }, "Always");
		// After saving, the delay spinners are enabled to match the new fade choice.
		fade.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				saveValues();

				updateFadeEnabling();
			}
		});

		fadeDelayNormal = (JSpinner) addSaveValuesListener(addIntegerSpinnerOption(
				"Fade delay normal", "ms", 0, 99999, 10, 250, null));
		fadeDelaySlideshow = (JSpinner) addSaveValuesListener(addIntegerSpinnerOption(
				"Fade delay slideshow", "ms", 0, 99999, 10, 1000, null));

		newRow(GAP_SMALL);
		// Only font families starting with an upper-case letter are offered
		if (fontFamilies == null) {
			fontFamilies = GraphicsEnvironment.getLocalGraphicsEnvironment()
					.getAvailableFontFamilyNames();
			// The regex tests only the first character for A–Z, so families starting with a
			// lower-case, digit or non-Latin letter are dropped.
			ArrayList<String> capitalizedFamilies = new ArrayList<String>();

			for (int i = 0; i < fontFamilies.length; i++) {
				if (fontFamilies[i].matches("^[A-Z].*")) {
					capitalizedFamilies.add(fontFamilies[i]);
				}
			}

			fontFamilies = new String[capitalizedFamilies.size()];
			int i = 0;
			// Removing from the front copies the kept names into the array in their original
			// order.
			while (!capitalizedFamilies.isEmpty()) {
				fontFamilies[i++] = capitalizedFamilies.remove(0);
			}
		}

		JComboBox captionFont = addStringComboBoxOption(
				"Caption font", fontFamilies, "Arial");
		// Two listener forms are needed because combo boxes raise action events while spinners and
		// sliders raise change events; both save and repaint the viewport.
		ActionListener fontChanges = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveValues();
				if (Browser.viewport != null) {
					Browser.viewport.repaint();
				}
			}
		};
		ChangeListener fontChangesListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				saveValues();
				if (Browser.viewport != null) {
					Browser.viewport.repaint();
				}
			}
		};

		captionFont.addActionListener(fontChanges);
		JComboBox captionFontStyle = addStringComboBoxOption(
				"Caption font style",
				new String[] { "Plain", "Bold", "Italic", "Bold Italic" },
				"Plain");
		captionFontStyle.addActionListener(fontChanges);
		JSpinner captionFontSize = addIntegerSpinnerOption(
				"Caption font size", "pt", 2, 99, 1, 18, null);
		captionFontSize.addChangeListener(fontChangesListener);

		newRow(4);
		// This slider has both the generic save listener and the font listener, so each change
		// saves twice and then repaints.
		JSlider transCapSlider = (JSlider) addSaveValuesListener(addIntegerSliderOption(
				"Caption transparency", 0, 100, 50));
		transCapSlider.setLabelTable(getPercTable());
		transCapSlider.setPaintTicks(true);
		transCapSlider.setPaintLabels(true);
		transCapSlider.setPreferredSize(new Dimension(420, 42));
		transCapSlider.addChangeListener(fontChangesListener);

		newRow(4);
		JSlider picInsetsSlider = (JSlider) addSaveValuesListener(addIntegerSliderOption(
				"Picture insets", 0, 50, 4));
		Hashtable labelTable = new Hashtable();
		labelTable.put(new Integer(0), new JLabel(Lang.get("None")));
		labelTable.put(new Integer(25), new JLabel(Lang.get("Medium")));
		labelTable.put(new Integer(50), new JLabel(Lang.get("Large")));
		picInsetsSlider.setLabelTable(labelTable);
		picInsetsSlider.setPaintTicks(true);
		picInsetsSlider.setPaintLabels(true);
		picInsetsSlider.setPreferredSize(new Dimension(420, 42));
		// Changing insets goes through updateFrameBorder, which also resets zoom, no-resize and
		// pan.
		picInsetsSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				updateFrameBorder();
			}
		});

		newRow();
		addSaveValuesListener(addBooleanCheckBoxOption(
				"Allow mouse click actions", true));
		newRow();
		addSaveValuesListener(addBooleanCheckBoxOption(
				"Show feedback", true));
		newRow();
		addSaveValuesListener(addBooleanCheckBoxOption(
				"Show folder feedback", true));
		newRow();
		addSaveValuesListener(addBooleanCheckBoxOption(
				"Show navigation arrows", true));

		newGroup("Applications");
		JTextField photoEditorText = (JTextField) addSaveValuesListener(addStringBrowsableTextFieldOption(
				"Photo editor", "", 0, fileView));
		photoEditorText.setPreferredSize(textboxesSize);
		newRow(GAP_SMALL);
		videoPlayerText = (JTextField) addSaveValuesListener(addStringBrowsableTextFieldOption(
				"Movie player", ".", 0, fileView));
		videoPlayerText.setPreferredSize(textboxesSize);
		newRow(0);
		addHorizontalGap(HORIZONTAL_GAP);
		// Its enabled state is driven by the poller from the movie player path.
		playVideoLooped = addBooleanCheckBoxOption(
				"Play videos in loop mode", true);
		newRow(GAP_SMALL);
		JTextField videoEditorText = (JTextField) addSaveValuesListener(addStringBrowsableTextFieldOption(
				"Video editor", "", 0, fileView));
		videoEditorText.setPreferredSize(textboxesSize);

		newGroup("Other");
		navHideToggle = addBooleanCheckBoxOption("Allow nav bar hide", true);
		// Unticking shows the navigation bar at once; the menus are refreshed either way.
		navHideToggle.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				saveValues();
				if (!navHideToggle.isSelected()) {
					Browser.showNavBar(true);
				}
				Browser.updateMenus();
			}
		});

		newRow(GAP_SMALL);
		addSaveValuesListener(addBooleanCheckBoxOption(
				"Notify changes", true));
		newRow(GAP_SMALL);

		allowDoubleClick = addBooleanCheckBoxOption("Allow double click", true);
		allowDoubleClick.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveValues();

				setEnabledStates();
			}
		});

		newRow();
		addHorizontalGap(HORIZONTAL_GAP);
		doubleClick = addStringComboBoxOption("Double click type",
				"", new String[] { "Window maximized mode",
						"Full screen mode" },
				"Window maximized mode");
		doubleClick.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveValues();

				setEnabledStates();
			}
		});

		// The export directory controls exist only when Browser.isRatio is set.
		if (Browser.isRatio) {
			newRow(GAP_SMALL);
			JTextField exportDirText= (JTextField) addSaveValuesListener(addStringBrowsableTextFieldOption(
					"Export directory", ".", 1, fileView));
			exportDirText.setPreferredSize(textboxesSize);
			newRow();
			addHorizontalGap(HORIZONTAL_GAP);
			addBooleanCheckBoxOption("Delete export on shutdown", true);
		}

		newRow(GAP_SMALL);
		runWithMoreMem = addBooleanCheckBoxOption(
				"Run with more memory", false);
		runWithMoreMem.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				saveValues();
			}
		});
		newRow();
		addHorizontalGap(HORIZONTAL_GAP);
		// setEnabledStates enables this spinner and the Java command field only while "Run with
		// more memory" is ticked.
		memoryAllocation = (JSpinner) addSaveValuesListener(addIntegerSpinnerOption(
 "Memory allocation",
				"Mb", 1, 999, 10, 64,
				null));
		javaCommand = (JTextField) addSaveValuesListener(addStringBrowsableTextFieldOption(
				"Java command", "java", 0, fileView));
		// 58 percent of the text box width, e.g. 315 px × 0.58 = 182.7, truncated to 182.
		javaCommand.setPreferredSize(new Dimension((int) (textboxesSize
				.getWidth() * 0.58), (int) textboxesSize.getHeight()));

		newRow(GAP_SMALL);
		lang = (JComboBox) addSaveValuesListener(addStringComboBoxOption(
				"Language",
				new String[] { "Chinese (Traditional)", "Chinese (Simplified)",
						"English", "French", "German", "Hindi", "Italian",
						"Japanese", "Spanish", "Swedish", "Russian" }, "English"));
		// Tracks the last index so the restart alert shows once per real change, even though a
		// selection change raises more than one item event.
		lastLang = lang.getSelectedIndex();
		lang.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (lastLang != lang.getSelectedIndex()) {
					Dialogs.alert(frame, Lang.get("Restart required"),
							Lang.get("This change will take effect when you restart the app"));
				}
				lastLang = lang.getSelectedIndex();
			}
		});

		newRow();
		addComponent(restoreAppDefaultsButton);

		setEnabledStates();

		frame.setIconImage(Icons.getAppIcon(16, true));
		frame.setResizable(false);
		// Read after all controls are built.
		savedFrameBorderPerc = Opts.getIntegerOption("Picture insets", 1);
		Browser.setAlwaysOnTop();
	}

	private void saveAndReboot() {
		saveValues();
		reboot();
	}

	static int lastLang = 0;
	static JComboBox lang;

	/**
	 * Follows the order of the fade choices: index 0 ("Always") enables both delays, 1 ("Slideshow
	 * only") only the slideshow delay, and any other index neither.
	 */
	private void updateFadeEnabling() {
		if (fade.getSelectedIndex() == 0) {
			fadeDelayNormal.setEnabled(true);
			fadeDelaySlideshow.setEnabled(true);
		} else if (fade.getSelectedIndex() == 1) {
			fadeDelayNormal.setEnabled(false);
			fadeDelaySlideshow.setEnabled(true);
		} else {
			fadeDelayNormal.setEnabled(false);
			fadeDelaySlideshow.setEnabled(false);
		}
	}

	/**
	 * Applies the focused border and redraws the dialog's content.
	 */
	private void borderUpdate() {
		Borders.setFrameBorder(Borders.BORDER_FOCUSED);
		lastBorder = Borders.BORDER_FOCUSED;
		frame.getContentPane().repaint();
	}

	/**
	 * Colour chooser callback. It makes the dialog's options the global Opts.opts and saves them.
	 * It then refreshes everything drawn with the colours: borders, menu toggle, advance feedback,
	 * tree and window icon.
	 */
	public void colorChanged() {
		WinSnap.cl1 = null;
		Opts.opts = opts;
		Opts.saveOptions();

		Borders.updateBorders();
		Browser.updateMenuToggleButton();
		Actions.updatePicAdvanceFeedback();
		Browser.tree.updateUI();
		Window.frame.setIconImage(Viewport.browser.getAppIcon());
		frame.getContentPane().repaint();
	}

	/**
	 * Delays rebuilds: the previous thread, if still waiting, is flagged done so it skips its
	 * work, and a new one waits 740 ms. Changes at 0 ms and 300 ms leave one rebuild at about 1040
	 * ms.
	 */
	private void requestNewThumbs(boolean del) {
		saveValues();
		if (lastNewThumbs != null && !lastNewThumbs.done) {
			lastNewThumbs.done = true;
		}
		lastNewThumbs = new NewThumbsThread(del);
		lastNewThumbs.start();

		cancelShouldRefresh = true;
	}

	/**
	 * Static, so a rebuild requested from one dialog can be cancelled by the next request from any
	 * dialog.
	 */
	static NewThumbsThread lastNewThumbs;

	class NewThumbsThread extends Thread {

		boolean done = false;
		boolean del = false;

		public NewThumbsThread(boolean del) {
			this.del = del;
		}

		/**
		 * If not cancelled during the wait, it optionally deletes thumbnails, then resets the
		 * view, rebuilds the tree and soft-reinitialises the browser.
		 */
		public void run() {
			try {
				sleep(740);
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
			if (!done) {
				if (del) {
					ThumbnailMaker.deleteAllThumbs();
				}
				updateFrameBorder();
				Browser.tree.init();
				browser.reinitSoft(true);
			}
		}
	}

	/**
	 * Applies the current control values and refreshes the window.
	 */
	public void saveValues() {
		// The cached Viewport.bi is cleared before the values are stored. The steps after the
		// stored values refresh the tree background, the menu button and the main window, then
		// recompute which controls are enabled.
		Viewport.bi = null;
		super.saveValues();

		Viewport.browser.updateTreeBackground();
		Browser.updateMenuToggleButton();
		if (Window.frame != null && Window.frame.getContentPane() != null) {
			Window.frame.getContentPane().repaint();
		}
		Browser.treeWrap.repaint();
		setEnabledStates();
	}

	/**
	 * Saves, then puts the viewport back to an unzoomed, unpanned fit. Magnification goes to 1,
	 * no-resize mode is switched off if on and both offsets go to 0 before resetThenMove.
	 */
	private void updateFrameBorder() {
		saveValues();

		Viewport.pv.magnify = 1;
		if (Viewport.noResize) {
			browser.viewport.toggleNoResize();
		}
		Viewport.pv.offsetX = 0;
		Viewport.pv.offsetY = 0;
		if (Browser.viewport != null) {
			Viewport.resetThenMove();
		}
		if (Window.frame != null) {
			Window.frame.getContentPane().repaint();
		}
	}

	/**
	 * Called when any action or state change happens
	 */
	private void setEnabledStates() {
		// It reads fields assigned in init, so it must not run before init has built the controls.
		// Memory and Java command follow "Run with more memory". Border colours, full-screen
		// border and window transparency follow minimal borders.
		memoryAllocation.setEnabled(runWithMoreMem.isSelected());
		javaCommand.setEnabled(runWithMoreMem.isSelected());

		if (!minWinBorders.isSelected()) {
			minBorderCol.setEnabled(false);
			minBorderActualCol.setEnabled(false);
			minBorderUnfocusedCol.setEnabled(false);

			showBorderFullScreen.setEnabled(false);
		} else {
			minBorderCol.setEnabled(true);
			minBorderActualCol.setEnabled(true);
			minBorderUnfocusedCol.setEnabled(true);
			showBorderFullScreen.setEnabled(true);
		}
		
		minBorderCol.repaint();
		minBorderActualCol.repaint();
		minBorderUnfocusedCol.repaint();

		autoCloseTimeoutSpinner.setEnabled(enableAutoCloseCheckbox.isSelected());

		if (winSnap.isSelected()) {
			winSnapCol.setEnabled(true);
		} else {
			winSnapCol.setEnabled(false);
		}
		if (allowDoubleClick.isSelected()) {
			doubleClick.setEnabled(true);
		} else {
			doubleClick.setEnabled(false);
		}

		updateFadeEnabling();

		if (minWinBorders.isSelected()) {
			transWinSlider.setEnabled(true);
		}else {
			transWinSlider.setEnabled(false);
		}

		Browser.toggleMaximizedButtonToMaximize();
	}

	/**
	 * Updates the enabled states, waits 500 ms and then soft-reinitialises the browser.
	 */
	class ReinitThread extends Thread {
		public void run() {
			setEnabledStates();

			try {
				sleep(500);
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}

			browser.reinitSoft();
		}
	}

	/**
	 * Saves the given options and refreshes the window.
	 * 
	 * @param opts
	 *            to save.
	 */
	public void save(Options opts) {
		// The options are written and the tree background refreshed at once. Both frames are
		// repainted later on the event thread, and only if the main frame and its content pane
		// exist.
		Opts.saveOptions(opts, false);
		Viewport.browser.updateTreeBackground();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (Window.frame != null && Window.frame.getContentPane() != null) {
					Window.frame.getContentPane().repaint();
					frame.getContentPane().repaint();
				}
			}
		});
		Browser.doDateDiff();
	}

	/**
	 * Called on cancel. May refresh.
	 */
	public void cancel() {
		// The window transparency is reapplied, and the recorded picture insets go back into
		// Opts.opts before shutDown saves the cancelled options.
		Browser.updateWindowTransparency();
		MenuBar.bi = null;
		Opts.opts.integers.put("Picture insets", savedFrameBorderPerc);

		shutDown(true);

		// When both flags are set, the hard reinit runs before the soft one.
		if (cancelShouldRefreshHard) {
			browser.reinitHard();
		}
		if (cancelShouldRefresh) {
			browser.reinitSoft(true);
		}

		frame.getContentPane().repaint();
		
		Viewport.bi = null;
		Actions.updatePicAdvanceFeedback();
		Browser.updateMenuToggleButton();
		frame.getContentPane().repaint();
	}

	protected void shutDown(boolean isCancel) {
		// On cancel, savedOpts gets back the auto-collapse flags and layout read in ourInit. On
		// save, only the auto-collapse flags go back into opts, so the chosen layout stays.
		if (isCancel) {
			savedOpts.booleans.put("Auto-collapse navigation bar", saveAutoHideNavBar);
			savedOpts.booleans.put("Auto-collapse slides menu", saveAutoHideMenu);
			savedOpts.strings.put("Layout", saveLayout);
			
			save(savedOpts);
		}else {
			opts.booleans.put("Auto-collapse navigation bar", saveAutoHideNavBar);
			opts.booleans.put("Auto-collapse slides menu", saveAutoHideMenu);
			
			save(opts);
		}
		
		// The dialog is marked closed and the poller stopped before the superclass shuts down. Any
		// open colour choosers are disposed afterwards.
		Browser.optionsShowing = false;
		Browser.optionsDialog = null;
		if (greyDefaults != null) {
			greyDefaults.kill();
		}
		new AlwaysOnTopRestore().start();

		super.shutDown(isCancel);

		Borders.updateBorders();
		
		if (backgroundChooser != null && backgroundChooser.isVisible()) {
			backgroundChooser.dispose();
		}
		if (foregroundChooser != null && foregroundChooser.isVisible()) {
			foregroundChooser.dispose();
		}
	}
	
	/**
	 * Waits 500 ms, then puts the main window back on top if "Window always on top" is set.
	 */
	class AlwaysOnTopRestore extends Thread {
		public void run() {
			Actions.sleep(500);

			if (Opts.getBooleanOption("Window always on top", false)) {
				Window.frame.setAlwaysOnTop(true);
			}
		}
	}

	/**
	 * The auto-collapse flags are forced off while the dialog is open, so comparing them would
	 * always make the options differ from the defaults. "Advance type" is also left out of the
	 * comparison.
	 */
	private static boolean isComparedKey(String key) {
		if (key.equals("Auto-collapse navigation bar")
				|| key.equals("Auto-collapse slides menu")
				|| key.equals("Advance type"))
			return false;
		return true;
	}

	/**
	 * Returns the next key cast to String; the two maps are not used.
	 */
	private static String nextKey(Iterator keys, HashMap mine, HashMap theirs) {
		return (String) keys.next();
	}

	/**
	 * One-way comparison over the keys of first only; a key that is missing or null in either map
	 * is skipped. Integers {"Thumbnail height": 100} against 120 returns false. If second lacks
	 * the key, the result is true. Colours are compared by getRGB, so alpha counts.
	 */
	public static boolean optionsAreEqual(Options first, Options second) {
		Iterator keys = first.integers.keySet().iterator();
		while (keys.hasNext()) {
			String key = nextKey(keys, first.integers, second.integers);
			if (first.integers.get(key) == null || second.integers.get(key) == null)
				continue;
			if (first.integers.get(key).intValue() != second.integers.get(key).intValue()
					&& isComparedKey(key)) {
				return false;
			}
		}
		keys = first.booleans.keySet().iterator();
		while (keys.hasNext()) {
			String key = nextKey(keys, first.booleans, second.booleans);
			if (first.booleans.get(key) == null || second.booleans.get(key) == null)
				continue;
			if (first.booleans.get(key).booleanValue() != second.booleans.get(key).booleanValue()
					&& isComparedKey(key))
				return false;
		}
		keys = first.doubles.keySet().iterator();
		while (keys.hasNext()) {
			String key = nextKey(keys, first.doubles, second.doubles);
			if (first.doubles.get(key) == null || second.doubles.get(key) == null)
				continue;
			if (first.doubles.get(key).doubleValue() != second.doubles.get(key).doubleValue()
					&& isComparedKey(key))
				return false;
		}
		keys = first.floats.keySet().iterator();
		while (keys.hasNext()) {
			String key = nextKey(keys, first.floats, second.floats);
			if (first.floats.get(key) == null || second.floats.get(key) == null)
				continue;
			if (first.floats.get(key).floatValue() != second.floats.get(key).floatValue()
					&& isComparedKey(key))
				return false;
		}
		keys = first.strings.keySet().iterator();
		while (keys.hasNext()) {
			String key = nextKey(keys, first.strings, second.strings);
			if (first.strings.get(key) == null || second.strings.get(key) == null)
				continue;
			if (!first.strings.get(key).equals(second.strings.get(key)) && isComparedKey(key))
				return false;
		}
		keys = first.colors.keySet().iterator();
		while (keys.hasNext()) {
			String key = nextKey(keys, first.colors, second.colors);
			if (first.colors.get(key) == null || second.colors.get(key) == null)
				continue;
			if (first.colors.get(key).getRGB() != second.colors.get(key).getRGB() && isComparedKey(key))
				return false;
		}
		return true;
	}

}
