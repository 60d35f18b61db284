/*
 * Helpers that shorten a string to a length or build one from a char array.
 */
package com.dortelio.util;

public class Strings {
	public static String getShorthandLabel(String input, int maxLength) {
		return getShorthandLabel(input, maxLength, true);
	}
	/**
	 * Shortened output with an ellipsis is exactly maxLength long: "Documents" with 6 gives
	 * "Doc...". That path needs maxLength of at least 3, or substring throws.
	 */
	public static String getShorthandLabel(String input, int maxLength, boolean addEllipsis) {
		if(input.length() <= maxLength) return input;
		if(addEllipsis) {
			return input.substring(0, maxLength-3) + "...";
		} else {
			return input.substring(0, maxLength);
		}
	}
	public static String stringFromCharArray(char[]chars) {
		StringBuilder ret = new StringBuilder(chars.length);
		for(int i=0; i<chars.length; i++) {
			ret.append(chars[i]);
		}
		return ret.toString();
	}
}
