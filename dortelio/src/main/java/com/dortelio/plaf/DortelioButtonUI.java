/*
 * Paints buttons with a rounded fill, a vertical gradient, a corner-aware border and a shadowed
 * label, using one delegate shared by all buttons. Since the delegate is shared, per-button state
 * sits in static weak maps keyed by button. The first paint attaches a mouse listener, and that
 * listener keeps the hovering and down maps current; later paints read these maps to choose the
 * background and to decide on focus. Each paint draws the background, then the inherited Metal
 * painting, then the border on top.
 */
package com.dortelio.plaf;

import com.dortelio.util.GraphicsOps;
import com.dortelio.util.Lang;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.WeakHashMap;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalButtonUI;

/**
 * User interface delegate for JButton
 */
public class DortelioButtonUI extends MetalButtonUI {

    /**
     * Main DortelioButtonUI
     */
    protected static DortelioButtonUI buttonUI;
    // weak, so that a button no longer used can be collected
    protected static WeakHashMap<AbstractButton, MouseListener> addedMouse = new WeakHashMap<>();
    /**
     * An entry exists only while the mouse is held down on that button, and paintFocus draws no
     * focus rectangle while it does.
     */
    protected static WeakHashMap<AbstractButton, Boolean> down = new WeakHashMap<>();
    /**
     * An entry exists only while the pointer is over that button; only its presence is checked,
     * never its value.
     */
    protected static WeakHashMap<AbstractButton, Boolean> hovering = new WeakHashMap<>();
    protected static Color hoverColor = Color.GRAY;
    protected static Color backgroundColor = Color.BLACK;
    protected static Color selectedColor = DortelioLookAndFeel.selectionBackgroundCol;

    /**
     * Reads the colors under the inherited property prefix. Every construction overwrites the
     * static colors, but createUI builds only one instance.
     */
    public DortelioButtonUI() {
        focusColor = UIManager.getColor(getPropertyPrefix() + "focus");
        selectedColor = UIManager.getColor(getPropertyPrefix() + "select");
        disabledTextColor = UIManager.getColor(getPropertyPrefix() + "disabledText");
        backgroundColor = UIManager.getColor(getPropertyPrefix() + "background");
        hoverColor = UIManager.getColor(getPropertyPrefix() + "hoverBackground");
    }

    /**
     * Restyles each button on every call but returns one lazily created delegate for all of them,
     * so per-button state belongs in the static maps.
     */
    public static ComponentUI createUI(JComponent c) {
        c.setOpaque(false);
        c.setFont(Lang.getInternationalizedFont(DortelioLookAndFeel.buttonFont));
        c.setBorder(DortelioLookAndFeel.buttonBorder);
        if (buttonUI == null) {
            buttonUI = new DortelioButtonUI();
        }
        return buttonUI;
    }

    @Override
    public void uninstallUI(JComponent c) {
        // Detaches the listener that paint attached and drops its entry, so a reinstalled button
        // gets a fresh listener on its next paint.
        c.removeMouseListener(addedMouse.remove(c));
        super.uninstallUI(c);
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        AbstractButton b = (AbstractButton) c;

        // The map check keeps exactly one listener per button across repeated paints.
        if (addedMouse.get(b)==null) {
            MouseListener ml = new OurMouseListener();
            b.addMouseListener(ml);
            addedMouse.put(b, ml);
        }
        
        // Only the size is used. Painting is in component coordinates, and the rectangle is one
        // pixel smaller, so the border's bottom and right lines land on the last pixel row and
        // column.
        Rectangle area = b.getBounds();
        // Hover needs both rollover enabled and a hovering entry. The down argument is false here
        // because the pressed look comes through paintButtonPressed.
        paintButtonBackground(g, new Rectangle(0, 0, area.width-1, area.height-1), b, (b.isRolloverEnabled() && hovering.get(b)!=null), false);
        
        super.paint(g, c);

        paintButtonBorder(g, new Rectangle(0, 0, c.getWidth()-1, c.getHeight()-1), b, 0);
    }

