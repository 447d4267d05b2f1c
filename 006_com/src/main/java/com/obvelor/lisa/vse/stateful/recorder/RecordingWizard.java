package com.obvelor.lisa.vse.stateful.recorder;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.WizardPanel;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.repo.ProjectUtils;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.recording.RecordingController;
import com.obvelor.lisa.vse.stateful.detection.ContentDetectionFacade;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocol;
import com.obvelor.lisa.vse.stateful.protocol.LineJudge;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.util.swing.panels.ProcessingCallback;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;

/**
 * Wizard used to set up a stateful VSE recording.
 */
public final class RecordingWizard extends WizardPanel implements RecordingController {

	// step keys that may be used when invoking skipStep(String)
	@NonNls public static final String SELECT_DATA_PROTOCOLS_STEP = "SelectDataProtocols"; //$NON-NLS-1$
	/**
	 * Passing this key to skipStep makes willDoRecordingStep return false.
	 */
	@NonNls public static final String RECORDING_STEP = "RecordingStep"; //$NON-NLS-1$
	@NonNls public static final String IDENTIFY_TOKENS_STEP = "IdentifyTokens"; //$NON-NLS-1$

    private RecordingSession session;

	private Set<String> skipThese;

    private ContentDetectionFacade detectionFacade;

    /**
     * Creates a wizard that will have its recording session created.
     */
    public RecordingWizard() {
        // The no-argument wizard gets its own new recording session.
        this(new RecordingSession());
    }

