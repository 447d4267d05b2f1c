/*
 * Declares the virtual-service contract shared by the editor and the runtime: checks on test nodes
 * and executions, XStream marshalling, service image export and editing, state variables, SQL
 * statistics, and local bundle, recording and staging services scoped to a Project. Parameters
 * range from Swing components to TestExec objects, so implementations serve both UI and run-time
 * callers. No method here enforces an order of calls.
 */
package com.obvelor.lisa.core.helpers;

import com.ca.l2w.LocalBundleServiceWrapper;
import com.ca.lisa.gui.StageHandler;
import com.obvelor.lisa.app.helpers.ModuleHelper;
import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.ParameterList;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.awt.Component;
import java.io.File;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

/** Used to change VSE model editor and other low level behaviours.
 *
 */
public interface VSEHelper extends ModuleHelper {

    // acts a context to say that you are opening a test for viewing only
    public static final String READ_ONLY = "READ_ONLY";

    public static final char Y = 'Y';
    public static final char N = 'N';

    public abstract boolean isInVSEServer(final TestExec exec);

    public abstract boolean isInfoEnabled();

    public abstract Class<?> getArgumentTypeClass();

    /**
     * These match the marshal and unmarshal signatures of XStream's Converter, so an XStream
     * converter can forward its calls here.
     */
    public abstract void marshal(Object obj, HierarchicalStreamWriter writer, MarshallingContext context);

    public abstract Object unmarshal(final HierarchicalStreamReader reader, UnmarshallingContext context);

    public abstract boolean isVSTrackingStepOrBaseLiveInvocationStep(TestNode nd);

    public abstract boolean isVSListenStep(TestNode nd);

    public abstract boolean migrateXMLsToVSIs(final Project proj, final List<String> copyFailures);

    public abstract String getServiceImageName(String archiveFileName);

    public abstract void exportServiceImage(String filePath, String virtaulPath, boolean testDeploy);

    public abstract void viewTrackedItrData(TestCaseInfo tc);

    public abstract ParameterList getAllStateVariables(Component callingFrame);

    public abstract boolean isServiceImageEditor(Component comp);

    public abstract String getServiceImageEditorTitle();

    public abstract Date findFirstDateInRequest(TestExec exec);

    public abstract String getEclipselinkPlatform(String databaseName);

    public abstract Map<String, Long> getSQLStats();

    public abstract String getVSELoggerName();

    public abstract void viewProperties(final Component parent);

    public abstract void addVsePropsForScripting(final TestExec testExec, Map<String, Object> props);

    // for dataprotocol redirector
    public abstract com.ca.l2w.LocalBundleServiceWrapper getLocalBundleServiceWrapper(Project proj) throws LisaException;
    /**
     * Like the bundle wrapper above, this is resolved per Project and can fail with LisaException;
     * shutdownLocalServicesForProject below takes the same Project.
     */
    public abstract com.ca.l2w.LocalBundleServiceWrapper getLocalRecordingServiceWrapper(Project proj) throws LisaException;
    public void shutdownLocalServicesForProject(Project proj) throws LisaException;

    public com.ca.lisa.gui.StageHandler getVseStageHandler();

    /**
     * Declares RemoteException as well as LisaException, so callers must handle a remote failure
     * too; the Coordinator it returns is the type getVseTrackingPanel accepts.
     */
    public com.obvelor.lisa.coordinator.Coordinator stageVsmLocally(ModelArchive newParent) throws LisaException, RemoteException;

    public void deployLocally(File vsmFile);
    /**
     * Keys are strings, and values are the nested SimpleProtocolInfo type of the local bundle
     * wrapper.
     */
    public Map<String, LocalBundleServiceWrapper.SimpleProtocolInfo> getDataProtocolMap();

    public JComponent getVseTrackingPanel(com.obvelor.lisa.coordinator.Coordinator coord); 
    /**
     * Takes an archive file together with a builder session of the nested
     * LocalBuilderSessionWrapper type.
     */
    public JComponent getServiceImagePanel(File arch, LocalBundleServiceWrapper.LocalBuilderSessionWrapper pr);
}
