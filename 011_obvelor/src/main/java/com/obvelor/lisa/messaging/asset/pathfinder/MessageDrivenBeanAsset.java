/*
 * Models a JMS message-driven-bean consumer as an asset that holds bean metadata, an
 * activation-config map and nested session and destination assets, and moves them between XML,
 * test nodes and VSE carriers. readFromXml and writeToXml round-trip the four text fields, the
 * activation config and the nested assets under fixed child tags. writeToTestNode and
 * writeToVseCarrier pull the subscription name and message selector out of the activation config,
 * then hand the same node or carrier on to the nested assets when those are portable. evaluate
 * does nothing, and readFromTestNode and readFromVseCarrier return false, so data flows outward
 * from this asset but is never read back. Equality and hashing use only the activation config and
 * the two nested assets.
 */
package com.obvelor.lisa.messaging.asset.pathfinder;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.api.annotations.asset.AssetClassUsage;
import com.obvelor.lisa.asset.AbstractAsset;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.PortableAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.TypeModelVisitor;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.messaging.asset.JmsAssetConstants;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;
import javax.jms.Destination;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.w3c.dom.Element;

/**
 * The tag and type given here are the class's own TAG and TYPE constants, so the registered
 * identity and the value returned by getType agree.
 */
@AssetClass(tag = MessageDrivenBeanAsset.TAG, type = MessageDrivenBeanAsset.TYPE, categoryI18N =
        "com.obvelor.lisa.messaging.ModuleMessaging#asset.category.jms", typeI18N =
        "com.obvelor.lisa.messaging.ModuleMessaging#asset.type.jms.consumer", classI18N =
        "com.obvelor.lisa.messaging.ModuleMessaging#asset.class.jms.consumer.mdb", descriptionI18N =
        "com.obvelor.lisa.messaging.ModuleMessaging#asset.desc.jms.consumer.mdb",
        usages = AssetClassUsage.HIDDEN)
public class MessageDrivenBeanAsset extends AbstractAsset<MessageConsumer> implements PortableAsset<MessageConsumer> {

    /**
     * 标签名
     */
    @NonNls
    public static final String TAG = "MessageDrivenBean";

    /**
     * 资产类型
     */
    @NonNls
    public static final String TYPE = "javax.jms.MessageConsumer";
    /**
     * Child element names shared by readFromXml and writeToXml; changing one means XML written
     * under the old name is no longer found on read.
     */
    @NonNls
    private static final String TAG_CLASSNAME = "ClassName";
    @NonNls
    private static final String TAG_NAME = "Name";
    @NonNls
    private static final String TAG_MAPPEDNAME = "MappedName";
    @NonNls
    private static final String TAG_DESCRIPTION_MDB = "DescriptionMdb";
    @NonNls
    private static final String TAG_ACTIVATIONCONFIG = "ActivationConfig";
    @NonNls
    private static final String TAG_DESTINATION = "Destination";
    @NonNls
    private static final String TAG_SESSION = "Session";
    private String className;
    private String name;
    private String mappedName;
    private String description_mdb;
    /**
     * Insertion order is kept, so properties are written in the order they were read or put. The
     * keys read by this class are destination, destinationType, messageSelector, acknowledgeMode,
     * clientId, subscriptionDurability and subscriptionName.
     */
    private Map<String, Object> activationConfig = new LinkedHashMap<>();
    /**
     * Both nested assets may be null; every use checks for null or for PortableAsset first.
     */
    private Asset<? extends Session> sessionAsset;
    private Asset<? extends Destination> destinationAsset;

    @Override
    public Asset<MessageConsumer> deepClone() {
        // Text fields are copied by reference and config entries are copied into the clone's own
        // map, though the values are shared. Nested assets go through AssetUtils.cloneAsset, and
        // super.copyTo adds the base-class state before returning the clone.
        final MessageDrivenBeanAsset beanAsset = new MessageDrivenBeanAsset();
        beanAsset.className = className;
        beanAsset.name = name;
        beanAsset.mappedName = mappedName;
        beanAsset.description_mdb = description_mdb;
        beanAsset.activationConfig.putAll(activationConfig);
        beanAsset.sessionAsset = AssetUtils.cloneAsset(sessionAsset);
        beanAsset.destinationAsset = AssetUtils.cloneAsset(destinationAsset);
        return super.copyTo(beanAsset);
    }

