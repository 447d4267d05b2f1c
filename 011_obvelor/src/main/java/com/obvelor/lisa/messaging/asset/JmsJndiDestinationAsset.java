/*
 * Describes a JMS destination found by JNDI lookup name and hands its context, lookup name and
 * object creation to a JndiLookupAssetDelegate. createInstance checks the looked-up object against
 * the topic flag whenever that flag is set. The asset moves its lookup name into and out of
 * GeneralJndiJmsStep test nodes and VSE carriers, choosing the step field by whether the context
 * is a producer, consumer or reply-to action. The public readFrom methods return false; subclasses
 * call the Internal variants and add their own checks. After an XML read, readXmlResolve replaces
 * this generic asset with a topic or queue asset according to isTopic.
 */
package com.obvelor.lisa.messaging.asset;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.api.annotations.asset.AssetClassUsage;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.ReadXmlResolveTypeModel;
import com.obvelor.lisa.asset.RuntimeAsset;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.spec.SpecStringPayload;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.esb.jndi.GeneralJndiJmsStep;
import com.obvelor.lisa.jndi.asset.JndiLookupAsset;
import com.obvelor.lisa.jndi.asset.JndiLookupAssetDelegate;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.util.ParameterList;

import java.util.Arrays;
import java.util.List;

import javax.jms.Destination;
import javax.jms.Queue;
import javax.jms.Topic;
import javax.naming.Context;

import org.w3c.dom.Element;

