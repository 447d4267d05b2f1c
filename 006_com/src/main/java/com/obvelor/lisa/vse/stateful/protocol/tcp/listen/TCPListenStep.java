/*
 * Virtual-service step that listens on a TCP port and hands the next received request to the test.
 * prepare allows server creation; execute resolves the port and bind address from test state,
 * fetches or creates a server through TCPServerImpl.getServer, then polls until a request pair
 * arrives or the server closes, and publishes the transaction, body text and raw bytes into test
 * state. destroy rebuilds the same endpoint and closes that server. initialize and writeSubXML
 * read and write the settings as XML tags, with the delimiter stored as encoded XStream XML.
 */
package com.obvelor.lisa.vse.stateful.protocol.tcp.listen;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.utils.ssl.VSESSLContext;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.Rules;
import com.obvelor.lisa.vse.common.SSLClientAuthType;
import com.obvelor.lisa.vse.stateful.BaseListenStep;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.protocol.tcp.XStreamBuilder;
import com.obvelor.lisa.vse.stateful.protocol.tcp.delimiters.TCPDelimiter;
import com.obvelor.lisa.vse.stateful.protocol.tcp.delimiters.TCPTextDelimiter;
import com.obvelor.lisa.vse.stateful.protocol.tcp.delimiters.WholeBufferDelimiter;
import com.obvelor.lisa.vse.stateful.protocol.tcp.playback.RequestTransactionPair;
import com.obvelor.lisa.vse.stateful.protocol.tcp.playback.TCPServer;
import com.obvelor.lisa.vse.stateful.protocol.tcp.playback.TCPServerImpl;
import com.obvelor.lisa.vse.stateful.protocol.tcp.playback.TCPTransaction;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.obvelor.xstream.XStream;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

@Step(nameKey = "com.obvelor.lisa.vse.stateful.protocol.tcp.listen.TCPListenStep.name", descriptionKey = "com.obvelor.lisa.vse.stateful.protocol.tcp.listen.TCPListenStep.description", moduleKey = "com.obvelor.lisa.vse.ModuleVSE", category = "virtServEnvNodes", controller = "com.obvelor.lisa.vse.stateful.protocol.tcp.listen.TCPListenStepController", editor = "com.obvelor.lisa.vse.stateful.protocol.tcp.listen.TCPListenStepEditor", iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.vse", iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.vse.lg")
public class TCPListenStep extends BaseListenStep {

	public final static String LISTEN_PORT_PREF_KEY = "lisa.vse.tcp.listen.port";
	public final static String BIND_ADDRESS_PREF_KEY = "lisa.vse.tcp.bind.address";
	/**
	 * State keys for the matched transaction, the request body text and the raw body bytes, filled
	 * only when a request pair is received.
	 */
	public static final String CURRENT_TRANSACTION_PROPERTY = "lisa.vse.tcp.current.transaction";
	public static final String CURRENT_TRANSACTION_PROPERTY_BODY = "lisa.vse.tcp.current.transaction.body";
	public static final String CURRENT_TRANSACTION_PROPERTY_RAW = "lisa.vse.tcp.current.transaction.raw";

	private static Logger log = Logger.getLogger(TCPListenStep.class.getName());

	private static final String TYPE_NAME = ModuleLegacy.resources.get(
			"vse.tcp.listen.node.name", new String[0]);
	private String bindAddress;
	private String listenPort;

	/**
	 * Parsed in execute; destroy parses again but keeps this value when the port text no longer
	 * parses.
	 */
	private int realListenPort;
	/**
	 * Bind address resolved in execute, null when bindAddress is empty; destroy reuses it without
	 * resolving it again.
	 */
	private String addressText;

	private boolean useSSL;
	private SSLClientAuthType sslClientAuthType = SSLClientAuthType.NONE;

	private String sslKeystoreFile;
	private String sslKeystorePW;
	/**
	 * Handed to the server when it is fetched; initialize falls back to WholeBufferDelimiter when
	 * the stored value can't be read.
	 */
	private TCPDelimiter requestDelimiter;
	private boolean treatRequestAsText;
	/**
	 * Stays null until set or until getRequestCharset fills it from Rules' default.
	 */
	private Charset requestCharset;

