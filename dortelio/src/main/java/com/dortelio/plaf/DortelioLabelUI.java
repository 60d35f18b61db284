/*
 * Label delegate that makes each label non-opaque and gives it the look and feel's label font,
 * passed through Lang.getInternationalizedFont.
 */
package com.dortelio.plaf;

import com.dortelio.util.Lang;

import javax.swing.JComponent;
import javax.swing.plaf.metal.MetalLabelUI;

public class DortelioLabelUI extends MetalLabelUI {

    public DortelioLabelUI(JComponent c) {
        c.setOpaque(false);
        c.setFont(Lang.getInternationalizedFont(DortelioLookAndFeel.labelFont));
    }

    public static DortelioLabelUI createUI(JComponent c) {
        return new DortelioLabelUI(c);
    }
}
