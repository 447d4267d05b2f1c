/*
 * Command-line entry point that monitors the single directory named by its only argument until one
 * byte arrives on standard input. With any other number of arguments it prints the usage text and
 * exits. If startup fails, it stops the monitor, reports the error and exits with a non-zero
 * status.
 */
package com.obvelor.lisa.vse.byop;

import java.io.IOException;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SVDirectoryMonitorProcess {

    private static final Logger log = LoggerFactory.getLogger(SVDirectoryMonitorProcess.class);

    public static void main(String[] args) {
        // usage() ends the JVM, so execution continues past this check only with exactly one
        // argument.
        if (args.length != 1) {
            usage();
        }

        final DirectoryMonitor monitor = new DirectoryMonitor(Paths.get(args[0]));
        try {
            monitor.startMonitoring();
        } catch (IOException e) {
            monitor.stopMonitoring();
            log.error(e.getMessage(), e);
            //noinspection CallToPrintStackTrace
            e.printStackTrace(System.err);
            // -1 & 0xff is 255, so the process exit status is 255.
            System.exit(-1  & 0xff );
        }

        // Reads one byte of input, then stops the monitor.
        Thread runner = new Thread(new Runnable() {
            @Override
            public void run() {
                System.out.println(ModuleVseByop.resources.get("main.enterToEnd"));
                try {
                    System.in.read();
                } catch (IOException e) {
                    log.debug("System.in.read() failed");
                }
                monitor.stopMonitoring();
            }
        });
        // main returns right after this; the non-daemon runner thread keeps the JVM alive until it
        // ends.
        runner.start();

    }

    private static void usage() {
        //noinspection UseOfSystemOutOrSystemErr
        System.err.println(ModuleVseByop.resources.get("main.usage"));
        System.exit(-1);
    }

}
