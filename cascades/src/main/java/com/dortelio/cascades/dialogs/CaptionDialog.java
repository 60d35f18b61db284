/*
 * Lets the user edit a caption text file, named by Caption.getCaptionFilename(), in a dialog over
 * the owner frame. The text is written back on Save, on Ctrl+Enter or on a confirmed close, and
 * the file's original contents are written back on cancel. While the user types, ViewUpdate
 * threads also write the current text and repaint the viewport as a live preview, which is why
 * cancel has to restore the file. All dialog state sits in static fields, so only one dialog is
 * tracked at a time, and a new instance first shuts down any dialog still open.
 */
package com.dortelio.cascades.dialogs;

import com.dortelio.cascades.Browser;
import com.dortelio.cascades.Caption;
import com.dortelio.cascades.Viewport;
import com.dortelio.cascades.ViewportAspectRatio;
import com.dortelio.plaf.DortelioPanelUI;
import com.dortelio.util.Dialogs;
import com.dortelio.util.Files;
import com.dortelio.util.Lang;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class CaptionDialog extends JPanel implements KeyListener
{
 		 		Frame owner;
 static JDialog 	dial;
 static JTextArea text;
 static String 		dataFile, initPreText, initText;
	
  /**
   * Building is deferred to the Swing event thread; a dialog still open is shut down first, which
   * may ask whether to save its changes.
   */
  public CaptionDialog(Frame _owner)
   {
  	owner = _owner;
  	initText = null;
  	SwingUtilities.invokeLater(new Runnable()
	{ public void run()
	   {
		if (dial != null)
	  	 shutDown();
		init();
	   }
	});
   }

  private void init()
   {
  	dataFile = Caption.getCaptionFilename();

	setLayout(new BorderLayout());

	this.setPreferredSize(new Dimension(380,280));

    // Panel to contain the text field
    JPanel mainPanel = new JPanel(new BorderLayout());
    mainPanel.setOpaque(false);
    mainPanel.setBorder(BorderFactory.createEmptyBorder(8,8,8,8));

	text = new JTextArea();
	text.setLineWrap(true);
	text.setWrapStyleWord(true);
	text.setMargin(new Insets(8,8,8,8));
	text.setFont(Lang.getInternationalizedFont(new Font("Arial", Font.PLAIN, 17)));

	String in = "";
	if (new File(dataFile).exists())
	  in = Files.getFileContents(dataFile).trim();
	// initPreText keeps the file contents as stored, before any nameEnc call, or "" when no file
	// exists; cancel writes exactly this back.
	initPreText = in.trim();
	if (Browser.isRatio)
	  in = ViewportAspectRatio.nameEnc(in,-1);

	text.setText(in.replaceAll("\\r\\n","\n"));
	// initText is read back from the text area after the CRLF-to-LF conversion, so shutDown
	// compares converted text with converted text; a non-null value also marks the dialog as open.
	initText = text.getText().trim();
    text.addKeyListener(this);

    mainPanel.add(new JScrollPane(text));

    // Set up the panel for the two buttons
    JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    JButton ok = new JButton(new AbstractAction(Lang.get("Save"))
      { public void actionPerformed(ActionEvent e)
    	  {
    	  	saveText();
        	closeDial();
    	}
    });
    ok.setToolTipText(Lang.get("Save the caption"));
    JButton cancel = new JButton(new AbstractAction(Lang.get("Cancel"))
      { public void actionPerformed(ActionEvent e) { cancel(); }
    });
    buttonPanel.add(ok);
    buttonPanel.add(cancel);

    DortelioPanelUI.applyBackgroundGradient(this);

    add(mainPanel , BorderLayout.CENTER); // Add the panel to the dialog
    add(buttonPanel, BorderLayout.SOUTH); // Add the buttons to the dialog

    dial = new JDialog(owner);

	dial.addWindowListener(new WindowAdapter()
	{  public void windowClosing(WindowEvent e)
	   {
	 	shutDown();
	   }
	});

	String fname = Viewport.displayFilename;
	if (Browser.isRatio)
	 fname = ViewportAspectRatio.nameEnc(fname,-1).replaceFirst("\\.$","");
	// For the title, a trailing " (n)..." part is dropped first, then a 2 to 4 character
	// extension: "beach (2) copy.jpg" becomes "beach", and "sunset.jpeg" becomes "sunset".
	fname = fname
	 .replaceFirst("^(.+) \\(\\d+\\)[^\\(]*$","$1")
	 .replaceFirst("^(.+)\\.[^\\.]{2,4}$","$1");
	dial.setTitle(Lang.get("Caption for")+" \""+fname+"\"");
	dial.setLayout(new BorderLayout());
	dial.add(this,BorderLayout.CENTER);
	dial.pack();
	Dialogs.centerDialogInAvailableSpace(dial);
	dial.setVisible(true);
   }

  static void shutDown()
   {
	// A prompt appears only when the trimmed text differs from initText; if the text is unchanged
	// or the user declines, cancel runs and restores the original file.
	if (initText!=null && !initText.equals(text.getText().trim())
	  && Dialogs.confirm(dial
		,Lang.get("Do you want to save these changes?")
		,Lang.get("Content changed")))
	 {
	  saveText();
	  closeDial();
	 }
	else
	  cancel();
   }

  static void cancel()
   {
  	// Restoring initPreText undoes any text written by earlier preview saves.
  	Files.writeFile(dataFile,initPreText);
  	Browser.resetChangeFinder("CaptionDialog.cancel()");
  	Browser.restartChangeFinder("CaptionDialog.cancel()");
	closeDial();
   }

  static void closeDial()
   {
	doUpdate = false; // a pending ViewUpdate saves nothing after a save or a cancel
	// A null initText stops shutDown from prompting again.
	initText = null;
	dial.dispose();
	// Clearing dial keeps a later constructor from shutting down a dialog that is already gone.
	dial = null;
   }

  private static void saveText()
   {
	String out = text.getText().trim();
	if (Browser.isRatio)
     out = ViewportAspectRatio.nameEnc(out,1);
	Files.writeFile(dataFile,out);
	Browser.resetChangeFinder("CaptionDialog.cancel()");
	Browser.restartChangeFinder("CaptionDialog.saveText()");
   }

  public void keyPressed(KeyEvent e)
   {
	// Pressing a key clears the flag, so a ViewUpdate that wakes while a key is held down saves
	// nothing.
	doUpdate = false;
   }
  public void keyReleased(KeyEvent e)
   {
	 // A new preview thread starts only when none is already armed. For example, after the release
	 // of "a", a thread sleeps for 400 ms and then saves if no later press has cleared the flag.
	 if (!doUpdate)
	  { doUpdate = true;
		new ViewUpdate().start();
	  }
	 // The modifiers must equal CTRL_MASK exactly, so Ctrl+Shift+Enter does not save.
	 if (e.getModifiers() == InputEvent.CTRL_MASK
	  && e.getKeyCode() == KeyEvent.VK_ENTER)
	  {
	  	saveText();
    	closeDial();
	  }
	 else if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
	   shutDown();
   }
  public void keyTyped(KeyEvent e) {}

  /**
   * The flag is volatile because the event thread writes it and ViewUpdate threads read it.
   */
  static volatile boolean doUpdate = false;

  class ViewUpdate extends Thread
   {
	public void run()
	 {
	  try { sleep(400); }
	  catch (Exception e) { e.printStackTrace(System.err); }
	  // The flag is checked only after the 400 ms sleep, so a key press within that time cancels
	  // this save.
	  if (doUpdate)
	   {
    	saveText();
		Browser.viewport.repaint();
	   }
	 }
   }

  }
