/*
 * Stand-in for net.percederberg.mibble.Mib (the Mibble SNMP MIB parser, GPL, in no Maven registry).
 * A loaded MIB module: its name, its symbols in file order, and the log of its loading.
 */
package net.percederberg.mibble;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class Mib {
    private final String name;
    private final File file;
    private final MibLoaderLog log;
    private final List<MibValueSymbol> symbols = new ArrayList<MibValueSymbol>();

    Mib(String name, File file, MibLoaderLog log) {
        this.name = name;
        this.file = file;
        this.log = log;
    }

    void add(MibValueSymbol symbol) {
        symbols.add(symbol);
    }

    public String getName() {
        return name;
    }

    public File getFile() {
        return file;
    }

    public MibLoaderLog getLog() {
        return log;
    }

    public Collection getAllSymbols() {
        return Collections.unmodifiableList(symbols);
    }
}
