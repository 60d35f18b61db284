/*
 * Draws up to two navigation arrows over the slides viewport, at most one of north or south and at
 * most one of east or west, and turns a click on a hovered arrow into a viewport advance call. For
 * each direction, mouse movement sets whether the pointer lies in that edge's sensitive band (the
 * is* flags) and whether it lies on the arrow image itself (the is*Hover flags). paintView draws
 * from those flags, and mouseClicked acts on the hover flags. The rectangles behind these tests
 * are rebuilt by setRects from paintView whenever the component's bounds differ from the cached
 * ones, so hit tests do nothing until the first paint. The static mousePressed flag shifts hovered
 * arrows to look pushed.
 */
package com.dortelio.cascades.plugins;

import com.dortelio.cascades.Opts;
import com.dortelio.cascades.SlidesViewport;
import com.dortelio.util.GraphicsOps;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;

public class PicAdvancer extends Plugin {

    Image arrowNorth = new javax.swing.ImageIcon(getClass().getResource("res/ArrowNorth.png")).getImage(); // loaded now: setRects needs the sizes

    Image arrowSouth = new javax.swing.ImageIcon(getClass().getResource("res/ArrowSouth.png")).getImage();

    Image arrowEast = new javax.swing.ImageIcon(getClass().getResource("res/ArrowEast.png")).getImage();

    Image arrowWest = new javax.swing.ImageIcon(getClass().getResource("res/ArrowWest.png")).getImage();

    /**
     * True while the pointer lies inside the top band northAreaRect; set in mouseMoved and cleared
     * by suppressArrows, like the other three band flags.
     */
    boolean isNorth = false;

    boolean isSouth = false;

    boolean isEast = false;

    boolean isWest = false;

    /**
     * True while the pointer lies on the north arrow image (northRect); any hover flag being set
     * keeps the cursor shown and makes allowMainViewportMouseActions return false.
     */
    boolean isNorthHover = false;

    boolean isSouthHover = false;

    boolean isEastHover = false;

    boolean isWestHover = false;

    /**
     * The bounds the rectangles were last built for; starting as an empty rectangle makes the
     * first paint of a component with other bounds call setRects.
     */
    Rectangle currentViewportRect = new Rectangle(0, 0, 0, 0);

    /**
     * Where the north arrow is drawn and hit-tested; null, like the other arrow and band
     * rectangles, until setRects first runs.
     */
    Rectangle northRect;

    Rectangle northAreaRect;

    Rectangle southRect;

    Rectangle southAreaRect;

    Rectangle westRect;

    Rectangle westAreaRect;

    Rectangle eastRect;

    Rectangle eastAreaRect;

    /**
     * Divisor for each sensitive band's depth: a third of the component's height for north and
     * south, or of its width for east and west.
     */
    static final float ARROW_SENSITIVITY = 3f;

    /**
     * Divisor that sets each arrow's centre 1/7.42 of the height or width in from its edge; e.g. a
     * 742-pixel-tall component puts the north arrow's centre at y 100.
     */
    static final float ARROW_POSITION = 7.42f;

    /**
     * Fade factor handed to GraphicsOps.drawImageFaded for arrows whose band holds the pointer but
     * which are not hovered.
     */
    static final float FADED_ARROWS = 0.5f;

    public String getName() {

        return "Pic Advancer";
    }

    public PicAdvancer(SlidesViewport viewport) {

        super(viewport);
    }

    /**
     * Returns true only when no arrow is hovered; the hover flags come from mouseMoved and are
     * cleared by suppressArrows.
     */
    public boolean allowMainViewportMouseActions() {

        if (!isNorthHover && !isSouthHover && !isEastHover && !isWestHover) {

            return true;
        } else
            return false;
    }

    public boolean isActive() {

        return Opts.getBooleanOption("Show navigation arrows", true);
    }

