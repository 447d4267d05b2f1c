package com.ca.sv.opaque;

import com.ca.lisa.core.json.JSONSerializer;
import com.ca.sv.vsbuilder.VSBuilderTransport;
import com.ca.sv.vsbuilder.VSTransportRecorder;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.vse.TPH;
import com.obvelor.lisa.annotations.vse.TPHEditor;
import com.obvelor.lisa.annotations.vse.TPHEditorType;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.TransportProtocolConfig;
import com.obvelor.lisa.vse.VSRecordingDetails;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.protocol.VSMFactory;
import com.obvelor.lisa.vse.stateful.protocol.tcp.TCPProtocolHandler;
import com.obvelor.lisa.vse.stateful.protocol.tcp.delimiters.TCPDelimiter;
import com.obvelor.lisa.vse.stateful.protocol.tcp.delimiters.WholeBufferDelimiter;
import com.obvelor.lisa.vse.stateful.recorder.RecordingSession;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Registers this class as a VSE transport protocol handler under the id "ODP". The pre-recording
 * editors are the standard TCP connection panels, so recording is configured the same way as plain
 * TCP.
 */
@TPH(moduleKey = "com.obvelor.lisa.vse.ModuleVSE",
	 nameKey  = "OpaqueTransportProtocol.name",
     descriptionKey = "OpaqueTransportProtocol.description",
     dataNameKey = "OpaqueTransportProtocol.dataname",
     id = OpaqueTransportProtocol.PROTOCOL_ID,
     editors = {@TPHEditor(type = TPHEditorType.PRE_RECORDING_CONFIG, fqcn = "com.obvelor.lisa.vse.stateful.protocol.tcp.TCPConnectionPanel"),
             @TPHEditor(type = TPHEditorType.PRE_RECORDING_CONFIG, fqcn = "com.obvelor.lisa.vse.stateful.protocol.tcp.TCPConnectionPanel2"),
             @TPHEditor(type = TPHEditorType.POST_RECORDING_CONFIG, fqcn = "com.obvelor.lisa.vse.stateful.protocol.tcp.TCPConnectionPanel2")}

)
public class OpaqueTransportProtocol extends TCPProtocolHandler implements VSBuilderTransport, VSTransportRecorder {

	// Matched case-insensitively against the recording's protocol id in configureOdp; only a
	// matching config is copied into this handler.
	public static final String PROTOCOL_ID = "ODP";
	
	@NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Vendor.  All rights reserved";
    
	private static final org.slf4j.Logger log = LoggerFactory.getLogger(OpaqueTransportProtocol.class);
	
    // Transport properties
	/** File name suffix for serialized cluster data. */
	public static final String CLUSTERS_JSON_FILE_EXTENSION = "_Clusters.json";

	/** Resource key for the cluster file. */
	public static final String CLUSTER_FILE_RESOURCE = "clusterFile";
	
	// Log4j logger shared by name with the rest of the VSE recorder, separate from the slf4j
	// logger above.
	private static Logger VSE_RECORDER = Logger.getLogger("VSE_RECORDER");

	/**
	 * Counter used to build the operation names ("OPAQUE [index]") of processed transactions.
	 */
	private AtomicInteger requestIndex = new AtomicInteger(0);

	/** Stores the configuration parameter values for this transport protocol handler.  */
    private ODPTransportProtocolConfiguration odpConfig = ODPTransportProtocolConfiguration.getNonClusteringParams();

    /** Flag used to indicate that clusters were persisted to disk. */
    private boolean clustersSaved;
    
    /** True if the playback options were updated. */
    private boolean playbackOptionsSaved;

    /**
     * Constructor.
     */
	public OpaqueTransportProtocol() {
		// Starts from the non-clustering parameter set; clustering values arrive later through
		// configureOdp.
		super(ODPTransportProtocolConfiguration.getNonClusteringParams());

        // Every transaction is recorded as stateless. The flag is set again in initialize,
        // beginRecordProcess and configureOdp, so no later step can leave it off.
        setTreatAllAsStateless(true);
	}

	/**
	 * Create a transport protocol handler object for the specified protocol
	 * handler definition file.
	 * @param file definition file
	 */
    public OpaqueTransportProtocol(File file) {
        super(file, ODPTransportProtocolConfiguration.getNonClusteringParams());
    }

    /**
     * Standard initializer for VSE objects.
     */
	@Override
    public void initialize(Element e) {
        super.initialize(e);
        // Re-applied after super.initialize because loading the XML may reset the stateless flag.
        setTreatAllAsStateless(true);
    }

