/*
 * Builds a tabbed options window from calls a subclass makes inside init(). Each add...Option
 * method creates a Swing control, seeds it from opts or the given initial value, places it in the
 * current row and records it in a per-type map keyed by option name. Rows are stacked into group
 * panels, and each group becomes one tab. OK copies the controls back into opts and calls save;
 * Cancel or closing the window calls save with the snapshot taken at start, then hides and
 * disposes the frame on a separate thread. Labels track their control's enabled state through
 * polling threads that stop once the window has closed.
 */
package com.dortelio.util;

import com.dortelio.plaf.DortelioLookAndFeel;
import com.dortelio.plaf.DortelioPanelUI;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileView;

/// a generic options dialog that works for both application and defaults.
public class OptionsDialog extends JPanel implements ActionListener, WindowListener {
    /**
     * Used as the height of combo boxes and spinners and of text field sizes. It is public and
     * non-final, and it is read only when each control is built, so a change affects only controls
     * added afterwards.
     */
    public static int TEXT_HEIGHT = 24;

    /**
     * Subclass overrides and puts code in here.
     */
    public void init() {
    }

    /**
     * Override in subclass.
     * <p>
     * Called when option values are saved or restored.
     */
    public void save(Options opts) {
    }

    /**
     * Override in subclass.
     * <p>
     * Called on Cancel button press.
     */
    public void cancel() {
        // When this runs from ShutDownThread, done is already true, so shutDown returns at once.
        // If a subclass calls cancel() directly, it starts the full cancel path instead.
        shutDown(true);
    }

    //
    // Add basic option components.
    //

    /**
     * How much space should separate buttons, boxes, etc.
     */
    static int GAP_WIDTH = 8;

    /**
     * Pad size between border of group of components and borderlayout.
     */
    int groupPadding = 8;

    /**
     * Pad size between border of tabbedpane and edge.
     */
    int mainPadding = 4;

    /**
     * Adds the given amount of horizontal space
     */
    public void addHorizontalGap(int width) {
        // The rigid area is width by 2 pixels. currentRow must already exist; Init.run calls
        // newRow before the subclass init(), so that holds for calls made from init().
        currentRow.add(Box.createRigidArea(new Dimension(width, 2)));
    }

    /**
     * Adds gap_width amount of horizontal space
     */
    public void addHorizontalGap() {
        addHorizontalGap(GAP_WIDTH);
    }

    /**
     * Adds a button for the given action to the current row.
     */
    public JButton addButtonOption(Action act) {
        // The button is not put in any option map, so saveValues and RestoreValuesThread never
        // touch it.
        JButton ret = new JButton(act);
        currentRow.add(ret);
        addHorizontalGap();
        return ret;
    }

    /**
     * Maps displayed combo box labels back to their option values.
     */
    private static HashMap<String, String> comboBoxKeys = new HashMap<String, String>();
    /**
     * These are static, so at most one background and one foreground chooser exist across all
     * dialogs. ColorChooserActionListener creates each one on first use and brings it to the front
     * on later presses.
     */
    public static ColorChooserDialog backgroundChooser;
    public static ColorChooserDialog foregroundChooser;

    /**
     * The option name doubles as the heading label.
     */
    public JComboBox addStringComboBoxOption(String name, String[] values, String initialValue) {
        return addStringComboBoxOption(name, name, values, initialValue);
    }

    /**
     * The width is the widest displayed label in the combo font, plus comboBoxButtonWidth, plus
     * 15, with a floor of 20. For example, labels of 40 and 60 px with a button width of 16 give
     * 60+16+15 = 91. The starting selection is the stored string if there is one, otherwise
     * initialValue, turned into an index by getIndexOf. An empty label adds the bare combo without
     * a heading.
     */
    public JComboBox addStringComboBoxOption(String name, String label, String[] values, String initialValue) {
        String[] valLabels = new String[values.length];
        int wide = 20;
        JComboBox fntCombo = new JComboBox();
        FontMetrics fm = fntCombo.getFontMetrics(fntCombo.getFont());
        for (int i = 0; i < values.length; i++) {
            valLabels[i] = Lang.get(values[i]);
            // Each displayed label is remembered against its raw value so that saveValues can
            // store the raw value rather than the shown text.
            comboBoxKeys.put(valLabels[i], values[i]);
            int labelWidth = (int) fm.getStringBounds(valLabels[i], fntCombo.getGraphics()).getWidth() + DortelioLookAndFeel.comboBoxButtonWidth + 15;
            wide = Math.max(wide, labelWidth);
        }
        JComboBox ret = new JComboBox(valLabels);
        ret.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        Dimension d = new Dimension(wide, TEXT_HEIGHT);
        // The editor component and the combo get the same width by TEXT_HEIGHT size.
        ret.getEditor().getEditorComponent().setPreferredSize(d);
        ret.setPreferredSize(d);
        if (opts.strings.get(name) != null) {
            // A stored value that is not in values makes getIndexOf return 0, so the first entry
            // is selected.
            int sel = getIndexOf(values, opts.strings.get(name));
            ret.setSelectedIndex(sel);
            selectedComboBoxIndex.put(name, new Integer(sel));
        } else {
            int sel = getIndexOf(values, initialValue);
            ret.setSelectedIndex(sel);
            selectedComboBoxIndex.put(name, new Integer(sel));
        }
        if (!label.equals("")) {
            currentRow.add(getLabeledBox(label, ret));
        } else {
            currentRow.add(ret);
        }
        // Registering here lets saveValues write the selected entry back under name, and lets
        // RestoreValuesThread reselect it.
        comboboxes.put(name, ret);
        addHorizontalGap();
        return ret;
    }

