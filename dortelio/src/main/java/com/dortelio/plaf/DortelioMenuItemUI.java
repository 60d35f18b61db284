package com.dortelio.plaf;

import com.dortelio.util.Lang;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicMenuItemUI;

public class DortelioMenuItemUI extends BasicMenuItemUI {

    // Transparent on the (translucent) popup menu, in the menu font and colours
    public static BasicMenuItemUI createUI(JComponent c) {
        c.setOpaque(false);
        c.setFont(Lang.getInternationalizedFont(DortelioLookAndFeel.menuItemFont));
        c.setBorder(DortelioLookAndFeel.menuItemBorder);
        c.setForeground(DortelioLookAndFeel.popupMenuForegroundCol);
        return new DortelioMenuItemUI();
    }
}
