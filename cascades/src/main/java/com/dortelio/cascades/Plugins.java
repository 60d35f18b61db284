/*
 * Keeps one shared static list of plugins, passes mouse events to the active ones and answers
 * static questions about the list. The list is only created when a Plugins object is constructed,
 * so every static method here throws a NullPointerException until then. Each new Plugins object
 * replaces the list with a fresh one. Painting and mouse forwarding reach only plugins whose
 * isActive is true at that moment. The cursor and viewport checks ask every plugin.
 */
package com.dortelio.cascades;

import com.dortelio.cascades.plugins.PicAdvancer;
import com.dortelio.cascades.plugins.Plugin;

import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;

public class Plugins implements MouseListener, MouseMotionListener
{
  /**
   * Static and shared by all instances and the static helpers. Its contents change only in init.
   */
  static ArrayList<Plugin> installedPlugins;

  public Plugins()
  {
    init();
  }


  private void init()
  {
    installedPlugins = new ArrayList<Plugin>();
    // PicAdvancer is the only plugin installed, and Browser.viewport must already exist when this
    // runs.
    installedPlugins.add( new PicAdvancer( Browser.viewport ) );
  }


  public static void paintPlugins( Graphics g )
  {
    // Active plugins paint in list order, so a later one draws over an earlier one.
    for( int i = 0; i != installedPlugins.size(); i++)
    {
      Plugin p = installedPlugins.get( i );
      if( p.isActive() )
      p.paintView( g );
    }
  }

  public static boolean pluginsAreActive()
  {
    for( int i = 0; i != installedPlugins.size(); i++)
    {
      Plugin p = installedPlugins.get( i );
      if( p.isActive() )
        return true;
    }
    return false;
  }

  private static Object[] getActivePlugins()
  {
    // Activity is checked anew on each mouse event, so a plugin that turns inactive stops getting
    // events at once.
    ArrayList<Plugin> ret = new ArrayList<Plugin>();
    for( int i = 0; i != installedPlugins.size(); i++)
    {
      Plugin p = installedPlugins.get( i );
      if( p.isActive() )
        ret.add( p );
    }
    return ret.toArray();
  }

  public void cursorInactive()
  {
    // Goes to every installed plugin, active or not.
    for( int i = 0; i != installedPlugins.size(); i++)
    {
      Plugin p = installedPlugins.get( i );
      p.cursorInactive();
    }
  }

  public static boolean dontHideCursor()
  {
    for( int i = 0; i != installedPlugins.size(); i++)
    {
      Plugin p = installedPlugins.get( i );
      // One plugin, active or not, is enough to keep the cursor shown. An empty list gives false.
      if( p.dontHideCursor() )
      {
        return true;
      }
    }
    return false;
  }

  public static boolean allowViewportMouseActions()
  {
    for( int i = 0; i != installedPlugins.size(); i++)
    {
      Plugin p = installedPlugins.get( i );
      // One refusing plugin blocks viewport mouse actions for all of them. An empty list gives
      // true.
      if( !p.allowMainViewportMouseActions() )
        return false;
    }
    return true;
  }


////////////////////////////////////////////////////////////////////////////////////////////////
  // MouseListener, MouseMotionListener

  public void mouseMoved( MouseEvent e )
  {
    // Example: with two plugins of which only the second is active, only that one gets mouseMoved.
    Object[] activePlugins = getActivePlugins();

    for( int i = 0; i != activePlugins.length; i++)
    {
      Plugin p = (Plugin)activePlugins[ i ];
      p.mouseMoved( e );
    }
  }

  public void mouseDragged( MouseEvent e )
  {
    Object[] activePlugins = getActivePlugins();

    for( int i = 0; i != activePlugins.length; i++)
    {
      Plugin p = (Plugin)activePlugins[ i ];
      p.mouseDragged( e );
    }
  }

  public void mousePressed( MouseEvent e )
  {
    Object[] activePlugins = getActivePlugins();

    for( int i = 0; i != activePlugins.length; i++)
    {
      Plugin p = (Plugin)activePlugins[ i ];
      p.mousePressed( e );
    }
  }

  public void mouseReleased( MouseEvent e )
  {
    Object[] activePlugins = getActivePlugins();

    for( int i = 0; i != activePlugins.length; i++)
    {
      Plugin p = (Plugin)activePlugins[ i ];
      p.mouseReleased( e );
    }
  }

  public void mouseClicked( MouseEvent e )
  {
    Object[] activePlugins = getActivePlugins();

    for( int i = 0; i != activePlugins.length; i++)
    {
      Plugin p = (Plugin)activePlugins[ i ];
      p.mouseClicked( e );
    }
  }

  public void mouseEntered( MouseEvent e )
  {
    Object[] activePlugins = getActivePlugins();

    for( int i = 0; i != activePlugins.length; i++)
    {
      Plugin p = (Plugin)activePlugins[ i ];
      p.mouseEntered( e );
    }
  }

  public void mouseExited( MouseEvent e )
  {
    Object[] activePlugins = getActivePlugins();

    for( int i = 0; i != activePlugins.length; i++)
    {
      Plugin p = (Plugin)activePlugins[ i ];
      p.mouseExited( e );
    }
  }
///////////////////////////////////////////////////////////////////////////////////////////
}
