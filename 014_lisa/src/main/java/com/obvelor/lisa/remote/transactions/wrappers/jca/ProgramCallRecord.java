package com.obvelor.lisa.remote.transactions.wrappers.jca;

import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;

import java.lang.reflect.Method;

/**
 * Wraps the iSeries program call record of the JCA connector.
 */
public class ProgramCallRecord extends Wrapper {
	public static boolean is(Object src) {
		return new Wrapper(src).is("com.ibm.connector2.iseries.pgmcall.ProgramCallRecord");
	}

	public ProgramCallRecord(Object src) {
		super(src);
	}

	public Object getInputData() {
		return invoke("getInputData");
	}

	/** Replaces the record's program call document, e.g. with a replayed result. */
	public void setPCML(Object pcml) {
		invokeOne(this, "setPCML", pcml);
	}

	/** Calls the public one-argument method of that name whose parameter accepts the value. */
	static Object invokeOne(Wrapper w, String name, Object arg) {
		if (w.getSource() == null) return null;
		Method[] ms = w.getSource().getClass().getMethods();
		for (int i = 0; i < ms.length; i++) {
			Class[] types = ms[i].getParameterTypes();
			if (ms[i].getName().equals(name) && types.length == 1 && (arg == null ? !types[0].isPrimitive() : types[0].isInstance(arg))) {
				return w.invoke(name, types, new Object[] { arg });
			}
		}
		return null;
	}
}
