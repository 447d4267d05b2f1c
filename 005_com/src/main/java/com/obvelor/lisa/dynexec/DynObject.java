package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.XMLUtils;

import java.awt.Component;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A value of some Java class that a step builds, calls and stores: a simple value
 * ({@link SimpleObj}), an array ({@link ArrayObj}) or an object with setters and calls
 * ({@link ComplexObj}). It is saved in the test case as a DynObject element and rebuilt at run time
 * by {@link #reconstitute(TestExec)}.
 */
public abstract class DynObject implements Cloneable, Serializable {
	private static final long serialVersionUID = 1L;

	public static final String DYNOBJECT_TAG = "DynObject";
	public static final String CLASSNAME_TAG = "ClassName";
	static final String PROP_TAG = "PropForValue";
	static final String NULL_TAG = "IsNull";

	protected String className;
	protected transient Class valueClass;
	protected transient Object value;
	protected String propForValue;
	protected boolean isNull;
	protected List<Call> calls = new ArrayList<Call>();

	protected DynObject(Class cls) {
		valueClass = cls;
		className = cls == null ? null : cls.getName();
	}

	public static DynObject makeDynObjectOf(Class cls) {
		if (cls.isArray())
			return new ArrayObj(cls);
		if (SimpleObj.isSimple(cls))
			return new SimpleObj(cls);
		return new ComplexObj(cls);
	}

	public static DynObject makeDynObjectOf(String className, TestExec ts, TestNodeInfo ni, Component parent) throws DynExecEx {
		return makeDynObjectOf(loadClass(ts == null ? className : ts.parseInState(className)));
	}

	public static DynObject makeDynObjectFrom(Class cls, Object value) {
		DynObject d = makeDynObjectOf(cls);
		d.setValue(value);
		return d;
	}

	public static DynObject makeDynObjectFrom(Class cls, Object value, TestNodeInfo ni, Component parent) {
		return makeDynObjectFrom(cls, value);
	}

	public static DynObject readDynObject(Element e) throws DynExecEx {
		return readDynObject(e, null, true);
	}

	/**
	 * @param loader the class loader for the classes named, or null for the environment's
	 * @param loadClasses false to read the tree by class name only (the classes may not be on the
	 *            class path yet); they are then loaded when first needed
	 */
	public static DynObject readDynObject(Element e, ClassLoader loader, boolean loadClasses) throws DynExecEx {
		if (e == null)
			return null;
		String cn = XMLUtils.findChildGetItsText(e, CLASSNAME_TAG);
		if (cn == null)
			throw new DynExecEx("No " + CLASSNAME_TAG + " in " + DYNOBJECT_TAG);
		Class cls = loadClasses ? loadClass(cn, loader) : null;
		DynObject d;
		if (cn.startsWith("["))
			d = new ArrayObj(cls);
		else if (XMLUtils.findChildElement(e, SimpleObj.VALUE_TAG) != null || (cls != null ? SimpleObj.isSimple(cls) : SimpleObj.isSimpleName(cn)))
			d = new SimpleObj(cls);
		else
			d = new ComplexObj(cls);
		d.className = cn;
		d.propForValue = XMLUtils.findChildGetItsText(e, PROP_TAG);
		d.isNull = Boolean.parseBoolean(XMLUtils.findChildGetItsText(e, NULL_TAG));
		d.readSubXML(e, loader, loadClasses);
		for (Element ce : XMLUtils.findChildElements(e, Call.CALL_TAG)) {
			Call c = Call.readCall(ce, loader, loadClasses);
			c.setTargetObject(d);
			d.calls.add(c);
		}
		return d;
	}

	protected void readSubXML(Element e, ClassLoader loader, boolean loadClasses) throws DynExecEx {
	}

	public void writeXML(PrintWriter pw) {
		XMLUtils.streamOpenTag(pw, DYNOBJECT_TAG);
		XMLUtils.streamTagAndChild(pw, CLASSNAME_TAG, className);
		XMLUtils.streamTagAndChild(pw, PROP_TAG, propForValue);
		if (isNull)
			XMLUtils.streamTagAndChild(pw, NULL_TAG, "true");
		writeSubXML(pw);
		for (Call c : calls)
			c.writeXML(pw);
		XMLUtils.streamCloseTag(pw, DYNOBJECT_TAG);
	}

	protected void writeSubXML(PrintWriter pw) {
	}

	static Class loadClass(String name) throws DynExecEx {
		return loadClass(name, null);
	}

	static Class loadClass(String name, ClassLoader loader) throws DynExecEx {
		Class c = primitive(name);
		if (c != null)
			return c;
		try {
			return Class.forName(name, true, loader != null ? loader : Environment.getClassLoader());
		} catch (Throwable tw) {
			throw new DynExecEx("Cannot load class " + name, tw);
		}
	}

	static Class primitive(String name) {
		Class[] p = { boolean.class, byte.class, char.class, short.class, int.class, long.class, float.class,
				double.class, void.class };
		for (Class c : p)
			if (c.getName().equals(name))
				return c;
		return null;
	}

	public String getClassName() {
		return className;
	}

	public Class getValueClass() throws DynExecEx {
		if (valueClass == null && className != null)
			valueClass = loadClass(className);
		return valueClass;
	}

	public boolean isVoid() {
		return "void".equals(className);
	}

	public boolean isSimple() {
		return false;
	}

	public Object getValue() throws DynExecEx {
		return isNull ? null : value;
	}

	public void setValue(Object value) {
		this.value = value;
		isNull = false;
	}

	public void setNull(boolean isNull) {
		this.isNull = isNull;
		if (isNull)
			value = null;
	}

	public boolean isNull() {
		return isNull;
	}

	public String getPropForValue() {
		return propForValue;
	}

	public boolean isPropForValue() {
		return propForValue != null;
	}

	public void setPropForValue(String propForValue) {
		this.propForValue = propForValue;
	}

	/**
	 * The value of the property this object takes its value from, or null when it has none.
	 */
	protected Object getPropValue(TestExec ts) throws DynExecEx {
		if (propForValue == null || propForValue.length() == 0)
			return null;
		String key = propForValue;
		if (key.startsWith("{{") && key.endsWith("}}"))
			key = key.substring(2, key.length() - 2);
		Object o = ts.getStateObject(ts.parseInState(key));
		return o instanceof DynObject ? ((DynObject) o).getValue() : o;
	}

	public List<Call> getCalls() {
		return calls;
	}

	public void addCall(Call call) {
		call.setTargetObject(this);
		calls.add(call);
	}

	/**
	 * Builds the value for this run, then makes the recorded calls on it and, in turn, the calls
	 * recorded on their results.
	 */
	public void reconstitute(TestExec ts) throws DynExecEx {
		for (Call c : calls) {
			c.setTargetObject(this);
			c.execute(ts);
			if (c.didCallThrowEx())
				break;
			if (c.getResult() != null && !c.getResult().getCalls().isEmpty())
				c.getResult().reconstitute(ts);
		}
	}

	/**
	 * The first exception thrown by a call made on this object or on a call result.
	 */
	public InvocationEx findInvocationEx() {
		for (Call c : calls) {
			InvocationEx ex = c.findInvocationEx();
			if (ex != null)
				return ex;
		}
		return null;
	}

	public void fillAllPropertiesReferenced(Collection c) {
		if (propForValue != null)
			c.add(propForValue);
		for (Call call : calls)
			call.fillAllPropertiesReferenced(c);
	}

	public void fillAllPropertiesSet(Collection c) {
		for (Call call : calls)
			call.fillAllPropertiesSet(c);
	}

	public abstract DynObjectEditorBase getSwingEditor(boolean readOnly);

	/**
	 * A message for an exception of dynamic execution: the cause of a failed invocation, or the
	 * class that could not be found.
	 */
	public static String explainException(Exception ex) {
		Throwable t = ex;
		while (t instanceof InvocationTargetException || t instanceof DynExecEx && ((DynExecEx) t).getCaught() != null) {
			t = t instanceof InvocationTargetException ? ((InvocationTargetException) t).getTargetException() : ((DynExecEx) t).getCaught();
		}
		if (Utilities.isClasspathIssue(t))
			return "Class not found: " + Utilities.parseForClassString(t);
		return t.toString();
	}

	public Object clone() throws CloneNotSupportedException {
		DynObject d = (DynObject) super.clone();
		d.calls = new ArrayList<Call>();
		for (Call c : calls) {
			Call cc = (Call) c.clone();
			cc.setTargetObject(d);
			d.calls.add(cc);
		}
		return d;
	}

	public String toString() {
		return className;
	}
}
