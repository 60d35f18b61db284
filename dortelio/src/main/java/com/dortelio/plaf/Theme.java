/*
 * Loads named colors, hex color strings and integers from a theme XML file into static maps, using
 * SAX with this class as the handler. The first call to any getter creates the single instance.
 * Its constructor parses either the stream given to setColorXML or a bundled default resource, so
 * setColorXML only takes effect if it is called before that first lookup. Each col, colHex or int
 * element adds one entry keyed by its name attribute.
 */
package com.dortelio.plaf;

import java.awt.Color;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Theme extends DefaultHandler {
	
	// This class's instance
	static Theme instance = null;
	
	// Map
	static HashMap<String, Color> map = new HashMap<String, Color>();
	static HashMap<String, String> mapHex = new HashMap<String, String>();
	static HashMap<String, Integer> mapInt = new HashMap<String, Integer>();
	
	// Color XML file
	public static InputStream resourceInputStream = null;
	
	
	public Theme() {
		init();
	}
	
	private static void ensureLoaded() {
		if(instance == null)
			instance = new Theme();
	}
	
	// Get colors
	public static Color getCol(String name){ 
		ensureLoaded();	
		return map.get(name);
	}
	
	// Get hex colors
	public static String getHexCol(String name){ 
		ensureLoaded();	
		return mapHex.get(name);
	}
	
	// Get integer values
	public static int getInt(String name){ 
		ensureLoaded();	
		// The stored Integer is unboxed, so the name must be present in the theme.
		return mapInt.get(name);
	}
	
	public static void setColorXML(InputStream is) {
		
		// Set the input stream
		resourceInputStream = is;
	}
	
	// Parse the theme XML
	private void init() {
		
    	// Start reading the data structure
    	
		SAXParserFactory factory = SAXParserFactory.newInstance();
		
		InputStream is;
		
		if(resourceInputStream != null)
			is = resourceInputStream;
		else
			is = getClass().getResourceAsStream("res/MaizeAndBlue.xml");
		
	try{
			// Turns off external general entities, external parameter entities and external DTD
			// loading before the parser is built.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser saxParser = factory.newSAXParser();
			saxParser.parse(is, this);
		} catch(Exception e) {
			e.printStackTrace(System.err);
		}

	}
	
	public void startElement(String namespaceURI, String lName, 
			String qName, Attributes attrs)
			throws SAXException {
		
		String n = "";
		String v = "";
		
		if(qName.equals("col")) {
			String r = "",  g = "", b = "", a = "";
			String name, val;
			for(int i=0;i<attrs.getLength();i++){
				name = attrs.getQName(i);
				val = attrs.getValue(i);
				if(name.equals("name")) {
					n = val;
				} else if(name.equals("c")) {
					// Copies a color defined earlier under the name val onto the current name,
					// which must already have been read. The null check below then keeps that copy
					// and skips r, g and b.
					map.put(n, map.get(val));
				} else if(name.equals("r")) {
					r = val;
				} else if(name.equals("g")) {
					g = val;
				} else if(name.equals("b")) {
					b = val;
				} else if(name.equals("a")) {
					a = val;
				}
			}
			// The first definition of a name wins, and later elements with that name are ignored.
			// An a attribute selects the constructor with alpha; each component is a decimal
			// integer from 0 to 255.
			if(map.get(n) == null) {
				if(!a.equals("")) {
					map.put(n, new Color(Integer.parseInt(r), Integer.parseInt(g), Integer.parseInt(b), Integer.parseInt(a)));
				} else {
					map.put(n, new Color(Integer.parseInt(r), Integer.parseInt(g), Integer.parseInt(b)));
				}
			}
		}
		else if(qName.equals("colHex")) {
			
			String name, val;
			for(int i=0;i<attrs.getLength();i++){
				name = attrs.getQName(i);
				val = attrs.getValue(i);
				if(name.equals("name")) {
					n = val;
				} else if(name.equals("c")) {
					mapHex.put(n, mapHex.get(val));
				} else if(name.equals("v")) {
					v = val;
				} 
			}
			if(mapHex.get(n) == null) {
				mapHex.put(n, v);
			}
		}
		else if(qName.equals("int")) {
			
			String name, val;
			for(int i=0;i<attrs.getLength();i++){
				name = attrs.getQName(i);
				val = attrs.getValue(i);
				if(name.equals("name")) {
					n = val;
				} else if(name.equals("v")) {
					v = val;
				} 
			}
			if(mapInt.get(n) == null) {
				mapInt.put(n, Integer.parseInt(v));
			}
		}
	}
}
