/*
 * Wraps the adb command-line tool: each method resolves the adb path through the Android SDK
 * singleton, runs one adb subcommand with a timeout and parses the text lines it prints. It lists
 * attached devices, picks a free even emulator console port between 5554 and 5584, reads a
 * device's screen orientation, stops and starts the adb server, and polls until a device reports
 * the device state. An interrupted run is absorbed rather than rethrown, so callers get an empty,
 * 0, -1 or false result instead.
 */
package com.obvelor.lisa.mobile.android.impl;

import com.obvelor.lisa.mobile.android.Android;
import com.obvelor.lisa.mobile.android.AndroidConstants;
import com.obvelor.lisa.mobile.android.AndroidDebugBridge;
import com.obvelor.lisa.mobile.android.AndroidSdkException;
import com.obvelor.lisa.mobile.android.AndroidUtils;
import com.obvelor.lisa.mobile.utils.AssertUtils;
import com.obvelor.lisa.mobile.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AndroidDebugBridgeImpl implements AndroidDebugBridge {
    
    @Override
    public String[][] devices(long timeoutValue, TimeUnit timeoutUnit) throws AndroidSdkException {
        String adb = getCmd();
        
        String[] lines = null;
        
        try {
            lines = AndroidUtils.run(timeoutValue, timeoutUnit, adb, "devices", "-l");
        } catch (InterruptedException ignore) {
            return EMPTY_LINES;
        }
        
        List<String[]> result = new ArrayList<>();
        
        for (String line : lines) {
            //  
            //  Skip the header.
            //  
            if (!StringUtils.isEmpty(line) && (!line.startsWith("List of devices attached"))) {
                // Each remaining line becomes its whitespace-separated words; for example
                // "emulator-5554 device product:sdk" gives three entries, with the serial first.
                String[] words = line.split("\\s+");
                
                if (words.length > 0) {
                    result.add(words);
                }
            }
        }
        
        // With no devices, the shared EMPTY_LINES value is returned instead of a new empty array.
        if (result.size() == 0) {
            return EMPTY_LINES;
        }
        
        return result.toArray(new String[][] { new String[0] });
    }
    
    @Override
    public int findAvailablePort(int desiredPort, long timeoutValue, TimeUnit timeoutUnit) throws AndroidSdkException {
        //  
        //  If the desired port is not even, make it even.
        //  
        if ((desiredPort % 2) != 0) {
            // Worked examples: 5555 becomes 5556, 9000 is clamped down to 5584 and 100 is raised
            // to 5554, so the scan below always starts on an even port within range.
            desiredPort++;
        }
        
        //  
        //  The maximum has to be 5584 even if it isn't constrained.
        //  
        desiredPort = Math.min(desiredPort, 5584);
        
        //  
        //  The minimum has to be 5554 even if it isn't constrained.
        //  
        desiredPort = Math.max(desiredPort, 5554);
        
        int ret = 0;
        
        String adb = getCmd();
        
        String[] lines = null;
        
        try {
            lines = AndroidUtils.run(timeoutValue, timeoutUnit, adb, "devices");
        } catch (InterruptedException ignore) {
            return 0;
        }
        
        // Tries up to 16 even ports from the start upward; a port counts as taken when some
        // devices line starts with emulator- followed by that port. If every port from the start
        // to 5584 is listed, ret stays 0 and the exception below is thrown.
        for (int i = desiredPort; i <= 5584; i += 2) {
            boolean found = false;
            
            for (String line : lines) {
                if (line.startsWith("emulator-" + i)) {
                    found = true;
                    break;
                }
            }
            
            if (!found) {
                ret = i;
                break;
            }
        }
        
        if (ret <= 0) {
            throw new AndroidSdkException("Cannot find an available port");
        }
        
        return ret;
    }
    
    @Override
    public String getCmd() throws AndroidSdkException {
        return Android.INSTANCE.getSdk().getCmd(AndroidConstants.Cmd.ADB);
    }
    
    @Override
    public int getScreenOrientation(String device, long timeoutValue, TimeUnit timeoutUnit) throws AndroidSdkException {
        //  
        //  Validate the inputs.
        //  
        AssertUtils.assertArgument((!StringUtils.isEmpty(device)), "The device cannot be empty");
        AssertUtils.assertArgument((timeoutValue >= 0), "The timeout value cannot be less than zero");
        AssertUtils.assertArgument((timeoutUnit != null), "The timeout unit cannot be null");
        
        int ret = -1;
        
        final String key = "SurfaceOrientation:";
        
        String adb = getCmd();
        
        String[] lines = null;
        
        try {
            lines = AndroidUtils.run(timeoutValue, timeoutUnit, adb, "-s", device, "shell", "dumpsys input | grep " + key);
        } catch (InterruptedException ignore) {
            return ret;
        }
        
        // Only the first output line is read; for example "SurfaceOrientation: 1" becomes "1" and
        // yields 1. No output, or a line without the key, leaves an empty string, which fails to
        // parse and raises AndroidSdkException.
        String value = (((lines == null) || (lines.length == 0)) ? null : lines[0]);
        
        value = (value == null) ? "" : value.trim();
        
        value = value.startsWith(key) ? value.substring(key.length()).trim() : "";
        
        value = value.trim();
        
        ret = 0;
        
        try {
            ret = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new AndroidSdkException("The value cannot be used to determine the screen orientation", e);
        }
        
        return ret;
    }
    
    @Override
    public void killServer(long timeoutValue, TimeUnit timeoutUnit) throws AndroidSdkException {
        String adb = getCmd();
        
        try {
            AndroidUtils.run(timeoutValue, timeoutUnit, adb, "kill-server");
        } catch (InterruptedException ignore) {
            //  Interrupted.
        }
    }
    
    @Override
    public void startServer(long timeoutValue, TimeUnit timeoutUnit) throws AndroidSdkException {
        String adb = getCmd();
        
        try {
            AndroidUtils.run(timeoutValue, timeoutUnit, adb, "start-server");
        } catch (InterruptedException ignore) {
            //  Interrupted.
        }
    }
    
    @Override
    public boolean waitForDevice(String device, long timeoutValue, TimeUnit timeoutUnit) throws AndroidSdkException {
        boolean ret = false;
        
        try {
            int waitMillis = 1000;
            
            String adb = getCmd();
            
            long timeoutMillis = TimeUnit.MILLISECONDS.convert(timeoutValue, timeoutUnit);
            
            // Polls once per second, sleeping before each check, for timeoutMillis / 1000 rounds:
            // a 30-second timeout allows 30 checks, while any timeout under one second allows none
            // and returns false. Each get-state call uses the overload of run that takes no
            // timeout.
            for (int i = 0; i < (timeoutMillis / waitMillis); i++) {
                Thread.sleep(1000);
                
                String[] out = AndroidUtils.run(adb, "-s", device, "get-state");
                
                // The device is ready only when the first output line is exactly device; states
                // such as offline keep the loop going.
                ret = ((out == null) || (out.length <= 0)) ? false : StringUtils.equal(out[0], "device");
                
                if (ret) {
                    break;
                }
            }
        } catch (InterruptedException ignore) {
            ret = false;
        }
        
        return ret;
    }
    
}
