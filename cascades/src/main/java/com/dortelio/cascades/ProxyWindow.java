/*
 * Static checks built from local files that answer yes or no questions about usage state. A TEED
 * object written once to teedFilePath records a start time, and dl counts days left in a ten-day
 * window from it. isXP checks a marker file in the user home, or an age in days kept in a cmd
 * file. areWR reads a date from the ae file through proxyOf and ServerKey and compares it with
 * that file's modification time. Results stick in the static flags restricted, restrictedLocked
 * and useCmdFile for the rest of the process. isVF, isVT, areWRF, areWRL and hasTEATS combine
 * these checks.
 */
package com.dortelio.cascades;

import com.dortelio.util.Dialogs;
import com.dortelio.util.Files;
import com.dortelio.util.Lang;

import java.io.File;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import javax.swing.JPanel;

public class ProxyWindow
{
  public static class IPanel extends JPanel
  {
    public IPanel()
    {
      // The alert is shown before the VidThumb is built on Window.frame.
      Dialogs.alert( Browser.getFrame(),
        Lang.get( VidThumb.ds + VidThumb.sp[2] ),
        Lang.get( VidThumb.ds ) );
      new VidThumb( Window.frame );
    }
  }

  /**
   * Set once at class load from Main.getAeDirectory.
   */
  static String teedFilePath = Main.getAeDirectory() + "/" + "teed";

  /**
   * Returns false when areWR is true or isXP is false. Otherwise it returns true only when the
   * teed file exists and dl is below zero. When the file is missing, this call writes a new TEED
   * with the current time, so the count starts on the first call that gets this far.
   */
  public static boolean hasTEATS()
  {
    if( areWR() )
      return false;

    if( !isXP() )
      return false;
    
    File tdf = new File( teedFilePath );
    int daysLeft;

    if( tdf.exists() )
    {
      daysLeft = dl();
      
      if( daysLeft < 0 )
        return true;
    }
    else
    {
      TEED trialData = new TEED();

      Files.putSerializedObject( teedFilePath, trialData );
    }
    return false;
  }
  

  public static int dl()
  {
    // The usable window is trialDays minus 5, which is 10 days. With no teed file, dl returns 10.
    int trialDays = 15;
    long now = new Date().getTime();
    int daysLeft;

    File tdf = new File( teedFilePath );
    if( !tdf.exists() )
      return ( trialDays - 5 );
    
    // The file must hold a serialized TEED. Any other object makes this cast throw a
    // ClassCastException out of dl.
    TEED teed =
        (TEED) Files.getSerializedObject( teedFilePath );

    // Whole days are cut toward zero. Example: ed set 12.7 days ago gives 10 - 12 = -2, and 0.9
    // days ago gives 10.
    daysLeft = ( trialDays - 5 ) - (int) ( ( now - teed.ed ) / ( 1000 * 60 * 60 * 24 ) );
    return daysLeft;
  }

  // Serialized to disk; class and field names must stay as they are.
  static class TEED implements Serializable
  {
    /**
     * Milliseconds since the epoch at the moment the object was built.
     */
    public long ed;

    public TEED()
    {
      ed = new Date().getTime();
    }
  }

  private static final String tstFilename = System.getProperty( "user.home" ) + "/xp";
  private final static File tstFile = new File( tstFilename );
  /**
   * Once a cmd file younger than 15 days has been seen, this stays false. From then on isXP
   * returns false unless the home marker file appears.
   */
  private static boolean useCmdFile = true;
  private static String cmdFilePath = Main.getAeDirectory() + "/cmd";


  public static boolean isXP()
  {
    int daysOld;

    // The marker file in the user home makes the answer true, whatever the cmd file or the
    // restricted flag say.
    if( tstFile.exists() )
      return true;

    if( useCmdFile && !restricted )
    {
      File cmd = new File( cmdFilePath );

      // A missing cmd file counts as true. A present one must hold a millisecond count, or
      // Long.parseLong throws NumberFormatException out of isXP.
      if( cmd.exists() )
      {
        // Example: a value stored 20 days ago gives 20, which is at least 15, so true. A value
        // stored 3 days ago gives false and turns off useCmdFile.
        daysOld = (int) ( ( new Date().getTime() -
                        Long.parseLong( Files.getFileContents( cmdFilePath ).trim() ) )
                        / ( 1000 * 60 * 60 * 24 ) );

        if( daysOld >= 15 )
          return true;
        else
        {
          useCmdFile = false;
          return false;
        }
      }
      else
        return true;
    }
    else
      return false;
  }

