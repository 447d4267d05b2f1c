/*
 * Watches a directory tree by polling: each scan walks it recursively, applying the optional
 * filter at every level, and maps each file's canonical path to its last-modified time. The scan
 * is compared with the previous one, and any added, changed or removed paths are passed to the
 * DirectoryWatchI callback. startWatching registers the object with Pulse, which then calls
 * pulse() on the given interval, and stopWatching unregisters it. Each scan holds this object's
 * monitor and then the watcher's lock, so the callback runs under both. Pausing or switching
 * directory discards the baseline, so the next scan only records state and reports nothing.
 */
package com.obvelor.util;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DirectoryWatcher implements PulseCallback {
  private static final Log cat = LogFactory.getLog("com.obvelor.util.DirectoryWatcher");

  /**
   * Interval passed to Pulse.addObject by the constructors that take no timeInt.
   */
  public static final int DEF_TIME_INTERVAL = 5;
  
  private File dir;
  private DirectoryWatchI watcher = null;
  private boolean paused = false;
  private boolean started = false;
  private final Object startedLock = new Object();
  private FileFilter filter;
  /**
   * Path to last-modified time from the previous scan; while null, the next pulse only records a
   * fresh baseline and reports nothing.
   */
  private Map<String, Long> baseline;

  /**
   * These three lists are handed to the callback and then cleared and refilled by the next
   * comparing pulse, so a callback that keeps them will see them change.
   */
  private List<String> added = new LinkedList<String>();
  private List<String> changed = new LinkedList<String>();
  private List<String> removed = new LinkedList<String>();
  /**
   * Scratch map that each scan clears and refills.
   */
  private Map<String, Long> thistime = new HashMap<String, Long>();
  
  //no filter constructor that will start immediately
  public DirectoryWatcher(File dir, DirectoryWatchI watcher) {
    this(dir, watcher, DEF_TIME_INTERVAL, null);
  }

  //filter constructor that will start immediately
  public DirectoryWatcher(File dir, DirectoryWatchI watcher, FileFilter filter) {
    this(dir, watcher, DEF_TIME_INTERVAL, filter);
  }

  //no start or pause constructor, starts immediately
  public DirectoryWatcher(File dir, DirectoryWatchI watcher, int timeInt, FileFilter filter) {
    this(dir, watcher, timeInt, filter, true);
  }

  //no pause constructor
  public DirectoryWatcher(File dir, DirectoryWatchI watcher, int timeInt, FileFilter filter, boolean autoStart) {
    this(dir, watcher, timeInt, filter, autoStart, false);
  }

  //full monty constructor
  public DirectoryWatcher(File dir, DirectoryWatchI watcher, int timeInt, FileFilter filter, boolean autoStart, boolean pauseInit) {
    this.dir = dir;
    this.watcher = watcher;
    this.filter = filter;
    // Taking the baseline here keeps files that already exist from being reported as added on the
    // first pulse.
    baseline();
    // Pausing clears the baseline just taken, so the first pulse after unpausing sets a new one
    // instead.
    if (pauseInit)
      pauseWatching(pauseInit);

    if (autoStart)
      startWatching(timeInt);
  }

  
  //start watching a directory
  public void startWatching(int timeInt) {
    // started is guarded by startedLock, so repeated or concurrent starts register with Pulse only
    // once.
    synchronized(startedLock) {
      if (!started) {
        started = true;
        Pulse.addObject(this, timeInt);
      }
    }
  }
  
  //stop watching a directory
  public void stopWatching() {
    synchronized(startedLock) {
      if (started) {
        Pulse.removeObject(this);
        started = false;
      }
    }    
  }

  /**
   * Unregisters from Pulse so a collected watcher is not pulsed.
   */
  protected void finalize() throws Throwable {
    stopWatching();
    super.finalize();
    
  }

  public boolean isStarted() {
    return started;
  }

  public boolean isPaused() {
    return paused;
  }

  //pause watching a directory - note, that this does not effect the "started" status of the watcher
  public synchronized void pauseWatching(boolean on) {
    // Both pausing and unpausing clear the baseline, so changes made during a pause are folded
    // into the next baseline and not reported.
    paused = on;
    baseline = null;
  }
  
  public synchronized void setDir(File dirIn) {
    // Clearing the baseline keeps the old directory's paths from being reported as removed.
    dir = dirIn;
    baseline = null;
  }
  
  /**
   * Fills the baseline only when it is null; a scan error is logged at debug level and leaves it
   * null, so the next pulse builds it instead.
   */
  private synchronized void baseline() {
    Object lock = watcher.getLock();
    synchronized(lock) {
      if (baseline == null) {
        try {
          thistime.clear();
          this.makeFileMap(dir, thistime);
          baseline = new HashMap<String, Long>(thistime);
        } catch (Throwable th) {
          cat.debug("Error checking directory: " + th.getMessage(), th);
        }
      }
    }
  }
  
  

  //get called by pulse
  public synchronized void pulse() {
    if (paused) return;
    
    // Lock order is this object's monitor first, then the watcher's lock; other code taking both
    // should follow the same order.
    Object lock = watcher.getLock();
    synchronized(lock) {
      try {
        thistime.clear();
        this.makeFileMap(dir, thistime);


        // if we don't have a baseline, set it and start listening... 
        if (baseline == null) {
          baseline = new HashMap<String, Long>(thistime);
          return;
        }


        // check for removed, new or changed
        added.clear();
        changed.clear();
        removed.clear();

        // First pass: paths in the baseline but missing from this scan are removed.
        for (String fName : baseline.keySet()) {
          Long ts = thistime.get(fName);
          if (ts == null) {
            cat.debug("File "+ fName + " was removed.");
            removed.add(fName);
          }
        }

        // Second pass: new paths are added, and differing timestamps mean changed; for example,
        // baseline {a:100, b:200} against scan {a:100, b:250, c:300} gives changed [b], added [c]
        // and removed [].
        for (String fName : thistime.keySet()) {
          Long thisMod = thistime.get(fName);
          Long baseMod = baseline.get(fName);

          if (baseMod == null) {
            cat.debug("File " + fName + " is new.");
            added.add(fName);
            continue;
          }

          // has this file been touched?
          if (baseMod.longValue() != thisMod.longValue()) {
            cat.debug("File " + fName + " has been touched.");
            changed.add(fName);
            continue;
          }
        }

        // The baseline is updated in place before the callback, so an exception thrown by the
        // callback (caught below) does not cause the same changes to be reported again.
        baseline.clear();
        baseline.putAll(thistime);

        if (added.size() > 0 || changed.size() > 0 || removed.size() > 0) {
          watcher.dirContentsChanged(added, changed, removed);
        }


      } catch (Throwable th) {
        // A failure during the scan is caught before the baseline is replaced, so the next pulse
        // compares against the old baseline.
        cat.debug("Error checking directory: " + th.getMessage(), th);
      }
    }
  }

  /**
   * Directories are recursed into and never stored as keys; because the filter is also applied to
   * subdirectories, a filter that rejects a directory stops descent into it.
   */
  private void makeFileMap(File dir, Map<String, Long> map) {
    if (cat.isDebugEnabled()) {
      cat.debug("Scanning directory for changes: " + dir);
    }
    File[] files;
    if (filter == null)
      files = dir.listFiles();
    else
      files = dir.listFiles(filter);

    for (File file : files) {
      if (file.isDirectory())
        makeFileMap(file, map);
      else
        map.put(this.getNameOf(file), new Long(file.lastModified()));
    }
  }

  /**
   * The canonical path is preferred so the same file maps to the same key on every scan; the
   * absolute path is used if canonicalisation fails.
   */
  private String getNameOf(File file) {
    try {
      return file.getCanonicalPath();
    } catch (IOException ioe) {
      return file.getAbsolutePath();
    }
  }  
}
