/*
 * Applies one parsed Term to a list, returning a new list of the entries whose JSON, taken through
 * the given JsonRetriever, matches, in their original order; the input list is left unchanged.
 */
package com.ca.sv.remote;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

class Filter implements Serializable {

    private Term term;

    /**
     * The query text is parsed into a Term tree once, here.
     */
    Filter(String query) {
        this.term = new Term(query);
    }

    Filter(Term term) {
        this.term = term;
    }

    <T> List<T> filterList(List<T> entries, JsonRetriever<T> jsonRetriever) {
        List<T> filteredEntries = new ArrayList<>();
        for (T entry : entries) {
            if (term.matches(jsonRetriever.getJSON(entry))) {
                filteredEntries.add(entry);
            }
        }
        return filteredEntries;
    }
}
