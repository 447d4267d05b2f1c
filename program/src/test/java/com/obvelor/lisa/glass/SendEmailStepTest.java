package com.obvelor.lisa.glass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestExec;

import javax.mail.internet.MimeMessage;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Issue 17: the send-e-mail step delivers its message to an SMTP server on this machine. */
class SendEmailStepTest {

    @Test
    void deliversTheMessageToTheSmtpServer() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        GreenMail smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        try {
            File tst = new File(SendEmailStepTest.class.getResource("send-mail.tst").toURI());
            TestCase tc = TestCase.loadTestCase(TestCase.openTestCaseDoc(tst.getPath()), null);
            TestExec ts = new TestExec(tc, "run", null, 1, 0);
            ts.setStateValue("smtpPort", String.valueOf(port));
            ts.setStateValue("to", "ann@example.com, bob@example.com");
            ts.setStateValue("run", "42");
            List<String> steps = new ArrayList<>();
            ts.getTestEventMgr().addListener(e -> {
                if (e.getEventId() == TestEvent.EVENT_NODEEXEC)
                    steps.add(e.getShortDesc());
            }, TestEvent.noFilter, true);
            tc.executeTest(ts);

            assertEquals(Arrays.asList("mail", "end"), steps);
            MimeMessage[] got = smtp.getReceivedMessages();
            assertEquals(2, got.length);
            assertEquals("Run 42", got[0].getSubject());
            assertTrue(GreenMailUtil.getBody(got[0]).contains("Result: 42"));
        } finally {
            smtp.stop();
        }
    }
}
