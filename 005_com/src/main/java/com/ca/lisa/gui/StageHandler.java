/*
 * Defines how one kind of runnable asset is staged: build a ModelArchive from a project file,
 * stage that archive to a coordinator server, then start or stop the returned Coordinator, each
 * step taking the previous step's result.
 */
package com.ca.lisa.gui;

import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestRunException;

import java.io.File;
import java.rmi.RemoteException;

public interface StageHandler {
	public ModelArchive getModelArchive(Project project, File file, String coordServer) throws LisaException;

	public Coordinator stageToCoordinator(TestRegistry tr, String coordServer, ModelArchive mar)
			throws LisaException, RemoteException, Exception;


	public void startCoordinator(Coordinator c) throws RemoteException, TestRunException;

	public void stopCoordinator(Coordinator c, boolean force) throws RemoteException;
}
