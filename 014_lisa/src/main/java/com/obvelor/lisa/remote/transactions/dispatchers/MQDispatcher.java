package com.obvelor.lisa.remote.transactions.dispatchers;

import com.obvelor.lisa.remote.Agent;
import com.obvelor.lisa.remote.AgentInfo2;
import com.obvelor.lisa.remote.plumbing.AgentQueueConnection;
import com.obvelor.lisa.remote.plumbing.AgentTopology;
import com.obvelor.lisa.remote.transactions.TransactionDispatcher;
import com.obvelor.lisa.remote.transactions.interceptors.MQInterceptor;
import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;
import com.obvelor.lisa.remote.utils.IdentityWeakReferenceMap;
import com.obvelor.lisa.remote.utils.Log;

import java.util.Collections;
import java.util.Map;

/**
 * Records the queue managers created and the queues they open, so MQ gets and puts can be tied
 * to their queue connection.
 */
public class MQDispatcher {

  private static final Log LOG = Log.getLogger(MQDispatcher.class.getName());

  private static final String MQ_ENVIRONMENT = "com.ibm.mq.MQEnvironment";

  /** Queue manager to its MQInterceptor.QueueManagerInfo. */
  private static final Map s_queueManagers = Collections.synchronizedMap(new IdentityWeakReferenceMap());

  /** Opened queue to its AgentQueueConnection. */
  private static final Map s_queues = Collections.synchronizedMap(new IdentityWeakReferenceMap());

  private static boolean disabled = false;

  /** The queue connection of a queue opened by a recorded queue manager, or null. */
  public static AgentQueueConnection getAgentQueueConnection(Object queue) {
    return queue == null ? null : (AgentQueueConnection) s_queues.get(queue);
  }

  public static void methodEnter(Object src, String spec, String clazz, String method, String signature, long modifiers, Object[] args, Object ret) {
  }

  public static void methodExit(Object src, String spec, String clazz, String method, String signature, long modifiers, Object[] args, Object ret) {
    if (Agent.DEACTIVATED || disabled) {
      return;
    }
    if (TransactionDispatcher.isDispatchingSuspended() || TransactionDispatcher.isNonDispatchingThread()) {
      return;
    }
    try {
      if (MQInterceptor.MQ_QUEUE_MANAGER.equals(spec) && "<init>".equals(method)) {
        s_queueManagers.put(src, toQueueManagerInfo(src, args));
      } else if (MQInterceptor.MQ_QUEUE_MANAGER.equals(spec) && MQInterceptor.MQ_ACCESS_QUEUE.equals(method) && ret != null) {
        MQInterceptor.QueueManagerInfo qm = (MQInterceptor.QueueManagerInfo) s_queueManagers.get(src);
        if (qm == null) {
          qm = toQueueManagerInfo(src, new Object[0]);
        }
        int options = args.length > 1 && args[1] instanceof Integer ? ((Integer) args[1]).intValue() : 0;
        AgentQueueConnection q = AgentTopology.addQueueConnection((String) args[0], qm.name, options, qm.host + ":" + qm.port, new AgentInfo2().getGuid());
        q.setHost(qm.host);
        q.setPort(qm.port);
        q.setChannel(qm.channel);
        q.setUsername(qm.username);
        q.setPassword(qm.password);
        s_queues.put(ret, q);
      }
    } catch (Throwable t) {
      LOG.warn("MQDispatcher." + method + ": " + t);
    }
  }

  /**
   * The connection details of a queue manager: from the properties given to its constructor,
   * else from the MQ environment of its class loader.
   */
  private static MQInterceptor.QueueManagerInfo toQueueManagerInfo(Object qm, Object[] args) {
    MQInterceptor.QueueManagerInfo info = new MQInterceptor.QueueManagerInfo();
    Object name = args.length > 0 && args[0] instanceof String ? args[0] : new Wrapper(qm).get("name");
    info.name = name != null ? name.toString().trim() : null;

    Map props = args.length > 1 && args[1] instanceof Map ? (Map) args[1] : null;
    Map env = null;
    try {
      Class c = Class.forName(MQ_ENVIRONMENT, false, qm.getClass().getClassLoader());
      Object p = c.getField("properties").get(null);
      env = p instanceof Map ? (Map) p : null;
      info.host = (String) c.getField("hostname").get(null);
      info.port = ((Integer) c.getField("port").get(null)).intValue();
      info.channel = (String) c.getField("channel").get(null);
      info.username = (String) c.getField("userID").get(null);
      info.password = (String) c.getField("password").get(null);
      info.ccsid = ((Integer) c.getField("CCSID").get(null)).intValue();
    } catch (Exception e) {
      // no MQ environment
    }
    Map[] maps = { env, props };
    for (int i = 0; i < maps.length; i++) {
      Map m = maps[i];
      if (m == null) {
        continue;
      }
      if (m.get("hostname") != null) info.host = m.get("hostname").toString();
      if (m.get("port") instanceof Integer) info.port = ((Integer) m.get("port")).intValue();
      if (m.get("channel") != null) info.channel = m.get("channel").toString();
      if (m.get("userID") != null) info.username = m.get("userID").toString();
      if (m.get("password") != null) info.password = m.get("password").toString();
      if (m.get("transport") != null) info.transport = m.get("transport").toString();
      if (m.get("CCSID") instanceof Integer) info.ccsid = ((Integer) m.get("CCSID")).intValue();
    }
    return info;
  }

  public static void setDisabled(boolean disabled) {
    MQDispatcher.disabled = disabled;
  }
}
