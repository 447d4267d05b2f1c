package com.obvelor.lisa.coordinator;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.obvelor.lisa.LisaProductInfo;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.helpers.MobileHelper;
import com.obvelor.lisa.dradis.client.ComponentEventsBean;
import com.obvelor.lisa.dradis.client.ComponentMetricsBean;
import com.obvelor.lisa.dradis.client.ComponentTypeEnum;
import com.obvelor.lisa.dradis.client.EventLogBeanEx;
import com.obvelor.lisa.dradis.client.EventTypeEnum;
import com.obvelor.lisa.dradis.client.MetricBeanEx;
import com.obvelor.lisa.dradis.client.MetricTypeEnum;
import com.obvelor.lisa.mobile.MobileDeviceInfo;
import com.obvelor.lisa.net.ClientBase;
import com.obvelor.lisa.net.LisaServerObject;
import com.obvelor.lisa.net.NetConstants;
import com.obvelor.lisa.net.SimulatorClient;
import com.obvelor.lisa.net.SimulatorServerClient;
import com.obvelor.lisa.simulator.Simulator;
import com.obvelor.lisa.simulator.SimulatorImpl;
import com.obvelor.lisa.stats.jmx.JavaProcessMonitor;
import com.obvelor.lisa.test.DataSet;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.NodeExecEngine;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.util.os.OSUtils;
import com.obvelor.lisa.utils.DradisDateUtils;
import com.obvelor.util.CmdLineArgument;
import com.obvelor.util.CmdLineArgumentHandler;
import com.obvelor.util.CmdLineArgumentSet;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StringArgument;
import com.obvelor.util.json.SerializableJSONObject;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Server process located on a simulator machine that's an interface to{@link Simulator }s that run.It exposes simple methods for getting status information,manipulating state,getting how manysimulators are available, etc.*/
public class SimulatorServerImpl extends LisaServerObjectImpl implements SimulatorServer, PulseCallback, LisaServerObject {
  private static Log cat = LogFactory.getLog("com.obvelor.lisa.coordinator.SimulatorServerImpl");
  @NonNls public static final String copyrightNotice = "Copyright 2014 Example Vendor, Ltd. All rights reserved";
  private RuntimeMXBean mx = ManagementFactory.getRuntimeMXBean();
  private Map<String, Object> dradis_sfcache = new ConcurrentHashMap<String, Object>();
  private ScheduledExecutorService ex = null;
  private ScheduledFuture<?> sf = null;
  
  /**
   * Property giving how long, in seconds, the simulator keeps users in its user cache.
   */
  @NonNls
  private static final String SIMULATOR_MAX_USER_LIFETIME_SECONDS = "simulator.max.user.lifetime.seconds";
  private static final int DEFAULT_SIMULATOR_MAX_USER_LIFETIME_SECONDS = 30;
  private final List<SimulatorClient> simulators = new LinkedList<SimulatorClient>();
  private ServiceName name;
  private int instanceCapacity = 256;
  private JavaProcessMonitor stats = new JavaProcessMonitor();
  private String labName = "Default";
  private PulseCallback pulseCallbackForMetrics;
  
  @NonNls
private static final String APP_NAME_SIMULATOR           = "Simulator Server";
  
  @NonNls
private static final CmdLineArgument NAME = new StringArgument('n', "name", "name", ModuleCore.resources.get("autogen.coordinator.SimulatorServerImpl.str.0"));
  @NonNls private static final CmdLineArgument LAB_NAME = new StringArgument('l',  "labName", "lab-name", ModuleCore.resources.get("autogen.coordinator.SimulatorServerImpl.str.1"));
  private static final CmdLineArgument REGISTRY = new RegistryArgument();
  
  @NonNls
private static final CmdLineArgument INSTANCES = new StringArgument('i', "instances", "num-instances", ModuleCore.resources.get("autogen.coordinator.SimulatorServerImpl.str.4"));
  private static final CmdLineArgumentSet CMD_LINE_ARGS =new CmdLineArgumentSet(Integer.MAX_VALUE, new CmdLineArgument[] {
                                                 new com.obvelor.util.CmdLineArgument.Help(), NAME, LAB_NAME, REGISTRY, INSTANCES });
  
  static {
    CMD_LINE_ARGS.addUsage(ModuleLegacy.resources.getAll("sim.usage."));
  }
  
  private static Map<String, Map<Object,Object>> holdOverState
    = new HashMap<String,Map<Object,Object>>();
  
  private static final int NAME_WIDTH = 40;
  
  public SimulatorServerImpl(ServiceName name) throws IOException {
    if ( cat.isDebugEnabled() ) {
      cat.debug("Creating Sim: "+name);
    }
    cat.info("Creating Sim: "+name);
    this.name = name;

    // Tell environment the name of our simulator
    System.setProperty("lisa.simulatorName", name.toString());
    System.setProperty("simulator.name", name.toString());
    
    // A missing or non-numeric property gives 30 seconds; the security manager is given
    // milliseconds, so 30 becomes 30000.
    final int userCacheMaxLifeTime = StrUtil.safeIntValue(Environment.getProperty(SIMULATOR_MAX_USER_LIFETIME_SECONDS),DEFAULT_SIMULATOR_MAX_USER_LIFETIME_SECONDS);
    
    cat.info("User cache initialized with timeout seconds "+userCacheMaxLifeTime);
    LisaSecurityManager.initializeUserCache(userCacheMaxLifeTime * 1000); // converted to milisecond.
    
    Pulse.addObject(this, StrUtil.safeIntValue(Environment.getProperty("lisa.simulator.pulseInterval"), 30));
    
    //setup metrics pulse
    setupPulseForMetrics();
    // Registration happens before the primary name is read back, and the system properties are
    // then set again because the configured primary name may differ from the one passed in.
    register();
    
    // check if config has set it for us
    this.name = NetConstants.getOurPrimaryName();
    System.setProperty("lisa.simulatorName", name.toString());// Tell environment the name of our simulator
    System.setProperty("simulator.name", name.toString());
  }
  
