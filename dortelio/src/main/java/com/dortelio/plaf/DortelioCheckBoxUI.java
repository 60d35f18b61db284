/*
 * Paints check boxes directly. It picks one of five icons from the button model, centers it
 * vertically at the left, and draws the text after it with a focus rectangle around the text. One
 * delegate serves every check box, and each installUI reloads its icon, color and gap fields, so
 * all boxes share the values read last. The static factory methods draw 16x16 icon images from the
 * look-and-feel's colors.
 */
package com.dortelio.plaf;

import com.dortelio.util.Lang;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicCheckBoxUI;

/** User interface delegate for JCheckBox. */
public class DortelioCheckBoxUI extends BasicCheckBoxUI {

    /** Main DortelioCheckBoxUI */
    private static final DortelioCheckBoxUI checkboxUI = new DortelioCheckBoxUI();

    private static final String propertyPrefix = "CheckBox.";

    /* Unchecked icon */
    protected Icon uncheckedIcon;

    /* Checked icon */
    protected Icon checkedIcon;

    /* Pressed icon */
    protected Icon pressedIcon;

    /* Pressed checked icon */
    protected Icon pressedCheckedIcon;

    /* Disabled icon */
    protected Icon disabledIcon;

    /* Focus color*/
    protected Color focus;

    /* Focus highlight color*/
    protected Color focusHighlight;

    /* Disabled color*/
    protected Color disabledTextColor;

    /* Icon-Text Gap*/
    protected int iconTextGap = 2;

    /* Initialize the font*/
    protected Font iFont = null;

    /* Returns the shared UI delegate */
    public static ComponentUI createUI(JComponent b) {
        // Every check box receives this same instance, so installUI runs on it once per box.
        b.setOpaque(false);
        return checkboxUI;
    }

