package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.Assertion;
import com.obvelor.lisa.annotations.Companion;
import com.obvelor.lisa.annotations.DataSet;
import com.obvelor.lisa.annotations.Filter;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.app.Resources;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Registry of the element types: finds the controller and editor of a runtime class (named by
 * its @Step/@Assertion/@Filter/@Companion/@DataSet annotation) and reads the legacy type map,
 * a properties resource "typemap.properties" whose value per key is a comma list (a system
 * property of the same name is used when the map has no entry). A plug-in class without
 * annotation names its controller and editor in its own type map entry.
 */
public class Intersections {

	private static final Log log = LogFactory.getLog(Intersections.class);

	/** classpath resource of the type map */
	public static final String TYPE_MAP_RESOURCE = "typemap.properties";

	private static Properties typeMap;

	/** kind of element: "nodes", "asserts", "filters", "companions" or "datasets" */
	private final String kind;

	public Intersections(String kind) {
		this.kind = kind;
	}

	public String getKind() {
		return kind;
	}

	/* ---------------- type map ---------------- */

	/** The type map (every copy of the resource on the class path, merged). */
	public static synchronized Properties getTypeMap() {
		if (typeMap == null) {
			Properties p = new Properties();
			try {
				ClassLoader cl = Intersections.class.getClassLoader();
				Enumeration<URL> urls = cl.getResources(TYPE_MAP_RESOURCE);
				while (urls.hasMoreElements()) {
					URL u = urls.nextElement();
					try (InputStream in = u.openStream()) {
						p.load(in);
					}
				}
			} catch (Exception e) {
				log.warn("Cannot read " + TYPE_MAP_RESOURCE + ": " + e);
			}
			typeMap = p;
		}
		return typeMap;
	}

	private static String lookup(String key) {
		String v = getTypeMap().getProperty(key);
		return v != null ? v : System.getProperty(key);
	}

	private static List<String> split(String v) {
		List<String> l = new ArrayList<String>();
		if (v == null)
			return l;
		for (String s : v.split(",")) {
			s = s.trim();
			if (s.length() > 0)
				l.add(s);
		}
		return l;
	}

	/** The entries of a category of the type map (empty if none). */
	public static String[] getNodesInCategory(String category) {
		return split(lookup(category)).toArray(new String[0]);
	}

	/**
	 * The class names listed under a key in the type map and in the system property of the same
	 * key, without repeats, as a comma list.
	 * @param section the part of the product asking (for the log)
	 */
	public static String getAggregateListOfClasses(String section, String key) {
		Set<String> all = new LinkedHashSet<String>();
		all.addAll(split(getTypeMap().getProperty(key)));
		all.addAll(split(System.getProperty(key)));
		if (log.isDebugEnabled())
			log.debug(section + ": " + key + " = " + all);
		return String.join(",", all);
	}

	/* ---------------- controllers and editors ---------------- */

	/** The [controller, editor, moduleKey, nameKey, descriptionKey] an annotated class names, or null. */
	private static String[] describe(Class<?> c) {
		Step s = c.getAnnotation(Step.class);
		if (s != null)
			return new String[] {s.controller(), s.editor(), s.moduleKey(), s.nameKey(), s.descriptionKey()};
		Assertion a = c.getAnnotation(Assertion.class);
		if (a != null)
			return new String[] {a.controller(), a.editor(), a.moduleKey(), a.nameKey(), a.descriptionKey()};
		Filter f = c.getAnnotation(Filter.class);
		if (f != null)
			return new String[] {f.controller(), f.editor(), f.moduleKey(), f.nameKey(), f.descriptionKey()};
		Companion co = c.getAnnotation(Companion.class);
		if (co != null)
			return new String[] {co.controller(), co.editor(), co.moduleKey(), co.nameKey(), co.descriptionKey()};
		DataSet d = c.getAnnotation(DataSet.class);
		if (d != null)
			return new String[] {d.controller(), d.editor(), d.moduleKey(), d.nameKey(), d.descriptionKey()};
		// a plug-in without annotation: its type map entry "controller,editor[,moduleKey#nameKey[,moduleKey#descriptionKey]]"
		List<String> t = split(getTypeMap().getProperty(c.getName()));
		if (t.size() >= 2)
			return new String[] {t.get(0), t.get(1), null, t.size() > 2 ? t.get(2) : null, t.size() > 3 ? t.get(3) : ""};
		return null;
	}

	/** The text of a key of describe(): "moduleKey#key" when the module is null. */
	private static String text(String moduleKey, String key) {
		return moduleKey == null ? Resources.get(key) : Resources.get(moduleKey, key);
	}

	private static Class<?> load(String className) {
		if (className == null || className.length() == 0)
			return null;
		try {
			return Class.forName(className, true, Intersections.class.getClassLoader());
		} catch (ClassNotFoundException | LinkageError e) {
			try {
				ClassLoader tcl = Thread.currentThread().getContextClassLoader();
				return tcl == null ? null : Class.forName(className, true, tcl);
			} catch (ClassNotFoundException | LinkageError e2) {
				log.warn("Cannot load type " + className + ": " + e2);
				return null;
			}
		}
	}

	private static Object make(String className) {
		Class<?> c = load(className);
		if (c == null)
			return null;
		try {
			return c.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			log.warn("Cannot make " + className + ": " + e);
			return null;
		}
	}

	/**
	 * A new controller for a runtime class (or a controller class itself), typed with it.
	 * @return the controller, or null if the class names none
	 */
	public static Controller makeControllerForTcClass(Class<?> tcClass) {
		if (tcClass == null)
			return null;
		if (Controller.class.isAssignableFrom(tcClass)) {
			Object o = make(tcClass.getName());
			return (Controller)o;
		}
		String[] d = describe(tcClass);
		if (d == null)
			return null;
		Object o = make(d[0]);
		if (!(o instanceof Controller))
			return null;
		Controller c = (Controller)o;
		c.setType(tcClass.getName());
		return c;
	}

	/** A new controller for a runtime class named by its class name. */
	public Controller makeControllerForTcClass(String type) {
		return makeControllerForTcClass(load(type));
	}

	/** A new editor for a runtime class named by its class name, or null. */
	public CustomEditor makeViewerForTcClass(String type) {
		Class<?> c = load(type);
		if (c == null)
			return null;
		String[] d = describe(c);
		if (d == null)
			return null;
		Object o = make(d[1]);
		return o instanceof CustomEditor ? (CustomEditor)o : null;
	}

	/** The shown name of a runtime class (its simple class name if it has no annotation). */
	public String getTypeNameForTypeClassName(String type) {
		Class<?> c = load(type);
		if (c == null)
			return type;
		String[] d = describe(c);
		if (d == null || d[3] == null)
			return c.getSimpleName();
		return text(d[2], d[3]);
	}

	private static FullTypeExplain explain(String type) {
		Class<?> c = load(type);
		String[] d = c == null ? null : describe(c);
		if (d == null)
			return new FullTypeExplain(type, type, "");
		if (d[3] == null)
			return new FullTypeExplain(type, c.getSimpleName(), "");
		return new FullTypeExplain(type, text(d[2], d[3]), text(d[2], d[4]));
	}

	/** The types of this kind registered in the type map (category named by the kind). */
	public List<FullTypeExplain> getFullyTypeExplainListForCustomEntries() {
		List<FullTypeExplain> l = new ArrayList<FullTypeExplain>();
		for (String type : getNodesInCategory(kind))
			l.add(explain(type));
		return l;
	}
}
