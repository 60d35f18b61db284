/*
 * Shows a JColorChooser in its own always-on-top frame for editing one entry of the options color
 * map, either the background or the foreground entry depending on isBackground. The constructor
 * only stores its arguments; init builds the panel later on the event thread and then builds and
 * shows the frame. Each chooser change writes the color to the OptionsDialog, saves the values,
 * repaints the sample banner and notifies OptionsDialog.usesColorChanger if one is set. OK just
 * closes the window, while Cancel or the window's close button writes back the color read when the
 * dialog opened, saves again and then closes.
 */
package com.dortelio.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * ColorChooserDialog
 * <p>
 * Wraps a JColorChooser in its own window with a sample banner and OK / Cancel buttons.
 * Every change of the selected color is stored in the options right away; Cancel restores
 * the color that was set when the dialog was opened.
 */
public class ColorChooserDialog extends JPanel implements ChangeListener
{
	/**
	 * Assigned in CreateAndShowThread.run, which init calls; dispose relies on it being set.
	 */
	JFrame frame;
	protected JColorChooser chooser;
	protected JLabel banner;

	OptionsDialog optionsDialog;

	String bannerLabel = "";
	String nameBackground;
	String nameForeground;


	/**
	 * Chooses which of the two named colors this dialog edits; the banner shows both, but only
	 * this one changes.
	 */
	boolean isBackground = true;
	/**
	 * Set by dispose so that windowClosing does not run cancel a second time after OK or Cancel.
	 */
	boolean done = false;
	
	Color newColor;
	/**
	 * The color read when init ran; cancel writes it back to undo every live change made since
	 * then.
	 */
	Color saveColor;
	Image dialogIcon;


	public ColorChooserDialog( OptionsDialog optionsDialog, String nameBackground, String nameForeground, String bannerLabel, boolean isBackground, Image dialogIcon )
	{
		super( new BorderLayout() );
		
		this.nameBackground = nameBackground;
		this.nameForeground = nameForeground;
		this.isBackground = isBackground;
		this.optionsDialog = optionsDialog;
		this.bannerLabel = Lang.get(bannerLabel);
		this.dialogIcon = dialogIcon;

		// The GUI is built later on the event thread, so chooser, banner and frame are still null
		// when the constructor returns.
		SwingUtilities.invokeLater( new Runnable()
		{
			public void run()
			{
				init();
			}
		});

	}


	/**
	 * Build the GUI, then place this panel in its enclosing JFrame
	 * and show it, on the event thread.
	 */
	private void init()
	{
		
		chooser = new JColorChooser();
		
		
		if( isBackground )
			saveColor = optionsDialog.opts.colors.get(nameBackground);
		else
			saveColor = optionsDialog.opts.colors.get(nameForeground);
	
		// The chooser gets its starting color before the listener is added, so this call does not
		// reach stateChanged and cause a save.
		chooser.setColor(saveColor);
		
		
		
		banner = new JLabel( bannerLabel, JLabel.CENTER );

		// The banner is painted with both current colors so the pair can be judged together;
		// stateChanged then replaces only the edited side.
		banner.setBackground(optionsDialog.opts.colors.get(nameBackground));
		banner.setForeground(optionsDialog.opts.colors.get(nameForeground));

		banner.setOpaque( true );
		banner.setFont(Lang.getInternationalizedFont(new Font("Arial", Font.BOLD, 24)));
		banner.setBorder( BorderFactory.createEmptyBorder( 20, 20, 20, 20 ) );


		JPanel bannerPanel = new JPanel( new BorderLayout() );
		JPanel padPanel = new JPanel( new BorderLayout() );
		padPanel.setBorder( BorderFactory.createEmptyBorder( 2, 6, 6, 6 ) );
		padPanel.add(banner, BorderLayout.CENTER);
		bannerPanel.add(padPanel, BorderLayout.CENTER);
		bannerPanel.setBorder(BorderFactory.createTitledBorder(Lang.get("Sample")));

		chooser.getSelectionModel().addChangeListener(this);
		// An empty panel takes the place of the chooser's built-in preview, leaving the banner as
		// the only sample.
		chooser.setPreviewPanel(new JPanel());

		add(bannerPanel, BorderLayout.CENTER);
		

		//add the chooser to a panel
		JPanel chooserBox = new JPanel( new BorderLayout() );
		
		//navBar is the panel under the chooser for general window actions
		JPanel navBar = new JPanel(new BorderLayout());
		navBar.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		

		//add buttons to dialog
		JPanel buttonsBox = new JPanel(new FlowLayout());

		//OK Button
		JButton okButton = new JButton();
		okButton.setAction(new SaveNewColorAction());
		okButton.setText(Lang.get("OK"));

		//Cancel Button
		JButton cancelButton = new JButton();
		cancelButton.setAction(new CancelAction());
		cancelButton.setText(Lang.get("Cancel"));


		buttonsBox.add(okButton);
		buttonsBox.add(cancelButton);

		//add buttons to navBar
		navBar.add(buttonsBox, BorderLayout.EAST);

		
		chooserBox.add(chooser, BorderLayout.CENTER);
		chooserBox.add(navBar, BorderLayout.SOUTH);

		add(chooserBox, BorderLayout.PAGE_END);


		// run is called directly rather than through start, so the frame is built on the current
		// event thread and not on a new thread.
		new CreateAndShowThread(this, optionsDialog, nameBackground, nameForeground, isBackground, dialogIcon).run();

	}


