/*
 * Read-only view of an input processor's outcome: its state, a text message, the transactions it
 * produced and the content objects it reports as ignored.
 */
package com.ca.sv.transbundle.inputprocessor;

import com.ca.sv.transbundle.TransactionInfo;
import com.ca.sv.transbundle.inputcontainer.ContentObject;

import java.util.Collection;

/**
 * Interface used for returning status for {@link com.ca.sv.transbundle.inputprocessor.InputProcessor}
 */
public interface InputProcessorStatus {

    InputProcessorStatusEnum getStatus();

    String getStatusOutput();

    Collection<ContentObject> getIgnored();

    Collection<TransactionInfo> getTransactions();
}
