/*
 * Gathers one metric value from a TIBCO Hawk microagent method for LISA's metric collection.
 * Connection settings arrive through the constructors, through initializeCollector from XML, or
 * through readResolve after deserialization. All of these go through init, which turns the
 * settings into a HawkConnection using TestExec.lookupLisaPropsValue. subInitializeCollector must
 * run before fetchMetricValue: it opens the console, picks the matching MicroAgentID and builds
 * the method arguments. fetchMetricValue then either invokes the method on every call or
 * subscribes once and returns what onData last stored. processMethodReturn pulls the configured
 * attribute out of composite or tabular results. stopCollecting cancels the subscription and shuts
 * down the monitor and manager.
 */
package com.obvelor.lisa.stats.tibco.hawk;

import COM.TIBCO.hawk.console.hawkeye.AgentManager;
import COM.TIBCO.hawk.console.hawkeye.AgentMonitor;
import COM.TIBCO.hawk.console.hawkeye.AgentMonitorEvent;
import COM.TIBCO.hawk.console.hawkeye.AgentMonitorListener;
import COM.TIBCO.hawk.console.hawkeye.TIBHawkConsole;
import COM.TIBCO.hawk.talon.Agent;
import COM.TIBCO.hawk.talon.CompositeData;
import COM.TIBCO.hawk.talon.DataElement;
import COM.TIBCO.hawk.talon.MethodInvocation;
import COM.TIBCO.hawk.talon.MethodSubscription;
import COM.TIBCO.hawk.talon.MicroAgentData;
import COM.TIBCO.hawk.talon.MicroAgentException;
import COM.TIBCO.hawk.talon.MicroAgentID;
import COM.TIBCO.hawk.talon.Subscription;
import COM.TIBCO.hawk.talon.SubscriptionHandler;
import COM.TIBCO.hawk.talon.TabularData;

import com.obvelor.lisa.report.model.Metric;
import com.obvelor.lisa.stats.MetricCollector;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

public class TibHawkCollector extends MetricCollector implements AgentMonitorListener, SubscriptionHandler {
	private static final long serialVersionUID = 3502014016105232565L;
	private static Log log = LogFactory.getLog("com.obvelor.lisa.stats.tibco.hawk.TibHawkCollector");
    public static final String DOMAIN_TAG = "domain";
    public static final String RVSERVICE_TAG = "rvService";
    public static final String RVNETWORK_TAG = "rvNetwork";
    public static final String RVDAEMON_TAG = "rvDaemon";
    // Stuff for non Rendezvous
    public static final String SERVERURL_TAG = "serverURL";
    public static final String USER_TAG = "user";
    public static final String PWD_TAG = "pwd";
    public static final String RVMODE_TAG = "rvMode";
    public static final String SSLPARMS_TAG = "sslParameters";
    //--Basic Connection Info--//
    private String hawkDomain;
    private String rvService;
    private String rvNetwork;
    private String rvDaemon;
    //--For No RV--//
    private String serverURL;
    private String userName;
    private String password;
    private ParameterList sslParameters;
    //--Hawk Stuff--//
    //Transient because we create these in the subInitialize()
    private HawkMonitorInfo monitorInfo;
    private HawkConnection hawkConnection;
    private transient TIBHawkConsole hawkConsole;
    private transient AgentManager agentManager;
    private transient AgentMonitor agentMonitor;
    private boolean rvMode = true;
    /**
     * Stays null when the monitor has no parameters, because createMethodArgs exits early, and is
     * then passed as null to MethodInvocation or MethodSubscription.
     */
    private DataElement[] methodArgs;
    private MicroAgentID microAgent;
    /**
     * Built on the first synchronous fetch and reused for every later poll.
     */
    private MethodInvocation methodInvocation;
    private transient Subscription subscription;
    /**
     * Set just before this collector cancels its own subscription, so the resulting onTermination
     * callback returns instead of re-entering stopCollecting.
     */
    boolean subscriptionCanceled;
    /**
     * Written by both fetchMetricValue and the onData subscription callback; volatile makes each
     * write visible to whichever thread reads it next.
     */
    private volatile Object lastValue;

