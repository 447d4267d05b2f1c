package com.ca.sv.transbundle.strategy;

import com.ca.sv.transbundle.VseBundleTransaction;

import java.util.List;

/**
 * Interface representing the set spec content configured.
 */
public interface SpecContent {
    /**
     * Every transaction produced for one content object.
     */
    List<VseBundleTransaction> getTransactions();
}