  @Override
  public String getLabName() {
    return this.labName;
  }

  public String getHostAddress() {
      return NetConstants.getOurHostName();        
  }

  /**
   * Executes a single step of the given test here and keeps any hold-over state
   * per test case until {@link #remoteNodeExecCleanup(String)} is called.
   */
  @Override
  public NodeExecResponse executeNode(TestCase test, Map<Object,Object> state, String node, Map<String,DataSet> globals) throws RemoteException {
      if ( cat.isDebugEnabled() ) {
          cat.debug("Received remote execution request on test "+
                    test.getName()+ " for step "+node);
      }      
      // Sync the client globals with our globals
      for (DataSet ds : globals.values()) {
          test.addGlobalDataSet(ds);
      }
      NodeExecEngine nee = new NodeExecEngine(test,state,node);
      NodeExecResponse ner = nee.execute();
      Map<Object,Object> holdOver = nee.getHoldOverState();
      if ( holdOver == null )
          return ner;
      //
      // it's a holdover, add it to our list
      //
      String tid = TestExec.getTestCaseIdFromState(state);
      // Hold-over state is keyed by test case id and merged across steps, so later steps overwrite
      // same keys; it stays here until remoteNodeExecCleanup processes and removes it. The map is
      // a static HashMap guarded by its own lock.
      synchronized (holdOverState) {
        Map<Object,Object> existingHoldOver = holdOverState.get(tid);
        if ( existingHoldOver != null ) {
            existingHoldOver.putAll(holdOver);
        } else {  
            holdOverState.put(tid,holdOver);
        }
      }
      return ner;
  }
  
  @Override
  public void remoteNodeExecCleanup(String testCaseId) {
    synchronized (holdOverState) {
      Map<Object,Object> holdOver = holdOverState.get(testCaseId);
      if ( holdOver == null ) {
        return;
      }
      NodeExecEngine.processHoldOverState(holdOver);
      holdOverState.remove(testCaseId);
    }
  }
  
  @Override
  public String getName() {
    return this.name.getFullURL();
  }
  
  @Override
  public ServiceName getServiceName() throws RemoteException {
    // Refreshes host, port and name from the network constants on each call and returns the same
    // mutable instance, so callers share it.
    name.setHost(NetConstants.getOurHostName());
    name.setPort(NetConstants.getOurPort());
    name.setName(NetConstants.getOurPrimaryName().getName());
  
    return name;
  }
  
  @Override
  public ClientBase getClient() throws RemoteException {
    return new SimulatorServerClient(getServiceName());
  }
  
  @Override
  public List<SimulatorClient> getSimulators() {
    synchronized(simulators) {
      // The returned view is backed by the live list, so reading it after the lock is released can
      // see concurrent changes.
      return Collections.unmodifiableList(simulators);
    }
  }
  
  private void confirmOurConnection() throws Exception{
    TestRegistry myMgr = Environment.getTestRegistry();
    // With no registry, this only tries to reconnect and returns; attaching to the registry waits
    // for the next call.
    if ( myMgr == null ) {
      String registryUrl = NetConstants.getRegistryUrl();
      cat.info("Couldn't find our registry "+registryUrl+", retrying");
      try {
        Environment.setTestRegistry(registryUrl);
        myMgr = Environment.getTestRegistry();
        
        if ( myMgr != null )
          cat.info("Successful reconnection to registry "+registryUrl);
        
        return;
      } catch ( Exception e ) {
        cat.warn("Could not connect to " + registryUrl);
        throw e;
      }
    }
    
    try {
      // The registry is looked up by "fullURL@labName", and this server attaches itself only if
      // that key is missing.
      SimulatorServer ss = myMgr.getSimulator(""+name.getFullURL()+"@"+labName+"");
      if ( ss == null ) {
        try {
          cat.info("Attaching "+name.getFullURL()+" to Registry "+myMgr.getName());
          myMgr.putSimulator(labName, new SimulatorServerClient(name));
        } catch ( Exception e ) {
          cat.error("Couldn't attach: "+e.getMessage(), e);
          throw e;
        }
      }
    }
    catch ( Exception ex ) {
      cat.info(ModuleLegacy.resources.get("coordS.lostTRconn"),ex);
      throw ex;
    }
  }
  
  /**
   * go through our dradis sf cache, and send the events and metrics in the queue on to the registry
   * @throws RemoteException
   */
  public void processDradisSFCache() throws RemoteException{
    TestRegistry myMgr = Environment.getTestRegistry();
    if ( myMgr == null ) {
        cat.debug("Error: Failed to get registry connection while processing the dradis sf cache, suspending cache processing until next pulse until next pulse.");
        return;
    }
    Object obj = null;
    // Entries are removed while iterating; a ConcurrentHashMap iterator allows this without
    // ConcurrentModificationException. If a send throws, the loop stops and that entry and the
    // rest stay cached for the next flush.
    for ( Map.Entry<String, Object> entry : this.dradis_sfcache.entrySet() ) {
      obj = entry.getValue();
      if(obj instanceof ComponentEventsBean)
      {
      	ComponentEventsBean ceb = (ComponentEventsBean)obj;
      	cat.debug("sending cached component events data for component '"+ceb.getComponentName()+"' to dradis.");
      	List<ComponentEventsBean> cebeans = new ArrayList<ComponentEventsBean>();
      	cebeans.add(ceb);
      	myMgr.sendEventsToDradis(cebeans);
      	this.dradis_sfcache.remove(entry.getKey());
      	cat.debug("Done processing cached component events from the internal dradis sf cache: cache size="+this.dradis_sfcache.size());
      }
      else if(obj instanceof ComponentMetricsBean)
      {
      	ComponentMetricsBean cmb = (ComponentMetricsBean)obj;
      	cat.debug("sending cached component metrics for component '"+cmb.getComponentName()+"' to dradis.");
      	List<ComponentMetricsBean> cmbeans = new ArrayList<ComponentMetricsBean>();
      	cmbeans.add(cmb);
      	myMgr.sendMetricsToDradis(cmbeans);
      	this.dradis_sfcache.remove(entry.getKey());
      	cat.debug("Done processing cached component metrics from the internal dradis sf cache: cache size="+this.dradis_sfcache.size());
      }
      else
      {
    	  // Anything that is neither an events nor a metrics bean is dropped so it cannot block
    	  // the cache forever.
    	  cat.error("Unhandled object type in dradis sf cache '"+obj.getClass().getName()+"'");
      	  this.dradis_sfcache.remove(entry.getKey());
          cat.debug("object removed from the internal dradis sf cache: cache size="+this.dradis_sfcache.size());
      }
    }
  }

