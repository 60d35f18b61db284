/*
 * Shows the startup window, whose masked field must hold an entry before a Browser is created with
 * it. The OK button is enabled only while the field is non-empty, and either Enter in the field or
 * OK calls finish. finish saves the options, starts a Browser with the entered text, clears the
 * field and disposes the frame. Closing the window ends the application.
 */
package com.dortelio.cascades.dialogs;

import com.dortelio.cascades.Browser;
import com.dortelio.cascades.Main;
import com.dortelio.cascades.Opts;
import com.dortelio.plaf.DortelioPanelUI;
import com.dortelio.util.Dialogs;
import com.dortelio.util.Lang;
import com.dortelio.util.Options;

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

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

public class EntryDialog extends JPanel
 implements ActionListener, KeyListener
{
	private static JFrame 		frame;
	private static String 		OK = "ok";
	private static JPasswordField ratioField;
	private static JButton 		okButton;

	/**
	 * The UI is built later on the Swing event thread.
	 */
	public EntryDialog()
   {
	SwingUtilities.invokeLater(new Runnable()
	 { public void run()
		{ init(); }
	 });
   }

  private void init()
   {
	Browser.setLAF();
	setLayout(new BorderLayout());

	ratioField = new JPasswordField(16);
	ratioField.setEchoChar('*');
	// The field sends the same OK command as the button, so Enter acts like clicking OK.
	ratioField.setActionCommand(OK);
	ratioField.addActionListener(this);
	ratioField.addKeyListener(this);

	JLabel label = new JLabel(Lang.get("Aspect intro."));
	label.setLabelFor(ratioField);
	// The button panel must be created here, because okButton must exist before
	// setReminderTooltip(okButton) is called below.
	JComponent buttonPane = createButtonPanel();

	JPanel textPane = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    textPane.setOpaque(false);
    JPanel northPane = new JPanel();
    northPane.setOpaque(false);
	textPane.add(label);
	textPane.add(ratioField);
	northPane.add(textPane);

	northPane.add(buttonPane);

	JPanel intro = new JPanel();
	intro.setOpaque(false);
	intro.setLayout(new GridLayout(2,1));
    JLabel blurb = new JLabel(Lang.get("Aspect ratio"));
    blurb.setBorder(BorderFactory.createEmptyBorder(0,9,0,0));
    setReminderTooltip(label);
    setReminderTooltip(blurb);
    setReminderTooltip(okButton);
    blurb.setFont(Lang.getInternationalizedFont(new Font("Arial", Font.BOLD, 15)));
    intro.add(blurb);
    intro.add(northPane);
    add(intro, BorderLayout.NORTH);

    // Only the last segment of the working directory goes into the title: "/home/u/photos" gives
    // "photos". "/" is checked before "\\", and a path with neither is used whole.
    String viewDir = System.getProperty("user.dir");
	if (viewDir.indexOf("/")>-1)
	  viewDir = viewDir.substring(viewDir.lastIndexOf("/")+1);
	else
	  if (viewDir.indexOf("\\")>-1)
		viewDir = viewDir.substring(viewDir.lastIndexOf("\\")+1);
	frame = new JFrame(Lang.get("Explore")+" "+viewDir);
	frame.setAlwaysOnTop(true);
    frame.setResizable(false);
	// Closing this window without an entry exits the JVM.
	frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	setOpaque(true);
	DortelioPanelUI.applyBackgroundGradient(this);

	frame.setContentPane(this);
	frame.setIconImage(Toolkit.getDefaultToolkit().getImage(new Main().getClass().getResource("res/Lock16.png")));
	frame.addWindowListener(new WindowAdapter()
	 {
		public void windowActivated(WindowEvent e)
		 {
		  // Each activation of the window puts focus back in the field.
		  resetFocus();
		 }
	 });
	frame.pack();
	Dialogs.centerFrameInAvailableSpace(frame);
	frame.setVisible(true);
	frame.requestFocus();
	ratioField.requestFocusInWindow();
	Browser.spDelete();
   }

   private void setReminderTooltip(JComponent comp)
   { String reminder = Opts.getStringOption("Ratio source");
	 // A tooltip is set only when the option is non-empty and differs from the option's own name.
	 if (reminder != null
	  && reminder.length() > 0
	  && !reminder.equals("Ratio source"))
	 comp.setToolTipText(reminder);
   }

  protected JComponent createButtonPanel()
   {
	JPanel p = new JPanel(new GridLayout(0,1));
	okButton = new JButton("OK");
	okButton.setActionCommand(OK);
	okButton.addActionListener(this);
	okButton.setEnabled(false);
	p.add(okButton);
	return p;
   }

	public void actionPerformed(ActionEvent e)
   {
	// An empty field disables OK and never finishes, even when Enter is pressed.
	if (ratioField.getPassword().length > 0)
	 {
	  if (e.getActionCommand().equals(OK))
	    finish();
	  else
	    okButton.setEnabled(true);
     }
	else
	  okButton.setEnabled(false);
   }
  protected void resetFocus()
   {
  	ratioField.requestFocusInWindow();
   }
  public void keyReleased(KeyEvent e)
   {
     // Checked on every key release, so deleting the last character disables OK again.
     if (ratioField.getPassword().length > 0)
	   okButton.setEnabled(true);
	 else
       okButton.setEnabled(false);
   }
	public void keyPressed(KeyEvent e) {}
	public void keyTyped(KeyEvent e) {}

	private void finish()
   {
	// The frame is hidden before the Browser is constructed, and disposed of only after the field
	// is cleared.
	frame.setVisible(false);
    Options opts = Opts.loadOptions(false);
    Opts.saveOptions(opts,false);
	new Browser(new String(ratioField.getPassword()));
	char[] input = ratioField.getPassword();
	// The characters of the array just taken from the field are overwritten with '\0'.
	for (int i=0;i<input.length;i++) input[i] = '\0';
	ratioField.setText("");
	frame.dispose();
   }
}
