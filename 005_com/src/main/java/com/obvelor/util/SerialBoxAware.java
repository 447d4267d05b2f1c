package com.obvelor.util;

/**
 * An object that a {@link SerialBox} tells before it writes the object out and after it has read
 * the object back in.
 */
public interface SerialBoxAware {

    /**
     * Called before the box serializes this object.
     */
    void willBox(SerialBox box);

    /**
     * Called after the box has deserialized this object.
     */
    void didUnbox(SerialBox box);
}
