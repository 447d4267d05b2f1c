package com.ca.sv.transbundle.inputprocessor;

import com.ca.sv.transbundle.IDGenerator;
import com.ca.sv.transbundle.TransactionListener;
import com.ca.sv.transbundle.inputcontainer.ContentObject;
import com.ca.sv.transbundle.inputcontainer.ContentObjectAssociation;
import com.ca.sv.transbundle.strategy.StrategyContainer;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class which handles the processing of a set of content object associations in the background
 * - hands them to the strategy container, which generates the recorded transactions
 * - keeps a status summarizing the skipped content objects and the errors
 */
public class InputProcessor {
    /**
     * Each instance gets its own random id with an "IP" prefix, used in the start and end log
     * lines of its background run.
     */
    private final String id = "IP"+ IDGenerator.createRandomId();
    private final Set<ContentObjectAssociation> contentObjectAssociations;
    private final TransactionListener transactionListener;
    private final StrategyContainer strategyContainer;
    private volatile InputProcessorStatus status;

    /**
     * One single-thread executor per processor, so its one background run never overlaps another;
     * this executor is never shut down here.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    private static final Logger log = LoggerFactory.getLogger(InputProcessor.class);


    /**
     * Processing starts inside the constructor, so the caller gets back an object whose background
     * work may already be running.
     */
    public InputProcessor(Set<ContentObjectAssociation> contentObjectAssociations, TransactionListener transactionListener, StrategyContainer strategyContainer){
        Objects.requireNonNull(contentObjectAssociations,"input container content can not be null");
        Objects.requireNonNull(transactionListener, "transactionListener can not be null");
        Objects.requireNonNull(strategyContainer, "strategyContainer can not be null");
        this.contentObjectAssociations = contentObjectAssociations;
        this.transactionListener = transactionListener;
        this.strategyContainer = strategyContainer;

        // Placeholder status for requests that arrive before processing begins; startProcessing
        // replaces it straight away.
        status = new InputProcessorStatusImpl("Not started", InputProcessorStatusEnum.NOT_STARTED);
        //set up a status that is returned for status requests until there is actual processing


        startProcessing();
    }


    private void startProcessing(){
        // Set before the task is submitted, so a caller polling after construction sees PROCESSING
        // rather than NOT_STARTED.
        status = new InputProcessorStatusImpl("Processing", InputProcessorStatusEnum.PROCESSING);
        Runnable runnable = () -> {
            try {
                log.debug("Starting processing for input processor " + getId());

                // Content objects whose association has a null strategy are not passed to any
                // strategy; they are reported as skipped below.
                strategyContainer.processTransactions(contentObjectAssociations, transactionListener);

                //create summary report string:
                List<ContentObject> unclaimed = contentObjectAssociations.stream().filter(coa -> coa.getStrategy() == null).map(ContentObjectAssociation::getContentObject).collect(Collectors.toList());
                // Empty string when every association had a strategy, giving for example "Skipped:
                // Errors: " with nothing listed.
                String skipped = unclaimed.stream().map(ContentObject::getName).collect(Collectors.joining(","));
                String errors = StringUtils.join(transactionListener.getErrors(), ',');
                String message = "Skipped: " + skipped + " Errors: " + errors;


                // This constructor always marks the status COMPLETED, even when the listener
                // recorded errors.
                status = new InputProcessorStatusImpl(message, transactionListener.getAddedTransactions(),unclaimed);

                log.debug("Ending processing for input processor " + getId());

            } catch (Exception e) {
                log.error("Exception during input processor processing.", e);
                // The status field is volatile, so this error status becomes visible to getStatus
                // callers on other threads.
                status = new InputProcessorStatusImpl("Error in processing: " + e.toString(), InputProcessorStatusEnum.ERROR);
                // Rethrowing inside a submitted task only stores the exception in the discarded
                // Future; the ERROR status above is what callers see.
                throw e;
            }
        };

        executorService.submit(runnable);
    }

    /**
     * May be read from any thread while the background task is still replacing the status.
     */
    public InputProcessorStatus getStatus(){
        return status;
    }

    public String getId() {
        return id;
    }
}
