/*
 * Paints standalone radio buttons. It lays out the icon and text inside the insets with
 * SwingUtilities.layoutCompoundLabel, fills the background if the button is opaque, and chooses an
 * icon from the button model's state. It then draws the text, or its HTML view, and the focus
 * indicator. A button with no icon of its own gets its indicator from four lazily built 16x16
 * images held in static fields and shared by all buttons. Otherwise the button's own state icons
 * are used, with fallbacks.
 */
package com.dortelio.plaf;

import com.dortelio.util.Lang;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalRadioButtonUI;
import javax.swing.text.View;

public class DortelioRadioButtonUI extends MetalRadioButtonUI {

  /**
   * Captured in the constructor from the label font. paint sets it on the Graphics, while the text
   * layout measures with the component's current font.
   */
  protected Font iFont;

  /**
   * Null until first requested. Each getter fills its field once and returns the cached icon
   * afterwards, so the icons keep the colours in effect at first use.
   */
  static Icon 
    selectedIcon,
    unselectedIcon,
    disabledIcon,
    disabledSelectedIcon;

  /**
   * Styles the component directly, making it non-opaque and giving it the internationalized label
   * font. createUI makes a new instance for each component.
   */
  public DortelioRadioButtonUI(JComponent b){
    b.setOpaque(false);
    b.setFont(Lang.getInternationalizedFont(DortelioLookAndFeel.labelFont));
    iFont = Lang.getInternationalizedFont(b.getFont());
  }

  public static ComponentUI createUI( JComponent b )  {
    return new DortelioRadioButtonUI(b);
  }

  public synchronized void paint(Graphics g, JComponent c) {
    AbstractButton b = (AbstractButton) c;
    Icon bIcon = b.getIcon();
    ButtonModel model = b.getModel();
    Dimension size = c.getSize();
    FontMetrics fm = c.getFontMetrics( c.getFont() );
    Rectangle viewRect = new Rectangle( size );
    Rectangle iconRect = new Rectangle();
    Rectangle textRect = new Rectangle();
    Insets insets = c.getInsets();
    g.setFont(iFont);
    viewRect.x += insets.left;
    viewRect.y += insets.top;
    // viewRect.x already holds insets.left here, so this subtracts both the left and right insets.
    // For example, width 100 with insets 2 and 3 gives 95. Height works the same way with the top
    // and bottom insets.
    viewRect.width -= ( insets.right + viewRect.x );
    viewRect.height -= ( insets.bottom + viewRect.y );
    // Lays out against the button's icon, or the default icon when none is set, filling iconRect
    // and textRect. It returns the text, which may be clipped to fit.
    String text = SwingUtilities.layoutCompoundLabel(c, 
                                  fm, b.getText(), bIcon != null ? bIcon : getDefaultIcon(), 
                                  b.getVerticalAlignment(), b.getHorizontalAlignment(), 
                                  b.getVerticalTextPosition(), b.getHorizontalTextPosition(), 
                                  viewRect, iconRect, textRect, b.getIconTextGap());
    if ( c.isOpaque() ) {
      g.setColor(b.getBackground());
      g.fillRect(0, 0, size.width, size.height);
    }
    // Paint the Icon
    if(bIcon == null) { //use UI to get default icon
      // The order of checks sets the priority: disabled beats pressed, pressed-and-armed beats
      // selected, and rollover only matters for a selected button. A pressed button uses its
      // pressed icon if one is set, and the selected image otherwise.
      if (!model.isEnabled()) {
        if (model.isSelected()) bIcon = getDisabledSelectedIcon();
        else bIcon = getDisabledIcon();
      } else if (model.isPressed() && model.isArmed()) {
        bIcon = b.getPressedIcon();
        if(bIcon == null) bIcon = getSelectedIcon();
      } else if(model.isSelected()) {
        if(b.isRolloverEnabled() && model.isRollover()) {
          bIcon = b.getRolloverSelectedIcon();
          if(bIcon == null) bIcon = getSelectedIcon();
        } else bIcon = getSelectedIcon();
      } else bIcon = getUnselectedIcon();
      // Painted at the iconRect origin computed by the layout above.
      bIcon.paintIcon(c, g, iconRect.x, iconRect.y);
    } else { //Use icon assigned to button      
      if (!model.isEnabled()) {
        if (model.isSelected()) bIcon = b.getDisabledSelectedIcon();
        else bIcon = b.getDisabledIcon();
      } else if (model.isPressed() && model.isArmed()) {
        bIcon = b.getPressedIcon();
        if(bIcon == null) bIcon = b.getSelectedIcon();
      } else if (model.isSelected()) {
        if(b.isRolloverEnabled() && model.isRollover()) {
          bIcon = b.getRolloverSelectedIcon();
          if(bIcon == null) { bIcon = b.getSelectedIcon(); }
        } else bIcon = b.getSelectedIcon();
      } else if(b.isRolloverEnabled() && model.isRollover()) bIcon = b.getRolloverIcon();
      if(bIcon == null) bIcon = b.getIcon();
      bIcon.paintIcon(c, g, iconRect.x, iconRect.y);
    }
    // Draw the Text
    if(text != null) {
      // Swing keeps a rendered HTML view under the "html" client property when the text is HTML.
      // If that view is present, it paints into textRect instead of drawString.
      View v = (View) c.getClientProperty( "html" );
      if ( v != null ) {
        v.paint(g, textRect);
      } else {
        if (model.isEnabled()) g.setColor(b.getForeground());
        else g.setColor(getDisabledTextColor());
        // drawString takes a baseline, so the ascent is added to the top of textRect.
        g.drawString(text, textRect.x, textRect.y + fm.getAscent());
      }
      // Focus is drawn only around a non-empty text rectangle, so a button without text shows no
      // focus indicator here.
      if (b.hasFocus() && b.isFocusPainted() &&
          textRect.width > 0 && textRect.height > 0) {
        paintFocus(g, textRect, size);
      }
    }
  }

