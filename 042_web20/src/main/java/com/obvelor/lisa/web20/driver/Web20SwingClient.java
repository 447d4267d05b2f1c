/*
 * Drives a Java desktop application from test steps. It launches the application with JVM options
 * that load a BeanShell bootstrap listening on a local port, then sends BeanShell commands over
 * short socket connections and reads each printed reply up to the next prompt. step is the entry
 * point: a "launch" bucket starts the child VM and a poller thread, an "exit" bucket shuts it
 * down, and any other bucket replays its physical events, then evaluates filters into test state
 * and assertions that may redirect the test. Static state shared by all instances holds the port
 * range, the port-to-process map, ports still starting up and a single-owner lock on the VM.
 */
package com.obvelor.lisa.web20.driver;

import bsh.EvalError;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.web20.ModuleWeb20;
import com.obvelor.lisa.web20.types.AppletEvent;
import com.obvelor.lisa.web20.types.AppletNode;
import com.obvelor.lisa.web20.types.EventBucket;
import com.obvelor.lisa.web20.types.IAppletEvent;
import com.obvelor.lisa.web20.types.IEventAssertion;
import com.obvelor.lisa.web20.types.IEventFilter;
import com.obvelor.lisa.web20.types.IWebEvent;
import com.obvelor.util.Utilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import com.obvelor.lisa.test.TestEvent;

/**
 * A swing driver that connects via BeanShell to applets
 */
@SuppressWarnings("nls")
public class Web20SwingClient { // NO_UCD (use default)
    private static final Log s_logger = LogFactory.getLog("com.obvelor.lisa.web20.driver.Web20SwingClient");
    
    // environment variables used to inject the hook into the spawned VM
    @NonNls
    private static final String _JAVA_OPTIONS = "_JAVA_OPTIONS";
    @NonNls
    private static final String JAVA_TOOL_OPTIONS = "JAVA_TOOL_OPTIONS";
    @NonNls
    private static final String IBM_JAVA_OPTIONS = "IBM_JAVA_OPTIONS";
    /**
     * The two BeanShell statements below are sent as they stand; sendCommand and sendSafeCommand
     * skip error logging for exactly these two when a socket call fails.
     */
    @NonNls
    private static final String EXIT_CMD = "BootstrapManager.exit();";
    /**
     * waitForRunning compares the printed reply of this statement with the text "true" to decide
     * the child is ready.
     */
    @NonNls
    private static final String CHECK_UP_CMD = "print(BootstrapManager.isReady());";
    
    // resource paths
    @NonNls
    private static final String WEB_DIR = Environment.LISA_HOME + "bin" + File.separator + "browser";
    /**
     * MessageFormat template for the hook. {0} is filled with "a", so the jar list is appended to
     * the boot class path. {3} is passed as a String so MessageFormat does not group its digits; a
     * plain number such as 4001 could otherwise come out as "4,001".
     */
    @NonNls
    private static final String JAVA_HOOK = "-Xbootclasspath/{0}:{1} -Djava.security.manager={2} -Dbsh.port={3} -Dswt.enabled={4} -Dlisa.nostream={5}";
    /**
     * When this state flag is true, DEBUG_OPTIONS is appended to the hook. That opens a JDWP
     * socket on port 5005 with suspend=n, so the child starts without waiting for a debugger.
     */
    private static final String DEBUG_KEY = "JAVA_DEBUG";
    @NonNls
    private static final String DEBUG_OPTIONS = " -Xnoagent -Djava.compiler=NONE -Xdebug -Xrunjdwp:transport=dt_socket,server=y,suspend=n,address=5005";
    @NonNls
    private static final String DEFAULT_JAR = "swingcallback.jar";
    @NonNls
    private static final String SWT_JAR = "swt.jar";
    private static final String DEFAULT_MANAGER = "com.obvelor.lisa.web20.BootstrapManager";
    // === properties ===
    @NonNls
    private static final String BSH_DELIMITER = "bsh %";
    /**
     * Read once at class load from WEB_REMOTE_PORT. "0" means each launch takes a port from the
     * managed range; any other value is a fixed port, parsed with Integer.parseInt in launchJava.
     */
    private static final String BSH_PORT = Environment.lisaProps.getProperty("WEB_REMOTE_PORT","0");
    /**
     * State keys are read through TestExec on every call, so a test can change them between steps;
     * the defaults follow below.
     */
    private static final String WEB_APPLET_LOAD_TIMEOUT_KEY = "APPLET_LOAD_TIMEOUT";
    private static final String WEB_APPLET_LOOKUP_TIMEOUT_KEY = "APPLET_LOOKUP_TIMEOUT";
    private static final String WEB_APPLET_SYNTHETIC_DELAY_KEY = "APPLET_DELAY_TIMEOUT";
    private static final String WEB_APPLET_MIN_BACKTRACK_KEY = "MIN_BACKTRACK";
    private static final String WEB_APPLET_USE_MOUSE_KEY = "APPLET_USE_MOUSE";
    private static final String WEB_APPLET_MAX_MISSED_TARGETS_KEY = "MAX_MISSED_TARGETS";
    private static final String WEB_POLLING_INTERVAL_KEY = "WEB_POLLING_INTERVAL_KEY";
    @NonNls
    private static final String WEB_AUTO_SCRIPTS_DIR = "WEB_AUTO_SCRIPTS_DIR";
    @NonNls
    private static final String WEB_REDIRECT_JAVA_STREAMS = "WEB_REDIRECT_JAVA_STREAMS";
    @NonNls
    private static final String WEB_CHECK_SERVER_PORT = "WEB_CHECK_SERVER_PORT";
    @NonNls
    private static final String WEB_NO_STREAMS = "WEB_NO_STREAMS";
    private static final String WEB_NO_AWT_OVERRIDE_KEY = "NO_AWT_OVERRIDE";
    // === defaults ===
    private static final int WEB_APPLET_LOAD_TIMEOUT_DEFAULT = 10000;
    /**
     * Milliseconds slept before the first physical event of each bucket; step subtracts this from
     * the reported execution time.
     */
    private static final int WEB_APPLET_SYNTHETIC_DELAY_DEFAULT = 50;
    /**
     * Lookup timeout in milliseconds. It is sent to the bootstrap via setTimeout and doubled as
     * the socket read timeout for ordinary commands, so 5000 gives 10000 ms.
     */
    private static final int WEB_APPLET_LOOKUP_DEFAULT = 5000;
    private static final int WEB_APPLET_MIN_BACKTRACK_DEFAULT = 1;
    private static final int WEB_APPLET_USE_MOUSE_DEFAULT = 0;
    /**
     * With the default 0, PollForMessages fails the test on the second error event, because the
     * check uses a post-increment: the first event compares 0 > 0, the second 1 > 0.
     */
    private static final int WEB_APPLET_MAX_MISSED_TARGETS_DEFAULT = 0;
    private static final boolean WEB_NO_AWT_OVERRIDE = false;
    
