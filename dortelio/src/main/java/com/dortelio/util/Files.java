/*
 * Static file utilities: reading, writing and appending text, copying streams, files and directory
 * contents, creating and removing directories, computing a SHA-1 hex checksum, and Java object
 * serialization. The serialization helpers are synchronized on the class and share the public
 * puttingSerializedObject flag, which readers poll before reading. The bind methods connect a
 * JCheckBox or text component to a serialized file: each edit is written straight away, and any
 * saved value is restored when the bind is made. All text bindings that use one filename share a
 * single AppData map, keyed by dataKey. Most methods print errors to System.err instead of
 * throwing.
 */
package com.dortelio.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.util.HashMap;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

public class Files
{

	
		
		/**
		 * Opens the file in append mode, creating it if it is missing; errors are printed and not
		 * thrown.
		 */
		public static synchronized void appendToFile( String filename, String text )
		{
			BufferedWriter bw = null;

			try
			{
				bw = new BufferedWriter( new FileWriter( filename, true ) );
				bw.write( text );
				bw.flush();
			}
			catch( Exception e )
			{
				e.printStackTrace( System.err );
			}
			finally
			{
				try { if( bw != null ) bw.close(); } catch( Exception ex ) { ex.printStackTrace( System.err ); }
			}
		}

		
		
		public static synchronized boolean writeFile( String filename, String text )
		{
			return writeFile(filename, text, true);
		}
		
		/**
		 * Returns false if opening or writing throws, for example on a null text or a missing
		 * parent directory. The permission calls afterwards only run on success, and their results
		 * are ignored.
		 */
		public static synchronized boolean writeFile( String filename, String text, boolean writePermission )
		{

			FileWriter file = null;

			try
			{
				file = new FileWriter( filename );
				file.write( text, 0, text.length() );
				file.flush();
			}
			catch( Exception e )
			{
				e.printStackTrace( System.err );
				try { if( file != null ) file.close(); } catch( Exception ex ) {	ex.printStackTrace( System.err );	}
				return false;
			}
			finally
			{
				try { if( file != null ) file.close(); } catch( Exception ex ) {	ex.printStackTrace( System.err );	}
			}

			file = null;
			
			
			if(writePermission)
			{
			
				File f = new File(filename);
				f.setWritable(true);
				f.setReadable(true);
				
			}

			return true;
		}

		/**
		 * Copies in 1024-byte chunks until read returns no bytes, then closes both the caller's
		 * stream and the file, though only when no exception is thrown.
		 */
		public static void writeStreamToFile( InputStream in, File dst ) throws IOException
		{

			OutputStream out = new FileOutputStream(dst);

			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;

			while( ( len = in.read(buf) ) > 0 )
			{
				out.write(buf, 0, len);
			}

			in.close();
			out.close();

		}

		public static String getFileContents( String filename )
		{
			return getFileContents(filename, true);
		}
		
		/**
		 * Each line is appended with the platform line separator, so the result ends with a
		 * separator even if the file did not, and CRLF files read on Unix come back with LF only.
		 * A missing or unreadable file gives an empty string or the part read so far.
		 */
		public static String getFileContents( String filename, boolean reportError )
		{

			File readFile = new File( filename );
			StringBuilder contents = new StringBuilder( "" );
		    BufferedReader input =  null;
		
	    	try
	    	{
	    		// use buffering
	    		input = new BufferedReader( new FileReader( readFile ) );
	    		String line = null; //not declared within while loop
	    		/*
	    		 * readLine is a bit quirky : it returns the content of a line MINUS the newline. it returns null only for the END of the stream. it returns an empty String if two newlines appear in a row.
	    		 * */
	    		while ((line = input.readLine()) != null)
	    		{
	    			contents.append(line);
	    			contents.append(System.getProperty("line.separator"));
	    		}
	      }
	      catch (FileNotFoundException ex)
	      {
	    	  if(reportError)
	    		  ex.printStackTrace(System.err);
	      }
	      catch (IOException ex)
	      {
	    	  if(reportError)
	    		  ex.printStackTrace(System.err);
	      }
	      finally
	      {
	        try
	        {
	          if (input!= null)
	          {
	            //close both "input" and its underlying FileReader
	            input.close();
	          }
	        }
	        catch (IOException ex)
	        {
	        	if(reportError)
	        		ex.printStackTrace(System.err);
	        }
	      }

			return contents.toString();
		}

		public static Object getSerializedObject(String fileName)
		{
			return getSerializedObject(fileName, 0);
		}
		
