package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.test.StepConnection;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.w3c.dom.Element;

/**
 * An object of any other class: it is built with its public no-argument constructor and its
 * setters, or given as a value (a bean, a home, a remote stub), and then the recorded calls are
 * made on it in order. The result of each call is a DynObject of its own, which can have calls.
 */
public class ComplexObj extends DynObject {
	private static final long serialVersionUID = 1L;

	static final String SETTERS_TAG = "Setters";

	private List<Call> setters = new ArrayList<Call>();

	public ComplexObj(Class cls) {
		super(cls);
	}

	public ComplexObj(Class cls, Object value) {
		super(cls);
		setValue(value);
	}

	public List<Call> getSetters() {
		return setters;
	}

	public void addSetter(Call setter) {
		setter.setTargetObject(this);
		setters.add(setter);
	}

	/**
	 * The public methods of the class, ordered by name, as calls ready to be made executable.
	 */
	public Callable[] getAvailableCalls() throws DynExecEx {
		Class cls = getValue() != null ? getValue().getClass() : getValueClass();
		Method[] ms = cls.getMethods();
		Arrays.sort(ms, new Comparator<Method>() {
			public int compare(Method a, Method b) {
				int r = a.getName().compareTo(b.getName());
				return r != 0 ? r : a.getParameterTypes().length - b.getParameterTypes().length;
			}
		});
		List<Callable> l = new ArrayList<Callable>();
		for (Method m : ms)
			if (!Modifier.isStatic(m.getModifiers()) && m.getDeclaringClass() != Object.class)
				l.add(new Call(this, m));
		return l.toArray(new Callable[l.size()]);
	}

	public Callable findCall(String name, Class[] paramTypes) throws DynExecEx {
		Class cls = getValue() != null ? getValue().getClass() : getValueClass();
		try {
			return new Call(this, cls.getMethod(name, paramTypes));
		} catch (NoSuchMethodException ex) {
			for (Method m : cls.getMethods())
				if (m.getName().equals(name) && accepts(m.getParameterTypes(), paramTypes))
					return new Call(this, m);
			throw new DynExecEx("No method " + name + " in " + cls.getName(), ex);
		}
	}

	/**
	 * Whether arguments of the given types can be passed to the parameters (a wrapper to its
	 * primitive and back, a subclass to its superclass).
	 */
	private static boolean accepts(Class[] params, Class[] types) {
		if (params.length != types.length)
			return false;
		for (int i = 0; i < params.length; i++)
			if (!box(params[i]).isAssignableFrom(box(types[i])))
				return false;
		return true;
	}

	private static Class box(Class c) {
		return c.isPrimitive() ? java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(c, 1), 0).getClass() : c;
	}

	/**
	 * Takes the value from its property, else builds it with the no-argument constructor when
	 * there is none, then calls the setters and the recorded calls.
	 */
	public void reconstitute(TestExec ts) throws DynExecEx {
		Object p = getPropValue(ts);
		if (p != null)
			value = p;
		if (value == null && !isNull && (!setters.isEmpty() || !calls.isEmpty()) && hasNoArgConstructor()) {
			try {
				value = getValueClass().getConstructor().newInstance();
			} catch (Exception ex) {
				throw new DynExecEx("Cannot make a " + className, ex);
			}
		}
		for (Call s : setters) {
			s.setTargetObject(this);
			s.execute(ts);
			if (s.didCallThrowEx())
				throw s.getCallEx();
		}
		super.reconstitute(ts);
	}

	private boolean hasNoArgConstructor() throws DynExecEx {
		try {
			return !getValueClass().isInterface() && !Modifier.isAbstract(getValueClass().getModifiers())
					&& getValueClass().getConstructor() != null;
		} catch (NoSuchMethodException ex) {
			return false;
		}
	}

	public void fillAllPropertiesReferenced(Collection c) {
		for (Call s : setters)
			s.fillAllPropertiesReferenced(c);
		super.fillAllPropertiesReferenced(c);
	}

	public void fillAllPropertiesSet(Collection c) {
		for (Call s : setters)
			s.fillAllPropertiesSet(c);
		super.fillAllPropertiesSet(c);
	}

	/**
	 * Adds the links to the steps that call assertions go to.
	 */
	public void gatherStepConnections(String stepName, Collection<StepConnection> c) {
		for (Call call : calls)
			call.gatherStepConnections(stepName, c);
	}

	public void stepReferenceChanged(StepConnection connection, String newTargetStep) {
		for (Call call : calls)
			call.stepReferenceChanged(connection, newTargetStep);
	}

	public void stepNameChanged(String oldName, String newName) {
		for (Call call : calls)
			call.stepNameChanged(oldName, newName);
	}

	protected void readSubXML(Element e, ClassLoader loader, boolean loadClasses) throws DynExecEx {
		Element s = XMLUtils.findChildElement(e, SETTERS_TAG);
		if (s != null)
			for (Element ce : XMLUtils.findChildElements(s, Call.CALL_TAG))
				addSetter(Call.readCall(ce, loader, loadClasses));
	}

	protected void writeSubXML(PrintWriter pw) {
		if (setters.isEmpty())
			return;
		XMLUtils.streamOpenTag(pw, SETTERS_TAG);
		for (Call s : setters)
			s.writeXML(pw);
		XMLUtils.streamCloseTag(pw, SETTERS_TAG);
	}

	public DynObjectEditorBase getSwingEditor(boolean readOnly) {
		return new ComplexObjEditor(this, null);
	}

	public Object clone() throws CloneNotSupportedException {
		ComplexObj d = (ComplexObj) super.clone();
		d.setters = new ArrayList<Call>();
		for (Call s : setters)
			d.addSetter((Call) s.clone());
		return d;
	}
}
