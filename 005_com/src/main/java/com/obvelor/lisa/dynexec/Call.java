package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.test.StepConnection;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.XMLUtils;

import java.beans.Introspector;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

/**
 * A call of a method on a target object. After the call, the result can be stored in a property
 * and checked with a regular expression that sends the test to another step.
 */
public class Call extends CallCtorCommon {
	private static final long serialVersionUID = 1L;

	public static final String CALL_TAG = "Call";
	static final String CLASS_TAG = "Class";
	static final String METHOD_TAG = "Method";
	static final String PARAMTYPE_TAG = "ParamType";
	static final String PARAM_TAG = "Param";
	static final String RESULT_TAG = "result";
	static final String RETPROP_TAG = "ReturnPropKey";
	static final String REGEX_TAG = "AssertRegEx";
	static final String ASSERTTRUE_TAG = "AssertTrue";
	static final String THENNODE_TAG = "AssertThenNode";

	private String declaringClass;
	private String methodName;
	private transient Method method;
	private transient DynObject target;
	private String returnPropKey;
	private String assertRegEx;
	private boolean assertTrue = true;
	private String assertThenNode;

	private Call() {
	}

	public Call(DynObject target, Method m) {
		this.target = target;
		method = m;
		declaringClass = m.getDeclaringClass().getName();
		methodName = m.getName();
		setParameterTypes(m.getParameterTypes());
		result = DynObject.makeDynObjectOf(m.getReturnType());
	}

	public static Call readCall(Element e, ClassLoader loader) throws DynExecEx {
		return readCall(e, loader, false);
	}

	static Call readCall(Element e, ClassLoader loader, boolean loadClasses) throws DynExecEx {
		Call c = new Call();
		c.declaringClass = XMLUtils.findChildGetItsText(e, CLASS_TAG);
		c.methodName = XMLUtils.findChildGetItsText(e, METHOD_TAG);
		List<String> types = new ArrayList<String>();
		for (Element t : XMLUtils.findChildElements(e, PARAMTYPE_TAG))
			types.add(XMLUtils.getChildText(t));
		c.paramTypes = types.toArray(new String[types.size()]);
		c.params = new DynObject[c.paramTypes.length];
		Element[] ps = XMLUtils.findChildElements(e, PARAM_TAG);
		for (int i = 0; i < ps.length && i < c.params.length; i++)
			c.params[i] = DynObject.readDynObject(XMLUtils.findChildElement(ps[i], DynObject.DYNOBJECT_TAG), loader, loadClasses);
		Element r = XMLUtils.findChildElement(e, RESULT_TAG);
		if (r != null)
			c.result = DynObject.readDynObject(XMLUtils.findChildElement(r, DynObject.DYNOBJECT_TAG), loader, loadClasses);
		c.returnPropKey = XMLUtils.findChildGetItsText(e, RETPROP_TAG);
		c.assertRegEx = XMLUtils.findChildGetItsText(e, REGEX_TAG);
		c.assertTrue = !"false".equals(XMLUtils.findChildGetItsText(e, ASSERTTRUE_TAG));
		c.assertThenNode = XMLUtils.findChildGetItsText(e, THENNODE_TAG);
		return c;
	}

	public void writeXML(PrintWriter pw) {
		XMLUtils.streamOpenTag(pw, CALL_TAG);
		XMLUtils.streamTagAndChild(pw, CLASS_TAG, declaringClass);
		XMLUtils.streamTagAndChild(pw, METHOD_TAG, methodName);
		for (String t : paramTypes)
			XMLUtils.streamTagAndChild(pw, PARAMTYPE_TAG, t);
		for (DynObject d : params) {
			XMLUtils.streamOpenTag(pw, PARAM_TAG);
			if (d != null)
				d.writeXML(pw);
			XMLUtils.streamCloseTag(pw, PARAM_TAG);
		}
		XMLUtils.streamTagAndChild(pw, RETPROP_TAG, returnPropKey);
		XMLUtils.streamTagAndChild(pw, REGEX_TAG, assertRegEx);
		XMLUtils.streamTagAndChild(pw, ASSERTTRUE_TAG, String.valueOf(assertTrue));
		XMLUtils.streamTagAndChild(pw, THENNODE_TAG, assertThenNode);
		if (result != null) {
			XMLUtils.streamOpenTag(pw, RESULT_TAG);
			result.writeXML(pw);
			XMLUtils.streamCloseTag(pw, RESULT_TAG);
		}
		XMLUtils.streamCloseTag(pw, CALL_TAG);
	}

	public void setTargetObject(DynObject target) {
		this.target = target;
	}

