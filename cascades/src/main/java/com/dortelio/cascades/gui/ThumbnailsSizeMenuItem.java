/*
 * A horizontal slider from 25 to 100 percent that sits inside a menu and sets the thumbnail size
 * ratio. While it is dragged, it only sets feedback values for the viewport and stops any running
 * slideshow. On release, a FinishStateChange thread saves the ratio and, on the event thread,
 * resizes the tree rows and reinitialises the browser. When the file menu is still open,
 * WaitToRefresh delays this until it closes. The MenuElement methods pass menu-routed mouse and
 * key events to the slider's own handling.
 */
package com.dortelio.cascades.gui;

import com.dortelio.cascades.Browser;
import com.dortelio.cascades.Graphic;
import com.dortelio.cascades.Opts;
import com.dortelio.cascades.Tree;
import com.dortelio.cascades.Viewport;
import com.dortelio.plaf.DortelioLookAndFeel;
import com.dortelio.util.Lang;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ThumbnailsSizeMenuItem extends JSlider implements MenuElement, ChangeListener{
    public ThumbnailsSizeMenuItem(Browser browser){
        // Orientation 0 is horizontal; the value is the saved ratio, 100 if unset.
        super(0, 25, 100, Opts.getIntegerOption("Thumbnail ratio", Integer.valueOf(100)));
        this.browser = browser;

        setMajorTickSpacing(16);
        setMinorTickSpacing(8);
        setPaintTicks(false);
        setPaintLabels(true);

        // Labels appear only at 25, 50, 75 and 100, because the label table replaces the ones the
        // tick spacing would produce.
        Hashtable labelTable = new Hashtable();
        labelTable.put( new Integer( 25 ), new JLabel(Lang.get("25%")) );
        labelTable.put( new Integer( 50 ), new JLabel(Lang.get("50%")) );
        labelTable.put( new Integer( 75 ), new JLabel(Lang.get("75%")) );
        labelTable.put( new Integer( 100 ), new JLabel(Lang.get("100%")) );
        setLabelTable( labelTable );
        setOpaque(false);
        if(!DortelioLookAndFeel.translucentMenus)
            setForeground(Color.BLACK);
        setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
    }

    Browser browser;
    public void stateChanged(ChangeEvent e) {
        JSlider slider = (JSlider) e.getSource();
        // While dragging, only the preview value and flag are set; nothing is saved or rebuilt
        // until release.
        if(slider.getValueIsAdjusting()) {
            Graphic.thumbSizeFeedbackValue = slider.getValue();
            Viewport.showThumbSizeFeedback = true;
            Browser.doDateDiff();
            // A running slideshow is stopped while the size is being changed.
            if(SlideshowPanel.slideshowRunning)
                SlideshowPanel.toggleSlideshow();
        }else {
            if(Browser.fileMenu.getPopupMenu().isVisible())
                new WaitToRefresh(slider.getValue()).start();
            else
                new FinishStateChange(slider.getValue()).start();
        }
        Browser.viewport.repaint();
    }
    /** Waits until the file menu is closed before applying the new size. */
    class WaitToRefresh extends Thread{
        int val;
        public WaitToRefresh(int val){
            this.val = val;
        }
        public void run(){
            // Checks every 50 ms until the file menu's popup is hidden.
            while(Browser.fileMenu.getPopupMenu().isVisible())
                pause();
            new FinishStateChange(val).start();
        }
        private void pause(){
            try{
                sleep(50);
            }catch(Exception ex){
                ex.printStackTrace(System.err);
            }
        }
    }
    class FinishStateChange extends Thread{
        int newVal;
        public FinishStateChange(int newVal){
            this.newVal = newVal;
        }
        public void run(){
            Viewport.showThumbSizeFeedback = false;
            // Saved with a floor of 10.
            Opts.opts.integers.put("Thumbnail ratio", Math.max(newVal, 10));
            Opts.saveOptions();
            SwingUtilities.invokeLater(new Runnable(){
                public void run(){
                    try{
                        // Waits 50 ms on the event thread before the tree and browser are rebuilt
                        // with the new size.
                        Thread.sleep(50);
                    }catch(Exception e){
                        e.printStackTrace(System.err);
                    }
                    Tree.updateTreeRowHeight();
                    browser.reinitSoft(true);
                    if(Tree.treeContextPopup != null) Tree.treeContextPopup.setVisible(false);
                }
            });
        }
    }

    public void processMouseEvent(MouseEvent e, MenuElement[] path, MenuSelectionManager manager){
        // Motion events go through too, so the slider's knob can be dragged while the menu routes
        // events to it.
        super.processMouseMotionEvent(e);
        super.processMouseEvent(e);
    }
    public void processKeyEvent(KeyEvent e, MenuElement[] path, MenuSelectionManager manager){
        super.processKeyEvent(e);
    }
    public void menuSelectionChanged(boolean isIncluded){}
    public MenuElement[] getSubElements(){ return new MenuElement[]{}; }
    public Component getComponent(){ return this; }
}
