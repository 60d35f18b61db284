/*
 * A password field UI that adds the text padding border on creation and delegates background and
 * border painting to DortelioTextFieldUI, so password fields look like text fields.
 */
package com.dortelio.plaf;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicPasswordFieldUI;

public class DortelioPasswordFieldUI extends BasicPasswordFieldUI {
	JComponent ourTextField;
	
	public DortelioPasswordFieldUI( JComponent c ) {
		super();
		ourTextField = c;
	}
	
	public static DortelioPasswordFieldUI createUI( JComponent c ) {
		c.setBorder(DortelioLookAndFeel.textBorder);
		return new DortelioPasswordFieldUI(c);
	}
	
	protected void paintBackground( Graphics g ) {
		DortelioTextFieldUI.paintTextBackAndBorder(g, ourTextField);
	}
	
}
