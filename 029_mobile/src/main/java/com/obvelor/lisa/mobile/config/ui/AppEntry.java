/*
 * Groups the app info maps reported by an AppPath into one entry per app name and normalized
 * version, and gives each entry a display label. loadAppIDs builds a fresh entry for each info
 * map, merges it into an equal entry already found, then sorts the result by label. Equality and
 * hashing use only the name and the normalized version, while the label also lists the platforms
 * found across all merged info maps.
 */
package com.obvelor.lisa.mobile.config.ui;

import com.obvelor.lisa.mobile.config.AppPath;
import com.obvelor.lisa.mobile.config.MobilePlatform;
import com.obvelor.lisa.mobile.utils.MobileSessionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppEntry implements Comparable<AppEntry> {
	
	public static List<AppEntry> loadAppIDs(AppPath appPath) {
		List<AppEntry> appNames = new ArrayList<AppEntry>();
		
        Map<File, Map<String, Object>> apps = appPath.listAvailableApps();
        for (Map<String, Object> info : apps.values()) {
        	String name = MobileSessionUtils.getAppName(info);
        	String id = MobileSessionUtils.getAppID(info);
        	String version = MobileSessionUtils.getAppVersion(info);
        	AppEntry appEntry = new AppEntry(name, id, version);
        	
        	// indexOf goes through equals, so an info map with a matching name and version "3"
        	// joins an entry holding "3.0".
        	int index = appNames.indexOf(appEntry);
        	if (index != -1) {
        		appEntry = appNames.get(index);
        	} else {
        		appNames.add(appEntry);
        	}
			
			// Added after the lookup so the info lands on the kept entry, not on a discarded
			// duplicate.
			appEntry.addInfo(info);
        }
        
        // Sorting compares toString labels, so entries order by name, then version text, then
        // platform list.
        Collections.sort(appNames);
		return appNames;
	}
	
	private final String name;
	private final String id;
	private final String version;
	/**
	 * Key used by equals and hashCode in place of the raw version.
	 */
	private final String normalizedVersion;
	/**
	 * Every info map merged into this entry; toString reads platforms from all of them.
	 */
	private final List<Map<String, Object>> infos = new ArrayList<Map<String,Object>>();
	
	public AppEntry(String name, String id, String version) {
		this.name = name;
		this.id = id;
		this.version = version;
		this.normalizedVersion = normalizeVersion(version);
	}
	
	public void addInfo(Map<String, Object> info) {
		infos.add(info);
	}
	
	public List<Map<String, Object>> getInfos() {
		return infos;
	}
	
	String getId() {
		return id;
	}
	
	String getVersion() {
		return version;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer(name);
		if (!version.isEmpty()) {
			sb.append(" ");
			sb.append(version);
		}
		
		// A set, so a platform reported by several info maps appears once.
		Set<MobilePlatform> supportedPlatforms = new HashSet<MobilePlatform>();
		for (Map<String, Object> info : infos) {
			for (MobilePlatform platform : MobilePlatform.values()) {
				if (MobileSessionUtils.isPlatform(platform, info)) {
					supportedPlatforms.add(platform);
				}
			}
		}
		
		if (!supportedPlatforms.isEmpty()) {
			sb.append(" (");
			boolean hasPrev = false;
			// Walks the enum rather than the set, giving declaration order; e.g. name "Demo" and
			// version "2" give "Demo 2" followed by the platform names in parentheses, separated
			// by commas.
			for (MobilePlatform platform : MobilePlatform.values()) {
				if (supportedPlatforms.contains(platform)) {
					if (hasPrev) {
						sb.append(", ");
					}
					sb.append(platform.name());
					hasPrev = true;
				}
			}
			sb.append(")");
		}
		
		return sb.toString();
	}
	
	@Override
	public int hashCode() {
		return name.hashCode() ^ normalizedVersion.hashCode();
	}
	
	/**
	 * A null argument sorts before this entry.
	 */
	@Override
	public int compareTo(AppEntry o) {
		if (o != null) {
			return toString().compareTo(o.toString());
		} else {
			return 1;
		}
	}
	
	@Override
	public boolean equals(Object o) {
		if (o != null && o instanceof AppEntry) {
			AppEntry other = (AppEntry)o;
			return	name.equals(other.name) &&
					normalizedVersion.equals(other.normalizedVersion);
		} else {
			return false;
		}
	}

	/**
	 * A version with no dot gets ".0" appended, so "2" becomes "2.0"; empty and dotted versions
	 * pass through unchanged.
	 */
	private String normalizeVersion(String version) {
		if (!version.isEmpty() && !version.contains(".")) {
			return version + ".0";
		} else {
			return version;
		}
	}
}
