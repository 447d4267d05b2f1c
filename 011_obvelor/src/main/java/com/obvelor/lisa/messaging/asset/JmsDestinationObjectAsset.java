/*
 * Wraps a live JMS Destination object, such as a reply-to destination met at run time, as an asset
 * that hands back that same object instead of building one. setDestination derives the topic and
 * temporary flags, the name value and the asset info name from the object, and records its
 * identity hash code. Only that hash code is written to and read from XML. The destination field
 * is transient, so a restored asset has no object: createInstance throws and isTemp reports true.
 * equalsInstance uses the hash code to tell apart assets whose base state is equal but whose
 * destinations are different objects.
 */
package com.obvelor.lisa.messaging.asset;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.api.annotations.asset.AssetClassUsage;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetInfo;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.InstanceDifferentiatedAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.RuntimeAsset;
import com.obvelor.lisa.asset.RuntimePolicy;
import com.obvelor.lisa.asset.RuntimePolicyAdapter;
import com.obvelor.lisa.asset.RuntimeScope;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.spec.SpecStringPayload;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;

import javax.jms.Destination;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;

import org.w3c.dom.Element;

/**
 * An instance-only destination asset in JMS.
 */
@AssetClass(
	tag = JmsDestinationObjectAsset.TAG,
	type = "javax.jms.Destination",
	usages = AssetClassUsage.HIDDEN,
	categoryI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.category.jms",
	typeI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.type.jms.destination",
	classI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.class.jms.destination.replyto",
	descriptionI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.desc.jms.destination.replyto")
public class JmsDestinationObjectAsset extends AbstractJmsDestinationAsset implements	InstanceDifferentiatedAsset<Destination>, RuntimeAsset<Destination> {
	@NonNls
	public static final String	TAG						= "ReplyToDestination";

	@NonNls
	private static final String	TAG_HASHCODE			= "HashCode";
	@NonNls
	private static final String	TAG_NAME				= "Name";

	/**
	 * Metadata template for the Name parameter; each instance clones it into the name field below.
	 */
	protected final static SpecPayload<String>	FIELD_SPEC_NAME			= new SpecStringPayload(TAG_NAME, ModuleMessaging.resources.get("autogen.messaging.asset.JmsSessionDestinationAsset.str.4"),	ModuleMessaging.resources.get("autogen.messaging.asset.JmsSessionDestinationAsset.str.5"), Spec.CATEGORY_BASIC);
	private SpecPayload<String>				name 					= FIELD_SPEC_NAME.cloneMetaData();

	/**
	 * System identity hash of the wrapped destination, or null when none is known; it is the only
	 * per-object state kept in XML and the key compared by equalsInstance.
	 */
	private Integer							identityHashcode;

	/**
	 * Neither serialized nor written to XML, so it is present only on an asset built or set at run
	 * time; deepClone shares the same reference.
	 */
	private transient Destination			destination;

	public JmsDestinationObjectAsset() {
		super();
	}

	/**
	 * Leaves the destination null, so createInstance throws until setDestination supplies one.
	 */
	public JmsDestinationObjectAsset(Integer hashCode) {
		super();
		this.identityHashcode = hashCode;
	}

	public JmsDestinationObjectAsset(Destination dest) {
		super();
		this.setDestination(dest);
	}

	/**
	 * Exposes the name together with the inherited topic and temporary flags, in that order.
	 */
	protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
		return Arrays.asList(name, isTopic, isTemp);
	}

	public void evaluate(AssetContext ctx, TestExec exec, ProgressCallback cb) throws LisaException {
		// noop
	}

	public void verifyEnvironment(AssetContext ctx, ProgressCallback cb)	throws LisaException {
		// noop
	}

	@Override
	public String getDestinationName() {
		return JmsAssetConstants.getDestinationName(destination);
	}
	
	/**
	 * Returns the held object itself on every call; nothing is looked up, so an asset without a
	 * destination fails here with a LisaException.
	 */
	public Destination createInstance(AssetContext ctx, ProgressCallback progress)	throws LisaException {
		if (destination == null)
			throw new LisaException(ModuleMessaging.resources.get("autogen.messaging.asset.JmsDestinationObjectAsset.str.0"), null);
		return destination;
	}

	/**
	 * The asset did not create the destination, so it always reports it open and closeInstance
	 * does nothing.
	 */
	public boolean isInstanceOpen(AssetContext ctx, Destination instance,	ProgressCallback progress) throws LisaException {
		return true;
	}

	public void closeInstance(AssetContext ctx, Destination instance, ProgressCallback progress) throws LisaException {
		// noop
	}

	/**
	 * The clone gets the same hash code and the same Destination reference; super.copyTo then
	 * fills in the base state and its result is returned.
	 */
	public Asset<Destination> deepClone() {
		JmsDestinationObjectAsset clone = new JmsDestinationObjectAsset();
		clone.identityHashcode = this.identityHashcode;
		clone.destination = this.destination;
		return super.copyTo(clone);
	}

	public int getIdentityHashcode() {
		return identityHashcode;
	}

	public void setIdentityHashcode(Integer identityHashcode) {
		this.identityHashcode = identityHashcode;
	}

	public Destination getDestination() {
		return destination;
	}

	/**
	 * A null argument clears the field but leaves the hash code, flags and name from any earlier
	 * destination unchanged.
	 */
	public void setDestination(Destination destination){
		this.destination = destination;
		if (this.destination != null){
			this.setIdentityHashcode(System.identityHashCode(this.destination));  //adding this to make sure the hashcode is populated on the JmsDestinationObjectAsset.
			this.setTopic((destination instanceof Topic));
			// TemporaryTopic extends Topic, so a temporary topic sets both flags; a TemporaryQueue
			// gives temp true and topic false.
			this.setTemp(destination instanceof TemporaryQueue || destination instanceof TemporaryTopic);
			AssetInfo ai = AssetUtils.getAssetInfo(this);
			String n = JmsAssetConstants.getDestinationName(destination);
			this.name.setValueInstance(n);
			// The name value may stay null, but the asset info always gets a name, using a
			// localized default when none could be derived.
			ai.setName(n != null ? n : ModuleMessaging.resources.get("autogen.messaging.asset.JmsDestinationObjectAsset.str.2"));
		}
	}

	public String getPrefix(AssetContext ctx) {
		return "replyto";
	}

	/**
	 * A stored name wins; otherwise one of four localized labels is chosen from the flags, e.g.
	 * temp true and topic false selects the second.
	 */
	public String generateName(AssetContext ctx) {
		String name = this.name.getValueInstance();
		if (name != null)
			return name;

		boolean temp = isTemp();
		boolean topic = isTopic();

		return temp 
			? topic 
				? ModuleMessaging.resources.get("autogen.messaging.asset.JmsDestinationObjectAsset.str.0")
				: ModuleMessaging.resources.get("autogen.messaging.asset.JmsDestinationObjectAsset.str.1")
			: topic 
				? ModuleMessaging.resources.get("autogen.messaging.asset.JmsDestinationObjectAsset.str.2")
				: ModuleMessaging.resources.get("autogen.messaging.asset.JmsDestinationObjectAsset.str.3");
	}


	/**
	 * With no live destination, for example after reading from XML, the asset counts as temporary,
	 * which also steers generateName into its temporary branches.
	 */
	public boolean isTemp() {
		if (this.destination == null)
			return true;
		else
			return super.isTemp();
	}

	public boolean isTopic() {
		return super.isTopic();
	}

	//******************************
	//******Xml Save/Restore********
	//******************************
	@Override
	public void readFromXml(AssetContext ctx, Element el) throws LisaException {
		super.readFromXml(ctx, el);
		String tmp;
		// A missing HashCode element resets the field to null rather than keeping an earlier
		// value; non-numeric text makes Integer.parseInt throw NumberFormatException.
		if ((tmp = XMLUtils.findChildGetItsText(el, TAG_HASHCODE)) != null)
			this.identityHashcode = Integer.parseInt(tmp);
		else
			this.identityHashcode = null;
	}

	@Override
	public void writeToXml(AssetContext ctx, PrintWriter out) {
		// The HashCode element is written before the base content, and only when a hash is known,
		// matching the optional read above.
		if (this.identityHashcode != null) {
			XMLUtils.streamTagAndChild(out, TAG_HASHCODE, this.identityHashcode.toString());
		}
		super.writeToXml(ctx, out);
	}

	//******************************
	//*****TestNode Save/Restore****
	//******************************
	
	public boolean readFromTestNode(AssetContext ctx, TestNode node, TestExec exec) {
		//noop
		return false; 
	}

	
	/**
	 * This asset is never restored from a test node or carrier, so both readers return false and
	 * createTestNode supplies no node.
	 */
	public boolean readFromVseCarrier(AssetContext ctx, IBodyCarrier vseCarrier, TestExec exec) {
		//noop
		return false; 
	}

	public TestNode createTestNode(AssetContext ctx) {
		return null;
	}

	@Override
	public void writeToTestNode(AssetContext ctx, TestNode node, ParameterList pl, ParameterList dataset) throws LisaException {
		super.writeToTestNode(ctx, node, pl, dataset);
	}

	/**
	 * Shared by all instances; it answers zero for the maximum idle time whatever the scope, entry
	 * or counts.
	 */
	private static final RuntimePolicyAdapter DESTINATION_OBJECT_RUNTIME_POLICY = new RuntimePolicyAdapter() {
		public <C> long getMaxIdleTime(AssetContext ctx, Asset<? extends C> asset, RuntimeScope scope, C runtimeEntry, RuntimePolicy.AssetNode node, int maxActiveCount, long lastMaxIdleTime) {
			return 0;
		}
	};

	public RuntimePolicy getRuntimePolicy() {
		return DESTINATION_OBJECT_RUNTIME_POLICY;
	}

	/**
	 * Base equality must hold first; the identity hashes must then match, with two nulls counting
	 * as a match.
	 */
	public boolean equalsInstance(Asset<?> asset2) {
		if (! this.equals(asset2) )
			return false;
		JmsDestinationObjectAsset test = (JmsDestinationObjectAsset)asset2;
		if (! (this.identityHashcode != null ? this.identityHashcode.equals(test.identityHashcode) : test.identityHashcode == null ))  return false;
		return true;
	}



	/**
	 * The identity hash field is not part of equals or hashCode; equalsInstance is where it
	 * counts.
	 */
	@Override
	public boolean equals(Object o) {
		return super.equals(o);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}
}
