/*
 * Makes scroll panes transparent with a 3-pixel empty border. It paints a text-field style
 * background and border only when the viewport holds a text area, text pane or editor pane; other
 * scroll panes paint nothing of their own.
 */
package com.dortelio.plaf;

import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.plaf.basic.BasicScrollPaneUI;

public class DortelioScrollPaneUI extends BasicScrollPaneUI {

    /**
     * Cast once in the constructor, and paint inspects this pane rather than the c argument.
     */
    JScrollPane ourScrollPane;

    public DortelioScrollPaneUI(JComponent c) {
      c.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
      c.setOpaque(false);
      ourScrollPane = (JScrollPane)c;
      ourScrollPane.getViewport().setOpaque(false);
    }

    public static DortelioScrollPaneUI createUI(JComponent c) {
      return new DortelioScrollPaneUI(c);
    }

    /**
     * Goes straight to paint, skipping the default background fill that update performs for opaque
     * components.
     */
    public void update(Graphics g, JComponent c) { paint(g, c); }

    public void paint(Graphics g, JComponent c) {
        // an empty viewport has no view to inspect
        if (ourScrollPane.getViewport().getComponentCount() > 0 &&
            ((ourScrollPane.getViewport().getComponent(0) instanceof JTextArea) ||
             (ourScrollPane.getViewport().getComponent(0) instanceof JTextPane) ||
             (ourScrollPane.getViewport().getComponent(0) instanceof JEditorPane))) {
          DortelioTextFieldUI.paintTextBackAndBorder(g, c);
        }
    }

}
