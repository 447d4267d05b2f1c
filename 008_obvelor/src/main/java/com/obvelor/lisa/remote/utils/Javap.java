package com.obvelor.lisa.remote.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Optional;
import java.util.spi.ToolProvider;

/**
 * Shows class bytes as the JDK's javap disassembler does (members, code and line tables).
 */
public class Javap {

    private Javap() {
    }

    /**
     * @param toolsPath the JDK's tools.jar, used where the running Java has no javap tool (Java 8
     *            and before); may be null
     * @param bytecode the bytes of a class file
     * @return the disassembly, or javap's error text
     */
    public static String javap(String toolsPath, byte[] bytecode) throws Exception {
        File classFile = File.createTempFile("javap", ".class");
        try {
            FileOutputStream fos = new FileOutputStream(classFile);
            try {
                fos.write(bytecode);
            } finally {
                fos.close();
            }
            String[] args = { "-c", "-p", "-l", "-constants", classFile.getAbsolutePath() };
            StringWriter out = new StringWriter();
            PrintWriter pw = new PrintWriter(out);
            Optional<ToolProvider> tool = ToolProvider.findFirst("javap");
            if (tool.isPresent()) {
                tool.get().run(pw, pw, args);
            } else if (toolsPath != null) {
                CloseableURLClassLoader cl = new CloseableURLClassLoader(new URL[] { new File(toolsPath).toURI().toURL() });
                try {
                    Method run = cl.loadClass("com.sun.tools.javap.Main").getMethod("run", String[].class, PrintWriter.class);
                    run.invoke(null, args, pw);
                } finally {
                    cl.close();
                }
            } else {
                throw new IllegalStateException("No javap tool: a JDK is needed");
            }
            pw.flush();
            return out.toString();
        } finally {
            classFile.delete();
        }
    }
}
