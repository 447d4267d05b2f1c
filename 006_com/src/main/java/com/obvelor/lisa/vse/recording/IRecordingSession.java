/*
 * Declares the operations of a recording session. These cover loading and writing its XML form and
 * holding the service image, model file name, transport protocol, leaf and non-leaf navigation
 * tolerances and artifact generation parameters. They also cover running the recording step by
 * step and turning recorded or imported transactions into a service image, a project and a virtual
 * service model. The interface itself holds no state and fixes no call order. For long stores, the
 * caller passes in the progress display and the cancel flag.
 */
package com.obvelor.lisa.vse.recording;

import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.ArtifactGeneration;
import com.obvelor.lisa.vse.VSRecordingDetails;
import com.obvelor.lisa.vse.stateful.model.NavigationTolerance;
import com.obvelor.lisa.vse.stateful.model.ServiceImage;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.lisa.vse.stateful.recorder.RecordingSessionConfiguration;
import com.obvelor.util.swing.controls.ProgressBar;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractButton;

public interface IRecordingSession {
    
    public abstract RecordingSessionConfiguration getConfig();
    
    /**
     * Two overloads take the session XML either as a string or from a file; writeXML below offers
     * the matching file and writer outputs.
     */
    public abstract void load(String inXmlStr);

    public abstract void load(File inXmlFile);

    /**
     * Pairs with isFromVrs as a set-only flag, since the interface offers no call to clear it once
     * marked.
     */
    public abstract void markAsFromVrs();

    public abstract boolean isFromVrs();

    public abstract void writeXML(File inFile);

    public abstract void writeXML(PrintWriter inWriter);

    public abstract TestExec getTestExec();

    public abstract void setTestExec(TestExec inTestExec);

    public abstract ServiceImage getServiceImage();

    public abstract void setServiceImage(ServiceImage inServiceImage);

    public abstract String getServiceImageFileName();

    public abstract void setServiceImageFileName(String inServiceImageFileName);

    public abstract String getModelFileName();

    public abstract void setModelFileName(String inModelFileName);

    public abstract TransportProtocol getTransportProtocol();

    public abstract void setTransportProtocol(TransportProtocol inTransportProtocol);

    /**
     * Tolerances are held separately for non-leaf and leaf positions, each with its own getter and
     * setter pair.
     */
    public abstract NavigationTolerance getDefaultNonLeafTolerance();

    public abstract void setDefaultNonLeafTolerance(NavigationTolerance inDefaultNonLeafTolerance);

    public abstract NavigationTolerance getDefaultLeafTolerance();

    public abstract void setDefaultLeafTolerance(NavigationTolerance inDefaultLeafTolerance);

    public abstract boolean isOutputAsObject();

    public abstract void setOutputAsObject(boolean inOutputAsObject);

    public abstract boolean willActuallyRecord();

    public abstract void setImportFileName(String inImportFileName);

    public abstract String getImportFileName();

    /**
     * Do the actual recording of a step.
     */
    public abstract void doRecordStep();

    /**
     * Skips the pending record step.
     */
    public abstract void skipRecordStep();

    public abstract void importTransactions();

    public abstract void storeImportedTransaction(Transaction inExchange);

    /**
     * The controller is this package's RecordingController, whose begin and stop calls report
     * success as a boolean and may decline to start.
     */
    public abstract void setRecordingController(RecordingController inRecordingController);

    public abstract RecordingController getRecordingController();

    /**
     * Declares a plain Exception, as RecordingController.beginControlledRecording does.
     */
    public abstract void startRecording() throws Exception;

    public abstract void stopRecording();

    public abstract void tryCreatingSessionsFromDPHs();

    /**
     * Unlike stopAndSaveSI, this method and both stopAndSaveAll overloads take the project file
     * and may throw IOException; this one also returns the resulting Project.
     */
    public abstract Project stopAndSaveAsProject(File inProjectFile) throws IOException;

    public abstract void stopAndSaveSI();

    public abstract void stopAndSaveAll(File inProjectFile) throws IOException;

    /**
     * This overload also receives VSRecordingDetails, the same type that
     * RecordingDetailsMergerWithVRS fills from a loaded session.
     */
    public abstract void stopAndSaveAll(File inProjectFile, VSRecordingDetails inDetails) throws IOException;

    /**
     * Updates the DPH configurations for their request or response side.
     */
    public abstract void updateDPHConfigsForSide();

    public abstract void storeRecordedTransactions();

    /**
     * Because the flag is an AtomicBoolean, another thread can flip it while the store runs; the
     * no-argument overload takes neither a progress bar nor a flag.
     */
    public abstract void storeRecordedTransactions(final ProgressBar inProgressBar,
                                                   final AtomicBoolean inKeepGoing);

    /**
     * Write all recorded transactions to the SI using the given indicator.
     * 
     * @param inProgressBar the progress indicator
     * @param inKeepGoing lets the caller cancel the storing
     * @param inProgressComponent optional, may be null
     */
    public abstract void storeRecordedTransactions(final ProgressBar inProgressBar,
                                                   final AtomicBoolean inKeepGoing, 
                                                   final AbstractButton inProgressComponent);

    /**
     * The TestCase returned here is what the two-argument writeVirtualServiceModel and
     * createVirtualServiceSteps accept, so a caller can build, fill and write a model explicitly.
     */
    public abstract TestCase createVirtualServiceModel(String inServiceModelName);

    public abstract void writeVirtualServiceModel() throws IOException;

    public abstract void writeVirtualServiceModel(File inFile) throws IOException;

    public abstract void writeVirtualServiceModel(TestCase inVirtualServiceModel,
                         File inFile) throws IOException;

    public abstract void createVirtualServiceSteps(TestCase inVirtualServiceModel);

    public abstract void complete();

    public abstract void cancel();

    public abstract List<Long> getUpdatedForBodyTypeIds();

    /**
     * ArtifactGeneration carries values such as base path, export file, duplicate handling and
     * navigation settings, as RecordingDetailsMergerWithVRS fills them.
     */
    public abstract void setArtifactGenParams(ArtifactGeneration inArtifactGenParams);

    public abstract ArtifactGeneration getArtifactGenParams();
}
