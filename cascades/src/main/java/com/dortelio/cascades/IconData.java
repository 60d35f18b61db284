/*
 * Holds one tree entry, read from XML attributes: its link, directory, soft and favorite flags,
 * and its text. It also builds a framed thumbnail icon for the entry, loading it lazily. getIcon
 * returns a shared placeholder while the thumbnail file is missing, too new or too small, and may
 * start a low-priority IconGetter thread that loads the source image from the link. The static
 * maps iconGetterStarts and rejectedIconLoads throttle these loads by time. getFramedIcon scales
 * the image to the configured thumbnail size and adds a border and shadow. Every instance joins a
 * static cleanup list so freeAllMemory can drop all icons at once.
 */
package com.dortelio.cascades;

import com.dortelio.cascades.sys.XMLMaker;
import com.dortelio.cascades.util.CharMap;
import com.dortelio.util.Dialogs;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.xml.sax.Attributes;

public class IconData implements IconAndTipCarrier {
	/**
	 * init adds every new instance here. freeAllMemory walks the list and then replaces it.
	 */
	static ArrayList<IconData> cleanup = new ArrayList<IconData>();
	private Attributes attr;
	public Icon icon = null;
	static Icon placeHolderIconFolder, placeHolderIconLeaf;
	private String name, data = null, link,
		directoryName = null, iconFilename = "", value, aspectRatio;
	private boolean soft = false, favorite = false;
	public boolean hasGrandchildren = false;
	/**
	 * Width-to-height ratio of a thumbnail frame. For example, a height of 100 gives a width of
	 * 166.
	 */
	public static float BASE_RATIO = 1.66f;
	/**
	 * Null means no check has run yet. hasVideo caches its file lookup here, and setHasVideo
	 * overrides it.
	 */
	Boolean hasVid = null;
	/**
	 * getIcon sets this to -1 while a placeholder is shown. getFramedIcon sets it to the scaled
	 * image width.
	 */
	int iconWidth = 0, depth = 0;
	public int getIconWidth(){return iconWidth;}
	public static void freeAllMemory(){
		for(int i=0; i<cleanup.size(); i++){
			if(cleanup.get(i) != null){
				cleanup.get(i).freeMemory();
			}
		}
		cleanup = new ArrayList<IconData>();
	}
	public void freeMemory(){
		icon = null;
	}	
	public IconData(String n, Attributes a, String aspectRatio, int depth){
		this.depth = depth;
		init(n, a, aspectRatio);
	}
	/**
	 * Each attribute value is unescaped and has its special characters restored before its name is
	 * matched. Only "d", "l", "s" and "f" have an effect, and "s" and "f" set their flag whatever
	 * the value is. With null attributes, only the name is set.
	 */
	private void init(String iconName, Attributes attributes, String aspectRatio){
		cleanup.add(this);
		name = iconName;
		if (attributes != null) {
			attr = attributes;
			for (int i = 0; i < attr.getLength(); i++) {
				String aname = attr.getQName(i);
				String avalue = CharMap.unEsc(attr.getValue(i));
				if(CharsMap.hasSpecialCharCode(avalue)) avalue = CharsMap.restoreSpecialChars(avalue);				
				if (aname.equals("d")){
					directoryName = avalue;					
				} else if (aname.equals("l")) {
					link = avalue;
					iconFilename = link;
					if(iconFilename.startsWith("./")) iconFilename = iconFilename.substring(2);
					// For example, the link "./a/b.jpg" gives "<state dir>/a_b.jpg.tdb". setIcon
					// only stores this path and the ratio; nothing is loaded here.
					iconFilename = Browser.getStateDirectoryName()+"/" + iconFilename.replaceAll("/","_") + ".tdb"; 
					setIcon(iconFilename, aspectRatio);
				} else if (aname.equals("s")){
					soft = true;
				} else if (aname.equals("f")){
					favorite = true;
				}
			}
		}
	}
	public void setHasVideo(boolean video) {
		hasVid = video;
	}
	public boolean hasVideo() {
		if(hasVid != null) return hasVid;
		boolean ret = false;
		// When Browser.isRatio is set, the last three characters of the link are cut off before
		// the video lookup. Otherwise the whole link is checked.
		String movName = link.substring(0, link.length() - 3);
		if (!Browser.isRatio) movName = link;
		if (Video.videoFileExists(movName))
			ret = true;
		hasVid = ret;
		return ret;
	}
	/**
	 * Any exception during the build returns an empty string instead of a partial tip.
	 */
	public String getToolTipText(){
		try {
			String tipText = link;
			if(link.endsWith(".db")){
				int ind = link.lastIndexOf("/");
				if(ind < 0) ind = 0;
				tipText = link.substring(0, ind) + ViewportAspectRatio.nameEnc(link.substring(ind, link.lastIndexOf(".")-1), -1, aspectRatio).replaceAll("\\-GIF", "");
			}
			if (tipText.startsWith("./"))
				tipText = tipText.substring(2, tipText.length());
			else if (tipText.startsWith("/"))
				tipText = tipText.substring(1, tipText.length());
			// Slashes become " > " under the root label. A trailing ".~[...]" suffix and a " (n)"
			// count are removed. For example, "./x/y (3)" with root "Root" gives "Root > x > y".
			tipText = (Browser.getRootLabel() + " > " + 
			     tipText.replaceAll("/", " > ").replaceFirst("^(.*)\\.\\~\\[.+\\]\\`?$","$1").
			     replaceFirst("^(.*) \\(\\d+\\)[^\\(]*$","$1"));
			if(tipText.indexOf("_`")>-1){
			  tipText = fixPath(tipText);
			}
			return tipText;
		} catch (Exception e) {
			return "";
		}
	}
	public static String fixPath(String p){
		return fixPath(p, " >");
	}
	/**
	 * Each "_`" segment, up to the next tok or to the end, is replaced by XMLMaker.getFolderName
	 * of that segment. The search then restarts from the beginning, so the loop ends once no
	 * marker is left or once a segment reaches the end of the string.
	 */
	public static String fixPath(String p, String tok){
	  int ind = p.indexOf("_`");
		while(ind > -1){ // handles multiple instances	  
		  int ind2 = p.indexOf(tok, ind);
		  if(ind2 > -1){
		  	p = p.substring(0, ind)+XMLMaker.getFolderName(p.substring(ind, ind2))+p.substring(ind2);
		  	ind = p.indexOf("_`");
		  } else {
		  	p = p.substring(0, ind)+XMLMaker.getFolderName(p.substring(ind));
		  	ind = -1;
		  }		  
		}
	  return p;
	}
	public String getDirectoryName() {
		if(directoryName!=null) return directoryName;
		return getLinkDirectoryName();
	}
	/**
	 * Joins user.dir with the folder part of the link. For example, "a/b.jpg" gives
	 * "<user.dir>/a", and a link with no slash gives just "<user.dir>/".
	 */
	public String getLinkDirectoryName(){
		String ret = System.getProperty("user.dir") + "/";
		int lind = link.lastIndexOf("/");
		if (lind > -1)
			ret += link.substring(0, lind);
		return ret;
	}
	public String getIconFilename(){
		return iconFilename;
	}
	public void setIcon(String value, String aspectRatio) {
		this.value = value;
		this.aspectRatio = aspectRatio;
	}
	boolean isLeaf = true;
	static final int loadThresh = 1;
	/**
	 * An ImageIcon is turned into a BufferedImage and framed. Any other Icon, or null, is stored
	 * as given. On an exception the error is printed and icon keeps its earlier value.
	 */
	public void setIcon(Icon thumbIcon, boolean leaf) {
		isLeaf = leaf;
		try {
			if (thumbIcon != null && thumbIcon instanceof ImageIcon) {
				icon = getFramedIcon(ThumbnailMaker
						.toBufferedImage(((ImageIcon) thumbIcon).getImage()),
						leaf);
			} else
				icon = thumbIcon;
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
	}
	public String getName() {
		return name;
	}

	public Attributes getAttributes(){
		return attr;
	}
	/**
	 * Empty text is ignored, so data keeps its earlier value, which may be null.
	 */
	public void setData(String text) {
		if (text.length() > 0)
			data = CharMap.unEsc(text);
	}
	public String getData() {
		return CharMap.unEsc(data);
	}
	public void setLink(String link) {
		if (link.startsWith("./")) link = link.substring(2);
		this.link = CharMap.unEsc(link);	
	}
	public String getLink() {
		return link;
	}
	public void setValue(String value) {
		this.value = CharMap.unEsc(value);
	}
	public String getValue() {
	  return value;
	}
	public void setFavorite(boolean favorite){
		this.favorite = favorite;
	}
	public boolean isFavorite(){
		return favorite;
	}
	public void setSoft(boolean soft) {
		this.soft = soft;
	}
	public boolean isSoft() {
		return soft;
	}
	public static void emptyPlaceholderIcons(){
		placeHolderIconFolder = null;
		placeHolderIconLeaf = null;
	}
	public boolean iconIsNull(){
		if(icon == null) return true;
		return false;
	}
	/**
	 * Maps each link to the time its IconGetter started. getIcon starts a getter only while this
	 * map is empty, and ThumbFlusher removes entries older than 8 seconds.
	 */
	public static Map<String, Long> iconGetterStarts = Collections.synchronizedMap(new HashMap<String, Long>());
	static boolean flushing = false;
	/**
	 * The flushing flag lets only one flusher thread run at a time. The thread clears the flag
	 * when it finishes.
	 */
	public static synchronized void flushThumbs(){
		if(!flushing){
			flushing = true;
			new ThumbFlusher().start();
		} // else no need to queue another thread:  one is enough
	}
	static class ThumbFlusher extends Thread {
		public void run(){
			try{// the map is locked while it is walked
				synchronized(iconGetterStarts){
					Set keys = iconGetterStarts.keySet();
					Iterator i = keys.iterator();
					while(i.hasNext()){
						String k = (String) i.next();
						long then = iconGetterStarts.get(k);
						// Removing through the iterator is what lets the walk change the map. A
						// stale entry would otherwise block getIcon from starting any new getter.
						if(new Date().getTime() - then > 8000){
							i.remove();
						}
					}
				}
			} catch(ConcurrentModificationException e){
				System.out.println("flushThumbs() concurrent exception!");
			} // it can be safely ignored					
			flushing = false;
		}
	}
	public Icon getIcon(boolean leaf) {
		if (icon == null){
			try {
				File iconFile = new File(value);
				File imgFile = new File(link);
				// A placeholder is shown while a tree is expanding, when the thumbnail file is
				// missing, when it was modified 500 ms ago or less (it may still be being
				// written), when it is 10 bytes or smaller, or when the link is "null".
				if (TreeTraverse.traverseExpanding || Tree.isExpanding
						|| !iconFile.exists()
						|| new Date().getTime() - iconFile.lastModified() <= 500
						|| iconFile.length() <= 10 || link.equals("null")) {
					// A failed load blocks retries for that link for 3333 ms. After that the entry
					// is removed so a new attempt can start.
					if(rejectedIconLoads.get(link)!=null){
						long then = rejectedIconLoads.get(link);
						if(new Date().getTime() - then > 3333){
							rejectedIconLoads.remove(link);
						}
					}
					// Besides these time checks, .gif links never start a getter.
					if (rejectedIconLoads.get(link) == null && !TreeTraverse.traverseExpanding && !Tree.isExpanding
							&& !link.equals("null") && iconGetterStarts.size() < 1
							&& (iconGetterStarts.get(link) == null ||
								new Date().getTime() - iconGetterStarts.get(link) > 4000)
										&& !link.toLowerCase().endsWith(".gif")) {
						iconGetterStarts.put(link, new Date().getTime());
						new IconGetter(leaf).start();
					}
					// -1 marks that no real thumbnail is shown. A thumbnail is requested only when
					// the source image file is larger than 10 bytes.
					iconWidth = -1;
					if(imgFile.length()>10) requestThumb();
					if (leaf) {
						return getPlaceHolderLeafIcon();
					} else return getPlaceHolderFolderIcon();
				} 
				// The thumbnail file exists and is stable. It is read at the aspect ratio and
				// framed, then cached in icon, so later calls skip all of the checks above.
				icon = getFramedIcon(ThumbnailMaker.toBufferedImage(
						Toolkit.getDefaultToolkit().createImage(
								ViewportAspectRatio.fSizeRatio(aspectRatio, value, null, -1))), leaf);
			} catch(Exception e){
				e.printStackTrace(System.err);
			}
		}
		return icon;
	}
	/**
	 * Counts the IconGetter threads that are running. run uses it to limit how many load at once.
	 */
	static AtomicInteger iconGetterCount = new AtomicInteger();
	// times of failed icon loads, by picture
	static HashMap<String, Long> rejectedIconLoads = new HashMap<String, Long>();
	class IconGetter extends Thread {
		boolean leaf, done = false;
		public IconGetter(boolean leaf) {
			this.leaf = leaf;
			this.setPriority(Thread.MIN_PRIORITY);
		}
		public void run() {
			// A thread whose increment saw a count above 10 gives the slot back and sleeps 10 ms.
			// This lets about 11 load at the same time.
			while(iconGetterCount.getAndIncrement() > 10) { iconGetterCount.decrementAndGet(); pause(); }
			// This loads from link, the source image, and not from the thumbnail path in value.
			if(!done && !link.equals("null")){
				done = true;
				try {
					icon = getFramedIcon(ThumbnailMaker
							.toBufferedImage(Toolkit
									.getDefaultToolkit()
									.createImage(ViewportAspectRatio.fSizeRatio(aspectRatio, link, null, -1))),
							leaf);
				} catch(OutOfMemoryError oome){
					System.out.println("ITag OutOfMemory!");
					Actions.hasRunOutOfMem = true;
					icon = null;
					rejectedIconLoads.put(link, new Date().getTime());
					Actions.handleOutOfMemory();
				} catch (Exception e) {
					e.printStackTrace(System.err);
					icon = null;
					rejectedIconLoads.put(link, new Date().getTime());
				}
			}
			// Runs after a load or after a caught failure, freeing the link's start entry and its
			// count slot.
			iconGetterStarts.remove(link);
			iconGetterCount.decrementAndGet();
		}
		private void pause(){
			try {
				sleep(10);
			} catch (Exception e){e.printStackTrace(System.err);}
		}
	}
	private void requestThumb(){
		String thmb = getLink();	
		if(thmb.startsWith("./")){
			thmb = thmb.substring(2);
		}
		ThumbnailMaker.requestThumb(thmb);
	}
	/**
	 * Both placeholders are shared static icons built on first use. emptyPlaceholderIcons drops
	 * them so the next call builds them again.
	 */
	private Icon getPlaceHolderLeafIcon() {
		if (placeHolderIconLeaf == null)
			placeHolderIconLeaf = getFramedIcon(null, true);
		return placeHolderIconLeaf;
	}
	private Icon getPlaceHolderFolderIcon() {
		if (placeHolderIconFolder == null)
			placeHolderIconFolder = getFramedIcon(null, false);
		return placeHolderIconFolder;
	}
	// the key sequence Alt+W, P, D shows a hidden message
	public static void purge() {
		// Progress is kept in ViewportMouseListener.dcr. It becomes "w" on key 87 with modifier
		// mask 8, then "wp" on 80, and 68 then shows the alert. Any other key resets it, but 80
		// out of sequence leaves it unchanged.
		Browser.tree.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == 87
						&& e.getModifiers() == 8)
					ViewportMouseListener.dcr = "w";
				else if (e.getKeyCode() == 80) {
					if (ViewportMouseListener.dcr.equals("w"))
						ViewportMouseListener.dcr = "wp";
				} else if (e.getKeyCode() == 68) {
					if (ViewportMouseListener.dcr.equals("wp")) {
						Dialogs.alert(charsFromCodes(shiftChars("/560000010100030/40/20/3005/21/56/35/21/71010/8600//21/570/0/860030//0000030/10/1")));
						ViewportMouseListener.dcr = "";
					}
				} else
					ViewportMouseListener.dcr = "";
			}
		});
	}
	/**
	 * Adds an offset, based on the string's length, to every character except '~', '\' and '"'.
	 */
	public static String shiftChars(String str) {
	  // escaped quotes are kept out of the shift
	  str = str.replaceAll("\\\\\"", "~~~");
		StringBuilder ret = new StringBuilder();
		int c, off = offsetFor(str.length());
		for (char cg : str.toCharArray()) {
			c = (int) cg;
			if(c != 126 && c != 92 && c != 34){
				c += off;
				ret.append((char) (c));
			} else ret.append(c);			
		}
		return ret.toString().replaceAll("~~~", "\\\\\"");
	}
	private static int offsetFor(int len) {
		if (len > 200) return 1;
		if (len % 2 < 0) return 0;
		return reduceToRange(len);
	}
	/**
	 * Subtracts 4 until the value is 4 or less. For example, 10 gives 2, 8 gives 4, and 0 stays 0.
	 */
	private static int reduceToRange(int len) {
		int ret = len;
		while (ret > 4) ret -= 4;
		return ret;
	}
	// reads the string as three-digit character codes
	private static String charsFromCodes(String str) {
		StringBuilder ret = new StringBuilder();
		while (str.length() > 0) {
			// The string length must be a multiple of three, or substring throws.
			String hold = str.substring(0, 3);
			ret.append((char) (int) Integer.parseInt(hold));
			str = str.substring(3);
		}
		return ret.toString();
	}
	/**
	 * The frame height is "Thumbnail height" times "Thumbnail ratio"/100, and the width is that
	 * height times BASE_RATIO. For example, 100 and 100 give 166 by 100.
	 */
	private synchronized Icon getFramedIcon(BufferedImage img,boolean leaf){
		float trat = Opts.getIntegerOption("Thumbnail ratio", 100) / 100.0f;
		int h = (int) (Opts.getIntegerOption("Thumbnail height", 100) * trat);
		int w = (int) (h * BASE_RATIO);
		BufferedImage scaledImg = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = (Graphics2D) scaledImg.getGraphics();
		if (img != null) {
			Browser.waitForViewport();
			Browser.viewport.waitForImage(img);
			
			float xrat = (float) w / (float) img.getWidth();
			float yrat = (float) h / (float) img.getHeight();
			float irat = ((float) img.getWidth() / (float) img.getHeight());
			// An image narrower than BASE_RATIO is scaled by the height factor on both axes, so it
			// keeps its proportions. Wider images are stretched to fill w by h. For example, a
			// 400x400 image with h=100 scales by 0.25 to 100x100.
			if(irat < BASE_RATIO){
				xrat = yrat;
			}
			BufferedImageOp op = new AffineTransformOp(
            AffineTransform.getScaleInstance(xrat, yrat),
            new RenderingHints(RenderingHints.KEY_INTERPOLATION,
            		RenderingHints.VALUE_INTERPOLATION_BILINEAR));
			Browser.viewport.waitForImage(img);
			scaledImg = op.filter(img, null);
			Browser.viewport.waitForImage(scaledImg);
			w = iconWidth = scaledImg.getWidth();
			if (scaledImg.getWidth(Browser.viewport) > w) {
				g2.drawImage(scaledImg, (w - scaledImg.getWidth(Browser.viewport)) / 2, 0, null);
			} else {
				g2.drawImage(scaledImg, 0, 0, null);
				w = scaledImg.getWidth(Browser.viewport); // should be equal...
				h = scaledImg.getHeight(Browser.viewport);
			}
		} else {
			// With no image, the wait feedback is drawn centered, sized to a quarter of the width.
			int size = w / 4;
			int x = (w - size) / 2, y = (h - size) / 2;
			if (g2 != null) Graphic.paintWaitFeedback(g2, x, y, size);
		}
		g2.dispose();
		g2 = (Graphics2D) scaledImg.getGraphics();
		// Border opacity is 0.88 for leaves, 0.74 for folders, and 0.42 for placeholders.
		if (img != null) {
			if (leaf) {
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.88f));				
			} else {
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,	0.74f));
			}				
		} else {			
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,	0.42f));
		}
		// Leaves that have a video get no border. The first hasVideo call here may check the file
		// system.
		if (leaf && !hasVideo()) {
			g2.setColor(getCol("Border unfocused color"));
			g2.draw3DRect(0, 0, w - 1, h - 1, true);			
			if (img != null) g2.setColor(Color.BLACK);
			g2.drawRect(0, 0, w - 1, h - 1);
		}
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
		g2.dispose();
		// The canvas is 2 px larger on each axis, so the translucent shadow drawn at offset 2
		// shows below and to the right.
		BufferedImage bi = new BufferedImage((int) (h * BASE_RATIO) + 2, h + 2, BufferedImage.TYPE_INT_ARGB);
		Graphics2D bg = bi.createGraphics();
		bg.setColor(Color.BLACK);
		bg.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .15f));
		bg.fillRect(2, 2, scaledImg.getWidth(), scaledImg.getHeight());
		bg.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .2f));
		bg.fillRect(2, 2, scaledImg.getWidth() - 1, scaledImg.getHeight() - 1); // border
		bg.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
		bg.drawImage(scaledImg, 0, 0, null);
		bg.dispose();		
		return new ImageIcon(bi);
	}
	public static Color getCol(String name) {
		return (Opts.getColorOption(name, Color.WHITE));		
	}
	/**
	 * Later chunks are appended raw. Only the first chunk passes through setData and its
	 * unescaping.
	 */
	public void addData(String text) {
		if (data == null)
			setData(text);
		else
			data = data + text;
	}
	/**
	 * A "?" is replaced by the link's file name without its extension, for example "dir/pic.jpg"
	 * gives "pic". The result is stored back into data, so this happens only once.
	 */
	public String toString() {
		if ("?".equals(data)) {
			data = link;
			int ind = link.lastIndexOf("/");
			if (ind > -1) data = data.substring(ind + 1);
			ind = data.lastIndexOf(".");
			if (ind > -1) data = data.substring(0, ind);
		}
		return (data == null) ? "" : data;
	}
}
