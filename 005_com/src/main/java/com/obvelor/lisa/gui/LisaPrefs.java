package com.obvelor.lisa.gui;

import com.obvelor.util.ISessionState;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The user's persistent workstation preferences (window places, recent entries, choices),
 * kept as serialized objects in a file under the user's home directory.
 */
public class LisaPrefs implements ISessionState {

	private static final Log log = LogFactory.getLog(LisaPrefs.class);

	private static LisaPrefs instance;

	private final File file;
	private final Map<String, Object> prefs = new HashMap<String, Object>();
	private boolean dirty;

	private LisaPrefs(File file) {
		this.file = file;
		load();
	}

	/**
	 * The one preferences object, also usable as the session state of prefill combos.
	 */
	public static synchronized LisaPrefs getLisaPrefsObj() {
		if (instance == null) {
			instance = new LisaPrefs(new File(new File(System.getProperty("user.home"), ".lisa"), "lisa.prefs"));
			com.obvelor.util.Dependencies.setSessionStateObj(instance);
		}
		return instance;
	}

	/** The stored value, or null. */
	public static Object getPersistentPref(String key) {
		return getLisaPrefsObj().getObjectFromState(key);
	}

	/** Store a value (must be serializable to outlive the session) and save. */
	public static void setPersistentPref(String key, Object value) {
		getLisaPrefsObj().put(key, value);
	}

	/** Remove a value and save. */
	public static void removePersistentPref(String key) {
		LisaPrefs p = getLisaPrefsObj();
		synchronized (p) {
			if (p.prefs.remove(key) != null)
				p.dirty = true;
		}
		p.save(false);
	}

	/**
	 * Write the preferences to their file.
	 * @param force write even if nothing changed
	 */
	public static void savePersistentPrefs(boolean force) {
		getLisaPrefsObj().save(force);
	}

	/** A stored number (or numeric text), else the default. */
	public static int getInt(String key, int def) {
		Object o = getPersistentPref(key);
		if (o instanceof Number)
			return ((Number)o).intValue();
		if (o != null) {
			try {
				return Integer.parseInt(o.toString().trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}
		return def;
	}

	/** A stored number (or numeric text), else the default. */
	public static long getLong(String key, long def) {
		Object o = getPersistentPref(key);
		if (o instanceof Number)
			return ((Number)o).longValue();
		if (o != null) {
			try {
				return Long.parseLong(o.toString().trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}
		return def;
	}

	/** A stored boolean (or "true"/"false" text), else the default. */
	public static boolean getBool(String key, boolean def) {
		Object o = getPersistentPref(key);
		if (o instanceof Boolean)
			return ((Boolean)o).booleanValue();
		if (o != null)
			return Boolean.parseBoolean(o.toString().trim());
		return def;
	}

	public synchronized Object getObjectFromState(String key) {
		return prefs.get(key);
	}

	public void putObjectInState(String key, Serializable value) {
		put(key, value);
	}

	private void put(String key, Object value) {
		synchronized (this) {
			if (value == null)
				prefs.remove(key);
			else
				prefs.put(key, value);
			dirty = true;
		}
		save(false);
	}

	@SuppressWarnings("unchecked")
	private synchronized void load() {
		if (!file.isFile())
			return;
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			Object o = in.readObject();
			if (o instanceof Map)
				prefs.putAll((Map<String, Object>)o);
		} catch (Exception e) {
			log.warn("Cannot read preferences " + file + ": " + e);
		}
	}

	private synchronized void save(boolean force) {
		if (!dirty && !force)
			return;
		HashMap<String, Object> out = new HashMap<String, Object>();
		for (Map.Entry<String, Object> e : prefs.entrySet()) {
			if (e.getValue() instanceof Serializable)
				out.put(e.getKey(), e.getValue());
		}
		File dir = file.getParentFile();
		if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
			log.warn("Cannot make " + dir);
			return;
		}
		try (ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(file))) {
			os.writeObject(out);
			dirty = false;
		} catch (Exception e) {
			log.warn("Cannot write preferences " + file + ": " + e);
		}
	}
}
