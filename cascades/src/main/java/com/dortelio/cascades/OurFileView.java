/*
 * Gives the Swing file chooser an icon for each entry. Directories holding a ".SlidesData"
 * subdirectory get the 16-pixel application icon, other directories get res/Folder.png, and files
 * get res/File.png.
 */
package com.dortelio.cascades;

import java.awt.Toolkit;
import java.io.File;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.filechooser.FileView;

public class OurFileView extends FileView
{
  /**
   * Returns the icon shown for the file.
   */
  public Icon getIcon( File f )
  {
    if( f.isDirectory() && hasSlidesAlbum( f ) )
    {
      return new ImageIcon( Icons.getAppIcon( 16 ) );
    }
    else if( f.isDirectory() )
    {
      return new ImageIcon( Toolkit.getDefaultToolkit().
                  getImage( this.getClass().getResource( "res/Folder.png" ) ) );
    }
    else
    {
      return new ImageIcon( Toolkit.getDefaultToolkit().
                  getImage( this.getClass().getResource( "res/File.png" ) ) );
    }
  }



  private static boolean hasSlidesAlbum(File f)
  {
    // Only a directory named ".SlidesData" counts. A plain file with that name gives false.
    File t = new File( f.getAbsolutePath() + "/.SlidesData" );

    if( t.exists() && t.isDirectory() )
    {
      return true;
    }
    else
      return false;
  }
}
