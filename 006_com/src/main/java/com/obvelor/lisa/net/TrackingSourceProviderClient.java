/*
 * Forwards TrackingSourceProvider lookups to the named service through ClientBase.invokeMethod,
 * sending the name with its String type name.
 */
package com.obvelor.lisa.net;

import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.vse.dashboard.TrackingSource;
import com.obvelor.lisa.vse.dashboard.TrackingSourceProvider;

import java.io.Serializable;
import java.rmi.RemoteException;

public class TrackingSourceProviderClient extends ClientBase implements TrackingSourceProvider {

    private static final long serialVersionUID = 1L;

    public TrackingSourceProviderClient(ServiceName serviceName) {
        setServiceName(serviceName);
    }

    @Override
    public TrackingSource getTrackingSource(String name) throws IllegalArgumentException, RemoteException {
        // The reply is cast straight to TrackingSource, so any other result type fails with a
        // ClassCastException.
        return (TrackingSource) invokeMethod("getTrackingSource",
                                             new String[] { String.class.getName() },
                                             new Serializable[] { name });
    }
}
