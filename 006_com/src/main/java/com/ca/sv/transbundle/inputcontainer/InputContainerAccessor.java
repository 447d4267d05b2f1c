package com.ca.sv.transbundle.inputcontainer;

import java.util.List;

public interface InputContainerAccessor {
    /**
     * @return An Iterator of all content in the input container
     */
    ContentIterator getIterator();
    /**
     * Returns what has not been claimed through this accessor's iterators, not a copy, so later
     * claims change the list.
     */
    List<ContentObject> getUnclaimedContent();
}
