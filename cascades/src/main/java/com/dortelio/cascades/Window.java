/*
 * Manages the application's single JFrame, held in a static field: it tiles the frame into screen
 * halves, quarters, thirds or eighths, maximizes it, makes it full screen, fits it to the viewport
 * image, and saves and loads its bounds. Other code sets the static flags frameNumber, frameShift,
 * frameCtrl, frameLeft and screenIsPortrait, and setFrameBounds turns them into bounds and then
 * saves them. The maximize and full-screen toggles run on new threads and keep the earlier bounds
 * in restoreFrameBounds. While the frame is maximized, saveFrameState writes those earlier bounds
 * rather than the screen-filling ones. An instance serves as the focus listener that updates the
 * border and collapses menus, and most methods dereference frame, so it must be assigned first.
 */
package com.dortelio.cascades;

import com.dortelio.cascades.gui.MenuBar;
import com.dortelio.util.Dialogs;
import com.dortelio.util.Files;
import com.dortelio.util.Screen;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.io.File;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class Window implements WindowFocusListener {
	
	/**
	 * There are two state files, one for landscape and one for portrait screens, and
	 * getFrameStateFile chooses between them each time it is called.
	 */
	static final String frameStateFile = Browser.getStateDirectoryName() + "/Frame.dat";
	static final String framePortStateFile = Browser.getStateDirectoryName() + "/FramePort.dat";

	public static JFrame frame;
	/**
	 * Zero selects the half-screen layouts in setFrameBounds. Positive values select a tile: 1 to
	 * 6 in the normal grid, or 1 to 8 when frameCtrl is set.
	 */
	static int frameNumber = 0;
	static boolean frameShift = false;
	static boolean frameCtrl = false;
	static boolean frameLeft = true;
	
	public static boolean fullScreen = false;
		
	static boolean frameOwnsFocus = true;
	
	public static boolean screenIsPortrait = false;
	
	public static WinSnap snap = new WinSnap();
	
	/**
	 * Holds the bounds to return to after maximizing or full screen. It stays null until one of
	 * those is entered, or until a maximized saved state is loaded.
	 */
	static Rectangle restoreFrameBounds;
	
	public static void doubleClicked() {
		
		if(Opts.getBooleanOption("Allow double click", true)){
			
			// Any other value of the double-click type option, including an unset one, maximizes
			// instead of going full screen.
			if(Opts.getStringOption("Double click type").equals("Full screen mode")) {
				toggleFullScreen();
			}
			else {
				toggleFrameMaximized();
			}
			
		}
		
	}
	
	public static void checkBounds() {
		
		Dimension r = Toolkit.getDefaultToolkit().getScreenSize();
		
		// The test rectangle is the screen inset by 100 px on every side. On a 1920x1080 screen
		// that is 100,100 with size 1720x880, so a frame lying wholly in the outer 100 px band is
		// recentred.
		if(!frame.getBounds().intersects(new Rectangle(100, 100, (int) r.getWidth() - 200, (int) r.getHeight() - 200))) {
			Dialogs.centerFrameInAvailableSpace(frame);
		}
		
	}	
	
	/*
	 	Frame number  Description
	 	------------  -----------
	 	0             Frame occupies left, right, top or bottom half of screen,
	 	              or a quarter of it when shift or ctrl is set
	 	1             Frame occupies top-left portion of screen
	 	2             Frame occupies top middle portion of screen
	 	3             Frame occupies top right portion of screen
	 	4             Frame occupies bottom-left portion of screen
	 	5             Frame occupies bottom middle portion of screen
	 	6             Frame occupies bottom right portion of screen

	 	With ctrl set, numbers 1 to 8 split the screen into four columns
	 	and two rows instead.
	*/	
	
	public static void setFrameBounds() {
		
		// Sizes come from the available bounds, which exclude taskbars, but every x and y offset
		// is measured from 0.
		Rectangle av = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		if (frameNumber > 0) {
			if (!frameCtrl) {		
				switch (frameNumber) {
					// Three columns and two rows. For available bounds of 1920x1040, tile 1 is
					// 0,0,640,520 and tile 3 starts at x = 640 * 2 = 1280.
					case 1: frame.setBounds(0, 0, (int)(av.getWidth()/3), (int)(av.getHeight() * .5));		
					break;
					case 2: frame.setBounds((int)(av.getWidth()/3), 0, (int)(av.getWidth()/3), (int)(av.getHeight() * .5));		
					break;
					case 3: frame.setBounds((int)(av.getWidth()/3) * 2, 0, (int)(av.getWidth()/3), (int)(av.getHeight() * .5));		
					break;								
					case 4: frame.setBounds(0, (int)(av.getHeight() * .5), (int)(av.getWidth()/3), (int)(av.getHeight() * .5));		
					break;
					case 5: frame.setBounds((int)(av.getWidth()/3), (int)(av.getHeight() * .5), (int)(av.getWidth()/3), (int)(av.getHeight() * .5));		
					break;				
					case 6: frame.setBounds((int)(av.getWidth()/3) * 2, (int)(av.getHeight() * .5), (int)(av.getWidth()/3), (int)(av.getHeight() * .5));		
					// A frameNumber with no matching case leaves the bounds unchanged, but the
					// frame is still repainted and saved below.
					break;	
				}		
			}
			else {
				// Four columns and two rows. For a width of 1920, tile 4 starts at 1920 * .75 =
				// 1440 and is 480 wide.
				switch (frameNumber) {
					case 1: frame.setBounds(0, 0, (int)(av.getWidth()/4), (int)(av.getHeight() * .5));		
					break;
					case 2: frame.setBounds((int)(av.getWidth()/4), 0, (int)(av.getWidth()/4), (int)(av.getHeight() * .5));		
					break;
					case 3: frame.setBounds((int)(av.getWidth()/2), 0, (int)(av.getWidth()/4), (int)(av.getHeight() * .5));		
					break;								
					case 4: frame.setBounds((int)(av.getWidth() * .75), 0, (int)(av.getWidth()/4), (int)(av.getHeight() * .5));		
					break;
					case 5: frame.setBounds(0, (int)(av.getHeight() * .5), (int)(av.getWidth()/4), (int)(av.getHeight() * .5));		
					break;				
					case 6: frame.setBounds((int)(av.getWidth()/4), (int)(av.getHeight() * .5), (int)(av.getWidth()/4), (int)(av.getHeight() * .5));		
					break;		
					case 7: frame.setBounds((int)(av.getWidth()/2), (int)(av.getHeight() * .5), (int)(av.getWidth()/4), (int)(av.getHeight() * .5));		
					break;		
					case 8: frame.setBounds((int)(av.getWidth() * .75), (int)(av.getHeight() * .5), (int)(av.getWidth()/4), (int)(av.getHeight() * .5));		
					break;						
				}
			} 
		}    
		else {		
			
			
			if (frameLeft) { // no frame number set and frameLeft is true
				if(screenIsPortrait) {
					frame.setBounds(0, 0, (int)(av.getWidth()), (int)(av.getHeight()/2));	
				}
				else {
					// frameShift is tested before frameCtrl, so with both set the frame takes the
					// top quarter of its side.
					if(frameShift)	frame.setBounds(0, 0, (int)(av.getWidth() * .5), (int)(av.getHeight() * .5));	
					else if(frameCtrl) frame.setBounds(0, (int)(av.getHeight() * .5), (int)(av.getWidth() * .5), (int)(av.getHeight() * .5));	
					else frame.setBounds(0, 0, (int)(av.getWidth() * .5), (int)(av.getHeight()));	
				}	
			}
			else { // no frame number set and frameLeft is false
				// A portrait screen ignores shift and ctrl and gives the right side the bottom
				// half at full width.
				if(screenIsPortrait) {
					frame.setBounds(0, (int)(av.getHeight()/2), (int)(av.getWidth()), (int)(av.getHeight()/2));		
				}
				else {
					if(frameShift) frame.setBounds((int)(av.getWidth() * .5), 0, (int)(av.getWidth() * .5), (int)(av.getHeight() * .5));
					else if(frameCtrl) frame.setBounds((int)(av.getWidth() * .5), (int)(av.getHeight() * .5), (int)(av.getWidth() * .5), (int)(av.getHeight() * .5));
					else frame.setBounds((int)(av.getWidth() * .5), 0, (int)(av.getWidth() * .5), (int)(av.getHeight()));
				}
			}
		}   		
	
		// Once the bounds are set, the menu bar is resized and the frame is repainted at once, and
		// the new bounds become the saved state.
		MenuBar.setRigidSize();

		frame.paintAll(frame.getGraphics());
		
		saveFrameState();
		
	}	
	
	public static void resizeAndCenter() {
		
		Rectangle av = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();						
		
		// The base size is the viewport image's own size, which is then widened by the tree and
		// its scrollbar when they are visible and heightened by the navigation pane divider.
		int w = Viewport.img.getWidth(Browser.viewport);
		int h = Viewport.img.getHeight(Browser.viewport);
		
		// noResize is switched on if it is off, and it is toggled again below only when the image
		// must be shrunk to fit.
		if(!Viewport.noResize)Browser.viewport.toggleNoResize();
		
		if(Browser.viewport.getMenuShowing())w += Browser.tree.getWidth(); 
		if(Browser.treeScrollPane.getVerticalScrollBar().isVisible())w += Browser.treeScrollPane.getVerticalScrollBar().getWidth(); 

		if(Browser.navBarShowing) h += Browser.navPane.getDividerLocation();
		
        // The 8 and 9 px values leave room for the frame border. If h is 1200 and the available
        // height is 1040, then r is about 0.867, h becomes 1031 and w shrinks by the same ratio.
        if(h + 8 > av.getHeight()) {
			float r = (float)av.getHeight()/(float)h;
			h = (int) av.getHeight()-9;
			w = (int) (w * r);
			Browser.viewport.toggleNoResize();
        }
        
		// The width is capped at the available width without rescaling the height.
		frame.setSize(new Dimension(Math.min(w+9, (int) av.getWidth()), Math.min(h+9, (int) av.getHeight())));
		Dialogs.centerFrameInAvailableSpace(frame);
		
	}	
	
	public static boolean frameMaximized = false;
	
	public static void toggleFrameMaximized() {
		// The toggle runs on a new thread, not the Swing event thread.
		new ToggleFrameMax().start();		
	}
	
    static class ToggleFrameMax extends Thread {

		public void run() {
			
			Browser.viewport.resetOffsetsAndMagnification();
			
			// In full screen this path always restores rather than maximizes.
			if(fullScreen) frameMaximized = false;
			else frameMaximized = !frameMaximized;
			
			if(frameMaximized) {		
				
				if(!fullScreen) {
					// The normal bounds are recorded only when coming from a normal window,
					// because after full screen restoreFrameBounds already holds the bounds from
					// before full screen. frameMaximized is already true here, so saveFrameState
					// writes these just-recorded bounds.
					restoreFrameBounds = frame.getBounds();
					saveFrameState();
				}
				
				Rectangle av = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();			
				frame.setBounds(0, 0, (int)av.getWidth(), (int)av.getHeight());		
				fullScreen = false;
				Borders.updateFrameBorder();
				Browser.toggleMaximizedButtonToRestore();		
				new Fix.ToFronter().start();			
			}
			else {
				// With no recorded bounds, nothing is restored, although frameMaximized is already
				// false.
				if(frame != null && restoreFrameBounds != null) {
					frame.setBounds((int)restoreFrameBounds.getX(), (int)restoreFrameBounds.getY(), (int)restoreFrameBounds.getWidth(), (int)restoreFrameBounds.getHeight());		
					fullScreen = false;
					Borders.updateFrameBorder();
					saveFrameState();
					Browser.toggleMaximizedButtonToMaximize();		
					if(!Opts.getBooleanOption("Auto-collapse navigation bar", false)) Browser.viewport.setMenuShowing(true);	
					new Fix.ToFronter().start();			
				}
			}
			
			MenuBar.setRigidSize();			
						
		}
		
	}	
	
	public static void setFrameMaximized(boolean max) {
		// This updates the flag and the button only; the frame's bounds are left untouched.
		frameMaximized = max;
		if(max) Browser.toggleMaximizedButtonToRestore();
		else Browser.toggleMaximizedButtonToMaximize();
	}
	
	public static boolean getFrameMaximized() {
		return frameMaximized;
	}
	
	public static String getFrameStateFile() {
		if(Screen.isLandscape()) return frameStateFile;
		else return framePortStateFile;
		
	}
	
	public static void loadFrameState() {
		
		Rectangle av = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		
		if(new File(getFrameStateFile()).exists()) {
			
			// If the state cannot be read as a FrameState, it comes back null and the frame keeps
			// its current bounds.
			FrameState state = (FrameState)Files.getSerializedObject(getFrameStateFile());
						
			if(state != null) {
				
				if(!state.max) {
					frame.setSize(state.size);
					frame.setLocation(state.location);
				}
				else { // state.max
					Browser.toggleMaximizedButtonToRestore();
					frame.setSize((int)av.getWidth(), (int)av.getHeight());
					frame.setLocation(0, 0);				
					// The saved bounds become the restore target, so the first un-maximize returns
					// to them.
					restoreFrameBounds = new Rectangle(state.location.x, state.location.y, state.size.width, state.size.height);
					frameMaximized = true;
				}
				
			}
			
		}	
		else {
			int w;
			int h;
			w = (int)(av.getWidth() / 2);
			// Default with no state file: half the width and 74% of the height, centred. On
			// 1920x1040 that gives 960x769 at 480,135.
			h = (int)(av.getHeight() * .74);
			frame.setSize(w, h);
			frame.setLocation((int)(( av.getWidth() - w )/2), (int)((  av.getHeight() - h )/2));
		}
	}
	
	public static void saveFrameState() {
	
		if(frame != null) {
			
			int exState = frame.getExtendedState();
			
			// Nothing is saved while the frame is iconified or maximized by the window system, so
			// the file keeps the last ordinary bounds.
			if(!(exState== JFrame.ICONIFIED || exState == JFrame.MAXIMIZED_BOTH)) {
			
				FrameState state = new FrameState();
			
				if(frameMaximized) {
					state.location = restoreFrameBounds.getLocation();
					state.size = restoreFrameBounds.getSize();					
				}
				else {
					state.location = frame.getLocation();
					state.size = frame.getSize();					
				}
						
				state.max = frameMaximized;
			
				Files.putSerializedObject(getFrameStateFile(), state);
			
			}
		
		}
				
	}
	
	public static class MinimizeFrameAction extends AbstractAction {
		public void actionPerformed(ActionEvent e) {
			// Minimizing clears fullScreen without restoring bounds, and the next full-screen
			// toggle turns it back on.
			frame.setExtendedState(JFrame.ICONIFIED);
			fullScreen = false;
		}
	}
	
	public static void escapeFullScreen() {
		frame.setExtendedState(JFrame.NORMAL);
		// The frame returns to its earlier bounds and the menu is shown. The navigation bar is
		// shown 250 ms later by NavBarShower, on its own thread.
		if(restoreFrameBounds != null) frame.setBounds(restoreFrameBounds);
		Browser.viewport.setMenuShowing(true);
		frameMaximized = false;
		Browser.toggleMaximizedButtonToMaximize();	
		Browser.menuBar.updateUI();		
		new NavBarShower().start();
				
	}
	
	public static void toggleFullScreen() {
		// The flag flips before the thread starts, so the thread acts on the new value.
		fullScreen = !fullScreen;
		new ToggleFullScreen().start();			
	}
	
	static class ToggleFullScreen extends Thread {
		public void run() {
			Borders.updateFrameBorder();
			if(fullScreen) {
				// The state is saved before the bounds change. If the frame is already maximized,
				// restoreFrameBounds keeps its pre-maximize bounds rather than the screen-filling
				// ones.
				saveFrameState();
				if(!frameMaximized) restoreFrameBounds = frame.getBounds();
				// The full screen size is used instead of the available bounds, so the frame also
				// covers taskbars.
				Dimension av = Toolkit.getDefaultToolkit().getScreenSize();
				frame.setBounds(0, 0, (int)av.getWidth(), (int)av.getHeight());	
				
				// This runs on the Swing event thread, and each sleep holds that thread for 100
				// ms, with the navigation bar hidden both before and after the maximized flag and
				// button change.
				SwingUtilities.invokeLater( new Runnable() {
					public void run() {
						Browser.showNavBar(false);
						try{ sleep(100); } catch (Exception e) {e.printStackTrace(System.err);}
						frameMaximized = true;
						Browser.toggleMaximizedButtonToRestore();
						try{ sleep(100); } catch (Exception e) {e.printStackTrace(System.err);}
						Browser.showNavBar(false);
					}
				});
				
			}
			else {
				escapeFullScreen();
			}
		}
	}
	
	static class NavBarShower extends Thread {
		
		public void run() {
		try{ sleep(250); } catch (Exception e) {e.printStackTrace(System.err);}					
		Browser.showNavBar(true);
		
		}
		
	}
	
		
	/**
	 * Milliseconds since the epoch when the frame last gained focus, set on the focus thread.
	 */
	public static long lastWindowGainedFocus = 0;
	
	public void windowGainedFocus(WindowEvent e) {
		new WindowGainedFocuser().start();
	}
  
	class WindowGainedFocuser extends Thread {
        
		public void run() {
			
			lastWindowGainedFocus = new Date().getTime();
						
			frameOwnsFocus = true;
			Borders.updateFrameBorder();
			Browser.doDateDiff();
						
			if(Browser.viewport != null) Viewport.resetThenMove();
			
        }
        
    }
	
	public void windowLostFocus(WindowEvent e) {
		new WindowLostFocuser().start();
	}
  
	class WindowLostFocuser extends Thread {
        
		public void run() {
						
			// Menus collapse only when no refresh is running and the frame is still unfocused when
			// this thread runs, so a quick refocus skips the collapse.
			if(!Browser.refreshing && !frame.isFocused()) {
				frameOwnsFocus = false;
				Borders.updateFrameBorder();	
				if(Opts.getBooleanOption("Auto-collapse slides menu", true)) Browser.viewport.setMenuShowing(false);
				if(Opts.getBooleanOption("Auto-collapse navigation bar", false)) Browser.showNavBar(false);
			}
			
			// The Alt flag is cleared on every focus loss, so a key release missed while unfocused
			// does not leave Alt held.
			BrowserKeyListener.altIsDown = false;		
			
        }
        
    }
		
	
	public static class WindowClosing extends WindowAdapter {
		
		public void windowClosing(WindowEvent ev) {
			// Closing the window hands over to the application's shutdown routine.
			Actions.shutDown();
		}
		
	}
	
}
