package com.obvelor.lisa.web20.types;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class EventAssertionTest {

    @Test
    void bucketCloneDoesNotShareAssertions() {
        EventBucket bucket = new EventBucket();
        EventAssertion assertion = new EventAssertion();
        assertion.setRightOp("Welcome");
        bucket.getAssertions().add(assertion);

        EventBucket copy = (EventBucket) bucket.clone();
        copy.getAssertions().get(0).setRightOp("Goodbye");

        assertEquals("Welcome", assertion.getRightOp());
    }
}