  /**
   * Start a new simulator.
   *
   * @param stgUniqueId Not used.
   *
   * @return The SimulatorClient, which is the handle & access point for callers.
   *
   * @throws TestRunException Thrown if the simulator could not be started.
   */
  @Override
  public SimulatorClient startSimulator(String stgUniqueId) throws TestRunException {
    try {
      // The STG Unique ID is ignored.
      Simulator c = new SimulatorImpl(name.getFullURL(), this);
      cat.info(name+" :: starting simulator..");
      synchronized (simulators) {
        simulators.add(c.getClient());
      }
      return new SimulatorClient(this, c.getUid());
    }
    catch (Exception ex) {
      throw new TestRunException(ModuleLegacy.resources.get("sim.badSimStart"), ex);
    }
  }
  
  @Override
  public void pulse() {
    String msg = getJvmHeapInfo() + " " + getCpuInfo();
    int percentGc = getGcTimePercent();
    cat.info(ModuleCore.resources.get("shared.status.gcTime", new Object[]{msg, percentGc}));
    removeStaleSimulators();
    statusOutput();    
    try {
      cat.info("Capacity: " + getAvailableCapacity());
      // Any failure is logged and swallowed so the pulse keeps running while the registry is
      // offline.
      confirmOurConnection();          // this throws if it couldn't confirm/attach to the registry
    } catch (RemoteException re) {
      cat.warn("Caught RemoteException in pulse(), swallowing it. Registry may be temporarily offline", re);
    } catch ( Exception e ) {
      cat.warn("Caught Exception in pulse(), swallowing it. Registry may be temporarily offline", e);
    }
  }
  
  
  /**
   * set the pulseCallbackForMetrics, which processes the dradis sf cache and sends component
   * relationship events and component metrics to dradis every sendInterval minutes.
   */
  private void setupPulseForMetrics()
  {
	Calendar starttime = Calendar.getInstance();
	final int startSecond = starttime.get(Calendar.SECOND);
	int sendint = StrUtil.safeIntValue(Environment.getProperty("lisa.registry.enterprisedashboard.sendInterval"),60);
	// Only divisors of 60 keep the send slots evenly spaced within an hour; 7 would give 6, 13,
	// ... 55 and then a 5-minute gap, so any such value falls back to 60. A value of 0 is not
	// guarded and makes the modulo throw.
	if(60 % sendint != 0)
		sendint = 60;//the sendinterval doesn't divide into 60,  use 60.
	final int sendInterval = sendint;
	this.pulseCallbackForMetrics = new PulseCallback() {
		/**
		 * called every minute. calMinute == minutes past the hour, calSecond = seconds past the minute
		 * 	when (startSecond + calMinute) is a multiple of 15, process the dradis sf cache
		 * 	every sendInterval minutes send metrics and relationship events to dradis...
		 */
		@Override
		public void pulse()
		{
			cat.debug("Metrics Pulse");
			final Calendar now = Calendar.getInstance();
			final int calMinute = now.get(Calendar.MINUTE);
			final int calSecond = now.get(Calendar.SECOND);
			// The executor is made on the first metrics pulse rather than in the constructor; it
			// has two threads so a cache flush and a send can overlap.
			if(ex == null)
				ex = Executors.newScheduledThreadPool(2);
			// The cache flush is scheduled only when no earlier flush is still running and
			// (startSecond + calMinute) is a multiple of 15; with startSecond 7 it runs at minutes
			// 8, 23, 38 and 53, so the offset comes from the second the process started, not from
			// the clock alone.
			if((sf == null || sf.isDone()) &&((startSecond + calMinute) % 15) == 0)
			{
	            sf = ex.schedule(new Runnable(){
	                @Override
	                public void run() {
	                    try {
	                        processDradisSFCache();
	                    }
	                    catch(Exception ex)
	                    {
	                    	cat.error(ex.getMessage(), ex);
	                    }
	                }
	            },0L, TimeUnit.SECONDS);
			}
			//check if we should send events and metrics
			if((calMinute + 1) % sendInterval == 0)
			{
				//wait the remaining time of this minute plus 2 seconds into the next minute
				ex.schedule(new Runnable() {
					@Override
					public void run() {
						Calendar time = Calendar.getInstance();
						// Stepping back 3 seconds from roughly 2 seconds past the minute stamps
						// the event in the minute that just ended, so a send at 10:15:02 reports
						// 10:14:59.
						time.add(Calendar.SECOND, -3);
						String eventTime = DradisDateUtils.format(time.getTime());
						TestRegistry tr = Environment.getTestRegistry();
						sendRelationshipEventToDradis(tr,eventTime);//send relationship event
						// calMinute is passed where sendMetricsToDradis names its parameter
						// sendInterval, so getMetrics receives the minute past the hour, e.g. 14,
						// not the interval length.
						sendMetricsToDradis(tr,eventTime,calMinute);//send metrics event
					}
				},60-calSecond+2, TimeUnit.SECONDS);
			}
		}
	};
	Pulse.addObject(this.pulseCallbackForMetrics, 60);
  }
  /**
   * send the component's relationship data to dradis 
   * @param tr our registry
   * @param eventTime the date string to use as the event date
   */
  private void sendRelationshipEventToDradis(TestRegistry tr, String eventTime)
  {
		//send the relationship event
		ComponentEventsBean ceb = new ComponentEventsBean();
		ceb.setComponentType(""+ComponentTypeEnum.SIMULATOR.getDatabaseValue());
        ceb.setComponentUrl(this.name.getFullURL());
        ceb.setComponentName(this.name.getName());
        ceb.setHostName(OSUtils.getCanonicalHostName());
        ceb.setPort(""+this.name.getPort());
        ceb.setDisplayName(this.name.getName());
        ceb.setLabName(this.getLabName());
    	//the simulator -> registry relationship needs a registry name
        if (tr != null)
        {
        	try{
        		ceb.setRegistryName(tr.getKeyName());
        	}catch(RemoteException e){}
        }
        // A registry name that is still missing, because there is no registry or getKeyName
        // failed, is built as name@canonicalHost:port from the configured registry URL; if the
        // host cannot be resolved it stays null.
        if (ceb.getRegistryName() == null)
        {	
        	//no connection, derive the registry name from the configured registry url
        	ServiceName sn = new ServiceName(NetConstants.getRegistryUrl());
        	try {
				ceb.setRegistryName(sn.getName()+"@"+OSUtils.getCanonicalHostName(sn.getHost())+":"+sn.getPort());
			} catch (UnknownHostException e) {}
        }        
        try {
			ceb.setLisaVersion(this.getLisaVersion());
			ceb.setOsName(this.getOsName());
			ceb.setJavaVersion(this.getJavaVersion());
        } catch (RemoteException re)
        {
        	cat.error(re.getMessage(), re);
        }
        List<EventLogBeanEx> elbeans = new ArrayList<EventLogBeanEx>();
        EventLogBeanEx elb = new EventLogBeanEx();
        elb.setEventTime(eventTime);
        elb.setEventType(""+EventTypeEnum.RELATIONSHIP.getDatabaseValue());
        elb.setRegistryName(ceb.getRegistryName());
        elb.setLabName(this.getLabName());
        elb.setComponentName(ceb.getComponentName());
        elb.setComponentHost(ceb.getHostName());
        elb.setComponentPort(ceb.getPort());
        elbeans.add(elb);
        ceb.setEvents(elbeans);
        List<ComponentEventsBean> cebeans = new ArrayList<ComponentEventsBean>();
    	cebeans.add(ceb);
    	boolean sent = false;
    	if(tr!=null)
    	{
    		try
    		{
    			tr.sendEventsToDradis(cebeans);
    			sent = true;
    		}catch(Exception ex)
    		{
    			cat.error("error sending relationship event to dradis: "+ex.getMessage(), ex);
    		}
    	}
 	    if(!sent)
	    {
	    	// The key is the event time with spaces, colons and commas turned into underscores
	    	// plus a type suffix, so one events and one metrics entry can be cached per timestamp;
	    	// a second failure with the same timestamp replaces the first.
	    	String key = eventTime.replace(" ", "_").replace(":", "_").replace(",", "_")+"_events";
		  	dradis_sfcache.put(key, ceb);
		  	cat.debug("New events object added to internal dradis sf cache. queue size="+this.dradis_sfcache.size());
	    }
  }
  
