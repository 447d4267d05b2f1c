/*
 * Holds the connection and behavior settings for one JMS destination and converts them between
 * five forms: a JMSNode, a ParameterList, test-state values under key suffixes, "{{...}}" property
 * references on a node, and nested XML elements. Parameter and XML conversion go through
 * writeToParameters and readFromParameters, and the XML form adds an optional proxy destination
 * that is itself a JmsDestinationProperties serialized recursively. The received-message count,
 * error flag and session-tracking flags live only in memory and are not written by any of the
 * converters. Comparison comes in two strengths: isSameServer checks only connection-level
 * settings, while equals and hashCode cover nearly every field, runtime counters included.
 */
package com.obvelor.lisa.vse.stateful.protocol.messaging.jms;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.stateful.protocol.messaging.DestinationProperties;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;

import javax.jms.Queue;
import javax.jms.Topic;

import org.w3c.dom.Element;

public class JmsDestinationProperties
    implements DestinationProperties, Serializable, JmsRecorderProperties
{
    private static final long serialVersionUID = -999592888479029228L;

    /**
     * parameter tag for jndiFactory
     */
    @NonNls
    public static final String param_jndiFactory = "jndiFactory";

    /**
     * parameter tag for jndiServerURL
     */
    @NonNls
    public static final String param_jndiServerURL = "jndiServerURL";

    /**
     * parameter tag for connectionFactoryName
     */
    @NonNls
    public static final String param_connectionFactoryName = "connectionFactoryName";

    /**
     * parameter tag for user
     */
    @NonNls
    public static final String param_user = "user";

    /**
     * parameter tag for password
     */
    @NonNls
    public static final String param_password = "password";

    /**
     * parameter tag for jmsUser
     */
    @NonNls
    public static final String param_jmsUser = "jmsUser";

    /**
     * parameter tag for jmsPassword
     */
    @NonNls
    public static final String param_jmsPassword = "jmsPassword";

    /**
     * parameter tag for destination
     */
    @NonNls
    public static final String param_destination = "destination";

    /**
     * parameter tag for forwardToDestination
     */
    @NonNls
    public static final String param_forwardToDestination = "forwardToDestination";

    /**
     * parameter tag for destinationType
     */
    @NonNls
    public static final String param_destinationType = "destinationType";

    /**
     * parameter tag for durableSessionKey
     */
    @NonNls
    public static final String param_durableSessionKey = "durableSessionKey";

    /**
     * old parameter tag prefix for customConnectionProps, still accepted when reading
     */
    @NonNls
    public static final String param_customConnectionProps_old = "jms.dest.props";

    /**
     * parameter tag for customConnectionProps
     */
    @NonNls
    public static final String param_customConnectionProps = "jms.dest.props.";

    /**
     * parameter tag for selectorQuery
     */
    @NonNls
    public static final String param_selectorQuery = "selectorQuery";

    /**
     * parameter tag for forwardType
     */
    @NonNls
    public static final String param_forwardType = "forwardType";

    /**
     * parameter tag for requestDestination
     */
    @NonNls
    public static final String param_requestDestination = "requestDestination";

    /**
     * parameter temp
     */
    @NonNls
    public static final String param_temp = "temp";

    /**
     * parameter argumentsAll
     */
    @NonNls
    public static final String param_argumentsAll = "argumentsAll";

    /**
     * parameter argumentsProperties
     */
    @NonNls
    public static final String param_argumentsProperies = "argumentsProperties";

    /**
     * parameter argumentsCorrelationId
     */
    @NonNls
    public static final String param_argumentsCorrelationId = "argumentsCorrelationId";

    /**
     * parameter transactionTracking
     */
    @NonNls
    public static final String param_transactionTracking = "transactionTracking";

    /**
     * parameter disregardReplyTo
     */
    @NonNls
    public static final String param_disregardReplyTo = "disregardReplyTo";

    /**
     * These state keys are never used bare: every reader and writer appends a caller-supplied
     * suffix, so one TestExec can hold several destinations side by side, for example
     * lisa.vse.jms.destination_1 and lisa.vse.jms.destination_2.
     */
    public static final String VSE_JMS_JNDIFACTORY_SKEY = "lisa.vse.jms.jndiFactory";

    public static final String VSE_JMS_JNDISERVERURL_SKEY = "lisa.vse.jms.jndiServerURL";

    public static final String VSE_JMS_CONNECTIONFACTORYNAME_SKEY = "lisa.vse.jms.connectionFactoryName";

    public static final String VSE_JMS_USER_SKEY = "lisa.vse.jms.user";

    public static final String VSE_JMS_PASSWORD_SKEY = "lisa.vse.jms.password";

    public static final String VSE_JMS_JMS_USER_SKEY = "lisa.vse.jms.cf.user";

    public static final String VSE_JMS_JMS_PASSWORD_SKEY = "lisa.vse.jms.cf.password";

    public static final String VSE_JMS_DESTINATION_SKEY = "lisa.vse.jms.destination";

    public static final String VSE_JMS_DURABLESESSIONKEY_SKEY = "lisa.vse.jms.durableSessionKey";

    public static final String VSE_JMS_SELECTORQUERY_SKEY = "lisa.vse.jms.selectorQuery";

    /**
     * Prefix for one state key per custom connection property, built as prefix + property key +
     * suffix; readFromTestExec later strips both ends to recover the property key.
     */
    public static final String VSE_JMS_CUSTOMCONNECTIONPROPS_SKEY = "lisa.vse.jms.customConnectionProps.";

    /**
     * XML element names: the outer JmsDestination element wraps a Parameters element and,
     * optionally, a Proxy element that contains a nested JmsDestination.
     */
    private static final String TAG = "JmsDestination";

    private static final String TAG_PARAMETERS = "Parameters";
    private static final String TAG_PROXY = "Proxy";

    private String jndiFactory;
    private String jndiServerURL;
    private String connectionFactoryName;
    private String user;
    private String password;
    private String jmsUsername;
    private String jmsPassword;
    private String destination;
    /**
     * Defaults to an asynchronous queue, so a fresh instance answers isQueue true before any
     * setter or reader runs.
     */
    private JMSNode.DestinationType destinationType = JMSNode.DestinationType.ASYNC_QUEUE;
    private String durableSessionKey;
    /**
     * Starts empty rather than null, so writeToTestExec and writeToNodeProperties can iterate it
     * directly; setCustomConnectionProps can still replace it with null.
     */
    private ParameterList customConnectionProps = new ParameterList();
    private String selectorQuery;
    private boolean requestDestination;
    private boolean isTemp;

    /**
     * When set, it is persisted inside the Proxy element by writeXML and rebuilt by initialize;
     * setTransactionTracking also pushes its value down to it.
     */
    private JmsDestinationProperties proxyDestination; // optional proxy destination

    // non persisted properties
    private int receivedMessageCount = -1;
    /**
     * Set to true by setErrorMessage as a side effect, and only cleared through setError(false).
     */
    private boolean error = false;
    private String errorMessage;

    protected boolean useCorrelationID4SessionTracking;
    protected boolean useMessageID4SessionTracking;
    protected TransactionTracking transactionTracking = TransactionTracking.SEQUENTIAL;
    protected boolean disregardReplyTo;

    private boolean argumentsAll;
    private boolean argumentsProperties;
    private boolean argumentsCorrelationId;

    @Override
    public DestinationProperties getProxyDestination()
    {
        return proxyDestination;
    }

    @Override
    public void setProxyDestination(DestinationProperties proxyProperties)
    {
        // Only this same concrete type can act as a proxy, because writeXML and initialize handle
        // the proxy through this class's own XML format.
        if (!(proxyProperties instanceof JmsDestinationProperties))
        {
            throw new IllegalArgumentException(proxyProperties.getClass().getName());
        }
        this.proxyDestination = (JmsDestinationProperties)proxyProperties;
    }

    @Override
    public String getConnectionDescription()
    {
        // Plain concatenation, so unset parts appear as the text "null"; for example URL u,
        // factory CF and destination Q1 give "u/CF:Q1".
        return jndiServerURL + "/" + connectionFactoryName + ":" + destination;
    }

    @Override
    public void setErrorMessage(String error)
    {
        this.error = true;
        this.errorMessage = error;
    }

    @Override
    public void increaseMessageCount()
    {
        // Moves from the -1 "never counted" sentinel to 0 before incrementing, so the first
        // message yields 1 rather than 0.
        if (receivedMessageCount < 0)
        {
            receivedMessageCount = 0;
        }
        receivedMessageCount++;
    }

    @Override
    public String toString()
    {
        return getConnectionDescription();
    }

    public String getJndiFactory()
    {
        return jndiFactory;
    }

    public void setJndiFactory(String jndiFactory)
    {
        this.jndiFactory = jndiFactory;
    }

    public String getJndiServerURL()
    {
        return jndiServerURL;
    }

    public void setJndiServerURL(String jndiServerURL)
    {
        this.jndiServerURL = jndiServerURL;
    }

    public String getConnectionFactoryName()
    {
        return connectionFactoryName;
    }

    public void setConnectionFactoryName(String connectionFactoryName)
    {
        this.connectionFactoryName = connectionFactoryName;
    }

    @Override
    public String getUser()
    {
        return user;
    }

    @Override
    public void setUser(String user)
    {
        this.user = user;
    }

    @Override
    public String getPassword()
    {
        return password;
    }

    @Override
    public void setPassword(String password)
    {
        this.password = password;
    }

    public String getJmsUsername()
    {
        return jmsUsername;
    }

    public void setJmsUsername(String jmsUsername)
    {
        this.jmsUsername = jmsUsername;
    }

    public String getJmsPassword()
    {
        return jmsPassword;
    }

    public void setJmsPassword(String jmsPassword)
    {
        this.jmsPassword = jmsPassword;
    }

    @Override
    public String getDestination()
    {
        return destination;
    }

    @Override
    public void setDestination(String destination)
    {
        this.destination = destination;
    }

    @Override
    public String getDestinationType()
    {
        return destinationType.xmlValue();
    }

    @Override
    public void setDestinationType(String destinationType)
    {
        // The string is the XML form of the enum; getDestinationType returns the same form, so the
        // parameter round trip goes through getDestinationTypeByXML.
        this.destinationType = JMSNode.DestinationType.getDestinationTypeByXML(destinationType);
    }

    @Override
    public JMSNode.DestinationType getDestinationTypeEnum()
    {
        return destinationType;
    }

    @Override
    public void setDestinationTypeEnum(JMSNode.DestinationType destinationType)
    {
        this.destinationType = destinationType;
    }

    public String getDurableSessionKey()
    {
        return durableSessionKey;
    }

    public void setDurableSessionKey(String durableSessionKey)
    {
        this.durableSessionKey = durableSessionKey;
    }

    public ParameterList getCustomConnectionProps()
    {
        return customConnectionProps;
    }

    public void setCustomConnectionProps(ParameterList customConnectionProps)
    {
        this.customConnectionProps = customConnectionProps;
    }

    @Override
    public boolean isRequestDestination()
    {
        return requestDestination;
    }

    @Override
    public void setRequestDestination(boolean requestDestination)
    {
        this.requestDestination = requestDestination;
    }

    @Override
    public int getReceivedMessageCount()
    {
        return receivedMessageCount;
    }

    @Override
    public void setReceivedMessageCount(int receivedMessageCount)
    {
        this.receivedMessageCount = receivedMessageCount;
    }

    @Override
    public boolean isError()
    {
        return error;
    }

    public void setError(boolean error)
    {
        this.error = error;
    }

    @Override
    public boolean isUseCorrelationID4SessionTracking()
    {
        return useCorrelationID4SessionTracking;
    }

    @Override
    public void setUseCorrelationID4SessionTracking(boolean useCorrelationID4SessionTracking)
    {
        this.useCorrelationID4SessionTracking = useCorrelationID4SessionTracking;
    }

    @Override
    public boolean isUseMessageID4SessionTracking()
    {
        return useMessageID4SessionTracking;
    }

    @Override
    public void setUseMessageID4SessionTracking(boolean useMessageID4SessionTracking)
    {
        this.useMessageID4SessionTracking = useMessageID4SessionTracking;
    }

    @Override
    public TransactionTracking getTransactionTracking()
    {
        return transactionTracking;
    }

    /**
     * Also use this transaction tracking on the proxy destination, if there is any
     */
    @Override
    public void setTransactionTracking(TransactionTracking transactionTracking)
    {
        // Passes the value down to the proxy, which in turn passes it on to its own proxy, so a
        // whole chain ends up with the same tracking mode.
        this.transactionTracking = transactionTracking;
        if (proxyDestination != null)
        {
            proxyDestination.setTransactionTracking(transactionTracking);
        }
    }

    @Override
    public String getErrorMessage()
    {
        return errorMessage;
    }

    public String getSelectorQuery()
    {
        return selectorQuery;
    }

    public void setSelectorQuery(String selectorQuery)
    {
        this.selectorQuery = selectorQuery;
    }

    @Override
    public boolean isArgumentsAll()
    {
        return argumentsAll;
    }

    @Override
    public void setArgumentsAll(boolean argumentsAll)
    {
        this.argumentsAll = argumentsAll;
    }

    @Override
    public boolean isArgumentsProperties()
    {
        return argumentsProperties;
    }

    @Override
    public void setArgumentsProperties(boolean argumentsProperties)
    {
        this.argumentsProperties = argumentsProperties;
    }

    @Override
    public boolean isArgumentsCorrelationId()
    {
        return argumentsCorrelationId;
    }

    @Override
    public void setArgumentsCorrelationId(boolean argumentsCorrelationId)
    {
        this.argumentsCorrelationId = argumentsCorrelationId;
    }

    @Override
    public boolean isTemp()
    {
        return isTemp;
    }

    @Override
    public void setTemp(boolean temp)
    {
        isTemp = temp;
    }

    /**
     * @return true if the destination is a topic.
     */
    public boolean isTopic()
    {
        // Both isTopic and isQueue return false when the type was set to null through
        // setDestinationTypeEnum, so neither can be assumed to be the negation of the other.
        return destinationType != null && destinationType.isTopic();
    }

    /**
     * @return true if the destination is a queue.
     */
    public boolean isQueue()
    {
        return destinationType != null && !destinationType.isTopic();
    }

    /**
     * @return are we ignoring the replyTo header?
     */
    public boolean isDisregardReplyTo()
    {
        return disregardReplyTo;
    }

    public void setDisregardReplyTo(boolean disregardReplyTo)
    {
        this.disregardReplyTo = disregardReplyTo;
    }

    /**
     * Copies settings onto a JMSNode that both receives and sends on this destination, so the
     * destination name and type go to the subscribe and the publish side alike.
     */
    public void writeToNode(JMSNode node)
    {
        node.setJndiFactory(getJndiFactory());
        node.setJndiServerURL(getJndiServerURL());
        node.setConnectionFactoryName(getConnectionFactoryName());
        node.setUser(getUser());
        node.setPassword(getPassword());
        node.setSubscribeDestination(getDestination());
        node.setSubscribeType(getDestinationType());
        node.setSelectorQuery(getSelectorQuery());
        node.setPublishDestination(getDestination());
        node.setPublishType(getDestinationType());
        node.setDurableSessionKey(getDurableSessionKey());
        // The node gets its own list, so later edits to either side's custom properties do not
        // change the other's list.
        node.setCustomConnectionProps(copy(getCustomConnectionProps()));
        node.setUseTempEnabled(isTemp());
        // Second-level authentication is only switched on when a JMS user name is present;
        // otherwise the node's existing second-level settings are left as they were.
        if (!StrUtil.isEmpty(getJmsUsername()))
        {
            node.setSecondLevelAuthEnabled(true);
            node.setSecondLevelAuthUser(getJmsUsername());
            node.setSecondLevelAuthPwd(getJmsPassword());
        }
    }

    /**
     * Reads only the subscribe side of the node; the publish destination and type are ignored, so
     * a node whose publish side differs loses that information here.
     */
    public void readFromNode(JMSNode node)
    {
        setJndiFactory(node.getJndiFactory());
        setJndiServerURL(node.getJndiServerURL());
        setConnectionFactoryName(node.getConnectionFactoryName());
        setUser(node.getUser());
        setPassword(node.getPassword());
        setDestination(node.getSubscribeDestination());
        setDestinationTypeEnum(node.getSubscribeTypeEnum());
        setSelectorQuery(node.getSelectorQuery());
        setDurableSessionKey(node.getDurableSessionKey());
        setCustomConnectionProps(copy(node.getCustomConnectionProps()));
        setTemp(node.isUseTempEnabled());
        // When second-level authentication is disabled on the node, the JMS user name and password
        // fields keep whatever values they held before.
        if (node.isSecondLevelAuthEnabled())
        {
            setJmsUsername(node.getSecondLevelAuthUser());
            setJmsPassword(node.getSecondLevelAuthPwd());
        }
    }

    /**
     * Writes one parameter per persisted setting, with booleans stored as "true"/"false" strings
     * tagged with Boolean.class, and the transaction tracking stored as its enum constant name.
     */
    public void writeToParameters(ParameterList pl)
    {
        pl.addParameter(new Parameter(param_jndiFactory, getJndiFactory()));
        pl.addParameter(new Parameter(param_jndiServerURL, getJndiServerURL()));
        pl.addParameter(new Parameter(param_connectionFactoryName, getConnectionFactoryName()));
        pl.addParameter(new Parameter(param_user, getUser()));
        pl.addParameter(new Parameter(param_password, getPassword()));
        pl.addParameter(new Parameter(param_jmsUser, getJmsUsername()));
        pl.addParameter(new Parameter(param_jmsPassword, getJmsPassword()));
        pl.addParameter(new Parameter(param_destination, getDestination()));
        pl.addParameter(new Parameter(param_destinationType, getDestinationType()));
        pl.addParameter(new Parameter(param_durableSessionKey, getDurableSessionKey()));
        pl.addParameter(new Parameter(param_selectorQuery, getSelectorQuery()));
        pl.addParameter(new Parameter(param_requestDestination, Boolean.toString(isRequestDestination()),
            Boolean.class));
        pl.addParameter(new Parameter(param_temp, Boolean.toString(isTemp()), Boolean.class));
        pl.addParameter(new Parameter(param_argumentsAll, Boolean.toString(isArgumentsAll()), Boolean.class));
        pl.addParameter(new Parameter(param_argumentsProperies, Boolean.toString(isArgumentsProperties()),
            Boolean.class));
        pl.addParameter(new Parameter(param_argumentsCorrelationId, Boolean.toString(isArgumentsCorrelationId()),
            Boolean.class));
        pl.addParameter(new Parameter(param_transactionTracking, transactionTracking.name()));
        pl.addParameter(new Parameter(param_disregardReplyTo, Boolean.toString(disregardReplyTo), Boolean.class));

        ParameterList connectionProps = getCustomConnectionProps();
        if (connectionProps != null)
        {
            for (Parameter p : connectionProps)
            {
                // Each custom property is re-keyed under the dotted prefix, so key "timeout" is
                // stored as "jms.dest.props.timeout"; readFromParameters strips that prefix again.
                pl.addParameter(new Parameter(p.getName(), param_customConnectionProps + p.getKey(), p.getValue()));
            }
        }
    }

    /**
     * Mirrors writeToParameters: every setting is overwritten, and a missing tag sets its string
     * field to null and its boolean flag to false, because Boolean.valueOf(null) is false.
     */
    public void readFromParameters(ParameterList pl)
    {
        setJndiFactory(pl.getParameterValue(param_jndiFactory));
        setJndiServerURL(pl.getParameterValue(param_jndiServerURL));
        setConnectionFactoryName(pl.getParameterValue(param_connectionFactoryName));
        setUser(pl.getParameterValue(param_user));
        setPassword(pl.getParameterValue(param_password));
        setJmsUsername(pl.getParameterValue(param_jmsUser));
        setJmsPassword(pl.getParameterValue(param_jmsPassword));
        setDestination(pl.getParameterValue(param_destination));
        setDestinationType(pl.getParameterValue(param_destinationType));
        setDurableSessionKey(pl.getParameterValue(param_durableSessionKey));
        setSelectorQuery(pl.getParameterValue(param_selectorQuery));
        setRequestDestination(Boolean.valueOf(pl.getParameterValue(param_requestDestination)));
        setTemp(Boolean.valueOf(pl.getParameterValue(param_temp)));
        setArgumentsAll(Boolean.valueOf(pl.getParameterValue(param_argumentsAll)));
        setArgumentsProperties(Boolean.valueOf(pl.getParameterValue(param_argumentsProperies)));
        setArgumentsCorrelationId(Boolean.valueOf(pl.getParameterValue(param_argumentsCorrelationId)));
        // A missing tag keeps the current tracking mode, which is SEQUENTIAL by default; a name
        // that is not an enum constant makes valueOf throw IllegalArgumentException. The field is
        // assigned directly, so a proxy destination is not updated here.
        String ttstring = pl.getParameterValue(param_transactionTracking);
        if (ttstring != null)
        {
            transactionTracking = TransactionTracking.valueOf(ttstring);
        }
        setDisregardReplyTo(Boolean.valueOf(pl.getParameterValue(param_disregardReplyTo)));

        ParameterList customConnectionProps = new ParameterList();
        // Scans every parameter, not just known tags, to collect custom properties stored under
        // either prefix.
        for (Parameter p : pl)
        {
            // The dotted prefix must be tested first: "jms.dest.props.timeout" also starts with
            // the undotted prefix, and stripping that one would leave ".timeout" instead of
            // "timeout".
            if (p.getKey().startsWith(param_customConnectionProps))
            {
                customConnectionProps.put(p.getKey().substring(param_customConnectionProps.length()), p.getValue());
            }
            else if (p.getKey().startsWith(param_customConnectionProps_old))
            {
                // Older data without the dot, such as "jms.dest.propstimeout", still maps to key
                // "timeout".
                customConnectionProps.put(p.getKey().substring(param_customConnectionProps_old.length()), p.getValue());
            }
        }
        // The rebuilt list replaces the previous one outright, so custom properties absent from
        // the parameters are dropped.
        setCustomConnectionProps(customConnectionProps);
    }

    /**
     * Publishes the connection settings as test-state values, each key ending in the suffix; these
     * are the same keys that writeToNodeProperties turns into references.
     */
    public void writeToTestExec(TestExec ts, String suffix)
    {
        ts.setStateValue(VSE_JMS_JNDIFACTORY_SKEY + suffix, getJndiFactory());
        ts.setStateValue(VSE_JMS_JNDISERVERURL_SKEY + suffix, getJndiServerURL());
        ts.setStateValue(VSE_JMS_CONNECTIONFACTORYNAME_SKEY + suffix, getConnectionFactoryName());
        ts.setStateValue(VSE_JMS_USER_SKEY + suffix, getUser());
        ts.setStateValue(VSE_JMS_PASSWORD_SKEY + suffix, getPassword());
        ts.setStateValue(VSE_JMS_JMS_USER_SKEY + suffix, getJmsUsername());
        ts.setStateValue(VSE_JMS_JMS_PASSWORD_SKEY + suffix, getJmsPassword());
        ts.setStateValue(VSE_JMS_DESTINATION_SKEY + suffix, getDestination());
        ts.setStateValue(VSE_JMS_DURABLESESSIONKEY_SKEY + suffix, getDurableSessionKey());
        ts.setStateValue(VSE_JMS_SELECTORQUERY_SKEY + suffix, getSelectorQuery());

        for (Parameter p : customConnectionProps)
        {
            // Key layout is prefix + property key + suffix, for example
            // "lisa.vse.jms.customConnectionProps.timeout_1" for key "timeout" and suffix "_1".
            ts.setStateValue(VSE_JMS_CUSTOMCONNECTIONPROPS_SKEY + p.getKey() + suffix, p.getValue());
        }
    }

    /**
     * A missing key yields null because of the explicit null default; the suffix must match the
     * one used when the values were written.
     */
    public void readFromTestExec(TestExec ts, String suffix)
    {
        setJndiFactory(ts.getStateString(VSE_JMS_JNDIFACTORY_SKEY + suffix, null));
        setJndiServerURL(ts.getStateString(VSE_JMS_JNDISERVERURL_SKEY + suffix, null));
        setConnectionFactoryName(ts.getStateString(VSE_JMS_CONNECTIONFACTORYNAME_SKEY + suffix, null));
        setUser(ts.getStateString(VSE_JMS_USER_SKEY + suffix, null));
        setPassword(ts.getStateString(VSE_JMS_PASSWORD_SKEY + suffix, null));
        setJmsUsername(ts.getStateString(VSE_JMS_JMS_USER_SKEY + suffix, null));
        setJmsPassword(ts.getStateString(VSE_JMS_JMS_PASSWORD_SKEY + suffix, null));
        setDestination(ts.getStateString(VSE_JMS_DESTINATION_SKEY + suffix, null));
        setSelectorQuery(ts.getStateString(VSE_JMS_SELECTORQUERY_SKEY + suffix, null));

        ParameterList customConnectionProps = new ParameterList();
        // Custom properties are found by scanning all state keys for ones that start with the
        // prefix and end with the suffix.
        for (String key : ts.getStateProps())
        {
            if (key.startsWith(VSE_JMS_CUSTOMCONNECTIONPROPS_SKEY) && key.endsWith(suffix))
            {
                // Cuts off the prefix and the suffix: with suffix "_1",
                // "lisa.vse.jms.customConnectionProps.timeout_1" gives "timeout". With an empty
                // suffix every prefixed key matches and only the prefix is removed.
                String extractedKey = key.substring(VSE_JMS_CUSTOMCONNECTIONPROPS_SKEY.length(), key.length() - suffix.length());
                customConnectionProps.put(extractedKey, ts.getStateString(key, null));
            }
        }
        setCustomConnectionProps(customConnectionProps);
    }

    /**
     * Fill the JMSNode with all properties settable for the given destination and convert all parameter variables into '{{...}}' references for the node, too.
     */
    public void writeToNodeProperties(JMSNode node, String suffix)
    {
        // writeToNode runs first so that the values that are not replaced by references, namely
        // the destination types, the temp flag and the second-level auth switch, still come from
        // this object.
        writeToNode(node);

        // override with the property references
        node.setJndiFactory(makePropertyReference(VSE_JMS_JNDIFACTORY_SKEY + suffix));
        node.setJndiServerURL(makePropertyReference(VSE_JMS_JNDISERVERURL_SKEY + suffix));
        node.setConnectionFactoryName(makePropertyReference(VSE_JMS_CONNECTIONFACTORYNAME_SKEY + suffix));
        node.setUser(makePropertyReference(VSE_JMS_USER_SKEY + suffix));
        node.setPassword(makePropertyReference(VSE_JMS_PASSWORD_SKEY + suffix));
        // The second-level user and password become references even when writeToNode left
        // second-level authentication disabled.
        node.setSecondLevelAuthUser(makePropertyReference(VSE_JMS_JMS_USER_SKEY + suffix));
        node.setSecondLevelAuthPwd(makePropertyReference(VSE_JMS_JMS_PASSWORD_SKEY + suffix));
        node.setSubscribeDestination(makePropertyReference(VSE_JMS_DESTINATION_SKEY + suffix));
        node.setPublishDestination(makePropertyReference(VSE_JMS_DESTINATION_SKEY + suffix));
        node.setSelectorQuery(makePropertyReference(VSE_JMS_SELECTORQUERY_SKEY + suffix));
        node.setDurableSessionKey(makePropertyReference(VSE_JMS_DURABLESESSIONKEY_SKEY + suffix));

        // Custom properties keep their own keys but their values become references, so "timeout"
        // maps to "{{lisa.vse.jms.customConnectionProps.timeout<suffix>}}".
        ParameterList customProps = new ParameterList();
        for (Parameter p : customConnectionProps)
        {
            customProps.addParameter(new Parameter(p.getKey(), makePropertyReference(VSE_JMS_CUSTOMCONNECTIONPROPS_SKEY + p.getKey() + suffix)));
        }
        node.setCustomConnectionProps(customProps);
    }

    /**
     * Wraps a state key in double braces, the reference form the writeToNodeProperties doc comment
     * describes.
     */
    private static String makePropertyReference(String key)
    {
        return "{{" + key + "}}";
    }

    /**
     * Builds a separate ParameterList and adds every entry of the source to it, so later additions
     * to or removals from one list do not change the other.
     */
    private static ParameterList copy(ParameterList pl)
    {
        ParameterList pl2 = new ParameterList();
        pl2.addAll(pl);
        return pl2;
    }

    /**
     * Treats two destinations as sharing a server when their JNDI settings, connection factory,
     * custom properties and both credential pairs all match; the destination name, its type and
     * the selector are not compared, so two queues on one server compare as the same.
     */
    @Override
    public boolean isSameServer(DestinationProperties thatDest)
    {
        // Any other DestinationProperties implementation, and null, is never on the same server.
        if (!(thatDest instanceof JmsDestinationProperties)) return false;
        JmsDestinationProperties that = (JmsDestinationProperties)thatDest;

        // Each check is a null-safe equality: the pair counts as equal when both values are null,
        // or when both are non-null and equals holds.
        if (connectionFactoryName != null ? !connectionFactoryName.equals(that.connectionFactoryName) : that.connectionFactoryName != null)
            return false;
        if (customConnectionProps != null ? !customConnectionProps.equals(that.customConnectionProps) : that.customConnectionProps != null)
            return false;
        if (jndiFactory != null ? !jndiFactory.equals(that.jndiFactory) : that.jndiFactory != null) return false;
        if (jndiServerURL != null ? !jndiServerURL.equals(that.jndiServerURL) : that.jndiServerURL != null)
            return false;
        if (password != null ? !password.equals(that.password) : that.password != null) return false;
        if (user != null ? !user.equals(that.user) : that.user != null) return false;
        if (jmsPassword != null ? !jmsPassword.equals(that.jmsPassword) : that.jmsPassword != null) return false;
        if (jmsUsername != null ? !jmsUsername.equals(that.jmsUsername) : that.jmsUsername != null) return false;

        return true;
    }

    /**
     * Matches a JMS destination object against the configured type: a Topic matches only when
     * isTopic is true, a Queue only when isQueue is true, and any other object returns false.
     */
    @Override
    public boolean isSameDestinationType(Object dest) {
        boolean isTopic = dest instanceof Topic;
        boolean isQueue = dest instanceof Queue;


        return (isTopic && isTopic()) || (isQueue && isQueue());
    }
    /**
     * Reads from the JmsDestination child of the given element; if that child is absent the method
     * returns early and every field keeps its current value.
     */
    @Override
    public void initialize(Element element)
    {
        Element destElement = XMLUtils.findChildElement(element, TAG);
        if (destElement == null)
        {
            return;
        }

        // initialize the main properties
        Element paramElement = XMLUtils.findChildElement(destElement, TAG_PARAMETERS);
        if (paramElement != null)
        {
            ParameterList pl = new ParameterList();
            // The parameters go through readFromParameters, which resets every persisted field,
            // including ones whose tags are absent.
            pl.initialize(paramElement);
            readFromParameters(pl);
        }

        // set the proxy destination, if there was one
        Element proxyElement = XMLUtils.findChildElement(destElement, TAG_PROXY);
        // The proxy is rebuilt as a new instance from the Proxy element, which writeXML fills with
        // a nested JmsDestination element, so initialize finds it at the same depth it does for
        // the outer one. Without a Proxy element, an existing proxy is kept.
        if (proxyElement != null)
        {
            proxyDestination = new JmsDestinationProperties();
            proxyDestination.initialize(proxyElement);
        }
    }

    /**
     * Writes the persisted settings through a temporary ParameterList and writeToParameters, so
     * the XML tags match the parameter tags read back by initialize.
     */
    @Override
    public void writeXML(PrintWriter ps)
    {
        XMLUtils.streamOpenTag(ps, TAG);
        XMLUtils.streamOpenTag(ps, TAG_PARAMETERS);
        ParameterList pl = new ParameterList();
        writeToParameters(pl);
        pl.writeXML(ps, 0);
        XMLUtils.streamCloseTag(ps, TAG_PARAMETERS);

        // if a proxy destination is set, write also that destination information.
        if (proxyDestination != null)
        {
            XMLUtils.streamOpenTag(ps, TAG_PROXY);
            proxyDestination.writeXML(ps);
            XMLUtils.streamCloseTag(ps, TAG_PROXY);
        }

        XMLUtils.streamCloseTag(ps, TAG);
    }

    /**
     * Requires the exact same runtime class, so subclass instances never equal this type. The
     * runtime fields (message count, error flag and message) are compared too, so two objects
     * loaded from the same XML stop being equal once one of them counts a message.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        JmsDestinationProperties that = (JmsDestinationProperties)o;

        if (argumentsAll != that.argumentsAll) return false;
        if (argumentsCorrelationId != that.argumentsCorrelationId) return false;
        if (argumentsProperties != that.argumentsProperties) return false;
        if (disregardReplyTo != that.disregardReplyTo) return false;
        if (error != that.error) return false;
        if (isTemp != that.isTemp) return false;
        if (receivedMessageCount != that.receivedMessageCount) return false;
        if (requestDestination != that.requestDestination) return false;
        if (useCorrelationID4SessionTracking != that.useCorrelationID4SessionTracking) return false;
        if (useMessageID4SessionTracking != that.useMessageID4SessionTracking) return false;
        if (connectionFactoryName != null ? !connectionFactoryName.equals(that.connectionFactoryName) : that.connectionFactoryName != null)
            return false;
        if (customConnectionProps != null ? !customConnectionProps.equals(that.customConnectionProps) : that.customConnectionProps != null)
            return false;
        if (destination != null ? !destination.equals(that.destination) : that.destination != null) return false;
        if (destinationType != null ? !destinationType.equals(that.destinationType) : that.destinationType != null)
            return false;
        if (durableSessionKey != null ? !durableSessionKey.equals(that.durableSessionKey) : that.durableSessionKey != null)
            return false;
        if (errorMessage != null ? !errorMessage.equals(that.errorMessage) : that.errorMessage != null) return false;
        if (jndiFactory != null ? !jndiFactory.equals(that.jndiFactory) : that.jndiFactory != null) return false;
        if (jndiServerURL != null ? !jndiServerURL.equals(that.jndiServerURL) : that.jndiServerURL != null)
            return false;
        if (password != null ? !password.equals(that.password) : that.password != null) return false;
        if (selectorQuery != null ? !selectorQuery.equals(that.selectorQuery) : that.selectorQuery != null)
            return false;
        if (transactionTracking != that.transactionTracking) return false;
        if (user != null ? !user.equals(that.user) : that.user != null) return false;

        return true;
    }

    /**
     * Uses the usual 31-multiplier accumulation over the same fields equals compares, which keeps
     * equal objects at equal hash codes. Because runtime counters take part, the hash changes as
     * messages are counted, so an instance should not be mutated while stored in a hash-based
     * collection.
     */
    @Override
    public int hashCode()
    {
        int result = jndiFactory != null ? jndiFactory.hashCode() : 0;
        result = 31 * result + (jndiServerURL != null ? jndiServerURL.hashCode() : 0);
        result = 31 * result + (connectionFactoryName != null ? connectionFactoryName.hashCode() : 0);
        result = 31 * result + (user != null ? user.hashCode() : 0);
        result = 31 * result + (password != null ? password.hashCode() : 0);
        result = 31 * result + (destination != null ? destination.hashCode() : 0);
        result = 31 * result + (destinationType != null ? destinationType.hashCode() : 0);
        result = 31 * result + (durableSessionKey != null ? durableSessionKey.hashCode() : 0);
        result = 31 * result + (customConnectionProps != null ? customConnectionProps.hashCode() : 0);
        result = 31 * result + (selectorQuery != null ? selectorQuery.hashCode() : 0);
        result = 31 * result + (requestDestination ? 1 : 0);
        result = 31 * result + (isTemp ? 1 : 0);
        result = 31 * result + receivedMessageCount;
        result = 31 * result + (error ? 1 : 0);
        result = 31 * result + (errorMessage != null ? errorMessage.hashCode() : 0);
        result = 31 * result + (useCorrelationID4SessionTracking ? 1 : 0);
        result = 31 * result + (useMessageID4SessionTracking ? 1 : 0);
        result = 31 * result + (transactionTracking != null ? transactionTracking.hashCode() : 0);
        result = 31 * result + (disregardReplyTo ? 1 : 0);
        result = 31 * result + (argumentsAll ? 1 : 0);
        result = 31 * result + (argumentsProperties ? 1 : 0);
        result = 31 * result + (argumentsCorrelationId ? 1 : 0);
        return result;
    }
}
