/*
 * Holds a RabbitMQ message as editable spec parameters (basic properties, custom headers,
 * destination and reply-to queues, reply-to key and body) and converts between that form and a
 * MessageInfo. readFromObject fills the specs from a received MessageInfo. It first undoes the
 * content encoding, then decodes the body with the charset named in the content type, and keeps
 * the body as text only if it decodes cleanly and passes an XML-safe check; otherwise it keeps the
 * raw bytes. createInstance goes the other way: it builds AMQP BasicProperties from the specs,
 * resolves the reply-to, turns the body into bytes with the same charset rule, then applies the
 * content encoding. The property getters read the same props spec that both directions fill.
 */
package com.obvelor.lisa.messaging.providers.rabbitmq.payload;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClass;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClassUsage;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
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
import com.obvelor.lisa.asset.spec.SpecSimpleMap;
import com.obvelor.lisa.asset.spec.SpecVariablePayload;
import com.obvelor.lisa.asset.ui.DelegateMutableGridManager;
import com.obvelor.lisa.asset.ui.MutableGridManager;
import com.obvelor.lisa.asset.ui.SpecPayloadEditorPluginImpl;
import com.obvelor.lisa.asset.ui.rules.GridDisplayMode;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.messaging.asset.payload.MessagePayload;
import com.obvelor.lisa.messaging.providers.rabbitmq.MessageInfo;
import com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq;
import com.obvelor.lisa.messaging.providers.rabbitmq.QueueInfo;
import com.obvelor.lisa.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants;
import com.obvelor.lisa.messaging.providers.rabbitmq.asset.RabbitMqQueueAsset;
import com.obvelor.lisa.messaging.providers.rabbitmq.asset.RabbitMqUtils;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.text.RegexUtil;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.LongString;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.MatchResult;

import javax.annotation.Nullable;
import javax.mail.internet.MimeUtility;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Registers the payload class under TAG for MessageInfo objects, with autodetect and select-top
 * usages.
 */