    /**
     * The inherited painting calls this for a pressed button before it draws the icon and text, so
     * those stay on top of the pressed fill.
     */
    @Override
    protected void paintButtonPressed(Graphics g, AbstractButton b) {
        paintButtonBackground(g, new Rectangle(0, 0, b.getWidth()-1, b.getHeight()-1), b, false, true);
        paintButtonBorder(g, new Rectangle(0, 0, b.getWidth()-1, b.getHeight()-1), b, 0);
    }

    public static void paintButtonBackground(Graphics g, Rectangle area,  AbstractButton b, boolean hover, boolean down) {
        paintButtonBackground(g, area, b, hover, down, null);
    }

    /**
     * An explicit background wins. Otherwise a disabled button gets the disabled color, and an
     * enabled one ranks pressed over hover over normal, so down and hover together give the
     * pressed color.
     */
    public static void paintButtonBackground(Graphics g, Rectangle area,  AbstractButton b, boolean hover, boolean down, Color background) {
        Color col = background;
        if (col==null) {
            if (b.isEnabled()) {
                if (down)
                    col = DortelioLookAndFeel.buttonPressedCol;
                else if (hover)
                    col = DortelioLookAndFeel.buttonHoverCol;
                else
                    col = DortelioLookAndFeel.buttonBackgroundCol;
            } else {
                col = DortelioLookAndFeel.buttonBackgroundDisabledCol;
            }
        }
        g.setColor(col);
        g.fillRoundRect(area.x+1, area.y, area.width-2, area.height, DortelioLookAndFeel.buttonCornerRoundSize, DortelioLookAndFeel.buttonCornerRoundSize);
        //vertical gradient
        boolean topLight = false;
        Color grad = Color.WHITE;
        if (GraphicsOps.isLightCol(col)) {
            grad = Color.BLACK;
            topLight = true;
        }
        // The last factor scales inversely with height: 28 gives 0.042 and 14 gives 0.084. A zero
        // height makes the float division give infinity rather than throw.
        GraphicsOps.paintVerticalGradient(g, grad, area.x+2, area.y+1, area.width-4, area.height-1, 0.66f, 1f, 0.042f*(28f/area.height), topLight);
    }

    public static void paintButtonBorder(Graphics g, Rectangle area,  AbstractButton b, int dir) {
        paintButtonBorder(g, area, b, dir, null);
    }

    /**
     * dir picks which corners are squared. NORTH squares both bottom corners, SOUTH both top, WEST
     * both right and EAST both left. Any other value, such as the 0 this class passes, rounds all
     * four with an inset dot.
     */
    public static void paintButtonBorder(Graphics g, Rectangle area,  AbstractButton b, int dir, Color col) {
        Color lightCol = DortelioLookAndFeel.buttonBorderCol;
        if (col==null) {
            if (!b.isEnabled()) {
                lightCol = DortelioLookAndFeel.buttonBorderDisabledCol;
            }
        } else {
            lightCol = col;
        }
        g.setColor(lightCol);
        g.drawLine(area.x+3, area.y, area.x+area.width-3, area.y);
        g.drawLine(area.x+1, area.y+2, area.x+1, area.y+area.height-2);
        // Each channel is scaled to 88% and truncated, and alpha is kept: (200,100,50) becomes
        // (176,88,44).
        Color darkCol = new Color((int)(g.getColor().getRed()*0.88f), (int)(g.getColor().getGreen()*0.88f), (int)(g.getColor().getBlue()*0.88f),
                g.getColor().getAlpha());
        g.setColor(darkCol);
        g.drawLine(area.x+3, area.y+area.height, area.x+area.width-3, area.y+area.height);
        g.drawLine(area.x+area.width-1, area.y+2, area.x+area.width-1, area.y+area.height-2);
        
        if (dir==SwingConstants.NORTH || dir==SwingConstants.WEST) {
            g.drawLine(area.x+area.width-2, area.y+area.height, area.x+area.width-1, area.y+area.height);
            drawDot(g, area.x+area.width-1, area.y+area.height-1);
        } else {
            drawDot(g, area.x+area.width-2, area.y+area.height-1);
        }
        if (dir==SwingConstants.NORTH || dir==SwingConstants.EAST) {
            g.drawLine(area.x+1, area.y+area.height, area.x+2, area.y+area.height);
            drawDot(g, area.x+1, area.y+area.height-1, lightCol);
        } else {
            drawDot(g, area.x+2, area.y+area.height-1);
        }

        // Resets to the light color, because the bottom-corner steps may have left the dark one
        // set.
        g.setColor(lightCol);
        if (dir==SwingConstants.SOUTH || dir==SwingConstants.EAST) {
            g.drawLine(area.x+1, area.y, area.x+2, area.y);
            drawDot(g, area.x+1, area.y+1);
        } else {
            drawDot(g, area.x+2, area.y+1);
        }
        if (dir==SwingConstants.SOUTH || dir==SwingConstants.WEST) {
            g.drawLine(area.x+area.width-2, area.y, area.x+area.width-1, area.y);
            drawDot(g, area.x+area.width-1, area.y+1, darkCol);
        } else {
            drawDot(g, area.x+area.width-2, area.y+1);
        }
    }

