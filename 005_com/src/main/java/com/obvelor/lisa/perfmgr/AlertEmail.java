/*
 * Holds one range alert for a named metric and, when a reported value falls outside the inclusive
 * low–high range, emails an HTML alert to a list of recipients. The alert settings are written to
 * XML by writeXML and read back by readAlert through the same element names, with the password
 * stored encrypted. alertCheck screens each value against the alreadyAlerted flag, the range and
 * the licence check, then hands the sending to an inner worker. That worker builds the body from a
 * generated report, or from a plain template as a fallback, substitutes launch-state properties
 * into it, records a history event and sends the mail.
 */
package com.obvelor.lisa.perfmgr;

import static com.obvelor.lisa.core.ModuleLegacy.resources;

import com.obvelor.lisa.FeatureMatrix;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.history.HistoryEvent;
import com.obvelor.lisa.history.MetricHistoryAlert;
import com.obvelor.lisa.stats.MetricCollector;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.utils.ErrorReportGenerator;
import com.obvelor.util.AESCrypto;
import com.obvelor.util.JavaMail;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.xpath.XPathUtilsBase;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.mail.MessagingException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AlertEmail implements Serializable {
    /**
     * Commons logger used for diagnostics; sent alert bodies go to ALERT_LOGGER instead.
     */
    private static Log cat = LogFactory.getLog(AlertEmail.class.getName());
    
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Corp. All rights reserved";

    /**
     * System property name read once, when the class loads, to seed lisaSenderEmailAddr.
     */
    @NonNls
    public static final String EMAIL_ADDR_KEY = "lisa.alert.email.emailAddr";
    @NonNls
    public static final String EMAIL_HOSTS_KEY = "lisa.alert.email.defHosts";
    @NonNls
    public static final String EMAIL_PORT_KEY = "lisa.alert.email.smtpPort";

    /* Alert email return address */
    public static String lisaSenderEmailAddr = System.getProperty(EMAIL_ADDR_KEY, "alerts@mailer.example");

    /**
     * Text substituted by safeDGet for a missing or empty bound, so an absent low or high parses
     * to 0.0.
     */
    @NonNls
    private static final String ZERO = "0.0";

    /**
     * Element names shared by writeXML and readAlert; changing one breaks reading of XML written
     * with the other.
     */
    private static final String ALERT_TAG = "AlertEmail";
    private static final String LOW_TAG = "low";
    private static final String HIGH_TAG = "high";
    private static final String HOST_TAG = "mailHost";
    private static final String EMAIL_TAG = "emailTo";
    private static final String SUBJECT_TAG = "emailSub";
    private static final String FROM_TAG = "emailFrom";
    private static final String MSG_TAG = "emailMsg";
    private static final String USER_TAG = "user";
    private static final String PASSWORD_TAG = "password";
    private static final String PASSWORD_ENC_TAG = "password_enc";
    private static final String PORT_TAG = "port";

    /**
     * Name of the metric this alert watches; it appears in the subject, in the body and in log
     * lines.
     */
    private String onMetric = null;
    /**
     * low and high are inclusive bounds: a value equal to either one counts as in range and raises
     * no alert.
     */
    private double low = 0.0;
    private double high = 0.0;
    private String from = null;
    private String sub = null;
    private String msg = null;
    private String mailHost = null;
    /**
     * Raw list expected to hold recipient address strings; writeXML casts each element to String,
     * and convertListToHash turns the list into a Hashtable for the mailer.
     */
    private List toList = null;
    /**
     * user, password and port stay null for the open-relay constructors; sendMail uses
     * authenticated mail only when all three are non-null.
     */
    private String user = null;
    private String password = null;
    private String port = null;

    // if true, indicates that we've alerted on this already. no reason
    // to re-alert every time!
    private volatile boolean alreadyAlerted = false;
    /**
     * Receives the full body of each alert after it is sent, separate from the diagnostic logger.
     */
    private static Logger ALERT_LOGGER = Logger.getLogger("com.obvelor.lisa.alert");
    /**
     * A single worker thread, so queued alert workers run one at a time in submission order.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();
    
    private static final long serialVersionUID = 4960618141142955943L;

    /**
     * Constructor AlertEmail
     * 
     * @param onMetric
     *            String
     */
    public AlertEmail(String onMetric) {
        // Bounds keep their 0.0 defaults here, so until setLow and setHigh are called any value
        // other than 0.0 is out of range.
        this.onMetric = onMetric;
        toList = new ArrayList();
    }

    /**
     * Constructor AlertEmail for open relay.
     * 
     * @param onMetric
     *            String
     * @param low
     *            double
     * @param high
     *            double
     * @param from
     *            String
     * @param sub
     *            String
     * @param msg
     *            String
     * @param mailHost
     *            String
     * @param toList
     *            List
     */
    @SuppressWarnings("rawtypes")
    public AlertEmail(String onMetric, double low, double high, String from, String sub, String msg, String mailHost,
            List toList) {
        // Leaves user, password and port null, so sendMail builds a mailer from the host alone.
        this.onMetric = onMetric;
        this.low = low;
        this.high = high;
        this.from = from;
        this.sub = sub;
        this.msg = msg;
        this.mailHost = mailHost;
        this.toList = toList;
    }

    /**
     * Constructor AlertEmail for authenticated access.
     * 
     * @param onMetric
     *            String
     * @param low
     *            double
     * @param high
     *            double
     * @param from
     *            String
     * @param sub
     *            String
     * @param msg
     *            String
     * @param mailHost
     *            String
     * @param toList
     *            List
     * @param user
     *            String
     * @param pass
     *            String
     * @param port
     *            String
     */
    @SuppressWarnings("rawtypes")
    public AlertEmail(String onMetric, double low, double high, String from, String sub, String msg, String mailHost,
            List toList, String user, String pass, String port) {
        this.onMetric = onMetric;
        this.low = low;
        this.high = high;
        this.sub = sub;
        this.from = from;
        this.msg = msg;
        this.mailHost = mailHost;
        this.toList = toList;
        this.user = user;
        this.password = pass;
        // An empty or null port becomes "25"; readAlert relies on this when the port element is
        // missing, because it passes "" in that case.
        if (StrUtil.isEmpty(port)) {
            port = "25";
        }
        this.port = port;
    }

    /**
     * Method writeXML.
     * 
     * @param ps
     *            PrintWriter
     */
    public void writeXML(PrintWriter ps) {
        // Writes the elements in a fixed order, each recipient last as its own element; readAlert
        // finds children by name, so the order matters only to readers of the file.
        XMLUtils.streamOpenTag(ps, ALERT_TAG);
        XMLUtils.streamTagAndChild(ps, LOW_TAG, String.valueOf(getLow()));
        XMLUtils.streamTagAndChild(ps, HIGH_TAG, String.valueOf(getHigh()));
        XMLUtils.streamTagAndChild(ps, FROM_TAG, getFrom());
        XMLUtils.streamTagAndChild(ps, SUBJECT_TAG, getSub());
        XMLUtils.streamTagAndChild(ps, MSG_TAG, getMsg());
        XMLUtils.streamTagAndChild(ps, HOST_TAG, getMailHost());
        XMLUtils.streamTagAndChild(ps, USER_TAG, getUser());
        // If encryption throws, the error is logged and no password element is written, so reading
        // the XML back gives no password and an open-relay alert.
        try{
	        XMLUtils.streamTagAndChild(ps, PASSWORD_ENC_TAG, AESCrypto.encrypt(getPassword()));
        }catch(Exception e){
        	cat.error("Unable to encrypt the password", e);
        }
        XMLUtils.streamTagAndChild(ps, PORT_TAG, getPort());

        for (Iterator i = getToList().iterator(); i.hasNext();) {
            String to = (String) i.next();
            XMLUtils.streamTagAndChild(ps, EMAIL_TAG, to);
        }

        XMLUtils.streamCloseTag(ps, ALERT_TAG);
        ps.flush();
    }

    /**
     * Method readAlert.
     * 
     * @param metricName
     *            String
     * @param parent
     *            Element
     * @return AlertEmail
     * @throws TestDefException
     *             if an error occurs
     */
    static public AlertEmail readAlert(String metricName, Element parent) throws TestDefException {
        // Returns null when the parent has no alert element, which means the metric has no alert
        // configured.
        Element a = XMLUtils.findChildElement(parent, ALERT_TAG);
        if (a == null) {
            return null;
        }

        try {
            // Missing bounds read as 0.0; text that is not a number throws NumberFormatException,
            // which the outer catch turns into a TestDefException.
            String s = safeDGet(XMLUtils.findChildGetItsText(a, LOW_TAG));
            double l = Double.parseDouble(s);
            s = safeDGet(XMLUtils.findChildGetItsText(a, HIGH_TAG));
            double h = Double.parseDouble(s);

            String host = XMLUtils.findChildGetItsText(a, HOST_TAG);

            String user = XMLUtils.findChildGetItsText(a, USER_TAG);
            String password = null;
            try {
            	// If the element is missing or decryption fails, password stays null and the
            	// open-relay constructor is chosen below.
            	password = AESCrypto.decrypt(XMLUtils.findChildGetItsText(a, PASSWORD_ENC_TAG));
            } catch(Exception e)
            {
            	cat.error("Unable to decrypt the password", e);
            }
            String port = XMLUtils.findChildGetItsText(a, PORT_TAG);
            if (port == null) {
                port = "";
            }
            String sub = XMLUtils.findChildGetItsText(a, SUBJECT_TAG);
            if (sub == null) {
                sub = "";
            }
            // Without a sender element the current default sender address is used.
            String from = XMLUtils.findChildGetItsText(a, FROM_TAG);
            if (from == null) {
                from = lisaSenderEmailAddr;
            }

            String msg = XMLUtils.findChildGetItsText(a, MSG_TAG);
            if (msg == null) {
                msg = "";
            }

            List<String> toList = new ArrayList();
            // Each emailTo element adds one recipient; elements with empty text are skipped, so
            // the list may end up empty.
            List toNodes = XMLUtils.getChildNodeList(a, EMAIL_TAG);
            for (Iterator i = toNodes.iterator(); i.hasNext();) {
                Element e = (Element) i.next();

                String to = XMLUtils.getChildText(e);
                if (!StrUtil.isEmpty(to)) {
                    toList.add(to);
                }
            }

            // Credentials are kept only when both user and password are non-empty; otherwise the
            // port read above is also dropped, along with the user.
            if (!StrUtil.isEmpty(user) && !StrUtil.isEmpty(password)) {
                return new AlertEmail(metricName, l, h, from, sub, msg, host, toList, user, password, port);
            } else {
                return new AlertEmail(metricName, l, h, from, sub, msg, host, toList);
            }
        } catch (Exception ex) {
            // Any failure while reading, including bad numbers, is reported as a TestDefException
            // whose message carries the resource text and the cause's message.
            throw new TestDefException(ModuleLegacy.resources.get("perfmgr.alem.badread") + ' '
                    + ex.getMessage(), ex);
        }
    }

    /**
     * Maps null or "" to "0.0" and returns any other text unchanged, leaving validation to
     * Double.parseDouble.
     */
    private static String safeDGet(String s) {
        if ((s == null) || (s.length() == 0)) {
            return ZERO;
        }
        return s;
    }

    /**
     * Method getOnMetric
     * 
     * @return String
     */
    public String getOnMetric() {
        return onMetric;
    }

    /**
     * Method getLow
     * 
     * @return double
     */
    public double getLow() {
        return low;
    }

    /**
     * Method setLow
     * 
     * @param low
     *            double
     */
    public void setLow(double low) {
        this.low = low;
    }

    /**
     * Method getHigh
     * 
     * @return double
     */
    public double getHigh() {
        return high;
    }

    /**
     * Method setHigh
     * 
     * @param high
     *            double
     */
    public void setHigh(double high) {
        this.high = high;
    }

    /**
     * Method getSub
     * 
     * @return String
     */
    public String getSub() {
        return sub;
    }

    /**
     * Method setSub
     * 
     * @param sub
     *            String
     */
    public void setSub(String sub) {
        this.sub = sub;
    }

    /**
     * Method getFrom
     * 
     * @return String
     */
    public String getFrom() {
        return from;
    }

    /**
     * Method setFrom
     * 
     * @param from
     *            String
     */
    public void setFrom(String from) {
        this.from = from;
    }

    /**
     * Method getMsg
     * 
     * @return String
     */
    public String getMsg() {
        return msg;
    }

    /**
     * Method setMsg
     * 
     * @param msg
     *            String
     */
    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * Method getMailHost
     * 
     * @return String
     */
    public String getMailHost() {
        return mailHost;
    }

    /**
     * Method setMailHost
     * 
     * @param mailHost
     *            String
     */
    public void setMailHost(String mailHost) {
        this.mailHost = mailHost;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    /**
     * Method getToList
     * 
     * @return List
     */
    public List getToList() {
        return toList;
    }

    /**
     * Method setToList
     * 
     * @param toList
     *            List
     */
    @SuppressWarnings("rawtypes")
    public void setToList(List toList) {
        this.toList = toList;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Hashtable convertListToHash(List l) {
        // Maps each recipient to itself, so duplicate addresses collapse into one key; a null
        // element makes Hashtable.put throw NullPointerException.
        Hashtable ht = new Hashtable(l.size());
        for (Iterator i = l.iterator(); i.hasNext();) {
            Object o = i.next();
            ht.put(o, o);
        }
        return ht;
    }

    /**
     * Method alertCheck.
     * 
     * @param mc
     *            MetricCollector
     * @param val
     *            double
     */
    @NonNls
    public void alertCheck(final MetricCollector mc, double val) {
        if (cat.isDebugEnabled()) {
            cat.debug("Alert check for metric controller " + mc + " for value " + val);
        }

        // Once an alert has been triggered, later values are ignored for the life of this object,
        // with no reset in this class.
        if (alreadyAlerted) {
            cat.debug("Already alerted!");
            return;
        }

        // Example: with low 10 and high 20, values 10, 15 and 20 return here, while 9.9 or 25 go
        // on to alert; NaN fails both comparisons and is treated as out of range.
        if ((val >= low) && (val <= high)) {
            cat.debug("Value within range");
            return;
        }

        // The range test runs before the licence test, so the warning is logged only for
        // out-of-range values.
        if (!FeatureMatrix.canRaiseAlerts()) {
            cat.warn(resources.get("perfmgr.alem.badlic"));
            return;
        }

        cat.warn(resources.get("perfmgr.alem.sending") + ' ' + getOnMetric());
        // The observed value is captured here and copied to alertValue by the worker that sends
        // the mail, so a later call cannot change it before a queued worker reads it.
        final double observedValue = val;
        // The worker sets alreadyAlerted and alertValue before doing anything else, so the message
        // builders below read the value that triggered this alert.
        Runnable emailWorker = new Runnable() {
            public void run() {
                // Several out-of-range values can queue workers before the first one runs; this
                // second check lets only the first one send, and the volatile flag makes its write
                // visible to the calling thread.
                if (alreadyAlerted) {
                    cat.warn("Already alerted");
                    return;
                }
                // The flag is set before the send is attempted, so a failed send below is logged
                // and never retried.
                alreadyAlerted = true;
                alertValue = observedValue;

                try {
                    // Renders the coordinator's report with the alert stylesheet into a file whose
                    // name is returned; an empty name or empty contents fall back to runOldWay.
                    ErrorReportGenerator gen = new ErrorReportGenerator(mc.getCoordinator());
                    gen.setXSLFilePath("com/obvelor/lisa/gui/xsl/alert-email.xsl");
                    gen.setUniqueId(mc.getCoordinator().getUniqueId());
                    String filename = gen.getReport();

                    // fall back to the old style
                    if (StrUtil.isEmpty(filename)) {
                        cat.warn("Could not generate alert mail from html???  - going back to the previous template");
                        runOldWay();
                        return;
                    }
                    File f = new File(filename);
                    String html = FileUtils.readFileToString(f);
                    // Boolean.valueOf is case-insensitive, so "TRUE" also keeps the temporary
                    // report file; otherwise it is deleted after reading.
                    if (Boolean.valueOf(Environment.getProperty("lisa.dev.keep.tmp.html", "false"))) {
                        cat.info("Keeping temp file " + f.getCanonicalPath());
                    } else {
                        FileUtils.deleteQuietly(f);
                    }
                    if (StrUtil.isEmpty(html)) {
                        cat.warn("Could not generate alert mail from html???  - going back to the previous template");
                        runOldWay();
                        return;
                    }

                    // now add details of why i was alerted etc
                    final String tag = "<div class=\"bodyText\" name=\"messageBody\">";
                    // The alert details are spliced in directly after the opening tag of the
                    // message-body div; if that tag is absent, the report is sent without them.
                    int index = html.indexOf(tag);
                    if (index > -1) {
                        StringBuilder sb = new StringBuilder();

                        sb.append(resources.get("perfmgr.alert.msg.alert.on")).append(' ').append(onMetric)
                                .append("<P>");
                        sb.append(resources.get("perfmgr.alert.msg.alert.acceptable.range"))
                                .append(' ')
                                .append(low)
                                .append(resources.get("autogen.perfmgr.AlertEmail.str.3")).append(high)
                                .append("<P>");
                        sb.append(resources.get("perfmgr.alert.msg.alert.observed")).append(' ')
                                .append(alertValue).append("<P>");
                        // The user's message is HTML-encoded here, whereas runOldWay appends it as
                        // is.
                        sb.append("<P>").append(StrUtil.htmlEncode(getMsg())).append("<P>");

                        try { // we are just adding extra information so be robust
                            String fail = attemptToSummariseFailure(mc.getCoordinator());
                            if (!StrUtil.isEmpty(fail)) {
                                sb.append("Probable cause of failure: " + StrUtil.htmlEncode(fail));
                                sb.append("<P>");
                            }
                        } catch (Exception ex) { /* we are just adding extra information so dont puke */
                        }

                        html = html.substring(0, index + tag.length()) + sb.toString()
                                + html.substring(index + tag.length());
                    }

                    // Reached for both the spliced and the unspliced report; property substitution
                    // and the history event happen inside sendMail.
                    sendMail(mc, html);
                } catch (IOException ex) {
                    cat.warn("Could not send mail?", ex);
                } catch (MessagingException ex) {
                    cat.warn("Could not send mail?", ex);
                } catch (TestDefException ex) {
                    cat.warn("Could not send mail?", ex);
                } catch (RuntimeException ex) {
                    cat.error("Could not send mail?", ex);
                }
            }
            
			// Scans error events in order and stops at the first whose long description contains a
			// CycleHistory element, returning the string form of the first AssertFired element in
			// it. Returns "" when no event qualifies, and throws if the description does not parse
			// as XML.
			private String attemptToSummariseFailure(Coordinator coordinator) throws Exception {
				List<TestEvent> fails = coordinator.getErrorEvents();
				for (TestEvent te : fails) {
					String longDesc =  te.getLongDesc();
					if (!StrUtil.isEmpty(longDesc)) {
						if (longDesc.indexOf("<CycleHistory>")>-1) {
							Document doc = XMLUtils.openXMLDocFromStrBuffer(longDesc);
							XObject list =  XPathUtilsBase.executeXPath("(//*[name() = 'AssertFired'])[1]",doc,XMLUtils.getPrefixToNamespaceUriMap(doc));
							return list.toString();
						}
					}
				}
				return "";
			}

			// Builds a preformatted HTML body from resource strings plus the coordinator's error
			// text, then sends it through sendMail; send failures are logged rather than thrown.
			public void runOldWay() {
                try {
                    Coordinator c = mc.getCoordinator();
                    StringBuilder msg = new StringBuilder();
                    msg.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">");
                    msg.append(CRLF);
                    msg.append("<html xmlns=\"http://www.w3.org/1999/xhtml\">");
                    msg.append(CRLF);
                    msg.append("<HTML><BODY>");
                    msg.append("<PRE>");
                    msg.append(resources.get("perfmgr.alert.msg.alert.on")).append(' ').append(onMetric);
                    msg.append(CRLF);
                    msg.append(resources.get("perfmgr.alert.msg.alert.acceptable.range"))
                            .append(' ').append(low)
                            .append(resources.get("autogen.perfmgr.AlertEmail.str.3"))
                            .append(high)
                            .append(CRLF);
                    msg.append(resources.get("perfmgr.alert.msg.alert.observed")).append(' ')
                            .append(alertValue).append(CRLF);
                    msg.append(getMsg());

                    // Without a coordinator the body carries only the metric, range, observed
                    // value and message.
                    if (c != null) {
                        // helpful details
                        msg.append(CRLF);
                        msg.append(resources.get("autogen.perfmgr.AlertEmail.str.4")
                                + resources.get("perfmgr.alert.msg.alert.detail")
                                + resources.get("autogen.perfmgr.AlertEmail.str.5"));
                        msg.append(CRLF);
                        String error = c.makeMessageFromErrorEvents();
                        if (error == null) {
                            error = "";
                        }

                        // check for html ahead of XML
                        int indexOf = error.indexOf("<?xml ");
                        // When the error text is not mainly XML but contains an XML declaration,
                        // the text before the declaration is emitted as is and only the rest goes
                        // through XML formatting and encoding.
                        if (!XMLUtils.looksMoreLikeXMLThanHTML(error) && (indexOf > -1)) {
                            String firstPart = error.substring(0, indexOf);
                            String secondPart = error.substring(indexOf);
                            msg.append(firstPart);
                            msg.append(CRLF);
                            error = secondPart;
                        }
                        // end - html ahead of XML

                        msg.append("<CODE>");
                        // The text is pretty-printed only if it looks like XML, then encoded so
                        // the markup shows literally inside the CODE block.
                        String pretty = XMLUtils.formatAsXMLIfItLooksLikeXML(error);
                        String enc = XMLUtils.encodeString(pretty);
                        msg.append(enc);
                        msg.append("</CODE>");
                        msg.append(CRLF).append(CRLF);
                    }

                    msg.append("</PRE>");
                    msg.append("</BODY></HTML>");
                    String body = msg.toString();

                    cat.info("Invoking mailer to send email alert to " + toList);

                    sendMail(mc, body);
                    alreadyAlerted = true;
                } catch (MessagingException ex) {
                    cat.error(resources.get("perfmgr.alem.badsend") + ' ' + ex.getMessage(), ex);
                } catch (IOException ex) {
                    cat.error(resources.get("perfmgr.alem.badsend") + ' ' + ex.getMessage(), ex);
                } catch (TestDefException ex) {
                    cat.error(resources.get("perfmgr.alem.badsend") + ' ' + ex.getMessage(), ex);
                }
            }

            // Subject is the resource prefix, a space, the metric name, ": " and the configured
            // subject after property substitution; the body gets the same substitution.
            private void sendMail(final MetricCollector mc, String body) throws RemoteException, MessagingException,
                    IOException, TestDefException {
                Coordinator c = mc.getCoordinator();
                Map<String, Object> mergedLaunchState = getMergedLaunchState(c);

                StringBuilder sub = new StringBuilder();
                sub.append(resources.get("perfmgr.alert.subject"));
                sub.append(' ').append(onMetric).append(": ");
                sub.append(replaceValues(getSub(), mergedLaunchState));

                String emailBody = replaceValues(body, mergedLaunchState);

                JavaMail jm;
                // An empty or null from falls back to the shared default sender, which is then
                // passed for both address arguments of sendMessage.
                String sender = StrUtil.isEmpty(from) ? lisaSenderEmailAddr : from;
                // Authenticated mail needs user, password and port all non-null; with any of them
                // null, only the host is used.
                if ((getUser() != null) && (getPassword() != null) && (getPort() != null)) {
                    jm = new JavaMail(getMailHost(), getUser(), getPassword(), getPort());
                } else {
                    jm = new JavaMail(getMailHost());
                    // lisaSenderEmailAddr is static, so this change is seen by every alert
                    if (!StrUtil.isEmpty(from)) {
                        lisaSenderEmailAddr = from;
                    }
                }

                jm.setType("text/html; charset=utf-8");

                // The history event is fired before sending, so it is recorded even when
                // sendMessage later throws.
                if (c != null) {
                    MetricHistoryAlert mha = new MetricHistoryAlert(c.getUniqueId(), mc.getMetricHelpString(),
                                    low, high, alertValue);
                    TestEvent te = new HistoryEvent("Metric", null, 36, mha.getStagingId(), mha);
                    c.fireTestEvent(te);
                }

                cat.info("About to send email to " + toList);
                cat.debug(emailBody);
                jm.sendMessage(convertListToHash(toList), sender, sender, sub.toString(),
                        emailBody);
                // Reached only after sendMessage returns normally, so failed sends are not written
                // to the alert log.
                ALERT_LOGGER.info(emailBody);
            }
        };

		// For application ids 4 and 5 the worker runs on the calling thread and alertCheck returns
		// only after the mail attempt; for any other id it is queued on the shared single-thread
		// executor.
		int app = Environment.getAppId();
		if ((app == 4) || (app == 5)) {
			emailWorker.run(); // happen in current thread
		} else {
			executor.submit(emailWorker);
		}
    }

    /**
     * The Coordinator launch state does not have current test data replaced
     * 
     * @param c
     *            the coordinator, may be null
     * @return the merged launch state, or null if there is no coordinator or run info
     * @throws RemoteException
     * @throws TestDefException
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> getMergedLaunchState(Coordinator c) throws RemoteException, TestDefException {
        // Returns null when there is no coordinator or no run info, which makes replaceValues
        // leave text unchanged.
        if (c != null && c.getRunInfo() != null) {
            cat.debug("Coordinator is " + c.getClass().toString());
            Map<String, Object> launchState = c.getRunInfo().getLaunchState();
            List< ? > currentTests = c.getCurrentTests();
            if (currentTests != null && !currentTests.isEmpty()) {
                Object o = currentTests.get(0);
                cat.debug("Current test is the instance of " + o.getClass().toString());
                // Only the first current test is considered: if it is a TestCase, its real-time
                // properties, resolved against the launch state, are returned; otherwise the raw
                // launch state is returned.
                if (o instanceof TestCase) {
                	TestCase tc = (TestCase) o;
                    return tc.getRealTimeConfig().getProps(launchState).getAllKeyValuePairs();
                }
            } else {
                cat.debug("There is nothing to resolve because current tests is null or empty.");
            }
            return launchState;
        } else {
            cat.debug("There is nothing to resolve because coordinator, runInfo is null.");
            return null;
        }

    }

    /**
     * Replaces property references in the text with values from the launch state.
     */
    static String replaceValues(String text, Map<String, Object> launchState) {
        // With a null map the input is returned as given, null included; otherwise
        // TestExec.parseInState does the substitution.
        String ret = text;
        if (launchState != null) {
            ret = TestExec.parseInState(text, launchState);
        }
        return ret;
    }

    /**
     * Value that triggered the alert, copied from the captured value by the worker and read by
     * both body builders and by the history event.
     */
    private double alertValue;

    /**
     * Line break used by runOldWay: an HTML break followed by newline and carriage return, inside
     * a PRE block.
     */
    @NonNls
    public static final String CRLF = " <br>\n\r";
}
