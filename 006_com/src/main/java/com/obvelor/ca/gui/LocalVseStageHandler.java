/*
 * Turns a model file into a model archive and runs it on a local virtual service coordinator.
 * getModelArchive opens a .mar file directly or loads a .mari file. For a .vsm file it builds a
 * temporary .mari through a dialog, loads it and deletes it, and any other name yields null.
 * stageToCoordinator stages the archive locally, startCoordinator starts the test, and
 * stopCoordinator ends it and shuts the local model down, so a caller uses them in that order.
 */
package com.obvelor.ca.gui;

import com.ca.lisa.gui.StageHandler;
import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.TestAdmin;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.lisa.model.mar.ui.CreateMARInfoDialog;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.vse.ExecutionMode;

import java.io.File;
import java.rmi.RemoteException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Adaptor for local coordinator not using the registry
 */
public class LocalVseStageHandler implements StageHandler {

	private static final Log log = LogFactory.getLog(LocalVseStageHandler.class);
	
	private static final LocalVseStageHandler instance = new LocalVseStageHandler();

	public static LocalVseStageHandler getInstance() {
		return instance ;
	}
	
	public LocalVseStageHandler() {}
	
	@Override
	public ModelArchive getModelArchive(Project project, File inputFile, String coordServer) throws LisaException
	{
		final TestRegistry treg = TestAdmin.getTestRegistry();
		// Fails before any file work when no test registry is available; treg is not used past
		// this check.
		if (treg == null)
			throw new LisaException(ModuleCore.resources.get("autogen.gui.ProjectTreePanel.str.32"), null);
		// Lower-cased so the extension checks ignore case, e.g. MODEL.VSM matches ".vsm".
		final String fName = inputFile.getName().toLowerCase();
		ModelArchiveInfo marInfo = null;
		
		if (fName.endsWith(".mar"))
			return new ModelArchive(inputFile);

		if (fName.endsWith(".mari")) {
			marInfo = ModelArchiveInfo.load(inputFile);
		} else if (fName.endsWith(".vsm")) {
			String title = ModuleCore.resources.get("autogen.gui.ProjectTreePanel.str.34");
			final File marFile =
				CreateMARInfoDialog.createMARInfoFile(title, LisaFrame.getLisaMainPanel().getCurrentProject(),
						inputFile, "_vsmodel_.mari", false, coordServer, true);
			LisaFrame.getLisaMainPanel().refreshProjectPanel();
			// A null result leaves marInfo null, so the method returns null.
			if (marFile != null) {
				marInfo = ModelArchiveInfo.load(marFile);
				if (!marFile.delete())
					log.warn("Unable to delete temporary mari file " + marFile);
			}
		}
		
		if (marInfo == null)
			return null;

		// Checks the loaded info against the given project before the archive is built against the
		// main panel's current project.
		marInfo.checkUsable(project);
		return new ModelArchive(LisaFrame.getLisaMainPanel().getCurrentProject(), marInfo);
	}
	
	/**
	 * Create local vseweb
	 */
	public Coordinator stageToCoordinator(TestRegistry treg, String coordServer, ModelArchive mar) throws LisaException,
			RemoteException, Exception {
		// When Environment.isL2w() is true the archive is staged in ExecutionMode.TRACK; otherwise
		// the overload without a mode is used.
		return Environment.isL2w() ? VseAdmin.stageLocalVse(treg, mar, ExecutionMode.TRACK) : VseAdmin.stageLocalVse(
				treg, mar);
	}

	public void startCoordinator(Coordinator coordinator) throws RemoteException, TestRunException {
		coordinator.startTest();
	}

	public void stopCoordinator(Coordinator coordinator, boolean isDone) throws RemoteException {
		// The test is ended before the local model is shut down.
		coordinator.endTest(true, true);
		VseAdmin.shutDownLocalVsm(coordinator);
	}

}
