package com.obvelor.lisa.vse.byop.utils.servicegen;

import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.coordinator.VirtualServiceEnvironment;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.lisa.model.mar.VSEMariBuilder;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.byop.ModuleVseByop;
import com.obvelor.lisa.vse.recording.RecordingController;
import com.obvelor.lisa.vse.stateful.detection.ContentDetectionFacade;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocol;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.lisa.vse.stateful.protocol.rrpairs.VSFromRRPairsTransportProtocol;
import com.obvelor.lisa.vse.stateful.recorder.RecordingSession;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A utility service to create virtual service images from an {@link RecordingSession}
 * That is, a {@link ModelArchive}.
 * 
 */
public class ServiceImageCreator implements TransportProtocol.ErrorHandler, RecordingController {

	/**
	 * Shared by all instances and set once by setupEnv; volatile so a thread skipping the
	 * synchronized check still sees the assigned registry.
	 */
	private static volatile TestRegistry registry;
	private static volatile String vseName;
	private VirtualServiceEnvironment vse;
	private final Path tempDir;
    private RecordingSessionConfig recordingSessionConfig;
    private RecordingSession session;
	private ContentDetectionFacade detectionFacade;
    private Project project;
	private ModelArchive mar;


	/*
	 * Utility methods to setup the TestRegistry when there is no Test Environment.
	 */
	private synchronized static void setupEnv() throws RemoteException {
		// Repeated check inside the synchronized method, so two callers racing past the null test
		// in getDefaultVse set up the environment only once.
		if (null != registry)
			return;

		String envName = "ServiceImageCreator";
		String defVse = "VSE";
		// The Environment must be constructed before the registry is looked up; the new instance
		// itself is not kept.
		new Environment(envName);
		try {
			vseName = Environment.lisaProps.getProperty(VirtualServiceEnvironment.DEF_VSE_NAME, defVse);
			TestRegistry reg = Environment.getTestRegistry();
			if (reg == null)
				reg = Environment.setDefaultTestRegistry();
			registry = reg;
		} catch (Exception e) {
			// A RemoteException is an IOException, so it is rethrown as is rather than wrapped a
			// second time.
			if (e instanceof RemoteException)
				throw (RemoteException) e;
			throw new RemoteException("Failed to init connection to the registry.", e);
		}
	}
	
	/**
	 * Locking for RecordingSession Status
	 */
    private final ReadWriteLock rwLock = new ReentrantReadWriteLock();
	/** Tracks whether the controller is recording*/
	private boolean isRecording;
	
	/**
	 * Constructor for the ServiceImageCreator with a RecordingSessionConfig as a prerequisite.
	 * @param recordingSessionConfig used to fascilitate the recording and MAR generation
	 */
    public ServiceImageCreator(RecordingSessionConfig recordingSessionConfig) throws IOException {
    	this.tempDir = Files.createTempDirectory("LISA");
        this.recordingSessionConfig = recordingSessionConfig;
        // With no VSE in the config, the first instance sets up the shared registry; later
        // instances reuse it.
        this.vse = recordingSessionConfig.getVse() == null ? getDefaultVse() : recordingSessionConfig.getVse();
    }

	private VirtualServiceEnvironment getDefaultVse() throws RemoteException {
		if (null == registry)
			setupEnv();
		return registry.getVirtualServiceEnvironment(vseName);
	}


	/**
	 * All the steps to deploy the service.
	 *   1. Record the traffic to the resouces
	 *   2. Generate and save the project
	 *   3. Generate a MAR
	 *   4. Remove any existing service with this name
	 *   5. Deploy the service
	 * @return The updated RecordingSessionConfig for the deployed service with the MAR.
	 * @throws Exception Any exception that pops up along the way.
	 */
    public RecordingSessionConfig createService() throws Exception {
    	// Order matters: the session must exist before recording, recording must be stopped so
    	// that project is set before generateMAR, and mar must be built before deployService.
    	setupRecordingSession();
        // Only starts recording; project stays null until stopControlledRecording is called, and
        // without it generateMAR fails on project.
        beginControlledRecording();
        generateMAR();
        deployService();
        
        return updatedRecordingSessionConfig();
    }
    
