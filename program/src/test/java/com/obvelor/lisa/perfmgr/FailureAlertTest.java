package com.obvelor.lisa.perfmgr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.testing.StagedSuite;

/**
 * When a suite fails as a whole, the failure alert mails the NOTIFY_ON_FAIL recipients of its
 * configuration through an SMTP server on this machine.
 */
class FailureAlertTest {

    @Test
    void mailsTheRecipientsWhenTheTestFails(@TempDir File dir) throws Exception {
        // the alert mails to the configured host on SMTP's own port
        GreenMail smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        try {
            System.setProperty(FailureAlert.EMAIL_SERVER, "127.0.0.1");
            File cfg = new File(dir, "alert.config");
            Files.write(cfg.toPath(), "NOTIFY_ON_FAIL=ops@example.com\n".getBytes("UTF-8"));
            StagedSuite ss = new StagedSuite();
            new FailureAlert(ss, cfg.getPath());
            ss.testEvent(new TestEvent(null, null, null, 0, 0, TestEvent.EVENT_TESTDEFERROR, "bad", "broken", null, null));

            assertTrue(smtp.waitForIncomingEmail(10000, 1));
            MimeMessage got = smtp.getReceivedMessages()[0];
            assertEquals("ops@example.com", ((InternetAddress) got.getAllRecipients()[0]).getAddress());
            assertTrue(got.getSubject().startsWith("LISA Test Failure"));
        } finally {
            smtp.stop();
            System.clearProperty(FailureAlert.EMAIL_SERVER);
        }
    }
}