		public static synchronized Object getSerializedObject(String fileName, int tryCt)
		{

			// Polls every 50 ms until no write is flagged as in progress.
			while( puttingSerializedObject )
				pause(50);

			Object ret = null;

			try
			{
				FileInputStream f_in = new FileInputStream( fileName );
				ObjectInputStream obj_in = null;

				try
				{

					obj_in = new ObjectInputStream( f_in );
					ret = obj_in.readObject();

					obj_in.close();
					f_in.close();
				}
				catch(EOFException e)
				{
					try
					{

						if(obj_in != null)
							obj_in.close();

						f_in.close();
					}
					catch(Exception ex) { ex.printStackTrace(System.err); }
					
					// Post-increment means that a call starting at 0 reads the file up to 12
					// times: counts 0 through 10 recurse, and the compare at 11 returns null.
					if(tryCt++ > 10)
					{
						System.out.println("EOF, returning NULL: "+fileName);
						return null;
					}
					else
					{
						return getSerializedObject(fileName, tryCt);
					}
					
				}
				catch(Exception e)
				{
					e.printStackTrace(System.err);
					try { f_in.close(); } catch(IOException ex) { ex.printStackTrace(System.err); }
				}

			}
			catch(FileNotFoundException e)
			{

				System.out.println("Files.getSerializedObject() failed:");
				e.printStackTrace( System.err );

			}

			return ret;
		}

		/**
		 * True only while putSerializedObject is writing.
		 */
		public static boolean puttingSerializedObject = false;
		
		public static synchronized boolean putSerializedObject( String fileName, Object obj )
		{
			return putSerializedObject( fileName, obj, false );
		}
		
		/**
		 * With exitUponError set, a failure shows an alert and ends the process with status 1.
		 * Otherwise the flag is cleared and false is returned, and on success the flag is cleared
		 * and true is returned.
		 */
		public static synchronized boolean putSerializedObject( String fileName, Object obj, boolean exitUponError )
		{
			puttingSerializedObject = true;

			try( FileOutputStream f_out = new FileOutputStream( fileName );
				ObjectOutputStream obj_out = new ObjectOutputStream( f_out ) )
			{
				obj_out.writeObject( obj );
			}
			catch(Exception e)
			{
				System.out.println("Files.putSerializedObject( '"+fileName+"' ) failed: "+e.getMessage());
				if(exitUponError){
					Dialogs.alert(Lang.get("Object serialization failed: ")+e.getMessage());
					System.exit(1);
				}
				puttingSerializedObject = false;
				return false;
			}

			puttingSerializedObject = false;
			return true;
		}

		
		
		
		
		/**
		 * False covers both the case where the directory already exists and the case where it
		 * could not be made. mkdir is used, so the parent directory must already exist.
		 */
		public static boolean tryToMakeDir( File dir )
		{
			
			if(dir.exists())
				return false;
			
			if( ! dir.mkdir() )
			{
			
				JOptionPane.showMessageDialog(
						null,
						"There was an error trying to create directory:\n\n" + dir.getName(),
						"Error creating directory",
						JOptionPane.ERROR_MESSAGE );
				
				return false;
			}
	
			return true;
		}
		
		
	
		
		
		/**
		 * Keeps the file name and moves the file into toDir; this only works where File.renameTo
		 * can move it.
		 */
		public static boolean moveFile( String fromFile, String toDir )
		{
		    File file = new File( fromFile );   //source file
		    File dir  = new File( toDir );  // target folder

		    if( ! file.renameTo( new File( dir, file.getName() ) ) )
		    	return false;
		    
		    return true;
		}
		
		
		public static void copyFile( File src, File dst ) throws IOException
		{

			try( InputStream in = new FileInputStream(src);
				OutputStream out = new FileOutputStream(dst) )
			{
				// Transfer bytes from in to out
				byte[] buf = new byte[1024];
				int len;

				while( ( len = in.read(buf) ) > 0 )
				{
					out.write( buf, 0, len );
				}
			}
		}
		
		
	    
	    /**
	     * Copies each entry of src into dst under the same name, one level deep; dst must already
	     * exist.
	     */
	    public static void copyDirectoryFiles( File src, File dst ) throws IOException
	    {
	    	
    	    File[] files = src.listFiles();
    	    
    	    for(int i=0; i<files.length; i++)
    	    {
    	    	
    	        File destFile = new File(dst.getAbsolutePath() + "/" + files[i].getName());

    	        copyFile(files[i], destFile);
    	    }
    	    
    	    return;
	    }
		
		
		/**
		 * Recursive. Each entry gets up to 43 delete attempts with 66 ms pauses between them, so a
		 * locked file can hold things up for 42*66 = 2772 ms. Failures on entries are not
		 * reported; the result reflects only the final delete of the directory itself when
		 * deleteDir is set.
		 */
		public static boolean deleteFilesInDirectory( String dir, boolean deleteDir )
		{
			
			File dirFile = new File(dir);
			File[] files = dirFile.listFiles();
			
			if(files != null)
			{
			
			   for( int i=0; i < files.length; i++ )
			   {

				  int tryCt = 0;

				  if(files[i].isDirectory())
					  deleteFilesInDirectory(files[i].getAbsolutePath(), true);

				  // retry for a while in case the file is still locked
				  while ( ! files[i].delete() && tryCt < 42 )
				  {
			  			
			  		  tryCt++;
			  		  pause(66);
				  }
			
			   }
			
			}
			
			if(deleteDir == true)
			{
				if( ! dirFile.delete() )
					return false;
				else
					return true;
			}
			
			return true;
		}
		
