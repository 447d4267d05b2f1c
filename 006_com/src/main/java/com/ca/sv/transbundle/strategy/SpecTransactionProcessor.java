package com.ca.sv.transbundle.strategy;

import com.ca.sv.transbundle.VseBundleTransaction;

/**
 * Interface to process the request and the response contents to form a VSE Transaction
 */
public interface SpecTransactionProcessor {

    /**
     * The name is used as the transaction's operation. Either content may fail; implementations
     * throw SpecStrategyException.
     */
    VseBundleTransaction createTransaction(String name, SpecTransContent request, SpecTransContent response);

}
