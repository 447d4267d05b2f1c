/*
 * Runs the SDK's aapt tool with "dump badging" on an APK and collects each output line whose key
 * starts with application-label into a map of key to label. Two pooled tasks read the child's
 * standard output and standard error into separate buffers while the calling thread waits for the
 * exit code. The buffers are parsed only after both tasks have finished. A non-zero exit code, any
 * text on standard error, or an I/O or interrupt failure surfaces as FileException.
 */
package com.obvelor.lisa.mobile.android.apk;

import com.obvelor.lisa.mobile.android.Android;
import com.obvelor.lisa.mobile.android.AndroidConstants;
import com.obvelor.lisa.mobile.android.AndroidSdkException;
import com.obvelor.lisa.mobile.utils.FileException;
import com.obvelor.lisa.mobile.utils.FileInfoSource;
import com.obvelor.lisa.mobile.utils.ProcessUtils;
import com.obvelor.lisa.mobile.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ApkAaptBadgingSource extends FileInfoSource {

    private static final Log LOGGER = LogFactory.getLog(ApkAaptBadgingSource.class);

    public static final String ATTR_APPLICATION_LABEL = "application-label";

    /**
     * Shared instance; all fields are static constants, so the one object can serve every caller.
     */
    public static final ApkAaptBadgingSource INSTANCE = new ApkAaptBadgingSource();

    /**
     * Matches only a value that both starts and ends with a single quote; the greedy group keeps
     * everything between the outermost quotes, so 'Bob's App' yields Bob's App.
     */
    private static final Pattern PATTERN_SINGLE_QUOTES = Pattern.compile("'(.*)'");

    protected ApkAaptBadgingSource() {

    }

    @Override
    public Map<String, Object> extract(final File file) throws FileException {
        LOGGER.debug("extract: begin");
        final Map<String, Object> map = new HashMap<>();
        try {
            final ProcessBuilder builder = new ProcessBuilder(
                    Android.INSTANCE.getSdk().getCmd(AndroidConstants.Cmd.AAPT), "dump",
                    "badging", file.getAbsolutePath());

            final Process process = builder.start();
            // One task per stream (OUT and ERR), each with its own buffer; shutdown lets both
            // queued tasks run to completion while refusing new ones.
            final ExecutorService threadPool = Executors.newFixedThreadPool(2);
            final StringBuffer stdout = new StringBuffer();
            final StringBuffer stderr = new StringBuffer();
            threadPool.execute(new ProcessUtils.OutputRunnable(process,
                    ProcessUtils.OutputRunnable.Source.OUT, stdout));
            threadPool.execute(new ProcessUtils.OutputRunnable(process,
                    ProcessUtils.OutputRunnable.Source.ERR, stderr));
            threadPool.shutdown();
            final int exitCode = process.waitFor();
            // Waiting on the pool after the process exits ensures both tasks have finished
            // appending before the buffers are read.
            threadPool.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);

            final String out = stdout.toString().trim();
            final String err = stderr.toString().trim();

            // Any stderr text counts as failure even with exit code 0, so warnings printed by aapt
            // also abort the extraction.
            if (exitCode != 0 || err.length() > 0) {
                throw new AndroidSdkException(String.format(
                        "aapt returned an error: %s", err));
            }

            for (final String line : out.split("\\n")) {
                // Splitting on the first colon only keeps the whole value, so a label that contains
                // a colon is kept intact.
                final String[] words = line.split(":", 2);
                if (words.length != 0) {
                    final String key = words[0];
                    // A line without a colon gives a null value; if its key still starts with the
                    // label prefix, null is stored for it.
                    String value = words.length < 2 ? null : words[1];
                    if (value != null) {
                        final Matcher matcherSingleQuotes = PATTERN_SINGLE_QUOTES
                                .matcher(value.toString());
                        // For the line application-label-de:'Meine App' the split gives key
                        // application-label-de and value 'Meine App', which is reduced to Meine
                        // App; unquoted values are kept as they are, leading spaces included.
                        if (matcherSingleQuotes.matches()) {
                            value = matcherSingleQuotes.group(1);
                        }
                    }
                    LOGGER.debug(String.format(
                            "extract: found key: %s, value: %s", key, value));
                    // Using startsWith rather than equals keeps per-locale variants such as
                    // application-label-de alongside the plain application-label key.
                    if (!StringUtils.isEmpty(key)
                            && key.startsWith(ATTR_APPLICATION_LABEL)) {
                        map.put(key, value);
                    }
                }
            }
        } catch (final AndroidSdkException | IOException | InterruptedException ex) {
            LOGGER.debug("extract: error");
            // The SDK, I/O and interrupt failures are all rethrown as FileException with the cause
            // attached, so callers handle a single exception type.
            throw new FileException(file,
                    "An error occurred while extracting file info", ex);
        }
        LOGGER.debug("extract: end");
        return map;
    }

}
