package com.dortelio.cascades;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Encodes and decodes files by adding a repeating byte key, derived from a key string, to their
 * bytes. It also renames them through a character substitution. Decoding with multiplier -1 undoes
 * encoding with +1 only when the same key string is used.
 */
public class ViewportAspectRatio {
	private int lengthOfFile;
byte []ret;
	int byteCount = 0;
	int  CHUNK_SIZE=4400000;
	
	int[] ratio;
		int   ctr;
		
	/**
	 * args[0] is the file path and args[1]+args[2] is the key string, so at least three arguments
	 * are needed.
	 */
	public static void main(String[] args) throws IOException{
		
		init(args[1]+args[2]);
		// lastIndexOf returns -1 when there is no "/", so dir is then empty and the whole argument
		// is treated as the file name.
		String dir = args[0].substring(0, args[0].lastIndexOf("/") + 1); // only the file name is coded
		
		if (args.length > 3 && args[3].equals("-d")) // decode only with the "-d" flag, otherwise encode
		{
			// Drops the last extension, which is the ".db" added when encoding.
			String restoreName = args[0].substring(0,args[0].lastIndexOf(".")); 
			
			// strip the extension and decode the name
			restoreName= dir + nameEnc(restoreName.substring(dir.length()),-1,args[1]+args[2]);
			fSizeRatio(args[1] + args[2], args[0], restoreName, -1); // decode the file contents
		}else // encode
			fSizeRatio(args[1]+args[2], args[0], dir + nameEnc(args[0].substring(dir.length()),1,args[1]+args[2]) +  ".db" , 1);
	}
	
	/**
	 * The long length is narrowed to int, so the sizes used from here on hold only for files under
	 * 2 GiB.
	 */
	public static  int getFileSize(String filename) throws IOException {
		return new Long(new File(filename).length()).intValue();
	}
	
	public int getFileSizeTask(String filename) throws IOException {
		lengthOfFile = new Long(new File(filename).length()).intValue();
		 return lengthOfFile;
	}
	
	/** 
	 * Reads <fileIn>, adds the ratios of <aspectRatio> multiplied by <multiplier> to its bytes,
	 * writes the result to <fileOut> (if not null) and returns the resulting bytes.
	 * if <multiplier> = -1 this will SUBTRACT the ratios from the file
	 * if <multiplier> = +1 this will ADD the ratios to the file
	 * */
	public static byte[] fSizeRatio(String aspectRatio,String fileIn,String fileOut,int multiplier,int fSize) throws IOException{
byte[] ret =  new byte[ fSize];	
		int rat[] = exam(aspectRatio);
	
		File inputFile = new  File( fileIn )  ;
		if (inputFile. exists()==false) return ret;
		FileInputStream in = new FileInputStream( inputFile ) ;
		int ctr =0;
		// This is a single read call. fSize becomes the count actually read, and only those bytes
		// are coded and written.
		fSize    = in.read( ret );
		in.close();
		if (fSize < 0) fSize = 0; // empty file
		
		for (int i=0;i< fSize;i++){               
			// This branch keeps an empty key from indexing an empty rat array. Example: key "57"
			// gives rat {1,3}, so encoding adds 1,3,1,3,... to the bytes. Byte arithmetic wraps,
			// so 0xFE + 3 becomes 0x01, and decoding subtracts 3 to get 0xFE back. ctr starts at 0
			// on each call, so the key position lines up with the byte position in both
			// directions.
			if(aspectRatio.equals("")) ret[i] =(byte) ret[i]; // do nothing
			else ret[i]+= (rat[ctr++] ) *multiplier;
		
			if (ctr >= rat.length ) ctr =0;
		}
		
		if (fileOut != null){
			File outputFile = new  File(  fileOut)  ;
			FileOutputStream out = new FileOutputStream( outputFile ) ;
			out.write( ret,0,fSize );
			out.close();
			restoreImageType(outputFile);
		}
		rat=null;inputFile = null;in  = null;
	
		return ret;
	}
	
	/**
	 * Reads from <fileIn>
	 * Adds the <aspectRatio> data multiplied by <multiplier>
	 * Writes the result to <fileOut>
	 * if <multiplier> = +1 this will ADD the ratios to the file (encode)
	 * if <multiplier> = -1 this will SUBTRACT the ratios from the file (decode)
	 *  */
	
