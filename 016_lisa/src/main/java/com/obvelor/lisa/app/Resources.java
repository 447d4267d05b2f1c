/*
 * Resolves localized strings, string arrays, booleans and icons for modules by mapping each module
 * key to a ResourceBundle base name and loading bundles lazily per locale. The static initializer
 * registers every ModuleInfo the core helper reports, and register and deregister then maintain
 * that key-to-basename map. Every string lookup funnels into get(Locale, moduleKey, key, ...),
 * which returns the key itself when a bundle or key is missing. getAll, getBoolean, getIcon and
 * the "module#key" overloads build on that result. Icons come from a soft-valued cache, with a
 * drawn placeholder in GUI mode when loading fails.
 */
package com.obvelor.lisa.app;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.processors.persistence.ModuleInfo;
import com.obvelor.lisa.app.helpers.LisaCoreHelper;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.app.module.ModuleModule;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;

/**
 * Simple lookup class for ResourceBundle keys to get property values.
 * This class stores a single ResourceBundle per plugin basename and locale; deregistering
 * a module drops its loaded bundles so they are looked up again on next use.
 *
 * Public entrypoints:
 *   get[All|Boolean|Icon]
 *
 * Package entrypoints:
 *   register
 *   deregister
 *
 */
public class Resources {


	/**
	 * Outer key is the locale, inner key the module key. An inner map is created on the first
	 * lookup for a locale, and a bundle is stored only after it loads, so a failed load is tried
	 * again on every later call.
	 */
	private static Map<Locale, Map<String, ResourceBundle>> bundles = new HashMap<Locale, Map<String, ResourceBundle>>();
	private static Map<String, String> pluginBaseNames = new HashMap<String, String>();

	/**
	 * Must be declared before the static block below, which reads it while the class initializes,
	 * because static initializers run in textual order.
	 */
	private static LisaCoreHelper coreHelper = ModuleUtils.getModuleHelper(LisaCoreHelper.class);

	/**
	 * Keys are resolved icon names, not module keys, so two resource keys naming the same file
	 * share one icon. Soft values let the collector drop icons under memory pressure, and a
	 * dropped icon is simply loaded again.
	 */
	private static LoadingCache<String, ImageIcon> iconCache = CacheBuilder.newBuilder().softValues().build(
		new CacheLoader<String, ImageIcon>() {
			// Returning null from a Guava CacheLoader makes the cache throw, which getIcon catches
			// and turns into the placeholder.
			@Override public ImageIcon load(String name) throws Exception {
				return coreHelper.loadIconNoDefault(name, true);
			}
		}
	);

	/**
	 * Separates the module key from the resource key, e.g. "core#menu.open" splits into module
	 * "core" and key "menu.open".
	 */
	public static final String I18N_SEP = "#";

	static {
		for (ModuleInfo moduleInfo : coreHelper.getModuleInfos()) {
			register(moduleInfo);
		}
	}

	/**
	 * Each entry is validated in turn, so an invalid entry throws after earlier entries in the
	 * same call are already registered.
	 */
	static void register(ModuleInfo... moduleInfos) {
		for(ModuleInfo moduleInfo : moduleInfos) {
			String moduleKey = moduleInfo.getKey();
			String baseName = moduleInfo.getBundle();
            if (moduleKey == null || moduleKey.length() == 0) {
                throw new IllegalArgumentException(ModuleModule.resources.get("autogen.app.Resources.str.0"));
            }
            if (baseName == null || baseName.length() == 0) {
                throw new IllegalArgumentException(ModuleModule.resources.get("autogen.app.Resources.str.1"));
            }
            // Replacing the base name of an existing key does not evict bundles already loaded
            // under that key; they are still served until deregister.
            pluginBaseNames.put(moduleKey, baseName);
        }
	}

	/**
	 * Applies the same checks as register, although only the key is used for removal.
	 */
	static void deregister(ModuleInfo... moduleInfos) {
		for(ModuleInfo moduleInfo : moduleInfos) {
			String moduleKey = moduleInfo.getKey();
			String baseName = moduleInfo.getBundle();
            if (moduleKey == null || moduleKey.length() == 0) {
                throw new IllegalArgumentException(ModuleModule.resources.get("autogen.app.Resources.str.0"));
            }
            if (baseName == null || baseName.length() == 0) {
                throw new IllegalArgumentException(ModuleModule.resources.get("autogen.app.Resources.str.1"));
            }
            pluginBaseNames.remove(moduleKey);
			// Evicting the module from every locale's map forces a fresh ResourceBundle.getBundle
			// on the next lookup.
			Collection<Map<String, ResourceBundle>> maps = bundles.values();
			for(Map<String, ResourceBundle> map : maps) {
				map.remove(moduleKey);
			}
        }
	}

	public static String get(@NonNls String moduleKey, @NonNls String key, Object... substitutions) {
		return get(Locale.getDefault(), moduleKey, key, substitutions);
	}