	/**
	 * True from prepare until execute first gets a server, and passed to TCPServerImpl.getServer
	 * on every call; being transient, it is not kept by Java serialization.
	 */
	private transient boolean canCreateServer;

	/**
	 * Bind address, charset and SSL settings keep their defaults: no SSL and client auth NONE.
	 */
	public TCPListenStep(String listenPort, boolean treatRequestAsText,
			final TCPDelimiter delimiter) {
		this.listenPort = listenPort;
		this.treatRequestAsText = treatRequestAsText;
		this.requestDelimiter = delimiter;
	}

	public TCPListenStep() {
		super();
	}

	@Override
	public String getTypeName() throws Exception {
		return TYPE_NAME;
	}

	@Override
	public void prepare(TestCase test) throws LisaException {
		super.prepare(test);
		// Re-armed on each prepare, so the first execute after it may create the server.
		canCreateServer = true;

		// Uses the unresolved port text and no TestExec; execute repeats this with the TestExec
		// through setRuntimeResourceName.
		setVSResourceName(ModuleVSE.resources.get(
				"autogen.vse.stateful.protocol.tcp.listen.TCPListenStep.str.0",
				listenPort), null);
	}

	/**
	 * Generates the runtime name for TCPListenStep from the listen port and
	 * sets the ResourceName.
	 * 
	 * @param testExec
	 */
	protected void setRuntimeResourceName(TestExec testExec) {
		setVSResourceName(ModuleVSE.resources.get(
				"autogen.vse.stateful.protocol.tcp.listen.TCPListenStep.str.0",
				String.valueOf(listenPort)), testExec);
	}

	@Override
	protected void execute(TestExec testExec) throws TestRunException {
		// The port text may refer to test state, so it is resolved before parsing.
		String portText = testExec.parseInState(listenPort);
		try {
			realListenPort = Integer.parseInt(portText);
			// Throwing NumberFormatException sends a port such as 70000 to the same invalid-port
			// message as non-numeric text; the range message survives only on the wrapped
			// exception.
			if ((realListenPort < 0) || (realListenPort > 65535)) {
				throw new NumberFormatException(ModuleVSE.resources.get(
						"HttpListenStep.Error.Port.Out.of.Range", new String[0]));
			}
			setRuntimeResourceName(testExec);
			addressText = StrUtil.isEmpty(bindAddress) ? null
					: testExec.parseInState(bindAddress);
			// With no bind address the one-argument constructor binds the wildcard address on the
			// port.
			InetSocketAddress endpoint = StrUtil.isEmpty(addressText) ? new InetSocketAddress(
					realListenPort) : new InetSocketAddress(
					addressText, realListenPort);

			// create server or fetch the one we already created
			TCPServer server = getServer(endpoint, getSSLContext(testExec));
			// Without a server the step jumps straight to the end node instead of waiting.
			if (server == null) {
				testExec.setNextNode("end");
				return;
			}
			// Cleared once a server exists, so later executes fetch that server with creation not
			// allowed.
			canCreateServer = false;

			// don't wait for a request if we're shutting down
			if (server.isShuttingDown()) {
				testExec.setNextNode("end");
				return;
			}
			RequestTransactionPair pair = null;
			// Polls without pause; if the server closes before a pair arrives, pair stays null and
			// the step returns without setting any transaction state.
			while ((pair == null) && (!server.isClosed())) {
				pair = server.getNextRequestTransactionPair();
			}
			if (pair != null) {
				Request request = pair.getRequest();
				TCPTransaction correspondingTranscation = pair
						.getSupportingTransaction();
				// Stored before updateRequest so a subclass override can read the transaction from
				// state.
				testExec.setStateObject(CURRENT_TRANSACTION_PROPERTY,
						correspondingTranscation);

				// update the virtual server request with the TCP request
				updateRequest(testExec, request);

				// update testExec's request objects
				updateTestExecWithRequest(testExec, request);
			}
			return;
		} catch (Throwable e) {
			String output = null;
			if ((e instanceof BindException)) {
				String portString = String.valueOf(realListenPort);
				if (!(StrUtil.isEmpty(addressText))) {
					// A bound address is shown with the port, e.g. "localhost" and 8080 give
					// "localhost:8080".
					portString = addressText + ":" + portString;
				}
				output = ModuleVSE.resources.get(
						"HttpListenStep.Error.Port.in.Use",
						new String[] { portString });
			} else if ((e instanceof NumberFormatException)) {
				// Reports the resolved port text, not the raw property reference.
				output = ModuleVSE.resources.get(
						"HttpListenStep.Error.Invalid.Port",
						new String[] { portText });
			} else {
				output = e.toString();
			}
			nodeFailed(testExec, e, output);
			throw new TestRunException(output, e);
		}
	}

