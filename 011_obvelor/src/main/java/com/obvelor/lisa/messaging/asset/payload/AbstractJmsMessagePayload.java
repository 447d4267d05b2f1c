/*
 * Abstract base for payloads that describe a JMS message as a set of spec parameters: a
 * destination, a reply-to, headers, custom properties and a session. createInstance opens the
 * session, asks the subclass for the concrete message through createMessageObject, then copies
 * headers, reply-to and properties onto it with setHeadersAndProperties. The same per-instance
 * header and property maps are filled from received messages, test nodes and VSE carrier metadata,
 * and written back out to test nodes and carriers. Logical equality compares only a lazily cached
 * map of three preserved headers, while instance identity compares the identityHashCode string.
 */
package com.obvelor.lisa.messaging.asset.payload;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.Convertible;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.ProgressUtils;
import com.obvelor.lisa.asset.payload.AbstractSpecPayload;
import com.obvelor.lisa.asset.payload.InstanceDifferentiatedPayload;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.PortablePayload;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.generic.StringPayload;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecAsset;
import com.obvelor.lisa.asset.spec.SpecObjectSetterMap;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecParameterContainer;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.spec.SpecPayloadMap;
import com.obvelor.lisa.asset.spec.SpecSimpleMap;
import com.obvelor.lisa.asset.ui.DelegateMutableGridManager;
import com.obvelor.lisa.asset.ui.MutableGridManager;
import com.obvelor.lisa.asset.ui.SpecPayloadEditorPluginImpl;
import com.obvelor.lisa.asset.ui.rules.GridDisplayMode;
import com.obvelor.lisa.asset.util.AbstractSpecImpl;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.jms.AsyncConsumerNode;
import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.messaging.asset.JmsAssetConstants;
import com.obvelor.lisa.messaging.asset.JmsDestinationObjectAsset;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.KeyValuePair;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * M is the concrete javax.jms message type built by createMessageObject; subclasses supply that
 * and setInnerPayload, while this class handles everything shared by all message kinds.
 */
