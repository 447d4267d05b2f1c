package com.obvelor.lisa.ws.axis;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.axis.wsdl.symbolTable.TypeEntry;
import org.apache.axis.wsdl.toJava.Emitter;
import org.apache.axis.wsdl.toJava.JavaClassWriter;

//
// -- Class: JavaUndefinedTypeWriter
// -- =============================================================
// -- Writes an empty place holder class for a WSDL type, so that
// -- the data can still be used and passed around at runtime.
// -- 



public class JavaUndefinedTypeWriter extends JavaClassWriter {



	public JavaUndefinedTypeWriter(Emitter emitter, TypeEntry type) {
		super(emitter, type.getName(), "complexType");
	}



	protected void writeFileBody(PrintWriter pw) throws IOException {
		String clsName = getClassName();

		pw.println("    /** this class is a place holder for an undefined WSDL type */");
		pw.println("    public " + clsName + "() { }");
	}


}