    /**
     * This is a linear search using equals. It returns 0 when nothing matches, including when
     * initialValue is null.
     */
    private int getIndexOf(String[] values, String initialValue) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(initialValue)) return i;
        }
        return 0;
    }

    /* STRINGS */

    /**
     * TextField methods.
     */
    public JTextField addStringTextFieldOption(String name, String initialValue) {
        JTextField field = new JTextField();
        field.setSize(new Dimension(10, TEXT_HEIGHT));
        // A value already in opts takes priority over initialValue.
        if (opts.strings.get(name) != null) {
            field.setText(opts.strings.get(name));
        } else {
            field.setText(initialValue);
        }
        currentRow.add(getLabeledBox(name, field));
        // saveValues stores getText() into opts.strings under this name.
        textfields.put(name, field);
        addHorizontalGap();
        return field;
    }

    /**
     * Delegates with no FileView, so the chooser uses its default view.
     */
    public JTextField addStringBrowsableTextFieldOption(String name, String initialValue, int fileSelectionMode) {
        return addStringBrowsableTextFieldOption(name, initialValue, fileSelectionMode, null);
    }

    /**
     * The field sits in the center and the Browse button at the east of a BorderLayout panel. The
     * labeled box watches that panel and receives the button as its second component. Enabling or
     * disabling the panel is therefore mirrored onto the heading label and the button.
     */
    public JTextField addStringBrowsableTextFieldOption(String name, String initialValue, int fileSelectionMode, FileView view) {
        JTextField field = new JTextField();
        field.setMinimumSize(new Dimension(10, TEXT_HEIGHT));
        if (opts.strings.get(name) != null) {
            field.setText(opts.strings.get(name));
        } else {
            field.setText(initialValue);
        }
        JPanel panel = new JPanel(new BorderLayout());
        panel.setOpaque(false);
        panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        JButton fileChooserButton = new JButton();
        // The action holds the field and writes the chosen path straight into it.
        fileChooserButton.setAction(new BrowseSelectionAction(Lang.get("Browse..."), field, fileSelectionMode, view));
        fileChooserButton.setMargin(new Insets(0, 4, 0, 4));
        JPanel bPanel = new JPanel(new BorderLayout());
        bPanel.setOpaque(false);
        bPanel.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
        JLabel fmLab = new JLabel(" ");
        bPanel.add(Box.createVerticalStrut(fmLab.getFontMetrics(fmLab.getFont()).getHeight() + 5));
        bPanel.add(fileChooserButton, BorderLayout.SOUTH);
        panel.add(field, BorderLayout.CENTER);
        panel.add(fileChooserButton, BorderLayout.EAST);
        currentRow.add(getLabeledBox(name, panel, fileChooserButton));
        textfields.put(name, field);
        addHorizontalGap();
        return field;
    }

    /**
     * Fills the text field with a path chosen in a JFileChooser.
     */
    class BrowseSelectionAction extends AbstractAction {
        JTextField field;
        int fileSelectionMode;
        FileView view;

        public BrowseSelectionAction(String bText, JTextField field, int fileSelectionMode, FileView view) {
            super(bText);
            this.field = field;
            this.fileSelectionMode = fileSelectionMode;
            this.view = view;
        }

        /**
         * A new chooser is built on every press. It is configured with the stored selection mode
         * and, if one was given, the custom FileView.
         */
        @Override
        public void actionPerformed(java.awt.event.ActionEvent e) {
            javax.swing.JFileChooser fileChooser = new javax.swing.JFileChooser();
            fileChooser.setFileSelectionMode(fileSelectionMode);
            if (view != null) {
                fileChooser.setFileView(view);
            }
            // Any mode other than FILES_AND_DIRECTORIES or FILES_ONLY keeps the folder title,
            // which is the case for DIRECTORIES_ONLY.
            String lab = "Select folder";
            if (fileSelectionMode == JFileChooser.FILES_AND_DIRECTORIES) {
                lab = "Select file/folder";
            } else if (fileSelectionMode == JFileChooser.FILES_ONLY) {
                lab = "Select file";
            }

            // The tabbed pane is the parent of the chooser. Any result other than APPROVE_OPTION
            // leaves the field unchanged.
            int ret = fileChooser.showDialog(main, Lang.get(lab));
            if (ret == JFileChooser.APPROVE_OPTION) {
                File file = fileChooser.getSelectedFile();
                // The absolute path replaces whatever text the field held.
                field.setText(file.getAbsolutePath());
            }
        }
    }

    /**
     * The component gets an empty-named heading and no trailing gap. It is not registered in any
     * map, so its value is neither saved nor restored by this class.
     */
    public void addComponent(JComponent comp) {
        currentRow.add(getLabeledBox("", comp));
    }

    /**
     * PasswordField methods.
     */
    public JPasswordField addPasswordFieldOption(String name) {
        // The password field is not seeded from opts. It is stored only in passwordfields, which
        // saveValues and RestoreValuesThread do not read.
        JPasswordField field = new JPasswordField();
        field.setSize(new Dimension(10, TEXT_HEIGHT));
        currentRow.add(getLabeledBox(name, field));
        passwordfields.put(name, field);
        addHorizontalGap();
        return field;
    }

    /* BOOLEANS */

    /**
     * CHECKBOX methods.
     */
    public JCheckBox addBooleanCheckBoxOption(String name, boolean initialValue) {
        // The check box shows its own translated text next to the box rather than using a labeled
        // box, so no DisableLabelThread is started for it.
        JCheckBox check = new JCheckBox();
        if (opts.booleans.get(name) != null) {
            check.setSelected(opts.booleans.get(name).booleanValue());
        } else {
            check.setSelected(initialValue);
        }
        check.setFont(nonBold);
        check.setText(Lang.get(name));
        currentRow.add(check);
        checkboxes.put(name, check);
        addHorizontalGap();
        return check;
    }

    /* INTEGERS */

    /**
     * SLIDER methods.
     */
    public JSlider addIntegerSliderOption(String name, int min, int max, int defaultValue) {
        // A stored integer takes priority over defaultValue. The result is then clamped into the
        // slider's range; for example, min 0, max 100 and a stored 150 start the slider at 100.
        int initVal = defaultValue;
        if (opts.integers.get(name) != null) {
            initVal = opts.integers.get(name).intValue();
        }
        JSlider slide = new JSlider(JSlider.HORIZONTAL, min, max, correctedMinMaxVal(min, max, initVal));
        slide.setOpaque(false);
        slide.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        currentRow.add(getLabeledBox(name, slide));
        sliders.put(name, slide);
        addHorizontalGap();
        return slide;
    }

    /**
     * Delegates with a null prefix, so the spinner gets the standard heading label.
     */
    public JSpinner addIntegerSpinnerOption(String name, String postfix, int min, int max, int step, int initialValue, Font f) {
        return addIntegerSpinnerOption(name, null, postfix, min, max, step, initialValue, f);
    }

    /**
     * SPINNER methods.
     */
    public JSpinner addIntegerSpinnerOption(String name, String prefix, String postfix, int min, int max,
                                            int step, int initialValue, Font f) {
        // A stored integer takes priority and is clamped before it becomes the model's value; for
        // example, min 1, max 10 and a stored 0 give 1. The width is the rendered width of max in
        // font f plus 30; for example, "1000" at 7 px per digit gives 28+30 = 58. main must
        // already exist, which holds during init().
        int setVal = initialValue;
        if (opts.integers.get(name) != null) {
            setVal = opts.integers.get(name).intValue();
        }
        JSpinner spin = new JSpinner(new SpinnerNumberModel(correctedMinMaxVal(min, max, setVal), min, max, step));
        if (f != null) {
            spin.setFont(f);
        } else {
            f = spin.getFont();
        }
        int maxWide = (int) getFontMetrics(f).getStringBounds(new Integer(max).toString(), main.getGraphics()).getWidth() + 30;
        int maxHigh = TEXT_HEIGHT;
        spin.setMaximumSize(new Dimension(maxWide, maxHigh));
        spin.setPreferredSize(new Dimension(maxWide, maxHigh));
        Box spinBox = Box.createHorizontalBox();
        // With a prefix, the prefix text replaces the bold heading, and its own thread dims it
        // together with the spinner.
        if (prefix != null) {
            Box b = Box.createHorizontalBox();
            JLabel preLabel = new JLabel(Lang.get(prefix) + " ");
            preLabel.setFont(nonBold);
            spinBox.add(preLabel);
            spinBox.add(b);
            new DisableLabelThread(preLabel, spin).start();
        }
        spinBox.add(spin);
        spinBox.add(Box.createRigidArea(new Dimension(3, 1)));
        JLabel postLabel = new JLabel(Lang.get(postfix));
        postLabel.setFont(nonBold);
        if (postfix != null) {
            spinBox.add(postLabel);
        }
        // The postfix label follows the spinner's enabled state through its own polling thread.
        new DisableLabelThread(postLabel, spin).start();
        if (prefix != null) {
            currentRow.add(spinBox);
        } else {
            // The spinner is passed as the second component. Because it is a JSpinner, the label
            // thread polls the spinner itself rather than spinBox.
            currentRow.add(getLabeledBox(name, spinBox, spin));
        }
        spinners.put(name, spin);
        addHorizontalGap();
        return spin;
    }

    /**
     * Clamps val into [min, max]; for example, (0, 10, -3) gives 0 and (0, 10, 12) gives 10.
     */
    private static int correctedMinMaxVal(int min, int max, int val) {
        if (val < min) return min;
        if (val > max) return max;
        return val;
    }

    /**
     * Button/ColorDialog access methods.
     */
    static UsesColorChanger usesColorChanger = null;

    /**
     * Delegates with a button height factor of 1.
     */
    public JButton addColorChooserOption(String nameBackground, String nameForeground, String bannerLabel,
                                         Options opts, boolean isBackground, Image dialogIcon,
                                         UsesColorChanger usesColorChanger) {
        return addColorChooserOption(nameBackground, nameForeground, bannerLabel, opts,
                isBackground, dialogIcon, usesColorChanger, 1.f);
    }


    /**
     * Only the button for the side picked by isBackground is created, but both names go to the
     * listener so the chooser knows the pair. The colors map is seeded from the opts argument. The
     * button size comes from the text field font's string height and border: 4 × height wide, and
     * buttonHeight × (height + 2 × top inset) tall. For example, height 16 and inset 2 give 64 ×
     * 20.
     */
    public JButton addColorChooserOption(String nameBackground, String nameForeground, String bannerLabel, Options opts,
                                         boolean isBackground, Image dialogIcon, UsesColorChanger usesColorChanger,
                                         float buttonHeight) {
        // This writes the static field, so the most recent call's changer is the one every color
        // listener notifies.
        this.usesColorChanger = usesColorChanger;
        JButton colButton;
        if (isBackground) {
            colButton = new JxColorButton(nameBackground);
        } else {
            colButton = new JxColorButton(nameForeground);
        }
        // optionsDialog is the static reference set by the most recent init, not necessarily this
        // instance.
        colButton.addActionListener(new ColorChooserActionListener(optionsDialog, nameBackground, nameForeground, bannerLabel, isBackground, dialogIcon));
        if (isBackground) {
            currentRow.add(getLabeledBox(nameBackground, colButton));
            colorbuttons.put(nameBackground, colButton);
            colors.put(nameBackground, opts.colors.get(nameBackground));
        } else {
            currentRow.add(getLabeledBox(nameForeground, colButton));
            colorbuttons.put(nameForeground, colButton);
            colors.put(nameForeground, opts.colors.get(nameForeground));
        }
        addHorizontalGap();
        // Get height of text field
        JTextField tmp = new JTextField();
        int sizer = (int) getFontMetrics(tmp.getFont()).getStringBounds("", null).getHeight();
        colButton.setPreferredSize(new Dimension(sizer * 4, (int) (buttonHeight * (sizer + 2 * tmp.getBorder().getBorderInsets(tmp).top))));
        return colButton;
    }

    /**
     * The chooser fields are static, so a second press while a chooser exists only raises it.
     * colorChanged is still called after every press, whether the chooser was just created or only
     * raised.
     */
    class ColorChooserActionListener implements ActionListener {
        OptionsDialog optionsDialog;
        Image dialogIcon;
        String nameBackground, nameForeground, bannerLabel;
        boolean isBackground;

        public ColorChooserActionListener(OptionsDialog optionsDialog, String nameBackground, String nameForeground,
                                          String bannerLabel, boolean isBackground, Image dialogIcon) {
            this.optionsDialog = optionsDialog;
            this.dialogIcon = dialogIcon;
            this.nameBackground = nameBackground;
            this.nameForeground = nameForeground;
            this.isBackground = isBackground;
            this.bannerLabel = bannerLabel;
        }

        public void actionPerformed(ActionEvent e) {
            if (isBackground) {
                if (backgroundChooser != null) {
                    backgroundChooser.frame.toFront();
                } else {
                    backgroundChooser =
                            new ColorChooserDialog(optionsDialog, nameBackground, nameForeground, bannerLabel, isBackground, dialogIcon);
                }
            } else {
                if (foregroundChooser != null) {
                    foregroundChooser.frame.toFront();
                } else {
                    foregroundChooser =
                            new ColorChooserDialog(optionsDialog, nameBackground, nameForeground, bannerLabel, isBackground, dialogIcon);
                }
            }
            if (usesColorChanger != null)
                usesColorChanger.colorChanged();
        }
    }

    /**
     * Notified when a color chooser button is pressed.
     */
    public interface UsesColorChanger {
        /**
         * ColorChooserActionListener calls this after each color button press.
         */
        public void colorChanged();
    }

    /**
     * This updates the map that saveValues copies into opts.colors. JxColorButton paints from
     * opts.colors, not from this map, so the swatch changes only once opts holds the new color.
     */
    public void setColor(String name, Color value) {
        colors.put(name, value);
    }

    // Draw a stroke with dashed lines
    static final float dashes[] = {1.0f};
    /**
     * A dash array of {1} gives alternating 1-pixel on and off segments, which draw the dotted
     * focus ring in JxColorButton.
     */
    static final Stroke dash = new BasicStroke(1.0f,
            BasicStroke.CAP_BUTT,
            BasicStroke.JOIN_MITER,
            1.0f, dashes, 1.0f);

    /**
     * A button whose face is filled with the color stored in opts.colors under name.
     */
    class JxColorButton extends JButton {
        String name;

        public JxColorButton(String name) {
            this.name = name;
        }

        /**
         * The swatch is inset 6 px left and 5 px top and is getWidth()-13 by getHeight()-11; on a
         * 64 × 20 button that is 51 × 9 at (6,5). The focus ring sits 2 px further in, at 47 × 5
         * from (8,7). Its color is white or black depending on whether the swatch color is dark,
         * and a disabled button uses light gray.
         */
        public void paintComponent(Graphics g) {
            super.paintComponent(g);

            // Paint the color within the button
            if (isEnabled() == true) {
                g.setColor(opts.colors.get(name));
            } else {
                g.setColor(Color.lightGray);
            }
            g.fillRect(6, 5, getWidth() - 13, getHeight() - 11);
            g.draw3DRect(6, 5, getWidth() - 13, getHeight() - 11, false);
            if (hasFocus() == true) {
                Graphics2D g2 = (Graphics2D) g;
                Color c = Color.BLACK;
                if (GraphicsOps.isDarkCol(g.getColor())) {
                    c = Color.WHITE;
                }
                g2.setColor(c);
                g2.setStroke(dash);
                g2.drawRect(8, 7, getWidth() - 17, getHeight() - 15);
            }
        }
    }

    //
    // Internal Machinery.
    //
    public JFrame frame;
    /**
     * This is the tab container, created in Init.run. Spinner sizing and the file chooser parent
     * depend on it.
     */
    JTabbedPane main;
    /**
     * init() must call newGroup at least once, because endRow adds the row to currentGroup.
     * Controls added before the first newGroup stay in the pending row and land in that first
     * group.
     */
    JPanel currentGroup = null;
    JPanel currentRow = null;
    /**
     * bold is used for headings from getLabeledBox; nonBold is used for check boxes and spinner
     * prefix and postfix labels.
     */
    Font bold = Lang.getInternationalizedFont(new Font("Arial", Font.BOLD, 13));
    Font nonBold = Lang.getInternationalizedFont(new Font("Arial", Font.PLAIN, 13));
    public JButton ok;
    /**
     * These are the live options: controls are seeded from them and saveValues writes into them.
     * savedOpts is the snapshot copied in Init.run and passed to save on cancel.
     */
    public Options opts;
    protected Options savedOpts;

    /**
     * Each map is keyed by option name. Adding a second control with the same name replaces the
     * first, so only the later one is saved or restored.
     */
    HashMap<String, JSpinner> spinners = new HashMap<String, JSpinner>();
    HashMap<String, JComboBox> comboboxes = new HashMap<String, JComboBox>();
    HashMap<String, JCheckBox> checkboxes = new HashMap<String, JCheckBox>();
    HashMap<String, Integer> selectedComboBoxIndex = new HashMap<String, Integer>();
    HashMap<String, JTextField> textfields = new HashMap<String, JTextField>();
    HashMap<String, JPasswordField> passwordfields = new HashMap<String, JPasswordField>();
    HashMap<String, JButton> colorbuttons = new HashMap<String, JButton>();
    HashMap<String, JSlider> sliders = new HashMap<String, JSlider>();
    HashMap<String, Color> colors = new HashMap<String, Color>();

    /**
     * panels and titles are parallel lists matched by index. newGroup appends a title and endGroup
     * appends the matching panel.
     */
    ArrayList<JPanel> panels = new ArrayList<JPanel>();

    ArrayList<String> titles = new ArrayList<String>();
    /**
     * A subclass adds buttons here during init(). Init.run lays them out at the bottom left,
     * beside OK and Cancel.
     */
    protected ArrayList<JButton> userButtons = new ArrayList<JButton>();

    /**
     * These action commands let actionPerformed tell OK from Cancel. Any other command is ignored.
     */
    private static String OK = "ok", CANCEL = "cancel";

    // For maintaining static state
    protected static boolean done = false;
    /**
     * This static field is set by each init call. It is used as the button and window listener,
     * the frame's content pane and the color chooser owner, so a later dialog replaces it.
     */
    public static OptionsDialog optionsDialog;

    String frameTitle;
    // Set once the frame is disposed; ends the label pollers
    volatile boolean closed = false;

    /**
     * Read in newGroup, so it affects only groups created after it changes.
     */
    public static boolean APPLY_BACKGROUND_GRADIENT = true;

    // Builds the dialog on the event thread.
    public void init(final Options opts, final String frameTitle, final String okText, final String cancelText) {
        // opts and the static optionsDialog are set before Init runs, because Init and the add
        // methods read them.
        this.opts = opts;
        this.optionsDialog = this;
        Init t = new Init(opts, frameTitle, okText, cancelText);
        // On the event thread the build happens right away. From any other thread it is queued, so
        // the frame does not exist yet when init returns. Init is never started as a thread; only
        // its run method is used.
        if (SwingUtilities.isEventDispatchThread()) {
            t.run();
        } else {
            SwingUtilities.invokeLater(t);
        }
    }

    class Init extends Thread {
        Options opts;
        String frameTitle, okText, cancelText;

        public Init(Options opts, String frameTitle, String okText, String cancelText) {
            this.opts = opts;
            this.frameTitle = frameTitle;
            this.okText = okText;
            this.cancelText = cancelText;
        }

        /**
         * The order matters here. main is created before init() because spinner sizing uses it.
         * The snapshot is taken before the subclass can change anything. done is reset so this
         * dialog can shut down again. ok exists before init() so a subclass can reach it. The row
         * opened before init() and the row and group closed after it mean a subclass only needs
         * newGroup and newRow calls.
         */
        @Override
        public void run() {
            main = new JTabbedPane();
            frame = new JFrame(frameTitle);
            savedOpts = copyOptions(opts);
            setLayout(new BorderLayout());
            done = false;
            main.setBorder(BorderFactory.createEmptyBorder(mainPadding, mainPadding, mainPadding, mainPadding));

            ok = new JButton(Lang.get(okText));

            newRow();
            init(); //user override
            endRow(0);
            endGroup();

            //Add a new tab for every group;
            for (int i = 0; i < panels.size(); i++) {
                // Tab i takes the title recorded by the i-th newGroup and the panel recorded by
                // the i-th endGroup.
                main.addTab(titles.get(i), panels.get(i));
            }
            add(main, BorderLayout.CENTER);

            //Action Buttons
            JPanel bottom = new JPanel(new BorderLayout());
            bottom.setOpaque(false);
            ok.setActionCommand(OK);
            ok.addActionListener(optionsDialog);
            JButton cancel = new JButton(Lang.get(cancelText));
            cancel.setActionCommand(CANCEL);
            cancel.addActionListener(optionsDialog);
            bottom.setBorder(BorderFactory.createEmptyBorder(9, 9, 9, 9));
            JPanel okCancelPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            okCancelPanel.setOpaque(false);
            okCancelPanel.add(ok);
            okCancelPanel.add(cancel);
            bottom.add(okCancelPanel, BorderLayout.EAST);
            JPanel userButtonsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            userButtonsPanel.setOpaque(false);
            for (int i = 0; i < userButtons.size(); i++) {
                userButtonsPanel.add(userButtons.get(i));
            }
            bottom.add(userButtonsPanel, BorderLayout.WEST);
            add(bottom, BorderLayout.SOUTH);

            // Closing the window cancels through windowClosing, and disposing it sets closed
            // through windowClosed, which ends the label polling threads.
            frame.addWindowListener(optionsDialog);
            setOpaque(true);
            frame.setContentPane(optionsDialog);
            frame.pack();
            Dialogs.centerFrameInAvailableSpace(frame);
            frame.setVisible(true);
            frame.requestFocus();
        }
    }

    /**
     * This static map is shared across dialogs and keyed by option name. The last label built for
     * a name is the one getLabelOf returns.
     */
    private static HashMap<String, JLabel> labels = new HashMap<String, JLabel>();

    private JPanel getLabeledBox(String name, Component comp) {
        return getLabeledBox(name, comp, comp);
    }

    /**
     * The bold heading sits at the top left, with 3 px below and 10 px to the right, and the
     * component fills the center. The polling thread mirrors comp's enabled state, or widget's if
     * that is a spinner, onto the label and widget.
     */
    private JPanel getLabeledBox(String name, Component comp, Component widget) {
        JLabel lab = new JShadowLabel(Lang.get(name));
        labels.put(name, lab);
        lab.setFont(bold);
        lab.setAlignmentX(Component.LEFT_ALIGNMENT);
        lab.setBorder(BorderFactory.createEmptyBorder(0, 0, 3, 10));
        JPanel ret = new JPanel(new BorderLayout());
        JPanel north = new JPanel(new BorderLayout());
        ret.setOpaque(false);
        north.setOpaque(false);
        ret.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        north.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        north.add(lab, BorderLayout.WEST);
        ret.add(north, BorderLayout.NORTH);
        ret.add(comp, BorderLayout.CENTER);
        new DisableLabelThread(lab, comp, widget).start();
        return ret;
    }

    /**
     * A name with no recorded heading gets a new empty label in the language font. That label is
     * not stored, so each such call returns a different instance.
     */
    public static JLabel getLabelOf(String name) {
        if (labels.get(name) != null) {
            return labels.get(name);
        }
        JLabel ret = new JLabel("");
        if (Lang.weAreChinese()) {
            ret.setFont(Lang.chineseFont);
        } else if (Lang.weAreJapanese()) {
            ret.setFont(Lang.japaneseFont);
        } else if (Lang.weAreHindi()) {
            ret.setFont(Lang.hindiFont);
        }
        return ret;
    }

    /*
     * Polls the component's enabled state and mirrors it onto the label
     * (and the second component, if any).
     */
    class DisableLabelThread extends Thread {
        JLabel lab;
        Component comp;
        Component comp2 = null;
        boolean areDone = false;

        /**
         * The thread runs at minimum priority because it only polls.
         */
        public DisableLabelThread(JLabel lab, Component comp, Component comp2) {
            this.lab = lab;
            this.comp = comp;
            this.comp2 = comp2;
            setPriority(Thread.MIN_PRIORITY);
        }

        public DisableLabelThread(JLabel lab, Component comp) {
            this.lab = lab;
            this.comp = comp;
            setPriority(Thread.MIN_PRIORITY);
        }

        /**
         * The loop polls every 250 ms. It watches the second component when that is a JSpinner and
         * the first component otherwise. On the first pass, and after any change, it copies the
         * watched enabled state onto the label and the second component. Disabling a control
         * therefore dims its label within about 250 ms. The loop ends once windowClosed sets
         * closed.
         */
        @Override
        public void run() {
            boolean wasEnabled = comp.isEnabled();
            boolean init = true;
            while (areDone == false && closed == false) {
                Component test;
                if (comp2 != null && comp2 instanceof JSpinner) {
                    test = comp2;
                } else {
                    test = comp;
                }
                // The init flag forces one sync on the first pass, even when the state has not
                // changed.
                if (init || test.isEnabled() != wasEnabled) {
                    init = false;
                    lab.setEnabled(test.isEnabled());
                    if (comp2 != null) comp2.setEnabled(test.isEnabled());
                }
                wasEnabled = test.isEnabled();
                pause(250);
            }
        }

        /**
         * An interrupted or failed sleep is printed, and the loop simply polls again.
         */
        private void pause(int ms) {
            try {
                sleep(ms);
            } catch (Exception e) {
                e.printStackTrace(System.err);
            }
        }
    }

    public void newGroup() {
        newGroup(null);
    }

    public void newGroup(String groupLabel) {
        newGroup(groupLabel, 0);
    }

    /**
     * An existing group is closed first, with vgap placed after its pending row. The tab title is
     * recorded now, but the matching panel joins panels only when this group ends.
     */
    public void newGroup(String groupLabel, int vgap) {
        if (currentGroup != null) {
            endGroup(vgap);
        }
        currentGroup = new JPanel();
        if (APPLY_BACKGROUND_GRADIENT) {
            DortelioPanelUI.applyBackgroundGradient(currentGroup);
        }
        currentGroup.setAlignmentY(Component.TOP_ALIGNMENT);
        currentGroup.setAlignmentX(Component.LEFT_ALIGNMENT);
        currentGroup.setLayout(new BoxLayout(currentGroup, BoxLayout.Y_AXIS));
        currentGroup.setBorder(BorderFactory.createEmptyBorder(groupPadding, groupPadding, groupPadding, groupPadding));
        titles.add(Lang.get(groupLabel));
    }

    public void endGroup() {
        endGroup(0);
    }

    /**
     * The pending row is flushed and vertical glue is added so the rows pack at the top. The panel
     * is then recorded, and a new row is started with vgap.
     */
    public void endGroup(int vgap) {
        endRow(0);
        newRow();
        endRow(0);
        if (currentGroup != null) {
            currentGroup.add(Box.createVerticalGlue());
            panels.add(currentGroup);
        }
        newRow(vgap);
    }

    public void newRow() {
        newRow(0);
    }

    /**
     * The old row is flushed first. The topGap rigid area goes after it, which puts the gap above
     * the new row.
     */
    public void newRow(int topGap) {
        if (currentRow != null) {
            endRow(topGap);
        }
        currentRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
        currentRow.setOpaque(false);
        currentRow.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    }

    public void endRow(int topGap) {
        if (currentRow != null) {
            // Width is unlimited and height is capped at 12 px as the row goes into the group's
            // vertical BoxLayout.
            currentRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 12));
            currentRow.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
            currentGroup.add(currentRow);
            if (topGap > 0) {
                currentGroup.add(Box.createRigidArea(new Dimension(2, topGap)));
            }
        }
    }

    /**
     * OK saves and Cancel restores, both through shutDown, whose done flag ignores repeat presses.
     */
    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        if (cmd.equals(OK)) {
            shutDown(false);
        } else if (cmd.equals(CANCEL)) {
            shutDown(true);
        }
    }

    /**
     * Closing the window is treated exactly like Cancel.
     */
    public void windowClosing(WindowEvent e) {
        shutDown(true);
    }

    /**
     * This fires after frame.dispose in ShutDownThread and stops every DisableLabelThread.
     */
    public void windowClosed(WindowEvent e) {
        closed = true;
    }

    public void windowOpened(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowDeactivated(WindowEvent e) {
    }

    /**
     * The done flag makes only the first shutdown count; a later OK, Cancel, close, or the
     * cancel() call from ShutDownThread does nothing. done is static, so it is shared across
     * dialogs until the next Init resets it. On cancel, save(savedOpts) runs on the calling thread
     * before the frame is hidden.
     */
    protected void shutDown(boolean isCancel) {
        if (done == false) {
            done = true;
            if (isCancel) {
                // Restore values
                save(savedOpts);
            }
            new ShutDownThread(isCancel).start();
        }
    }

    /**
     * The frame is hidden first. The cancel or save work then runs off the event thread, and
     * dispose comes last so that windowClosed ends the polling threads.
     */
    class ShutDownThread extends Thread {
        boolean isCancel = false;

        public ShutDownThread(boolean isCancel) {
            this.isCancel = isCancel;
        }

        @Override
        public void run() {
            frame.setVisible(false);
            if (isCancel) {
                cancel();
            } else {
                saveValues();
            }
            frame.dispose();
        }
    }


    // user clicked okay, so values are saved here.

    public void saveValues() {
        // Each registered control is copied into the matching opts map. Spinners and sliders go to
        // integers, check boxes to booleans, and text fields and combos to strings. A combo stores
        // the raw value looked up from its displayed label in comboBoxKeys. The colors map is
        // copied whole, and save(opts) runs last.
        Iterator i = spinners.keySet().iterator();
        while (i.hasNext()) {
            String optName = (String) i.next();
            SpinnerNumberModel model = (SpinnerNumberModel) spinners.get(optName).getModel();
            opts.integers.put(optName, new Integer(model.getNumber().intValue()));
        }
        i = sliders.keySet().iterator();
        while (i.hasNext()) {
            String optName = (String) i.next();
            opts.integers.put(optName, new Integer(sliders.get(optName).getValue()));
        }
        i = checkboxes.keySet().iterator();
        while (i.hasNext()) {
            String optName = (String) i.next();
            opts.booleans.put(optName, new Boolean(checkboxes.get(optName).isSelected()));
        }
        i = comboboxes.keySet().iterator();
        while (i.hasNext()) {
            String optName = (String) i.next();
            opts.strings.put(optName, comboBoxKeys.get(comboboxes.get(optName).getSelectedItem().toString()));
        }
        i = textfields.keySet().iterator();
        while (i.hasNext()) {
            String optName = (String) i.next();
            opts.strings.put(optName, textfields.get(optName).getText());
        }
        i = colors.keySet().iterator();
        while (i.hasNext()) {
            String optName = (String) i.next();
            opts.colors.put(optName, colors.get(optName));
        }

        //Defer to subclass for handling of save.
        save(opts);
    }

    /**
     * The restore is queued on the event thread, because it sets Swing control values.
     */
    public void restoreValues(OptionsApp optsApp) {
        SwingUtilities.invokeLater(new RestoreValuesThread(optsApp));
    }

    class RestoreValuesThread extends Thread {
        OptionsApp optsApp;

        public RestoreValuesThread(OptionsApp optsApp) {
            this.optsApp = optsApp;
        }

        @Override
        public void run() {
            // Every registered slider and check box name needs an entry in restoreOpts, because
            // intValue and booleanValue are called on the lookup. Combos are selected by the
            // translated form of the stored string, matching how their entries were built.
            Options restoreOpts = optsApp.getRestoreOptions();
            Iterator i = spinners.keySet().iterator();
            while (i.hasNext()) {
                String optName = (String) i.next();
                spinners.get(optName).setValue(restoreOpts.integers.get(optName));
                spinners.get(optName).repaint();
            }
            i = sliders.keySet().iterator();
            while (i.hasNext()) {
                String optName = (String) i.next();
                sliders.get(optName).setValue(restoreOpts.integers.get(optName).intValue());
                sliders.get(optName).repaint();
            }
            i = checkboxes.keySet().iterator();
            while (i.hasNext()) {
                String optName = (String) i.next();
                checkboxes.get(optName).setSelected(restoreOpts.booleans.get(optName).booleanValue());
                checkboxes.get(optName).repaint();
            }
            i = comboboxes.keySet().iterator();
            while (i.hasNext()) {
                String optName = (String) i.next();
                comboboxes.get(optName).setSelectedItem(Lang.get(restoreOpts.strings.get(optName)));
                comboboxes.get(optName).repaint();
            }
            i = textfields.keySet().iterator();
            while (i.hasNext()) {
                String optName = (String) i.next();
                textfields.get(optName).setText(restoreOpts.strings.get(optName));
                textfields.get(optName).repaint();
            }
            i = colors.keySet().iterator();
            while (i.hasNext()) {
                String optName = (String) i.next();
                colors.put(optName, restoreOpts.colors.get(optName));
            }
            i = colorbuttons.keySet().iterator();
            while (i.hasNext()) {
                colorbuttons.get((String) i.next()).repaint();
            }
            // Call save with the restored options.
            opts = optsApp.getRestoreOptions();
            save(opts);
        }
    }

    /**
     * Makes a shallow copy of every option map.
     */
    public static Options copyOptions(Options from) {
        // New maps are created, but the keys and values are the same objects. Every map in from
        // must be non-null, since each one is iterated.
        Options to = new Options();
        to.integers = new HashMap<String, Integer>();
        Iterator i = from.integers.keySet().iterator();
        while (i.hasNext()) {
            String key = (String) i.next();
            to.integers.put(key, from.integers.get(key));
        }
        to.booleans = new HashMap<String, Boolean>();
        i = from.booleans.keySet().iterator();
        while (i.hasNext()) {
            String key = (String) i.next();
            to.booleans.put(key, from.booleans.get(key));
        }
        to.doubles = new HashMap<String, Double>();
        i = from.doubles.keySet().iterator();
        while (i.hasNext()) {
            String key = (String) i.next();
            to.doubles.put(key, from.doubles.get(key));
        }
        to.floats = new HashMap<String, Float>();
        i = from.floats.keySet().iterator();
        while (i.hasNext()) {
            String key = (String) i.next();
            to.floats.put(key, from.floats.get(key));
        }
        to.strings = new HashMap<String, String>();
        i = from.strings.keySet().iterator();
        while (i.hasNext()) {
            String key = (String) i.next();
            to.strings.put(key, from.strings.get(key));
        }
        to.colors = new HashMap<String, Color>();
        i = from.colors.keySet().iterator();
        while (i.hasNext()) {
            String key = (String) i.next();
            to.colors.put(key, from.colors.get(key));
        }
        to.other = new HashMap<String, Object>();
        i = from.other.keySet().iterator();
        while (i.hasNext()) {
            String key = (String) i.next();
            to.other.put(key, from.other.get(key));
        }
        return to;
    }
}
