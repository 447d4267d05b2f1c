/*
 * Keeps CTG listener settings as strings under fixed keys in the HTTP transport configuration
 * store it inherits. The constructor seeds each key this class adds, plus useGateway, with a
 * default or null. Each *Unparsed getter and setter reads or writes the raw string for one key.
 * Each *Parsed method resolves the same key against a TestExec through the inherited getParsed or
 * getParsedBoolean. The locale is kept in its own field outside that store, and createServerInfo
 * passes the TestExec and this configuration to ServerInfo.
 */
package com.obvelor.lisa.vse.stateful.protocol.ctg;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.stateful.protocol.http.HttpTransportProtocolConfiguration;
import com.obvelor.util.versioneddata.Version;

import java.util.Locale;

public final class CTGConfiguration extends HttpTransportProtocolConfiguration
{
  @NonNls
  public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";

  
  /**
   * Seeded as the version by the constructor and also returned by getVersionParsed whenever the
   * stored value cannot be resolved or turned into a Version.
   */
  @NonNls 
  static final String DEFAULT_VERSION = "7.2.0";
	
	@NonNls
	private final static String DEFAULT_JVM_TEXT = "LISA CTG Server";

	/**
	 * Each key constant below is used by exactly one unparsed/parsed accessor group and by the
	 * constructor, so changing a key's text changes which stored entry all of them see.
	 */
	@NonNls
	private final static String BIND_ADDRESS = "bindAddress";

	@NonNls
	private final static String VERSION = "version";

	@NonNls
	private final static String HAS_SECURITY = "hasSecurity";

	@NonNls
	private final static String JVM_TEXT = "jvmText";

	@NonNls
	private final static String SERVER_CLASS = "serverClass";

	@NonNls
	private final static String CLIENT_APP_ID = "clientAppId";
	
	@NonNls
	private final static String ENABLE_PING = "enablePing";

	/**
	 * Held outside the key store. It starts as the JVM default and setLocale keeps it non-null.
	 */
	private Locale locale;

	public CTGConfiguration() {
		locale = Locale.getDefault();
		// useGateway is forced to true here and has no accessor in this class; it is stored under
		// a literal key rather than a constant.
		putUnparsed("useGateway", Boolean.TRUE.toString());
		// Bind address, server class and client app id are seeded with null rather than a default
		// value.
		putUnparsed(BIND_ADDRESS, null);
		putUnparsed(VERSION, DEFAULT_VERSION);
		putUnparsed(HAS_SECURITY, Boolean.FALSE.toString());
		putUnparsed(JVM_TEXT, DEFAULT_JVM_TEXT);
		putUnparsed(SERVER_CLASS, null);
		putUnparsed(CLIENT_APP_ID, null);
		putUnparsed(ENABLE_PING, Boolean.FALSE.toString());
	}

	public String getBindAddressUnparsed() {
		return getUnparsed(BIND_ADDRESS);
	}

	public void setBindAddressUnparsed(String bindAddressUnparsed) {
		putUnparsed(BIND_ADDRESS, bindAddressUnparsed);
	}

	public String getVersionUnparsed() {
		return getUnparsed(VERSION);
	}

	public void setVersionUnparsed(String versionUnparsed) {
		putUnparsed(VERSION, versionUnparsed);
	}

	public Locale getLocale() {
		return locale;
	}

	public void setLocale(Locale locale) {
		// A null argument falls back to the JVM default, so getLocale never returns null.
		this.locale = locale == null ? Locale.getDefault() : locale;
	}

	public String getHasSecurityUnparsed() {
		return getUnparsed(HAS_SECURITY);
	}

	public void setHasSecurityUnparsed(String hasSecurityUnparsed) {
		putUnparsed(HAS_SECURITY, hasSecurityUnparsed);
	}

	public String getJVMTextUnparsed() {
		return getUnparsed(JVM_TEXT);
	}

	public void setJVMTextUnparsed(String jvmTextUnparsed) {
		putUnparsed(JVM_TEXT, jvmTextUnparsed);
	}

	public String getServerClassUnparsed() {
		return getUnparsed(SERVER_CLASS);
	}

	public void setServerClassUnparsed(String servreClassUnparsed) {
		putUnparsed(SERVER_CLASS, servreClassUnparsed);
	}

	public String getClientAppIdUnparsed() {
		return getUnparsed(CLIENT_APP_ID);
	}

	public void setClientAppIdUnparsed(String clientAppIdUnparsed) {
		putUnparsed(CLIENT_APP_ID, clientAppIdUnparsed);
	}
	
	public String getEnablePingUnparsed() {
		return getUnparsed(ENABLE_PING);
	}

	public void setEnablePingUnparsed(String enablePingUnparsed) {
		putUnparsed(ENABLE_PING, enablePingUnparsed);
	}
	
	public String getBindAddressParsed(TestExec testExec) {
		return getParsed(BIND_ADDRESS, testExec);
	}

	/**
	 * Any Throwable from resolving the key or building the Version is swallowed, so this never
	 * throws. For example, a stored value that Version rejects yields new Version("7.2.0").
	 */
	public Version getVersionParsed(TestExec testExec) {
		try {
			return new Version(getParsed(VERSION, testExec));
		} catch (Throwable th) {
		}
		return new Version(DEFAULT_VERSION);
	}

	public boolean hasSecurityParsed(TestExec testExec) {
		// The constructor seeds this key with "false", so it is off unless a setter or the store
		// supplies another value.
		return getParsedBoolean(HAS_SECURITY, testExec);
	}

	public String getJVMTextParsed(TestExec testExec) {
		return getParsed(JVM_TEXT, testExec);
	}

	public String getServerClassParsed(TestExec testExec) {
		return getParsed(SERVER_CLASS, testExec);
	}

	public String getClientAppIdParsed(TestExec testExec) {
		return getParsed(CLIENT_APP_ID, testExec);
	}

	public boolean isPingEnabledParsed(TestExec testExec) {
		return getParsedBoolean(ENABLE_PING, testExec);
	}
	
	/**
	 * Package-private factory. ServerInfo receives both the TestExec and this configuration, so it
	 * can resolve the parsed values itself.
	 */
	ServerInfo createServerInfo(final TestExec testExec) {
		return new ServerInfo(testExec, this);
	}

}
