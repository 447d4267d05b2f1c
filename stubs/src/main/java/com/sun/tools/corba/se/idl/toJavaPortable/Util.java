/*
 * Stand-in for com.sun.tools.corba.se.idl.toJavaPortable.Util (JDK 8's idlj, not served by any registry):
 * keeps the message files registered for the compiler's texts.
 */
package com.sun.tools.corba.se.idl.toJavaPortable;

import java.util.ArrayList;
import java.util.List;

public class Util {
    private static final List<String> MESSAGE_FILES = new ArrayList<String>();

    private Util() {
    }

    public static synchronized void registerMessageFile(String name) {
        if (!MESSAGE_FILES.contains(name)) {
            MESSAGE_FILES.add(name);
        }
    }
}
