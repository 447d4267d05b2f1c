/*
 * Builds an Xcode description, when OsUtils.isMac holds, from the version lines printed by
 * xcodebuild -version and by instruments. create calls getVersions, which runs both probes on two
 * pool threads and waits up to a minute, then picks the subclass by the Xcode version code. Off a
 * Mac, on a timeout, or without a readable Xcode version, create returns null; a missing
 * instruments version is stored as null.
 */
package com.obvelor.lisa.mobile.ios.xcode.impl;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.mobile.ios.XcodeVersion;
import com.obvelor.lisa.mobile.ios.xcode.Xcode;
import com.obvelor.lisa.mobile.ios.xcode.XcodeFactory;
import com.obvelor.lisa.mobile.utils.OsUtils;
import com.obvelor.lisa.mobile.utils.ProcessUtils;
import com.obvelor.lisa.mobile.utils.Return;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.mobile.utils.tuple.Tuple2;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class XcodeFactoryImpl implements XcodeFactory {
    private static final Log LOGGER = LogFactory.getLog(XcodeFactoryImpl.class);
    @NonNls
    private static final String REGEX_SPACES = "[\\p{Space}]+";

    @Override
    public Xcode create() {
        // Needed before getVersions, which returns null off a Mac, so result below is never null.
        if (!OsUtils.isMac()) {
            return null;
        }

        Tuple2<XcodeVersion, XcodeVersion> result = getVersions();
        XcodeVersion version = result._1;
        XcodeVersion instrumentsVersion = result._2;

        if (version == null) {
            return null;
        }

        // The code range picks the subclass, e.g. code 540 gives Xcode5Impl and 612 gives
        // Xcode6Impl; codes outside 500 to 699 give null.
        if (500 <= version.getCode() && version.getCode() < 600) {
            XcodeImpl instance = new Xcode5Impl();
            instance.setVersion(version);
            instance.setVersionOfInstruments(instrumentsVersion);
            return instance;
        }

        if (600 <= version.getCode() && version.getCode() < 700) {
            XcodeImpl instance = new Xcode6Impl();
            instance.setVersion(version);
            instance.setVersionOfInstruments(instrumentsVersion);
            return instance;
        }

        return null;
    }

    protected XcodeVersion getInstrumentsVersion() {
        LOGGER.debug("getInstrumentsVersion: begin");

        // result is set only from a caught Return, so it stays null if no line starts with
        // "instruments, version" or the run fails.
        XcodeVersion result = null;

        try {
            if (!OsUtils.isMac()) {
                Return.value(null);
            }

            ProcessUtils.Result processResult = ProcessUtils.run("instruments");

            // Both output streams are joined and searched, and the exit code is not consulted, so
            // a version printed on either stream is found.
            String text = processResult.getOut() + '\n' + processResult.getErr();
            for (String line : text.split("\n")) {
                if (line.startsWith("instruments, version")) {
                    // Index 2 is passed for this line, against 1 for the Xcode line; a null
                    // segment yields a null version instead of calling byName.
                    String version = StringUtils.getSegment(line, REGEX_SPACES, 2);
                    Return.value(version == null ? null : XcodeVersion.byName(version));
                }
            }
        } catch (IOException | InterruptedException e) {
            LOGGER.error("getInstrumentsVersion: an error occurred while extracting the version of instruments", e);
        } catch (Return ret) {
            result = (XcodeVersion) ret.getValue();
        }

        LOGGER.debug(String.format("getInstrumentsVersion: end, returning %s", result));
        return result;
    }

    protected Tuple2<XcodeVersion, XcodeVersion> getVersions() {
        if (!OsUtils.isMac()) {
            return null;
        }

        // Two threads let both probes run at once, so the wait is bounded by the slower one; each
        // thread writes its own tuple field.
        ExecutorService threadPool = Executors.newFixedThreadPool(2);
        final Tuple2<XcodeVersion, XcodeVersion> result = new Tuple2<>(null, null);

        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                result._1 = getXcodeVersion();
            }
        });

        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                result._2 = getInstrumentsVersion();
            }
        });

        threadPool.shutdown();

        boolean terminated = false;
        try {
            // Waits at most one minute; on timeout or interrupt, both versions are null. The
            // tuple is read only after both pool threads have ended.
            terminated = threadPool.awaitTermination(1, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            LOGGER.error("getVersions: a timeout occurred", e);
            Thread.currentThread().interrupt();
        }

        // After a timeout, shutdownNow interrupts the probes, and a fresh all-null tuple is
        // returned so a late write to result cannot be seen.
        if (!terminated) {
            threadPool.shutdownNow();
            return new Tuple2<>(null, null);
        }

        return result;
    }

    protected XcodeVersion getXcodeVersion() {
        LOGGER.debug("getXcodeVersion: begin");

        XcodeVersion result = null;

        try {
            if (!OsUtils.isMac()) {
                Return.value(null);
            }

            ProcessUtils.Result processResult = ProcessUtils.run("xcodebuild", "-version");

            // Only a positive exit code counts as failure; the warning logs the code and stderr,
            // and the version stays null.
            if (processResult.getExitCode() > 0) {
                LOGGER.warn(String.format("getXcodeVersion: an error occurred while running xcodebuild: [%d] %s", processResult.getExitCode(), processResult.getErr()));
                Return.value(null);
            }

            for (String line : processResult.getOut().split("\n")) {
                if (line.startsWith("Xcode")) {
                    String version = StringUtils.getSegment(line, REGEX_SPACES, 1);
                    Return.value(version == null ? null : XcodeVersion.byName(version));
                }
            }
        } catch (IOException | InterruptedException e) {
            LOGGER.error("getXcodeVersion: an error occurred while extracting the version of Xcode", e);
        } catch (Return ret) {
            result = (XcodeVersion) ret.getValue();
        }

        LOGGER.debug(String.format("getXcodeVersion: end, returning %s", result));
        return result;
    }
}
