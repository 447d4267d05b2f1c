/*
 * Stand-in for net.percederberg.mibble.MibType (the Mibble SNMP MIB parser, GPL, in no Maven registry).
 * The type of a MIB symbol: the macro that defines it (OBJECT-TYPE, ...) and its SYNTAX, if any.
 */
package net.percederberg.mibble;

public class MibType {
    private final String name;
    private final String syntax;

    MibType(String name, String syntax) {
        this.name = name;
        this.syntax = syntax;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return syntax == null || syntax.isEmpty() ? name : name + " (" + syntax + ")";
    }
}