	/**
	 * Return the JSONSerializer for this object. This is used to transform
	 * the transport protocol handler model into a JSON string.
	 * @return the JSONSerializer for this object
	 */
	@Override
    public JSONSerializer getJSONSerializer() {
        // Wraps the TCP serializer so the Opaque configuration is written alongside the inherited
        // TCP model.
        return new ODPProtocolJsonSerializer(getConfig(), super.getJSONSerializer());
    }	
    
	/**
	 * Get the configuration parameter object for this Opaque transport protocol handler.
	 */
	@Override
	public ODPTransportProtocolConfiguration getConfig() {
		// The cast holds because every constructor passes an ODPTransportProtocolConfiguration to
		// super.
		return (ODPTransportProtocolConfiguration) super.getConfig();
	}
	
	/**
	 * Initialize a new recording session.
	 */
	@Override
	public void beginRecordProcess(TestExec te) throws Exception {
		// Set before super.beginRecordProcess so recording starts in stateless mode.
		setTreatAllAsStateless(true);
		super.beginRecordProcess(te);
	}

	/**
	 * Finish up a recording session.
	 */
	@Override
	public void endRecordProcess() {
		super.endRecordProcess();
	}

	/**
	 * Write XML to File. 
	 * @param out Output writer
	 */
	@Override
	public void writeSubXML(PrintWriter out) {
		super.writeSubXML(out);
	}

	/**
	 * Return the Opaque-specific VSMFactory implementation.
	 */
	@Override
	public VSMFactory getVSMFactory(boolean outputAsObj) {
		return new OpaqueVSMFactory(this, outputAsObj);
	}

	// Names each request by arrival order, e.g. "OPAQUE 0", "OPAQUE 1". The atomic counter keeps
	// names unique when transactions are processed concurrently. It is never reset, so numbering
	// continues across recordings made by the same handler.
	@Override
	public void processTransaction(Transaction txn) {
		txn.getRequest().setOperation("OPAQUE " + requestIndex.getAndIncrement());
		super.processTransaction(txn);
	}

	// Intentionally left empty, so the request/response pair does not alter the transaction beyond
	// the operation name set above.
	public void updateTransactionFromRequestResponsePair(Transaction txn) {
		// Do nothing
	}

	@Override
	public void configureFromPortal(VSRecordingDetails details, File confDir) throws UnrecoverableKeyException, CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
		super.configureFromPortal(details, confDir);

