package com.ca.sv.transbundle.strategy;

import com.ca.sv.transbundle.TransactionListener;
import com.ca.sv.transbundle.inputcontainer.ContentObject;
import com.ca.sv.transbundle.inputcontainer.ContentObjectAssociation;
import com.ca.sv.transbundle.inputcontainer.file.URLContentObject;

import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The order of the strategies matters: the first one that matches wins in findStrategy.
 */
public class StrategyContainerImpl implements StrategyContainer {


    private final List<Strategy> strategyList;
    /**
     * constructor
     * @param strategies the strategies to hold
     */
    public StrategyContainerImpl(Strategy... strategies){
        // The list is fixed-size and backed by the varargs array.
        strategyList = Arrays.asList(strategies);
    }


    /**
     * return the first available strategy that would process the provided content object
     *
     * @param contentObject content object to find a strategy for
     * @return the strategy to use, or null if none found
     */
    @Override
    public Strategy findStrategy(ContentObject contentObject) {
        // When several strategies apply, the earlier one given to the constructor is chosen.
        return strategyList.stream()
                .filter(st -> st.doesApply(contentObject))
                .findFirst().orElse(null);
    }

    @Override
    public void processTransactions(Set<ContentObjectAssociation> contentObjectAssociations, TransactionListener transactionListener){
        //each strategy processes the content objects associated with it

        strategyList.forEach(strategy ->  {
            // Associations are matched by strategy equality, and each strategy runs even when its
            // set is empty. An object with no strategy is never processed.
            Set<ContentObject> contentObjects = contentObjectAssociations.stream()
                    .filter(coa -> coa.getStrategy() != null && coa.getStrategy().equals(strategy))
                    .map(ContentObjectAssociation::getContentObject)
                    .collect(Collectors.toSet());
            strategy.getTransSource().processTransactions(contentObjects, transactionListener);
        });

    }

    @Override
    public TransSourceInfo getInfo(String name, URL url) {
        Strategy strategy = findStrategy(new URLContentObject(url, name));
        return strategy == null ? null : strategy.getTransSourceInfoProducer().getInfo(name, url);
    }
}