  /**
   * send the component's metrics to dradis
   * @param tr our registry
   * @param eventTime the date string to use as the event date
   * @param sendInterval the interval passed on when collecting the metrics
   */
  private void sendMetricsToDradis(TestRegistry tr, String eventTime, int sendInterval)
  {
	  Map<String, Number> metrics = getMetrics(sendInterval,true);
      ComponentMetricsBean cmb = new ComponentMetricsBean();
      cmb.setComponentType(""+ComponentTypeEnum.SIMULATOR.getDatabaseValue());
      //the simulator -> registry relationship needs a registry name
      if (tr != null)         
      {
      	try{
      		cmb.setRegistryName(tr.getKeyName());
      	}catch(RemoteException e){}
      }
      if (cmb.getRegistryName() == null)
      {	
      	//no connection, derive the registry name from the configured registry url
      	ServiceName sn = new ServiceName(NetConstants.getRegistryUrl());
      	try {
				cmb.setRegistryName(sn.getName()+"@"+OSUtils.getCanonicalHostName(sn.getHost())+":"+sn.getPort());
		} catch (UnknownHostException e) {}
      }
      cmb.setComponentUrl(this.name.getFullURL());
      cmb.setComponentName(this.name.getName());
      cmb.setHostName(OSUtils.getCanonicalHostName());
      cmb.setPort(""+this.name.getPort());
      cmb.setDisplayName(this.name.getName());
      cmb.setLabName(this.getLabName());
      String startTime = DradisDateUtils.format(new Date(mx.getStartTime()));
      cmb.setLastStartTime(startTime);
      List<MetricBeanEx> mbeans = new ArrayList<MetricBeanEx>();
      for(Map.Entry<String, Number> metric : metrics.entrySet())
      {
        	MetricBeanEx mb = new MetricBeanEx();
        	mb.setRegistryName(cmb.getRegistryName());
        	mb.setLabName(cmb.getLabName());
        	mb.setComponentName(cmb.getComponentName());
        	mb.setComponentHost(cmb.getHostName());
        	mb.setComponentPort(cmb.getPort());
        	mb.setMetricClass(metric.getKey());
        	mb.setMetricTime(eventTime);
        	mb.setMetricValue(metric.getValue().toString());
        	mb.setMetricType(""+getMetricType(metric.getKey()).getDatabaseValue());
        	mbeans.add(mb);
      }
      if(mbeans.size() > 0)
      	cmb.setMetrics(mbeans);
      //send the metrics
      List<ComponentMetricsBean> cmbeans = new ArrayList<ComponentMetricsBean>();
      cmbeans.add(cmb);
      boolean sent = false;
  	  if(tr!=null)
  	  {
  		try
  		{
  			tr.sendMetricsToDradis(cmbeans);
  			sent = true;
  		}catch(Exception ex)
  		{
  			cat.error("error sending metrics to dradis: "+ex.getMessage(), ex);
  		}
  	  }
  	
  	  if(!sent)
  	  {
	    // Same key scheme as relationship events but with the "_metrics" suffix, so it never
	    // collides with the events entry of that time.
	    String key = eventTime.replace(" ", "_").replace(":", "_").replace(",", "_")+"_metrics";
	    dradis_sfcache.put(key, cmb);
	    cat.debug("New metrics object added to internal dradis sf cache. queue size="+this.dradis_sfcache.size());
  	  }
  }
  
