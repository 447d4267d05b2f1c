/*
 * Runs a messaging test step that can publish a message, receive one, or both, over JNDI-based JMS
 * or one of several vendor connection types chosen by a string. initialize reads every setting
 * from the step's XML through the setters, writeSubXML writes them back in a matching order, and
 * clone copies them through the same getter and setter pairs. At run time execute calls openExec,
 * which builds publisher and subscriber JMSEngine objects and keeps reusable ones in a
 * SharingEngines holder stored in the TestExec state. openExec then sends and receives in an order
 * that depends on the connection type, wraps the response in a DynObject, and raises events.
 * Finally it closes, clears or obliterates the engines according to the keep-connection setting.
 * Inside a VSE server a publish-only step may instead hand its send to a DelayedResponder that
 * runs it later.
 */
package com.obvelor.lisa.jms;

import com.obvelor.lisa.VSE;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.annotations.processors.persistence.TestObjectStatus;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.DynObject;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.esb.common.AutoMessagePropertyExtractor;
import com.obvelor.lisa.esb.common.data.DataTree;
import com.obvelor.lisa.esb.msg.MappedMessage;
import com.obvelor.lisa.esb.webmethods.broker.BEUtils;
import com.obvelor.lisa.esb.webmethods.broker.BrokerEventWrapper;
import com.obvelor.lisa.messaging.asset.JmsAssetConstants;
import com.obvelor.lisa.model.StepWithErrorHandler;
import com.obvelor.lisa.test.PropertyUser;
import com.obvelor.lisa.test.PropertyUserUtils;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.vse.stateful.BaseRespondStep;
import com.obvelor.lisa.vse.stateful.DelayedResponder;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;
import com.obvelor.util.CloneImplemented;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLObjectSerialization;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.Collection;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Registers the class as an archived step, naming its editor, controller and icons by class-name
 * strings and its display texts by resource keys.
 */
@Step(nameKey = "jms.node.name", descriptionKey = "gui.help.editor.nodes.jmsnode", moduleKey = "com.obvelor.lisa.core.ModuleLegacy", category = {}, controller = "com.obvelor.lisa.jms.JMSNodeController", editor = "com.obvelor.lisa.jms.JMSNodeEditor", iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.jms", iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.jms.lg", status = TestObjectStatus.ARCHIVED)
public class JMSNode extends TestNode implements CloneImplemented, PropertyUser, StepWithErrorHandler
{
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Vendor. All rights reserved";

    @NonNls
    public static final String DEFAULT_STEP_NAME = "JMS";

    // State-object key under which a TransientResponse is stored; setDelayedResponse,
    // removeDelayedResponse and getDelayedResponse share it, and openExec reads it to decide
    // whether a publish may be deferred.
    private static final String LISA_JMS_DELAYED_RESPONSE = "lisa.jms.delayed.response";

    // Shared logger for every instance; used for debug traces of deferred sends, errors thrown by
    // those sends, and failures while re-serialising a DynObject in writeSubXML.
    protected static Log cat = LogFactory.getLog("com.obvelor.lisa.jms.JMSNode");

    // Presence of this tag matters to initialize: when it is missing, the auto-extract flag
    // defaults to false instead of true.
    public static final String MESSAGING_VERSION_TAG = "msgVersion";
    public static final String AUTO_EXTRACT_PAYLOAD_TAG = "autoExtractPayLoad";
    /** jndi settings tag*/
    public static final String JNDIFACTORY_TAG = "lisa.prefill.jndiFactories";

    /** jndi server url tag*/
    public static final String JNDISERVERURL_TAG = "lisa.prefill.jndiServerURLs";

    /** jndi server connection factory name tag*/
    public static final String CONN_FACTORY_NAME_TAG = "jndiDataSourceName";

    /** jndi server user tag*/
    public static final String USER_TAG = "lisa.prefill.jndiServerUsers";

    /** jndi server password tag*/
    public static final String PASSWORD_TAG = "lisa.prefill.jndiServerPWD";
    // Encrypted counterpart of the password tag; initialize passes both names to
    // findEncryptedChildGetItsText and writeSubXML passes both to streamTagAndEncryptedChild.
    public static final String PASSWORD_ENC_TAG = "lisa.prefill.jndiServerPWD_enc";

    /** keep connection tag*/
    public static final String KEEPECONNECTION_TAG = "keepConnection";

    /** share publisher (use one JMS connection) tag*/
    public static final String SHARE_PUBLISHER_TAG = "sharePublisher";

    // pub settings tag
    public static final String PUB_DESTINATION_ENABLED_TAG = "pubEnabledType";
    /** pub type tag*/
    public static final String PUB_DESTINATION_TYPE_TAG = "pubDestType";
    /** pub destination tag*/
    public static final String PUB_DESTINATION_TAG = "pubDestination";

    /** pub use transactions tag*/
    public static final String PUB_WITH_TRANS_TAG = "pubWithTrans";

    /** pub session mode tag*/
    public static final String PUB_SESSION_MODE_TAG = "pubSessionMode";

    // sub settings tag
    public static final String SUB_DESTINATION_ENABLED_TAG = "subEnabledType";
    /** sub type tag*/
    public static final String SUB_DESTINATION_TYPE_TAG = "subDestType";
    /** sub destination tag*/
    public static final String SUB_DESTINATION_TAG = "subDestination";

    /** sub use transactions tag*/
    public static final String SUB_WITH_TRANS_TAG = "subWithTrans";
    /** sub session mode tag*/
    public static final String SUB_SESSION_MODE_TAG = "subSessionMode";

    /** sub timeout tag*/
    public static final String SUB_TIMEOUT_TAG = "subTimeout";

    /** sub selector tag*/
    public static final String SUB_SELECTOR_TAG = "subSelector";

    /** durable subscribe session key tag*/
    public static final String SUB_DURABLE_KEY_TAG = "durableSessionKey";

    // reply to enabled tag
    public static final String REP_DESTINATION_ENABLED_TAG = "repEnabledType";
    /** reply to type tag*/
    public static final String REP_DESTINATION_TYPE_TAG = "repDestType";
    /** reply to tag*/
    public static final String REP_DESTINATION_TAG = "repDestination";

    /** reply to timeout tag*/
    public static final String REP_TIMEOUT_TAG = "repTimeout";
    // Boolean tag for the use-temporary-reply flag; when it and reply-to are both on, openExec
    // announces "TEMP_QUE" rather than the reply destination name.
    public static final String REP_TEMPQ_TAG = "repTempQ";

    /** send msg type tag*/
    public static final String SEND_MESSAGE_TYPE_TAG = "sendMsgType";
    /** msg tag*/
    public static final String SEND_MESSAGE_TAG = "sendMessage";
    /** application defined object tag*/
    public static final String JMS_DYN_OBJECT_TAG = "jmsMessageObject";
    /** application defined custom properties tag*/
    public static final String CUSTOM_PROPERTIES_TAG = "customProperties";
    public static final String CUSTOM_PROPERTIES_NAME_TAG = "propName";

    // Holds the same text as CUSTOM_PROPERTIES_NAME_TAG, so both property lists use one entry-name
    // tag.
    public static final String CUSTOM_CONNECTION_PROPERTIES_TAG = "customConnProperties";
    public static final String CUSTOM_CONNECTION_PROPERTIES_NAME_TAG = "propName";

    // initialize reads this tag first: a blank value selects defConnectionType, the value "JMS" is
    // mapped to JNDI_CONNECTION_TYPE, and anything else is stored as given.
    public static final String CONNECTION_TYPE_TAG = "connectionType";

    /** async property key*/
    public static final String ASYNC_PROP_KEY_TAG = "asyncPropKey";

    /** on exception node tag*/
    @NonNls
    public static final String ONEXCEPTION_NODE = "onExNode";

    /** IBM MQ connection fields tags*/
    public static final String mqHost_TAG = "mqHost";
    public static final String mqPort_TAG = "mqPort";
    public static final String mqChannel_TAG = "mqChannel";
    public static final String mqQManager_TAG = "mqQManager";
    public static final String mqCCID_TAG = "mqCCID";
    public static final String mqSecurityExit_TAG = "mqSecurityExit";
    public static final String mqSendExit_TAG = "mqSendExit";
    public static final String mqReceiveExit_TAG = "mqReceiveExit";
    
    public static final String mqConnMode_TAG = "mqConnMode";
    public static final String mqReplyToQueueManagerName_TAG = "mqReplyToQMgrName";
    public static final String mqTempQueueModel_TAG = "mqTempQModel";
    public static final String mqOverrideQMan_TAG = "mqOverrideQMan";

	// Flags and source names for creating MQ destinations; initialize defaults the flags to false
	// when their tags are absent, and clone and writeSubXML carry all four.
	public static final String mqCreatePublishDestination_TAG = "mqCreatePublishDestination";
	public static final String mqCopyFromPublishDestination_TAG = "mqCopyFromPublishDestination";
	public static final String mqCreateSubscribeDestination_TAG = "mqCreateSubscribeDestination";
	public static final String mqCopyFromSubscribeDestination_TAG = "mqCopyFromSubscribeDestination";

    public static final int DEF_MQ_PORT = 1414;
    public static final int DEF_CCID = 819;
    
    /**
	 * IBM MQ connection modes
	 */
    public static final String MQ_JMS_MODE = IbmMqMode.JMS.xmlValue();
    // Derived from the enum's XML values so the persisted strings are defined in one place,
    // IbmMqMode.
    public static final String MQ_NATIVE_MODE = IbmMqMode.NATIVE.xmlValue();
    public static final String MQ_JAVA_MODE = IbmMqMode.JAVA.xmlValue();
    // Array order is JMS, JAVA, NATIVE, which differs from the enum declaration order, so code
    // walking this array meets JAVA before NATIVE.
    public static final IbmMqMode[] MQ_MODE_LIST = {IbmMqMode.JMS, IbmMqMode.JAVA, IbmMqMode.NATIVE };

    /** IBM MQ environment properties (a ParameterList) tag*/
    public static final String MQ_ENVIRONMENT_PROPERTIES_TAG = "mqEnvProperties";

    // Tags for the two MQ extended-property lists; each is written as an open and close element
    // pair with the list nested inside, and initialize rebuilds a ParameterList from the element.
    public static final String MQ_EXTMSG_PROPERTIES_TAG = "mqExtMsgProperties";
    public static final String MQ_SUBSCRIBEEXTMSG_PROPERTIES_TAG = "mqSubscribeExtMsgProperties";

    // Boolean tag read with default false and written back with String.valueOf.
    public static final String MQ_USE_CORR_SUB_TAG = "mqUseCorrelationIDOnSubscribe";
    
    /** Tibco RV Fields */
    public static final String TIBRV_NATIVE_MODE = TibcoRvMode.NATIVE.xmlValue();
    // Derived from TibcoRvMode so the connection-mode strings written to XML match what
    // setTibRvConnectionMode looks up.
    public static final String TIBRV_JAVA_MODE   = TibcoRvMode.JAVA.xmlValue();
    public static final TibcoRvMode[] TIBRV_MODE_LIST   = {TibcoRvMode.NATIVE, TibcoRvMode.JAVA };

    public static final String tibRvService_TAG = "tibRvService";
    public static final String tibRvNetwork_TAG = "tibRvNetwork";
    public static final String tibRvDaemon_TAG = "tibRvDaemon";
    
    public static final String tibRvConnMode_TAG = "tibRvConnMode";
    public static final String tibRvSendFieldName_TAG = "tibRvSendFieldName";
    public static final String tibRvCertifiedMsgEnabled_TAG = "tibRvUseCMsg";
    public static final String tibRvInboxType_TAG = "tibRvInBoxType";
    public static final String tibRvInboxTimeOut_TAG = "tibRvInBoxTimeOut";
    public static final String tibRvInBoxReplyObjKey_TAG = "tibRvInBoxReplyObjKey";
    public static final String tibRvInBoxReplyMode_TAG = "tibRvInBoxReplyMode";

    // -- CM part
    public static final String tibRvCmName_TAG = "tibRvCmName";
    public static final String tibRvCmConfirmAdvisorySubject_TAG = "tibRvCmConfirmAdvisorySubject";
    public static final String tibRvCmTimeLimitSeconds_TAG = "tibRvCmTimeLimitSeconds";
    public static final String tibRvCmRequestOld_TAG = "tibRvCmRequestOld";

    // - CM part (cont.)
    public static final String tibRvCmLedgerName_TAG = "tibRvCmLedgerName";
    public static final String tibRvCmLedgerSync_TAG = "tibRvCmLedgerSync";
    public static final String tibRvCmRelayAgent_TAG = "tibRvCmRelayAgent";
    public static final String tibRvCmPreRegisterListener_TAG = "tibRvCmPreRegisterListener";

    // Second-level credentials; the password has an encrypted tag read and written alongside the
    // plain one, like the main and Sonic passwords.
    public static final String secondLevelAuthEnabled_TAG = "secondLevelAuthEnabled";
    public static final String secondLevelAuthUser_TAG = "secondLevelAuthUser";
    public static final String secondLevelAuthPwd_TAG = "secondLevelAuthPwd";
    public static final String secondLevelAuthPwd_ENC_TAG = "secondLevelAuthPwd_enc";

    /** WebMethods Broker Fields */
    public static final String wmBrokerHost_TAG = "wmBrokerHost";
    // webMethods Broker settings tags; initialize assigns each from the XML without a fallback, so
    // the field defaults only survive on nodes never initialized from XML.
    public static final String wmBrokerPort_TAG = "wmBrokerPort";
    public static final String wmBrokerName_TAG = "wmBrokerName";

    public static final String wmBrokerCID_TAG = "wmBrokerCID";
    public static final String wmBrokerClientGroup_TAG = "wmBrokerClientGroup";
    public static final String wmBrokerClientAppName_TAG = "wmBrokerClientAppName";

    // Holds the saved broker event tree, stored as encoded XML inside CDATA by writeSubXML and
    // decoded back into a DataTree by initialize.
    public static final String wmBrokerEventStore_TAG = "wmBrokerEventStore";
    public static final String wmBrokerConvertRsp_TAG  = "wmBrokerEventConvertRsp";
    public static final String wmBrokerConvertRspXML_TAG = "wmBrokerEventConvertRspXML";
    public static final String wmBrokerDeliverEnabled_TAG = "wmBrokerDeliverEnabled";
    public static final String wmBrokerDeliverCID_TAG = "wmBrokerDeliverCID";
    public static final String wmBrokerEnvelopeTag_TAG = "wmBrokerEnvelopeTag";

    /** SonicMQ Broker fields*/
    public static final int DEF_SONIC_PORT = 2506;
    public static final String sonicBrokerHost_TAG = "sonicBrokerHost";
    public static final String sonicBrokerPort_TAG = "sonicBrokerPort";
    public static final String sonicBrokerUser_TAG = "sonicBrokerUser";
    public static final String sonicBrokerPWD_TAG = "sonicBrokerPwd";
    public static final String sonicBrokerPWD_ENC_TAG = "sonicBrokerPwd_enc";

    /** JCaps Fields */
    public static final String jcapsHost_TAG = "jcapsHost";
    public static final String jcapsPort_TAG = "jcapsPort";

