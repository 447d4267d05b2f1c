package com.obvelor.lisa.messaging.asset;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.api.annotations.asset.AutoConfigurableAssetClass;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.AutoConfigurableAsset;
import com.obvelor.lisa.asset.InstanceDifferentiatedAsset;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;

import java.util.List;

import javax.jms.Destination;

/**
 * An {@link Asset} representing a temporary {@link javax.jms.Queue}.
 */
@AssetClass(tag = JmsTempQueueAsset.TAG,  // NON-NLS
            type = JmsTempDestinationAsset.TYPE,
            subTypes = {"javax.jms.Queue", "javax.jms.TemporaryQueue" },
            categoryI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.category.jms",
            typeI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.type.jms.destination",
            classI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.class.jms.destination.temp.queue",
            descriptionI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.desc.jms.destination.temp.queue")
@AutoConfigurableAssetClass(parameterTypes = "javax.jms.Session")
public class JmsTempQueueAsset extends JmsTempDestinationAsset implements
		InstanceDifferentiatedAsset<Destination>, AutoConfigurableAsset<Destination> {
	
	@NonNls
    public static final String TAG = "TemporaryQueue";
	
	/**
	 * Default Constructor
	 */
	public JmsTempQueueAsset() {
        // The superclass setter is used because setTopic is overridden here as a no-op.
        super.setTopic( false );
	}

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public Asset<Destination> deepClone() {
        // copyTo keeps the identity hashcode, so a clone still matches for equalsInstance.
        return super.copyTo( new JmsTempQueueAsset() );
    }

    /**
	 * Create a name based on the session asset that may be used as the
	 * default asset name for a newly added asset.
	 * 
	 * @param context {@link AssetContext} used to resolve the session asset name
	 * @return {@link String} used as the default {@link Asset} name
	 */
	@Override
    public String generateName( AssetContext context ) {
		return ModuleMessaging.resources.get( "autogen.messaging.asset.JmsTempQueueAsset.str.0", new String[]{ AssetUtils.getAssetName( context, getSessionAsset() )}); // NON-NLS
	}

	/**
	 * Always <code>false</code> for a temporary {@link javax.jms.Queue}.
	 */
	@Override
    public boolean isTopic() {
		// This is fixed to false no matter what state was read, which is why the read methods
		// check super.isTopic().
		return false;
	}

    /**
	 * Ignored, as this {@link Asset} is always a temporary {@link javax.jms.Queue}.
	 */
	@Override
    public void setTopic( boolean isTopic ) {
	    // NOP
	}

    /**
     * Read in a test node
     *
     * @param context
     * @param testNode
     * @param exec
     * @return <code>true</code> if read and the destination is a queue
     */
    @Override
    public boolean readFromTestNode( AssetContext context, TestNode testNode, TestExec exec ) {
        // The read fails unless the stored destination is temporary.
        if (!super.readFromTestNodeInternal( context, testNode, exec )) return false;
        // super.isTopic() reports the value read from the source, so a topic source is rejected.
        return !super.isTopic();
    }

    /**
     * Read from BC
     *
     * @param context
     * @param body
     * @param exec
     * @return <code>true</code> if read and the destination is a queue
     */
    @Override
    public boolean readFromVseCarrier( AssetContext context, IBodyCarrier body, TestExec exec ) {
        // The read fails unless the stored destination is temporary.
        if (!super.readFromVseCarrierInternal( context, body, exec )) return false;
        // A temporary topic found in the body carrier is rejected by this queue asset.
        return !super.isTopic();
    }

    /**
     * Validate parametes and initialize the asset
     *
     * @param context
     * @param params
     * @return <code>true</code> if the session asset was accepted
     * @throws LisaException 
     */
    @Override
    public boolean autoConfigure( AssetContext context, List<Asset<?>> params ) throws LisaException {
        // The base method accepts the session when it can take the COMMON or POINT_TO_POINT
        // domain.
        return super.autoConfigure( context, params );
    }

    /**
     * Delegates to the superclass implementation.
     */
    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    /**
     * Delegates to the superclass implementation.
     */
    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
