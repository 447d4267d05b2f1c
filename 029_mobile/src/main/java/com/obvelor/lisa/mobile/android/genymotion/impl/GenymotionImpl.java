/*
 * Finds the VBoxManage command and uses it to decide whether Genymotion tooling can run, then
 * kills player and VBoxHeadless processes on request. getVBoxManageCmd resolves the command from
 * two properties and falls back to an OS default. isAvailable runs that command once and judges
 * its exit code and stderr. killPlayers checks isAvailable before killing anything. All three
 * methods synchronize on the instance, so a kill cannot overlap an availability probe made from
 * another thread.
 */
package com.obvelor.lisa.mobile.android.genymotion.impl;

import com.obvelor.lisa.mobile.android.genymotion.Genymotion;
import com.obvelor.lisa.mobile.utils.LisaUtils;
import com.obvelor.lisa.mobile.utils.OsUtils;
import com.obvelor.lisa.mobile.utils.ProcessUtils;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.mobile.utils.WindowsUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GenymotionImpl implements Genymotion {
    
    private static final Log LOGGER = LogFactory.getLog(GenymotionImpl.class);
    
    @Override
    public synchronized String getVBoxManageCmd() {
        // Because ret starts as null, the first property lookup always runs; each later lookup
        // runs only while the result is still empty.
        String ret = null;
        
        if (StringUtils.isEmpty(ret)) {
            ret = LisaUtils.getProperty(KEY_VBOXMANAGE_CMD, "");
        }
        
        if (StringUtils.isEmpty(ret)) {
            ret = LisaUtils.getProperty(KEY_LISA_MOBILE_VBOXMANAGE, "");
        }
        
        if (StringUtils.isEmpty(ret)) {
            ret = (OsUtils.isWindows() ? CMD_VBOXMANAGE_WIN : CMD_VBOXMANAGE);
        }
        
        // Expansion also applies to property values, so a configured path containing
        // %ProgramFiles% resolves the same way as the built-in Windows default.
        if (OsUtils.isWindows()) {
            ret = WindowsUtils.expandEnvStrings(ret);
        }
        
        LOGGER.info("getVBoxManageCmd: " + ret);
        
        return ret;
    }
    
    @Override
    public synchronized boolean isAvailable() {
        boolean ret = false;
        
        String cmd = getVBoxManageCmd();
        
        if (!StringUtils.isEmpty(cmd)) {
            try {
                // Runs the bare command with no arguments and a one-minute limit; a failure to
                // launch it, such as a missing executable, ends up in the IOException branch.
                ProcessUtils.Result result = ProcessUtils.run(1, TimeUnit.MINUTES, cmd);
                
                //  
                //  If the exit code is greater than zero, it is not available.
                //  
                if (result.getExitCode() <= 0) {
                    //  
                    //  If anything was written to std err, it is not available.
                    //  
                    if (StringUtils.isEmpty(result.getErr())) {
                        ret = true;
                    }
                }
            } catch (InterruptedException ignore) {
                ret = false;
            } catch (IOException e) {
                LOGGER.error(String.format("An error occurred while running %s", cmd));
                ret = false;
            }
        }
        
        return ret;
    }
    
    @Override
    public synchronized void killPlayers() {
        //  
        //  If it isn't available, it is unlikely that it needs to be killed.
        //  
        if (!isAvailable()) {
            return;
        }
        
        if (OsUtils.isWindows()) {
            OsUtils.killAll(CMD_PLAYER_WIN, CMD_VBOXHEADLESS_WIN);
        } else {
            OsUtils.killAll(CMD_PLAYER, CMD_VBOXHEADLESS);
        }
    }
    
}