public abstract class AbstractJmsMessagePayload<M extends Message> extends AbstractSpecPayload<M> implements JmsMessagePayload<M>,
		PortablePayload<M>, InstanceDifferentiatedPayload<M> {

	private static final Log logger = LogFactory.getLog(AbstractJmsMessagePayload.class);

	@NonNls
	static final String CLASSNAME = "com.obvelor.lisa.messaging.asset.payload.AbstractJmsMessagePayload";

	@NonNls
	private static final String TAG_REPLY_TO = "ReplyTo";

	@NonNls
	private static final String TAG_HEADERS = "Headers";
	@NonNls
	private static final String TAG_PROPERTIES = "Properties";

	/**
	 * JMSX properties are skipped unless they are listed in ALLOWED_JMSX_PROPERTIES.
	 */
	@NonNls
	private static final String PROP_PREFIX_JMSX = "JMSX";
	/**
	 * setHeadersAndProperties skips any key with the JMSX prefix that is not in this set, so
	 * JMSXGroupID is written but JMSXDeliveryCount is only logged as a warning.
	 */
	private static final Set<String> ALLOWED_JMSX_PROPERTIES = new HashSet<String>(Arrays.asList("JMSXGroupID", "JMSXGroupSeq"));

	/**
	 * When setting a property whose key has this prefix throws JMSException,
	 * setHeadersAndProperties only logs a warning; for any other key the failure becomes a
	 * LisaException.
	 */
	@NonNls
	private static final String PROP_PREFIX_JMS_PROVIDER = "JMS_";

	/**
	 * Maps header constant names to the "msg.*" keys used in VSE carrier metadata;
	 * readFromTestNode also uses its key set to decide which custom props are headers.
	 */
	private static Map<String, String> HEADER_PROPERTIES = new HashMap<String, String>();
	/**
	 * Inverse of HEADER_PROPERTIES, filled by the loop below and used by readFromVseCarrier to
	 * turn metadata keys back into header names.
	 */
	private static Map<String, String> HEADER_PROPERTIES_INV = new HashMap<String, String>();
	static {
		HEADER_PROPERTIES.put(JmsAssetConstants.JMS_CORRELATION_ID, "msg.correlationid");

		HEADER_PROPERTIES.put(JmsAssetConstants.JMS_MESSAGE_ID, "msg.messageid");

		HEADER_PROPERTIES.put(JmsAssetConstants.JMS_TYPE, "msg.jmstype");

		HEADER_PROPERTIES.put(JmsAssetConstants.JMS_DELIVERY_MODE, "msg.delivermode");

		// Time-to-live and expiration share one metadata key, so the inverse map keeps only one of
		// these two headers for "msg.expiration", whichever the HashMap iteration visits last.
		HEADER_PROPERTIES.put(JmsAssetConstants.JMS_TIMETOLIVE, "msg.expiration");
		HEADER_PROPERTIES.put(JmsAssetConstants.JMS_EXPIRATION, "msg.expiration");

		HEADER_PROPERTIES.put(JmsAssetConstants.JMS_PRIORITY, "msg.priority");

		HEADER_PROPERTIES.put(JmsAssetConstants.JMS_REDELIVERED, "msg.redelivered");

		HEADER_PROPERTIES.put(JmsAssetConstants.JMS_TIMESTAMP, "msg.timestamp");

		// Each value becomes a key of the inverse map; values that occur twice collapse into a
		// single entry.
		for (Map.Entry<String, String> pair : HEADER_PROPERTIES.entrySet()) {
			HEADER_PROPERTIES_INV.put(pair.getValue(), pair.getKey());
		}
	}

	private static final String PROP_KEY_JMS_TYPE = "msg.jmstype";

	/**
	 * The only headers compared by equals and hashCode, through getReducedHeaders.
	 */
	private static Set<String> JMS_PRESERVED_HEADERS = new HashSet<String>(Arrays.asList(JmsAssetConstants.JMS_CORRELATION_ID,
			JmsAssetConstants.JMS_MESSAGE_ID, JmsAssetConstants.JMS_TYPE));

	/**
	 * Static prototypes that hold descriptions and flags; each instance takes its own working spec
	 * from these through cloneMetaData in the fields below.
	 */
	private static final SpecAsset<Session> ASSET_SPEC_SESSION;
	private static final SpecAsset<Destination> ASSET_SPEC_DESTINATION;
	private static final SpecAsset<Destination> ASSET_SPEC_REPLYTO;
	private static final SpecObjectSetterMap MAP_SPEC_JMSHEADERS;
	private static final SpecSimpleMap<Object> FIELD_SPEC_PROPERTIES;

	static {
		// The session is optional at the spec level, but createInstance throws when no session
		// asset is set.
		ASSET_SPEC_SESSION = new SpecAsset<Session>(JmsAssetConstants.ASSET_SPEC_SESSION);
		ASSET_SPEC_SESSION.setDescription(ModuleMessaging.resources.get(
				"autogen.messaging.asset.payload.AbstractJmsMessagePayload.str.9", new String[0]));
		ASSET_SPEC_SESSION.setRequiresValue(false);
		ASSET_SPEC_SESSION.setCategory(Spec.CATEGORY_ADVANCED);

		ASSET_SPEC_DESTINATION = new SpecAsset<Destination>(JmsAssetConstants.ASSET_SPEC_DESTINATION);
		ASSET_SPEC_DESTINATION.setDescription(ModuleMessaging.resources.get(
				"autogen.messaging.asset.payload.AbstractJmsMessagePayload.str.10", new String[0]));
		ASSET_SPEC_DESTINATION.setRequiresValue(false);
		ASSET_SPEC_DESTINATION.setCategory(Spec.CATEGORY_ADVANCED);

		// The reply-to spec reuses the destination spec key and is told apart from the destination
		// by its own tag, name and description.
		ASSET_SPEC_REPLYTO = new SpecAsset<Destination>(JmsAssetConstants.ASSET_SPEC_DESTINATION);
		ASSET_SPEC_REPLYTO.setTag(TAG_REPLY_TO);
		ASSET_SPEC_REPLYTO.setName(ModuleMessaging.resources.get("autogen.messaging.asset.payload.AbstractJmsMessagePayload.str.11",
				new String[0]));
		ASSET_SPEC_REPLYTO.setDescription(ModuleMessaging.resources.get(
				"autogen.messaging.asset.payload.AbstractJmsMessagePayload.str.12", new String[0]));
		ASSET_SPEC_REPLYTO.setCategory(Spec.CATEGORY_ADVANCED);

		// When the element has a Headers child, its setter entries are read into an
		// insertion-ordered map and loaded with readFromMap; otherwise the inherited XML reading
		// is used.
		MAP_SPEC_JMSHEADERS = new SpecObjectSetterMap(JmsAssetConstants.MAP_SPEC_JMSHEADERS) {
			@Override
			public void readFromXml(AssetContext ac, Element el) throws LisaException {
				Element elHeaders = XMLUtils.findChildElement(el, TAG_HEADERS);
				if (elHeaders != null) {
					Map<String, Object> m = new LinkedHashMap<String, Object>();
					AssetUtils.readXmlSetters(elHeaders, m);
					readFromMap(ac, m);
				} else {
					super.readFromXml(ac, el);
				}
			}
		};

		// Same pattern as the headers spec: a Properties child is read with readXmlProperties into
		// an ordered map, otherwise the inherited XML reading applies.
		FIELD_SPEC_PROPERTIES = new SpecSimpleMap<Object>(JmsAssetConstants.MAP_SPEC_JMSCUSTOMPROPS) {
			@Override
			public void readFromXml(AssetContext ac, Element el) throws LisaException {
				Element elProperties = XMLUtils.findChildElement(el, TAG_PROPERTIES);
				if (elProperties != null) {
					Map<String, Object> m = new LinkedHashMap<String, Object>();
					AssetUtils.readXmlProperties(elProperties, m);
					readFromMap(ac, m);
				} else {
					super.readFromXml(ac, el);
				}
			}
		};
		// Key and value specs give each entry of the property map its label and description from
		// the module resources.
		FIELD_SPEC_PROPERTIES.setKeySpec(new AbstractSpecImpl(ModuleMessaging.resources.get(
				"autogen.messaging.asset.payload.AbstractJmsMessagePayload.str.13", new String[0]), ModuleMessaging.resources.get(
				"autogen.messaging.asset.payload.AbstractJmsMessagePayload.str.14", new String[0]), null));
		FIELD_SPEC_PROPERTIES.setValueSpec(new AbstractSpecImpl(ModuleMessaging.resources.get(
				"autogen.messaging.asset.payload.AbstractJmsMessagePayload.str.15", new String[0]), ModuleMessaging.resources.get(
				"autogen.messaging.asset.payload.AbstractJmsMessagePayload.str.16", new String[0]), null));
	}

	/**
	 * Per-payload specs obtained from the static prototypes; createSpecParameterList exposes
	 * exactly these five and every read and write path below goes through them.
	 */
	private final SpecObjectSetterMap headers = MAP_SPEC_JMSHEADERS.cloneMetaData();
	private final SpecSimpleMap<Object> properties = FIELD_SPEC_PROPERTIES.cloneMetaData();
	private final SpecAsset<Destination> replyToAsset = ASSET_SPEC_REPLYTO.cloneMetaData();
	private final SpecAsset<Destination> destinationAsset = ASSET_SPEC_DESTINATION.cloneMetaData();
	private final SpecAsset<Session> sessionAsset = ASSET_SPEC_SESSION.cloneMetaData();

	/**
	 * String key compared by equalsInstance; two distinct payloads are instance-equal only when
	 * both keys are non-null and equal.
	 */
	private String identityHashCode;

	/**
	 * Lazily built by getReducedHeaders and used by equals and hashCode; being transient, it is
	 * rebuilt on first use after deserialization.
	 */
	private transient Map<String, Payload<?>> reducedHeaders;

	@Override
	public abstract void setInnerPayload(AssetContext wcontext, Object obj, Convertible.ConvertibleCallback callback)
			throws LisaException;

	/**
	 * Convenience overload that passes a null conversion callback.
	 */
	public void setInnerPayload(AssetContext wcontext, Object obj) throws LisaException {
		setInnerPayload(wcontext, obj, null);
	}

	/**
	 * Creates the concrete JMS message on the given session.
	 * 
	 * @param wcontext
	 * @param session the session used to create the message
	 * @param progress
	 * @throws LisaException
	 */
	protected abstract M createMessageObject(AssetContext wcontext, Session session, ProgressCallback progress) throws LisaException;

	/**
	 * Returns the five instance specs in the order destination, reply-to, headers, properties,
	 * session.
	 */
	protected List<SpecParameter<?, ?>> createSpecParameterList() {
		List<SpecParameter<?, ?>> list = new ArrayList<SpecParameter<?, ?>>(6);
		list.add(destinationAsset);
		list.add(replyToAsset);
		list.add(headers);
		list.add(properties);
		list.add(sessionAsset);
		return list;
	}

	/**
	 * Always reports the javax.jms.Message class name, whatever M is.
	 */
	public String getType() {
		return Message.class.getName();
	}

	/**
	 * Exposes the setter-map header spec as a SpecPayloadMap; the typed header accessors below all
	 * read and write through it.
	 */
	public SpecPayloadMap getHeaders() {
		return (SpecPayloadMap) headers;
	}

	public SpecPayloadMap getProperties() {
		return properties;
	}

	public Asset<? extends Destination> getReplyToAsset() {
		return replyToAsset.getValue();
	}

	public SpecAsset<? extends Destination> getReplyToSpecAsset() {
		return replyToAsset;
	}

	public void setReplyToAsset(Asset<? extends Destination> replyToAsset) {
		this.replyToAsset.setValue(replyToAsset);
	}

	/**
	 * Marks the reply-to spec as automatic instead of giving it a concrete destination asset.
	 */
	public void setReplyToAssetAutomatic() {
		this.replyToAsset.setAutomatic(true);
	}

	public Asset<? extends Destination> getDestinationAsset() {
		return destinationAsset.getValue();
	}

	public SpecAsset<? extends Destination> getDestinationSpecAsset() {
		return this.destinationAsset;
	}

	public void setDestinationAsset(Asset<? extends Destination> destinationAsset) {
		this.destinationAsset.setValue(destinationAsset);
	}

	public SpecAsset<? extends Session> getSessionSpecAsset() {
		return this.sessionAsset;
	}

	public Asset<? extends Session> getSessionAsset() {
		return sessionAsset.getValue();
	}

	public void setSessionAsset(Asset<? extends Session> sessionAsset) {
		this.sessionAsset.setValue(sessionAsset);
	}

	/**
	 * Each typed getter below looks up the header by its JMS constant and casts the stored
	 * instance, so a value of another type under that key raises ClassCastException.
	 */
	public String getJmsCorrelationId() {
		return (String) getHeaders().getValueInstance(JmsAssetConstants.JMS_CORRELATION_ID);
	}

	public void setJmsCorrelationId(String correlationId) {
		getHeaders().setValueInstance(JmsAssetConstants.JMS_CORRELATION_ID, correlationId);
	}

	public String getJmsMessageId() {
		return (String) getHeaders().getValueInstance(JmsAssetConstants.JMS_MESSAGE_ID);
	}

	/**
	 * The payload id is the JMS message id header, which is null until that header is set.
	 */
	public String getId() {
		return getJmsMessageId();
	}

	public void setJmsMessageId(String messageId) {
		getHeaders().setValueInstance(JmsAssetConstants.JMS_MESSAGE_ID, messageId);
	}

	public String getJmsType() {
		return (String) getHeaders().getValueInstance(JmsAssetConstants.JMS_TYPE);
	}

	public void setJmsType(String type) {
		getHeaders().setValueInstance(JmsAssetConstants.JMS_TYPE, type);
	}

	public Integer getJmsDeliveryMode() {
		return (Integer) getHeaders().getValueInstance(JmsAssetConstants.JMS_DELIVERY_MODE);
	}

	public void setJmsDeliveryMode(Integer deliveryMode) {
		getHeaders().setValueInstance(JmsAssetConstants.JMS_DELIVERY_MODE, deliveryMode);
	}

	public Long getJmsExpiration() {
		return (Long) getHeaders().getValueInstance(JmsAssetConstants.JMS_EXPIRATION);
	}

	public void setJmsExpiration(Long expiration) {
		getHeaders().setValueInstance(JmsAssetConstants.JMS_EXPIRATION, expiration);
	}

	public Long getJmsTimeToLive() {
		return (Long) getHeaders().getValueInstance(JmsAssetConstants.JMS_TIMETOLIVE);
	}

	public void setJmsTimeToLive(Long timeToLive) {
		getHeaders().setValueInstance(JmsAssetConstants.JMS_TIMETOLIVE, timeToLive);
	}

	public Integer getJmsPriority() {
		return (Integer) getHeaders().getValueInstance(JmsAssetConstants.JMS_PRIORITY);
	}

	public void setJmsPriority(Integer priority) {
		getHeaders().setValueInstance(JmsAssetConstants.JMS_PRIORITY, priority);
	}

	public Boolean getJmsRedelivered() {
		return (Boolean) getHeaders().getValueInstance(JmsAssetConstants.JMS_REDELIVERED);
	}

	public void setJmsRedelivered(Boolean redelivered) {
		getHeaders().setValueInstance(JmsAssetConstants.JMS_REDELIVERED, redelivered);
	}

	public Long getJmsTimestamp() {
		return (Long) getHeaders().getValueInstance(JmsAssetConstants.JMS_TIMESTAMP);
	}

	/**
	 * Return a timestamp that may be used to order producing/consuming of events.
	 * 
	 * @return the JMS timestamp of this message
	 */
	public long getTimestamp() {
		// A missing timestamp header yields 0, so such payloads sort before any timestamped ones.
		Long timestamp = getJmsTimestamp();
		return timestamp != null ? timestamp : 0L;
	}

	public void setJmsTimestamp(Long timestamp) {
		getHeaders().setValueInstance(JmsAssetConstants.JMS_TIMESTAMP, timestamp);
	}

	/**
	 * Return the unique identifying key for this payload. In most cases, this should be the identity hash code of the payload
	 * from which this value was read.
	 * 
	 * @return the identifying key for this payload
	 */
	public String getIdentityHashCode() {
		return identityHashCode;
	}

	/**
	 * Set the identifying key for this payload. In most cases, this should be the identity hash code of the payload from which
	 * this value was read.
	 * 
	 * @param identityHashCode the identifying key for this payload
	 */
	public void setIdentityHashCode(String identityHashCode) {
		this.identityHashCode = identityHashCode;
	}

	/**
	 * Progress is split into three stages: opening the session covers 0 to 0.3, building the
	 * message covers 0.3 to 0.7, and writing headers and properties covers 0.7 to 1.
	 */
	public M createInstance(AssetContext wcontext, ProgressCallback progress) throws LisaException {
		// ensure we have a session
		Asset<? extends Session> sessionAsset = this.sessionAsset.getValue();
		// No message can be built without a session, so this fails before anything is opened.
		if (sessionAsset == null) {
			throw new LisaException(ModuleMessaging.resources.get("autogen.messaging.asset.payload.AbstractJmsMessagePayload.str.17",
					new String[0]), null);
		}
		// and open it 0..3
		Session session = wcontext.getAssetRuntime().openAsset(wcontext, sessionAsset, ProgressUtils.wrap(progress, 0, .3));
		// The finally block closes the session whether message creation or header writing succeeds
		// or throws.
		try {
			// ask implementation to make a specific message (.3..7)
			M jmsMessage = createMessageObject(wcontext, session, ProgressUtils.wrap(progress, .3, .7));
			// set properties and headers (.7..1)
			setHeadersAndProperties(wcontext, jmsMessage, ProgressUtils.wrap(progress, .7, 1));
			return jmsMessage;
		} finally {
			wcontext.getAssetRuntime().closeAsset(wcontext, getSessionAsset(), session, ProgressUtils.wrap(progress, 1, 1));
		}
	}

	/**
	 * Writes the header map, then the reply-to destination, then custom properties onto the
	 * message; the reply-to step uses 0 to 0.5 and the properties step 0.5 to 1 of the callback it
	 * receives.
	 */
	protected void setHeadersAndProperties(AssetContext wcontext, Message jmsMessage, ProgressCallback progress)
			throws LisaException {
		Asset<? extends Destination> replyToAsset = this.replyToAsset.getValue();

		// The header status is shown only when there is a header or a reply-to to write.
		if (progress != null && (!headers.isEmpty() || replyToAsset != null)) {
			progress.setStatus("Writing JMS Message Headers");
		}

		// set out JMS headers
		if (!headers.isEmpty()) {
			// Header values are applied straight to the message object through the setter map.
			headers.writeToObject(wcontext, jmsMessage);
		}

		// set the JMSReplyTo from to it's asset
		if (replyToAsset != null) {
			// need to bring the asset on-line
			Destination replyTo = wcontext.getAssetRuntime()
					.openAsset(wcontext, replyToAsset, ProgressUtils.wrap(progress, 0, .5));
			// The reply-to asset is opened to get a live Destination and is closed in the finally
			// block even when setJMSReplyTo throws; a JMSException is rethrown as a LisaException
			// naming the asset.
			try {
				jmsMessage.setJMSReplyTo(replyTo);
			} catch (JMSException e) {
				throw new LisaException(ModuleMessaging.resources.get(
						"autogen.messaging.asset.payload.AbstractJmsMessagePayload.str.6", new String[] {
								AssetUtils.getAssetName(wcontext, replyToAsset), e.getMessage() }), e);
			} finally {
				wcontext.getAssetRuntime().closeAsset(wcontext, replyToAsset, replyTo, ProgressUtils.wrap(progress, .5, .5));
			}
		}

		// native properties
		if (!properties.isEmpty()) {
			// Reassigning progress narrows the remaining callback to the properties stage, so the
			// determinate values below map into 0.5 to 1.
			progress = ProgressUtils.wrap(progress, .5, 1);
			if (progress != null) {
				progress.setStatus("Writing JMS Message Properties");
			}

			Map<String, Object> propMap = new LinkedHashMap<String, Object>();
			getProperties().writeToMap(wcontext, propMap);
			// Progress is reported before each key as i / total, so with four properties it
			// reports 0, 0.25, 0.5 and 0.75, and setFinished marks the end.
			int total = propMap.size();
			int i = 0;
			for (String key : propMap.keySet()) {
				if (progress != null) {
					progress.setDeterminate((double) i / (double) total);
				}
				i++;
				// Skipped keys still count toward progress because i is incremented first.
				if (key.startsWith(PROP_PREFIX_JMSX) && !ALLOWED_JMSX_PROPERTIES.contains(key)) {
					logger.warn("Skipping property that cannot be set by the client: " + key);
					continue;
				}
				Object val = propMap.get(key);
				try {
					// String values use setStringProperty; every other value, including null, goes
					// through setObjectProperty.
					if (val instanceof String) {
						jmsMessage.setStringProperty(key, (String) val);
					} else {
						jmsMessage.setObjectProperty(key, val);
					}
				} catch (JMSException e) {
					// provider-specific properties only produce a warning, all others fail
					if (key.startsWith(PROP_PREFIX_JMS_PROVIDER)) {
						logger.warn("Error setting provider-specific JMS property " + key + ": " + e.getMessage());
					} else if (val instanceof String) {
						throw new LisaException(ModuleMessaging.resources.get(
								"autogen.messaging.asset.payload.AbstractJmsMessagePayload.str.3", new Object[] { key, val,
										e.getMessage() }), e);
					} else {
						throw new LisaException(ModuleMessaging.resources.get(
								"autogen.messaging.asset.payload.AbstractJmsMessagePayload.str.4", new Object[] { key, val,
										e.getMessage() }), e);
					}
				}
			}
			if (progress != null) {
				progress.setFinished();
			}
		}
	}

	/**
	 * Returns null on success and an error message otherwise; a non-Message argument returns an
	 * error without changing any spec.
	 */
	public String readFromObject(AssetContext wcontext, Object obj) {
		Message msg;
		if (obj instanceof Message) {
			msg = (Message) obj;
		} else {
			return ModuleMessaging.resources.get("payload.err.not.message", new String[0]);
		}
		try {

			// headers
			headers.readFromObject(wcontext, obj);

			// get any properties...
			Enumeration<?> en = msg.getPropertyNames();
			// The map is created only when the message has at least one property, so a message
			// without properties leaves the property spec untouched.
			Map<String, Object> m = null;

			while (en.hasMoreElements()) {
				String key = (String) en.nextElement();
				Object value = msg.getObjectProperty(key);
				if (m == null) {
					m = new LinkedHashMap<String, Object>();
				}
				m.put(key, value);
			}

			if (m != null) {
				// drop properties whose key starts with lisaFrame
				Iterator<Map.Entry<String, Object>> iter = m.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, Object> nextItem = iter.next();
					// Properties whose key starts with "lisaFrame" are dropped; if they were the
					// only ones, readFromMap still receives an empty map.
					if (nextItem.getKey() != null && nextItem.getKey().startsWith("lisaFrame")) {
						iter.remove();
					}
				}
				// must have found some
				properties.readFromMap(wcontext, m);
			}

			// Received reply-to and destination objects are wrapped as object assets; a null value
			// leaves the earlier asset in place.
			Destination replyTo = msg.getJMSReplyTo();
			if (replyTo != null) {
				setReplyToAsset(new JmsDestinationObjectAsset(replyTo));
			}

			Destination dest = msg.getJMSDestination();
			if (dest != null) {
				// wrap the received destination in an object asset
				setDestinationAsset(new JmsDestinationObjectAsset(dest));
			}
			return null;
		} catch (LisaException e) {
			if (logger.isDebugEnabled()) {
				logger.debug(e.getMessage(), e);
			}
			return e.getMessage();
		} catch (JMSException e) {
			logger.error("Error reading JMS message: " + e.getMessage(), e);
			return ModuleMessaging.resources.get("payload.err.bad.message", new String[] { e.getMessage() });
		}
	}

	/**
	 * Works only with JMSNode steps; custom props whose key is a header constant in
	 * HEADER_PROPERTIES go to the headers, and all others go to the properties, each value first
	 * evaluated against the TestExec.
	 */
	public boolean readFromTestNode(AssetContext wcontext, TestNode sc, TestExec ts) {
		JMSNode rethinkMe = AssetUtils.checkClass(sc, JMSNode.class);
		if (rethinkMe == null) {
			return false;
		}
		ParameterList pl = rethinkMe.getCustomProps();
		Map<String, Object> mapHeaders = new LinkedHashMap<String, Object>();
		Map<String, Object> mapProps = new LinkedHashMap<String, Object>();
		for (Parameter p : pl) {
			String key = p.getKey();
			if (HEADER_PROPERTIES.containsKey(key)) {
				mapHeaders.put(key, AssetUtils.evaluateValue(ts, p.getValue()));
			} else {
				mapProps.put(key, AssetUtils.evaluateValue(ts, p.getValue()));
			}
		}

		try {
			// Headers are always loaded, even from an empty map, while properties are loaded only
			// when at least one was found.
			getHeaders().readFromMap(wcontext, mapHeaders);
		} catch (LisaException e) {
			logger.error("Error reading headers: " + e.getMessage(), e);
			return false;
		}

		// this JMS payload will accept any props
		if (!mapProps.isEmpty()) { // must have found some
			try {
				properties.readFromMap(wcontext, mapProps);
			} catch (LisaException e) {
				if (logger.isDebugEnabled()) {
					logger.debug(e.getMessage(), e);
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * The producer and consumer checks are independent, so a context that is both runs both
	 * branches.
	 */
	public void writeToTestNode(AssetContext wcontext, String propertyPrefix, TestNode sc, ParameterList params,
			ParameterList inparams) throws LisaException {
		if (JmsAssetConstants.isProducerActionType(wcontext)) {
			writeToTestNodeAsProducer(wcontext, propertyPrefix, sc, params, inparams);
		}
		if (JmsAssetConstants.isConsumerActionType(wcontext)) {
			// The consumer assertion is added only when the node class matches the mode:
			// AsyncConsumerNode for async contexts, JMSNode otherwise.
			if (JmsAssetConstants.isAsync(wcontext) ? sc instanceof AsyncConsumerNode : sc instanceof JMSNode) {
				addAssertionToConsumer(wcontext, propertyPrefix, sc, params, inparams);
			}
		}
	}

	/**
	 * Writes headers and properties into the node's custom props; ensureClass is used instead of
	 * checkClass, so the node must be a JMSNode.
	 */
	protected void writeToTestNodeAsProducer(AssetContext wcontext, String propertyPrefix, TestNode sc, ParameterList params,
			ParameterList inparams) throws LisaException {
		JMSNode rethinkMe = AssetUtils.ensureClass(sc, JMSNode.class);

		// update CustomProps
		ParameterList pl = rethinkMe.getCustomProps();

		if (!headers.isEmpty()) {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			headers.writeToMap(wcontext, m);
			for (Map.Entry<String, ?> entry : m.entrySet()) {
				String headerKey = entry.getKey();
				String valueStr = entry.getValue() != null ? entry.getValue().toString() : (String) null;
				// Header entries keep their header name as the custom prop key, which
				// readFromTestNode recognises when loading the node back.
				pl.put(headerKey, AssetUtils.getPropertyOrValue(valueStr, propertyPrefix, headerKey, inparams));
			}
		}

		if (!properties.isEmpty()) {
			Map<String, Object> propsMap = new LinkedHashMap<String, Object>();
			properties.writeToMap(wcontext, propsMap);
			for (Map.Entry<String, ?> entry : propsMap.entrySet()) {
				String propKey = entry.getKey();
				String valueStr = entry.getValue() != null ? entry.getValue().toString() : (String) null;
				// Properties keep their own key in the custom props, but getPropertyOrValue is
				// given "msg.props." plus the key as the property name.
				pl.put(propKey, AssetUtils.getPropertyOrValue(valueStr, propertyPrefix, "msg.props." + propKey, inparams));
			}
		}

		rethinkMe.setCustomProps(pl);
	}

	/**
	 * Default consumer hook that adds nothing and returns false; subclasses that support
	 * assertions override it.
	 */
	protected boolean addAssertionToConsumer(AssetContext wcontext, String propertyPrefix, TestNode sc, ParameterList params,
			ParameterList inparams) throws LisaException {
		return false;
	}

	/**
	 * Records the canonical message type, then the headers under their "msg.*" keys, then each
	 * property under "msg.props." plus its map key.
	 */
	public void writeToVseCarrier(AssetContext wcontext, IBodyCarrier carrier, ParameterList params) throws LisaException {
		ParameterList pl = carrier.getMetaData();

		pl.put("msg.type", getCanonicalMessageType());

		if (headers != null) {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			headers.writeToMap(wcontext, m);
			for (Map.Entry<String, ?> entry : m.entrySet()) {
				String headerKey = entry.getKey();
				String value = entry.getValue() != null ? entry.getValue().toString() : (String) null;
				// Time-to-live and expiration both write "msg.expiration", so the later entry in
				// the header map wins.
				pl.put(HEADER_PROPERTIES.get(headerKey), value);
			}
		}
		if (properties != null) {
			for (KeyValuePair<SpecSimpleMap.TemplateEntry<Object>, SpecPayload<Object>> pair : properties.getMapList()) {
				SpecSimpleMap.TemplateEntry<?> key = pair.getKey();
				SpecPayload<Object> value = pair.getValue();
				String type = value.getType();
				// String properties are stored as they are; any other type also records its
				// template key under "msg.proptypes." so readFromVseCarrier can restore the type,
				// and its value is stored as text converted through a StringPayload, or as null
				// when that copy fails.
				if (String.class.getName().equals(type)) {
					pl.put("msg.props." + key.getMapKey(), (String) value.getValueInstance(wcontext));
				} else {
					pl.put("msg.proptypes." + key.getMapKey(), key.getTemplateKey());
					StringPayload sp = new StringPayload();
					if (!AssetUtils.copyPayloadParameters(wcontext, value.getValue(), sp)) {
						pl.put("msg.props." + key.getMapKey(), (String) null);
					} else {
						pl.put("msg.props." + key.getMapKey(), sp.getString());
					}
				}
			}
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "NP", justification = "Findbugs is plain wrong on this one")
	public boolean readFromVseCarrier(AssetContext wcontext, IBodyCarrier carrier, TestExec ts) {
		ParameterList pl = carrier.getMetaData();

		// only work with JMS messages
		if (!getCanonicalMessageType().equals(pl.get("msg.type"))) {
			return false;
		}

		Map<String, Object> m = pl.getAllKeyValuePairs();

		try {
			for (Map.Entry<String, Object> entry : m.entrySet()) {
				// Only metadata keys found in the inverse map are applied as headers; all other
				// keys are ignored in this pass.
				if (HEADER_PROPERTIES_INV.containsKey(entry.getKey())) {
					headers.setValueInstance(wcontext, HEADER_PROPERTIES_INV.get(entry.getKey()), entry.getValue());
				}
			}
		} catch (LisaException e) {
			logger.error("Error reading headers: " + e.getMessage(), e);
			// A header failure returns before any property is read, leaving the headers that were
			// already set.
			return false;
		}

		try {
			for (Map.Entry<String, Object> entry : m.entrySet()) {
				if (entry.getKey().startsWith("msg.props.")) {
					// The "msg.props." prefix is stripped to get the property key, and a matching
					// "msg.proptypes." entry, when present, selects the typed setter.
					String key = entry.getKey().substring("msg.props.".length());
					Object value = entry.getValue();
					String propType = pl.getParameterValue("msg.proptypes." + key);
					if (propType != null) {
						((SpecSimpleMap) properties).setValueInstance(wcontext, key, propType, value);
					} else {
						((SpecSimpleMap) properties).setValueInstance(wcontext, key, value);
					}
				}
			}

			return true;
		} catch (LisaException e) {
			if (logger.isDebugEnabled()) {
				logger.debug(e.getMessage(), e);
			}
			return false;
		}
	}

	/**
	 * The editor shows the spec tagged "Payload" embedded at full height; all other specs keep the
	 * default display mode.
	 */
	protected PayloadEditorPlugin getEditorPlugin(AssetContext context, boolean readOnly) {
		return new SpecPayloadEditorPluginImpl(context, this, readOnly) {
			public void addToGrid(MutableGridManager mgm) {
				super.addToGrid(new DelegateMutableGridManager(mgm) {
					public GridDisplayMode getDisplayMode(SpecParameter sp, SpecParameterContainer p,
							GridDisplayMode defaultVal) {
						if ("Payload".equals(sp.getTag())) {
							return GridDisplayMode.EMBEDDED_FULLHEIGHT;
						}
						return super.getDisplayMode(sp, p, defaultVal);
					}
				});
			}
		};
	}

	/**
	 * NOTE! equals() provides logical equality only. Use equalsInstance() to find out if two payloads represent the same instance
	 * 
	 * @see com.obvelor.lisa.asset.payload.InstanceDifferentiatedPayload#equalsInstance(Payload)
	 */
	@Override
	public boolean equals(Object o) {
		// Two payloads of the same class are equal when their correlation id, message id and type
		// header payloads match; the body and all other headers are ignored.
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		AbstractJmsMessagePayload<?> that = (AbstractJmsMessagePayload<?>) o;

		return getReducedHeaders().equals(that.getReducedHeaders());
	}

	@Override
	public int hashCode() {
		// Uses the same reduced map as equals, so equal payloads always have equal hash codes.
		return getReducedHeaders().hashCode();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean equalsInstance(Payload<?> other) {
		if (this == other)
			return true;
		if (other == null || getClass() != other.getClass())
			return false;

		AbstractJmsMessagePayload<?> that = (AbstractJmsMessagePayload<?>) other;

		// Outside the identical-reference case, a null key on either side makes the result false.
		return identityHashCode != null && that.identityHashCode != null && identityHashCode.equals(that.identityHashCode);
	}

	/**
	 * Built on first call from the preserved headers that have a value, then reused; header
	 * changes made after that call do not alter the cached map.
	 */
	private Map<String, Payload<?>> getReducedHeaders() {
		if (reducedHeaders == null) {
			reducedHeaders = new HashMap<String, Payload<?>>();
			for (String key : JMS_PRESERVED_HEADERS) {
				Payload<?> value = (Payload<?>) headers.getValue(key);
				if (value != null) {
					reducedHeaders.put(key, value);
				}
			}
		}
		return reducedHeaders;
	}

	public String toString() {
		// Prints message id, correlation id and inner payload separated by colons, with missing
		// values shown as "null".
		return getJmsMessageId() + ":" + getJmsCorrelationId() + ": " + getInnerPayload();
	}
}
