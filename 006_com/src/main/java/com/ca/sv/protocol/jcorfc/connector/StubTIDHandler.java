/*
 * Tracks transaction IDs in memory for a JCo server: an unseen ID is recorded as CREATED and
 * accepted, commit and rollback overwrite its state, and confirmTID forgets it.
 */
package com.ca.sv.protocol.jcorfc.connector;

import com.sap.conn.jco.server.JCoServerContext;
import com.sap.conn.jco.server.JCoServerTIDHandler;

import java.util.Hashtable;
import java.util.Map;

public class StubTIDHandler implements JCoServerTIDHandler {

    private enum TIDState {
        CREATED, EXECUTED, COMMITTED, ROLLED_BACK, CONFIRMED
    }

    Map<String, TIDState> availableTIDs = new Hashtable<String, TIDState>();

    public
        boolean
        checkTID
        (JCoServerContext serverCtx,
         String tid)
    {
        TIDState state = availableTIDs.get(tid);

        if (null == state) {
            availableTIDs.put(tid, TIDState.CREATED);
            return true;
        }
        else {
            // A known ID is accepted again only while it is CREATED or ROLLED_BACK; once COMMITTED
            // it is refused until confirmTID removes it, which keeps a committed ID from running
            // twice.
            return     state == TIDState.CREATED
                    || state == TIDState.ROLLED_BACK;
        }
    }

    public
        void
        confirmTID
        (JCoServerContext serverCtx,
         String tid)
    { availableTIDs.remove(tid); }

    public
        void
        commit
        (JCoServerContext serverCtx, String tid)
    { availableTIDs.put(tid, TIDState.COMMITTED); }

    public
        void
        rollback
        (JCoServerContext serverCtx, String tid)
    { availableTIDs.put(tid, TIDState.ROLLED_BACK); }
}
