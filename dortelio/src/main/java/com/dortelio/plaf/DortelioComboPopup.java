/*
 * Combo popup with the basic popup behaviour, but with a one-pixel line border in the look and
 * feel's text border colour.
 */
package com.dortelio.plaf;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.plaf.basic.BasicComboPopup;

public class DortelioComboPopup extends BasicComboPopup {
    public DortelioComboPopup(JComboBox combo) {
        super(combo);
        this.setBorder(BorderFactory.createLineBorder(DortelioLookAndFeel.textBorderCol));
    }
}
