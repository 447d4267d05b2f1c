/*
 * Stand-in for net.percederberg.mibble.MibLoaderLog (the Mibble SNMP MIB parser, GPL, in no Maven registry).
 * The errors and warnings met while loading, with file and line.
 */
package net.percederberg.mibble;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class MibLoaderLog {
    private final List<String> entries = new ArrayList<String>();
    private int errors;
    private int warnings;

    void addError(File file, int line, String message) {
        errors++;
        entries.add("Error: " + where(file, line) + message);
    }

    void addWarning(File file, int line, String message) {
        warnings++;
        entries.add("Warning: " + where(file, line) + message);
    }

    private static String where(File file, int line) {
        return (file == null ? "" : file.getName()) + (line > 0 ? ":" + line : "") + ": ";
    }

    String firstError() {
        for (String e : entries) {
            if (e.startsWith("Error: ")) {
                return e.substring(7);
            }
        }
        return entries.isEmpty() ? "MIB loading failed" : entries.get(0);
    }

    public int errorCount() {
        return errors;
    }

    public int warningCount() {
        return warnings;
    }

    public void printTo(PrintWriter out) {
        for (String e : entries) {
            out.println(e);
        }
        out.flush();
    }
}