    /*+++++++++++++++++ Private setup methods +++++++++++++++++++++++*/
    
    /** Instantiate the {@link VSFromRRPairsTransportProtocol} and
     * the {@link RecordingSession}
     */
    private void setupRecordingSession()
    {
        VSFromRRPairsTransportProtocol rrPairTPH = setupProtocols();
        setupSession(rrPairTPH);
    }
    
    
    /**
     * Create a new {@link VSFromRRPairsTransportProtocol} with the correct 
     * delegate
     * @return a new instance of a VSFromRRPairsTransportProtocol
     */
    private VSFromRRPairsTransportProtocol setupProtocols() {
    	TransportProtocol delegate = getDelegateProtocol();
        VSFromRRPairsTransportProtocol rrPairTPH = new VSFromRRPairsTransportProtocol(delegate, recordingSessionConfig.getRRDirUri());
        // Runs after the wrapper is built, so the data protocols end up on the wrapper and the
        // delegate is left with none on either side.
        moveAnyDPHsFromDelegate(delegate, rrPairTPH);
		return rrPairTPH;
	}
    
    /**
     * Move any Data Protocol Handlers from the delegate to the new VSFromRRPairs
     * @param delegate The existing Transport Protocol Handler to work on
     * @param rrPairTPH The VSFromRRPairs that inherits the Data Protocol Handlers
     */
	private void moveAnyDPHsFromDelegate(TransportProtocol delegate, VSFromRRPairsTransportProtocol rrPairTPH)
    {
    	moveProtocolsForSide(delegate, rrPairTPH, true);
    	moveProtocolsForSide(delegate, rrPairTPH, false);
    }
	
	/**
	 * Move the Data Protocol Handlers from one TPH to another
	 * @param delegate The existing Transport Protocol Handler to work on
	 * @param rrPairTPH The VSFromRRPairs that inherits the Data Protocol Handlers
	 * @param requestSide is this the request or response side
	 */
	private void moveProtocolsForSide(TransportProtocol delegate, VSFromRRPairsTransportProtocol rrPairTPH,
			boolean requestSide) {
		// Uses the iterator's remove, so the delegate's own list must support removal; removing
		// through the list while looping would fail.
		Iterator<DataProtocol> it = delegate.getDataProtocols(requestSide).iterator();
		while (it.hasNext()) {
			DataProtocol next = it.next();
			rrPairTPH.addDataProtocol(next, requestSide);
			it.remove();
		}
	}


	/**
     * The protocol configured in the recording session config.
     * @return a {@link TransportProtocol} to use as the delegate
     */
     private TransportProtocol getDelegateProtocol()	{
    	 return recordingSessionConfig.getProtocol();
	}


	/**
     * Sets up the {@link RecordingSession} with its parameters.
     * @param rrPairTPH the TPH to use
     */
    private void setupSession(VSFromRRPairsTransportProtocol rrPairTPH)
    {
        // The third argument is passed as null.
        session = RecordingSession.createRecordingSession(recordingSessionConfig.getName(), rrPairTPH, null);
	    // The session reports back to this object as its recording controller.
	    session.setRecordingController(this);
        session.setTestExec(TestExec.makeSimpleTestExec());
    }

    /**
     * Generate a MAR archive for the model
     */
    private void generateMAR() {
        VSEMariBuilder builder =
                VSEMariBuilder.newBuilder()
                .configFile(project.getDefaultConfigFile())
                .groupTag(recordingSessionConfig.getGroup());
        // Needs both the session's model file and project, which is only set after
        // stopControlledRecording.
        ModelArchiveInfo mari = builder.build(session.getModelFileName());
        mar = new ModelArchive(project, mari);
    }
    
    /**
     * Deploy the model, replacing any existing service with a matching name
     */
    private void deployService() throws Exception {
    	//Clean up any old services
        removeAnyExistingServiceForName();
        vse.addService(mar);
    }
    
