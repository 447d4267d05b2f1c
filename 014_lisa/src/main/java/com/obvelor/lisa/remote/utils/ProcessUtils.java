/*
 * Runs external commands and captures their text output through reader threads. exec2 splits a
 * token list at "|" and ">" into sub-commands and an optional output file, then runs the
 * sub-commands in order through execOne, handing each one's captured text to the next as an extra
 * argument. exec with a timeout uses a single merged stream and a caller-supplied buffer, and
 * returns the exit code instead of the text.
 */
package com.obvelor.lisa.remote.utils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Process utility methods
 */
public class ProcessUtils {
    /**
     * Appended after every captured line, so returned text uses the platform's line endings.
     */
    private static final String CR = System.getProperty("line.separator");

    /**
     * Execute an external command as a process. Use the &quot;|&quot; to pipe
     * commands and &quot;&gt;&quot; as the last command to specify output file.
     * Example: ps -A -o pid,pcpu,command | grep java > c:\temp\java.txt
     */
    public static String exec2(String dir, List cmds, boolean async)
            throws IOException {
        List listSubCmds = new ArrayList();
        List subCmd = null;
        String output = null;
        for (int i = 0; i < cmds.size(); i++) {
            // A new sub-command list starts only at the beginning or after "|" cleared subCmd, and
            // never once ">" was seen. Example: [ps, -A, |, grep, java, >, out.txt] gives [[ps,
            // -A], [grep, java]] with output "out.txt".
            if (subCmd == null && output == null) {
                subCmd = new ArrayList();
                listSubCmds.add(subCmd);
            }
            if ("|".equals(cmds.get(i))) {
                subCmd = null;
            } else if (">".equals(cmds.get(i))) {
                subCmd = null;
                output = "";
            } else if (output != null) {
                // everything after ">" names the output file
                output += cmds.get(i);
            } else {
                subCmd.add(cmds.get(i));
            }
        }

        BufferedOutputStream bos = null;
        if (output != null) {
            // The file is created or truncated before any command runs, so a failing command still
            // leaves it behind, empty.
            bos = new BufferedOutputStream(new FileOutputStream(output));
        }

        String prev = null;
        for (Iterator i = listSubCmds.iterator(); i.hasNext();) {
            List nextCmd = (List) i.next();
            // This is not a stream pipe: the whole previous output becomes one more command-line
            // argument of the next command.
            if (prev != null) {
                nextCmd.add(prev);
            }
            try {
                prev = execOne(dir, nextCmd, async);
            } catch (IOException | RuntimeException e) {
                if (bos != null) {
                    bos.close();
                }
                throw e;
            }
        }
        // In async mode execOne returns null, so nothing is written and the output stream is
        // closed empty.
        if (bos != null && prev != null) {
            // Bytes use the platform default charset. The caller gets "" rather than the text once
            // it has gone to the file.
            bos.write(prev.getBytes());
            bos.flush();
            bos.close();
            return "";
        } else {
            if (bos != null) {
                bos.close();
            }
            return prev;
        }
    }

    /**
     * Execute an external command as a process.
     */
    public static String exec(String dir, List cmds, boolean async)
            throws IOException {
        return execOne(dir, cmds, async);
    }

