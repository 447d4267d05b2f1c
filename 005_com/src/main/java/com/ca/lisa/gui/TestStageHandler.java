package com.ca.lisa.gui;

import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.coordinator.LabUtils;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.gui.TestAdmin;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.lisa.model.mar.ui.CreateMARInfoDialog;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.StrUtil;

import java.io.File;
import java.rmi.RemoteException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stages test cases through TestAdmin; one shared instance is handed out by getInstance.
 */
public class TestStageHandler implements StageHandler {
	private static final Log log = LogFactory.getLog(TestStageHandler.class);
	private static final TestStageHandler instance = new TestStageHandler();


	public static TestStageHandler getInstance() {
		return instance;
	}


	/**
	 * Accepts either a ready .mari file or a .tst test case, for which a temporary .mari is built
	 * and deleted after loading. Returns null for any other extension or when no .mari is
	 * produced.
	 */
	public ModelArchive getModelArchive(Project project, File file, String coordServer) throws LisaException {
		String name = file.getName().toLowerCase();
		ModelArchiveInfo marInfo = null;
		if (name.endsWith(".mari")) {
			marInfo = ModelArchiveInfo.load(file);
		} else if (name.endsWith(".tst")) {
			// get the mar info
			File mariFile = CreateMARInfoDialog.createMARInfoFile(ModuleCore.resources.get("autogen.gui.ProjectTreePanel.str.18", new String[0]), project, file, "_testcase_.mari");
			if (mariFile != null) {
				marInfo = ModelArchiveInfo.load(mariFile);
				// Failing to delete only logs a warning, because the info is already loaded into
				// memory.
				if (!mariFile.delete()) {
					log.warn("Unable to delete temporary mari file " + mariFile);
				}
			}
		}
		if (marInfo != null) {
			try {
				// check to see if we can even use this
				marInfo.checkUsable(project);
			} catch (RuntimeException e) {
				throw new LisaException(ModuleCore.resources.get("autogen.gui.ProjectTreePanel.str.44", new String[0]), e);
			}
			try {
				// before loading the mar, check to see if the CS is valid
				String csName = marInfo.getDeploymentParameter("CoordinatorServerName");
				// A coordinator name stored in the archive info takes precedence over the one
				// passed in.
				if (csName == null) {
					csName = coordServer;
				}
				// The availability check is skipped with no name or no registry, so an unchecked
				// archive is still returned.
				if (!StrUtil.isEmpty(csName) && TestAdmin.getTestRegistry() != null) {
					// get a list of available CS
					// need to pass in a full CS name here so coord knows who
					// we are
					// We check first if the name already contains a LAB.
					// ie.    "x@y" where x=coord and y=LAB if we have already made a coord in that lab
					String cnameToLookFor = csName.contains("@") ? csName : "" + LabUtils.parseServerName(csName) + "@" + LabUtils.getOrMakeLabName(csName) + "";
					List<String> list = TestAdmin.getTestRegistry().getCoordinatorServersAvailableToStage(LabUtils.getOrMakeLabName(csName));
					if (!list.contains(cnameToLookFor)) {
						throw new LisaException(ModuleCore.resources.get("autogen.gui.ProjectTreePanel.str.20", new Object[] { cnameToLookFor, list }), null);
					}
				}

				return new ModelArchive(project, marInfo);
			} catch (LisaException e) {
				// Rethrown as is so the specific message is kept instead of being wrapped in the
				// generic one below.
				throw e;
			} catch (Throwable th) {
				throw new LisaException(ModuleCore.resources.get("autogen.gui.ProjectTreePanel.str.21", new String[0]), th);
			}
		}
		return null;
	}


	public Coordinator stageToCoordinator(TestRegistry tr, String coordServer, ModelArchive mar) throws LisaException, RemoteException, Exception {
		return TestAdmin.stageNewTest(tr, coordServer, mar);
	}


	public void startCoordinator(Coordinator c) throws RemoteException, TestRunException {
		c.startTest();
	}


	public void stopCoordinator(Coordinator c, boolean force) throws RemoteException {
		c.endTest(force, true);
	}
}
