package com.obvelor.lisa.mobile.appium;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.mobile.ModuleMobile;
import com.obvelor.lisa.mobile.android.Android;
import com.obvelor.lisa.mobile.android.AndroidSdkException;
import com.obvelor.lisa.mobile.utils.DeviceUtils;
import com.obvelor.lisa.mobile.utils.LisaUtils;
import com.obvelor.lisa.mobile.utils.OsUtils;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.mobile.utils.SubprocessUtils;
import com.obvelor.lisa.mobile.utils.function.Function;
import com.obvelor.lisa.mobile.utils.function.impl.FunctionImpl;
import com.obvelor.lisa.mobile.utils.progress.ProgressMonitor;
import com.obvelor.lisa.mobile.utils.progress.impl.AssetProgressCallbackWrapper;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.util.os.OSUtils;
import com.obvelor.util.StrUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.telnet.TelnetClient;

/**
 * This class is responsible for starting, stopping, and getting information about AVDs An AVD can be
 * a Google Play AVD or a GenyMotion AVD.
 *
 */
public class AndroidAvdHelper {
    /**
     * A Function for logging DEBUG information.
     */
    private static final Function<String, Void> defDebug = new FunctionImpl<String, Void>() {
        @Override
        public Void apply(String line) {
            LOGGER.debug(line);
            return null;
        }
    };
    /**
     * A Function for logging ERROR information.
     */
    private static final Function<String, Void> defError = new FunctionImpl<String, Void>() {
        @Override
        public Void apply(String line) {
            LOGGER.error(line);
            return null;
        }
    };
    /**
     * A Function that discards INFO information.
     */
    private static final Function<String, Void> defInfo = new FunctionImpl<String, Void>() {
        @Override
        public Void apply(String line) {
            return null;
        }
    };

    /**
     * A Function for testing for 'ERROR' or 'Aborting' text in an output queue.
     */
    private static final Function<Queue<String>, Boolean> defQueueContainsErrors = new FunctionImpl<Queue<String>, Boolean>() {
        @Override
        public java.lang.Boolean apply(Queue<String> coll) {
            for (String s : coll) {
                if (s.contains("ERROR") || s.contains("Aborting")) { return Boolean.TRUE; }
            }
            return Boolean.FALSE;
        };
    };

    /**
     * This class pipes a sub-process' stream to an output queue. Additionally,
     * we execute the function upon receiving each line from the input stream.
     */
    private class InputStreamToQueueRunnable implements Runnable {
        /**
         * The function to apply to each line received.
         */
        private Function<String, Void> function;
        /**
         * The input stream of the sub-process.
         */
        private InputStream is;
        /**
         * The queue to receive the process' output stream.
         */
        private Queue<String> out;

        /**
         * Constructor.
         * 
         * @param is
         *            The input stream of the sub-process.
         * @param out
         *            The queue to receive the process' output stream.
         * @param function
         *            The function to apply to each line received.
         */
        public InputStreamToQueueRunnable(InputStream is, Queue<String> out, Function<String, Void> function) {
            this.is = is;
            this.out = out;
            this.function = function;
        }

        @Override
        public void run() {
            if (is == null) {
                LOGGER.error("InputStreamToQueueRunnable: The input stream is null.");
                return;
            }
            try (InputStreamReader isr = new InputStreamReader(is);
                    BufferedReader br = new BufferedReader(isr);) {
                String line;
                while ((line = br.readLine()) != null) {
                    if (out != null) {
                        synchronized (out) {
                            out.offer(line);
                        }
                    }
                    if (function != null) {
                        try {
                            function.apply(line);
                        } catch (Exception ex) {
                            LOGGER.error("InputStreamToQueueRunnable: The function failed:", ex);
                        }
                    }

                }
            } catch (IOException e) {
                LOGGER.error("InputStreamToQueueRunnable: An error occurred:", e);
            }
        }

    }

    public static final boolean IS_WINDOWS = OSUtils.isWindows();

    @NonNls
    public static final String ANDROID_HOME = "ANDROID_HOME";

    /**
     * How long to wait for an Android Virtual Device (AVD) to appear in the ADB device list,
     * in milliseconds.
     */
    private static final int AVD_ADB_TIMEOUT = 90000;

    /**
     * Shell command to query the Android Virtual Device (AVD) to determine if and when it has
     * completed it's booting.
     */
    private static final String BOOT_COMPLETE_CMD_0 = "getprop dev.bootcomplete";
    /**
     * Another Android Virtual Device (AVD) query to determine if and when it has completed it's booting.
     */
    private static final String BOOT_COMPLETE_CMD_1 = "getprop sys.boot_completed";
    /**
     * Yet a third query to determine if the Android Virtual Device (AVD) has completed booting. We test the
     * 'pm' (package manager) return string for the word 'package'.
     */
    private static final String BOOT_COMPLETE_CMD_2 = "pm path android";
    /**
     * See {@link BOOT_COMPLETE_CMD_2}.
     */
    private static final String BOOT_COMPLETE_RESULT_2 = "package";

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 CA, Inc.  All rights reserved";

    @NonNls
    public static final String GENYMOTION = "genymotion";
    @NonNls
    public static final String GENY_LINUX_PLAYER = "~/genymotion/player";
    private static final Log LOGGER = LogFactory.getLog(AndroidAvdHelper.class.getSimpleName());

    @NonNls
    public static final String GENY_MAC_PLAYER = "/Applications/Genymotion.app/Contents/MacOS/player";
    @NonNls
    public static final String GENY_PLAYER = "player";

    /**
     * How long to wait for GenyMotion to connect, in milliseconds.
     */
    private static final int GENY_TIMEOUT = 300000; // 5 minutes
    @NonNls
    public static final String GENY_WIN_PLAYER = "player.exe";
    private static final String LINE_SEPARATOR = System.lineSeparator();
    /**
     * The resolved VirtualBox management command.
     */
    private static String vbox = null;
    @NonNls
    public static final String VBOXHEADLESS = "VBoxHeadless";
    @NonNls
    public static final String VIRTUALBOX = "virtualbox";

    /**
     * Adjust the command line for Windows.
     * 
     * @param cmds
     *            The command line.
     */
    public static void adjustCmdForWindows(List<String> cmds) {
        if (IS_WINDOWS) {
            if (cmds.size() > 1) {
                if (!cmds.get(0).startsWith("cmd")) {
                    cmds.add(0, "cmd");
                    cmds.add(1, "/C");
                }
                for (int idx = 2; idx < cmds.size(); idx++) {
                    String s = cmds.get(idx);
                    boolean revised = false;
                    if (!s.startsWith("\"")) {
                        if (s.indexOf(' ') != -1) {
                            s = "\"" + s + "\"";
                            revised = true;
                        }
                    }
                    if (idx == 2) {
                        s = "\"" + s + "";
                        revised = true;
                    }
                    if (idx == cmds.size() - 1) {
                        s = s + "\"";
                        revised = true;
                    }
                    if (revised) {
                        cmds.set(idx, s);
                    }
                }
            }
        }

    }

