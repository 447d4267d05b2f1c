/*
 * Holds the body of a JMS map message as an editable map of typed entries and converts it in both
 * directions. readFromObject copies every name and value of a received MapMessage into
 * innerPayload, and createMessageObject asks a session for a new MapMessage and copies each entry
 * back with setObject. The static MAP_SPEC_CONTENT sets the key rules and the allowed value types
 * once, each instance clones it into innerPayload, and createSpecParameterList appends that field
 * to the inherited parameters. Reading reports errors as returned localized strings and building
 * throws LisaException. Test-node reading and both VSE carrier directions are not supported.
 */
package com.obvelor.lisa.messaging.asset.payload;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClass;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClassUsage;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.Convertible;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.generic.StringPayload;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecBytesPayload;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.spec.SpecSimpleMap;
import com.obvelor.lisa.asset.spec.SpecSimplePayload;
import com.obvelor.lisa.asset.spec.SpecStringPayload;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.ParameterList;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The MapMessage payload type. Holds a map of keys and values (strings, numbers, booleans, chars and bytes)
 * that becomes the body of a JMS map message.
 *
 * @see javax.jms.MapMessage
 */

@PayloadClass(tag = JmsMapMessagePayload.TAG, type = "javax.jms.Message", subTypes = "javax.jms.MapMessage",
    usages = { PayloadClassUsage.AUTODETECT, PayloadClassUsage.SELECT_TOP },
    searchThisBefore = "com.obvelor.lisa.messaging.asset.payload.JmsEmptyMessagePayload",
    categoryI18N = "com.obvelor.lisa.messaging.ModuleMessaging#payload.category.jms",
    typeI18N = "com.obvelor.lisa.messaging.ModuleMessaging#payload.type.jms",
    classI18N = "com.obvelor.lisa.messaging.ModuleMessaging#payload.class.jms.map",
    descriptionI18N = "com.obvelor.lisa.messaging.ModuleMessaging#payload.desc.jms.map")
