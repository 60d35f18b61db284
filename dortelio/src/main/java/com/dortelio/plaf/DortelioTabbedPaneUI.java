/*
 * Metal tabbed pane look that fully repaints the tabs and content border only when tabs are placed
 * on top; every other placement goes to Metal. For top placement, paintTabArea paints the selected
 * tab filled first, then the other tabs, then the selected tab again unfilled so its outline lies
 * over its neighbours. paintTab draws the outline, highlights, gradient and a centred title. It
 * then places the icon left of the title, using the x that paintTextCenteredInRect stores in
 * textX. The font and font metrics are static and shared by all instances.
 */
package com.dortelio.plaf;

import com.dortelio.util.GraphicsOps;
import com.dortelio.util.Lang;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.metal.MetalTabbedPaneUI;

public class DortelioTabbedPaneUI extends MetalTabbedPaneUI
{
  /**
   * Scratch rectangles handed to paintTab; the top-placement path replaces iconRect with a fresh
   * rectangle instead of filling it.
   */
  private Rectangle tempTextRect = new Rectangle();
  private Rectangle tempIconRect = new Rectangle();
  
  /**
   * Shared across all tab panes and recomputed whenever the current pane's font differs from the
   * cached one.
   */
  private static FontMetrics fm;
  /**
   * Maps a tab index to the x where its title was last drawn. paintTab reads it right after
   * paintTextCenteredInRect writes it, so the entry it reads is always the current one.
   */
  HashMap<Integer, Integer> textX = new HashMap<Integer, Integer>();

  protected static Font iFont = null;
  
  /**
   * The font is reloaded on every createUI, so all existing instances switch to the latest value.
   */
  public static ComponentUI createUI(JComponent c)
  {
    iFont = Lang.getInternationalizedFont(DortelioLookAndFeel.tabbedPaneFont);
    return new DortelioTabbedPaneUI();
  }
  private void paintTextCenteredInRect(Graphics g, int tabIndex, String text, Rectangle rect, boolean dropShadow, Icon icon)
  {
    if (fm == null || !fm.getFont().equals(tabPane.getFont()))
    {
      fm = tabPane.getFontMetrics(tabPane.getFont());
    }
    // Centres the title horizontally. Example: rect.x 10, width 80 and a 40-pixel title give x 30;
    // a 16-pixel icon then shifts it by 8+2 to 40.
    int x = rect.x + (int) ((rect.width - fm.getStringBounds(text, g).getWidth()) / 2.0);

    int off = 2;
    // Baseline example: rect.y 0, height 20 and max ascent 14 give 0+20-3-2 = 15.
    int y = rect.y + rect.height - (rect.height - fm.getMaxAscent()) / 2 - off;
    
    if (icon != null)
    {
      x += icon.getIconWidth()/2 + 2;
    }

    // The shadow is drawn one pixel down and right, light grey under dark text and black under
    // light text, and the caller's colour is restored before the real text is drawn.
    if (dropShadow)
    {
      Color fc = g.getColor();
      
      if (GraphicsOps.isDarkCol(fc))
        g.setColor(Color.LIGHT_GRAY);
      else
        g.setColor(Color.BLACK);
      
      g.drawString(text, x+1, y+1);
      
      g.setColor(fc);
    }

    g.drawString(text, x, y);
    // remember the text X for this tab for icon placement
    textX.put(tabIndex, x);
    
  }
  private static void drawDot(Graphics g, int x, int y)
  {
    g.drawLine(x,y,x,y);
  }
  private static Color getRatioCol(Color c, float r)
  {
    return GraphicsOps.getRatioCol(c, r, 1.0f);
  }
  
