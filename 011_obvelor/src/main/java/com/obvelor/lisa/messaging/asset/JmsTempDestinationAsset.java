package com.obvelor.lisa.messaging.asset;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.api.annotations.asset.AssetClassUsage;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.InstanceDifferentiatedAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.ProgressUtils;
import com.obvelor.lisa.asset.ReadXmlResolveTypeModel;
import com.obvelor.lisa.asset.RuntimePolicy;
import com.obvelor.lisa.asset.RuntimePolicyAdapter;
import com.obvelor.lisa.asset.RuntimeScope;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.List;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Session;

import org.w3c.dom.Element;

/**
 * Base asset for temporary destinations (Queues and Topics). Normally the
 * concrete {@link JmsTempQueueAsset} or {@link JmsTempTopicAsset} is used
 * instead of this class.
 * <p>
 * This asset defines the type <code>javax.jms.Destination</code>.
 */
@AssetClass(tag = JmsTempDestinationAsset.TAG,  // NON-NLS
            type = JmsTempDestinationAsset.TYPE,
            usages = {AssetClassUsage.HIDDEN},
            categoryI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.category.jms",
            typeI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.type.jms.destination",
            classI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.class.jms.destination.temp",
            descriptionI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.desc.jms.destination.temp")
public class JmsTempDestinationAsset extends AbstractJmsSessionDestinationAsset implements
		InstanceDifferentiatedAsset<Destination>, ReadXmlResolveTypeModel<Destination, Asset<Destination>> {
	
	@NonNls
    public static final String TAG = "TemporaryDestination";
	@NonNls
    public static final String TYPE = "javax.jms.Destination";
	
	@NonNls
    private static final String TAG_HASHCODE = "HashCode";

	/**
	 * {@link RuntimePolicy} used by all {@link JmsTempDestinationAsset} and its descendants.
	 */
	public static final RuntimePolicy TEMP_DEST_RUNTIME_POLICY = new RuntimePolicyAdapter() {
		// Temporary destinations are not searched for reuse beyond the model scope, whatever scope
		// the caller passes in.
		public RuntimeScope getReuseSearchDepth(AssetContext context, Asset<?> asset, RuntimeScope runtimeScope) {
			return RuntimeScope.MODEL;
		}
	};

	/**
	 * {@link SpecParameter} List containing a single reference to the
	 * parent session {@link Asset}.
	 */
	protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
		// The session asset is the only spec parameter, so a temporary destination is identified
		// by its session.
		return Collections.singletonList(sessionAsset);
	}

	/**
	 * {@inheritDoc}
	 *
	 */
	@Override
    public Asset<Destination> deepClone() {
		// A plain base instance is built here; readXmlResolve turns it into the queue or topic
		// subclass.
		return copyTo(new JmsTempDestinationAsset());
	}

    /**
     * Copy the state of this asset, including the identity hashcode, into the
     * given asset.
     *
     * @param copy the asset to copy into
     * @return the copied asset
     */
    protected Asset<Destination> copyTo( JmsTempDestinationAsset copy ) {
        // The identity hashcode is copied before the superclass state so clones keep their
        // instance identity for equalsInstance.
        copy.identityHashcode = identityHashcode;
        return super.copyTo( copy );
    }

    /**
	 * Get a placeholder destination name for use during configuration only.
	 * 
	 * @return {@link String} name for use during configuration
	 */
	@Override
    public String getDestinationName() {
		// This name is only a placeholder; the provider names a temporary destination when it is
		// created.
		return "Temp-" + (isTopic() ? "Topic" : "Queue");
	}
	
	/**
	 * Called to create a new temporary {@link Destination} on the session
	 * of this asset.
	 * 
	 * @param context {@link AssetContext} used to resolve the session {@link Asset}
	 * @param cb which to report any progress. May be null if updates are not required.
	 * @return A newly created {@link Destination} object.
	 * @exception LisaException if there are any problems creating a
	 *     {@link Destination} with the provider.
	 */
	@Override
    @SuppressWarnings( "deprecation" )
    public Destination createInstance( AssetContext context, ProgressCallback cb ) throws LisaException {
		// The session's domain is checked before it is opened.
		checkSessionDomain( context );
		
		// Opening the session uses the first half of the progress range, 0.0 to 0.5; the create
		// call is reported at 0.5.
		Session session = context.getAssetRuntime().openAsset( context,
			getSessionAsset(), ProgressUtils.wrap( cb, 0.0, 0.5 ));
		
		Destination retval;
		if (isTopic()) {
			if (cb != null) {
				// notify the user that the
				// createTemporaryTopic method is in progress
				cb.setDeterminate(0.5);
				cb.setStatus(ModuleMessaging.resources.get(
					"autogen.messaging.asset.JmsTempDestinationAsset.str.3", new String[0])); // NON-NLS
			}
            try {
                // A JMSException here is wrapped in a LisaException that carries the asset name
                // and the provider message.
                retval = session.createTemporaryTopic();
            } catch (JMSException e) {
                throw new LisaException(ModuleMessaging.resources.get(
		            "autogen.messaging.asset.JmsTempDestinationAsset.str.0", new String[]{AssetUtils.getAssetName(context, this), e.getMessage()}), e); // NON-NLS
            }
        } else {
			if (cb != null) {
				// notify the user that the
				// createTemporaryQueue method is in progress
				cb.setDeterminate(0.5);
				cb.setStatus(ModuleMessaging.resources.get(
					"autogen.messaging.asset.JmsTempDestinationAsset.str.4", new String[0])); // NON-NLS
			}
			try {
                // Same wrapping as the topic branch, but with the queue message key.
                retval = session.createTemporaryQueue();
            } catch (JMSException e) {
                throw new LisaException(ModuleMessaging.resources.get(
		            "autogen.messaging.asset.JmsTempDestinationAsset.str.1", new String[]{AssetUtils.getAssetName(context, this), e.getMessage()}), e); // NON-NLS
            }
        }

		return retval;
	}

	/**
	 * The Identity HashCode of a Temporary {@link Destination}, read from and
	 * written to XML.
	 */
	private Integer identityHashcode;

	/**
	 * Get the identity hashcode of this temporary {@link Destination}.
	 */
	public int getIdentityHashcode() {
	    // This throws NullPointerException when no HashCode element was read from XML, because the
	    // field stays null.
	    return identityHashcode.intValue();
    }

	/**
	 * Constructor for creating a generic temporary {@link Destination} that
	 * may be either a {@link javax.jms.Queue} or a {@link javax.jms.Topic}.
	 * <p>
	 * Normally {@link JmsTempQueueAsset} or {@link JmsTempTopicAsset} is
	 * used instead.
	 */
	public JmsTempDestinationAsset() {
		// The superclass setter is called because this class overrides setTemp as a no-op.
		super.setTemp( true );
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
		return ModuleMessaging.resources.get( "autogen.messaging.asset.JmsTempDestinationAsset.str.2", new String[]{ AssetUtils.getAssetName( context, getSessionAsset() )}); // NON-NLS
	}

	/**
	 * Always <code>true</code> for a temporary {@link Destination}.
	 */
	@Override
    public boolean isTemp() {
		return true;
	}

	/**
	 * Ignored, as this {@link Asset} is always a temporary {@link Destination}.
	 */
	@Override
    public void setTemp( boolean isTemp ) {
	    // NOP
	}

    /**
     * Read in a test node
     *
     * @param context
     * @param testNode
     * @param exec
     * @return <code>true</code> if read and the destination is temporary
     */
    protected boolean readFromTestNodeInternal( AssetContext context, TestNode testNode, TestExec exec ) {
        // The superclass reads are called directly because readFromTestNode in this class always
        // returns false.
        if (!super.readFromTestNode( context, testNode, exec )) return false;
        // super.isTemp() reports the value that was read, not the constant true returned by the
        // override.
        return super.isTemp();
    }

    /**
     * Read in BC
     *
     * @param context
     * @param body
     * @param exec
     * @return <code>true</code> if read and the destination is temporary
     */
    public boolean readFromVseCarrierInternal( AssetContext context, IBodyCarrier body, TestExec exec ) {
        // Same pattern as readFromTestNodeInternal, but for a VSE body carrier.
        if (!super.readFromVseCarrier( context, body, exec )) return false;
        return super.isTemp();
    }

    /**
     * Read from a Test Node
     */
    @Override
    public boolean readFromTestNode( AssetContext context, TestNode testNode, TestExec exec ) {
        // this asset should not be used directly.
        return false;
    }

    /**
     * Read from a BC
     */
    @Override
    public boolean readFromVseCarrier( AssetContext context, IBodyCarrier body, TestExec exec ) {
        // this asset should not be used directly.
        return false;
    }

    /**
     * Read from an XML Element
     */
    @Override
    public void readFromXml( AssetContext context, Element e ) throws LisaException {
        super.readFromXml( context, e );
        String text;
        // A missing HashCode element clears the field, so a reused asset drops any old value.
        if (null != (text = XMLUtils.findChildGetItsText( e, TAG_HASHCODE ))){
            // Non-numeric text here throws NumberFormatException.
            identityHashcode = Integer.valueOf( text );
        }
        else {
            identityHashcode = null;
        }
    }

    /**
     * Write to an XML Writer
     */
    @Override
    public void writeToXml( AssetContext context, PrintWriter pw ) {
	    // The HashCode element is written only when a value is set, which matches readFromXml
	    // treating its absence as null.
	    if (identityHashcode != null) {
			XMLUtils.streamTagAndChild(pw, TAG_HASHCODE, identityHashcode.toString());
	    }
        super.writeToXml( context, pw );
    }

    /**
     * Validate parametes and initialize the asset
     *
     * @param context
     * @param params
     * @return <code>true</code> if the session asset was accepted
     * @throws LisaException 
     */
    protected boolean autoConfigure( AssetContext context, List<Asset<?>> params ) throws LisaException {
        // should get called with a session asset
        Asset<? extends Session> param = (Asset<? extends Session>)params.get( 0 );
        // The domain is tried on a dereferenced clone, but the original param reference is what
        // gets stored.
        Asset<? extends Session> deExpr = AssetUtils.cloneAndDereferenceAsset(
                                    context, param );
        if (deExpr instanceof JmsDomainAwareAsset) {
            JmsDomainAwareAsset domAware = (JmsDomainAwareAsset)deExpr;
            // COMMON is tried first; the topic or queue specific domain is tried only if COMMON is
            // refused.
            if ((domAware.setRuntimeDomain( JmsDomain.COMMON ))
                || (domAware.setRuntimeDomain( isTopic() ? JmsDomain.PUB_SUB : JmsDomain.POINT_TO_POINT ))){
                    setSessionAsset( param );
                return true;
            }
        } else {
	        // not domain aware, so just set the session
	        setSessionAsset( param );
            return true;
        }
        // Both domains were refused, so the session is not set.
        return false;
    }

    /**
     * Implement {@link InstanceDifferentiatedAsset}. Two assets are considered
     * {@link #equalsInstance equal} if all the following are true:
     *
     * <ul>
     *   <li><code>this.equals( otherAsset )</code> returns true.</li>
     *   <li><code>this.identityHashCode</code> equals
     *   <code>otherAsset.identityHashCode</code>.</li>
     * </ul>
     *
     * @param instance
     * @return <code>true</code> if this and instance are
     *     runtime equal.
     */
    public boolean equalsInstance( Asset<?> instance ) {
        if (!equals( instance )) return false;

        // The cast is safe only if equals rejects other classes, which depends on the superclass
        // equals.
        JmsTempDestinationAsset casted = (JmsTempDestinationAsset) instance;

        // A null on both sides counts as equal; a null on only one side does not.
        if (identityHashcode != null
            ? !identityHashcode.equals( casted.identityHashcode )
            : casted.identityHashcode != null){
            return false;
        }

        return true;
    }

    /**
     * Resolve to the concrete temporary Topic or Queue asset.
     */
    public JmsTempDestinationAsset readXmlResolve(final AssetContext context)
    {
        final JmsTempDestinationAsset concreteDestSubtype =
            isTopic() ? new JmsTempTopicAsset() : new JmsTempQueueAsset();

        // The topic flag was already fixed by the subclass constructor, and the copy keeps the
        // identity hashcode.
        copyTo(concreteDestSubtype);

        return concreteDestSubtype;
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

    /**
	 * Returns the {@link RuntimePolicy} for this asset, which limits the
	 * reuse search depth to the model scope.
	 */
	@Override
    public RuntimePolicy getRuntimePolicy() {
		return TEMP_DEST_RUNTIME_POLICY;
	}
}
