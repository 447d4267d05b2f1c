/*
 * Carries a single Java object as the body of a JMS object message. The inner payload holds either
 * a concrete value or a RefPayload expression, and createMessageObject gets the value through the
 * context, requires it to be Serializable and builds an ObjectMessage from the session.
 * readFromObject and readFromVseCarrier fill the inner payload from a received message or carrier
 * body, after the inherited code has read its own parts. readFromTestNode and
 * writeToTestNodeAsProducer exchange only the reference expression with a JMSNode. The shared
 * FIELD_SPEC_CONTENT is cloned per instance into innerPayload, which is appended to the inherited
 * spec parameters.
 */
package com.obvelor.lisa.messaging.asset.payload;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClass;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClassUsage;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.Convertible;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.PortablePayload;
import com.obvelor.lisa.asset.payload.RefPayload;
import com.obvelor.lisa.asset.payload.generic.ObjectPayload;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.ParameterList;

import java.io.Serializable;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A generic object message payload type. Lets you add a Java object to the Object message payload.
 * <p/>
 * The object must be serializable to build a javax.jms.ObjectMessage from it. The inner payload may also
 * be a reference expression that is resolved at run time.
 *
 * @see ObjectMessage
 */
@PayloadClass(tag = JmsObjectMessagePayload.TAG, type = "javax.jms.Message",
    subTypes = "javax.jms.ObjectMessage",
    usages = { PayloadClassUsage.AUTODETECT, PayloadClassUsage.SELECT_TOP, PayloadClassUsage.EXPERIMENTAL },
    searchThisBefore = "com.obvelor.lisa.messaging.asset.payload.JmsEmptyMessagePayload",
    categoryI18N = "com.obvelor.lisa.messaging.ModuleMessaging#payload.category.jms",
    typeI18N = "com.obvelor.lisa.messaging.ModuleMessaging#payload.type.jms",
    classI18N = "com.obvelor.lisa.messaging.ModuleMessaging#payload.class.jms.object",
    descriptionI18N = "com.obvelor.lisa.messaging.ModuleMessaging#payload.desc.jms.object")
