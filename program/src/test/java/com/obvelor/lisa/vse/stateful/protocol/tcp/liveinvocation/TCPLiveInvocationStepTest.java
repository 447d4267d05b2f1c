package com.obvelor.lisa.vse.stateful.protocol.tcp.liveinvocation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;
import com.obvelor.lisa.vse.stateful.protocol.tcp.playback.Transaction;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

class TCPLiveInvocationStepTest {

    @Test
    void sslToTheClientOnlyTalksPlainToTheLiveServer() throws Exception {
        try (ServerSocket live = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            live.setSoTimeout(10000);
            Thread server = new Thread(() -> {
                try (Socket s = live.accept()) {
                    new DataInputStream(s.getInputStream()).readFully(new byte[4]);
                    s.getOutputStream().write("pong".getBytes(StandardCharsets.US_ASCII));
                } catch (IOException ignored) {
                }
            });
            server.start();
            TCPLiveInvocationStep step = new TCPLiveInvocationStep("127.0.0.1", String.valueOf(live.getLocalPort()), true) {
                @Override
                protected boolean writeRequest(TestExec env, Socket socket, Transaction transaction) throws IOException {
                    socket.getOutputStream().write("ping".getBytes(StandardCharsets.US_ASCII));
                    return true;
                }
            };
            step.setUseSSLToClient(true);
            step.setOutputAsObject(true);
            TestExec ts = TestExec.makeSimpleTestExec();
            ts.setStateObject("lisa.vse.tcp.current.transaction", new Transaction(null, null, true, "1"));

            step.execute(ts);
            server.join(10000);

            List<?> responses = (List<?>) ts.getStateObject(TCPLiveInvocationStep.DEFAULT_RESPONSE_PROPERTY);
            assertNotNull(responses);
            assertEquals("pong", new String(((TransientResponse) responses.get(0)).getBodyBytes(), StandardCharsets.US_ASCII));
        }
    }
}
