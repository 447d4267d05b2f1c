package com.obvelor.lisa.vse.stateful.protocol.messaging;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.stateful.protocol.messaging.jms.JmsVSERespWorkflowControlFilter;

class MessagingVSERespWorflowControlFilterTest {

    @Test
    void emptyResponseListIsDone() throws Exception {
        TestExec texec = TestExec.makeSimpleTestExec();
        texec.setStateObject(MessagingVSERespWorflowControlFilter.TEMP_VSE_RESPONSE_LIST_KEY, new ArrayList<Object>());

        new JmsVSERespWorkflowControlFilter().subPreFilter(texec);

        assertEquals("true", texec.getStateString(MessagingVSERespWorflowControlFilter.DONE_KEY, null));
    }
}
