/*
 * Renders combo items as a reused label. The getter sets the text and colour and uses the opaque
 * flag to mark selection. paintComponent reads that flag to draw a rounded selection fill in place
 * of the rectangular one. It asks the owning combo delegate whether the popup is showing and, if
 * so, draws an extra left edge line. paintBorder does nothing, so the border set here only adds
 * insets.
 */
package com.dortelio.plaf;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class DortelioListCellRenderer extends JLabel implements ListCellRenderer {
    DortelioComboBoxUI comboBoxUI;
    boolean hasFocus = false;
    public DortelioListCellRenderer(DortelioComboBoxUI comboBoxUI) {
        this.comboBoxUI = comboBoxUI;
        setBorder(DortelioLookAndFeel.cellRendererBorder);
        this.setOpaque(false);
    }

    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        // A null value shows as empty text.
        setText(value == null ? "" : value.toString());
        if (isSelected) {
            this.setForeground(DortelioLookAndFeel.selectionForegroundCol);
            // Opacity is the selection marker that paintComponent reads.
            this.setOpaque(true);
        } else {
            this.setForeground(DortelioLookAndFeel.textForegroundCol);
            this.setOpaque(false);
        }
        // Follows the list's enabled state.
        this.setEnabled(list.isEnabled());
        hasFocus = cellHasFocus;
        return this;
    }

    @Override
    public void paintComponent(Graphics g) {
        // Opacity is cleared before super.paintComponent so the rectangular background fill is
        // skipped. It is restored at the end.
        boolean wasOpaque = isOpaque();
        if (wasOpaque) {
            this.setOpaque(false);
            Graphics2D g2 = (Graphics2D) g;
            g2.setColor(DortelioLookAndFeel.selectionBackgroundCol);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // The fill is inset 2 pixels on each side. For example, a 100x20 cell gets a rectangle
            // at (2,2) sized 96x16.
            g2.fillRoundRect(2, 2, this.getWidth() - 4, this.getHeight() - 4, DortelioLookAndFeel.buttonCornerRoundSize, DortelioLookAndFeel.buttonCornerRoundSize);
            // Antialiasing stays on for the text only when text antialiasing is enabled.
            if (!DortelioLookAndFeel.textAntiAliasing)
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

            super.paintComponent(g);
        } else
            super.paintComponent(g);

        // While the popup is open, a line in the text background colour is drawn at x = 0 down the
        // full height.
        if (comboBoxUI.getPopup().isVisible()) {
            g.setColor(DortelioLookAndFeel.textBackgroundCol);
            g.drawLine(0, 0, 0, getHeight() - 1);
        }

        // Restores the flag so the caller still sees the selection state set in the getter.
        setOpaque(wasOpaque);
    }

    public void paintBorder(Graphics g) {

    }

}
