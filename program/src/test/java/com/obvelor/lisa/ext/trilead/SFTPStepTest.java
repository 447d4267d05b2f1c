package com.obvelor.lisa.ext.trilead;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRuns;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The SFTP step moves a file to a server on this machine and back, over SFTP and over FTP. */
class SFTPStepTest {

    @TempDir
    Path root;

    private TestExec run(String protocol, int port) throws Exception {
        TestCase tc = TestRuns.load(getClass(), "transfer.tst");
        for (String step : new String[] { "put", "get" }) {
            SFTPStepSettings s = ((SFTPStep) tc.getNode(step)).getSettings();
            s.setProtocol(protocol);
            s.setPort(String.valueOf(port));
        }
        TestExec ts = TestRuns.run(tc, null, null);
        assertEquals("moved file", new String(Files.readAllBytes(root.resolve("in.txt"))));
        return ts;
    }

    @Test
    void movesAFileOverSftp() throws Exception {
        SshServer sshd = SSHStepTest.start(root);
        try {
            assertEquals("moved file", run("SFTP", sshd.getPort()).getStateValue("lisa.get.rsp"));
        } finally {
            sshd.stop(true);
        }
    }

    @Test
    void movesAFileOverFtp() throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("tester");
        user.setPassword("secret");
        user.setHomeDirectory(root.toString());
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        FtpServer server = factory.createServer();
        server.start();
        try {
            int port = factory.getListener("default").getPort();
            assertEquals("moved file" + System.lineSeparator(), run("FTP", port).getStateValue("lisa.get.rsp"));
        } finally {
            server.stop();
            new File("in.txt").delete();
        }
    }
}
