/*
 * Stand-in for net.percederberg.mibble.MibValueSymbol (the Mibble SNMP MIB parser, GPL, in no Maven registry).
 * A symbol with an object identifier value: name, OID, type, access, status and description.
 */
package net.percederberg.mibble;

public class MibValueSymbol {
    private final Mib mib;
    private final String name;
    private final MibType type;
    private final String access;
    private final String status;
    private final String description;
    private MibValue value;

    MibValueSymbol(Mib mib, String name, MibType type, String access, String status, String description) {
        this.mib = mib;
        this.name = name;
        this.type = type;
        this.access = access;
        this.status = status;
        this.description = description;
    }

    void setValue(MibValue value) {
        this.value = value;
    }

    public Mib getMib() {
        return mib;
    }

    public String getName() {
        return name;
    }

    public MibValue getValue() {
        return value;
    }

    public MibType getType() {
        return type;
    }

    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append(name).append(" ::= ").append(value).append('\n');
        b.append(type).append('\n');
        if (access != null) {
            b.append("ACCESS ").append(access).append('\n');
        }
        if (status != null) {
            b.append("STATUS ").append(status).append('\n');
        }
        if (description != null) {
            b.append("DESCRIPTION\n").append(description).append('\n');
        }
        return b.toString();
    }
}
