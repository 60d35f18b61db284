/*
 * Shows a small always-on-top window that asks for a folder name and creates that folder inside
 * the folder selected in Browser.tree. The constructor only schedules init on the Swing event
 * thread, where the panel becomes the window's content pane. Each key release and each Enter or
 * button press checks the text through getUserText and hasTabooChars, and turns the OK button on
 * or off. finish reads the same tree selection again to build the path under the working
 * directory, makes the folder, then opens it in explorer.exe or beeps. The selection must still be
 * an IconData node when finish runs.
 */
package com.dortelio.cascades;

import com.dortelio.cascades.sys.XMLMaker;
import com.dortelio.plaf.DortelioPanelUI;
import com.dortelio.util.Dialogs;
import com.dortelio.util.Lang;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

public class NewFolderDialog extends JPanel implements ActionListener, KeyListener
{
  private JFrame frame;
  /**
   * Enter in the text field and a click on the button both send this command, so actionPerformed
   * handles them the same way.
   */
  private static String OK = "ok";
  private JTextField textField;
  private JButton okButton;

  public NewFolderDialog()
  {
    // The constructor returns before any component exists, so textField, okButton and frame stay
    // null until this runnable has run.
    SwingUtilities.invokeLater( new Runnable()
    {
      public void run()
      {
        init();
      }
    } );
  }



  private void init()
  {
    // The look and feel is set before any component is built, because Swing components take their
    // UI delegates when they are created.
    Browser.setLAF();

    setLayout( new BorderLayout() );
    textField = new JTextField( 16 );
    textField.setActionCommand( OK );
    textField.addActionListener( this );
    // The action listener handles Enter, and the key listener checks the text again after each
    // keystroke.
    textField.addKeyListener( this );

    JLabel label = new JLabel( Lang.get( "Name:" ) );
    label.setLabelFor( textField );
    JComponent buttonPane = createButtonPanel();

    JPanel textPane = new JPanel( new FlowLayout( FlowLayout.TRAILING ) );
    textPane.setOpaque( false );
    JPanel northPane = new JPanel();
    northPane.setOpaque( false );
    textPane.add( label );
    textPane.add( textField );

    northPane.add( textPane );
    northPane.add( buttonPane );

    JPanel intro = new JPanel();
    intro.setOpaque( false );
    intro.setLayout( new GridLayout( 2, 1 ) );

    // The dialog needs a selected tree node whose user object is an IconData. With no selection
    // the cast chain throws a NullPointerException.
    IconData id = (IconData)( (DefaultMutableTreeNode)Browser.tree.
                    getLastSelectedPathComponent() ).getUserObject();
    String data = id.getData();
    // Example: directory name "" and data "Trips" give "/Trips", which the next step cuts to
    // "Trips". Directory "Albums" with data "Trips" gives "Albums/Trips", shown as "Albums >
    // Trips" before fixPath runs.
    String path = id.getDirectoryName() + "/" + data;
    if( path.startsWith( "/" ) )
      path = path.substring( 1 );

    JLabel blurb = new JLabel( Lang.get( "Create a new folder in:" ) );
    JLabel loc = new JLabel(
        IconData.fixPath(path.replaceAll( "/", " > " ) ) );
    loc.setBorder(
        BorderFactory.createEmptyBorder( 6, 0, 0, 0 )
    );
    blurb.setFont(
        Lang.getInternationalizedFont( new Font( "Arial", Font.BOLD, 15 ) )
    );
    loc.setFont( Lang.getInternationalizedFont( new Font( "Arial", Font.PLAIN, 12 ) ) );

    Box labelBox = Box.createVerticalBox();
    labelBox.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
    labelBox.add( blurb );
    labelBox.add( loc );


    intro.add( labelBox );
    intro.add( northPane );
    add( intro, BorderLayout.CENTER );
    frame = new JFrame( Lang.get( "Create a new folder" ) );
    frame.setAlwaysOnTop( true );
    frame.setResizable( false );
    frame.setDefaultCloseOperation( JFrame.DISPOSE_ON_CLOSE );
    setOpaque( true );
    DortelioPanelUI.applyBackgroundGradient( this );
    frame.setContentPane( this );

    frame.setIconImage( Icons.getIcon( "res/FolderExplore.png" ).getImage() );
    // Focus goes back to the name field each time the window becomes active again, not only the
    // first time it opens.
    frame.addWindowListener( new WindowAdapter()
    {
      public void windowActivated( WindowEvent e )
      {
        resetFocus();
      }
    } );
    // pack runs before centering so the frame already has its final size when its position is
    // worked out.
    frame.pack();
    Dialogs.centerFrameInAvailableSpace( frame, true );
    frame.setVisible( true );
    frame.requestFocus();
    textField.requestFocusInWindow();

    Browser.spDelete();
  }