    /** template connection types */
    @NonNls
    public static final String JNDI_CONNECTION_TYPE             = "JNDI";
    // Connection-type strings compared against connectionType; openExec changes its send and
    // receive order only for TIBRV_CONNECTION_TYPE and WMBROKER_CONNECTION_TYPE, and
    // isJNDIConnectionType tests for JNDI.
    @NonNls
    public static final String MQ_CONNECTION_TYPE               = "MQ";
    @NonNls
    public static final String TIBRV_CONNECTION_TYPE            = "TIBRV";
    @NonNls
    public static final String TIBEMSDIRECT_CONNECTION_TYPE     = "TIBEMSDIRECT";
    @NonNls
    public static final String WMBROKER_CONNECTION_TYPE         = "WMBROKER";
    @NonNls
    public static final String SONICMQ_CONNECTION_TYPE          = "SONICMQ";
    @NonNls
    public static final String JCAPSNATIVE_CONNECTION_TYPE      = "JCAPSNATIVE";
    // Oracle AQ connection-type names; openExec gives them no special branch, so they follow the
    // general publish-then-subscribe path.
    @NonNls
    public static final String ORACLE_AQ_JMS_CONNECTION_TYPE    = "ORACLEAQJMS";
    @NonNls
    public static final String ORACLE_AQ_JPUB_CONNECTION_TYPE   = "ORACLEAQJPUB";
    @NonNls
    public static final String ORACLE_AQ_CONNECTION_TYPE        = "ORACLEAQ";

    // State property names for message and correlation identifiers; they are static but not final,
    // so reassigning one changes the key for every node in the JVM.
    public static String HIDDEN_JMS_CORRELATION_ID_PROP_KEY    = "lisa.jms.correlation.id";
    public static String HIDDEN_JMS_MESSAGE_ID_PROP_KEY        = "lisa.jms.message.id";
    public static String HIDDEN_MQ_CORRELATION_ID_PROP_KEY     = "lisa.mq.correlation.id";
    public static String HIDDEN_MQ_CORRELATION_ID_BYTE_PROP_KEY = "lisa.mq.correlation.id.bytes";
    public static String HIDDEN_MQ_MESSAGE_ID_PROP_KEY         = "lisa.mq.message.id";
    public static String HIDDEN_MQ_MESSAGE_ID_BYTES_PROP_KEY   = "lisa.mq.message.id.bytes";
    public static String HIDDEN_MQ_GROUP_ID_PROP_KEY           = "lisa.mq.group.id";
    public static String HIDDEN_MQ_GROUP_ID_BYTES_PROP_KEY     = "lisa.mq.group.id.bytes";
    public static String HIDDEN_JMS_TEMP_DESTINATION_KEY       = "lisa.jms.temp.destination";
    public static String JMS_LAST_MESS_ID_PROP_KEY             = "lisa.jms.last.published.mess.id";

    // Role names passed to JMSEngine.makeJMSEngine so one factory can build either the sending or
    // the receiving engine for the same node.
    @NonNls
    public static String PUBLISHER_ENGINE = "PUBLISHER_ENGINE";
    @NonNls
    public static String SUBSCRIBER_ENGINE = "SUBSCRIBER_ENGINE";

    // def timeout
    public static String DEF_TIMOUT_SECONDS = "30";

    // Each constant pairs a localised display text, returned by toString, with a fixed XML value
    // that is what initialize and writeSubXML persist; lookups go by the XML value, so changing
    // one of those strings stops saved steps from matching.
    public enum DestinationType {
        QUEUE(ModuleESB.resources.get("autogen.jms.JMSNode.DestinationType.str.0"), "Queue"),
        TOPIC(ModuleESB.resources.get("autogen.jms.JMSNode.DestinationType.str.1"), "Topic"),
        ASYNC_QUEUE(ModuleESB.resources.get("autogen.jms.JMSNode.DestinationType.str.2"), "Queue - ASYNC"),
        ASYNC_TOPIC(ModuleESB.resources.get("autogen.jms.JMSNode.DestinationType.str.3"), "Topic - ASYNC");

        /**
         * Display text comes from ModuleESB resources when the enum class loads, so it reflects
         * the locale at that moment.
         */
        private String display;
        private String xmlValue;

        private DestinationType(String display, @NonNls String xmlValue)
        {
            this.display = display;
            this.xmlValue = xmlValue;
        }

        @Override
        public String toString() {
            return display;
        }

        public String xmlValue() {
            return xmlValue;
        }

        /**
         * Linear, case-sensitive scan of the XML values; for example "Queue - ASYNC" returns
         * ASYNC_QUEUE, while "queue" or null returns null because equals never matches them.
         */
        public static DestinationType getDestinationTypeByXML(String xmlValue) {
            for (DestinationType destType : DestinationType.values()) {
                if (destType.xmlValue().equals(xmlValue)) {
                    return destType;
                }
            }
            return null;
        }

        /**
         * True for both topic variants, so an asynchronous topic still counts as a topic.
         */
        public boolean isTopic() {
            return this == TOPIC || this == ASYNC_TOPIC;
        }

        /**
         * True only for the two ASYNC constants; openExec uses the same test through
         * isAsyncReceiver to decide registration, description and cleanup of the subscriber.
         */
        public boolean isAsync() {
            return this == ASYNC_QUEUE || this == ASYNC_TOPIC;
        }
    }

    // String forms of the destination types, used by isAsyncReceiver and the topic checks that
    // compare the XML strings rather than the enum.
    public static final String DESTINATION_TYPE_Q              = DestinationType.QUEUE.xmlValue();
    public static final String DESTINATION_TYPE_TOPIC          = DestinationType.TOPIC.xmlValue();
    public static final String ASYNC_DESTINATION_TYPE_Q        = DestinationType.ASYNC_QUEUE.xmlValue();
    public static final String ASYNC_DESTINATION_TYPE_TOPIC    = DestinationType.ASYNC_TOPIC.xmlValue();

    // Publishers offer only synchronous types; setPublishTypeEnum also folds any async value into
    // its synchronous type, so a publisher never holds an ASYNC constant after going through that
    // setter.
    public static final DestinationType[] PUBLISHER_DESTINATION_TYPE_LIST =
    { DestinationType.QUEUE, DestinationType.TOPIC };
    public static final DestinationType[] SUBSCRIBER_DESTINATION_TYPE_LIST =
    DestinationType.values(); // subscriber can receive for all types
    // Recorder choices are limited to the two asynchronous types.
    public static final DestinationType[] VSE_RECORDER_DESTINATION_TYPE_LIST =
    { DestinationType.ASYNC_QUEUE, DestinationType.ASYNC_TOPIC };

    // Same display-text and XML-value pairing as DestinationType; the XML value is what
    // SEND_MESSAGE_TYPE_TAG stores.
    public enum MessageType {
        EMPTY(ModuleESB.resources.get("autogen.jms.JMSNode.MessageType.str.0"), "Empty"),
        TEXT(ModuleESB.resources.get("autogen.jms.JMSNode.MessageType.str.1"), "Text"),
        OBJECT(ModuleESB.resources.get("autogen.jms.JMSNode.MessageType.str.2"), "Object"),
        MESSAGE(ModuleESB.resources.get("autogen.jms.JMSNode.MessageType.str.3"), "Message"),
        BYTES(ModuleESB.resources.get("autogen.jms.JMSNode.MessageType.str.4"), "Bytes"),
        MAPPED(ModuleESB.resources.get("autogen.jms.JMSNode.MessageType.str.5"), "Mapped (Extended)"),
        /**
         * Display text is taken from a step-name resource key rather than a MessageType key.
         */
        WMBROKER(ModuleESB.resources.get("com.obvelor.lisa.esb.webmethods.WebmethodsBrokerStep.name"), "webMethods Broker");

        private String display;
        private String xmlValue;

        private MessageType(String display, @NonNls String xmlValue)
        {
            this.display = display;
            this.xmlValue = xmlValue;
        }

        @Override
        public String toString() {
            return display;
        }

        public String xmlValue() {
            return xmlValue;
        }

        /**
         * Returns null for an unknown or null value; setMsgType turns that null into a
         * TestDefException, so a saved step with a bad message type fails to load.
         */
        public static MessageType getMessageTypeByXML(String xmlValue) {
            for (MessageType msgType : MessageType.values()) {
                if (msgType.xmlValue().equals(xmlValue)) {
                    return msgType;
                }
            }
            return null;
        }
    }

    // String forms of the message types for code that compares XML strings.
    public static final String MESSAGE_TYPE_EMPTY     = MessageType.EMPTY.xmlValue();
    public static final String MESSAGE_TYPE_TEXT     = MessageType.TEXT.xmlValue();
    public static final String MESSAGE_TYPE_OBJECT     = MessageType.OBJECT.xmlValue();
    public static final String MESSAGE_TYPE_MESSAGE  = MessageType.MESSAGE.xmlValue();
    public static final String MESSAGE_TYPE_BYTES     = MessageType.BYTES.xmlValue();
    public static final String MESSAGE_TYPE_MAPPED     = MessageType.MAPPED.xmlValue();
    public static final String MESSAGE_TYPE_WMBROKER = MessageType.WMBROKER.xmlValue();

    // fields
    protected boolean publishEnabled = false;
    // The three role flags decide which engines openExec builds and which assets exportAssets
    // saves; initialize defaults publish to true and the others to false.
    protected boolean subscribeEnabled = false;
    protected boolean replyToEnabled = false;
    protected boolean useTempEnabled = false;
    // Both session modes start as AUTO, and their setters replace null with AUTO, so writeSubXML
    // can call name() on them.
    protected JmsSessionMode publishSessionMode = JmsSessionMode.AUTO;
    protected JmsSessionMode subscribeSessionMode = JmsSessionMode.AUTO;
    // Field default is false, but initialize uses true when the tag is absent; isKeepRef can also
    // override it from TestExec state.
    protected boolean keepRef = false;
    protected boolean sharePublisher = false;

    // connectionType is compared with equals in openExec and isJNDIConnectionType, so it is
    // expected to be non-null; defConnectionType is what initialize falls back to for a blank tag.
    protected String connectionType = JNDI_CONNECTION_TYPE;
    // Field initializers run before the constructor body, so a subclass that sets this in
    // preInitSetup keeps that value.
    protected String defConnectionType = JNDI_CONNECTION_TYPE;
    protected String jndiFactory;
    protected String jndiPkgPrefixes;
    protected String jndiServerURL;
    protected String connectionFactoryName;
    protected String user;
    protected String password;
    // Version "2" is also what initialize assigns when MESSAGING_VERSION_TAG is missing.
    protected String msgVersion = "2";
    // When true, openExec passes each non-null response through
    // AutoMessagePropertyExtractor.extractPayload before wrapping it.
    protected boolean autoExtractPayLoad = true;

    protected String mqHost;
    // Starts as an empty string and setMqPort keeps it non-null by storing "" for empty input.
    protected String mqPort = "";
    protected String mqChannel;
    protected String mqQManager;
    // Same empty-string convention as mqPort, enforced by setMqCCID.
    protected String mqCCID = "";
    protected String mqSecurityExit;
    protected String mqSendExit;
    protected String mqReceiveExit;
    
    // Left null until set; getMqConnectionModeEnum replaces null with JMS on first read.
    protected IbmMqMode mqConnectionMode;
    protected String mqReplyToQueueManagerName;
    // Environment and extended-message property lists; initialize always replaces each with a new
    // ParameterList, built from the element when present and empty otherwise.
    protected ParameterList mqEnvironmentProperties = new ParameterList();
    protected ParameterList mqExtMsgProperties = new ParameterList();
    protected ParameterList mqSubscribeExtMsgProperties = new ParameterList();
    protected String mqTempQueueModel;
    // initialize only overwrites this when the tag has text, so an absent tag leaves the
    // empty-string default.
    protected String mqOverrideQMan = "";
    
    // Private, unlike the other settings, so subclasses reach it only through its setter and
    // getter.
    private boolean mqUseCorrelationIDOnSubscribe;

	protected boolean mqCreatePublishDestination;
	protected String mqCopyFromPublishDestination;
	protected boolean mqCreateSubscribeDestination;
	protected String mqCopyFromSubscribeDestination;
    
    // initialize assigns this from the XML unconditionally, so the default only survives on nodes
    // that are never initialized from XML.
    @NonNls
    protected String tibRvService = "7522:7524";
    protected String tibRvNetwork;
    protected String tibRvDaemon;

    // Null until set; getTibRvConnectionModeEnum substitutes NATIVE on first read.
    protected TibcoRvMode tibRvConnectionMode;
    protected String tibRvSendFieldName;
    protected boolean tibRvCertifiedMsgEnabled;

    protected boolean tibRvInboxType;
    protected String tibRvInBoxTimeOut;
    protected String tibRvInBoxReplyObjKey;
    protected boolean tibRvInBoxReplyMode;

    protected String tibRvCmName;
    // Like tibRvService, overwritten by initialize whether or not the tag exists.
    @NonNls
    protected String tibRvCmConfirmAdvisorySubject = "_RV.INFO.RVCM.DELIVERY.CONFIRM.>";
    protected String tibRvCmTimeLimitSeconds;
    protected boolean tibRvCmRequestOld = true;

    protected String tibRvCmLedgerName;
    protected boolean tibRvCmLedgerSync;
    protected String tibRvCmRelayAgent;
    protected String tibRvCmPreRegisterListener;

    protected boolean secondLevelAuthEnabled;
    protected String secondLevelAuthUser;
    protected String secondLevelAuthPwd;

    // Defaults for the broker host and port are overwritten by initialize from the XML even when
    // the tags are absent.
    @NonNls
    protected String wmBrokerHost = "localhost";
    protected String wmBrokerPort = "6849";
    protected String wmBrokerName;
    protected String wmBrokerCID;
    protected String wmBrokerClientGroup;
    @NonNls
    protected String wmBrokerAppName = "LISA";
    // Loaded from the encoded event-store tag; writeSubXML only writes it back when both the
    // wrapper and its event tree are non-null.
    protected BrokerEventWrapper wmBrokerEvent;
    protected boolean wmBrokerConvertResponse;
    protected boolean wmBrokerEventConvertRsp2XML;
    protected boolean wmBrokerDeliverEnabled;
    protected String wmBrokerDeliverCID;
    protected String wmBrokerEnvelopeTag;

    @NonNls
    protected String sonicBrokerHost = "localhost";
    protected String sonicBrokerPort = "2506";
    protected String sonicBrokerUser;
    protected String sonicBrokerPassword;


    @NonNls
    protected String jcapsHost = "localhost";
    protected String jcapsPort = "18007";

    // Publish and subscribe types default to QUEUE, and initialize sets QUEUE explicitly when
    // their tags are absent.
    protected DestinationType publishType = DestinationType.QUEUE;
    protected String publishDestination;
    protected DestinationType subscribeType = DestinationType.QUEUE;
    protected String subscribeDestination;
    protected MessageType msgType = MessageType.EMPTY;
    protected String message;
    // Null means no reply destination; setReplyToName maps empty text and the literal "null" to
    // null.
    protected String replyToName = null;
    protected DestinationType replyToType = DestinationType.QUEUE;
    protected String durableSessionKey;
    // Kept as text because getSubscribeWaitInt resolves it through parseInState before parsing an
    // int.
    protected String subscribeWait = DEF_TIMOUT_SECONDS;

    // TestExec state flag: clearJMSSessionState sets it, openExec reads it to clear engine session
    // state, then resets it to false once both engines are prepared.
    private static final String CLEAR_SESSION_STATE_KEY = "lisa.clearSessionState";

    // Holds either the design-time response template or the response of the latest run; openExec
    // replaces it on every run and writeSubXML persists whichever is current.
    protected DynObject dynObjectResponse = null;
    // The DynObject element found under JMS_DYN_OBJECT_TAG; used as a template when
    // dynObjectResponse is null and written back by writeSubXML in that case.
    protected Element dynObjElement;

    // Failure target handed to raiseNodeFailedEvent; initialize only replaces the "abort" default
    // when ONEXCEPTION_NODE is present.
    protected String onError = "abort";
    
    protected String selector;
    // Message custom properties and connection custom properties; both are scanned for property
    // references in fillAllPropertiesReferenced.
    protected ParameterList customProps = new ParameterList();
    protected ParameterList customConnectionProps = new ParameterList();
    
    protected String asyncPropKey;
    // Read by MappedMessage.getMappedMessage from the node and written only when non-null.
    protected MappedMessage mappedMessage;

    // Created on first deferred send and reused by later ones; it is read and written only while
    // holding this node's monitor, in delayedResponse and destroy.
    private DelayedResponder delayedResponder;

