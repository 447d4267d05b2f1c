/*
 * Helpers that build and configure test steps, assertions, filters and data sets for the messaging
 * composer, and that turn JMS assets into send and receive operations. getJmsTestCaseBuilder hands
 * a RequestResponseInfo to the first baseline builder that accepts it. buildJmsRequestResponseInfo
 * makes that RequestResponseInfo by passing each asset through toJmsOperation, which wraps
 * factory, connection, session or destination assets step by step until a producer or consumer
 * operation results. All state is static and read-only apart from the logger, except that the two
 * read…AssetFromNode methods briefly mark the caller's AssetContext with an action type.
 */
package com.obvelor.lisa.messaging.builder;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.DefaultAssetContextFactory;
import com.obvelor.lisa.esb.common.AutoMessagePropertyExtractor;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.messaging.asset.JmsAssetConstants;
import com.obvelor.lisa.messaging.asset.JmsConnectionFromFactoryAsset;
import com.obvelor.lisa.messaging.asset.JmsConsumerAsset;
import com.obvelor.lisa.messaging.asset.JmsProducerAsset;
import com.obvelor.lisa.messaging.asset.JmsSessionAsset;
import com.obvelor.lisa.messaging.jms.JmsOperationAsset;
import com.obvelor.lisa.messaging.jms.JmsReceiveOperation;
import com.obvelor.lisa.messaging.jms.JmsSendOperation;
import com.obvelor.lisa.test.AssertDiffEngine;
import com.obvelor.lisa.test.AssertPropsEqual;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.DataSetIDGenerator;
import com.obvelor.lisa.test.DataSetImpl;
import com.obvelor.lisa.test.FilterInterface;
import com.obvelor.lisa.test.FilterProperty2Property;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.NoTransNode;
import com.obvelor.lisa.test.ScriptNode;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.test.TestNodeLogger;
import com.obvelor.lisa.utils.ParseTextContentNode;
import com.obvelor.lisa.xml.xmldiff.XMLDiffOptions;
import com.obvelor.lisa.xml.xmldiff.assertion.GraphicalXMLDiffAssertion;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.text.RegexUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.List;
import java.util.regex.MatchResult;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A grab bag of static functionality for working with the model objects
 * used by the new model-based messaging composer.
 *
 */
public class MessagingModelUtils {
	/**
	 * Used by getBuilder and parseSelector to warn about builder classes that can't be
	 * instantiated and selectors that can't be parsed.
	 */
	private static Log logger = LogFactory.getLog(MessagingModelUtils.class);
	
	
	//----------------------------- Correlation schemes
	/**
	 * One request after the other.
	 */
	public static final CorrelationScheme SEQUENTIAL = SequentialCorrelationScheme.getInstance();
	
	/** Correlates using JMSCorrelationID. */
	public static final CorrelationScheme JMS_CORRELATION_ID = JmsCorrelationIdScheme.getInstance();
	
	/**
	 * Correlates using the request's JMSMessageID copied to the response's JMSCorrelationID.
	 */
	public static final CorrelationScheme JMS_MESSAGE_ID_TO_CORRELATION_ID = JmsMessageIdToCorrelationIdScheme.getInstance();
	
	/**
	 * All the supported JMS Correlation schemes.
	 */
	public static final CorrelationScheme[] JMS_CORRELATION_SCHEMES = {
			SEQUENTIAL
		,   JMS_CORRELATION_ID
		,   JMS_MESSAGE_ID_TO_CORRELATION_ID
	};
	
	
	
	/** Name of initial required Start step. */
	public static final String STEP_NAME_START        = "Start";

	/** Name of request step. */
	public static final String STEP_NAME_REQUEST      = "Request";
	/** Name of response step. */
	public static final String STEP_NAME_RESPONSE     = "Response";

	/** Name of the subscribe step. */
	public static final String STEP_NAME_SUBSCRIBE    = "Subscribe";
	/** Name of the publish step. */
	public static final String STEP_NAME_PUBLISH      = "Publish";
	