	/**
	 * Generate an update RecordingSessionConfig with the generated MAR
	 * @return an updated RecordingSessionConfig with the MAR 
	 * @throws IOException If the MAR could not be created
	 */
	private RecordingSessionConfig updatedRecordingSessionConfig() throws IOException {
		return RecordingSessionConfigBuilder.newBuilder(recordingSessionConfig.getRRDir())
        		.copyFrom(recordingSessionConfig)
        		.generatedMAR(mar)
        		.build();
	}

    /**
     * Sees if there is an existing service registered with this name. 
     * If we have a previously registered service with this name, remove it.
     */
	private void removeAnyExistingServiceForName() throws RemoteException {
		if (vse.getServiceNames().contains(recordingSessionConfig.getName()))
			vse.removeService(recordingSessionConfig.getName());
	}
    
    /**
     * We begin the controlled recording of the traffic, enabling any
	 * content detection
     */
	public boolean beginControlledRecording() throws Exception {
		// The write lock is taken before isControllerRecording takes the read lock;
		// ReentrantReadWriteLock allows this downgrade-style nesting for the same thread.
		rwLock.writeLock().lock();
	    try {
			// A second call while already recording does nothing and still returns true.
			if (!isControllerRecording()) {
				buildNewDetectionFacade();
				detectionFacade.startDetection();
		        // Set before startRecording so callbacks from the session already see the
		        // controller as recording.
		        isRecording = true;
	        	try {
	        		session.startRecording();
	        	} catch (Exception e) {
	        		isRecording = false;
	        		throw e;
	        	}
		    }
		} finally {
		    rwLock.writeLock().unlock();
		}
	    
		return true;
	}

	/**
	 * Here we finalize the content detection and save out the project as a LISA
     * Project. The project will never be saved unless this method is called.
	 */
	public boolean stopControlledRecording() {
		rwLock.writeLock().lock();
	    try {
			// Only a running recording is finalized and saved; calling this when not recording
			// leaves project unchanged.
			if (isControllerRecording()) {
				finalizeContentDetection();
				project = session.stopAndSaveAsProject(tempDir.toFile());
		        isRecording = false;
			}
		} catch (IOException e) {
			// The IOException from saving is wrapped unchecked, since the RecordingController
			// method declares no checked exception.
			throw new RuntimeException(ModuleVseByop.resources.get("ServiceImageCreator.RE.saveFailed"), e); //$NON-NLS-1$
		} finally {
		    rwLock.writeLock().unlock();
		}
	    
		return true;
	}

	/**
	 * Is the controller recording.
	 * @return a boolean chekc for the controller's state
	 */
	public boolean isControllerRecording() {
		rwLock.readLock().lock();
		try {
		    return isRecording;
		} finally {
		    rwLock.readLock().unlock();
		}
	}
	
	/**
	 * Throws an unchecked runtime exception.
	 * @param msg message for the exception
	 * @param th the Throwable wrapped by the runtime exception 
	 */
	public void handleException(String msg, Throwable th) {
		// Errors from the transport protocol are turned into unchecked exceptions, so they
		// propagate out of the recording call.
		throw new RuntimeException(msg, th);
	}
    
	/**
     * Enable Content Detection, unless we are converting an existing
     * recording. In that case, we must disable it.<br/>
     * We'll throw away any previous detectionFacade and build a new one and prime it.
     */
    private void buildNewDetectionFacade() {
    	// A facade from an earlier recording is abandoned before being replaced.
    	if (null != detectionFacade)
    		detectionFacade.abandonDetection();
    	detectionFacade = new ContentDetectionFacade(session);
		enableOrDisableContentDetectionAsAppropriate();
	}
    
    private void finalizeContentDetection() {
    	if (detectionFacade != null)
    		detectionFacade.finalizeDetection();
	}

	private void enableOrDisableContentDetectionAsAppropriate() {
		if (shouldDisableDetection()) {
			detectionFacade.disableDetection();
		} else {
			detectionFacade.enableDetection();
		}
	}

	private boolean shouldDisableDetection() {
    	// Detection is turned off when the transport already carries data protocols on either
    	// side, for example those moved over from the delegate, or when the session comes from a
    	// VRS.
    	return session.getTransportProtocol().getDataProtocols(true).size() > 0 ||
    			session.getTransportProtocol().getDataProtocols(false).size() > 0 ||
    			session.isFromVrs();
    }
}