@AssetClass(
		tag = JmsJndiDestinationAsset.TAG,
		type = JmsJndiDestinationAsset.TYPE,
		usages = AssetClassUsage.HIDDEN,
		categoryI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.category.jms",
		typeI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.type.jms.destination",
		classI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.class.jms.jndi.destination",
		descriptionI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.desc.jms.jndi.destination")
public class JmsJndiDestinationAsset extends AbstractJmsDestinationAsset implements RuntimeAsset<Destination>, JndiLookupAsset<Destination>, ReadXmlResolveTypeModel<Destination,Asset<Destination>> {

	@NonNls
	public static final String TAG = "JndiDestination";
	@NonNls
	public static final String TYPE = "javax.jms.Destination";
	
	/**
	 * Holds the JNDI context asset and the lookup name; each JNDI accessor below forwards to it.
	 */
	private final JndiLookupAssetDelegate jndi;
	private final static SpecPayload<String> FIELD_SPEC_NAME = new  SpecStringPayload("Name", ModuleMessaging.resources.get("autogen.messaging.asset.JmsJndiDestinationAsset.str.2"),	ModuleMessaging.resources.get("autogen.messaging.asset.JmsJndiDestinationAsset.str.3"), Spec.CATEGORY_BASIC);

	public JmsJndiDestinationAsset() {
		this(FIELD_SPEC_NAME.cloneMetaData());
	}
	
	/**
	 * Subclasses pass their own name parameter metadata, so the lookup name field carries their
	 * labels.
	 */
	public JmsJndiDestinationAsset(SpecPayload<String> lookupName) { 
		super();
		jndi = new JndiLookupAssetDelegate(lookupName);
	}

	/**
	 * Only the JNDI context and the lookup name are offered as parameters; the topic flag is not
	 * among them.
	 */
	protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
		return Arrays.asList(
			jndi.getJndiContextSpecParameter(),
			jndi.getLookupNameSpecParameter());
	}
	
	@Override
	public Asset<Destination> deepClone() {
		JmsJndiDestinationAsset clone = new JmsJndiDestinationAsset(jndi.getLookupNameSpecParameter().cloneMetaData());
		// The topic flag is copied only for this exact class; the queue subclass fixes the flag
		// itself and overrides deepClone.
		if (this.getClass() == JmsJndiDestinationAsset.class){
			isTopic.copyValueTo(clone.isTopic);
		}
		return super.copyTo(clone);
	}

	@Override
	public String getDestinationName() {
		// Both the destination name and generateName are simply the lookup name.
		return jndi.getLookupName();
	}

	@Override
	public Destination createInstance(AssetContext ctx, ProgressCallback cb) throws LisaException {
		Destination obj = jndi.createInstance(ctx, Destination.class, cb);
		// A null topic flag means no kind was declared, so any Destination is accepted. Otherwise
		// a topic asset needs a Topic and a queue asset a Queue; e.g. isTopic true with a Queue
		// returned from JNDI throws.
		if (getTopic() == null){
			return obj;
		} else {
			if (isTopic() && !(obj instanceof Topic))
				throw new LisaException(ModuleMessaging.resources.get("autogen.messaging.asset.JmsJndiDestinationAsset.str.0", AssetUtils.getAssetName(ctx, this), obj.getClass()), null);		
			if ( !isTopic() && !(obj instanceof Queue))
				throw new LisaException(ModuleMessaging.resources.get("autogen.messaging.asset.JmsJndiDestinationAsset.str.1", AssetUtils.getAssetName(ctx, this), obj.getClass()), null);		
			return obj;
		}
	}

	//-- JNDI Stuff----------------------------------------------------------------------------------------
	
	@Override
	public boolean isInstanceOpen(AssetContext ctx, Destination instance, ProgressCallback cb) throws LisaException {
		return true;
	}
	
	@Override
	public void closeInstance(AssetContext ctx, Destination instance, ProgressCallback cb) throws LisaException {
	}

	@Override
	public Asset<? extends Context> getJndiContextAsset() {
		return jndi.getJndiContextAsset();
	}

	@Override
	public void setJndiContextAsset(Asset<? extends Context> asset) {
		jndi.setJndiContextAsset(asset);
	}

	@Override
	public String getLookupName() {
		return jndi.getLookupName();
	}

	@Override
	public void setLookupName(String lookupName) {
		jndi.setLookupName(lookupName);
	}

	@Override
	public TestNode createTestNode(AssetContext ctx) {
    	return new GeneralJndiJmsStep();
    }

	@Override
	public String generateName(AssetContext ctx) {
		return jndi.getLookupName();
	}	
	
	//******************************
	//******Xml Save/Restore********
	//******************************
	@Override
	public void readFromXml(AssetContext ctx, Element el) throws LisaException {
		super.readFromXml(ctx, el);
		// The topic flag is read from XML only for this class, mirroring deepClone; readXmlResolve
		// then uses it to pick the concrete subclass.
		if (this.getClass() == JmsJndiDestinationAsset.class){
			isTopic.readFromXml(ctx, el);
		}
	}
	//******************************
	//*****TestNode Save/Restore****
	//******************************
	public boolean readFromTestNode(AssetContext ctx, TestNode node, TestExec exec) {
		// This class itself never reads from a test node; subclasses call readFromTestNodeInternal
		// instead.
		return false; 
	}
	protected boolean readFromTestNodeInternal(AssetContext ctx, TestNode node, TestExec exec) {
		if (! (node instanceof GeneralJndiJmsStep) )
			return false;
		if (! super.readFromTestNode(ctx, node, exec) )
			return false;
		
		String destinationValue;
		GeneralJndiJmsStep jnode = (GeneralJndiJmsStep)node;
    	// Producer is checked before consumer, so a context matching both reads the publish
    	// destination; any other action type reads nothing.
    	if(JmsAssetConstants.isProducerActionType(ctx)) {
    		destinationValue = AssetUtils.evaluateValue(exec, jnode.getPublishDestination());
    	} else if(JmsAssetConstants.isConsumerActionType(ctx)) {
    		destinationValue = AssetUtils.evaluateValue(exec, jnode.getSubscribeDestination());
    	} else {
    		return false;
    	}
		if (destinationValue != null && !destinationValue.startsWith("session://")){
			jndi.setLookupName(destinationValue);
			return true;
		}

		return false;
	}
	

	@Override
	public void writeToTestNode(AssetContext ctx, TestNode node, 	ParameterList config, ParameterList dataset) throws LisaException {
		super.writeToTestNode(ctx, node, config, dataset);
		GeneralJndiJmsStep jnode = AssetUtils.ensureClass(node, GeneralJndiJmsStep.class);
		// The key is the asset's registered prefix plus a dot; getPropertyOrValue resolves
		// "destination" under it against config.
		String propName =  ctx.getAssetPrefixRegistry().getPrefix(ctx, this) + ".";
		
    	// The three checks are independent, so a context matching several action types fills each
    	// matching step field with the same value.
    	if(JmsAssetConstants.isConsumerActionType(ctx)) {
    		jnode.setSubscribeDestination(AssetUtils.getPropertyOrValue(jndi.getLookupName(), propName, "destination", config));
		}
		if(JmsAssetConstants.isProducerActionType(ctx)) {
			jnode.setPublishDestination(AssetUtils.getPropertyOrValue(jndi.getLookupName(), propName, "destination", config));
		}
		if(JmsAssetConstants.isReplyToActionType(ctx)) {
			jnode.setReplyToName(AssetUtils.getPropertyOrValue(jndi.getLookupName(), propName, "destination", config));
		}
		
	}
        
	//**************************************
	//******VseCarrier Save/Restore**********
	//**************************************
	@Override
	public void writeToVseCarrier(AssetContext ctx, IBodyCarrier vseCarrier, ParameterList config) throws LisaException {
		super.writeToVseCarrier(ctx, vseCarrier, config);
		String propName =  ctx.getAssetPrefixRegistry().getPrefix(ctx, this) + ".";
		// The same resolved value goes into the carrier's destination metadata and, for a Request,
		// also becomes its operation.
		vseCarrier.getMetaData().setParameterValue("destination", AssetUtils.getPropertyOrValue(jndi.getLookupName(), propName, "destination", config));
		if (vseCarrier instanceof Request)
			((Request)vseCarrier).setOperation(AssetUtils.getPropertyOrValue(jndi.getLookupName(), propName, "destination", config));
	}
		
	/**
	 * Same pattern as for test nodes: the public reader returns false and subclasses use
	 * readFromVseCarrierInternal.
	 */
	public boolean readFromVseCarrier(AssetContext ctx, IBodyCarrier vseCarrier, TestExec exec) {
		return false; 
	}
	protected boolean readFromVseCarrierInternal(AssetContext ctx,	IBodyCarrier vseCarrier, TestExec exec) {
		if (! super.readFromVseCarrier(ctx, vseCarrier, exec) )
			return false;
		
    	String destinationValue = AssetUtils.evaluateValue(exec, vseCarrier.getMetaData().get("destination"));
    	if (destinationValue != null && !destinationValue.startsWith("session://")){
    		jndi.setLookupName(destinationValue);
    		return true;
    	}
    	return false;
	}

	@Override
	public JmsJndiDestinationAsset readXmlResolve(AssetContext ctx) {
		
		// Creates a JmsJndiTopicAsset or JmsJndiQueueAsset according to isTopic, copies this
		// asset's state into it, and returns it in place of this one.
		final JmsJndiDestinationAsset d = isTopic() ? new JmsJndiTopicAsset() : new JmsJndiQueueAsset();
		this.copyTo(d);
		return d;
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
