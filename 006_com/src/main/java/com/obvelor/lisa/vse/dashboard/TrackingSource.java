/*
 * Remote interface for reading tracked sessions and their responses, and for applying chosen
 * tracked data back to a service image; every method can throw RemoteException.
 */
package com.obvelor.lisa.vse.dashboard;

import com.obvelor.lisa.net.LisaServerObject;
import com.obvelor.lisa.vse.stateful.UpdatedSI;
import com.obvelor.lisa.vse.stateful.model.TrackedResponse;
import com.obvelor.lisa.vse.stateful.model.TrackedSession;

import java.rmi.RemoteException;
import java.util.List;

@SuppressWarnings("unused")
public interface TrackingSource extends LisaServerObject {

	public List<TrackedSession> getSessionInformation() throws RemoteException;
	
	public List<TrackedResponse> getResponseInformation(TrackedSession session) throws RemoteException;
	
	public List<UpdatedSI> applyTrackedSessionData(List<TrackedSession> sessions) throws RemoteException;

	/**
	 * responsesToUpdate carries response ids as Long values, passed along with the single
	 * stateless session.
	 */
	public UpdatedSI applyTrackedStatelessData(TrackedSession stateless, List<Long> responsesToUpdate) throws RemoteException;
	
	public void destroy() throws RemoteException;

	public void clearTrackedSessionData() throws RemoteException;
	
}
