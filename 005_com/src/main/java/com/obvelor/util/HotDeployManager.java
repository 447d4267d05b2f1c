/*
 * Keeps one shared registry that maps the uid of every hot-deploy class loader it has seen to the
 * newest loader replacing it, and rebuilds loaders on request. A reset call first redirects to the
 * newest loader for the one given, rebuilds it through reset0, then rebuilds every other
 * registered loader with the same hot-deploy path, and finally calls ClassDoc.reset(). reset0
 * stops watching, runs an optional callback, builds a replacement from the old loader's parent,
 * extra URLs, path and watcher action, repoints the map, and restores the watch state.
 */
package com.obvelor.util;

import com.obvelor.util.javadoc.ClassDoc;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HotDeployManager {
	private static final Log cat = LogFactory.getLog("com.obvelor.util.HotDeployManager");
			
	private static final HotDeployManager instance = new HotDeployManager();
	
	/**
	 * Keys are uids of old and new loaders alike; values are the current replacement, and this
	 * code only adds or overwrites entries.
	 */
	private Map<Long, HotDeployClassLoader>latest = new HashMap<Long, HotDeployClassLoader>();
	
	/**
	 * Names are lowercased first, so "Lib.JAR" is accepted, while any dot-prefixed name such as
	 * ".cache.jar" is rejected even if it is a directory.
	 */
	private static FileFilter ff = new FileFilter() {
		String[] extensions = { ".jar", ".zip" };
		
		public boolean accept(File f) {
			String name = f.getName().toLowerCase();
			
			if (name.startsWith(".")) {
				return false;
			}
			
			if (f.isDirectory()) {
				return true;
			}
			
			for (String extension : extensions) {
				if (name.endsWith(extension)) {
					return true;
				}
			}
			
			return false;
		}
	};

	public static HotDeployManager getInstance() {
		return instance;
	}
	
	private HotDeployManager() {
	}
	
	public HotDeployClassLoader getLatestClassLoader(HotDeployClassLoader cl) {
		return getLatestClassLoader(cl.getUid());
	}
	
	/**
	 * Returns null for a uid that was never registered.
	 */
	public HotDeployClassLoader getLatestClassLoader(long uid) {
		return latest.get(uid);
	}
	
	/**
	 * Keys the loader by its own uid, so looking up a new loader's uid returns that loader itself.
	 */
	void insert(HotDeployClassLoader cl) {
		latest.put(cl.getUid(), cl);
	}
	
	public synchronized HotDeployClassLoader reset(HotDeployClassLoader cl) {
		return reset(cl, null);
	}
	
	public synchronized HotDeployClassLoader reset(HotDeployClassLoader cl, Runnable runner) {
		// A stale loader is swapped for its newest replacement; if none is registered, the given
		// loader itself is rebuilt.
		HotDeployClassLoader ccl = getLatestClassLoader(cl);
		
		if (ccl == null) {
			cat.debug("Couldn't find latest HDCL for HDCL (" + cl.getUid()+ ") - probably a error condition - please send log files to support");
		} else if (cl.getUid() != ccl.getUid()) {
			cat.debug("Asked to Reset HDCL (" + cl.getUid()+ ") but wasn't latest, Resetting HDCL (" + ccl.getUid() +  ") instead");
			cl = ccl;
		}
		
		HotDeployClassLoader ncl = reset0(cl, runner);
		
		Set<HotDeployClassLoader> toBeReset = new HashSet<HotDeployClassLoader>();
		
		// Gathers the other loaders on the same path, comparing against the new loader's uid so
		// that keys just repointed to it are skipped; the set makes a loader that is the value of
		// several keys be rebuilt once.
		for (Map.Entry<Long, HotDeployClassLoader> entry : latest.entrySet()) {
			if (ncl.getUid() != entry.getValue().getUid()) {
				if (entry.getValue().getHotDeployPath().equals(cl.getHotDeployPath())) {
					toBeReset.add(entry.getValue());
				}
			}
		}
		
		if (cat.isDebugEnabled()) {
			if (toBeReset.size() > 0) {
				cat.debug("While Resetting HDCL (" + cl.getUid()+ "), Resetting " + toBeReset.size() + " ancellary HDCL with same hotdeploy path");
			} else {
				cat.debug("Will Reset " + toBeReset.size() + " HDCLs...");
			}
		}
		
		for (HotDeployClassLoader loader : toBeReset) {
			reset0(loader, null);
		}
		
		ClassDoc.reset();
		
		return ncl;
	}

	private HotDeployClassLoader reset0(HotDeployClassLoader cl, Runnable runner) {
		cat.debug("Resetting HDCL (" + cl.getUid()+ ") " + cl.getHotDeployPath());
		
		// The watch state is read before stopWatching, since stopping would change what these
		// report.
		boolean isWatching = cl.isStartedWatching();
		boolean isWatchingPaused = cl.isPausedWatching();
		DirectoryWatchI watcherAction = cl.getWatcherAction();
		
		cl.stopWatching();
		
		// The callback runs while the old loader is no longer watching and before its replacement
		// exists.
		if (runner != null) {
			runner.run();
		}
		
		HotDeployClassLoader ncl = new HotDeployClassLoader(cl.getParent(), cl.getExtraURLs(), cl.getHotDeployPath(), watcherAction);
		
		insert(ncl); 
		
		// Besides the old uid, any key still pointing at the old loader is moved on, e.g. with
		// A->B and B reset to C, A then maps to C. Putting to existing keys changes no structure,
		// so iterating while putting is allowed.
		latest.put(cl.getUid(), ncl);
		for (Map.Entry<Long, HotDeployClassLoader> entry : latest.entrySet()) {
			if (entry.getValue().getUid() == cl.getUid()) {
				latest.put(entry.getKey(), ncl);
			}
		}
		
		// Pause state is applied before startWatching so a paused loader resumes watching in the
		// paused state.
		if (isWatchingPaused) {
			ncl.pauseWatching();
		} else {
			ncl.unpauseWatching();
		}
		
		if (isWatching) {
			ncl.startWatching();
		}
		
		cat.debug("Reset HDCL (" + cl.getUid() + ") -> HDCL (" + ncl.getUid() + ")");
		
		return ncl;
	}
}
