/*
 * Runs a one-time command-line license setup, recording that it is done in a persistent
 * preference. Nothing happens in legacy mode. The argument R resets the flag and checks in every
 * time; otherwise the flag is set and the check-in runs only while the flag is still empty.
 */
package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.LicenseHelper;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.StrUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Performs the one-time license initialization from the command line.
 */
@NonNls
public class Init {

	protected Log log = LogFactory.getLog("com.obvelor.lisa.coordinator.Init");

	public static String LICENSEINIT_KEY = "lisa.lic.cmd.ln.init.done";

    public static void main(String[] args) {
    	new Environment("Init");
    	
        if (!LicenseHelper.isLegacyMode()) {
        	LicenseHelper.setIsGui(false); //headless
        	
            // R in any case forces the check-in even when setup was already done, removing the
            // flag before storing yes again.
            if (args.length > 0 && args[0].equalsIgnoreCase("R")) {
            	LisaPrefs.removePersistentPref(LICENSEINIT_KEY);
            	LisaPrefs.setPersistentPref(LICENSEINIT_KEY, "yes");
            	LicenseHelper.checkIn();
            	return;
            }
            String tmp = (String)LisaPrefs.getPersistentPref(LICENSEINIT_KEY);
            // Any non-empty stored value skips both the flag update and the check-in.
            if (StrUtil.isEmpty(tmp)) { //initialization not yet done
            	if (!Environment.isLicenseValid()) {
            		// result is not acted on
            	}
            	LisaPrefs.setPersistentPref(LICENSEINIT_KEY, "yes");
            	LicenseHelper.checkIn();
            }
        }
    }
}
