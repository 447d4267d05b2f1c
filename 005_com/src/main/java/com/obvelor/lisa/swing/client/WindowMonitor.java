package com.obvelor.lisa.swing.client;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Singleton that tracks open windows. */
public class WindowMonitor
{
  /** Handle to our logger. */
  private static final Log logger = LogFactory.getLog("com.obvelor.lisa.swing.client.WindowMonitor.class");

  /** Singleton instance of this class. */
  private static final WindowMonitor singleton = new WindowMonitor();

  /** List of open root windows (of Window class). */
  private List windowList = new ArrayList();
    
  /** Perform synchronization on this object. */
  private final Object lock = new Object();
    
  /**
   * Returns a singleton instance of this class.
   *
   * @return Singleton instance of this class.
   */
  public static WindowMonitor getInstance()
  {
    return singleton;
  }

  /**
   * Adds the root window of an open window (the last window in its
   * chain of owners) to the list of windows being monitored, if it
   * isn't already in the list.
   *
   * @param window Open window.
   */
  public void addWindow(Window window)  
  {
    synchronized (lock) {
      // A null window gives a null root, so it is ignored here instead of throwing.
      Window rootWindow = getRootWindow(window);
            
      logger.debug(
        "addWindow(): attempting to add window, " +
        "window=" + window + ", rootWindow=" + rootWindow);

      if (rootWindow == null) // cannot track null window.
        return;
                
      // Only track root windows.
      if (!windowList.contains(rootWindow))
      {
        logger.debug("addWindow(): adding window, rootWindow=" +  rootWindow);
        // contains() uses equals(), so a root reached through several owned windows is stored only
        // once. The list only ever holds ownerless windows.
        windowList.add(rootWindow);
      } else
        logger.debug(
          "addWindow(): skipping window because it already exists, rootWindow=" + 
          rootWindow);

      logger.debug("addWindow(): " + this);    
    }
  }	
  
  /**
   * Removes a window from the list of monitored windows if window has
   * no owner. Does not remove a window that has an owner.
   *
   * @param window Open window.
   */
  public void removeWindow(Window window)  
  {
    synchronized (lock) {
      // A null window throws here. Only ownerless windows are ever in the list, because addWindow
      // stores roots, so an owned window is skipped rather than looked up.
      boolean isRootWindow = window.getOwner() == null;

      logger.debug(
        "removeWindow(): attempting to remove window, " +
        "window=" + window + ", isRootWindow=" + isRootWindow);

      if (isRootWindow)
      {    
        boolean wasRemoved = windowList.remove(window);

        logger.debug(
          "removeWindow(): removing window, " +
          "window=" + window + ", wasRemoved=" + wasRemoved);
      }
      else
        logger.debug(
          "removeWindow(): skipping window because it isn't a top level window, " +
          "window=" + window);

      logger.debug("removeWindow(): " + this);
    }
  }
  
  /**
   * Returns an array of open top level Windows.
   *
   * @return An array of open top level Windows.
   */
  public Window[] getWindows()  
  {
    synchronized (lock) {
      // The copy is taken under the lock, so callers iterate a snapshot that later add or remove
      // calls don't change.
      Window[] windows = new Window[windowList.size()];
      return (Window[])windowList.toArray(windows);
    }
  }

  /**
   * Returns the top level window (the one with no owner) found by
   * following the owners of the window passed in.
   *
   * @param window A window.
   * @return The top level window, or null if window is null.
   */
  public static Window getRootWindow(Window window)
  {
    if (window == null)
      return null;

    Window temp = window;
    Window topLevelWindow;

    // Follows owners until one has none. A window with no owner returns itself; a dialog owned by
    // a frame that has no owner returns the frame.
    do
    {
      topLevelWindow = temp;
      temp = temp.getOwner();
    } while (temp != null);
        
    return topLevelWindow;
  }

  /**
   * Removes all entries from the list of monitored windows.
   */
  public void removeAllWindows()  
  {
    synchronized (lock) {
      // We don't dispose of the windows.
      windowList.clear();
    }
  }
    
  /**
   * Returns string representation of this object.
   *
   * @return String representation of this object.
   */
  public String toString()  
  {
    StringBuffer buf = new StringBuffer();

    buf.append("WindowMonitor[");
    buf.append("rootWindows=[");
        
    // addWindow and removeWindow call this while holding the lock. getWindows takes the same lock
    // again, which works because Java monitors are reentrant.
    Window[] windows = getWindows();
        
    for (int i = 0; i < windows.length; i++)
    {
      buf.append(windows[i]);
            
      if ((i+1) < windows.length)
        buf.append(", ");
    }

    buf.append("]");	    
    buf.append("]");
    return buf.toString();
  }    		    
}
