package com.obvelor.lisa.remote.plumbing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvelor.jms.JMSException;
import com.obvelor.jms.MessageConsumer;
import com.obvelor.jms.MessageProducer;
import com.obvelor.jms.ObjectMessage;
import com.obvelor.jms.Session;
import com.obvelor.jms.Topic;
import com.obvelor.lisa.test.TestRuns;

import java.io.File;

import org.apache.commons.lang3.mutable.MutableInt;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The console's connection to the agent broker reads the object messages the program sends (an invocation),
 * and none holding a class of another library.
 */
class JMSConsoleClientTest {

    @TempDir
    File dir;

    @Test
    void consoleReadsTheProgramsObjectMessagesOnly() throws Exception {
        TestRuns.startAgentBroker(dir);
        assertTrue(JMSConsoleClient.initConnection());
        Session session = JMSConsoleClient.getMainframeSession();
        Topic topic = session.createTemporaryTopic();
        MessageConsumer in = session.createConsumer(topic);
        MessageProducer out = session.createProducer(topic);
        out.send(session.createObjectMessage(new JMSMethodInvocation("return 1;")));
        out.send(session.createObjectMessage(new MutableInt(1)));

        assertEquals("return 1;", ((JMSMethodInvocation) ((ObjectMessage) in.receive(10000)).getObject()).getCode());
        ObjectMessage other = (ObjectMessage) in.receive(10000);
        assertThrows(JMSException.class, other::getObject);
    }
}
