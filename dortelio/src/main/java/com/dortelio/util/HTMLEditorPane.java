/*
 * Every constructor sets the pane read-only and HTML-typed before any setText, so the text is
 * parsed as markup; only the two-argument form can make it non-opaque.
 */
package com.dortelio.util;

import javax.swing.JEditorPane;

/*
 * 	Read-only editor pane that renders its text as HTML.
 */
public class HTMLEditorPane extends JEditorPane {
	public HTMLEditorPane() {
		initHTML(true);
	}

	public HTMLEditorPane(String text) {
		initHTML(true);
		setText(text);
	}
	public HTMLEditorPane(String text, boolean opaque) {
		initHTML(opaque);
		setText(text);
	}
	private void initHTML(boolean opaque) {
		setEditable(false);
		setContentType("text/html");
		setOpaque(opaque);
	}

}