    /**
     * @return Gets the Android Home path.
     */
    public static String getAndroidHome() {
        try {
            return Android.INSTANCE.getSdk().getAndroidHome().getAbsolutePath();
        } catch (AndroidSdkException e) {
            if (Environment.isWorkstation()) {
                LOGGER.error("ANDROID_HOME is not set", e);
            } else {
                LOGGER.debug("ANDROID_HOME is not set", e);
            }
            return "";
        }
    }

    /**
     * Path to the ADK android_home directory.
     */
    protected String android_home = null;
    /**
     * The list of defined AVDs.
     */
    protected ArrayList<AndroidEmulator> availableAvds;
    /**
     * The currently identified device. This is an ADB name such as device-5554.
     */
    protected String deviceInUse = null;
    /**
     * The file separator character.
     */
    final String file_sep = System.getProperty("file.separator", "\\");
    /**
     * True if the the AVDs are Genymotion AVDs.
     */
    protected boolean genymotion = false;
    /**
     * The last process launched by launchCmd.
     */
    protected Process lastProcessLaunched;
    /**
     * True if the Genymotion AVDs are running in VirtualBox.
     */
    protected boolean virtualbox = false;

    /**
     * Default constructor.
     */
    public AndroidAvdHelper() {
        // Resolve the Android home from the Android SDK.
        android_home = getAndroidHome();
        if (StrUtil.isEmpty(android_home)) {
            LOGGER.warn(ModuleMobile.resources.get("autogen.mobile.appium.AndroidAvdHelper.str.54",
                    new String[] { ANDROID_HOME }));
            android_home = null;
        }
    }

    /**
     * Start the Android AVD and wait for it start up.
     * 
     * @param avdName
     *            The name of the AVD.
     * @param eport
     *            The port.
     * @param progressCallback
     *            A callback for logging progress.
     * @return True if successful, false otherwise.
     */
    public boolean adkLaunchAndWait(String avdName, int eport, ProgressCallback progressCallback) {
        LOGGER.debug("adkLaunchAndWait: begin");
        boolean res = false;
        long start = System.currentTimeMillis();
        try {
            if (progressCallback != null) {
                progressCallback.setStatus(ModuleMobile.resources.get("autogen.mobile.appium.AndroidAvdHelper.str.33",
                        new String[0]));
            }
            int discoveredPort;
            Queue<String> output = new LinkedList<>();
            String emulatorName = null;
            boolean started = false;
            for (discoveredPort = eport; !started && discoveredPort <= 5584; discoveredPort += 2) {
                String emulator = android_home + file_sep + "tools" + file_sep + "emulator";
                List<String> cmds = new ArrayList<>();
                cmds.add(emulator);
                cmds.add("-avd");
                cmds.add(avdName);
                cmds.add("-port");
                cmds.add(Integer.toString(discoveredPort));
                output = new LinkedList<>();
                launchCmd(cmds, false, false, output, output, false);
                emulatorName = "emulator-" + discoveredPort;
                started = true;
                LOGGER.info("Launched emulator on port " + discoveredPort + ". Waiting for startup...");
                if (progressCallback != null) {
                    progressCallback.setStatus(ModuleMobile.resources.get(
                            "autogen.mobile.appium.AndroidAvdHelper.str.37", new String[0]));
                }
                Thread.sleep(5000);
                boolean hasErrors;
                synchronized (output) {
                    hasErrors = defQueueContainsErrors.apply(output).booleanValue();
                }
                if (hasErrors) {
                    LOGGER.debug("The output contains errors, trying another port.");
                    started = false;
                }
            }
            if (started == false) {
                LOGGER.debug("Failed to start emulator, returning.");
                return false;
            }
            deviceInUse = emulatorName;
            long deltaMillis;
            boolean restartedAdbServer = false;
            boolean adbIsReady = false;
            long baseMillis = System.currentTimeMillis();
            do {
                List<AndroidEmulator> ems = getAvdsRunning();
                for (AndroidEmulator emu : ems) {
                    if (emulatorName.equals(emu.getDeviceName())) {
                        adbIsReady = true;
                        break;
                    }
                }
                if (adbIsReady == false) {
                    Thread.sleep(1000);
                    if (restartedAdbServer == false && (System.currentTimeMillis() - baseMillis) > AVD_ADB_TIMEOUT / 2) {
                        restartADBServer();
                        restartedAdbServer = true;
                    }
                }
                deltaMillis = System.currentTimeMillis();
            } while (!adbIsReady && ((deltaMillis - baseMillis) < AVD_ADB_TIMEOUT));
            if (adbIsReady == false) {
                return false;
            } else {
                if (progressCallback != null)
                    progressCallback.setStatus(ModuleMobile.resources.get(
                            "autogen.mobile.appium.AndroidAvdHelper.str.27", new String[] { emulatorName }));
                res = waitForBootComplete(BOOT_COMPLETE_CMD_0, 1, emulatorName, 600000L, defQueueContainsErrors,
                        output);
                res = res && waitForBootComplete(BOOT_COMPLETE_CMD_1, 1, emulatorName, 120000L, defQueueContainsErrors,
                        output);
                res = res && waitForBootComplete(BOOT_COMPLETE_CMD_2, BOOT_COMPLETE_RESULT_2, emulatorName,
                        120000L, defQueueContainsErrors, output);
            }
            double bootDuration = (System.currentTimeMillis() - start) / 1000.0;
            if (progressCallback != null)
                progressCallback.setStatus(ModuleMobile.resources.get(
                        "autogen.mobile.appium.AndroidAvdHelper.str.39", new Object[] { Double.valueOf(bootDuration) }));
        } catch (InterruptedException e) {
            LOGGER.error(e);
        }
        LOGGER.debug(String.format("adkLaunchAndWait: returns %s", Boolean.valueOf(res)));
        return res;
    }

    /**
     * Determine if a GenyMotion virtual machine is up.
     * 
     * @param avdName
     *            The name of the AVD.
     * @return True if a GenyMotion virtual machine is running.
     */
    @NonNls
    private boolean checkIfGenymotionAvdIsRunning(String avdName) {
        boolean res = false;
        ArrayList<String> cmds = new ArrayList<String>();
        cmds.add(getVBoxManage());
        cmds.add("list");
        cmds.add("runningvms");
        String runningVms = launchCmd(cmds);
        // Keep only the lines of the running VM list that mention the AVD name.
        StringBuilder matches = new StringBuilder();
        if (StrUtil.isNotEmpty(runningVms)) {
            for (String line : runningVms.split(LINE_SEPARATOR)) {
                if (line.contains(avdName)) {
                    if (matches.length() > 0) {
                        matches.append(LINE_SEPARATOR);
                    }
                    matches.append(line);
                }
            }
        }
        String result = matches.length() > 0 ? matches.toString() : null;
        LOGGER.info("Is Running " + avdName + ":" + result);
        res = StrUtil.isNotEmpty(result);
        return res;
    }

