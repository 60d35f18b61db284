/*
 * Swing slider look built on Metal. The thumb is drawn from pixel-built 11×15 (or 15×11) ARGB
 * images instead of being painted shape by shape. The track is a shadowed line with end ticks, and
 * tick labels are recoloured before each paint. Each constructor call rebuilds the four static
 * thumb images and the static iFont, so every slider shares the images made for the most recent
 * slider. installUI and paint then apply that font.
 */
package com.dortelio.plaf;

import com.dortelio.util.GraphicsOps;
import com.dortelio.util.Lang;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalSliderUI;

public class DortelioSliderUI extends MetalSliderUI
{
  
  /**
   * Static images shared by all slider UIs; each constructor call overwrites them, so they reflect
   * the colours current at the latest construction.
   */
  static Image thumb;
  static Image thumbVert;
  
  static Image thumbDisabled;
  static Image thumbVertDisabled;
  
  /**
   * Null until the first constructor call; installUI and paint both read it afterwards.
   */
  protected static Font iFont = null;
  
  public DortelioSliderUI(JSlider slider)
  {
    // Rebuilt on every construction so a changed look-and-feel colour reaches the thumbs of
    // sliders created after the change.
    thumb = getThumb(false, true);
    thumbVert = getThumb(true, true);
    thumbDisabled = getThumb(false, false);
    thumbVertDisabled = getThumb(true, false);
    
    slider.setBackground(UIManager.getColor("Slider.background"));
    // Foreground is forced to black unless translucent menus are enabled, in which case the
    // UIManager value is used.
    if (!DortelioLookAndFeel.translucentMenus)
      slider.setForeground(Color.BLACK);
    else
      slider.setForeground(UIManager.getColor("Slider.foreground"));
    
    iFont = Lang.getInternationalizedFont(DortelioLookAndFeel.labelFont);
    slider.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4)); 
  }
  /**
   * Swing calls this once per slider, so each JSlider gets its own UI instance but shares the
   * static images and font.
   */
  public static ComponentUI createUI(JComponent b)
  {
    return new DortelioSliderUI((JSlider) b);
  }
  public void installUI(JComponent c)
  {
    super.installUI(c);
    
    // Set after super.installUI so the internationalized font replaces the one installed from
    // defaults.
    c.setFont(iFont);
  }
  public void paintThumb(Graphics g)
  {
    // The thumb is nudged one pixel off the track's leading edge: down for horizontal sliders,
    // right for vertical ones.
    if (slider.getOrientation() == SwingConstants.HORIZONTAL)
    {
      if (slider.isEnabled())
        g.drawImage(thumb, thumbRect.x, thumbRect.y+1, slider);
      else
        g.drawImage(thumbDisabled, thumbRect.x, thumbRect.y+1, slider);
    }
    else
    {
      if (slider.isEnabled())
        g.drawImage(thumbVert, thumbRect.x+1, thumbRect.y, slider);
      else
        g.drawImage(thumbVertDisabled, thumbRect.x+1, thumbRect.y, slider);
    }
  }
  /**
   * Every shape is drawn in horizontal coordinates, 11 wide and 15 tall, and drawLine transposes
   * them when vert is set. The layers are an outline, an inner ring, a black ring, then a coloured
   * core with highlight and shadow pixels. Later layers overwrite earlier pixels, so the order
   * matters. The top rows 0–6 form a box, and rows 7–14 step inward two rows per column toward a
   * point.
   */
  public static Image getThumb(boolean vert, boolean enabled)
  {
    int w = 11;
    int h = 15;
    if (vert)
    {
      w = 15;
      h = 11;
    }
    BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    
    Graphics g = bi.createGraphics();
    
    if (enabled)
      g.setColor(DortelioLookAndFeel.foregroundCol);
    else
      g.setColor(DortelioLookAndFeel.buttonBorderDisabledCol);
    
    // The outer outline is a top edge on row 0 and sides down to row 6. The diagonal steps below
    // bring the sides in by one column every two rows, meeting near columns 4–6 at rows 13–14.
    drawLine(g,   0,  0,    10, 0, vert); 
    drawLine(g,   0,  1,    0,  6, vert);
    drawLine(g,   10, 1,    10, 6, vert);
    
    drawLine(g,   1,  7,    1,  8, vert);
    drawLine(g,   9,  7,    9,  8, vert);
    drawLine(g,   2,  9,    2,  10,vert);
    drawLine(g,   8,  9,    8,  10,vert);
    drawLine(g,   3,  11,   3,  12,vert);
    drawLine(g,   7,  11,   7,  12,vert);
    
    drawLine(g,   4, 13,    5, 14, vert);
    drawLine(g,   6, 13,    6, 13, vert);
    
    if (!enabled)
      g.setColor(DortelioLookAndFeel.textBackgroundCol);
    else
    {
      // The inner ring contrasts with the foreground: a dark foreground is scaled by ratio 1.5 and
      // a light one by 0.5.
      if (GraphicsOps.isDarkCol( DortelioLookAndFeel.foregroundCol ) )
        g.setColor( GraphicsOps.getRatioCol(DortelioLookAndFeel.foregroundCol, 1.5f, 1.0f) );
      else
        g.setColor( GraphicsOps.getRatioCol(DortelioLookAndFeel.foregroundCol, 0.5f, 1.0f) );
    }
    
    drawLine(g,   1,  1,    9, 1, vert); 
    drawLine(g,   1,  2,    1,  6, vert);
    drawLine(g,   9, 2,    9, 6, vert);
    
    drawLine(g,   2,  7,    2,  8, vert);
    drawLine(g,   8,  7,    8,  8, vert);
    drawLine(g,   3,  9,    3,  10,vert);
    drawLine(g,   7,  9,    7,  10,vert);
    drawLine(g,   4,  11,   4,  12,vert);
    drawLine(g,   6,  11,   6,  12,vert);
    drawLine(g,   5,  13,   5,  12,vert);
    
    
    // The black ring sits one pixel inside the previous ring, following the same stepped shape.
    g.setColor(Color.BLACK);
    
    drawLine(g,   2,  2,    8, 2, vert); 
    drawLine(g,   2,  2,    2, 6, vert);  
    drawLine(g,   8, 2,     8, 6, vert);
    
    drawLine(g,   3,  7,    3,  8, vert);
    drawLine(g,   7,  7,    7,  8, vert);
    drawLine(g,   4,  9,    4,  10,vert);
    drawLine(g,   6,  9,    6,  10,vert);
    drawLine(g,   5,  11,   5,  12,vert);
    
    
    // When disabled, every core layer below uses textBackgroundCol, so the disabled thumb has a
    // flat core with no highlight or shadow.
    if (!enabled)
      g.setColor(DortelioLookAndFeel.textBackgroundCol);
    else
      g.setColor(DortelioLookAndFeel.selectionBackgroundCol);
    
    // The core fills columns 4–6 from rows 4 to 6, and column 5 continues down to row 8 along the
    // point.
    drawLine(g,   4,  4,   4,  6, vert);
    
    drawLine(g,   5,  4,   5, 8, vert);
    
    drawLine(g,   6,  4,   6, 6, vert);
    
    // draw selectTopEdge
    if (!enabled)
      g.setColor(DortelioLookAndFeel.textBackgroundCol);
    else
      g.setColor(GraphicsOps.getRatioCol(DortelioLookAndFeel.selectionBackgroundCol, 1.25f, 1.0f));
    
    // The top and left edge of the core is brightened with ratio 1.25.
    drawLine(g,   3,  3,   6, 3, vert);
    drawLine(g,   3,  4,   3, 6, vert);
    drawLine(g,   4,  7,   4, 8, vert);
    
    if (!enabled)
      g.setColor(DortelioLookAndFeel.textBackgroundCol);
    else
      g.setColor(GraphicsOps.getRatioCol(DortelioLookAndFeel.selectionBackgroundCol, 1.1f, 1.0f));
    
    drawLine(g,   5,  9,   5,  9, vert);
    
    // draw selectBottomEdge
    if (!enabled)
      g.setColor(DortelioLookAndFeel.textBackgroundCol);
    else
      g.setColor(GraphicsOps.getRatioCol(DortelioLookAndFeel.selectionBackgroundCol, 0.9f, 1.0f));
    
    drawLine(g,   5,  10,  5,  10, vert);
    
    drawLine(g,   6,  7,   6,  8, vert);
    
    // draw selectRightEdge
    drawLine(g,   7,  3,   7,  3, vert);
    
    if (!enabled)
      g.setColor(DortelioLookAndFeel.textBackgroundCol);
    else
      g.setColor(GraphicsOps.getRatioCol(DortelioLookAndFeel.selectionBackgroundCol, 0.75f, 1.0f));
    
    // The right edge column 7 is darkened with ratio 0.75 to act as the shadow side.
    drawLine(g,   7,  4,   7, 6, vert);
    return bi;
  }
  /**
   * With vert set, x and y are swapped, mirroring the drawing across its diagonal. For example,
   * the horizontal tip at row 14 becomes column 14, so a vertical thumb points right in its 15×11
   * image.
   */
  private static void drawLine(Graphics g, int x, int y, int x2, int y2, boolean vert)
  {
    if (vert)
      g.drawLine(y, x, y2, x2);
    else
      g.drawLine(x, y, x2, y2);
  }
  /**
   * Labels turn black only when the slider sits directly in a popup menu with a light background;
   * otherwise they use the text field foreground. The colour is reapplied on every label paint.
   */
  protected void paintHorizontalLabel( Graphics g, int value, Component label )
  {
    if ( ( slider.getParent() instanceof JPopupMenu ) && GraphicsOps.isLightCol(DortelioLookAndFeel.popupMenuBackgroundCol) )
    {
      label.setForeground( Color.BLACK );
    } 
    else 
    {
      label.setForeground( UIManager.getColor( "TextField.foreground" ) );
    }
    super.paintHorizontalLabel( g, value, label );
  }

  protected void paintVerticalLabel( Graphics g, int value, Component label )
  {
    if ( ( slider.getParent() instanceof JPopupMenu ) && GraphicsOps.isLightCol(DortelioLookAndFeel.popupMenuBackgroundCol) )
    {
      label.setForeground( Color.BLACK );
    } 
    else 
    {
      label.setForeground( UIManager.getColor( "TextField.foreground" ) );
    }
    super.paintVerticalLabel( g, value, label );
  }
  /**
   * The font is set on both the Graphics and the component before Metal paints, so labels and any
   * font lookups during painting use iFont.
   */
  public void paint(Graphics g, JComponent c)
  {
    g.setFont(iFont);
    c.setFont(iFont);
    super.paint(g, c);
  }
  /**
   * The midline and two end ticks are drawn twice. The first pass is a 74%-opaque black shadow
   * shifted by (1,1), and the second is an opaque border-coloured pass at the real position.
   * Example: trackRect.height 14 gives off 3 and halfHeight 6, so the midline is at y+6 and the
   * ticks span y+3 to y+10.
   */
  public void paintTrack(Graphics g)
  {
    Graphics2D g2 = (Graphics2D) g;
    g2.translate(1, 1);
    g2.setColor(Color.BLACK);
    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.74f));
    int off = Math.round(trackRect.height/4);
    int halfHeight = Math.round(trackRect.height/2)-1;
    g2.drawLine(trackRect.x, trackRect.y+halfHeight, trackRect.x + (int) trackRect.getWidth()-1, trackRect.y+halfHeight);
    g2.drawLine(trackRect.x, trackRect.y+off, trackRect.x, trackRect.y + trackRect.height-off-1);
    g2.drawLine(trackRect.x+trackRect.width-1, trackRect.y+off, trackRect.x+trackRect.width-1, trackRect.y + trackRect.height-off-1);
    
    // The translation is undone before the second pass, and the composite is reset to opaque so
    // the visible lines are not blended.
    g2.translate(-1, -1);
    if (!slider.isEnabled())
      g2.setColor(DortelioLookAndFeel.buttonBorderDisabledCol);
    else
      g2.setColor(DortelioLookAndFeel.textBorderCol);
    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
    g2.drawLine(trackRect.x, trackRect.y+halfHeight, trackRect.x + (int) trackRect.getWidth()-1, trackRect.y+halfHeight);
    g2.drawLine(trackRect.x, trackRect.y+off, trackRect.x, trackRect.y + trackRect.height-off-1);
    g2.drawLine(trackRect.x+trackRect.width-1, trackRect.y+off, trackRect.x+trackRect.width-1, trackRect.y + trackRect.height-off-1);
  }
}
