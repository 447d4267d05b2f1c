/*
 * Immutable status value with two construction paths. One records any state with a message and no
 * collections. The other always records COMPLETED together with the produced transactions and the
 * ignored content. The collection getters return unmodifiable views, or null when no collection
 * was given.
 */
package com.ca.sv.transbundle.inputprocessor;

import com.ca.sv.transbundle.TransactionInfo;
import com.ca.sv.transbundle.inputcontainer.ContentObject;

import java.util.Collection;
import java.util.Collections;

/**
 * creates an instance of InputProcessorStatus for the specific status, transactions and ignored content.
 */
class InputProcessorStatusImpl implements InputProcessorStatus {
    private final Collection<TransactionInfo> added;

    private final Collection<ContentObject> ignored;

    private final String statusString;

    private final InputProcessorStatusEnum state;


    /**
     * Used for states other than COMPLETED; both collection getters then return null, not empty
     * collections.
     */
    InputProcessorStatusImpl(String status, InputProcessorStatusEnum state) {
        this.statusString = status;
        this.state = state;
        this.added =null;
        this.ignored=null;
    }

    /**
     * The state is fixed to COMPLETED whatever collections are passed, including null ones.
     */
    InputProcessorStatusImpl(String status, Collection<TransactionInfo> added, Collection<ContentObject>ignored){
        this.statusString = status;
        this.state = InputProcessorStatusEnum.COMPLETED;
        this.added=added;
        this.ignored = ignored;
    }


    @Override
    public String getStatusOutput() {
        return this.statusString;
    }


    @Override
    public InputProcessorStatusEnum getStatus() {
        return this.state;
    }


    @Override
    public Collection<ContentObject> getIgnored() {
        // The view wraps the caller's collection without copying it, so later changes to that
        // collection still show through.
        if(ignored==null) return null;
        return Collections.unmodifiableCollection(ignored);
    }


    @Override
    public Collection<TransactionInfo> getTransactions() {
        if(added  == null) return null;
        return Collections.unmodifiableCollection(this.added);
    }


}
