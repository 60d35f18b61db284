/*
 * Swing combo box delegate that draws the box like a text field. paint draws the text-field
 * background, lets the basic UI draw the contents, then draws the border. createUI sets the font,
 * opacity, a renderer tied back to this delegate, an editor and a border. createPopup stores the
 * popup so the renderer can ask through getPopup whether it is showing. A custom layout manager
 * puts a fixed-width arrow button at one side and gives the editor the rest of the width.
 */
package com.dortelio.plaf;

import com.dortelio.util.Lang;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.ComboPopup;

public class DortelioComboBoxUI extends BasicComboBoxUI {
    /**
     * Component passed to createUI. createArrowButton uses it to build the arrow button.
     */
    JComponent combo;

    public DortelioComboBoxUI(JComponent combo) {
        this.combo = combo;
    }

    public static ComponentUI createUI(JComponent c) {
        DortelioComboBoxUI ret = new DortelioComboBoxUI(c);
        c.setFont(Lang.getInternationalizedFont(DortelioLookAndFeel.cellRendererFont));
        // Non-opaque, so the component does not fill its own rectangle and the background is left
        // to paint(). The casts below assume c is a JComboBox and throw ClassCastException
        // otherwise.
        c.setOpaque(false);
        ((JComboBox<?>)c).setRenderer(new DortelioListCellRenderer(ret));
        ((JComboBox<?>)c).setEditor(new DortelioComboBoxEditor(((JComboBox<?>)c)));
        c.setBorder(DortelioLookAndFeel.comboBoxBorder);
        return ret;
    }

    private ComboPopup pop;

    @Override
    protected ComboPopup createPopup() {
        // Kept so getPopup can hand it to the list cell renderer, which checks whether it is
        // visible.
        pop = new DortelioComboPopup(this.comboBox);
        return pop;
    }

    /**
     * Returns null until createPopup has run.
     */
    public ComboPopup getPopup(){
        return pop;
    }

    @Override
    protected JButton createArrowButton() {
        return new JDortelioArrowButton(SwingConstants.SOUTH, combo);
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        // The border is drawn last so the combo contents cannot cover it.
        DortelioTextFieldUI.paintTextBack(g, c);
        super.paint(g, c);
        DortelioTextFieldUI.paintTextBorder(g, c);
    }

    @Override
    public void paintCurrentValue(Graphics g, Rectangle bounds, boolean hasFocus) {
        // Index -1 asks the renderer for the current value rather than a list row. hasFocus is
        // passed as both isSelected and cellHasFocus, so a focused box renders its value as
        // selected.
        Component renderer = comboBox.getRenderer().getListCellRendererComponent(listBox, comboBox.getSelectedItem(), -1, hasFocus, hasFocus);
        // These colours replace whatever the renderer set. A disabled box gets the disabled
        // colours even when it has focus.
        if (!comboBox.isEnabled()) {
            renderer.setForeground(UIManager.getColor("ComboBox.disabledForeground"));
            renderer.setBackground(UIManager.getColor("ComboBox.disabledBackground"));
        } else if (hasFocus) {
            renderer.setForeground(UIManager.getColor("ComboBox.selectionForeground"));
            renderer.setBackground(UIManager.getColor("ComboBox.selectionBackground"));
        } else {
            renderer.setForeground(UIManager.getColor("ComboBox.foreground"));
            renderer.setBackground(UIManager.getColor("ComboBox.background"));
        }
        // The shared renderer is stamped into bounds through the cell renderer pane.
        currentValuePane.paintComponent(g, renderer, comboBox, bounds.x, bounds.y, bounds.width, bounds.height);
    }

    // The background is painted together with the text field look in paint().
    public void paintCurrentValueBackground(Graphics g, Rectangle bounds, boolean hasFocus) {
    }

    @Override
    protected LayoutManager createLayoutManager() {
        return new ComboBoxLayoutManager();
    }

    /**
     * Ignores added and removed components and reports a zero preferred and minimum size. Only
     * layoutContainer does real work.
     */
    public class ComboBoxLayoutManager implements LayoutManager {
        public void addLayoutComponent(String name, Component comp) {}
        public void removeLayoutComponent(Component comp) {}

        public Dimension preferredLayoutSize(Container parent) {
            // A null parent throws. Any other parent gets 0x0.
            if (parent == null) {
                throw new NullPointerException();
            }
            return new Dimension(0, 0);
        }

        public Dimension minimumLayoutSize(Container parent) {
            if (parent == null) {
                throw new NullPointerException();
            }
            return new Dimension(0, 0);
        }

        public void layoutContainer(Container parent) {
            // Only the combo's width and height are used. The location part of its bounds is
            // ignored.
            Rectangle bounds = comboBox.getBounds();
            Insets insets = getInsets();

            Rectangle textEditorBounds = new Rectangle();
            // The button fills the height between the insets. For example, a height of 30 with top
            // and bottom insets of 3 gives 24.
            int arrowButtonHeight = bounds.height - (insets.top + insets.bottom);
            int arrowButtonWidth = DortelioLookAndFeel.comboBoxButtonWidth;

            if (comboBox.getComponentOrientation().isLeftToRight()) {
                // Left to right, the button sits against the right inset. For example, width 200,
                // button width 20 and right inset 3 give x = 177.
                arrowButton.setBounds(bounds.width - arrowButtonWidth - insets.right, insets.top, arrowButtonWidth, arrowButtonHeight);

                // The editor starts at the left inset and takes the remaining width: 200 - (3 + 3
                // + 20) = 174. It ends at 177, where the button begins.
                textEditorBounds.setBounds(insets.left, insets.top, bounds.width - (insets.left + insets.right + arrowButtonWidth),
                                           arrowButtonHeight);
                // The editor is only placed when the box is editable. Otherwise the computed
                // bounds are discarded.
                if (comboBox.isEditable()) {
                    editor.setBounds(textEditorBounds);
                }
            } else {
                // Right to left mirrors this: the button sits at the left inset and the editor
                // starts just after it.
                arrowButton.setBounds(insets.left, insets.top, arrowButtonWidth, arrowButtonHeight);

                textEditorBounds.setBounds(insets.left + arrowButtonWidth, insets.top, bounds.width - (insets.left + insets.right + arrowButtonWidth),
                                           arrowButtonHeight);
                if (comboBox.isEditable()) {
                    editor.setBounds(textEditorBounds);
                }
            }
        }
    }
}
