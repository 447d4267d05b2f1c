package com.obvelor.lisa.remote.vse.jca;

import com.obvelor.lisa.remote.Agent;

import javax.resource.ResourceException;
import javax.resource.cci.ConnectionMetaData;

/**
 * The ConnectionMetaData class provides a description of the connected EIS instance, 
 * associated with a Connection instance. The EIS provides implementation specific ConnectionMetaData. 
 * ConnectionMetaData instance provides information on user, for which the connection was created. 
 * The ConnectionMetaData instance is obtained using a method on a Connection.
 *
 */

public class VSEConnectionMetaData implements ConnectionMetaData {
	
	/* (non-Javadoc)
	 * @see javax.resource.cci.ConnectionMetaData#getEISProductName()
	 */
	
    public String getEISProductName() throws ResourceException {
	// Fixed product name reported to any caller asking which EIS this connection belongs to.
	return "LISA Java VSE";
    }
	/* (non-Javadoc)
	 * @see javax.resource.cci.ConnectionMetaData#getEISProductVersion()
	 */
    public String getEISProductVersion() throws ResourceException {
	// Reports the agent version rather than a version of any real EIS, so the value tracks
	// Agent.AGENT_VERSION.
	return Agent.AGENT_VERSION;
    }

    /* (non-Javadoc)
     * @see javax.resource.cci.ConnectionMetaData#getUserName()
     */
    public String getUserName() throws ResourceException {
	// Every connection reports the same fixed user name, regardless of how it was opened.
	return "VSE";
    }

}
