/*
 * Static helpers that show plain message and yes/no dialogs through JOptionPane, and that place a
 * frame or dialog in the screen area not covered by taskbars, either centered or a third of the
 * way down.
 */
package com.dortelio.util;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class Dialogs
{
	
	/**
	 * Looked up through Lang once, when the class is first loaded.
	 */
	final static String defaultTitle = Lang.get("Alert");
	
	public static void alert( String msg )
	{
		alert(defaultTitle, msg);
	}
	
	public static void alert( String title, String msg )
	{
		// A null parent makes JOptionPane use its default frame, so the alert is not tied to any
		// window.
		alert(null, title, msg);
	}
	
	public static void alert( Component parentComp, String msg )
	{
		JOptionPane.showMessageDialog(parentComp, msg, defaultTitle, JOptionPane.PLAIN_MESSAGE );
	}
	
	public static void alert( Component parentComp, String title, String msg )
	{
		JOptionPane.showMessageDialog(parentComp, msg, title, JOptionPane.PLAIN_MESSAGE );
	}
	
	/**
	 * The sleep runs on the calling thread, so the caller is blocked for msdelay ms before the
	 * alert is even queued on the event thread.
	 */
	public static void alertLater( final String alertTitle, final String alertMsg, int msdelay )
	{
		
		try{ Thread.sleep(msdelay); } catch(Exception e) { e.printStackTrace(System.err); }

		
		try{
			
			SwingUtilities.invokeLater(new Runnable(){	public void run(){	Dialogs.alert(alertTitle, alertMsg);			}	});
			
		}
		catch(Exception e)
		{
			e.printStackTrace(System.err);
		}
		
	}
	
	public static boolean confirm( Component parentComp, String query, String title)
	{
		
		// Any answer other than Yes, including closing the dialog, gives false.
		if( JOptionPane.showConfirmDialog( parentComp, query, title, JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION )
			return true;
		
		return false;
		
	}
	
	

	public static void centerFrameInAvailableSpace( Frame frame )
	{
		centerFrameInAvailableSpace(frame, false);
	}
	
	/**
	 * The available bounds' x and y offsets are not added. Example: area 1920x1040 and frame
	 * 800x600 give x=(1920-800)/2=560 and y=(1040-600)/2=220; with thirdHeight, y=440/3=146.67,
	 * which the int cast truncates to 146.
	 */
	public static void centerFrameInAvailableSpace( Frame frame, boolean thirdHeight )
	{
		Rectangle av = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		
		if(thirdHeight==true)
			frame.setLocation(
					(int)( ( av.getWidth() - frame.getWidth() ) / 2.0 ),
					(int)( ( av.getHeight() - frame.getHeight() ) / 3.0 ) );
		else
			frame.setLocation(
					(int)( ( av.getWidth() - frame.getWidth() ) / 2.0 ),
					(int)( ( av.getHeight() - frame.getHeight() ) / 2.0 ) );
	}
	
	public static void centerDialogInAvailableSpace( Dialog dialog )
	{
		
		centerDialogInAvailableSpace(dialog, false);
		
	}
	
	/**
	 * Same arithmetic as centerFrameInAvailableSpace, applied to a Dialog.
	 */
	public static void centerDialogInAvailableSpace( Dialog dialog, boolean thirdHeight )
	{
		
		Rectangle av = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		
		if(thirdHeight == true)
			dialog.setLocation(
					(int)( ( av.getWidth() - dialog.getWidth() ) / 2.0 ),
					(int)( ( av.getHeight() - dialog.getHeight() ) / 3.0 ) );
		else
			dialog.setLocation(
					(int)( ( av.getWidth() - dialog.getWidth() ) / 2.0 ),
					(int)( ( av.getHeight() - dialog.getHeight() ) / 2.0 ) );
		
	}
	
	
}
