/*
 * Declares three hooks that take a test execution and an Axis Call. Two return Handler arrays, one
 * of which also receives a CallPreparedCallback, and one returns nothing; each may throw
 * AxisFault.
 */
package com.obvelor.lisa.dynexec.axis;

import com.obvelor.lisa.test.TestExec;

import org.apache.axis.AxisFault;
import org.apache.axis.Handler;
import org.apache.axis.client.Call;

public interface AxisCallHandlerConfigurator
{
    public Handler[]processHandlerConfig(TestExec ts, Call c, CallPreparedCallback cb) throws AxisFault;
    public void postProcessHandlerConfig(TestExec ts, Call c) throws AxisFault;
    public Handler[]processHandlerConfigResponse(TestExec ts, Call c) throws AxisFault;
}
