package com.dortelio.plaf;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.SwingConstants;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicSpinnerUI;

public class DortelioSpinnerUI extends BasicSpinnerUI {
    JDortelioArrowButton.ArrowButtonColors arrowButtonColors;
    EditorTextColors textColors;

    public DortelioSpinnerUI(JSpinner spinner, JDortelioArrowButton.ArrowButtonColors arrowButtonColors, EditorTextColors textColors) {
        this.spinner = spinner;
        this.arrowButtonColors = arrowButtonColors;
        this.textColors = textColors;
    }

    public static ComponentUI createUI(JComponent c) {
        return new DortelioSpinnerUI((JSpinner) c, null, new EditorTextColors());
    }

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        // A spinner that listens to its own mouse (gui.Spinner enables itself on hover)
        // must also hear it over the editor and the arrows, which cover it
        if (spinner instanceof MouseListener) {
            for (Component comp : getMouseComponents()) {
                comp.addMouseListener((MouseListener) spinner);
            }
        }
    }

    @Override
    public void uninstallUI(JComponent c) {
        if (spinner instanceof MouseListener) {
            for (Component comp : getMouseComponents()) {
                comp.removeMouseListener((MouseListener) spinner);
            }
        }
        super.uninstallUI(c);
    }

    private Component[] getMouseComponents() {
        Component[] children = spinner.getComponents();
        Component[] ret = new Component[children.length + 2];
        System.arraycopy(children, 0, ret, 0, children.length);
        ret[children.length] = spinner;
        ret[children.length + 1] = getTextField();
        return ret;
    }

    @Override
    protected void installDefaults() {
        super.installDefaults();
        spinner.setOpaque(false);
        spinner.setBorder(DortelioLookAndFeel.spinnerBorder);
    }

    @Override
    protected Component createNextButton() {
        Component c = new JDortelioArrowButton(SwingConstants.NORTH, spinner, arrowButtonColors);
        c.setName("Spinner.nextButton");
        installNextButtonListeners(c);
        return c;
    }

    @Override
    protected Component createPreviousButton() {
        Component c = new JDortelioArrowButton(SwingConstants.SOUTH, spinner, arrowButtonColors);
        c.setName("Spinner.previousButton");
        installPreviousButtonListeners(c);
        return c;
    }

    @Override
    protected JComponent createEditor() {
        JComponent editor = super.createEditor();
        initEditor(editor);
        return editor;
    }

    @Override
    protected void replaceEditor(JComponent oldEditor, JComponent newEditor) {
        super.replaceEditor(oldEditor, newEditor);
        initEditor(newEditor);
        if (spinner instanceof MouseListener) {
            newEditor.addMouseListener((MouseListener) spinner);
            if (getTextField() != null) {
                getTextField().addMouseListener((MouseListener) spinner);
            }
        }
    }

    // The spinner paints the text background and border, so the editor is transparent
    private void initEditor(JComponent editor) {
        editor.setOpaque(false);
        JFormattedTextField tf = getTextField();
        if (tf != null) {
            tf.setOpaque(false);
            tf.setBorder(DortelioLookAndFeel.spinnerEditorBorder);
        }
        updateTextColors();
    }

    private JFormattedTextField getTextField() {
        if (spinner.getEditor() instanceof JSpinner.DefaultEditor) {
            return ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField();
        }
        return null;
    }

    // The colours may change while the program runs (e.g. the user's foreground colour)
    private void updateTextColors() {
        JFormattedTextField tf = getTextField();
        if (tf != null) {
            tf.setForeground(textColors.getEnabledTextCol());
            tf.setDisabledTextColor(textColors.getDisabledTextCol());
        }
    }

    @Override
    protected PropertyChangeListener createPropertyChangeListener() {
        final PropertyChangeListener basic = super.createPropertyChangeListener();
        return new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                basic.propertyChange(e);
                if ("enabled".equals(e.getPropertyName())) {
                    updateTextColors();
                }
            }
        };
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        DortelioTextFieldUI.paintTextBackAndBorder(g, c);
        super.paint(g, c);
    }

    public static class EditorTextColors {
        public Color getEnabledTextCol() { return DortelioLookAndFeel.textForegroundCol; }
        public Color getDisabledTextCol() { return DortelioLookAndFeel.buttonForegroundDisabledCol; }
    }
}
