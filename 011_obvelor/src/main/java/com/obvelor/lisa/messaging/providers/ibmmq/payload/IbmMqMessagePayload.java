/*
 * Models one IBM MQ message as an editable payload with three parts: the MQMD header fields kept
 * in fieldMap (keyed by XML tag names), an optional reply-to queue asset, and a body that holds
 * either a String or a byte[] payload. createInstance turns the model into a new MQMessage,
 * writing the header first and the reply-to fields second; readFromObject and readFromHeaderObject
 * go the other way and cache the message's body bytes in rawBytes. The same data also moves to and
 * from two XML forms, IBM MQ test steps (producer and consumer) and VSE carriers that use
 * "msg."-prefixed metadata keys. Header values move between these forms as maps keyed by camelCase
 * property names, which the static tables translate into tags or metadata keys. Value equality
 * compares the message, correlation and group ids plus the body, while instance equality compares
 * only identityHashCode.
 */
package com.obvelor.lisa.messaging.providers.ibmmq.payload;

import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClass;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClassUsage;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.ConversionCanceledException;
import com.obvelor.lisa.asset.Convertible;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.ProgressUtils;
import com.obvelor.lisa.asset.payload.InstanceDifferentiatedPayload;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.PortablePayload;
import com.obvelor.lisa.asset.payload.generic.BytesPayload;
import com.obvelor.lisa.asset.payload.generic.StringPayload;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecAsset;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.esb.ibm.IBMMQStep;
import com.obvelor.lisa.jms.AsyncConsumerNode;
import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.jms.mq.MQJavaEngine;
import com.obvelor.lisa.messaging.asset.payload.MessagePayload;
import com.obvelor.lisa.messaging.builder.MessagingModelUtils;
import com.obvelor.lisa.messaging.providers.ibmmq.AbstractIbmMqQueueAsset;
import com.obvelor.lisa.messaging.providers.ibmmq.IbmMqAssetConstants;
import com.obvelor.lisa.messaging.providers.ibmmq.IbmMqQueueAsset;
import com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.util.Base64;
import com.obvelor.util.BinaryUtil;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Registers the class as a payload type under TAG and TYPE, with localized labels taken from the
 * module's resource bundle, and allows it to be autodetected and chosen as a top-level payload.
 */