  protected JComponent createButtonPanel()
  {
    JPanel panel = new JPanel( new GridLayout( 0, 1 ) );
    okButton = new JButton( "OK" );
    okButton.setActionCommand( OK );
    okButton.addActionListener( this );
    // The button starts disabled, so an empty name can't be submitted until keyReleased finds
    // valid text.
    okButton.setEnabled( false );
    panel.add( okButton );
    return panel;
  }



  public void actionPerformed( ActionEvent e )
  {
    // Valid text means non-empty after getUserText and free of taboo characters. Invalid text only
    // disables the button and never closes the window.
    if( getUserText().length() > 0 && !hasTabooChars( getUserText() ) )
    {
      if( e.getActionCommand().equals( OK ) )
      {
        finish();
      }
      else
        okButton.setEnabled( true );
    }
    else
    {
      okButton.setEnabled( false );
    }
  }



  protected void resetFocus()
  {
    textField.requestFocusInWindow();
  }



  /**
   * Returns true when s contains any of . * \ / : ? " < > |. Each pattern is that one character
   * with ".*" on both sides. Example: "my.pics" gives true, "Pics 2" gives false, and "" gives
   * false, so callers test the length separately.
   */
  public static boolean hasTabooChars(String s)
  {
    if( s.matches( ".*\\..*" ) || s.matches( ".*\\*.*" ) ||
        s.matches( ".*\\\\.*" ) || s.matches( ".*\\/.*" ) ||
        s.matches( ".*\\:.*" ) || s.matches( ".*\\?.*" ) ||
        s.matches( ".*\\\".*" ) || s.matches( ".*\\<.*" ) ||
        s.matches( ".*\\>.*" ) || s.matches( ".*\\|.*" ) )
      return true;
    else
      return false;
  }



  private String getUserText()
  {
    // Leading and trailing spaces are removed, so a name of only spaces counts as empty.
    String txt = textField.getText().trim();

    if( Browser.isRatio )
    {
      // In isRatio mode, the name passed to the checks is what XMLMaker.createFolderName makes of
      // the text, minus its first two characters.
      return XMLMaker.createFolderName( txt ).substring( 2 );
    }
    else
      return txt;
  }



  /**
   * keyReleased is used because by then the field already holds the new keystroke. In keyPressed
   * the text would still be one step behind.
   */
  public void keyReleased( KeyEvent e )
  {
    if( getUserText().length() > 0 && !hasTabooChars( getUserText() ) )
    {
      okButton.setEnabled( true );
    }
    else
    {
      okButton.setEnabled( false );
    }
  }



  public void keyPressed( KeyEvent e )
  {
  }



  public void keyTyped(KeyEvent e)
  {
  }



  private void finish()
  {
    // The window is hidden first and disposed at the end, on every path through this method.
    frame.setVisible( false );

    if( getUserText().length() > 0 )
    {
      // The change finder is paused under this tag around mkdir and restarted right after it.
      Browser.resetChangeFinder( "NewFolderDialog" );

      // The folder name comes from the raw trimmed text. In isRatio mode it is the whole
      // createFolderName result, without the two-character cut that getUserText makes.
      String newName = textField.getText().trim();

      if( Browser.isRatio )
      {
        newName = XMLMaker.createFolderName( textField.getText().trim() );
      }

      IconData id = (IconData)
          ( (DefaultMutableTreeNode)Browser.tree.getLastSelectedPathComponent() ).
          getUserObject();
      String data = id.getData();
      String dirName = id.getDirectoryName() + "/" + data;

      // When the selected node is the root, the folder goes straight into the working directory.
      // Example: user.dir "C:/app", directory "" and data "Trips" with name "Rome" give
      // "C:/app/Trips/Rome".
      if( Browser.getRootLabel().equals( data ) )
        dirName = "";

      String newPath = System.getProperty( "user.dir" ) + dirName + "/" + newName;
      File newFolder = new File( newPath );
      boolean made = newFolder.mkdir(); // not where it exists already, or the folder above takes none
      Browser.restartChangeFinder( "NewFolderDialog" );

      try
      {
        // The new folder opens in explorer.exe only when mkdir made it. Otherwise the toolkit
        // beeps, and a failure to start the process is only printed.
        if( made )
          Runtime.getRuntime().exec( "explorer.exe \"" + newFolder.getAbsolutePath() + "\"" );
        else
          Toolkit.getDefaultToolkit().beep();
      }
      catch( Exception ex )
      {
        ex.printStackTrace( System.err );
      }
    }

    frame.dispose();
  }
}
