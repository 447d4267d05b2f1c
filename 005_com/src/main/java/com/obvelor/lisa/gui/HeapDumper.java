package com.obvelor.lisa.gui;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.sun.management.HotSpotDiagnosticMXBean;

/**
 * Writes a heap dump of this JVM into the temporary directory.
 */
public class HeapDumper {

    /** @return the path of the dump, or why it could not be written */
    public static String dump() {
        File file = new File(System.getProperty("java.io.tmpdir"),
            "lisa-heap-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".hprof");
        try {
            HotSpotDiagnosticMXBean bean = ManagementFactory.newPlatformMXBeanProxy(ManagementFactory.getPlatformMBeanServer(),
                "com.sun.management:type=HotSpotDiagnostic", HotSpotDiagnosticMXBean.class);
            bean.dumpHeap(file.getAbsolutePath(), true);
            return file.getAbsolutePath();
        } catch (IOException | RuntimeException e) {
            return "Heap dump failed: " + e;
        }
    }
}
