/*
 * Sinks selected calls from other frameworks by returning true. A CGLIB class-generation create
 * suspends the ColdSwapper for the length of the call, and any JBoss JRMP invoker call is passed
 * over. A WebLogic shutdown sets the DEACTIVATED flags on both ColdSwapper and Agent. Every other
 * call returns false.
 */
package com.obvelor.lisa.remote.transactions.interceptors;

import com.obvelor.lisa.remote.Agent;
import com.obvelor.lisa.remote.instrument.ColdSwapper;
import com.obvelor.lisa.remote.utils.Log;

public class ExcludeInterceptor extends AbstractInterceptor {

    private static final String JBOSS_JRMP = "org.jboss.invocation.jrmp.server.JRMPInvoker";

    public boolean block(boolean wayIn, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret) {

        if ("net.sf.cglib.core.AbstractClassGenerator".equals(clazz) && "create".equals(method)) {
            // Suspension is set on entry and cleared on exit, so the ColdSwapper stays paused only
            // while create runs.
            if (wayIn) {
                Log.getLogger().debug("CGLIB generating: " + args[0]);
                ColdSwapper.getInstance().setSuspended(true);
            }
            if (!wayIn) {
                ColdSwapper.getInstance().setSuspended(false);
            }
            return true;
        }

        // JBoss JRMP protocol handler
        if (JBOSS_JRMP.equals(clazz)) {
            return true;
        }
        
        if ("weblogic.server.ServerLifeCycleRuntime".equals(spec) && "shutdown".equals(method)) {
            Log.getLogger().info("Weblogic Shutdown requested - deactivating LISA agent...");
            ColdSwapper.DEACTIVATED = true;
            Agent.DEACTIVATED = true;
            return true;
        }

        return false;
    }
}