    public void paintView(Graphics g) {

        if (viewport != null) {

            // Rebuilds the band and arrow rectangles on the first paint and after any move or
            // resize of the component, before they are used below.
            if (!viewport.getComponent().getBounds().equals(currentViewportRect))
                setRects();

            // Hovered arrows are drawn one pixel up-left normally and one pixel down-right while
            // the button is held, a two-pixel jump that reads as a press.
            int off = -1;

            if (mousePressed)
                off = 1;

            //north arrow
            if (isNorth) {
                // Because of the else below, at most one of north and south is drawn per paint,
                // with north checked first; east and west are handled the same way.
                if (isNorthHover) {
                    g.drawImage(arrowNorth, northRect.x + off, northRect.y + off,
                            viewport.getComponent());
                } else {

                    // Unhovered arrows are drawn at their plain position, with no press offset.
                    GraphicsOps.drawImageFaded(g, arrowNorth, northRect.x, northRect.y, FADED_ARROWS,
                            viewport.getComponent());

                }
            }

            //south arrow
            else if (isSouth) {
                if (isSouthHover)
                    g.drawImage(arrowSouth, southRect.x + off, southRect.y + off,
                            viewport.getComponent());
                else {

                    GraphicsOps.drawImageFaded(g, arrowSouth, southRect.x, southRect.y, FADED_ARROWS,
                            viewport.getComponent());

                }
            }

            //east arrow
            if (isEast) {
                if (isEastHover)
                    g.drawImage(arrowEast, eastRect.x + off, eastRect.y + off,
                            viewport.getComponent());
                else {
                    GraphicsOps.drawImageFaded(g, arrowEast, eastRect.x, eastRect.y, FADED_ARROWS,
                            viewport.getComponent());

                }
            }

            //west arrow
            else if (isWest) {
                if (isWestHover)
                    g.drawImage(arrowWest, westRect.x + off, westRect.y + off,
                            viewport.getComponent());
                else {

                    GraphicsOps.drawImageFaded(g, arrowWest, westRect.x, westRect.y, FADED_ARROWS,
                            viewport.getComponent());

                }
            }
        }
    }

    /**
     * Derives the four bands and four arrow positions from the component's current size. Worked
     * for 900×600 with 40×40 arrows: north band 0,0,900,200; north arrow x 430, y
     * (int)(600/7.42)=80, minus 20 gives 60; south band y 400, south arrow y 600−80−20=500; west x
     * (int)(900/7.42)=121, minus 20 gives 101, y 280; east band x 600, east arrow x
     * 900−121−20=759.
     */
    private void setRects() {

        //north
        northAreaRect = new Rectangle(0, 0,
                viewport.getComponent().getWidth(),
                (int) (viewport.getComponent().getHeight() / ARROW_SENSITIVITY));

        northRect = new Rectangle();
        // ImageIcon waits for its image to load, so the arrow images' sizes are known when these
        // are read.
        northRect.width = arrowNorth.getWidth(viewport.getComponent());
        northRect.height = arrowNorth.getHeight(viewport.getComponent());
        northRect.x = viewport.getComponent().getWidth() / 2 - northRect.width / 2;
        northRect.y = (int) (viewport.getComponent().getHeight() / ARROW_POSITION) -
                northRect.height / 2;

        //south
        southAreaRect = new Rectangle(0,
                (int) (viewport.getComponent().getHeight() -
                        viewport.getComponent().getHeight() / ARROW_SENSITIVITY),
                viewport.getComponent().getWidth(), viewport.getComponent().getHeight());

        southRect = new Rectangle();
        southRect.width = arrowSouth.getWidth(viewport.getComponent());
        southRect.height = arrowSouth.getHeight(viewport.getComponent());
        // The south arrow reuses the north arrow's x, so it is centred only when both images share
        // a width.
        southRect.x = northRect.x;
        // Mirrors the north position: the centre sits height/7.42 above the bottom edge.
        southRect.y = viewport.getComponent().getHeight() -
                (int) (viewport.getComponent().getHeight() / ARROW_POSITION) -
                southRect.height / 2;

        //west
        westAreaRect = new Rectangle(0, 0,
                (int) (viewport.getComponent().getWidth() / ARROW_SENSITIVITY),
                viewport.getComponent().getHeight());

        westRect = new Rectangle();
        westRect.width = arrowWest.getWidth(viewport.getComponent());
        westRect.height = arrowWest.getHeight(viewport.getComponent());
        westRect.x = (int) (viewport.getComponent().getWidth() / ARROW_POSITION) -
                westRect.width / 2;
        // The west arrow is centred vertically; the east arrow copies this y below.
        westRect.y = viewport.getComponent().getHeight() / 2 - westRect.height / 2;

        //east
        eastAreaRect = new Rectangle(
                (int) (viewport.getComponent().getWidth() -
                        viewport.getComponent().getWidth() / ARROW_SENSITIVITY), 0,
                viewport.getComponent().getWidth(), viewport.getComponent().getHeight());

        eastRect = new Rectangle();
        eastRect.width = arrowEast.getWidth(viewport.getComponent());
        eastRect.height = arrowEast.getHeight(viewport.getComponent());
        // Mirrors the west position: the centre sits width/7.42 in from the right edge.
        eastRect.x = viewport.getComponent().getWidth() -
                (int) (viewport.getComponent().getWidth() / ARROW_POSITION) -
                eastRect.width / 2;
        eastRect.y = westRect.y;

        // Recorded last, and compared against in paintView to decide when to rebuild.
        currentViewportRect = viewport.getComponent().getBounds();
    }