  /**
   * Stops the service through the shared service stop.
   *
   * @throws SecurityException Is thrown if the current user may not invoke
   *                           this action.  To prevent this security error, check the user permissions first.
   */
  @Override
public void serviceStop() {
    if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.STOP_SIMULATOR)) {
        throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.STOP_SIMULATOR));
    }

    TestRegistryImpl.sharedServiceStop();
  }
  
  private void shutdown() {
      cat.info(ModuleLegacy.resources.get("sim.stopCalled"));

      // If dradis sf thread is running,  wait for it to finish
      try {
          // Waits for a running cache flush before sending final metrics, so the shutdown send
          // does not race the flush over the registry link. This loop has no timeout.
          while (this.sf != null && !this.sf.isDone())
          {
              Thread.sleep(1000);
          }
      }
      catch(Exception e) {}
      TestRegistry testRegistry = Environment.getTestRegistry();
	  
	  //send metrics
      //!!CAUTION!! this code plus similar code in processDradisSFCache must fail gracefully as this function is called on shutdown
      //and if the shutdown is due to the system shutting down, a sure bet is that there will be annoying problems with
      //the network etc. And we do not want that to cause problems with the service shutdown code....
      Calendar now = Calendar.getInstance();
      // Mirrors the interval rule in setupPulseForMetrics; at 10:22 with interval 15 getMetrics
      // gets 22 % 15 = 7, the minutes since the last send slot.
      int sendInterval = StrUtil.safeIntValue(Environment.getProperty("lisa.registry.enterprisedashboard.sendInterval"),60);
      if(60 % sendInterval != 0)
		sendInterval = 60;//the sendinterval doesn't divide into 60,  use 60.
	  //get metrics
      Map<String, Number> metrics = getMetrics(now.get(Calendar.MINUTE)%sendInterval,true);
      ComponentMetricsBean cmb = new ComponentMetricsBean();
      cmb.setComponentType(""+ComponentTypeEnum.SIMULATOR.getDatabaseValue());
      //the simulator -> registry relationship needs a registry name
      if (testRegistry != null)         
      {
      	try{
      		cmb.setRegistryName(testRegistry.getKeyName());
      	}catch(RemoteException e){}
      }
      if (cmb.getRegistryName() == null)
      {	
      	//no connection, derive the registry name from the configured registry url
      	ServiceName sn = new ServiceName(NetConstants.getRegistryUrl());
      	try {
				cmb.setRegistryName(sn.getName()+"@"+OSUtils.getCanonicalHostName(sn.getHost())+":"+sn.getPort());
		} catch (UnknownHostException e) {}
      }
      cmb.setComponentUrl(this.name.getFullURL());
      cmb.setComponentName(this.name.getName());
      cmb.setHostName(OSUtils.getCanonicalHostName());
      cmb.setPort(""+this.name.getPort());
      cmb.setDisplayName(this.name.getName());
      cmb.setLabName(labName);
      String startTime = DradisDateUtils.format(new Date(mx.getStartTime()));
      cmb.setLastStartTime(startTime);
      String eventTime = DradisDateUtils.format(now.getTime());
      List<MetricBeanEx> mbeans = new ArrayList<MetricBeanEx>();
      for(Map.Entry<String, Number> metric : metrics.entrySet())
      {
        MetricBeanEx mb = new MetricBeanEx();
        mb.setRegistryName(cmb.getRegistryName());
        mb.setLabName(labName);
        mb.setComponentName(cmb.getComponentName());
        mb.setComponentHost(cmb.getHostName());
        mb.setComponentPort(cmb.getPort());
        mb.setMetricClass(metric.getKey());
        mb.setMetricTime(eventTime);
        mb.setMetricValue(metric.getValue().toString());
        mb.setMetricType(""+getMetricType(metric.getKey()).getDatabaseValue());
        mbeans.add(mb);
      }
      if(mbeans.size() > 0)
      	cmb.setMetrics(mbeans);
      boolean sent = false;
  	  if(testRegistry!=null)
  	  {
  		try
  		{
  			// Final metrics ride along with the removal call instead of a separate dradis send; if
  			// this fails nothing is cached, since the process is going away.
  			testRegistry.removeSimulator(labName,this.name,cmb);
  			sent = true;
  		}catch(RemoteException ex)
  		{
  			cat.error("couldn't remove ourselves from the registry "+ex.getMessage() ,ex);
  		}
  	  }
      try {
          // Runs even when the registry is unreachable, so local deregistration does not depend on
          // the network during a system shutdown.
          deregister(true);
      } catch(Exception ex) {
          cat.error(ModuleLegacy.resources.get("sim.badSimStop") + " " + ex.getMessage(), ex);
      }
  }
  
	public static MetricTypeEnum getMetricType(String metricName)
	{
		// The "min" check comes first, so a name holding both "min" and "max" counts as MIN;
		// anything else, such as a plain count, is COUNT.
		if(metricName.toLowerCase().contains("min"))
		{
			return MetricTypeEnum.MIN;
		}
		else if(metricName.toLowerCase().contains("max"))
		{
			return MetricTypeEnum.MAX;
		}
		else
			return MetricTypeEnum.COUNT;
	}

  /**
   * Clears this server's list of simulators.
   *
   * @throws SecurityException Is thrown if the current user may not invoke
   *                           this action.  To prevent this security error, check the user permissions first.
   */
  @Override
