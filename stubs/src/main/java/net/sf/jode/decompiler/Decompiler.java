/*
 * Stand-in for the Decompiler class of the JODE decompiler (net.sf.jode, not served by any registry).
 * JODE is a whole decompiler engine; it is not present here, so decompile() fails with an IOException
 * that says so. The class path and options are kept as given.
 */
package net.sf.jode.decompiler;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

import net.sf.jode.bytecode.ClassPath;

public class Decompiler {
    private ClassPath classPath;
    private final Map<String, String> options = new LinkedHashMap<String, String>();
    private PrintWriter err = new PrintWriter(System.err, true);

    public Decompiler() {
    }

    public void setClassPath(String[] path) {
        this.classPath = new ClassPath(path);
    }

    public void setClassPath(ClassPath path) {
        this.classPath = path;
    }

    public void setOption(String name, String value) {
        options.put(name, value);
    }

    public void setErr(PrintWriter err) {
        this.err = err;
    }

    public void decompile(String className, Writer writer, ProgressListener progress) throws IOException {
        String msg = "The JODE decompiler is not present; cannot decompile " + className;
        err.println(msg);
        err.flush();
        throw new IOException(msg);
    }
}
