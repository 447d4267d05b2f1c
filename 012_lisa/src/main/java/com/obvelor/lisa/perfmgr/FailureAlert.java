/*
 * Watches the events of one running test, reached either through a coordinator or through a staged
 * suite, and sends a single failure e-mail. Each event passed to testEvent is kept in a bounded
 * buffer, and failure events also go into a second one. The first whole-test failure sets a flag
 * and schedules a one-shot timer whose pulse callback builds the message from both buffers and
 * mails it. Once the flag is set, further events are ignored.
 */
package com.obvelor.lisa.perfmgr;

import com.obvelor.lisa.coordinator.CoordinatorImpl;
import com.obvelor.lisa.resources.Strings;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventListener;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.testing.StagedSuite;
import com.obvelor.lisa.testing.TestAuditor;
import com.obvelor.util.JavaMail;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.text.RegexUtil;

import java.io.InputStream;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.collections.Buffer;
import org.apache.commons.collections.BufferUtils;
import org.apache.commons.collections.buffer.CircularFifoBuffer;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Collects the {@link com.obvelor.lisa.test.TestEvent}s of a running test. When the whole
 * test fails, the collected events are e-mailed to the NOTIFY_ON_FAIL recipients from a
 * one-shot timer. Only one alert is sent.
 */
public class FailureAlert implements Serializable, PulseCallback, TestEventListener {
    /**
     * Each buffer keeps only the latest 20 events and adding a 21st drops the oldest, so after 25
     * events, events 6 to 25 remain.
     */
    private static final int MAX_ALL_EVENTS = 20;
    private static final int MAX_ERROR_EVENTS = 20;

    private static Log cat = LogFactory.getLog("com.obvelor.lisa.perfmgr.FailureAlert");

    public static final String EMAIL_SERVER = "lisa.alert.email.defHosts";
    private static final String lisaSenderEmailAddr = System.getProperty("lisa.alert.email.emailAddr", "alerts@mailer.example");
    private CoordinatorImpl c;
    private StagedSuite ss;
    /**
     * Recipient text taken from NOTIFY_ON_FAIL; a blank value is stored as null.
     */
    private String toList;

    private Buffer errEventList = BufferUtils.synchronizedBuffer(new CircularFifoBuffer(MAX_ERROR_EVENTS));
    private Buffer allEventList = BufferUtils.synchronizedBuffer(new CircularFifoBuffer(MAX_ALL_EVENTS));
    /**
     * Set once on the first whole-test failure and never cleared; it stops both event collection
     * and further alerts.
     */
    private boolean alreadyAlerted = false;
    private static final long serialVersionUID = 3612726988663935222L;

    /**
     * @param c
     *            the coordinator
     * @param tc
     *            the test case to watch these notifications for
     */
    public FailureAlert(CoordinatorImpl c, TestCase tc) throws RemoteException {
        this.c = c;
        this.toList = (String) tc.getLaunchState().get("NOTIFY_ON_FAIL");
        if (StrUtil.isEmpty(this.toList))
            this.toList = null;
        // Registration with the terse filter is the last step, after toList is set.
        c.addTestEventListener(this, TestEvent.terseFilter);
    }

    public FailureAlert(StagedSuite ss, String configFile) throws RemoteException {
        if (configFile == null)
            cat.debug("This test suite does not use a configuration file.");

        Properties p = new Properties();

        // A missing or unreadable config file is only logged, leaving the properties empty and
        // toList null.
        InputStream in = null;
        try {
            if (configFile != null) {
                in = StreamHelp.fileOpener(configFile);
                p.load(in);
            }
        }
        catch (Throwable tw) {
            cat.debug("Config doesn't appear to be external");
        }
        finally {
            StreamHelp.close(in);
        }

        this.toList = (String) p.get("NOTIFY_ON_FAIL");
        this.ss = ss;
        if (StrUtil.isEmpty(this.toList))
            this.toList = null;
        ss.addTestEventListener(this, TestEvent.terseFilter);
    }

    public synchronized boolean hasTestFailed() {
        // Reports failure as soon as any failure event is buffered, even before a whole-test
        // failure event arrives.
        return ((errEventList != null && errEventList.size() > 0) || alreadyAlerted);
    }

    public List getErrorEvents() {
        // Returns a copy, so later events do not change the returned list.
        return new ArrayList(this.errEventList);
    }

