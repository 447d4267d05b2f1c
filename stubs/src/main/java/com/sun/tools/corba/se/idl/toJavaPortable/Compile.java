/*
 * Stand-in for com.sun.tools.corba.se.idl.toJavaPortable.Compile (the IDL-to-Java compiler "idlj" of JDK 8's
 * tools.jar, gone since JDK 11; GlassFish's copy lives under another package, so no registry serves this one).
 * The compiler is a whole engine that is not present here: init() takes the arguments, and parse() fails
 * with an IOException that says the compiler is missing, so nothing is emitted or generated.
 */
package com.sun.tools.corba.se.idl.toJavaPortable;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import com.sun.tools.corba.se.idl.InvalidArgument;
import com.sun.tools.corba.se.idl.SymtabEntry;

public class Compile {
    protected com.sun.tools.corba.se.idl.Arguments arguments;
    public Hashtable symbolTable = new Hashtable();

    public Compile() {
    }

    protected void init(String[] args) throws InvalidArgument {
        Arguments a = new Arguments();
        a.parseArgs(args);
        arguments = a;
    }

    protected void preParse() {
    }

    protected Enumeration parse() throws IOException {
        throw new IOException("The IDL-to-Java compiler (JDK 8 idlj) is not present; cannot compile "
                + (arguments == null ? "the IDL" : arguments.file));
    }

    protected void preEmit(Enumeration entries) {
        while (entries.hasMoreElements()) {
            Object o = entries.nextElement();
            if (o instanceof SymtabEntry) {
                preEmitSTElement((SymtabEntry) o);
            }
        }
    }

    protected void preEmitSTElement(SymtabEntry entry) {
    }

    protected void generate() throws IOException {
        throw new IOException("The IDL-to-Java compiler (JDK 8 idlj) is not present");
    }
}