    public TibHawkCollector() {
    }

    /**
     * Only the fields of the connection's own transport are copied; init stores the other
     * transport's fields as empty strings.
     */
    public TibHawkCollector(HawkConnection conn, HawkMonitorInfo info) {
        monitorInfo = info;
        if (conn.isRvMode()) {
            init(conn.getHawkDomain(), conn.getRvService(), conn.getRvNetwork(), conn.getRvDaemon(), null, null, null, null, true);
        } else {
            init(conn.getHawkDomain(), null, null, null, conn.getServerURL(), conn.getUserName(), conn.getPassword(), conn.getSslParameters(), false);
        }
    }

    public TibHawkCollector(String hawkDomain, String rvService, String rvNetwork, String rvDaemon) {
        init(hawkDomain, rvService, rvNetwork, rvDaemon, null, null, null, null, true);
    }

    public TibHawkCollector(String hawkDomain, String serverURL, String userName, String password, ParameterList sslParameters) {
        init(hawkDomain, null, null, null, serverURL, userName, password, sslParameters, false);
    }

    /**
     * Called by Java serialization after the fields are restored; re-running init rebuilds
     * hawkConnection from the restored raw settings and sets the value type again.
     */
    private Object readResolve() {
        init(hawkDomain, rvService, rvNetwork, rvDaemon, serverURL, userName, password, sslParameters, rvMode);
        return this;
    }

    /**
     * Every string argument that is null is stored as an empty string. sslParameters is kept
     * exactly as given and may be null.
     */
    private void init(String hawkDomain, String rvService, String rvNetwork, String rvDaemon, String serverURL, String userName, String password, ParameterList sslParameters, boolean rvMode) {
        this.rvMode = rvMode;
        this.hawkDomain = safeGet(hawkDomain);
        this.rvService = safeGet(rvService);
        this.rvNetwork = safeGet(rvNetwork);
        this.rvDaemon = safeGet(rvDaemon);
        this.serverURL = safeGet(serverURL);
        this.userName = safeGet(userName);
        this.password = safeGet(password);
        this.sslParameters = sslParameters;
        // Must come after the field assignments, because createHawkConnectionInfo reads those
        // fields.
        createHawkConnectionInfo();
        setValueType(0x2);
    }

    private void createHawkConnectionInfo() {
        if (rvMode) {
            // In RV mode the server URL, user name, password and SSL parameters are ignored, and
            // in the other mode the three RV fields are ignored.
            hawkConnection = new HawkConnection(TestExec.lookupLisaPropsValue(hawkDomain), TestExec.lookupLisaPropsValue(rvService), TestExec.lookupLisaPropsValue(rvNetwork), TestExec.lookupLisaPropsValue(rvDaemon));
        } else {
            hawkConnection = new HawkConnection(TestExec.lookupLisaPropsValue(hawkDomain), TestExec.lookupLisaPropsValue(serverURL), TestExec.lookupLisaPropsValue(userName), TestExec.lookupLisaPropsValue(password), sslParameters);
        }
    }

    public void initializeCollector(Element e) throws TestDefException {
        // true is passed as the default, so XML without an rvMode tag is handled as Rendezvous
        // transport.
        boolean mode = getXMLBool(e, RVMODE_TAG, true);
        String domain = XMLUtils.findChildGetItsText(e, DOMAIN_TAG);
        String service = XMLUtils.findChildGetItsText(e, RVSERVICE_TAG);
        String network = XMLUtils.findChildGetItsText(e, RVNETWORK_TAG);
        String daemon = XMLUtils.findChildGetItsText(e, RVDAEMON_TAG);
        String url = XMLUtils.findChildGetItsText(e, SERVERURL_TAG);
        String user = XMLUtils.findChildGetItsText(e, USER_TAG);
        String pwd = XMLUtils.findChildGetItsText(e, PWD_TAG);

        // The sslParameters child is optional. When it is absent, plist stays null and subWriteXML
        // later writes no SSL block.
        Element ssl = XMLUtils.findChildElement(e, SSLPARMS_TAG);
        ParameterList plist = null;
        if (ssl != null) {
            plist = new ParameterList(ssl);
        }
        // The monitor description is read from the same element that subWriteXML fills through
        // monitorInfo.writeXML.
        monitorInfo = new HawkMonitorInfo();
        monitorInfo.initialize(e);

        init(domain, service, network, daemon, url, user, pwd, plist, mode);
    }

