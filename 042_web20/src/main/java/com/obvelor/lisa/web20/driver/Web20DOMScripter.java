package com.obvelor.lisa.web20.driver;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.Instance;
import com.obvelor.lisa.jdbridge.JDInvoker;
import com.obvelor.lisa.jdbridge.JDTransient;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventListener;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.web20.ModuleWeb20;
import com.obvelor.lisa.web20.types.IEventsList;
import com.obvelor.util.Utilities;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Driver for the DOM scripting features of the web2.0 recorder exe.
 */
@JDTransient
public class Web20DOMScripter extends Web20Client {

    private static final String SEP         = System.getProperty("file.separator");

    @NonNls
    private static final String DN2DIR      = "Microsoft.NET" + SEP + "Framework" + SEP + "v2.0.50727";

    @NonNls
    private static final String DN30DIR      = "Microsoft.NET" + SEP + "Framework" + SEP + "v3.0";
    @NonNls
    private static final String DN35DIR      = "Microsoft.NET" + SEP + "Framework" + SEP + "v3.5";

    private static final int    DEFAULT_LOAD_TIMEOUT = 10000;

    private static final String WEB_SCRIPTER_KEY = "lisa.browser.scripter.key";

    static {

        // Class loading fails unless the platform is Windows and one of the .NET 2.0, 3.0 or 3.5
        // framework folders exists under %windir%. Any use of this class then throws.
        String sysDir = System.getenv("windir");
        if(!Utilities.isWindows() ||
           !(new File(sysDir+SEP+DN2DIR).exists() || new File(sysDir+SEP+DN30DIR).exists() || new File(sysDir+SEP+DN35DIR).exists())) {

            throw new UnsupportedOperationException(ModuleWeb20.resources.get("autogen.web20.driver.Web20DOMScripter.str.4"));
        }

        // The CLR is started once, at class initialisation, before any proxy is created.
        JDInvoker.startCLR();
    }

    /**
     * Get the scripter for the test, launching it if needed
     *
     * @param ts the test exec
     */
    public static Web20DOMScripter get(TestExec ts) {

        return get(ts, DEFAULT_LOAD_TIMEOUT);
    }

    public static Web20DOMScripter get(TestExec ts, int timeout) {

        Web20DOMScripter client = null;

        TestExec tts = Instance.getThisThreadsTestExec();

        // The scripter stored in the current thread's test exec takes precedence over the one in
        // ts when a thread exec exists.
        client = (Web20DOMScripter) ts.getStateValue(WEB_SCRIPTER_KEY);
        if (tts != null) {
            client = (Web20DOMScripter) tts.getStateValue(WEB_SCRIPTER_KEY);
        }

        if (client == null) {
            client = new Web20DOMScripter(null);
            if (tts != null) {
                tts.setStateValue(WEB_SCRIPTER_KEY, client);
                registerForTestEvents(tts);
                // The thread-bound case launches as the OS user. The case with no thread exec
                // launches locally.
                client.launch(System.getProperty("user.name"), "");
            } else {
                ts.setStateValue(WEB_SCRIPTER_KEY, client);
                registerForTestEvents(ts);
                client.launchLocal();
            }

            // The result of waitForServer is ignored, so a timeout still returns the client.
            client.waitForServer(timeout);
            // give it some time to finish initializing
            try { Thread.sleep(1000);} catch (InterruptedException e) {e.printStackTrace();}
        }

        return client;
    }

    private Map<String,Object> m_state = new HashMap<String,Object>();
    private Set<String> m_imports = new HashSet<String>();

    public Web20DOMScripter(Web20ClientEventListener clientListener) {
        super(clientListener);
    }

    /** @inheritDoc */
    @Override
    public void exit() {
        super.exit();
        TestExec ts = Instance.getThisThreadsTestExec();
        if (ts != null) {
            ts.removeState(WEB_SCRIPTER_KEY);
        }
    }

    /**
     * Visit the given url (open)
     * @param url of target
     * @return response of the navigation
     */
    public String navigate(String url) {

        m_state = super.llnavigate(0, "", url, m_state);
        return (String) m_state.get("event.response");
    }

