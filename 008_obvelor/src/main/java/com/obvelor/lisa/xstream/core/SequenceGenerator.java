package com.obvelor.lisa.xstream.core;

/*
 * Uses a counter, starting at a specified offset, with each call to next() returns a new sequential reference id as a String.
 */
public class SequenceGenerator implements ReferenceByIdMarshaller.IDGenerator {

    private int counter;

    public SequenceGenerator(int startWithSequence) {
      counter = startWithSequence;
    }

    /**
     * The item is ignored, so ids depend only on call order. For example, a start of 5 gives "5",
     * "6", "7".
     */
    public String next(Object item) {
        return String.valueOf(counter++);
    }
    
}
