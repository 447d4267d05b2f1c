package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.Companion;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.AESCrypto;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.security.GeneralSecurityException;

import org.apache.commons.codec.DecoderException;
import org.w3c.dom.Element;

/**
 * Sends the HTTP requests of a test through a web proxy: when the test starts, the proxy's
 * hosts, ports, the hosts reached without it and its account are put in the properties the HTTP
 * steps read (lisa.http.webProxy.*). The credential is kept encrypted.
 */
@Companion(
        nameKey = "com.obvelor.lisa.test.WebProxyCompanion.name",
        descriptionKey = "com.obvelor.lisa.test.WebProxyCompanion.description",
        moduleKey = "com.obvelor.lisa.core.ModuleCore",
        category = "knowncomps",
        controller = "com.obvelor.lisa.editor.CompanionController",
        editor = "com.obvelor.lisa.editor.WebProxyCompEditor"
)
public class WebProxyCompanion extends CompanionBase {

	private static final long serialVersionUID = 1L;

	private static final String HOST = "host";
	private static final String PORT = "port";
	private static final String NON_PROXY_HOSTS = "nonProxyHosts";
	private static final String SSL_HOST = "sslHost";
	private static final String SSL_PORT = "sslPort";
	private static final String SSL_NON_PROXY_HOSTS = "sslNonProxyHosts";
	private static final String ACCOUNT = "account";
	private static final String CREDENTIAL_ENC = "credentialEnc";

	private static final String STATE = "lisa.http.webProxy.";

	private String host;
	private String port;
	private String nonProxyHosts;
	private String sslHost;
	private String sslPort;
	private String sslNonProxyHosts;
	private String account;
	private String credential;

	@Override
	public String getTypeName() {
		return ModuleLegacy.resources.get("test.webproxy.typeNameMsg");
	}

	@Override
	public Object getCustomParams() {
		return this;
	}

	@Override
	public void initialize(Element e) throws TestDefException {
		host = XMLUtils.findChildGetItsText(e, HOST);
		port = XMLUtils.findChildGetItsText(e, PORT);
		nonProxyHosts = XMLUtils.findChildGetItsText(e, NON_PROXY_HOSTS);
		sslHost = XMLUtils.findChildGetItsText(e, SSL_HOST);
		sslPort = XMLUtils.findChildGetItsText(e, SSL_PORT);
		sslNonProxyHosts = XMLUtils.findChildGetItsText(e, SSL_NON_PROXY_HOSTS);
		account = XMLUtils.findChildGetItsText(e, ACCOUNT);
		String enc = XMLUtils.findChildGetItsText(e, CREDENTIAL_ENC);
		try {
			credential = StrUtil.isEmpty(enc) ? null : AESCrypto.decrypt(enc);
		} catch (GeneralSecurityException | DecoderException ex) {
			throw new TestDefException(getName(), ex.getMessage(), ex);
		}
	}

	@Override
	public void writeSubXML(PrintWriter pw) {
		XMLUtils.streamTagAndChild(pw, HOST, StrUtil.safeString(host));
		XMLUtils.streamTagAndChild(pw, PORT, StrUtil.safeString(port));
		XMLUtils.streamTagAndChild(pw, NON_PROXY_HOSTS, StrUtil.safeString(nonProxyHosts));
		XMLUtils.streamTagAndChild(pw, SSL_HOST, StrUtil.safeString(sslHost));
		XMLUtils.streamTagAndChild(pw, SSL_PORT, StrUtil.safeString(sslPort));
		XMLUtils.streamTagAndChild(pw, SSL_NON_PROXY_HOSTS, StrUtil.safeString(sslNonProxyHosts));
		XMLUtils.streamTagAndChild(pw, ACCOUNT, StrUtil.safeString(account));
		XMLUtils.streamTagAndChild(pw, CREDENTIAL_ENC, encrypt(credential));
	}

	@Override
	public void testStarting(TestExec ts) throws TestRunException {
		setState(ts, "host", host);
		setState(ts, "port", port);
		setState(ts, "nonProxyHosts", nonProxyHosts);
		setState(ts, "ssl.host", sslHost);
		setState(ts, "ssl.port", sslPort);
		setState(ts, "ssl.nonProxyHosts", sslNonProxyHosts);
		setState(ts, "host.account", account);
		if (!StrUtil.isEmpty(credential))
			ts.setStateObject(STATE + "host.credential.encrypted", encrypt(credential));
	}

	private static String encrypt(String s) {
		if (StrUtil.isEmpty(s))
			return "";
		try {
			return AESCrypto.encrypt(s);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void setState(TestExec ts, String key, String value) {
		if (!StrUtil.isEmpty(value))
			ts.setStateObject(STATE + key, ts.parseInState(value));
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getNonProxyHosts() {
		return nonProxyHosts;
	}

	public void setNonProxyHosts(String nonProxyHosts) {
		this.nonProxyHosts = nonProxyHosts;
	}

	public String getSSLHost() {
		return sslHost;
	}

	public void setSSLHost(String sslHost) {
		this.sslHost = sslHost;
	}

	public String getSSLPort() {
		return sslPort;
	}

	public void setSSLPort(String sslPort) {
		this.sslPort = sslPort;
	}

	public String getSSLNonProxyHosts() {
		return sslNonProxyHosts;
	}

	public void setSSLNonProxyHosts(String sslNonProxyHosts) {
		this.sslNonProxyHosts = sslNonProxyHosts;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getCredential() {
		return credential;
	}

	public void setCredential(String credential) {
		this.credential = credential;
	}
}
