package com.obvelor.lisa.remote.transactions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TransactionFrameTest {

    /** A leaf whose empty child list was created by getChildren still counts as one level. */
    @Test
    void leafWithEmptyChildListCountsOnce() {
        TransactionFrame root = new TransactionFrame();
        TransactionFrame child = new TransactionFrame();
        child.setParent(root);
        root.addChild(child);
        child.getChildren();
        assertEquals(2, root.depth());
    }

    /** Text holding "]]>", "}}>" or markup characters comes back unchanged from the XML form. */
    @Test
    void xmlRoundTripKeepsCdataTerminatorAndBaggageText() {
        TransactionFrame frame = new TransactionFrame();
        frame.setSource("a]]>b");
        frame.setState("x]]>y}}>z");
        Map bag = new HashMap();
        bag.put("k&<", "v<&");
        frame.setBag(bag);

        TransactionFrame read = new TransactionFrame(true).fromXML(frame.toXML());

        assertEquals(frame.getFrameId(), read.getFrameId());
        assertEquals("a]]>b", read.getSource());
        assertEquals("x]]>y}}>z", read.getStateCompressed());
        assertEquals("v<&", read.getBag().get("k&<"));
    }
}
