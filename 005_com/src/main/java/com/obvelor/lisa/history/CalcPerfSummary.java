package com.obvelor.lisa.history;

import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.StrUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runnable so a caller can fire the portal's summary calculation on its own thread; run() never
 * throws a checked exception, every failure is only logged.
 */
public class CalcPerfSummary implements Runnable
{
	private static final String CALC_SUMMARY_PAGE = "/calcSummary";
	protected static Log LOG = LogFactory.getLog(CalcPerfSummary.class);

	/**
	 * Sends a GET request to the reporting portal telling it to 
	 * calculate the performance summaries.
	 * NOTE: This only tells the portal to calculate; the response
	 * is only logged.
	 */
	public void run()
	{
		HttpURLConnection conn = null;
		BufferedReader in = null;
		try
		{
            TestRegistry tr = Environment.getTestRegistry();
            String name = tr.getName();
            String host = tr.getServiceName().getHost();
            
            // first, get our properties
			String protocol = Environment.getProperty("lisa.portal.url.prefix","http://").split(":")[0]; // param 0 is protocol, it is followed by slashes
			// Falls back to 1505 when the property is absent or not an integer.
			int port = StrUtil.safeIntValue(Environment.getProperty("lisa.webserver.port"), 1505);
	        String context = "/reporting";
	        
			URL url = new URL(protocol,host,port, context + CALC_SUMMARY_PAGE);
					
			LOG.debug("Created URL for registry: "+name+" - "+url.toExternalForm());
			
			// create connection
			conn = (HttpURLConnection) url.openConnection(); 
			
			// timeouts, just trying to avoid a runaway...
			conn.setConnectTimeout(10000); // 10 secs
			conn.setAllowUserInteraction(false);
			conn.setUseCaches(false);
			
			// things we want to, and don't want to, use
			conn.setDoInput(true);
			conn.setDoOutput(false);
			// The read timeout is long because the portal computes the summaries before it answers
			// this request.
			conn.setReadTimeout(300000); // 5 minutes
			
			// connect
			conn.connect();
			
			// read the response
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				// read the response 
				StringBuffer	content = new StringBuffer();
				String line = null;
				in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				// Lines are rejoined with '\n' only so the whole body can go into one debug
				// message.
				while((line = in.readLine()) != null)
				{
					content.append(line);
					content.append('\n');
				}	

				LOG.debug("checking for perf summary: "+content.toString());
			}
			else
			{
				LOG.debug("There was a problem checking with the service: "+conn.getResponseMessage());
			}
		}
		catch ( RemoteException re )
		{
			LOG.error("unable to find TestRegistry",re);
		}
		catch ( MalformedURLException mue )
		{
			LOG.error("unable to create url for TestRegistry",mue);
		}
		catch ( IOException ioe )
		{
			LOG.error("unable to talk to reporting portal",ioe);
		}
		finally
		{
			// Closing the reader first, then disconnecting, releases the stream before the socket;
			// a close failure is ignored so disconnect still runs.
			if ( in != null)
			{
				try { 
					in.close();
				}catch (IOException ioe){}
			}
			
			if (conn != null)
			{
				conn.disconnect();
			}
		}
	}
}
