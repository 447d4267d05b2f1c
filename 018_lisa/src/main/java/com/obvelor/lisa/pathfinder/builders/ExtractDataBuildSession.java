/*
 * Build session that carries a list of data extraction entries next to the name and frame passed
 * to BuildSession; the list is stored and returned exactly as given.
 */
package com.obvelor.lisa.pathfinder.builders;

import com.obvelor.lisa.remote.transactions.TransactionFrame;

import java.util.List;

public final class ExtractDataBuildSession extends BuildSession {
    private List<ExtractDataEntry> entries;

    public ExtractDataBuildSession(String name, TransactionFrame frame, List<ExtractDataEntry> entries) {
        super(name, frame);
        this.entries = entries;
    }

    /**
     * Returns the data extraction entries.
     */
    public List<ExtractDataEntry> getDataExtractionEntries() {
        return entries;
    }
}