	/**
	 * Key to use as a prefix for Test Exec properties that hold received message properties.
	 */
	@NonNls
	public static final String TS_KEY_PREFIX_MESSAGE_PROP = "publish";

	
	/**
	 * Key of a test step property holding a unique per-execution ID 
	 * for use as a dynamic correlation scheme.
	 */
	@NonNls
	public static final String TS_KEY_UNIQUE_ID = "UNIQUE_ID";

	/**
	 * Suffix of the payload property made by createMessagePropertyExtractionFilter; with prefix
	 * "publish" the payload lands in "publish.payload".
	 */
	@NonNls
	public static final String TRANS_PROP_PAYLOAD = "payload";


	/** Builder classes tried in order; the first one that can process the input is used. */
	public static final List<Class<? extends MessagingBuilder<Message, Destination>>> JMS_BASELINE_BUILDERS = Arrays.asList(
			  JmsBuilderPubOnly.class
			, JmsBuilderPubSub.class 
			, JmsBuilderPubSubWithTemp.class
			, JmsBuilderPubSeparateSub.class
			, JmsBuilderPubSeparateSubWithTemp.class
	);


	/**
	 * Configuration key that addXmlDiffOptionsToConfig fills with default XML diff options, and
	 * that createXmlDiffAssert points an assertion at when fromProperty is true.
	 */
	protected static final String LISA_BASELINE_XMLDIFF_CONFIG = "lisa.baseline.xmldiff.config";

	/**
	 * An always-true comparison put where cleanCorrelationFromSelector removes a correlation
	 * clause, so any AND or OR around it still forms a valid selector.
	 */
	public static final String SELECTOR_PLACEHOLDER = "1=1";



	/**
	 * Creates an asset context for use in Pathfinder only.
	 * @return new AssetContext
	 */
	public static AssetContext newPathfinderProAssetContext() {
		// Makes the same factory call as newDiscoveryAssetContext, so the two no-argument methods
		// return equivalent contexts.
		return DefaultAssetContextFactory.getInstance().createDiscoveryAssetContext();
	}

	/**
	 * Creates an asset context for use in Pathfinder only,
	 * inheriting configuration from parent.
	 * @param parent context with current config
	 * @return new AssetContext
	 */
	public static AssetContext newPathfinderProAssetContext(AssetContext parent) {
		// The new context takes its configuration from parent.
		return DefaultAssetContextFactory.getInstance().createDiscoveryAssetContext(parent);
	}

	/**
	 * Creates a discovery-mode asset context that is not intended
	 * for use in running test cases.
	 * 
	 * @return new AssetContext for discovery
	 */
	public static AssetContext newDiscoveryAssetContext() {
		// Same factory call as the no-argument newPathfinderProAssetContext.
		return DefaultAssetContextFactory.getInstance().createDiscoveryAssetContext();
	}

	/**
	 * Get a builder for a test case based on the messages which are part of
	 * the RequestResponseInfo object.
	 * @param context AssetContext.
	 * @param rri RequestResponseInfo.
	 * @param config ParameterList, the testcase configuration.
	 * @param dataset ParameterList.
	 * @return MessagingBuilder or null.
	 */
	public static MessagingBuilder<Message, Destination> getJmsTestCaseBuilder(AssetContext context
			                                                                 , RequestResponseInfo<Message, Destination> rri
			                                                                 , ParameterList config, ParameterList dataset) {
		// Searches JMS_BASELINE_BUILDERS in list order, so the position of a builder class in that
		// list decides which of several willing builders is chosen.
		return getBuilder(JMS_BASELINE_BUILDERS, context, rri, config, dataset);
	}

