package com.dortelio.util;

import java.awt.Color;
import java.io.Serializable;
import java.util.HashMap;

/*
 * 	The options of an application, one map per value type.
 * 	Saved with Java serialization, so every value put in "other" must be Serializable.
 */
public class Options implements Serializable {
	/**
	 * Serialized files are read back only while this value matches.
	 */
	private static final long serialVersionUID = 1L;

	public HashMap<String, Integer> integers = new HashMap<String, Integer>();
	public HashMap<String, Boolean> booleans = new HashMap<String, Boolean>();
	public HashMap<String, Double> doubles = new HashMap<String, Double>();
	public HashMap<String, Float> floats = new HashMap<String, Float>();
	public HashMap<String, String> strings = new HashMap<String, String>();
	public HashMap<String, Color> colors = new HashMap<String, Color>();
	/**
	 * OptionsDialog.copyOptions copies these values by reference, so mutable objects are shared
	 * between copies.
	 */
	public HashMap<String, Object> other = new HashMap<String, Object>();

	public Options() {
	}
}