  /**
   * Only top placement is custom. Runs are painted from last to first, and each run ends just
   * before the next run's start. A next start of 0 means the run reaches the last tab. Example:
   * tabRuns {0,3}, runCount 2 and 5 tabs give run 1 as tabs 3–4 and run 0 as tabs 0–2.
   */
  protected void paintTabArea(Graphics g, int tabPlacement, int selectedIndex)
  {
    if (tabPlacement == JTabbedPane.TOP) 
    {
    int tabCount = tabPane.getTabCount();
    
    if (selectedIndex >= 0) 
    {
      // The selected tab is filled before the others so its background lies beneath them.
      paintTab(g, tabPlacement, rects, selectedIndex, tempIconRect, tempTextRect, true);
    }

    for (int i = runCount - 1; i >= 0; i--) 
    {
      int start = tabRuns[i];
      int next ;
      
      if (i == runCount - 1)
        next = tabRuns[0];
      else
        next = tabRuns[i + 1];
      int end = (next != 0 ? next - 1 : tabCount - 1);

      for (int j = start; j <= end; j++) 
      {
        if (j != selectedIndex) 
        {
          paintTab(g, tabPlacement, rects, j, tempIconRect, tempTextRect, true);
        }
      }
    }
    // The selected tab is painted again without fill, so its outline, highlights, title and icon
    // end up on top of neighbouring tabs.
    if (selectedIndex >= 0) 
    {
      this.paintTab(g, tabPlacement, rects, selectedIndex, tempIconRect, tempTextRect, false );
    }
    }
    else
    {
      super.paintTabArea(g, tabPlacement, selectedIndex);
    }
  }
  protected void paintTab(Graphics g, int tabPlacement, Rectangle[] rects, int tabIndex, Rectangle iconRect, Rectangle textRect, boolean fill)
  {
    if (tabPlacement == JTabbedPane.TOP)
    {
      boolean isSel = (tabIndex == tabPane.getSelectedIndex());
      
      Graphics2D g2 = (Graphics2D) g;
      
      if (tabIndex == tabPane.getSelectedIndex())
      {
        g2.setColor(DortelioLookAndFeel.selectionBackgroundCol);
      }
      else
      {
        g2.setColor(DortelioLookAndFeel.backgroundCol);
      }
      
      // The fill runs from one pixel inside the tab's top to one pixel below its bottom.
      if ( fill ) g2.fillRect(rects[tabIndex].x+1, rects[tabIndex].y+1, rects[tabIndex].width-2, rects[tabIndex].height+1);
      
      g2.setFont(iFont);
    
      if (isSel)
        g2.setColor(DortelioLookAndFeel.tabbedPaneContentBorderGrey);
      else
        g2.setColor(GraphicsOps.getRatioCol(DortelioLookAndFeel.selectionBackgroundCol, 1.14f, 1.0f));
    
      int offy = 0;
      // The left edge reaches one pixel further down except in the selected tab's unfilled second
      // pass.
      if ( (!isSel) || ( fill ) )
        offy = 1;
      g2.drawLine(rects[tabIndex].x, rects[tabIndex].y+2, rects[tabIndex].x, rects[tabIndex].y + rects[tabIndex].height + offy );
      drawDot(g2, rects[tabIndex].x+1, rects[tabIndex].y+1);
      
      // Unselected tabs switch to the selection background for their top edge; the selected tab
      // keeps the content border grey.
      if (tabIndex != tabPane.getSelectedIndex())
      {
        g2.setColor( getRatioCol(DortelioLookAndFeel.selectionBackgroundCol, 1) );
      }
      g2.drawLine(rects[tabIndex].x + 2, rects[tabIndex].y, rects[tabIndex].x+rects[tabIndex].width-3, rects[tabIndex].y);
      drawDot(g2, rects[tabIndex].x+rects[tabIndex].width-2, rects[tabIndex].y+1);

      // The right edge of unselected tabs is darkened to 0.74 of the current colour.
      if ( !isSel )
        g2.setColor(getRatioCol(g2.getColor(),0.74f));

      // The right edge ends one pixel above the tab bottom in the unfilled pass and one pixel
      // below it in the filled pass.
      int rightOffY = -1; 
      if ( fill )
        rightOffY = 1;
      
      g2.drawLine(rects[tabIndex].x+rects[tabIndex].width-1, rects[tabIndex].y+2, rects[tabIndex].x+rects[tabIndex].width-1, rects[tabIndex].y + rects[tabIndex].height + rightOffY );
      
      g2.setColor( Color.WHITE );
      
      // The white highlights are dimmed to 0.66 on unselected tabs.
      if ( !isSel )
        g2.setColor(getRatioCol(g2.getColor(),0.66f));
    
      // draw left highlight
      g2.drawLine( rects[tabIndex].x+1, rects[tabIndex].y+2, rects[tabIndex].x+1, rects[tabIndex].y + rects[tabIndex].height );
      // draw right highlight
      g2.drawLine( rects[tabIndex].x+rects[tabIndex].width-2, rects[tabIndex].y+2, rects[tabIndex].x+rects[tabIndex].width-2, rects[tabIndex].y + rects[tabIndex].height + rightOffY);

      g2.drawLine(rects[tabIndex].x+2, rects[tabIndex].y+1, rects[tabIndex].x+rects[tabIndex].width-3, rects[tabIndex].y+1);
    
      Color grad = Color.WHITE;
      if ( !isSel )
        grad = GraphicsOps.getRatioCol( Color.WHITE, 0.54f, 1.0f);
      // The gradient is painted only in the filled pass. Its last argument shrinks as the tab
      // grows taller: 0.042 for a 28-pixel tab and 0.084 for a 14-pixel one.
      if ( fill )
        GraphicsOps.paintVerticalGradient( g, grad, rects[tabIndex].x+1, rects[tabIndex].y+2, rects[tabIndex].width-2, rects[tabIndex].height-1, 0.66f, 1.0f, 42/1000f * (28f/rects[tabIndex].height), false);

      if (tabIndex == tabPane.getSelectedIndex())
      {
        g2.setColor( DortelioLookAndFeel.selectionForegroundCol );
      }
      else 
      {
        g2.setColor( DortelioLookAndFeel.foregroundCol );
      }
      
      Icon icon = getIconForTab(tabIndex);
      // Only unselected titles get a drop shadow.
      paintTextCenteredInRect(g, tabIndex, tabPane.getTitleAt(tabIndex), rects[tabIndex], !isSel, icon);
      
      if (icon != null)
      {
        // The icon sits 5 pixels left of the title's x and is vertically centred in the tab, plus
        // one pixel.
        iconRect = new Rectangle(textX.get(tabIndex)-icon.getIconWidth()-5, rects[tabIndex].y + rects[tabIndex].height/2 - icon.getIconHeight()/2+1, icon.getIconWidth(), icon.getIconHeight());
        paintIcon(g, tabPlacement, tabIndex, icon, iconRect, isSel);
      }
    }
    else
    {
      // For other placements Metal paints the tab, and the fill flag has no effect.
      super.paintTab(g, tabPlacement, rects, tabIndex, iconRect, textRect);
    }
  }
  /**
   * For top placement the edge is left open under the selected tab so the tab joins the content
   * area. If no tab is selected or the selected tab lies outside the edge, a full grey line and a
   * white line below it are drawn instead.
   */
  protected void paintContentBorderTopEdge(Graphics g, int tabPlacement, int selectedIndex, int x, int y, int w, int h) 
  {
    if (tabPane.getTabPlacement() == JTabbedPane.TOP)
    {
      boolean leftToRight = tabPane.getComponentOrientation().isLeftToRight();
      int right = x + w - 1;

      // Draws the default top edge when the selected tab is not visible
      Rectangle selRect = selectedIndex < 0 ? null : getTabBounds(selectedIndex, calcRect);

      g.setColor(DortelioLookAndFeel.tabbedPaneContentBorderGrey);
      if (tabPlacement != JTabbedPane.TOP // if not visible
          || selectedIndex < 0 || (selRect.y + selRect.height + 1 < y) || (selRect.x < x || selRect.x > x + w))
      {
          g.drawLine(x, y, x + w - 2, y);

          if (tabPlacement == JTabbedPane.TOP) 
          {
            g.setColor(MetalLookAndFeel.getWhite());
            g.drawLine(x, y + 1, x + w - 2, y + 1);
          }
      } 
      else 
      {
          boolean lastInRun = isLastInRun(selectedIndex);
        
          // The left segment stops at selRect.x+1 when the layout is left-to-right or the tab ends
          // its run, and at selRect.x otherwise.
          if ( (leftToRight || lastInRun) )
            g.drawLine(x, y, selRect.x+1, y);
          else
          {
            g.drawLine(x, y, selRect.x, y);
          }
          
          // If the selected tab reaches the right end, only a shadow pixel is drawn at x+w-2
          // instead of a right segment.
          if (selRect.x + selRect.width < right - 1) 
          {
            g.drawLine(selRect.x + selRect.width - 2, y, right - 1, y);
          } 
          else 
          {
            g.setColor(shadow);
            g.drawLine(x+w-2, y, x+w-2, y);
          }
          
          g.setColor(MetalLookAndFeel.getWhite());

          // The white inner line repeats the same open shape one row lower, with dots closing the
          // corners of the gap.
          g.drawLine(x, y+1, selRect.x+1, y+1);
          
          drawDot(g, selRect.x + 1, y);
          
          if (selRect.x + selRect.width < right - 1) 
          {
            g.drawLine(selRect.x + selRect.width - 2, y+1, right - 1, y+1);
            drawDot(g, selRect.x + selRect.width - 2, y);
          }
          else 
          {
            g.setColor(shadow);
            g.drawLine(x+w-2, y+1, x+w-2, y+1);
          }
      }
    }
    else
    {
      super.paintContentBorderTopEdge(g, tabPlacement, selectedIndex, x, y, w, h);
    }
  }