	/**
	 * Makes a fresh builder from each class in order and returns the first whose canProcess
	 * accepts the inputs; returns null for an empty list or when no class accepts them.
	 */
	public static <M, D> MessagingBuilder<M, D> getBuilder(List<Class<? extends MessagingBuilder<M, D>>> builderClasses
														 , AssetContext context
														 , RequestResponseInfo<M, D> rri, ParameterList config, ParameterList dataset) {
		for (Class<? extends MessagingBuilder<M, D>> builderClass : builderClasses) {
			MessagingBuilder<M, D> builder;
			try {
				// Needs an accessible no-argument constructor; when a class fails to instantiate,
				// the failure is logged and the search goes on with the next class.
				builder = builderClass.newInstance();
			} catch (Exception e) {
				logger.warn("Unable to instantiate Builder class " + builderClass.getName() + ": " + e.getMessage(), e);
				continue;
			}
			if (builder.canProcess(context, rri, config, dataset))
				return builder;
		}
		return null;
	}

	public static Asset<? extends MessageConsumer> readConsumerDestinationAssetFromNode(AssetContext context, TestNode node, TestExec testExec) {
        // The action type is stored on the shared context so the registry reads the node as a
        // consumer; the finally block clears it even when the read throws, so later reads through
        // the same context aren't affected.
        JmsAssetConstants.setConsumerActionType(context);
		try {
			return context.getAssetClassRegistry().readAssetFromNode(context, node, testExec, MessageConsumer.class.getName());
		} finally {
			JmsAssetConstants.clearActionType(context);
		}
	}

	public static Asset<? extends MessageProducer> readProducerDestinationAssetFromNode(AssetContext context, TestNode node, TestExec testExec) {
        // The producer version of the consumer read above, with the same set-then-clear use of the
        // context's action type.
        JmsAssetConstants.setProducerActionType(context);
		try {
			return context.getAssetClassRegistry().readAssetFromNode(context, node, testExec, MessageProducer.class.getName());
		} finally {
			JmsAssetConstants.clearActionType(context);
		}
	}

	/**
	 * Builds a NoTransNode that carries only a name and documentation, for use as a placeholder
	 * step.
	 */
	public static TestNode createNoopStep(String name, String doc) {
		TestNode noop = new NoTransNode();
		noop.setName(name);
		noop.setDocumentation(doc);
		return noop;
	}

	/**
	 * Builds a step whose content is the given literal text.
	 */
	public static TestNode createParseTextStep(String name, String doc, String text) {
		ParseTextContentNode ptcn = new ParseTextContentNode();
		ptcn.setName(name);
		ptcn.setDocumentation(doc);
		ptcn.setText(text);
		return ptcn;
	}

	public static TestNode createLogStep(String name, String documentation, String text) {
		TestNodeLogger tnl = new TestNodeLogger();
		tnl.setName(name);
		tnl.setDocumentation(documentation);
		// The text goes into the step's extended log instead of a short log message.
		tnl.setExtendedLog(text);
		return tnl;
	}

	@NonNls
	public static TestNode createBase64DecodeStep(String name, String doc, String inputProperty, String outputProperty) {
		ScriptNode sn = new ScriptNode();
		sn.setName(name);
		sn.setDocumentation(doc);
		// The property names are pasted between double quotes in the script source, so they must
		// not contain quote or backslash characters. Decoding happens only when the input state
		// object is a String; for any other value the output property is left unset.
		sn.setScript(  "input = testExec.getStateObject(\"" + inputProperty + "\");\n"
					 + "if (input instanceof String) {\n"
					 + "\tbyte[] output = com.obvelor.util.Base64.decode(input);\n"
					 + "\ttestExec.setStateObject(\"" + outputProperty + "\", output);\n"
					 + "}"
						);
		return sn;
	}

	@NonNls
	public static TestNode createBase64EncodeStep(String name, String doc, String inputProperty, String outputProperty) {
		ScriptNode sn = new ScriptNode();
		sn.setName(name);
		sn.setDocumentation(doc);
		// Encodes only when the input is a byte[]; DONT_BREAK_LINES keeps the Base64 text on one
		// line, so multi-line output never appears in the output property.
		sn.setScript(  "input = testExec.getStateObject(\"" + inputProperty + "\");\n"
					 + "if (input instanceof byte[]) {\n"
					 + "\tString output = com.obvelor.util.Base64.encodeBytes(input, com.obvelor.util.Base64.DONT_BREAK_LINES);\n"
					 + "\ttestExec.setStateObject(\"" + outputProperty + "\", output);\n"
					 + "}"
						);
		return sn;
	}

