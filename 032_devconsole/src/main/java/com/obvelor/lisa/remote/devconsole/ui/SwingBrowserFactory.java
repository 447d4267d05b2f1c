package com.obvelor.lisa.remote.devconsole.ui;

import com.obvelor.lisa.remote.utils.FileUtils;
import com.obvelor.lisa.remote.utils.VersionUtils;

import java.io.File;

/**
 * Decides once per JVM whether the JavaFX-backed SwingBrowser can be built, and caches the verdict
 * in s_available.
 */
public class SwingBrowserFactory {

    /**
     * -1 means unavailable 
     * 1 means available
     * 0 means unknown
     */
    private static int s_available=0;

    /**
     * Returns true if JavaFx is available.
     * Copies the jar from lib into lib/ext if it is only found in lib.
     */
    public static boolean isAvailable() {
        // A cached answer is returned at once, so the jar copy and the trial construction run at
        // most once until a result is stored.
        if (s_available==1)
            return true;
        else if (s_available==-1)
            return false;

        // can be supported on 1.7 revisions above 5 and later versions
        if (
                (VersionUtils.getMinorVersion()>7)
                ||
                (VersionUtils.getMinorVersion()==7 && VersionUtils.getRevision()>5)
                ) {

            // see if it's there
            File ljfx=new File(System.getProperty("java.home"),"lib/jfxrt.jar");
            // jfxrt.jar only counts when it sits in lib/ext, so a copy found only in lib is first
            // copied there.
            File elfx=new File(System.getProperty("java.home"),"lib/ext/jfxrt.jar");

            if (elfx.exists()) {
                try {
                    // Building a throwaway instance is the real test; any Throwable, including a
                    // linkage error, means unavailable.
                    new SwingBrowser();
                    // yup
                    s_available=1;
                    return true;
                } catch (Throwable t) {
                    // nope
                }
            } else if (ljfx.exists()) {
                // try and copy it over
                try {
                    // Any exception from the copy falls through and marks the browser unavailable.
                    FileUtils.copyFile(ljfx, elfx);

                    // ok, now see if it works
                    try {
                        new SwingBrowser();
                        // yup
                        s_available=1;
                        return true;
                    } catch (Throwable t) {
                        // nope
                    }
                } catch (Exception e) {
                    // copy failed, treated as unavailable
                }
            }
        }

        // nope
        s_available=-1;
        // Every failed path caches -1, so later calls never retry even if the jar appears.
        return false;
    }

    /**
     * Return null if the browser is not supported.
     */
    public static ISwingBrowser newBrowser() {
        // Callers must handle null, which is returned whenever isAvailable is false.
        return isAvailable()?new SwingBrowser():null;
    }

}
