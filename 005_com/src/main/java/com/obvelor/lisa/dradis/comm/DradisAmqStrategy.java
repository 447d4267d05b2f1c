/*
 * Sends registry metadata, events, metrics and component access events to the Enterprise Dashboard
 * through a DradisClient, and obtains signed activation data for a RegistryActivationBean. The
 * client is built from a service URL that is either given to the constructor or read from the
 * lisa.enterprisedashboard.service.url environment property when isReachable finds no client; a
 * client can also be passed in directly. Each send method first checks that a client exists and
 * answers isReachable(3000), fills null fields with defaults, and reports success as a boolean,
 * turning any exception into false. Activation beans travel as Base64 text of their Java
 * serialization.
 */
package com.obvelor.lisa.dradis.comm;

import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.dradis.DradisClient;
import com.obvelor.lisa.dradis.client.ComponentAccessEventBean;
import com.obvelor.lisa.dradis.client.RegistryActivationBean;
import com.obvelor.lisa.dradis.client.RegistryActivationResponseBean;
import com.obvelor.lisa.dradis.client.RegistryBean;
import com.obvelor.lisa.dradis.client.RegistryEventsBean;
import com.obvelor.lisa.dradis.client.RegistryMetricsBean;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DradisAmqStrategy implements DradisCommStrategy
{
	/**
	 * Set only after a client is built from it, or by resetDradisClient even when that build
	 * fails; stays null when a client is passed to the constructor.
	 */
	String dradisUrl = null;
	/**
	 * Null when no URL was given, the URL was empty, or building the client threw; every method
	 * below checks for null before using it.
	 */
	DradisClient dradisClient = null;
	
	private static final Logger log = LoggerFactory.getLogger(DradisAmqStrategy.class);
	    
	public DradisAmqStrategy(String dradisUrl)
	{
		setupDradisClient(dradisUrl);
	}
	
	/**
	 * Uses the given client as is, so dradisUrl stays null and getDradisUrl returns null for this
	 * instance.
	 */
	public DradisAmqStrategy(DradisClient mockClient)
	{
		this.dradisClient = mockClient;
	}

	@Override
	public String getDradisUrl()
	{
		return dradisUrl;
	}

	@Override
	public Map<String, String> getDradisDbInfo()
	{
		throw new UnsupportedOperationException("Get DB info not supported in AMQ strategy");
	}

    /**
     * Rebuilds the client from the environment property; dradisUrl takes the property value before
     * setup, so it changes even when the property is empty or the connection fails.
     */
    private void resetDradisClient()
    {
        this.dradisUrl = Environment.getProperty("lisa.enterprisedashboard.service.url");
        setupDradisClient(this.dradisUrl);
    }
    
    private void setupDradisClient(String newDradisUrl)
    {
        log.debug("Enterprise Dashboard URL: " + newDradisUrl);
        // A null or empty URL leaves the current client untouched, which is still null when this
        // is reached from the constructor.
        if ((newDradisUrl != null) && (!newDradisUrl.isEmpty()))
        {
	        try{
	            // Establish connection to Enterprise Dashboard backend
	            ServiceName dradisSN = new ServiceName(newDradisUrl);
	            this.dradisClient = new DradisClient(dradisSN);
	            // The URL is recorded only after the DradisClient constructor returns, so a failed
	            // build keeps the previous URL and client.
	            this.dradisUrl = newDradisUrl;
	            this.dradisClient.setTimeout(5000L);
	            // setQuiet(false) is called only when debug logging is enabled; otherwise the
	            // client keeps its default setting.
	            if (log.isDebugEnabled())
	            {
	            	this.dradisClient.setQuiet(false);
	            }
	        } catch (Exception e) {
	            log.warn("Error connecting to Enterprise Dashboard at '" + newDradisUrl + "'");
	            log.debug("Exception: " + e.getMessage());
	        }
        }
    }
    
	@Override
	public String getActivationParmStr(RegistryActivationBean rab)
	{
        // Serializes the bean with Java serialization and returns the bytes as Base64 text; an
        // IOException is only logged at debug level.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();     
        try
        {
	        ObjectOutputStream oos = new ObjectOutputStream(baos);
	        oos.writeObject(rab);
	        oos.close();     
        }
        catch(IOException e) { log.debug("Exception thrown wile performing registry activaton" + e.getMessage()); }
        
        return new String(Base64.encodeBytes(baos.toByteArray()));
	}

	@Override
	public DradisActivationData getActivationData(RegistryActivationBean rab)
	{
		// Returned with validResponse false and all fields null when there is no client, when
		// verifyRegistryActivation throws, or when it returns null.
		DradisActivationData dradisData = new DradisActivationData();

		if (this.dradisClient != null)
		{
	        RegistryActivationResponseBean rarb = null;
	        try
	        {
	            rarb = this.dradisClient.verifyRegistryActivation(rab);
	        }
	        catch (RemoteException e) { log.debug("Error performing license activation calling verifyRegistryActivation"); }
	        
	        if (rarb != null)
	        {
	            // set the expiration time and then update bytes to include this
		        rab.setRegistryBean(null);
		        rab.setExpireTime(rarb.getExpireTime());
		        
		        ByteArrayOutputStream baos = new ByteArrayOutputStream();
		        try
		        {
			        ObjectOutputStream oos = new ObjectOutputStream(baos);
			        oos.writeObject(rab);
			        oos.close();
		        } 
		        catch (IOException e) { log.debug("Error performing registry activation: " + e.getMessage()); }
		        
	            log.debug("activation signature: '" + rarb.getSignature() + "', Expire Time=" + rarb.getExpireTime());
	            dradisData.setSignature(rarb.getSignature());
	            // The data string is the Base64 of the re-serialized, modified bean, not of the
	            // bean as it was sent to verifyRegistryActivation.
	            dradisData.setDataString(Base64.encodeBytes(baos.toByteArray()));
	            dradisData.setExpireTimeString(rarb.getExpireTime());
	            dradisData.setValidResponse(true);
	        }
		}
        return dradisData;
	}

	@Override
	public boolean isReachable()
	{
        // A missing client triggers a rebuild from the environment property on every call, so a
        // URL configured after construction is picked up here.
        if (this.dradisClient == null)
        {
        	resetDradisClient();
        }

        if (this.dradisClient != null)
        {
        	// The 3000 passed here is the same reachability argument that each send method uses
        	// before sending.
        	return dradisClient.isReachable(3000);
        }
		return false;
	}

	@Override
	public boolean registryDataToDradis(RegistryBean rb)
	{
        boolean processed = false;
        try
        {
            // Returns false without sending when there is no client or it does not answer
            // isReachable(3000); only a completed receiveRegistryMetaData call sets processed to
            // true.
            if ((this.dradisClient != null) && (this.dradisClient.isReachable(3000)))
            {
                log.debug("sending registry meta data for component '"+ rb.getComponentName() + "' to dradis.");
                // Null fields are replaced in the caller's bean before sending: the security flag
                // defaults to "0" and each of the five component lists to an empty ArrayList.
                if (rb.getIsSecurityEnabled() == null) { rb.setIsSecurityEnabled("0"); }
                if (rb.getCoordinators() == null) { rb.setCoordinators(new ArrayList<>());}
                if (rb.getSimulators() == null) { rb.setSimulators(new ArrayList<>());}
                if (rb.getVses() == null) { rb.setVses(new ArrayList<>()); }
                if (rb.getWorkstations()== null) { rb.setWorkstations(new ArrayList<>()); }
                if (rb.getAgents() == null) { rb.setAgents(new ArrayList<>()); }
                this.dradisClient.receiveRegistryMetaData(rb);
                processed = true;
            }
        } 
        catch (Exception e) 
        { 
            // Any exception from the reachability check or the remote call ends up here; the
            // method only logs it and returns false.
            log.error("Failed sending component '"+ rb.getComponentName() + "', saving to dradis cache.");
            log.error("Exception: " + e.getMessage());
        }
        return processed;
	}

	@Override
	public boolean registryEventsToDradis(RegistryEventsBean reb)
	{
        boolean processed = false;
        try
        {
            // Same checks and null defaults as registryDataToDradis, with the bean sent through
            // receiveRegistryEvents.
            if ((this.dradisClient != null) && (this.dradisClient.isReachable(3000)))
            {
                log.debug("sending registry events data for component '"+ reb.getComponentName() + "' to dradis.");
	            if (reb.getIsSecurityEnabled() == null) { reb.setIsSecurityEnabled("0"); }
                if (reb.getCoordinators() == null) { reb.setCoordinators(new ArrayList<>());}
                if (reb.getSimulators() == null) { reb.setSimulators(new ArrayList<>());}
                if (reb.getVses() == null) { reb.setVses(new ArrayList<>()); }
                if (reb.getWorkstations()== null) { reb.setWorkstations(new ArrayList<>()); }
                if (reb.getAgents() == null) { reb.setAgents(new ArrayList<>()); }
                this.dradisClient.receiveRegistryEvents(reb);
                processed = true;
            }
        } 
        catch (Exception e) 
        { 
            log.error("Failed sending component '"+ reb.getComponentName() + "'', saving to dradis cache.");
            log.error("Exception: " + e.getMessage());
        }
        return processed;
	}

	@Override
	public boolean registryMetricsToDradis(RegistryMetricsBean rmb)
	{
        boolean processed = false;
        try
        {
            // Same checks and defaults again, sent through receiveRegistryMetrics; the bean keeps
            // the filled-in defaults even if the remote call then fails.
            if ((this.dradisClient != null) && (this.dradisClient.isReachable(3000)))
            {
                log.debug("sending registry metric data for component '"+ rmb.getComponentName() + "' to dradis.");
	            if (rmb.getIsSecurityEnabled() == null) { rmb.setIsSecurityEnabled("0"); }
                if (rmb.getCoordinators() == null) { rmb.setCoordinators(new ArrayList<>());}
                if (rmb.getSimulators() == null) { rmb.setSimulators(new ArrayList<>());}
                if (rmb.getVses() == null) { rmb.setVses(new ArrayList<>()); }
                if (rmb.getWorkstations()== null) { rmb.setWorkstations(new ArrayList<>()); }
                if (rmb.getAgents() == null) { rmb.setAgents(new ArrayList<>()); }
                this.dradisClient.receiveRegistryMetrics(rmb);
                processed = true;
            }
        } 
        catch (Exception e) 
        { 
            log.error("Failed sending component '"+ rmb.getComponentName() + "', saving to dradis cache.");
            log.error("Exception: " + e.getMessage());
        }
        return processed;
	}

	@Override
	public boolean componentAccessEventToDradis(ComponentAccessEventBean caeb)
	{
        boolean processed = false;
        try
        {
            // Access events get only the security flag default; no component lists are filled
            // before receiveComponentAccessEvent.
            if ((this.dradisClient != null) && (this.dradisClient.isReachable(3000)))
            {
                log.debug("sending component access event data for component '"+ caeb.getComponentName() + "' to dradis.");
	            if (caeb.getIsSecurityEnabled() == null) { caeb.setIsSecurityEnabled("0"); }
                this.dradisClient.receiveComponentAccessEvent(caeb);
                processed = true;
            }
        } 
        catch (Exception e) 
        { 
            log.error("Failed sending component '"+ caeb.getComponentName() + "'', saving to dradis cache.");
            log.error("Exception: " + e.getMessage());
        }
        return processed;
	}
}