    /**
     * Creates a wizard that will use the provided recording session.
     */
    public RecordingWizard(final RecordingSession recordingSession) {
		super();
		session = recordingSession;
		// The session is tied to this wizard as its controller, and it gets a fresh TestExec from
		// ProjectUtils.
		session.setRecordingController(this);
		skipThese = new HashSet<String>();
		session.setTestExec(ProjectUtils.createTestExec());
		// On the wizard's action event the session is cancelled or completed, depending on
		// isCanceled.
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				finishUp();
			}
		});
	}

	// marks the specified step to be skipped
	public void skipStep(String stepToSkip) {
		skipThese.add(stepToSkip);
	}

	// what steps should be skipped
	boolean shouldSkip(String name) {
		return skipThese.contains(name);
        }

    /**
     * Creates the initial wizard panel using the default instructions.
     */
    public void createFirstPanels(InitializePanel.Fields... fieldsToHide) {
    	createFirstPanels(ModuleLegacy.resources.get("vse.recorder.init.header"), fieldsToHide); //$NON-NLS-1$
        }

    /**
     * Creates the initial wizard panel, an InitializePanel with the given fields hidden.
     * 
     * The initialInst argument is the base instructions for the InitializePanel.
     */
    void createFirstPanels(String initialInst, InitializePanel.Fields... fieldsToHide) {
        // false is passed so the panel is added without being put in the step list, as in
        // initializePanelDone.
        addPanel(new InitializePanel(this, initialInst, fieldsToHide), false);
	}

    /**
     * Adds the configuration, session id, token identification and build steps for the current transport protocol
     * and its data protocols.
     */
    void buildRecordingSteps() {
		// Step order: configuration steps for request then response data protocols, transport
		// session-id steps, data protocol session-id steps, token identification, finalize steps,
		// then the build panel. Phases are grouped together, so each phase is finished across all
		// protocols before the next phase starts.
		TransportProtocol transportProtocol = getTransportProtocol();
        List<DataProtocol> requestDataProtocols = transportProtocol.getDataProtocols(true);
        List<DataProtocol> responseDataProtocols = transportProtocol.getDataProtocols(false);
		// DPH configs are updated for each side before any data protocol is asked for its steps.
		session.updateDPHConfigsForSide();
		addSteps(requestDataProtocols, WizardPhase.CONFIGURATION);
		addSteps(responseDataProtocols, WizardPhase.CONFIGURATION);
		addSteps(transportProtocol.getWizardSteps(this, WizardPhase.SESSION_ID));
		addSteps(requestDataProtocols, WizardPhase.SESSION_ID);
		addSteps(responseDataProtocols, WizardPhase.SESSION_ID);
        addPanel(new IdentifyTokensPanel(this), false);
		addSteps(requestDataProtocols, WizardPhase.FINALIZE);
		addSteps(responseDataProtocols, WizardPhase.FINALIZE);
        addPanel(new BuildProgressPanel(this), false);
		// This needs the wizard to be inside a window already; with no window ancestor it throws
		// NullPointerException.
		SwingUtilities.getWindowAncestor(this).toFront();
	}
	
    private void addSteps(List<DataProtocol> dataProtocols, WizardPhase phase) {
		for (DataProtocol dph : dataProtocols) {
			addSteps(dph.getWizardSteps(this, phase));
        }
	}

    /**
     * A null array adds nothing. RecordingHelper steps are given a reference back to this wizard.
     */
    private void addSteps(WizardStep[] steps) {
        if (steps != null) {
            for (WizardStep step : steps) {
                addPanel(step, false);
                if (step instanceof RecordingHelper) {
                    RecordingHelper rh = (RecordingHelper) step;
                    rh.setRecordingWizard(this);
                }
			}
		}
	}

    /**
     * Mirrors addSteps: each step is removed and any RecordingHelper has its wizard reference
     * cleared.
     */
    private void removeSteps(WizardStep[] steps) {
        if (steps != null) {
            for (WizardStep step : steps) {
                removePanel(step, false);
                if (step instanceof RecordingHelper) {
                    RecordingHelper rh = (RecordingHelper) step;
                    rh.setRecordingWizard(null);
                }
	}
		}
	}

    /**
     * Opens the frame, then moves forward startStep times; 0 leaves it on the first panel.
     */
    public void showRecordingWizard(String title, int startStep) {
		doFrameWiz(title);
        for (int loop = 0; loop < startStep; loop++) {
            next(false);
        }
    }

    public RecordingSession getRecordingSession() {
        return session;
    }

    public TransportProtocol getTransportProtocol() {
        return session.getTransportProtocol();
    }

    public TestExec getTestExec() {
		return session.getTestExec();
	}

    public static TestExec createTestExec() {
        return ProjectUtils.createTestExec();
    }

    public void resetAllMarkerDisplays(DataProtocol handler) {
        resetAllMarkerDisplays(handler, false /* doAll */);
    }

    /**
     * Resets the text display for the given protocol handler only, or for all protocol handlers if doAll is true.
     */
    void resetAllMarkerDisplays(DataProtocol handler, boolean doAll) {
		LineJudge lineJudge = getLineJudge();
        TextResetter resetter = new TextResetter(lineJudge, handler, doAll);
        // Below 2500 transactions the reset runs directly on the calling thread. At 2500 or more
        // it runs under a processing dialog, and any Throwable is shown to the user as an error
        // message.
        if (lineJudge.getTransactionCount() < 2500) {
            resetter.doCallback(null);
        } else {
            try {
                LisaGuiPanel.doProcessingDialog(VSERecorderAction.TITLE, this,
                                ModuleVSE.resources.get("autogen.vse.stateful.recorder.RecordingWizard.str.4",new String[0]) , resetter, false); //$NON-NLS-1$
            } catch (Throwable t) {
                LisaGuiPanel.errorMsg(this, VSERecorderAction.TITLE, ModuleVSE.resources.get("autogen.vse.stateful.recorder.RecordingWizard.str.5",new String[0]) , t); //$NON-NLS-1$
            }
        }
	}

    /**
     * Request-side protocols are checked first, so a handler listed on both sides counts as
     * request side. If there is no transport protocol, or the handler is on neither side, a
     * RuntimeException is thrown.
     */
    public boolean isRequestSide(DataProtocol handler) {
        TransportProtocol th = getTransportProtocol();
        if (th == null) {
            throw new RuntimeException(ModuleVSE.resources.get("autogen.vse.stateful.recorder.RecordingWizard.str.6",new String[0]) ); //$NON-NLS-1$
        }
        List<DataProtocol> hs = th.getDataProtocols(true);
        int index = hs.indexOf(handler);
        if (index >= 0)
            return true;
        hs = th.getDataProtocols(false);
        index = hs.indexOf(handler);
        if (index >= 0)
            return false;
        throw new RuntimeException(ModuleVSE.resources.get("autogen.vse.stateful.recorder.RecordingWizard.str.7",new Object[]{handler} ) ); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public LineJudge getLineJudge() {
		TransportProtocol th = getTransportProtocol();
		// Returns null when no transport protocol is set yet.
		return th == null ? null : th.getLineJudge();
	}

	//////////////////////////////////////////////////
    // RecordingController Interface implementation //
	//////////////////////////////////////////////////

	/**
	 * @return true if handlers will be proceeding through recording
	 */
	public boolean willDoRecordingStep() {
		return !shouldSkip(RECORDING_STEP);
	}

	/**
	 * Controlled recording is not started by the wizard; always returns false.
	 */
    @Override
	public boolean beginControlledRecording() throws Exception {
		return false;
	}

	/**
	 * Asks the user to stop recording by closing the recording panel
	 */
    @Override
	public boolean stopControlledRecording() {
        // Moving forward leaves the RecordingPanel. The return value reports whether recording
        // actually stopped.
        if (isControllerRecording())
			next(false);
		return !isControllerRecording();
	}

	/**
	 * @return whether the recording panel is currently showing 
	 */
    @Override
	public boolean isControllerRecording() {
		// Recording counts as active exactly while the current panel is a RecordingPanel.
		return current() instanceof RecordingPanel;
	}

	///////////////
	// Callbacks //
	///////////////

	private void finishUp() {
		if (isCanceled()) {
			session.cancel();
		} else {
			session.complete();
		}
	}

	public interface StackedFeedbackComponent {
		// marker interface
	}

    /**
     * Wraps the marker reset so it can run directly or as a ProcessingCallback under the
     * processing dialog. The callback data is ignored.
     */
    private final class TextResetter implements ProcessingCallback {
		private LineJudge lineJudge;
        private DataProtocol dataProtocol;
		private boolean doAll;

        TextResetter(LineJudge lineJudge, DataProtocol dataProtocol, boolean doAll) {
			this.lineJudge = lineJudge;
            this.dataProtocol = dataProtocol;
			this.doAll = doAll;
		}

        @Override
		public void doCallback(Object data) {
            lineJudge.resetAllMarkerDisplays(dataProtocol, doAll);
		}
	}

    /**
     * Called on completion of the initialization page: builds and starts a new content detection facade, then adds
     * the transport protocol's configuration steps, the recording panel, its finalize steps and the data protocol
     * selection panel.
     */
    void initializePanelDone() {
        // The facade has to exist, and have been enabled or disabled, before detection starts.
        buildNewDetectionFacade();
        detectionFacade.startDetection();
		addSteps(getTransportProtocol().getWizardSteps(this, WizardPhase.CONFIGURATION));
		addPanel(new RecordingPanel(this), false /* don't add to steps */);
		addSteps(getTransportProtocol().getWizardSteps(this, WizardPhase.FINALIZE));
        addPanel(new SelectDataProtocolHandlersPanel(this), false /* don't add to steps */);
	}

    private void buildNewDetectionFacade() {
        // Each time this is called, any previous facade is abandoned and replaced.
        if (null != detectionFacade) {
            // Abandon any detection that's already active before a new one is constructed.
            detectionFacade.abandonDetection();
        }

        this.detectionFacade = new ContentDetectionFacade(session);

        enableOrDisableContentDetectionAsAppropriate();
    }

    void finalizeContentDetection() {
        if (null != detectionFacade) {
            detectionFacade.finalizeDetection();
        }
        return;
    }

    private void enableOrDisableContentDetectionAsAppropriate() {
        if (shouldDisableDetection()) {
            detectionFacade.disableDetection();
        } else {
            detectionFacade.enableDetection();
        }
    }

    // Detection is disabled when data protocols are already configured or the session comes from a VRS.
    private boolean shouldDisableDetection() {
        // Both request and response data protocol lists are checked; either one being non-empty
        // disables detection.
        return getTransportProtocol().getDataProtocols(true).size() > 0 || getTransportProtocol().getDataProtocols(false).size() > 0 || session.isFromVrs();
    }

    /**
     * @return the current content detection facade, or null if none has been built yet
     */
    public ContentDetectionFacade getContentDetectionFacade() {
        return detectionFacade;
    }
	
}
