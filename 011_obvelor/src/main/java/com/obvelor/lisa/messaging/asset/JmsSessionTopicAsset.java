/*
 * Narrows the session destination asset to topics by pinning the topic flag to true. The
 * constructor sets the inherited flag once, after which isTopic always answers true and setTopic
 * does nothing. Reads from a test node or a carrier go through the superclass Internal variants
 * and are then rejected if the stored flag says queue.
 */
package com.obvelor.lisa.messaging.asset;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.AssetClass;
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

@AssetClass(
		tag=JmsSessionTopicAsset.TAG,
		type="javax.jms.Destination",
		categoryI18N="com.obvelor.lisa.messaging.ModuleMessaging#asset.category.jms",
		typeI18N="com.obvelor.lisa.messaging.ModuleMessaging#asset.type.jms.destination",
		classI18N="com.obvelor.lisa.messaging.ModuleMessaging#asset.class.jms.topic",
		descriptionI18N="com.obvelor.lisa.messaging.ModuleMessaging#asset.desc.jms.topic"
)
/**
 * A JmsSessionDestinationAsset for topics
 */
public class JmsSessionTopicAsset extends JmsSessionDestinationAsset {

    @NonNls
	public static final String TAG = "SessionTopic";

	/**
	 * This is the same name field as the base spec but with topic-specific labels, and the
	 * superclass receives a fresh cloneMetaData copy of it.
	 */
	protected final static SpecPayload<String> FIELD_SPEC_NAME = new SpecStringPayload(
			TAG_NAME,
			ModuleMessaging.resources.get("autogen.messaging.asset.JmsSessionDestinationAsset.topic.str.4"),
			ModuleMessaging.resources.get("autogen.messaging.asset.JmsSessionDestinationAsset.topic.str.5"),
			Spec.CATEGORY_BASIC
	);
	
	public JmsSessionTopicAsset() {
		super(FIELD_SPEC_NAME.cloneMetaData());
		// This calls the inherited setter directly, because this class's own override ignores its
		// argument.
		super.setTopic(true);
	}

    @Override
	public Asset<Destination> deepClone() {
		return super.copyTo(new JmsSessionTopicAsset());
	}

    @Override
	public boolean isTopic() {
		return true;
	}

    @Override
	public void setTopic(boolean t) {
		// a topic asset always stays a topic
	}

    @Override
	public boolean readFromTestNode(AssetContext ctxIn, TestNode testNodeIn, TestExec execIn) {
		if (!super.readFromTestNodeInternal(ctxIn, testNodeIn, execIn))
			return false;
		// super.isTopic reads the stored flag rather than this class's constant true, so a read
		// that leaves the stored flag set to queue is rejected.
		if (!super.isTopic())
			return false;
		return true;
	}

    @Override
	public boolean readFromVseCarrier(AssetContext ctxIn, IBodyCarrier carrierIn, TestExec execIn) {
		if (!super.readFromVseCarrierInternal(ctxIn, carrierIn, execIn))
			return false;
		// This is the same stored-flag check as for test nodes, applied after the carrier has been
		// read.
		if (!super.isTopic())
			return false;
		return true;
	}

    @Override
    public boolean equals(Object o)
    {
      return super.equals(o);
    }

    @Override
    public int hashCode()
    {
      return super.hashCode();
    }

}
