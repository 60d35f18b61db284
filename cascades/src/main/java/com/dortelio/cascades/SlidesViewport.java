package com.dortelio.cascades;

import java.awt.Component;
import java.awt.Cursor;

/**
 * A component that displays images.
 */

public interface SlidesViewport {

  /**
   * A subclass of java.awt.Component already meets this through its inherited public repaint().
   */
  void repaint();
  Component getComponent();

  // File advance
  void advanceNorth();
  void advanceSouth();
  void advanceWest();
  void advanceEast();
  void advanceRandom();
  
  // For file-browser manipulation
  Cursor getCurrentCursor();
  boolean dontChangeCursor();
  boolean isTreeLeafSelected();
  boolean isTreeRootSelected();
}
