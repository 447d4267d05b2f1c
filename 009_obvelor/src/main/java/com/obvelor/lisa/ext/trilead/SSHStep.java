package com.obvelor.lisa.ext.trilead;

import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.model.StepWithErrorHandler;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.trilead.ssh2.ChannelCondition;
import com.trilead.ssh2.Connection;
import com.trilead.ssh2.Session;
import com.trilead.ssh2.StreamGobbler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import com.obvelor.lisa.test.TestEvent;

/**
 * Runs a command on an SSH server: as a plain remote command, or typed into an interactive login
 * shell after the shell has shown the expected text. The response is the command's output
 * (standard error when the exit status is not 0); the exit status goes to ssh.last.exitstatus.
 */
@Step(nameKey = "com.obvelor.lisa.ext.trilead.SSHStep.name", descriptionKey = "com.obvelor.lisa.ext.trilead.SSHStep.description", moduleKey = "com.obvelor.lisa.core.ModuleCore", category = "externalNodes", controller = "com.obvelor.lisa.ext.trilead.SSHStepController", editor = "com.obvelor.lisa.ext.trilead.SSHStepEditor", iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.ssh", iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.ssh.lg")
public class SSHStep extends TestNode implements StepWithErrorHandler {
	private static Log log = LogFactory.getLog("com.obvelor.lisa.ext.ssh");

	public static final String KEY = "lisa.sshstep.key";
	public static final String EXIT_STATUS_PROP = "ssh.last.exitstatus";
	public static final String MODE_NON_INTERACTIVE = "Non-Interactive Command";
	public static final String MODE_INTERACTIVE = "Interactive Login Shell";
	public static final String[] MODE_ARR = { MODE_NON_INTERACTIVE, MODE_INTERACTIVE };

	private static final long TIMEOUT = 60000L;

	private String username;
	private String password;
	private String hostname;
	private String port = "22";
	private String auth = TrileadConnectionFactory.AUTH_PASSWORD;
	private String privateKey;
	private String privateKeyPass;
	private String command;
	private String intCommand;
	private String intExpect;
	private String mode = MODE_NON_INTERACTIVE;
	private String errorNode = "fail";

	public String getTypeName() {
		return ModuleCore.resources.get("com.obvelor.lisa.ext.trilead.SSHStep.name");
	}

	/** Runs the command on the session and waits for it to end. */
	public static SSHResult execSSHCommand(Session sess, String command) throws IOException {
		sess.execCommand(command);
		return collect(sess);
	}

	/**
	 * Starts a login shell on the session, waits until its output holds expect (when one is given),
	 * types the command and leaves the shell.
	 */
	public static SSHResult execInteractiveCommand(Session sess, String expect, String command) throws IOException {
		sess.requestDumbPTY();
		sess.startShell();
		InputStream in = sess.getStdout();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (!StrUtil.isEmpty(expect)) {
			long end = System.currentTimeMillis() + TIMEOUT;
			byte[] buf = new byte[4096];
			while (out.toString().indexOf(expect) < 0) {
				if (System.currentTimeMillis() > end)
					throw new IOException("Timed out waiting for \"" + expect + "\"");
				if ((sess.waitForCondition(ChannelCondition.STDOUT_DATA | ChannelCondition.EOF, 1000) & (ChannelCondition.STDOUT_DATA | ChannelCondition.EOF)) == 0)
					continue;
				int n = in.read(buf);
				if (n < 0)
					throw new IOException("Shell ended before \"" + expect + "\" appeared");
				out.write(buf, 0, n);
			}
		}
		OutputStream stdin = sess.getStdin();
		stdin.write((StrUtil.safeString(command) + "\nexit\n").getBytes());
		stdin.flush();
		SSHResult rest = collect(sess);
		return new SSHResult(out.toString() + rest.getStdout(), rest.getStderr(), rest.getExitStatus());
	}