    public Metric createReportMetric(int sampleRate, int intervalSize) {
        HawkMetric hm = new HawkMetric(new BigDecimal(getScale()), getValueType(), getShortName(), sampleRate, intervalSize, monitorInfo);
        return hm;
    }

    /**
     * Writes the tags that initializeCollector reads back by name. The SSL block is written only
     * when sslParameters is non-null, and the monitor description only when monitorInfo is
     * non-null.
     */
    public void subWriteXML(PrintWriter ps) {
        XMLUtils.streamTagAndChild(ps, RVMODE_TAG, String.valueOf(rvMode));
        XMLUtils.streamTagAndChild(ps, DOMAIN_TAG, hawkDomain);
        XMLUtils.streamTagAndChild(ps, RVSERVICE_TAG, rvService);
        XMLUtils.streamTagAndChild(ps, RVNETWORK_TAG, rvNetwork);
        XMLUtils.streamTagAndChild(ps, RVDAEMON_TAG, rvDaemon);
        XMLUtils.streamTagAndChild(ps, SERVERURL_TAG, serverURL);
        XMLUtils.streamTagAndChild(ps, USER_TAG, userName);
        XMLUtils.streamTagAndChild(ps, PWD_TAG, password);
        if (sslParameters != null) {
            XMLUtils.streamOpenTag(ps, SSLPARMS_TAG);
            sslParameters.writeXML(ps, 4);
            XMLUtils.streamCloseTag(ps, SSLPARMS_TAG);
        }
        if (monitorInfo != null) {
            monitorInfo.writeXML(ps);
        }
    }

    private String safeGet(String s) {
        if (s == null) {
            return "";
        }
        return s;
    }

    public HawkMonitorInfo getMonitorInfo() {
        return monitorInfo;
    }

    public void setMonitorInfo(HawkMonitorInfo monitorInfo) {
        this.monitorInfo = monitorInfo;
    }

    /**
     * The method, parameter string and identity filter string are joined with no separator, so
     * attribute A, method M, empty parameters and filters, agent ag and micro agent ma give "Hawk:
     * A [M] ag/ma".
     */
    public String getShortName() {
        return "Hawk: " + monitorInfo.getAttribute() + " [" + monitorInfo.getMethod() + monitorInfo.getParameterString() + monitorInfo.getIdentityFiltersString() + "] " + monitorInfo.getAgentName() + "/" + monitorInfo.getMicroAgent();
    }

    public String getMetricHelpString() {
        return getShortName();
    }

    /**
     * Both listeners are attached before agentManager and agentMonitor are initialized. Any
     * exception along the way is logged and returns false. When no IDs are found, only an error is
     * logged: setMicroAgent then leaves microAgent unset and the method still returns true.
     */
    protected boolean subInitializeCollector() {
        try {
            hawkConsole = TibHawkConsoles.createConsole(hawkConnection);
            agentManager = hawkConsole.getAgentManager();
            agentMonitor = hawkConsole.getAgentMonitor();
            agentMonitor.addAgentMonitorListener(this);
            //--Add a error listener--//
            HawkErrorListener.addErrorListener(monitorInfo.getAgentID(), agentMonitor);
            agentManager.initialize();
            agentMonitor.initialize();

            // The lookup is by micro agent name only; setMicroAgent narrows the result to the
            // configured agent.
            MicroAgentID[] maids = agentManager.getMicroAgentIDs(monitorInfo.getMicroAgent());
            if (maids.length == 0) {
                log.error("Unable to find the Hawk Micro Agent: " + monitorInfo.getMicroAgent());
            }
            setMicroAgent(maids);
            createMethodArgs();
            return true;
        } catch (Exception e) {
            log.error("Unable to initialize Tibco Hawk Metric Collector", e);
            return false;
        }
    }