		public static String getSHA1Checksum(String filename) throws Exception
		{
			byte[] b = makeChecksum(filename);
			String s = "";
			for (int i=0; i < b.length; i++)
			{
				// Adding 0x100 forces three hex digits, and substring(1) drops the leading 1 to
				// keep zero padding. Example: byte 0x0a becomes 0x10a, then "10a", then "0a"; byte
				// -1 masks to 0xff, becomes 0x1ff, then "ff".
				s += Integer.toString( ( b[i] & 0xff ) + 0x100, 16).substring( 1 );
			}
			
			return s;
		}
		
		private static byte[] makeChecksum(String filename) throws Exception
		{
			InputStream fis =  new FileInputStream(filename);
			
			byte[] buffer = new byte[1024];
			// SHA-1 gives a 20-byte digest, which becomes a 40-character hex string in
			// getSHA1Checksum.
			MessageDigest complete = MessageDigest.getInstance("SHA1");

			int numRead;

			do
			{
				numRead = fis.read(buffer);
					
				if (numRead > 0)
					complete.update(buffer, 0, numRead);
			
			}
		while ( numRead != -1 );

			fis.close();
			
			return complete.digest();
		}

		
		private static void pause(int ms)
		{
			try{ Thread.sleep(ms); }catch(Exception e){ e.printStackTrace(System.err); }
		}
		
		
		/**
		 * The listener is added before the saved value is applied, so setSelected fires it and the
		 * same value is written back to the file.
		 */
		public static void bindCheckBoxComponent( String appDataFilename, JCheckBox cb )
		{
			
			cb.addChangeListener( new CheckBoxComponentListener(cb, appDataFilename) );
			
			if( ! new File(appDataFilename).exists() )
				return;
			
			// Expects the file to hold a Boolean; anything else fails the cast.
			Boolean b = (Boolean)Files.getSerializedObject(appDataFilename);
			
			if(b==null)
				return;
			
			cb.setSelected(b);
		}
		
		
		static class CheckBoxComponentListener implements ChangeListener
		{
			
			JCheckBox cb;
			String appDataFilename;
			
			public CheckBoxComponentListener(JCheckBox cb, String appDataFilename)
			{
				this.cb = cb;
				this.appDataFilename = appDataFilename;
			}
			
			
			public void stateChanged(ChangeEvent e) {
				
				Boolean b = cb.isSelected();
				Files.putSerializedObject(appDataFilename, b);
				
			}
			
		}
		
		
		
		
		/**
		 * The listener is attached before setText, so loading the saved text fires document events
		 * that re-save the map. If the map has no entry for dataKey, setText receives null and the
		 * field is cleared.
		 */
		public static void bindTextComponent( String appDataFilename, String dataKey, JTextComponent tc )
		{
			
			tc.getDocument().addDocumentListener( new TextComponentDocumentListener(appDataFilename, dataKey, tc) );
			
			AppData ad = (AppData)Files.getSerializedObject(appDataFilename);
			
			if(ad!=null)
				tc.setText( ad.map.get(dataKey) );
			
			if(tc instanceof JTextArea)
				((JTextArea)tc).setCaretPosition(0); //scroll to top
			
			
		}
		
		
		static class TextComponentDocumentListener implements DocumentListener
		{
			
			String appDataFilename;
			String dataKey;
			JTextComponent tf;
			
			public TextComponentDocumentListener(String appDataFilename, String dataKey, JTextComponent tf)
			{
				this.appDataFilename = appDataFilename;
				this.tf = tf;
				this.dataKey = dataKey;
			}
			
			
			/**
			 * Read-modify-write of the whole file on every edit, so other keys stored in the same
			 * file are kept.
			 */
			private void changeUpdate()
			{
				
				AppData ad = (AppData)Files.getSerializedObject(appDataFilename);
				
				if(ad == null)
					ad = new AppData();
				
				ad.map.put( dataKey, tf.getText() );
				
                Files.putSerializedObject(appDataFilename, ad);
			}


			public void insertUpdate(DocumentEvent e) {
				
                changeUpdate();
                
			}


			public void removeUpdate(DocumentEvent e) {
				
                changeUpdate();
                
			}


			/**
			 * Fires only for attribute changes, which do not alter the text that is saved.
			 */
			public void changedUpdate(DocumentEvent e) {
				
				//do nothing

			}
			
		}
		
		
		
		
		/**
		 * Serializable holder for the string values of every text component bound to one file.
		 */
		public static class AppData implements Serializable
		{
			
			public HashMap<String, String> map = new HashMap<String, String>();
			
		}
			
	
	
	
	
	
}
