/*
 * Serializable holder of a Dimension size, a Point location and a max flag that starts false.
 */
package com.dortelio.cascades;

import java.awt.Dimension;
import java.awt.Point;
import java.io.Serializable;

public class FrameState implements Serializable {
    Dimension size;
    Point location;
    boolean max = false;
}