    /**
     * Run a javascript snippet or file, after the imported libraries
     * @param script the javascript snippet or path to a script file
     * @return response from scripting system
     */
    public Object exec(String script) {
        for (String imp : m_imports) {
            // Imports run before every exec call, in HashSet order, which is not the order of
            // insertion. Their resulting state is not kept.
            super.llexecuteScript(0, "", ModuleWeb20.resources.get("autogen.web20.driver.Web20DOMScripter.str.6", imp), m_state);
        }
        // If the argument names an existing file, it is wrapped by the resource template.
        // Otherwise it is run as inline script text.
        if (new File(script).exists()) {
            m_state = super.llexecuteScript(0, "", ModuleWeb20.resources.get("autogen.web20.driver.Web20DOMScripter.str.6", script), m_state);
        } else {
            m_state = super.llexecuteScript(0, "", script, m_state);
        }
        return m_state.get("event.response");
    }

    /**
     * For javascript libraries to be auto-included in future scripts
     * @param script the JS library to import
     */
    public void importLib(String script) {
        m_imports.add(script);
    }

    /**
     * Response time of the last call
     * @return last response time, or -1 if none
     */
    public int getLastResponseTime() {
        String szResponseTime = (String) m_state.get("event.response.time");
        // The response time comes back as a string. A missing value yields -1, and a non-numeric
        // value throws NumberFormatException.
        return szResponseTime!=null? Integer.parseInt(szResponseTime) : -1;
    }

    /**
     * @return last script error, or null
     */
    public String getLastError() {
        return (String) m_state.get("event.script.error");
    }

    /**
     * @return last dialog message, or null
     */
    public String getLastDialog() {
        return (String) m_state.get("event.script.dialog");
    }

    /**
     * Exit and kill the scripter stored in the test exec when it sees test event 24.
     *
     * @param ts to be used
     */
    private static void registerForTestEvents(final TestExec ts) {
        final Web20DOMScripter client = (Web20DOMScripter) ts.getStateValue(WEB_SCRIPTER_KEY);
        ts.getTestEventMgr().addListener(new TestEventListener() {
            public void testEvent(TestEvent e) throws Exception {
                // On test event id 24 the scripter is shut down. Synchronizing on ts keeps two
                // such events from closing it twice.
                if (e.getEventId() == TestEvent.EVENT_STOPTESTSIGNAL) {
                    synchronized (ts) {
                        // Only the scripter this listener launched is shut down. exit() removes the
                        // key only from the current thread's exec, so it is removed from ts here.
                        if (ts.getStateValue(WEB_SCRIPTER_KEY) == client) {
                            ts.removeState(WEB_SCRIPTER_KEY);
                            client.exit();
                            // A short pause after Exit is followed by Kill, in case the recorder
                            // process has not ended yet.
                            try {Thread.sleep(100);} catch (InterruptedException ex) {ex.printStackTrace();}
                            client.kill();
                        }
                    }
                    // A later get() launches a new scripter and registers its own listener.
                    ts.getTestEventMgr().removeListener(this);
                }
            }
        }, TestEvent.terseFilter);

    }

    /**
     * Test it all out manually
     * @throws InterruptedException while waiting
     */
    @NonNls
    public static void main(String[] args) throws InterruptedException {

        final Web20DOMScripter client = new Web20DOMScripter(new Web20ClientEventAdapter () {
            public void onTestEvent(Web20Client source, int id, String shortDesc, String longDesc, String gotoNode) {
                System.out.println(TestEvent.getNameFromID(id)+": "+shortDesc+" - "+longDesc);
            }
            public void onSave(IEventsList events) {
                System.out.println("Saved "+events.size()+" events");
            }
            public void onSetProp(String key, String value) {
                System.out.println("Set property: "+key+" = "+value);
            }

        });
        client.launchLocal();
        client.waitForServer(5000);
        client.importLib("C:/prototype.js");
        client.navigate("http://www.google.com");
        client.exec("C:/google.js");
        Object o1 = new Object();
        // This waits forever so the recorder and its callbacks stay alive for manual inspection.
        synchronized(o1) {o1.wait();}
    }
}