	/**
	 * Adds the assertion straight to the given node's assertion list and returns nothing; the
	 * assertion has assertTrue set and its next step is "fail".
	 */
	public static void createPropertiesEqualAssertion(TestNode node, String name, String prop1, String prop2) {
		AssertPropsEqual ape = new AssertPropsEqual();
        ape.setName(name);
        ape.setFirstProperty(prop1);
        ape.setSecondProperty(prop2);
        ape.setAssertTrue(true);
        ape.setThen("fail");
		node.getAssertions().add(ape);
	}

	public static TestNode createConsolidatedBaselineStartStep(TestCase testCase) {
		TestNode start = new NoTransNode();
		// The start step is a NoTransNode named Start; the testCase argument is not read.
		start.setName(MessagingModelUtils.STEP_NAME_START);
		return start;
	}

	public static void createUniqueKeyDataSet(TestCase testCase, TestNode step, String key) {
		// Leaves the test case unchanged when the step already lists a data set with this name, so
		// repeated calls don't register duplicate global data sets.
		if (step.getDataSets().contains(key))
			return;
		try {
			DataSetIDGenerator dataSet   = new DataSetIDGenerator();
			dataSet.setName(key);
			dataSet.setAtend("end");
			dataSet.setLocal(true);
			// IDs are alphanumeric with an empty prefix, local to the test, and the data set is
			// registered globally on the test case before the step refers to it by name.
			dataSet.setReturnType(DataSetImpl.DataType.Alphanumeric);
			dataSet.setPrefix("");
			testCase.addGlobalDataSet(dataSet);
			step.getDataSets().add(dataSet.getName());
		} catch (RemoteException re) {
			// ignored
		}
	}

	public static void createMessagePropertyExtractionFilter(TestNode step, String inputPropKey, String prefix) {
        AutoMessagePropertyExtractor filter = new AutoMessagePropertyExtractor();
        // With a null key the filter's own default source property is kept.
        if (inputPropKey != null)
        	filter.setValueToFilterPropKey(inputPropKey);
        filter.setGetAdditionalData(true);
        filter.setGetCorrelationID(true);
        filter.setGetMessageID(true);
        filter.setGetPayload(true);
        // All extracted values share the prefix; the payload key is prefix + ".payload", for
        // example "publish.payload".
        filter.setPayloadPropertyKey(prefix + "." + TRANS_PROP_PAYLOAD);
        filter.setPropertyPrefix(prefix);
        step.getFilters().add(filter);
	}

	public static Selector parseSelector(String selectorString) {
		MatchResult matchResult = RegexUtil
			.findMatchResult ("^([A-Za-z]\\w*)\\s*=\\s*'((?:[^']|'')*)'$", selectorString.trim());
		if (matchResult == null) {
			logger.warn("Unable to parse message selector: \"" + selectorString + "\"");
			return null;
		}
		return new StringSelector(matchResult.group(1), matchResult.group(2));
	}

	public static void createCopyPropertyFilter(TestNode step, String fromPropKey, String toPropKey) {
		// Returns without adding anything if any FilterProperty2Property already writes to
		// toPropKey, even when it reads from a different property; toPropKey must not be null.
		for (FilterInterface fi : step.getFilters()) {
			if (    (fi instanceof FilterProperty2Property)
			     && toPropKey.equals(((FilterProperty2Property)fi).getTo())) {
				return;
			}
		}
        FilterProperty2Property filter = new FilterProperty2Property();
        filter.setValueToFilterPropKey(fromPropKey);
        filter.setTo(toPropKey);
        filter.setPost(true);
        step.getFilters().add(filter);
	}
	
