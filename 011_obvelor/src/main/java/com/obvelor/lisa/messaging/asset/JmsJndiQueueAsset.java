/*
 * JNDI destination asset fixed to queues. isTopic always answers false and setTopic ignores its
 * argument, so createInstance demands a Queue whenever a topic flag is set. Reading from a test
 * node or VSE carrier runs the parent's Internal readers and then rejects the result if the base
 * flag says topic.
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

@AssetClass(tag = JmsJndiQueueAsset.TAG,
	type = JmsJndiDestinationAsset.TYPE,
	categoryI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.category.jms",
	typeI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.type.jms.destination",
	classI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.class.jms.jndi.queue",
	descriptionI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.desc.jms.jndi.queue")
@JndiLookupAssetClass(lookupBaseClass="javax.jms.Queue")
public class JmsJndiQueueAsset extends JmsJndiDestinationAsset  {
	@NonNls
	public static final String TAG = "JndiQueue";
	private final static SpecPayload<String> FIELD_SPEC_NAME = new  SpecStringPayload("Name", ModuleMessaging.resources.get("autogen.messaging.asset.JmsJndiQueueAsset.str.1"),	ModuleMessaging.resources.get("autogen.messaging.asset.JmsJndiQueueAsset.str.0"), Spec.CATEGORY_BASIC);

	public JmsJndiQueueAsset() {
		super(FIELD_SPEC_NAME.cloneMetaData());
		// The local setTopic does nothing, so the base flag is set through super.
		super.setTopic(false);
	}

	@Override
	public Asset<Destination> deepClone() {
		// A fresh queue asset is the clone target, so the parent's deepClone, which copies the
		// topic flag, is never used.
		return super.copyTo(new JmsJndiQueueAsset());
	}

	@Override
	public boolean isTopic() {
		return false;
	} 

	@Override
	public void setTopic(boolean isTopic) {
		//noop
	}

	@Override
    public boolean readFromTestNode(AssetContext ctx, TestNode node,TestExec exec) {
		if(!super.readFromTestNodeInternal(ctx, node, exec))
			return false;
		// super.isTopic() reads the base flag rather than the override that always returns false;
		// a base value of true makes the read report false even though the lookup name has already
		// been stored.
		if(super.isTopic())
			return false;
		
		return true;
	}
		
	//**************************************
	//******VseCarrier Save/Restore**********
	//**************************************
	@Override
	public boolean readFromVseCarrier(AssetContext ctx, IBodyCarrier vseCarrier, TestExec exec) {
		if(!super.readFromVseCarrierInternal(ctx, vseCarrier, exec))
				return false;
		// Same base-flag check as for test nodes, applied after the carrier's destination has been
		// read.
		if(super.isTopic())
			return false;
		return true;
	}
	
	@Override
	public boolean equals(Object obj) {
	
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
	
		return super.hashCode();
	}
        


}
