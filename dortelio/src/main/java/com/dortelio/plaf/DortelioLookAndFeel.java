/*
 * Defines a Swing look and feel that keeps Metal's UI classes but swaps in Dortelio UI classes for
 * most components, and applies theme colours, fonts and borders. Colours come from Theme by key
 * when this class is initialized and are held in public static fields. The constructor fills in
 * the few statics that depend on others, then init copies the statics into UIManager.
 * initClassDefaults, which Swing calls when it builds the defaults table, maps each component's UI
 * key to a Dortelio class name.
 */
package com.dortelio.plaf;

import com.dortelio.util.GraphicsOps;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.metal.MetalLookAndFeel;

public class DortelioLookAndFeel extends MetalLookAndFeel {
	
	/**
	 * Fixed RGB constants, unlike the fields below, which come from Theme by key.
	 */
	public final static Color 	MAIZE = new Color(236,222,20);
	public final static Color 	BLUE = new Color(28,34,67);
	public final static Color 	GREEN = new Color(154,235,154);
	public final static String GREEN_HEX = "AEFFAE";
	
	/**
	 * Each value is read once, when the class is first initialized. These fields are mutable, but
	 * init copies them into UIManager only when an instance is built. A change made after that
	 * does not reach UIManager until another instance is constructed.
	 */
	public static Color		foregroundCol = Theme.getCol("foreground");
	public static String	foregroundHexCol = Theme.getHexCol("foregroundHex");
	public static Color		backgroundCol = Theme.getCol("background");
	public static String	backgroundHexCol = Theme.getHexCol("backgroundHex");
	public static Color		textBackgroundCol = Theme.getCol("textBackground");
	public static Color		textForegroundCol = Theme.getCol("textForeground");
	public static Color		textBorderCol = Theme.getCol("textBorder");
	public static Color		textDisabledBorderCol = Theme.getCol("textDisabledBorder");
	public static String	textForegroundHexCol = Theme.getHexCol("textForegroundHex");
	public static Color		buttonBorderCol = Theme.getCol("buttonBorder");
	public static Color		buttonBorderDisabledCol = Theme.getCol("buttonBorderDisabled");
	public static Color		buttonBackgroundCol = Theme.getCol("buttonBackground");
	public static Color		buttonBackgroundDisabledCol = Theme.getCol("buttonBackgroundDisabled");
	public static Color		buttonForegroundDisabledCol = Theme.getCol("buttonForegroundDisabled");
	
	public static Color		buttonForegroundCol = Theme.getCol("buttonForeground");
	public static Color		buttonPressedCol = Theme.getCol("buttonPressed");
	public static Color		buttonHoverCol = Theme.getCol("buttonHover");
	public static Color		tabbedPaneForeground = Theme.getCol("tabbedPaneForeground");
	public static Color		tabbedPaneUnselectedForeground = Theme.getCol("tabbedPaneUnselectedForeground");
	public static Color		selectionBackgroundCol =  Theme.getCol("selectionBackground");
	public static Color		selectionForegroundCol =  Theme.getCol("selectionForeground");
	public static Color		 menuSelectionBackgroundCol = Theme.getCol("menuSelectionBackground");
	public static Color		 menuSelectionForegroundCol = Theme.getCol("menuSelectionForeground");
	public static Color 	 focusHighlightCol = Theme.getCol("focusHighlight");
	public static Color		 menuBarBackgroundCol = Theme.getCol("menuBarBackground");
	public static Color		 popupMenuBackgroundCol = Theme.getCol("popupMenuBackground");
	public static Color		 popupMenuForegroundCol = Theme.getCol("popupMenuForeground");
	public static Color		 popupMenuBorderCol = Theme.getCol("popupMenuBorder");
	public static Color		 toolTipBackgroundCol = Theme.getCol("toolTipBackground");
	public static Color	 	 toolTipForegroundCol = Theme.getCol("toolTipForeground");
	public static Color		 splitPaneGripLightCol = Theme.getCol("splitPaneGripLight");
	public static Color		 splitPaneGripDarkCol = Theme.getCol("splitPaneGripDark");
	public static Color		 tabbedPaneContentBorderGrey = Theme.getCol("tabbedPaneContentBorderGrey");
	
	
	
