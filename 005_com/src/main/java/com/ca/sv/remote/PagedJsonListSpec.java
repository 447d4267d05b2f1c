/*
 * Describes how to cut down a list of entries: an optional Term filter, an optional sort on one
 * JSON key and an optional page window, all set through the builder. apply runs them in that
 * order, filter, then sort, then page, reading each entry's JSON through a JsonRetriever. Sorting
 * happens in place, on the caller's own list when no filter is set, and trim writes the clamped
 * offset and limit back into this spec, so one spec reused on lists of different sizes keeps the
 * values clamped for an earlier list.
 */
package com.ca.sv.remote;

import com.google.common.base.Preconditions;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.util.StrUtil;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class PagedJsonListSpec implements Serializable {

    private boolean paging;
    private int offset;
    private int limit;
    private String sortKey;
    private SortDirection sortDirection;
    private Filter filter;

    /**
     * Starts with no paging, no filter and no sorting; each with/no pair writes the same fields,
     * so the last call wins.
     */
    public static class PagedJsonListSpecBuilder {

        private boolean paging = false;
        private int offset = -1;
        private int limit = -1;
        private Filter filter = null;
        private String sortKey = null;
        private SortDirection sortDirection = null;

        private PagedJsonListSpecBuilder() {
        }

        /**
         * Turns paging on; negative or too large values are not rejected here but clamped later by
         * trim.
         */
        public PagedJsonListSpecBuilder forPage(int offset, int limit) {
            this.offset = offset;
            this.limit = limit;
            this.paging = true;
            return this;
        }

        public PagedJsonListSpecBuilder noPaging() {
            this.offset = -1;
            this.limit = -1;
            this.paging = false;
            return this;
        }

        @NonNls
        public PagedJsonListSpecBuilder withQuery(String query) {
            // Rejects empty query text before it is parsed into a Term.
            Preconditions.checkArgument(StrUtil.isNotEmpty(query), "Query must not be empty");
            this.filter = new Filter(query);
            return this;
        }

        public PagedJsonListSpecBuilder withTerm(Term term) {
            Preconditions.checkArgument(term != null, "Term must not be empty");
            this.filter = new Filter(term);
            return this;
        }

        public PagedJsonListSpecBuilder noQuery() {
            this.filter = null;
            return this;
        }

        public PagedJsonListSpecBuilder sortedAsc(String sortKey) {
            this.sortKey = sortKey;
            this.sortDirection = SortDirection.ASC;
            return this;
        }

        public PagedJsonListSpecBuilder sortedDesc(String sortKey) {
            this.sortKey = sortKey;
            this.sortDirection = SortDirection.DESC;
            return this;
        }

        public PagedJsonListSpecBuilder noSorting() {
            this.sortKey = null;
            this.sortDirection = null;
            return this;
        }

        public PagedJsonListSpec build() {
            return new PagedJsonListSpec(this.paging, this.offset, this.limit, this.filter, this.sortKey, this.sortDirection);
        }

    }

    public static PagedJsonListSpecBuilder builder() {
        return new PagedJsonListSpecBuilder();
    }

    private PagedJsonListSpec(boolean paging, int offset, int limit, Filter filter, String sortKey, SortDirection sortDirection) {
        this.paging = paging;
        this.offset = offset;
        this.limit = limit;
        this.sortKey = sortKey;
        this.sortDirection = sortDirection;
        this.filter = filter;
    }

    public int getOffset() {
        return offset;
    }

    public int getLimit() {
        return limit;
    }

    private String getSortKey() {
        return sortKey;
    }

    /**
     * Compares the sort key's values as strings, so numbers sort by their text: "10" comes before
     * "9".
     */
    private <T> int compareKeys(T j1, T j2, JsonRetriever<T> jsonRetriever) {
        return jsonRetriever.getJSON(j1).optQualifiedString(getSortKey()).compareTo(jsonRetriever.getJSON(j2).optQualifiedString(getSortKey()));
    }

    private <T> List<T> filterList(List<T> entries, JsonRetriever<T> jsonRetriever) {
        // Without a filter the same list is returned, so sort then reorders the caller's list.
        return this.filter != null ? this.filter.filterList(entries, jsonRetriever) : entries;
    }

    private <T> void sort(List<T> entries, JsonRetriever<T> jsonRetriever) {
        // Both must be set; the builder always sets or clears them together.
        if (sortKey != null && sortDirection != null) {
            Comparator<T> comparator = (j1, j2) -> compareKeys(j1, j2, jsonRetriever);
            if (sortDirection == SortDirection.DESC) {
                comparator = comparator.reversed();
            }
            entries.sort(comparator);
        }
    }

    /**
     * Clamps the window: offset into 0..size, limit to at least 0 and at most size minus offset.
     * With 10 entries, offset 8 and limit 5 give limit 2 and entries 8 and 9; offset 12 becomes 10
     * and limit 0, an empty list.
     */
    public <T> List<T> trim(List<T> entries) {
        // With paging off or an empty list the same list is returned, not a copy.
        if (!paging || entries.size() == 0) {
            return entries;
        }

        if (offset < 0) {
            offset = 0;
        }

        if (offset > entries.size()) {
            offset = entries.size();
        }

        if (limit < 0) {
            limit = 0;
        }

        if (offset + limit > entries.size()) {
            limit = entries.size() - offset;
        }

        return entries.stream().skip(offset).limit(limit).collect(Collectors.<T>toList());
    }

    /**
     * Apply filtering, sorting and paging to entries.
     * Sorting is done in place on the (filtered) list.
     * Null or empty entries are returned as they are.
     */
    public <T> List<T> apply(List<T> entries, JsonRetriever<T> jsonRetriever) {
        if (entries == null || entries.size() == 0) {
            return entries;
        }

        entries = filterList(entries, jsonRetriever);
        sort(entries, jsonRetriever);
        return trim(entries);
    }

    private enum SortDirection {
        ASC,
        DESC;
    }

}