    // === Polled event types ===
    private static final int EVENT_LOG = 10;
    private static final int EVENT_ERROR = 11;
    
    // === Global Port Maintenance ===
    private static final int MAX_PORTS = 40;
    /**
     * The base comes from lisa.browser.swing.port, default 4000. The last allocated port starts
     * equal to it, so the first allocation is base + 1.
     */
    private static int s_basePort = Integer.parseInt(Environment.lisaProps.getProperty("lisa.browser.swing.port", "4000"));
    private static int s_lastAllocatedPort = s_basePort;
    
    // === Global Mutexes ===
    private static TestExec s_locked = null; // safe - mutex
    private static final Object s_lock = new Object(); // safe - mutex
    
    // === Global Open Port Processes ===
    private static final ReadWriteLock s_portLock = new ReentrantReadWriteLock();
    /**
     * Maps a port to the process launched on it, guarded by the class monitor. Attaching to a
     * fixed port in use reuses the process from here. Entries are removed when a start fails and
     * on exit.
     */
    private static final Map<Integer, Process> s_portProcesses = new HashMap<Integer, Process>();
    /**
     * Ports whose child has been started but has not yet passed the readiness check. launchJava
     * draws a new port when getFreePort returns one of these, because a child that has not bound
     * yet makes its port look free.
     */
    private static final Set<Integer> s_tempPorts = new HashSet<Integer>();

    /**
     * Static and overwritten by every step call, so the most recent step of any instance decides
     * whether isPortInUseAlt probes by binding.
     */
    private static boolean s_checkServerPort = true;
    
    // === Applet Specific ===
    private Process m_process = null;
    private int m_bshPort = 0;
    /**
     * Set from the lookup key on each step. Before the first step it is 0, and a socket read
     * timeout of 0 waits without limit.
     */
    private int m_timeout = 0;
    /**
     * Incremented by the poller thread for each error event and compared with MAX_MISSED_TARGETS.
     */
    private int m_missedTargets = 0; // MAX_MISSED_TARGETS
    private boolean m_hasExited; // already exited from bsh process
    /**
     * When false, launchJava asks the bootstrap to suspend event posting.
     */
    private boolean m_noAwtOverride = false;
    
