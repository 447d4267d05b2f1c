/*
 * Turns one content object into bundle transactions. The constructor rejects missing collaborators
 * and any attached source info that is not spec-typed. getTransactions takes the object's source
 * info, or asks the producer for one from the object's name and URL. It then walks each selected
 * spec info, fetching the request from the spec processor and pairing it with every response. Each
 * request/response pair goes to the transaction processor. Any failure along the way is logged and
 * rethrown as SpecStrategyException, and no partial list is returned.
 */
package com.ca.sv.transbundle.strategy;

import com.ca.sv.transbundle.TransBundleException;
import com.ca.sv.transbundle.VseBundleTransaction;
import com.ca.sv.transbundle.inputcontainer.ContentObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The default spec content implementation which processes a single content object and creates its transactions
 * from the {@link SpecTransSourceInfo}
 */
public class DefaultSpecContent implements SpecContent {
    Logger log = LoggerFactory.getLogger(DefaultSpecContent.class);

    private SpecProcessor specProcessor;
    private SpecTransactionProcessor specTransactionProcessor;
    private ContentObject inputContentObject;
    private TransSourceInfoProducer transSourceInfoProducer;

    public DefaultSpecContent(SpecProcessor specProcessor, SpecTransactionProcessor specTransactionProcessor, TransSourceInfoProducer transSourceInfoProducer, ContentObject inputContentObject) throws TransBundleException {
        // All four collaborators are needed by getTransactions, so construction fails early
        // instead of hitting a null there.
        if (specProcessor == null || specTransactionProcessor == null || transSourceInfoProducer == null || inputContentObject == null) {
            throw new SpecStrategyException("Missing required values to create a Spec content.");
        }
        // Ensure that the source info is the correct type if it exists
        if (inputContentObject.getContentInfo() != null && !(inputContentObject.getContentInfo() instanceof SpecTransSourceInfo)) {
            // Only attached info is checked here; info that is absent is fetched later and is not
            // type-checked.
            String errorMessage = "ContentObject has a TransSourceInfo which its implementation doesn't implemnet SpecTransSourceInfo. (name:" + inputContentObject.getName() + " class:" + inputContentObject.getContentInfo().getClass() + ")";
            log.error(errorMessage);
            throw new SpecStrategyException(errorMessage);
        }

        this.inputContentObject = inputContentObject;
        this.specProcessor = specProcessor;
        this.specTransactionProcessor = specTransactionProcessor;
        this.transSourceInfoProducer = transSourceInfoProducer;

    }

    @Override
    public List<VseBundleTransaction> getTransactions() {
        List<VseBundleTransaction> transactions = new ArrayList<VseBundleTransaction>();
        try {

            // get the content object source info or a new one
            TransSourceInfo info = inputContentObject.getContentInfo();
            // Without attached info, the producer is asked for one on each call to
            // getTransactions; the result is not stored back on the content object.
            if (info == null) {
                info = getInfo();
            }

            // A null info, or one with no selected spec infos, yields an empty list.
            // Producer-supplied info of a non-spec type fails this cast, and the catch below
            // rethrows it as SpecStrategyException.
            if (info != null && ((SpecTransSourceInfo) info).getSelectedSpecInfos() != null) {
                // iterate over each of the selected spec info
                SpecTransSourceInfo specTransSourceInfo = ((SpecTransSourceInfo) info);
                Iterator<SpecInfo> specInfoIterator = specTransSourceInfo.getSelectedSpecInfos().iterator();
                while (specInfoIterator.hasNext()) {
                    // for each selected spec content, get set of transactions ...
                    SpecInfo anSpecInfo = specInfoIterator.next();
                    // Get the request content for the specified spec info
                    SpecTransContent requestContent = specProcessor.getRequestContent(anSpecInfo);
                    // get the response contents ...
                    SpecTransContents responseContents = specProcessor.getResponseContents(anSpecInfo);
                    // Each response becomes its own transaction, and all of them share the same
                    // request content. For example, two spec infos with 3 and 1 responses give 4
                    // transactions, all named after their spec info.
                    for (SpecTransContent responseContent : responseContents.getContents()) {
                        // create a new transaction
                        VseBundleTransaction vseBundleTransaction = specTransactionProcessor.createTransaction(anSpecInfo.getName(), requestContent, responseContent);
                        transactions.add(vseBundleTransaction);
                    }
                }
            }
            return transactions;
        } catch (Exception ex) {
            log.error("Exception while retrieving the transactions for content object (name:" + this.inputContentObject.getName() + ")", ex);
            throw new SpecStrategyException(ex.getMessage(), ex);
        }

    }

    /**
     * Wraps any producer failure in SpecStrategyException after logging it with the content
     * object's name.
     */
    private TransSourceInfo getInfo() {
        TransSourceInfo info = null;
        try {

            info = this.transSourceInfoProducer.getInfo(this.inputContentObject.getName(), this.inputContentObject.getURL());
        } catch (Exception e) {
            log.error("Exception while getting the TransSourceInfo for content object (name:" + this.inputContentObject.getName() + ")", e);
            throw new SpecStrategyException(e.getMessage(), e);
        }
        return info;
    }

}
