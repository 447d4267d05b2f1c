/*
 * Represents one IBM MQ message as a messaging-model asset and converts it between XML, LISA test
 * steps and VSE body carriers. The message is held as string MQ header properties, a destination
 * queue asset, an optional reply-to queue asset and a payload that is either a String or a byte[].
 * Producer or consumer steps are filled from it, and it can also be written to and read back from
 * a VSE carrier. Calls into the queue assets are wrapped by putting an action type, and sometimes
 * an async flag, into the AssetContext property map, which is shared state. The action type key is
 * removed again in finally blocks.
 */
package com.obvelor.lisa.messaging.providers.ibmmq;

import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.obvelor.lisa.esb.ibm.IBMMQStep;
import com.obvelor.lisa.jms.AsyncConsumerNode;
import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.jms.mq.MQJavaEngine;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.messaging.builder.MessageAsset;
import com.obvelor.lisa.messaging.builder.MessagingModelUtils;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.vse.stateful.model.BodyCarrier;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.util.Base64;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

public class IbmMqMessageAsset implements MessageAsset<MQMessage>
{
    @SuppressWarnings("unused")
    private static Log logger = LogFactory.getLog(IbmMqMessageAsset.class);
    public final static String TAG = "MQMessage";
    /**
     * Keys under which MQ header values are stored in the properties list. Every value is held as
     * a String, including those marked int. The same keys index the XML tag map and the VSE
     * metadata map below.
     */
    public final static String messageType = "messageType";
    public final static String messageId = "messageId";
    public final static String correlationId = "correlationId";
    public final static String applicationIdData = "applicationIdData";
    public final static String applicationOriginData = "applicationOriginData";
    public final static String format = "format";
    public final static String putApplicationName = "putApplicationName";
    public final static String characterSet = "characterSet";
    public final static String backoutCount = "backoutCount";// int
    public final static String encoding = "encoding"; // int
    public final static String expiry = "expiry"; // int
    public final static String feedback = "feedback";
    public final static String originalLength = "originalLength"; // int
    public final static String messageFlags = "messageFlags"; // int
    public final static String messageSequenceNumber = "messageSequenceNumber"; // int
    public final static String persistence = "persistence"; // int
    public final static String priority = "priority"; // int
    public final static String putApplicationType = "putApplicationType"; // int
    public final static String report = "report"; // int
    public final static String putDateTime = "putDateTime";
    public final static String groupId = "groupId";
    public final static String accountingToken = "accountingToken";
    public final static String userId = "userId";
    /**
     * Suffixes appended to the asset-name prefix to build dataset keys; for prefix "M1.2." they
     * give "M1.2.payload" and "M1.2.payload.bytes".
     */
    public final static String PROP_PAYLOAD = "payload";
    public final static String PROP_PAYLOAD_BINARY = "payload.bytes";
    /**
     * Only these keys take part in equalsMessage, through getIdentifyingProperties.
     */
    private static Set<String> identifyingPropertyKeys = new HashSet<String>(Arrays.asList(new String[]
            { messageId, correlationId, groupId }));
    /**
     * setMessageProperties never copies these keys into a step's MQ message properties.
     */
    private static Set<String> hexPropertyKeys = new HashSet<String>(Arrays.asList(new String[]
            { messageId, correlationId, groupId, accountingToken }));
    /**
     * Keys returned by getIdentityContextProperties.
     */
    private static Set<String> identityContextProperyKeys = new HashSet<String>(Arrays.asList(new String[]
            { accountingToken, applicationIdData, userId }));
    /**
     * Keys returned by getOriginContextProperties; a superset of the identity-context keys.
     */
    private static Set<String> originContextProperyKeys = new HashSet<String>(Arrays.asList(new String[]
            { accountingToken, applicationIdData, userId, applicationOriginData, putApplicationName,
              putApplicationType, putDateTime }));
    /**
     * Maps each property key to the XML element name used by readFromXml and writeToXml. It is a
     * HashMap, so the order in which tags are written follows hash order, not the order of the
     * puts below.
     */
    private static final Map<String, String> mqPropertyToXmlTag = new HashMap<String, String>();
    static
    {
        mqPropertyToXmlTag.put(messageType,"MessageType");
        mqPropertyToXmlTag.put(messageId,"MessageId");
        mqPropertyToXmlTag.put(correlationId,"CorrelationId");
        mqPropertyToXmlTag.put(applicationIdData,"ApplicationIdData");
        mqPropertyToXmlTag.put(applicationOriginData,"ApplicationOriginData");
        mqPropertyToXmlTag.put(format,"Format");
        mqPropertyToXmlTag.put(putApplicationName,"PutApplicationName");
        mqPropertyToXmlTag.put(characterSet,"CharacterSet");
        mqPropertyToXmlTag.put(backoutCount,"BackoutCount");
        mqPropertyToXmlTag.put(encoding,"Encoding");
        mqPropertyToXmlTag.put(expiry,"Expiry");
        mqPropertyToXmlTag.put(feedback,"Feedback");
        mqPropertyToXmlTag.put(originalLength,"OriginalLength");
        mqPropertyToXmlTag.put(messageFlags,"MessageFlags");
        mqPropertyToXmlTag.put(messageSequenceNumber,"MessageSequenceNumber");
        mqPropertyToXmlTag.put(persistence,"Persistence");
        mqPropertyToXmlTag.put(priority,"Priority");
        mqPropertyToXmlTag.put(putApplicationType,"PutApplicationType");
        mqPropertyToXmlTag.put(report,"Report");
        mqPropertyToXmlTag.put(putDateTime,"PutDateTime");
        mqPropertyToXmlTag.put(groupId,"GroupId");
        mqPropertyToXmlTag.put(accountingToken,"AccountingToken");
        mqPropertyToXmlTag.put(userId,"UserId");
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    private static final String TAG_QUEUE = "Queue";
    private static final String TAG_REPLYTO = "ReplyTo";
    private static final String TAG_ISRESPONSE = "IsResponse";
    private static final String TAG_PAYLOAD = "Payload";
    private static final String TAG_DISPLAYPAYLOAD = "DisplayPayload";
    private static final String ATTR_TYPE = "type";
    private static final String ATTR_TYPE_TEXT = "text";
    private static final String ATTR_TYPE_BINARY = "binary";

    public static final String TAG_COMBINED = "MQMessage";
    private static final String TAG_BINARYPAYLOAD = "BinaryPayload";
    private static final String TAG_ISBINARY = "IsBinary";
    private static final String TAG_REPLYTOQUEUENAME = "ReplyToQueue";
    private static final String TAG_REPLYTOQUEUEMANAGERNAME = "ReplyToQueueManager";

    /**
     * Maps each property key to the VSE carrier metadata key, all prefixed "msg.".
     * writeToVseCarrier uses it forward and readFromVseCarrier uses it in reverse.
     */
    private static final Map<String, String> mqPropertyToVseMetaData;
    static
    {
        mqPropertyToVseMetaData = new HashMap<String, String>();
        mqPropertyToVseMetaData.put(messageType, "msg.messageType");
        mqPropertyToVseMetaData.put(messageId, "msg.messageId");
        mqPropertyToVseMetaData.put(correlationId, "msg.correlationId");
        mqPropertyToVseMetaData.put(applicationIdData, "msg.applicationIdData");
        mqPropertyToVseMetaData.put(applicationOriginData, "msg.applicationOriginData");
        mqPropertyToVseMetaData.put(format, "msg.format");
        mqPropertyToVseMetaData.put(putApplicationName, "msg.putApplicationName");
        mqPropertyToVseMetaData.put(characterSet, "msg.characterSet");
        mqPropertyToVseMetaData.put(backoutCount, "msg.backoutCount");
        mqPropertyToVseMetaData.put(encoding, "msg.encoding");
        mqPropertyToVseMetaData.put(expiry, "msg.expiry");
        mqPropertyToVseMetaData.put(feedback, "msg.feedback");
        mqPropertyToVseMetaData.put(originalLength, "msg.originalLength");
        mqPropertyToVseMetaData.put(messageFlags, "msg.messageFlags");
        mqPropertyToVseMetaData.put(messageSequenceNumber, "msg.messageSequenceNumber");
        mqPropertyToVseMetaData.put(persistence, "msg.persistence");
        mqPropertyToVseMetaData.put(priority, "msg.priority");
        mqPropertyToVseMetaData.put(putApplicationType, "msg.putApplicationType");
        mqPropertyToVseMetaData.put(report, "msg.report");
        mqPropertyToVseMetaData.put(putDateTime, "msg.putDateTime");
        mqPropertyToVseMetaData.put(groupId, "msg.groupId");
        mqPropertyToVseMetaData.put(accountingToken, "msg.accountingToken");
        mqPropertyToVseMetaData.put(userId, "msg.userId");
    }
    /**
     * Context property-map key whose value says in which role the queue assets are being handled:
     * producer, consumer or replyto. writeToTestNode dispatches on it.
     */
    public final static String PROP_MQACTIONTYPE = "mq.action.type";
    public final static String PROP_MQACTIONTYPE_PRODUCER = "producer";
    public final static String PROP_MQACTIONTYPE_CONSUMER = "consumer";
    public final static String PROP_MQACTIONTYPE_REPLYTO = "replyto";
    /**
     * Context property-map key for a Boolean that isAsync reads; only a Boolean true counts as
     * async.
     */
    public final static String PROP_MQASYNC = "mq.async";

    /**
     * MQ header values keyed by the constants above. setProperties replaces the whole list by
     * reference.
     */
    private ParameterList properties = new ParameterList();
    private Asset<? extends MQQueue> queueAsset;
    private Asset<? extends MQQueue> replyToQueueAsset;
    private Object payload;
    private String displayPayload;
    private boolean isPut;
    private boolean isGet;
    /**
     * Three states: null means unknown, true means request and false means response. It is
     * persisted inverted as the IsResponse tag.
     */
    private Boolean isRequest;
    /**
     * When set, this is inserted into the asset-name prefix used for dataset keys.
     */
    private Integer index;
    private String description;

    public ParameterList getProperties()
    {
        return properties;
    }

    /**
     * Rebuilt on every call, so a later setProperties or property change is seen here and by
     * equalsMessage.
     */
    public ParameterList getIdentifyingProperties()
    {
        return getSubsetProperties(properties, identifyingPropertyKeys);
    }

    public ParameterList getIdentityContextProperties()
    {
        return getSubsetProperties(properties, identityContextProperyKeys);
    }

    public ParameterList getOriginContextProperties()
    {
        return getSubsetProperties(properties, originContextProperyKeys);
    }

    /**
     * Builds a new list containing only those keys from keySet that have a non-null value in pl.
     * Keys with no value are left out instead of stored as null, so two messages that both lack a
     * key still compare equal.
     */
    private static ParameterList getSubsetProperties(ParameterList pl, Set<String> keySet)
    {
        ParameterList spl = new ParameterList();
        for (String key : keySet)
        {
            String value = pl.get(key);
            if (value != null)
            {
                spl.setParameterValue(key, value);
            }
        }
        return spl;
    }

    public void setProperties(ParameterList properties)
    {
        this.properties = properties;
    }

    /**
     * Gets the destination assets. Remember to check if this is a consumer or
     * producer
     *
     * @return The destination as an asset of type {@link MQQueue}
     */
    public Asset<? extends MQQueue> getDestinationAsset()
    {
        return queueAsset;
    }

    /**
     * Sets the destination asset. If {@link #isProducer()}, then this is the
     * destination, otherwise a consumer
     *
     * @param queueAsset
     *            The destination asset to set
     */
    public void setDestinationAsset(Asset<? extends MQQueue> queueAsset)
    {
        this.queueAsset = queueAsset;
    }

    public Asset<? extends MQQueue> getReplyToAsset()
    {
        return replyToQueueAsset;
    }

    public void setReplyToAsset(Asset<? extends MQQueue> replyToQueueAsset)
    {
        this.replyToQueueAsset = replyToQueueAsset;
    }

    /**
     * Enforces the rule that payload is null, a String or a byte[]. isBinary, the casts in the
     * write methods and equalsMessage all rely on this. Anything else throws
     * IllegalArgumentException, and the field is left unchanged.
     */
    public void setPayload(Object payload)
    {
        if (payload != null && !(payload instanceof String) && !(payload instanceof byte[]))
        {
            throw new IllegalArgumentException("Unsupported payload type: " + payload.getClass());
        }
        this.payload = payload;
    }

    /**
     * Returns a byte[] if the payload is binary; otherwise a String
     */
    public Object getPayload()
    {
        return payload;
    }

    /**
     * Returns true if the payload is binary
     */
    public boolean isBinary()
    {
        return payload instanceof byte[];
    }

    /**
     * Returns a string representation of the payload for display only. May be
     * null.
     */
    public String getDisplayPayload()
    {
        return displayPayload;
    }

    /**
     * Sets a string representation of the payload for display only.
     */
    public void setDisplayPayload(String displayPayload)
    {
        this.displayPayload = displayPayload;
    }

    /**
     * Returns false when there is no queue asset or when it is not an AbstractIbmMqQueueAsset.
     */
    public boolean isTemp()
    {
        return queueAsset instanceof AbstractIbmMqQueueAsset
                && ((AbstractIbmMqQueueAsset) queueAsset).isTemp();
    }

    /**
     * isPut and isGet are independent flags, so both or neither may be set. writeToTestNode does
     * not read them; it chooses the role from the context action type.
     */
    public boolean isProducer()
    {
        return isPut;
    }

    public void setPut(boolean put)
    {
        this.isPut = put;
    }

    public boolean isConsumer()
    {
        return isGet;
    }

    public void setGet(boolean get)
    {
        this.isGet = get;
    }

    public void setRequest(Boolean request)
    {
        this.isRequest = request;
    }

    public void setIndex(Integer index)
    {
        this.index = index;
    }

    @SuppressWarnings("unused")
    public String getNamePrefix(AssetContext context)
    {
        // Example: a queue asset named "ORDERS" with isRequest false gives "ORDERS.response"; with
        // isRequest null it gives "ORDERS.msg"; with no queue asset and isRequest true it gives
        // "unknown.request".
        return (queueAsset != null ? context.getAssetName(queueAsset) : "unknown") + (isRequest == null ? ".msg" : (isRequest ? ".request" : ".response"));
    }

    public String getAssetName(AssetContext context)
    {
        // The prefix always ends in a dot so that suffixes such as payload can be appended. A
        // context name "M1" gives "M1.", and with index 2 it gives "M1.2.".
        String prefix = context.getAssetName(this) + ".";
        if (index != null)
        {
            prefix = prefix + index + ".";
        }
        return prefix;
    }

    public String toString()
    {
        return (queueAsset != null ? queueAsset.toString() : "null");
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Class<? extends MQMessage> getAssetType()
    {
        return MQMessage.class;
    }

    /**
     * Trims s and turns a blank result into null, so "  " gives null and " abc " gives "abc".
     * Blank XML tags are therefore treated as absent.
     */
    private static String cleanString(String s)
    {
        if (s == null)
        {
            return null;
        }
        s = s.trim();
        return (s.length() == 0 ? null : s);
    }

    @Override
    public void readFromXml(AssetContext context, Element element) throws LisaException
    {
        // Properties are only added or overwritten here, never removed, so values already in the
        // list survive unless the XML supplies a non-blank replacement.
        for (Entry<String, String> entry : mqPropertyToXmlTag.entrySet())
        {
            String value = cleanString(XMLUtils.findChildGetItsText(element, entry.getValue()));
            if (value != null)
            {
                properties.setParameterValue(entry.getKey(), value);
            }
        }
        Element queueElement = XMLUtils.findChildElement(element, TAG_QUEUE);
        if (queueElement != null)
        {
            // A Queue element is preferred. The QueueConnection fallback below runs only when no
            // Queue element was found or it produced no asset.
            queueAsset = context.readAssetFromXml(queueElement, MQQueue.class);
        }
        if (queueAsset == null)
        {
            // LISA Combined Queues
            Element combinedQueueElement = XMLUtils.findChildElement(element, "QueueConnection");
            if (combinedQueueElement != null)
            {
                // The queue is built from the older combined element and registered with
                // context.addAsset, and the asset that call returns is the one kept.
                IbmMqQueueAsset qa = new IbmMqQueueAsset();
                qa.readFromXml(context, combinedQueueElement);
                queueAsset = context.addAsset(qa);
            }
        }
        Element replyToElement = XMLUtils.findChildElement(element, TAG_REPLYTO);
        if (replyToElement != null)
        {
            replyToQueueAsset = context.readAssetFromXml(replyToElement, MQQueue.class);
        }
        // The reply-to fallback needs a non-blank ReplyToQueue name. The queue manager asset is
        // created only when ReplyToQueueManager is also non-blank, and it is registered before the
        // queue asset that refers to it.
        if (replyToQueueAsset == null)
        {
            // LISA Combined Queues
            String replyToQueueName = cleanString(XMLUtils.findChildGetItsText(element, TAG_REPLYTOQUEUENAME));
            if (replyToQueueName != null)
            {
                IbmMqReplyToQueueAsset qa = new IbmMqReplyToQueueAsset();
                qa.setQueueName(replyToQueueName);
                String replyToQueueManagerName = cleanString(XMLUtils.findChildGetItsText(element,
                        TAG_REPLYTOQUEUEMANAGERNAME));
                if (replyToQueueManagerName != null)
                {
                    IbmMqReplyToQueueManagerAsset qma = new IbmMqReplyToQueueManagerAsset();
                    qma.setQueueManagerName(replyToQueueManagerName);
                    qa.setQueueManagerAsset(context.addAsset(qma));
                }
                replyToQueueAsset = context.addAsset(qa);
            }
        }
        Element binaryPayloadElement = XMLUtils.findChildElement(element, TAG_BINARYPAYLOAD);
        if (binaryPayloadElement != null)
        {
            // LISA Combined Queues
            String base64 = XMLUtils.getChildText(binaryPayloadElement);
            // BinaryPayload always holds Base64. IsBinary chooses the type: Boolean.valueOf gives
            // false for a missing tag or any text other than "true" ignoring case, so the decoded
            // bytes become a String in the platform default charset.
            byte bytes[] = Base64.decode(base64);
            boolean isBinary = Boolean.valueOf(XMLUtils.findChildGetItsText(element, TAG_ISBINARY));
            if (isBinary)
            {
                setPayload(bytes);
            }
            else
            {
                setPayload(new String(bytes));
            }
        }
        // A payload taken from BinaryPayload wins. The Payload element is used only when nothing
        // was set yet. Text with type="text" is taken as is; any other type is Base64-decoded to
        // bytes.
        if (getPayload() == null)
        {
            Element payloadElement = XMLUtils.findChildElement(element, TAG_PAYLOAD);
            if (payloadElement != null)
            {
                String base64String = XMLUtils.getChildText(payloadElement);
                // getAttribute yields an empty string when the type attribute is missing, so a
                // Payload without type="text" is Base64-decoded to bytes. Text payloads use
                // getTextContent, which joins the CDATA pieces written by writeToXml.
                if (ATTR_TYPE_TEXT.equals(payloadElement.getAttribute(ATTR_TYPE)))
                {
                    setPayload(payloadElement.getTextContent());
                }
                else
                {
                    setPayload(Base64.decode(base64String));
                }
            }
        }
        Element displayPayloadElement = XMLUtils.findChildElement(element, TAG_DISPLAYPAYLOAD);
        if (displayPayloadElement != null)
        {
            // Only the first CDATA section of DisplayPayload is read.
            displayPayload = XMLUtils.getChildFirstCDATAText(displayPayloadElement);
        }
        String isResponse = XMLUtils.findChildGetItsText(element, TAG_ISRESPONSE);
        if (isResponse != null)
        {
            // isRequest is changed only when the tag exists. IsResponse "true" gives isRequest
            // false; any other text gives true.
            isRequest = !Boolean.valueOf(isResponse);
        }
    }

    @Override
    public void writeToXml(AssetContext context, PrintWriter ps)
    {
        // Writes the current format only: property tags, IsResponse, Payload, DisplayPayload,
        // ReplyTo, then Queue. The combined-queue tags that readFromXml also accepts are never
        // written.
        for (Entry<String, String> entry : mqPropertyToXmlTag.entrySet())
        {
            String value = properties.get(entry.getKey());
            if (value != null)
            {
                XMLUtils.streamTagAndChild(ps, entry.getValue(), value);
            }
        }
        if (isRequest != null)
        {
            // Inverted back to IsResponse, so isRequest true is written as "false".
            XMLUtils.streamTagAndChild(ps, TAG_ISRESPONSE, Boolean.toString(!isRequest));
        }
        if (payload != null)
        {
            if (payload instanceof byte[])
            {
                // Binary payloads are marked type="binary" and written as Base64; readFromXml
                // decodes any type other than text.
                XMLUtils.streamOpenTag(ps, TAG_PAYLOAD, Collections.singletonMap(ATTR_TYPE, ATTR_TYPE_BINARY));
                ps.print("<![CDATA[");
                ps.print(Base64.encodeBytes((byte[]) payload));
                ps.print("]]>");
                XMLUtils.streamCloseTag(ps, TAG_PAYLOAD);
            }
            else
            {
                XMLUtils.streamOpenTag(ps, TAG_PAYLOAD, Collections.singletonMap(ATTR_TYPE, ATTR_TYPE_TEXT));
                ps.print("<![CDATA[");
                // A "]]>" inside the text would end the CDATA section early, so it is split across
                // two sections. "a]]>b" is written as "a]]]]><![CDATA[>b", and a DOM reader joins
                // the pieces back into "a]]>b".
                ps.print(((String) payload).replace("]]>", "]]]]><![CDATA[>"));
                ps.print("]]>");
                XMLUtils.streamCloseTag(ps, TAG_PAYLOAD);
            }
        }
        if (displayPayload != null)
        {
            XMLUtils.streamOpenTag(ps, TAG_DISPLAYPAYLOAD);
            ps.print("<![CDATA[");
            ps.print(displayPayload);
            ps.print("]]>");
            XMLUtils.streamCloseTag(ps, TAG_DISPLAYPAYLOAD);
        }
        if (replyToQueueAsset != null)
        {
            XMLUtils.streamOpenTag(ps, TAG_REPLYTO);
            context.writeAssetToXml(ps, replyToQueueAsset);
            XMLUtils.streamCloseTag(ps, TAG_REPLYTO);
        }
        if (queueAsset != null)
        {
            XMLUtils.streamOpenTag(ps, TAG_QUEUE);
            context.writeAssetToXml(ps, queueAsset);
            XMLUtils.streamCloseTag(ps, TAG_QUEUE);
        }
    }

    @Override
    public boolean readFromTestNode(AssetContext context, TestNode testNode, TestExec testExec)
    {
        // Always returns false without reading anything from the node.
        return false;
    }

    @Override
    public TestNode createTestNode(AssetContext context)
    {
        // The step itself comes from the queue asset; null when there is no queue asset.
        if (queueAsset != null)
        {
            return queueAsset.createTestNode(context);
        }
        return null;
    }

    @Override
    public TestNode createAsyncConsumerTestNode()
    {
        return new AsyncConsumerNode();
    }

    @Override
    public void writeToTestNode(AssetContext context, TestNode testNode,
            ParameterList config, ParameterList dataset) throws LisaException
    {
        // The role comes from the context action type set by the caller. When the key is absent or
        // has another value, nothing is written. A consumer write can leave the key cleared, so
        // the producer check that follows then fails.
        if (isConsumerActionType(context))
        {
            writeToTestNodeAsConsumer(context, testNode, config, dataset);
        }
        if (isProducerActionType(context))
        {
            writeToTestNodeAsProducer(context, testNode, config, dataset);
        }
    }

    public void writeToTestNodeAsProducer(AssetContext context, TestNode testNode,
            ParameterList config, ParameterList dataset) throws LisaException
    {
        // Create publish node
        IBMMQStep node = AssetUtils.ensureClass(testNode, IBMMQStep.class);
        String prefix = getAssetName(context);
        // The producer type is in the context while the queue asset writes. The finally block
        // removes it even if a write throws, so it cannot carry over to later assets.
        setProducerActionType(context);
        try
        {
            if (queueAsset != null)
            {
                // queue assets should write their contents as published queues
                queueAsset.writeToTestNode(context, node, config, dataset);
            }
            else
            {
                logger.warn("No usable queue asset found for publish operation");
            }
            // reply to queue assets should write their content as the reply to
            if (replyToQueueAsset != null)
            {
                // The key is switched to replyto so the reply-to asset is written in that role.
                // The queue asset has already been written as producer.
                setReplyToActionType(context);
                replyToQueueAsset.writeToTestNode(context, node, config, dataset);
            }
        }
        finally
        {
            clearActionType(context);
        }
        if (payload != null)
        {
            if (payload instanceof String)
            {
                node.setMsgType(JMSNode.MESSAGE_TYPE_TEXT);
                // Text payloads go through getPropertyOrValue with key prefix + "payload" and the
                // dataset before becoming the step's text message.
                node.setMessage(AssetUtils.getPropertyOrValue((String) payload, prefix, PROP_PAYLOAD, dataset));
            }
            else if (payload instanceof byte[])
            {
                // For bytes the step's message is set to the key name prefix + "payload", not to
                // the data. The Base64 bytes and any display text go into the dataset when there
                // is one. Without a dataset the step still gets the key name, but nothing is
                // stored under it.
                if (dataset != null)
                {
                    dataset.put(prefix + PROP_PAYLOAD_BINARY, Base64.encodeBytes((byte[]) getPayload()));
                    if (displayPayload != null)
                    {
                        dataset.put(prefix + PROP_PAYLOAD, displayPayload);
                    }
                }
                node.setMsgType(JMSNode.MESSAGE_TYPE_BYTES);
                node.setMessage(prefix + PROP_PAYLOAD);
            }
        }
        // Properties already on the step are reused. Otherwise the MQJavaEngine defaults are used,
        // and because setMessageProperties only overwrites existing keys, these defaults decide
        // which headers can be set.
        ParameterList msgProps = node.getMqExtMsgProperties();
        if (msgProps == null || msgProps.size() == 0)
        {
            msgProps = MQJavaEngine.buildDefaultExtMsgParameterList();
        }
        setMessageProperties(prefix, msgProps, properties, dataset);
        node.setMqExtMsgProperties(msgProps);
        // An asset description is merged into the step's documentation. Default text is used only
        // when there is no description, the step has no documentation and a queue asset exists.
        if (getDescription() != null)
        {
            node.setDocumentation(AssetUtils.mergeDescriptions(node.getDocumentation(), getDescription()));
        }
        else if (node.getDocumentation() == null)
        {
            if (queueAsset != null)
            {
                node.setDocumentation("Publisher for " + queueAsset.toString());
            }
        }
    }

    /**
     * Sets the supported message properties in msgProps using the settings from
     * properties. Properties not already present in msgProps are ignored.
     */
    private static void setMessageProperties(String prefix, ParameterList msgProps,
            ParameterList properties, ParameterList dataset)
    {
        // Example: properties priority=" 5 " and messageId="414243", with both keys in msgProps.
        // priority is set from "5" through getPropertyOrValue; messageId is skipped as a hex key,
        // and putDateTime would also be skipped.
        for (Parameter prop : properties)
        {
            if (msgProps.containsKey(prop.getKey()))
            {
                // hex-valued properties and the put date/time are not copied
                if (!hexPropertyKeys.contains(prop.getKey())
                        && !putDateTime.equals(prop.getKey()))
                {
                    String value = properties.get(prop.getKey());
                    if (value != null)
                    {
                        value = value.trim();
                    }
                    msgProps.setParameterValue(
                            prop.getKey(),
                            AssetUtils.getPropertyOrValue(value, prefix,
                                    prop.getKey(), dataset));
                }
            }
        }
    }

    public void writeToTestNodeAsConsumer(AssetContext context, TestNode testNode,
            ParameterList config, ParameterList dataset) throws LisaException
    {
        String prefix = getAssetName(context);
        // Create subscribe node, queue assets should also write their contents as a consumer
        AsyncConsumerNode acn;
        // Async branch: the queue asset writes straight into the AsyncConsumerNode without this
        // method setting or clearing the action type, and MQ message properties are not applied
        // here.
        if ((acn = AssetUtils.checkClass(testNode, AsyncConsumerNode.class)) != null)
        {
            acn.setAutoExtractPayload(true);
            if (queueAsset != null)
            {
                queueAsset.writeToTestNode(context, testNode, config, dataset);
                if (getDescription() != null)
                {
                    testNode.setDocumentation(AssetUtils.mergeDescriptions(testNode.getDocumentation(), getDescription()));
                }
                else if (testNode.getDocumentation() == null)
                {
                    testNode.setDocumentation("Async consumer for " + queueAsset.toString());
                }
            }
        }
        else
        {
            // Synchronous branch: the consumer type is set only around the queue asset write and
            // removed in finally. Subscribe message properties then follow the same
            // default-and-overwrite rule as the producer.
            IBMMQStep node = AssetUtils.ensureClass(testNode, IBMMQStep.class);
            node.setAutoExtractPayLoad(true);
            setConsumerActionType(context);
            try
            {
                if (queueAsset != null)
                {
                    // queue assets should write their contents as subscribed queues
                    queueAsset.writeToTestNode(context, node, config, dataset);

                }
                else
                {
                    logger.warn("No usable queue asset found for subscribe operation");
                }
            }
            finally
            {
                clearActionType(context);
            }
            ParameterList msgProps = node.getMqSubscribeExtMsgProperties();
            if (msgProps == null || msgProps.size() == 0)
            {
                msgProps = MQJavaEngine.buildDefaultSubscribeExtMsgParameterList();
            }
            setMessageProperties(prefix, msgProps, properties, dataset);
            node.setMqSubscribeExtMsgProperties(msgProps);
            if (getDescription() != null)
            {
                node.setDocumentation(AssetUtils.mergeDescriptions(node.getDocumentation(), getDescription()));
            }
            else if (node.getDocumentation() == null)
            {
                if (queueAsset != null)
                {
                    // The documentation wording depends on the async flag the caller put in the
                    // context.
                    if (isAsync(context))
                    {
                        node.setDocumentation("Async subscriber for " + queueAsset.toString());
                    }
                    else
                    {
                        node.setDocumentation("Receiver for " + queueAsset.toString());
                    }
                }
            }
        }

        // This runs for both branches. A text payload becomes an XML diff assertion against
        // {{LASTRESPONSE}}, with the step's config wrapped in a Configuration with an empty name.
        // A byte payload adds no assertion and is only stored in the dataset.
        if (payload != null)
        {
            if (payload instanceof String)
            {
                String payloadString = AssetUtils.getPropertyOrValue((String) payload, prefix, PROP_PAYLOAD, dataset);
                MessagingModelUtils.createXmlDiffAssert(testNode, payloadString, "{{LASTRESPONSE}}", true, new Configuration("", config));
            }
            else if ((payload instanceof byte[]) && (dataset != null))
            {
                dataset.put(prefix + PROP_PAYLOAD_BINARY, Base64.encodeBytes((byte[]) getPayload()));
                if (displayPayload != null)
                {
                    dataset.put(prefix + PROP_PAYLOAD, displayPayload);
                }
            }
        }
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void writeToVseCarrier(AssetContext context, IBodyCarrier carrier, ParameterList config)
            throws LisaException
    {
        // Values are resolved against config here, not against a dataset.
        String prefix = getAssetName(context);
        ParameterList pl = carrier.getMetaData();
        for (Parameter prop : properties)
        {
            // Property keys that have no entry in the metadata map are skipped. Example: priority
            // "5" is written under "msg.priority".
            String metaDataKey = mqPropertyToVseMetaData.get(prop.getKey());
            if (metaDataKey != null)
            {
                pl.put(metaDataKey, AssetUtils.getPropertyOrValue(prop.getValue(), prefix, prop.getKey(), config));
            }
        }
        if (replyToQueueAsset != null)
        {
            // The reply-to asset is written in replyto role. When it exists, the action type is
            // removed before the queue asset is written.
            setReplyToActionType(context);
            try
            {
                replyToQueueAsset.writeToVseCarrier(context, carrier, config);
            }
            finally
            {
                clearActionType(context);
            }
        }
        if (queueAsset != null)
        {
            queueAsset.writeToVseCarrier(context, carrier, config);
        }
        // The carrier must be a BodyCarrier whenever there is a payload, or the cast fails with
        // ClassCastException.
        if (payload != null)
        {
            if (payload instanceof byte[])
            {
                ((BodyCarrier) carrier).setBodyBytes((byte[]) payload);
            }
            else
            {
                ((BodyCarrier) carrier).setBodyText((String) payload);
            }
            // Raw bytes are always Base64. A String payload is first encoded with the platform
            // default charset.
            String rawBytes;
            if (payload instanceof byte[])
            {
                rawBytes = Base64.encodeBytes((byte[]) payload);
            }
            else
            {
                rawBytes = Base64.encodeBytes(payload.toString().getBytes());
            }
            // Requests keep the raw bytes and, for text, the raw text in their attributes.
            // Responses keep only the raw bytes, in their metadata. Other carriers get only the
            // body.
            if (carrier instanceof Request)
            {
                ((Request) carrier).getAttributes().setParameterValue("recorded_raw_request_bytes", rawBytes);
                if (payload instanceof String)
                {
                    ((Request) carrier).getAttributes().setParameterValue("recorded_raw_request", (String)payload);
                }
            }
            else if (carrier instanceof Response)
            {
                carrier.getMetaData().setParameterValue("recorded_raw_response_bytes", rawBytes);
            }
        }
    }

    @SuppressWarnings("rawtypes")
    @Override
    public boolean readFromVseCarrier(AssetContext context, IBodyCarrier carrier, TestExec testExec)
    {
        // A missing queue asset returns false before any property or payload is read, but the
        // queueAsset field has already been overwritten with null.
        queueAsset = context.readAssetFromVseCarrier(carrier, testExec, MQQueue.class);
        if (queueAsset == null)
        {
            return false;
        }
        ParameterList pl = carrier.getMetaData();
        // copy from the meta data back to properties
        for (Entry<String, String> entry : mqPropertyToVseMetaData.entrySet())
        {
            String metaDataKey = entry.getValue();
            if (pl.containsKey(metaDataKey))
            {
                properties.setParameterValue(entry.getKey(), pl.get(metaDataKey));
            }
        }
        // The reply-to asset is read with the replyto action type in the context, and the key is
        // removed afterwards.
        setReplyToActionType(context);
        try
        {
            replyToQueueAsset = context.readAssetFromVseCarrier(carrier, testExec, MQQueue.class);
        }
        finally
        {
            clearActionType(context);
        }
        // The carrier's binary flag decides between bytes and text. The body object must pass the
        // setPayload type check.
        if (carrier.isBinary())
        {
            setPayload(((BodyCarrier) carrier).getBodyBytes());
        }
        else
        {
            setPayload(((BodyCarrier) carrier).getBodyText());
        }
        return true;
    }

    @Override
    public boolean equals(Object o)
    {
        // Equality looks only at the queue asset and whether the payload is binary; payload
        // contents and properties are ignored. Two messages on the same queue with different text
        // are equal here and would share one slot in a hash set. equalsMessage compares contents.
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        IbmMqMessageAsset that = (IbmMqMessageAsset) o;
        if (queueAsset != null ? !queueAsset.equals(that.queueAsset) : that.queueAsset != null)
        {
            return false;
        }
        if (this.isBinary() != that.isBinary())
        {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode()
    {
        // Uses the same two fields as equals. Example: queue hash h with a binary payload gives
        // 31*h + 1.
        int result = (queueAsset != null ? queueAsset.hashCode() : 0);
        result = 31 * result + (isBinary() ? 1 : 0);
        return result;
    }

    /**
     * Returns true if the messages are identical and the identifying 
     * queue asset has the same instance identifier.
     */
    public boolean equalsInstance(Object o)
    {
        // equalsMessage has already checked that o is the same class, so the cast is sound. The
        // instance check on the queues is skipped when either queue asset is null.
        if (!equalsMessage(o))
        {
            return false;
        }
        IbmMqMessageAsset that = (IbmMqMessageAsset) o;
        if ((queueAsset != null)
                && (that.queueAsset != null)
                && !queueAsset.equalsInstance(that.queueAsset))
        {
            return false;
        }
        return true;
    }

    /**
     * Returns true if the messages are identical (taking into account
     * the identifying properties). Ignores the instance identifier of the queue.
     */
    public boolean equalsMessage(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        IbmMqMessageAsset that = (IbmMqMessageAsset) o;
        // Payload kinds must match first. Byte arrays are compared by content with Arrays.equals,
        // and Strings with equals, where two null payloads count as equal.
        if (this.isBinary() != that.isBinary())
        {
            return false;
        }
        if (this.isBinary())
        {
            if (!Arrays.equals((byte[]) payload, (byte[]) that.payload))
            {
                return false;
            }
        }
        else
        {
            if (payload != null ? !payload.equals(that.payload) : that.payload != null)
            {
                return false;
            }
        }
        // identifying properties
        if (getIdentifyingProperties() != null ? !getIdentifyingProperties().equals(
                that.getIdentifyingProperties()) : that.getIdentifyingProperties() != null)
        {
            return false;
        }
        return true;
    }

    /**
     * All three action types share one key, so each set replaces the previous value.
     * clearActionType removes the key instead of restoring an earlier value.
     */
    public static void clearActionType(AssetContext context)
    {
        context.getPropertyMap().remove(PROP_MQACTIONTYPE);
    }

    public static void setConsumerActionType(AssetContext context)
    {
        context.getPropertyMap().put(PROP_MQACTIONTYPE, PROP_MQACTIONTYPE_CONSUMER);
    }

    public static void setProducerActionType(AssetContext context)
    {
        context.getPropertyMap().put(PROP_MQACTIONTYPE, PROP_MQACTIONTYPE_PRODUCER);
    }

    public static void setReplyToActionType(AssetContext context)
    {
        context.getPropertyMap().put(PROP_MQACTIONTYPE, PROP_MQACTIONTYPE_REPLYTO);
    }

    public static boolean isConsumerActionType(AssetContext context)
    {
        // False when the key is absent or holds any other value, including a non-String.
        return PROP_MQACTIONTYPE_CONSUMER.equals(context.getPropertyMap().get(PROP_MQACTIONTYPE));
    }

    public static boolean isProducerActionType(AssetContext context)
    {
        return PROP_MQACTIONTYPE_PRODUCER.equals(context.getPropertyMap().get(PROP_MQACTIONTYPE));
    }

    public static boolean isReplyToActionType(AssetContext context)
    {
        return PROP_MQACTIONTYPE_REPLYTO.equals(context.getPropertyMap().get(PROP_MQACTIONTYPE));
    }
    
    public static void setIsAsync(AssetContext context, boolean isAsync)
    {
        // The flag is stored as a Boolean so that isAsync can read it back.
        context.getPropertyMap().put(PROP_MQASYNC, isAsync);
    }

    public static void clearIsAsync(AssetContext context)
    {
        context.getPropertyMap().remove(PROP_MQASYNC);
    }

    public static boolean isAsync(AssetContext context)
    {
        Object o = context.getPropertyMap().get(PROP_MQASYNC);
        // Absent, non-Boolean or false values all give false.
        return (o instanceof Boolean && (Boolean) o);
    }

}