  public static boolean isVF()
  {
    // True only when not restricted and isXP is true. isVT below is its partner with isXP false.
    if( areWR() || !isXP() )
      return false;
    else
      return true;
  }

  public static boolean isVT()
  {
    if( areWR() || isXP() )
      return false;
    else
      return true;
  }


  
  /**
   * Once set, areWR returns true at once for the rest of the process. restrictedLocked is set only
   * by the second date pattern in areWR.
   */
  private static boolean restricted = false;
  private static boolean restrictedLocked = false;
  
  private final static long MILLIS_PER_DAY = 24L * 60L * 60L * 1000L;
  /**
   * 30 days is 2,592,000,000 ms, which is more than an int can hold, so both constants use long
   * arithmetic.
   */
  private final static long MILLIS_PER_30_DAYS = 30L * MILLIS_PER_DAY;


  public static boolean areWRF()
  {
    // True when restricted but not locked, which means the first pattern in areWR matched.
    if( areWR() && !restrictedLocked )
      return true;
    return false;
  }
  


  public static boolean areWR()
  {  
    if( restricted )
      return true;

    
    File f = new File( VidThumb.aeFile );
      
    // Only an ae file at least 10 bytes long is checked. d1 is that file's last-modified time.
    if( f.exists() && f.length() >= 10 )
    {
      Date d1 = new Date(f.lastModified());
      String dd = proxyOf( VidThumb.getAe() );
      ServerKey key;
      Date d2;

      try
      {
        String[] s = Borders.BorderWindow.cs;
        // The date pattern is built from entries of Borders.BorderWindow.cs, and dd is the text it
        // parses.
        key = new ServerKey(
            s[25] + s[25] +
                  s[23] + s[23] + s[23] + s[23] +
                  s[19] + s[19], dd );

        d2 = key.getKeyDate();

        // The difference is below 30 days also when d2 is later than d1, so a negative difference
        // counts as a match too.
        if( ( d1.getTime() - d2.getTime() ) < MILLIS_PER_30_DAYS )
        {
          restricted = true;
          return true;
        }          

        
        // The second pattern is tried only when the first gives no match, and a match here also
        // sets restrictedLocked.
        key = new ServerKey(
            s[23] + s[23] +
            s[23] + s[23] +
            s[19] + s[19] +
            s[25] + s[25], dd );
          
        d2 = key.getKeyDate();

        if( ( d1.getTime() - d2.getTime() ) < MILLIS_PER_30_DAYS )
        {
          restricted = true;
          restrictedLocked = true;
          return true;
        }
        return false;
      }      
      catch( ParseException e )
      {
        e.printStackTrace( System.err );
        return false;
      }
      catch( Exception ex )
      {
        ex.printStackTrace( System.err );
        return false;
      }
    }
    else
      return false;
  }
  

  public static boolean areWRL()
  {
    // True only when restricted came from the second pattern.
    if( areWR() && restrictedLocked )
      return true;
    return false;
  }
  
  
  
  /**
   * A SimpleDateFormat whose pattern is the first constructor argument and whose text to parse is
   * the second. getKeyDate throws a ParseException when the start of that text doesn't fit the
   * pattern.
   */
  static class ServerKey extends SimpleDateFormat
  {
    String keyValue;

    public ServerKey(String key, String value)
    {
      super(key);
      keyValue = value;
    }
    
    public Date getKeyDate() throws Exception
    {
      return parse(keyValue);
    }
  }
  

  public static String hasBRT()
  {
    // Returns VidThumb.getInverse unchanged.
    return VidThumb.getInverse();
  }
  

  /********************************************************
   * maps each two-character pair of the key through w
   ******************************************************/
  
  public static String proxyOf( String key )
  {
    // The key needs at least 16 characters, or substring throws StringIndexOutOfBoundsException.
    // Each value in w is one character, so 8 known pairs give an 8-character result. An unknown
    // pair gives null, which string concatenation turns into the text "null".
    return w.get( key.substring( 0, 2 ) ) +
        w.get( key.substring( 2, 4 ) ) +
        w.get( key.substring( 4, 6 ) ) +
        w.get( key.substring( 6, 8 ) ) +
        w.get( key.substring( 8, 10 ) ) +
        w.get( key.substring( 10, 12 ) ) +
        w.get( key.substring( 12, 14 ) ) +
        w.get( key.substring( 14, 16 ) );
  }
  
  
  /**
   * 36 one-character entries. The static block uses only their indexes to build the keys and
   * values of w.
   */
  static final String[] codes =
  {
    "A", "H", "P", "X",
    "D", "J", "C", "9",
    "R", "E", "G", "K",
    "3", "N", "5", "B",
    "Z", "L", "7", "U",
    "0", "Y", "1", "O",
    "V", "I", "T", "Q",
    "2", "F", "4", "W",
    "6", "M", "8", "S"
  };
  

