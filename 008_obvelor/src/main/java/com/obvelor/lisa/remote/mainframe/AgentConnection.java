package com.obvelor.lisa.remote.mainframe;

import com.obvelor.lisa.remote.mainframe.pdu.AbstractMainframePDU;
import com.obvelor.lisa.remote.mainframe.pdu.MainframePDUHeader;
import com.obvelor.lisa.remote.mainframe.pdu.ProgramUpdate;
import com.obvelor.lisa.remote.mainframe.pdu.SystemInformation;
import com.obvelor.lisa.remote.utils.Log;

import java.util.ArrayList;

/**
 * One agent (CICS region) behind an LPAR connection, known by its system information. When it
 * comes (back) the programs that clients had registered on it are sent to it again; when it goes
 * the clients are told.
 */
public class AgentConnection {

    private static final Log log = Log.getLogger(AgentConnection.class);

    private final LPARConnection lpar;
    private final String applID;
    private SystemInformation sysInfo;

    public AgentConnection(LPARConnection lpar, String applID, SystemInformation sysInfo, String hostAddress,
            int port) {
        this.lpar = lpar;
        this.applID = applID;
        this.sysInfo = sysInfo;
        sysInfo.setLinkID(lpar.getLinkID());
        sysInfo.setHostAddress(hostAddress);
        sysInfo.setAgentPortNumber((short) port);
        ArrayList<ProgramUpdate> restart = MainframeBridge.checkForRestart(sysInfo);
        if (restart != null) {
            log.info("Agent " + applID + " has reconnected; its programs are registered again.");
            for (ProgramUpdate pu : restart) {
                lpar.putDataToLPARAgent(pu);
            }
        }
    }

    public SystemInformation getSysInfo() {
        return this.sysInfo;
    }

    public String getApplID() {
        return this.applID;
    }

    public LPARConnection getLPARConnection() {
        return this.lpar;
    }

    /**
     * @return true when the packet goes on to the clients
     */
    public boolean processPDUFromMainframe(AbstractMainframePDU pdu) {
        pdu.setLinkID(this.lpar.getLinkID());
        return true;
    }

    public void cleanUp() {
        MainframePDUHeader pdu = new MainframePDUHeader(AbstractMainframePDU.MsgType.AgentDisconnect);
        pdu.setLinkID(this.lpar.getLinkID());
        pdu.setAgentSysID(this.sysInfo.getAgentSysID());
        pdu.setAgentApplID(this.applID);
        MainframeBridge.handleMessagesFromMainframe(pdu);
    }
}
