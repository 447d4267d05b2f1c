package com.obvelor.lisa.jms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** A session mode stored by its acknowledge constant and resolved again, as the JMS session asset does. */
class JmsSessionModeTest {

    @Test
    void transactedModeComesBackFromItsConstant() {
        assertEquals(JmsSessionMode.TRANS, JmsSessionMode.getJmsSessionMode(JmsSessionMode.TRANS.getAcknowledgeMode()));
    }
}
