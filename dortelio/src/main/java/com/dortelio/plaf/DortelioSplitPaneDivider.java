/*
 * Split pane divider that replaces the Basic look with a staggered dotted grip over its whole
 * area. It takes the split pane from DortelioSplitPaneUI and makes it non-opaque.
 */
package com.dortelio.plaf;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicSplitPaneDivider;

public class DortelioSplitPaneDivider extends BasicSplitPaneDivider
{
  JComponent comp;
  public DortelioSplitPaneDivider(DortelioSplitPaneUI ui)
  {
    super(ui);
    comp = ui.comp;
    comp.setOpaque(false);
  }
  // Paints the divider
  public void paint(Graphics g)
  {
    Dimension s = getSize();
    for (int x=0; x < s.width; x++)
    {
      for (int y=0; y < s.height; y++)
      {
        // Dots fall on even x and every third y, keeping 3 pixels clear at the top and bottom.
        // Columns that are multiples of 4 move up a pixel, and each dot is a light pixel with a
        // dark pixel below and to its right.
        if ( ( (x%2==0) && (y%3==0) ) && ( (y > 3) && (y < s.height-3) ) )
        {
          int yy = y;
          if ( (x%4==0) )
          {
            yy = y-1;
          }
          
          g.setColor(DortelioLookAndFeel.splitPaneGripLightCol);
          g.drawLine(x, yy-1, x, yy-1);
          g.setColor(DortelioLookAndFeel.splitPaneGripDarkCol);
          g.drawLine(x+1, yy, x+1, yy);
        }
      }
    }
  }
}
