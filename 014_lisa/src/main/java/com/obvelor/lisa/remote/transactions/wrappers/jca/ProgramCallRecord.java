package com.obvelor.lisa.remote.transactions.wrappers.jca;

import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;

/**
 * Wraps the IBM i program call record of the iSeries connector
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

	public void setPCML(Object pcml) {
		invokeAny("setPCML", new Object[] { pcml });
	}
}
