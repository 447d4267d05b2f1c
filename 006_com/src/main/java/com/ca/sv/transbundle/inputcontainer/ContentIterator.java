package com.ca.sv.transbundle.inputcontainer;

import java.util.NoSuchElementException;

/**
 * Another View interface into the Input Container. This is used internally. You shouldn't need to use this directly
 */
public interface ContentIterator {
    /**
     * @return A ContentObject without removing it from the InputContainer.
     */
    ContentObject peek() throws NoSuchElementException;
    /**
     * @return A ContentObject permanently removing it from the InputContainer.
     */
    ContentObject claim() throws NoSuchElementException;
    /**
     * Get the current element and move to the next element.
     */
    void skip() throws NoSuchElementException;
    /**
     * A value already peeked but not yet claimed or skipped counts as a next element.
     */
    boolean hasNext();
}