  /**
   * For top placement this edge draws the left, right and bottom lines, which is why the left and
   * right edge methods below draw nothing for top placement.
   */
  protected void paintContentBorderBottomEdge(Graphics g, int tabPlacement, int selectedIndex, int x, int y, int w, int h) 
  {
    if (tabPane.getTabPlacement() == JTabbedPane.TOP)
    {
      g.setColor(DortelioLookAndFeel.tabbedPaneContentBorderGrey);
      g.drawLine(x, y, x, y+h-1);
      g.drawLine(x+w-1, y, x+w-1, y+h-1);
      g.drawLine(x, y+h-1, x+w-1, y+h-1);
    }
    else
    {
      super.paintContentBorderBottomEdge(g, tabPlacement, selectedIndex, x, y, w, h);
    }
  }
  protected void paintContentBorderLeftEdge(Graphics g, int tabPlacement, int selectedIndex, int x, int y, int w, int h) 
  {
    if (tabPane.getTabPlacement() != JTabbedPane.TOP)
    {
      super.paintContentBorderLeftEdge(g, tabPlacement, selectedIndex, x, y, w, h);
    }
  }
  protected void paintContentBorderRightEdge(Graphics g, int tabPlacement, int selectedIndex, int x, int y, int w, int h) 
  {
    if (tabPane.getTabPlacement() != JTabbedPane.TOP)
    {
      super.paintContentBorderRightEdge(g, tabPlacement, selectedIndex, x, y, w, h);
    }
  }
  /**
   * Uses Basic's run lookup to tell whether the tab is the last one in its run.
   */
  private boolean isLastInRun(int tabIndex) 
  {
    int run = getRunForTab(tabPane.getTabCount(), tabIndex);
    int lastIndex = lastTabInRun(tabPane.getTabCount(), run);
    return tabIndex == lastIndex;
  }
}