public void serviceReset() {
    if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.RESET_SIMULATOR)) {
        throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.RESET_SIMULATOR));
    }

    cat.info(ModuleLegacy.resources.get("sim.reset"));
    synchronized(simulators) {
      simulators.clear();
    }
  }
  
  /**
   * Returns the status of all simulators.
   *
   * @return A human-readable string representation of the current status of the services.
   *
   * @throws SecurityException Is thrown if the current user may not invoke
   *                           this action.  To prevent this security error, check the user permissions first.
   */
    @Override
  public String serviceStatus() {
      if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.MONITOR_SIMULATOR)) {
          throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.MONITOR_SIMULATOR));
      }
      
    synchronized(simulators) {
      return ModuleLegacy.resources.get("sim.status1Msg") + " " + simulators.size() + " "
             + ModuleLegacy.resources.get("sim.status2") + " " + getJvmHeapInfo() + " " +  getCpuInfo();
    }
  }
  
  @Override
  public int getAvailableCapacity() throws RemoteException {
    int instances = getRunningInstances();
    cat.debug("while calculating available capacity, we found: "+String.valueOf(instances)+" running instances.");
    // With no instances running, capacity is the monitor's supported workload capped by the
    // configured instanceCapacity, or instanceCapacity alone when the monitor reports 0 or less.
    if ( instances == 0 ) {
              cat.debug("instance count was 0 while trying to get running instances.");        
      int maxWorkloadSupported = stats.getMaxWorkloadSupported();
        if (maxWorkloadSupported > 0) {
            return Math.min(maxWorkloadSupported, this.instanceCapacity);
        } else {
          return this.instanceCapacity;
          }
    }
    int avail = stats.calcAvailableWorkload(instances);
    cat.debug("available capacity is: "+String.valueOf(avail));
    cat.debug("instance capacity is: "+String.valueOf(instanceCapacity));
    // A negative result means the monitor could not measure; capacity then falls back to
    // configured minus running, never below 0.
    if ( avail < 0 ) {
      cat.info("Could not dynamically calc instance capacity due to monitoring issue.");
        int capacity = Math.max(0, this.instanceCapacity - instances);
        return capacity;
    }
    // Not clamped at 0 here, so if running instances exceed instanceCapacity the result can be
    // negative.
    int capacity = Math.min(avail, this.instanceCapacity - instances);
    return capacity;
  }
  
  private int getRunningInstances() {
    cat.debug("getRunningInstances()");        
    int count = 0;
    List<SimulatorClient> copyOfSims = new ArrayList<SimulatorClient>();
    //copy our list of sims instead of holding a lock while we make a bunch of network calls
    synchronized(simulators) {
      copyOfSims.addAll(simulators);
    }
    for ( Iterator<SimulatorClient> i = copyOfSims.iterator(); i.hasNext(); ) {
      SimulatorClient s = i.next();
      try {
        count += s.getNumInstances();
      
      }
      catch ( RemoteException re ) {
        //Remove it from our list quickly to save on future RemoteExceptions
        cat.info("Removed simulator " + s.getServiceName() + " from list");
        synchronized(simulators) {
          simulators.remove(s);
        }
      }
    }
    if ( cat.isDebugEnabled() ) {
      cat.debug("getRunningInstances() - instances found: "+count);
    }
    return count;
  }
  
  private void statusOutput() {
    try {
      boolean printedHeader = false;

      List<Simulator> copyOfSimList = new LinkedList<Simulator>();
      synchronized(simulators) {
        copyOfSimList.addAll(simulators);
      }

      int totalInstances = 0;
      // The list is declared as Simulator but filled from SimulatorClient entries, so each element
      // is used through the Simulator interface.
      for (  Iterator<Simulator> i = copyOfSimList.iterator(); i.hasNext(); ) {          
        ServiceName sn = null;
        int instances = 0;
          Simulator simulator = i.next();
          String runName;
        try{
          sn = simulator.getServiceName();
          simulator.getName();
           instances = simulator.getNumInstances();
          totalInstances += instances;
          runName = simulator.getRunName();
        }catch(RemoteException re) {
          //Remove it from our list quickly to save on future RemoteExceptions
          synchronized(simulators) {
            simulators.remove(simulator);
          }
          cat.info("Removed dead simulator " + sn + " from list");
          continue;
          }
        if ( runName != null ) {

          StringBuffer sb1 = new StringBuffer(64);
          if ( ! printedHeader ) {
            sb1.append(ModuleLegacy.resources.get("sim.statout2"));
            printedHeader = true;
          }

          StringBuffer sb = new StringBuffer(64);
          sb.append("| ");
          sb.append(runName);

          // Pads or truncates "| " plus the run name to 40 characters so instance counts line up
          // in a column.
          if ( sb.length() > NAME_WIDTH )
            sb.setLength(NAME_WIDTH);
          else {
            for ( int x = sb.length(); x < NAME_WIDTH; x++ ) {
              sb.append(' ');
            }
          }
          sb.append(String.valueOf(instances));
          cat.info(sb1.toString()+"\n"+sb.toString());          
        }
      }
    
      // The closing rule is printed only when at least one simulator had a run name; otherwise the
      // nothing-running message is logged.
      if ( printedHeader ) {
        cat.info(
          "-----------------------------------------------------------");
      } else {
        cat.info(ModuleLegacy.resources.get("sim.nothingRunning"));
      }
    }
    catch ( Exception ex ) {
      cat.info(ModuleLegacy.resources.get("sim.badGetSimData") + " - " + ex.toString());
      cat.debug(ModuleLegacy.resources.get("sim.badGetSimData"), ex);
    }
  }
  
  @Override
  public boolean monitorAlert() {
    return true;
  }

    /**
     * check for old command line arg that is no longer used and replace
     * it with the current one
     *
     * @param args incoming command-line arguments
     *
     * @return modified command-line arguments
     */
    private static String[] upgradeOldCommandLineArgs(String[] args)
    {
        List<String> newCommandLineArgs = new ArrayList<String>();

        for (String oldArg : args) {
            // "-c" is mapped to the short form of the instances argument; "-detached" and "-R" are
            // dropped with a notice, and all other arguments pass through in order.
            if ("-c".equalsIgnoreCase(oldArg)) {
                // use the new version of the arg
                newCommandLineArgs.add('-' + String.valueOf(INSTANCES.getShortForm()));
            } else if ("-detached".equalsIgnoreCase(oldArg)) {
                // warn the user that the arg is no longer valid
                System.out.println(ModuleLegacy.resources.get("sim.detached.deprecated"));
            } else if ("-R".equals(oldArg)) {
                // warn the user that the arg is no longer valid
                System.out.println(ModuleCore.resources.get("autogen.coordinator.CoordinatorServerImpl.str.23"));
            } else {
                newCommandLineArgs.add(oldArg);
            }
        }

        return newCommandLineArgs.toArray(new String[newCommandLineArgs.size()]);
    }

  /**
   * Entrypoint to 'SimulatorServer'.
   *
   * @param args The command-line args, to drive the server. Please call this with the <code>-help</code> argument to see the allowable command-line parameters. (<code>"java com.obvelor.lisa.coordinator.SimulatorServerImpl -help"</code>)
   */
  public static void main(String[] args) {
		new Environment(APP_NAME_SIMULATOR, 1, true );
    
    Environment.banner(ModuleLegacy.resources.get("sim.banner"));

    args = RemoteInitServerImpl.checkForRemoteInit(1,args);

    LisaProductInfo.welcome();
    System.out.println();

    String name = SimulatorServer.DEF_TARGET_NAME;

    int instances = 256;
    String myLabName = null;
    try {
      String[] newCommandLineArgs = upgradeOldCommandLineArgs(args);
            CmdLineArgumentHandler commandLineArgs = new CmdLineArgumentHandler(CMD_LINE_ARGS, newCommandLineArgs, false);
      if(commandLineArgs.isAllOk())
      {
                try {
                    for (CmdLineArgumentHandler.Argument arg = commandLineArgs.getNextArgument(); arg != null; arg = commandLineArgs.getNextArgument()) {
                        final CmdLineArgument spec = arg.getArgument();
                        if (NAME.equals(spec)) {
                            name = arg.getValueAsString();
                            name = TestExec.lookupLisaPropsValue(name);
                            Environment.lisaProps.setProperty("lisa.simulatorName", name);
                        }
                        else if (LAB_NAME.equals(spec)) {
                            myLabName = arg.getValueAsString();
                            myLabName = TestExec.lookupLisaPropsValue(myLabName);
                        }
                        else if (REGISTRY.equals(spec)) {
                        String regUrl = arg.getValueAsString();
                        regUrl = TestExec.lookupLisaPropsValue(regUrl);
                        NetConstants.setRegistryUrl(regUrl);
                    }
                        else if (INSTANCES.equals(spec)) {
                            try {
                                final String instancesStr = TestExec.lookupLisaPropsValue(arg.getValueAsString());
                                // An unparsable value keeps the default of 256.
                                instances = Integer.parseInt(instancesStr);
                            } catch (NumberFormatException e) {
                                cat.warn("Couldn't parse instances value.  The default value will be used.", e);
                            }
                        }
                        else if (CmdLineArgumentSet.VERSION_ARGUMENT.equals(spec)) {
                      System.exit(0);
                    }
          }
        } catch (IllegalArgumentException iae) {
                    System.err.println(iae.getMessage());
        } catch (Throwable th) {
          System.err.println(ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.42"));
          th.printStackTrace();
          System.exit(255);
        } finally {
                    LisaSecurityManager.logout();
                }
        
      } else {
        System.exit(255);
      }
      
      System.out.println(ModuleCore.resources.get("autogen.coordinator.SimulatorServerImpl.str.9", name,NetConstants.getRegistryUrl(), instances));
      ServiceName sn = new ServiceName(name, NetConstants.getOurPort());

      System.out.println(ModuleCore.resources.get("autogen.coordinator.SimulatorServerImpl.str.10", sn));
      
      NetConstants.setOurPrimaryName(sn);
    
      final SimulatorServerImpl sim = new SimulatorServerImpl(sn);
      // Capacity and lab name are set after the constructor, so pulses started in the constructor
      // can briefly see 256 and "Default".
      sim.instanceCapacity = instances;
      if (!StrUtil.isEmpty(myLabName))
        sim.labName = myLabName;

      final SimulatorServerImpl fsim = sim;
      // The shutdown hook sends final metrics and deregisters when the JVM exits.
      Environment.setupShutdownHook(new Runnable() {
          @Override
          public void run() {
          	fsim.shutdown();
          }
      });
          
      try {
        System.out.println(ModuleLegacy.resources.get("sim.adding2DefaultTR"));        
        Environment.setTestRegistry(NetConstants.getRegistryUrl());
        sim.confirmOurConnection();
        String msg = ""+ModuleLegacy.resources.get("sim.readyMsg")+
                       " '" + sim.getServiceName() + "'";
        cat.info(msg);        
        System.out.println(msg);        
      }
      catch ( Exception e ) {
        System.out.println(ModuleLegacy.resources.get("sim.badTRReg")+e.getMessage()+"]");        
        System.exit(255);
      }
    } catch ( Exception ex ) {
      System.out.println(ModuleLegacy.resources.get("sim.exception") + " " + ex.toString());
      System.exit(255);
    }
  }
  
  private void removeStaleSimulators() {
    List<SimulatorClient> newList = new LinkedList<SimulatorClient>();
    synchronized(simulators) {
      for ( SimulatorClient sim : simulators ) {
        // Keeps only non-null entries; the rebuild happens inside the lock so no reader sees the
        // list half-cleared.
        if ( sim != null ) {
          newList.add(sim);
        }
      }
      simulators.clear();
      simulators.addAll(newList);
    }
  }
  
  /**
   * Remove a specific Simulator from this Server's list of Simulators.
   *
   * @param uid The uid of the simulator to remove.
   */
  @Override
  public void removeSimulator(String uid) throws RemoteException {
    synchronized(simulators) {
      for ( Iterator<SimulatorClient> i = simulators.iterator(); i.hasNext(); ) {
        SimulatorClient s = i.next();
        // Removes only the first match and returns; uid must not be null.
        if ( uid.equals(s.getUid()) ) {
          i.remove();
          cat.info("was told to remove simulator "+s.getServiceName());
          return;
        }
      }
      cat.debug("Was asked to remove sim "+uid+" byt didn't find it in the list of simulators I own??");
    }
  }

  @Override
  public Map<String, MobileDeviceInfo> getAttachedMobileDevices() {
    MobileHelper helper = ModuleUtils.getModuleHelper(MobileHelper.class);
    Map<String, MobileDeviceInfo> attachedMobileDevices = helper.getAttachedMobileDevices();

    if (cat.isDebugEnabled()) {
      cat.debug("Someone asked for mobile devices, returning: " + attachedMobileDevices);
    }

    return attachedMobileDevices;
  }

  @Override
  public ServiceName getRegistry() throws RemoteException {
    TestRegistry testRegistry = Environment.getTestRegistry();
    if(testRegistry != null)
    {
        return testRegistry.getServiceName();
    }
    
    return null;
  }

  @Override
public String dumpThreads(String tag) throws RemoteException {
      if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.MONITOR_SIMULATOR)) {
          throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.MONITOR_SIMULATOR));
      }
      return super.dumpThreads(tag);
  }

  @Override
