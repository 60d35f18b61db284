package com.dortelio.cascades.sys;

import com.dortelio.cascades.Browser;
import com.dortelio.cascades.IconData;
import com.dortelio.cascades.util.CharMap;

import java.util.Stack;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLParser extends DefaultHandler {

   public static final String FILE_CHAR = "?";
   String subdir, ratio; 

   private DefaultMutableTreeNode root, currentNode;

   /**
    * Static, so every parser shares one stack. It is only created when a subdir is given, and only
    * used then.
    */
   static Stack<String> path;

   DefaultMutableTreeNode newNode;
   
   public XMLParser(String subdir, String ratio) {
      this.subdir = subdir;
      this.ratio = ratio;
      // depth is static too and is reset here, so each parse counts from 0.
      depth = 0;
      if (!subdir.equals("")) {
         // Stored unescaped, in the same form as the path entries that characters unescapes.
         this.subdir = CharMap.unEsc("/" +
            Browser.getRootLabel() +
            subdir);
         path = new Stack<String>();
      }
   }

   /**
    *
    * @return Root of the Directory/File tree built during parsing.
    */
   public DefaultMutableTreeNode getRoot() {
      return root;
   }

   static int depth = 0;

   /*
    * This reacts to element start events.
    */
   public void startElement(String namespaceURI, String lName, // local name
         String qName, // qualified name
         Attributes attrs) throws SAXException {
      String elementName = lName; // element name
      if (elementName.equals("")) {
         elementName = qName;
      }

      // The node gets the depth before this element is counted, so the top element has depth 0.
      IconData t = new IconData(
         elementName, attrs, ratio, depth++);

      // The node of the previous start tag becomes root once its text puts the path inside subdir.
      // With no subdir that is the first element, so a document with a single element leaves root
      // null.
      if (subDirMatches()) {
         if (root == null) {
            if (newNode != null) {
               root = newNode;
            }
         }
      }

      newNode = new DefaultMutableTreeNode(t);
      // A null currentNode leaves the new node detached from the tree under root.
      if (currentNode != null) {
         currentNode.add(newNode);
      }

      currentNode = newNode;

      TreeNode parentNode =
      currentNode.getParent();

      if (parentNode != null) {
         DefaultMutableTreeNode grandParentNode =
         (DefaultMutableTreeNode) parentNode.getParent();

         // Every user object here is an IconData built above, so the cast holds.
         if (grandParentNode != null) {
            ((IconData)(grandParentNode.getUserObject()))
               .hasGrandchildren = true;
         }
      }
   }

   /*
    * Pop the currentNode because we are done with this part.
    */
   public void endElement(
   String namespaceURI,
   String sName, // simple name
   String qName // qualified name
   ) throws SAXException {
      // currentNode never climbs above root.
      if (currentNode != null && currentNode != root) {
         currentNode =
         (DefaultMutableTreeNode) currentNode.getParent();
      }

      if (!subdir.equals("")) {
         // Pops the entry this element pushed in characters. An element with no non-blank text
         // pops an outer element's entry instead, or throws EmptyStackException on an empty stack.
         path.pop();
      }

      // Once the path leaves subdir, new elements are not attached under root.
      if (!subDirMatches()) {
         currentNode = null;
      }

      depth--;
   }

   /*
    * Each piece of element text is pushed onto a stack, and subDirMatches
    * combines the stacked elements to test if part of the path or the whole
    * path matches.
    */
   public void characters(char buf[], int offset, int len)
      throws SAXException {
      String s = new String(buf, offset, len).trim();

      if (!subdir.equals("")) {
         // FILE_CHAR pushes an empty entry, so endElement still has one to pop and getPath skips
         // it. Blank text pushes nothing, and text that SAX splits over several calls pushes one
         // entry per piece.
         if (s.length() > 0 && (!s.equals(FILE_CHAR))) {
            path.push(CharMap.unEsc(s));
         } else {
            if (s.length() > 0) {
               path.push("");
            }
         }
      }

      // Blank text is passed to addData too.
      if (currentNode != null) {
         ((IconData)currentNode.getUserObject()).addData(s);
      }
   }

   /**
    * @return true if subDir matches this part of path
    */
   private boolean subDirMatches() {
      // Both sides end in "/", so "/R/Beach" matches "/R/Beach/pic" but not "/R/Beach2".
      return subdir.equals("") || ((getPath() + "/").startsWith(subdir + "/")); // the folder itself or inside it
   }

   /**
    *
    * @return The path built from the stacked element texts.
    */
   private String getPath() {
      StringBuilder ret = new StringBuilder();
      for (int i = 0; i < path.size(); i++) {
         if (path.get(i).length() > 0) {
            ret.append("/").append(path.get(i));
         }
      }
      return ret.toString();
   }

}