    /**
     * In async mode the first call subscribes and returns 0. Later calls return the last value
     * that onData stored.
     */
    protected Object fetchMetricValue() {
        // In sync mode, clearing lastValue first makes any failure below return null and sets the
        // value type to 0x0.
        if (!monitorInfo.isAsync()) {
            lastValue = null;
        }
        // One catch covers both modes. A failure is logged, and lastValue keeps what it held: null
        // in sync mode, or the previous value in async mode.
        try {
            if (monitorInfo.isAsync()) {
                // subscribe registers this object as the SubscriptionHandler, so results arrive
                // through onData. If subscribe throws, subscription stays null and the next fetch
                // tries to subscribe again.
                if (subscription == null) { // Only use the first time.
                    lastValue = new Integer(0);
                    MethodSubscription mas = new MethodSubscription(monitorInfo.getMethod(), methodArgs);
                    subscription = agentManager.subscribe(microAgent, mas, this, null);
                }
            } else {
                if (methodInvocation == null) {
                    methodInvocation = new MethodInvocation(monitorInfo.getMethod(), methodArgs);
                }
                MicroAgentData output = agentManager.invoke(microAgent, methodInvocation);
                // A null output leaves lastValue at null, so the value type below becomes 0x0.
                if (output != null) {
                    lastValue = processMethodReturn(output.getData(), monitorInfo);
                }
            }
        } catch (Throwable t) {
            log.error("Failed to fetch Hawk Metric: " + monitorInfo.getAttribute() + " ", t);
        }
        // The value type is recomputed on every call: an Integer 5 sets 0x2, while a String, or
        // null after a failure, sets 0x0.
        if (lastValue instanceof Number) {
            setValueType(0x2);
        } else {
            setValueType(0x0);
        }
        return lastValue;
    }

    /**
     * Picks the first ID whose agent DNS, name and Hawk domain all equal those in monitorInfo.
     * When none match, microAgent keeps its earlier value and every candidate is logged.
     */
    private void setMicroAgent(MicroAgentID[] maids) {
        if (maids == null || maids.length < 1) return;
        Agent id = null;
        String dns = null;
        String name = null;
        String dom = null;
        for (int i = 0; i < maids.length; i++) {
            id = maids[i].getAgent();
            dns = id.getDns();
            name = id.getName();
            dom = id.getHawkDomain();
            if (dns.equals(monitorInfo.getAgentDNS()) && name.equals(monitorInfo.getAgentName()) && dom.equals(monitorInfo.getAgentHawkDomain())) {
                microAgent = maids[i];
                break;
            }
        }
        if (microAgent == null) {
            // dns, name and dom here hold the values of the last ID examined, not the values being
            // searched for.
            log.warn("The MicroAgentId was not set trying to match ["+dns+", "+name+", "+dom+"] against");
            for (int i = 0; i < maids.length; i++) {
                MicroAgentID maid = maids[i];
                log.warn("["+i+"] ["+maid.getAgent().getDns()+", "+maid.getAgent().getName()+", "+maid.getAgent().getHawkDomain()+"]");
            }
        }
    }

    /**
     * Builds one DataElement per monitor parameter, in list order. The value becomes an Integer or
     * a Long when that is the declared type, and a String otherwise. For example, an empty Integer
     * parameter named "Interval" becomes 3, because "nterval" is found at index 1. An empty
     * Integer named "count" makes new Integer("") throw and falls back to an empty String.
     */
    private void createMethodArgs() {
        ArrayList l = monitorInfo.getParamters();
        if (l == null || l.size() <= 0) return; // Early Exit -- //

        methodArgs = new DataElement[l.size()];
        DataElement p = null;
        HawkMethodParameterInfo info = null;
        Iterator i = l.iterator();
        int z = 0;
        while (i.hasNext()) {
            info = (HawkMethodParameterInfo) i.next();
            String pName = info.getParameterName();
            String param = info.getParameterValue();
            try { // Try to put the value in the proper type... //
                if (StrUtil.isEmpty(param)) {
                    param = "";
                }
                if (info.getParameterType().equals("java.lang.Integer")) {
                    if (pName.indexOf("nterval") > 0) { // An empty interval parameter defaults to 3
                        if (StrUtil.isEmpty(param)) {
                            param = "3";
                        }
                    }
                    p = new DataElement(info.getParameterName(), new Integer(param));
                } else if (info.getParameterType().equals("java.lang.Long")) {
                    p = new DataElement(info.getParameterName(), new Long(param));
                } else {
                    p = new DataElement(info.getParameterName(), new String(param));
                }
            } catch (Throwable t) {
                if (log.isDebugEnabled()) {
                    log.debug("Failed to set a Hawk method parameter to the proper type.  We are using defaults.", t);
                }
                // The fallback keeps the slot filled, so methodArgs always has one element per
                // parameter.
                p = new DataElement(info.getParameterName(), new String(""));
            }
            methodArgs[z] = p;
            z++;
        }
    }