    /**
     * Intentionally has no body: evaluating this asset leaves the context, test and progress
     * untouched.
     */
    @Override
    public void evaluate(AssetContext context, TestExec testExec, @Nullable ProgressCallback progress) throws
            LisaException {
    }

    @Override
    public void visitParameters(AssetContext context, TypeModelVisitor visitor) throws LisaException {
        // The visitor may return a different asset, so the result is stored back. The cast is
        // unchecked and expects an asset of the same kind in return.
        sessionAsset = (Asset<? extends Session>) visitor.visit(context, sessionAsset);
        destinationAsset = (Asset<? extends Destination>) visitor.visit(context, destinationAsset);
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMappedName() {
        return mappedName;
    }

    public void setMappedName(String mappedName) {
        this.mappedName = mappedName;
    }

    public String getDescription_mdb() {
        return description_mdb;
    }

    public void setDescription_mdb(String description_mdb) {
        this.description_mdb = description_mdb;
    }

    /**
     * Returns the live map, so changes made through it alter this asset's XML output, equality and
     * hash.
     */
    public Map<String, Object> getActivationConfig() {
        return activationConfig;
    }

    /**
     * Replaces the map reference instead of copying entries into the existing map.
     */
    public void setActivationConfig(Map<String, Object> activationConfig) {
        this.activationConfig = activationConfig;
    }

    public Asset<? extends Session> getSessionAsset() {
        return sessionAsset;
    }

    public void setSessionAsset(Asset<? extends Session> sessionAsset) {
        this.sessionAsset = sessionAsset;
    }

    public Asset<? extends Destination> getDestinationAsset() {
        return destinationAsset;
    }

    public void setDestinationAsset(Asset<? extends Destination> destinationAsset) {
        this.destinationAsset = destinationAsset;
    }

    /**
     * @param context 上下文
     * @return prefix (non-<code>null</code>)
     */
    public String getPrefix(AssetContext context) {
        // Derived from the session asset's prefix: if the registry returns "jms" the result is
        // "jms.sub"; if it returns null the result is just "sub".
        final String prefix = context.getAssetPrefixRegistry().getPrefix(context, sessionAsset);
        return prefix == null ? "sub" : prefix + ".sub";
    }

    @Override
    public String generateName(AssetContext context) {
        // Fills a localized template with two arguments, the destination asset's name first and
        // the session asset's name second.
        return ModuleMessaging.resources.get("autogen.messaging.asset.pathfinder.MessageDrivenBeanAsset.str.0",
                new String[]{AssetUtils.getAssetName(context, destinationAsset), AssetUtils.getAssetName
                        (context, sessionAsset)});
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public TestNode createTestNode(AssetContext context) {
        // Prefers the session asset, falls back to the destination asset only when the session is
        // not portable, and returns null when neither is.
        return sessionAsset instanceof PortableAsset ? ((PortableAsset) sessionAsset).createTestNode(context)
                : destinationAsset instanceof PortableAsset ? ((PortableAsset) destinationAsset).createTestNode(context)
                : null;
    }

    public void readFromXml(AssetContext context, Element element) throws LisaException {
        // Every child element is optional; a missing one leaves the current field as it is instead
        // of clearing it.
        Element childElement = XMLUtils.findChildElement(element, TAG_DESTINATION);
        if (childElement != null) {
            destinationAsset = context.getAssetClassRegistry().readAssetFromXml(context, childElement, "javax.jms" +
                    ".Destination");
        }
        childElement = XMLUtils.findChildElement(element, TAG_SESSION);
        if (childElement != null) {
            sessionAsset = context.getAssetClassRegistry().readAssetFromXml(context, childElement, "javax.jms.Session");
        }
        childElement = XMLUtils.findChildElement(element, TAG_ACTIVATIONCONFIG);
        if (childElement != null) {
            // The existing map is passed in, so properties are read into it rather than into a
            // fresh map.
            AssetUtils.readXmlProperties(childElement, activationConfig);
        }
        String active;
        // Assignment inside the condition keeps the earlier value whenever the child element or
        // its text is absent.
        if ((active = XMLUtils.findChildGetItsText(element, TAG_CLASSNAME)) != null) {
            className = active;
        }
        if ((active = XMLUtils.findChildGetItsText(element, TAG_NAME)) != null) {
            name = active;
        }
        if ((active = XMLUtils.findChildGetItsText(element, TAG_MAPPEDNAME)) != null) {
            mappedName = active;
        }
        if ((active = XMLUtils.findChildGetItsText(element, TAG_DESCRIPTION_MDB)) != null) {
            description_mdb = active;
        }
    }

    @Override
    public void writeToXml(AssetContext context, PrintWriter ps) {
        // Null fields and an empty config are left out, mirroring how readFromXml treats absent
        // children. The order here differs from the read order, which works because readFromXml
        // finds children by name.
        if (className != null) {
            XMLUtils.streamTagAndChild(ps, TAG_CLASSNAME, className);
        }
        if (name != null) {
            XMLUtils.streamTagAndChild(ps, TAG_NAME, name);
        }
        if (mappedName != null) {
            XMLUtils.streamTagAndChild(ps, TAG_MAPPEDNAME, mappedName);
        }
        if (description_mdb != null) {
            XMLUtils.streamTagAndChild(ps, TAG_DESCRIPTION_MDB, description_mdb);
        }
        if (activationConfig.size() > 0) {
            XMLUtils.streamOpenTag(ps, TAG_ACTIVATIONCONFIG);
            AssetUtils.streamXmlProperties(ps, activationConfig);
            XMLUtils.streamCloseTag(ps, TAG_ACTIVATIONCONFIG);
        }
        if (destinationAsset != null) {
            XMLUtils.streamOpenTag(ps, TAG_DESTINATION);
            // The nested asset writes its own content inside the wrapper element, which
            // readFromXml later hands to the asset class registry.
            destinationAsset.writeToXml(context, ps);
            XMLUtils.streamCloseTag(ps, TAG_DESTINATION);
        }
        if (sessionAsset != null) {
            XMLUtils.streamOpenTag(ps, TAG_SESSION);
            sessionAsset.writeToXml(context, ps);
            XMLUtils.streamCloseTag(ps, TAG_SESSION);
        }
    }

    /**
     * Always false: nothing is read back from a test node.
     */
    public boolean readFromTestNode(AssetContext context, TestNode node, TestExec testExec) {
        return false;
    }

    /**
     * @return Destination
     */
    private String getDestination() {
        // Returns null when the destination key is absent.
        return toString(activationConfig.get("destination"));
    }

    private boolean isQueue() {
        // Only an exact, case-sensitive match counts; any other value makes both isQueue and
        // isTopic false.
        return "javax.jms.Queue".equals(activationConfig.get("destinationType"));
    }

    private boolean isTopic() {
        return "javax.jms.Topic".equals(activationConfig.get("destinationType"));
    }

    /**
     * @return '''Message Selector'''
     */
    private String getSelector() {
        return toString(activationConfig.get("messageSelector"));
    }

    /**
     * @return '''Acknowledge Mode'''
     */
    private Integer getAcknowledgmentMode() {
        // Accepts the constant name or the hyphenated form, ignoring case: "auto-acknowledge"
        // gives Session.AUTO_ACKNOWLEDGE, while "CLIENT_ACKNOWLEDGE" or a missing key gives null.
        String lmode = toString(activationConfig.get("acknowledgeMode"));
        if ("AUTO_ACKNOWLEDGE".equalsIgnoreCase(lmode) || "Auto-acknowledge".equalsIgnoreCase(lmode)) {
            return Session.AUTO_ACKNOWLEDGE;
        } else if ("DUPS_OK_ACKNOWLEDGE".equalsIgnoreCase(lmode) || "Dups-ok-acknowledge".equalsIgnoreCase
                (lmode)) {
            return Session.DUPS_OK_ACKNOWLEDGE;
        } else {
            return null;
        }
    }

    /**
     * @return '''Client''' ''Id''
     */
    private String getClientId() {
        return toString(activationConfig.get("clientId"));
    }

    /**
     * @return '''Subscription Durability'''
     */
    private boolean isDurable() {
        // Only the exact string "NonDurable" gives false; a missing key, "nondurable" or any other
        // value counts as durable.
        String lsubscriptionDurability = toString(activationConfig.get("subscriptionDurability"));
        if ("Durable".equals(lsubscriptionDurability)) {
            return true;
        } else if ("NonDurable".equals(lsubscriptionDurability)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * @return Subscription Name
     */
    private String getSubscriptionName() {
        return toString(activationConfig.get("subscriptionName"));
    }

    /**
     * Keeps null as null, so an absent config key yields null and not the text "null" or an
     * exception.
     */
    private static String toString(Object _lObj) {
        return _lObj == null ? null : _lObj.toString();
    }

    @Override
    @SuppressWarnings("VariableNotUsedInsideIf")
    public void writeToTestNode(AssetContext context, TestNode tn, ParameterList config, ParameterList carrierMetaData)
            throws LisaException {

        // The node is obtained as a JMSNode up front, before the action type is checked.
        final JMSNode jmsNode = AssetUtils.ensureClass(tn, JMSNode.class);
        // This asset's registered prefix plus a dot, combined with the property key when resolving
        // the durable session key.
        final String prefix = context.getAssetPrefixRegistry().getPrefix(context, this) + '.';

        // respond node
        if (JmsAssetConstants.isReplyToActionType(context)) {
            // Reply-to actions return before the nested assets are written, so neither the
            // destination nor the session touches the node.
            return;

            // consumer node
        } else if (JmsAssetConstants.isConsumerActionType(context)) {

            // Action types other than reply-to or consumer skip the subscription and selector
            // settings but still write the nested assets below.
            String lsubscriptionName = getSubscriptionName();
            // Only a non-null subscription name reaches the node, resolved through
            // getPropertyOrValue with the prefix and config; the selector below is set as it
            // stands.
            if (lsubscriptionName != null) {
                jmsNode.setDurableSessionKey(AssetUtils.getPropertyOrValue(lsubscriptionName, prefix,
                        "durableSessionKey", config));
            }
            final String msgSelector = getSelector();
            if (msgSelector != null) {
                jmsNode.setSelectorQuery(msgSelector);
            }

        }

        // destination asset
        if (destinationAsset instanceof PortableAsset) {
            ((PortableAsset) destinationAsset).writeToTestNode(context, tn, config, carrierMetaData);
        }

        // session asset
        if (sessionAsset instanceof PortableAsset) {
            ((PortableAsset) sessionAsset).writeToTestNode(context, tn, config, carrierMetaData);
        }
    }

    @Override
    public void writeToVseCarrier(AssetContext context, IBodyCarrier carrier, ParameterList config) throws
            LisaException {
        // Unlike writeToTestNode, there is no action-type check, the selector and durable key are
        // written even when null, and the session is written before the destination.
        final String prefix = context.getAssetPrefixRegistry().getPrefix(context, this) + '.';

        // meta-data
        ParameterList md = carrier.getMetaData();

        // selector
        final String msgSelector = getSelector();
        // Both the selector and the durable key are resolved through getPropertyOrValue with the
        // prefixed key and config.
        md.setParameterValue("selectorQuery", AssetUtils.getPropertyOrValue(msgSelector, prefix, "selectorQuery",
                config));

        // durable
        final String lsubscriptionName = getSubscriptionName();
        md.setParameterValue("durableSessionKey", AssetUtils.getPropertyOrValue(lsubscriptionName, prefix,
                "durableSessionKey", config));

        // session
        if (sessionAsset instanceof PortableAsset) {
            ((PortableAsset) sessionAsset).writeToVseCarrier(context, carrier, config);
        }

        // destination
        if (destinationAsset instanceof PortableAsset) {
            ((PortableAsset) destinationAsset).writeToVseCarrier(context, carrier, config);
        }
    }

    /**
     * Always false: nothing is read back from a carrier.
     */
    public boolean readFromVseCarrier(AssetContext context, IBodyCarrier carrier, TestExec testExec) {
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison means an instance of a subclass never equals an instance of this
        // class.
        if (o == null || getClass() != o.getClass()) return false;

        final MessageDrivenBeanAsset that = (MessageDrivenBeanAsset) o;

        // className, name, mappedName and description_mdb are not compared, so two beans differing
        // only in those fields are equal.
        if (activationConfig != null ? !activationConfig.equals(that.activationConfig) : that.activationConfig !=
                null)
            return false;
        if (destinationAsset != null ? !destinationAsset.equals(that.destinationAsset) : that.destinationAsset !=
                null)
            return false;
        if (sessionAsset != null ? !sessionAsset.equals(that.sessionAsset) : that.sessionAsset != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result;
        // Combines the same three fields equals compares, in the order config, session,
        // destination, so equal objects get equal hashes.
        result = (activationConfig != null ? activationConfig.hashCode() : 0);
        result = 31 * result + (sessionAsset != null ? sessionAsset.hashCode() : 0);
        result = 31 * result + (destinationAsset != null ? destinationAsset.hashCode() : 0);
        return result;
    }
}
