/*
 * Stand-in for net.percederberg.mibble.MibValue (the Mibble SNMP MIB parser, GPL, in no Maven registry).
 * The value of a MIB symbol: here an object identifier, printed in dotted form.
 */
package net.percederberg.mibble;

public class MibValue {
    private final String text;

    MibValue(String text) {
        this.text = text;
    }

    public String toString() {
        return text;
    }
}
