/*
 * Acts as both the combo box editor and its editing component. getEditorComponent returns the
 * field itself after copying the combo's enabled state and colors, and items pass in and out as
 * text.
 */
package com.dortelio.plaf;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.EventListener;

import javax.swing.ComboBoxEditor;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.UIManager;

/** Text field for JComboBoxes. */
public class DortelioComboBoxEditor extends JTextField implements ComboBoxEditor, FocusListener, EventListener {
    JComboBox jComboBox;

    public DortelioComboBoxEditor(JComboBox jComboBox) {
        this.jComboBox = jComboBox;
        setBorder(DortelioLookAndFeel.cellRendererBorder);
        setOpaque(false);
    }

    @Override
    public Component getEditorComponent() {
        // Runs on every request, so later changes to the combo's enabled state or colors are
        // picked up the next time the component is fetched.
        setEnabled(jComboBox.isEnabled());
        if (!jComboBox.isEnabled()) {
            setForeground(UIManager.getColor("ComboBox.disabledForeground"));
            setBackground(jComboBox.getBackground());
        } else {
            setForeground(jComboBox.getForeground());
            setBackground(jComboBox.getBackground());
            setSelectionColor(DortelioLookAndFeel.selectionBackgroundCol);
            setSelectedTextColor(DortelioLookAndFeel.selectionForegroundCol);
        }
        return this;
    }

    @Override
    public void setItem(Object item) {
        // Null becomes an empty field. getItem returns the text String, not the object passed in
        // here.
        if (item == null) {
            setText("");
        } else {
            setText(item.toString());
        }
    }

    @Override
    public Object getItem() {
        return getText();
    }

    @Override
    public void focusGained(FocusEvent e) {
    }

    @Override
    public void focusLost(FocusEvent e) {
    }

    /**
     * Draws nothing, so the constructor's border adds only its insets.
     */
    @Override
    public void paintBorder(Graphics g) {
    }
}
