/*
 * Transparent BorderLayout panel that paints a faint black rounded fill (alpha 0.09) with a
 * stronger outline (alpha 0.33). Outside full screen, and with minimalist window borders on, it
 * also draws the same light and dark bottom border lines as the menu bar.
 */
package com.dortelio.cascades.gui;

import com.dortelio.cascades.Borders;
import com.dortelio.cascades.Opts;
import com.dortelio.cascades.Window;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class NavPanel extends JPanel {
   public NavPanel() {
      // Non-opaque, so only the rounded shape is painted over what lies behind the panel.
      setOpaque(false);
      setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
      setLayout(new BorderLayout());
   }

   @Override
   public void paintComponent(Graphics g) {
      Graphics2D g2 = (Graphics2D)g;
      g2.setColor(Color.BLACK);
      g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .09f));
      //draw filled rounded rectangle
      g2.fillRoundRect(1, 0, getWidth()-3, getHeight()-3, 42, 38);
      //draw outline
      g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .33f));
      g2.drawRoundRect(1, 0, getWidth()-3, getHeight()-3, 42, 38);

      g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
      // The option defaults to true when unset, so the lines are drawn unless it is turned off.
      if(!Window.fullScreen && Opts.getBooleanOption("Minimalist window borders", true)) {
         g2.setColor(Borders.borderColors.get(Borders.currentBorder));
         g2.drawLine(0, getHeight()-1, getWidth(), getHeight()-1);
         g2.setColor(Borders.borderColorsDark.get(Borders.currentBorder));
         g2.drawLine(0, getHeight()-2, getWidth(), getHeight()-2);
      }
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
   }
}
