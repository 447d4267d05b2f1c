package com.obvelor.lisa.ext.trilead;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRuns;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The SSH step of a test case runs a command on an SSH server on this machine (Apache MINA sshd in this JVM). */
class SSHStepTest {

    /** An SSH and SFTP server on loopback with the RSA host key and key exchange that Trilead SSH-2 speaks. */
    static SshServer start(Path root) throws Exception {
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider();
        keys.setAlgorithm("RSA");
        sshd.setKeyPairProvider(keys);
        sshd.setKeyExchangeFactories(NamedFactory.setUpTransformedFactories(false, Arrays.asList(BuiltinDHFactories.dhg14), ServerBuilder.DH2KEX));
        sshd.setPasswordAuthenticator((user, pwd, session) -> "tester".equals(user) && "secret".equals(pwd));
        sshd.setCommandFactory(ProcessShellCommandFactory.INSTANCE);
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(root));
        sshd.start();
        return sshd;
    }

    /** A step with a wrong password after a good one to the same host is refused, not lent the good login. */
    @Test
    void runsACommandAndRefusesAWrongPasswordAfterIt(@TempDir Path dir) throws Exception {
        SshServer sshd = start(dir);
        try {
            TestCase tc = TestRuns.load(getClass(), "ssh.tst");
            SSHStep step = (SSHStep) tc.getNode("ssh");
            step.setPort(String.valueOf(sshd.getPort()));
            TestExec ts = TestRuns.run(tc, null, null);

            assertEquals("hello from ssh\n", ts.getStateValue("lisa.ssh.rsp"));
            assertEquals(0, ts.getStateValue(SSHStep.EXIT_STATUS_PROP));

            step.setPassword("wrong");
            List<Integer> events = new ArrayList<>();
            assertNull(TestRuns.run(tc, events, null).getStateValue(SSHStep.EXIT_STATUS_PROP));
            assertTrue(events.contains(TestEvent.EVENT_ABEND));
        } finally {
            sshd.stop(true);
        }
    }
}