    /**
     * True while any arrow is hovered; suppressArrows also reads this to learn whether an arrow
     * was active before clearing the flags.
     */
    public boolean dontHideCursor() {

        if (isNorthHover || isSouthHover || isWestHover || isEastHover)
            return true;
        else
            return false;
    }

    /**
     * Recomputes the band and hover flags for the pointer and repaints only when one of them
     * changed, so ordinary movement causes no repaint.
     */
    public void mouseMoved(MouseEvent e) {

        // A plain move means no button is held, so any pressed look is dropped.
        mousePressed = false;

        boolean wasNorth = isNorth;

        boolean wasSouth = isSouth;

        boolean wasEast = isEast;

        boolean wasWest = isWest;

        boolean wasNorthHover = isNorthHover;

        boolean wasSouthHover = isSouthHover;

        boolean wasEastHover = isEastHover;

        boolean wasWestHover = isWestHover;

        // The rectangles stay null until the first paint, so moves before then leave the flags as
        // they were.
        if (northAreaRect != null) {

            isNorth = northAreaRect.contains(e.getPoint());

            isNorthHover = northRect.contains(e.getPoint());
        }

        if (southAreaRect != null) {

            isSouth = southAreaRect.contains(e.getPoint());

            isSouthHover = southRect.contains(e.getPoint());
        }

        if (westAreaRect != null) {

            // When the viewport reports a tree leaf or the tree root as selected, the east and
            // west arrows are neither shown nor clickable, wherever the pointer is.
            if (viewport.isTreeLeafSelected() || viewport.isTreeRootSelected()) {

                isWestHover = false;

                isWest = false;
            } else {

                isWest = westAreaRect.contains(e.getPoint());

                isWestHover = westRect.contains(e.getPoint());
            }
        }

        if (eastAreaRect != null) {

            if (viewport.isTreeLeafSelected() || viewport.isTreeRootSelected()) {

                isEastHover = false;

                isEast = false;
            } else {

                isEast = eastAreaRect.contains(e.getPoint());

                isEastHover = eastRect.contains(e.getPoint());
            }
        }

        // Over an arrow the default cursor is shown; elsewhere the viewport's current cursor is
        // restored, unless the viewport says its cursor must not change.
        if (!viewport.dontChangeCursor()) {
            if (isNorthHover || isSouthHover || isWestHover || isEastHover) {

                viewport.getComponent().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            } else
                viewport.getComponent().setCursor(viewport.getCurrentCursor());
        }

        // Any change in band or hover state leads to exactly one repaint.
        if (wasNorth != isNorth ||
                wasSouth != isSouth ||
                wasEast != isEast ||
                wasWest != isWest) {

            viewport.repaint();
        } else if (wasNorthHover != isNorthHover ||
                wasSouthHover != isSouthHover ||
                wasEastHover != isEastHover ||
                wasWestHover != isWestHover) {

            viewport.repaint();
        }
    }

    /**
     * At most one advance per click, chosen in the order north, south, west, east from the hover
     * flags set by the last mouseMoved.
     */
    public void mouseClicked(MouseEvent e) {

        if (isNorthHover)
            viewport.advanceNorth();

        else if (isSouthHover)
            viewport.advanceSouth();

        else if (isWestHover)
            viewport.advanceWest();

        else if (isEastHover)
            viewport.advanceEast();

        mousePressed = false;

        viewport.repaint();
    }

    public void mouseDragged(MouseEvent e) {
        ;
    }

    /**
     * Static, so it is shared by every PicAdvancer instance; it drives the press offset in
     * paintView.
     */
    static boolean mousePressed = false;

    public void mousePressed(MouseEvent e) {

        mousePressed = true;

        viewport.repaint();
    }

    public void mouseReleased(MouseEvent e) {

        mousePressed = false;

        viewport.repaint();
    }

    public void mouseEntered(MouseEvent e) {
        ;
    }

    /**
     * Leaving the component hides every arrow.
     */
    public void mouseExited(MouseEvent e) {

        suppressArrows();

        viewport.repaint();
    }

    /**
     * Hides every arrow when the cursor goes inactive, just as leaving the component does.
     */
    public void cursorInactive() {

        suppressArrows();

        viewport.repaint();
    }

    /**
     * Clears every band and hover flag; it repaints by itself only if an arrow was hovered, and
     * both callers repaint afterwards anyway.
     */
    private void suppressArrows() {

        boolean wasShowing = dontHideCursor();

        isNorth = false;

        isSouth = false;

        isWest = false;

        isEast = false;

        isNorthHover = false;

        isSouthHover = false;

        isWestHover = false;

        isEastHover = false;

        if (wasShowing)
            viewport.repaint();
    }
}