    // State-object key for the SharingEngines holder that keeps engines alive between executions
    // of the same TestExec.
    private static final String MESSAGING_SHARINGENGINES_KEY = "lisa.msg.sharingEngines.holder";

    // Resolved once when the class loads; used as the response event text when a publish-only step
    // gets no response.
    private static final String RESPONSE_EVENT_DESCRIPTION = ModuleLegacy.resources.get("jms.editor.delivery.response");

    // The constructor only calls the preInitSetup hook, which runs after this class's field
    // initializers.
    public JMSNode()
    {
        preInitSetup();
    }

    // Empty hook a subclass can override to change defaults such as defConnectionType before
    // initialize runs.
    protected void preInitSetup() {}

    // Starts from super.clone and then copies each setting through its getter and setter, so
    // setter normalisation applies to the copy. ParameterList and MappedMessage references are
    // assigned, so the copy shares those objects with the original, while the DynObject and DOM
    // element are copied. setMsgType is the one setter here that throws TestDefException, and the
    // catch turns it into CloneNotSupportedException.
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // try the super clone() method first
        JMSNode n = (JMSNode) super.clone();

        // then try to clone all the properties - simple types are OK
        // AND, if any setter throws a TDF, we need to convert it to a CNS
        try {
            n.setPublishEnabled(isPublishEnabled());
            n.setSubscribeEnabled(isSubscribeEnabled());
            n.setReplyToEnabled(isReplyToEnabled());
            n.setUseTempEnabled(isUseTempEnabled());

            n.setPublishSessionMode(getPublishSessionMode());
            n.setSubscribeSessionMode(getSubscribeSessionMode());
            // Passing null reads only the stored flag, so a VSE-like state setting of the current
            // execution is not baked into the copy.
            n.setKeepRef(isKeepRef(null));
            n.setSharePublisher(isSharePublisher());

            n.setJndiFactory(getJndiFactory());
            n.setJndiServerURL(getJndiServerURL());
            n.setConnectionFactoryName(getConnectionFactoryName());
            n.setPassword(getPassword());
            n.setUser(getUser());

            n.setAutoExtractPayLoad(n.isAutoExtractPayLoad());
            n.setMsgVersion(n.getMsgVersion());

            n.setMqHost(getMqHost());
            n.setMqPort(getMqPort());
            n.setMqChannel(getMqChannel());
            n.setMqQManager(getMqQManager());
            n.setMqCCID(getMqCCID());
            n.setMqSecurityExit(getMqSecurityExit());
            n.setMqSendExit(getMqSendExit());
            n.setMqReceiveExit(getMqReceiveExit());
            n.setMqConnectionMode(getMqConnectionMode());
            n.setMqReplyToQueueManagerName(getMqReplyToQueueManagerName());
            n.setMqTempQueueModel(getMqTempQueueModel());
            // The extended-property lists are assigned by reference, so editing a list on the
            // clone also changes the original; the environment-property list is not set here.
            n.setMqExtMsgProperties(getMqExtMsgProperties());
            n.setMqSubscribeExtMsgProperties(getMqSubscribeExtMsgProperties());
            n.setMqOverrideQMan(getMqOverrideQMan());
            n.setMqUseCorreclationIDOnSubscribe(isMqUseCorreclationIDOnSubscribe());

    		n.setMqCreatePublishDestination(isMqCreatePublishDestination());
    		n.setMqCopyFromPublishDestination(getMqCopyFromPublishDestination());
    		n.setMqCreateSubscribeDestination(isMqCreateSubscribeDestination());
    		n.setMqCopyFromSubscribeDestination(getMqCopyFromSubscribeDestination());
            
            n.setTibRvDaemon(getTibRvDaemon());
            n.setTibRvNetwork(getTibRvNetwork());
            n.setTibRvService(getTibRvService());
            n.setTibRvConnectionMode(getTibRvConnectionMode());
            n.setTibRvSendFieldName(getTibRvSendFieldName());
            n.setTibRvCertifiedMsgEnabled(isTibRvCertifiedMsgEnabled());
            n.setTibRvInboxType(isTibRvInboxType());
            n.setTibRvInBoxTimeOut(getTibRvInBoxTimeOut());
            n.setTibRvInBoxReplyMode(isTibRvInBoxReplyMode());
            n.setTibRvInBoxReplyObjKey(getTibRvInBoxReplyObjKey());

            n.setTibRvCmName(getTibRvCmName());
            n.setTibRvCmConfirmAdvisorySubject(getTibRvCmConfirmAdvisorySubject());
            n.setTibRvCmTimeLimitSeconds(getTibRvCmTimeLimitSeconds());
            n.setTibRvCmRequestOld(isTibRvCmRequestOld());
            n.setTibRvCmLedgerName(getTibRvCmLedgerName());
            n.setTibRvCmLedgerSync(isTibRvCmLedgerSync());
            n.setTibRvCmRelayAgent(n.getTibRvCmRelayAgent());
            n.setTibRvCmPreRegisterListener(getTibRvCmPreRegisterListener());

            n.setSecondLevelAuthEnabled(isSecondLevelAuthEnabled());
            n.setSecondLevelAuthUser(getSecondLevelAuthUser());
            n.setSecondLevelAuthPwd(getSecondLevelAuthPwd());

            n.setWmBrokerHost(getWmBrokerHost());
            n.setWmBrokerPort(getWmBrokerPort());
            n.setWmBrokerName(getWmBrokerName());
            n.setWmBrokerCID(getWmBrokerCID());
            n.setWmBrokerClientGroup(getWmBrokerClientGroup());
            n.setWmBrokerAppName(getWmBrokerAppName());
            n.setWmBrokerConvertResponse(isWmBrokerConvertResponse());
            n.setWmBrokerEventConvertRsp2XML(isWmBrokerEventConvertRsp2XML());

            n.setSonicBrokerHost(getSonicBrokerHost());
            n.setSonicBrokerPort(getSonicBrokerPort());
            n.setSonicBrokerUser(getSonicBrokerUser());
            n.setSonicBrokerPassword(getSonicBrokerPassword());

            n.setJCapsHost(getJCapsHost());
            n.setJCapsPort(getJCapsPort());

            n.setPublishType(getPublishType());
            n.setPublishDestination(getPublishDestination());
            n.setSubscribeType(getSubscribeType());
            n.setSubscribeDestination(getSubscribeDestination());
            n.setSubscribeWait(getSubscribeWait());
            n.setDurableSessionKey(getDurableSessionKey());
            n.setReplyToName(getReplyToName());
            n.setReplyToType(getReplyToType());
            n.setMessage(getMessage());
            // Throws TestDefException when the stored type's XML value is not found, which the
            // catch below converts.
            n.setMsgType(getMsgType());

            n.setSelectorQuery(getSelectorQuery());

            n.setConnectionType(getConnectionType());

            // Shared references again: the clone and the original point to the same two
            // ParameterList objects.
            n.setCustomProps(getCustomProps());
            n.setCustomConnectionProps(getCustomConnectionProps());

            n.setAsyncPropKey(getAsyncPropKey());

            n.setMappedMessage(getMappedMessage());

            n.setOnError(getOnError());

            // Cloned so that a run of the copy, which replaces and mutates the response object,
            // does not touch the original's template.
            if (dynObjectResponse != null) {
                n.setDynObjectResponse((DynObject) getDynObjectResponse().clone());
            }

            if (dynObjElement != null ) {
                // cloneNode(true) copies the whole DOM subtree, detaching the copy's template from
                // the original's element.
                n.setDynObjElement((Element)getDynObjElement().cloneNode(true));
            }

            return n;
        }
        catch (TestDefException e)
        {
            // Wraps the setter's message into a resource-based text so callers of clone see why
            // copying failed.
            throw new CloneNotSupportedException(ModuleESB.resources.get("autogen.jms.AsyncConsumerNode.str.2", e.getMessage()));
        }
    }

    /**
     * Gets the autoExtractPayLoad
     * @return autoExtractPayLoad
     */
    public boolean isAutoExtractPayLoad()
    {
        return autoExtractPayLoad;
    }

    /**
     * Sets the autoExtractPayLoad
     * @param autoExtractPayLoad The autoExtractPayLoad to set
     */
    public void setAutoExtractPayLoad(boolean autoExtractPayLoad) {
        this.autoExtractPayLoad = autoExtractPayLoad;
    }

    /**
     * Gets the msgVersion
     * @return msgVersion
     */
    public String getMsgVersion()
    {
        return msgVersion;
    }

    /**
     * Sets the msgVersion
     * @param msgVersion The msgVersion to set
     */
    public void setMsgVersion(String msgVersion) {
        this.msgVersion = msgVersion;
    }

    public boolean isSharePublisher()
    {
        return sharePublisher;
    }

    public void setSharePublisher(boolean sharePublisher)
    {
        this.sharePublisher = sharePublisher;
    }

    public boolean isTibRvCertifiedMsgEnabled()
    {
        return tibRvCertifiedMsgEnabled;
    }

    public boolean isSecondLevelAuthEnabled()
    {
        return secondLevelAuthEnabled;
    }

    public void setSecondLevelAuthEnabled(boolean tibEMSDirectAuthEnabled)
    {
        this.secondLevelAuthEnabled = tibEMSDirectAuthEnabled;
    }

    public String getSecondLevelAuthUser()
    {
        return secondLevelAuthUser;
    }

    public void setSecondLevelAuthUser(String secondLevelAuthUser)
    {
        this.secondLevelAuthUser = secondLevelAuthUser;
    }

    public String getSecondLevelAuthPwd()
    {
        return secondLevelAuthPwd;
    }

    public void setSecondLevelAuthPwd(String secondLevelAuthPwd)
    {
        this.secondLevelAuthPwd = secondLevelAuthPwd;
    }

    public boolean isTibRvInboxType()
    {
        return tibRvInboxType;
    }

    public void setTibRvInboxType(boolean tibRvInboxType)
    {
        this.tibRvInboxType = tibRvInboxType;
    }

    public String getWmBrokerHost()
    {
        return wmBrokerHost;
    }

    public void setWmBrokerHost(String wmBrokerHost)
    {
        this.wmBrokerHost = wmBrokerHost;
    }

    public String getWmBrokerPort()
    {
        return wmBrokerPort;
    }

    public void setWmBrokerPort(String wmBrokerPort)
    {
        this.wmBrokerPort = wmBrokerPort;
    }

    public String getWmBrokerName()
    {
        return wmBrokerName;
    }

    public void setWmBrokerName(String wmBrokerName)
    {
        this.wmBrokerName = wmBrokerName;
    }

    public String getWmBrokerCID()
    {
        return wmBrokerCID;
    }

    public void setWmBrokerCID(String wmBrokerCID)
    {
        this.wmBrokerCID = wmBrokerCID;
    }

    public String getWmBrokerClientGroup()
    {
        return wmBrokerClientGroup;
    }

    public void setWmBrokerClientGroup(String wmBrokerClientGroup)
    {
        this.wmBrokerClientGroup = wmBrokerClientGroup;
    }

    public String getWmBrokerAppName()
    {
        return wmBrokerAppName;
    }

    public void setWmBrokerAppName(String wmBrokerAppName)
    {
        this.wmBrokerAppName = wmBrokerAppName;
    }

    public BrokerEventWrapper getWmBrokerEvent()
    {
        return wmBrokerEvent;
    }

    public void setWmBrokerEvent(BrokerEventWrapper brokerEvent)
    {
        this.wmBrokerEvent = brokerEvent;
    }

    public boolean isWmBrokerConvertResponse()
    {
        return wmBrokerConvertResponse;
    }

    public void setWmBrokerConvertResponse(boolean wmBrokerConvertResponse)
    {
        this.wmBrokerConvertResponse = wmBrokerConvertResponse;
    }


    public boolean isWmBrokerEventConvertRsp2XML()
    {
        return wmBrokerEventConvertRsp2XML;
    }

    public void setWmBrokerEventConvertRsp2XML(boolean wmBrokerEventConvertRsp2XML)
    {
        this.wmBrokerEventConvertRsp2XML = wmBrokerEventConvertRsp2XML;
    }

    public boolean isWmBrokerDeliverEnabled()
    {
        return wmBrokerDeliverEnabled;
    }

    public void setWmBrokerDeliverEnabled(boolean wmBrokerDeliverEnabled)
    {
        this.wmBrokerDeliverEnabled = wmBrokerDeliverEnabled;
    }

    public String getWmBrokerDeliverCID()
    {
        return wmBrokerDeliverCID;
    }

    public void setWmBrokerDeliverCID(String wmBrokerDeliverCID)
    {
        this.wmBrokerDeliverCID = wmBrokerDeliverCID;
    }

    public String getWmBrokerEnvelopeTag()
    {
        return wmBrokerEnvelopeTag;
    }

    public void setWmBrokerEnvelopeTag(String wmBrokerEnvelopeTag)
    {
        this.wmBrokerEnvelopeTag = wmBrokerEnvelopeTag;
    }

    public String getSonicBrokerHost()
    {
        return sonicBrokerHost;
    }

    public void setSonicBrokerHost(String sonicBrokerHost)
    {
        this.sonicBrokerHost = sonicBrokerHost;
    }

    public String getSonicBrokerPort()
    {
        return sonicBrokerPort;
    }

    public void setSonicBrokerPort(String sonicBrokerPort)
    {
        this.sonicBrokerPort = sonicBrokerPort;
    }

    public String getSonicBrokerUser()
    {
        return sonicBrokerUser;
    }

    public void setSonicBrokerUser(String sonicBrokerUser)
    {
        this.sonicBrokerUser = sonicBrokerUser;
    }

    public String getSonicBrokerPassword()
    {
        return sonicBrokerPassword;
    }

    public void setSonicBrokerPassword(String sonicBrokerPassword)
    {
        this.sonicBrokerPassword = sonicBrokerPassword;
    }

    public void setTibRvCertifiedMsgEnabled(boolean tibRvCertifiedMsgEnabled)
    {
        this.tibRvCertifiedMsgEnabled = tibRvCertifiedMsgEnabled;
    }

    public String getTibRvSendFieldName()
    {
        return tibRvSendFieldName;
    }

    public void setTibRvSendFieldName(String tibRvSendFieldName)
    {
        this.tibRvSendFieldName = tibRvSendFieldName;
    }

    public String getTibRvCmName()
    {
        return tibRvCmName;
    }

    public void setTibRvCmName(String tibRvCmName)
    {
        this.tibRvCmName = tibRvCmName;
    }

    public boolean isTibRvCmRequestOld()
    {
        return tibRvCmRequestOld;
    }

    public void setTibRvCmRequestOld(boolean tibRvCmRequestOld)
    {
        this.tibRvCmRequestOld = tibRvCmRequestOld;
    }

    public String getTibRvCmLedgerName()
    {
        return tibRvCmLedgerName;
    }

    public void setTibRvCmLedgerName(String tibRvCmLedgerName)
    {
        this.tibRvCmLedgerName = tibRvCmLedgerName;
    }

    public boolean isTibRvCmLedgerSync()
    {
        return tibRvCmLedgerSync;
    }

    public void setTibRvCmLedgerSync(boolean tibRvCmLedgerSync)
    {
        this.tibRvCmLedgerSync = tibRvCmLedgerSync;
    }

    public String getTibRvCmRelayAgent()
    {
        return tibRvCmRelayAgent;
    }

    public void setTibRvCmRelayAgent(String tibRvCmRelayAgent)
    {
        this.tibRvCmRelayAgent = tibRvCmRelayAgent;
    }

    public String getTibRvCmPreRegisterListener()
    {
        return tibRvCmPreRegisterListener;
    }

    public void setTibRvCmPreRegisterListener(String tibRvCmPreRegisterListener)
    {
        this.tibRvCmPreRegisterListener = tibRvCmPreRegisterListener;
    }

    public String getTibRvCmConfirmAdvisorySubject()
    {
        return tibRvCmConfirmAdvisorySubject;
    }

    public void setTibRvCmConfirmAdvisorySubject(String tibRvCmConfirmAdvisorySubject)
    {
        this.tibRvCmConfirmAdvisorySubject = tibRvCmConfirmAdvisorySubject;
    }

    public String getTibRvCmTimeLimitSeconds()
    {
        return tibRvCmTimeLimitSeconds;
    }

    public void setTibRvCmTimeLimitSeconds(String tibRvCmTimeLimitSeconds)
    {
        this.tibRvCmTimeLimitSeconds = tibRvCmTimeLimitSeconds;
    }

	// Has a side effect: a null mode, including one left by an unknown XML value, is replaced with
	// NATIVE and stored. For example, a step without the tibRvConnMode tag reads back as NATIVE
	// and writeSubXML then saves "Native Client".
	public TibcoRvMode getTibRvConnectionModeEnum()
	{
		if (tibRvConnectionMode == null)
			tibRvConnectionMode = TibcoRvMode.NATIVE;
		return tibRvConnectionMode;
	}
	
    // String form used by writeSubXML and clone; it never returns null because the Enum getter
    // defaults the mode.
    public String getTibRvConnectionMode()
    {
        return getTibRvConnectionModeEnum().xmlValue();
    }

    public void setTibRvConnectionModeEnum(TibcoRvMode tibRvConnectionMode)
    {
    	this.tibRvConnectionMode = tibRvConnectionMode;
    }
    
    // Lookup by XML value; an unknown or null string stores null, which the Enum getter later
    // turns into NATIVE.
    public void setTibRvConnectionMode(String tibRvConnectionMode)
    {
        this.tibRvConnectionMode = TibcoRvMode.getTibcoRvModeByXML(tibRvConnectionMode);
    }

    public String getTibRvService()
    {
        return tibRvService;
    }

    public void setTibRvService(String tibRvService)
    {
        this.tibRvService = tibRvService;
    }

    public String getTibRvNetwork()
    {
        return tibRvNetwork;
    }

    public void setTibRvNetwork(String tibRvNetwork)
    {
        this.tibRvNetwork = tibRvNetwork;
    }

    public String getTibRvDaemon()
    {
        return tibRvDaemon;
    }

    public void setTibRvDaemon(String tibRvDaemon)
    {
        this.tibRvDaemon = tibRvDaemon;
    }

    public void setTibRvInBoxTimeOut(String text)
    {
        tibRvInBoxTimeOut = text;
    }

    public String getTibRvInBoxTimeOut()
    {
        return tibRvInBoxTimeOut;
    }

    public String getTibRvInBoxReplyObjKey()
    {
        return tibRvInBoxReplyObjKey;
    }

    public void setTibRvInBoxReplyObjKey(String tibRvInBoxReplyObjKey)
    {
        this.tibRvInBoxReplyObjKey = tibRvInBoxReplyObjKey;
    }

    public boolean isTibRvInBoxReplyMode()
    {
        return tibRvInBoxReplyMode;
    }

    public void setTibRvInBoxReplyMode(boolean tibRvInBoxReplyMode)
    {
        this.tibRvInBoxReplyMode = tibRvInBoxReplyMode;
    }

    public String getMqHost()
    {
        return mqHost;
    }

    public void setMqHost(String mqHost)
    {
        this.mqHost = mqHost;
    }

    public String getMqPort()
    {
        return mqPort;
    }

    // Empty input is stored as "" so writeSubXML and fillAllPropertiesReferenced see a string
    // rather than null for a missing port.
    public void setMqPort(String mqPort)
    {
		if( !StrUtil.isEmpty(mqPort) )
			this.mqPort = mqPort;
		else
			this.mqPort = "";
    }

    public String getMqChannel()
    {
        return mqChannel;
    }

    public void setMqChannel(String mqChannel)
    {
        this.mqChannel = mqChannel;
    }

    public String getMqQManager()
    {
        return mqQManager;
    }

    public void setMqQManager(String mqQManager)
    {
        this.mqQManager = mqQManager;
    }

    public String getMqCCID()
    {
        return mqCCID;
    }

    // Normalises empty input to "" before storing, matching the field's initial value.
    public void setMqCCID(String mqCCID)
    {
    	if (StrUtil.isEmpty(mqCCID))
    		mqCCID = "";
        this.mqCCID = mqCCID;
    }

    public String getMqSecurityExit()
    {
        return mqSecurityExit;
    }

    public void setMqSecurityExit(String mqSecurityExit)
    {
        this.mqSecurityExit = mqSecurityExit;
    }

    public String getMqSendExit()
    {
        return mqSendExit;
    }

    public void setMqSendExit(String mqSendExit)
    {
        this.mqSendExit = mqSendExit;
    }

    public String getMqReceiveExit()
    {
        return mqReceiveExit;
    }

    public void setMqReceiveExit(String mqReceiveExit)
    {
        this.mqReceiveExit = mqReceiveExit;
    }

	// Same lazy default as the TIBCO mode, but the fallback here is JMS and it is stored on first
	// read.
	public IbmMqMode getMqConnectionModeEnum()
	{
		if (mqConnectionMode == null)
			mqConnectionMode = IbmMqMode.JMS;
		return mqConnectionMode;
	}
	
    public String getMqConnectionMode()
    {
        return getMqConnectionModeEnum().xmlValue();
    }

    public void setMqConnectionModeEnum(IbmMqMode mqConnectionMode)
    {
    	this.mqConnectionMode = mqConnectionMode;
    }
    
    // An unknown or null string stores null, so the next getMqConnectionModeEnum call yields JMS.
    public void setMqConnectionMode(String mqConnectionMode)
    {
    	this.mqConnectionMode = IbmMqMode.getIbmMqModeByXML(mqConnectionMode);
    }


    public String getMqOverrideQMan() {
		return mqOverrideQMan;
	}

	public void setMqOverrideQMan(String mqOverrideQMan) {
		this.mqOverrideQMan = mqOverrideQMan;
	}

	// Name is spelled as it stands; clone, initialize and writeSubXML all use this spelling.
	public void setMqUseCorreclationIDOnSubscribe(boolean selected) {
		this.mqUseCorrelationIDOnSubscribe = selected;
	}

	public boolean isMqUseCorreclationIDOnSubscribe()
	{
		return mqUseCorrelationIDOnSubscribe;
	}
	
	public boolean isMqCreatePublishDestination()
	{
		return mqCreatePublishDestination;
	}

	public void setMqCreatePublishDestination(boolean mqCreatePublishDestination)
	{
		this.mqCreatePublishDestination = mqCreatePublishDestination;
	}

	public boolean isMqCreateSubscribeDestination()
	{
		return mqCreateSubscribeDestination;
	}

	public void setMqCreateSubscribeDestination(boolean mqCreateSubscribeDestination)
	{
		this.mqCreateSubscribeDestination = mqCreateSubscribeDestination;
	}

	public String getMqCopyFromPublishDestination()
	{
		return mqCopyFromPublishDestination;
	}

	public void setMqCopyFromPublishDestination(String mqCopyFromPublishDestination)
	{
		this.mqCopyFromPublishDestination = mqCopyFromPublishDestination;
	}

	public String getMqCopyFromSubscribeDestination()
	{
		return mqCopyFromSubscribeDestination;
	}

	public void setMqCopyFromSubscribeDestination(String mqCopyFromSubscribeDestination)
	{
		this.mqCopyFromSubscribeDestination = mqCopyFromSubscribeDestination;
	}

	// Returns the live element; clone uses cloneNode(true) on it rather than sharing it.
	public Element getDynObjElement()
    {
        return dynObjElement;
    }

    public void setDynObjElement(Element dynObjElement)
    {
        this.dynObjElement = dynObjElement;
    }

    public String getAsyncPropKey() {
      return asyncPropKey;
    }

    public void setAsyncPropKey(String asyncPropKey) {
      this.asyncPropKey = asyncPropKey;
    }

    // Compares the subscribe type's XML string with the two async strings, so it matches exactly
    // when getSubscribeTypeEnum().isAsync() would; for example "Queue - ASYNC" is true and "Queue"
    // is false.
    public boolean isAsyncReceiver()
    {
          return getSubscribeType().equals(ASYNC_DESTINATION_TYPE_Q) || getSubscribeType().equals(ASYNC_DESTINATION_TYPE_TOPIC);
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.test.TestObject#getTypeName()
     */
    @Override
    public String getTypeName()
    {
        // Name shown for the step type, taken from the same resource key as the @Step name.
        return ModuleLegacy.resources.get("jms.node.name");
    }

    public String getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(String connectionType) {
        this.connectionType = connectionType;
    }

    // Calls equals on the field, so it requires connectionType to be non-null.
    public boolean isJNDIConnectionType() {
        return connectionType.equals(JNDI_CONNECTION_TYPE);
    }

    public ParameterList getCustomProps() {
        return customProps;
    }

    // Stores the caller's list itself; later changes by the caller are seen by the node.
    public void setCustomProps(ParameterList customProps) {
        this.customProps = customProps;
    }

    public void setCustomConnectionProps(ParameterList connectionProps) {
        this.customConnectionProps = connectionProps;
    }

    public boolean isPublishEnabled() {
        return publishEnabled;
    }

    public void setPublishEnabled(boolean publishEnabled) {
        this.publishEnabled = publishEnabled;
    }

    public boolean isSubscribeEnabled() {
        return subscribeEnabled;
    }

    public void setSubscribeEnabled(boolean subscribeEnabled) {
        this.subscribeEnabled = subscribeEnabled;
    }

    public boolean isReplyToEnabled() {
        return replyToEnabled;
    }

    public void setReplyToEnabled(boolean replyToEnabled) {
        this.replyToEnabled = replyToEnabled;
    }

    public boolean isUseTempEnabled() {
        return useTempEnabled;
    }

    public void setUseTempEnabled(boolean useTempEnabled) {
        this.useTempEnabled = useTempEnabled;
    }

    // Legacy boolean view of the session mode; true only for TRANS.
    @Deprecated public boolean isPublishWithTrans() {
        return JmsSessionMode.TRANS == getPublishSessionMode();
    }

    // Setting true forces TRANS; setting false resets to AUTO only when the mode is currently
    // TRANS, so any other non-transactional mode is left as it is.
    @Deprecated public void setPublishWithTrans(boolean publishWithTrans) {
        if (publishWithTrans) {
            setPublishSessionMode(JmsSessionMode.TRANS);
        }
        else if (isPublishWithTrans()) {
            setPublishSessionMode(JmsSessionMode.AUTO);
        }
    }
    
    public JmsSessionMode getPublishSessionMode() {
        return publishSessionMode;
    }

    // Null becomes AUTO so the mode can always be named in writeSubXML.
    public void setPublishSessionMode(JmsSessionMode publishSessionMode) {
        this.publishSessionMode = (publishSessionMode!=null) ? publishSessionMode : JmsSessionMode.AUTO ;
    }

    @Deprecated public boolean isSubscribeWithTrans() {
        return JmsSessionMode.TRANS == getSubscribeSessionMode();
    }

    // Same rule as setPublishWithTrans: false only undoes TRANS and leaves other modes untouched.
    @Deprecated public void setSubscribeWithTrans(boolean subscribeWithTrans) {
        if (subscribeWithTrans) {
            setSubscribeSessionMode(JmsSessionMode.TRANS);
        }
        else if (isSubscribeWithTrans()) {
            setSubscribeSessionMode(JmsSessionMode.AUTO);
        }
    }

    public JmsSessionMode getSubscribeSessionMode() {
        return subscribeSessionMode;
    }

    // Null becomes AUTO, mirroring the publish side.
    public void setSubscribeSessionMode(JmsSessionMode subscribeSessionMode) {
        this.subscribeSessionMode = (subscribeSessionMode!=null) ? subscribeSessionMode : JmsSessionMode.AUTO ;
    }

    public String getConnectionFactoryName() {
        return connectionFactoryName;
    }

    public void setConnectionFactoryName(String connectionFactoryName) {
        this.connectionFactoryName = connectionFactoryName;
    }

    // Returns the XML string of the stored type; isPublishTopicType relies on this form.
    public String getPublishType() {
        return publishType.xmlValue();
    }

    // Converts the XML string first and then applies the async-to-sync folding of
    // setPublishTypeEnum.
    public void setPublishType(String publishType) {
        DestinationType publishTypeEnumVal = DestinationType.getDestinationTypeByXML(publishType);
        setPublishTypeEnum(publishTypeEnumVal);
    }

    public DestinationType getPublishTypeEnum() {
        return publishType;
    }

    // Publishing has no asynchronous form, so async values are folded: "Topic - ASYNC" is stored
    // as TOPIC and later written back as "Topic". A null value is stored as given.
    public void setPublishTypeEnum(DestinationType publishTypeEnumVal) {
        if (DestinationType.ASYNC_QUEUE == publishTypeEnumVal) {
            this.publishType = DestinationType.QUEUE;
        } else if (DestinationType.ASYNC_TOPIC == publishTypeEnumVal) {
            this.publishType = DestinationType.TOPIC;
        } else {
            this.publishType = publishTypeEnumVal;
        }
    }

    public String getPublishDestination() {
        return publishDestination;
    }

    public void setPublishDestination(String publishDestination) {
        this.publishDestination = publishDestination;
    }

    // Subscribers may hold an async type, so this can return "Queue - ASYNC" or "Topic - ASYNC".
    public String getSubscribeType() {
        return subscribeType.xmlValue();
    }

    // Unlike the publish setter, async types are kept here because a subscriber can receive
    // asynchronously; an unknown string stores null.
    public void setSubscribeType(String subscribeType) {
        this.subscribeType = DestinationType.getDestinationTypeByXML(subscribeType);
    }

    public DestinationType getSubscribeTypeEnum() {
        return subscribeType;
    }

    public void setSubscribeTypeEnum(DestinationType dt)
    {
        this.subscribeType = dt;
    }

    public String getSubscribeDestination() {
        return subscribeDestination;
    }

    public void setSubscribeDestination(String subscribeDestination) {
        this.subscribeDestination = subscribeDestination;
    }

    // Raw text, possibly containing property references; use getSubscribeWaitInt for the resolved
    // number.
    public String getSubscribeWait() {
        return subscribeWait;
    }

    // Resolves property references with parseInState, then parses; an empty result gives 0, "30"
    // gives 30, and non-numeric text throws NumberFormatException to the caller.
    public int getSubscribeWaitInt(TestExec ts) throws NumberFormatException
    {
        String waitString = ts.parseInState(subscribeWait);
        if (StrUtil.isEmpty(waitString))
            return 0;
        else
            return Integer.parseInt(waitString);
    }

    public void setSubscribeWait(String subscribeWait) {
        this.subscribeWait = subscribeWait;
    }

    public String getJndiFactory() {
        return jndiFactory;
    }

    public void setJndiFactory(String jndiFactory) {
        this.jndiFactory = jndiFactory;
    }

    public String getJndiPkgPrefixes() {
        return jndiPkgPrefixes;
    }

    public void setJndiPkgPrefixes(String prefixes) {
        jndiPkgPrefixes = prefixes;
    }

    public String getJndiServerURL() {
        return jndiServerURL;
    }

    public void setJndiServerURL(String jndiServerURL) {
        this.jndiServerURL = jndiServerURL;
    }

    // The state value is expected to be a String and is parsed with a false default; only a true
    // result overrides, so false, missing or unparseable values fall back to the stored flag.
    // Passing null, as clone and writeSubXML do, always yields the stored flag.
    public boolean isKeepRef(TestExec ts) {
        // when the exec is configured to behave like VSE, connections are always kept
        if( ts!=null ) {
            Object o = ts.getStateValue("lisa.be.like.vse");
            if( o!=null ) {
                boolean configVSE = StrUtil.safeBooleanValue((String)o,false);
                if( configVSE ) {
                    return configVSE;            
                }
            }
        }
        return keepRef;
    }

    public void setKeepRef(boolean keepRef) {
        this.keepRef = keepRef;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    // XML string of the message type, written by writeSubXML and read back through setMsgType.
    public String getMsgType() {
        return msgType.xmlValue();
    }

    public MessageType getMsgTypeEnum() {
        return msgType;
    }

    // The only setter that rejects input: a null or unknown value throws TestDefException whose
    // text lists the text and object types as examples.
    public void setMsgType(String msgType)
    throws TestDefException {
        MessageType messageTypeByXML = MessageType.getMessageTypeByXML(msgType); 
        if (messageTypeByXML == null) {
            throw new TestDefException(ModuleLegacy.resources.get("jms.event.tdf.tdf.msg.type.error") + " " + MESSAGE_TYPE_TEXT + " || " + MESSAGE_TYPE_OBJECT + "", null);
        } else {
            this.msgType = messageTypeByXML;
        }
    }

    // Null becomes EMPTY, unlike setMsgType which throws.
    public void setMsgTypeEnum(MessageType msgType)
    {
        this.msgType = (msgType != null) ? msgType : MessageType.EMPTY;
    }

    public DynObject getDynObjectResponse() {
        return dynObjectResponse;
    }

    // Stores the reference; clone copies it separately, and openExec may replace it after each
    // run.
    public void setDynObjectResponse(DynObject dynObject) {
        this.dynObjectResponse = (dynObject);
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getReplyToName() {
        return replyToName;
    }

    public String getOnError() {
        return onError;
    }
    
    public MappedMessage getMappedMessage() {
        return mappedMessage;
    }

    public void setMappedMessage(MappedMessage mappedMessage) {
        this.mappedMessage = mappedMessage;
    }

    // Whatever is stored here is passed as the failure target to raiseNodeFailedEvent.
    public void setOnError(String node) {
        this.onError = node;
    }

    // Empty text and the word "null" in any case, such as "NULL", both mean no reply destination,
    // so a saved literal "null" reads back as none.
    public void setReplyToName(String name) {
        if (StrUtil.isEmpty(name)) {
            replyToName = null;
        }
        else if (name.equalsIgnoreCase("null")) {
            replyToName = null;
        }
        else {
            replyToName = name;
        }
    }

    // Builds and prepares the engines, sends and receives, turns the response into a DynObject,
    // raises timing and response events, and releases engines in the outer finally. The
    // clear-session flag is reset only after both engines are prepared, so if preparation throws
    // the flag remains set for the next run. didDelayedResponse marks a publish handed to the
    // DelayedResponder, which must not be closed, cleared or obliterated here.
    public void openExec(TestExec ts) throws Throwable {
        boolean didDelayedResponse = false;

        // Announces the reply destination as a node message; the temporary option reports a fixed
        // "TEMP_QUE" text instead of a name.
        if (isReplyToEnabled()) {
            if (isUseTempEnabled()) {
                ts.raiseEvent(TestEvent.EVENT_NODEMSG, name, "TEMP_QUE");
            } else {
                ts.raiseEvent(TestEvent.EVENT_NODEMSG, name, getReplyToName());
            }
        }

        // Declared before the try so the outer finally can release whichever engines were created,
        // even after a failure.
        JMSEngine publisher = null;
        JMSEngine subscriber = null;

        try
        {
            // this is where we will hold the engines that need to persist between node executions
            SharingEngines ses = (SharingEngines) ts.getStateObject(MESSAGING_SHARINGENGINES_KEY);

            // Created lazily and stored in the TestExec state, so every JMSNode run by the same
            // execution shares one holder.
            if( ses == null ) {
                ses = new SharingEngines();
                ts.setStateObject(MESSAGING_SHARINGENGINES_KEY,ses);
            }

            try
            {
                // start up the publisher engine
                if (isPublishEnabled())
                {
                    // Registered only when connections are kept; the engine is cleared before
                    // prepare when the step was flagged to drop state or when the engine reports
                    // itself dirty.
                    publisher = JMSEngine.makeJMSEngine(this,ts,PUBLISHER_ENGINE);

                    if( isKeepRef(ts) ) 
                        ses.addJMSEngine(publisher);
                    if( getClearSessionState(ts) || publisher.isEngineDirty())
                        publisher.clearSessionState(); // if there is a refOnly eng from the past, we want to throw out the old ones
                    publisher.prepare();
                }

                // start up the subscriber engine
                if (isSubscribeEnabled())
                {
                    // The subscriber result is null-checked, so a missing subscriber simply skips
                    // receiving.
                    subscriber = JMSEngine.makeJMSEngine(this,ts,SUBSCRIBER_ENGINE);

                    if (subscriber != null)
                    {
                        // Asynchronous receivers are registered in the shared holder even when
                        // connections are not kept.
                        if( isKeepRef(ts) || isAsyncReceiver() ) 
                            ses.addJMSEngine(subscriber);
                        if( getClearSessionState(ts) || subscriber.isEngineDirty() )
                            subscriber.clearSessionState(); // if there is a refOnly eng from the past, we want to throw out the old ones
                        subscriber.prepare();

                        // if the publisher and subscriber both exist, use the subscriber's temp queue
                        if (publisher != null) {
                            // Runs after the subscriber is prepared, so the publisher receives the
                            // subscriber's temporary destination for its replies.
                            publisher.setTemporaryDestination(subscriber.getTemporaryDestination());
                        }

                    }
                }
            }
            finally
            {
                // raise informative events
                StringBuilder buffer = new StringBuilder();

                // In a finally so target descriptions are raised even if preparing an engine
                // throws; an asynchronous subscriber is left out of the description.
                if (isPublishEnabled() && (publisher != null)) {
                    buffer.append(publisher.describeTarget());
                }

                if (isSubscribeEnabled() && !isAsyncReceiver() && (subscriber != null)) {
                    if (buffer.length() > 0) {
                        buffer.append(", ");
                    }
                    buffer.append(subscriber.describeTarget());
                }

                if (buffer.length() > 0) {
                    ts.raiseEvent(TestEvent.EVENT_NODE_TARGET, name, buffer.toString());
                }
            } // all the "raise info" events

            // make sure we are not flagged to drop state - if we were, it was read just above
            setClearSessionState(ts,false);

            // Timing starts after preparation, so the reported execution time covers only the send
            // and receive calls.
            long s = System.currentTimeMillis(); // when we started

            Object resp = null;

            // For TIBCO RV and webMethods Broker each call overwrites resp, so the value kept is
            // that of the last call made, normally the explicit subscribe.
            String connType = getConnectionType();
            // if TIBCO or WM Broker, start the subscriber, then send, then receive
            if (connType.equals(TIBRV_CONNECTION_TYPE) || connType.equals(WMBROKER_CONNECTION_TYPE))
            {
                if (subscriber != null) {
                    resp = subscriber.sendReceive();
                }

                if (publisher != null) {
                    resp = publisher.sendReceive();
                }
                
                // if we should do a receive, do it
                if( subscriber != null && !isAsyncReceiver() ) {
                    // TIBCO RV receives with the resolved wait from getSubscribeWaitInt; Broker
                    // receives without a wait argument.
                    if( connType.equals(TIBRV_CONNECTION_TYPE) )
                        resp = subscriber.processTibcoRVSubscribe(getSubscribeWaitInt(ts));
                    else
                        resp = subscriber.processWMBrokerSubscribe();
                }
            }
            else
            {   // at least one of the engines will block on receive, so this can not be interrupted

                // A stored TransientResponse takes precedence; the delayed-response spec is looked
                // up only when there is none.
                TransientResponse delayedResponse = getDelayedResponse(ts);
                Object delayedResponseSpec = (delayedResponse!=null) ? null : ts.getStateObject("lisa.delayed.response.spec");
                boolean canDelayResponse = (delayedResponse != null || delayedResponseSpec != null);

                // A send is deferred only for a publish-only step running in a VSE server with
                // connections kept and a delay source present. A positive delay queues the send
                // and leaves resp null; a delay of zero or less sends at once, for example a spec
                // that converts to the "0" default.
                if( publisher!=null && subscriber==null && VSE.isInVSEServer(ts) && isKeepRef(ts) && canDelayResponse )
                {
                    long delay = (delayedResponse!=null) ? BaseRespondStep.determineThinkTime(ts,delayedResponse,this) : calcThinkTimeFromSpec(ts,TestExec.convertStateString(delayedResponseSpec, "0"));
                    if( delay > 0 )
                    {
                        delayedResponse(ts,publisher,delay);
                        resp = null;
                        didDelayedResponse = true;
                    }
                    else                        
                        resp = publisher.sendReceive();                
                }
                else
                {
                    // Publisher first, then subscriber; when both run, the subscriber's response
                    // replaces the publisher's.
                    if (publisher != null) {
                        resp = publisher.sendReceive();
                    }
                
                    if (subscriber != null) {
                        resp = subscriber.sendReceive();
                    }
                }
            }

            // stop the clock
            long exec = ((System.currentTimeMillis()) - s);

            // Post-processing order matters: payload extraction runs before the Broker event
            // conversion, and each step may change the response's type.
            DynObject localDynObject = null;
            if (resp != null)
            {
                //--Auto extract payload
                if(isAutoExtractPayLoad())
                    resp = AutoMessagePropertyExtractor.extractPayload(resp, ts);

                // Replaces the Broker envelope with a string, as XML when the XML option is set.
                if (isWmBrokerConvertResponse()) //Convert WmBroker envelope to simple string
                    resp = BEUtils.convertBrokerEvent2String(resp, isWmBrokerEventConvertRsp2XML());
            }
            if (resp != null) {
                if (!(resp instanceof java.lang.String)) {
                    if (dynObjectResponse != null) {
                        boolean changed = false;

                        // see if it was designed in IDE
                        if (ts.getDesignTimeInfo() != null)
                        {
                            // if someone tweaked the test case, then the class name may have changed, to fix this...
                            if (!dynObjectResponse.getClassName().equals(resp.getClass().getName()))
                            {
                                // In design mode a template whose class name no longer matches the
                                // response is discarded and a fresh DynObject is built from the
                                // response itself.
                                localDynObject = DynObject.makeDynObjectFrom(resp.getClass(), resp);
                                changed = true;
                            }
                            else {
                                localDynObject = (DynObject)dynObjectResponse.clone();
                            }
                        }
                        else {
                            localDynObject = (DynObject)dynObjectResponse.clone();
                        }

                        // if we had a change, the new created object is set already,
                        // if not, we were not changed, so we now must fix
                        if (!changed) {
                            // Reused template: the cloned DynObject receives the new value and is
                            // reconstituted against the execution before replacing the stored
                            // response.
                            localDynObject.setValue(resp);
                            localDynObject.reconstitute(ts);
                        }
                        dynObjectResponse = localDynObject;
                    }
                    else if( dynObjElement != null ) {
                        // No live template but a saved element: the element is parsed afresh and
                        // cloned, so the saved element itself is never modified.
                        localDynObject = (DynObject)DynObject.readDynObject(dynObjElement).clone();
                        localDynObject.setValue(resp);
                        localDynObject.reconstitute(ts);
                        dynObjectResponse = (localDynObject);
                    }
                    else
                    {
                        // Without any template the DynObject is derived from the response class;
                        // String responses take the same route just below.
                        dynObjectResponse = DynObject.makeDynObjectFrom(resp.getClass(), resp);
                    }
                }
                else
                {
                    dynObjectResponse = DynObject.makeDynObjectFrom(resp.getClass(), resp);
                }

                // store CM sequence number when we are using Tibco RV Certified Msg
                if (connType.equals(TIBRV_CONNECTION_TYPE) && isTibRvCertifiedMsgEnabled())
                {
                    // The certified-message sequence number is stored under a key built from the
                    // step name; a step named "Send" uses "lisa.Send.rvSeqNum".
                    if (subscriber != null)
                        ts.setStateValue("lisa." + name + ".rvSeqNum", subscriber.getCmSeqNum());
                }

            }
            else
            {
                // A null response also clears the stored DynObject, so writeSubXML then falls back
                // to the saved element.
                dynObjectResponse = null;
            }

            // close engines
            if( publisher!=null && !didDelayedResponse )
                publisher.close();
            // The publisher above is left open after a deferred send because the queued Runnable
            // still sends through it; the subscriber is closed regardless.
            if( subscriber!=null )
                subscriber.close();

            // broadcast exec time and response
            ts.raiseEvent(TestEvent.EVENT_EXECTIME, name, String.valueOf(exec), false, quiet);
            // The last response and lisa.lastDynObj get the processed raw response, not the
            // DynObject wrapper.
            ts.setLastResponse(resp);
            ts.setStateValue("lisa.lastDynObj", resp, false);

            String sv;
            if (resp == null)
            {
                if (subscriber == null) {
                    sv = RESPONSE_EVENT_DESCRIPTION;
                }
                else {
                    sv = "null";

                    // JMS - if the subscribe failed, we must fail the test
                    if (!isAsyncReceiver()) {
                        // A null response with a synchronous subscriber means nothing was
                        // received, so the step fails through onError; an asynchronous
                        // subscriber's null response is accepted.
                        raiseNodeFailedEvent(ts,getOnError(),name,ModuleLegacy.resources.get("jms.editor.delivery.resp.null"),null);
                    }
                }
            }
            else {
                sv = resp.toString();
            }

            if (!TestEvent.isEventFiltered(ts,17)) {
                ts.raiseEvent(TestEvent.EVENT_NODERESPONSE, name, sv, false);
            }
        }
        finally
        {
            // if we are not keeping the references
            if (!isKeepRef(ts))
            {
                // we will get rid of the objects if they are not required to be kept over time
                if (publisher != null && !didDelayedResponse)
                {
                    // Not keeping connections: everything is torn down, except a publisher still
                    // owned by a queued deferred send.
                    publisher.obliterate();
                }

                // if it's not for an async subscriber or the engine is dirty
                // we need to obliterate all resources
                if (subscriber != null && !isAsyncReceiver() || subscriber!=null && subscriber.isEngineDirty())
                {
                    // A synchronous subscriber is always torn down here, while an asynchronous one
                    // is only torn down when dirty, so it keeps listening otherwise.
                    subscriber.obliterate();
                }
            }
            else {
                // if we are going to reuse the sessions, we must clean up our resources, but we must not obliterate them
                // as we will be reusing the same sessions
                if (publisher != null && publisher.isEngineDirty() && !didDelayedResponse)
                {
                    // Kept engines are only cleared when dirty, so their sessions stay available
                    // for the next run.
                    publisher.clearSessionState();
                }

                if (subscriber != null && subscriber.isEngineDirty()) {
                    subscriber.clearSessionState();
                }
            }
        }

    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.test.TestNode#execute(com.obvelor.lisa.test.TestExec)
     */
    public void execute(TestExec ts) throws TestRunException
    {
        // Any Throwable, including errors, clears the stored response, raises a node-failed event
        // toward onError and is rethrown wrapped in TestRunException; a null synchronous response
        // already raised its own failure inside openExec without throwing.
        try
        {
            openExec(ts);
        }
        catch (Throwable ex)
        {
            dynObjectResponse = null;

            // if we got a normal TRE, the one below should be what gets thrown... not a CNS or RNE
            raiseNodeFailedEvent(ts,getOnError(),name,ModuleLegacy.resources.get("jms.event.tdf.que.exe") + " " + ex.toString(),ex);
            throw new TestRunException(name,ex);
        }
    }

    // Synchronized on the node so creating the responder and registering the Runnable cannot
    // interleave with destroy. Interest is added only when the responder is first created, for the
    // execution that created it.
    protected synchronized void delayedResponse(TestExec ts, final JMSEngine publisher, long delay)
    {
        if( delayedResponder==null )
        {
            delayedResponder = new DelayedResponder(this);
            delayedResponder.addInterest(ts.getUniqueId());
        }

        // The Runnable discards the publisher's response and logs any exception instead of
        // propagating it, since no test step is waiting for it.
        Runnable action = new Runnable()
        {
            @Override
            public void run()
            {
                if( cat.isDebugEnabled() )
                    cat.debug("Delayed response now sending "+this);
                try
                {
                    publisher.sendReceive();
                }
                catch(Exception x)
                {
                    cat.error(x,x);
                }
            }
        };

        if( cat.isDebugEnabled() )
            cat.debug("enqueueing "+action);

        delayedResponder.invokeLater(ts,action,delay);
    }
    
    // Reads a child's text and converts it with convertStateBoolean, using def when the tag is
    // absent or its text does not convert.
    protected boolean getXMLBool(Element e,String tag,boolean def)
    {
        return TestExec.convertStateBoolean(XMLUtils.findChildGetItsText(e,tag), def);
    }

    // Reads every setting from the step element through the setters; a TestDefException from a
    // setter is rethrown unchanged and any other exception is wrapped in a TestDefException with a
    // classpath-related message.
    @Override
    public void initialize(TestCase test, Element node) throws TestDefException
    {
        try
        {
            String tmp = XMLUtils.findChildGetItsText(node, CONNECTION_TYPE_TAG);

            // Example: no tag or "  " gives defConnectionType, "JMS" gives JNDI_CONNECTION_TYPE,
            // and "MQ" is stored as it stands.
            if (tmp == null || tmp.trim().length() < 1) {
                setConnectionType(defConnectionType);
            }
            else if ( tmp.equals("JMS") ) {
                setConnectionType(JNDI_CONNECTION_TYPE);
            }
            else {
                setConnectionType(tmp);
            }
            // jndi attribute
            setJndiFactory(XMLUtils.findChildGetItsText(node, JNDIFACTORY_TAG));
            getJndiFactory();

            // Steps saved without a version are loaded as version "2" with auto-extraction
            // defaulting to false, while versioned steps default it to true; an explicit tag
            // overrides either default.
            String version = XMLUtils.findChildGetItsText(node, MESSAGING_VERSION_TAG);
            if(StrUtil.isEmpty(version)) {
                setMsgVersion("2");
                setAutoExtractPayLoad(getXMLBool(node,AUTO_EXTRACT_PAYLOAD_TAG,false));
            } else {
                setMsgVersion(version);
                setAutoExtractPayLoad(getXMLBool(node,AUTO_EXTRACT_PAYLOAD_TAG,true));
            }

            // Missing tags give publish on, subscribe off, reply-to off and temporary reply off.
            setPublishEnabled(getXMLBool(node,PUB_DESTINATION_ENABLED_TAG,true));
            setSubscribeEnabled(getXMLBool(node,SUB_DESTINATION_ENABLED_TAG,false));
            setReplyToEnabled(getXMLBool(node,REP_DESTINATION_ENABLED_TAG,false));
            setUseTempEnabled(getXMLBool(node,REP_TEMPQ_TAG,false));

            // The newer session-mode tag holds an enum name read with valueOf, so an unknown name
            // throws IllegalArgumentException, which the outer catch wraps; without it the legacy
            // boolean transaction tag is used.
            String publishSessionModeString = XMLUtils.findChildGetItsText(node, PUB_SESSION_MODE_TAG);
            if (publishSessionModeString != null) {
                setPublishSessionMode(JmsSessionMode.valueOf(publishSessionModeString));
            } else {
                setPublishWithTrans(getXMLBool(node,PUB_WITH_TRANS_TAG,false));
            }
            String subscribeSessionModeString = XMLUtils.findChildGetItsText(node, SUB_SESSION_MODE_TAG);
            if (subscribeSessionModeString != null) {
                setSubscribeSessionMode(JmsSessionMode.valueOf(subscribeSessionModeString));
            } else {
                setSubscribeWithTrans(getXMLBool(node,SUB_WITH_TRANS_TAG,false));
            }
            // Connections are kept unless the tag says otherwise, unlike the field's own false
            // default.
            setKeepRef(getXMLBool(node,KEEPECONNECTION_TAG,true));
            setSharePublisher(getXMLBool(node,SHARE_PUBLISHER_TAG,false));

            setMappedMessage(MappedMessage.getMappedMessage(node));

            setJndiServerURL(XMLUtils.findChildGetItsText(node, JNDISERVERURL_TAG));
            setConnectionFactoryName(XMLUtils.findChildGetItsText(node, CONN_FACTORY_NAME_TAG));
            setUser(XMLUtils.findChildGetItsText(node, USER_TAG));
            // Both the encrypted and the plain tag names are passed, so either stored form can be
            // read.
            setPassword(XMLUtils.findEncryptedChildGetItsText(node,PASSWORD_ENC_TAG,PASSWORD_TAG));

            //IBM MQ-JMS
            setMqHost(XMLUtils.findChildGetItsText(node, mqHost_TAG));
            // setMqPort and setMqCCID turn missing values into "", while the other MQ strings may
            // become null.
            setMqPort(XMLUtils.findChildGetItsText(node, mqPort_TAG));
            setMqChannel(XMLUtils.findChildGetItsText(node, mqChannel_TAG));
            setMqQManager(XMLUtils.findChildGetItsText(node, mqQManager_TAG));
            setMqCCID(XMLUtils.findChildGetItsText(node, mqCCID_TAG));
            setMqSecurityExit(XMLUtils.findChildGetItsText(node, mqSecurityExit_TAG));
            setMqSendExit(XMLUtils.findChildGetItsText(node, mqSendExit_TAG));
            setMqReceiveExit(XMLUtils.findChildGetItsText(node, mqReceiveExit_TAG));
            
            setMqConnectionMode(XMLUtils.findChildGetItsText(node, mqConnMode_TAG));

            setMqReplyToQueueManagerName(XMLUtils.findChildGetItsText(node, mqReplyToQueueManagerName_TAG));
            
            setMqTempQueueModel(XMLUtils.findChildGetItsText(node, mqTempQueueModel_TAG));

            setMqUseCorreclationIDOnSubscribe(getXMLBool(node, MQ_USE_CORR_SUB_TAG, false));

    		setMqCreatePublishDestination(getXMLBool(node, mqCreatePublishDestination_TAG, false));
    		setMqCreateSubscribeDestination(getXMLBool(node, mqCreateSubscribeDestination_TAG, false));
    		setMqCopyFromPublishDestination(XMLUtils.findChildGetItsText(node, mqCopyFromPublishDestination_TAG));
    		setMqCopyFromSubscribeDestination(XMLUtils.findChildGetItsText(node, mqCopyFromSubscribeDestination_TAG));
    		
            // Only non-empty text replaces the queue manager override, so the "" default otherwise
            // stays.
            tmp = XMLUtils.findChildGetItsText(node, mqOverrideQMan_TAG);
            if (!StrUtil.isEmpty(tmp))
				setMqOverrideQMan(tmp);
            
            // Each list is replaced with a new one, so reinitialising a node does not keep entries
            // from an earlier load.
            Element e = XMLUtils.findChildElement(node, MQ_ENVIRONMENT_PROPERTIES_TAG);
            if (e != null)
                mqEnvironmentProperties = new ParameterList(e);
            else
            	mqEnvironmentProperties = new ParameterList();

            e = XMLUtils.findChildElement(node, MQ_EXTMSG_PROPERTIES_TAG);
            if (e != null)
                mqExtMsgProperties = new ParameterList(e);
            else
            	mqExtMsgProperties = new ParameterList();
            
            e = XMLUtils.findChildElement(node, MQ_SUBSCRIBEEXTMSG_PROPERTIES_TAG);
            if (e != null)
                mqSubscribeExtMsgProperties = new ParameterList(e);
            else
            	mqSubscribeExtMsgProperties = new ParameterList();
            
            // TibcoRV Section
            setTibRvService(XMLUtils.findChildGetItsText(node, tibRvService_TAG));
            // TIBCO settings are assigned directly from the XML, so missing tags replace the field
            // defaults with whatever findChildGetItsText returns for them.
            setTibRvNetwork(XMLUtils.findChildGetItsText(node, tibRvNetwork_TAG));
            setTibRvDaemon(XMLUtils.findChildGetItsText(node, tibRvDaemon_TAG));
            setTibRvConnectionMode(XMLUtils.findChildGetItsText(node, tibRvConnMode_TAG));
            setTibRvSendFieldName(XMLUtils.findChildGetItsText(node, tibRvSendFieldName_TAG));
            setTibRvCertifiedMsgEnabled(getXMLBool(node,tibRvCertifiedMsgEnabled_TAG,false));
            setTibRvInboxType(getXMLBool(node,tibRvInboxType_TAG,false));
            setTibRvInBoxTimeOut(XMLUtils.findChildGetItsText(node, tibRvInboxTimeOut_TAG));
            setTibRvInBoxReplyMode(getXMLBool(node,tibRvInBoxReplyMode_TAG,false));
            setTibRvInBoxReplyObjKey(XMLUtils.findChildGetItsText(node, tibRvInBoxReplyObjKey_TAG));

            setTibRvCmName(XMLUtils.findChildGetItsText(node, tibRvCmName_TAG));
            setTibRvCmConfirmAdvisorySubject(XMLUtils.findChildGetItsText(node, tibRvCmConfirmAdvisorySubject_TAG));
            setTibRvCmTimeLimitSeconds(XMLUtils.findChildGetItsText(node, tibRvCmTimeLimitSeconds_TAG));
            setTibRvCmRequestOld(getXMLBool(node,tibRvCmRequestOld_TAG,true));
            setTibRvCmLedgerName(XMLUtils.findChildGetItsText(node, tibRvCmLedgerName_TAG));
            setTibRvCmLedgerSync(getXMLBool(node,tibRvCmLedgerSync_TAG,false));
            setTibRvCmRelayAgent(XMLUtils.findChildGetItsText(node, tibRvCmRelayAgent_TAG));
            setTibRvCmPreRegisterListener(XMLUtils.findChildGetItsText(node, tibRvCmPreRegisterListener_TAG));

            setSecondLevelAuthEnabled(getXMLBool(node,secondLevelAuthEnabled_TAG,false));
            setSecondLevelAuthUser(XMLUtils.findChildGetItsText(node, secondLevelAuthUser_TAG));
            // Second-level password is read from the encrypted or plain tag, matching how
            // writeSubXML stores it.
            setSecondLevelAuthPwd(XMLUtils.findEncryptedChildGetItsText(node,secondLevelAuthPwd_ENC_TAG,secondLevelAuthPwd_TAG));


            // Broker strings are assigned from the XML without fallback, so missing tags overwrite
            // the "localhost", "6849" and "LISA" defaults.
            setWmBrokerHost(XMLUtils.findChildGetItsText(node, wmBrokerHost_TAG));
            setWmBrokerPort(XMLUtils.findChildGetItsText(node, wmBrokerPort_TAG));
            setWmBrokerName(XMLUtils.findChildGetItsText(node, wmBrokerName_TAG));
            setWmBrokerCID(XMLUtils.findChildGetItsText(node, wmBrokerCID_TAG));
            setWmBrokerClientGroup(XMLUtils.findChildGetItsText(node, wmBrokerClientGroup_TAG));
            setWmBrokerAppName(XMLUtils.findChildGetItsText(node, wmBrokerClientAppName_TAG));
            setWmBrokerDeliverEnabled(getXMLBool(node,wmBrokerDeliverEnabled_TAG,false));
            setWmBrokerDeliverCID(XMLUtils.findChildGetItsText(node, wmBrokerDeliverCID_TAG));
            setWmBrokerEnvelopeTag(XMLUtils.findChildGetItsText(node, wmBrokerEnvelopeTag_TAG));

            // The stored tree is decoded, deserialised into a DataTree and wrapped; when the tag
            // is empty, any wmBrokerEvent already held is kept.
            String encodedTreeXML = XMLUtils.findChildGetItsText(node, wmBrokerEventStore_TAG);
            if (!StrUtil.isEmpty(encodedTreeXML))
            {
                String treeAsXML = XMLUtils.decodeString(encodedTreeXML);
                DataTree dt = (DataTree)XMLObjectSerialization.xmlToObject(treeAsXML);
                setWmBrokerEvent(new BrokerEventWrapper(dt));
            }
            setWmBrokerConvertResponse(getXMLBool(node,wmBrokerConvertRsp_TAG,false));
            setWmBrokerEventConvertRsp2XML(getXMLBool(node,wmBrokerConvertRspXML_TAG,false));

            // Sonic Broker settings
            setSonicBrokerHost(XMLUtils.findChildGetItsText(node, sonicBrokerHost_TAG));
            // Sonic and JCaps hosts and ports are also assigned from the XML without fallback.
            setSonicBrokerPort(XMLUtils.findChildGetItsText(node, sonicBrokerPort_TAG));
            setSonicBrokerUser(XMLUtils.findChildGetItsText(node, sonicBrokerUser_TAG));
            setSonicBrokerPassword(XMLUtils.findEncryptedChildGetItsText(node,sonicBrokerPWD_ENC_TAG,sonicBrokerPWD_TAG));

            // (JCAPS) Native Settings section
            setJCapsHost(XMLUtils.findChildGetItsText(node, jcapsHost_TAG));
            setJCapsPort(XMLUtils.findChildGetItsText(node, jcapsPort_TAG));

            // Both branches store the text as read, null included.
            tmp = XMLUtils.findChildGetItsText(node, SUB_SELECTOR_TAG);
            if (tmp == null) {
                setSelectorQuery(null);
            } else {
                setSelectorQuery(tmp);
            }

            // publish
            tmp = XMLUtils.findChildGetItsText(node, PUB_DESTINATION_TYPE_TAG);
            // A missing type sets QUEUE directly; a present one goes through setPublishTypeEnum so
            // async values are folded to their synchronous type.
            if (tmp == null) {
                publishType = DestinationType.QUEUE;
            } else {
                setPublishTypeEnum(DestinationType.getDestinationTypeByXML(tmp));
            }
            setPublishDestination(XMLUtils.findChildGetItsText(node, PUB_DESTINATION_TAG));

            // subscribe
            tmp = XMLUtils.findChildGetItsText(node, SUB_DESTINATION_TYPE_TAG);
            // A missing subscribe type gives QUEUE; a present one may be asynchronous.
            if (tmp == null) {
                setSubscribeTypeEnum(DestinationType.QUEUE);
            } else {
                setSubscribeTypeEnum(DestinationType.getDestinationTypeByXML(tmp));
            }
            setSubscribeDestination(XMLUtils.findChildGetItsText(node, SUB_DESTINATION_TAG));
            // The timeout text is stored unresolved; it is parsed only at run time by
            // getSubscribeWaitInt.
            setSubscribeWait(XMLUtils.findChildGetItsText(node, SUB_TIMEOUT_TAG));
            setDurableSessionKey(XMLUtils.findChildGetItsText(node, SUB_DURABLE_KEY_TAG));

            // reply to
            setReplyToName(XMLUtils.findChildGetItsText(node, REP_DESTINATION_TAG));
            // A missing reply type gives QUEUE; an unknown one gives null from the lookup.
            tmp = XMLUtils.findChildGetItsText(node, REP_DESTINATION_TYPE_TAG);
            if (tmp == null) {
                setReplyToTypeEnum(DestinationType.QUEUE);
            } else {
                setReplyToTypeEnum(DestinationType.getDestinationTypeByXML(tmp));
            }

            // A missing or unknown message type throws here, and the catch below rethrows it
            // unchanged, so the step does not load.
            setMsgType(XMLUtils.findChildGetItsText(node, SEND_MESSAGE_TYPE_TAG));

            // defaulting if not found...
            setMessage(XMLUtils.findChildGetItsText(node, SEND_MESSAGE_TAG));
            // handle DYNOBJ element
            dynObjElement = XMLUtils.findChildElement(node, JMS_DYN_OBJECT_TAG);
            // The wrapper element holds the DynObject element; when the inner one is missing the
            // stored element becomes null, and when the wrapper is missing the existing
            // dynObjectResponse is left as it was.
            if( dynObjElement != null ) {
                dynObjElement = XMLUtils.findChildElement(dynObjElement, DynObject.DYNOBJECT_TAG);
                if( dynObjElement != null ) {
                    setDynObjectResponse(DynObject.readDynObject(dynObjElement));
                }
            } else {
                dynObjElement = null;
            }

            // handle customProperties
            Element ecp = XMLUtils.findChildElement(node, CUSTOM_PROPERTIES_TAG);
            
            // Custom property lists are always rebuilt, empty when their element is absent.
            if (ecp != null)
                customProps = new ParameterList(ecp);
            else
                customProps = new ParameterList();
            
            // handle custom connection properties
            Element eccp = XMLUtils.findChildElement(node, CUSTOM_CONNECTION_PROPERTIES_TAG);
            
            if (eccp != null)
            	customConnectionProps = new ParameterList(eccp);
            else
            	customConnectionProps = new ParameterList();

            // Both branches store the text as read, so a missing tag leaves a null key.
            tmp = XMLUtils.findChildGetItsText(node, ASYNC_PROP_KEY_TAG);
            if (tmp == null) {
                setAsyncPropKey(null);
            } else {
                setAsyncPropKey(tmp);
            }


            // -- if you add new fields, please add above the code for adding to clone() above
            // ---------------------------------------------------

            // -- handle the onError code
            String s = XMLUtils.findChildGetItsText(node,ONEXCEPTION_NODE);
            // onError changes only when the tag exists, keeping "abort" otherwise.
            if( s!=null ) {
                setOnError(s);
            }
        }
        catch (TestDefException def) {
            // Rethrown as is so the setter's message reaches the caller instead of the generic
            // classpath message.
            throw def;
        }
        catch (Exception ex) {
            // Any other failure, such as a bad enum name or a deserialisation error, is reported
            // with the step name.
            throw new TestDefException(name, ModuleLegacy.resources.get("jms.editor.tdf.classpath"), ex);
        }
    }

    // Writes the settings in roughly the order initialize reads them; booleans are written with
    // String.valueOf so getXMLBool can read them back, and session modes are written by name so
    // valueOf accepts them.
    @Override
    public void writeSubXML(PrintWriter ps)
    {
        XMLUtils.streamTagAndChild(ps, MESSAGING_VERSION_TAG,getMsgVersion());
        XMLUtils.streamTagAndChild(ps, AUTO_EXTRACT_PAYLOAD_TAG,String.valueOf(isAutoExtractPayLoad()));
        XMLUtils.streamTagAndChild(ps, PUB_DESTINATION_ENABLED_TAG,String.valueOf(isPublishEnabled()));
        XMLUtils.streamTagAndChild(ps, SUB_DESTINATION_ENABLED_TAG,String.valueOf(isSubscribeEnabled()));
        XMLUtils.streamTagAndChild(ps, REP_DESTINATION_ENABLED_TAG,String.valueOf(isReplyToEnabled()));
        XMLUtils.streamTagAndChild(ps, REP_TEMPQ_TAG,String.valueOf(isUseTempEnabled()));

        XMLUtils.streamTagAndChild(ps, PUB_SESSION_MODE_TAG, String.valueOf(getPublishSessionMode().name()));
        XMLUtils.streamTagAndChild(ps, SUB_SESSION_MODE_TAG, String.valueOf(getSubscribeSessionMode().name()));
        // Written with a null TestExec so the stored flag, not a VSE-like execution override, is
        // saved.
        XMLUtils.streamTagAndChild(ps, KEEPECONNECTION_TAG,String.valueOf(isKeepRef(null)));
        XMLUtils.streamTagAndChild(ps, SHARE_PUBLISHER_TAG,String.valueOf(isSharePublisher()));

        XMLUtils.streamTagAndChild(ps, CONNECTION_TYPE_TAG,getConnectionType());
        XMLUtils.streamTagAndChild(ps, JNDIFACTORY_TAG, getJndiFactory());

        XMLUtils.streamTagAndChild(ps, JNDISERVERURL_TAG, getJndiServerURL());
        XMLUtils.streamTagAndChild(ps, CONN_FACTORY_NAME_TAG, getConnectionFactoryName());
        XMLUtils.streamTagAndChild(ps, USER_TAG, getUser());
        // The password goes through the encrypted-tag writer, which initialize pairs with
        // findEncryptedChildGetItsText.
        XMLUtils.streamTagAndEncryptedChild(ps, PASSWORD_ENC_TAG, PASSWORD_TAG, getPassword());

        XMLUtils.streamTagAndChild(ps, mqHost_TAG, getMqHost());
        XMLUtils.streamTagAndChild(ps, mqPort_TAG, getMqPort());
        XMLUtils.streamTagAndChild(ps, mqChannel_TAG, getMqChannel());
        XMLUtils.streamTagAndChild(ps, mqQManager_TAG, getMqQManager());
        XMLUtils.streamTagAndChild(ps, mqCCID_TAG, getMqCCID());
        XMLUtils.streamTagAndChild(ps, mqSecurityExit_TAG, getMqSecurityExit());
        XMLUtils.streamTagAndChild(ps, mqSendExit_TAG, getMqSendExit());
        XMLUtils.streamTagAndChild(ps, mqReceiveExit_TAG, getMqReceiveExit());
        
        XMLUtils.streamTagAndChild(ps,mqConnMode_TAG, getMqConnectionMode());
        
        XMLUtils.streamTagAndChild(ps,mqReplyToQueueManagerName_TAG, getMqReplyToQueueManagerName());
        
        XMLUtils.streamTagAndChild(ps,mqTempQueueModel_TAG, getMqTempQueueModel());
    	XMLUtils.streamTagAndChild(ps,mqOverrideQMan_TAG, getMqOverrideQMan());
    	
    	XMLUtils.streamTagAndChild(ps,MQ_USE_CORR_SUB_TAG, String.valueOf(isMqUseCorreclationIDOnSubscribe()));

    	XMLUtils.streamTagAndChild(ps,mqCreatePublishDestination_TAG, String.valueOf(isMqCreatePublishDestination()));
    	XMLUtils.streamTagAndChild(ps,mqCreateSubscribeDestination_TAG, String.valueOf(isMqCreateSubscribeDestination()));
		XMLUtils.streamTagAndChild(ps, mqCopyFromPublishDestination_TAG, getMqCopyFromPublishDestination());
		XMLUtils.streamTagAndChild(ps, mqCopyFromSubscribeDestination_TAG, getMqCopyFromSubscribeDestination());

		// The list wrapper element is written even when the list is null, so initialize later
		// finds it and builds a ParameterList from it.
		XMLUtils.streamOpenTag(ps,MQ_ENVIRONMENT_PROPERTIES_TAG);
        if (mqEnvironmentProperties!=null)
        {
        	mqEnvironmentProperties.writeXML(ps,4);
        }
        XMLUtils.streamCloseTag(ps,MQ_ENVIRONMENT_PROPERTIES_TAG);

        XMLUtils.streamOpenTag(ps,MQ_EXTMSG_PROPERTIES_TAG);
        if (mqExtMsgProperties!=null)
        {
        	mqExtMsgProperties.writeXML(ps,4);
        }
        XMLUtils.streamCloseTag(ps,MQ_EXTMSG_PROPERTIES_TAG);
        
        XMLUtils.streamOpenTag(ps,MQ_SUBSCRIBEEXTMSG_PROPERTIES_TAG);
        if (mqSubscribeExtMsgProperties!=null)
        {
        	mqSubscribeExtMsgProperties.writeXML(ps,4);
        }
        XMLUtils.streamCloseTag(ps,MQ_SUBSCRIBEEXTMSG_PROPERTIES_TAG);
        
        XMLUtils.streamTagAndChild(ps, tibRvService_TAG, getTibRvService());
        XMLUtils.streamTagAndChild(ps, tibRvNetwork_TAG, getTibRvNetwork());
        XMLUtils.streamTagAndChild(ps, tibRvDaemon_TAG, getTibRvDaemon());
        XMLUtils.streamTagAndChild(ps, tibRvConnMode_TAG, getTibRvConnectionMode());
        XMLUtils.streamTagAndChild(ps, tibRvSendFieldName_TAG, getTibRvSendFieldName());
        XMLUtils.streamTagAndChild(ps, tibRvCertifiedMsgEnabled_TAG, String.valueOf(isTibRvCertifiedMsgEnabled()));
        XMLUtils.streamTagAndChild(ps, tibRvInboxType_TAG, String.valueOf(isTibRvInboxType()));

        XMLUtils.streamTagAndChild(ps, tibRvInboxTimeOut_TAG, getTibRvInBoxTimeOut());
        XMLUtils.streamTagAndChild(ps, tibRvInBoxReplyObjKey_TAG, getTibRvInBoxReplyObjKey());
        XMLUtils.streamTagAndChild(ps, tibRvInBoxReplyMode_TAG, String.valueOf(isTibRvInBoxReplyMode()));

        XMLUtils.streamTagAndChild(ps, tibRvCmName_TAG, getTibRvCmName());
        XMLUtils.streamTagAndChild(ps, tibRvCmConfirmAdvisorySubject_TAG, getTibRvCmConfirmAdvisorySubject());
        XMLUtils.streamTagAndChild(ps, tibRvCmTimeLimitSeconds_TAG, getTibRvCmTimeLimitSeconds());
        XMLUtils.streamTagAndChild(ps, tibRvCmRequestOld_TAG, String.valueOf(isTibRvCmRequestOld()));
        XMLUtils.streamTagAndChild(ps, tibRvCmLedgerName_TAG, getTibRvCmLedgerName());
        XMLUtils.streamTagAndChild(ps, tibRvCmLedgerSync_TAG, String.valueOf(isTibRvCmLedgerSync()));
        XMLUtils.streamTagAndChild(ps, tibRvCmRelayAgent_TAG, getTibRvCmRelayAgent());
        XMLUtils.streamTagAndChild(ps, tibRvCmPreRegisterListener_TAG,getTibRvCmPreRegisterListener());

        XMLUtils.streamTagAndChild(ps, secondLevelAuthEnabled_TAG, String.valueOf(isSecondLevelAuthEnabled()));
        XMLUtils.streamTagAndChild(ps, secondLevelAuthUser_TAG,getSecondLevelAuthUser());
        XMLUtils.streamTagAndEncryptedChild(ps, secondLevelAuthPwd_ENC_TAG, secondLevelAuthPwd_TAG, getSecondLevelAuthPwd());

        XMLUtils.streamTagAndChild(ps, wmBrokerHost_TAG, getWmBrokerHost());
        XMLUtils.streamTagAndChild(ps, wmBrokerPort_TAG, getWmBrokerPort());
        XMLUtils.streamTagAndChild(ps, wmBrokerName_TAG, getWmBrokerName());
        XMLUtils.streamTagAndChild(ps, wmBrokerCID_TAG, getWmBrokerCID());
        XMLUtils.streamTagAndChild(ps, wmBrokerClientGroup_TAG, getWmBrokerClientGroup());
        XMLUtils.streamTagAndChild(ps, wmBrokerClientAppName_TAG, getWmBrokerAppName());

        XMLUtils.streamTagAndChild(ps, wmBrokerDeliverEnabled_TAG, String.valueOf(isWmBrokerDeliverEnabled()));
        XMLUtils.streamTagAndChild(ps, wmBrokerDeliverCID_TAG, getWmBrokerDeliverCID());
        XMLUtils.streamTagAndChild(ps, wmBrokerEnvelopeTag_TAG, getWmBrokerEnvelopeTag());

        // The event tree is saved only when present, encoded and placed in CDATA, which initialize
        // decodes with decodeString.
        if (wmBrokerEvent != null && wmBrokerEvent.getEventTree() != null)
        {
            String treeAsXML = wmBrokerEvent.getEventTreeXMLforTestCaseSave();
            XMLUtils.streamCDATA(ps, wmBrokerEventStore_TAG,XMLUtils.encodeString(treeAsXML));
        }
        XMLUtils.streamTagAndChild(ps, wmBrokerConvertRsp_TAG, String.valueOf(isWmBrokerConvertResponse()));
        XMLUtils.streamTagAndChild(ps, wmBrokerConvertRspXML_TAG, String.valueOf(isWmBrokerEventConvertRsp2XML()));

        // Sonic Broker settings
        XMLUtils.streamTagAndChild(ps, sonicBrokerHost_TAG, getSonicBrokerHost());
        XMLUtils.streamTagAndChild(ps, sonicBrokerPort_TAG, getSonicBrokerPort());
        XMLUtils.streamTagAndChild(ps, sonicBrokerUser_TAG, getSonicBrokerUser());
        XMLUtils.streamTagAndEncryptedChild(ps, sonicBrokerPWD_ENC_TAG, sonicBrokerPWD_TAG, getSonicBrokerPassword());

        // JCaps, native settings
        XMLUtils.streamTagAndChild(ps, jcapsHost_TAG, getJCapsHost());
        XMLUtils.streamTagAndChild(ps, jcapsPort_TAG, getJCapsPort());

        // publish
        XMLUtils.streamTagAndChild(ps, PUB_DESTINATION_TYPE_TAG, getPublishTypeEnum().xmlValue());
        // The publish type is written through the enum, which after setPublishTypeEnum is never an
        // async value unless null was stored.
        XMLUtils.streamTagAndChild(ps, PUB_DESTINATION_TAG, getPublishDestination());

        // subscribe
        XMLUtils.streamTagAndChild(ps, SUB_DESTINATION_TYPE_TAG, getSubscribeTypeEnum().xmlValue());
        // Subscribe settings, selector, reply-to name and type, and durable key are written in one
        // block; the reply type is written through its enum's XML value.
        XMLUtils.streamTagAndChild(ps, SUB_DESTINATION_TAG, getSubscribeDestination());
        XMLUtils.streamTagAndChild(ps, SUB_TIMEOUT_TAG, getSubscribeWait());
        XMLUtils.streamTagAndChild(ps, SUB_SELECTOR_TAG, getSelectorQuery());
        XMLUtils.streamTagAndChild(ps, REP_DESTINATION_TAG, getReplyToName());
        XMLUtils.streamTagAndChild(ps, REP_DESTINATION_TYPE_TAG, getReplyToTypeEnum().xmlValue());
        XMLUtils.streamTagAndChild(ps, SUB_DURABLE_KEY_TAG, getDurableSessionKey());

        // Written as the XML value, which setMsgType must accept when the step is read again.
        XMLUtils.streamTagAndChild(ps, SEND_MESSAGE_TYPE_TAG, getMsgType());

        // defaulting if not found...
        XMLUtils.streamTagAndChild(ps, SEND_MESSAGE_TAG, getMessage());
        // write out the DYNOBJ element
        XMLUtils.streamOpenTag(ps, JMS_DYN_OBJECT_TAG);

        // if we have one, we must tweak IDE makeup to the test
        if (dynObjectResponse!=null) {
            // A response captured by the latest run takes precedence, so saving after a run stores
            // that response's structure as the template.
            dynObjectResponse.writeXML(ps);
        }
        // if we don't, but we had one inside, write it back out - it was not tweaked by us
        else {
            try {
                // The saved element is re-serialised through a temporary DynObject, and the field
                // is reset to null afterwards so the write does not change the node's state.
                if( dynObjElement!=null ) {
                    dynObjectResponse = (DynObject)DynObject.readDynObject(dynObjElement).clone();
                    dynObjectResponse.writeXML(ps);
                    dynObjectResponse = null;
                }
            } catch (Exception e) {
                // A failure here is logged at debug level only, leaving an empty DynObject wrapper
                // in the output.
                cat.debug("Failed to write a DynObject to XML from an existing Element...", e);
            }
        }

        XMLUtils.streamCloseTag(ps, JMS_DYN_OBJECT_TAG);
        // onError is written only when non-null.
        if (getOnError() != null) {
            XMLUtils.streamTagAndChild(ps,ONEXCEPTION_NODE, getOnError());
        }

        // Custom property wrappers are always written, with their entries indented by four.
        XMLUtils.streamOpenTag(ps, CUSTOM_PROPERTIES_TAG);
        if (customProps!=null)
        {
            customProps.writeXML(ps, 4);
        }
        XMLUtils.streamCloseTag(ps, CUSTOM_PROPERTIES_TAG);

        XMLUtils.streamOpenTag(ps, CUSTOM_CONNECTION_PROPERTIES_TAG);
        if (customConnectionProps!=null) {
            customConnectionProps.writeXML(ps, 4);
        }
        XMLUtils.streamCloseTag(ps, CUSTOM_CONNECTION_PROPERTIES_TAG);

        // Written even when null; initialize reads back whatever the writer emits for it.
        XMLUtils.streamTagAndChild(ps, ASYNC_PROP_KEY_TAG, getAsyncPropKey());
        
        // The mapped message writes itself only when one was loaded or set.
        if (mappedMessage != null)
        {
            mappedMessage.writeXML(ps, 4);
        }

        // -- if you add new fields, please add above the code for adding to clone() above
        // ---------------------------------------------------

        ps.flush();
    }
    

    // Sets the state flag so the next openExec in this execution clears the engines' session state
    // before preparing them.
    public void clearJMSSessionState(TestExec ts)
    {
        setClearSessionState(ts,true);
    }


    // Substring test on the XML string; publish types are folded to QUEUE or TOPIC, so this
    // matches "Topic" only.
    public boolean isPublishTopicType()
    {
        return getPublishType().indexOf(DESTINATION_TYPE_TOPIC) > -1;
    }


    // Substring test: "Topic - ASYNC" contains "Topic" and counts as a topic, while "Queue -
    // ASYNC" does not.
    public boolean isSubscribeTopicType()
    {
        return getSubscribeType().indexOf(DESTINATION_TYPE_TOPIC) > -1;
    }


    // Returns the reply type's XML string.
    public String getReplyToType()
    {
        return replyToType.xmlValue();
    }


    // Lookup by XML value; an unknown string stores null.
    public void setReplyToType(String type)
    {
        this.replyToType = DestinationType.getDestinationTypeByXML(type);
    }


    public DestinationType getReplyToTypeEnum()
    {
        return replyToType;
    }

    // Stores the value as given, null included; initialize uses this rather than the string
    // setter.
    public void setReplyToTypeEnum(DestinationType dt)
    {
        this.replyToType = dt;
    }


    public String getSelectorQuery()
    {
        return selector;
    }


    // Stored as given; fillAllPropertiesReferenced scans it for property references.
    public void setSelectorQuery(String selector)
    {
        this.selector = selector;
    }


    public String getMqReplyToQueueManagerName()
    {
        return mqReplyToQueueManagerName;
    }


    public void setMqReplyToQueueManagerName(String mqReplyToQueueManagerName)
    {
        this.mqReplyToQueueManagerName = mqReplyToQueueManagerName;
    }


    // Returns the live list; callers that modify it change the node's settings.
    public ParameterList getMqEnvironmentProperties()
    {
			return mqEnvironmentProperties;
	}

    public ParameterList getMqExtMsgProperties()
    {
			return mqExtMsgProperties;
	}

    public void setMqExtMsgProperties(ParameterList mqExtMsgProperties)
    {
			this.mqExtMsgProperties = mqExtMsgProperties;
	}

    public ParameterList getMqSubscribeExtMsgProperties()
    {
			return mqSubscribeExtMsgProperties;
	}

    public void setMqSubscribeExtMsgProperties(ParameterList mqSubscribeExtMsgProperties)
    {
			this.mqSubscribeExtMsgProperties = mqSubscribeExtMsgProperties;
	}
    
    // Assigns the reference; clone does not call this setter.
    public void setMqEnvironmentProperties(ParameterList mqEnvironmentProperties)
    {
        this.mqEnvironmentProperties = mqEnvironmentProperties;
    }


    public String getMqTempQueueModel()
    {
        return mqTempQueueModel;
    }


    public void setMqTempQueueModel(String mqTempQueueModel)
    {
        this.mqTempQueueModel = mqTempQueueModel;
    }


    public String getDurableSessionKey()
    {
        return durableSessionKey;
    }


    public void setDurableSessionKey(String durableSessionKey)
    {
        this.durableSessionKey = durableSessionKey;
    }

    public ParameterList getCustomConnectionProps() {
        return customConnectionProps;
    }

    public String getJCapsPort()
    {
        return jcapsPort;
    }

    public String getJCapsHost()
    {
        return jcapsHost;
    }

    public void setJCapsPort(String port)
    {
        this.jcapsPort = port;
    }

    public void setJCapsHost(String host)
    {
        this.jcapsHost = host;
    }

    // Releases the engines shared by this execution, then drops the execution's interest in the
    // delayed responder under the same lock delayedResponse uses, and finally lets the base class
    // clean up.
    @Override
    public void destroy(TestExec ts)
    {
        SharingEngines ses = (SharingEngines) ts.getStateObject(MESSAGING_SHARINGENGINES_KEY);

        if( ses!=null )
            ses.destroy(ts);

        synchronized(this)
        {
            if( delayedResponder!=null )
                delayedResponder.removeInterest(ts.getUniqueId());
        }

        super.destroy(ts);
    }

    protected void setClearSessionState(TestExec ts, boolean value)
    {
        ts.setStateValue(CLEAR_SESSION_STATE_KEY,Boolean.valueOf(value),false);
    }

    // False when the flag has never been set for this execution.
    protected boolean getClearSessionState(TestExec ts)
    {
        return ts.getStateBoolean(CLEAR_SESSION_STATE_KEY,false);
    }

    @Override
    protected void processThinkTime(TestExec ts, String thinkSpec,String logShort,String logLong,boolean quiet) throws InterruptedException
    {
        // Inside a VSE server, unless BaseRespondStep.PROCESS_RESPONSE_STEP_THINK_TIME is set, the
        // step's think time is skipped entirely; elsewhere the base class handles it.
        if( VSE.isInVSEServer(ts) && !BaseRespondStep.PROCESS_RESPONSE_STEP_THINK_TIME )
        {
            if( cat.isDebugEnabled() )
                cat.debug("We are deliberately ignoring the think time on the step");
            return;
        }
        super.processThinkTime(ts,thinkSpec,logShort,logLong,quiet);
    }

    // Returns the candidate unchanged, so the previous response time is not subtracted.
    public long compensateForLastResponseTime(TestExec ts, long candidateMillis)
    {
        // do not compensate
        cat.debug("We are deliberately ignoring the response time of the last VSE step");
        return candidateMillis;
    }

    // Publishing wins when both roles have destinations; for example an enabled publish
    // destination "ORDERS" gives "JMS ORDERS" plus a resource suffix, and a step with neither
    // gives just "JMS".
    public String generateName()
    {
        StringBuilder buf=new StringBuilder(getDefaultStepName());
        
        if (!StringUtils.isEmpty(getPublishDestination()) && isPublishEnabled())
        {
            // publish here
            buf.append(" ").append(getPublishDestination()).append(ModuleESB.resources.get("autogen.jms.JMSNode.str.17"));
        }
        else if (!StringUtils.isEmpty(getSubscribeDestination()) && isSubscribeEnabled())
        {
            // subscribe here
            buf.append(" ").append(getSubscribeDestination()).append(ModuleESB.resources.get("autogen.jms.JMSNode.str.18"));
        }
        
        return buf.toString();
    }
    
    // Subclasses can override this to change the prefix used by generateName.
    protected String getDefaultStepName()
    {
        return DEFAULT_STEP_NAME;
    }
    
    
    // IBM MQ connection modes, each pairing localised display text with the XML value stored under
    // mqConnMode_TAG.
    public enum IbmMqMode {
        JMS(ModuleLegacy.resources.get("jms.editor.mq.mode.jms"), "JMS"),
        JAVA(ModuleLegacy.resources.get("jms.editor.mq.mode.java"), "Native Client"),
        NATIVE(ModuleLegacy.resources.get("jms.editor.mq.mode.bindings"), "Bindings");
        
        private String display;
        private String xmlValue;

        private IbmMqMode(String display, @NonNls String xmlValue) {
            this.display = display;
            this.xmlValue = xmlValue;
        }
        @Override
        public String toString()
        {
            return display;
        }
        public String xmlValue()
        {
            return xmlValue;
        }

		/**
		 * Returns null for unknown or null input; getMqConnectionModeEnum then substitutes JMS.
		 */
		public static IbmMqMode getIbmMqModeByXML(String xmlValue)
		{
			for(IbmMqMode ibmmqMode : IbmMqMode.values())
			{
				if(ibmmqMode.xmlValue().equals(xmlValue))
					return ibmmqMode;
			}

			return null;
		}
    }
    
    // TIBCO RV connection modes, stored by XML value under tibRvConnMode_TAG.
    public enum TibcoRvMode {
        NATIVE(ModuleLegacy.resources.get("jms.editor.tibcorv.mode.bindings"), "Native Client"),
        JAVA(ModuleLegacy.resources.get("jms.editor.tibcorv.mode.java"), "Java Client");
        
        private String display;
        private String xmlValue;

        private TibcoRvMode(String display, @NonNls String xmlValue) {
            this.display = display;
            this.xmlValue = xmlValue;
        }
        @Override
        public String toString()
        {
            return display;
        }
        public String xmlValue()
        {
            return xmlValue;
        }

		/**
		 * Returns null for unknown or null input; getTibRvConnectionModeEnum then substitutes
		 * NATIVE.
		 */
		public static TibcoRvMode getTibcoRvModeByXML(String xmlValue)
		{
			for(TibcoRvMode rvMode : values())
			{
				if(rvMode.xmlValue().equals(xmlValue))
					return rvMode;
			}

			return null;
		}
    };
    
    // Stores the response as a state object of the execution, where openExec's next publish-only
    // run in a VSE server finds it.
    public static void setDelayedResponse(TestExec testExec,TransientResponse response2Proc)
    {
        testExec.setStateObject(LISA_JMS_DELAYED_RESPONSE, response2Proc);
    }
    
    // Removes the entry so later runs fall back to the delayed-response spec, if any.
    public static void removeDelayedResponse(TestExec testExec)
    {
        testExec.removeState(LISA_JMS_DELAYED_RESPONSE);
    }
    
    // Returns null both when nothing is stored and when the stored object is not a
    // TransientResponse.
    public static TransientResponse getDelayedResponse(TestExec testExec)
    {
        Object o = testExec.getStateObject(LISA_JMS_DELAYED_RESPONSE);
        if( o instanceof TransientResponse )
            return (TransientResponse)o;
        return null;
    }

    // Collects property references from the connection, destination, selector, message and
    // custom-list settings so callers can see which properties the step reads.
    public void fillAllPropertiesReferenced(Collection c)
    {
        PropertyUserUtils.fillGettersFromString(c, getJndiServerURL());
        PropertyUserUtils.fillGettersFromString(c, getConnectionFactoryName());
        PropertyUserUtils.fillGettersFromString(c, getPassword());
        PropertyUserUtils.fillGettersFromString(c, getUser());

        PropertyUserUtils.fillGettersFromString(c, getMqHost());
        PropertyUserUtils.fillGettersFromString(c, getMqPort());
        PropertyUserUtils.fillGettersFromString(c, getMqChannel());
        PropertyUserUtils.fillGettersFromString(c, getMqQManager());
        PropertyUserUtils.fillGettersFromString(c, getMqCCID());
        PropertyUserUtils.fillGettersFromString(c, getMqSecurityExit());
        PropertyUserUtils.fillGettersFromString(c, getMqSendExit());
        PropertyUserUtils.fillGettersFromString(c, getMqReceiveExit());
        
        PropertyUserUtils.fillGettersFromString(c, getMqReplyToQueueManagerName());
        PropertyUserUtils.fillGettersFromString(c, getMqTempQueueModel());

        PropertyUserUtils.fillGettersFromString(c, getPublishDestination());
        PropertyUserUtils.fillGettersFromString(c, getSubscribeDestination());
        PropertyUserUtils.fillGettersFromString(c, getReplyToName());

        PropertyUserUtils.fillGettersFromString(c, getSelectorQuery());

        PropertyUserUtils.fillGettersFromString(c, getMessage());
        PropertyUserUtils.fillGettersFromParameterList(c, getCustomProps());

        PropertyUserUtils.fillGettersFromString(c, getTibRvDaemon());
        PropertyUserUtils.fillGettersFromString(c, getTibRvNetwork());
        PropertyUserUtils.fillGettersFromString(c, getTibRvSendFieldName());
        PropertyUserUtils.fillGettersFromString(c, getTibRvService());

        PropertyUserUtils.fillGettersFromString(c, getWmBrokerHost());
        PropertyUserUtils.fillGettersFromString(c, getWmBrokerPort());
        PropertyUserUtils.fillGettersFromString(c, getWmBrokerName());
        PropertyUserUtils.fillGettersFromString(c, getWmBrokerCID());
        PropertyUserUtils.fillGettersFromString(c, getWmBrokerClientGroup());
        PropertyUserUtils.fillGettersFromString(c, getWmBrokerAppName());

        PropertyUserUtils.fillGettersFromParameterList(c, getCustomConnectionProps());

        PropertyUserUtils.fillGettersFromString(c, getSonicBrokerHost());
        PropertyUserUtils.fillGettersFromString(c, getSonicBrokerPort());
        PropertyUserUtils.fillGettersFromString(c, getSonicBrokerUser());
        PropertyUserUtils.fillGettersFromString(c, getSonicBrokerPassword());
        PropertyUserUtils.fillGettersFromString(c, getSubscribeWait());
    }

    // Properties the step sets come only from the response DynObject; without one nothing is
    // added.
    public void fillAllPropertiesSet(Collection c)
    {
        DynObject d = getDynObjectResponse();

        if( d!=null )
            d.fillAllPropertiesSet(c);
    }

    // Each enabled role sets its action type on the context before the destination asset is read,
    // so the registry knows which role it is reading for; the type is cleared in a finally even if
    // a read throws.
    @Override
    public void exportAssets(AssetContext assetContext, TestExec testExec)
    {
        // Base-class assets are exported first, before any JMS-specific ones.
        super.exportAssets(assetContext, testExec);

        // assets as consumer
        try {
            // Consumer, producer and reply-to are handled in that order, each reading a
            // "javax.jms.Destination" asset from this node.
            if (isSubscribeEnabled())
            {
                JmsAssetConstants.setConsumerActionType(assetContext);
                savePortableAsset(assetContext, assetContext.getAssetClassRegistry().readAssetFromNode(assetContext, this, testExec, "javax.jms.Destination"));
            }
            // producer
            if (isPublishEnabled())
            {
                JmsAssetConstants.setProducerActionType(assetContext);
                savePortableAsset(assetContext, assetContext.getAssetClassRegistry().readAssetFromNode(assetContext, this, testExec, "javax.jms.Destination"));
            }
            // reply to queue is a producer
            if (isReplyToEnabled())
            {
                JmsAssetConstants.setReplyToActionType(assetContext);
                savePortableAsset(assetContext, assetContext.getAssetClassRegistry().readAssetFromNode(assetContext, this, testExec, "javax.jms.Destination"));
            }
        } finally {
            // After the action type is cleared, the connection asset is exported whether or not
            // any role was enabled.
            JmsAssetConstants.clearActionType(assetContext);
        }

        // export the connection asset
        savePortableAsset(assetContext, assetContext.getAssetClassRegistry().readAssetFromNode(assetContext, this, testExec, "javax.jms.Connection"));
    }


}
