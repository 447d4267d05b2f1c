/*
 * Finds the classpath entries that lie under the product's bin/patches directory and wraps each
 * one as a Patch, once, when the class loads. welcome prints the brand and version banner and then
 * a report on each patch. getPatches returns the same list. Every line of output goes through
 * echo, which writes to both the log and standard output.
 */
package com.obvelor.lisa;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.patches.Patch;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LisaProductInfo {

    private static final Logger log = LoggerFactory.getLogger(LisaProductInfo.class);

    private static List<Patch> buildPatchList() {
        final List<Patch> result = new ArrayList<Patch>();

        final String root = Environment.LISA_HOME + "bin" + File.separator + "patches" + File.separator;
        for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) {
            // Each classpath entry is made canonical before the prefix test, so relative or dotted
            // entries can still match root.
            if (normalize(path).startsWith(root))
                result.add(new Patch(path));
        }
        return result;
    }

    /**
     * Returns the canonical path. If resolving it throws IOException, it falls back to the
     * absolute path so the prefix check can still run.
     */
    private static String normalize(String fileName) {
        final File file = new File(fileName);
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }

    /**
     * Built once during static initialization, so later calls all see the same list.
     */
    private static final List<Patch> PATCHES = buildPatchList();


    public static void welcome() {
        final String text = MessageFormat.format(
                ModuleCore.resources.get("lisa.product.info"),
                Environment.getBrand(),
                Environment.getVersionString());
        echo(text);

        if (PATCHES.isEmpty())
            echo(ModuleCore.resources.get("lisa.product.no.patches"));
        else {
            echo(ModuleCore.resources.get("lisa.product.patches"));
            for (Patch patch : PATCHES) {
                // A patch whose status is not GOOD is reported by name with its exception. Its
                // version and issues are not printed.
                if (patch.getStatus() == Patch.Status.GOOD) {
                    final String version = patch.getVersion();
                    // A null version selects a different message key, but the same three arguments
                    // are passed either way.
                    final String key = version == null ? "lisa.product.patch.unknown.version" : "lisa.product.patch";
                    echo(ModuleCore.resources.get(key,
                            patch.getName(),
                            patch.getIteration(),
                            version));
                    // Prints one line per issue entry, using its key and value.
                    for (Map.Entry<String, String> entry : patch.getIssues().entrySet()) {
                        echo(ModuleCore.resources.get("lisa.product.patch.issue",
                                entry.getKey(),
                                entry.getValue()));
                    }
                } else {
                    echo(ModuleCore.resources.get("lisa.product.bad.patch.file",
                            patch.getName(),
                            patch.getException()));
                }
            }
        }
    }

    private static void echo(String text) {
        if (log != null)
            log.info(text);
        System.out.println(text);
    }

    public static List<Patch> getPatches() {
        return PATCHES;
    }
}
