/*
 * Uploads script parts as Perfecto repository media, runs them in order through the session's
 * inner web driver, and reads the result from the page source between the PGSRS markers. Parts
 * must be added with addScriptPart before execute is called.
 */
package com.obvelor.lisa.mobile.perfecto;

import com.perfectomobile.selenium.api.IMobileWebDriver;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class PerfectoRemoteScript {

    private static final String PATTERN_START = "&lt;!--PGSRS:";
    private static final String PATTERN_END = ":PGSRS--&gt;";

    private final PerfectoMobileSession driver_;

    private final List<String> partKeys_ = new ArrayList<String>();

    private final String key_;

    private int part = 0;

    public PerfectoRemoteScript(final PerfectoMobileSession session, final String key) {
        driver_ = session;
        key_ = key;
    }

    public PerfectoRemoteScript(final PerfectoMobileSession session, final String key, final String content) {
        this(session, key);
        addScriptPart(content);
    }

    public void addScriptPart(final String content) {
        // The first text part keeps the bare key, and later parts get the incremented counter, so
        // a key_ of "k" yields "PRIVATE:selenium/k", then "PRIVATE:selenium/k_part_2".
        final String partKey =
                "PRIVATE:selenium/" + key_ + (part++ <= 0 ? "" : "_part_" + String.valueOf(part));

        driver_.getPerfectoDriver().uploadMedia(
                partKey, content.getBytes(Charset.forName("UTF-8")));

        partKeys_.add(partKey);
    }

    public void addScriptPart(final File file) {
        // File parts use the key returned by the upload and do not advance the text-part counter.
        final String partKey = driver_.getPerfectoDriver().uploadMedia(file.getAbsolutePath());

        partKeys_.add(partKey);
    }

    public String execute() {
        // Casts the inner driver to IMobileWebDriver, so the session must already be connected.
        for (final String key : partKeys_) {
            ((IMobileWebDriver) driver_.getInnerWebDriver()).executeScript(key);
        }

        return fetchPerfectoResult();
    }

    private String fetchPerfectoResult() {
        final String pgsrc = driver_.getInnerWebDriver().getPageSource();
        // Returns the text between the escaped markers, or null when either marker is missing.
        final int beg = pgsrc.indexOf(PATTERN_START);
        final int end = pgsrc.indexOf(PATTERN_END);

        if (beg > 0 && end > 0) {
            return pgsrc.substring(beg + PATTERN_START.length(), end);
        }

        return null;
    }
}