	/**
	 * Create an assertion comparing 2 data properties which
	 * are XML and should be visually diff'ed.
	 * @param step
	 * @param controlXML Key of control data property or the data itself
	 * @param testXML Key of test data property.
	 * @param fromProperty Read the diff config options from the configuration property 
	 *                     instead of using the hard coded defaults.
	 * @param config configuration that receives the default diff options if not yet present
	 */
	public static void createXmlDiffAssert(TestNode step, String controlXML, String testXML, boolean fromProperty, Configuration config) {
        // If stripping key notation changes controlXML, the argument was a property reference
        // instead of literal XML. That case counts as consolidated, and a mismatch then goes to
        // "continue" instead of "fail".
        String test = TestExec.stripKeyNotation(controlXML);
        boolean consolidated = !controlXML.equals(test);
        GraphicalXMLDiffAssertion assertion = GraphicalXMLDiffAssertion.graphicalXMLDiffAssertFactory(
                        controlXML
                      , testXML
                      , null
                      , GraphicalXMLDiffAssertion.AssertType.SAME
                      , ModuleMessaging.resources.get("messaging.builder.MessagingModelUtils.assert.response.equals")
                      , ModuleMessaging.resources.get("messaging.builder.MessagingModelUtils.response.mismatch")
                      , consolidated ? "continue" : "fail"
        );
        // assertTrue is set to false on this assertion, as it is on the plain-text diff assertion
        // below.
        assertion.setAssertTrue(false);
        // Only when fromProperty is set are the assertion's diff options tied to the configuration
        // property; otherwise the assertion keeps the options the factory gave it.
        if (fromProperty) {
        	ParameterList parameterList = assertion.getCustomParameters();
        	GraphicalXMLDiffAssertion.setXMLDiffOptionsProperty(LISA_BASELINE_XMLDIFF_CONFIG, parameterList);
        }
        step.getAssertions().add(assertion);
        // Runs whether or not fromProperty is set, so the configuration always gets the default
        // options key.
        addXmlDiffOptionsToConfig(config);
	}

