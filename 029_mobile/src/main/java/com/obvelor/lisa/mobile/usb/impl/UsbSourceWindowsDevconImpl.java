/*
 * Lists USB devices on Windows by running devcon.exe from %SystemRoot% with "find usb\*" and
 * parsing each output line into a UsbDeviceImpl holding vendor ID, product ID, instance serial and
 * description. isAvailable checks for that executable before the facade chooses this source. The
 * parsed list is cached in the shared INSTANCE until clearCache.
 */
package com.obvelor.lisa.mobile.usb.impl;

import com.obvelor.lisa.mobile.usb.UsbDevice;
import com.obvelor.lisa.mobile.utils.OsUtils;
import com.obvelor.lisa.mobile.utils.WindowsUtils;
import com.obvelor.lisa.mobile.utils.model.impl.SourceImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UsbSourceWindowsDevconImpl extends SourceImpl<UsbDevice> {

    public static final UsbSourceWindowsDevconImpl INSTANCE = new UsbSourceWindowsDevconImpl();
    
    private List<UsbDevice> cached;

    protected UsbSourceWindowsDevconImpl() {
        super();
    }

    @Override
    public synchronized void clearCache() {
        super.clearCache();
        cached = null;
    }

    /**
     * Returns the raw output lines. If starting or reading the process fails, the stack trace is
     * printed and whatever lines were already read are returned, possibly none.
     */
    protected List<String> getConnectedUsbDevices() {
        final List<String> result = new ArrayList<>();
        try {
            final String program = WindowsUtils.expandEnvStrings("%SystemRoot%\\devcon.exe");
            final ProcessBuilder builder = new ProcessBuilder(program, "find", "usb\\*");
            final Process process = builder.start();
            try(InputStream is = process.getInputStream()) {
                try(InputStreamReader isr = new InputStreamReader(is)) {
                    try(BufferedReader br = new BufferedReader(isr)) {
                        String line;
                        while((line = br.readLine()) != null) {
                            result.add(line);
                        }
                    }
                }
            }
        }
        catch(final IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public synchronized boolean isAvailable() {
        if(!OsUtils.isWindows()) {
            return false;
        }
        final String program = WindowsUtils.expandEnvStrings("%SystemRoot%\\devcon.exe");
        final File file = new File(program);
        // The path must exist, be a regular file and be executable; the file is not run here.
        if(!file.exists() || !file.isFile() || !file.canExecute()) {
            return false;
        }
        return true;
    }

    @Override
    public synchronized boolean isCached() {
        return cached != null || super.isCached();
    }

    @Override
    public synchronized List<UsbDevice> query() {
        if(cached != null) {
            return cached;
        }
        final List<UsbDevice> result = new ArrayList<>();
        final List<String> connectedDevices = getConnectedUsbDevices();
        for(final String connectedDevice : connectedDevices) {
            // The expected line shape is "USB\VID_1234&PID_ABCD\SER01 : Device name". A line
            // without exactly one colon, including a name that itself contains a colon, is
            // skipped.
            final String[] columns = connectedDevice.split(":");
            if(columns.length != 2) {
                continue;
            }
            final String key = columns[0].trim();
            final String name = columns[1].trim();
            // The instance path must split on backslashes into exactly three parts, as in USB,
            // VID_1234&PID_ABCD and SER01; any other count is skipped.
            final String[] segments = key.split("\\\\");
            if(segments.length != 3) {
                continue;
            }
            final String hwid = segments[1];
            String udid = segments[2];
            udid = udid.toLowerCase();
            // The hardware ID must have exactly two &-separated parts; anything else is skipped.
            final String[] ids = hwid.split("&");
            if(ids.length < 2 || ids.length > 2) {
                continue;
            }
            String vid = ids[0];
            // Tracing the example, VID_1234 gives "1234" and PID_ABCD gives "abcd", while SER01
            // has already become the serial "ser01" above.
            vid = vid.replaceAll("VID_", "");
            vid = vid.toLowerCase();
            String pid = ids[1];
            pid = pid.replaceAll("PID_", "");
            pid = pid.toLowerCase();
            final UsbDeviceImpl device = new UsbDeviceImpl();
            device.setVendorId(vid);
            device.setProductId(pid);
            device.setSerialNumber(udid);
            device.setName(name);
            result.add(device);
        } // for
        cached = Collections.unmodifiableList(result);
        return cached;
    }

}
