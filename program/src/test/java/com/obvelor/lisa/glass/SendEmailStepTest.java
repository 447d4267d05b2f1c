package com.obvelor.lisa.glass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRuns;

import javax.mail.internet.MimeMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The send-e-mail step delivers its message to an SMTP server on this machine. */
class SendEmailStepTest {

    @Test
    void deliversTheMessageToTheSmtpServer() throws Exception {
        int port = TestRuns.freePort();
        GreenMail smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        try {
            TestCase tc = TestRuns.load(getClass(), "send-mail.tst");
            List<String> steps = new ArrayList<>();
            TestExec ts = TestRuns.exec(tc, null, steps);
            ts.setStateValue("smtpPort", String.valueOf(port));
            ts.setStateValue("to", "ann@example.com, bob@example.com");
            ts.setStateValue("run", "42");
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

    @Test
    void cloneKeepsItsOwnProperties() throws Exception {
        SendEmailStep step = new SendEmailStep();
        step.setProperties(Map.of("subject", "Run 1"));
        SendEmailStep copy = (SendEmailStep) step.clone();
        copy.setProperties(Map.of("subject", "Run 2"));
        assertEquals("Run 1", step.getProperties().get("subject"));
    }
}