	protected static void addXmlDiffOptionsToConfig(Configuration config) {
		try {
			// Writes defaults only when the key is absent, so a value already in the configuration
			// is never overwritten. Newlines are removed so the options XML is stored as a
			// one-line parameter value. A TestDefException is printed and otherwise ignored.
			if (!config.getProps(null).containsKey(LISA_BASELINE_XMLDIFF_CONFIG)) {
				String val = XMLDiffOptions.toXML(new XMLDiffOptions()).replace("\n", "");
				Parameter param = new Parameter(LISA_BASELINE_XMLDIFF_CONFIG, val);
				config.getProps(null).addParameter(param);					
			}
		} catch (TestDefException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Create an assertion comparing a data property holding text
	 * which should be plain-text diff'ed.
	 * @param step
	 * @param controlText Key of control data property or the data itself
	 * @param testTextPropKey Key of test data property.
	 */
	public static void createPlainTextDiffAssert(TestNode step, String controlText, String testTextPropKey) {
		String test = TestExec.stripKeyNotation(controlText);
		// Same consolidated test as createXmlDiffAssert: a control value given as a property
		// reference sends a mismatch to "continue", a literal one to "fail".
		boolean consolidated = !controlText.equals(test);
		AssertDiffEngine assertDiff = new AssertDiffEngine();
		assertDiff.setName(ModuleMessaging.resources.get("messaging.builder.MessagingModelUtils.assert.response.equals"));
		assertDiff.setLog(ModuleMessaging.resources.get("messaging.builder.MessagingModelUtils.response.mismatch"));
		assertDiff.setValueToAssertPropKey(testTextPropKey);
		// The control text, literal or key, is the diff engine's only parameter and is compared
		// against the property named by testTextPropKey.
		assertDiff.setParam(new String[] {controlText});
		assertDiff.setAssertTrue(false);
		assertDiff.setThen(consolidated ? "continue" : "fail");
		step.getAssertions().add(assertDiff);
	}


	public static RequestResponseInfo<Message, Destination> buildJmsRequestResponseInfo(
			CorrelationScheme cs
						  , Asset<?> requestAsset      , Asset<?>... responseAssets) throws LisaException {
		// Null assets become null operations and are skipped. Every response is added with the
		// same correlation scheme.
		RequestResponseInfo<Message, Destination> rri = new RequestResponseInfo<Message, Destination>();
		MessagingOperation<Message, Destination> request = toJmsOperation(requestAsset, false);
		if (request != null) {
			rri.addRequest(request);
		}
		for (Asset<?> responseAsset : responseAssets) {
			MessagingOperation<Message, Destination> response = toJmsOperation(responseAsset, true);
			if (response != null)
				rri.addResponse(response, cs);
		}
		// The reply-to is set only when there is a request and exactly one response; with zero or
		// several responses the request's reply-to is left alone. The cast requires the request to
		// be a JmsSendOperation.
		if (request != null && rri.getResponses().size() == 1)
			((JmsSendOperation)request).setReplyToAsset(rri.getResponses().get(0).getResponse().getDestinationAsset());
		return rri;
	}

	/**
	 * Create a MessagingOperation from an asset.
	 *
	 * @param asset
	 * @param forResponse
	 */
	@NonNls
	@SuppressWarnings("unchecked")
	public static MessagingOperation<Message, Destination> toJmsOperation(Asset<?> asset, boolean forResponse) throws LisaException {
		// Unwraps or wraps the asset one level at a time and calls itself again. A connection
		// factory becomes a connection, a connection becomes a session, and a session or
		// destination becomes a producer (request) or consumer (response) asset. Producer and
		// consumer assets then become send and receive operations. Null input gives null.
		if (asset == null)
			return null;
		// An asset that already carries an operation returns that operation unchanged, and
		// forResponse is ignored.
		if (asset instanceof JmsOperationAsset)
			return (MessagingOperation<Message, Destination>)((JmsOperationAsset)asset).getOperation();

		if (MessageProducer.class.getName().equals(asset.getType())) {
			JmsSendOperation jma = new JmsSendOperation();
			jma.setProducerAsset((Asset<? extends MessageProducer>)asset);
			jma.setDescription(AssetUtils.getAssetDescription(asset));
			return jma;
		}

		if (MessageConsumer.class.getName().equals(asset.getType())) {
			JmsReceiveOperation jma = new JmsReceiveOperation();
			jma.setConsumerAsset((Asset<? extends MessageConsumer>)asset);
			jma.setDescription(AssetUtils.getAssetDescription(asset));
			return jma;
		}

		if (JmsAssetConstants.SESSION_TYPES.contains(asset.getType())) {
			if (forResponse) {
				JmsConsumerAsset consumerAsset = new JmsConsumerAsset();
				consumerAsset.setSessionAsset((Asset<? extends Session>)asset);
				// Each wrapper copies the inner asset's description so the resulting operation is
				// labelled after the asset the caller supplied; the destination branch below does
				// not copy it.
				AssetUtils.getAssetInfo(consumerAsset).setDescription(AssetUtils.getAssetDescription(asset));
				return toJmsOperation(consumerAsset, forResponse);
			} else {
				JmsProducerAsset producerAsset = new JmsProducerAsset();
				producerAsset.setSessionAsset((Asset<? extends Session>)asset);
				AssetUtils.getAssetInfo(producerAsset).setDescription(AssetUtils.getAssetDescription(asset));
				return toJmsOperation(producerAsset, forResponse);
			}
		}

		if (JmsAssetConstants.CONNECTION_TYPES.contains(asset.getType())) {
			JmsSessionAsset sessionAsset = new JmsSessionAsset();
			sessionAsset.setConnectionAsset((Asset<? extends Connection>)asset);
			AssetUtils.getAssetInfo(sessionAsset).setDescription(AssetUtils.getAssetDescription(asset));
			return toJmsOperation(sessionAsset, forResponse);
		}

		if (JmsAssetConstants.CONNECTIONFACTORY_TYPES.contains(asset.getType())) {
			JmsConnectionFromFactoryAsset connectionFactoryAsset = new JmsConnectionFromFactoryAsset();
			connectionFactoryAsset.setConnectionFactoryAsset((Asset<? extends ConnectionFactory>)asset);
			AssetUtils.getAssetInfo(connectionFactoryAsset).setDescription(AssetUtils.getAssetDescription(asset));
			return toJmsOperation(connectionFactoryAsset, forResponse);
		}

		//If it was a javax.jms.Destination type, convert to JmsProducer or JmsConsumer Asset and process as above
		if (JmsAssetConstants.DESTINATION_TYPES.contains(asset.getType())) {
			if (forResponse) {
				JmsConsumerAsset jca = new JmsConsumerAsset();
				jca.setDestinationAsset((Asset<? extends Destination>)asset);
				return toJmsOperation(jca, forResponse);
			} else {
				JmsProducerAsset jpa = new JmsProducerAsset();
				jpa.setDestinationAsset((Asset<? extends Destination>)asset);
				return toJmsOperation(jpa, forResponse);
			}
		}

		// Reached for any type none of the branches above handle; the message names the asset's
		// class, not its type string.
		throw new LisaException("Unable to use asset type as a messaging request or response asset: " + asset.getClass(), null);
	}

	/**
	 * Throws a LisaException for null and for an object that isn't an instance of clazz; otherwise
	 * returns the same object typed as C.
	 */
	public static <B, C extends B> C ensureInstance(B object, Class<C> clazz) throws LisaException {
		if (object == null)
			throw new LisaException(ModuleMessaging.resources.get("autogen.messaging.builder.MessagingModelUtils.str.0", clazz), null);
		if (!clazz.isAssignableFrom(object.getClass()))
			throw new LisaException(ModuleMessaging.resources.get("autogen.messaging.builder.MessagingModelUtils.str.1", clazz, object.getClass()), null);
		return (C)object;
	}
	
	/**
	 * Copies a node by writing it to XML and reading it back into a new instance of the same
	 * class. The written XML is wrapped in a "kludge" root element so the parser gets one document
	 * element. The node's class needs a public no-argument constructor. Parse and instantiation
	 * failures are rethrown as LisaException.
	 */
	public static <N extends TestNode> N cloneNode(N node) throws LisaException {
		@SuppressWarnings("resource")
		StringWriter            sw = new StringWriter();
		PrintWriter             ps = new PrintWriter(sw);
		String               xml;
		XMLUtils.streamOpenTag (ps, "kludge");
		node.writeSubXML(ps);
		XMLUtils.streamCloseTag(ps, "kludge");
		ps.flush();
		xml = sw.toString();
		try {
			Document          doc = XMLUtils.openXMLDocFromStrBuffer(xml, false);
			Element        elem = doc.getDocumentElement();
			@SuppressWarnings("unchecked")
			N clone = (N) node.getClass().newInstance();
			// The new node is set up from the wrapper element with a null first argument.
			clone.initialize(null, elem);
			return clone;
		} catch (IOException | SAXException | InstantiationException | IllegalAccessException e) {
			throw new LisaException("Cloning test node failed: " + e.getMessage(), e);
		}
	}

	public static String cleanCorrelationFromSelector(String selector) {
		if (selector == null)
			return null;
        // Removes every JMSCorrelationID = '...' or LIKE '...' clause, in any letter case and
        // across line breaks, putting "1=1" in its place. For example "JMSCorrelationID = 'abc'
        // AND type = 'x'" becomes "1=1 AND type = 'x'".
        String s = RegexUtil.replace("(?is)JMSCorrelationID\\s*(?:=|like)\\s*'(?:[^']|'')*'", SELECTOR_PLACEHOLDER, selector).trim();
        // A selector that was only a correlation clause ends up as "1=1" and, like an empty one,
        // is returned as null.
        if (   s.length() == 0
        	|| SELECTOR_PLACEHOLDER.equals(s)) 
        {
        	return null;
        }
		return s;
	}

}