    /**
     * Shared by synchronous fetches and onData. For CompositeData it returns the value of the
     * first element named like the attribute. For TabularData it finds the attribute's column and
     * then a row. It returns null when the attribute is not found, when ret is null, and for
     * exceptions or unknown types.
     */
    public static Object processMethodReturn(Object ret, HawkMonitorInfo info) {
        Object out = null;
        if (ret == null) {
            return (out);
        }
        //--Process based on object type--//
        if (ret instanceof CompositeData) {
            CompositeData compData = (CompositeData) ret;
            DataElement[] data = compData.getDataElements();
            DataElement e = null;
            for (int i = 0; i < data.length; i++) {
                e = data[i];
                if (e.getName().equals(info.getAttribute())) {
                    out = e.getValue();
                    return (out);
                }
            }
        } else if (ret instanceof TabularData) {
            TabularData tabData = (TabularData) ret;
            String[] columnNames = tabData.getColumnNames();
            // As a side effect, each identity filter in info records where its field sits in this
            // table's columns.
            setIdentityColLocs(info, columnNames);
            Object[][] table = tabData.getAllData();
            // Find the location of the data we care about and take it from the first row //
            int loc = -1;
            int row = -1;
            // The loop does not stop at a match, so if a column name appears twice, the last
            // occurrence is used.
            for (int i = 0; i < columnNames.length; i++) {
                if (columnNames[i].equals(info.getAttribute())) {
                    loc = i;
                }
            }
            if (loc > -1) {
                // A row matches when every filter with a known column and a non-empty value equals
                // that cell as a string; other filters are skipped. The first matching row wins,
                // and no match gives null. For example, a filter "7" matches Integer 7, but a
                // Double cell becomes "7.0", so that filter must read "7.0".
                if (info.hasAnyValidIdentityFilters()) { // Try to get the right row back -//
                    ArrayList l = info.getIdentityFilters();
                    Iterator lit = null;
                    IdentityFilterInfo ifi = null;
                    String filter = null;
                    int colLoc = 0;
                    boolean match = false;
                    for (int dd = 0; dd < table.length; dd++) {
                        lit = l.iterator();
                        match = true;
                        Object compObj = null;
                        String compStr = null;
                        while (lit.hasNext()) {
                            ifi = (IdentityFilterInfo) lit.next();
                            colLoc = ifi.getCurrentColumnIndex();
                            if (colLoc > -1) {
                                filter = ifi.getFilterValue();
                                if (!StrUtil.isEmpty(filter)) {
                                    //-Convert to a String for the filter-//
                                    compObj = table[dd][colLoc];
                                    if (compObj instanceof Integer) {
                                        compStr = ((Integer) compObj).intValue() + "";
                                    } else if (compObj instanceof Double) {
                                        compStr = ((Double) compObj).doubleValue() + "";
                                    } else if (compObj instanceof Float) {
                                        compStr = ((Float) compObj).floatValue() + "";
                                    } else if (compObj instanceof Short) {
                                        compStr = ((Short) compObj).shortValue() + "";
                                    } else {
                                        compStr = compObj.toString();
                                    }
                                    if (filter.equals(compStr)) {
                                        match = true;
                                    } else {
                                        match = false;
                                        break;
                                    }
                                }
                            }
                        }
                        if (match) {
                            row = dd;
                            break;
                        }
                    }
                    if (row > -1) {
                        out = table[row][loc];
                    }
                } else { // Ok, we'll grab the first row
                    if (log.isDebugEnabled()) {
                        log.debug("We got a TabularData return from Hawk, but no Identity Filters so we collect the first row for data:  MONITOR >>> "+info.toString());
                    }
                    out = table[0][loc];
                }
            } else {
                log.warn("We did not find the requested attribute in the Hawk return data: MONITOR >>> "+info.toString());
            }
        } else if (ret instanceof MicroAgentException) {
            MicroAgentException exc = (MicroAgentException) ret;
            log.error("Error getting Hawk metrics: " + exc.getMessage(), exc);
        } else if (ret == null) {
            if (log.isDebugEnabled()) {
                log.debug("We are getting null from a metric collection for Hawk: MONITOR >>> "+info.toString());
            }
        } else {
            log.warn("Hawk method execution is retuning an unknow or supported type: MONITOR >>> "+info.toString());
        }
        return (out);
    }

