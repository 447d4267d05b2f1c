package com.obvelor.lisaint.agent;

import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisaint.Integrator;
import com.obvelor.lisaint.TransInfo;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Pathfinder 2: the step marks its call as a client transaction at the broker, and the frames the
 * agents captured below it become the {@link Integrator}.
 */
public class AgentIntegrator
{
    private static Log log = LogFactory.getLog("com.obvelor.lisaint.agent.AgentIntegrator");

    public static boolean isAvailable()
    {
        try
        {
            return AgentClient.getInstance().initConnection();
        }
        catch (Throwable t)
        {
            log.debug("Agent connection not available: " + t.getMessage());
            return false;
        }
    }

    public static void installTrackingSocket(boolean global)
    {
        AgentClient.getInstance().getTransactionClient().installSocketTracker(global);
    }

    public static void uninstallTrackingSocket(boolean global)
    {
        AgentClient.getInstance().getTransactionClient().uninstallSocketTracker(global);
    }

    /**
     * Sends the step's call to the broker as a client transaction.
     * 
     * @return the frame, or null when it could not be sent
     */
    public static TransactionFrame addClientTransaction(String runId, Map runInfo, String stamp, String stepInfo, Object[] args, Object result, long duration)
    {
        try
        {
            return AgentClient.getInstance().getTransactionClient().addClientTransaction(runId, runInfo, stamp, stepInfo, args, result, duration);
        }
        catch (Exception e)
        {
            log.error("Error adding client transaction: " + e.getMessage(), e);
            return null;
        }
    }

    public static Integrator makeIntegrator(TransactionFrame tf)
    {
        return new Integrator(makeTransInfo(tf));
    }

    private static TransInfo makeTransInfo(TransactionFrame tf)
    {
        TransInfo ti = new TransInfo(tf.getClassName() + "." + tf.getMethod(), tf.getClockDuration() / 1000000L);
        List children = tf.getChildren();
        if (children != null)
        {
            for (Iterator i = children.iterator(); i.hasNext();)
            {
                ti.getSubTrans().add(makeTransInfo((TransactionFrame) i.next()));
            }
        }
        return ti;
    }
}