	/**
	 * Base text font. The constructor gives it to the menu item, label, check box and cell
	 * renderer font fields.
	 */
	public static Font PLAIN_TEXT_FONT = new Font("Arial", Font.PLAIN, 13);
	
	public static Font titledBorderFont = new Font("Arial", Font.BOLD, 15);
	public static Font buttonFont = new Font("Arial", Font.PLAIN, 14);
	/**
	 * Null until the constructor runs, so any code reading it before a DortelioLookAndFeel exists
	 * gets null.
	 */
	public static Font menuItemFont;
	public static Font labelFont;
	public static Font checkBoxFont;
	public static Font tabbedPaneFont = new Font("Verdana", Font.PLAIN, 15);
	public static Font cellRendererFont;
	
	
	/**
	 * Two one-pixel matte borders. titledBorder nests the inside one within the outside one, so a
	 * titled border is a 2-pixel frame in two theme colours.
	 */
	public static final Border titledBorderInside = BorderFactory.createMatteBorder(1, 1, 1, 1, Theme.getCol("titledBorderCol1"));
	public static final Border titledBorderOutside = BorderFactory.createMatteBorder(1, 1, 1, 1, Theme.getCol("titledBorderCol2"));
	public static Border titledBorder = BorderFactory.createCompoundBorder(titledBorderOutside, titledBorderInside);
	/**
	 * Built in the constructor because it depends on popupMenuBorderCol.
	 */
	public static Border popupMenuBorder;
	public static Border toolTipBorder = BorderFactory.createLineBorder(Theme.getCol("toolTipBorder"));
	/**
	 * The empty borders only add padding, in top, left, bottom, right order. For example,
	 * buttonBorder adds 9+9 = 18 px to a button's width and 4+4 = 8 px to its height.
	 */
	public static Border menuItemBorder = BorderFactory.createEmptyBorder(3, 2, 3, 2);
	public static Border cellRendererBorder = BorderFactory.createEmptyBorder(5, 6, 5, 4);
	public static Border spinnerEditorBorder = BorderFactory.createEmptyBorder(4, 6, 3, 4);
	public static Border textBorder = BorderFactory.createEmptyBorder(4, 6, 5, 4);
	public static Border buttonBorder = BorderFactory.createEmptyBorder(4, 9, 4, 9);
	public static Border spinnerBorder = BorderFactory.createEmptyBorder(0, 0, 1, 0);
	public static Border comboBoxBorder = BorderFactory.createEmptyBorder(0, 2, 0, 0);
	
	public static int buttonCornerRoundSize = 3;
	public static int textCornerRoundSize = 8;
	public static int comboBoxButtonWidth = 18;
	/**
	 * Insets order is top, left, bottom, right. init publishes this as
	 * TabbedPane.contentBorderInsets, giving 5 px above the tab content and 4 px on the other
	 * sides.
	 */
	public static Insets tabbedPaneContentInsets = new Insets(5, 4, 4, 4);
	public static boolean textAntiAliasing = false;
	public static boolean translucentMenus = true;
	
	/**
	 * Same string as getDescription.
	 */
	public String getID() {
		return "Dortelio Look and Feel";
	}
	
	/**
	 * These assignments must come before init, which reads them. If they came after, init would
	 * put null fonts and a null popup border into UIManager.
	 */
	public DortelioLookAndFeel() {
		menuItemFont = PLAIN_TEXT_FONT;
		labelFont = PLAIN_TEXT_FONT;
		checkBoxFont = PLAIN_TEXT_FONT;
		cellRendererFont = PLAIN_TEXT_FONT;
		// Replaces the theme value read for tabbedPaneUnselectedForeground. Once an instance
		// exists, unselected tabs use the general foreground colour.
		tabbedPaneUnselectedForeground = foregroundCol;
		popupMenuBorder = BorderFactory.createLineBorder(popupMenuBorderCol);
		init();
	}
	
