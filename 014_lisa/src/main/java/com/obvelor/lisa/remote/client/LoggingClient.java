package com.obvelor.lisa.remote.client;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.plumbing.ILoggingListener;
import com.obvelor.lisa.remote.plumbing.INotificationListener;
import com.obvelor.lisa.remote.plumbing.JMSConsoleClient;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;
import com.obvelor.lisa.remote.plumbing.Notification;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 *
 * Agent logging related API: the agent's log, its logger levels and log roll over.
 *
 */
public class LoggingClient
{
  /**
   * The name under which the agent reports its root logger.
   */
  private static final String ROOT_LOGGER = "root";

  /**
   * Creates a new instance of LoggingClient
   *
   */
  LoggingClient()
  {
  }

  /**
   * Retrieves the last part of the log of an agent.
   * @param info the remote agent.
   */
  public String getAgentLog(IAgentInfo info)
      throws JMSInvocationException
  {
    return AgentClient.getInstance().getAgentLog(info);
  }

  /**
   * Retrieves the last lines of the log of an agent.
   * @param info the remote agent.
   * @param lines number of lines to get
   */
  public String getAgentLog(IAgentInfo info, int lines)
      throws JMSInvocationException
  {
    return AgentClient.getInstance().getAgentLog(info, lines);
  }

  /**
   * Get the level of every logger of an agent, by logger name; the root logger is named "root".
   * @param info the remote agent.
   */
  public Map<String, Integer> getLogLevels(IAgentInfo info)
      throws JMSInvocationException
  {
    Map levels = (Map) AgentClient.getInstance().eval(info,
        "return com.obvelor.lisa.remote.utils.Log.getLoggers();");
    Map<String, Integer> ret = new HashMap<String, Integer>();
    if (levels != null) {
      for (Iterator i = levels.entrySet().iterator(); i.hasNext();) {
        Map.Entry e = (Map.Entry) i.next();
        ret.put((String) e.getKey(), (Integer) e.getValue());
      }
    }
    return ret;
  }

  /**
   * Set the level of one logger of an agent.
   * @param info the remote agent.
   * @param loggerName the logger name; null or "root" for the root logger
   * @param level the level (1 error, 2 warning, 3 info, 4 debug, 5 dev)
   */
  public void setLogLevel(IAgentInfo info, String loggerName, int level)
      throws JMSInvocationException
  {
    if (loggerName == null || ROOT_LOGGER.equals(loggerName)) {
      AgentClient.getInstance().eval(info, "_agent.setLogLevel($1);",
          new Serializable[] { Integer.valueOf(level) });
    } else {
      AgentClient.getInstance().eval(info, "com.obvelor.lisa.remote.utils.Log.getLogger($1).setLevel($2);",
          new Serializable[] { loggerName, Integer.valueOf(level) });
    }
  }

  /**
   * Roll over the log file of an agent.
   * @param info the remote agent.
   */
  public void rollover(IAgentInfo info)
      throws JMSInvocationException
  {
    AgentClient.getInstance().eval(info, "com.obvelor.lisa.remote.utils.Log.rollover();");
  }

  /**
   * Passes the notifications the console receives (agent log records among them) on to the listener.
   * @param listener the listener
   */
  public void addNotificationListener(final ILoggingListener listener)
  {
    JMSConsoleClient.addNotificationListener(new INotificationListener() {
      public void onNotificationReceived(Notification notification) {
        listener.onLogReceived(notification);
      }
    });
  }
}
