/*
 * Builds a horizontal strip with a play/pause button, a delay spinner in seconds and its label,
 * and keeps them in static fields so the static methods can run the slideshow from anywhere.
 * toggleSlideshow flips slideshowRunning, then starts or stops a Swing Timer whose ticks advance
 * the browser, and updateSlideshowFeedback swaps the button's icons and tooltip. Spinner changes
 * save the delay and start a SlideshowTimeoutChanged thread that restarts a running timer with the
 * new delay. The constructor must run before any static method, because they all dereference these
 * components.
 */
package com.dortelio.cascades.gui;

import com.dortelio.cascades.Browser;
import com.dortelio.cascades.Icons;
import com.dortelio.cascades.Opts;
import com.dortelio.cascades.Tree;
import com.dortelio.cascades.TreeTraverse;
import com.dortelio.cascades.Viewport;
import com.dortelio.util.Lang;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SlideshowPanel extends EmptyBorderPanel{
    /**
     * Colours of the on-screen feedback message that toggleSlideshow shows when the slideshow
     * starts and when it stops.
     */
    public static final Color startSlideshowCol = new Color(74, 250, 74);
    public static final Color stopSlideshowCol = new Color(250, 74, 74);
    public static ImageButton slideshowActivateButton;
    public static Box slideshowTimeoutSpinnerBox;
    public static JSpinner slideshowTimeoutSpinner;
    public static JLabel slideshowTimeoutLabel;
    /**
     * The latest timeout-change thread; a newer spinner change marks it done, so only the most
     * recent change ends by giving focus back to the tree.
     */
    public static SlideshowTimeoutChanged slideshowTimeoutChanged = null;
    /**
     * Shared flag, also read by Spinner to keep itself enabled and by ThumbnailsSizeMenuItem to
     * stop a running slideshow.
     */
    public static boolean slideshowRunning = false;

    public SlideshowPanel(){
        slideshowActivateButton = new ImageButton(true);
        slideshowActivateButton.setAction(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                toggleSlideshow();
            }
        });
        Browser.setCenterButtonAttributes(slideshowActivateButton);

        // The stored delay is raised to at least 1 (default 15) and the model allows 1 to 9999
        // seconds in steps of 1.
        slideshowTimeoutSpinner = new Spinner(new SpinnerNumberModel( Math.max(Opts.getIntegerOption("Slideshow timeout", 15).intValue(), 1), 1, 9999, 1), Viewport.browser);
        slideshowTimeoutSpinner.setMaximumSize(new Dimension(slideshowTimeoutSpinner.getFont().getSize()*4, 23));
        slideshowTimeoutSpinner.setPreferredSize(new Dimension(45, 23));
        slideshowTimeoutSpinner.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                // Marks the previous thread done so that, after its 333 ms sleep, it skips
                // requesting tree focus and only the newest thread does.
                if(slideshowTimeoutChanged != null)
                    slideshowTimeoutChanged.done = true;
                slideshowTimeoutChanged = new SlideshowPanel.SlideshowTimeoutChanged();
                slideshowTimeoutChanged.start();

                // Every change is saved at once, so the delay survives a restart.
                Opts.opts.integers.put("Slideshow timeout", ((SpinnerNumberModel)slideshowTimeoutSpinner.getModel()).getNumber().intValue());
                Opts.saveOptions();
            }
        });
        slideshowTimeoutLabel = new SpinnerLabel(Lang.get("second delay"));
        slideshowTimeoutLabel.setToolTipText(Lang.get("second delay tooltip"));
        slideshowTimeoutLabel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 0));
        slideshowTimeoutLabel.setFont(Browser.skinnyFont);

        slideshowTimeoutSpinnerBox = Box.createVerticalBox();
        slideshowTimeoutSpinnerBox.add(slideshowTimeoutSpinner);
        slideshowTimeoutSpinnerBox.setBorder(BorderFactory.createEmptyBorder(1, 0, 0, 0));

        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        add(slideshowActivateButton);
        add(slideshowTimeoutSpinnerBox);
        add(slideshowTimeoutLabel);
        add(Box.createHorizontalStrut(11));
        slideshowTimeoutSpinner.setOpaque(false);
        slideshowTimeoutSpinner.getEditor().setOpaque(false);
        // Sets the starting icons, tooltip and enabled state; it reads all the static components,
        // so it has to come after they are assigned.
        updateSlideshowFeedback();
    }
    /**
     * Runs off the event thread after a delay change: restarts a running timer with the new value,
     * waits 333 ms, then refocuses the tree unless a later change has set done.
     */
    public static class SlideshowTimeoutChanged extends Thread{
        boolean done = false;
        public void run(){
            if(slideshowRunning)
                startSlideshow();
            try{
                sleep(333);
            }catch(Exception ex){
                ex.printStackTrace(System.err);
            }
            if(!done)
                Tree.requestTreeFocus();
        }
    }
    /**
     * The spinner and label are enabled only while the slideshow runs; the button shows pause
     * while running and play while stopped.
     */
    private static void updateSlideshowFeedback() {
        slideshowTimeoutSpinner.setEnabled(slideshowRunning);
        slideshowTimeoutLabel.setEnabled(slideshowRunning);
        if (slideshowRunning){
            slideshowActivateButton.setIcons(Icons.getPauseIcon(false, false), Icons.getPauseIcon(true, false), Icons.getPauseIcon(true, true));
            slideshowActivateButton.setToolTipText(Lang.get("Stop the slideshow"));
            slideshowActivateButton.setShadowIcon("res/PauseShadow.png");
        }else{
            slideshowActivateButton.setIcons(Icons.getPlayIcon(false, false), Icons.getPlayIcon(true, false), Icons.getPlayIcon(true, true));
            slideshowActivateButton.setToolTipText(Lang.get("Start the slideshow"));
            slideshowActivateButton.setShadowIcon("res/PlayShadow.png");
        }
        // The tree may not exist yet when the constructor calls this, so focus is requested only
        // once it does.
        if (Browser.tree != null)
            Tree.requestTreeFocus();
    }

    /**
     * Null while the slideshow is stopped.
     */
    static Timer slideshowTimer = null;
    static class SlideshowAction implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // Pending preloads are cancelled on each tick before the browser advances to the next
            // item.
            TreeTraverse.cancelPreLoads();
            Browser.browserKeyListener.advance();
        }
    }
    /**
     * Synchronized because both the event thread and SlideshowTimeoutChanged call it. Stopping the
     * old timer first keeps only one timer firing. The delay is seconds times 1000, so 15 gives
     * 15000 ms. A Swing Timer repeats by default, so it keeps advancing until stopped.
     */
    public static synchronized void startSlideshow(){
        if (slideshowTimer != null)
            slideshowTimer.stop();
        slideshowTimer = new Timer(1000 * ((SpinnerNumberModel)slideshowTimeoutSpinner.getModel()).getNumber().intValue(), new SlideshowAction());
        slideshowTimer.start();
    }
    // true where an active Num Lock was switched off; false where it is off, or the toolkit cannot read or set it
    private static boolean numLockSwitchedOff(){
        try{
            if(!Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_NUM_LOCK))
                return false;
            Toolkit.getDefaultToolkit().setLockingKeyState(KeyEvent.VK_NUM_LOCK, false);
            return true;
        }catch(UnsupportedOperationException ex){
            return false;
        }
    }
    public static void toggleSlideshow(){
        // While running, an active Num Lock is switched off instead of stopping the slideshow
        if(slideshowRunning && numLockSwitchedOff())
            return;
        else{
            slideshowRunning = !slideshowRunning;
            if(slideshowRunning){
                Browser.viewport.showFeedback(new String[]{Lang.get("Slideshow started")}, 1000, startSlideshowCol);
                startSlideshow();
                // Advances at once so the first change doesn't wait a whole delay.
                Browser.browserKeyListener.advance();
            }else{
                if(slideshowTimer != null)
                    slideshowTimer.stop();
                // Cleared so that a later start builds a fresh timer and the null check in
                // startSlideshow stays meaningful.
                slideshowTimer = null;
                Browser.viewport.showFeedback(new String[]{Lang.get("Slideshow stopped")}, 1000, stopSlideshowCol);
            }
            updateSlideshowFeedback();
        }
    }

}
