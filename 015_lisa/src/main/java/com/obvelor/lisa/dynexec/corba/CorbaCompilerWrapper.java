package com.obvelor.lisa.dynexec.corba;

import com.sun.tools.corba.ee.idl.InvalidArgument;

import java.io.IOException;

/**
 * Runs the IDL-to-Java compiler, one run at a time (the compiler keeps its state in statics), each
 * run with a new {@link CustomCorbaCompiler}.
 */
public class CorbaCompilerWrapper {
	private static final CorbaCompilerWrapper instance = new CorbaCompilerWrapper();

	private CorbaCompilerWrapper() {
	}

	public static CorbaCompilerWrapper getInstance() {
		return instance;
	}

	public synchronized void mystart(String[] args, String pkgName) throws IOException, InvalidArgument {
		new CustomCorbaCompiler().mystart(args, pkgName);
	}
}
