/*
 * Declares the init, update and validate steps a handler applies to a data protocol configuration
 * against a list of recorded transactions. Also builds configuration objects for a list of data
 * protocols from their registered protocol info.
 */
package com.obvelor.lisa.vse.stateful.protocol;

import com.obvelor.lisa.vse.DataProtocolConfig;
import com.obvelor.lisa.vse.DataProtocolConfigFactory;
import com.obvelor.lisa.vse.VSRecordedTransaction;

import java.util.ArrayList;
import java.util.List;

public interface DataProtocolConfigHandler {
    /**
     * Create a new data protocol config for this repo.
     */
    public DataProtocolConfig init(List<VSRecordedTransaction> rtList, DataProtocolConfig config);
    /**
     * This VS has been updated, fix up any configuration settings
     */
    public DataProtocolConfig update(List<VSRecordedTransaction> rtList, DataProtocolConfig config);

    public DataProtocolConfig validate(List<VSRecordedTransaction> rtList, DataProtocolConfig config);

    public static List<DataProtocolConfig> getDPHConfigList(List<DataProtocol> dphList) {
        List<DataProtocolConfig> list = new ArrayList<DataProtocolConfig>();
        for (DataProtocol dp : dphList) {
            String dpName = dp.getClass().getName();
            ProtocolInfo pi = ProtocolInfo.getProtocolInfo(dpName);
            // Protocols with no registered info, or without the SCAP flag, are skipped. The result
            // can therefore be shorter than the input, and it is empty for an empty list. The REQ
            // and RESP flags set the request and response sides.
            if (pi != null && pi.isSet("SCAP")) {
                DataProtocolConfig dpc = DataProtocolConfigFactory.getConfig(pi.getClassName());
                dpc.setName(pi.getName());
                dpc.setIsRequest(pi.isSet("REQ"));
                dpc.setIsResponse(pi.isSet("RESP"));
                // Server-enabled protocols also fill in their portal settings before the
                // configuration is added.
                if (dp instanceof IsDPHServerEnabled) {
                    ((IsDPHServerEnabled)dp).updatePortalConfiguration(dpc);
                }
                list.add(dpc);
            }
        }
        return list;
    }
    
}
