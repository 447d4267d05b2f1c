package com.obvelor.util.versioneddata.visitor.predicates;

import com.google.common.base.Predicate;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Accepts the paths holding a given name.
 */
public final class PathContains implements Predicate<List<String>> {

    private final String name;

    private PathContains(String name) {
        this.name = name;
    }

    public static PathContains pathContains(String name) {
        return new PathContains(name);
    }

    @Override
    public boolean apply(@Nullable List<String> path) {
        return path != null && path.contains(name);
    }
}