	private static SSHResult collect(Session sess) throws IOException {
		StreamGobbler stdout = new StreamGobbler(sess.getStdout());
		StreamGobbler stderr = new StreamGobbler(sess.getStderr());
		String out = readAll(stdout);
		String err = readAll(stderr);
		sess.waitForCondition(ChannelCondition.EXIT_STATUS, TIMEOUT);
		return new SSHResult(out, err, sess.getExitStatus());
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) >= 0)
			bytes.write(buf, 0, n);
		in.close();
		return bytes.toString();
	}

	protected void execute(TestExec ts) throws TestRunException {
		String tsHostname = ts.parseInState(hostname);
		String tsUsername = ts.parseInState(username);
		String tsAuth = ts.parseInState(auth);
		Connection conn = null;
		boolean invalidate = true;
		try {
			conn = TrileadConnectionFactory.getConnection(tsHostname, Integer.parseInt(ts.parseInState(port)), tsUsername,
					ts.parseInState(password), tsAuth, ts.parseInState(privateKey), ts.parseInState(privateKeyPass));
			long start = System.currentTimeMillis();
			Session sess = conn.openSession();
			SSHResult result;
			try {
				if (MODE_INTERACTIVE.equals(mode)) {
					ts.raiseEvent(TestEvent.EVENT_REQUEST, name, intCommand, false);
					result = execInteractiveCommand(sess, ts.parseInState(intExpect), ts.parseInState(intCommand));
				} else {
					ts.raiseEvent(TestEvent.EVENT_REQUEST, name, command, false);
					result = execSSHCommand(sess, ts.parseInState(command));
				}
			} finally {
				sess.close();
			}
			invalidate = false;
			ts.raiseEvent(TestEvent.EVENT_EXECTIME, name, String.valueOf(System.currentTimeMillis() - start), false, quiet);
			String msg = result.getStdout();
			if (result.getExitStatus() != null) {
				if (result.getExitStatus().intValue() != 0)
					msg = result.getStderr();
				ts.setStateValue(EXIT_STATUS_PROP, result.getExitStatus());
			}
			ts.setLastResponse(msg);
			ts.raiseEvent(TestEvent.EVENT_NODERESPONSE, name, msg, false);
		} catch (Exception e) {
			log.debug("SSH step failed", e);
			ts.setLastResponse(null);
			raiseNodeFailedEvent(ts, errorNode, name, LisaException.exceptionToString(getTypeName(), name, e.getMessage(), e, true), null);
		} finally {
			TrileadConnectionFactory.cleanupConnection(conn, tsHostname, tsUsername, tsAuth, invalidate);
		}
	}

	public void initialize(TestCase test, Element node) throws TestDefException {
		username = XMLUtils.findChildGetItsText(node, "username");
		password = XMLUtils.findChildGetItsText(node, "password");
		hostname = XMLUtils.findChildGetItsText(node, "hostname");
		if (StrUtil.isEmpty(hostname))
			throw new TestDefException(name, "Need a host", null);
		port = or(XMLUtils.findChildGetItsText(node, "port"), "22");
		auth = or(XMLUtils.findChildGetItsText(node, "auth"), TrileadConnectionFactory.AUTH_PASSWORD);
		privateKey = XMLUtils.findChildGetItsText(node, "privateKey");
		privateKeyPass = XMLUtils.findChildGetItsText(node, "privateKeyPass");
		command = XMLUtils.findChildGetItsText(node, "command");
		intCommand = XMLUtils.findChildGetItsText(node, "intCommand");
		intExpect = XMLUtils.findChildGetItsText(node, "intExpect");
		mode = or(XMLUtils.findChildGetItsText(node, "mode"), MODE_NON_INTERACTIVE);
		errorNode = or(XMLUtils.findChildGetItsText(node, "onError"), "fail");
	}

	private static String or(String s, String def) {
		return StrUtil.isEmpty(s) ? def : s;
	}

	public void writeSubXML(PrintWriter pw) {
		XMLUtils.streamTagAndChild(pw, "username", StrUtil.safeString(username));
		XMLUtils.streamTagAndChild(pw, "password", StrUtil.safeString(password));
		XMLUtils.streamTagAndChild(pw, "hostname", StrUtil.safeString(hostname));
		XMLUtils.streamTagAndChild(pw, "port", StrUtil.safeString(port));
		XMLUtils.streamTagAndChild(pw, "auth", StrUtil.safeString(auth));
		XMLUtils.streamTagAndChild(pw, "privateKey", StrUtil.safeString(privateKey));
		XMLUtils.streamTagAndChild(pw, "privateKeyPass", StrUtil.safeString(privateKeyPass));
		XMLUtils.streamTagAndChild(pw, "command", StrUtil.safeString(command));
		XMLUtils.streamTagAndChild(pw, "intCommand", StrUtil.safeString(intCommand));
		XMLUtils.streamTagAndChild(pw, "intExpect", StrUtil.safeString(intExpect));
		XMLUtils.streamTagAndChild(pw, "mode", StrUtil.safeString(mode));
		XMLUtils.streamTagAndChild(pw, "onError", StrUtil.safeString(errorNode));
	}

	public String getOnError() {
		return errorNode;
	}

	public void setOnError(String stepName) {
		errorNode = stepName;
	}

	public String getUsername() { return username; }
	public void setUsername(String username) { this.username = username; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
	public String getHostname() { return hostname; }
	public void setHostname(String hostname) { this.hostname = hostname; }
	public String getPort() { return port; }
	public void setPort(String port) { this.port = port; }
	public String getAuth() { return auth; }
	public void setAuth(String auth) { this.auth = auth; }
	public String getPrivateKey() { return privateKey; }
	public void setPrivateKey(String privateKey) { this.privateKey = privateKey; }
	public String getPrivateKeyPass() { return privateKeyPass; }
	public void setPrivateKeyPass(String privateKeyPass) { this.privateKeyPass = privateKeyPass; }
	public String getCommand() { return command; }
	public void setCommand(String command) { this.command = command; }
	public String getIntCommand() { return intCommand; }
	public void setIntCommand(String intCommand) { this.intCommand = intCommand; }
	public String getIntExpect() { return intExpect; }
	public void setIntExpect(String intExpect) { this.intExpect = intExpect; }
	public String getMode() { return mode; }
	public void setMode(String mode) { this.mode = mode; }
	public String getErrorNode() { return errorNode; }
	public void setErrorNode(String errorNode) { this.errorNode = errorNode; }
}
