package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.test.TestExec;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;

/**
 * What a method call and a constructor call share: the parameters, the result and the exception
 * the invocation threw.
 */
public abstract class CallCtorCommon implements Callable, Cloneable, java.io.Serializable {
	private static final long serialVersionUID = 1L;

	protected String[] paramTypes = new String[0];
	protected DynObject[] params = new DynObject[0];
	protected DynObject result;
	protected InvocationEx callEx;
	protected boolean callMade;

	protected void setParameterTypes(Class[] types) {
		paramTypes = new String[types.length];
		params = new DynObject[types.length];
		for (int i = 0; i < types.length; i++) {
			paramTypes[i] = types[i].getName();
			params[i] = DynObject.makeDynObjectOf(types[i]);
		}
	}

	public int getNumParameters() {
		return params.length;
	}

	public DynObject getParameter(int i) {
		return params[i];
	}

	public void setParameter(int i, DynObject d) {
		params[i] = d;
	}

	public Class getParameterType(int i) throws DynExecEx {
		return DynObject.loadClass(paramTypes[i]);
	}

	protected Class[] getParameterTypes() throws DynExecEx {
		Class[] c = new Class[paramTypes.length];
		for (int i = 0; i < c.length; i++)
			c[i] = getParameterType(i);
		return c;
	}

	public DynObject getResult() {
		return result;
	}

	public boolean isCallMade() {
		return callMade;
	}

	public void setIsCallMade(boolean callMade) {
		this.callMade = callMade;
	}

	public boolean didCallThrowEx() {
		return callEx != null;
	}

	public InvocationEx getCallEx() {
		return callEx;
	}

	public void clearResult() {
		callMade = false;
		callEx = null;
		if (result != null)
			result.setValue(null);
	}

	/**
	 * The parameters' values for this run.
	 */
	protected Object[] getArgs(TestExec ts) throws DynExecEx {
		Object[] args = new Object[params.length];
		for (int i = 0; i < params.length; i++) {
			if (params[i] == null)
				continue;
			params[i].reconstitute(ts);
			args[i] = params[i].getValue();
		}
		return args;
	}

	protected abstract Object invoke(Object[] args) throws Exception;

	/**
	 * Makes the call. An exception of the invoked code is kept ({@link #getCallEx()}) and not
	 * thrown.
	 */
	public void execute(TestExec ts) throws DynExecEx {
		callEx = null;
		Object[] args = getArgs(ts);
		Object r = null;
		try {
			r = invoke(args);
		} catch (InvocationTargetException ex) {
			callEx = new InvocationEx(ex.getTargetException().toString(), ex.getTargetException());
		} catch (DynExecEx ex) {
			throw ex;
		} catch (Exception ex) {
			throw new DynExecEx(toString(), ex);
		}
		callMade = true;
		if (callEx == null)
			setResultValue(ts, r);
	}

	protected void setResultValue(TestExec ts, Object r) throws DynExecEx {
		if (result != null && (r == null || result instanceof SimpleObj || result.getValueClass().isInstance(r)))
			result.setValue(r);
		else
			result = DynObject.makeDynObjectFrom(r != null ? r.getClass() : getReturnClass(), r);
	}

	public InvocationEx findInvocationEx() {
		if (callEx != null)
			return callEx;
		return result == null ? null : result.findInvocationEx();
	}

	public void fillAllPropertiesReferenced(Collection c) {
		for (DynObject d : params)
			if (d != null)
				d.fillAllPropertiesReferenced(c);
		if (result != null)
			result.fillAllPropertiesReferenced(c);
	}

	public void fillAllPropertiesSet(Collection c) {
		for (DynObject d : params)
			if (d != null)
				d.fillAllPropertiesSet(c);
		if (result != null)
			result.fillAllPropertiesSet(c);
	}

	public Object clone() throws CloneNotSupportedException {
		CallCtorCommon c = (CallCtorCommon) super.clone();
		c.params = new DynObject[params.length];
		for (int i = 0; i < params.length; i++)
			c.params[i] = params[i] == null ? null : (DynObject) params[i].clone();
		c.result = result == null ? null : (DynObject) result.clone();
		return c;
	}
}
