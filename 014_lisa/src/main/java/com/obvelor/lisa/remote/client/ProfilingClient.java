package com.obvelor.lisa.remote.client;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.plumbing.INotificationListener;
import com.obvelor.lisa.remote.plumbing.ISamplingListener;
import com.obvelor.lisa.remote.plumbing.JMSConsoleClient;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;
import com.obvelor.lisa.remote.plumbing.JMSMethodInvocation;
import com.obvelor.lisa.remote.plumbing.Notification;
import com.obvelor.lisa.remote.profiler.SamplingFrame;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

/**
 *
 * ProfilingClient related API
 *
 */
public class ProfilingClient
{

  /**
   * Creates a new instance of ProfilingClient
   *
   */
  ProfilingClient()
  {
  }

  ///////////////////// Local CPU Profiling ////////////////////////

  /**
   * Start the local CPU profiling.
   * @param destInfo the destination agent or group of agents.
   */
  public void startCPULocalProfiling(IAgentInfo destInfo)
      throws JMSInvocationException
  {
    // The script runs on every twin of the destination, so a group destination starts sampling on
    // each member.
    JMSMethodInvocation jmi = new JMSMethodInvocation(
        "_agent.startLocalSampling();");
    JMSConsoleClient.multiInvoke(AgentClient.getInstance().getTwinInfos(destInfo), jmi);
  }

  /**
   * Stop the local CPU profiling.
   * @param destInfo the destination agent or group of agents.
   */
  public void stopCPULocalProfiling(IAgentInfo destInfo)
      throws JMSInvocationException
  {
    JMSMethodInvocation jmi = new JMSMethodInvocation(
        "_agent.stopLocalSampling();");
    JMSConsoleClient.multiInvoke(AgentClient.getInstance().getTwinInfos(destInfo), jmi);
  }
  
  /**
   * Set the CPU sampling interval in milliseconds
   * for local profiling on the agent
   * @param destInfo the destination agent or group of agents.
   * @param interval the interval to set in milliseconds
   */
  public void setCPULocalProfilingInterval(IAgentInfo destInfo, long interval)
    throws JMSInvocationException
  {
    // $1 in the script is bound to the first entry of the argument array, here the interval boxed
    // as a Long.
    JMSMethodInvocation jmi = new JMSMethodInvocation(
        "_agent.setLocalSamplingInterval($1);", 
        new Serializable [] {
        new Long(interval)
    });
    JMSConsoleClient.multiInvoke(AgentClient.getInstance().getTwinInfos(destInfo), jmi);    
  }

  ///////////////////// Global CPU Profiling ////////////////////////

  /**
   * Start the global CPU profiling.
   * @param destInfo the destination agent or group of agents.
   */
  public void startCPUGlobalProfiling(IAgentInfo destInfo)
      throws JMSInvocationException
  {
    JMSMethodInvocation jmi = new JMSMethodInvocation(
        "_agent.startGlobalSampling();");
    JMSConsoleClient.multiInvoke(AgentClient.getInstance().getTwinInfos(destInfo), jmi);
  }
  
  /**
   * Stop the global CPU profiling.
   * Return the first sampling frame reported.
   * @param destInfo the destination agent or group of agents.
   */
  public SamplingFrame stopCPUGlobalProfiling(IAgentInfo destInfo)
      throws JMSInvocationException
  {
    JMSMethodInvocation jmi = new JMSMethodInvocation(
        "return _agent.stopGlobalSampling();");
    // The map holds one result per agent that answered.
    Map samplingFrames = JMSConsoleClient.multiInvoke(AgentClient.getInstance().getTwinInfos(destInfo), jmi);
    // Only the first frame is returned, and with several agents, which one comes first depends on
    // the map's iteration order. An empty map makes get(0) throw IndexOutOfBoundsException.
    return (SamplingFrame)new ArrayList(samplingFrames.values()).get(0);
  }
  
  /**
   * Set the CPU sampling interval in milliseconds
   * for global profiling on the agent
   * @param destInfo the destination agent or group of agents.
   * @param interval the interval to set in milliseconds
   */
  public void setCPUGlobalProfilingInterval(IAgentInfo destInfo, long interval)
    throws JMSInvocationException
  {
    JMSMethodInvocation jmi = new JMSMethodInvocation(
        "_agent.setGlobalSamplingInterval($1);", 
        new Serializable [] {
        new Long(interval)
    });
    JMSConsoleClient.multiInvoke(AgentClient.getInstance().getTwinInfos(destInfo), jmi);    
  }  

  /**
   * Passes the sampling trees agents send (notifications carrying a sampling frame) on to the
   * listener, with the guid of the sending agent.
   * @param listener the listener
   */
  public void addListener(final ISamplingListener listener)
  {
    JMSConsoleClient.addNotificationListener(new INotificationListener() {
      public void onNotificationReceived(Notification notification) {
        if (notification.getPayload() instanceof SamplingFrame) {
          listener.onSampleReceived(notification.getSource(), (SamplingFrame) notification.getPayload());
        }
      }
    });
  }

}