@PayloadClass(tag = RabbitMqMessagePayload.TAG,
		type = "com.obvelor.lisa.messaging.providers.rabbitmq.MessageInfo",
		classI18N = "com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq#payload.class.rabbitmq",
		typeI18N = "com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq#payload.type.rabbitmq",
		categoryI18N = "com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq#asset.category.rabbitmq",
		descriptionI18N = "com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq#payload.desc.rabbitmq",
		usages = { PayloadClassUsage.AUTODETECT, PayloadClassUsage.SELECT_TOP }
)
@SuppressWarnings({ "OverlyComplexClass" })
public class RabbitMqMessagePayload extends AbstractSpecPayload<MessageInfo>
	implements MessagePayload<MessageInfo, QueueInfo>,
	PortablePayload<MessageInfo>,
	InstanceDifferentiatedPayload<MessageInfo> {

	private static final Log logger = LogFactory.getLog(RabbitMqMessagePayload.class);

	public static final @NonNls String TAG = "RabbitMqMessage";
	// "[B" is the JVM class name of byte[], so setContentBody can compare a payload's type string
	// against it to accept raw byte bodies.
	public static final @NonNls String TYPE_BYTES = "[B";
	public static final @NonNls String TYPE_STRING = "java.lang.String";
	// Used when the content type names no charset, and always for LongString header values.
	public static final @NonNls String DEFAULT_CHARSET_NAME = "utf-8";

	// Template for the body spec; its tag "Payload" is the tag the editor plugin matches to give
	// the body a full-height embedded display.
	private static final SpecPayload<?> SPEC_BODY = new SpecVariablePayload(
		"Payload",
		TYPE_STRING,
		ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.payload.RabbitMqMessagePayload.str.0"),
		ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.payload.RabbitMqMessagePayload.str.1"),
		Spec.CATEGORY_BASIC,
		StringPayload.class, null,
		TYPE_BYTES
	);

	// Template for the header map; readFromObject fills the copy from AMQP headers and
	// createInstance writes it back as builder headers.
	private static final SpecSimpleMap<Object> SPEC_MAP_CUSTOM_PROPS = new SpecSimpleMap(
		"CustomProps",
		ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.payload.RabbitMqMessagePayload.str.2"),
		ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.payload.RabbitMqMessagePayload.str.3"),
		Spec.CATEGORY_ADVANCED,
		SpecSimpleMap.MAP_SPEC_GENERIC
	);

	// Holds a Payload whose type setContentBody restricts to String or byte[], or null for no
	// body.
	protected final SpecPayload body;
	// Basic AMQP properties keyed by the RabbitMqAssetConstants PROP_ names; content type and
	// encoding read from here drive body decoding and encoding.
	protected final SpecObjectSetterMap props;
	protected final SpecSimpleMap<Object> customProps;

	protected final SpecAsset<QueueInfo> replyToQueue;
	// When set, this key takes precedence over replyToQueue in createInstance.
	protected final SpecPayload<String> replyToKey;

	// Filled from the MessageInfo queue on read; createInstance does not put it into the
	// MessageInfo it builds.
	protected final SpecAsset<QueueInfo> destinationQueue;

	// Each spec field is obtained from a shared static template via cloneMetaData, so the
	// templates themselves are not the fields this instance edits.
	public RabbitMqMessagePayload() {
		body = SPEC_BODY.cloneMetaData();
		props = RabbitMqAssetConstants.MAP_SPEC_BASIC_PROPS.cloneMetaData();
		customProps = SPEC_MAP_CUSTOM_PROPS.cloneMetaData();
		replyToQueue = RabbitMqAssetConstants.SPEC_REPLYTO_QUEUE.cloneMetaData();
		replyToKey = RabbitMqAssetConstants.SPEC_REPLYTO_KEY.cloneMetaData();
		destinationQueue = RabbitMqAssetConstants.SPEC_DESTINATION_QUEUE.cloneMetaData();
	}

	@Override
	protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
		// Returns the six spec fields to the base class, with the body placed last.
		List<SpecParameter<?, ?>> list = new ArrayList(4);
		list.add(props);
		list.add(customProps);
		list.add(destinationQueue);
		list.add(replyToQueue);
		list.add(replyToKey);
		list.add(body);
		return list;
	}

	public String getType() {
		return "com.obvelor.lisa.messaging.providers.rabbitmq.MessageInfo";
	}

	// Copies this payload's state into a fresh instance through copyTo.
	public Payload<MessageInfo> deepClone() {
		return this.copyTo(new RabbitMqMessagePayload());
	}

	public String getContentType() {
		return (String) props.getValueInstance(RabbitMqAssetConstants.PROP_CONTENT_TYPE);
	}

	public void setContentType(String value) {
		props.setValueInstance(RabbitMqAssetConstants.PROP_CONTENT_TYPE, value);
	}

	public String getContentEncoding() {
		return (String) props.getValueInstance(RabbitMqAssetConstants.PROP_CONTENT_ENCODING);
	}

	public void setContentEncoding(String value) {
		props.setValueInstance(RabbitMqAssetConstants.PROP_CONTENT_ENCODING, value);
	}

	// Wraps a raw object, such as the String or byte[] produced in readFromObject, in a Payload
	// via the context's registry, and then applies the type check of the overload below.
	public void setContentBody(AssetContext aContext, Object innerPayload) {
		setContentBody(aContext.getPayloadClassRegistry().readPayloadFromObject(aContext, innerPayload));
	}

	// A null payload passes the check and clears the body; a payload of type "java.lang.Integer",
	// for example, is rejected with IllegalArgumentException.
	public void setContentBody(Payload<?> payload) {
		if (payload != null
			&& !TYPE_STRING.equals(payload.getType())
			&& !TYPE_BYTES.equals(payload.getType())) {
			throw new IllegalArgumentException("Unsupported payload type: " + payload.getType());
		}

		body.setValue(payload);
	}

	public void setInnerPayload(AssetContext aContext, Object innerPayload, Convertible.ConvertibleCallback callback) throws LisaException {
		setContentBody(aContext, innerPayload);
	}

	public Payload<?> getInnerPayload() {
		return (Payload<?>) body.getValue();
	}

	public Asset<? extends QueueInfo> getReplyToAsset() {
		return (Asset<? extends QueueInfo>) replyToQueue.getValue();
	}

	public SpecAsset<QueueInfo> getReplyToSpecAsset() {
		return replyToQueue;
	}

	public void setReplyToAsset(Asset<? extends QueueInfo> a) {
		replyToQueue.setValue((Asset) a);
	}

	public void setReplyToAssetAutomatic() {
		replyToQueue.setAutomatic(true);
	}

	public String getReplyToKey() {
		return replyToKey.getValueInstance();
	}

	public void setReplyToKey(String nuRoutingKey) {
		replyToKey.setValueInstance(nuRoutingKey);
	}

	public SpecSimpleMap<Object> getCustomProps() {
		return customProps;
	}

	public Asset<? extends QueueInfo> getDestinationAsset() {
		return (Asset<? extends QueueInfo>) destinationQueue.getValue();
	}

	public SpecAsset<QueueInfo> getDestinationSpecAsset() {
		return destinationQueue;
	}

	// Falls back to the delivery tag when there is no message id: no id with delivery tag 42 gives
	// "42". Returns null when both are absent.
	public String getId() {
		String msgId = (String) props.getValueInstance(RabbitMqAssetConstants.PROP_MESSAGE_ID);
		if (msgId == null) {
			Long delTag = (Long) props.getValueInstance(RabbitMqAssetConstants.PROP_DELIVERY_TAG);
			if (delTag != null) {
				msgId = delTag.toString();
			}
		}
		return msgId;
	}

	// A missing timestamp is reported as 0 rather than null.
	public long getTimestamp() {
		Long ts = (Long) props.getValueInstance(RabbitMqAssetConstants.PROP_TIMESTAMP);
		return ts == null ? 0L : ts;
	}

	public void writeToTestNode(AssetContext aContext, String prefix, TestNode node, ParameterList aConfig, ParameterList dataset) throws LisaException {
		throw new UnsupportedOperationException();
	}

	public boolean readFromTestNode(AssetContext aContext, TestNode node, TestExec testExec) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected PayloadEditorPlugin getEditorPlugin(AssetContext aContext, final boolean readOnly) {
		// Wraps the grid manager so that only the parameter tagged "Payload" is forced to
		// EMBEDDED_FULLHEIGHT; all other parameters keep the delegate's display mode.
		return new SpecPayloadEditorPluginImpl(aContext, this, readOnly) {
			@Override
			public void addToGrid(MutableGridManager manager) {
				super.addToGrid(new DelegateMutableGridManager(manager) {
					@Override
					public GridDisplayMode getDisplayMode(SpecParameter parameter, SpecParameterContainer parentParameter, GridDisplayMode lastResult) {
						if ("Payload".equals(parameter.getTag())) {
							return GridDisplayMode.EMBEDDED_FULLHEIGHT;
						}
						return super.getDisplayMode(parameter, parentParameter, lastResult);
					}
				});
			}
		};
	}

	public void writeToVseCarrier(AssetContext aContext, IBodyCarrier carrier, ParameterList aConfig) throws LisaException {
	}

	public boolean readFromVseCarrier(AssetContext aContext, IBodyCarrier carrier, TestExec testExec) {
		return false;
	}

	// Returns null on success or an error message on failure. A non-MessageInfo argument yields a
	// localized message and leaves the specs untouched.
	public String readFromObject(AssetContext context, Object object) {
		if (!(object instanceof MessageInfo)) {
			return ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.payload.RabbitMqMessagePayload.str.4");
		}
		MessageInfo mi = (MessageInfo) object;

		AMQP.BasicProperties props = mi.getProps();
		if (props != null) {
			// Properties must be read before the body, because body decoding below reads the
			// content encoding and content type from this spec.
			this.props.readFromObject(context, props);
			Map<String, Object> headers = props.getHeaders();
			if (headers != null) {
				try {
					// LongString header values are converted to Strings before the map is read; a
					// failure returns early, leaving the reply-to, destination and body unread.
					customProps.readFromObject(context, fixWeirdStringObjects(headers));
				} catch (LisaException e) {
					if (logger.isDebugEnabled()) {
						logger.debug(e.getMessage(), e);
					}
					return e.getMessage();
				}
			}
		}

		replyToKey.setValueInstance(mi.getReplyToKey());
		// Queue infos are wrapped in new RabbitMqQueueAsset instances; a null queue clears the
		// spec.
		replyToQueue.setValue(mi.getReplyToQueue() == null ? null : new RabbitMqQueueAsset(mi.getReplyToQueue(), null));

		destinationQueue.setValue(mi.getQueue() == null ? null : new RabbitMqQueueAsset(mi.getQueue(), null));

		Envelope env = mi.getEnvelope();
		if (env != null) {
			try {
				// Envelope data is stored in props, so the delivery tag becomes available to getId
				// as a fallback id.
				this.props.setValueInstance(context, RabbitMqAssetConstants.PROP_REDELIVERED, env.isRedeliver());
				this.props.setValueInstance(context, RabbitMqAssetConstants.PROP_DELIVERY_TAG, env.getDeliveryTag());
			} catch (LisaException e) {
				return e.getMessage();
			}


		}

		byte[] bodybytes = mi.getBody();
		if (bodybytes != null) {
			String encname = getContentEncoding();
			if (encname != null) {
				try {
					// The content encoding is undone before charset decoding, the reverse of
					// createInstance, which applies it after charset encoding.
					bodybytes = RabbitMqUtils.decode(encname, bodybytes);
				} catch (LisaException e) {
					logger.error(e.getMessage(), e);
					return e.getMessage();
				}
			}

			String payloadString;
			// For example, "text/plain; charset=ISO-8859-1" yields the Java charset name that
			// MimeUtility maps "ISO-8859-1" to.
			String charSetName = getCharsetFromContentType(getContentType());
			if (charSetName != null) {
				try {
					// Charset.forName throws IllegalArgumentException for an unknown or illegal
					// name, so a bad charset, like malformed bytes, ends with the body kept as
					// bytes.
					payloadString = decodeWithCharset(charSetName, bodybytes, false);
				} catch (IllegalArgumentException e) {
					payloadString = null;
				}
				if (payloadString == null) {
					logger.debug("Contents of RabbitMQ message did not match stated charset: " + charSetName);
				}
			} else {
				payloadString = decodeWithCharset(DEFAULT_CHARSET_NAME, bodybytes, false);
			}
			// Text with characters that are not XML safe is discarded so that the bytes are stored
			// instead.
			if (payloadString != null && !XMLUtils.isAllSafeXMLBytes(payloadString)) {
				if (logger.isDebugEnabled()) {
					logger.debug("Contents of RabbitMQ message rejected as text because of invalid characters");
				}
				payloadString = null;
			}
			if (payloadString != null) {
				setContentBody(context, payloadString);
			} else {
				setContentBody(context, bodybytes);
			}
		}
		return null;
	}

	public MessageInfo createInstance(AssetContext aContext, @Nullable ProgressCallback pc) throws LisaException {
		AMQP.BasicProperties.Builder builder = new AMQP.BasicProperties.Builder();
		// Properties are written into the builder first, so a replyTo set below replaces any value
		// the props wrote.
		props.writeToObject(aContext, builder);

		if (replyToKey.getValueInstance() != null) {
			builder.replyTo(replyToKey.getValueInstance());
		} else if (replyToQueue.getValue() != null) {
			// The reply-to asset is opened only to read its queue name, and the finally block
			// closes it even if getQueueName throws.
			QueueInfo replyToQueueInfo = (QueueInfo) aContext.getAssetRuntime().openAsset(aContext, replyToQueue.getValue(), null);
			try {
				builder.replyTo(replyToQueueInfo.getQueueName());
			} finally {
				aContext.getAssetRuntime().closeAsset(aContext, replyToQueue.getValue(), replyToQueueInfo, null);
			}
		}

		if (!customProps.isEmpty()) {
			// Progress is split as follows: the 0.15–0.25 range for headers and 0.25–0.75 for body
			// creation.
			Map<String, Object> map = customProps.createInstance(aContext, ProgressUtils.wrap(pc, 0.15, 0.25));
			builder.headers(map);
		}

		AMQP.BasicProperties basicProps = builder.build();

		byte[] bodybytes = null;
		if (body.getValue() != null) {
			Object bodyPayloadInstance = body.getValue().createInstance(aContext, ProgressUtils.wrap(pc, 0.25, 0.75));
			// byte[] bodies are sent as they are; String bodies are encoded with the content-type
			// charset or UTF-8; any other type raises a LisaException naming that type.
			if (bodyPayloadInstance instanceof byte[]) {
				bodybytes = (byte[]) bodyPayloadInstance;
			} else if (bodyPayloadInstance instanceof String) {
				String s = (String) bodyPayloadInstance;
				String charSetName = getCharsetFromContentType(getContentType());
				if (charSetName == null) {
					charSetName = DEFAULT_CHARSET_NAME;
				}
				try {
					bodybytes = s.getBytes(charSetName);
				} catch (UnsupportedEncodingException e) {
					throw new LisaException(ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.payload.RabbitMqMessagePayload.str.8", e.getMessage()), e);
				}
			} else {
				throw new LisaException(ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.payload.RabbitMqMessagePayload.str.7", this.body.getValue().getType()), null);
			}
			String encname = getContentEncoding();
			if (encname != null) {
				// Encoding is applied after charset conversion, mirroring the decode order in
				// readFromObject.
				bodybytes = RabbitMqUtils.encode(encname, bodybytes);
			}
		}

		// The MessageInfo gets no queue argument and carries only properties and body, so the
		// destination and envelope fields are not part of the created instance.
		return new MessageInfo(null/*should always be created new*/,
				basicProps, bodybytes);
	}

	public boolean equalsInstance(Payload<?> p) {
		return this.equals(p);
	}

	// A decoder from newDecoder reports malformed or unmappable input as an error result, so with
	// force false such input yields null. With force true, the chars decoded so far are returned.
	private static String decodeWithCharset(String charsetName, byte[] byteArray, boolean force) {
		Charset charset = Charset.forName(charsetName);
		CharsetDecoder dec = charset.newDecoder();
		CharBuffer buf = CharBuffer.allocate(byteArray.length);
		CoderResult res = dec.decode(ByteBuffer.wrap(byteArray), buf, true);
		if (force || !res.isError()) {
			// flip() sets the limit to the number of decoded chars, so the unused tail of the
			// buffer is not part of the string.
			buf.flip();
			return buf.toString();
		} else {
			//byte array does not conform to charset
			return null;
		}
	}

	// The match is case-insensitive and captures up to the next semicolon; only the first match is
	// used. For example, "application/json; Charset=UTF-8" captures "UTF-8", which
	// MimeUtility.javaCharset maps from a MIME name to a Java charset name.
	private static String getCharsetFromContentType(String contentType) {
		if (contentType == null) {
			return null;
		}
		@NonNls String regex = "(?i)charset=([^;]+)";
		MatchResult[] mrs = RegexUtil.getMatchResults(regex, contentType);
		if (mrs != null && mrs.length > 0) {
			return MimeUtility.javaCharset(mrs[0].group(1));
		} else {
			return null;
		}
	}

	// Only top-level values are converted. If there is no LongString value, the input map itself
	// is returned; otherwise a LinkedHashMap copy keeps the original key order with each
	// LongString replaced by a UTF-8 String.
	private static Map<String, Object> fixWeirdStringObjects(
		Map<String, Object> inMap)
		throws LisaException {
		boolean hasNonStandard = false;
		for (Object obj : inMap.values()) {
			if (obj instanceof LongString) {
				hasNonStandard = true;
				break;
			}
		}
		if (!hasNonStandard) {
			return inMap;
		}

		Map<String, Object> out = new LinkedHashMap();
		for (Map.Entry<String, Object> entry : inMap.entrySet()) {
			Object obj = entry.getValue();
			if (obj instanceof LongString) {
				obj = toString((LongString) obj);
			}
			out.put(entry.getKey(), obj);
		}
		return out;
	}

	// Interprets the LongString's bytes as UTF-8. UTF-8 is a charset every Java platform must
	// support, so the catch branch is not expected to run.
	private static String toString(LongString ls) throws LisaException {
		try {
			return new String(ls.getBytes(), DEFAULT_CHARSET_NAME);
		} catch (UnsupportedEncodingException e) {
			throw new LisaException(ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.payload.RabbitMqMessagePayload.str.9", e.getMessage()), e);
		}
	}


}
