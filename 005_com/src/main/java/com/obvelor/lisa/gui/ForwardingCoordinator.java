/*
 * Acts as a local coordinator that mirrors its run to another coordinator through a bridge
 * obtained from a TestRegistry. Once register is called, every test event is forwarded in its lite
 * form, and a Pulse callback periodically pushes metrics and status info. The reply to each status
 * push carries commands that are decoded and replayed against this coordinator or its metrics
 * controller. destroy stops the pulse first, then unregisters and cleans up.
 */
package com.obvelor.lisa.gui;

import com.obvelor.lisa.coordinator.CoordinatorBridge;
import com.obvelor.lisa.coordinator.CoordinatorImpl;
import com.obvelor.lisa.coordinator.CoordinatorLocator;
import com.obvelor.lisa.coordinator.CoordinatorProxy;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventListener;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;
import com.obvelor.util.XMLObjectSerialization;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

/**
 * This coordinator solely forwards events to the parent LISA and responds
 * to events from it (stop/start test, change intervalSize/Scales, stop run, etc.).
 */
public final class ForwardingCoordinator extends CoordinatorImpl
{
  /**
   * The pulse interval for pushes; full metric data goes out once every BIG_PUSH_INTERVAL pushes.
   */
  public static final int PUSH_INTERVAL = 1;
  public static final int BIG_PUSH_INTERVAL = 3;
  
  private TestRegistry registry;
  private CoordinatorBridge bridge;
  private PulseCallback callback;
  /**
   * Counts pushes modulo BIG_PUSH_INTERVAL; 0 marks a push that also sends full metric data.
   */
  private int pushCycle;

  
  public ForwardingCoordinator() throws RemoteException
  {
    super(null, "local");
    
    // Built from the unique id set up by the superclass, so it must follow the super call.
    setLocator(CoordinatorLocator.createLocalLocator(getUniqueId()).toString());
    pushCycle = 0;
    // Created here but scheduled only in register, once the bridge exists.
    callback = new PulseCallback()
    {
      public void pulse()
      {
        pushDynamicData();
      }
    };
  }
  
  
  public void register(TestRegistry registry) throws RemoteException
  {
    this.registry = registry;
    // register must come before any pulse, because pushDynamicData uses the bridge set here.
    bridge = registry.registerLocalRun(getUniqueId());
    bridge.setStaticInfo(getLocator(), getTestCase(), getRunInfo(), getRunName(), getModelArchive());
    
    tem.addListener(new TestEventListener()
    {
      public void testEvent(TestEvent evt) throws Exception
      {
        bridge.forwardEvent(evt.lite());
      }
    }, TestEvent.noFilter);
    
    // Scheduled last, after the bridge and its static info are in place.
    Pulse.addObject(callback, PUSH_INTERVAL);
  }
  
  
  private void pushDynamicData()
  {
    try
    {
      // Metrics go out only when the inherited metrics controller exists; status info is pushed
      // regardless.
      if (realMC != null)
      {
        bridge.pushBasicMCInfo(realMC.getIntervalSize(), realMC.getSampleRate(), realMC.isPaused());
        bridge.pushMetricStatuses((ArrayList)realMC.getMSIList());
        
        // pushCycle runs 0, 1, 2, 0, ..., so full metric data goes with every third push.
        if (pushCycle == 0)
          bridge.pushMetricData(realMC.getMetricData());
      }
      
      int status = getStatus();
      long startTime = getStartTime();
      long estimatedEndTime = getEstimatedEndTime();
      long actualTestTime = getActualTestTime();
      List<String> commands = bridge.pushStatusInfo(status, startTime, estimatedEndTime, actualTestTime);
      if (commands != null)
      {
        for (String command : commands)
        {
          // Each command has its own try, so a bad command is printed and the rest still run.
          try
          {
            // command format: source/method/serialized arguments
            String[] pieces = command.split("/", 3);
            // The split limit of 3 keeps any slashes inside the serialized arguments in pieces[2];
            // e.g. "COORDINATOR/endTest/<xml>" gives source COORDINATOR, method endTest and the
            // argument array decoded from the XML.
            Object[] arguments = (Object[])XMLObjectSerialization.xmlToObject(pieces[2]);
            processAction(CoordinatorProxy.Source.valueOf(pieces[0]), pieces[1], arguments);
          }
          catch (Throwable th) { th.printStackTrace(); }
        }
      }
      
      // If an earlier step throws, this line is skipped and the cycle does not advance.
      pushCycle = (pushCycle + 1) % BIG_PUSH_INTERVAL;
    }
    catch (Throwable th) { th.printStackTrace(); }
  }
  
  
  private void processAction(CoordinatorProxy.Source source, String method, Object[] arguments) throws Exception
  {
    // Unknown method names are ignored; arguments are cast by position, e.g. endTest expects a
    // Boolean at index 0.
    switch (source)
    {
      case COORDINATOR:
        if ("startTest".equals(method))
          startTest();
        else if ("endTest".equals(method))
          endTest(((Boolean)arguments[0]).booleanValue());
        else if ("raiseException".equals(method))
          raiseException((TestRunException)arguments[0]);
        else if ("destroy".equals(method))
          StageTestSupport.cleanup(this);
        break;
        
      case METRICS_CONTROLLER:
        if ("setIntervalSize".equals(method))
          realMC.setIntervalSize(((Integer)arguments[0]).intValue());
        else if ("setSampleRate".equals(method))
          realMC.setSampleRate(((Integer)arguments[0]).intValue());
        else if ("setCollectTimeout".equals(method))
          realMC.setCollectTimeout(((Integer)arguments[0]).intValue());
        else if ("modifyScaleLive".equals(method))
          realMC.modifyScaleLive((String)arguments[0], (Double)arguments[1]);
        else if ("startCollecting".equals(method))
          realMC.startCollecting();
        else if ("pauseCollecting".equals(method))
          realMC.pauseCollecting();
        else if ("stopCollecting".equals(method))
          realMC.stopCollecting();
        break;
    }
  }
  
  
  public void destroy() throws RemoteException
  {
    // Stopping the pulse first keeps the callback from pushing through the bridge while the run is
    // unregistered.
    Pulse.removeObject(callback);
    registry.unregisterLocalRun(getUniqueId());
    StageTestSupport.cleanup(this);
    super.destroy();
  }
}