	/////////////////////////////////////////////
	// INPUT LISTENERS ////////////////////////
	////////////////////////////////////////////


	class SaveNewColorAction extends AbstractAction
	{
		public void actionPerformed(ActionEvent e)
		{
			dispose();
		}
	}

	// CANCEL ACTION
	class CancelAction extends AbstractAction
	{
		public void actionPerformed(ActionEvent e)
		{
			cancel();
		}
	}

	/**
	 * Shared end step for OK and Cancel: it marks the dialog done, closes the frame and clears the
	 * matching static chooser field on OptionsDialog.
	 */
	public void dispose()
	{
		done = true;
		frame.dispose();
		if( isBackground )
			OptionsDialog.backgroundChooser = null;
		else
			OptionsDialog.foregroundChooser = null;

	}

	/**
	 * Restores saveColor under the edited name, saves the values and notifies the color changer
	 * before closing, so the rest of the program sees the old color again.
	 */
	private void cancel()
	{
		
		if( isBackground )
			optionsDialog.setColor(nameBackground, saveColor);
		else
			optionsDialog.setColor(nameForeground, saveColor);
		
		optionsDialog.saveValues();
		
		if(OptionsDialog.usesColorChanger != null)
			OptionsDialog.usesColorChanger.colorChanged();

		dispose();
	}




	//////////////////////////
	// STATE CHANGE
	////////////////////////
	public void stateChanged( ChangeEvent e )
	{
	
		// The selection model fires this for every new color, so each drag in the chooser is saved
		// right away and not only when OK is pressed.
		newColor = chooser.getColor();
		
		
        if(isBackground)
        {
     
        	banner.setBackground(newColor);
        	optionsDialog.setColor(nameBackground, newColor);
	
        } else {
        	
        	banner.setForeground(newColor);
        	optionsDialog.setColor(nameForeground, newColor);
  
        }

        optionsDialog.saveValues();
        
		if(OptionsDialog.usesColorChanger != null)
			OptionsDialog.usesColorChanger.colorChanged();
        
		
	}


	/**
	 * Extends Thread but is only ever run synchronously; it uses the outer frame and bannerLabel
	 * fields alongside its own copies of the arguments.
	 */
	class CreateAndShowThread extends Thread
	{
		OptionsDialog optionsDialog;
		String nameBackground;
		String nameForeground; 
		boolean isBackground;

		JPanel contentPanel;
		Image dialogIcon;

		public CreateAndShowThread( JPanel contentPanel, OptionsDialog optionsDialog, String nameBackground, String nameForeground, boolean isBackground, Image dialogIcon )
		{
			this.contentPanel = contentPanel;
			this.optionsDialog = optionsDialog;
			this.nameBackground = nameBackground;
			this.nameForeground = nameForeground;
			this.isBackground = isBackground;
			this.dialogIcon = dialogIcon;
		}

		public void run()
		{
			frame = new JFrame( bannerLabel );

			frame.setAlwaysOnTop( true );
			frame.addWindowListener( new FrameListen() );
			frame.setIconImage(dialogIcon);

			contentPanel.setOpaque(true);
			frame.setContentPane(contentPanel);
			frame.pack();

			Dialogs.centerFrameInAvailableSpace(frame);
			frame.setVisible( true );
		}
	}

	class FrameListen implements WindowListener
	{
		//methods implemented for the WindowListener interface

		public void windowActivated( WindowEvent e ) { }
		public void windowDeactivated( WindowEvent e ) { }
		public void windowDeiconified( WindowEvent e ) { }
		public void windowIconified( WindowEvent e ) { }
		public void windowClosed( WindowEvent e ) { }
		/**
		 * Closing from the title bar counts as Cancel unless OK or Cancel has already set done.
		 */
		public void windowClosing( WindowEvent e )
		{
			if( ! done )
				cancel();
		}
		public void windowOpened( WindowEvent e ) { }
	}


}