	/**
	 * An unloadable bundle returns the key unchanged. A bundle that lacks the key uses the key as
	 * the format text, so substitutions are still applied to it.
	 */
	public static String get(Locale locale, @NonNls String moduleKey, @NonNls String key, Object... substitutions) {

		// The inner Map acts as a per Locale cache of ResourceBundles keyed by moduleKey.
		if (!bundles.containsKey(locale)) {
			bundles.put(locale, new HashMap<String, ResourceBundle>());
		}

		Map<String, ResourceBundle> map = bundles.get(locale);
		if (!map.containsKey(moduleKey)) {
			String baseName = pluginBaseNames.get(moduleKey);
			if (baseName != null && baseName.length() > 0) {
				try {
					// getBundle applies the standard locale fallback, so a parent-locale or base
					// bundle may be cached under this locale.
					ResourceBundle bundle = ResourceBundle.getBundle(baseName, locale);
					map.put(moduleKey, bundle);
				} catch (MissingResourceException e) {
					System.err.println("Unable to load ResourceBundle for moduleKey [" + moduleKey + "] baseName [" + baseName + "] locale [" + locale + "]");			// NOI18N, this is for developers
					e.printStackTrace();
				}
			} else {
				System.err.println("Unable to load ResourceBundle for moduleKey [" + moduleKey + "] due to lack of baseName [" + baseName +  "] while looking up key [" + key + "]");	// NOI18N, this is for developers
			}
		}

		if (map.containsKey(moduleKey)) {
			String text = null;
			try {
				text = map.get(moduleKey).getString(key);	// ResourceBundle getString caches as well...no need to repeat here
			} catch(MissingResourceException e) {			// missing key falls back to the key itself below
			}
			if (text == null) {
				// The warning is suppressed for keys that end in a dot and digits and do not start
				// with "autogen.", e.g. "menu.3", which getAll probes until one is missing. Every
				// other missing key logs a stack trace.
				if ( !key.startsWith("autogen.") && key.matches(".*\\.\\d+")){
					//generated key
				}else{
					System.err.println("ResourceBundle for moduleKey [" + moduleKey + "] did not contain key [" + key + "], returning key directly");	// NOI18N, this is for developers
					System.err.println("Check key [" + key + "] at ");
						new Exception("Stack trace for debug purposes").printStackTrace();
				}
				// Callers detect a miss by comparing the result with the key they asked for.
				text = key;
			}

			// MessageFormat treats quotes and braces specially, so text goes through it only when
			// there are substitutions, and a value like "it's" is otherwise returned untouched.
			if (substitutions != null && substitutions.length != 0) {
				return MessageFormat.format(text, substitutions);
			} else {
				return text;
			}
		} else {
			System.err.println("Unable to load ResourceBundle for moduleKey [" + moduleKey + "] while looking up key [" + key + "]");	// NOI18N, this is for developers
		}

		// Reached only when no bundle could be loaded for the module.
		return key;
	}

	public static String[] getAll(@NonNls String moduleKey, @NonNls String keyPrefix) {
		return getAll(Locale.getDefault(), moduleKey, keyPrefix);
	}

	/**
	 * Reads keyPrefix+1, keyPrefix+2, and so on until a result equals its probed key. For example,
	 * prefix "menu." with "menu.1" and "menu.2" defined yields two entries and stops at "menu.3".
	 * A gap in the numbering ends the array.
	 */
	public static String[] getAll(Locale locale, @NonNls String moduleKey, @NonNls String keyPrefix) {

		List<String> work = new ArrayList<String>();

		int number = 1;
		String text = null;
		while (!(text = get(locale, moduleKey, keyPrefix + number)).equals(keyPrefix + number)) {
			// A lone "." becomes an empty string and a leading "." becomes a space, so properties
			// files can hold empty or space-led entries.
			if (".".equals(text)) {
				text = "";
			}
			if (text.startsWith(".")) {
				text = " " + text.substring(1);
			}
			work.add(text);
			number++;
		}
		return work.toArray(new String[work.size()]);
	}

	public static boolean getBoolean(@NonNls String moduleKey, @NonNls String key) {
		String value = get(moduleKey, key);
		// Boolean.valueOf is true only for "true" ignoring case. A missing key returns the key
		// itself, which gives false unless the key is literally "true".
		return value != null && value.length() != 0 ? Boolean.valueOf(value) : false;
	}

	public static ImageIcon getIcon(@NonNls String moduleKey, @NonNls String key, Object... substitutions) {
		return getIcon(Locale.getDefault(), moduleKey, key, substitutions);
	}

