package com.ca.sv.transbundle.strategy;

import com.ca.sv.transbundle.TransactionListener;
import com.ca.sv.transbundle.inputcontainer.ContentObject;

import java.util.Set;

/**
 * Trans source provides a structure between all the strategies and the transaction listener
 * so the strategy can get a set of content objects set to process and provide the transactions being recorded/created using the transaction listener
 */
public interface TransSource {

    /**
     * Main method to process transactions
     * @param contentObjects    set of contentobjects to process
     * @param listener          listener to use to record or create the transactions
     */
    void processTransactions(Set<ContentObject> contentObjects, TransactionListener listener);
}