  /**
   * Built once at class load from a leading space and values returned by Borders.cs, so loading
   * this class also loads Borders.
   */
  public static String tp =
      " " + Borders.cs( 66 ) +
            Borders.cs( 15 ) +
            Borders.cs( 21 ) +
            Borders.cs( 21 );

  public static String tp2 =
      " " + Borders.cs( 34 ) +
            Borders.cs( 8 ) +
            Borders.cs( 53 ) +
            Borders.cs( 21 );

  public static String tp3 =
      " " + Borders.cs( 35 ) +
            Borders.cs( 15 ) +
            Borders.cs( 8 ) +
            Borders.cs( 4 ) +
            Borders.cs( 45 );
  

  /**
   * Filled only by the static block below. Keys are two characters long and values are single
   * entries of codes.
   */
  public static HashMap<String, String> w = new HashMap<String, String>();

  /**
   * Static initializers run in the order they appear in the file, so codes and w must be declared
   * above this block. If w were declared below it, it would still be null here.
   */
  static 
  {
    addMeta( codes[ 3 ]+codes[ 3 ], codes[ 30 ] );
    addMeta( codes[ 6 ]+codes[ 33 ], codes[ 20 ] );
    addMeta( codes[ 30 ]+codes[ 28 ], codes[ 18 ] );
    addMeta( codes[ 8 ]+codes[ 29 ], codes[ 28 ] );
    addMeta( codes[ 28 ]+codes[ 22 ], codes[ 28 ] );
    addMeta( codes[ 1 ]+codes[ 34 ], codes[ 20 ] );
    addMeta( codes[ 33 ]+codes[ 7 ], codes[ 14 ] );
    addMeta( codes[ 0 ]+codes[ 21 ], codes[ 18 ] );
    addMeta( codes[ 5 ]+codes[ 31 ], codes[ 34 ] );
    addMeta( codes[ 16 ]+codes[ 6 ], codes[ 28 ] );
    addMeta( codes[ 15 ]+codes[ 8 ], codes[ 30 ] );
    addMeta( codes[ 29 ]+codes[ 14 ], codes[ 32 ] );
    addMeta( codes[ 18 ]+codes[ 19 ], codes[ 34 ] );
    addMeta( codes[ 24 ]+codes[ 35 ], codes[ 30 ] );
    addMeta( codes[ 7 ]+codes[ 6 ], codes[ 28 ] );
    addMeta( codes[ 29 ]+codes[ 34 ], codes[ 28 ] );
    addMeta( codes[ 30 ]+codes[ 32 ], codes[ 32 ] );
    addMeta( codes[ 16 ]+codes[ 25 ], codes[ 7 ] );
    addMeta( codes[ 13 ]+codes[ 28 ], codes[ 14 ] );
    addMeta( codes[ 35 ]+codes[ 7 ], codes[ 7 ] );
    addMeta( codes[ 18 ]+codes[ 11 ], codes[ 34 ] );
    addMeta( codes[ 34 ]+codes[ 27 ], codes[ 30 ] );
    addMeta( codes[ 19 ]+codes[ 5 ], codes[ 20 ] );
    addMeta( codes[ 32 ]+codes[ 32 ], codes[ 28 ] );
    addMeta( codes[ 12 ]+codes[ 33 ], codes[ 30 ] );
    addMeta( codes[ 16 ]+codes[ 31 ], codes[ 7 ] );
    addMeta( codes[ 13 ]+codes[ 18 ], codes[ 22 ] );
    addMeta( codes[ 19 ]+codes[ 26 ], codes[ 14 ] );
    addMeta( codes[ 21 ]+codes[ 16 ], codes[ 20 ] );
    addMeta( codes[ 17 ]+codes[ 18 ], codes[ 18 ] );
    addMeta( codes[ 9 ]+codes[ 7 ], codes[ 20 ] );
    addMeta( codes[ 26 ]+codes[ 1 ], codes[ 20 ] );
    addMeta( codes[ 15 ]+codes[ 25 ], codes[ 12 ] );
    addMeta( codes[ 12 ]+codes[ 15 ], codes[ 7 ] );
    addMeta( codes[ 29 ]+codes[ 32 ], codes[ 34 ] );
    addMeta( codes[ 34 ]+codes[ 16 ], codes[ 32 ] );
    addMeta( codes[ 29 ]+codes[ 26 ], codes[ 12 ] );
    addMeta( codes[ 15 ]+codes[ 30 ], codes[ 28 ] );
    addMeta( codes[ 0 ]+codes[ 27 ], codes[ 20 ] );
    addMeta( codes[ 16 ]+codes[ 3 ], codes[ 20 ] );
    addMeta( codes[ 13 ]+codes[ 22 ], codes[ 18 ] );
    addMeta( codes[ 0 ]+codes[ 17 ], codes[ 12 ] );
    addMeta( codes[ 30 ]+codes[ 2 ], codes[ 28 ] );
    addMeta( codes[ 29 ]+codes[ 12 ], codes[ 18 ] );
    addMeta( codes[ 12 ]+codes[ 24 ], codes[ 18 ] );
    addMeta( codes[ 33 ]+codes[ 6 ], codes[ 28 ] );
    addMeta( codes[ 6 ]+codes[ 14 ], codes[ 34 ] );
    addMeta( codes[ 2 ]+codes[ 7 ], codes[ 22 ] );
    addMeta( codes[ 6 ]+codes[ 12 ], codes[ 34 ] );
    addMeta( codes[ 8 ]+codes[ 33 ], codes[ 22 ] );
    addMeta( codes[ 31 ]+codes[ 17 ], codes[ 7 ] );
    addMeta( codes[ 34 ]+codes[ 22 ], codes[ 12 ] );
    addMeta( codes[ 5 ]+codes[ 16 ], codes[ 12 ] );
    addMeta( codes[ 21 ]+codes[ 9 ], codes[ 30 ] );
    addMeta( codes[ 18 ]+codes[ 13 ], codes[ 32 ] );
    addMeta( codes[ 29 ]+codes[ 1 ], codes[ 34 ] );
    addMeta( codes[ 2 ]+codes[ 2 ], codes[ 12 ] );
    addMeta( codes[ 15 ]+codes[ 4 ], codes[ 22 ] );
    addMeta( codes[ 21 ]+codes[ 8 ], codes[ 14 ] );
    addMeta( codes[ 19 ]+codes[ 15 ], codes[ 12 ] );
    addMeta( codes[ 25 ]+codes[ 16 ], codes[ 7 ] );
    addMeta( codes[ 13 ]+codes[ 13 ], codes[ 20 ] );
    addMeta( codes[ 22 ]+codes[ 8 ], codes[ 20 ] );
    addMeta( codes[ 34 ]+codes[ 26 ], codes[ 12 ] );
    addMeta( codes[ 22 ]+codes[ 7 ], codes[ 30 ] );
    addMeta( codes[ 26 ]+codes[ 11 ], codes[ 22 ] );
    addMeta( codes[ 12 ]+codes[ 4 ], codes[ 7 ] );
    addMeta( codes[ 18 ]+codes[ 31 ], codes[ 34 ] );
    addMeta( codes[ 21 ]+codes[ 10 ], codes[ 34 ] );
    addMeta( codes[ 16 ]+codes[ 34 ], codes[ 32 ] );
    addMeta( codes[ 22 ]+codes[ 2 ], codes[ 32 ] );
    addMeta( codes[ 18 ]+codes[ 23 ], codes[ 34 ] );
    addMeta( codes[ 16 ]+codes[ 17 ], codes[ 12 ] );
    addMeta( codes[ 22 ]+codes[ 22 ], codes[ 18 ] );
    addMeta( codes[ 26 ]+codes[ 16 ], codes[ 7 ] );
    addMeta( codes[ 28 ]+codes[ 20 ], codes[ 30 ] );
    addMeta( codes[ 35 ]+codes[ 35 ], codes[ 22 ] );
    addMeta( codes[ 16 ]+codes[ 26 ], codes[ 14 ] );
    addMeta( codes[ 5 ]+codes[ 28 ], codes[ 32 ] );
    addMeta( codes[ 35 ]+codes[ 5 ], codes[ 28 ] );
    addMeta( codes[ 27 ]+codes[ 15 ], codes[ 14 ] );
    addMeta( codes[ 19 ]+codes[ 32 ], codes[ 7 ] );
    addMeta( codes[ 8 ]+codes[ 9 ], codes[ 30 ] );
    addMeta( codes[ 7 ]+codes[ 13 ], codes[ 22 ] );
    addMeta( codes[ 24 ]+codes[ 9 ], codes[ 14 ] );
    addMeta( codes[ 24 ]+codes[ 21 ], codes[ 28 ] );
    addMeta( codes[ 21 ]+codes[ 29 ], codes[ 20 ] );
    addMeta( codes[ 18 ]+codes[ 30 ], codes[ 32 ] );
    addMeta( codes[ 16 ]+codes[ 2 ], codes[ 7 ] );
    addMeta( codes[ 28 ]+codes[ 15 ], codes[ 7 ] );
    addMeta( codes[ 16 ]+codes[ 9 ], codes[ 22 ] );
    addMeta( codes[ 5 ]+codes[ 12 ], codes[ 14 ] );
    addMeta( codes[ 17 ]+codes[ 30 ], codes[ 20 ] );
    addMeta( codes[ 7 ]+codes[ 9 ], codes[ 32 ] );
    addMeta( codes[ 2 ]+codes[ 35 ], codes[ 34 ] );
    addMeta( codes[ 15 ]+codes[ 32 ], codes[ 7 ] );
    addMeta( codes[ 18 ]+codes[ 27 ], codes[ 34 ] );
    addMeta( codes[ 35 ]+codes[ 3 ], codes[ 12 ] );
    addMeta( codes[ 32 ]+codes[ 10 ], codes[ 18 ] );
    addMeta( codes[ 32 ]+codes[ 19 ], codes[ 12 ] );
    addMeta( codes[ 22 ]+codes[ 30 ], codes[ 32 ] );
    addMeta( codes[ 27 ]+codes[ 26 ], codes[ 14 ] );
    addMeta( codes[ 26 ]+codes[ 6 ], codes[ 14 ] );
    addMeta( codes[ 11 ]+codes[ 21 ], codes[ 22 ] );
    addMeta( codes[ 2 ]+codes[ 22 ], codes[ 18 ] );
    addMeta( codes[ 25 ]+codes[ 18 ], codes[ 12 ] );
    addMeta( codes[ 30 ]+codes[ 15 ], codes[ 32 ] );
    addMeta( codes[ 27 ]+codes[ 8 ], codes[ 22 ] );
    addMeta( codes[ 16 ]+codes[ 27 ], codes[ 7 ] );
    addMeta( codes[ 18 ]+codes[ 0 ], codes[ 22 ] );
    addMeta( codes[ 31 ]+codes[ 29 ], codes[ 14 ] );
    addMeta( codes[ 15 ]+codes[ 31 ], codes[ 32 ] );
    addMeta( codes[ 33 ]+codes[ 16 ], codes[ 22 ] );
    addMeta( codes[ 6 ]+codes[ 29 ], codes[ 18 ] );
    addMeta( codes[ 12 ]+codes[ 16 ], codes[ 20 ] );
    addMeta( codes[ 14 ]+codes[ 8 ], codes[ 18 ] );
    addMeta( codes[ 35 ]+codes[ 18 ], codes[ 34 ] );
    addMeta( codes[ 7 ]+codes[ 3 ], codes[ 18 ] );
    addMeta( codes[ 10 ]+codes[ 12 ], codes[ 28 ] );
    addMeta( codes[ 35 ]+codes[ 9 ], codes[ 22 ] );
    addMeta( codes[ 30 ]+codes[ 1 ], codes[ 32 ] );
    addMeta( codes[ 16 ]+codes[ 11 ], codes[ 14 ] );
    addMeta( codes[ 6 ]+codes[ 28 ], codes[ 30 ] );
    addMeta( codes[ 24 ]+codes[ 28 ], codes[ 30 ] );
    addMeta( codes[ 33 ]+codes[ 32 ], codes[ 12 ] );
    addMeta( codes[ 1 ]+codes[ 18 ], codes[ 30 ] );
    addMeta( codes[ 35 ]+codes[ 14 ], codes[ 28 ] );
    addMeta( codes[ 4 ]+codes[ 28 ], codes[ 18 ] );
    addMeta( codes[ 31 ]+codes[ 16 ], codes[ 14 ] );
    addMeta( codes[ 10 ]+codes[ 1 ], codes[ 30 ] );
  }

  private static void addMeta( String key, String metaKey )
  {
    // A key that is added again replaces the value stored before it.
    w.put( key, metaKey );
  }

}