    /* Installs the UI and reads the defaults. */
    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        c.setOpaque(false);
        // Swaps in the internationalized form of the component's current font. iFont keeps only
        // the font from the latest install.
        iFont = Lang.getInternationalizedFont(c.getFont());
        c.setFont(iFont);
        // Obtains instances of defaults from the defaults table
        uncheckedIcon = UIManager.getIcon("CheckBox.icon");
        checkedIcon = UIManager.getIcon("CheckBox.iconChecked");
        pressedIcon = UIManager.getIcon("CheckBox.iconPressed");
        pressedCheckedIcon = UIManager.getIcon("CheckBox.iconPressedChecked");
        disabledIcon = UIManager.getIcon("CheckBox.iconDisabled");
        focus = UIManager.getColor("CheckBox.focus");
        focusHighlight = UIManager.getColor("CheckBox.focusHighlight");
        disabledTextColor = UIManager.getColor("CheckBox.disabledText");
        // getInt yields 0 when the key holds no Integer, which leaves only the one-pixel offset
        // between icon and text.
        iconTextGap = UIManager.getInt("CheckBox.iconTextGap");
    }

    /** Returns the property Prefix   */
    @Override
    public String getPropertyPrefix() {
        return "CheckBox.";
    }

    /* Installs the basic defaults. */
    @Override
    public void installDefaults(AbstractButton b) {
        super.installDefaults(b);
    }

    /* Uninstalls the basic defaults. */
    @Override
    protected void uninstallDefaults(AbstractButton b) {
        super.uninstallDefaults(b);
    }

    /** Paints the DortelioCheckBoxUI */
    @Override
    public void paint(Graphics g, JComponent c) {

        AbstractButton b = (AbstractButton) c;
        ButtonModel model = b.getModel();

        Dimension d = b.getSize();
        
        g.setFont(b.getFont());

        //layout icon and text
        FontMetrics fm = g.getFontMetrics();

        // Disabled takes precedence over selection. The choice goes into the inherited icon field,
        // not a local.
        if (!model.isEnabled()) {
            icon = disabledIcon;
        } else if (model.isSelected()) {
            if (model.isPressed()) {
                icon = pressedCheckedIcon;
            } else {
                icon = checkedIcon;
            }
        } else {
            if (model.isPressed()) {
                icon = pressedIcon;
            } else {
                icon = uncheckedIcon;
            }
        }

        g.setColor(b.getForeground());
        int y = 0;
        int x = 0;
        if (icon != null) {
            // Centers the icon one pixel low: height 20 and icon 16 give y 3. With gap 2 the text
            // then starts at x 19.
            y = ((d.height - icon.getIconHeight()) / 2)+1;
            icon.paintIcon(c, g, 0, y);
            x = icon.getIconWidth()+iconTextGap+1;
        }

        // Centers the ascent: height 20 with ascent 12 gives baseline 16. Without an icon the text
        // starts at x 0.
        y = (d.height + fm.getAscent())/2;

        if (!b.isEnabled()) {
            g.setColor(disabledTextColor);
        }
        if (b.getText()!=null)
            g.drawString(b.getText(), x, y);

        if ((b.isFocusPainted() && b.hasFocus())) {
            g.setColor(focus);
            // Runs from 2 pixels left of the text to 2 pixels short of the right edge, and even
            // when the text is null.
            g.drawRect(x-2, y - fm.getAscent()-1, d.width - x, fm.getAscent()+fm.getDescent());
        }
    }

    /** Creates the unchecked check box icon. **/
    public static Image getCheckBoxIcon() {
        BufferedImage bi = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics g = bi.createGraphics();
        drawCheckBoxBackground(g, bi);
        drawCheckBoxBorder(g, bi, false);
        g.dispose();
        return bi;
    }

    public static Image getCheckBoxCheckedIcon() {
        BufferedImage bi = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics g = bi.createGraphics();
        drawCheckBoxBackground(g, bi);
        g.setColor(DortelioLookAndFeel.textForegroundCol);
        // A 7x7 square over pixels 5 to 11, outlined by a raised frame of the same extent.
        g.fillRect(5, 5, 7, 7);
        g.draw3DRect(5, 5, 6, 6, true);
        drawCheckBoxBorder(g, bi, false);
        g.dispose();
        return bi;
    }

    public static Image getCheckBoxPressedIcon() {
        BufferedImage bi = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics g = bi.createGraphics();
        // The pressed icon skips the background fill.
        g.setColor(DortelioLookAndFeel.buttonPressedCol);
        g.fillRect(5, 5, 7, 7);
        drawCheckBoxBorder(g, bi, false);
        g.dispose();
        return bi;
    }
    
    public static Image getCheckBoxDisabledIcon() {
        BufferedImage bi = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics g = bi.createGraphics();
        drawCheckBoxBackground(g, bi);
        drawCheckBoxBorder(g, bi, true);
        g.dispose();
        return bi;
    }

    private static void drawCheckBoxBackground(Graphics g, Image img) {
        g.setColor(DortelioLookAndFeel.textBackgroundCol);
        // Leaves a 2-pixel margin, so a 16x16 image gets pixels 2 to 13 filled.
        g.fillRect(2, 2, img.getWidth(null)-4, img.getHeight(null)-4);
    }

    private static void drawCheckBoxBorder(Graphics g, Image img, boolean disabled) {
        if (disabled) {
            g.setColor(DortelioLookAndFeel.buttonBorderDisabledCol);
        } else {
            g.setColor(DortelioLookAndFeel.foregroundCol);
        }
        // Keeps the RGB but sets alpha 224 for a sunken frame over pixels 3 to 13, then alpha 174
        // for a raised frame over pixels 2 to 14.
        g.setColor(new Color(g.getColor().getRed(), g.getColor().getGreen(), g.getColor().getBlue(), 224));
        g.draw3DRect(3, 3, img.getWidth(null)-6, img.getHeight(null)-6, false);
        g.setColor(new Color(g.getColor().getRed(), g.getColor().getGreen(), g.getColor().getBlue(), 174));
        g.draw3DRect(2, 2, img.getWidth(null)-4, img.getHeight(null)-4, true);
    }

}