  public static Icon getSelectedIcon() {
    if (selectedIcon != null) return selectedIcon;
    selectedIcon = new ImageIcon(getRadioIcon(true, false));
    return selectedIcon;
  }
  
  public static Icon getUnselectedIcon() {
    if (unselectedIcon != null) return unselectedIcon;
    unselectedIcon = new ImageIcon(getRadioIcon(false, false));
    return unselectedIcon;
  }
  
  public static Icon getDisabledIcon() {
    if (disabledIcon != null) return disabledIcon;
    disabledIcon = new ImageIcon(getRadioIcon(false, true));
    return disabledIcon;
  }
  
  public static Icon getDisabledSelectedIcon() {
    if (disabledSelectedIcon != null) return disabledSelectedIcon;
    disabledSelectedIcon = new ImageIcon(getRadioIcon(true, true));
    return disabledSelectedIcon;
  }  

  /**
   * Draws a ring 12 pixels across (drawOval with 11 spans 12 pixels) at the top-left of a
   * transparent 16x16 image. Selected states add a filled 7x7 dot inset by 2. A disabled selected
   * icon keeps the disabled border colour for the dot, while an enabled one uses the text
   * foreground colour.
   */
  private static Image getRadioIcon(boolean selected, boolean disabled) {
    BufferedImage bi = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
    Graphics g = bi.createGraphics();
    if (disabled) g.setColor(DortelioLookAndFeel.buttonBorderDisabledCol);
    else g.setColor(DortelioLookAndFeel.foregroundCol);
    g.drawOval(0, 0, 11, 11);
    if (selected) {
      if (!disabled) g.setColor(DortelioLookAndFeel.textForegroundCol);
      g.fillOval(2, 2, 7, 7);
    }
    g.dispose();
    return bi;
  }

}
