/*
 * Starts external processes and exposes their standard streams, and finds executables under the
 * Windows program folders. It also reads environment variables with an upper-case fallback, turns
 * a Process into a numeric process id and kills processes by id. execToProcessIO hands back all
 * three streams in a ProcessIO. execToReader hands back only standard output, as a reader whose
 * close also closes the other two; in both cases the caller owns the returned object and must
 * close it. ExpandEnvStrings replaces %NAME% references with environment values.
 */
package com.obvelor.lisa.mobile.utils;

import com.obvelor.lisa.util.os.OSUtils;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinNT;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SubprocessUtils {

    private static final Log LOGGER = LogFactory.getLog(com.obvelor.lisa.mobile.utils.SubprocessUtils.class);

    /**
     * Holds the writer to a process's standard input and the readers over its standard output and
     * error; close closes whichever are non-null, in that order.
     */
    public static class ProcessIO implements Closeable {
        public final BufferedWriter stdin;
        public final BufferedReader stdout;
        public final BufferedReader stderr;

        public ProcessIO(BufferedWriter in, BufferedReader out, BufferedReader err) {
            this.stdin = in;
            this.stdout = out;
            this.stderr = err;
        }

        @Override
        public void close() throws IOException {
            if (stdin != null) {
                stdin.close();
            }

            if (stdout != null) {
                stdout.close();
            }

            if (stderr != null) {
                stderr.close();
            }
        }

    }

    /**
     * Looks for exe under each folder named by the three program-folder variables. The set drops
     * unset variables through the null removed below and checks a folder named by two variables
     * only once. Set order is not fixed, so neither is the order the folders are searched. When no
     * candidate is a regular file, a RuntimeException wrapping FileNotFoundException is thrown.
     */
    public static String findWindowsExe(final String exe) {
        final Set<String> programFiles = new HashSet<String>();
        programFiles.add(getenv("ProgramFiles"));
        programFiles.add(getenv("ProgramFiles(x86)"));
        programFiles.add(getenv("ProgramW6432"));
        programFiles.remove(null);
        for (final String prefix : programFiles) {
            final File exeFile = new File(prefix + File.separator + exe);
            if (exeFile.isFile()) {
                return exeFile.getAbsolutePath();
            }
        }
        throw new RuntimeException(new FileNotFoundException(exe));
    }

    /**
     * Tries the exact name, then its upper-case form, so "ProgramFiles" falls back to
     * "PROGRAMFILES"; a null name or two failed lookups give null.
     */
    public static String getenv(final String variableName) {
        if (variableName == null) {
            return null;
        }
        String result = System.getenv(variableName);
        if (result == null) {
            result = System.getenv(variableName.toUpperCase());
        }
        return result;
    }

    public static long getPid(Process process) throws IllegalAccessException {
        long pid = OSUtils.getPid_Handle(process);

        if (OSUtils.isWindows()) {
            // on Windows the value is a process handle, not a pid
            long handl = pid;
            // GetProcessId takes a HANDLE, so the raw handle number is set as the handle's pointer
            // value before the call.
            Kernel32 kernel = Kernel32.INSTANCE;
            WinNT.HANDLE han = new WinNT.HANDLE();
            han.setPointer(Pointer.createConstant(handl));
            pid = kernel.GetProcessId(han);
        }
        return pid;
    }

    /**
     * Runs kill -9 on systems other than Windows and cmd /C tskill on Windows. It waits for that
     * command and returns its exit code, or -1 when starting or waiting fails; such a failure is
     * logged, not thrown.
     */
    public static int killProcess(long pid) {
        int exitCode = -1;

        String[] killCommand = new String[] {"kill", "-9", Long.toString(pid)};

        if (OSUtils.isWindows()) {
            killCommand = new String[] {"cmd", "/C", "tskill", "/V", Long.toString(pid)};
        }

        try {
            LOGGER.info("Killing process id " + pid);
            ProcessBuilder pb = new ProcessBuilder(killCommand);
            Process killProc = pb.start();
            exitCode = killProc.waitFor();
        } catch (Throwable t) {
            LOGGER.error("Error executing kill", t);
        }
        return exitCode;
    }

    public static BufferedReader execToReader(final String[] command) throws IOException {
        ProcessBuilder procBuilder = new ProcessBuilder(command);

        return execToReader(procBuilder);
    }

    public static BufferedReader execToReader(final ProcessBuilder procBuilder) throws IOException {
        final Process p = procBuilder.start();
        // The anonymous subclass ties the process's other two streams to the reader. Closing the
        // reader also closes the process's standard input and then its error stream, and the
        // nested finally blocks run each close even when an earlier one throws.
        BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream())) {
            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    try {
                        p.getOutputStream().close();
                    } finally {
                        p.getErrorStream().close();
                    }
                }
            }
        };

        return reader;
    }


    public static ProcessIO execToProcessIO(final String[] command) throws IOException {
        ProcessBuilder procBuilder = new ProcessBuilder(command);

        return execToProcessIO(procBuilder);
    }

    public static ProcessIO execToProcessIO(final ProcessBuilder procBuilder) throws IOException {
        final Process p = procBuilder.start();

        BufferedWriter stdin = new BufferedWriter(new OutputStreamWriter(p.getOutputStream()));
        BufferedReader stdout = new BufferedReader(new InputStreamReader(p.getInputStream()));
        BufferedReader stderr = new BufferedReader(new InputStreamReader(p.getErrorStream()));

        return new ProcessIO(stdin, stdout, stderr);
    }

    /**
     * Finds each %NAME% reference with a non-greedy pattern, so "%A%;%B%" yields %A% and %B%. Each
     * name is looked up as given and then upper-cased, and only names with a value are recorded;
     * unknown references stay in the text. The replacements are applied after the scan with
     * String.replace, so every occurrence of a found reference is substituted.
     */
    public static String ExpandEnvStrings(String text) {
        Map<String, String> envMap = System.getenv();
        Enumeration<String> enumKey;
        String pattern = "%.*?%";

        Hashtable<String, String> replacements = new Hashtable<String, String>();

        Pattern expr = Pattern.compile(pattern);
        Matcher matcher = expr.matcher(text);

        while (matcher.find()) {
            String env = matcher.group();
            String var = env.substring(1, env.length() - 1);

            String value = envMap.get(var);
            if (value == null) {
                value = envMap.get(var.toUpperCase());
            }

            if (value != null) {
                replacements.put(env, value);
            }
        }

        enumKey = replacements.keys();
        while (enumKey.hasMoreElements()) {
            String key = enumKey.nextElement();
            String replace = replacements.get(key);
            text = text.replace(key, replace);
        }

        return text;
    }

}
