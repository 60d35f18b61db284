package com.dortelio.cascades.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Escapes names written into index.xml and restores them after parsing.
 * The codes are plain ASCII text, like "_A`" for "&" (see Actions.setLinkForDirectory),
 * so the file stays well-formed whatever charset FileWriter uses, and the SAX parser
 * gives each name back in one piece (entities would split it).
 */
public class CharMap {
	/**
	 * Each code's letter sits at the same index in LETTERS: '&' -> "_A`", '"' -> "_Q`".
	 */
	static final String CODES = "&<>\"";
	static final String LETTERS = "ALGQ";
	static final Pattern ESCAPE = Pattern.compile("_([ALGQ])`|_U([0-9A-F]{4})`");

	public static String esc(String s) {
		StringBuilder ret = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			int ind = CODES.indexOf(c);
			if (ind > -1)
				ret.append('_').append(LETTERS.charAt(ind)).append('`');
			else if (c < ' ' || c > '~')
				ret.append(String.format("_U%04X`", (int) c));
			else
				ret.append(c);
		}
		return ret.toString();
	}

	public static String unEsc(String s) {
		if (s == null)
			return null;
		Matcher m = ESCAPE.matcher(s);
		StringBuffer ret = new StringBuffer();
		while (m.find()) {
			char c;
			if (m.group(1) != null)
				c = CODES.charAt(LETTERS.indexOf(m.group(1)));
			else
				c = (char) Integer.parseInt(m.group(2), 16);
			// quoteReplacement keeps a restored '$' or '\' from being read as a group reference.
			m.appendReplacement(ret, Matcher.quoteReplacement(String.valueOf(c)));
		}
		m.appendTail(ret);
		return ret.toString();
	}
}
