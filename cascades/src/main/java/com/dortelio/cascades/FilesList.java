package com.dortelio.cascades;

import java.util.ArrayList;

// The files a sys.Zip sub-process decrypts; it reads the list back in its own JVM.
public class FilesList extends ArrayList<String> {
	private static final long serialVersionUID = 1L;
}
