package com.obvelor.lisa.core;

import java.net.URI;

/**
 * Something that opens a kind of resource, such as a file of a given type in an editor.
 */
public interface Loadable {

    void load(URI resourceToLoad);

    /**
     * @return whether this loads the resource
     */
    boolean canLoad(URI resourceToLoad);
}
