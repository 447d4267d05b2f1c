package com.obvelor.lisa.vse.stateful.protocol.http;

import com.ca.sv.protocol.ProtocolInfoProvider;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.http.HttpListenConstants;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.FilterInterface;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.utils.ssl.VSESSLContext;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.common.SSLClientAuthType;
import com.obvelor.lisa.vse.http.HTTPTransaction;
import com.obvelor.lisa.vse.http.TextHTTPServer;
import com.obvelor.lisa.vse.http.Transaction;
import com.obvelor.lisa.vse.stateful.BaseListenStep;
import com.obvelor.lisa.vse.stateful.common.DataProtocolFilter;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocol;
import com.obvelor.lisa.vse.stateful.protocol.ProtocolInfo;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import com.obvelor.lisa.test.TestEvent;

/**
 * Test Node that reads an HTTP Request. The data and metadata are put into the
 * state object.
 */
@Step(
  nameKey = "HttpListenStep.Name",
  descriptionKey = "HttpListenStep.Description",
  moduleKey = "com.obvelor.lisa.vse.ModuleVSE",
  category = "virtServEnvNodes",
  controller = HttpListenStepController.CLASS,
  editor = "com.obvelor.lisa.vse.stateful.protocol.http.HttpListenStepEditor",
  iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.vse",
  iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.vse.lg")
public final class HttpListenStep extends BaseListenStep
                                  implements HttpListenConstants,
                                             ProtocolInfoProvider<HttpProtocolHandler>
{
	private final static Logger LOGGER = LoggerFactory.getLogger(HttpListenStep.class);

	static final String LISTEN_PORT_PREF_KEY =  "lisa.vse.http.listen.port";
	static final String BIND_ADDRESS_PREF_KEY = "lisa.vse.http.bind.address";
	public static final String BASE_PATH_PREF_KEY =   "lisa.vse.http.base.path";

	private final static String CURRENT_INTEREST_PROPERTY = "lisa.vse.http.current.interest";
	/**
	 * Key used to look up the HTTP transaction object from the state object.
	 */
	static final String CURRENT_TRANSACTION_PROPERTY = "lisa.vse.http.current.transaction";
	/**
	 * Key used to look up the request body from the state object.
	 */
	static final String CURRENT_TRANSACTION_PROPERTY_BODY = "lisa.vse.http.current.transaction.body";
	/**
	 * Key used to look up the raw request from the state object.
	 */
	static final String CURRENT_TRANSACTION_PROPERTY_RAW = "lisa.vse.http.current.transaction.raw";

	/**
	 * Keys used to look up the host name and port number this listener is
	 * bound to from the state object.
	 */
	static final String VSE_HOST_NAME = "lisa.vse.host.name";
	static final String VSE_PORT_NUMBER = "lisa.vse.port.number";

	private final static String LISTEN_PORT_TAG = "listenPort";
	private final static String BIND_ADDRESS_TAG = "bindAddress";
	private final static String BASE_PATH_TAG = "basePath";
	private final static String DATA_PROTOCOL_TAG = "dataProtocol";
	private final static String BIND_ONLY_TAG = "bindOnly";

	private final static String USE_SSL_TAG = "useSSL";
	private final static String SSL_CLIENT_AUTH_TYPE_TAG = "sslClientAuthType";
	private final static String SSL_KEYSTORE_FILE_TAG = "sslKeystoreFile";
	private final static String SSL_KEYSTORE_PASSWORD_TAG = "sslKeystorePW";
	private final static String SSL_KEYSTORE_PASSWORD_ENC_TAG = "sslKeystorePWEnc";

	@NonNls
	private static final String TYPE_NAME = ModuleVSE.resources.get("HttpListenStep.Type.Name");
	@NonNls private static final String DEFAULT_SSL_CONTEXT = "\\u0001(DefaultSSLContext)\\u0001";
	private static final Map<String, SSLContext> LOADED_SSL_CONTEXTS = new HashMap<>();

	/** Host name used when no bind address is given */
	@NonNls private static String HOST_NAME = "UNKNOWN_HOSTNAME";

	static
	{
		try
		{
			HOST_NAME = InetAddress.getLocalHost().getHostName();
		}
		catch (UnknownHostException ignored)
		{
		}
	}

	private String listenPort;
	private String bindAddress;
	private String basePath;
	private String dataProtocolClassName;

	private transient DataProtocol dataProtocol;

	private boolean bindOnly;
	private boolean useSSL;
	private SSLClientAuthType sslClientAuthType = SSLClientAuthType.NONE;
	private String sslKeystoreFile;
	private String sslKeystorePW;

	private transient boolean canCreateServer;

	public void initialize(TestCase testCase, Element node)
	{
		super.initialize(testCase, node);
		setListenPort(XMLUtils.findChildGetItsText(node, LISTEN_PORT_TAG));
		setBindAddress(XMLUtils.findChildGetItsText(node, BIND_ADDRESS_TAG));
		setBasePath(XMLUtils.findChildGetItsText(node, BASE_PATH_TAG));
		setDataProtocolClassName(XMLUtils.findChildGetItsText(node, DATA_PROTOCOL_TAG));
		setBindOnly(StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(node, BIND_ONLY_TAG), false));

		setUseSSL(StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(node, USE_SSL_TAG), false));
		setSSLClientAuthType(SSLClientAuthType.getType(XMLUtils.findChildGetItsText(node, SSL_CLIENT_AUTH_TYPE_TAG)));
		setSSLKeystoreFile(XMLUtils.findChildGetItsText(node, SSL_KEYSTORE_FILE_TAG));
		setSSLKeystorePW(XMLUtils.findEncryptedChildGetItsText(node, SSL_KEYSTORE_PASSWORD_ENC_TAG, SSL_KEYSTORE_PASSWORD_TAG));

		setVSResourceName(null);
	}

	public String getListenPort()
	{
		return listenPort;
	}

	public void setListenPort(String port)
	{
		listenPort = port;
	}

	public String getBindAddress()
	{
		return bindAddress;
	}

	public void setBindAddress(String bindAddr)
	{
		bindAddress = bindAddr;
	}

	public String getBasePath()
	{
		return basePath;
	}

	public void setBasePath(String basePath)
	{
		this.basePath = StrUtil.isEmpty(basePath) ? "/" : basePath;
	}

	public String getDataProtocolClassName()
	{
		return dataProtocolClassName;
	}

	public void setDataProtocolClassName(String className)
	{
		dataProtocolClassName = className;
	}

	public boolean isBindOnly()
	{
		return bindOnly;
	}

	public void setBindOnly(boolean state)
	{
		bindOnly = state;
	}

	public boolean isUseSSL()
	{
		return useSSL;
	}

	public void setUseSSL(boolean useSSL)
	{
		this.useSSL = useSSL;
	}

	/**
	 * Get the type of client authentication expected when this VSE listener receives a request
	 *
	 * @return The authentication type
	 */
	public SSLClientAuthType getSSLClientAuthType()
	{
		return sslClientAuthType;
	}

	/**
	 * Set the type of client authentication expected when this VSE listener receives a request
	 *
	 * @param sslClientAuthType The authentication type
	 */
	public void setSSLClientAuthType(SSLClientAuthType sslClientAuthType)
	{
		this.sslClientAuthType = sslClientAuthType;
	}

	/**
	 * Get the SSL keystore file name.
	 * @return the keystore file name, or null if none is set.
	 */
	public String getSSLKeystoreFile()
	{
		return sslKeystoreFile;
	}

	/**
	 * Set the SSL keystore file name; an empty name is stored as null.
	 * @param name The keystore file name
	 */
	public void setSSLKeystoreFile(String name)
	{
		sslKeystoreFile = StrUtil.isEmpty(name) ? null : name;
	}

	/**
	 * Get the SSL keystore password.
	 * @return the keystore password, or null if none is set.
	 */
	public String getSSLKeystorePW()
	{
		return sslKeystorePW;
	}

	/**
	 * Set the SSL keystore password; an empty password is stored as null.
	 * @param pw The keystore password
	 */
	public void setSSLKeystorePW(String pw)
	{
		sslKeystorePW = StrUtil.isEmpty(pw) ? null : pw;
	}

	/**
	 * Prepare the test step for execution
	 * @param testCase The test that contains this step
	 */
	@Override
	public void prepare(TestCase testCase) throws LisaException
	{
		canCreateServer = true;
		if (getDataProtocolClassName() != null)
		{
			ProtocolInfo info = ProtocolInfo.getProtocolInfo(getDataProtocolClassName());
			if (info != null)
			{
				try
				{
					dataProtocol = info.createDataProtocol();
				}
				catch (Throwable e)
				{
					throw new LisaException(getName(), ModuleVSE.resources.get("HttpListenStep.Error.Protocol", getDataProtocolClassName()), e);
				}
			}
		}
		super.prepare(testCase);
	}

	/**
	 * Executes the Test Node
	 */
	@SuppressWarnings("null")
	protected void execute(TestExec testExec) throws TestRunException
	{
		LOGGER.debug("HttpListen execute begin");
		String portText = testExec.parseInState(listenPort);
		String addressText = testExec.parseInState(bindAddress);
		int port = 0;
		setVSResourceName(testExec);

		Transaction transaction = null;
		try
		{
			port = Integer.parseInt(portText);
			if (port < 1 || port > 65535)
				throw new NumberFormatException(ModuleVSE.resources.get("HttpListenStep.Error.Port.Out.of.Range"));

			testExec.setStateObject(VSE_HOST_NAME, StrUtil.isEmpty(addressText) ? HOST_NAME : addressText);
			testExec.setStateObject(VSE_PORT_NUMBER, portText);

			InetSocketAddress address = StrUtil.isEmpty(addressText) ?
				new InetSocketAddress(port) : new InetSocketAddress(addressText, port);
			TextHTTPServer server = TextHTTPServer.getServer(address, canCreateServer, getSSLContext(testExec), '\000');

			String endpointPath = testExec.parseInState(basePath);
			if (server == null)
			{
				testExec.setNextNode("end");
				return;
			}
			canCreateServer = false;

			if (!testExec.getStateBoolean(CURRENT_INTEREST_PROPERTY, false))
			{
				server.registerInterest(endpointPath);
				testExec.setStateValue(CURRENT_INTEREST_PROPERTY, Boolean.TRUE, false);
			}

			if (!isBindOnly())
			{
				LOGGER.debug("HttpListen - about to call getNextTransaction");
				transaction = server.getNextTransaction(endpointPath);

                                if (Environment.isL2w()
                                        && transaction != null)
                                {
				    //notify L2w server host.
				    testExec.raiseEvent(TestEvent.EVENT_WIRE_RECEIVED,
        		                		    "Received Data", 
				                		    transaction.getRequest(), false, false, getName(), getUid());								    
                                }

				LOGGER.debug("HttpListen - returned from getNextTransaction");
				if (transaction == null)
					testExec.setNextNode("end");
				else
				{
					boolean success = createRequest(testExec, transaction.getHTTPTransaction(), transaction.getClientId());
					if (!success)
					{
						transaction.close(true);
						LOGGER.debug("Incoming request is not HTTP");
						raiseNodeFailedEvent(testExec, getOnError(), getName(), ModuleVSE.resources.get("HttpListenStep.Error.Not.HTTP"), null);
					}
				}
			}
		}
		catch (Throwable e)
		{
			String message = null;
			if (e instanceof BindException)
			{
				String text = String.valueOf(port);
				if (!StrUtil.isEmpty(addressText))
					text = addressText + ':' + text;
				message = ModuleVSE.resources.get("HttpListenStep.Error.Port.in.Use", text);
			}
			else if (e instanceof NumberFormatException)
			{
				message = ModuleVSE.resources.get("HttpListenStep.Error.Invalid.Port", portText);
			}
			else
			{
				message = e.toString();
			}

			raiseNodeFailedEvent(testExec, getOnError(), getName(), message, e);
			throw new TestRunException(message, e);
		}
	}


	/**
	 * Creates the Request object and sets it into the StateObject
	 */
	private boolean createRequest(TestExec testExec, HTTPTransaction transaction, String clientId)
	{
		if (transaction == null)
			return false;

		Request request = HttpProtocolHandler.createRequest(transaction);

		if (dataProtocol != null)
			dataProtocol.updateRequest(request);
		if (!StrUtil.isEmpty(clientId))
			request.getMetaData().put("lisa.vse.request.client.id", clientId);

		testExec.setStateObject(CURRENT_TRANSACTION_PROPERTY, transaction);
		testExec.setStateObject(CURRENT_TRANSACTION_PROPERTY_BODY, transaction.getRequestContentAsString());
		testExec.setStateObject(CURRENT_TRANSACTION_PROPERTY_RAW, transaction.getRawRequest());

		if (LOGGER.isTraceEnabled())
			LOGGER.trace("Raw request start" + System.lineSeparator() + transaction.getRawRequestAsString()
				+ System.lineSeparator() + "Raw request end");

		setRequest(testExec, request);
		return true;
	}

	private VSESSLContext.SSLServerContext getSSLContext(TestExec testExec)
	{
		// If SSL (i.e., HTTPS), create the SSL context; otherwise return null
		return useSSL
			? VSESSLContext.getSSLServerContext(testExec, sslKeystoreFile, sslKeystorePW, sslClientAuthType)
			: null;
	}

	/**
	 * Cleanup the Node
	 */
	@Override
	public void destroy(TestExec te)
	{
		try
		{
			shutdown(te);
		}
		catch (NumberFormatException e)
		{
			// a port that is not a number had no server started on it, so there is nothing to shut
		}
		super.destroy(te);
	}

	private void shutdown(TestExec testExec)
	{
		int port = Integer.parseInt(testExec.parseInState(listenPort));
		String addressText = testExec.parseInState(bindAddress);
		InetSocketAddress address = StrUtil.isEmpty(addressText) ?
			new InetSocketAddress(port) : new InetSocketAddress(addressText, port);

		TextHTTPServer server = null;
		try
		{
			server = TextHTTPServer.getServer(address, false, null, '\000');
		}
		catch (IOException e)
		{
		}

		if (server != null)
		{    // remove interest
			if (testExec.getStateBoolean(CURRENT_INTEREST_PROPERTY, false))
			{
				server.deregisterInterest(testExec.parseInState(basePath));
				testExec.setStateValue(CURRENT_INTEREST_PROPERTY, null, false);
			}

		}
		while (server != null && server.isShuttingDown() && ConnectionUtil.isPortStillActive(address))
		{
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException ignored)
			{
			}
		}
		canCreateServer = true;
	}

	@Override
	public void writeSubXML(PrintWriter out)
	{
		super.writeSubXML(out);
		XMLUtils.streamTagAndChild(out, LISTEN_PORT_TAG, getListenPort());
		XMLUtils.streamTagAndChild(out, BIND_ADDRESS_TAG, getBindAddress());
		XMLUtils.streamTagAndChild(out, BASE_PATH_TAG, getBasePath());
		if (!StrUtil.isEmpty(getDataProtocolClassName()))
			XMLUtils.streamTagAndChild(out, DATA_PROTOCOL_TAG, getDataProtocolClassName());
		XMLUtils.streamTagAndChild(out, BIND_ONLY_TAG, String.valueOf(isBindOnly()));
		XMLUtils.streamTagAndChild(out, USE_SSL_TAG, String.valueOf(isUseSSL()));
		XMLUtils.streamTagAndChild(out, SSL_CLIENT_AUTH_TYPE_TAG, getSSLClientAuthType().getType());
		XMLUtils.streamTagAndChild(out, SSL_KEYSTORE_FILE_TAG, sslKeystoreFile);
		XMLUtils.streamTagAndEncryptedChild(out, SSL_KEYSTORE_PASSWORD_ENC_TAG, SSL_KEYSTORE_PASSWORD_TAG, sslKeystorePW);

		out.flush();
	}

	/**
	 * Get the Name of the Test Node Type
	 */
	public String getTypeName()
	{
		return TYPE_NAME;
	}

	// Assumes that basePath value is plain text or can be parsed when the Model is loaded
	@SuppressWarnings({"ConstantConditions", "StringEquality"})
	private void setVSResourceName(TestExec te)
	{
		String bp = (te == null) ? TestExec.parseInState(basePath, test.getLaunchState()) : te.parseInState(basePath);
		String ba = "";
		if (!StrUtil.isEmpty(bindAddress))
		{
			int p = bindAddress.indexOf('/');
			ba = (p < 0) ? bindAddress : bindAddress.substring(0, p);
		}

		String unparsed = "";
		if (useSSL)
			unparsed = ModuleVSE.resources.get("HttpListenStep.vs.resource.name.ssl", listenPort, ba, bp);
		else
			unparsed = ModuleVSE.resources.get("HttpListenStep.vs.resource.name.nonssl", listenPort, ba, bp);
		setVSResourceName(unparsed, te);
	}

	@Override
	public String generateName()
	{
		String generatedName = super.generateName();
		if (listenPort != null)
			generatedName = ModuleVSE.resources.get("HttpListenStep.Label.HTTPS.Listener", listenPort);
		return generatedName;
	}

	@Override
	public Class<HttpProtocolHandler> getProtocolClass()
	{
		return HttpProtocolHandler.class;
	}

	@Override
	public void configureProtocol(HttpProtocolHandler protocol)
	{
		protocol.getConfig().setListenPortUnparsed(getListenPort());
		protocol.getConfig().setListenHostUnparsed(getBindAddress());
		protocol.getConfig().setBasePathUnparsed(getBasePath());
		protocol.getConfig().setNeedSeparateBindUnparsed(String.valueOf(isBindOnly()));
		protocol.getConfig().setExpectSSLFromClientsUnparsed(String.valueOf(isUseSSL()));
		protocol.getConfig().setSSLClientAuthTypeUnparsed(getSSLClientAuthType().getType());
		protocol.getConfig().setClientFacingKeyStoreFileUnparsed(getSSLKeystoreFile());
		protocol.getConfig().setClientFacingKeyStorePasswordUnparsed(getSSLKeystorePW());
		protocol.getConfig().setAsObjectUnparsed(String.valueOf(isOutputAsObject()));

		populateDataProtocols(protocol);
	}

	public void populateDataProtocols(HttpProtocolHandler protocol)
	{
		populateFilterBasedDataProtocols(protocol);
		populateNonFilterBasedDataProtocol(protocol);
	}

	private void populateFilterBasedDataProtocols(HttpProtocolHandler protocol)
	{
		List<FilterInterface> filters = getFiltersAsList();
		for (FilterInterface filter : filters)
		{
			if (filter instanceof DataProtocolFilter)
			{
				DataProtocolFilter dataProtocolFilter = (DataProtocolFilter)filter;

				try
				{
					protocol.addDataProtocol(dataProtocolFilter.getDataProtocolInstance(), dataProtocolFilter.isProcessRequests());
				}
				catch (ClassNotFoundException e)
				{
					LOGGER.error("Error creating data protocol ", e);
					throw new RuntimeException(e);
				}
			}
		}
	}

	private void populateNonFilterBasedDataProtocol(HttpProtocolHandler protocol)
	{
		if (getDataProtocolClassName() != null)
		{
			ProtocolInfo info = ProtocolInfo.getProtocolInfo(getDataProtocolClassName());
			if (info != null)
				protocol.addDataProtocol(info.createDataProtocol(), true);
		}
	}

	public void configureStepFromProtocol(HttpTransportProtocolConfiguration config)
	{
		boolean generatedName = isGeneratedName(getName());

		setListenPort(config.getListenPortUnparsed());
		setBindAddress(config.getListenHostUnparsed());
		setBasePath(config.getBasePathUnparsed());
		setBindOnly(Boolean.parseBoolean(config.getNeedSeparateBindUnparsed()));
		setUseSSL(Boolean.parseBoolean(config.getExpectSSLFromClientsUnparsed()));
		setSSLClientAuthType(SSLClientAuthType.getType(config.getSSLClientAuthTypeUnparsed()));
		setSSLKeystoreFile(config.getClientFacingKeyStoreFileUnparsed());
		setSSLKeystorePW(config.getClientFacingKeyStorePasswordUnparsed());

		if (generatedName)
			setName(generateName());
	}
}
