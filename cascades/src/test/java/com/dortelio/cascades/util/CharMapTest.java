package com.dortelio.cascades.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dortelio.cascades.IconData;
import com.dortelio.cascades.sys.XMLParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;

public class CharMapTest {
	/**
	 * Mixes the XML specials & < > " with a letter windows-1252 has and characters it lacks,
	 * including a surrogate pair.
	 */
	static final String NAME = "Tom & Jerry <\"Best\"> Café 日本 \uD83D\uDE00";

	@Test
	public void folderNamesSurviveIndexXml() throws Exception {
		// built as XMLMaker.getFiles/addPic do, written in a non-UTF-8 platform charset as FileWriter
		// may do, read as Tree.parse does
		String parentDir = "/" + NAME;
		String pic = NAME + "/" + NAME + "/a.jpg";
		String xml = "<x d=\"\" l=\"null\" >" + CharMap.esc(NAME)
			+ "<x d=\"" + CharMap.esc(parentDir) + "\" l=\"null\" >" + CharMap.esc(NAME)
			+ "<x l=\"" + CharMap.esc(NAME + "/" + NAME + "/") + CharMap.esc("a.jpg") + "\" >"
			+ CharMap.esc("?") + "</x></x>\n</x>\n";
		File f = File.createTempFile("index", ".xml");
		f.deleteOnExit();
		// An OutputStreamWriter writes characters it cannot map as '?', so the round trip passes
		// only if esc leaves none of them.
		Writer w = new OutputStreamWriter(new FileOutputStream(f), "windows-1252");
		w.write(xml);
		w.close();

		XMLParser handler = new XMLParser("", null);
		SAXParserFactory.newInstance().newSAXParser().parse(f, handler);
		DefaultMutableTreeNode root = handler.getRoot();
		DefaultMutableTreeNode sub = (DefaultMutableTreeNode) root.getChildAt(0);
		assertEquals(NAME, ((IconData) root.getUserObject()).getData());
		assertEquals(NAME, ((IconData) sub.getUserObject()).getData());
		assertEquals(parentDir, ((IconData) sub.getUserObject()).getDirectoryName());
		assertEquals(pic, ((IconData) ((DefaultMutableTreeNode) sub.getFirstChild()).getUserObject()).getLink());
	}

	@Test
	public void ampersandCodeIsTheProjectsAndOtherCodesAreLeftAlone() {
		assertEquals("_A`", CharMap.esc("&"));
		assertEquals("a&b", CharMap.unEsc("a_A`b"));
		// favourite links are stored with "_A`" (Actions.setLinkForDirectory) and read back through unEsc
		assertEquals("./x&y/p.jpg", CharMap.unEsc("./x&y/p.jpg".replaceAll("\\&", "_A`")));
		// Backquote and tilde sequences that are not codes the project writes must pass through
		// both ways unchanged.
		String[] others = { "_`5b``9a", "/`~ab.db", "p*`3`*q.jpg", "x~[1]`" };
		for (int i = 0; i < others.length; i++) {
			assertEquals(others[i], CharMap.esc(others[i]));
			assertEquals(others[i], CharMap.unEsc(others[i]));
		}
		// A second unEsc leaves an already unescaped name as it is.
		assertEquals(NAME, CharMap.unEsc(CharMap.unEsc(CharMap.esc(NAME))));
		assertNull(CharMap.unEsc(null));
	}
}
