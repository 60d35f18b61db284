/*
 * A number spinner with its own look: it paints a translucent background taken from the browser's
 * background colour and the window-transparency option, and draws a thin gray outline with
 * single-pixel corner dots. As a mouse listener it enables itself on hover and disables itself on
 * exit unless a slideshow is running. Its text colour comes from the browser's foreground colour
 * through OurTextColors.
 */
package com.dortelio.cascades.gui;

import com.dortelio.cascades.Browser;
import com.dortelio.cascades.Opts;
import com.dortelio.cascades.Viewport;
import com.dortelio.plaf.DortelioSpinnerUI;
import com.dortelio.util.GraphicsOps;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class Spinner extends JSpinner implements MouseListener{
    Browser browser;
    static final Color grayBorder = new Color(142,142,142,174);
    public Spinner(SpinnerNumberModel model, Browser browser){
        super(model);
        this.browser = browser;
        setUI(new DortelioSpinnerUI(this, ScrollBarUI.arrowButtonColors, new OurTextColors()));
        setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    }
    public void mouseEntered(MouseEvent e){
        setEnabled(true);
    }
    public void mouseExited(MouseEvent e){
        // Stays enabled while a slideshow runs, to match the enabled state set by
        // SlideshowPanel.updateSlideshowFeedback.
        if(!SlideshowPanel.slideshowRunning)
            setEnabled(false);
    }
    public void mousePressed(MouseEvent e){}
    public void mouseReleased(MouseEvent e){}
    public void mouseClicked(MouseEvent e){}
    public void paintComponent(Graphics g){
        // Opacity is the inverse of the transparency option; the default 74 gives alpha 0.26.
        float alpha = 1 - Opts.getIntegerOption("Window transparency", 74).intValue()/100f;
        if (isEnabled())
            g.setColor(GraphicsOps.getRatioCol(Viewport.browser.getBackgroundColor(), 1, alpha));
        else {
            Color bgCol = Viewport.browser.getBackgroundColor();
            // When disabled, a dark background is scaled by 1.42 and a light one by 0.66.
            if (GraphicsOps.isDarkCol(bgCol)){
                // Near-black backgrounds (every channel below 20) are first replaced by (24,24,24)
                // before the 1.42 ratio is applied.
                if (bgCol.getRed() < 20 && bgCol.getGreen() < 20 && bgCol.getBlue() < 20)
                    bgCol = new Color(24, 24, 24);
                g.setColor(GraphicsOps.getRatioCol(bgCol, 1.42f, alpha));
            }else
                g.setColor(GraphicsOps.getRatioCol(bgCol, 0.66f, alpha));
        }
        // The fill leaves a one-pixel margin for the outline: a 45x23 spinner is filled over x
        // 1..43 and y 1..21.
        g.fillRect(1, 1, getWidth()-2, getHeight()-2);
        g.setColor(grayBorder);
        // Each edge line stops two pixels short of the corners, and the dots drawn below sit
        // diagonally inside them, which gives bevelled corners.
        g.drawLine(0, 2, 0, getHeight()-3);
        g.drawLine(getWidth()-1, 2, getWidth()-1, getHeight()-3);
        g.drawLine(2, 0, getWidth()-3, 0);
        g.drawLine(2, getHeight()-1, getWidth()-3, getHeight()-1);
        drawDot(g, 1, 1);
        drawDot(g, getWidth()-2, 1);
        drawDot(g, 1, getHeight()-2);
        drawDot(g, getWidth()-2, getHeight()-2);
    }
    static private void drawDot(Graphics g, int x, int y){
        g.drawLine(x, y, x, y);
    }
    public static class OurTextColors extends DortelioSpinnerUI.EditorTextColors{
        public Color getEnabledTextCol(){
            return Viewport.browser.getForegroundColor();
        }
    }
}