    /**
     * Determine if the VirtualBox management application exists.
     * 
     * @return True if the VirtualBox management application exists, false otherwise.
     */
    public boolean doesVBoxManageExist() {
        boolean exists = false;
        String vbPath = getVBoxManage();
        if (StrUtil.isNotEmpty(vbPath)) {
            File v = new File(vbPath);
            exists = v.exists();
        }
        return exists;
    }

    /**
     * Connect using Telnet to an Android Virtual Device, issue a series of commands.
     * 
     * @param port
     *            The Android emulator port.
     * @param commands
     *            An array of string commands.
     * @param waitForResult
     *            True to wait for a result, false if the commands do not return results.
     * @return The result.
     */
    private String execAvdCommandOverTelnet(int port, String[] commands, boolean waitForResult) {
        StringBuffer sb = new StringBuffer();
        TelnetClient tc = new TelnetClient();
        try {
            tc.connect("127.0.0.1", port);
            PrintWriter pw = new PrintWriter(tc.getOutputStream(), true);
            if (waitForResult) {
                Thread reader = new Thread(new Runnable() {
                    public void run() {
                        InputStream instr = tc.getInputStream();
                        try {
                            byte[] buff = new byte[1024];
                            int ret_read = 0;
                            do {
                                ret_read = instr.read(buff);
                                if (ret_read > 0) {
                                    String s = new String(buff, 0, ret_read);
                                    sb.append(s);
                                }
                            } while (ret_read >= 0);
                        } catch (IOException e) {
                            LOGGER.info("Exception reading socket:" + e.getMessage());
                        }
                    }
                });
                reader.start();
            }
            for (String command : commands) {
                if (waitForResult) {
                    Thread.sleep(500);
                }
                pw.print(command + "\n");
                pw.flush();
            }
            if (waitForResult) {
                Thread.sleep(250);
            }
            pw.print("exit\n");
            pw.close();
            tc.disconnect();
        } catch (IOException iox) {
            LOGGER.info("Telnet failed:" + iox.toString());
        } catch (InterruptedException ix) {
            LOGGER.info("Thread failed:" + ix.toString());
        }
        return sb.toString();
    }

    /**
     * Expand system environment variable strings in a path.
     * 
     * @param text
     *            A Windows path that may contain %environmment% strings.
     * @return The Windows path with the environment expanded.
     */
    private String expandEnvStrings(String text) {
        Map<String, String> envMap = System.getenv();
        Hashtable<String, String> replacements = new Hashtable<String, String>();
        String pattern = "%.*?%";
        Pattern expr = Pattern.compile(pattern);
        Matcher matcher = expr.matcher(text);
        while (matcher.find()) {
            String env = matcher.group();
            String var = env.substring(1, env.length() - 1);
            String value = envMap.get(var);
            if (value == null) {
                value = envMap.get(var.toUpperCase());
            }
            if (value != null) {
                replacements.put(env, value);
            }
        }
        Enumeration<String> enumKey = replacements.keys();
        while (enumKey.hasMoreElements()) {
            String key = enumKey.nextElement();
            String replace = replacements.get(key);
            text = text.replace(key, replace);
        }
        return text;
    }

    /**
     * Find an empty port.
     * 
     * @param avds
     *            The list of Android Emulators.
     * @return An empty port, or the first port past the emulator port range if none could be found.
     */
    public int findEmptyPort(List<AndroidEmulator> avds) {
        // Find an empty port.
        int eport = 5554;
        boolean found = false;
        while (!found && eport <= 5584) {
            boolean inUse = false;
            for (AndroidEmulator em : avds) {
                if (em.getPort() == eport) {
                    inUse = true;
                    break;
                }
            }
            if (!inUse) { return eport; }
            eport += 2;
        }
        return eport;
    }

    /**
     * Find vboxmanage on Windows using the WHERE command. This command allows us to find the file in
     * subdirectories.
     * 
     * @param itemToFind
     *            The item to find, vboxmanage.exe for example.
     * @return The path or null if the path could not be found.
     */
    private String findWindowsWhere(String itemToFind) {
        List<String> cmds = new ArrayList<String>();
        cmds.add("wmic");
        cmds.add("logicaldisk");
        cmds.add("where");
        cmds.add("drivetype=3");
        cmds.add("get");
        cmds.add("caption");
        String result = launchCmd(cmds);
        if (StrUtil.isEmpty(result)) { return null; }
        String[] drives = result.split(System.lineSeparator());
        for (int i = 1; i < drives.length; i++) {
            String drive = drives[i].trim();
            if (drive.length() > 0) {
                cmds.clear();
                cmds.add("where");
                cmds.add("/R");
                cmds.add(drive);
                cmds.add("vboxmanage");
                result = launchCmd(cmds);
                if (StrUtil.isNotEmpty(result) && result.contains("INFO: Could not find") == false) { return result; }
            }
        }
        return null;
    }

    /**
     * Forward the AVD port.
     * 
     * @param emulatorName
     *            The emulator name.
     * @param local
     *            The local port.
     * @param remote
     *            The remote port.
     * @return The result. Typically an empty string.
     */
    public String forwardPort(String emulatorName, int local, int remote) {
        ArrayList<String> cmds = new ArrayList<String>();
        cmds.add(getAdbCmd());
        cmds.add("-s");
        cmds.add(emulatorName);
        cmds.add("forward");
        cmds.add("tcp:" + local);
        cmds.add("tcp:" + remote);
        String result = launchCmd(cmds);
        return result;
    }

