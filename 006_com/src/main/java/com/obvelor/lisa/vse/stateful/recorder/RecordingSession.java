/*
 * Presents one session object that forwards every IRecordingSession call to an inner
 * implementation, a DefaultRecordingSession unless another is supplied. Its own work is keeping
 * back-references right: setTransportProtocol points the transport and all its data protocols at
 * this wrapper rather than at the inner object, and each load reruns it on the protocol just
 * loaded. setTestExec also pushes the exec to the current transport. The tolerance and
 * output-as-object getters read through the configuration, resolving values against the current
 * TestExec.
 */
package com.obvelor.lisa.vse.stateful.recorder;

import com.obvelor.lisa.model.IWriteXML;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.vse.ArtifactGeneration;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.VSRecordingDetails;
import com.obvelor.lisa.vse.recording.IRecordingSession;
import com.obvelor.lisa.vse.recording.RecordingController;
import com.obvelor.lisa.vse.stateful.model.NavigationTolerance;
import com.obvelor.lisa.vse.stateful.model.ServiceImage;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocol;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.util.swing.controls.ProgressBar;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractButton;

/**
 * This is a wrapper class that is used all in one place. It will internally use the natural class.
 * It exists to provide natural code to get at places that used to pass around several pieces of
 * information. Unfortunately, this code has to use some unnatural tricks to make it work.
 */
public class RecordingSession implements IWriteXML, IRecordingSession {

    /**
     * The data protocol is added to the transport before setTransportProtocol, so the loop there
     * also points it at this session; tp must be non-null whenever dp is given.
     */
    public static RecordingSession createRecordingSession(String si, TransportProtocol tp, DataProtocol dp) {
        RecordingSession result = new RecordingSession();

        ServiceImage newSI = new ServiceImage();
        newSI.setName(si);
        if (dp != null) tp.addDataProtocol(dp, true);
        result.setServiceImage(newSI);
        result.setTransportProtocol(tp);

        return result;
    }

    /**
     * Wraps another implementation; the private constructor refuses one whose class is exactly
     * RecordingSession.
     */
    public static RecordingSession createRecordingSession(IRecordingSession from) {
        return new RecordingSession(from);
    }

    //------------

    private final IRecordingSession recordingSession;

    //------------

    public RecordingSession() {
        this(new DefaultRecordingSession());
    }

    private RecordingSession(IRecordingSession recordingSession) {
        // The exact-class test refuses a RecordingSession wrapped in another, so forwarding cannot
        // go through two wrappers.
        if (recordingSession.getClass() == RecordingSession.class)
            throw new RuntimeException("Cannot instantiate this class with itself");

        this.recordingSession = recordingSession;
    }

    public RecordingSession(File file) {
        this();
        // After loading, the loaded transport protocol is set again so it and its data protocols
        // point back at this wrapper.
        recordingSession.load(file);
        setTransportProtocol(recordingSession.getTransportProtocol());
    }

    public RecordingSession(String xmlContent) {
        this();
        recordingSession.load(xmlContent);
        setTransportProtocol(recordingSession.getTransportProtocol());
    }

    // natural methods to assist the user

    public RecordingSessionConfiguration getConfig() {
        return recordingSession.getConfig();
    }

    @Override
    public void load(File file) {
        // Load replaces the transport protocol, so its back-references are reset to this wrapper
        // here too.
        recordingSession.load(file);
        setTransportProtocol(recordingSession.getTransportProtocol());
    }

    @Override
    public void load(String xmlContent) {
        recordingSession.load(xmlContent);
        setTransportProtocol(recordingSession.getTransportProtocol());
    }


    @Override
    public boolean isFromVrs() {
        return recordingSession.isFromVrs();
    }

    @Override
    public void markAsFromVrs() {
        recordingSession.markAsFromVrs();
    }

    public void writeXML(File file) {
        recordingSession.writeXML(file);
    }

    public void writeXML(PrintWriter pw) {
        recordingSession.writeXML(pw);
    }

    public TestExec getTestExec() {
        return recordingSession.getTestExec();
    }

    public void setTestExec(TestExec exec) {
        recordingSession.setTestExec(exec);
        // A transport protocol set after this call does not get the exec from here.
        if (getTransportProtocol() != null) getTransportProtocol().setTestExec(exec);
    }

    @Override
    public ServiceImage getServiceImage() {
        return recordingSession.getServiceImage();
    }

    @Override
    public void setServiceImage(ServiceImage serviceImage) {
        recordingSession.setServiceImage(serviceImage);
    }

    public String getServiceImageFileName() {
        return recordingSession.getServiceImageFileName();
    }

    public void setServiceImageFileName(String fileName) {
        recordingSession.setServiceImageFileName(fileName);
    }

    public String getModelFileName() {
        return recordingSession.getModelFileName();
    }

    public void setModelFileName(String name) {
        recordingSession.setModelFileName(name);
    }

    public TransportProtocol getTransportProtocol() {
        return recordingSession.getTransportProtocol();
    }

    public void setTransportProtocol(TransportProtocol tp) {
        // A null protocol is stored with no wiring; otherwise the transport and the data protocols
        // from both getDataProtocols(true) and getDataProtocols(false) get this wrapper as their
        // session.
        recordingSession.setTransportProtocol(tp);

        if (tp != null) {
            tp.setRecordingSession(this);
            // deal with any DataProtocols
            for (DataProtocol dp : tp.getDataProtocols(true)) {
                dp.setRecordingSession(this);
            }
            for (DataProtocol dp : tp.getDataProtocols(false)) {
                dp.setRecordingSession(this);
            }
        }
    }