@PayloadClass(tag = IbmMqMessagePayload.TAG, type = IbmMqMessagePayload.TYPE,
        usages = { PayloadClassUsage.AUTODETECT, PayloadClassUsage.SELECT_TOP },
        categoryI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#payload.category.ibmmq",
        typeI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#payload.type.ibmmq",
        classI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#payload.class.ibmmq",
        descriptionI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#payload.desc.ibmmq"
)
public class IbmMqMessagePayload extends AbstractIbmMqmdHeaderPayload<MQMessage> implements PortablePayload<MQMessage>,
        InstanceDifferentiatedPayload<MQMessage>, MessagePayload<MQMessage, MQQueue> {

    // Used where a failure is logged and the work goes on or returns a flag instead of throwing:
    // the per-field pathfinder XML read, the binary body write and the VSE carrier read.
    private static Log logger = LogFactory.getLog(IbmMqMessagePayload.class);

    // TAG and TYPE feed the @PayloadClass annotation, and TYPE is also the value getType returns.
    @NonNls public static final String TAG = "IbmMqMessage";
    @NonNls public static final String TYPE = "com.ibm.mq.MQMessage";

    // Message Properties
    @NonNls public static final String messageType = "messageType";
    // These names are the keys of the maps returned by getProperties and accepted by
    // setProperties, and setMessageProperties matches them against the step's extended-property
    // names; the static tables below map each one to an XML tag and to a VSE metadata key.
    @NonNls public static final String messageId = "messageId";
    @NonNls public static final String correlationId = "correlationId";
    @NonNls public static final String applicationIdData = "applicationIdData";
    @NonNls public static final String applicationOriginData = "applicationOriginData";
    @NonNls public static final String format = "format";
    @NonNls public static final String putApplicationName = "putApplicationName";
    @NonNls public static final String characterSet = "characterSet";
    @NonNls public static final String backoutCount = "backoutCount";
    @NonNls public static final String encoding = "encoding";
    @NonNls public static final String expiry = "expiry";
    @NonNls public static final String feedback = "feedback";
    @NonNls public static final String originalLength = "originalLength";
    @NonNls public static final String messageFlags = "messageFlags";
    @NonNls public static final String messageSequenceNumber = "messageSequenceNumber";
    @NonNls public static final String persistence = "persistence";
    @NonNls public static final String priority = "priority";
    @NonNls public static final String putApplicationType = "putApplicationType";
    @NonNls public static final String report = "report";
    @NonNls public static final String putDateTime = "putDateTime";
    @NonNls public static final String groupId = "groupId";
    @NonNls public static final String accountingToken = "accountingToken";
    @NonNls public static final String userId = "userId";

    // Message, correlation and group id: the fields that getIdentifyingProperties extracts and
    // that equals and hashCode rely on.
    private static Set<String> identifyingPropertyKeys = new HashSet<String>(Arrays.asList(
        messageId, correlationId , groupId ));

    // Byte-array fields: getProperties renders them as hex text, and setMessageProperties leaves
    // them out of step parameters.
    private static Set<String> hexPropertyKeys = new HashSet<String>(Arrays.asList(
        messageId, correlationId , groupId, accountingToken ));

    // Maps each property name to the tag that also serves as its key in fieldMap. Because this is
    // a HashMap, every loop over it, and so the key order of getProperties and of pathfinder XML
    // output, follows hash order rather than declaration order.
    private static final Map<String,String> mqPropertyToXmlTag = new HashMap<String, String>();
    private static final Map<String,String> XmlTagToMqProperty = new HashMap<String, String>();
    static {
        mqPropertyToXmlTag.put(messageType, "MessageType");
        mqPropertyToXmlTag.put(messageId, "MessageId");
        mqPropertyToXmlTag.put(correlationId, "CorrelationId");
        mqPropertyToXmlTag.put(applicationIdData, "ApplicationIdData");
        mqPropertyToXmlTag.put(applicationOriginData, "ApplicationOriginData");
        mqPropertyToXmlTag.put(format, "Format");
        mqPropertyToXmlTag.put(putApplicationName, "PutApplicationName");
        mqPropertyToXmlTag.put(characterSet, "CharacterSet");
        mqPropertyToXmlTag.put(backoutCount, "BackoutCount");
        mqPropertyToXmlTag.put(encoding, "Encoding");
        mqPropertyToXmlTag.put(expiry, "Expiry");
        mqPropertyToXmlTag.put(feedback, "Feedback");
        mqPropertyToXmlTag.put(originalLength, "OriginalLength");
        mqPropertyToXmlTag.put(messageFlags, "MessageFlags");
        mqPropertyToXmlTag.put(messageSequenceNumber, "MessageSequenceNumber");
        mqPropertyToXmlTag.put(persistence, "Persistence");
        mqPropertyToXmlTag.put(priority, "Priority");
        mqPropertyToXmlTag.put(putApplicationType, "PutApplicationType");
        mqPropertyToXmlTag.put(report, "Report");
        mqPropertyToXmlTag.put(putDateTime, "PutDateTime");
        mqPropertyToXmlTag.put(groupId, "GroupId");
        mqPropertyToXmlTag.put(accountingToken, "AccountingToken");
        mqPropertyToXmlTag.put(userId, "UserId");
        // Fills the reverse map from the finished forward map; each tag string is distinct, so the
        // inverse is one-to-one.
        for (Map.Entry<String, String> entry : mqPropertyToXmlTag.entrySet()) {
            XmlTagToMqProperty.put(entry.getValue(), entry.getKey());
        }
    }

    @NonNls private static final String TAG_QUEUE = "Queue";
    @NonNls private static final String TAG_REPLYTO = "ReplyTo";
    @NonNls private static final String TAG_PAYLOAD = "Payload";
    @NonNls private static final String TAG_DISPLAYPAYLOAD = "DisplayPayload";
    @NonNls private static final String ATTR_TYPE = "type";
    @NonNls private static final String ATTR_TYPE_TEXT = "text";
    @NonNls private static final String ATTR_TYPE_BINARY = "binary";

    // combined format for pathfinder mq assets
    @NonNls public static final String TAG_COMBINED = "MQMessage";
    // In the combined pathfinder form, IsBinary marks a byte body and BinaryPayload holds that
    // body as Base64 text.
    @NonNls private static final String TAG_BINARYPAYLOAD = "BinaryPayload";
    @NonNls private static final String TAG_ISBINARY = "IsBinary";
    @NonNls private static final String TAG_REPLYTOQUEUENAME = "ReplyToQueue";
    @NonNls private static final String TAG_REPLYTOQUEUEMANAGERNAME = "ReplyToQueueManager";


    // Property name to VSE carrier metadata key; writeToVseCarrier writes through this map and
    // readFromVseCarrier reads through it, then maps the result back to a fieldMap tag via
    // mqPropertyToXmlTag.
    private static final Map<String,String> mqPropertyToVseMetaData;
    static {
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

    @NonNls public static final String PROP_MQASYNC = "mq.async";

    public static final SpecAsset<MQQueue> FIELD_SPEC_REPLYTO =
        new SpecAsset<MQQueue>("Queue", "ReplyTo Queue", "Specifies the queue to which replies should be sent.",
            Spec.CATEGORY_ADVANCED, false, "com.ibm.mq.MQQueue", new String[0]);

    private SpecAsset<MQQueue> replyToQueueAsset = FIELD_SPEC_REPLYTO.cloneMetaData();

    // Lists the three parameter holders this payload exposes: the header field map, the reply-to
    // queue asset and the body.
    protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
        List<SpecParameter<?, ?>> list = new ArrayList<SpecParameter<?, ?>>();
        list.add(fieldMap);
        list.add(replyToQueueAsset);
        list.add(body);
        return list;
    }

    // Copies this payload's parameters into a fresh instance through copyTo.
    public Payload<MQMessage> deepClone() {
        return this.copyTo(new IbmMqMessagePayload());
    }

    // May return null, in which case createInstance leaves the reply-to fields of the MQMessage
    // unset.
    public Asset<? extends MQQueue> getReplyToAsset() {
        return replyToQueueAsset.getValue();
    }

    /**
     * A null value means no reply to will be sent.  If you want the server runtime to
     * allocate a temporary queue, use <code>setReplyToAssetAutomatic()</code>.
     */
    public void setReplyToAsset(Asset<? extends MQQueue> replyToQueueAsset) {
        this.replyToQueueAsset.setValue(replyToQueueAsset);
    }

    public void setReplyToAssetAutomatic()
    {
        replyToQueueAsset.setAutomatic(true);
    }

    public SpecAsset<MQQueue> getReplyToSpecAsset() {
        return replyToQueueAsset;
    }

    // Walks the tag table, reads each field from fieldMap by its tag and keeps only the non-null
    // ones, keyed by property name. Hex keys are cast to byte[] and turned into hex text, so
    // callers such as pathfinder XML, VSE metadata and equality see ids as strings rather than
    // arrays.
    public Map<String, Object> getProperties() {
        Map<String, Object> properties = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, String> entry : mqPropertyToXmlTag.entrySet()) {
            Object value = fieldMap.getValueInstance(entry.getValue());
            if (value != null) {
                if (hexPropertyKeys.contains(entry.getKey())) {
                    value = BinaryUtil.toHex((byte[]) value);
                }
                properties.put(entry.getKey(), value);
            }
        }
        return properties;
    }

    // Clears the identifying-property cache first, so the next getIdentifyingProperties call
    // reflects the new ids. Only keys that are present with non-null values are written to
    // fieldMap, so this merges into the existing fields and does not clear the ones left out.
    public void setProperties(AssetContext context, Map<String, Object> properties) throws LisaException {
        identifyingProperties = null;
        for (Map.Entry<String, String> entry : mqPropertyToXmlTag.entrySet()) {
            Object value = properties.get(entry.getKey());
            if (value != null) {
                fieldMap.setValueInstance(context, entry.getValue(), value);
            }
        }
    }

    /**
     * 
     * @return the properties that identify this message
     */
    public Map<String,Object>getIdentifyingProperties()
    {
        // The result is cached in a transient field; setProperties and readFromObject reset it.
        if (identifyingProperties == null)
        {
            // Computed lazily from getProperties, which means the ids are already in hex text form
            // here.
            identifyingProperties=getSubsetProperties(getProperties(), identifyingPropertyKeys);
        }
        return identifyingProperties;
    }

    // Copies only the requested keys whose values are non-null; for example {messageId:"41",
    // priority:5} with the identifying key set gives {messageId:"41"}. Key order follows the
    // HashSet, which does not affect map equality.
    private static Map<String,Object>getSubsetProperties(Map<String,Object>pl, Set<String>keySet)
    {
        Map<String,Object>spl=new LinkedHashMap<String,Object>();
        for(String key:keySet)
        {
            Object value=pl.get(key);
            if (value!=null)
                spl.put(key, value);
        }

        return spl;
    }
    
    // Hex form of the raw message id bytes read from the header.
    public String getId()
    {
        return BinaryUtil.toHex(getMessageId());
    }

    // No destination is stored in this payload, so this always returns null.
    public Asset<? extends MQQueue> getDestinationAsset()
    {
        return null;
    }

    // Returns the put date and time when the header has one, and 0 when it does not.
    public long getTimestamp()
    {
        Long timestamp = getPutDateTime();
        return timestamp == null ? 0 : timestamp;
    }
    
    public Payload<?> getInnerPayload()
    {
        return body.getValue();
    }

    // Lets the registry turn any object into a payload, then routes it through
    // setInnerPayload(Payload), so a result that is neither String nor byte[] raises
    // IllegalArgumentException.
    public void setInnerPayload(AssetContext context, Object value)
    {
        setInnerPayload(context.getPayloadClassRegistry().readPayloadFromObject(context, value));
    }

    // Converts the value through the body parameter with the given callback. rawBytes is cleared
    // so that getBytesPayload and writeToVseCarrier no longer report bytes from a message read
    // earlier.
    public void setInnerPayload(AssetContext context, Object innerPayload, Convertible.ConvertibleCallback callback) throws LisaException
    {
        body.setValueInstance(context, innerPayload, callback);
        rawBytes = null;
    }

    // Accepts null, which clears the body, or a payload whose type is java.lang.String or [B; any
    // other type is rejected before the body changes. Clearing rawBytes drops any cached bytes
    // that came from a received message.
    public void setInnerPayload(Payload<?> innerPayload)
    {
        if (innerPayload != null 
            && !"java.lang.String".equals(innerPayload.getType())
            && !"[B".equals(innerPayload.getType())
            )
        {
            throw new IllegalArgumentException("Unsupported payload type: " + innerPayload.getType());
        }
        body.setValue(innerPayload);
        rawBytes = null;
    }

    // Returns a String body as it is and a null body as null. A byte body is decoded across its
    // full length using the header's CCSID, which is pushed for the decode and popped in finally
    // so the previous setting comes back even if decoding throws. A CCSID of 0 pushes nothing. Any
    // other body type gives null.
    public Payload<? extends String> getStringPayload(AssetContext context) throws LisaException
    {
        Payload<?> innerPayload = getInnerPayload();
        if (innerPayload == null)
        {
            return null;
        }
        else if ("java.lang.String".equals(innerPayload.getType()))
        {
            return (Payload<? extends String>) innerPayload;
        }
        else if ("[B".equals(innerPayload.getType()))
        {
            byte[] bytes = (byte[]) innerPayload.createInstance(context, null);
            int ccsid = getCcsid();
            if (ccsid != 0) IbmMqHeaderUtils.pushThreadCcsid(ccsid);
            try
            {
                String string = IbmMqHeaderUtils.readString(ByteBuffer.wrap(bytes), bytes.length, true);
                return new StringPayload(string);
            }
            finally
            {
                if (ccsid != 0) IbmMqHeaderUtils.popThreadCcsid();
            }
        }
        else
        {
            return null;
        }
    }

    // Mirror of getStringPayload. A String body is encoded using the header CCSID, unless rawBytes
    // still holds the bytes it was read from; those are then returned unchanged, so a received
    // message keeps its exact wire bytes.
    public Payload<?> getBytesPayload(AssetContext context) throws LisaException
    {
        Payload<?> innerPayload = getInnerPayload();
        if (innerPayload == null)
        {
            return null;
        }
        else if ("[B".equals(innerPayload.getType()))
        {
            return innerPayload;
        }
        else if ("java.lang.String".equals(innerPayload.getType()))
        {
            if (rawBytes != null)
            {
                return new BytesPayload(rawBytes);
            }

            String string = (String) innerPayload.createInstance(context, null);
            int ccsid = getCcsid();
            if (ccsid != 0) IbmMqHeaderUtils.pushThreadCcsid(ccsid);
            try
            {
                final ByteBuffer buffer = IbmMqHeaderUtils.writeString(ByteBuffer.allocate(string.length()), string);
                // trim to smallest size necessary
                final byte b[] = new byte[buffer.position()];
                // The buffer position after writing equals the number of encoded bytes, so b has
                // exactly that length; rewinding to 0 copies them from the start.
                buffer.position(0);
                buffer.get(b);
                return new BytesPayload(b);
            }
            finally
            {
                if (ccsid != 0) IbmMqHeaderUtils.popThreadCcsid();
            }
        }
        else
        {
            return null;
        }
    }

    // True only when a body exists and its type is [B.
    public boolean isBinary()
    {
        Payload<?> innerPayload = getInnerPayload();
        return innerPayload != null && "[B".equals(innerPayload.getType());
    }

    // Readable text for a binary body. It comes from the DisplayPayload CDATA in pathfinder XML
    // and is written to the dataset as prefix+"payload" next to the Base64 bytes.
    private transient String displayPayload;

    public String getDisplayPayload()
    {
        return displayPayload;
    }

    public void setDisplayPayload(String displayPayload)
    {
        this.displayPayload = displayPayload;
    }

    // Cache for getIdentifyingProperties; null means it must be recomputed.
    private transient Map<String,Object>identifyingProperties;
    
    // Body bytes exactly as read from the last MQMessage; set by readBytesBodyFromHeaderObject and
    // cleared whenever the body is set or a new message or payload is read.
    private transient byte[]rawBytes;

    // Not transient, unlike its neighbours; equalsInstance compares only this value, and
    // readFromObject copies it from a source payload.
    private String identityHashCode;

    public String getIdentityHashCode() {
        return identityHashCode;
    }

    public void setIdentityHashCode(String identityHashCode)
    {
        this.identityHashCode = identityHashCode;
    }

    // True when any field currently in fieldMap belongs to the identity-context category; it only
    // scans the field specs and does not look at values.
    public boolean hasIdentityContextData()
    {
        for(SpecPayload<Object>field:fieldMap.getSpecParameters())
        {
            if (CATEGORY_ID_CONTEXT.equals(field.getCategory()))
              return true;
        }

        return false;
    }

    // Same scan as hasIdentityContextData, done for the origin-context category.
    public boolean hasOriginContextData()
    {
        for(SpecPayload<Object>field:fieldMap.getSpecParameters())
        {
            if (CATEGORY_ORIGIN_CONTEXT.equals(field.getCategory()))
                return true;
        }

        return false;
    }

    // -------------------------------------------------------
    // AbstractIbmMqmdHeaderPayload abstract method implementations
    // -------------------------------------------------------
    
    public String getType()
    {
        return TYPE;
    }

    // Builds a new MQMessage on every call. The header and body take the first half of progress
    // and the reply-to resolution takes the second half.
    public MQMessage createInstance(AssetContext context, ProgressCallback progress) throws LisaException
    {
        MQMessage mqm = new MQMessage();
        super.writeToHeaderObject(context, mqm, ProgressUtils.wrap(progress, 0, 0.5));
        setReplyTo(context, mqm, getReplyToAsset(), ProgressUtils.wrap(progress, 0.5, 1));
        return mqm;
    }

    // Acts only on AbstractIbmMqQueueAsset; any other asset, or null, leaves the reply-to fields
    // untouched. A temporary queue must be opened to learn the name the runtime gave it, and it is
    // closed again in finally even if copying the name fails. A plain IbmMqQueueAsset uses its
    // configured queue name without being opened.
    public static void setReplyTo(AssetContext context, MQMessage mqm, Asset<? extends MQQueue> replyToAsset, ProgressCallback progress) throws LisaException
    {
        if (replyToAsset instanceof AbstractIbmMqQueueAsset)
        {
            AbstractIbmMqQueueAsset amqAsset = (AbstractIbmMqQueueAsset) replyToAsset;
            if (amqAsset.isTemp())
            {
                MQQueue mqQueue = (MQQueue) context.getAssetRuntime().openAsset(context, replyToAsset, ProgressUtils.wrap(progress, 0, 0.5));
                try
                {
                    mqm.replyToQueueName = mqQueue.name;
                    mqm.replyToQueueManagerName = amqAsset.getQueueManagerName();
                }
                finally
                {
                    context.getAssetRuntime().closeAsset(context, replyToAsset, mqQueue, ProgressUtils.wrap(progress, 0.5, 1));
                }
            }
            else
            {
                if (replyToAsset instanceof IbmMqQueueAsset)
                {
                    mqm.replyToQueueName = ((IbmMqQueueAsset) replyToAsset).getQueueName();
                    mqm.replyToQueueManagerName = amqAsset.getQueueManagerName();
                }
            }
        }
    }

    // A null body instance writes nothing. byte[] is written as it is, while String goes through
    // MQMessage.writeString, which encodes using the message's character set. IOException is
    // wrapped in LisaException.
    protected void writeBodyToHeaderObject(AssetContext context, MQMessage mqm, Payload<?> bodyPayload, @Nullable ProgressCallback progress) throws LisaException
    {
        Object payload = bodyPayload.createInstance(context, progress);
        if (payload != null)
        {
            try
            {
                if (payload instanceof byte[])
                {
                    mqm.write((byte[]) payload);
                }
                else if (payload instanceof String)
                {
                    mqm.writeString((String) payload);
                }
                else
                {
                    throw new LisaException("Unsupported inner payload type: " + payload.getClass(), null);
                }
            }
            catch (IOException e)
            {
                throw new LisaException("Unable to write inner payload: " + e.getMessage(), e);
            }
        }
    }

    // Returns null on success or an error text on failure, and does not throw. Copying another
    // IbmMqMessagePayload also carries over its display text and identityHashCode; rawBytes is
    // cleared because the copied body did not come from a wire read. A canceled conversion returns
    // the exception message.
    public String readFromObject(AssetContext context, Object object)
    {
        identifyingProperties = null;
        if (object instanceof IbmMqMessagePayload)
        {
            IbmMqMessagePayload payload = (IbmMqMessagePayload) object;
            try
            {
                copyParametersFrom(context, payload, null);
            }
            catch (ConversionCanceledException e)
            {
                return e.getMessage();
            }
            
            displayPayload = payload.displayPayload;
            rawBytes = null;
            identityHashCode = payload.identityHashCode;
            return null;
        }
        if (!(object instanceof MQMessage))
        {
            return ModuleIbmMq.resources.get("payload.err.ibmmq.not.message");
        }
        MQMessage mqm = (MQMessage) object;
        try
        {
            readFromHeaderObject(context, mqm, null);
            return null;
        }
        catch (LisaException e)
        {
            return e.getMessage();
        }
    }

    // rawBytes is cleared before the superclass reads the body; otherwise the cached-bytes check
    // in readBytesBodyFromHeaderObject would return the previous message's body.
    protected void readFromHeaderObject(AssetContext context, MQMessage object, @Nullable ProgressCallback progress) throws LisaException
    {
        rawBytes = null;
        super.readFromHeaderObject(context, object, progress);
        // Turns the header's reply-to queue and queue manager into a new IbmMqQueueAsset so that
        // the reply route survives round trips; without a reply-to name the existing reply-to
        // asset stays as it is.
        String replyToQueueName = getReplyToQueueName();
        if (replyToQueueName != null)
        {
            IbmMqQueueAsset replyTo = new IbmMqQueueAsset();
            replyTo.setQueueName(replyToQueueName);
            replyTo.setOverrideQueueManagerName(getReplyToQueuemanager());
            // MQOO_OUTPUT
            replyTo.setOpenOptions(16);
            setReplyToAsset(replyTo);
        }
    }

    // Reads the bytes first so rawBytes is filled even when the body is kept as text;
    // getBytesPayload and writeToVseCarrier rely on this. The cursor is set back to 0 before and
    // after the string read so the full data length is decoded and later readers start at the
    // beginning.
    protected String readStringBodyFromHeaderObject(AssetContext context, MQMessage object, int ccsid)
        throws LisaException
    {
        readBytesBodyFromHeaderObject(context, object, ccsid);
        try
        {
            object.seek(0);
            String string = object.readStringOfByteLength(object.getDataLength());
            object.seek(0);
            return string;
        }
        catch (IOException e)
        {
            // No string body; the caller then keeps the body as the bytes read above.
            return null;
        }
    }

    protected byte[] readBytesBodyFromHeaderObject(AssetContext context, MQMessage object, int ccsid)
        throws LisaException
    {
        // The body is read once and reused. readFromHeaderObject clears rawBytes before each new
        // message is read.
        if (rawBytes == null)
        {
            try
            {
                // Rewinds before sizing and reading, because an earlier read may have moved the
                // cursor. For a 120-byte body the array has length 120 and readFully fills all of
                // it; the cursor is then rewound again.
                object.seek(0);
                rawBytes = new byte[object.getDataLength()];
                object.readFully(rawBytes);
                object.seek(0);
            }
            catch (IOException e)
            {
                throw new LisaException("Error reading data from MQ Message: " + e.getMessage(), e);
            }
        }
        return rawBytes;
    }

    // Each header tag's text is trimmed, blank text is skipped, and a conversion failure on one
    // field is logged while the loop moves on to the next. The body is set here only when IsBinary
    // is "true" (Boolean.valueOf ignores case, and a missing tag counts as false) and a
    // BinaryPayload element exists. The display text comes from the DisplayPayload CDATA.
    public void readFromPathfinderXml(AssetContext context, Element element) throws LisaException {
        for (Map.Entry<String, String> entry : mqPropertyToXmlTag.entrySet()) {
            try {
                String value = cleanString(XMLUtils.findChildGetItsText(element, entry.getValue()));
                if (value != null) {
                    fieldMap.setValueInstance(context, entry.getValue(), value);
                }
            }
            catch (LisaException lEx) {
                logger.error("Error reading value from XML tag " + entry.getValue());
            }
        }
        boolean isBinary = Boolean.valueOf(XMLUtils.findChildGetItsText(element, TAG_ISBINARY));
        if (isBinary)
        {
            Element binaryPayloadElement = XMLUtils.findChildElement(element, TAG_BINARYPAYLOAD);
            if (binaryPayloadElement != null)
            {
                String base64 = XMLUtils.getChildText(binaryPayloadElement);
                byte[] bytes = Base64.decode(base64);
                body.setValueInstance(context, bytes);
            }
        }
        displayPayload = XMLUtils.findChildGetItsFirstCDATAText(element, TAG_DISPLAYPAYLOAD);
    }

    // The root tag selects the format: the combined pathfinder "MQMessage" element is read here,
    // and every other tag goes to the superclass reader.
    public void readFromXml(AssetContext context, Element element) throws LisaException {
        if (TAG_COMBINED.equals(element.getTagName())) {
            readFromPathfinderXml(context, element);
        }
        else {
            super.readFromXml(context, element);
        }
    }

    // Turns null or blank text into null and trims everything else, so " X " becomes "X" and "   "
    // becomes null.
    private static String cleanString(String s) {
        if (s == null) {
            return null;
        }
        s = s.trim();
        return s.length() == 0 ? null : s;
    }

    // Writes every non-null property as its own tag. getProperties has already hex-encoded the id
    // fields, so the byte[] branch only covers other array-valued fields. Only a byte[] body is
    // written, as IsBinary plus Base64 text; an error while creating it is logged and the header
    // tags already written stay in place.
    @NonNls
    public void writeToPathfinderXml(AssetContext context, PrintWriter ps)
    {
        Map<String, Object> properties = getProperties();
        for (Map.Entry<String, String> entry : mqPropertyToXmlTag.entrySet())
        {
            Object value = properties.get(entry.getKey());
            if (value != null)
            {
                if (value instanceof byte[])
                {
                    value = BinaryUtil.toHex((byte[]) value);
                }
                XMLUtils.streamTagAndChild(ps, entry.getValue(), value.toString());
            }
        }
        
        Payload<?> payload = getInnerPayload();
        if (payload != null && "[B".equals(payload.getType()))
        {
            try
            {
                byte[] bytes = (byte[]) payload.createInstance(context, null);
                XMLUtils.streamTagAndChild(ps, TAG_ISBINARY, "true");
                XMLUtils.streamTagAndChild(ps, TAG_BINARYPAYLOAD, Base64.encodeBytes(bytes));
            }
            catch (LisaException e)
            {
                logger.error("Unable to save raw payload bytes: " + e.getMessage(), e);
            }
        }
    }

    // For MQ assets, this will always return false            
    public boolean readFromTestNode(AssetContext context, TestNode testNode, TestExec testExec)
    {
        return false;
    }

    // The consumer and producer checks are independent, so a context that matches both configures
    // the same step in both roles, consumer first.
    public void writeToTestNode(AssetContext context, String prefix, TestNode testNode,  ParameterList config, ParameterList dataset) throws LisaException
    {
        if (IbmMqAssetConstants.isConsumerActionType(context))
        {
            writeToTestNodeAsConsumer(context, prefix, testNode, config, dataset);
        }
        if (IbmMqAssetConstants.isProducerActionType(context))
        {
            writeToTestNodeAsProducer(context, prefix, testNode, config, dataset);
        }
    }

    // Forces the node to IBMMQStep. A String body becomes a text message through
    // getPropertyOrValue under prefix+"payload". A byte body is stored Base64-encoded as
    // prefix+"payload.bytes", with the display text under prefix+"payload" when the dataset is
    // non-null, and the message is set to that key name.
    private void writeToTestNodeAsProducer(AssetContext context, String prefix, TestNode testNode,  ParameterList config, ParameterList dataset) throws LisaException
    {
        IBMMQStep node = AssetUtils.ensureClass(testNode, IBMMQStep.class);
        Payload innerPayload = body.getValue();
        if (innerPayload != null)
        {
            Object payload = innerPayload.createInstance(context, null);
            if (payload instanceof String)
            {
                node.setMsgType(JMSNode.MESSAGE_TYPE_TEXT);
                node.setMessage(AssetUtils.getPropertyOrValue((String) payload, prefix, "payload", dataset));
            }
            else if (payload instanceof byte[])
            {
                if (dataset != null)
                {
                    dataset.put(prefix + "payload.bytes", Base64.encodeBytes((byte[]) payload));
                    if (displayPayload != null)
                    {
                        dataset.put(prefix + "payload", displayPayload);
                    }
                }
                node.setMsgType(JMSNode.MESSAGE_TYPE_BYTES);
                node.setMessage(prefix + "payload");
            }
        }

        // When the step has no extended properties, a default baseline is built;
        // NoClassDefFoundError means the MQ client classes cannot be loaded, and it is reported as
        // a LisaException.
        ParameterList msgProps = node.getMqExtMsgProperties();
        if (msgProps == null || msgProps.size() == 0)
        {
            try
            {
                msgProps = MQJavaEngine.buildDefaultExtMsgParameterList();
            }
            catch (NoClassDefFoundError e)
            {
                throw new LisaException("Unable to create baseline. MQ Jar files need to be added to the lib directory", e);
            }
        }

        setMessageProperties(prefix, msgProps, getProperties(), dataset);

        node.setMqExtMsgProperties(msgProps);
    }

    // Updates only parameters that already exist in msgProps, and never ids, accounting token or
    // put date/time. Each value is turned into a string and trimmed before getPropertyOrValue runs
    // on it with key prefix+propertyName; for example, a priority of 5 becomes "5".
    private static void setMessageProperties(String prefix, ParameterList msgProps, Map<String, Object> properties, ParameterList dataset)
    {
        for (Map.Entry<String, Object> prop : properties.entrySet())
        {
            if (msgProps.containsKey(prop.getKey())
                    && (!hexPropertyKeys.contains(prop.getKey()) && !putDateTime.equals(prop.getKey()))
            ) {
                Object value = properties.get(prop.getKey());
                if (value != null)
                    value = value.toString().trim();
                msgProps.setParameterValue(prop.getKey(), AssetUtils.getPropertyOrValue((String) value, prefix, prop.getKey(), dataset));

            }
        }
    }

    // An async consumer only gets payload auto-extraction. Any other node is forced to IBMMQStep
    // and has its subscribe properties filled from the header. A String body then adds an XML diff
    // assertion against {{LASTRESPONSE}}, while a byte body is only placed in the dataset, with
    // the same keys the producer uses.
    public void writeToTestNodeAsConsumer(AssetContext context, String prefix, TestNode testNode,  ParameterList config, ParameterList dataset) throws LisaException
    {

        AsyncConsumerNode acn;
        if ((acn = AssetUtils.checkClass(testNode, AsyncConsumerNode.class)) != null)
        {
            acn.setAutoExtractPayload(true);
        }
        else
        {
            IBMMQStep node = AssetUtils.ensureClass(testNode, IBMMQStep.class);
            node.setAutoExtractPayLoad(true);

            ParameterList msgProps = node.getMqSubscribeExtMsgProperties();
            if (msgProps == null || msgProps.size() == 0)
            {
                msgProps = MQJavaEngine.buildDefaultSubscribeExtMsgParameterList();
            }
            setMessageProperties(prefix, msgProps, getProperties(), dataset);

            node.setMqSubscribeExtMsgProperties(msgProps);
        }


        Payload innerPayload = body.getValue();
        if (innerPayload != null)
        {
            Object payload = innerPayload.createInstance(context, null);
            if (payload instanceof String)
            {
                String payloadString = AssetUtils.getPropertyOrValue((String) payload, prefix, "payload", dataset);
                MessagingModelUtils.createXmlDiffAssert(testNode, payloadString, "{{LASTRESPONSE}}", true, new Configuration("", config));
            }
            else if (payload instanceof byte[])
            {
                if (dataset != null)
                {
                    dataset.put(prefix + "payload.bytes", Base64.encodeBytes((byte[]) payload));
                    if (displayPayload != null)
                    {
                        dataset.put(prefix + "payload", displayPayload);
                    }
                }
            }
        }
    }

    // Header values go into carrier metadata under their "msg." keys as strings, with ids already
    // in hex. The body is written while the body tag is pushed as the metadata prefix, and it is
    // popped in finally. When the payload came from a wire read, rawBytes is also stored in Base64
    // form on a Request's attributes or a Response's metadata.
    public void writeToVseCarrier(AssetContext context, IBodyCarrier carrier, ParameterList config) throws LisaException {
        ParameterList pl = carrier.getMetaData();

        for (Map.Entry<String, Object> prop : getProperties().entrySet())
        {
            String metaDataKey = mqPropertyToVseMetaData.get(prop.getKey());
            if (metaDataKey != null) {
                pl.put(metaDataKey, prop.getValue() == null ? null : prop.getValue().toString());
            }
        }
        AssetUtils.pushVseMetaDataPrefix(body.getTag());
        try
        {
            body.writeToVseCarrier(context, carrier, config);
        }
        finally
        {
            AssetUtils.popVseMetaDataPrefix();
        }

        if (rawBytes != null)
        {
            final String rawByteString = Base64.encodeBytes(rawBytes);
            if (carrier instanceof Request)
            {
                ((Request) carrier).getAttributes().setParameterValue("recorded_raw_request_bytes", rawByteString);
            }
            else if (carrier instanceof Response)
            {
                carrier.getMetaData().setParameterValue("recorded_raw_response_bytes", rawByteString);
            }
        }        
    }

    // Each "msg." key present in the metadata is mapped back to its fieldMap tag. The first
    // conversion failure logs and returns false, and the fields set before it stay set. The body
    // is then read under the same pushed prefix as in writeToVseCarrier, and its result is
    // returned.
    public boolean readFromVseCarrier(AssetContext context, IBodyCarrier carrier, TestExec testExec)
    {
        ParameterList pl = carrier.getMetaData();
        for (Map.Entry<String, String> entry : mqPropertyToVseMetaData.entrySet())
        {
             String metaDataKey = entry.getValue();
            if (pl.containsKey(metaDataKey))
            {
                try
                {
                    fieldMap.setValueInstance(context, mqPropertyToXmlTag.get(entry.getKey()), pl.get(metaDataKey));
                }
                catch (LisaException e)
                {
                    logger.error("Error reading property " + entry.getValue() + " from VSE carrier: " + e.getMessage(), e);
                    return false;
                }
            }
        }
        AssetUtils.pushVseMetaDataPrefix(body.getTag());
        try
        {
            return body.readFromVseCarrier(context, carrier, testExec);
        }
        finally
        {
            AssetUtils.popVseMetaDataPrefix();
        }
    }

    // Two payloads of the same class are equal when their message, correlation and group ids and
    // their bodies are equal; all other header fields and the reply-to asset are ignored.
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        IbmMqMessagePayload that = (IbmMqMessagePayload) o;

        if (getIdentifyingProperties() != null ? !getIdentifyingProperties().equals(that.getIdentifyingProperties()) : that.getIdentifyingProperties() != null)
        {
            return false;
        }

        Payload<?> innerPayload = body.getValue();
        Payload<?> thatInnerPayload = that.body.getValue();
        if (innerPayload != null ? !innerPayload.equals(thatInnerPayload) : thatInnerPayload != null)
        {
            return false;
        }

        return true;
    }

    // Built from the same id subset and body that equals compares, so equal payloads hash alike;
    // for example, ids hash h and body hash b give 31*h+b.
    public int hashCode()
    {
        int result = getIdentifyingProperties() != null ? getIdentifyingProperties().hashCode() : 0;
        Payload<?> innerPayload = body.getValue();
        result = 31 * result + (innerPayload != null ? innerPayload.hashCode() : 0);
        return result;
    }

    // Compares only identityHashCode. Two different objects whose codes are null are never
    // instance-equal, even when their contents match.
    public boolean equalsInstance(Payload<?> payload)
    {
        if (this == payload) return true;
        if (payload == null || getClass() != payload.getClass()) return false;

        IbmMqMessagePayload that = (IbmMqMessagePayload) payload;
        return identityHashCode != null && that.identityHashCode != null && identityHashCode.equals(that.identityHashCode);
    }
}
