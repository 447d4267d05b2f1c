package com.obvelor.lisa.stats;

import com.obvelor.lisa.report.model.Metric;
import com.obvelor.lisa.report.model.SNMPMetric;
import com.obvelor.lisa.resources.Strings;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.XMLUtils;

import java.awt.Color;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.log.Log4jLogFactory;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.w3c.dom.Element;

/**
 * Collects SNMP data as metrics. You must provide a starting OID for this.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(
    value = "NN",
    justification = "legacy code")
public class SNMPCollector extends MetricCollector {

    private static Log cat = LogFactory.getLog( "com.obvelor.lisa.stats.SNMPCollector" );

    private static final int DEFAULT_PORT = 161;
    public static final String HOST_ATTR = "host";
    public static final String OID_ATTR = "oid";
    public static final String NAME_ATTR = "name";
    public static final String COMMUNITY_ATTR = "community";
    public static final String PORT_ATTR = "port";
    public static final String SNMPV1_ATTR = "snmpv1";

    public static int DEFAULT_TIMEOUT = 5000;

    // the variables are pre-populated to provide exposure of default options for this
    // metric
    String m_community = null;
    /**
     * Stays -1 until init runs; initializeCollector replaces it with 161 when the XML gives no
     * usable port.
     */
    int m_port = -1;
    String m_host = "127.0.0.1";
    String m_startOid = ".1.3";
    String m_name = "SNMP";
    boolean snmpV1 = true;
    /**
     * Read once per collector from lisa properties; a missing or unparsable value falls back to 3
     * retries. Both this and the timeout are applied to the target in init.
     */
    int m_retries = TestExec.convertStateInt(Environment.lisaProps.getProperty("stats.snmp.retries"), 3);
    int m_timeout = TestExec.convertStateInt(Environment.lisaProps.getProperty("stats.snmp.timeoutMillis"), DEFAULT_TIMEOUT);
    /**
     * runs the SNMP requests when fetching metrics
     */
    private ExecutorService executor;

    /**
     * Connection to SNMP agent using snmp4j
     */
    private Snmp snmp = null;
    private CommunityTarget target;
    private final DefaultPDUFactory factory = new DefaultPDUFactory();

    /**
     * Sets up the snmp logging factory
     */
    static{
        // Runs once at class load, before any Snmp instance exists, so snmp4j logging goes through
        // Log4j from the first request.
        org.snmp4j.log.LogFactory.setLogFactory(new Log4jLogFactory());
    }

    /**
     * ctor
     */
    public SNMPCollector() {}

    /**
     * @param host
     * @param oid
     * @param scale
     * @param communityString
     * @param port
     * @param useSNMPV1
     */
    public SNMPCollector(String host, String oid, String scale, String communityString, int port, boolean useSNMPV1) {
        // remember our configuration
        setScale(scale);
        try{
            // The public constructor cannot throw IOException, so a failed socket or host lookup
            // becomes an unchecked RuntimeException here.
            init(host, oid, communityString, port, useSNMPV1);
        }catch(IOException e){
            cat.error("Cannot create snmp stub!", e);
            throw new RuntimeException(e);
        }

    }

    /**
     * Inits the connection to snmp agent
     *
     * @param host
     * @param oid
     * @param communityString
     * @param port
     * @param useSNMPV1
     * @throws IOException
     */
    private void init(String host, String oid, String communityString, int port, boolean useSNMPV1) throws IOException {
        // remember our configuration
        m_host = safeGet(host);
        // A null host or OID becomes "" rather than null, but the name below is built from the raw
        // argument and reads "SNMP:null" for a null OID.
        m_startOid = safeGet(oid);
        m_community = communityString;
        m_port = port;
        snmpV1 = useSNMPV1;
        m_name = "SNMP:" + oid;
        // Must run before metrics are created; initializeCollector calls setName afterwards, so an
        // XML name replaces the "SNMP:" + oid name set here.
        setValueType(2);
        // Resolves the host name now, so an unknown host fails during init with an IOException,
        // not on the first fetch.
        UdpAddress targetAddress = new UdpAddress(InetAddress.getByName(m_host), m_port);
        // connect to the SNMP agent
        snmp = new Snmp(new DefaultUdpTransportMapping());
        // listen() has to come before any send, otherwise responses on this UDP socket are never
        // received and every request ends with no response.
        snmp.listen();
        // One thread per collector, so requests to this agent run one at a time in order of
        // submission.
        executor = Executors.newSingleThreadExecutor();

        target = new CommunityTarget();
        target.setCommunity(new OctetString(m_community));
        target.setAddress(targetAddress);
        target.setRetries(m_retries);
        target.setTimeout(m_timeout);
        // Only v1 and v2c are possible; both authenticate with the community string alone.
        target.setVersion(snmpV1 ? SnmpConstants.version1 : SnmpConstants.version2c);
    }



    /**
     * @see com.obvelor.lisa.stats.MetricCollector#subInitializeCollector()
     */
    protected boolean subInitializeCollector() {
        return(true);
    }

    /**
     * @param e
     * @see com.obvelor.lisa.stats.MetricCollector#initializeCollector(org.w3c.dom.Element)
     */
    public void initializeCollector(Element e) throws TestDefException {
        // gather all our XML info
        String host = XMLUtils.findChildGetItsText(e, HOST_ATTR);
        // Host and OID are mandatory; an empty element counts as missing and stops the test
        // definition from loading.
        if ((host == null) || (host.length() == 0)) {
            throw new TestDefException(Strings.get("stats.snmpcoll.nohost"), null);
        }
        String oid = XMLUtils.findChildGetItsText(e, OID_ATTR);
        if ((oid == null) || (oid.length() == 0)) {
            throw new TestDefException(Strings.get("stats.snmpcoll.nooid"),
                                       null);
        }

        String name = XMLUtils.findChildGetItsText(e, NAME_ATTR);
        if ((name == null) || (name.length() == 0)) {
            name = "SNMP:" + oid;
        }

        // default port to the usual number
        String s = XMLUtils.findChildGetItsText(e, PORT_ATTR);
        int port = DEFAULT_PORT;
        if ((s != null) && (s.length() != 0)) {
            try {
                // Property references are expanded before parsing. A value that still isn't an
                // integer is only logged, and the port stays at 161.
                s = TestExec.lookupLisaPropsValue(s);
                port = Integer.parseInt(s);
            } catch (Exception ex) {
                cat.info(Strings.get("stats.snmpcoll.badport"), ex);
            }
        }

        // community strings always default to "public"
        String community = XMLUtils.findChildGetItsText(e, COMMUNITY_ATTR);
        if ((community == null) || (community.length() == 0)) {
            community = "public";
        }

        s = XMLUtils.findChildGetItsText(e, SNMPV1_ATTR);
        // An absent or unparsable snmpv1 flag defaults to true, which selects SNMP v1.
        s = TestExec.lookupLisaPropsValue(s);
        boolean snmpv1 = TestExec.convertStateBoolean(s, true);

        // expand lisa props variables in the properties
        host = TestExec.lookupLisaPropsValue(host);
        oid   = TestExec.lookupLisaPropsValue(oid);
        community  = TestExec.lookupLisaPropsValue(community);

        try{
            init(host, oid, community, port, snmpv1);
        }catch(IOException ex){
            cat.error( "Cannot create snmp stub", ex );
            throw new TestDefException("Cannot create snmp stub", ex);
        }
        // Runs after init, which sets m_name itself, so the resolved XML name (or "SNMP:" +
        // unexpanded oid) is the one kept.
        setName(name);
    }

    /**
     * Create a runtime metric whose values are collected from SNMP.
     *
     * @param sampleRate
     * @param intervalSize
     * @return Metric
     * @see com.obvelor.lisa.stats.MetricCollector#createReportMetric(int, int)
     */
    public Metric createReportMetric(int sampleRate, int intervalSize) {
        return(new SNMPMetric(this, sampleRate, intervalSize, m_host, m_startOid,
                              m_name, m_community, m_port, snmpV1));
    }

    /**
     * Write out our additional xml data.
     *
     * @param ps
     * @see com.obvelor.lisa.stats.MetricCollector#subWriteXML(java.io.PrintWriter)
     */
    public void subWriteXML(PrintWriter ps) {
        XMLUtils.streamTagAndChild(ps, HOST_ATTR, m_host);
        XMLUtils.streamTagAndChild(ps, OID_ATTR, m_startOid);
        XMLUtils.streamTagAndChild(ps, NAME_ATTR, m_name);
        XMLUtils.streamTagAndChild(ps, COMMUNITY_ATTR, m_community);
        XMLUtils.streamTagAndChild(ps, PORT_ATTR, String.valueOf(m_port));
        // Writes "true" for SNMP v1 and "false" for v2c, so this flag round-trips through the
        // written XML.
        XMLUtils.streamTagAndChild(ps, SNMPV1_ATTR, String.valueOf(snmpV1));
    }

    /**
     * Ensure we don't get nulls.
     *
     * @param s
     * @return String
     */
    private String safeGet(String s) {
        if (s == null)
            return("");
        return(s);
    }

    /**
     * Override this to make sure we account for the preferred color being set.
     *
     * @return Color
     * @see com.obvelor.lisa.stats.MetricCollector#getPreferredColor()
     */
    public Color getPreferredColor() {
        Color c = super.getPreferredColor();
        if (c != null)
            return(c);
        // certain metrics we can give color standards for
        // (this lets the screen stay the same between runs)
        if (m_name != null) {
            // Gives this metric a fixed color only when no preferred color is already set and the
            // name matches exactly.
            if (m_name.equals("hrProcessorLoad"))
                return(Color.orange);
        }
        return(null);
    }

    /**
     * @see com.obvelor.lisa.stats.MetricCollector#getMetricHelpString()
     */
    public String getMetricHelpString() {
        return("An SNMP Value on host " + m_host + ": and OID " + m_startOid);
    }

    /**
     * use this function to free the port on the client
     */
    @Override
    protected void stopCollecting() {
        try {
            // Closing snmp frees the local UDP port. If close throws, the executor is not shut
            // down and its reference is kept.
            snmp.close();
            executor.shutdownNow();
            executor = null;
        } catch (IOException e) {
            cat.warn("Cannot shutdown snmp stub!", e);
        }

    }

    /**
     * @return String
     * @see com.obvelor.lisa.stats.MetricCollector#getShortName()
     */
    public String getShortName() {
        return(m_name);
    }

    /**
     * Setter for metric name
     *
     * @param name
     */
    public void setName( String name ){
        m_name = name;
    }

    /**
     * @return String
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return(getMetricHelpString());
    }

    /**
     * Convert the interim results from the search to a string array that can be handed to a table
     * model.
     *
     * @param l
     * @return String[][]
     */
    public static String[][] convertResultsToStringArray(List<String[]> l) {
        // Copies the row references into the array without copying them; an empty list gives a
        // zero-length array.
        String rows[][] = new String[l.size()][];
        int index = 0;
        for (Iterator<String[]> i = l.iterator(); i.hasNext();) {
            // Everything's a string
            String item[] = i.next();
            rows[index] = item;
            index++;
        }
        return(rows);
    }

    /**
     * Gather SNMP data point.
     * @see com.obvelor.lisa.stats.MetricCollector#fetchMetricValue()
     */
    public Object fetchMetricValue() {
        Callable<Long> callable = new Callable<Long>(){

            @Override
            public Long call() throws Exception {
                // Runs on the executor thread; each fetch builds a new GET PDU holding only the
                // single start OID.
                PDU requestPDU = factory.createPDU(target);
                requestPDU.addOID(new VariableBinding(new OID(m_startOid)));
                // SNMP get request
                requestPDU.setType(PDU.GET);
                if (cat.isDebugEnabled()) {
                    cat.debug("About to request SNMP metric"+this);
                }
                ResponseEvent response = snmp.send(requestPDU, target);
                if (cat.isDebugEnabled()) {
                    cat.debug("got response SNMP metric"+response);
                }
                if(response!= null){
                    // extract the response PDU (could be null if timed out)
                    PDU respPDU = response.getResponse();
                    if (cat.isDebugEnabled()) {
                        cat.debug("got response SNMP PDU"+respPDU);
                    }
                    if (respPDU != null) {
                        // Reads the first variable binding only. toLong on a non-numeric variable
                        // throws, and that surfaces below as an ExecutionException.
                        Long value = new Long(respPDU.get(0).getVariable().toLong());
                        return value;
                    }
                }
                cat.error("No response from SNMP agent for "+this);
                // A missing response or missing PDU is logged and returned as 0, so a silent agent
                // cannot be told apart from a real zero.
                return 0L;
            }
        };
        try {
            // get() has no time limit; the calling thread blocks for however long snmp4j takes to
            // time out.
            Long returnedMetricsValue = executor.submit(callable).get();
            if (cat.isDebugEnabled()) {
                cat.debug("returning metric value "+returnedMetricsValue);
            }
            return returnedMetricsValue;
        } catch (InterruptedException e) {
            cat.error("Failed to exec SNMP request", e);
        } catch (ExecutionException e) {
            cat.error("Failed to exec SNMP request", e);
        }
        // Both interrupt and task failure end here and report 0. The thread's interrupt flag is
        // not restored.
        return 0L;
    }

    /**
    * @param args
    */
    public static void main( String[] args )
    throws Exception {
        new Environment( "SNMP" );
        if( args.length != 3 ){
            System.out.println( "Args: host port oid" );
            return;
        }
        // Arguments come in host, port, oid order but the constructor takes the oid before the
        // port, hence index 2 before index 1.
        SNMPCollector c = new SNMPCollector( args[ 0 ], args[ 2 ], "1.0", "public", Integer.parseInt(args[ 1 ]), true );
        System.out.println( "The value of "+c+" is "+c.fetchMetricValue() );
    }
}
