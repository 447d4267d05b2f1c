/*
 * Builds and updates the virtual service model steps for the opaque protocol. createLookupStep
 * makes an OpaquePayloadStep, points it at the service image, attaches the transaction store and
 * clusters files when they exist in the project's Data directory, then copies the handler's opaque
 * settings onto the step. updateVsmSiRef and updateVsmOutputAsObjectFlag walk the nodes of an
 * existing model and change only OpaquePayloadStep nodes. The protocol given to the constructor
 * must be an OpaqueTransportProtocol, because createLookupStep casts it.
 */
package com.ca.sv.opaque;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.protocol.DefaultVSMFactory;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.lisa.vse.stateful.recorder.RecordingSession;

import java.io.File;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpaqueVSMFactory extends DefaultVSMFactory {
    
	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Example Vendor.  All rights reserved";
	
	private static final Logger log = LoggerFactory.getLogger(OpaqueVSMFactory.class);
	
	/**
	 * Looked up once, when the class loads, and used as the name of every lookup step this factory
	 * creates.
	 */
	private static final String OPAQUE_STEP_NAME = ModuleVSE.resources.get("com.ca.sv.opaque.OpaquePayloadStep.name");

	/**
	 * @param protocol the transport protocol handler the model is built for
	 * @param outputAsObject whether the lookup steps output objects
	 */
	public OpaqueVSMFactory(TransportProtocol protocol, boolean outputAsObject) {
		super(protocol, outputAsObject);
	}
	
	@Override
	protected TestNode createLookupStep(TestCase vsm, String vsiFullPathname) {

		OpaquePayloadStep chooseStep = RecordingSession.createStep(vsm, OPAQUE_STEP_NAME, OpaquePayloadStep.class);
		// The image path is stored relative to the model's project root, as a property string
		// rather than an absolute path.
		chooseStep.setVSISource(ProjectManager.convertPathToPropertyString(vsiFullPathname, vsm.getProjectRoot()));
		chooseStep.setOutputAsObject(isOutputAsObject());
		
		// File names are derived from the model name, so the model must already be named when this
		// runs.
		setTransactionFiles(chooseStep, vsm);

		// Set new Opaque parameters based on settings in Opaque transport protocol handler.
		OpaqueTransportProtocol otp = ((OpaqueTransportProtocol) getTransportProtocol());
		// The cast fails with ClassCastException if the factory was built for some other handler.
		setOpaqueParamsFromTransportProtocol(chooseStep, otp);
		
		return chooseStep;
		
	}

	@Override
	public void updateVsmSiRef(TestCase vsm, String newSiFullPathname) {
		Map<String, TestNode> newSteps = vsm.getNodes();
		for(Map.Entry<String, TestNode> entry : newSteps.entrySet()) {
			if(entry.getValue() instanceof OpaquePayloadStep) {
				OpaquePayloadStep opStep = (OpaquePayloadStep) vsm.getNodes().get(entry.getKey());
				// Every OpaquePayloadStep in the model is pointed at the new image; nodes of other
				// types are left untouched.
				opStep.setVSISource(ProjectManager.convertPathToPropertyString(newSiFullPathname, vsm.getProjectRoot()));
			}
		}
	}
	
	@Override
	public void updateVsmOutputAsObjectFlag(TestCase vsm) {
		// The base class updates its own step types first; the loop below adds OpaquePayloadStep,
		// which it does not cover.
		super.updateVsmOutputAsObjectFlag(vsm);
		
		Map<String, TestNode> newSteps = vsm.getNodes();
		for(Map.Entry<String, TestNode> entry : newSteps.entrySet()) {
			if(entry.getValue() instanceof OpaquePayloadStep) {
				OpaquePayloadStep opStep = (OpaquePayloadStep) vsm.getNodes().get(entry.getKey());
				opStep.setOutputAsObject(isOutputAsObject());
			}
		}
	}

	/**
	 * Copy relevant Opaque parameters from the Opaque transport protocol
	 * handler to the payload lookup step. 
	 */
	private void setOpaqueParamsFromTransportProtocol(OpaquePayloadStep chooseStep, OpaqueTransportProtocol otp) {

		// Each setting is copied as its raw unparsed string, not as a parsed value, so the step
		// holds exactly the text the handler held.
		chooseStep.getOdpConfig().setIsClusteringUnparsed(otp.getConfig().getIsClusteringUnparsed());
		chooseStep.getOdpConfig().setNumberOfClustersUnparsed(otp.getConfig().getNumberOfClustersUnparsed());
		chooseStep.getOdpConfig().setClusterDistanceMethodUnparsed(otp.getConfig().getClusterDistanceMethodUnparsed());
        chooseStep.getOdpConfig().setProfileSelectionUnparsed(otp.getConfig().getProfileSelectionUnparsed());
        chooseStep.getOdpConfig().setUseFixedWidthUnparsed(otp.getConfig().getUseFixedWidthUnparsed());
        chooseStep.getOdpConfig().setIsBinaryTransactionsUnparsed(otp.getConfig().getIsBinaryTransactionsUnparsed());
        chooseStep.getOdpConfig().setUseMagicStringsUnparsed(otp.getConfig().getUseMagicStringsUnparsed());
        chooseStep.getOdpConfig().setMagicStringDelimiterUnparsed(otp.getConfig().getMagicStringDelimiterUnparsed());
        chooseStep.getOdpConfig().setMagicStringPaddingCharUnparsed(otp.getConfig().getMagicStringPaddingCharUnparsed());
        chooseStep.getOdpConfig().setMatchOnSpecificTransactionsUnparsed(otp.getConfig().getMatchOnSpecificTransactionsUnparsed());
        chooseStep.getOdpConfig().setSelectedCharsetUnparsed(otp.getConfig().getSelectedCharsetUnparsed());
	}

	/**
	 * Add the path names of the transaction store file and the clusters file to
	 * the payload lookup step. Assumes that the naming conventions in
	 * OpaqueTransportProtocol are used when the clusters file are created.
	 */
	private void setTransactionFiles(OpaquePayloadStep chooseStep, TestCase vsm) {

		// If no project or project directory is found, getDataPath returns null and the File
		// constructor below throws NullPointerException.
		Project proj = ProjectManager.loadProject(new File(vsm.getProjectRoot())); 
		File fDataDir = new File(OpaqueTransportProtocol.getDataPath(proj));

		// Set the transactions file for the Opaque lookup step.
		String txnStoreFile = fDataDir + File.separator + OpaqueTransportProtocol.getTransactionStoreFileName(vsm);
		// For a model named Bank the store path is the Data directory plus Bank.vts; it is set on
		// the step only if that file exists, otherwise the step keeps its current value.
		File  f = new File(txnStoreFile);
		if (f.exists()) {
			chooseStep.setTransactionStore(ProjectManager.convertPathToPropertyString(txnStoreFile, proj));
		}
		
		// Set the cluster JSON file information.
		String clustersFile = fDataDir + File.separator + OpaqueTransportProtocol.getClusterFileName(vsm);
		// For the same model the clusters path ends in Bank_Clusters.json, and again is set only
		// when the file exists.
		f = new File(clustersFile);
		if (f.exists()) {
			chooseStep.setClustersFile(ProjectManager.convertPathToPropertyString(clustersFile, proj));
		}
	}

}