public class JmsMapMessagePayload
    extends AbstractJmsMessagePayload<MapMessage>
{

    /**
     * Log instance for this class
     */
    private static final Log logger = LogFactory.getLog(JmsMapMessagePayload.class);

    /**
     * Tag marker
     */
    @NonNls
    public static final String TAG = "JMSMapMessage";

    /**
     * Special tag to hold the map
     */
    @NonNls
    private static final String TAG_MAP = "Payload";

    /**
     * The metadata
     */
    public static final SpecSimpleMap<Object> MAP_SPEC_CONTENT = new SpecSimpleMap<Object>(TAG_MAP,
        ModuleMessaging.resources.get("autogen.messaging.asset.payload.JmsMapMessagePayload.str.3"),
        ModuleMessaging.resources.get("autogen.messaging.asset.payload.JmsMapMessagePayload.str.4"), Spec.CATEGORY_BASIC);

    // Runs once at class initialization, before any instance field initializer calls
    // cloneMetaData, so every clone already carries these rules and templates.
    static
    {
        // Keys must be unique and may not be empty, but users may type names of their own. Because
        // each instance clones this metadata, the rules hold for every map payload.
        MAP_SPEC_CONTENT.setAllowDuplicateKeys(false);
        MAP_SPEC_CONTENT.setAllowCustomKeys(true);
        MAP_SPEC_CONTENT.setAllowEmptyKeys(false);
        // Each addTemplate call registers one value type that an entry may take, ten in all, from
        // String to Bytes. The String template uses StringPayload values and shows them as a
        // single field.
        MAP_SPEC_CONTENT.addTemplate(new SpecStringPayload("String",
            ModuleMessaging.resources.get("autogen.messaging.asset.JmsAssetConstants.str.37"),
            ModuleMessaging.resources.get("autogen.messaging.asset.payload.JmsStreamMessagePayload.str.6"), Spec.CATEGORY_BASIC, false, StringPayload.class, null, SpecStringPayload.DisplayType.FIELD));

        MAP_SPEC_CONTENT.addTemplate(new SpecSimplePayload.IntSpec("Integer",
            ModuleMessaging.resources.get("autogen.messaging.asset.JmsAssetConstants.str.39"),
            ModuleMessaging.resources.get("autogen.messaging.asset.payload.JmsStreamMessagePayload.str.7"), Spec.CATEGORY_BASIC));

        MAP_SPEC_CONTENT.addTemplate(new SpecSimplePayload.LongSpec("Long",
            ModuleMessaging.resources.get("autogen.messaging.asset.JmsAssetConstants.str.41"),
            ModuleMessaging.resources.get("autogen.messaging.asset.payload.JmsStreamMessagePayload.str.8"), Spec.CATEGORY_BASIC));

        MAP_SPEC_CONTENT.addTemplate(new SpecSimplePayload.BooleanSpec("Boolean",
            ModuleMessaging.resources.get("autogen.messaging.asset.JmsAssetConstants.str.43"),
            ModuleMessaging.resources.get("autogen.messaging.asset.payload.JmsStreamMessagePayload.str.9"), Spec.CATEGORY_BASIC));

        MAP_SPEC_CONTENT.addTemplate(new SpecSimplePayload.ByteSpec("Byte",
            ModuleMessaging.resources.get("autogen.messaging.asset.JmsAssetConstants.str.45"),
            ModuleMessaging.resources.get("autogen.messaging.asset.payload.JmsStreamMessagePayload.str.10"), Spec.CATEGORY_BASIC));

        MAP_SPEC_CONTENT.addTemplate(new SpecSimplePayload.ShortSpec("Short",
            ModuleMessaging.resources.get("autogen.messaging.asset.JmsAssetConstants.str.47"),
            ModuleMessaging.resources.get("autogen.messaging.asset.payload.JmsStreamMessagePayload.str.11"), Spec.CATEGORY_BASIC));

        // Char entries get their own template, so a single character is offered as a distinct type
        // from a one-letter String.
        MAP_SPEC_CONTENT.addTemplate(new SpecSimplePayload.CharSpec("Char",
            ModuleMessaging.resources.get("autogen.messaging.asset.payload.JmsStreamMessagePayload.str.12"),
            ModuleMessaging.resources.get("autogen.messaging.asset.payload.JmsStreamMessagePayload.str.13"), Spec.CATEGORY_BASIC));

        MAP_SPEC_CONTENT.addTemplate(new SpecSimplePayload.DoubleSpec("Double",
            ModuleMessaging.resources.get("autogen.messaging.asset.JmsAssetConstants.str.49"),
            ModuleMessaging.resources.get("autogen.messaging.asset.payload.JmsStreamMessagePayload.str.14"), Spec.CATEGORY_BASIC));

        MAP_SPEC_CONTENT.addTemplate(new SpecSimplePayload.FloatSpec("Float",
            ModuleMessaging.resources.get("autogen.messaging.asset.JmsAssetConstants.str.51"),
            ModuleMessaging.resources.get("autogen.messaging.asset.payload.JmsStreamMessagePayload.str.15"), Spec.CATEGORY_BASIC));

        // Raw byte arrays are edited as hex, and the label and description both come from the same
        // ModuleAsset resource rather than ModuleMessaging.
        MAP_SPEC_CONTENT.addTemplate(new SpecBytesPayload("Bytes", ModuleAsset.resources.get("payload.type.bytes"),
            ModuleAsset.resources.get("payload.type.bytes"), Spec.CATEGORY_BASIC, SpecBytesPayload.DisplayType.HEXFIELD));
    }

    // Each instance starts from cloneMetaData of the shared spec, and every read and write of map
    // content in this class goes through this field.
    private SpecSimpleMap<Object> innerPayload = MAP_SPEC_CONTENT.cloneMetaData();

    /**
     * Constructor
     */
    public JmsMapMessagePayload()
    {
    }

    @Override
    public String getCanonicalMessageType()
    {
        // Matches the subTypes value declared in the PayloadClass annotation.
        return "javax.jms.MapMessage";
    }

    /**
     * Constructor
     */
    public JmsMapMessagePayload(Map<String, ?> map)
    {
        // The field initializer has already run, so innerPayload exists here. The map is stored as
        // given, without a context or conversion callback.
        innerPayload.setValueInstance(map);
    }

    public Payload<? extends Map<String, ?>> getInnerPayload()
    {
        // Returns the spec parameter itself as the payload, so callers see the whole typed map
        // rather than a separately held value.
        return innerPayload;
    }

    public void setInnerPayload(AssetContext ctx, Object payload, Convertible.ConvertibleCallback callback)
        throws LisaException
    {
        // Conversion of the given object into a map is left to the spec's setValueInstance, which
        // reports progress or problems through the callback.
        this.innerPayload.setValueInstance(ctx, payload, callback);
    }

    protected List<SpecParameter<?, ?>> createSpecParameterList()
    {
        // The map field is added after the inherited parameters, so headers and properties keep
        // their places ahead of it.
        List<SpecParameter<?, ?>> defs = super.createSpecParameterList();
        defs.add(innerPayload);
        return defs;
    }

    public Payload<MapMessage> deepClone()
    {
        // A fresh instance from the no-argument constructor gets its own cloned innerPayload, and
        // copyTo then fills it from this one.
        return copyTo(new JmsMapMessagePayload());
    }

    public String readFromObject(AssetContext ctx, Object obj)
    {
        // The type is checked before the inherited reader runs, so a non-map message is refused
        // without touching headers or properties.
        if (!(obj instanceof MapMessage))
            return ModuleMessaging.resources.get("payload.err.not.map.message");

        // Inherited fields are read first, and any error they return stops the read before the map
        // content is changed.
        String errMsg = super.readFromObject(ctx, obj);
        if (errMsg != null)
            return errMsg;

        try
        {
            // A JMSException from reading names or values and a LisaException from storing the map
            // both end in the same localized error carrying the cause's message.
            Map<String, Object> map = toMap((MapMessage)obj);
            innerPayload.setValueInstance(ctx, map);
        }
        catch (JMSException e)
        {
            logger.error("Unable to read map message: " + e.getMessage(), e);
            return ModuleMessaging.resources.get("payload.err.bad.map.message", new String[] {e.getMessage()});
        }
        catch (LisaException e)
        {
            logger.error("Unable to read map message: " + e.getMessage(), e);
            return ModuleMessaging.resources.get("payload.err.bad.map.message", new String[] {e.getMessage()});
        }

        // A null result tells the caller the read succeeded.
        return null;
    }

    protected MapMessage createMessageObject(AssetContext ctx, Session session, ProgressCallback cbk)
        throws LisaException
    {
        // The progress callback is optional, and the status text is the only thing sent to it.
        if (cbk != null)
            cbk.setStatus("Creating JMS Map Message");

        MapMessage msg;

        try
        {
            // A failure here is rethrown as LisaException naming the session asset, so the user
            // can tell which session could not create the message.
            msg = session.createMapMessage();
        }
        catch (JMSException e)
        {
            throw new LisaException(ModuleMessaging.resources.get("autogen.messaging.asset.payload.JmsMapMessagePayload.str.0",
                AssetUtils.getAssetName(ctx, getSessionAsset()), e.getMessage()), e);
        }

        if (innerPayload != null)
        {
            // A null map yields an empty MapMessage rather than an error.
            Map<String, ?> payload = innerPayload.getValueInstance(ctx);
            if (payload != null)
            {
                for (Map.Entry<String, ?> next : payload.entrySet())
                {
                    final Object value = next.getValue();

                    try
                    {
                        // JMS setObject accepts only primitive wrappers, String and byte[]. An
                        // entry "count" holding Integer 5 becomes an int entry, while any other
                        // value type raises a JMSException that is rethrown with the key, value
                        // and session asset name.
                        msg.setObject(next.getKey(), value);
                    }
                    catch (JMSException e)
                    {
                        throw new LisaException(ModuleMessaging.resources.get("autogen.messaging.asset.payload.JmsMapMessagePayload.str.1", next.getKey(), value,
                            AssetUtils.getAssetName(ctx, getSessionAsset()), e.getMessage()), e);
                    }
                }
            }
        }
        return msg;
    }

    /**
     * Reads the map content from a MapMessage
     */
    private static Map<String, Object> toMap(MapMessage message)
        throws JMSException
    {
        // LinkedHashMap keeps entries in the order getMapNames enumerates them, so a message with
        // names a then b reads back as {a, b}.
        final Map<String, Object> map = new LinkedHashMap<>();
        for (Enumeration<String> enumeration = message.getMapNames(); enumeration.hasMoreElements(); )
        {
            final String key = enumeration.nextElement();
            // getObject returns each value as its wrapper object, or as byte[] for byte entries.
            final Object value = message.getObject(key);
            map.put(key, value);
        }
        return map;
    }

    public boolean readFromTestNode(AssetContext ctx, TestNode node, TestExec exec)
    {
        // Always false, so this type never takes its content from a test node.
        return false;
    }

    public void writeToTestNodeAsProducer(AssetContext ctx, String prefix, TestNode node, ParameterList globals, ParameterList data)
        throws LisaException
    {
        // Only the inherited producer settings are written, and no map entries go into the node.
        super.writeToTestNodeAsProducer(ctx, prefix, node, globals, data);
    }

    public void writeToVseCarrier(AssetContext ctx, IBodyCarrier carrier, ParameterList cb)
        throws LisaException
    {
        // Always throws a localized LisaException with no cause, since map content has no carrier
        // form here.
        throw new LisaException(ModuleMessaging.resources.get("autogen.messaging.asset.payload.JmsMapMessagePayload.str.2"), null);
    }

    public boolean readFromVseCarrier(AssetContext ctx, IBodyCarrier carrier, TestExec exec)
    {
        // Always false, so a carrier is never read into this type.
        return false;
    }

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