    /**
     * Execute an external command as a process, its output and error text going to output.
     * Unless async, waits up to timeout milliseconds (0: no limit); a process still running then
     * is destroyed.
     *
     * @return the exit code; -1 for a destroyed process, 0 when async
     */
    public static int exec(String dir, List cmds, boolean async, long timeout, final StringBuffer output)
            throws IOException {
        ProcessBuilder pb = new ProcessBuilder((String[]) cmds.toArray(new String[cmds.size()]));
        if (dir != null) {
            pb.directory(new File(dir));
        }
        // With stderr merged into stdout, one reader thread is enough.
        pb.redirectErrorStream(true);
        final Process p = pb.start();
        Thread t = new Thread() {
            public void run() {
                try {
                    BufferedReader ir = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    String line = ir.readLine();
                    while (line != null) {
                        // Locking on output lets the caller read the buffer safely while this
                        // thread still appends, which is what happens after an async return of 0.
                        synchronized (output) {
                            output.append(line).append(CR);
                        }
                        line = ir.readLine();
                    }
                } catch (IOException ex) {
                }
            }
        };
        t.start();
        if (async) {
            return 0;
        }
        try {
            if (timeout > 0) {
                // For example, with timeout 5000 and a process that runs 8 seconds, it is
                // destroyed and -1 is returned without waiting for the reader.
                if (!p.waitFor(timeout, java.util.concurrent.TimeUnit.MILLISECONDS)) {
                    p.destroy();
                    return -1;
                }
            } else {
                p.waitFor();
            }
            // This gives the reader up to a second to drain text left after exit; anything later
            // may be missing from output.
            t.join(1000);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that waitFor cleared, so callers can still see it.
            Thread.currentThread().interrupt();
            p.destroy();
            return -1;
        }
        return p.exitValue();
    }

    private static String execOne(String dir, List cmds, boolean async)
            throws IOException {
        String[] cmd = (String[]) cmds.toArray(new String[cmds.size()]);

        String[] envp = null;

        // Put captured output into a string buffer
        final StringBuffer sb = new StringBuffer();

        // Process exploration, to handle stderr and out
        Process p;
        // A minor version above 4 uses ProcessBuilder; otherwise Runtime.exec is used with a
        // custom environment.
        if (VersionUtils.getMinorVersion() > 4) {
            // 1.5+
            ProcessBuilder pb = new ProcessBuilder(cmd);
            if (dir != null) {
                pb.directory(new File(dir));
            }
            p = pb.start();
        } else {
            // 1.4

            String path = System.getProperty("java.library.path");
            // On Windows, PATH becomes the library path plus this fixed directory, and it is the
            // only variable passed. Elsewhere envp stays null and the process inherits the
            // environment.
            path += ";c:\\windows\\system32\\wbem";
            envp = VersionUtils.isWindows() ? new String[] { "PATH=" + path }
                    : null;
            p = dir != null ? Runtime.getRuntime().exec(cmd, envp,
                    new File(dir)) : Runtime.getRuntime().exec(cmd, envp);
        }
        final Process fp = p;

        // Stdout and stderr are drained on separate threads so the child never blocks on a full
        // pipe. Lines from the two streams share sb, and their relative order is not fixed.
        Thread t1 = new Thread() {
            public void run() {
                try {
                    BufferedReader ir = new BufferedReader(
                            new InputStreamReader(fp.getInputStream()));
                    String line = ir.readLine();
                    while (line != null) {
                        // In async mode no one will read sb, so lines go to the log instead.
                        if (async) {
                            Log.getLogger().info("[EXEC] " + line);
                        } else {
                            sb.append(line).append(CR);
                        }
                        line = ir.readLine();
                    }
                } catch (IOException ex) {
                }
            }
        };
        Thread t2 = new Thread() {
            public void run() {
                try {
                    BufferedReader ir = new BufferedReader(
                            new InputStreamReader(fp.getErrorStream()));
                    String line = ir.readLine();
                    while (line != null) {
                        if (async) {
                            Log.getLogger().info("[EXEC] " + line);
                        } else {
                            sb.append(line).append(CR);
                        }
                        line = ir.readLine();
                    }
                } catch (IOException ex) {
                }
            }
        };

        t1.start();
        t2.start();
        if (!async) {

            try {
                // An interrupt destroys the process and is rethrown as InterruptedIOException so
                // it fits this method's IOException signature.
                p.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                p.destroy();
                throw new InterruptedIOException();
            }
            try {
                // Each reader gets up to a second after exit to finish, so very late output can be
                // cut off.
                t1.join(1000);
            } catch (InterruptedException e) {
            }
            try {
                t2.join(1000);
            } catch (InterruptedException e) {
            }

            return sb.toString();
        } else {
            return null;
        }

    }

}