    public String makeErrorBlurbFromErrorEvents() {
        if (errEventList.size() == 0)
            return "No error events found.";

        StreamHelp.BufferWriter bw = new StreamHelp.BufferWriter(1024);
        TestAuditor.getFailedEventOutput(bw.getPW(), new ArrayList(this.errEventList));
        return bw.close();
    }

    public String allEventsAsString() {
        if (allEventList.size() == 0)
            return "No events found.";

        StringBuilder sb = new StringBuilder(1024);
        // Each event is inserted at the front, so the newest comes first: events A, B, C give C,
        // B, A. The $ pattern adds '<BR>' and CRLF at the end of each event's text.
        for (Iterator iterator = allEventList.iterator(); iterator.hasNext();) {
            TestEvent testEvent = (TestEvent) iterator.next();
            String eventString = testEvent.toString(true);
            eventString = RegexUtil.replaceAll("$", "<BR>\r\n", eventString); // NOI18N
            sb.insert(0, eventString);
            sb.insert(0, "<br>");
            sb.insert(0, " <br>\n\r"); // NOI18N
        }

        return sb.toString();
    }

    public synchronized void testEvent(TestEvent te) {
        if (alreadyAlerted)
            return;
        // Every event goes into the all-events buffer; failure events also go into the error
        // buffer, and a whole-test failure schedules the alert.
        allEventList.add(te);

        if (te.isFailureEvent())
            errEventList.add(te);

        if (te.isWholeTestFailureEvent())
            this.notifyFailed();
    }

    private synchronized void notifyFailed() {
        // The flag is checked again under the lock, so two failure events cannot schedule two
        // mails.
        if (alreadyAlerted)
            return;
        alreadyAlerted = true;

        // send the alert from a one-shot timer
        Pulse.addOneTimer(1, this); 
    }

    private String getTestName() throws RemoteException {
        // The coordinator's run name is used when both are set; with neither, a fixed placeholder
        // is returned.
        if (c != null)
            return c.getRunName();

        if (ss != null)
            return ss.getRunName();

        return "Unknown Test"; // NOI18N
    }

    private Hashtable makeToList(String toList) {
        // State references in the text are resolved against the LISA properties first, then the
        // result is split on spaces, semicolons and commas: 'p; q,p' gives keys p and q.
        String useThis = StrUtil.safeString(TestExec.parseInState(toList, Environment.lisaProps));
        StringTokenizer st = new StringTokenizer(useThis, " ;,", false); // NOI18N
        Hashtable ht = new Hashtable();
        while (st.hasMoreTokens()) {
            String email = st.nextToken();
            ht.put(email, email);
        }
        return ht;
    }

    public void pulse() {
        // Runs once from the timer; any exception, including from mail delivery, is logged and not
        // rethrown, and no retry follows because the flag stays set.
        try {
            Hashtable to = makeToList(toList);
            StringBuffer sb = new StringBuffer(512);
            sb.append("Test case [").append(getTestName()).append("] has FAILED."); // NOI18N
            sb.append(" <br>\n\r"); 
            sb.append(" <br>\n\r"); // NOI18N
            sb.append("----------  ERROR DETAIL ------------------"); // NOI18N
            sb.append(" <br>\n\r"); 
            sb.append(makeErrorBlurbFromErrorEvents());
            sb.append(" <br>\n\r"); 
            sb.append(" <br>\n\r"); // NOI18N    
            sb.append("----------  TEST EVENTS ------------------"); // NOI18N
            sb.append(" <br>\n\r"); 
            sb.append(allEventsAsString());
            sb.append(" <br>\n\r"); 
            sb.append(" <br>\n\r"); // NOI18N  
            
            // The mail host comes from the lisa.alert.email.defHosts system property, defaulting
            // to localhost.
            JavaMail jm = new JavaMail(System.getProperty(EMAIL_SERVER, "localhost")); 

            jm.sendMessage(to, lisaSenderEmailAddr, lisaSenderEmailAddr, "LISA Test Failure: [" + getTestName() + "] ", sb.toString()); // NOI18N
        }
        catch (Exception ex) {
            cat.error(Strings.get("perfmgr.alem.badsend") + " " + ex.getMessage(), ex); 
        }
    }

}
