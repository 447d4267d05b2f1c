package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;

import org.w3c.dom.Element;

/**
 * A value that is entered as text: a primitive, its wrapper, a String, a big number, a Class or a
 * URL. Text with {{property}} references is parsed at run time.
 */
public class SimpleObj extends DynObject {
	private static final long serialVersionUID = 1L;

	static final String VALUE_TAG = "Value";

	private static final Class[] SIMPLE = { String.class, Boolean.class, Byte.class, Character.class, Short.class,
			Integer.class, Long.class, Float.class, Double.class, BigDecimal.class, BigInteger.class, Class.class,
			java.net.URL.class };

	private transient Object runValue;
	private transient boolean reconstituted;

	public SimpleObj(Class cls) {
		super(cls);
	}

	public static boolean isSimple(Class cls) {
		if (cls.isPrimitive())
			return true;
		for (Class c : SIMPLE)
			if (c == cls)
				return true;
		return false;
	}

	static boolean isSimpleName(String name) {
		if (primitive(name) != null)
			return true;
		for (Class c : SIMPLE)
			if (c.getName().equals(name))
				return true;
		return false;
	}

	/**
	 * The text form of a simple value.
	 */
	public static String makeString(Object o) {
		if (o == null)
			return null;
		if (o instanceof Class)
			return ((Class) o).getName();
		return o.toString();
	}

	public boolean isSimple() {
		return true;
	}

	/**
	 * Turns text into a value of the given class.
	 */
	public static Object fromString(String s, Class cls) throws DynExecEx {
		if (s == null)
			return null;
		try {
			if (cls == String.class || cls == Object.class)
				return s;
			if (cls == boolean.class || cls == Boolean.class)
				return Boolean.valueOf(s.trim());
			if (cls == char.class || cls == Character.class)
				return s.length() == 0 ? Character.valueOf((char) 0) : Character.valueOf(s.charAt(0));
			if (cls == byte.class || cls == Byte.class)
				return Byte.valueOf(s.trim());
			if (cls == short.class || cls == Short.class)
				return Short.valueOf(s.trim());
			if (cls == int.class || cls == Integer.class)
				return Integer.valueOf(s.trim());
			if (cls == long.class || cls == Long.class)
				return Long.valueOf(s.trim());
			if (cls == float.class || cls == Float.class)
				return Float.valueOf(s.trim());
			if (cls == double.class || cls == Double.class)
				return Double.valueOf(s.trim());
			if (cls == BigDecimal.class)
				return new BigDecimal(s.trim());
			if (cls == BigInteger.class)
				return new BigInteger(s.trim());
			if (cls == Class.class)
				return loadClass(s.trim());
			if (cls == java.net.URL.class)
				return new java.net.URL(s.trim());
		} catch (DynExecEx ex) {
			throw ex;
		} catch (Exception ex) {
			throw new DynExecEx("Cannot make a " + cls.getName() + " of '" + s + "'", ex);
		}
		return s;
	}

	/**
	 * Works out the value for this run from the property or the entered text; the text itself is
	 * kept.
	 */
	public void reconstitute(TestExec ts) throws DynExecEx {
		if (isVoid())
			return;
		Object p = getPropValue(ts);
		if (p == null && value instanceof String)
			p = ts.parseInState((String) value);
		runValue = p instanceof String ? fromString((String) p, getValueClass()) : p != null ? p : value;
		reconstituted = true;
		super.reconstitute(ts);
	}

	public Object getValue() throws DynExecEx {
		if (isNull)
			return null;
		if (reconstituted)
			return runValue;
		if (value instanceof String && getValueClass() != String.class && getValueClass() != Object.class
				&& ((String) value).indexOf("{{") < 0)
			return fromString((String) value, getValueClass());
		return value;
	}

	public void setValue(Object value) {
		super.setValue(value);
		reconstituted = false;
	}

	public void setPropForValue(String propForValue) {
		super.setPropForValue(propForValue);
		reconstituted = false;
	}

	public void fillAllPropertiesReferenced(Collection c) {
		if (value instanceof String)
			TestExec.getKeysFromString(c, (String) value);
		super.fillAllPropertiesReferenced(c);
	}

	protected void readSubXML(Element e, ClassLoader loader, boolean loadClasses) {
		value = XMLUtils.findChildGetItsText(e, VALUE_TAG);
	}

	protected void writeSubXML(PrintWriter pw) {
		if (!isNull)
			XMLUtils.streamTagAndChild(pw, VALUE_TAG, makeString(value));
	}

	public DynObjectEditorBase getSwingEditor(boolean readOnly) {
		return new DynObjectEditorBase(readOnly);
	}

	public String toString() {
		return isNull ? "null" : String.valueOf(makeString(value));
	}
}
