package com.ca.sv.transbundle.strategy;

import com.ca.sv.transbundle.TransactionListener;
import com.ca.sv.transbundle.VseBundleTransaction;
import com.ca.sv.transbundle.inputcontainer.ContentObject;

import java.util.List;
import java.util.Set;

/**
 * Default implementation of the {@link com.ca.sv.transbundle.strategy.Strategy} interface.
 * It delegates to the given specAnalyzer and creates the spec contents with the given factory
 */
public class DefaultSpecStrategy implements Strategy {
    private SpecContentFactory specContentFactory;
    private SpecAnalyzer specAnalyzer;




    public DefaultSpecStrategy(SpecContentFactory specContentFactory, SpecAnalyzer specAnalyzer)
    {

        this.specContentFactory = specContentFactory;
        this.specAnalyzer = specAnalyzer;
    }

    @Override
    public TransSource getTransSource() {
        // A new inner-class instance is made on each call; it uses this strategy's factory and
        // analyzer.
        return new SpecStrategyTransSource();
    }

    @Override
    public TransSourceInfoProducer getTransSourceInfoProducer(){
        return specAnalyzer.createTransSourceInfoProducer();
    }


    class SpecStrategyTransSource implements TransSource{

        /**
         *
         * @param contentObjects set of content objects to process
         * @param listener listener receiving the created transactions and the errors
         */
        @Override
        public void processTransactions(Set<ContentObject> contentObjects, TransactionListener listener) {
            // A failure on one content object is recorded as a listener error, and the loop
            // carries on with the next object.
            for (ContentObject inputContentObject : contentObjects) {
                try
                {
                    //one spec content is created per input content object
                    SpecContent specContent = specContentFactory.createSpecContent(inputContentObject, specAnalyzer);

                    // A null spec content from the factory ends up here as an exception and is
                    // reported as an error too.
                    List<VseBundleTransaction> transactions = specContent.getTransactions();
                    // All Spec Transaction should be added to the listener
                    for(VseBundleTransaction t:transactions) {
                        listener.addTransaction(t);
                    }
                }

                catch (Exception e)
                {
                    // The message does not name the content object; only the exception identifies
                    // it.
                    listener.addError("Error processing Spec Content ", e);
                }
            }

        }
    }



    @Override
    public boolean doesApply(ContentObject contentObject) {
        return specAnalyzer.doesApply(contentObject);
    }
}
