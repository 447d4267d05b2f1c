/*
 * Extends SSLInfoCallback with two hooks run on an Axis Call for a test execution. It also adds
 * two queries: a compliance flag and a jar name.
 */
package com.obvelor.lisa.dynexec.axis;

import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.ws.SSLInfoCallback;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Call;

public interface CallPreparedCallback extends SSLInfoCallback
{
    public void finalCallProcessing(TestExec ts, Call c, CallPreparedCallback cb) throws AxisFault;
    public void postCallProcessing(TestExec ts, Call c) throws AxisFault;
    public boolean isWsiBSPCompliant();
    public String getJarName();
}
