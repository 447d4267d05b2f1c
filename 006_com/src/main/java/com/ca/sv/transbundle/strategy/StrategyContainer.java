package com.ca.sv.transbundle.strategy;

import com.ca.sv.transbundle.TransactionListener;
import com.ca.sv.transbundle.inputcontainer.ContentObject;
import com.ca.sv.transbundle.inputcontainer.ContentObjectAssociation;

import java.net.URL;
import java.util.Set;

/**
 *
 * Container of the available strategies
 */
public interface StrategyContainer {
    /**
     * return the first available strategy that would process the provided content object
     *
     * @param contentObject content object to find a strategy for
     * @return the strategy to use, or null if none found
     */
    Strategy findStrategy(ContentObject contentObject);
    /**
     * Strategy which process the transaction for all the provided content objects of the content associations
      * @param contentObjectAssociations association between content objects  and strategies
     */
    void processTransactions(Set<ContentObjectAssociation> contentObjectAssociations, TransactionListener transactionListener);

    /**
     * Source info for the content at the given URL, from the first strategy that applies to it.
     * @return the info, or null if no strategy applies
     */
    TransSourceInfo getInfo(String name, URL url);

}