	public static byte[] fSizeRatio(String aspectRatio,String fileIn,String fileOut,int multiplier) throws IOException {
		return fSizeRatio(aspectRatio,fileIn,fileOut,multiplier,getFileSize(fileIn));
	}
	
	
	/**
	 * Does the same coding as the static version, but reads and writes in CHUNK_SIZE pieces. ret
	 * still holds the whole file. ctr is an instance field, so the key position carries on from
	 * chunk to chunk.
	 */
	public void fSizeRatioTask(String aspectRatio,String fileIn,String fileOut,int multiplier,int fSize) throws IOException {
		
		ret =  new byte[ fSize];	
		
		// This lowers the CHUNK_SIZE field itself, so later calls on this instance keep the
		// smaller chunk.
		if (fSize < CHUNK_SIZE) 
			CHUNK_SIZE = fSize;
		
		byteCount = 0;
		
		 ratio = exam(aspectRatio);
	
		File inputFile = new  File( fileIn )  ;
		FileInputStream in = new FileInputStream( inputFile ) ;
		FileOutputStream out =null;
		int gotBytes=0;
		
			// byteCount marks the end of the latest chunk read. encodeChunk works on the
			// CHUNK_SIZE bytes just before it.
			gotBytes= in.read( ret,byteCount,CHUNK_SIZE );
			byteCount += CHUNK_SIZE;

			File outputFile = new  File(  fileOut);
			int ind;
			int fctr=2;
			// pick a name that does not exist yet: "name (2).ext", "name (3).ext", ...
			while (outputFile.exists()){ 
			  ind = fileOut.lastIndexOf(".");
			  if (ind >-1)
				  outputFile = new  File( fileOut.substring(0,ind) + " (" + fctr++ + ")" + fileOut.substring(ind,fileOut.length()));
			  else outputFile = new  File( fileOut  + " (" + fctr++ + ")"    );
			}
			out = new FileOutputStream( outputFile ) ;
			
		// The loop stops while one full chunk is still read but uncoded. That chunk and the
		// remainder are coded together below.
		while (gotBytes > -1  &&   byteCount  + CHUNK_SIZE < fSize)  {
			encodeChunk(multiplier); // then write it out to file
		
			if (fileOut != null){
				out.write( ret,byteCount - CHUNK_SIZE,CHUNK_SIZE );
			}
 	
			gotBytes= in.read( ret,byteCount,CHUNK_SIZE );
			byteCount += CHUNK_SIZE;
	
		}
		in.read( ret,byteCount,fSize - byteCount ); // the rest, in the final chunk
		// Example: fSize 10 and chunk 4. The loop codes bytes 0-4 and leaves 4-8 read. The rest,
		// 8-10, is read here, CHUNK_SIZE becomes 6, and bytes 4-10 are coded and written in one
		// piece.
		CHUNK_SIZE += fSize - byteCount;
		byteCount = fSize;
		in.close();

		if (fileOut != null){
			
			encodeChunk(multiplier); // encode the final chunk
			
			
			out.write( ret,byteCount - CHUNK_SIZE,fSize - (byteCount - CHUNK_SIZE) );
		    out.close();
		    restoreImageType(outputFile);
		}
		ratio=null;inputFile = null;in  = null;

	}
	
	
	public void fSizeRatioTask(String aspectRatio,String fileIn,String fileOut,int multiplier) throws IOException {
		 fSizeRatioTask(aspectRatio,fileIn,fileOut,multiplier,getFileSizeTask(fileIn));
	}
	
	
	/** restore "PNG" extension, after encrypting/decrypting.<br/>
	 * Renames a ".jpg" file to ".png" if its content starts with the PNG signature.
	 * */
	public static void restoreImageType(File exportedFile){
		long signature;
	    try {
			DataInputStream dataIn = new DataInputStream(new FileInputStream(exportedFile));
			// readLong takes the first 8 bytes big-endian. A shorter file throws EOFException,
			// which is caught below, and nothing is renamed.
			signature = dataIn.readLong();
			dataIn.close();
		

	     if (signature == -8552249625308161526l ){
		 String oldName = exportedFile.getAbsolutePath();
		 if (oldName.indexOf(".jpg") > -1){
		 File newName = new File(oldName.substring(0,oldName.length()-4) + ".png");
		 
		 exportedFile.renameTo(newName);
		 }
	    }
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
	}
	
	/**
	 * Codes ret from byteCount - CHUNK_SIZE up to byteCount, so both fields must already describe
	 * the chunk.
	 */
	private void encodeChunk(int multiplier){
		for (int i = byteCount - CHUNK_SIZE;i< byteCount;i++){               
			ret[i] += (ratio[ctr++]) *multiplier;
			if (ctr >= ratio.length ) ctr =0;
		}
	}

	static  HashMap  charMap   = new HashMap();
	static  HashMap  reverseCharMap   = new HashMap();
	/**
	 * These are the 75 values of charMap in insertion order. init shuffles this array in place. It
	 * holds exactly the 75 characters used as map keys, so the shuffled map stays one-to-one over
	 * that set.
	 */
	final static	String[] symbols ={"m","g","s","5","-","w",
		"i","r","b","h","2","9",
		"o","v","8","4","a","y",
		"k","u","q","t","6","n",
		"f","3","l","7","x","c",
		"1","p","0","j","d","z",
		"_",".","M","E","L","N",
		",","!","O","C","K","P",
		"B","S","J","Y","D","I",
		"U","A","V","H","X","Q",
		"W","F","Z","R","T","G",
		")","^","@","$","(","%"," ","#","e"};
		static HashMap<String,String> encMap=null;
		public static	HashMap<String,String> reverseEncMap=null;
		static	HashMap<Character,Integer> shiftOf = new HashMap<Character,Integer>();
	
		
		static {
			initMaps();
		}
		/**
		 * shiftOf gets the map size after insertion, which is the 1-based position of the pair:
		 * 'm' gets 1 and 'g' gets 2.
		 */
		private static void putPair(String key,String val){
			charMap.put(key,val);

			 shiftOf.put( val.charAt(0) ,charMap.keySet().size());
		}
		private static void initMaps(){
			 
			 putPair("a","m");
			 putPair("b","g");
			 putPair("c","s");
			 putPair("d","5");
			 putPair("e","-");
			 putPair("f","w");
	
			 putPair("g","i");
			 putPair("h","r");
			 putPair("i","b");
			 putPair("j","h");
			 putPair("k","2");
			 putPair("l","9");
	
			 putPair("m","o");
			 putPair("n","v");
			 putPair("o","8");
			 putPair("p","4");
			 putPair("q","a");
			 putPair("r","y");
	
			 putPair("s", "k");
			 putPair("t", "u");
			 putPair("u", "q");
			 putPair("v", "t");
			 putPair("w", "6");
			 putPair("x","n");
			
			 putPair("y","f");
			 putPair("z", "3");
			 putPair("1", "l");
			 putPair("2", "7");
			 putPair("3", "x");
			 putPair("4", "c");
	
			 putPair("5","1");
			 putPair("6", "p");
			 putPair("7","0");
			 putPair("8", "j");
			 putPair("9", "d");
			 putPair("0","z");
			 
			 putPair("-","_");
			 putPair("_","."); 
	
			 putPair("A", "M");
			 putPair("B", "E");
			 putPair("C", "L");
			 putPair("D", "N"); 
			 putPair("!", ",");
			 putPair(",", "!");
			 
			 putPair("E", "O");
			 putPair("F", "C");
			 putPair("G", "K");
			 putPair("H", "P");
			 putPair("I", "B"); 
			 putPair("J", "S");
	
			 putPair("K", "J");
			 putPair("L", "Y");
			 putPair("M", "D");
			 putPair("N", "I"); 
			 putPair("O", "U");
			 putPair("P", "A");
			 
			 putPair("Q", "V");
			 putPair("R", "H");
			 putPair("S", "X");
			 putPair("T", "Q"); 
			 putPair("U", "W");
			 putPair("V", "F");
			 
			 putPair("W", "Z");
			 putPair("X", "R");
			 putPair("Y", "T");
			 putPair("Z", "G");
			 
			 putPair("@", ")");
			 putPair("#", "^");
			 
			 putPair("$","@");
			 putPair("%", "$");
			 
			 putPair("^", "(");
			 putPair("(", "%");
			 
			 putPair(")", " ");
			 putPair(" ", "#");
			 
			 putPair(".", "e"); 
			 charMap.put("/","/"); // file separator
	 
			 // Each value appears once, so the inverted map loses nothing, and "/" maps to itself
			 // both ways.
			 Set s = charMap.keySet(); // switch/invert keys/values
			
			 Iterator it = s.iterator();
			 String key;
			 while(it.hasNext()){
				 key = (String)it.next();
				 reverseCharMap.put(charMap.get(key) , key);
			 }
		}

/**
 * Shuffles only on the first call; a later call with another key keeps the first map. The key
 * needs at least one character, because charAt(0) is read. Key characters missing from shiftOf
 * shift by 0. Example: at i 0, key character 'g' (shift 2) swaps symbols[0] and symbols[2].
 */
public static void init(String key){
	String temp;
	int swapWith,shift;

	if (encMap==null){ // initialize it once
	int keyIndex=0;

	// shuffle the symbols, using the characters of the key as swap offsets
	for (int i=0;i<symbols.length;i++){
	      shift=0;
		if (shiftOf.get(key.charAt(keyIndex)) !=null) 
			shift= (shiftOf.get(key.charAt(keyIndex))).intValue();

		swapWith = i +shift;
		// i + shift stays below 150, so this loop subtracts at most once.
		while (swapWith >= symbols.length) 
			swapWith -= symbols.length;

		temp = symbols[i];
		symbols[i]=symbols[swapWith];
		symbols[swapWith]=temp;
		 keyIndex++; 
		 if (keyIndex>= key.length()) 
			 keyIndex=0; 
	}

	encMap =new HashMap<String,String>(); 
	encMap.put("a",symbols[0]);
	encMap.put("b",symbols[1]);
	encMap.put("c",symbols[2]);
	encMap.put("d",symbols[3]);
	encMap.put("e",symbols[4]);
	encMap.put("f",symbols[5]);
	encMap.put("g",symbols[6]);
	encMap.put("h",symbols[7]);
	encMap.put("i",symbols[8]);
	encMap.put("j",symbols[9]);
	encMap.put("k",symbols[10]);
	encMap.put("l",symbols[11]);
	encMap.put("m",symbols[12]);
	encMap.put("n",symbols[13]);
	encMap.put("o",symbols[14]);
	encMap.put("p",symbols[15]);
	encMap.put("q",symbols[16]);
	encMap.put("r",symbols[17]);
	encMap.put("s",symbols[18]);
	encMap.put("t",symbols[19]);
	encMap.put("u",symbols[20]);
	encMap.put("v",symbols[21]);
	encMap.put("w",symbols[22]);
	encMap.put("x",symbols[23]);
	encMap.put("y",symbols[24]);
	encMap.put("z",symbols[25]);

	encMap.put("1",symbols[26]);
	encMap.put("2",symbols[27]);
	encMap.put("3",symbols[28]);
	encMap.put("4",symbols[29]);
	encMap.put("5",symbols[30]);
	encMap.put("6",symbols[31]);
	encMap.put("7",symbols[32]);
	encMap.put("8",symbols[33]);
	encMap.put("9",symbols[34]);
	encMap.put("0",symbols[35]);
	encMap.put("-",symbols[36]);
	encMap.put("_",symbols[37]);

	encMap.put("A",symbols[38]);
	encMap.put("B",symbols[39]);
	encMap.put("C",symbols[40]);
	encMap.put("D",symbols[41]);
	encMap.put("!",symbols[42]);
	encMap.put(",",symbols[43]);
	encMap.put("E",symbols[44]);
	encMap.put("F",symbols[45]);
	encMap.put("G",symbols[46]);
	encMap.put("H",symbols[47]);
	encMap.put("I",symbols[48]);
	encMap.put("J",symbols[49]);
	encMap.put("K",symbols[50]);
	encMap.put("L",symbols[51]);
	encMap.put("M",symbols[52]);
	encMap.put("N",symbols[53]);
	encMap.put("O",symbols[54]);
	encMap.put("P",symbols[55]);
	encMap.put("Q",symbols[56]);
	encMap.put("R",symbols[57]);
	encMap.put("S",symbols[58]);
	encMap.put("T",symbols[59]);
	encMap.put("U",symbols[60]);
	encMap.put("V",symbols[61]);
	encMap.put("W",symbols[62]);
	encMap.put("X",symbols[63]);
	encMap.put("Y",symbols[64]);
	encMap.put("Z",symbols[65]);
	encMap.put("@",symbols[66]);
	encMap.put("#",symbols[67]);
	encMap.put("$",symbols[68]);
	encMap.put("%",symbols[69]);
	encMap.put("^",symbols[70]);
	encMap.put("(",symbols[71]);
	encMap.put(")",symbols[72]);
	encMap.put(" ",symbols[73]);
	encMap.put(".",symbols[74]);
	encMap.put("/","/"); // file separator

     reverseEncMap = new HashMap<String,String>(); 
	 Set s = encMap.keySet(); // switch/invert keys/values
	 Iterator it = s.iterator();
	 String k;
	 while(it.hasNext()) {
		 k = (String)it.next();
		 reverseEncMap.put(encMap.get(k) , k);
	 }
	 reverseEncMap.put("/","/"); // file separator
	}
}
/**  Encodes or Decodes <name> and returns it, using {@link Viewport#getAspectRatio()}. <br/>
 * if mul > 0. Encodes name. if mul negative, decodes it. */
public static String  nameEnc(String name,int multiplier){
	return nameEnc( name,multiplier, Viewport.getAspectRatio());

}

/**  Encodes or Decodes <name> and returns it. <br/>
 * if mul > 0. Encodes <name> using <aspectRatio> and prepends the prefix to the file name. <br/>
 * if mul negative, decodes it using <aspectRatio> if <name> contains the prefix,
 * otherwise decodes it with the default character map. <br/>
 * If <aspectRatio> is null the default character map is used. */
public static String  nameEnc(String name,int multiplier,String aspectRatio){
 
	// Names without PRE are decoded with the fixed charMap, so names coded without a key can still
	// be restored.
	if ((multiplier <0 && name.indexOf(PRE)==-1) || aspectRatio==null )
		return nameEnc(name,multiplier,ViewportAspectRatio.charMap ,ViewportAspectRatio.reverseCharMap,"");
	
	ViewportAspectRatio.init(aspectRatio);
	
	return nameEnc(name,multiplier,ViewportAspectRatio.encMap ,ViewportAspectRatio.reverseEncMap, PRE);
	
}
 /**
  * Neither "`" nor "~" is a map key, so the prefix passes through encoding unchanged and marks a
  * name coded with a key.
  */
 public static final String PRE = "`~";
/**
 * Characters missing from the map, including "\", are copied unchanged. Example with charMap:
 * "ab.jpg" becomes "mgeh4i".
 */
public static String  nameEnc(String name,int multiplier, HashMap  map,HashMap reverseMap,String  prefix ){
	
	 StringBuilder result = new StringBuilder();
   String ap;
   int ind;
	if (multiplier > 0)  {
	
		for (int i=0;i < name.length();i++){
			String a = name.substring(i,i+1); 
			if (a.equals("/")) result.append("/"); // file separator
			else {
				ap = a;
				if (map.get(a) !=null) 
					ap = (String)map.get(a);
				result.append(ap);
			}
		}
	
		// The prefix goes after the last separator, so it starts the file name rather than the
		// directory path.
		ind = result.lastIndexOf("/");
		if (ind < 0) ind = result.lastIndexOf("\\");
		if (ind < 0)
			ind =0; else ind++;
	
		String r1= result.substring(0,ind);
		String r2= result.substring(ind);
  
		return   r1 +   prefix  + r2;
	
	
	} 
		//decode
		
		name = name.replaceFirst("^(.*)\\~\\[\\d+\\]\\`(.*)$","$1$2");// strip off ~[#]`
		if (prefix.length()>0)
			name = name.replaceAll("\\`\\~",""); // using aspect ratio so strip off   `~
		

		for (int i=0;i < name.length();i++){
			String a = name.substring(i,i+1); 
			if (a.equals("/")) result.append("/"); // file separator
			else {
				ap = a;
				if (reverseMap.get(a) !=null) 
					ap = (String)reverseMap.get(a);
				result.append(ap);
			}
		}
		// The greedy first group makes this remove only the last ".~[...]" group, and it is
		// matched after decoding.
		return result.toString().replaceFirst("^(.*)\\.\\~\\[.+\\](.*)$","$1$2");
} 



/**   converts each character of <ratioText> to its distance from the character '4'. */
public static int[] exam(String ratioText) {
	// Character.compareTo returns the difference between the chars. '5' gives 1, '4' gives 0, '0'
	// gives -4, and 'a' gives 45.
	int[] result  = new int[ratioText.length()];
	char[] c = ratioText.toCharArray();
	
	for (int i=0;i< c.length;i++){
		int value = new Character(c[i]).compareTo(new Character('4'));
		result[i]=value;
	}
	
	return result;

}
}
