/*
 * A command-line program that sets up an Environment named "Init". Unless license legacy mode is
 * on, it runs the license check-in once, tracked by a persistent preference flag. A first argument
 * of "R", in either case, clears the flag, sets it again and checks in no matter its earlier
 * value.
 */
package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.LicenseHelper;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.StrUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Command-line entry point that performs the one-time license check-in.
 */
public class Init {

    protected Log log = LogFactory.getLog("com.obvelor.lisa.coordinator.Init");

    /**
     * Preference key whose value shows that the command-line check-in has already been done.
     */
    public static String LICENSEINIT_KEY = "lisa.lic.cmd.ln.init.done";

    public static void main(String[] args) {
        new Environment("Init");
        if (!LicenseHelper.isLegacyMode()) {
            LicenseHelper.setIsGui(false);

            if (args.length > 0 && args[0].equalsIgnoreCase("R")) {
                // reset the preference and check in again
                LisaPrefs.removePersistentPref(LICENSEINIT_KEY);
                LisaPrefs.setPersistentPref(LICENSEINIT_KEY, "yes");
                LicenseHelper.checkIn();
                return;
            }

            // A missing or empty value means no check-in has been recorded yet.
            String tmp = (String) LisaPrefs.getPersistentPref(LICENSEINIT_KEY);
            if (StrUtil.isEmpty(tmp)) {
                if (!Environment.isLicenseValid()) {
                }
                // The flag is stored before checkIn is called.
                LisaPrefs.setPersistentPref(LICENSEINIT_KEY, "yes");
                LicenseHelper.checkIn();
            }
        }
    }
}
