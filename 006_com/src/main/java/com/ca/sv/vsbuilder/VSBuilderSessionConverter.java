package com.ca.sv.vsbuilder;

import com.ca.lisa.core.json.LisaJSON;
import com.ca.sv.remote.VSProtocolJSON;
import com.obvelor.lisa.editor.TestCaseTypeData;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestCaseDocument;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.util.Tuple2;
import com.obvelor.lisa.vse.stateful.VSProcessorFileProvider;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocol;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.lisa.vse.stateful.protocol.UnsupportedProtocolException;
import com.obvelor.lisa.vse.stateful.recorder.DefaultRecordingSession;
import com.obvelor.util.GUID;
import com.obvelor.util.StrUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Converts a project's existing artifacts (a recording session or a VSM) into a builder session;
 * vsm stays null when no VSM matching the session name loaded.
 */
final class VSBuilderSessionConverter {
	private static final Logger log = LoggerFactory.getLogger(VSBuilderSessionConverter.class.getName());

	private TestCase				vsm;
	private String					recordingSessionPath;
	private DestroyableSession		builderSession;
	private TestExec				testExec;
	private Project					project;

	private VSBuilderSessionConverter() {

	}

	public static VSBuilderSessionConverter getInstance() {
		return new VSBuilderSessionConverter();
	}

	/**
	 * Loads the VSM named sessionName + ".vsm"; throws only when a match was found but none could
	 * be loaded.
	 */
	public static VSBuilderSessionConverter getInstance(Project project, String sessionName) throws IOException {
		VSBuilderSessionConverter converter = new VSBuilderSessionConverter();
		converter.project = project;
		converter.getModelFromProject(sessionName);
		return converter;
	}

	/**
	 * The supplied session is kept so transport updates can copy the VSM documentation onto it as
	 * its description.
	 */
	public static VSBuilderSessionConverter getInstance(DestroyableSession session) throws IOException {
		VSBuilderSessionConverter converter = new VSBuilderSessionConverter();
		converter.project = session.getProject();
		converter.getModelFromProject(session.getName());
		converter.builderSession = session;
		return converter;
	}

	/**
	 * Picks the most appropriate detectable migration source and converts it to
	 * a builder session.
	 *
	 * @param testExec
	 *            the test exec to be used in populating DataProtocols and
	 *            TransportProtocols
	 * @return a VSBuilderSession created from whichever artifact found to
	 *         migrate from
	 * @throws IOException
	 *             if an error occurs while creating the builder session
	 * @throws UnsupportedProtocolException
	 *             if no transport protocol could be initialized for the
	 *             builder session
	 */
	DestroyableSession createBuilderSession(TestExec testExec) throws IOException, UnsupportedProtocolException {
		// Must run before the branch below, since it decides between VRS and VSM and also needs
		// project set.
		getRecordingSessionPath();

		// Use a recording session when one was found, otherwise fall back to
		// the VSM as the source.
		this.testExec = testExec;
		if (recordingSessionPath != null) {
			createBuilderSessionFromVrs();
		} else if (vsm != null) {
			// When neither a recording session nor a VSM exists, builderSession is returned
			// unchanged, which may be null.
			createBuilderSessionFromVsm();
		}
		return builderSession;
	}

	/**
	 * Updates the supplied transport from the VSM, when there is one, then adds
	 * it and its data protocols to the session.
	 *
	 * @param tp
	 *            the transport to add to the session
	 * @param testExec
	 *            the test exec to be used in populating DataProtocols and
	 *            TransportProtocols
	 * @throws IOException
	 *             if the transport is of an unsupported type, it cannot be
	 *             converted
	 */
	void updateTransportFromModelThenUpdateSession(TransportProtocol tp, TestExec testExec) throws IOException {
		// Stored first because updateProtocolsOnSession hands it to the transport.
		this.testExec = testExec;
		if (willUpdateTransportFromModel()) {
			if (builderSession != null) {
				builderSession.setDescription(vsm.getDocumentation());
			}
			VSProcessorFileProvider vsProcessor = new VSProcessorFileProvider();
			vsProcessor.updateTransportProtocolFromModel(vsm, tp, project);
		}
		// Runs even without a VSM, so the transport is always added; builderSession must be
		// non-null here.
		updateProtocolsOnSession(tp);
	}

