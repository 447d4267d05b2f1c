package com.obvelor.lisa.utils.emu;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The socket emulator's correction of a typed HTTP response. */
class SocketEmuNodeTest {

    @Test
    void keepsTheContentLengthOfAResponseWithoutABlankLine() {
        assertEquals("HTTP/1.1 204 No Content\r\nContent-Length: 0\r\n",
                SocketEmuNode.ensureHTTPResponseCorrectness("HTTP/1.1 204 No Content\nContent-Length: 0\n"));
    }
}