	/**
	 * Puts values into UIManager's own defaults, which take precedence over the look-and-feel
	 * table built by initClassDefaults. One try block covers every put. If any step throws, the
	 * trace is printed, the remaining keys are skipped and the keys already set stay in place.
	 */
	private void init() {
		try {
			UIManager.put("ToolTip.background", toolTipBackgroundCol);
			UIManager.put("ToolTip.foreground", toolTipForegroundCol);
			UIManager.put("ToolTip.border", toolTipBorder);
			UIManager.put("TitledBorder.titleColor", foregroundCol);
			UIManager.put("TitledBorder.border", titledBorder);
			UIManager.put("TitledBorder.font", titledBorderFont);
			UIManager.put("Panel.background", backgroundCol);
			UIManager.put("Panel.foreground", foregroundCol);
			UIManager.put("Label.background", backgroundCol);
			UIManager.put("Label.foreground", foregroundCol);
			UIManager.put("Label.font", labelFont);
			UIManager.put("CheckBox.font", checkBoxFont);
			UIManager.put("CheckBoxMenuItem.border", menuItemBorder);
			UIManager.put("RadioButtonMenuItem.border", menuItemBorder);
			UIManager.put("CheckBoxMenuItem.font", menuItemFont);
			UIManager.put("RadioButtonMenuItem.font", menuItemFont);
			UIManager.put("SliderMenuItem.font", menuItemFont);   // our slider menu
			UIManager.put("Button.background", buttonBackgroundCol);
			UIManager.put("Button.hoverBackground", buttonHoverCol);
			UIManager.put("Button.foreground", buttonForegroundCol);
			UIManager.put("Button.select", buttonPressedCol);
			UIManager.put("PopupMenu.border", popupMenuBorder);
			UIManager.put("Menu.selectionForeground", menuSelectionForegroundCol);
			UIManager.put("Menu.selectionBackground", menuSelectionBackgroundCol);
			UIManager.put("MenuItem.selectionForeground", menuSelectionForegroundCol);
			UIManager.put("MenuItem.selectionBackground", menuSelectionBackgroundCol);
			UIManager.put("CheckBoxMenuItem.selectionForeground", menuSelectionForegroundCol);
			UIManager.put("CheckBoxMenuItem.selectionBackground", menuSelectionBackgroundCol);
			UIManager.put("RadioButtonMenuItem.selectionForeground", menuSelectionForegroundCol);
			UIManager.put("RadioButtonMenuItem.selectionBackground", menuSelectionBackgroundCol);
			UIManager.put("TabbedPane.foreground", tabbedPaneForeground);
			UIManager.put("TabbedPane.unselectedForeground", tabbedPaneUnselectedForeground);
			UIManager.put("TabbedPane.font", tabbedPaneFont);
			UIManager.put("TabbedPane.selectHighlight", Theme.getCol("tabbedPaneSelectHighlight"));
			UIManager.put("TabbedPane.highlight", Theme.getCol("tabbedPaneHighlight"));
			UIManager.put("TabbedPane.light", Theme.getCol("tabbedPaneLight"));
			UIManager.put("TabbedPane.focus", Theme.getCol("tabbedPaneFocus"));
			UIManager.put("TabbedPane.background", backgroundCol);
			UIManager.put("TabbedPane.selected", selectionBackgroundCol);
			UIManager.put("TabbedPane.darkShadow", selectionBackgroundCol);
			UIManager.put("TabbedPane.contentAreaColor", selectionBackgroundCol);
			UIManager.put("TabbedPane.contentBorderInsets", tabbedPaneContentInsets);
			// The same derived focus colour is computed separately for buttons, check boxes and
			// radio buttons.
			UIManager.put("Button.focus", GraphicsOps.getRatioCol(selectionBackgroundCol, 1f, .66f));
			UIManager.put("CheckBox.focus", GraphicsOps.getRatioCol(selectionBackgroundCol, 1f, .66f));
			UIManager.put("RadioButton.focus", GraphicsOps.getRatioCol(selectionBackgroundCol, 1f, .66f));
			UIManager.put("CheckBox.background", backgroundCol);
			UIManager.put("CheckBox.foreground", foregroundCol);
			
			// Zero margin so nothing pads the check box beyond its icon and text.
			UIManager.put("CheckBox.margin", new Insets(0,0,0,0));
			
			// The pressed and pressed-checked states both reuse the checked image.
			UIManager.put("CheckBox.icon", new ImageIcon(DortelioCheckBoxUI.getCheckBoxIcon()));
			UIManager.put("CheckBox.iconChecked", new ImageIcon(DortelioCheckBoxUI.getCheckBoxCheckedIcon()));
			UIManager.put("CheckBox.iconPressed", new ImageIcon(DortelioCheckBoxUI.getCheckBoxCheckedIcon()));
			UIManager.put("CheckBox.iconPressedChecked", new ImageIcon(DortelioCheckBoxUI.getCheckBoxCheckedIcon()));
			UIManager.put("CheckBox.iconDisabled", new ImageIcon(DortelioCheckBoxUI.getCheckBoxDisabledIcon()));
			
			UIManager.put("RadioButton.background", backgroundCol);
			UIManager.put("RadioButton.foreground", foregroundCol);
			UIManager.put("ScrollPane.background", backgroundCol);
			UIManager.put("ScrollPane.foreground", foregroundCol);
			UIManager.put("Slider.background", backgroundCol);
			UIManager.put("Slider.foreground", foregroundCol);
			UIManager.put("OptionPane.background", backgroundCol);
			UIManager.put("OptionPane.messageForeground", foregroundCol);
			UIManager.put("EditorPane.background", textBackgroundCol);
			UIManager.put("TextField.background", textBackgroundCol);
			UIManager.put("TextField.foreground", textForegroundCol);
			UIManager.put("FormattedTextField.background", textBackgroundCol);
			UIManager.put("FormattedTextField.foreground", textForegroundCol);
			UIManager.put("PasswordField.background", textBackgroundCol);
			UIManager.put("PasswordField.foreground", textForegroundCol);
			UIManager.put("TextArea.background", textBackgroundCol);
			UIManager.put("TextArea.foreground", textForegroundCol);
			UIManager.put("TextPane.background", textBackgroundCol);
			UIManager.put("TextPane.foreground", textForegroundCol);
			UIManager.put("ComboBox.background", textBackgroundCol);
			UIManager.put("ComboBox.foreground", textForegroundCol);
			UIManager.put("Spinner.background", textBackgroundCol);
			UIManager.put("Spinner.foreground", textForegroundCol);
			UIManager.put("Table.background", textBackgroundCol);
			UIManager.put("Table.foreground", textForegroundCol);
			UIManager.put("DesktopPane.background", textBackgroundCol);
			UIManager.put("DesktopPane.foreground", textForegroundCol);
			UIManager.put("List.background", textBackgroundCol);
			UIManager.put("List.foreground", textForegroundCol);
			UIManager.put("ColorChooser.background", backgroundCol);
			UIManager.put("ColorChooser.foreground", foregroundCol);
			UIManager.put("Viewport.background", backgroundCol);
			UIManager.put("Viewport.foreground", foregroundCol);
			UIManager.put("Dialog.background", backgroundCol);
			UIManager.put("Dialog.foreground", foregroundCol);
			UIManager.put("Frame.background", backgroundCol);
			UIManager.put("Frame.foreground", foregroundCol);
			UIManager.put("Window.background", backgroundCol);
			UIManager.put("Window.foreground", foregroundCol);
			
			// Combo boxes, text components, lists and desktop panes all share one selection colour
			// pair.
			UIManager.put("ComboBox.selectionBackground", selectionBackgroundCol);
			
			UIManager.put("ComboBox.selectionForeground", selectionForegroundCol);
			UIManager.put("FormattedTextField.selectionBackground", selectionBackgroundCol);
			
			UIManager.put("FormattedTextField.selectionForeground", selectionForegroundCol);
			UIManager.put("TextField.selectionBackground", selectionBackgroundCol);
			UIManager.put("TextField.selectionForeground", selectionForegroundCol);
			UIManager.put("TextArea.selectionBackground", selectionBackgroundCol);
			UIManager.put("TextArea.selectionForeground", selectionForegroundCol);
			UIManager.put("PasswordField.selectionBackground", selectionBackgroundCol);
			UIManager.put("PasswordField.selectionForeground", selectionForegroundCol);
			UIManager.put("TextPane.selectionBackground", selectionBackgroundCol);
			UIManager.put("TextPane.selectionForeground", selectionForegroundCol);
			UIManager.put("EditorPane.selectionBackground", selectionBackgroundCol);
			UIManager.put("EditorPane.selectionForeground", selectionForegroundCol);
			UIManager.put("List.selectionBackground", selectionBackgroundCol);
			UIManager.put("List.selectionForeground", selectionForegroundCol);
			UIManager.put("DesktopPane.selectionBackground", selectionBackgroundCol);
			UIManager.put("DesktopPane.selectionForeground", selectionForegroundCol);
			
			// The caret is drawn in the selection background colour.
			UIManager.put("TextField.caretForeground", selectionBackgroundCol);
			UIManager.put("FormattedTextField.caretForeground", selectionBackgroundCol);
			UIManager.put("PasswordField.caretForeground", selectionBackgroundCol);
			UIManager.put("TextArea.caretForeground", selectionBackgroundCol);
			UIManager.put("TextPane.caretForeground", selectionBackgroundCol);
			UIManager.put("EditorPane.caretForeground", selectionBackgroundCol);
			
			// The value is boxed to an Integer: a 2-pixel gap between the check box icon and its
			// text.
			UIManager.put("CheckBox.iconTextGap", 2);
		} catch (Exception exc) {
			exc.printStackTrace(System.err);
		}
	}
	
