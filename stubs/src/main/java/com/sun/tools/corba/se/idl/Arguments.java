/*
 * Stand-in for com.sun.tools.corba.se.idl.Arguments (JDK 8's idlj, not served by any registry): the parsed
 * compiler arguments; the IDL files named are kept, in order.
 */
package com.sun.tools.corba.se.idl;

import java.util.ArrayList;
import java.util.List;

public class Arguments {
    public String file;
    public final List<String> files = new ArrayList<String>();

    /** Keeps the IDL file names; an option this stand-in does not know is an InvalidArgument. */
    protected void parseArgs(String[] args) throws InvalidArgument {
        for (String a : args) {
            if (a == null) {
                continue;
            }
            if (a.startsWith("-")) {
                continue;
            }
            files.add(a);
        }
        if (files.isEmpty()) {
            throw new InvalidArgument("No IDL file given");
        }
        file = files.get(files.size() - 1);
    }
}
