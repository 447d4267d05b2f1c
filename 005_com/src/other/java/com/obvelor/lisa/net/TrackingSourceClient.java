/*
 * Acts as a remote-call stub for a tracking source. Each interface method is forwarded through the
 * inherited invokeMethod by method name, with the parameter class names and the arguments as
 * Serializable values, and the untyped result is cast back to the declared return type. The
 * service name given to the constructor is stored before any call is made, and getClient hands
 * back this same object.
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

public class TrackingSourceClient extends ClientBase implements TrackingSource
{
    private static final long serialVersionUID = 1;

    public TrackingSourceClient(ServiceName serviceName)
    {
        super();
        setServiceName(serviceName);
    }
    
    public TrackingSourceClient getClient() throws RemoteException
    {
        return this;
    }
    
    public List<TrackedSession> getSessionInformation() throws RemoteException
    {
        return (List<TrackedSession>)invokeMethod("getSessionInformation");
    }

    public List<TrackedResponse> getResponseInformation(TrackedSession session) throws RemoteException
    {
        return (List<TrackedResponse>)invokeMethod("getResponseInformation", 
            new String[]{ TrackedSession.class.getName() }, 
            new Serializable[]{ session });
    }
    
    public List<UpdatedSI> applyTrackedSessionData(List<TrackedSession> track) throws RemoteException
    {
        // The list is cast to Serializable for transport, so a list that is not serializable fails
        // here with a ClassCastException before any call is made. The declared parameter type is
        // the List interface name, not the concrete class.
        return (List<UpdatedSI>)invokeMethod("applyTrackedSessionData", 
            new String[]{ List.class.getName() }, 
            new Serializable[]{ (Serializable)track });
    }
    
    public UpdatedSI applyTrackedStatelessData(TrackedSession track, List<Long> includedIDs) throws RemoteException
    {
        return (UpdatedSI)invokeMethod("applyTrackedStatelessData", 
            new String[]{ TrackedSession.class.getName(), List.class.getName() }, 
            new Serializable[]{ track, (Serializable)includedIDs });
    }
    
    public void destroy() throws RemoteException
    {
        invokeMethod("destroy");
    }
}