    private static void drawDot(Graphics g, int x, int y) {
        drawDot(g, x, y, null);
    }

    /**
     * A non-null color stays set on the graphics after the call.
     */
    private static void drawDot(Graphics g, int x, int y, Color col) {
        if (col!=null) {
            g.setColor(col);
        }
        g.drawLine(x, y, x, y);
    }

    @Override
    protected void paintFocus(Graphics g, AbstractButton b, Rectangle viewRect, Rectangle textRect, Rectangle iconRect) {
        // focus highlight for enabled buttons.
        if ((b.isEnabled() && b.hasFocus() && b.isFocusPainted()) && down.get(b) == null) {
            Color savedColor = g.getColor();
            g.setColor(getFocusColor());
            // The focus rectangle is the union of icon and text, widened 3 pixels left and 2 right
            // and raised one pixel.
            Rectangle focusRect = iconRect.union(textRect);
            g.drawRect(focusRect.x-3, focusRect.y-1, focusRect.width+5, focusRect.height );
            g.setColor(savedColor);
        }
    }

    @Override
    protected void paintText(Graphics g, JComponent c, Rectangle area, String text) {
        AbstractButton b = (AbstractButton) c;

        Font f = b.getFont();
        g.setFont(f);

        FontMetrics fm = g.getFontMetrics(f);

        // Draws a shadow at x+1 on the baseline, then the text one pixel up and left of it. The
        // enabled shadow is light gray under a dark foreground and black otherwise.
        if (b.isEnabled()) {
            if (GraphicsOps.isDarkCol(b.getForeground())) {
                g.setColor(Color.LIGHT_GRAY);
            } else {
                g.setColor(Color.BLACK);
            }
            g.drawString(text, area.x+1, area.y+fm.getAscent());
            g.setColor(b.getForeground());
            g.drawString(text, area.x, area.y+fm.getAscent()-1);
        } else {
            g.setColor(Color.BLACK);
            g.drawString(text, area.x+1, area.y+fm.getAscent());
            g.setColor(DortelioLookAndFeel.buttonForegroundDisabledCol);
            g.drawString(text, area.x, area.y+fm.getAscent()-1);
        }
    }

    // takes its button from the event: holding it would keep it in the maps
    class OurMouseListener implements MouseListener {
        @Override
        public void mouseExited(MouseEvent evt) {
            hovering.remove(evt.getComponent());
            // The repaint shows the hover change at once.
            evt.getComponent().repaint();
        }

        @Override
        public void mouseEntered(MouseEvent evt) {
            hovering.put((AbstractButton) evt.getComponent(),true);
            evt.getComponent().repaint();
        }

        @Override
        public void mouseClicked(MouseEvent evt) {
        }

        @Override
        public void mousePressed(MouseEvent evt) {
            // Press and release update only the map that paintFocus reads and trigger no repaint
            // here.
            down.put((AbstractButton) evt.getComponent(), true);
        }

        @Override
        public void mouseReleased(MouseEvent evt) {
            down.remove(evt.getComponent());
        }
    }
}