	boolean willUpdateTransportFromModel() {
		return vsm != null;
	}

	/**
	 * Tolerances come from the recording session's config, so a VRS-based session keeps the
	 * recorded match settings.
	 */
	private void createBuilderSessionFromVrs() throws IOException, UnsupportedProtocolException {
		builderSession = new VSBuilderSessionImpl(project, null);
		builderSession.setMigrationSource(VSBuilderSession.MigrationSource.VRS);
		initBuilderSessionFromTph();
		DefaultRecordingSession recordingSession = new DefaultRecordingSession(new File(recordingSessionPath));
		recordingSession.setTestExec(testExec);
		builderSession.setDefaultLeafTolerance(recordingSession.getConfig().getDefaultLeafToleranceUnparsed());
		builderSession.setDefaultNonLeafTolerance(recordingSession.getConfig().getDefaultNonLeafToleranceUnparsed());
	}

	private void createBuilderSessionFromVsm() throws IOException, UnsupportedProtocolException {
		builderSession = new VSBuilderSessionImpl(project, null);
		builderSession.setMigrationSource(VSBuilderSession.MigrationSource.VSM);
		initBuilderSessionFromTph();
	}

	/**
	 * Reads the vsm documentation, when there is a vsm, before any transport work.
	 */
	private void initBuilderSessionFromTph() throws IOException, UnsupportedProtocolException {
		Date currentDateTime = new Date();
		builderSession.setCreateDate(currentDateTime);
		builderSession.setModifyDate(currentDateTime);
		if (vsm != null) {
			builderSession.setDescription(vsm.getDocumentation());
		}

		VSProcessorFileProvider vsProcessor = new VSProcessorFileProvider();
		TransportProtocol tph;
		try {
			tph = null;
			// A transport built from the recording session is preferred; it is then refined from
			// the VSM rather than replaced.
			if (StrUtil.isNotEmpty(recordingSessionPath)) {
				tph = vsProcessor.initializeTransportProtocolUsingRecordingSession(recordingSessionPath);
			}
			if (tph == null && vsm != null) {
				tph = vsProcessor.initializeTransportProtocolFromModel(vsm, project);
			} else if (vsm != null) {
				vsProcessor.updateTransportProtocolFromModel(vsm, tph, project);
			}
			// Reached when neither source could initialize a transport.
			if (tph == null) {
				throw new UnsupportedProtocolException();
			}
			updateProtocolsOnSession(tph);
		} catch (SAXException e) {
			log.error("Failed while attempting to initialize a transport protocol for the builder session.", e);
			throw new IOException("Failed while attempting to initialize transport protocol", e);
		}
	}

	/**
	 * The test exec is set before the data protocols are read, since populating them may depend on
	 * it.
	 */
	private void updateProtocolsOnSession(TransportProtocol tph) throws IOException {
		tph.setTestExec(testExec);
		int tphIdx = addTphToSession(tph);
		List<DataProtocol> requestSideDPs = tph.getDataProtocols(true);
		List<DataProtocol> responseSideDPs = tph.getDataProtocols(false);
		addDphsToSessionOrMarkInvalid(tphIdx, requestSideDPs, responseSideDPs);
	}

	/**
	 * Despite the name this assigns recordingSessionPath; an associated session file that exists
	 * on disk wins over any .vrs in the project.
	 */
	private void getRecordingSessionPath() {
		recordingSessionPath = null;
		// We'll prefer VRS file paths when included.
		if (vsm != null) {
			List<String> recordingSessions = vsm.getAssociatedResourcesOfType("session");
			for (String recordingSession : recordingSessions) {
				String sessionPath = ProjectManager.convertPropertyStringToPath(recordingSession, project.getAbsoluteProjectPath());
				if (Files.exists(Paths.get(sessionPath))) {
					recordingSessionPath = sessionPath;
					return;
				}
			}
		}

		// Otherwise fall back to the first VRS found in the project.
		String[] vrsFiles = ProjectManager.findFiles(project, ".vrs");
		if (vrsFiles.length > 0) {
			recordingSessionPath = vrsFiles[0];
		}
	}

