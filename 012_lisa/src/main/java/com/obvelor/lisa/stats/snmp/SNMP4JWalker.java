package com.obvelor.lisa.stats.snmp;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.snmp4j.CommunityTarget;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TreeEvent;
import org.snmp4j.util.TreeUtils;

/**
 * Walks the SNMP tree of an agent from a start OID (v1 or v2c, community string) and keeps the
 * OID and value of every variable found, in walk order.
 */
public class SNMP4JWalker {

    /** Where a walk starts when no OID is given: the standard MIB-2 subtree. */
    public static final String DEFAULT_STARTOID = ".1.3.6.1.2.1";

    private String host;
    private int port;
    private String startOid;
    private String community;
    private boolean snmpV1;
    private List<String[]> walkList = new ArrayList<String[]>();

    public SNMP4JWalker(String host, int port, String startOid, String community, boolean snmpV1) {
        this.host = host;
        this.port = port;
        this.startOid = startOid;
        this.community = community;
        this.snmpV1 = snmpV1;
    }

    /**
     * Walks the subtree below the start OID; the results replace those of an earlier walk.
     *
     * @throws IOException when the agent cannot be reached or answers with an error
     */
    public void walkSNMPTree() throws IOException {
        walkList = new ArrayList<String[]>();
        String oidText = startOid == null || startOid.length() == 0 ? DEFAULT_STARTOID : startOid;
        if (oidText.startsWith(".")) {
            oidText = oidText.substring(1);
        }
        CommunityTarget target = new CommunityTarget();
        target.setCommunity(new OctetString(community == null ? "public" : community));
        target.setAddress(new UdpAddress(InetAddress.getByName(host), port));
        target.setVersion(snmpV1 ? SnmpConstants.version1 : SnmpConstants.version2c);
        target.setRetries(1);
        target.setTimeout(3000);

        Snmp snmp = new Snmp(new DefaultUdpTransportMapping());
        try {
            snmp.listen();
            TreeUtils tu = new TreeUtils(snmp, new DefaultPDUFactory());
            List<TreeEvent> events = tu.getSubtree(target, new OID(oidText));
            if (events == null) {
                throw new IOException("No answer from SNMP agent " + host + ":" + port);
            }
            for (TreeEvent ev : events) {
                if (ev == null) {
                    continue;
                }
                if (ev.isError()) {
                    throw new IOException(ev.getErrorMessage());
                }
                VariableBinding[] vbs = ev.getVariableBindings();
                if (vbs == null) {
                    continue;
                }
                for (VariableBinding vb : vbs) {
                    if (vb != null) {
                        walkList.add(new String[] { "." + vb.getOid().toDottedString(), vb.getVariable().toString() });
                    }
                }
            }
        } finally {
            snmp.close();
        }
    }

    /** The {OID, value} pairs found by the last walk. */
    public List<String[]> getWalkList() {
        return walkList;
    }

    /** The pairs as table rows of two columns. */
    public static String[][] convertResultsToStringArray(List<String[]> results) {
        if (results == null) {
            return new String[0][2];
        }
        String[][] data = new String[results.size()][];
        for (int i = 0; i < data.length; i++) {
            String[] r = results.get(i);
            data[i] = new String[] { r.length > 0 ? r[0] : "", r.length > 1 ? r[1] : "" };
        }
        return data;
    }
}
