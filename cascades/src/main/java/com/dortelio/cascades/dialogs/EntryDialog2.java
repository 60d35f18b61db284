/*
 * Starts the Browser with an empty entry through a frame the user never sees. A 1×1 frame is
 * placed just off screen and given focus. A Robot then types into its text field, so the field's
 * action calls finish, which disposes the frame and creates the Browser. If the Robot fails,
 * finish runs at once, and a LaunchAnyway thread calls finish after one second if the frame is
 * still visible.
 */
package com.dortelio.cascades.dialogs;

import com.dortelio.cascades.Browser;
import com.dortelio.cascades.Icons;
import com.dortelio.util.Lang;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class EntryDialog2 extends JPanel implements ActionListener
{
	private static JFrame 		frame;
	private static JTextField 	tf;

	public EntryDialog2()
   {
	SwingUtilities.invokeLater(new Runnable()
	 { public void run()
		{ init(); }
	 });
   }

  private void init()
   {
	setLayout(new BorderLayout());

	tf = new JTextField(16);
	tf.addActionListener(this);

	JPanel textPane = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    textPane.setOpaque(false);
    JPanel northPane = new JPanel();
    northPane.setOpaque(false);
	textPane.add(tf);
	northPane.add(textPane);

	JPanel intro = new JPanel();
	intro.setOpaque(false);
	intro.setLayout(new GridLayout(2,1));

    intro.add(northPane);
    add(intro, BorderLayout.NORTH);

    String viewDir = System.getProperty("user.dir");
	if (viewDir.indexOf("/")>-1)
	  viewDir = viewDir.substring(viewDir.lastIndexOf("/")+1);
	else
	  if (viewDir.indexOf("\\")>-1)
		viewDir = viewDir.substring(viewDir.lastIndexOf("\\")+1);
	frame = new JFrame(Lang.get("Explore")+" "+viewDir);
	frame.setAlwaysOnTop(true);

	frame.setContentPane(this);
	frame.setIconImage(Icons.getAppIcon(16));
	// At 1×1 pixels and (-99,-99) the frame stays off screen but can still be activated and
	// receive the Robot's key events.
	Dimension d = new Dimension(1,1);
	frame.setPreferredSize(d);
	frame.setSize(d);
	frame.setLocation(-99,-99);
	frame.addWindowListener(new WindowAdapter()
	 {
		public void windowActivated(WindowEvent e)
		 { tf.requestFocusInWindow(); }
	 });
	frame.pack();
	frame.setVisible(true);
	frame.toFront();
	frame.requestFocus();
	tf.requestFocusInWindow();
	// Type a space and Enter into the hidden field so its action fires finish()
	try
	 { Robot r = new Robot();
	   r.keyPress(' ');
	   r.keyRelease(' ');
	   r.keyPress(KeyEvent.VK_ENTER);
	   r.keyRelease(KeyEvent.VK_ENTER);
	 } catch (Exception e) { e.printStackTrace(System.err); finish(); }
	new LaunchAnyway().start();
   }

  class LaunchAnyway extends Thread
   {
	public void run()
	 {
	  // This is the fallback for when the simulated Enter never reaches the field.
	  try { sleep(1000); }
	  catch (Exception e) { e.printStackTrace(System.err); }
	  SwingUtilities.invokeLater(new Runnable()
	   { public void run()
		  { if (frame != null && frame.isVisible())
			  finish(); }
	   });
	 }
   }

 	public void actionPerformed(ActionEvent e)
   { finish();
   }

	private void finish()
   {
	frame.setVisible(false);
	frame.dispose();
	// The Browser is always constructed with an empty string here.
	new Browser("");
   }
}
