/*
 * Describes a JMS topic that is looked up through JNDI, as a variant of the JNDI destination asset
 * whose topic flag is pinned to true. The constructor sets the flag in the superclass, and the
 * public getter and setter are overridden so callers always see a topic and cannot change it. When
 * the asset is loaded from a test node or a VSE carrier, the superclass's own flag is checked
 * afterwards, and data that describes a queue is rejected.
 */
package com.obvelor.lisa.messaging.asset;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.api.annotations.asset.jndi.JndiLookupAssetClass;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.spec.SpecStringPayload;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;

import javax.jms.Destination;

/**
 * Asset that wraps {@link Topic} retrieved from JNDI.
 */
@AssetClass(//NO I18n
    tag = "JndiTopic",
    type = "javax.jms.Destination",
    categoryI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.category.jms",
    typeI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.type.jms.destination", //$NON-NLS-1$
    classI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.class.jms.jndi.topic", //$NON-NLS-1$
    descriptionI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.desc.jms.jndi.topic")
@JndiLookupAssetClass(//NO I18n
    lookupBaseClass = "javax.jms.Topic")
public class JmsJndiTopicAsset extends JmsJndiDestinationAsset {

    @NonNls
    public static final String TAG = "JndiTopic";

    /**
     * Shared template for the name field. Each instance takes its own copy through cloneMetaData,
     * so instances never share a value.
     */
    private static final SpecPayload<String> FIELD_SPEC_NAME =
        new SpecStringPayload("Name", //NO I18n
                              ModuleMessaging.resources.get("autogen.messaging.asset.JmsJndiTopicAsset.str.1"),
                              ModuleMessaging.resources.get("autogen.messaging.asset.JmsJndiTopicAsset.str.0"),
                              Spec.CATEGORY_BASIC);

    public JmsJndiTopicAsset() {
        super(FIELD_SPEC_NAME.cloneMetaData());
        // Calls the superclass setter directly, because this class's own setTopic ignores every
        // call.
        super.setTopic(true);
    }

    public Asset<Destination> deepClone() {
        return super.copyTo(new JmsJndiTopicAsset());
    }

    /**
     * Always true, whatever the superclass holds. Code that needs the loaded value must call
     * super.isTopic().
     */
    public boolean isTopic() {
        return true;
    }

    /**
     * A topic asset cannot become a queue, so the flag is left unchanged.
     */
    public void setTopic(boolean topic) {
        // ignore
    }

    /**
     * Lets the superclass load the data first, then checks the flag it read. For example, a node
     * saved for a queue leaves super.isTopic() false, so this method returns false.
     */
    public boolean readFromTestNode(AssetContext context, TestNode testNode, TestExec execInfo) {
        if (!super.readFromTestNodeInternal(context, testNode, execInfo)) {
            return false;
        }
        // Uses super.isTopic() because this.isTopic() is always true and could never fail this
        // check.
        if (!super.isTopic()) {
            return false;
        }
        return true;
    }

    /**
     * Applies the same two-step rule as readFromTestNode, here for a VSE carrier.
     */
    public boolean readFromVseCarrier(AssetContext context, IBodyCarrier testNode, TestExec execInfo) {
        if (!super.readFromVseCarrierInternal(context, testNode, execInfo)) {
            return false;
        }
        if (!super.isTopic()) {
            return false;
        }
        return true;
    }

    /**
     * Delegates unchanged, so equality depends only on the state the superclass compares.
     */
    public boolean equals(Object o) {
        return super.equals(o);
    }

    public int hashCode() {
        return super.hashCode();
    }

}
