/*
 * Read-only view of one recorded device event and its keyed values.
 */
package com.obvelor.lisa.mobile.testgen.ondevice;

import java.util.Map;

public interface DeviceEvent 
{
    String getName();

    long getDeltaMs();

    String getPath();

    Object getPayload();
    
    Map<String,Object> getParameters();
}