public String dumpHeap(String tag) throws RemoteException {
      if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.MONITOR_SIMULATOR)) {
          throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.MONITOR_SIMULATOR));
      }
      return super.dumpHeap(tag);
  }

  @Override
public String gc() {
      if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.MONITOR_SIMULATOR)) {
          throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.MONITOR_SIMULATOR));
      }
      return super.gc();
  }

  /**
   * return the zip file that packages up diagnostic information about this simulator server
   *
   * @return zip file's bytes
   */
  @Override
public byte[] getDiagnosticZip() throws RemoteException {
    if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.MONITOR_SIMULATOR,getName(),null)) {
        throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.MONITOR_SIMULATOR));
    }
        return super.getDiagnosticZip();
  }

    private static final          String NameTag               = "Name";
    private static final          String IsRealDeviceTag       = "IsRealDevice";
    private static final          String VersionTag            = "Version";
    private static final          String MobileAssetsTag       = "MobileAssets";

    private static long cacheDuration = StrUtil.safeLongValue(System.getProperty("lisa.console.mobile.refresh.seconds"), 30L);
    /**
     * Device lists are cached per server for lisa.console.mobile.refresh.seconds, default 30, so
     * repeated status calls do not query devices each time; the loader calls back into
     * getAttachedMobileDevices.
     */
    private static LoadingCache<SimulatorServer, Map<String, MobileDeviceInfo>> cachedMobileDeviceList = CacheBuilder.newBuilder().
            expireAfterWrite(cacheDuration, TimeUnit.SECONDS).
            build(new CacheLoader<SimulatorServer, Map<String, MobileDeviceInfo>>() {
                @Override
                public Map<String, MobileDeviceInfo> load(SimulatorServer sim) throws RemoteException {
                    return sim.getAttachedMobileDevices();
                }
            });

    /**
     * return status of this simulator server
     *
     * @return the server status, including capacity and attached mobile devices
     *
     * @throws java.rmi.RemoteException on RMI error
     */
    @Override
    public SerializableJSONObject getServerStatus() throws RemoteException {
        final Map<String, Object> info = new HashMap<String, Object>();

        info.put("MaxCapacity", instanceCapacity);
        info.put("UsedCapacity", getRunningInstances());
        info.put("AvailableCapacity", getAvailableCapacity());
        SerializableJSONObject resp = super.getServerStatus("Simulator", info);
        JSONArray ja = rollupMobileDevices();

        if (ja != null) {
            resp.getJSONObject().put(MobileAssetsTag, ja);
        }

        return resp;
    }

    /**
     * gather the list of attached mobile devices (cached) into a JSON array,
     * one entry per device name, with the versions of same-named devices joined.
     *
     * @return array of mobile devices (or null if there are none or on error)
     */
    public JSONArray rollupMobileDevices() {
        Map<String, MobileDeviceInfo> devices;

        try {
            devices = cachedMobileDeviceList.get(this);
        } catch (ExecutionException e) {
            cat.error("Exception was thrown while loading the value for mobile device cache, error = " + e.getMessage());
            return null;
        }

        // An empty map gives null rather than an empty array, so no MobileAssets entry is added to
        // the status.
        if (devices.size() == 0) {
            return null;
        }
        final Map<String, JSONObject> mDev = new HashMap<String, JSONObject>();

        for (MobileDeviceInfo mdi : devices.values()) {
            JSONObject jo = mDev.get(mdi.getName());

            if (jo == null) {
                jo = new JSONObject();
                jo.put(NameTag, mdi.getName());
                jo.put(IsRealDeviceTag, !mdi.isSimulator());
                jo.put(VersionTag, mdi.getProperties().get("version"));
                mDev.put(mdi.getName(), jo);
            } else {
                // Devices with the same name share one entry whose versions are joined; "iPhone"
                // with 9.0 and 10.1 becomes "9.0, 10.1". IsRealDevice keeps the value of the first
                // device seen.
                final String ver = jo.getString(VersionTag) + ", " + mdi.getProperties().get("version");

                jo.put(VersionTag, ver);
            }
        }

        if (mDev.size() > 0) {
            return new JSONArray(mDev.values());
        }

        return null;
    }
}