    /**
     * static conc. lock
     * @param ts
     */
    public static void lock(TestExec ts) {
        // If nobody owns the VM, the caller becomes the owner. Otherwise the caller blocks in wait
        // until unlock calls notifyAll; an interrupt ends the wait and is only printed.
        synchronized (s_lock) {
            if (s_locked == null) {
                s_locked = ts;
            } else {
                try {
                    s_lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * static conc. unlock - safe to call even if second caller
     */
    public static void unlock() {
        // Clears the owner whoever calls, then wakes every thread waiting in lock or in step.
        synchronized (s_lock) {
            if (s_locked != null) {
                s_locked = null;
            }
            s_lock.notifyAll();
        }
    }
    
    /**
     * step function
     *
     * @param ts
     * @param bucket
     */
    public void step(TestExec ts, EventBucket bucket) {
        
        // Stored in a static field, so it changes how ports are probed for all instances, not only
        // this one.
        s_checkServerPort = ts.getStateBoolean(WEB_CHECK_SERVER_PORT, true);
        
        // The lookup timeout also sets the default read timeout used by sendCommand.
        m_timeout = ts.getStateInt(WEB_APPLET_LOOKUP_TIMEOUT_KEY, WEB_APPLET_LOOKUP_DEFAULT);
        m_noAwtOverride = ts.getStateBoolean(WEB_NO_AWT_OVERRIDE_KEY, WEB_NO_AWT_OVERRIDE);
        int pos = 0;
        s_logger.info("Instance " + ts.getInstance() + " executing " + bucket.getIndexedName());
        // inject synthetic delays if required - normally not
        int delay = ts.getStateInt(WEB_APPLET_SYNTHETIC_DELAY_KEY, WEB_APPLET_SYNTHETIC_DELAY_DEFAULT);
        // REVISIT - correct filters while using synthetic delays
        int delayTotal = 0;
        long start = System.currentTimeMillis();
            
        // The logical event decides the kind of bucket: launch, exit, or a replay of its physical
        // events.
        AppletEvent laevt = (AppletEvent) bucket.getLogicalEvent();
        if ("launch".equals(laevt.getType())) {
            String exe = laevt.getApplet();
            String dir = laevt.getComponentPath();
            // The component class holds a command line, and everything after its first space
            // becomes the arguments, e.g. "app -x 1" gives "-x 1". Without a space indexOf returns
            // -1, +1 gives 0, and the whole string becomes the arguments.
            String args = laevt.getComponentClass().substring(laevt.getComponentClass().indexOf(" ") + 1);
            launchJava(ts, exe, args, dir);
        } else if ("exit".equals(laevt.getType())) {
            exit(ts);
        } else {
            // Correct for other tasks grabbing the running VM before us
            synchronized (s_lock) {
                // Waits once while another TestExec owns the VM, until unlock's notifyAll wakes
                // it. The owner itself, or anyone when there is no owner, goes on at once.
                if (s_locked != null && s_locked != ts) {
                    // wait for the running event to finish
                    try {
                        s_lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            
            // sendCommand throws IllegalStateException when the child is not running. The catch
            // turns that into an error event and a jump to node "fail", and the remaining events
            // are skipped.
            try {
                // bsh execution (unlocked)
                for (IWebEvent evt : bucket.getPhysicalEvents()) {
                    pos++;
                    AppletEvent aevt = (AppletEvent) evt;
                    // Only the first event gets the synthetic delay and startBucket. In a
                    // one-event bucket, startBucket and endBucket both wrap that same event.
                    if (pos == 1) {
                        // synthetic delay - allows you to run tests in 'slo-mo'
                        sleep(delay);
                        // take into account synthetic delay time as real work
                        delayTotal += delay;
                        // must be called BEFORE execute event
                        startBucket(ts.parseInState(aevt.getComponentPath())); // be careful to parse in state
                    }
                    String ret = executeEvent(ts, aevt);
                    // must be called AFTER execute event
                    if (pos == bucket.getPhysicalEvents().size()) {
                        endBucket();
                    }
                    // A reply containing "error" or "exception", in any case, becomes a warning.
                    // The literal reply "null" is dropped, and any other text is logged against
                    // the event.
                    if (ret != null) {
                        if (ret.toLowerCase().contains("error") || ret.toLowerCase().contains("exception")) {
                            ts.raiseEvent(TestEvent.EVENT_WARNING, aevt.toString(), ret);
                        } else if (!"null".equals(ret)) {
                            ts.log(aevt.toString(), ret);
                        }
                    }
                }
            } catch (IllegalStateException ex) {
                ts.raiseEvent(TestEvent.EVENT_ERROR, bucket.getShortDesc(), ex.getMessage());
                ts.setNextNode("fail");
            }
        }
        // Filters and assertions run for every bucket, including launch and exit, and also after
        // the replay has failed.
        executeFilters(ts, bucket);
        executeAssertions(ts, bucket);
        // Synthetic delay is not counted: 300 ms elapsed with a 50 ms delay reports 250.
        // delayTotal stays 0 for launch, exit and empty buckets.
        ts.raiseEvent(TestEvent.EVENT_EXECTIME, bucket.getIndexedName(), String.valueOf(System.currentTimeMillis() - start - delayTotal));
    }
    
    /**
     * execute all filters attach to this event
     *
     * @param bucket
     */
    public void executeFilters(TestExec ts, EventBucket bucket) {
        // Each filter may carry a wait spec. Its value is read once, then re-read until the
        // comparison holds or the wait runs out, and the last value read is stored in state under
        // the filter's key.
        for (IEventFilter f : bucket.getFilters()) {
            // 1. BUILD WAIT INFO
            boolean waitFor = false;
            String waitForOperator = "";
            String waitForValue = "";
            int waitForTimeout = 0;
            if (f.getFunction().startsWith("Wait:")) {
                // A wait spec is "Wait:operator::value::timeout". If that does not give three
                // parts, the spec is split on literal dots instead.
                String [] wt = f.getFunction().substring("Wait".length() + 1).split("::");
                // "Wait:Equals::OK::3000" splits into Equals, OK and 3000. "Wait:Equals.OK.3000"
                // gives one "::" part, so the dot split is used. If neither split gives three
                // parts, the filter is read once without waiting.
                if (wt.length != 3) {
                    wt = f.getFunction().substring("Wait".length() + 1).split("\\.");
                }
                if (wt.length == 3) {
                    waitFor = true;
                    waitForOperator = wt[0];
                    waitForValue = wt[1];
                    // A non-numeric timeout throws NumberFormatException out of executeFilters.
                    waitForTimeout = Integer.parseInt(wt[2]);
                }
            }
            // 2. EVALUATE INITIAL VALUE
            String ret = executeFilter(ts, bucket, f);
            // 3. LOOP IF WAIT REQUESTED AND EXPECTED IS NOT === IS
            if (waitFor) {
                // The loop runs timeout / interval times, e.g. 3000 / 100 = 30 comparisons, with a
                // re-read and a sleep after each failed one. A timeout below the interval gives
                // zero passes, so the first value is stored unchanged.
                int pollingInterval = ts.getStateInt(WEB_POLLING_INTERVAL_KEY, 100);
                String expected = ts.parseInState(waitForValue);
                for (int i = 0; i < waitForTimeout / pollingInterval; i++) {
                    if (compare(ts, ret, waitForOperator, expected)) {
                        s_logger.info("Filter comparison succeeded: '" + ret + "' " + waitForOperator + " '" + expected + "' ... Exiting wait state");
                        break;
                    }
                    if (i == 0) {
                        s_logger.info("Initial filter comparison failed: '" + ret + "' " + waitForOperator + " '" + expected + "' ... Entering wait state");
                    }
                    if (i == (waitForTimeout / pollingInterval - 1)) {
                        s_logger.info("Filter comparison failed after timeout: '" + ret + "' " + waitForOperator + " '" + expected + "' ... Exiting wait state");
                    }
                    ret = executeFilter(ts, bucket, f);
                    try {
                        Thread.sleep(pollingInterval);
                    } catch (InterruptedException ex) {
                    }
                }
            }
            // The value is stored whether or not the wait condition was ever met.
            ts.setStateValue(f.getKey(), ret);
        }
    }
    
    /**
     * Evaluates one filter against the running child. Component, Text and Javascript filters query
     * the child; Function filters then add side effects such as sleeping, importing scripts or
     * driving native windows.
     */
    private String executeFilter(TestExec ts, EventBucket bucket, IEventFilter f) {
        String ret = "";
        String xpath = ts.parseInState(f.getElement());
        // Component-finder logging is turned off before the query, and a resource-defined script
        // is sent after it.
        invokeScript((AppletNode) null, "ComponentFinder.setLog(false); return null;");
        if (f.getType().equals("Component")) {
            // The applet name is the first path segment: for "/Main/panel/ok", indexOf('/', 2) is
            // 5, giving "Main". A path shorter than two characters or without a second slash gives
            // "".
            String applet = xpath.length() > 1 && xpath.indexOf('/', 2) != -1 ? xpath.substring(1, xpath.indexOf('/', 2)) : "";
            // The reply is the found component's class name, or "" when findComponent returns
            // null.
            ret = invokeScript((AppletNode) null, "Component c = ComponentManager.findComponent(\"" + applet + "\", \"" + xpath + "\", 100); return c != null ? c.getClass().getName() : \"\";");
        } else if (f.getType().equals("Text")) {
            String applet = xpath.length() > 1 && xpath.indexOf('/', 2) != -1 ? xpath.substring(1, xpath.indexOf('/', 2)) : "";
            ret = invokeScript((AppletNode) null, "Component c = ComponentManager.findComponent(\"" + applet + "\", \"" + xpath + "\", 100); return c != null ? ComponentManager.getText(c) : \"\";");
        } else if (f.getType().equals("Field or Method")) {
            ret = "";
        } else if (f.getType().equals("Javascript")) {
            // For Javascript, the applet name of the logical event replaces the path-derived one
            // when the cast succeeds; otherwise the catch keeps the name from the path. The target
            // is sent as "xpath::applet" through the overload that appends "~".
            String applet = xpath.length() > 1 && xpath.indexOf('/', 2) != -1 ? xpath.substring(1, xpath.indexOf('/', 2)) : "";
            try {
                IAppletEvent aevt = (IAppletEvent) bucket.getLogicalEvent();
                applet = aevt.getApplet();
            } catch (Exception e) {
            }
            ret = invokeScript(xpath + "::" + applet + "", ts.parseInState(f.getJavascript()));
        }
        invokeScript((AppletNode) null, ModuleWeb20.resources.get("autogen.web20.driver.Web20SwingClient.str.21"));
        
        // Function filters match none of the query types above, so ret is still "" here unless a
        // Hardware command sets it.
        if (f.getType().equals("Function")) {
            if (f.getFunction().startsWith("Sleep")) {
                // "Sleep:500" skips "Sleep" and one separator character, leaving "500"; a
                // non-numeric rest throws NumberFormatException.
                sleep(Integer.parseInt(f.getFunction().substring("Sleep".length() + 1)));
            } else if (f.getFunction().startsWith("Import")) {
                // The path after "Import:" is parsed through state. A missing file raises a
                // warning and returns "" at once. Only ".java" files are sourced, and a reply
                // containing a resource-defined marker is raised as a warning.
                String script = f.getFunction().substring("Import".length() + 1);
                script = ts.parseInState(script);
                if (!new File(script).exists()) {
                    ts.raiseEvent(TestEvent.EVENT_WARNING, f.toString(), ModuleWeb20.resources.get("autogen.web20.driver.Web20SwingClient.str.22", script));
                    return "";
                }
                if (script.endsWith(".java")) {
                    String iret = importScript(script);
                    if (iret != null && iret.indexOf(ModuleWeb20.resources.get("autogen.web20.driver.Web20SwingClient.str.24")) != -1) {
                        ts.raiseEvent(TestEvent.EVENT_WARNING, ModuleWeb20.resources.get("autogen.web20.driver.Web20SwingClient.str.25", script), iret);
                    }
                }
            }
            else if (f.getFunction().startsWith("Hardware")) {
                // "Hardware:target::type::input" splits into at most three parts, so the input may
                // itself contain "::". At least two separators are needed, since ht[2] is read.
                String[] ht = f.getFunction().substring("Hardware".length() + 1).split("::", 3);
                String cmdTarget = ht[0];
                String cmdType = ht[1];
                String cmdInput = ht[2];
                Web20WindowsPlayback wp = new Web20WindowsPlayback(cmdTarget);
                // "OK" is the result for command types that return nothing, and for type names not
                // listed below.
                ret = "OK";
                if ("Launch".equals(cmdType)) {
                    ret = String.valueOf(wp.launch());
                } else if ("Kill".equals(cmdType)) {
                    wp.kill();
                } else if ("Get Text".equals(cmdType)) {
                    ret = wp.getText();
                } else if ("Get State".equals(cmdType)) {
                    ret = wp.getStateText();
                } else if ("Set Text".equals(cmdType)) {
                    wp.setText(cmdInput);
                } else if ("Get Text Via Clipboard".equals(cmdType)) {
                    ret = wp.getTextViaClipboard();
                } else if ("Set Text Via Clipboard".equals(cmdType)) {
                    wp.setTextViaClipboard(cmdInput);
                } else if ("Click".equals(cmdType)) {
                    wp.click();
                } else if ("Right Click".equals(cmdType)) {
                    wp.rightClick();
                } else if ("Select".equals(cmdType)) {
                    wp.select(cmdInput);
                } else if ("Keystrokes".equals(cmdType)) {
                    wp.keyStrokes(cmdInput);
                } else if ("Script".equals(cmdType)) {
                    Object oret = null;
                    try {
                        // The script runs in the test's own script engine with _arg already bound
                        // to a playback object on the target. An EvalError becomes a
                        // test-definition error, and the result is then "null".
                        oret = ts.exececuteScript("Web20WindowsPlayback _arg = new Web20WindowsPlayback(\"" + cmdTarget + "\");" + cmdInput + "");
                    } catch (EvalError evalError) {
                        ts.raiseEvent(TestEvent.EVENT_TESTDEFERROR, ModuleWeb20.resources.get("autogen.web20.driver.Web20SwingClient.str.28", cmdInput), evalError.toString());
                    }
                    ret = (oret != null ? oret.toString() : "null");
                }
            }
        }
        return ret;
    }
    
    /**
     * Both sides are trimmed, null becoming "". Matches tries the left side as a DOTALL regex over
     * the right, then the right over the left. "a.c" vs "abc" succeeds on the first try, "abc" vs
     * "a.c" on the second, and an uncompilable right side gives false.
     */
    private boolean compare(TestExec ts, String left, String op, String right) {
        left = left != null ? left.trim() : "";
        right = right != null ? right.trim() : "";
        ts.raiseEvent(TestEvent.EVENT_LOGMSG, ModuleWeb20.resources.get("autogen.web20.driver.Web20SwingClient.str.29"), left + " " + op + " " + right);
        if ("Equals".equals(op)) {
            return left.equals(right);
        } else if ("Not Equals".equals(op)) {
            return !left.equals(right);
        } else if ("Matches".equals(op)) {
            try {
                Pattern leftPattern = Pattern.compile(left, Pattern.DOTALL);
                if (leftPattern.matcher(right).matches()) {
                    return true;
                }
            } catch (PatternSyntaxException pse) {
            }
            try {
                Pattern rightPattern = Pattern.compile(right, Pattern.DOTALL);
                if (rightPattern.matcher(left).matches()) {
                    return true;
                } else {
                    return false;
                }
            } catch (PatternSyntaxException pse) {
            }
            return false;
        } else if ("Not Matches".equals(op)) {
            try {
                Pattern leftPattern = Pattern.compile(left, Pattern.DOTALL);
                // If the left pattern compiles and matches, the result is false right away;
                // otherwise the right side is tried as a pattern.
                if (leftPattern.matcher(right).matches()) {
                    return false;
                }
            } catch (PatternSyntaxException pse) {
            }
            // Example: "abc" vs "x.z". The left compiles but does not match "x.z"; the right
            // compiles and does not match "abc", so the result is true. An uncompilable right side
            // gives false.
            try {
                Pattern rightPattern = Pattern.compile(right, Pattern.DOTALL);
                if (rightPattern.matcher(left).matches()) {
                    return false;
                } else {
                    return true;
                }
            } catch (PatternSyntaxException pse) {
            }
            return false;
        } else if ("Less Than".equals(op)) {
            // Numeric comparison, so "2" Less Than "10" is true although it is false as text; a
            // non-numeric side gives false. Unknown operators also give false.
            try {
                double leftNum = Double.parseDouble(left);
                double rightNum = Double.parseDouble(right);
                return leftNum < rightNum;
            } catch (NumberFormatException nfe) {
            }
            return false;
        } else if ("More Than".equals(op)) {
            try {
                double leftNum = Double.parseDouble(left);
                double rightNum = Double.parseDouble(right);
                return leftNum > rightNum;
            } catch (NumberFormatException nfe) {
            }
            return false;
        }
        return false;
    }

    /**
     * Only "Basic Assertion" types are evaluated. The comparison result is inverted unless isOR is
     * set. The first assertion whose final value is true picks the next node and ends the loop, so
     * later assertions are not evaluated.
     */
    public void executeAssertions(TestExec ts, EventBucket bucket) {
        //These are the unabstracted assertions
        boolean ret;
        for (IEventAssertion a : bucket.getAssertions()) {
            if ((a.getType().equals("Basic Assertion"))) {
                // basic assertions on two event running elements.
                // cases are normal (==)
                // opposite (!= = !==) XOR
                ret = executeAssertion(ts, a);
                if (!a.isOR()) {
                    ret = !ret;
                }
                if (ret) {
                    // The friendly action names are rewritten on the assertion object itself to
                    // the node names "continue" and "fail", and the change stays for later runs of
                    // that assertion.
                    if ("Continue to next Event".equals(a.getAction())) {
                        a.setAction("continue");
                    }
                    if ("Go To Failure Event".equals(a.getAction())) {
                        a.setAction("fail");
                    }
                    // Looks up the action among the nodes of the current test case. If none
                    // matches, a definition error is raised and the next node is left unchanged.
                    TestNode next = Web20Marshaller.findFromTC(new ArrayList<TestNode>(ts.getTestCase().getNodes().values()), a.getAction());
                    if (next == null) {
                        ts.raiseEvent(TestEvent.EVENT_TESTDEFERROR, ModuleWeb20.resources.get("autogen.web20.driver.Web20SwingClient.str.30"), a.getAction());
                        return;
                    } else {
                        ts.setNextNode(next.getName());
                    }
                    boolean failure = a.getAction().equals("fail") || a.getAction().equals("continue");
                    // Event code 20 is raised for the actions "fail" and "continue", 16 for any
                    // other target node.
                    ts.raiseEvent(failure ? 20 : 16, bucket.getShortDesc(), a.toString());
                    return;
                }
            }
        }
    }
    
    /**
     * Both operands are parsed through state and trimmed. For Matches, the left side as a regex
     * decides whenever it compiles. The right side is tried only if the left does not compile, and
     * substring containment only if neither compiles: "a(" vs "xa(y" fails both compiles, then
     * "xa(y" contains "a(" gives true. Unlike compare, no DOTALL flag is used.
     */
    private boolean executeAssertion(TestExec ts, IEventAssertion a) {
        String left = ts.parseInState(a.getLeftOp());
        String right = ts.parseInState(a.getRightOp());
        left = left != null ? left.trim() : "";
        right = right != null ? right.trim() : "";
        
        if (a.getOperator().equals("Equals")) {
            return left.equals(right);
        } else if (a.getOperator().equals("Not Equals")) {
            return !left.equals(right);
        } else if (a.getOperator().equals("Matches")) {
            try {
                Pattern p = Pattern.compile(left);
                return p.matcher(right).matches();
            } catch (PatternSyntaxException ex) { // backward compat
                s_logger.debug(left, ex);
            }
            try {
                Pattern p = Pattern.compile(right);
                return p.matcher(left).matches();
            } catch (PatternSyntaxException ex) { // backward compat
                s_logger.debug(right, ex);
            }
            if (left.contains(right)) {
                return true;
            }
            if (right.contains(left)) {
                return true;
            }
            return false;
        } else if (a.getOperator().equals("Not Matches")) {
            // A copy with "Matches" is evaluated, so the shared assertion itself is never changed.
            IEventAssertion m = (IEventAssertion) a.clone();
            m.setOperator("Matches");
            return !executeAssertion(ts, m);
        } else if (a.getOperator().equals("Less Than")) {
            try {
                return Double.parseDouble(left) < Double.parseDouble(right);
            } catch (NumberFormatException ex) { // backward compat
                s_logger.debug(left + " < " + right, ex);
                return false;
            }
        } else if (a.getOperator().equals("More Than")) {
            try {
                return Double.parseDouble(left) > Double.parseDouble(right);
            } catch (NumberFormatException ex) { // backward compat
                s_logger.debug(left + " > " + right, ex);
                return false;
            }
        }
        return false;
    }
    
    // === private lifecycle ===
    private void launchJava(
        final TestExec ts,
        String exe, 
        String args, 
        String dir
    ) {
        // XXX - KEEP THIS METHOD THREADSAFE
        int hardPort = Integer.parseInt(BSH_PORT);
        // When attaching, the process comes from the shared map; if that map has no entry for the
        // port, m_process is null and isRunning stays false for this instance.
        if (hardPort != 0 && isPortInUse(hardPort)) {
            s_logger.info("Port " + hardPort + " is in use. Attaching...");
            m_bshPort = hardPort;
            synchronized (Web20SwingClient.class) {
                m_process = s_portProcesses.get(hardPort);
            }
            return;
        }
        if (isRunning()) {
            s_logger.warn("Application already running, Skipping step...");
            return;
        }
        try {
            // The class monitor serialises port choice, process start and map updates across
            // concurrent launches. getFreePort is static synchronized on the same monitor, and
            // re-entering it from here does not block.
            synchronized (Web20SwingClient.class) { // block to guard ports
                if ("0".equals(BSH_PORT)) {
                    // Ports still starting up are skipped by drawing again, at most MAX_PORTS more
                    // times.
                    m_bshPort = getFreePort();
                    // prevent multiple assignment
                    for (int i = 0;
                         i < MAX_PORTS && s_tempPorts.contains(m_bshPort);
                         i++) {
                        
                        m_bshPort = getFreePort();
                    }
                } else {
                    m_bshPort = hardPort;
                }
              
                boolean nostream = ts.getStateBoolean(WEB_NO_STREAMS, false);
                
                // Both jars are joined with the platform path separator for the boot class path.
                String fullJar = WEB_DIR + File.separator + DEFAULT_JAR + File.pathSeparator + WEB_DIR + File.separator + SWT_JAR;
                
                // With port 4001 the hook reads "-Xbootclasspath/a:<jars>
                // -Djava.security.manager=<DEFAULT_MANAGER> -Dbsh.port=4001 -Dswt.enabled=false
                // -Dlisa.nostream=false".
                String java14Hook = MessageFormat.format(JAVA_HOOK,
                    "a", fullJar, DEFAULT_MANAGER, String.valueOf(m_bshPort), Boolean.valueOf(false), Boolean.valueOf(nostream));
                
                String java15Hook = MessageFormat.format(JAVA_HOOK,
                    "a", fullJar, DEFAULT_MANAGER, String.valueOf(m_bshPort), Boolean.valueOf(false), Boolean.valueOf(nostream));
                    
                // A null or empty dir gives null, and ProcessBuilder then uses the current working
                // directory.
                File exeDir = (dir != null && !"".equals(dir) ? new File(ts.parseInState(dir)) : null);
                
                if (ts.getStateBoolean(DEBUG_KEY, false)) {
                    java14Hook += DEBUG_OPTIONS;
                    java15Hook += DEBUG_OPTIONS;
                }
                
                exe = ts.parseInState(exe);
                args = ts.parseInState(args);
                List<String> cmdtokens = tokenize(exe, args);
                
                s_logger.info("Launching Swing Instance " + ts.getInstance() + " on port " + m_bshPort);
                s_logger.info("Command Line is " + Arrays.toString(cmdtokens.toArray()) + " from dir " + exeDir);
                ProcessBuilder pb = new ProcessBuilder(cmdtokens);
                // Each of these variables is read at startup by at least one kind of JVM. The hook
                // therefore reaches the VM even when the command is a script or native launcher
                // that starts Java itself.
                pb.environment().put(_JAVA_OPTIONS, java14Hook);
                pb.environment().put(JAVA_TOOL_OPTIONS, java15Hook);
                pb.environment().put(IBM_JAVA_OPTIONS, java14Hook);
                pb.directory(exeDir);
                // Standard error is merged into standard output, so a single stream carries both.
                pb.redirectErrorStream(true);
                // Without WEB_REDIRECT_JAVA_STREAMS the child's output is discarded, so a child that
                // writes a lot cannot block on a full pipe buffer.
                if (!ts.getStateBoolean(WEB_REDIRECT_JAVA_STREAMS, false)) {
                    pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
                }

                m_process = pb.start();
                // When streaming is on, a thread logs the child's merged output line by line until
                // the stream ends.
                if (ts.getStateBoolean(WEB_REDIRECT_JAVA_STREAMS, false)) {
                    (new Thread(){
                    public void run(){
                            try {
                                BufferedReader ir = new BufferedReader (new InputStreamReader(m_process.getInputStream()));
                                for (String line = ir.readLine(); line != null; line = ir.readLine()) {
                                    s_logger.info("Spawned process message: " + line);
                                }
                            } catch (IOException ex) {
                            }
                        }

                    }).start();
                    (new Thread(){
                    public void run(){
                            try {
                                BufferedReader er = new BufferedReader (new InputStreamReader(m_process.getErrorStream()));
                                for (String line = er.readLine(); line != null; line = er.readLine()) {
                                    s_logger.error("Spawned process error: " + line);
                                }
                            } catch (IOException ex) {
                            }
                        }
                    }).start();
                }

                // The process is registered before the readiness wait, and the temporary mark
                // keeps other launches off this port until it is ready or has failed.
                s_portProcesses.put(m_bshPort, m_process);
                s_tempPorts.add(m_bshPort);
            }
            int loadTimeout = ts.getStateInt(WEB_APPLET_LOAD_TIMEOUT_KEY, WEB_APPLET_LOAD_TIMEOUT_DEFAULT);
            s_logger.info("Waiting up to " + loadTimeout + " ms for Swing Instance " + ts.getInstance() + " to start...");
            if (!waitForRunning(loadTimeout)) {
                s_logger.error("Timeout occurred while waiting for " + exe + " to start...");
                boolean isRunning = isRunning();
                s_logger.error("isRunning(): " + isRunning + " process: " + m_process + " port: " + m_bshPort + 
                        (isRunning ? " - " + sendCommand(CHECK_UP_CMD, 100) : ""));
                ts.raiseEvent(TestEvent.EVENT_ERROR, ModuleWeb20.resources.get("autogen.web20.driver.Web20SwingClient.str.32", exe), "");
                ts.setNextNode("fail");
                // cleanup anyway
                synchronized (Web20SwingClient.class) {
                    // On timeout the shared entries are removed and the port is reset to 0, so
                    // isRunning reports false. Then the child is killed.
                    s_portProcesses.remove(Integer.valueOf(m_bshPort));
                    s_tempPorts.remove(m_bshPort);
                }
                m_bshPort = 0;
                m_process.destroy();
                return;
            } else {
                synchronized (Web20SwingClient.class) {
                    // Once ready, the port is no longer temporary; it stays in the process map
                    // until exit.
                    s_tempPorts.remove(m_bshPort);
                }
            }
            
            // watch for events and errors
            Thread poller = new Thread() {
                
                public void run() {
                    PollForMessages(ts);
                }
            };
            poller.setDaemon(true);
            poller.setPriority(Thread.MIN_PRIORITY);
            poller.start();
            // pass the lookup timeout and backtrack score to the bootstrapper
            sendCommand("BootstrapManager.setTimeout(" + m_timeout + ");");
            sendCommand("BootstrapManager.setMaxScore(" + ts.getStateInt(WEB_APPLET_MIN_BACKTRACK_KEY, WEB_APPLET_MIN_BACKTRACK_DEFAULT) + ");");
            if (!m_noAwtOverride) {
                // override awt event queue unless disabled
                sendCommand("BootstrapManager.setSuspendEventPosting(true);");
            }
            // import scripts if required
            String szScriptsDir = ts.getStateString(WEB_AUTO_SCRIPTS_DIR, "");
            // An empty WEB_AUTO_SCRIPTS_DIR falls back to bin/browser/scripts under the
            // Environment home path.
            if (szScriptsDir.length() == 0) {
                szScriptsDir =  Environment.LISA_HOME + "bin/browser/scripts";
            }
            File scriptsDir = new File(szScriptsDir);
            if (scriptsDir.exists() && scriptsDir.isDirectory()) {
                // The filter is used for its side effect: each ".java" file is imported as it is
                // visited, and accept returns false, so no array is collected. An empty reply is
                // logged as "OK".
                scriptsDir.listFiles(new FileFilter() {
                    
                    public boolean accept(File file) {
                        if (file.getName().endsWith(".java")) {
                            String ret = importScript(file.getAbsolutePath());
                            s_logger.info("Importing script " + file.getAbsolutePath() + "...: " + (ret.length() > 0 ? ret : "OK"));
                        }
                        return false;
                    }
                });
            }
        } catch (IOException ex) {
            s_logger.error("Failed to start " + exe, ex);
            ts.raiseEvent(TestEvent.EVENT_ERROR, ModuleWeb20.resources.get("autogen.web20.driver.Web20SwingClient.str.37", exe), ex.toString());
            ts.setNextNode("fail");
        }
    }
    // === private actions ===
    private void startBucket(String path) {
        // Marks the start of a group of physical events for the given component path; step calls
        // it before the first event and endBucket after the last.
        sendCommand("BootstrapManager.startBucket(\"" + path + "\");");
    }
    
    private void endBucket() {
        sendCommand("BootstrapManager.endBucket();");
    }
    
    @NonNls
    private String executeEvent(TestExec ts, AppletEvent evt) {
        // The event is serialised to XML, state values are substituted, and the text is made to
        // fit on one line inside a double-quoted BeanShell string. Quotes become apostrophes, line
        // breaks are removed and backslashes become "&backslash;", so a="x\y" is sent as
        // a='x&backslash;y'. The second argument is the mouse flag from state.
        String evtData = evt.toXML();
        // REVISIT - escaping
        evtData = ts.parseInState(evtData);
        evtData = evtData.replace('"', '\'').replace("\r", "").replace("\n", "").replace("\\", "&backslash;");
        return sendCommand("print(BootstrapManager.executeEvent(\"" + evtData + "\","+ ts.getStateInt(WEB_APPLET_USE_MOUSE_KEY, WEB_APPLET_USE_MOUSE_DEFAULT) + "));");
    }
    
    /**
     * Does nothing when no child is running. Sends the exit statement once a second for up to 10 s
     * while the child still answers. If it is still up after that, the child is killed and the
     * throw turns into a warning. The finally block always drops the map entry and clears
     * m_process, so isRunning is false from then on.
     */
    public void exit(TestExec ts) {
        if (!isRunning()) {
            return;
        }
        final long timeout = System.currentTimeMillis() + 10000;
        try{
            if (m_process != null) {
                do {
                    sendCommand(EXIT_CMD);
                    sleep(1000);
                } while (System.currentTimeMillis() < timeout && isRunning());
            }
            if (isRunning()) {
                m_process.destroy();
                throw new IllegalStateException(ModuleWeb20.resources.get("autogen.web20.driver.Web20SwingClient.str.45", ts.getInstance()));
            }
        }catch(Exception ex){
            s_logger.error("Swing Exit", ex);
            ts.raiseEvent(TestEvent.EVENT_WARNING, ts.getCurrentNodeName(), ModuleWeb20.resources.get("autogen.web20.driver.Web20SwingClient.str.46", ts.getInstance(), ex));
            return;
        }finally{
            // forget the process no matter what
            synchronized (Web20SwingClient.class) {
                s_portProcesses.remove(Integer.valueOf(m_bshPort));
            }
            m_process = null;
        }
    }
    
    /**
     * Parses the printed hierarchy XML into a node tree.
     */
    private AppletNode getHierarchy() {
        String xml = sendCommand("print(BootstrapManager.getHierarchy(null));");
        return new AppletNode().fromXML(xml);
    }
    
    /**
     * Appends "()" when missing, so "getText" is invoked as "<tempId>.getText()".
     */
    private String invokeMethod(AppletNode node, String method) {
        if (!method.endsWith("()")) {
            method = method + "()";
        }
        return sendCommand("print(BootstrapManager.invokeMethod(\"" + node.getTempId() + "." + method + "\"));");
    }
    
    /**
     * Backslashes become forward slashes, so "C:\s\a.java" is sourced as "C:/s/a.java". The path
     * is wrapped in &quot; entities because it sits inside the quoted invokeScript argument.
     */
    private String importScript(@NonNls String location) {
        location = location.replaceAll("\\\\", "/"); // correct for linux
        String command = "BootstrapManager.invokeScript(\"this.interpreter.source(&quot;" + location + "&quot;)\");";
        return sendCommand(command);
    }
    
    /**
     * A "return lisa.javaimport('...');" script is turned into an import: "return
     * lisa.javaimport('/s/a.java');" minus its prefix and suffix leaves "/s/a.java". Any other
     * script gets a trailing ";", quotes as &quot;, no line breaks and a "return true;" when no
     * "return " appears. It is then wrapped in an evaluate method whose result is printed.
     */
    private String invokeScript(AppletNode node, String code) {
        if (code.startsWith("return lisa.javaimport")) {
            code = code.substring("return lisa.javaimport('".length(), code.length() - "');".length());
            return importScript(code);
        }
        if (!code.endsWith(";")) {
            code += ";";
        }
        code = code.replace("\"", "&quot;").replace("\r", "").replace("\n", "");
        String prefix = node != null ? "" + node.getTempId() + "~" : "";
        // inject return to fetch command out
        if (code.indexOf("return ") == -1) {
            code = code + "return true;";
        }
        // The prefix and the prepared code are filled into the template with MessageFormat.
        String command = MessageFormat.format("print(BootstrapManager.invokeScript(\"{0}Object evaluate() '{'{1}'}'; return evaluate();\"));", prefix, code);
        return sendCommand(command);
    }
    
    /**
     * Same preparation as the node overload, but the target prefix is the given path, always
     * followed by "~".
     */
    private String invokeScript(String xpath, String code) {
        if (!code.endsWith(";")) {
            code += ";";
        }
        code = code.replace("\"", "&quot;").replace("\r", "").replace("\n", "");
        // inject return to fetch command out
        if (code.indexOf("return ") == -1) {
            code = code + "return true;";
        }
        String command = MessageFormat.format("print(BootstrapManager.invokeScript(\"{0}~Object evaluate() '{'{1}'}'; return evaluate();\"));", xpath, code);
        return sendCommand(command);
    }
    

    // === private low level ===
    private String sendCommand(String command) {
        return sendCommand(command, m_timeout * 2);
    }

    /**
     * Opens one TCP connection per command, with a 1 s connect timeout and the given read timeout.
     * If no child is running, it throws IllegalStateException, which step turns into a failure. A
     * socket error returns "".
     */
    private String sendCommand(String command, int timeout) {
        if (!isRunning()) {
            s_logger.warn("Can't send command. No application is running" +
                    " (" + m_process + ", " + m_bshPort + ", " + 
                    isPortInUse(m_bshPort) + ")");
            throw new IllegalStateException(ModuleWeb20.resources.get("autogen.web20.driver.Web20SwingClient.str.62"));
        }
        Socket s = new Socket();
        try {
            // An InetSocketAddress built from only a port holds the wildcard address, and
            // connecting to it reaches the local host.
            s.connect(new InetSocketAddress(m_bshPort), 1000); // typically localhost to localhost
            s.setSoTimeout(timeout);
            BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream()));
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(s.getOutputStream()));
            // NOTE: MUST CONSUME THE WHOLE RESPONSE
            String result = sendSafeCommand(command, reader, writer);
            return result;
        } catch (IOException ex) {
            if (isRunning()) {
                // do not log common cmds
                if (!EXIT_CMD.equals(command) && !CHECK_UP_CMD.equals(command)) {
                    s_logger.error(command, ex);
                }
            }
            return "";
        } finally {
            try {
                s.close();
            } catch (IOException ex) {
            }
        }
    }
    
    /**
     * Reads the first line the server sends on connect, writes the command, skips the prompt
     * characters, then reads one character at a time until the text ends with the prompt or the
     * stream ends. "true\nbsh %" yields "true". Closing the reader and writer also closes the
     * socket streams.
     */
    private String sendSafeCommand(String command, BufferedReader reader, BufferedWriter writer) {
        try {
            reader.readLine(); // consume the prompt line
            writer.write(command);
            writer.flush();
            reader.read(new char[BSH_DELIMITER.length()]); /* read bsh delimiter */
            StringBuilder sb = new StringBuilder();
            while (true) {
                int i = reader.read();
                if (i == -1) {
                    break;
                }
                sb.append((char) i);
                // The response ends at the next "bsh %" prompt. The delimiter is removed so that
                // only the printed output is returned. At end of stream the loop stops without
                // appending anything.
                if (i == '%' && sb.toString().endsWith(BSH_DELIMITER)) {
                    sb = sb.delete(sb.length() - BSH_DELIMITER.length(), sb.length());
                    break;
                }
            }
            // trim drops the line break that print adds and any spaces around the reply.
            String ret = sb.toString().trim();
            if (ret.endsWith("\r\n")) {
                ret = ret.substring(0, ret.length() - 2);
            }
            return ret;
        } catch (IOException ex) {
            if (isRunning()) {
                // do not log common cmds
                if (!EXIT_CMD.equals(command) && !CHECK_UP_CMD.equals(command)) {
                    s_logger.error(command, ex);
                }
            }
            return "";
        } finally {
            try {
                reader.close();
                writer.close();
            } catch (IOException ex) {
            }
        }
    }
    
    /**
     * While the child runs, asks every 500 ms how many events are queued and pulls that many,
     * logging log events and turning error events into warnings. A count that is not a number is
     * logged, and the next poll starts at once.
     */
    private void PollForMessages(TestExec ts) {
        while (isRunning()) {
            String szEvtCount = sendCommand("print(BootstrapManager.getEventsCount());");
            if (!isRunning()) {
                break;
            } else {
                int evtCount = 0;
                try {
                    evtCount = Integer.parseInt(szEvtCount);
                } catch (NumberFormatException nfe) {
                    s_logger.error(szEvtCount);
                    continue;
                }
                String evtData = "";
                for (int i = 0; i < evtCount; i++) {
                    String rawData = sendCommand("print(BootstrapManager.pullEvent());");
                    int evtType = EVENT_ERROR;
                    // An event is encoded as "type:data". If there is no colon, the whole reply is
                    // kept and treated as an error event.
                    int idx = rawData.indexOf(':');
                    // "10:started" gives type 10 and "started". "oops" has no colon, so
                    // substring(0, -1) throws and the event stays an error with "oops". "x:y"
                    // fails parsing, is printed, and is also an error with the full text.
                    evtData = rawData;
                    try {
                        evtType = Integer.parseInt(rawData.substring(0, idx));
                        evtData = rawData.substring(idx + 1);
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                    } catch (StringIndexOutOfBoundsException sioobe) {
                    }
                    if (evtType == EVENT_LOG) {
                        s_logger.info("Instance " + ts.getInstance() + ": " + evtData);
                    } else if (evtType == EVENT_ERROR) {
                        // The limit is read from state for each error event, so a test can change
                        // it while running.
                        int maxMissedTargets = ts.getStateInt(WEB_APPLET_MAX_MISSED_TARGETS_KEY, WEB_APPLET_MAX_MISSED_TARGETS_DEFAULT);
                        s_logger.error("Instance " + ts.getInstance() + ": " + evtData);
                        ts.raiseEvent(TestEvent.EVENT_WARNING, ts.getCurrentNodeName(), evtData);
                        if (m_missedTargets++ > maxMissedTargets) {
                            ts.raiseEvent(TestEvent.EVENT_WARNING, ts.getCurrentNodeName(), ModuleWeb20.resources.get("autogen.web20.driver.Web20SwingClient.str.66", maxMissedTargets));
                            ts.setNextNode("fail");
                        }
                    }
                    if (!isRunning()) {
                        break;
                    }
                }
                if (!isRunning()) {
                    break;
                }
            }
            sleep(500); // poll period
        }
    }
    
    /**
     * Each call probes the port, which can block for up to the 10 s connect timeout in
     * isPortInUse.
     */
    public boolean isRunning() {
        return m_process != null && m_bshPort != 0 && isPortInUse(m_bshPort);
    }
    
    /**
     * Until the deadline, sleeps 100 ms while the port is closed, and sends the readiness check
     * once it answers. Returns true only on the reply "true".
     */
    private boolean waitForRunning(int timeout) {
        // check if ready
        long end = System.currentTimeMillis() + timeout;
        while (System.currentTimeMillis() < end) {
            if (isRunning()) {
                if (Boolean.toString(true).equals(sendCommand(CHECK_UP_CMD, 100))) {
                    return true;
                }
            } else {
                sleep(100);
            }
        }
        return false;
    }
    
    /***
     * alternative is to use netstat
     */
    private static boolean isPortInUseAlt(int port) {
        // A port counts as in use when binding a server socket on it fails, whatever the cause;
        // binding below 1024 can fail for lack of privileges. When checking is off, it reports
        // false, and only the connect test in isPortInUse decides.
        if (!s_checkServerPort) {
            return false;
        }
        s_portLock.readLock().lock();
        try {
            ServerSocket ss = null;
            try {
                ss = new ServerSocket(port);
                ss.setReuseAddress(true);
                return false;
            } catch (IOException ex) {
                return true;
            } finally {
                if (ss != null) {
                    try {
                        ss.close();
                    } catch (IOException ex) {
                    }
                }
            }
        } finally {
            s_portLock.readLock().unlock();
        }
    }
    
    /**
     * static check port - can take up to the connect timeout to return
     * @param port port to check
     * @return true if port bound false otherwise
     */
    private static boolean isPortInUse(int port) {
        // The bind test runs first; if it reports free, a connect attempt with a 10 s timeout
        // decides.
        if (isPortInUseAlt(port)) {
            return true;
        }
        s_portLock.readLock().lock();
        try {
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress(port), 10000);
                return true;
            } catch (IOException ex) {
                return false;
            } finally { // close returns
                try {
                    s.close();
                } catch (IOException ex) {
                }
            }
        } finally {
            s_portLock.readLock().unlock();
        }
    }
    
    /**
     * Advances through the range until a port probes free or MAX_PORTS candidates have been tried.
     * It then returns the last candidate even if that port is in use, or 0 on any exception.
     */
    private static synchronized int getFreePort() {
        s_portLock.writeLock().lock();
        try {
            // advance to the next unused port
            int tries = 0;
            do {
                s_lastAllocatedPort++;
                // increment or wrap around
                s_lastAllocatedPort = s_basePort + (s_lastAllocatedPort - s_basePort) % MAX_PORTS;
            } while (isPortInUse(s_lastAllocatedPort) && ++tries < MAX_PORTS);
            return s_lastAllocatedPort;
        } catch (Exception ex) {
            return 0;
        } finally {
            s_portLock.writeLock().unlock();
        }
    }
    
    /**
     * An interrupt ends the sleep early and is only printed.
     */
    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Splits args on spaces outside double quotes, with exe as the first token. 'x -cp "a b" Main'
     * yields x, -cp, "a b", Main. Off Windows, surrounding quotes are then stripped to a b.
     * Consecutive spaces give empty tokens, and empty args adds one "" token.
     */
    private static List<String> tokenize(String exe, String args) {
        List<String> cl = new ArrayList<String>();
        cl.add(exe);
        boolean inQuotes = false;
        char[] argsAsChars = args.toCharArray();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < args.length(); i++) {
            if (argsAsChars[i] == '"') {
                inQuotes = !inQuotes;
            }
            if (argsAsChars[i] == ' ' && !inQuotes) {
                cl.add(sb.toString());
                sb = new StringBuilder();
            } else {
                sb.append(argsAsChars[i]);
            }
        }
        cl.add(sb.toString());
        if (!Utilities.isWindows()) {
            // remove unnecessary quotes when testing under linux
            for (int i = 0; i < cl.size(); i++) {
                String arg = cl.get(i);
                if (arg.startsWith("\"") && arg.endsWith("\"")) {
                    cl.set(i, arg.substring(1, arg.length() - 1));
                }
            }
        }
        return cl;
    }
    
    /**
     * Probes port 81 and discards the result.
     */
    public static void main(String args[]) {
        isPortInUse(81);
    }

}
