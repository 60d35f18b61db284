/*
 * Contract for objects that supply an icon, chosen by whether they are a leaf, and tooltip text.
 */
package com.dortelio.cascades;

import javax.swing.Icon;

public interface IconAndTipCarrier {

    public Icon getIcon(boolean leaf);

    public String getToolTipText();
    
}