	/**
	 * The resolved value is the icon name passed to the cache. Outside GUI mode this returns null
	 * without touching the cache.
	 */
	public static ImageIcon getIcon(Locale locale, @NonNls String moduleKey, @NonNls String key, Object... substitutions) {

		String text = get(locale, moduleKey, key, substitutions);
		if (coreHelper.isGUI()) {
			if (text != null) {
				try {
					// Catching Throwable sends any load failure, checked or not, to the
					// placeholder. Failed loads are not cached, so each call tries again.
					return iconCache.get(text);
				} catch (Throwable t) {
					System.err.println("Unable to load Icon for moduleKey [" + moduleKey + "] while looking up key [" + key + "]");	// NOI18N, this is for developers
					t.printStackTrace(System.err);
				}
			}
			return getMissingIcon();
		}
		return null;
	}

	/**
	 * Created on first need and then shared by all callers; it is null outside GUI mode.
	 */
	public static ImageIcon getMissingIcon() {
		if (!coreHelper.isGUI()) {
			return null;
		}
		if (missingIcon == null) {
			missingIcon = new MissingIcon();
		}
		return missingIcon;
	}

	/**
	 * Unlike the String overload, input without a separator yields the placeholder rather than
	 * passing through.
	 */
	public static ImageIcon getIcon(String moduleAndKey, Object... substitutions) {
		if (moduleAndKey == null) {
			return getMissingIcon();
		}

		int index = moduleAndKey.indexOf(I18N_SEP);
		return index == -1 ? getMissingIcon() : getIcon(
				moduleAndKey.substring(0, index),
				moduleAndKey.substring(index + 1),
				substitutions);
	}

	/**
	 * Input without a separator, or with one at index 0, is returned as given, so plain text
	 * passes through. An unresolved key returns the whole combined string, e.g. "core#x" stays
	 * "core#x", which keeps the module visible.
	 */
	public static String get(String moduleAndKey, Object... substitutions) {
		if (moduleAndKey == null) {
			return null;
		}

		int index = moduleAndKey.indexOf(I18N_SEP);

		// not valid, pass it on :-)
		if (index <= 0) {
			return moduleAndKey;
		}

		String moduleKey = moduleAndKey.substring(0, index);
		String resourceKey = moduleAndKey.substring(index + 1);
		String ret = get(moduleKey, resourceKey, substitutions);
		if (resourceKey.equals(ret)) {
			// key not found
			return moduleAndKey;
		}
		return ret;
	}

    /**
     * Binds one module key so module code can call get(key) without repeating it. Every method
     * delegates to the static methods, and getBoolean always uses the default locale.
     */
    public static class Wrapper {
		private String moduleKey;
		public Wrapper(@NonNls String moduleKey) {
			this.moduleKey = moduleKey;
		}
		public String get(@NonNls String key, String... substitutions) {
			// The cast makes the call bind to the Object... overload instead of recursing into
			// this one.
			return get(key, (Object[])substitutions);
		}
		public String get(@NonNls String key, Object... substitutions) {
			return get(Locale.getDefault(), key, substitutions);
		}
		public String get(Locale locale, @NonNls String key, Object... substitutions) {
			return Resources.get(locale, moduleKey, key, substitutions);
		}
		public String[] getAll(@NonNls String keyPrefix) {
			return getAll(Locale.getDefault(), keyPrefix);
		}
		public String[] getAll(Locale locale, @NonNls String keyPrefix) {
			return Resources.getAll(locale, moduleKey, keyPrefix);
		}
		public boolean getBoolean(@NonNls String key) {
			return Resources.getBoolean(moduleKey, key);
		}
		public ImageIcon getIcon(@NonNls String key, Object... substitutions) {
			return getIcon(Locale.getDefault(), key, substitutions);
		}
		public ImageIcon getIcon(Locale locale, @NonNls String key, Object... substitutions) {
			return Resources.getIcon(locale, moduleKey, key, substitutions);
		}
	}

	/**
	 * A red 16x16 box with a centered question mark, drawn once into an ARGB image.
	 */
	private static class MissingIcon extends ImageIcon {
		private static final long serialVersionUID = -614947737346378786L;

		private static final int SIZE = 16;

		private MissingIcon() {
			BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = (Graphics2D)image.getGraphics();
			g.setColor(Color.red);
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

			String txt = "?";
			// center the text in the icon
			Rectangle2D stringBounds = g.getFont().getStringBounds(txt, g.getFontRenderContext());
			// For string bounds 7 wide and 12 high, dx=(16-7)/2=4.5 and dy=(16-12)/2=2. The
			// baseline is dy plus the ascent, because drawString positions text by its baseline.
			double dy = (SIZE - stringBounds.getHeight()) / 2d;
			double dx = (SIZE - stringBounds.getWidth()) / 2d;

			g.drawString(txt, (float)dx, (float)(dy + g.getFontMetrics().getAscent()));
			// drawRect covers width+1 pixels, so the border runs from pixel 1 to pixel 15 on each
			// axis.
			g.drawRect(1, 1, SIZE - 2, SIZE - 2);

			setImage(image);
		}
	}

	/**
	 * Has no initializer, so it stays null until getMissingIcon first fills it.
	 */
	private static ImageIcon missingIcon; // set when needed
}
