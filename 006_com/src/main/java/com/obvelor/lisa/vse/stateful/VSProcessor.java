/*
 * Turns raw request bytes into virtual-service requests, finds which stored transactions in a
 * project's service image match a request, and imports request/response pair files into that
 * image. Each public method first loads the project through the shared static file provider and,
 * where it needs a test exec, applies the project's active config to a fresh simple one. Request
 * creation and import both need a transport protocol built from the project, and a null one aborts
 * with a RuntimeException. Import saves the updated image before building and returning a model
 * archive.
 */
package com.obvelor.lisa.vse.stateful;

import com.obvelor.lisa.adaptable.Adaptable;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.SIVisitor;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocol;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.lisa.vse.stateful.protocol.rrpairs.RequestResponseUpdater;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class VSProcessor {

    private static final Logger log = LoggerFactory.getLogger(VSProcessor.class);

    /**
     * One static provider instance serves every public method, so all calls go through the same
     * object.
     */
    private static VSProcessorFileProvider vsProcessorFileProvider = new VSProcessorFileProvider();

    public static Request createRequestFrom(byte[] vseRequestBytes, String projectDirPath) throws IOException, JSONException, SAXException, TestDefException, ClassNotFoundException {
        Project lisaProject = vsProcessorFileProvider.getLisaProject(projectDirPath);
        TestExec testExec = vsProcessorFileProvider.applyActiveConfig(lisaProject, TestExec.makeSimpleTestExec());

        TransportProtocol transportProtocol = vsProcessorFileProvider.initializeTransportProtocol(testExec, lisaProject, projectDirPath);
        if(transportProtocol == null){
            throw new RuntimeException("Error: TransportProtocol could not be instantiated either because a recording session file is not available or the transport protocol does not support ProtocolInfoProvider");
        }
        // The bytes become the body of a request built by the transport protocol and pass through
        // the updater and data protocol steps below; only the request part of the resulting
        // transaction is returned.
        Transaction t = createTransactionFromRequest(testExec,vseRequestBytes,transportProtocol);
        return t.getRequest();
    }

    public static List<Long> getMatchingTransactionsForRequest(Request request, String projectDirPath) throws JSONException, SAXException, IOException, TestDefException, ClassNotFoundException {
        if(log.isDebugEnabled()){
            log.debug("request is " + request.toJSONString(true));
        }
        Project lisaProject = vsProcessorFileProvider.getLisaProject(projectDirPath);
        VSProcessorFileProvider.ServiceImageInfo serviceImageInfo = vsProcessorFileProvider.loadServiceImage(lisaProject);
        // The matcher gets the request and a config-applied test exec, then becomes the onRequest
        // callback of a visitor, so walking the image hands it each stored request; the Long
        // values it gathered are read back after the walk.
        VSRequestMatcher vsRequestMatcher = new VSRequestMatcher(vsProcessorFileProvider.applyActiveConfig(lisaProject, TestExec.makeSimpleTestExec()),request);
        serviceImageInfo.serviceImage.accept(SIVisitor.builder().onRequest(vsRequestMatcher).build());

        return vsRequestMatcher.getMatchedTransactions();
    }

    public static ModelArchive importRequestResponsePairs(String projectDirPath, String rrDirPath) throws Exception {
        Project lisaProject = vsProcessorFileProvider.getLisaProject(projectDirPath);
        TestExec testExec = vsProcessorFileProvider.applyActiveConfig(lisaProject, TestExec.makeSimpleTestExec());
        TransportProtocol transportProtocol = vsProcessorFileProvider.initializeTransportProtocol(testExec, lisaProject, projectDirPath);
        if(transportProtocol == null){
            throw new RuntimeException("Error: TransportProtocol could not be instantiated either because a recording session file is not available or the transport protocol does not support ProtocolInfoProvider");
        }
        VSProcessorFileProvider.ServiceImageInfo serviceImageInfo = vsProcessorFileProvider.loadServiceImage(lisaProject);
        // The pairs go into the loaded image in memory, the image is saved, and only then is the
        // archive generated from the project directory, so the archive is built after the save.
        vsProcessorFileProvider.importRRPairIntoImage(testExec, transportProtocol, serviceImageInfo, rrDirPath);
        vsProcessorFileProvider.saveServiceImage(serviceImageInfo);
        return vsProcessorFileProvider.generateModelArchive(projectDirPath, lisaProject);
    }

    private static Transaction createTransactionFromRequest(TestExec testExec, byte[] vseRequestBytes, TransportProtocol transportProtocol) throws TestDefException {
        Request vsRequest = transportProtocol.createEmptyRequest();
        vsRequest.setBody(vseRequestBytes);

        // Promoting with an empty response array gives a transaction holding only this request.
        Transaction transaction = Transaction.promote(vsRequest, new Response[0]);

        RequestResponseUpdater rrUpdater = getRequestResponseUpdaterForTransportProtocol(transportProtocol);
        // This step runs only when the protocol is Adaptable and adaptTo returns an updater;
        // otherwise the transaction stays as promoted.
        if(rrUpdater != null){
            rrUpdater.updateTransactionFromRequestResponsePair(transaction);
        }

        // The data protocols returned for the true argument run in list order, each given the same
        // request object with the test exec.
        List<DataProtocol> requestSideDataProtocols = transportProtocol.getDataProtocols(true);
        for(DataProtocol dataProtocol : requestSideDataProtocols){
            if(log.isDebugEnabled()){
                log.debug("Applying data protocol " + dataProtocol.getClass().getName());
            }
            dataProtocol.updateRequest(testExec, vsRequest);
        }

        return transaction;
    }

    /**
     * Yields null for a non-Adaptable protocol, otherwise whatever adaptTo returns, which may also
     * be null and is checked by the caller.
     */
    private static RequestResponseUpdater getRequestResponseUpdaterForTransportProtocol(TransportProtocol delegateTph) {
        RequestResponseUpdater rrUpdater = null;
        if (delegateTph instanceof Adaptable) {
            rrUpdater = ((Adaptable) delegateTph).adaptTo(RequestResponseUpdater.class);
        }
        return rrUpdater;
    }
}