    /**
     * Launch a GenyMotion AVD and wait for it to respond.
     * 
     * @param avdName
     *            The name of the GenyMotion AVD.
     * @param progressCallback
     *            A callback to log progress.
     * @return True if successful, false otherwise.
     */
    public boolean genyLaunchAndWait(String avdName, ProgressCallback progressCallback) {
        boolean res = false;
        ArrayList<String> cmds = new ArrayList<String>();
        if (virtualbox == false) {
            if (IS_WINDOWS) {
                String gmPath = DeviceUtils.getWindowsGenymotionPath();
                if (StrUtil.isNotEmpty(gmPath) == false) { return false; }
                String playerPath = new File(gmPath).getParent() + File.separator + GENY_WIN_PLAYER;
                cmds.add(playerPath);
            } else if (OSUtils.isOSX()) {
                cmds.add(GENY_MAC_PLAYER);
            } else if (OSUtils.isLinux()) {
                cmds.add(GENY_LINUX_PLAYER);
            }
            cmds.add("--vm-name");
            cmds.add(avdName);
        } else {
            // VirtualBox does not reveal the IP address of the installed application.
            // We must use the VirtualBox CLI to get the Android IP address.
            cmds.add(getVBoxManage());
            cmds.add("startvm");
            cmds.add(avdName);
        }
        Queue<String> output = new LinkedList<String>();
        String result = launchCmd(cmds, false, false, output, output);
        // Wait for it to fully load
        long start = System.currentTimeMillis();
        long check;
        long delta;
        do {
            res = checkIfGenymotionAvdIsRunning(avdName);
            check = System.currentTimeMillis();
            delta = check - start;
            if (res == false) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ix) {
                }// ignore
            }
        } while (!res && delta < GENY_TIMEOUT);
        LOGGER.info("Genymotion AVD is running in " + delta + " ms (" + res + ")");
        // Kinda hard to believe, but this signal is a bit premature, so let's wait as we still
        // can't connect. First, let's get the Android VM ip address.
        String ip = null;
        if (res == true) {
            res = false;
            start = System.currentTimeMillis();
            do {
                ip = getIpFromAvdName(avdName);
                check = System.currentTimeMillis();
                delta = check - start;
                res = StrUtil.isEmpty(ip) == true ? res : true;
                if (res == false) {
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException ix) {
                    }// ignore
                }
            } while (!res && delta < GENY_TIMEOUT);
            LOGGER.info("Got Genymotion ip in " + delta + " ms (" + res + ")");
            if (virtualbox && res == true) {
                String vbEmulator = ip + ":5555";
                // We need to run adb connect to get the Emulator name
                cmds.clear();
                cmds.add(this.getAdbCmd());
                cmds.add("connect");
                cmds.add(vbEmulator);
                result = launchCmd(cmds);
                res = result != null && result.contains("connected to " + vbEmulator);
            }
            String emulatorName = null;
            if (res == true) {
                res = false;
                // Now, we need to confirm we have an ADB connection to the VM
                start = System.currentTimeMillis();
                do {
                    List<AndroidEmulator> ems = getAvdsRunning();
                    check = System.currentTimeMillis();
                    delta = check - start;
                    if (ems.size() == 0) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException ix) {
                        }// ignore
                    } else {
                        for (AndroidEmulator em : ems) {
                            if (em.isGenymotion()) {
                                if (em.getIpNumber().equals(ip)) {
                                    emulatorName = em.getDeviceName();
                                    break;
                                }
                            }
                        }
                    }
                } while (StrUtil.isEmpty(emulatorName) && delta < AVD_ADB_TIMEOUT);
                if (StrUtil.isNotEmpty(emulatorName)) {
                    deviceInUse = emulatorName;
                    if (progressCallback != null) {
                        progressCallback.setStatus(ModuleMobile.resources.get(
                                "autogen.mobile.appium.AndroidAvdHelper.str.27", new String[] { emulatorName }));
                    }
                    res = waitForBootComplete(BOOT_COMPLETE_CMD_0, 1, emulatorName,
                            600000L, defQueueContainsErrors, output);
                    res = res && waitForBootComplete(BOOT_COMPLETE_CMD_1, 1, emulatorName,
                            120000L, defQueueContainsErrors, output);
                    res = res && waitForBootComplete(BOOT_COMPLETE_CMD_2, BOOT_COMPLETE_RESULT_2, emulatorName,
                            120000L, defQueueContainsErrors, output);
                }
            }
        }
        return res;
    }

    /**
     * Get the Android Debug Bridge (ADB) path.
     * 
     * @return The Android Debug Bridge path.
     */
    public String getAdbCmd() {
        return "" + android_home + "" + file_sep + "platform-tools" + file_sep + "adb";
    }

    /**
     * Get the list of available Android Virtual Devices.
     * 
     * @return A list of available Android Virtual Device instances.
     */
    public List<AndroidEmulator> getAvailableAvds() {
        ArrayList<String> cmds = new ArrayList<String>();
        ArrayList<AndroidEmulator> avds = new ArrayList<AndroidEmulator>();
        // Local AVDs.
        try {
            Pattern propertyPattern = Pattern.compile(" *([^ ]+): (.*)");
            Pattern targetPattern = Pattern.compile(".*Android ([^ ]+) .*");
            String android = new File(android_home, "tools/android").getAbsolutePath();
            if (OSUtils.isWindows()) {
                android = android + ".bat";
            }
            BufferedReader reader = SubprocessUtils.execToReader(new String[] { android, "list", "avd" });
            AndroidEmulator emu = null;
            String line;
            String key = null;
            while ((line = reader.readLine()) != null) {
                if (line.length() <= 0) {
                    break;
                }
                String value;
                // Do not trim here: leading spaces indicate a sub-property
                Matcher matcher = propertyPattern.matcher(line);
                if (matcher.matches()) {
                    key = matcher.group(1);
                    value = matcher.group(2);
                } else {
                    value = line;
                }
                if ("Name".equalsIgnoreCase(key)) {
                    emu = new AndroidEmulator(value);
                    avds.add(emu);
                } else if ("Target".equalsIgnoreCase(key)) {
                    Matcher targetMatcher = targetPattern.matcher(value);
                    if (targetMatcher.matches()) {
                        String version = targetMatcher.group(1);
                        emu.setVersion(version);
                    } else {
                        LOGGER.error("Failed to match target: " + value);
                    }
                } else if ("Tag/ABI".equalsIgnoreCase(key)) {
                    if (value.toLowerCase().contains("x86")) {
                        emu.setArch("x86");
                    } else if (value.toLowerCase().contains("arm")) {
                        emu.setArch("arm");
                    } else {
                        LOGGER.error("Failed to identify architecture: " + value);
                    }
                }
            }
            reader.close();
        } catch (IOException ioe) {
            LOGGER.error(ioe);
        }
        // Virtual Box and Genymotion AVDs
        String vbox = getVBoxManage();
        if ((doesVBoxManageExist() && DeviceUtils.isGenymotionSupported()) || virtualbox) {
            cmds.clear();
            cmds.add(vbox);
            cmds.add("list");
            cmds.add("vms");
            String result = launchCmd(cmds);
            if (StrUtil.isNotEmpty(result)) {
                String[] lines = result.split(LINE_SEPARATOR);
                for (String l : lines) {
                    int idx, idx2;
                    if ((idx = l.indexOf('{')) != -1 && (idx2 = l.indexOf('}', idx)) != -1) {
                        String uid = l.substring(idx + 1, idx2);
                        String name = null;
                        if ((idx2 = l.lastIndexOf('"')) != -1 && (idx = l.indexOf('"')) != -1) {
                            name = l.substring(idx + 1, idx2);
                            AndroidEmulator e = new AndroidEmulator(true, name, uid);
                            String version = getGenymotionAndroidVersion(uid);
                            if (version != null) {
                                e.setVersion(version);
                                avds.add(e);
                            }
                        }
                    }
                }
            }
        }
        LOGGER.info("Available AVDS: " + avds);
        availableAvds = avds;
        return avds;
    }

    /**
     * Get the name of an Android Emulator using Telnet. After we connect to the Android Emulator and
     * issue the command 'avd name', we get back a response that looks like this:
     * <p>
     * OK
     * <p>
     * ~/.android/avd/Nexus7_API_20.avd/
     * <p>
     * OK
     * <p>
     * 
     * @param port
     *            The Android Emulator port.
     * @return The name of the Android AVD if it can found.
     */
    private String getAvdNameTelnet(int port) {
        String avdName = null;
        String telnet = telnetToAvd(port);
        if (StrUtil.isNotEmpty(telnet)) {
            String OK = ModuleMobile.resources.get("autogen.mobile.appium.AndroidAvdHelper.str.14", new String[0]);
            // The Android Emulator sends 'OK' to tell us the body of the message is next.
            // The body of the message consists of the fully-qualified path of the .ini file for
            // the emulator with each directory separated by a directory separator like this:
            // '~/.android/avd/Nexus7_API_21.avd'.
            // The message ends when once again the Android Emulator sends 'OK'.
            int pos = telnet.indexOf(OK);// Beginning of path.
            if (pos != -1) {
                int pos2 = telnet.indexOf(OK, pos + 2);// End of path.
                if (pos2 != -1) {
                    avdName = telnet.substring(pos + OK.length(), pos2 - 2);// Minus \n and \r.
                }
            }
        }
        return avdName;
    }

    /**
     * Get a list of running AVDs. This is a list of AndroidEmulator instances. Each emulator will have a particular
     * architecture and version. The version needs to be used to determine which application to install.
     * 
     * @return A list of running AVDs.
     */
    public ArrayList<AndroidEmulator> getAvdsRunning() {
        ArrayList<AndroidEmulator> avds = new ArrayList<AndroidEmulator>();
        String adb = getAdbCmd();
        ArrayList<String> cmds = new ArrayList<String>();
        cmds.add(adb);
        cmds.add("devices");
        String result = launchCmd(cmds);
        if (result != null) {
            Pattern pattern = Pattern.compile("(.*)\\t(.*)");
            Matcher matcher = pattern.matcher(result);
            String avdName;
            while (matcher.find()) {
                String found = matcher.group(1);
                if (StrUtil.isEmpty(found)) {// the header
                    continue;
                }
                String state = matcher.group(2);
                boolean isOffline = "offline".equalsIgnoreCase(state);
                boolean adk;
                int idx;
                if ((idx = found.indexOf(':')) != -1) {
                    adk = false;
                } else if ((idx = found.indexOf('-')) != -1) {
                    adk = true;
                } else {
                    continue;
                }
                String portStr = found.substring(idx + 1, found.length());
                AndroidEmulator em;
                if (adk) {
                    int port = Integer.parseInt(portStr);
                    avdName = getAvdNameTelnet(port);
                    em = new AndroidEmulator(avdName);
                    em.setPort(port);
                    em.setDeviceName(found);
                    em.setOffline(isOffline);
                } else {
                    String ipStr = found.substring(0, idx);
                    String uidName = getUidNameFromIP(ipStr);
                    avdName = AndroidEmulator.getNameFromUid(availableAvds, uidName);
                    em = new AndroidEmulator(true, avdName, uidName);
                    em.setDeviceName(found);
                    em.setOffline(false);
                }
                if (StrUtil.isNotEmpty(avdName)) {
                    avds.add(em);
                }
            }
        }
        return avds;
    }

    /**
     * @return The device in use or null if none are running.
     */
    public String getDeviceInUse() {
        return deviceInUse;
    }

    /**
     * Get the Android version for this Genymotion AVD by reading the VirtualBox guest property
     * 'android_version'.
     * 
     * @param uid
     *            The VirtualBox UID name for this AVD.
     * @return The Android version, or null if it could not be read.
     */
    public String getGenymotionAndroidVersion(String uid) {
        String version = null;
        Pattern propertyPattern = Pattern.compile("Value: (.*)");
        String vboxManage = new File(this.getVBoxManage()).getPath();
        try {
            BufferedReader reader = SubprocessUtils.execToReader(new String[] { vboxManage, "guestproperty", "get",
                    uid, "android_version" });
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.length() <= 0) {
                    break;
                }
                Matcher matcher = propertyPattern.matcher(line);
                if (matcher.matches()) {
                    version = matcher.group(1);
                }
            }
            reader.close();
        } catch (IOException ioe) {
            LOGGER.error(ioe);
        }
        return version;
    }

    /**
     * Get the grep command appropriate to this platform.
     * 
     * @return The grep command appropriate to this platform.
     */
    @NonNls
    private String getGrepCmd() {
        return (IS_WINDOWS) ? "findstr" : "grep";
    }

    /**
     * Get the Genymotion IP address given a Virtual Machine Name such as
     * net_vbox_vbox0_63a14a0a-e396-4a15-86bf-37e29cbcc9f0. We use this IP address
     * to get the ADB name. For example, the ADB name returned by 'adb devices' will look like
     * 10.0.3.14:5555.
     * 
     * @param avdName
     *            The UID name.
     * @return The IP address.
     */
    private String getIpFromAvdName(String avdName) {
        ArrayList<String> cmds = new ArrayList<String>();
        String ip = null;
        cmds.add(this.getVBoxManage());
        cmds.add("guestproperty");
        cmds.add("get");
        cmds.add(avdName);
        // Genymotion VMs
        cmds.add("androvm_ip_management");
        String ipForDevice = launchCmd(cmds);
        if (StrUtil.isNotEmpty(ipForDevice)) {
            int idx;
            if ((idx = ipForDevice.indexOf("Value: ")) != -1) {
                ip = ipForDevice.substring(idx + 7);
            }
        }
        return ip;
    }

    /**
     * Get the process identifier of a process matching this name.
     * 
     * @param processFilter
     *            The filter to match against a process name.
     * @param metaFilter
     *            A second filter to match against process meta-data such as the command
     *            line parameters.
     * @return The process id or -1 if the process could not be found or if the process identifier is
     *         invalid.
     */
    public long getPidOfProcess(String processFilter, String metaFilter) {
        long pid = -1;
        // On Windows, the PowerShell -Command parameter is wrapped in escaped double quotes so that
        // the embedded quotes survive.
        ArrayList<String> cmds = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        String result = null;
        if (OSUtils.isWindows()) {
            cmds.add("powershell");
            cmds.add("-Command");
            if (processFilter != null) {
                sb.append("\"Get-WmiObject win32_process");
                sb.append(" -Filter \\\"name like '" + processFilter + "%'");
                if (metaFilter != null) {
                    sb.append(" AND commandline like '%" + metaFilter + "%'");
                }
                sb.append("\\\"");
                sb.append(" | select handle");
                sb.append(" | Format-Table -HideTableHeaders");
                sb.append("\"");
            }
            cmds.add(sb.toString());
            result = launchCmd(cmds, true, true);
            if (StrUtil.isNotEmpty(result)) {
                result = result.trim();
            }
        } else {
            // Pass the filter as its own argument so no shell interprets it.
            cmds.add("pgrep");
            cmds.add("-l");
            cmds.add("-f");
            cmds.add(String.valueOf(processFilter));
            result = launchCmd(cmds);
            if (StrUtil.isNotEmpty(result)) {
                if (metaFilter != null) {
                    result = this.grepStringForPid(result, metaFilter);
                }
            }
        }
        if (StrUtil.isNotEmpty(result)) {
            try {
                pid = Long.parseLong(result);
            } catch (NumberFormatException nfx) {
                // Nothing
            }
        }
        return pid;
    }

    /**
     * Kill the Genymotion player processes. TODO: Consider moving the kill list to resources
     * file for easier configuration.
     */
    public void killGenymotionPlayers() {
        boolean res = false;
        List<String> killCmds = new ArrayList<String>();
        List<String> apps = new ArrayList<String>();
        if (IS_WINDOWS) {
            killCmds.add("taskkill");
            killCmds.add("/F");
            killCmds.add("/IM");
            apps.add(GENY_WIN_PLAYER);
            apps.add(VBOXHEADLESS + ".exe");
        } else {
            // Must be either Linux or Mac OS
            killCmds.add("killall");
            killCmds.add("-9");
            apps.add(GENY_PLAYER);
            apps.add(VBOXHEADLESS);
        }
        for (String appName : apps) {
            List<String> cmds = new ArrayList<String>();
            cmds.addAll(killCmds);
            cmds.add(appName);
            launchCmd(cmds);
        }
    }

    /**
     * Get a unique AVD identifier for a Genymotion AVD.
     * 
     * @param ip
     *            The IP address of the Genymotion AVD.
     * @return The UUID.
     */
    private String getUidNameFromIP(String ip) {
        String avdName = null;
        if (availableAvds == null) {
            this.setGenymotion(true);
            this.getAvailableAvds();
        }
        for (AndroidEmulator e : availableAvds) {
            // We only want the Genymotion emulators
            if (e.isGenymotion()) {
                boolean isRunning = this.checkIfGenymotionAvdIsRunning(e.getName());
                if (isRunning) {
                    String uid = e.getUid();
                    if (StrUtil.isNotEmpty(uid)) {
                        String ipForDevice = getIpFromAvdName(uid);
                        if (StrUtil.isNotEmpty(ipForDevice) && ipForDevice.equals(ip)) {
                            avdName = e.getUid();
                            break;
                        }
                    }
                }
            }
        }
        return avdName;
    }

    /**
     * Get the VirtualBox management application path.
     * 
     * @return The VirtualBox management application path.
     */
    private String getVBoxManage() {
        // Genymotion will usually give a path, except on non-Windows systems where the command
        // may only be available through the PATH environment variable, so let's resolve it
        // by calling "which <vboxmanage>"
        vbox = Android.INSTANCE.getGenymotion().getVBoxManageCmd();

        if (!StringUtils.isEmpty(vbox) && !OsUtils.isWindows()) {
            // unresolved paths are just names.
            if (!vbox.contains(File.separator)) {
                List<String> cmds = new ArrayList<String>();
                cmds.add("which");
                cmds.add(vbox);

                vbox = launchCmd(cmds);
            }
        }
        return vbox;
    }

    /**
     * Grep an input string line by line for the first line matching a regular expression and return
     * the first number found on that line. This is used to get a PID from the output of a process
     * listing. The String may look like this:
     * <p>
     * 4723 com.easy.test/com.easy.test.Main
     * <p>
     * in which case the result would be "4723".
     * 
     * @param inStr
     *            The input String which may be a multi-line string.
     * @param grep
     *            The regular expression to grep.
     * @return The first number on the first matching line, or null if none could be found.
     */
    private String grepStringForPid(String inStr, String grep) {
        Pattern pattern = Pattern.compile(grep);
        String result = null;
        Scanner scanner = new Scanner(inStr);
        scanner.useDelimiter(System.lineSeparator());
        while (scanner.hasNext()) {
            String line = scanner.next();
            Matcher matcher = pattern.matcher(line);// Did we find the grep?
            if (matcher.find() == false) {
                continue;
            }
            Pattern pidPattern = Pattern.compile("\\d+");
            matcher = pidPattern.matcher(line);
            if (matcher.find()) {
                result = matcher.group();
                break;
            }
        }
        scanner.close();
        return result;
    }

    /**
     * Determine if the Android Home path is defined.
     * 
     * @return True if the Android Home path is defined, false otherwise.
     */
    public boolean isAndroidHomeDefined() {
        return android_home != null;
    }

    /**
     * Determine if this AVD is a GenyMotion emulator.
     * 
     * @return True if this AVD is a GenyMotion emulator, false otherwise.
     */
    public boolean isGenymotion() {
        return genymotion;
    }

    /**
     * Determine if GenyMotion is running in VirtualBox.
     * 
     * @return True if GenyMotion is running in VirtualBox, false otherwise.
     */
    public boolean isVirtualBox() {
        return virtualbox;
    }

    /**
     * Kill an Android emulator.
     * 
     * @param avdName
     *            The name of the emulator; e.g., emulator-5554. May be null if an emulator is
     *            provided.
     * @param emulator
     *            An emulator. May be null if the AVD name is provided instead.
     * @return True if successful, false otherwise.
     */
    // Kill the AVD
    public boolean killEmulator(String avdName, AndroidEmulator emulator) {
        boolean res = false;
        if (avdName == null && emulator == null) { return res; }
        ArrayList<String> cmds = new ArrayList<String>();
        if (emulator == null) {
            ArrayList<AndroidEmulator> runningAvds = this.getAvdsRunning();
            emulator = AndroidEmulator.findEmulator(runningAvds, avdName);
        }
        if (emulator != null) {
            if (emulator.isGenymotion()) {
                cmds.add(getVBoxManage());
                cmds.add("controlvm");
                cmds.add(emulator.getName());
                cmds.add("poweroff");
                String result = launchCmd(cmds);
                if (StrUtil.isNotEmpty(result)) {
                    res = true;
                    if (emulator.isGenymotion()) {// player.exe VBoxHeadless.exe
                        long pid = this.getPidOfProcess("player", emulator.getName());
                        if (pid != -1) {
                            SubprocessUtils.killProcess(pid);
                            pid = this.getPidOfProcess(VBOXHEADLESS, emulator.getName());
                            if (pid != -1) {
                                SubprocessUtils.killProcess(pid);
                            }
                        }
                    }
                }
            } else {
                // Google emulator
                this.execAvdCommandOverTelnet(emulator.getPort(), new String[] { "kill" }, false);
            }
        }
        return res;
    }

    /**
     * This is the main emulator starter command. Is wraps either Google's or GenyMotion's emulator
     * starter command.
     * 
     * @param avdName
     *            The name of the AVD.
     * @param eport
     *            The emulator port to use.
     * @param progressCallback
     *            A callback to emit progress information to a dialog box.
     * @return True if successful, false otherwise.
     */
    public boolean launchAndWaitForAvd(String avdName, int eport, ProgressCallback progressCallback) {
        // a boolean indicate whether the avd is luanched successfully or not.
        boolean res = false;
        if (genymotion) {
            res = this.genyLaunchAndWait(avdName, progressCallback);
        } else if (LisaUtils.getPropertyAsBoolean("lisa.mobile.experimental", false)) {
            try {
                ProgressMonitor pm = progressCallback == null ? null
                        : new AssetProgressCallbackWrapper(progressCallback);
                Android.INSTANCE.getSdk().getEmulator()
                        .startAndWait(avdName, 5L, TimeUnit.MINUTES, 2, pm);
                res = true;
            } catch (Exception e) {
                LOGGER.error("An error occurred while starting the AVD", e);
            }
        } else {
            res = this.adkLaunchAndWait(avdName, eport, progressCallback);
        }
        LOGGER.info("launchAndWaitForAvd:" + res);
        return res;
    }

    /**
     * Launch an application and return the result.
     * 
     * @param cmds
     *            A list of strings that form the command.
     * @return The result or null if there is no result.
     */
    private String launchCmd(List<String> cmds) {
        return launchCmd(cmds, true, false);
    }

    /**
     * Launch an application and return the result.
     * 
     * @param cmds
     *            A list of strings that form the command.
     * @param waitForResponse
     *            If true, we wait for the command to return a response. Otherwise, we launch the command
     *            and return immediately.
     * @param redirNullInput
     *            If true, we redirect null to the input stream. On Windows, this is
     *            done be redirecting from file 'NUL'. Should only be used on Windows
     *            systems to start Genymotion.
     * @return The result or null if there is no result.
     */
    private String launchCmd(List<String> cmds, boolean waitForResponse, boolean redirNullInput) {
        return launchCmd(cmds, waitForResponse, redirNullInput, null, null);
    }

    /**
     * Launch an application and return the result.
     * 
     * @param cmds
     *            A list of strings that form the command.
     * @param waitForResponse
     *            If true, we wait for the command to return a response. Otherwise, we launch the command
     *            and return immediately.
     * @param redirNullInput
     *            If true, we redirect null to the input stream. On Windows, this is
     *            done be redirecting from file 'NUL'. Should only be used on Windows
     *            systems to start Genymotion.
     * @param out
     *            An optional output stream to redirect to.
     * @param err
     *            An optional error stream to redirect to.
     * @return The result or null if there is no result.
     */
    private String launchCmd(List<String> cmds, boolean waitForResponse, boolean redirNullInput,
            final Queue<String> out, final Queue<String> err) {
        return launchCmd(cmds, waitForResponse, redirNullInput, out, err, true);
    }

    /**
     * Launch an application and return the result.
     * 
     * @param cmds
     *            A list of strings that form the command.
     * @param waitForResponse
     *            If true, we wait for the command to return a response. Otherwise, we launch the command
     *            and return immediately.
     * @param redirNullInput
     *            If true, we redirect null to the input stream. On Windows, this is
     *            done be redirecting from file 'NUL'. Should only be used on Windows
     *            systems to start Genymotion.
     * @param out
     *            An optional output stream to redirect to.
     * @param err
     *            An optional error stream to redirect to.
     * @param wrapInCmd
     *            Wrap the command in 'cmd /C ...'.
     * @return The result or null if there is no result.
     */
    private String launchCmd(List<String> cmds, final boolean waitForResponse, final boolean redirNullInput,
            final Queue<String> out, final Queue<String> err, final boolean wrapInCmd) {
        LOGGER.debug("launchCmd: begin");
        LOGGER.debug(String.format("launchCmd: cmds=%s", StringUtils.toString(cmds, " ")));
        StringBuilder sb = new StringBuilder();
        if (wrapInCmd) {
            adjustCmdForWindows(cmds);
        }
        final ProcessBuilder processBuilder;
        if (OSUtils.isWindows()) {
            processBuilder = new ProcessBuilder(cmds);
            String temp = processBuilder.environment().get("TEMP");
            temp = temp.replace('/', '\\');
            processBuilder.environment().put("TEMP", temp);
        } else {
            processBuilder = new ProcessBuilder(cmds);
        }

        if (redirNullInput) {
            processBuilder.redirectInput(ProcessBuilder.Redirect.from(new File("NUL")));
        }
        final Queue<String> combinedOutput = new LinkedList<String>();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Process proc;
                try {
                    proc = processBuilder.start();
                    lastProcessLaunched = proc;
                    if (waitForResponse) {
                        LOGGER.debug("launchCmd: Waiting for a response...");
                        Thread tOut = new Thread(new InputStreamToQueueRunnable(proc.getInputStream(),
                                combinedOutput, defInfo));
                        Thread tErr = new Thread(new InputStreamToQueueRunnable(proc.getErrorStream(),
                                combinedOutput, defError));
                        tOut.start();
                        tErr.start();
                        LOGGER.debug("launchCmd: Waiting for the process...");
                        proc.waitFor();
                        LOGGER.debug("launchCmd: Waiting for the output stream thread...");
                        tOut.join();
                        LOGGER.debug("launchCmd: Waiting for the error stream thread...");
                        tErr.join();
                        LOGGER.debug("launchCmd: Response received.");
                    } else {
                        LOGGER.debug("launchCmd: Not waiting for a response.");
                        new Thread(new InputStreamToQueueRunnable(proc.getInputStream(), out, defInfo)).start();
                        new Thread(new InputStreamToQueueRunnable(proc.getErrorStream(), err, defError)).start();
                        // If not waiting for the return value, spawn a thread that waits for the process
                        // and logs a message when it exits.
                        Thread logExit = new Thread() {
                            @Override
                            public void run() {
                                try {
                                    proc.waitFor();
                                    LOGGER.info("launchCmd completed: " + processBuilder.command().get(0));
                                } catch (InterruptedException ie) {
                                }
                            }
                        };
                        logExit.setDaemon(true);
                        logExit.start();
                    }
                } catch (IOException e) {
                    LOGGER.error(e);
                } catch (InterruptedException e) {
                    LOGGER.error(e);
                }
            }
        };
        if (!SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            LOGGER.debug("launchCmd: We are on the Swing thread, using a SwingWorker.");
            SwingWorker<String, String> worker = new SwingWorker<String, String>() {
                @Override
                protected String doInBackground() throws Exception {
                    runnable.run();
                    return "";
                };
            };
            worker.execute();
            // If we must have the response, then wait...
            if (waitForResponse) {
                try {
                    worker.get();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
        if (waitForResponse) {
            // Combine the outputs...
            synchronized (combinedOutput) {
                for (String s : combinedOutput) {
                    if (sb.length() > 0) {
                        sb.append(LINE_SEPARATOR);
                    }
                    sb.append(s);
                }
            }
        }
        final String result = (sb.length() > 0) ? sb.toString() : null;
        LOGGER.debug(String.format("launchCmd: returning %s", result));
        LOGGER.debug("launchCmd: end");
        return result;
    }

    /**
     * Remove a forward port.
     * 
     * @param emulatorName
     *            The emulator name.
     * @param local
     *            The local port.
     * @return The result. Typically an empty string.
     */
    public String removeForwardedPort(String emulatorName, int local) {
        ArrayList<String> cmds = new ArrayList<String>();
        cmds.add(getAdbCmd());
        cmds.add("-s");
        cmds.add(emulatorName);
        cmds.add("forward");
        cmds.add("--remove");
        cmds.add("tcp:" + local);
        String result = launchCmd(cmds);
        return result;
    }

    /**
     * Restart the adb server in the event something is foobar'd.
     */
    public void restartADBServer() {
        String adb = getAdbCmd();
        List<String> cmds = new ArrayList<String>();
        cmds.add(adb);
        cmds.add("kill-server");
        launchCmd(cmds);
        cmds.clear();
        cmds.add(adb);
        cmds.add("start-server");
        launchCmd(cmds);
    }

    /**
     * Send an ADB shell command.
     * 
     * @param emulatorName
     *            The name of the emulator.
     * @param command
     *            The ADB shell command to send.
     * @return The command result or null if none was returned.
     */
    public String sendShellCommand(String emulatorName, String command) {
        ArrayList<String> cmds = new ArrayList<String>();
        cmds.add(getAdbCmd());
        cmds.add("-s");
        cmds.add(emulatorName);
        cmds.add("shell");
        cmds.add(command);
        String result = launchCmd(cmds);
        return result;
    }

    public void setGenymotion(boolean genymotion) {
        this.genymotion = genymotion;
    }

    public void setVirtualBox(boolean virtualbox) {
        this.virtualbox = virtualbox;
    }

    /**
     * Connect using Telnet to an Android Virtual Device and issue the 'avd name' command.
     * 
     * @param port
     *            The Android emulator port.
     * @return The result.
     */
    private String telnetToAvd(int port) {
        String command = "avd name";
        StringBuffer sb = new StringBuffer();
        TelnetClient tc = new TelnetClient();
        try {
            tc.connect("127.0.0.1", port);
            PrintWriter pw = new PrintWriter(tc.getOutputStream(), true);
            Thread reader = new Thread(new Runnable() {
                public void run() {
                    InputStream instr = tc.getInputStream();
                    try {
                        byte[] buff = new byte[1024];
                        int ret_read = 0;
                        do {
                            ret_read = instr.read(buff);
                            if (ret_read > 0) {
                                String s = new String(buff, 0, ret_read);
                                sb.append(s);
                            }
                        } while (ret_read >= 0);
                    } catch (IOException e) {
                        LOGGER.info("Exception reading socket:" + e.getMessage());
                    }
                }
            });
            reader.start();
            Thread.sleep(500);
            pw.print(command + "\n");
            pw.flush();
            Thread.sleep(250);
            pw.print("exit\n");
            pw.close();
            tc.disconnect();
        } catch (IOException iox) {
            LOGGER.info("Telnet failed:" + iox.toString());
        } catch (InterruptedException ix) {
            LOGGER.info("Thread failed:" + ix.toString());
        }
        return sb.toString();
    }

    /**
     * Wait for the boot_complete property return the specified value.
     * 
     * @param boot_property
     *            The property to test.
     * @param boot_property_test
     *            The expected value.
     * @param emulatorName
     *            The emulator name.
     * @param timeout
     *            The timeout to wait.
     * @param containsErrors
     *            A function that tests the output queue for error messages.
     * @param output
     *            The emulator output queue.
     * @return True if the process is complete, false otherwise.
     */
    private boolean waitForBootComplete(String boot_property, Object boot_property_test, String emulatorName,
            long timeout, Function<Queue<String>, Boolean> containsErrors, Queue<String> output) {
        LOGGER.debug("waitForBootComplete: begin");
        synchronized (output) {
            if (containsErrors.apply(output).booleanValue()) {
                LOGGER.debug("The output queue contains an error message, returning.");
                return false;
            }
        }
        boolean done;
        boolean res = false;
        String adb = getAdbCmd();
        long check, delta;
        long startTime = System.currentTimeMillis();
        String shellCommand = boot_property + " | grep " + boot_property_test.toString();
        ArrayList<String> cmds = new ArrayList<String>();
        cmds.add(adb);
        cmds.add("-s");
        cmds.add(emulatorName);
        cmds.add("shell");
        cmds.add(shellCommand);
        done = false;
        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        LOGGER.info("Launch shell command:" + shellCommand);
        try {
            do {
                File tempOut = File.createTempFile("bootPropertyResult", "txt");
                long execStart = System.currentTimeMillis();
                ProcessBuilder pb = new ProcessBuilder(cmds);
                pb.redirectOutput(tempOut);
                Process proc = pb.start();
                proc.waitFor();
                is = new FileInputStream(tempOut);
                isr = new InputStreamReader(is);
                br = new BufferedReader(isr);
                String line = null;
                while (res == false && (line = br.readLine()) != null) {
                    if (line.startsWith(boot_property_test.toString())) {
                        res = true;
                        done = true;
                        LOGGER.info("...Property found:" + boot_property_test);
                        break;
                    }
                }
                long execTime = System.currentTimeMillis() - execStart;
                if (res == false && line == null) {
                    // It may be that the adb server refuses to allow the shell command to execute for a long time.
                    // We impose a 10sec wait between calls.
                    LOGGER.info(
                            "(shell took " + execTime + "ms) Waiting for " + boot_property + " to return " + boot_property_test);
                    Thread.sleep(10000);
                    // Confirm that the device is present before retrying so we don't bog down the ADB server in a
                    // never-ending series of calls to a non-existent device.
                    boolean avdFound = false;
                    List<AndroidEmulator> runningAvds = getAvdsRunning();
                    for (AndroidEmulator emu : runningAvds) {
                        if (emulatorName.equals(emu.getDeviceName())) {
                            avdFound = true;
                            LOGGER.info("AVD State: " + emu);
                            break;
                        }
                    }
                    if (avdFound == false) {
                        LOGGER.warn(emulatorName + " not found in running AVDs. Restarting ABD server.");
                        restartADBServer();
                    }
                }
                br.close();
                if (!tempOut.delete()) {
                    LOGGER.warn("Failed to delete " + tempOut);
                }
                check = System.currentTimeMillis();
                delta = check - startTime;
                if (delta > timeout) {
                    LOGGER.info(" timed out");
                    done = true;
                }
                synchronized (output) {
                    if (containsErrors.apply(output).booleanValue()) {
                        LOGGER.debug("The output queue contains an error message, returning.");
                        return false;
                    }
                }
            } while (!done);
        } catch (IOException e) {
            LOGGER.error(e);
        } catch (InterruptedException e) {
            LOGGER.error(e);
        }
        LOGGER.debug("waitForBootComplete: end");
        return res;
    }
}