    /**
     * For each identity filter, sets the column index to the last column whose name equals the
     * filter's field name. A filter with no matching column keeps the index it already had.
     */
    private static void setIdentityColLocs(HawkMonitorInfo info, String[] columnNames) {
        String[][] out = null;
        if (info == null || columnNames == null || columnNames.length < 1) return;
        ArrayList l = info.getIdentityFilters();
        Iterator i = l.iterator();
        IdentityFilterInfo ifi = null;
        while (i.hasNext()) {
            ifi = (IdentityFilterInfo) i.next();
            for (int z = 0; z < columnNames.length; z++) {
                if (columnNames[z].equals(ifi.getFieldName())) {
                    ifi.setCurrentColumnIndex(z);
                }
            }
        }
    }

    /**
     * The subscription is cancelled first, with subscriptionCanceled set beforehand. The first two
     * steps catch their own exceptions so the later shutdowns still run. agentManager.shutdown is
     * not wrapped, so its exceptions reach the caller.
     */
    protected void stopCollecting() {
        try {
            if (subscription != null) {
                subscriptionCanceled = true;
                subscription.cancel();
            }
        } catch (Exception e1) {
            log.debug("Failed to cancel Hawk Subscription", e1);
        }
        try {
            if (agentMonitor != null) {
                agentMonitor.removeAgentMonitorListener(this);
                agentMonitor.shutdown();
            }
        } catch (Exception e2) {
            log.debug("Failed to cancel Hawk Subscription", e2);
        }
        if (agentManager != null) {
            agentManager.shutdown();
        }
    }


    public String toString() {
        return getMetricHelpString();
    }

    protected boolean getXMLBool(Element e, String tag, boolean def) {
        return TestExec.convertStateBoolean(XMLUtils.findChildGetItsText(e, tag), def);
    }

    /**
     * Agent expiry and revival events are received but ignored.
     */
    public void onAgentExpired(AgentMonitorEvent agentMonitorEvent) {

    }

    public void onAgentAlive(AgentMonitorEvent agentMonitorEvent) {

    }

    /**
     * Only a termination this collector did not start leads to a full stopCollecting; after its
     * own cancel, the flag makes this return at once.
     */
    public void onTermination(Subscription subscription, MicroAgentException microAgentException) {
        if (subscriptionCanceled) return;
        stopCollecting();
    }

    public void onErrorCleared(Subscription subscription) {
        if (log.isDebugEnabled()) {
            log.debug("Hawk Collector got a onErrorCleared event...");
        }
    }

    public void onError(Subscription subscription, MicroAgentException mae) {
        if (log.isDebugEnabled()) {
            log.debug("Hawk Collector got a onError event...", mae);
        }
    }

    /**
     * Only data from the subscription this collector holds updates lastValue. A null payload is
     * ignored and keeps the previous value.
     */
    public void onData(Subscription subscription, MicroAgentData mad) {
        if (mad != null) {
            if (subscription.equals(this.subscription)) {
                lastValue = processMethodReturn(mad.getData(), monitorInfo);
            } else {
                log.info("Got a Hawk subscription event that wasn't the one we were listening for...");
            }
        }
    }
}
