/*
 * Keeps the active language's strings and script fonts in static state. setCurrentLanguageCode
 * stores the code and parses the given XML stream into a new map. For codes starting zh, ja or hi
 * it also picks a system font able to show that script. get and getInternationalizedFont read
 * whatever the last such call left.
 */
package com.dortelio.util;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Lang {
	/**
	 * Until a language is set the code is "en" and the map is empty, so get returns keys
	 * unchanged.
	 */
	private static String currentLanguageCode = "en";
	private static HashMap <String, String> currentLang = new HashMap <String, String> ();
	public static boolean initialized = false;
	public static Font chineseFont = null;
	public static Font japaneseFont = null;
	public static Font hindiFont = null;
	/**
	 * The code is stored before init because the parser keeps only elements named after
	 * currentLanguageCode.
	 */
	public static void setCurrentLanguageCode(String code, InputStream is) {
		currentLanguageCode = code;
		init(is);
		if(weAreChinese()) {
			turnChinese();
		} else if(weAreJapanese()) {
			turnJapanese();
		} else if(weAreHindi()) {
			turnHindi();
		}
	}
	public static String getCurrentLanguageCode() {
		return currentLanguageCode;
	}
	/**
	 * The matching font field stays null until setCurrentLanguageCode has selected that language.
	 * Style and size are kept, but Hindi adds one point: 12 becomes 13.
	 */
	public static Font getInternationalizedFont(Font src) {
		if(weAreChinese()) {
			return new Font(chineseFont.getFontName(), src.getStyle(), src.getSize());
		} else if(weAreJapanese()) {
			return new Font(japaneseFont.getFontName(), src.getStyle(), src.getSize());
		} else if(weAreHindi()) {
			return new Font(hindiFont.getFontName(), src.getStyle(), src.getSize() + 1);
		} else {
			return src;
		}
	}
	/**
	 * Prefix match, so "zh" and "zh_TW" both count.
	 */
	public static boolean weAreChinese() {
		return getCurrentLanguageCode().startsWith("zh");
	}
	public static boolean weAreJapanese() {
		return getCurrentLanguageCode().startsWith("ja");
	}
	public static boolean weAreHindi() {
		return getCurrentLanguageCode().startsWith("hi");
	}
	/**
	 * Returns the first font, in getAllFonts order, that can show the whole sample; setting i to
	 * the length ends the loop. If no font fits, the name stays empty.
	 */
	private static String findFontNameFor(String langChar) {
		String ret = "";
		Font[] allFonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
		for (int i = 0; i < allFonts.length; i++) {
			if(allFonts[i].canDisplayUpTo(langChar) == -1) {
				ret = allFonts[i].getFontName();
				i = allFonts.length;
			}
		}
		return ret;
	}
	public static void turnChinese() {
		chineseFont = new Font(findFontNameFor("一"), Font.PLAIN, 13);
	}
	public static void turnJapanese() {
		japaneseFont = new Font(findFontNameFor("く"), Font.PLAIN, 13);
	}
	public static void turnHindi() {
		hindiFont = new Font(findFontNameFor("ड"), Font.PLAIN, 14);
	}
	/**
	 * A missing entry yields the key itself.
	 */
	public static String get(String appKey) {
		if(currentLang.get(appKey)!=null) {
			return currentLang.get(appKey);
		}
		return appKey;
	}
	/**
	 * A fresh map drops the previous language's entries; initialized becomes true even if parsing
	 * failed.
	 */
	private static void init(InputStream is) {
		currentLang = new HashMap <String, String> ();
		load(is);
		initialized = true;
	}
	/**
	 * Called directly, it adds to the current map without clearing it. Parse errors are only
	 * printed, and entries read before the error stay.
	 */
	public static void load(InputStream is) {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		XMLParser handler = new XMLParser ();
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = factory.newSAXParser();
			saxParser.parse(is, handler);
		} catch (Exception e) {
			System.out.println("Langage XML parser error: " + e.getMessage());
		}
	}
	/**
	 * Pairs each key element with a later element named after the current code: with "fr",
	 * <key>Open</key><fr>Ouvrir</fr> maps Open to Ouvrir, and other language elements are skipped.
	 */
	static class XMLParser extends DefaultHandler {
		String currentName;
		String currentKey;
		StringBuffer currentChars;
		public void startElement(String namespaceURI, String lName, String qName, Attributes attrs) throws SAXException {
			currentName = qName;
			// The buffer resets only on start tags, so a container's closing tag sees its last
			// child's text; it only counts if the container is named key or the code.
			currentChars = new StringBuffer ();
		}
		public void endElement(String namespaceURI, String sName, String qName) throws SAXException {
			// the markers are replaced in the whole text: the parser may split it anywhere
			String chars = currentChars.toString().replaceAll("-LT-", "<").replaceAll("-GT-", ">");
			// Whitespace-only text is skipped so indentation does not replace currentKey; stored
			// values are not trimmed.
			if(!chars.trim().equals("")) {
				if(qName.equals("key")) {
					currentKey = chars;
				} else {
					if(qName.equals(currentLanguageCode)) {
						currentLang.put(currentKey, chars);
					}
				}
			}
		}
		public void characters(char buf [], int offset, int len) throws SAXException {
			currentChars.append(buf, offset, len);
		}
	}
}