	public DynObject getTargetObject() {
		return target;
	}

	public String getMethodName() {
		return methodName;
	}

	public Method getMethodInfo() throws DynExecEx, NoSuchMethodException, ClassNotFoundException {
		if (method == null)
			method = DynObject.loadClass(declaringClass).getMethod(methodName, getParameterTypes());
		return method;
	}

	/**
	 * Whether this call can be made on an object of the given class.
	 */
	public boolean isCompatibleWith(Class cls) throws DynExecEx, NoSuchMethodException, ClassNotFoundException {
		return getMethodInfo().getDeclaringClass().isAssignableFrom(cls);
	}

	public Class getReturnClass() {
		try {
			return getMethodInfo().getReturnType();
		} catch (Exception ex) {
			return result == null ? null : result.valueClass;
		}
	}

	/**
	 * For a setter such as setFirstName, the bean property name firstName.
	 */
	public String getSetterJavaBeanFieldName() {
		if (methodName != null && methodName.startsWith("set") && methodName.length() > 3)
			return Introspector.decapitalize(methodName.substring(3));
		return methodName;
	}

	public Callable makeExecutableCall() throws DynExecEx {
		try {
			Call c = (Call) clone();
			c.callMade = false;
			c.callEx = null;
			return c;
		} catch (CloneNotSupportedException ex) {
			throw new DynExecEx(toString(), ex);
		}
	}

	protected Object invoke(Object[] args) throws Exception {
		Object t = target == null ? null : target.getValue();
		Method m = getMethodInfo();
		if (t != null && !m.getDeclaringClass().isInstance(t))
			m = t.getClass().getMethod(methodName, m.getParameterTypes());
		m.trySetAccessible();
		return m.invoke(t, args);
	}

	public void execute(TestExec ts) throws DynExecEx {
		super.execute(ts);
		if (callEx != null)
			return;
		Object v = result == null ? null : result.getValue();
		if (returnPropKey != null && returnPropKey.length() > 0)
			ts.setStateValue(ts.parseInState(returnPropKey), v);
		if (assertRegEx != null && assertThenNode != null && assertThenNode.length() > 0) {
			boolean matches = Pattern.compile(ts.parseInState(assertRegEx), Pattern.DOTALL).matcher(String.valueOf(v)).matches();
			if (matches == assertTrue)
				ts.setNextNode(assertThenNode);
		}
	}

	public String getReturnPropKey() {
		return returnPropKey;
	}

	public void setReturnPropKey(String returnPropKey) {
		this.returnPropKey = returnPropKey;
	}

	public void setAssertRegEx(String assertRegEx) {
		this.assertRegEx = assertRegEx;
	}

	public void setAssertTrue(boolean assertTrue) {
		this.assertTrue = assertTrue;
	}

	public void setAssertThenNode(String assertThenNode) {
		this.assertThenNode = assertThenNode;
	}

	public void fillAllPropertiesReferenced(Collection c) {
		TestExec.getKeysFromString(c, assertRegEx);
		super.fillAllPropertiesReferenced(c);
	}

	public void fillAllPropertiesSet(Collection c) {
		if (returnPropKey != null && returnPropKey.length() > 0)
			c.add(returnPropKey);
		super.fillAllPropertiesSet(c);
	}

	public void gatherStepConnections(String stepName, Collection<StepConnection> c) {
		if (assertRegEx != null)
			StepConnection.assertion(stepName, toDisplayString(), assertThenNode, assertRegEx, this, c);
		if (result != null && result instanceof ComplexObj)
			((ComplexObj) result).gatherStepConnections(stepName, c);
	}

	public void stepReferenceChanged(StepConnection connection, String newTargetStep) {
		if (connection.getOwner() == this)
			assertThenNode = newTargetStep;
		else if (result instanceof ComplexObj)
			((ComplexObj) result).stepReferenceChanged(connection, newTargetStep);
	}

	public void stepNameChanged(String oldName, String newName) {
		if (oldName != null && oldName.equals(assertThenNode))
			assertThenNode = newName;
		if (result instanceof ComplexObj)
			((ComplexObj) result).stepNameChanged(oldName, newName);
	}

	/**
	 * The call as shown to the user: method name and parameter types.
	 */
	public String toDisplayString() {
		StringBuilder sb = new StringBuilder(String.valueOf(methodName)).append('(');
		for (int i = 0; i < paramTypes.length; i++) {
			if (i > 0)
				sb.append(", ");
			String t = paramTypes[i];
			sb.append(t.substring(t.lastIndexOf('.') + 1));
		}
		return sb.append(')').toString();
	}

	public String toString() {
		return toDisplayString();
	}
}