	/*
	 * child class will populate this method.
	 */
	protected void updateRequest(TestExec testExec, Request request) {
	}

	/**
	 * Publishes body text and bytes under their state keys, then lets the base class record the
	 * request.
	 */
	private void updateTestExecWithRequest(TestExec testExec, Request request) {
		testExec.setStateObject(CURRENT_TRANSACTION_PROPERTY_BODY,
				request.getBodyText());
		testExec.setStateObject(CURRENT_TRANSACTION_PROPERTY_RAW,
				request.getBodyBytes());
		setRequest(testExec, request);
	}

	/**
	 * A Default method to be called if any error happens in the step at
	 * runtime.
	 * 
	 * @param testExec
	 * @param throwable
	 * @param text
	 */
	protected void nodeFailed(TestExec testExec, Throwable throwable, String text) {
		raiseNodeFailedEvent(testExec, getOnError(), getName(), text, throwable);

	}

	/**
	 * Overridable hook that hands the step's delimiter, text mode, charset and the current
	 * canCreateServer flag to TCPServerImpl.getServer.
	 */
	protected TCPServer getServer(InetSocketAddress endpoint,
			VSESSLContext.SSLServerContext sslContext) throws IOException {
		return TCPServerImpl.getServer(endpoint, canCreateServer,
				requestDelimiter, treatRequestAsText, sslContext,
				requestCharset);
	}

	@Override
	public void destroy(TestExec testExec) {
		// The port is parsed again here because execute may not have run; a bad port keeps the
		// port from the last execute.
		String portText = testExec.parseInState(listenPort);
		try {
			realListenPort = Integer.parseInt(portText);
		} catch (NumberFormatException e) {
			// keep the port from the last execute
		}
		// addressText is not resolved again, so if execute never ran it is null and the wildcard
		// endpoint is used.
		InetSocketAddress endpoint = StrUtil.isEmpty(addressText) ? new InetSocketAddress(
				realListenPort)
				: new InetSocketAddress(addressText, realListenPort);
		// close the server
		try {
			// The SSL context is rebuilt because getServer needs it to look up the server.
			VSESSLContext.SSLServerContext sslContext = getSSLContext(testExec);
			final TCPServer server = getServer(endpoint, sslContext);
			if (server != null) {
				server.close();
			}
		} catch (IOException e) {
			// An I/O failure is reported but does not stop super.destroy from running.
			nodeFailed(testExec, e);
		}

		super.destroy(testExec);
	}

	/**
	 * Reports an I/O failure while fetching or closing the server.
	 * 
	 * @param testExec
	 * @param e
	 */
	protected void nodeFailed(TestExec testExec, IOException e) {

		raiseNodeFailedEvent(
				testExec,
				getOnError(),
				getName(),
				ModuleVSE
						.resources
						.get("autogen.vse.stateful.protocol.tcp.listen.TCPListenStep.str.1"),
				e);
	}

	public String getListenPort() {
		return listenPort;
	}

	@NonNls
	public static String BIND_ADDRESS_TAG = "bindAddress";
	public static String LISTEN_PORT_TAG = "listenPort";
	final static String TREAT_REQUEST_AS_TEXT_TAG = "treatRequestAsText";
	private static final String REQUEST_CHARSET_TAG = "requestCharset";
	final static String REQUEST_DELIMITER_TAG = "requestDelimiter";
	private static final String USE_SSL_TAG = "useSSL";
	private static final String SSL_CLIENT_AUTH_TYPE_TAG = "sslClientAuthType";
	private static final String SSL_KEYSTORE_FILE_TAG = "sslKeystoreFile";
	private static final String SSL_KEYSTORE_PASSWORD_TAG = "sslKeystorePW";
	/**
	 * initialize reads the password with both the encrypted and plain tag names, and writeSubXML
	 * writes it with both names through streamTagAndEncryptedChild.
	 */
	private static final String SSL_KEYSTORE_PASSWORD_ENC_TAG = "sslKeystorePWEnc";