    public NavigationTolerance getDefaultNonLeafTolerance() {
        // Parsed through the configuration against the current TestExec; valueOf throws
        // IllegalArgumentException when the stored text is not a constant name.
        return getConfig().getDefaultNonLeafToleranceParsed(getTestExec());
    }

    public void setDefaultNonLeafTolerance(NavigationTolerance defNonLeafTol) {
        // Stored as the enum constant's name so the parsed getter's valueOf reads it back; a null
        // argument throws NullPointerException.
        getConfig().setDefaultNonLeafToleranceUnparsed(defNonLeafTol.name());
    }

    public NavigationTolerance getDefaultLeafTolerance() {
        return getConfig().getDefaultLeafToleranceParsed(getTestExec());
    }

    public void setDefaultLeafTolerance(NavigationTolerance defLeafTol) {
        getConfig().setDefaultLeafToleranceUnparsed(defLeafTol.name());
    }

    public boolean isOutputAsObject() {
        // Read from the configuration, while the setter below forwards to the inner session.
        return getConfig().getAsObjectParsed(getTestExec());
    }

    public void setOutputAsObject(boolean out) {
        recordingSession.setOutputAsObject(out);
    }

    public boolean willActuallyRecord() {
        return recordingSession.willActuallyRecord();
    }

    public void setImportFileName(String absoluteName) {
        recordingSession.setImportFileName(absoluteName);
    }

    public String getImportFileName() {
        return recordingSession.getImportFileName();
    }

    public void doRecordStep() {
        recordingSession.doRecordStep();
    }

    public void skipRecordStep() {
        recordingSession.skipRecordStep();
    }

    public void importTransactions() {
        recordingSession.importTransactions();
    }

    public void storeImportedTransaction(Transaction tx) {
        recordingSession.storeImportedTransaction(tx);
    }

    public void setRecordingController(RecordingController rc) {
        recordingSession.setRecordingController(rc);
    }

    public RecordingController getRecordingController() {
        return recordingSession.getRecordingController();
    }

    public void startRecording() throws Exception {
        recordingSession.startRecording();
    }

    public void stopRecording() {
        recordingSession.stopRecording();
    }

    public void tryCreatingSessionsFromDPHs() {
        recordingSession.tryCreatingSessionsFromDPHs();
    }

    public Project stopAndSaveAsProject(File destProjectDir) throws IOException {
        return recordingSession.stopAndSaveAsProject(destProjectDir);
    }

    public void stopAndSaveSI() {
        recordingSession.stopAndSaveSI();
    }

    public void stopAndSaveAll(File modelFile) throws IOException {
        recordingSession.stopAndSaveAll(modelFile);
    }

    public void stopAndSaveAll(File modelFile, VSRecordingDetails recDetails) throws IOException {
        recordingSession.stopAndSaveAll(modelFile, recDetails);
    }

    public void updateDPHConfigsForSide() {
        recordingSession.updateDPHConfigsForSide();
    }

    public void storeRecordedTransactions() {
        recordingSession.storeRecordedTransactions();
    }

    public void storeRecordedTransactions(ProgressBar optionalProgressBar, AtomicBoolean optionalCancelable) {
        recordingSession.storeRecordedTransactions(optionalProgressBar, optionalCancelable);
    }

    public void storeRecordedTransactions(ProgressBar optionalProgressBar, AtomicBoolean optionalCancelable, AbstractButton revertBtn) {
        recordingSession.storeRecordedTransactions(optionalProgressBar, optionalCancelable, revertBtn);
    }

    public TestCase createVirtualServiceModel(String modelName) {
        return recordingSession.createVirtualServiceModel(modelName);
    }

    public void writeVirtualServiceModel() throws IOException {
        recordingSession.writeVirtualServiceModel();
    }

    public void writeVirtualServiceModel(File fileName) throws IOException {
        recordingSession.writeVirtualServiceModel(fileName);
    }

    public void writeVirtualServiceModel(TestCase model, File fileName) throws IOException {
        recordingSession.writeVirtualServiceModel(model, fileName);
    }

    public void createVirtualServiceSteps(TestCase project) {
        recordingSession.createVirtualServiceSteps(project);
    }

    public void complete() {
        recordingSession.complete();
    }

    public void cancel() {
        recordingSession.cancel();
    }

    public List<Long> getUpdatedForBodyTypeIds() {
        return recordingSession.getUpdatedForBodyTypeIds();
    }

    public void setArtifactGenParams(ArtifactGeneration asGenParams) {
        recordingSession.setArtifactGenParams(asGenParams);
    }

    public ArtifactGeneration getArtifactGenParams() {
        return recordingSession.getArtifactGenParams();
    }

    /**
     * Makes a step reflectively, which needs an accessible no-argument constructor, gives it the
     * name, think time "0" and quiet mode, and adds it to the test case with position -1. Any
     * failure, including from addNode, is rethrown as a RuntimeException whose message names the
     * requested class.
     */
    public static <T extends TestNode> T createStep(TestCase tc, String name, Class<T> dstNodeClass) {
        try {
            T result = dstNodeClass.newInstance();
            result.setName(name);
            result.setThink("0");
            result.setQuiet(true);
            tc.addNode(-1, result);
            return result;
        } catch (Throwable th) {
            throw new RuntimeException(ModuleVSE.resources.get("autogen.vse.stateful.recorder.RecordingSession.str.7", dstNodeClass.getName()), th);
        }
    }
}
