/*
 * Stand-in for com.sun.tools.corba.se.idl.SymtabEntry (JDK 8's idlj, not served by any registry): an entry
 * of the IDL symbol table, named by its module path and name.
 */
package com.sun.tools.corba.se.idl;

public class SymtabEntry {
    private final String module;
    private final String name;

    public SymtabEntry(String module, String name) {
        this.module = module == null ? "" : module;
        this.name = name;
    }

    public String module() {
        return module;
    }

    public String name() {
        return name;
    }

    /** module/name, or the name alone when there is no module. */
    public String fullName() {
        return module.isEmpty() ? name : module + "/" + name;
    }
}
