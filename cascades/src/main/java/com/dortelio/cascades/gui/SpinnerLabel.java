/*
 * A label whose text colour is read again from the "Foreground color" option (yellow if unset) on
 * every paint, so a changed option shows on the next repaint.
 */
package com.dortelio.cascades.gui;

import com.dortelio.cascades.Opts;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JLabel;

public class SpinnerLabel extends JLabel{
    public SpinnerLabel(String text){
        super(text);
    }
    public void paintComponent(Graphics g){
        setForeground(Opts.getColorOption("Foreground color", Color.YELLOW));
        super.paintComponent(g);
    }
}