	@Override
	public void initialize(TestCase testCase, Element props) {
		super.initialize(testCase, props);
		String bindAddress = XMLUtils.findChildGetItsText(props,
				BIND_ADDRESS_TAG);
		setBindAddress(bindAddress);

		setListenPort(XMLUtils.findChildGetItsText(props, LISTEN_PORT_TAG));
		// A missing tag gives null, and Boolean.valueOf turns null or anything other than "true"
		// in any case into false.
		treatRequestAsText = Boolean.valueOf(XMLUtils.findChildGetItsText(props,
				TREAT_REQUEST_AS_TEXT_TAG));
		try {
			final String reqChar = XMLUtils.findChildGetItsText(props,
					REQUEST_CHARSET_TAG);
			// A missing tag keeps the current charset or Rules' default; an unknown name throws,
			// and the catch falls back to the JVM default.
			setRequestCharset(Charset
					.forName(reqChar == null ? getRequestCharset().toString()
							: reqChar));

		} catch (Exception e) {
			log.error("An exception occurred resolving the value of '"
					+ REQUEST_CHARSET_TAG + "' to a character set. "
					+ "Therefore, the default charset, "
					+ Charset.defaultCharset() + ", will be used.");

			setRequestCharset(Charset.defaultCharset());
		}

		try {
			final XStream x = XStreamBuilder.getXStreamInstance();
			// The tag holds XStream XML encoded by writeSubXML; any exception while decoding or
			// deserializing falls back to WholeBufferDelimiter.
			requestDelimiter = (TCPDelimiter) x.fromXML(XMLUtils.decodeString(XMLUtils
					.findChildGetItsText(props, REQUEST_DELIMITER_TAG)));
		} catch (Exception e) {
			log.error(
					"An exception occurred resolving the value of the '"
							+ REQUEST_DELIMITER_TAG
							+ "' tag. The default WholeBufferDelimiter will be used. "
							+ " Be sure to review the request delimiter and correct it.",
					e);

			requestDelimiter = new WholeBufferDelimiter();
		}
		//wire Charset to the TextDelimiter
		if (requestDelimiter instanceof TCPTextDelimiter) {
			((TCPTextDelimiter) requestDelimiter).setCharset(requestCharset);
		}

		// A missing or unparseable value leaves SSL off.
		setUseSSL(StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(props,
				USE_SSL_TAG), false));

		setSSLClientAuthType(SSLClientAuthType.getType(XMLUtils
				.findChildGetItsText(props, SSL_CLIENT_AUTH_TYPE_TAG)));
		// Empty values are stored as null by the setters, the same as for the password.
		setSSLKeystoreFile(XMLUtils.findChildGetItsText(props,
				SSL_KEYSTORE_FILE_TAG));