	public String getDescription() {
		return "Dortelio Look and Feel";
	}
	
	public boolean isNativeLookAndFeel() {
		return false;
	}
	
	/**
	 * Returning true means UIManager.setLookAndFeel accepts this look and feel on any platform.
	 */
	public boolean isSupportedLookAndFeel() {
		return true;
	}
	
	/**
	 * super runs first so Metal's UI classes remain for every key not listed here; putDefaults
	 * then overwrites the listed keys.
	 */
	protected void initClassDefaults(UIDefaults table) {
		super.initClassDefaults(table);
		
		// Class names are built from this prefix. For example, "ButtonUI" maps to
		// "com.dortelio.plaf.DortelioButtonUI", and renaming one of those classes means changing
		// its string here too.
		final String pfix = "com.dortelio.plaf.Dortelio";
		
		// The entries alternate between a key and a class name. FormattedTextFieldUI shares
		// DortelioTextFieldUI, and TreeUI is set back to Metal's tree UI by name.
		Object[] defaults = { "ButtonUI", pfix + "ButtonUI",
			"ToggleButtonUI", pfix + "ToggleButtonUI",
			"ComboBoxUI",pfix + "ComboBoxUI",
			"MenuUI", pfix + "MenuUI",
			"MenuItemUI", pfix + "MenuItemUI",
			"CheckBoxMenuItemUI", pfix+ "CheckBoxMenuItemUI",
			"RadioButtonMenuItemUI", pfix+ "RadioButtonMenuItemUI",
			"PopupMenuUI", pfix + "PopupMenuUI",
			"TextFieldUI", pfix + "TextFieldUI",
			"FormattedTextFieldUI", pfix+ "TextFieldUI",
			"PasswordFieldUI", pfix + "PasswordFieldUI",
			"TextAreaUI", pfix + "TextAreaUI",
			"ScrollPaneUI", pfix + "ScrollPaneUI",
			"TabbedPaneUI", pfix + "TabbedPaneUI",
			"CheckBoxUI", pfix + "CheckBoxUI",
			"RadioButtonUI", pfix + "RadioButtonUI",
			"ScrollBarUI", pfix + "ScrollBarUI",
			"SliderUI", pfix + "SliderUI",
			"SpinnerUI", pfix + "SpinnerUI",
			"SplitPaneUI", pfix + "SplitPaneUI",
			"SeparatorUI", pfix + "SeparatorUI",
			"PanelUI", pfix + "PanelUI",
			"LabelUI", pfix + "LabelUI",
			"TreeUI",  "javax.swing.plaf.metal.MetalTreeUI"
		};
		
		table.putDefaults(defaults);
	}
}
