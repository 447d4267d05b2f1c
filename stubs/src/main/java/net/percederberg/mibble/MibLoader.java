/*
 * Stand-in for net.percederberg.mibble.MibLoader (the Mibble SNMP MIB parser, GPL, in no Maven registry).
 * Reads SMIv1/SMIv2 MIB modules: the IMPORTS, and every "name OBJECT IDENTIFIER ::= { ... }" and every
 * "name MACRO ... ::= { ... }" definition (OBJECT-TYPE, MODULE-IDENTITY, OBJECT-IDENTITY,
 * NOTIFICATION-TYPE, OBJECT-GROUP, NOTIFICATION-GROUP, MODULE-COMPLIANCE, AGENT-CAPABILITIES), keeping its
 * SYNTAX, ACCESS / MAX-ACCESS, STATUS and DESCRIPTION. Object identifiers are resolved through the module's
 * own symbols, the modules it imports (looked up by name in the directories added with addDir(), as NAME,
 * NAME.mib, .my, .txt or .smi) and the SMI roots (iso, org, dod, internet, mgmt, mib-2, enterprises, ...).
 * Type and macro definitions are skipped. A file without a module definition fails with MibLoaderException;
 * a symbol whose identifier cannot be resolved is left out with a warning in the log.
 */
package net.percederberg.mibble;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MibLoader {
    private static final Set<String> MACROS = new HashSet<String>(Arrays.asList("OBJECT-TYPE", "MODULE-IDENTITY",
            "OBJECT-IDENTITY", "NOTIFICATION-TYPE", "OBJECT-GROUP", "NOTIFICATION-GROUP", "MODULE-COMPLIANCE",
            "AGENT-CAPABILITIES"));
    private static final Set<String> CLAUSES = new HashSet<String>(Arrays.asList("SYNTAX", "UNITS", "ACCESS",
            "MAX-ACCESS", "MIN-ACCESS", "STATUS", "DESCRIPTION", "REFERENCE", "INDEX", "AUGMENTS", "DEFVAL",
            "OBJECTS", "NOTIFICATIONS", "LAST-UPDATED", "ORGANIZATION", "CONTACT-INFO", "REVISION", "MODULE",
            "MANDATORY-GROUPS", "GROUP", "OBJECT", "WRITE-SYNTAX", "PRODUCT-RELEASE", "SUPPORTS", "INCLUDES",
            "VARIATION", "CREATION-REQUIRES", "DISPLAY-HINT", "ENTERPRISE", "VARIABLES"));
    private static final Set<String> BASE_MODULES = new HashSet<String>(Arrays.asList("SNMPv2-SMI", "RFC1155-SMI",
            "RFC-1212", "RFC-1215", "SNMPv2-TC", "SNMPv2-CONF", "RFC1065-SMI", "RFC1213-MIB"));
    private static final Map<String, String> ROOTS = new HashMap<String, String>();

    static {
        String[][] roots = { { "ccitt", "0" }, { "iso", "1" }, { "joint-iso-ccitt", "2" }, { "zeroDotZero", "0.0" },
                { "org", "1.3" }, { "dod", "1.3.6" }, { "internet", "1.3.6.1" }, { "directory", "1.3.6.1.1" },
                { "mgmt", "1.3.6.1.2" }, { "mib-2", "1.3.6.1.2.1" }, { "system", "1.3.6.1.2.1.1" },
                { "interfaces", "1.3.6.1.2.1.2" }, { "transmission", "1.3.6.1.2.1.10" },
                { "experimental", "1.3.6.1.3" }, { "private", "1.3.6.1.4" }, { "enterprises", "1.3.6.1.4.1" },
                { "security", "1.3.6.1.5" }, { "snmpV2", "1.3.6.1.6" }, { "snmpDomains", "1.3.6.1.6.1" },
                { "snmpProxys", "1.3.6.1.6.2" }, { "snmpModules", "1.3.6.1.6.3" } };
        for (String[] r : roots) {
            ROOTS.put(r[0], r[1]);
        }
    }

    private final List<File> dirs = new ArrayList<File>();
    /** Parsed modules by name, from files loaded or found for imports. */
    private final Map<String, Module> modules = new HashMap<String, Module>();

    public MibLoader() {
    }

    public void addDir(File dir) {
        if (dir != null && !dirs.contains(dir)) {
            dirs.add(dir);
        }
    }

    public Mib load(File file) throws IOException, MibLoaderException {
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        MibLoaderLog log = new MibLoaderLog();
        List<Module> parsed = parseFile(file, log);
        if (parsed.isEmpty()) {
            log.addError(file, 0, "no MIB module definition (NAME DEFINITIONS ::= BEGIN ... END) found");
            throw new MibLoaderException(log);
        }
        Module m = parsed.get(0);
        Mib mib = new Mib(m.name, file, log);
        for (Def d : m.defs.values()) {
            String oid = resolve(m, d.name, log, new HashSet<String>());
            if (oid == null) {
                log.addWarning(file, d.line, "cannot resolve the object identifier of " + d.name);
                continue;
            }
            MibValueSymbol s = new MibValueSymbol(mib, d.name, new MibType(d.macro, d.syntax), d.access, d.status,
                    d.description);
            s.setValue(new MibValue(oid));
            mib.add(s);
        }
        return mib;
    }

    /** A definition with an object identifier value. */
    private static final class Def {
        String name;
        String macro;
        String syntax;
        String access;
        String status;
        String description;
        List<String[]> components = new ArrayList<String[]>(); // {name or null, number or null}
        int line;
        String resolved;
    }

    private static final class Module {
        String name;
        File file;
        final Map<String, Def> defs = new LinkedHashMap<String, Def>();
        final Map<String, String> imports = new HashMap<String, String>();
    }

    private String resolve(Module m, String name, MibLoaderLog log, Set<String> visiting) {
        Def d = m.defs.get(name);
        if (d != null) {
            if (d.resolved != null) {
                return d.resolved;
            }
            if (!visiting.add(m.name + "::" + name)) {
                return null;
            }
            StringBuilder oid = new StringBuilder();
            for (int i = 0; i < d.components.size(); i++) {
                String[] c = d.components.get(i);
                String part;
                if (c[1] != null) {
                    part = c[1];
                } else if (i == 0) {
                    part = resolve(m, c[0], log, visiting);
                    if (part == null) {
                        return null;
                    }
                } else {
                    return null;
                }
                if (oid.length() > 0) {
                    oid.append('.');
                }
                oid.append(part);
            }
            d.resolved = oid.toString();
            return d.resolved;
        }
        String from = m.imports.get(name);
        if (from != null) {
            Module other = module(from, log);
            if (other != null && (other.defs.containsKey(name) || other.imports.containsKey(name))) {
                return resolve(other, name, log, visiting);
            }
        }
        return ROOTS.get(name);
    }

    private Module module(String name, MibLoaderLog log) {
        if (modules.containsKey(name)) {
            return modules.get(name);
        }
        modules.put(name, null);
        for (File dir : dirs) {
            for (String candidate : new String[] { name, name + ".mib", name + ".my", name + ".txt", name + ".smi",
                    name.toLowerCase(), name.toLowerCase() + ".mib", name.toLowerCase() + ".my",
                    name.toLowerCase() + ".txt" }) {
                File f = new File(dir, candidate);
                if (f.isFile()) {
                    try {
                        parseFile(f, log);
                    } catch (IOException e) {
                        log.addWarning(f, 0, "cannot read: " + e.getMessage());
                    }
                    if (modules.get(name) != null) {
                        return modules.get(name);
                    }
                }
            }
        }
        if (!BASE_MODULES.contains(name)) {
            log.addWarning(null, 0, "cannot find the MIB module " + name);
        }
        return null;
    }

    private List<Module> parseFile(File file, MibLoaderLog log) throws IOException {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        List<Tok> t = tokenize(text);
        List<Module> out = new ArrayList<Module>();
        int i = 0;
        while (i + 3 < t.size()) {
            if (t.get(i + 1).text.equals("DEFINITIONS")) {
                Module m = new Module();
                m.name = t.get(i).text;
                m.file = file;
                i = parseModule(t, i + 2, m, log);
                modules.put(m.name, m);
                out.add(m);
            } else {
                i++;
            }
        }
        return out;
    }

    /** Parses one module body from after DEFINITIONS; returns the index after its END. */
    private int parseModule(List<Tok> t, int i, Module m, MibLoaderLog log) {
        while (i < t.size() && !t.get(i).text.equals("BEGIN")) {
            i++;
        }
        i++;
        while (i < t.size()) {
            String s = t.get(i).text;
            if (s.equals("END")) {
                return i + 1;
            }
            if (s.equals("IMPORTS")) {
                i = parseImports(t, i + 1, m);
                continue;
            }
            if (s.equals("MACRO")) {
                int depth = 0;
                while (i < t.size()) {
                    String x = t.get(i).text;
                    if (x.equals("BEGIN")) {
                        depth++;
                    } else if (x.equals("END") && --depth <= 0) {
                        break;
                    }
                    i++;
                }
                i++;
                continue;
            }
            if (isLowerIdent(s) && i + 1 < t.size()) {
                String next = t.get(i + 1).text;
                if (next.equals("OBJECT") && i + 3 < t.size() && t.get(i + 2).text.equals("IDENTIFIER")
                        && t.get(i + 3).text.equals("::=")) {
                    Def d = new Def();
                    d.name = s;
                    d.macro = "OBJECT IDENTIFIER";
                    d.line = t.get(i).line;
                    i = parseOid(t, i + 4, d);
                    if (d.components.isEmpty()) {
                        log.addWarning(m.file, d.line, "cannot read the value of " + s);
                    } else {
                        m.defs.put(s, d);
                    }
                    continue;
                }
                if (MACROS.contains(next)) {
                    Def d = new Def();
                    d.name = s;
                    d.macro = next;
                    d.line = t.get(i).line;
                    i = parseMacro(t, i + 2, d);
                    if (i < t.size() && t.get(i).text.equals("::=")) {
                        i = parseOid(t, i + 1, d);
                        if (!d.components.isEmpty()) {
                            m.defs.put(s, d);
                        }
                    }
                    continue;
                }
            }
            i++;
        }
        return i;
    }

    private int parseImports(List<Tok> t, int i, Module m) {
        List<String> pending = new ArrayList<String>();
        while (i < t.size()) {
            String s = t.get(i).text;
            if (s.equals(";")) {
                return i + 1;
            }
            if (s.equals("FROM") && i + 1 < t.size()) {
                String from = t.get(i + 1).text;
                for (String p : pending) {
                    m.imports.put(p, from);
                }
                pending.clear();
                i += 2;
                continue;
            }
            if (!s.equals(",")) {
                pending.add(s);
            }
            i++;
        }
        return i;
    }

    /** Reads the macro's clauses up to its "::="; returns the index of the "::=". */
    private int parseMacro(List<Tok> t, int i, Def d) {
        String clause = null;
        StringBuilder syntax = new StringBuilder();
        while (i < t.size()) {
            Tok tok = t.get(i);
            String s = tok.text;
            if (s.equals("::=")) {
                break;
            }
            if (!tok.string && CLAUSES.contains(s)) {
                clause = s;
                i++;
                continue;
            }
            if ("SYNTAX".equals(clause)) {
                String prev = syntax.length() == 0 ? "" : syntax.substring(syntax.length() - 1);
                if (syntax.length() > 0 && !s.equals(",") && !s.equals(")") && !s.equals("..") && !prev.equals("(")
                        && !prev.equals(".")) {
                    syntax.append(' ');
                }
                syntax.append(s);
            } else if (("ACCESS".equals(clause) || "MAX-ACCESS".equals(clause)) && d.access == null) {
                d.access = s;
            } else if ("STATUS".equals(clause) && d.status == null) {
                d.status = s;
            } else if ("DESCRIPTION".equals(clause) && tok.string && d.description == null) {
                d.description = s;
            }
            i++;
        }
        d.syntax = syntax.toString().trim();
        return i;
    }

    /** Reads "{ comp comp ... }"; returns the index after "}". */
    private int parseOid(List<Tok> t, int i, Def d) {
        if (i >= t.size() || !t.get(i).text.equals("{")) {
            return i;
        }
        i++;
        while (i < t.size() && !t.get(i).text.equals("}")) {
            String s = t.get(i).text;
            if (isNumber(s)) {
                d.components.add(new String[] { null, s });
                i++;
            } else if (i + 3 < t.size() && t.get(i + 1).text.equals("(") && isNumber(t.get(i + 2).text)
                    && t.get(i + 3).text.equals(")")) {
                d.components.add(new String[] { s, t.get(i + 2).text });
                i += 4;
            } else {
                d.components.add(new String[] { s, null });
                i++;
            }
        }
        return i + 1;
    }

    private static boolean isNumber(String s) {
        if (s.isEmpty()) {
            return false;
        }
        for (int k = 0; k < s.length(); k++) {
            if (!Character.isDigit(s.charAt(k))) {
                return false;
            }
        }
        return true;
    }

    private static boolean isLowerIdent(String s) {
        return !s.isEmpty() && Character.isLowerCase(s.charAt(0));
    }

    private static final class Tok {
        final String text;
        final int line;
        final boolean string;

        Tok(String text, int line, boolean string) {
            this.text = text;
            this.line = line;
            this.string = string;
        }
    }

    private static List<Tok> tokenize(String s) {
        List<Tok> out = new ArrayList<Tok>();
        int line = 1;
        int i = 0;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (c == '\n') {
                line++;
                i++;
            } else if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '-' && i + 1 < n && s.charAt(i + 1) == '-') {
                // comment: to the end of the line or the next "--"
                i += 2;
                while (i < n && s.charAt(i) != '\n') {
                    if (s.charAt(i) == '-' && i + 1 < n && s.charAt(i + 1) == '-') {
                        i += 2;
                        break;
                    }
                    i++;
                }
            } else if (c == '"') {
                int start = line;
                StringBuilder b = new StringBuilder();
                i++;
                while (i < n && s.charAt(i) != '"') {
                    if (s.charAt(i) == '\n') {
                        line++;
                    }
                    b.append(s.charAt(i));
                    i++;
                }
                i++;
                out.add(new Tok(b.toString(), start, true));
            } else if (c == '\'') {
                int j = s.indexOf('\'', i + 1);
                j = j < 0 ? n : j;
                int end = Math.min(n, j + 2);
                out.add(new Tok(s.substring(i, end), line, false));
                i = end;
            } else if (s.startsWith("::=", i)) {
                out.add(new Tok("::=", line, false));
                i += 3;
            } else if (s.startsWith("..", i)) {
                out.add(new Tok("..", line, false));
                i += 2;
            } else if (Character.isLetterOrDigit(c)) {
                int j = i;
                while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_'
                        || (s.charAt(j) == '-' && !(j + 1 < n && s.charAt(j + 1) == '-')))) {
                    j++;
                }
                out.add(new Tok(s.substring(i, j), line, false));
                i = j;
            } else {
                out.add(new Tok(String.valueOf(c), line, false));
                i++;
            }
        }
        return out;
    }
}
