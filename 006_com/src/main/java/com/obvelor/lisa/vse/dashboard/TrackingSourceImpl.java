/*
 * Server-side TrackingSource that hands every read and write to TrackingSupport, using one
 * TrackingStorage and one image file. Only the VirtualServiceImpl constructor builds a unique
 * child service name and registers the object. The File/String constructor does neither, so name
 * stays null, getClient builds its client from null, and destroy skips deregistration. Both apply
 * methods check HEAL_VS_SERVICE_IMAGE against the image file's name before changing anything.
 */
package com.obvelor.lisa.vse.dashboard;

import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.coordinator.LisaServerObjectImpl;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.coordinator.VirtualServiceImpl;
import com.obvelor.lisa.net.TrackingSourceClient;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.vse.stateful.TrackingSupport;
import com.obvelor.lisa.vse.stateful.UpdatedSI;
import com.obvelor.lisa.vse.stateful.model.TrackedResponse;
import com.obvelor.lisa.vse.stateful.model.TrackedSession;
import com.obvelor.lisa.vse.stateful.tracking.TrackingStorage;
import com.obvelor.util.GUID;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings("unused")
public class TrackingSourceImpl extends LisaServerObjectImpl implements TrackingSource {
	
	private static final Log log = LogFactory.getLog(TrackingSourceImpl.class.getName());
	
	/**
	 * Stays null unless the object is built from a VirtualServiceImpl; destroy tests it to decide
	 * whether to deregister.
	 */
	private ServiceName name = null;
	private TrackingStorage storage;
	private File imageSource;
	
	public TrackingSourceImpl(File projectRoot, String name) {
		this(projectRoot, TrackingSupport.getITRStorage(name));
	}

	public TrackingSourceImpl(VirtualServiceImpl service) throws RemoteException {
		this(service.getModelArchiveFile(), service.getTrackingStorage());
		
		ServiceName parent = service.getLocalVSE().getServiceName();
		// A fresh GUID gives each instance a distinct name under the same VSE parent.
		String nameText = "TrackingSource-" + GUID.newGUID() + "";
		
		name = parent.makeServiceNameFromParent(nameText);
		// Registration happens only here, after name has been assigned.
		register();
	}

	private TrackingSourceImpl(File image, TrackingStorage tstore) {
		imageSource = image;
		storage = tstore;
	}
	
	@Override
	public List<TrackedSession> getSessionInformation() throws RemoteException {
		return TrackingSupport.getSessionInformation(storage);
	}
	
	@Override
	public List<TrackedResponse> getResponseInformation(TrackedSession session) throws RemoteException {
		return TrackingSupport.getResponseInformation(storage, session);
	}

	@Override
	public List<UpdatedSI> applyTrackedSessionData(List<TrackedSession> sessions) throws RemoteException {
		// Permission is checked on every call against imageSource's file name. A denial throws an
		// unchecked SecurityException before storage or the image is touched.
		if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.HEAL_VS_SERVICE_IMAGE,
				imageSource.getName(), null)) {
			throw new SecurityException(
					LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.HEAL_VS_SERVICE_IMAGE));
		}

		return TrackingSupport.applyTrackedSessionData(imageSource, storage, sessions);
	}

	@Override
	public UpdatedSI applyTrackedStatelessData(TrackedSession stateless, List<Long> includedIds) throws RemoteException {
		// Same HEAL_VS_SERVICE_IMAGE check as applyTrackedSessionData; includedIds is passed on as
		// given.
		if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.HEAL_VS_SERVICE_IMAGE,
				imageSource.getName(), null)) {
			throw new SecurityException(
					LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.HEAL_VS_SERVICE_IMAGE));
		}

		return TrackingSupport.applyTrackedStatelessData(imageSource, storage, stateless, includedIds);
	}

	@Override
	public void destroy() throws RemoteException {
		// Storage is closed for every instance, registered or not.
		storage.close();

		if (name != null) {
			deregister();
		}
	}

	public ServiceName getServiceName() throws RemoteException {
		return name;
	}

	@Override
	public TrackingSourceClient getClient() throws RemoteException {
		return new TrackingSourceClient(name);
	}
	
	@Override
	public void clearTrackedSessionData() throws RemoteException {
		try {
			// Using the current time as the cutoff targets the sessions stored before this call.
			// An IOException is wrapped, so callers see a RemoteException.
			storage.deleteSessionsOlderThan(System.currentTimeMillis());
		} catch (IOException ioe) {
			throw new RemoteException("Error while deleting session data", ioe);
		}
	}
}