	/**
	 * Only an exact file-name match counts, so "orders" matches orders.vsm but not orders2.vsm.
	 */
	private void getModelFromProject(String sessionName) throws IOException {
		String[] vsmPaths = ProjectManager.findFiles(project, ".vsm");
		vsm = null;
		IOException ioe = null;
		for (String vsmPath : vsmPaths) {
			File vsmFile = new File(vsmPath);
			if (vsmFile.getName().equals(sessionName + ".vsm")) {
				try {
					TestCaseDocument testCaseDocument;

					testCaseDocument = TestCase.openTestCaseDoc(vsmPath, TestCaseTypeData.Type.VS_MODEL);

					vsm = TestCase.loadTestCase(testCaseDocument, null, TestCaseTypeData.Type.VS_MODEL);
				} catch (SAXException | TestDefException e) {
					log.warn("Found what appeared to be a matching VSM ({}) but couldn't load it.", vsmPath, e);
					// Only the first load failure is kept, and it is thrown only if no matching
					// file loaded; a later successful match clears the need.
					if (ioe == null) {
						ioe = new IOException("Failed while attempting to load VSM", e);
					}
				}
			}
		}
		if (ioe != null && vsm == null) {
			throw ioe;
		}
	}

	private int addTphToSession(TransportProtocol tph) throws IOException {
		// Only transports that are also VSBuilderTransport can be serialized into the session,
		// each under a new GUID.
		if (tph != null && tph instanceof VSBuilderTransport) {
			LisaJSON tphConfig = ((VSBuilderTransport) tph).getIdentifiableJSON();
			return builderSession.addTransportProtocol(new VSProtocolJSON(GUID.newGUID(), tphConfig));
		} else {
			throw new IOException("Unsupported Transport Protocol.");
		}
	}

	/**
	 * All or nothing: one data protocol that is not a VSBuilderDataProtocol adds none and disables
	 * regeneration.
	 */
	private void addDphsToSessionOrMarkInvalid(int tphIdx, List<DataProtocol> reqDphs, List<DataProtocol> rspDphs)
			throws IOException {
		List<Tuple2<VSBuilderDataProtocol, Boolean>> dphs = new ArrayList<>();
		boolean anyInvalid = getAllValidDPHs(reqDphs, rspDphs, dphs);
		// After the above, we know whether the set of DPs we have is entirely
		// valid, if not...
		if (anyInvalid) {
			// If any don't implement VSBuilderDataProtocol, mark the session as
			// not regeneration capable.
			builderSession.setRegenCapable(false);
		} else {
			for (Tuple2<VSBuilderDataProtocol, Boolean> dph : dphs) {
				VSBuilderDPH builderDPH = VSBuilderDPH.getInstance(null, dph.getFirst(), dph.getSecond());
				VSProtocolJSON dpJSON = new VSProtocolJSON(builderDPH.getProtocolId(),
						builderDPH.getIdentifiableJSON());

				builderSession.addDataProtocol(tphIdx, dpJSON);
			}
		}
	}

	/**
	 * Fills dphs with request-side entries flagged true and response-side entries flagged false;
	 * returns true if any entry is invalid, leaving dphs partial.
	 */
	private static boolean getAllValidDPHs(List<DataProtocol> reqDphs, List<DataProtocol> rspDphs,
			List<Tuple2<VSBuilderDataProtocol, Boolean>> dphs) {
		AtomicBoolean anyInvalid = new AtomicBoolean(false);
		reqDphs.forEach(reqDp -> {
			if (reqDp instanceof VSBuilderDataProtocol) {
				dphs.add(new Tuple2<>((VSBuilderDataProtocol) reqDp, true));
			} else {
				anyInvalid.set(true);
			}
		});
		// If we already found anything invalid we can skip checking the response
		// side.
		if (anyInvalid.get()) {
			return true;
		}
		rspDphs.forEach(rspDp -> {
			if (rspDp instanceof VSBuilderDataProtocol) {
				dphs.add(new Tuple2<>((VSBuilderDataProtocol) rspDp, false));
			} else {
				anyInvalid.set(true);
			}
		});
		return anyInvalid.get();
	}
}
