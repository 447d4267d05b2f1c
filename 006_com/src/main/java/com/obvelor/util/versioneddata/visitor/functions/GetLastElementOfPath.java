package com.obvelor.util.versioneddata.visitor.functions;

import com.google.common.base.Function;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Gives the last name of a path (the item's own name); null for an empty path.
 */
public final class GetLastElementOfPath implements Function<List<String>, String> {

    public static GetLastElementOfPath getLastElementOfPath() {
        return new GetLastElementOfPath();
    }

    @Override
    public String apply(@Nullable List<String> path) {
        return path == null || path.isEmpty() ? null : path.get(path.size() - 1);
    }
}
