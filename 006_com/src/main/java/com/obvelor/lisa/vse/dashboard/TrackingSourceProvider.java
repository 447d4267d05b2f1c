/*
 * Maps a session ID to its TrackingSource; callers must handle IllegalArgumentException as well as
 * RemoteException.
 */
package com.obvelor.lisa.vse.dashboard;

import java.rmi.RemoteException;

public interface TrackingSourceProvider {

	public TrackingSource getTrackingSource(String sessionID) throws IllegalArgumentException, RemoteException;
	
}
