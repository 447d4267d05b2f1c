/*
 * Stand-in for net.percederberg.mibble.MibLoaderException (the Mibble SNMP MIB parser, GPL, in no Maven registry).
 * A MIB file could not be loaded; the log holds the errors.
 */
package net.percederberg.mibble;

public class MibLoaderException extends Exception {
    private static final long serialVersionUID = 1L;

    private final transient MibLoaderLog log;

    public MibLoaderException(MibLoaderLog log) {
        super(log.firstError());
        this.log = log;
    }

    public MibLoaderLog getLog() {
        return log;
    }
}
