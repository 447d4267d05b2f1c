package com.obvelor.lisa.ext.trilead;

import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Element;
import com.obvelor.lisa.test.TestEvent;

/**
 * Moves files over SFTP, SCP or FTP: the protocol in the settings picks the engine that runs the
 * command; the engine's result is the step's response.
 */
@Step(nameKey = "com.obvelor.lisa.ext.trilead.SFTPStep.name", descriptionKey = "com.obvelor.lisa.ext.trilead.SFTPStep.description", moduleKey = "com.obvelor.lisa.core.ModuleCore", category = "externalNodes", controller = "com.obvelor.lisa.ext.trilead.SFTPStepController", editor = "com.obvelor.lisa.ext.trilead.SFTPStepEditor", iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.sftp", iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.sftp.lg")
public class SFTPStep extends TestNode {
	public static final String KEY = "lisa.sftpstep.key";

	private static final SFTPEngine sftpEngine = new SFTPEngine();
	private static final SCPEngine scpEngine = new SCPEngine();
	private static final FTPEngine ftpEngine = new FTPEngine();

	private SFTPStepSettings settings;

	public static SFTPEngine getSFTPEngine() {
		return sftpEngine;
	}

	public static SCPEngine getSCPEngine() {
		return scpEngine;
	}

	public static FTPEngine getFTPEngine() {
		return ftpEngine;
	}

	public SFTPStepSettings getSettings() {
		return settings;
	}

	public void setSettings(SFTPStepSettings settings) {
		this.settings = settings;
	}

	public String getTypeName() {
		return ModuleCore.resources.get("com.obvelor.lisa.ext.trilead.SFTPStep.name");
	}

	protected void execute(TestExec ts) throws TestRunException {
		if (settings == null)
			throw new TestRunException(name, "No settings", null);
		String protocol = settings.getProtocol();
		long start = System.currentTimeMillis();
		String msg;
		try {
			if ("SCP".equalsIgnoreCase(protocol))
				msg = scpEngine.execute(settings, ts);
			else if ("FTP".equalsIgnoreCase(protocol))
				msg = ftpEngine.execute(settings, ts);
			else
				msg = sftpEngine.execute(settings, ts);
		} catch (TestRunException e) {
			ts.setLastResponse(null);
			throw e;
		} catch (Exception e) {
			ts.setLastResponse(null);
			throw new TestRunException(name, e.getMessage(), e);
		}
		ts.raiseEvent(TestEvent.EVENT_EXECTIME, name, String.valueOf(System.currentTimeMillis() - start), false, quiet);
		ts.setLastResponse(msg);
		ts.raiseEvent(TestEvent.EVENT_NODERESPONSE, name, msg, false);
	}

	public void initialize(TestCase test, Element node) throws TestDefException {
		SFTPStepSettings s = new SFTPStepSettings();
		s.setHostname(XMLUtils.findChildGetItsText(node, "hostname"));
		if (StrUtil.isEmpty(s.getHostname()))
			throw new TestDefException(name, "Need a host", null);
		s.setPort(XMLUtils.findChildGetItsText(node, "port"));
		s.setUsername(XMLUtils.findChildGetItsText(node, "username"));
		s.setPassword(XMLUtils.findChildGetItsText(node, "password"));
		s.setAuth(XMLUtils.findChildGetItsText(node, "auth"));
		s.setPrivateKey(XMLUtils.findChildGetItsText(node, "privateKey"));
		s.setPrivateKeyPass(XMLUtils.findChildGetItsText(node, "privateKeyPass"));
		s.setProtocol(XMLUtils.findChildGetItsText(node, "protocol"));
		s.setCommand(XMLUtils.findChildGetItsText(node, "command"));
		s.setPath(XMLUtils.findChildGetItsText(node, "path"));
		s.setFilename(XMLUtils.findChildGetItsText(node, "filename"));
		s.setContent(XMLUtils.findChildGetItsText(node, "content"));
		s.setSite(XMLUtils.findChildGetItsText(node, "site"));
		s.setSaveToFile(StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(node, "saveToFile"), false));
		s.setDestFile(XMLUtils.findChildGetItsText(node, "destFile"));
		settings = s;
	}

	public void writeSubXML(PrintWriter pw) {
		if (settings == null)
			return;
		SFTPStepSettings s = settings;
		XMLUtils.streamTagAndChild(pw, "hostname", StrUtil.safeString(s.getHostname()));
		XMLUtils.streamTagAndChild(pw, "port", StrUtil.safeString(s.getPort()));
		XMLUtils.streamTagAndChild(pw, "username", StrUtil.safeString(s.getUsername()));
		XMLUtils.streamTagAndChild(pw, "password", StrUtil.safeString(s.getPassword()));
		XMLUtils.streamTagAndChild(pw, "auth", StrUtil.safeString(s.getAuth()));
		XMLUtils.streamTagAndChild(pw, "privateKey", StrUtil.safeString(s.getPrivateKey()));
		XMLUtils.streamTagAndChild(pw, "privateKeyPass", StrUtil.safeString(s.getPrivateKeyPass()));
		XMLUtils.streamTagAndChild(pw, "protocol", StrUtil.safeString(s.getProtocol()));
		XMLUtils.streamTagAndChild(pw, "command", StrUtil.safeString(s.getCommand()));
		XMLUtils.streamTagAndChild(pw, "path", StrUtil.safeString(s.getPath()));
		XMLUtils.streamTagAndChild(pw, "filename", StrUtil.safeString(s.getFilename()));
		XMLUtils.streamTagAndChild(pw, "content", StrUtil.safeString(s.getContent()));
		XMLUtils.streamTagAndChild(pw, "site", StrUtil.safeString(s.getSite()));
		XMLUtils.streamTagAndChild(pw, "saveToFile", String.valueOf(s.isSaveToFile()));
		XMLUtils.streamTagAndChild(pw, "destFile", StrUtil.safeString(s.getDestFile()));
	}
}