		setSSLKeystorePW(XMLUtils.findEncryptedChildGetItsText(props,
				SSL_KEYSTORE_PASSWORD_ENC_TAG, SSL_KEYSTORE_PASSWORD_TAG));

	}

	public void setListenPort(String listenPort) {
		this.listenPort = listenPort;
	}

	public int getRealListenPort() {
		return realListenPort;
	}

	public boolean isUseSSL() {
		return useSSL;
	}

	public void setUseSSL(boolean useSSL) {
		this.useSSL = useSSL;
	}

	public SSLClientAuthType getSSLClientAuthType() {
		return sslClientAuthType;
	}

	public void setSSLClientAuthType(SSLClientAuthType sslClientAuthType) {
		this.sslClientAuthType = sslClientAuthType;
	}

	public String getSSLKeystoreFile() {
		return sslKeystoreFile;
	}

	public void setSSLKeystoreFile(String name) {
		sslKeystoreFile = (StrUtil.isEmpty(name)) ? null : name;
	}

	public String getSSLKeystorePW() {
		return sslKeystorePW;
	}

	public void setSSLKeystorePW(String pw) {
		sslKeystorePW = (StrUtil.isEmpty(pw)) ? null : pw;
	}

	/**
	 * Returns null when SSL is off, and getServer passes that null on.
	 */
	private VSESSLContext.SSLServerContext getSSLContext(TestExec testExec) {
		return (useSSL) ? VSESSLContext.getSSLServerContext(testExec,
				sslKeystoreFile, sslKeystorePW, sslClientAuthType) : null;
	}

	@Override
	public void writeSubXML(PrintWriter out) {
		super.writeSubXML(out);
		XMLUtils.streamTagAndChild(out, LISTEN_PORT_TAG, getListenPort());
		XMLUtils.streamTagAndChild(out, TREAT_REQUEST_AS_TEXT_TAG,
				String.valueOf(treatRequestAsText));
		// Written through getRequestCharset, so a null charset is first filled with Rules'
		// default.
		XMLUtils.streamTagAndChild(out, REQUEST_CHARSET_TAG,
				getRequestCharset().toString());

		final XStream x = XStreamBuilder.getXStreamInstance();
		// Encoded to match the decodeString call in initialize.
		XMLUtils.streamTagAndChild(out, REQUEST_DELIMITER_TAG, XMLUtils
				.encodeString(x.toXML(requestDelimiter)));

		// SSL tags
		XMLUtils.streamTagAndChild(out, USE_SSL_TAG, String.valueOf(isUseSSL()));
		XMLUtils.streamTagAndChild(out, SSL_CLIENT_AUTH_TYPE_TAG,
				getSSLClientAuthType().getType());
		XMLUtils.streamTagAndChild(out, SSL_KEYSTORE_FILE_TAG, sslKeystoreFile);
		XMLUtils.streamTagAndEncryptedChild(out, SSL_KEYSTORE_PASSWORD_ENC_TAG,
				SSL_KEYSTORE_PASSWORD_TAG, sslKeystorePW);

		XMLUtils.streamTagAndChild(out, BIND_ADDRESS_TAG, getBindAddress());

		// Flushes so everything written here reaches the writer's target before returning.
		out.flush();

	}

	public void setBindAddress(String bindAddress) {
		this.bindAddress = bindAddress;
	}

	public String getBindAddress() {
		return bindAddress;
	}

	public void setTreatRequestAsText(boolean treatRequestAsText) {
		this.treatRequestAsText = treatRequestAsText;
	}

	public void setRequestCharset(Charset requestCharset) {
		this.requestCharset = requestCharset;
	}

	/**
	 * Does the same assignment as setRequestDelimiter; unlike initialize, neither setter passes
	 * requestCharset to a TCPTextDelimiter.
	 */
	public void setDelimiter(TCPDelimiter delimiter) {
		requestDelimiter = delimiter;
	}

	public String getAddressText() {
		return addressText;
	}

	public boolean isCanCreateServer() {
		return canCreateServer;
	}

	public void setCanCreateServer(boolean canCreateServer) {
		this.canCreateServer = canCreateServer;
	}

	public TCPDelimiter getRequestDelimiter() {
		return requestDelimiter;
	}

	public void setRequestDelimiter(TCPDelimiter delimiter) {
		this.requestDelimiter = delimiter;
	}

	public boolean isTreatRequestAsText() {
		return treatRequestAsText;
	}

	/**
	 * The default is fetched once and cached, so later calls keep returning that same charset.
	 */
	public Charset getRequestCharset() {
		if (requestCharset == null) {
			requestCharset = Rules.getDefaultCharset();
		}
		return requestCharset;
	}

	@Override
	public String generateName() {
		String generatedName = super.generateName();
		// Without a port the name from the base class is kept; otherwise it is built from the
		// unresolved port text.
		if (listenPort != null) {
			generatedName = ModuleVSE.resources
					.get("autogen.vse.stateful.protocol.tcp.listen.TCPListenStep.str.2",
							listenPort);
		}
		return generatedName;

	}

}
