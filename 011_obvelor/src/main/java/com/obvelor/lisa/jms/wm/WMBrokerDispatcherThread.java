package com.obvelor.lisa.jms.wm;

import COM.activesw.api.client.BrokerClient;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WMBrokerDispatcherThread implements Runnable
{
	protected static Log log = LogFactory.getLog( "com.obvelor.lisa.jms.wm.WMBrokerDispatcherThread" );

	private WMBrokerEngineCallBacks engine;
	/**
	 * Volatile, so a change from another thread through setEnabled is seen by the
	 * running loop.
	 */
	private volatile boolean enabled = true;
	private int errorCount = 0;
	
	public WMBrokerDispatcherThread
	(
		WMBrokerEngineCallBacks callbackEngine
	)
	{
		super();
		this.engine = callbackEngine;
	}
	
	public boolean isEnabled()
	{
		return enabled;
	}
	
	public void setEnabled( boolean enabled )
	{
		this.enabled = enabled;
	}
	
	public void run()
	{
		while (enabled)
		{
			try
			{
				// A negative timeout makes dispatch wait without a time limit, so the loop checks
				// enabled only after an event or an error.
				BrokerClient.dispatch( -1 );
				errorCount = 0;
				if (log.isDebugEnabled())
				{
					log.debug( "WMBroker - ENGINE - DispatcherThread has run an event...");
				}
			}
			catch ( Exception e )
			{
				errorCount++;
				if (log.isDebugEnabled())
				{
					log.debug( "WMBroker - ENGINE - DispatcherThread had an error.", e );
				}
				// The count is reset after each successful dispatch, so only the 21st error in a
				// row stops the loop.
				if (errorCount > 20)
				{
					log.error( "WMBroker - ENGINE - DispatcherThread had more than 20 errors so we are destroying it.  There may be unexpected behavior in listeners. ");
					enabled = false;
				}
			}
		}

	}

}
