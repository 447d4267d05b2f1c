/*
 * Serves as the remote-call side of TrackingSource: each interface method forwards to
 * ClientBase.invokeMethod with the method's name, the class names of its parameter types and its
 * arguments as Serializable values. It then casts the returned object to the declared type. The
 * ServiceName given to the constructor picks the target.
 */
package com.obvelor.lisa.net;

import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.vse.dashboard.TrackingSource;
import com.obvelor.lisa.vse.stateful.UpdatedSI;
import com.obvelor.lisa.vse.stateful.model.TrackedResponse;
import com.obvelor.lisa.vse.stateful.model.TrackedSession;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.List;

public class TrackingSourceClient extends ClientBase implements TrackingSource {

    private static final long serialVersionUID = 1L;

    public TrackingSourceClient(ServiceName serviceName) {
        setServiceName(serviceName);
    }

    @Override
    public TrackingSourceClient getClient() throws RemoteException {
        // The client is its own client, so callers asking for one get this same instance.
        return this;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<TrackedSession> getSessionInformation() throws RemoteException {
        return (List<TrackedSession>) invokeMethod("getSessionInformation");
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<TrackedResponse> getResponseInformation(TrackedSession session) throws RemoteException {
        return (List<TrackedResponse>) invokeMethod("getResponseInformation",
                new String[]{TrackedSession.class.getName()},
                new Serializable[]{session});
    }

    @Override
    public List<UpdatedSI> applyTrackedSessionData(List<TrackedSession> sessions) throws RemoteException {
        // The sessions list is cast to Serializable, so the caller must pass a list type that
        // implements it or a ClassCastException is thrown before any call; the type name sent is
        // java.util.List, not the concrete class.
        @SuppressWarnings("unchecked")
        List<UpdatedSI> res = (List<UpdatedSI>) invokeMethod("applyTrackedSessionData", new String[]{List.class.getName()}, new Serializable[]{(Serializable) sessions});
        return res;
    }

    @Override
    public UpdatedSI applyTrackedStatelessData(TrackedSession stateless, List<Long> includedIds) throws RemoteException {
        // Both arguments go in the order of their type names, and includedIds faces the same
        // Serializable cast as a list argument.
        return (UpdatedSI) invokeMethod("applyTrackedStatelessData",
                new String[]{TrackedSession.class.getName(), List.class.getName()},
                new Serializable[]{stateless, (Serializable) includedIds});
    }

    @Override
    public void destroy() throws RemoteException {
        invokeMethod("destroy");
    }

    @Override
    public void clearTrackedSessionData() throws RemoteException {
        invokeMethod("clearTrackedSessionData");
    }
}