public class JmsObjectMessagePayload
    extends AbstractJmsMessagePayload<ObjectMessage>
{
    /**
     * Log instance for this class
     */
    private static final Log logger = LogFactory.getLog(JmsObjectMessagePayload.class);

    /**
     * Tag marker
     */
    @NonNls
    public static final String TAG = "JMSObjectMessage";

    /**
     * Special tag to hold the object
     */
    @NonNls
    private static final String TAG_OBJECT = "Payload";

    /**
     * The instance
     */
    public static final SpecPayload<Object> FIELD_SPEC_CONTENT = new SpecPayload<Object>(TAG_OBJECT, Object.class.getName(),
        ModuleMessaging.resources.get("autogen.messaging.asset.payload.JmsMapMessagePayload.str.3"),
        ModuleMessaging.resources.get("autogen.messaging.asset.payload.JmsObjectMessagePayload.str.3"), Spec.CATEGORY_BASIC, false, ObjectPayload.class, null);

    /**
     * The metadata holding the inner payload
     */
    private final SpecPayload<Object> innerPayload = FIELD_SPEC_CONTENT.cloneMetaData();

    /**
     * Constructor
     */
    public JmsObjectMessagePayload()
    {
    }

    @Override
    public String getCanonicalMessageType()
    {
        // Matches the subTypes value declared in the PayloadClass annotation.
        return "javax.jms.ObjectMessage";
    }

    /**
     * Constructor
     */
    public JmsObjectMessagePayload(Object obj)
    {
        // Stores a concrete object as the value, with no context or conversion callback.
        this.innerPayload.setValueInstance(obj);
    }

    /**
     * Constructor
     */
    public JmsObjectMessagePayload(Payload<?> payload)
    {
        // Stores a payload rather than a value, for example a RefPayload whose expression is only
        // turned into an object when a context is given.
        innerPayload.setValue(payload);
    }

    public Payload<?> getInnerPayload()
    {
        // Returns the held payload, not the spec parameter, so a caller may get a RefPayload
        // instead of the object it stands for.
        return innerPayload.getValue();
    }

    public void setInnerPayload(AssetContext ctx, Object payload, Convertible.ConvertibleCallback callback)
        throws LisaException
    {
        // Conversion of the given object is left to the spec's setValueInstance, which reports
        // through the callback.
        this.innerPayload.setValueInstance(ctx, payload, callback);
    }

    protected List<SpecParameter<?, ?>> createSpecParameterList()
    {
        // The object field is added after the inherited parameters, keeping headers and properties
        // first.
        List<SpecParameter<?, ?>> defs = super.createSpecParameterList();
        defs.add(innerPayload);
        return defs;
    }

    public Payload<ObjectMessage> deepClone()
    {
        // A fresh instance from the no-argument constructor gets its own cloned innerPayload, and
        // copyTo then fills it from this one.
        return copyTo(new JmsObjectMessagePayload());
    }

    // ---------- Payload

    public String readFromObject(AssetContext ctx, Object obj)
    {
        // Non-object messages are refused before any inherited field is read.
        if (!(obj instanceof ObjectMessage))
            return ModuleMessaging.resources.get("payload.err.not.object.message");

        // let the inhertited ones read out
        String errMsg = super.readFromObject(ctx, obj);
        if (errMsg != null)
            return errMsg;

        try
        {
            // JMS getObject rebuilds the stored object, and a failure there, or a LisaException
            // while storing it, ends in the same localized error carrying the cause's message.
            innerPayload.setValueInstance(ctx, ((ObjectMessage)obj).getObject());
        }
        catch (JMSException e)
        {
            logger.error("Unable to read object message: " + e.getMessage(), e);
            return ModuleMessaging.resources.get("payload.err.bad.object.message", new String[] {e.getMessage()});
        }
        catch (LisaException e)
        {
            logger.error("Unable to read object message: " + e.getMessage(), e);
            return ModuleMessaging.resources.get("payload.err.bad.object.message", new String[] {e.getMessage()});
        }

        // A null result tells the caller the read succeeded.
        return null;
    }

    protected ObjectMessage createMessageObject(AssetContext ctx, Session session, ProgressCallback cbk)
        throws LisaException
    {
        if (cbk != null)
            cbk.setStatus(ModuleMessaging.resources.get("autogen.messaging.asset.payload.JmsObjectMessagePayload.str.4"));

        ObjectMessage msg;
        if (innerPayload != null)
        {
            Object payload = innerPayload.getValueInstance(ctx);
            // A null value passes this check. A String value passes because String is
            // Serializable, while a plain Object instance fails with an error naming its class.
            if (payload != null && !(payload instanceof Serializable))
                throw new LisaException(ModuleMessaging.resources.get("autogen.messaging.asset.payload.JmsObjectMessagePayload.str.0", payload.getClass()), null);
            else
                try
                {
                    // A session failure is rethrown with the payload value and the session asset
                    // name.
                    msg = session.createObjectMessage((Serializable)payload);
                }
                catch (JMSException e)
                {
                    throw new LisaException(ModuleMessaging.resources.get("autogen.messaging.asset.payload.JmsObjectMessagePayload.str.1",
                        payload, AssetUtils.getAssetName(ctx, getSessionAsset()), e.getMessage()), e);
                }
        }
        else
        {
            try
            {
                msg = session.createObjectMessage();
            }
            catch (JMSException e)
            {
                throw new LisaException(ModuleMessaging.resources.get("autogen.messaging.asset.payload.JmsObjectMessagePayload.str.2",
                    AssetUtils.getAssetName(ctx, getSessionAsset()), e.getMessage()), e);
            }
        }
        return msg;
    }

    // ---------- PortablePayload

    public boolean readFromTestNode(AssetContext ctx, TestNode node, TestExec exec)
    {
        // The null check covers nodes that are not a JMSNode, which cannot hold this payload.
        JMSNode msg = AssetUtils.checkClass(node, JMSNode.class);
        if (msg == null)
            return false;

        // Only nodes of the object message type are taken, so a text or map JMSNode leaves this
        // payload unchanged.
        if (!JMSNode.MESSAGE_TYPE_OBJECT.equals(msg.getMsgType()))
            return false;

        // let the inhertited read other contents out
        super.readFromTestNode(ctx, node, exec);
        // The node's message text becomes a reference expression of type Object and replaces any
        // concrete value, so the object is only resolved later through a context.
        innerPayload.setValue(new RefPayload(msg.getMessage(), Object.class.getName()));
        return true;
    }

    public void writeToTestNodeAsProducer(AssetContext ctx, String prefix, TestNode node, ParameterList globals, ParameterList data)
        throws LisaException
    {
        super.writeToTestNodeAsProducer(ctx, prefix, node, globals, data);

        // The node is made a JMSNode and marked as an object message before its message text is
        // set.
        JMSNode msg = AssetUtils.ensureClass(node, JMSNode.class);
        msg.setMsgType(JMSNode.MESSAGE_TYPE_OBJECT);

        // read the object payload only as a ref type..we can't acutally look into an object
        Payload<?> payload = innerPayload.getValue();
        // Only a reference expression can be written to the node. A concrete object leaves the
        // node's message text as it was.
        if (payload instanceof RefPayload)
            msg.setMessage(((RefPayload)payload).getExpr());
    }

    public void writeToVseCarrier(AssetContext ctx, IBodyCarrier carrier, ParameterList cb)
        throws LisaException
    {
        super.writeToVseCarrier(ctx, carrier, cb);

        // The body is always sent as text, whether it comes from the inner payload itself or as
        // XML.
        carrier.setBinary(false);

        Payload<?> payload = innerPayload.getValue();
        // An inner payload that knows carriers writes itself, and any other payload is written as
        // its XML form.
        if (payload instanceof PortablePayload)
            ((PortablePayload)payload).writeToVseCarrier(ctx, carrier, cb);
        else
            carrier.setBody(AssetUtils.payloadToXml(ctx, payload));
    }

    public boolean readFromVseCarrier(AssetContext ctx, IBodyCarrier carrier, TestExec exec)
    {
        // A failure in the inherited carrier read stops here, and the body is not read.
        boolean ok = super.readFromVseCarrier(ctx, carrier, exec);
        if (!ok)
            return false;

        final Object body;
        // The body is read as a byte array or a string according to the carrier's binary flag.
        if (carrier.isBinary())
            body = carrier.getBodyAsByteArray();
        else
            body = carrier.getBodyAsString();
        if (body != null)
        {
            try
            {
                // A conversion failure is logged only at debug level and reported as false. A null
                // body leaves the inner payload unchanged and still counts as success.
                setInnerPayload(ctx, body);
            }
            catch (LisaException e)
            {
                // best effort: log and report that the body could not be read
                if (logger.isDebugEnabled())
                    logger.debug(e.getMessage(), e);
                return false;
            }
        }

        return true;
    }

    // ---------- Object

    public boolean equals(Object other)
    {
        // Equality and hashing both delegate to the superclass, which keeps the equals/hashCode
        // contract consistent.
        return super.equals(other);
    }

    public int hashCode()
    {
        return super.hashCode();
    }

}
