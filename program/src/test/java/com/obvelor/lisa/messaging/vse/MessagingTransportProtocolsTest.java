package com.obvelor.lisa.messaging.vse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.obvelor.lisa.vse.stateful.protocol.ProtocolInfo;

/**
 * The messaging transport protocols are registered for service virtualization through the type map, as
 * transports that take data protocols, and VSE makes each handler from its entry.
 */
class MessagingTransportProtocolsTest {

    @ParameterizedTest
    @ValueSource(strings = { "com.obvelor.lisa.vse.stateful.protocol.messaging.jms.JmsProtocolHandler",
            "com.obvelor.lisa.vse.stateful.protocol.messaging.mq.MQProtocolHandler",
            "com.obvelor.lisa.messaging.vse.JmsTransportProtocol",
            "com.obvelor.lisa.messaging.providers.ibmmq.vse.IbmMqTransportProtocol" })
    void isAHybridTransportVseCanMake(String className) {
        ProtocolInfo pi = ProtocolInfo.getProtocolInfo(className);

        assertNotNull(pi, className);
        assertEquals(ProtocolInfo.Type.HYBRID, pi.getType());
        assertEquals(className, pi.createTransportProtocol().getClass().getName());
    }
}
