/*
 * Stand-in for com.sun.tools.corba.se.idl.toJavaPortable.Arguments (JDK 8's idlj, not served by any
 * registry): the arguments of the IDL-to-Java back end, with the map from IDL names to Java packages.
 */
package com.sun.tools.corba.se.idl.toJavaPortable;

import java.util.Hashtable;

public class Arguments extends com.sun.tools.corba.se.idl.Arguments {
    public Hashtable packages = new Hashtable();

    protected void parseArgs(String[] args) throws com.sun.tools.corba.se.idl.InvalidArgument {
        super.parseArgs(args);
    }
}
