package com.obvelor.lisa.remote.capture;

import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * A ticket whose XML cannot be read is not returned as if it had been read.
 */
class TicketTest {

    @Test
    void unreadableTicketXmlGivesNoTicket() {
        assertNull(new Ticket().fromXML("<ti id='t1' st='open'/>"));
    }
}
