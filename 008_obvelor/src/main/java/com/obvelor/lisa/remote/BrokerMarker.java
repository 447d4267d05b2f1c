package com.obvelor.lisa.remote;

import com.obvelor.lisa.remote.persist.PersistManager;
import com.obvelor.lisa.remote.plumbing.JMSBrokerClient;
import com.obvelor.lisa.remote.plumbing.JMSConnectionConstants;

import javax.sql.DataSource;

/**
 * Starts the embedded Pathfinder broker; threads started from here carry this class on their
 * stack, which marks the process as the broker (see AgentInfo2).
 */
public class BrokerMarker
{
    public static void setDataSource(DataSource ds, String[] dbinfo)
    {
        PersistManager.setDataSource(ds, dbinfo);
    }

    /**
     * @param url broker url, such as tcp://0.0.0.0:2009
     * @param sink database sink driver::url::user::password, or null/empty for the default
     * @throws Exception on start failure
     */
    public static void startBroker(String url, String sink) throws Exception
    {
        JMSConnectionConstants.setBrokerProcess();
        JMSConnectionConstants.setBrokerConnection(url);
        if (sink != null && sink.length() > 0)
        {
            PersistManager.setRuntimeDefinedSink(sink);
        }
        JMSBrokerClient.startDispatcher();
    }
}