		// Runs after the TCP settings are applied so the Opaque-specific values are layered on top
		// of them.
		configureOdp(details);
	}

	@Override
	public void configureFromPortalForFinish(VSRecordingDetails details) {
		super.configureFromPortalForFinish(details);
		
		// Same Opaque settings are applied on finish, since the portal may have changed them after
		// recording.
		configureOdp(details);
	}

	// Copies Opaque settings from the portal's recording details. A null config or a different
	// protocol id leaves the current values untouched.
	private void configureOdp(VSRecordingDetails details) {
		setTreatAllAsStateless(true);
		// Throws ClassCastException if the recording's transport config is not an
		// OdpProtocolConfig.
		OdpProtocolConfig tcpConfig = (OdpProtocolConfig) details.getTransportProtocol();
		
		if (VSE_RECORDER.isDebugEnabled()) {
			VSE_RECORDER.debug("VSRecordingSession.updateTransportProtocolConfig(): top level config done");
		}
		
		// The null check must come before getProtocolId.
		if (tcpConfig != null && PROTOCOL_ID.equalsIgnoreCase(tcpConfig.getProtocolId())) {
			setOpaqueParamsFromConfig(tcpConfig);
			setClustersSaved(tcpConfig.isClustersSaved());
			setPlaybackOptionsSaved(tcpConfig.isPlaybackOptionsSaved());
		}
	}

	// Stores every value in its unparsed string form, converting booleans and numbers with
	// toString/valueOf. Parsing happens wherever the config is read.
	private void setOpaqueParamsFromConfig(OdpProtocolConfig config) {
		odpConfig.setIsClusteringUnparsed(Boolean.toString(config.getOdpConfig().getIsClustering()));
		odpConfig.setNumberOfClustersUnparsed(String.valueOf(config.getOdpConfig().getNumberOfClusters()));
		odpConfig.setClusterDistanceMethodUnparsed(config.getOdpConfig().getClusterDistanceMethod());
		odpConfig.setNumberOfClustersUnparsed(String.valueOf(config.getOdpConfig().getNumberOfClusters()));
        // Throws NullPointerException if no profile selection is set.
        odpConfig.setProfileSelectionUnparsed(config.getOdpConfig().getProfileSelection().getValue());
        odpConfig.setUseFixedWidthUnparsed(Boolean.toString(config.getOdpConfig().getUseFixedWidth()));
        odpConfig.setIsBinaryTransactionsUnparsed(Boolean.toString(config.getOdpConfig().getIsBinaryTransactions()));
        odpConfig.setUseMagicStringsUnparsed(Boolean.toString(config.getOdpConfig().getUseMagicStrings()));
        odpConfig.setMagicStringDelimiterUnparsed(config.getOdpConfig().getMagicStringDelimiter());
        odpConfig.setNumberOfClustersUnparsed(String.valueOf(config.getOdpConfig().getNumberOfClusters()));
        odpConfig.setMagicStringPaddingCharUnparsed(config.getOdpConfig().getMagicStringPaddingChar());
        odpConfig.setSelectedCharsetUnparsed(config.getOdpConfig().getSelectedCharset());
        odpConfig.setMatchOnSpecificTransactionsUnparsed(Boolean.toString(config.getOdpConfig().getMatchOnSpecificTransactions()));
	}

	
	
	/**
	* Invoked when the recording stops.
	* @param config the transport protocol configuration of the recording
	*/
    @Override
    public void recordingStopped(TransportProtocolConfig config) {
        super.recordingStopped(config);
    }

    /**
	 * @return the playbackOptionsSaved
	 */
	public boolean isPlaybackOptionsSaved() {
		return playbackOptionsSaved;
	}

	/**
	 * @param playbackOptionsSaved the playbackOptionsSaved to set
	 */
	public void setPlaybackOptionsSaved(boolean playbackOptionsSaved) {
		this.playbackOptionsSaved = playbackOptionsSaved;
	}

	/**
	 * Return a flag to indicate if the clusters were saved to disk.
	 * @return true if clusters were saved to disk.
	 */
	public boolean isClustersSaved() {
		return clustersSaved;
	}

	/**
	 * Set the flag that indicates if the clusters were saved to disk.
	 * 
	 * @param clustersSaved true if clusters were saved to disk.
	 */
	public void setClustersSaved(boolean clustersSaved) {
		this.clustersSaved = clustersSaved;
	}
	
	/**
	 * Get the name of the file that will store the persisted
	 * clusters of transactions.
	 * @param vsm The transport test that exposes this virtual service.
	 * @return The name of the clusters file (not the full path).
	 */
	public static String getClusterFileName(TestCase vsm) {
		// For example, a service named "Svc" gives "Svc_Clusters.json". OpaqueVSMFactory looks for
		// the file under this exact name.
		return vsm.getName() + CLUSTERS_JSON_FILE_EXTENSION;
	}

	/**
	 * Get the name of the file that will store the persisted
	 * transactions.
	 * @param vsm The transport test that exposes this virtual service.
	 * @return The name of the transaction store file (not the full path).
	 */
	public static String getTransactionStoreFileName(TestCase vsm) {
		// For example, "Svc" gives "Svc.vts", resolved under the project's Data directory.
		return vsm.getName() + ".vts";
	}

	/**
	 * Simple method that examines the passed-in project and returns the full path to the Data
	 * directory.  Does not attempt to create the directory if it does not exist.
	 * @return The absolute path of the project's Data directory, or null if the project has none.
	 */
	public static String getDataPath(Project proj) {
		// Returns null when there is no project or project directory; callers must handle null.
		if ((proj != null) && (proj.getProjectDir() != null)) {
			return proj.getProjectDir().getPath() + File.separator + "Data";
			
		} else {
			return null;
		}
	}

	// Builds the listen step from the recorded TCP settings, using the Opaque listen step class.
	@Override
	public TestNode createListenStep(TestCase vsm) {
		OpaqueListenStep newStep = RecordingSession.createStep(vsm,
				  ModuleVSE.resources.get("autogen.vse.stateful.protocol.tcp.TCPProtocolHandler.str.0"), //$NON-NLS-1$
				  OpaqueListenStep.class);

		newStep.setListenPort(getConfig().getListenPortUnparsed());
		newStep.setTreatRequestAsText(getConfig().getTreatRequestAsTextParsed(getTestExec()));

		newStep.setRequestCharset(getRequestCharset());

		TCPDelimiter reqDelim = getRequestDelimiter();
		// Falls back to treating the whole buffer as one request so the step stays usable; the
		// error in the log asks the user to review this.
		if (reqDelim == null) {
			log.error("No request delimiter was specified.  The default WholeBufferDelimiter will be used.  Be sure to review the request delimiter and correct it."); //$NON-NLS-1$
			reqDelim = new WholeBufferDelimiter();
		}
		newStep.setDelimiter(reqDelim);
		newStep.setUseSSL(getConfig().getUseSslToClientParsed(getTestExec()));
		newStep.setSSLKeystoreFile(getConfig().getKeystoreFileUnparsed());
		newStep.setSSLKeystorePW(getConfig().getKeystorePasswordUnparsed());

		return newStep;
	}
}
