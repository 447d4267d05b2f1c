/*
 * Receives one message from an IBM MQ queue, either by polling the queue directly with MQ GET
 * options built from this operation's parameters, or by waiting on an asynchronous receiver that a
 * listener asset feeds. doExecute takes the async path once doPostEvaluate has created a listener
 * asset, which happens only when the AsyncQueue parameter holds an AsyncMessageReceiverAsset.
 * Otherwise it takes the sync path when a queue asset is set, and fails when neither is set. Both
 * paths end in processReceivedMessage, which writes the payload, the latency and the operation
 * name into the test execution state. Prepare-only runs keep opened runtime objects in transient
 * fields until executeCleanUp closes them. writeToTestNode turns the same settings into a test
 * step.
 */
package com.obvelor.lisa.messaging.providers.ibmmq;

import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.operation.OperationClass;
import com.obvelor.lisa.asset.AbstractSpecRuntimeAsset;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetRuntime;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.PortableAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.ProgressUtils;
import com.obvelor.lisa.asset.RuntimeScope;
import com.obvelor.lisa.asset.operation.Operation;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.PortablePayload;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecAsset;
import com.obvelor.lisa.asset.spec.SpecBytesPayload;
import com.obvelor.lisa.asset.spec.SpecEnumPayload;
import com.obvelor.lisa.asset.spec.SpecIntMaskPayload;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecParameterContainer;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.spec.SpecPayloadMap;
import com.obvelor.lisa.asset.spec.SpecSimplePayload;
import com.obvelor.lisa.asset.ui.SpecPayloadEditorPluginImpl;
import com.obvelor.lisa.asset.ui.rules.GridDisplayMode;
import com.obvelor.lisa.asset.ui.rules.GridDisplayRule;
import com.obvelor.lisa.asset.util.AbstractSpecParameterImpl;
import com.obvelor.lisa.asset.util.FieldValueSpecImpl;
import com.obvelor.lisa.asset.util.ReflectionFieldValueSpec;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.esb.ibm.IBMMQStep;
import com.obvelor.lisa.jms.AsyncConsumerNode;
import com.obvelor.lisa.messaging.asset.payload.MessagePayload;
import com.obvelor.lisa.messaging.async.AsyncMessage;
import com.obvelor.lisa.messaging.async.AsyncMessageControl;
import com.obvelor.lisa.messaging.async.AsyncMessageReceiver;
import com.obvelor.lisa.messaging.async.AsyncMessageReceiverAsset;
import com.obvelor.lisa.messaging.async.AsyncMessageSource;
import com.obvelor.lisa.messaging.async.AsyncMessageStore;
import com.obvelor.lisa.messaging.builder.AbstractMultiReceiveOperation;
import com.obvelor.lisa.messaging.builder.MessagingOperation;
import com.obvelor.lisa.messaging.builder.MessagingReceiveOperation;
import com.obvelor.lisa.messaging.builder.MessagingReceiveOperationContainer;
import com.obvelor.lisa.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload;
import com.obvelor.lisa.messaging.providers.ibmmq.payload.HeaderFieldMap;
import com.obvelor.lisa.test.InterruptedLisaException;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.BinaryUtil;
import com.obvelor.util.KeyValuePair;
import com.obvelor.util.ParameterList;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import com.obvelor.lisa.test.TestEvent;

/**
 * MQ GET operation that receives a message from a queue, either synchronously or through an async receiver.
 */
@OperationClass(tag = IbmMqGetOperation.TAG,
        type = "com.ibm.mq.MQMessage",
        categoryI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#asset.category.ibmmq",
        typeI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#payload.type.ibmmq",
        classI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#operation.class.get",
        descriptionI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#operation.desc.get")
public class IbmMqGetOperation extends IbmMqOperation implements MessagingReceiveOperation<MQMessage, MQQueue>, MessagingReceiveOperationContainer<MQMessage, MQQueue> {
	/**
	 * Used only for trace output of the GET filter and convert values in fillGetMessage, and for
	 * the warning when writeToTestNode finds no usable queue asset.
	 */
	private static final Log logger = LogFactory.getLog(IbmMqGetOperation.class);

	@NonNls
	public static final String TAG = "MqGetOperation";
	@NonNls
	public static final String TAG_MATCHOPTIONS = "MatchOptions";
	@NonNls
	public static final String TAG_CONVERTOPTIONS = "ConvertOptions";
	@NonNls
	public static final String TAG_TOKEN = "Token";
	@NonNls
	public static final String TAG_GETOPTIONS = "GetOptions";
	@NonNls
	public static final String TAG_POLLINTERVAL = "PollInterval";

	/**
	 * Prefix handed to AssetUtils.extractPayloadAndProps when a received message's payload and
	 * properties are pushed into the test state.
	 */
	@NonNls
	public static final String PROP_EXTRACT_PROPS_PREFIX = "lisa.ibmmq.Recv";

	/**
	 * Shared template for the queue parameter; the constructor passes it to the superclass and
	 * IbmMqGetFilterAsset clones it for its own queue field.
	 */
	public static final SpecAsset<MQQueue> FIELD_SPEC_QUEUE = new SpecAsset<MQQueue>("Queue",
					ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.85"),
					ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.86"), Spec.CATEGORY_BASIC, true, "com.ibm.mq.MQQueue");

	/**
	 * Template for the optional match options; each operation clones it, so values set on one
	 * operation never change this static instance.
	 */
	public static final HeaderFieldMap FIELD_SPEC_MATCHOPTIONS = new HeaderFieldMap(TAG_MATCHOPTIONS, ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.0"),
					ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.1"), Spec.CATEGORY_ADVANCED);
	static {
		// The Token entry below uses TAG_TOKEN as its key, which is the key the TAG_TOKEN case in
		// buildGetOptions switches on.
		FIELD_SPEC_MATCHOPTIONS.addTemplate(AbstractIbmMqmdHeaderPayload.FIELD_CORRELATION_ID);
		FIELD_SPEC_MATCHOPTIONS.addTemplate(AbstractIbmMqmdHeaderPayload.FIELD_MESSAGE_ID);
		FIELD_SPEC_MATCHOPTIONS.addTemplate(AbstractIbmMqmdHeaderPayload.FIELD_GROUP_ID);
		FIELD_SPEC_MATCHOPTIONS.addTemplate(AbstractIbmMqmdHeaderPayload.FIELD_SEQUENCE_NUMBER);
		FIELD_SPEC_MATCHOPTIONS.addTemplate(AbstractIbmMqmdHeaderPayload.FIELD_OFFSET);
		FIELD_SPEC_MATCHOPTIONS.addTemplate(new HeaderFieldMap.BytesField(new SpecBytesPayload(TAG_TOKEN, ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.2"),
				ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.3"), Spec.CATEGORY_ADVANCED), 24));
	}

	/**
	 * When any entry is present, buildGetOptions adds the convert flag and fillGetMessage copies
	 * the entry values onto the input message before the GET.
	 */
	public static final HeaderFieldMap FIELD_SPEC_CONVERTOPTIONS = new HeaderFieldMap(TAG_CONVERTOPTIONS, "Convert Options", "Specifies conversions that should be done by the Queue Manager before the message is received.", Spec.CATEGORY_ADVANCED);
	static {
		FIELD_SPEC_CONVERTOPTIONS.addTemplate(AbstractIbmMqmdHeaderPayload.FIELD_CCSID);
		FIELD_SPEC_CONVERTOPTIONS.addTemplate(AbstractIbmMqmdHeaderPayload.FIELD_ENCODING);
	}

	/**
	 * Held in seconds: doExecute multiplies it by 1000, so the default of 30 becomes a 30000 ms
	 * wait, and a value of zero or less waits with no limit.
	 */
	private static final SpecPayload<Long> FIELD_SPEC_TIMEOUT = new SpecSimplePayload.LongSpec("Timeout", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.4"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.5"), Spec.CATEGORY_ADVANCED, new FieldValueSpecImpl(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.def.str.10"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.6"), Long.valueOf(30L)));
	/**
	 * Also held in seconds: executeSync turns the default 5 into 5000 ms, substitutes 5000 ms for
	 * zero or negative values, and caps it at the timeout.
	 */
	public static final SpecPayload<Long> FIELD_SPEC_POLLINTERVAL = new SpecSimplePayload.LongSpec(TAG_POLLINTERVAL, ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.7"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.8"), Spec.CATEGORY_ADVANCED, new FieldValueSpecImpl(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.def.str.10"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.9"), Long.valueOf(5L)));
	/**
	 * Bit mask passed as gmo.options. Every value in the tree is zero or a distinct power of two,
	 * so selections in different groups cannot overlap. Enum groups such as Syncpoint, Navigation
	 * or PropertyOptions each offer alternatives whose first entry has the value 0.
	 * buildGetOptions ORs more flags on top of the value chosen here.
	 */
	public static final SpecPayload<Integer> FIELD_SPEC_GETOPTIONS = new SpecIntMaskPayload(TAG_GETOPTIONS, ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.10"),
			ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.11"), Spec.CATEGORY_ADVANCED, true,
			new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQGMO_NONE",
					ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.def.str.10"),
					ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.def.str.10"),
					Spec.CATEGORY_BASIC, Integer.valueOf(0)),
			new SpecPayload[]{
				new SpecEnumPayload.IntSpec("MQGMO_WAIT", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.12"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.13"), Spec.CATEGORY_ADVANCED,
						new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQGMO_WAIT",
								ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.12"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.13"),
								Spec.CATEGORY_ADVANCED, Integer.valueOf(1))),
				new SpecEnumPayload.IntSpec("MQGMO_FAIL_IF_QUIESCING", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.116"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.14"), Spec.CATEGORY_ADVANCED,
						new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQGMO_FAIL_IF_QUIESCING",
								ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.116"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.14"),
								Spec.CATEGORY_ADVANCED, Integer.valueOf(8192))),
				new SpecEnumPayload.IntSpec("Syncpoint",
						ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.18"),
						ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.19"),
						Spec.CATEGORY_ADVANCED,
						Arrays.asList(new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQGMO_NONE",
										ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.def.str.10"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.20"),
										Spec.CATEGORY_ADVANCED, Integer.valueOf(0)),
								new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQGMO_SYNCPOINT",
										ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.18"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.15"),
										Spec.CATEGORY_ADVANCED, Integer.valueOf(2)),
								new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQGMO_SYNCPOINT_IF_PERSISTENT",
										ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.16"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.17"),
										Spec.CATEGORY_ADVANCED, Integer.valueOf(4096)),
								new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQGMO_NO_SYNCPOINT",
										ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.22"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.18"),
										Spec.CATEGORY_ADVANCED, Integer.valueOf(4))
						)
				),
				new SpecIntMaskPayload("Browse", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.19"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.20"), Spec.CATEGORY_ADVANCED, false,
						new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQGMO_NONE", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.def.str.10"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.21"), Spec.CATEGORY_BASIC, Integer.valueOf(0)),
						new SpecPayload[]{
							new SpecEnumPayload.IntSpec("Navigation", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.22"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.23"), Spec.CATEGORY_ADVANCED,
									Arrays.asList(new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQGMO_NONE",
													ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.74"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.24"),
													Spec.CATEGORY_ADVANCED, Integer.valueOf(0)),
											new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQGMO_BROWSE_FIRST",
													ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.25"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.26"),
													Spec.CATEGORY_ADVANCED, Integer.valueOf(16)),
											new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQGMO_BROWSE_NEXT",
													ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.27"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.28"),
													Spec.CATEGORY_ADVANCED, Integer.valueOf(32)),
											new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQGMO_BROWSE_MSG_UNDER_CURSOR",
													ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.29"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.30"),
													Spec.CATEGORY_ADVANCED, Integer.valueOf(2048)),
											new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQGMO_MSG_UNDER_CURSOR",
													ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.31"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.32"),
													Spec.CATEGORY_ADVANCED, Integer.valueOf(256))
									)
							),
							new SpecEnumPayload.IntSpec("MQGMO_UNMARKED_BROWSE_MSG", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.33"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.34"), Spec.CATEGORY_ADVANCED,
									new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQGMO_UNMARKED_BROWSE_MSG", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.33"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.34"), Spec.CATEGORY_ADVANCED, Integer.valueOf(16777216))),
							new SpecEnumPayload.IntSpec("CoopMarking", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.35"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.36"), Spec.CATEGORY_ADVANCED,
									Arrays.asList(new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQGMO_NONE",
													ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.74"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.37"),
													Spec.CATEGORY_ADVANCED, Integer.valueOf(0)),
											new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQGMO_MARK_BROWSE_CO_OP",
													ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.38"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.39"),
													Spec.CATEGORY_ADVANCED, Integer.valueOf(2097152)),
											new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQGMO_UNMARK_BROWSE_CO_OP",
													ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.40"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.41"),
													Spec.CATEGORY_ADVANCED, Integer.valueOf(4194304)))),
							new SpecEnumPayload.IntSpec("HandleMarking", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.42"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.43"), Spec.CATEGORY_ADVANCED,
									Arrays.asList(new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQGMO_NONE",
													ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.74"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.44"),
													Spec.CATEGORY_ADVANCED, Integer.valueOf(0)),
											new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQGMO_MARK_BROWSE_HANDLE",
													ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.38"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.45"),
													Spec.CATEGORY_ADVANCED, Integer.valueOf(1048576)),
											new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQGMO_UNMARK_BROWSE_HANDLE",
													ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.40"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.46"),
													Spec.CATEGORY_ADVANCED, Integer.valueOf(8388608)))),
							new SpecEnumPayload.IntSpec("Locking", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.47"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.48"), Spec.CATEGORY_ADVANCED,
									Arrays.asList(new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQGMO_NONE",
													ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.74"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.49"),
													Spec.CATEGORY_ADVANCED, Integer.valueOf(0)),
											new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQGMO_LOCK",
													ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.83"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.50"),
													Spec.CATEGORY_ADVANCED, Integer.valueOf(512)),
											new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQGMO_UNLOCK",
													ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.84"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.51"),
													Spec.CATEGORY_ADVANCED, Integer.valueOf(1024))
									)
							)
						}),
				new SpecEnumPayload.IntSpec("MQGMO_LOGICAL_ORDER", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.28"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.52"), Spec.CATEGORY_ADVANCED,
						new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQGMO_LOGICAL_ORDER",
								ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.28"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.52"),
								Spec.CATEGORY_ADVANCED, Integer.valueOf(32768))),
				new SpecEnumPayload.IntSpec("MQGMO_COMPLETE_MSG", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.53"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.54"), Spec.CATEGORY_ADVANCED,
						new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQGMO_COMPLETE_MSG",
								ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.53"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.54"),
								Spec.CATEGORY_ADVANCED, Integer.valueOf(65536))),
				new SpecEnumPayload.IntSpec("MQGMO_ALL_MSGS_AVAILABLE", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.55"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.56"), Spec.CATEGORY_ADVANCED,
						new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQGMO_ALL_MSGS_AVAILABLE",
								ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.55"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.56"),
								Spec.CATEGORY_ADVANCED, Integer.valueOf(131072))),
				new SpecEnumPayload.IntSpec("MQGMO_ALL_SEGMENTS_AVAILABLE", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.57"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.58"), Spec.CATEGORY_ADVANCED,
						new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQGMO_ALL_SEGMENTS_AVAILABLE", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.57"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.58"),
								Spec.CATEGORY_ADVANCED, Integer.valueOf(262144))),
				new SpecEnumPayload.IntSpec("PropertyOptions", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.59"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.60"), Spec.CATEGORY_ADVANCED,
						Arrays.asList(new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQGMO_PROPERTIES_AS_Q_DEF",
										ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.def.str.10"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.61"),
										Spec.CATEGORY_ADVANCED, Integer.valueOf(0)),
								new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQGMO_NO_PROPERTIES",
										ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.62"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.63"),
										Spec.CATEGORY_ADVANCED, Integer.valueOf(67108864)),
								new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQGMO_PROPERTIES_FORCE_MQRFH2",
										ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.64"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.65"),
										Spec.CATEGORY_ADVANCED, Integer.valueOf(33554432)),
								new ReflectionFieldValueSpec(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQGMO_PROPERTIES_COMPATIBILITY",
										ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.66"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.67"),
										Integer.valueOf(268435456))
						)
				)
			});

	/**
	 * Holds the async receiver that doPostEvaluate registers a listener with; the editor rule in
	 * getEditorPlugin hides it by its AsyncQueue tag.
	 */
	public static final SpecAsset<AsyncMessageReceiver<MQMessage, MQQueue>> ASSET_SPEC_ASYNCQUEUE = new SpecAsset<AsyncMessageReceiver<MQMessage, MQQueue>>("AsyncQueue",
					ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.68"),
					ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.69"), Spec.CATEGORY_ADVANCED, false, "com.obvelor.lisa.messaging.asset.AsyncMessageReceiver");

	/**
	 * Read by executeSync and executeAsync; executePrepareOnly sets it to true for a single call
	 * and then restores it.
	 */
	private static final SpecPayload<Boolean> FIELD_SPEC_PREPAREONLY = new SpecSimplePayload.BooleanSpec("PrepareOnly", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.70"),	ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.71"), Spec.CATEGORY_ADVANCED);

	/**
	 * Per-instance copies of the static templates. They hold this operation's own values and are
	 * the parameters listed by createSpecParameterList.
	 */
	private final HeaderFieldMap matchOptionMap = FIELD_SPEC_MATCHOPTIONS.cloneMetaData();
	private final HeaderFieldMap convertOptionMap = FIELD_SPEC_CONVERTOPTIONS.cloneMetaData();
	private final SpecPayload<Integer> getOptions = FIELD_SPEC_GETOPTIONS.cloneMetaData();
	private final SpecPayload<Long> timeout = FIELD_SPEC_TIMEOUT.cloneMetaData();
	private final SpecPayload<Long> pollInterval = FIELD_SPEC_POLLINTERVAL.cloneMetaData();
	private final SpecAsset<AsyncMessageReceiver<MQMessage, MQQueue>> asyncReceiverAsset = ASSET_SPEC_ASYNCQUEUE.cloneMetaData();
	private final SpecPayload<Boolean> prepareOnly = FIELD_SPEC_PREPAREONLY.cloneMetaData();
	/**
	 * Runtime state that is not serialized: the listener asset is created by doPostEvaluate, the
	 * listener and receiver are opened by executeAsync, and executeCleanUp closes both and resets
	 * hasPrepared.
	 */
	private transient IbmMqAsyncListenerAsset asyncListenerAsset;
	private transient IbmMqAsyncListener asyncListener;
	private transient boolean hasPrepared = false;
	private transient AsyncMessageReceiver<MQMessage, MQQueue> asyncReceiver;
	/**
	 * Built lazily by the first executeSync call that finds match options and reused afterwards;
	 * match option values are copied into it only at that first creation.
	 */
	private IbmMqGetFilterAsset filterAsset = null;
	/**
	 * Cache for toSendOperation, so every call after the first returns the same put operation.
	 */
	private transient IbmMqPutOperation sendOperation;

	/**
	 * The superclass receives the queue template; the inherited queueAsset field read throughout
	 * this class is the parameter built from it.
	 */
	public IbmMqGetOperation() {
		super(FIELD_SPEC_QUEUE);
	}

	protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
		// Mixes the inherited queueAsset and runtimeScope parameters with this class's own clones.
		return Arrays.asList(new AbstractSpecParameterImpl<?, ?>[]{ queueAsset, matchOptionMap, timeout, pollInterval, getOptions, convertOptionMap, asyncReceiverAsset, prepareOnly, runtimeScope});
	}

	@Override
	public Operation<MQMessage> deepClone() {
		// copyTo fills a fresh instance from this one, so the clone starts with none of the
		// transient runtime state.
		return copyTo(new IbmMqGetOperation());
	}

	/**
	 * Fixed direction flags: this operation only receives.
	 */
	@Override
	public boolean isSend() {
		return false;
	}

	@Override
	public boolean isReceive() {
		return true;
	}

	public SpecPayloadMap<?, ?> getMatchOptionMap() {
		return matchOptionMap;
	}

	@Override
	public void setTimeout(long ms) {
		// The argument is stored unchanged in the per-instance timeout parameter; getTimeout
		// returns that same stored value.
		timeout.setValueInstance(Long.valueOf(ms));
	}

	public long getTimeout() {
		return timeout.getValueInstance().longValue();
	}

	public void setPollInterval(long ms) {
		// Stored unchanged; executeSync reads it through getValueInstance(context) and converts it
		// to milliseconds.
		pollInterval.setValueInstance(Long.valueOf(ms));
	}

	public long getPollInterval() {
		return pollInterval.getValueInstance().longValue();
	}

	@Override
	public MessagingOperation<MQMessage, MQQueue> toSendOperation() {
		// Later calls return the cached object even if this operation's name, message or
		// destination have changed since the first call.
		if (sendOperation != null) {
			return sendOperation;
		}
		// The put operation gets the same name, description, message payload and destination
		// asset, so it addresses the queue this operation reads from.
		IbmMqPutOperation po = new IbmMqPutOperation();
		po.setName(getName());
		po.setDescription(getDescription());
		po.setMessage(getMessage());
		po.setDestinationAsset(getDestinationAsset());
		sendOperation = po;
		return po;
	}

	@Override
	public MessagingOperation<MQMessage, MQQueue> toReceiveOperation() {
		// The operation is its own receive side, as getReceiveOperation is for any operation name.
		return this;
	}

	@Override
	public void writeToTestNode(AssetContext context, TestNode testNode, ParameterList config, ParameterList dataset) throws LisaException {
		// The prefix is used only when a portable message payload is written in the IBMMQStep
		// branch.
		String prefix = getOperationPrefix(context);
		@SuppressWarnings({ "rawtypes", "unchecked" })
		Payload<? extends MQMessage> message = (Payload) getMessage();
		Asset<? extends MQQueue> queueAsset = getDestinationAsset();
		AsyncConsumerNode acn;

		// An existing async consumer node keeps its class and only receives the queue settings and
		// documentation; any other node is turned into an IBMMQStep.
		if ((acn = AssetUtils.checkClass(testNode, AsyncConsumerNode.class)) != null) {
			acn.setAutoExtractPayload(true);
			if (queueAsset instanceof PortableAsset) {
				PortableAsset<?> portableAsset = (PortableAsset<?>) queueAsset;
				portableAsset.writeToTestNode(context, testNode, config, dataset);

				// Documentation is updated here only when the queue asset is portable; the
				// operation description is merged in, and a generated text naming the queue is
				// used only when the node has none.
				if (getDescription() != null) {
					testNode.setDocumentation(AssetUtils.mergeDescriptions(testNode.getDocumentation(), getDescription()));
				} else if (testNode.getDocumentation() == null) {
					testNode.setDocumentation(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.72", new String[]{ queueAsset.generateName(context) }));
				}
			}
		} else {
			// ensureClass returns the node as an IBMMQStep, and every setting in this branch goes
			// onto that object.
			IBMMQStep node = AssetUtils.ensureClass(testNode, IBMMQStep.class);
			node.setAutoExtractPayLoad(true);
			// The consumer action type stays on the context only while the queue and payload are
			// written; the finally block clears it even when a write throws.
			IbmMqAssetConstants.setConsumerActionType(context);
			try {
				if (queueAsset instanceof PortableAsset) {
					PortableAsset<?> portableAsset = (PortableAsset<?>) queueAsset;
					portableAsset.writeToTestNode(context, node, config, dataset);
				} else {
					logger.warn("No usable queue asset found for subscribe operation");
				}
				// Only portable payloads can write themselves into the step, and they write into
				// testNode with the operation prefix.
				if (message instanceof PortablePayload<?>) {
					PortablePayload<?> portablePayload = (PortablePayload<?>) message;
					portablePayload.writeToTestNode(context, prefix, testNode, config, dataset);
				}
			} finally {
				IbmMqAssetConstants.clearActionType(context);
			}

			// Without a description, one of two default texts is chosen by
			// IbmMqAssetConstants.isAsync(context), evaluated after the action type has been
			// cleared; nothing is set when no queue asset exists.
			if (getDescription() != null) {
				node.setDocumentation(AssetUtils.mergeDescriptions(node.getDocumentation(), getDescription()));
			} else if (node.getDocumentation() == null && queueAsset != null) {
				if (IbmMqAssetConstants.isAsync(context)) {
					node.setDocumentation(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.73", new String[]{ queueAsset.generateName(context) }));
				} else {
					node.setDocumentation(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.74", new String[]{ queueAsset.generateName(context) }));
				}
			}
		}
	}

	/**
	 * Add custom rule to hide the async queue parameter in the editor.
	 */
	@Override
	protected PayloadEditorPlugin getEditorPlugin(AssetContext assetContext, boolean readOnly) {
		// The cast relies on the superclass returning a SpecPayloadEditorPluginImpl.
		SpecPayloadEditorPluginImpl editorPlugin = (SpecPayloadEditorPluginImpl) super.getEditorPlugin(assetContext, readOnly);

		editorPlugin.getRuleSet().appendDisplayRule(new GridDisplayRule() {
			@SuppressWarnings({ "rawtypes" })
			@Override
			public GridDisplayMode getDisplayMode(SpecParameter parameter, SpecParameterContainer container, @Nullable GridDisplayMode previousResult) {
				// Only the AsyncQueue parameter is forced to NONE; every other parameter keeps the
				// mode from earlier rules, which may be null.
				if ("AsyncQueue".equals(parameter.getTag())) {
					previousResult = GridDisplayMode.NONE;
				}
				return previousResult;
			}
		});
		return editorPlugin;
	}

	@Override
	protected void doLinkEvaluate(final AssetContext context, final TestExec testExec, final @Nullable ProgressCallback progress) throws LisaException {
		// An operation that is not temporary and has an async receiver has its runtime scope
		// raised from NONE to MODEL; the inner check lets the call only raise the scope, never
		// lower it.
		if (getRuntimeScope() == RuntimeScope.NONE && !isTemp() && asyncReceiverAsset.getValue() != null) {
			if (getRuntimeScope().compareTo(RuntimeScope.MODEL) < 0) {
				setRuntimeScope(RuntimeScope.MODEL);
			}
		}
		Asset<? extends MQQueue> queueAsset = getDestinationAsset();
		// A real MQ queue asset is told to open for input before the superclass evaluates links,
		// because this operation reads from the queue.
		if (queueAsset instanceof AbstractIbmMqQueueAsset) {
			AbstractIbmMqQueueAsset realQueueAsset = (AbstractIbmMqQueueAsset) queueAsset;
			realQueueAsset.ensureOpenForInputOptions();
		}
		super.doLinkEvaluate(context, testExec, progress);
	}

	@Override
	protected void doPostEvaluate(AssetContext context, TestExec testExec, @Nullable ProgressCallback progress) throws LisaException {
		// The listener asset is created and registered with the receiver only once; its
		// parameters, runtime scope and operation name are refreshed on every evaluation so it
		// mirrors this operation.
		if (asyncReceiverAsset.getValue() instanceof AsyncMessageReceiverAsset) {
			if (asyncListenerAsset == null) {
				asyncListenerAsset = new IbmMqAsyncListenerAsset();
				((AsyncMessageReceiverAsset) asyncReceiverAsset.getValue()).addMessageSourceAsset(asyncListenerAsset);
			}
			AssetUtils.copyParameters(context, this, asyncListenerAsset, null);
			// The listener takes the destination queue's runtime scope, so both objects are kept
			// open for the same span.
			AssetUtils.getAssetInfo(asyncListenerAsset).setRuntimeScope(AssetUtils.getAssetInfo(getDestinationAsset()).getRuntimeScope());
			if (getName() != null) {
				asyncListenerAsset.setOperationName(getName());
			}
		}
		super.doPostEvaluate(context, testExec, progress);
	}

	public void reinitializeAsyncReceiverAsset(AssetContext context) throws LisaException {
		// Does nothing until doPostEvaluate has created the listener; otherwise it copies this
		// operation's current parameters to it again.
		if (asyncListenerAsset != null) {
			AssetUtils.copyParameters(context, this, asyncListenerAsset, null);
		}
	}

	@Override
	public void setListenerMaxRuntimeScope(AssetContext context, RuntimeScope scope) {
		// Limits the listener and the destination queue to the given maximum scope and drops this
		// operation's own scope to NONE; without a listener the call changes nothing.
		if (asyncListenerAsset != null) {
			AssetUtils.getAssetInfo(asyncListenerAsset).setMaxRuntimeScope(scope);
			Asset<? extends MQQueue> destinationAsset = getDestinationAsset();
			if (destinationAsset != null) {
				AssetUtils.getAssetInfo(destinationAsset).setMaxRuntimeScope(scope);
			}
			setRuntimeScope(RuntimeScope.NONE);
		}
	}

	@Override
	public String getPathfinderName() {
		return ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.75");
	}

	@Override
	public void executePrepareOnly(final AssetContext context, final TestExec testExec, final ProgressCallback progress) throws LisaException {
		// The previous flag is restored in finally, so an exception from execute cannot leave the
		// operation stuck in prepare-only mode.
		boolean prepare = isPrepareOnly();
		setPrepareOnly(true);
		try {
			execute(context, testExec, progress);
		} finally {
			setPrepareOnly(prepare);
		}
	}

	public void setPrepareOnly(boolean prepareOnly) {
		this.prepareOnly.setValueInstance(Boolean.valueOf(prepareOnly));
	}

	@Override
	public boolean isPrepareOnly() {
		return prepareOnly.getValueInstance().booleanValue();
	}

	@Override
	protected MQMessage doExecute(final AssetContext context, final @Nullable TestExec testExec, final ProgressCallback progress) throws LisaException {
		// Seconds to milliseconds, e.g. the default 30 becomes 30000.
		long timeoutLong = timeout.getValueInstance(context).longValue() * 1000L;
		// A listener, which exists only after doPostEvaluate found an async receiver asset, takes
		// priority over polling the queue directly.
		if (asyncListenerAsset != null) {
			return executeAsync(context, testExec, timeoutLong, progress);
		} else if (queueAsset.getValue() != null) {
			return executeSync(context, testExec, queueAsset.getValue(), timeoutLong, progress);
		} else {
			// Reached when there is neither a listener asset nor a queue asset to read from.
			throw new LisaException(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.76"), null);
		}
	}

	private MQMessage executeAsync(final AssetContext context, final @Nullable TestExec testExec, final long timeoutLong, final ProgressCallback progress) throws LisaException {
		// Prepare-only opens the listener once, reports the target queue and marks the operation
		// prepared; it always returns null. If opening or the event throws, hasPrepared stays
		// false and the finally block cleans up.
		if (isPrepareOnly()) {
			if (!hasPrepared) {
				try {
					asyncListener = context.getAssetRuntime().openAsset(context, asyncListenerAsset, ProgressUtils.wrap(progress, 0.0, 0.25));
					if (!isQuiet() && testExec != null) {
						sendTargetEvent(testExec, getMainAsset(), asyncListener.getQueueName());
					}
					hasPrepared = true;
				} finally {
					// Cleanup runs only on failure, so a successful prepare leaves the listener
					// open for the later full run.
					if (!hasPrepared) {
						executeCleanUp(context, testExec, ProgressUtils.wrap(progress, 0.75, 1.0));
					}
				}
			}
			return null;

		} else {
			// A full run opens the receiver on every call and closes both receiver and listener in
			// finally. Progress is split into open 0 to 0.25, wait 0.25 to 0.75 and cleanup 0.75
			// to 1.
			try {
				asyncReceiver = (AsyncMessageReceiver<MQMessage, MQQueue>) context.getAssetRuntime().openAsset(context, asyncReceiverAsset.getValue(), ProgressUtils.wrap(progress, 0.0, 0.25));
				// The target event is sent here only if a prepare-only run has not already sent
				// it.
				if (!hasPrepared) {
					if (!isQuiet() && testExec != null) {
						sendTargetEvent(testExec, getMainAsset(), getDestinationName(context));
					}
					hasPrepared = true;
				}

				// The name appears only in the interruption messages raised by waitForMessage.
				String assetName = AssetUtils.getAssetName(context, asyncListenerAsset);
				// Only a receiver that is also a message store can be waited on; any other
				// receiver yields null without waiting.
				if (!(asyncReceiver instanceof AsyncMessageStore<?, ?>)) {
					return null;
				}
				@SuppressWarnings("unchecked")
				MQMessage message = waitForMessage(context, testExec, (AsyncMessageStore<MQMessage, MQQueue>) asyncReceiver, null, this, assetName, timeoutLong,
								ProgressUtils.wrap(progress, 0.25, 0.75), isQuiet());

				return message;
			} finally {
				executeCleanUp(context, testExec, ProgressUtils.wrap(progress, 0.75, 1.0));
			}
		}
	}

	private String getDestinationName(final AssetContext context) throws LisaException {
		AssetRuntime runtime = context.getAssetRuntime();
		@SuppressWarnings("unchecked")
		Asset<? extends MQQueue> queueAsset = (Asset<? extends MQQueue>) this.queueAsset.getValue();
		// The queue is opened only to read its name and is closed in finally, whether or not
		// reading the name fails.
		MQQueue queue = (MQQueue) runtime.openAsset(context, queueAsset, null);
		try {
			return queue.name;
		} finally {
			runtime.closeAsset(context, queueAsset, queue, null);
		}
	}

	@Override
	public void executeCleanUp(final AssetContext context, final @Nullable TestExec testExec, final ProgressCallback progress) {
		// Closes the receiver first and then the listener, and nulls each field so a second call
		// closes nothing; resetting hasPrepared makes the next prepare reopen the listener.
		if (asyncReceiver != null) {
			context.getAssetRuntime().closeAsset(context, asyncReceiverAsset.getValue(), asyncReceiver, ProgressUtils.wrap(progress, 0.0, 0.5));
			asyncReceiver = null;
		}
		if (asyncListener != null) {
			context.getAssetRuntime().closeAsset(context, asyncListenerAsset, asyncListener, ProgressUtils.wrap(progress, 0.5, 1.0));
			asyncListener = null;
		}
		hasPrepared = false;

	}

	@Override
	public IbmMqGetOperation getReceiveOperation(String operationName) {
		// This operation serves every operation name, so async entries with any name are processed
		// against it.
		return this;
	}

	@Override
	public Asset<? extends AsyncMessageReceiver<MQMessage, MQQueue>> getAsyncReceiverAsset() {
		return asyncReceiverAsset.getValue();
	}

	@Override
	public void setAsyncReceiverAsset(Asset<? extends AsyncMessageReceiver<MQMessage, MQQueue>> asyncReceiverAsset) {
		this.asyncReceiverAsset.setValue(asyncReceiverAsset);
	}

	@Override
	public Asset<? extends AsyncMessageSource<MQMessage, MQQueue>> getAsyncListenerAsset() {
		return asyncListenerAsset;
	}

	/**
	 * Static implementation of the wait loop.
	 *
	 * @param timeout wait time in milliseconds; zero or less waits without limit
	 * @return the received message, or null if none was received
	 */
	public static MQMessage waitForMessage(final AssetContext context, final @Nullable TestExec testExec, final AsyncMessageStore<MQMessage, MQQueue> asyncQueue, final @Nullable AsyncMessageControl<MQMessage, MQQueue> control,
					final MessagingReceiveOperationContainer<MQMessage, MQQueue> receiveOperationContainer, final String assetName, final long timeout, final ProgressCallback progress, final boolean quiet) throws LisaException {
		AsyncMessage<MQMessage, MQQueue> entry;
		// A positive timeout polls with a progress timer covering the whole wait; zero or less
		// blocks in take with indeterminate progress.
		if (timeout > 0) {
			Thread progressTimerThread = null;
			if (progress != null) {
				// The status shows whole seconds by integer division, e.g. 30000 ms shows 30 and
				// 1500 ms shows 1.
				progress.setStatus(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.77", new Object[]{ Long.valueOf(timeout / 1000L) }));
				progressTimerThread = ProgressUtils.createProgressTimerThread(progress, 0.0, 1.0, timeout);
				progressTimerThread.start();
			}
			try {
				entry = asyncQueue.poll(control, timeout);
			} catch (InterruptedLisaException e) {
				if (testExec != null && (testExec.isStopSoon() || testExec.isTestEnding())) {
					AssetUtils.setNullPayload(testExec);
					return null;//Null out the payload and return
				}
				throw new InterruptedLisaException(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.78", new Object[]{ assetName, Long.valueOf(timeout) }), (Exception) e.getCaught());
			} finally {
				// The timer thread is interrupted and joined, so it no longer updates progress
				// after this method returns; an interruption during the join is ignored.
				if (progressTimerThread != null) {
					progressTimerThread.interrupt();
					try {
						progressTimerThread.join();
					} catch (InterruptedException e) {
					}
				}
			}
		} else {
			if (progress != null) {
				progress.setIndeterminate();
				progress.setStatus(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.79"));
			}
			try {
				// Blocks until the store yields a message or the wait is interrupted.
				entry = asyncQueue.take(control);
			} catch (InterruptedLisaException e) {
				if (testExec != null && (testExec.isStopSoon() || testExec.isTestEnding())) {
					AssetUtils.setNullPayload(testExec);
					return null;//Null out the payload and return
				}
				throw new InterruptedLisaException(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.80", new String[]{ assetName }), (Exception) e.getCaught());
			}
			if (progress != null) {
				progress.setDeterminate(1.0);
			}
		}
		// The container picks the operation for the entry's name; without a test execution the
		// message is returned with no state updates.
		if (entry != null) {
			if (progress != null) {
				progress.setStatus(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.82"));
			}
			if (testExec != null) {
				processReceivedMessage(testExec, context, entry.getMessage(), entry.getMessagePayload(context), entry.getOperationName(), receiveOperationContainer.getReceiveOperation(entry.getOperationName()), entry.getReceivedTime(), quiet);
			}
		} else {
			// The payload is cleared when nothing arrived, and the method returns null in every
			// case; the status is set only when the test is not stopping or ending.
			if (testExec != null) {
				AssetUtils.setNullPayload(testExec);
				if (testExec.isStopSoon() || testExec.isTestEnding()) {
					return null;
				}
			}
			if (progress != null) {
				progress.setStatus(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.81"));
			}
			return null;
		}

		return entry.getMessage();
	}

	private MQMessage executeSync(final AssetContext context, final TestExec testExec, final Asset<? extends MQQueue> qa, final long timeout, final ProgressCallback progress) throws LisaException {
		MQQueue queue = null;
		// When a filter is opened it owns the queue, so the finally block closes the filter
		// instead of the queue.
		IbmMqGetFilter filter = null; //if used, must be closed after received
		try {
			// Match options route the open through the filter asset, which opens the queue itself;
			// without match options the queue asset is opened directly.
			if (!matchOptionMap.isEmpty()) {
				if (filterAsset == null) {
					filterAsset = new IbmMqGetFilterAsset();
					filterAsset.queue.setValue(qa);
					matchOptionMap.copyValueTo(filterAsset.matchOptionMap);
				}
				filter = context.getAssetRuntime().openAsset(context, filterAsset, ProgressUtils.wrap(progress, 0.0, 0.5));
				queue = filter.getQueue();
			} else {
				queue = (MQQueue) context.getAssetRuntime().openAsset(context, qa, ProgressUtils.wrap(progress, 0.0, 0.5));
			}
			// Prepare-only returns after opening, and the finally block closes what was opened, so
			// nothing stays open after this return.
			if (isPrepareOnly()) {
				return null;
			}
			if (!isQuiet() && testExec != null) {
				sendTargetEvent(testExec, getMainAsset(), queue.name);
			}
			// Seconds to milliseconds with a floor and a cap, e.g. a 2000 ms timeout with the
			// default 5 s interval gives 5000, capped to 2000.
			long pollInterval = this.pollInterval.getValueInstance(context).longValue() * 1000L;
			if (pollInterval <= 0L) {
				pollInterval = 5000L;
			}
			if (timeout > 0L && pollInterval > timeout) {
				pollInterval = timeout;
			}
			// The options and the input message are built once and reused by every GET in the loop
			// below.
			MQGetMessageOptions gmo = buildGetOptions(context, matchOptionMap, convertOptionMap, getOptions.getValueInstance(), pollInterval);

			MQMessage inputMessage = new MQMessage();
			fillGetMessage(context, inputMessage, matchOptionMap, convertOptionMap);

			// Absolute deadline; 0 means no deadline, which the loop condition checks with end <=
			// 0.
			long end = timeout > 0L ? System.currentTimeMillis() + timeout : 0L;
			MQMessage received = null;
			// A test execution may supply a control; the stub store serves only as the handle the
			// control tracks, and when startWaiting refuses it, the loop is skipped and received
			// stays null.
			AsyncMessageControl<MQMessage, MQQueue> control = testExec == null ? null : AbstractMultiReceiveOperation.getAsyncMessageControl(testExec, false);
			StubAsyncMessageStore<MQMessage, MQQueue> store = control == null ? null : new StubAsyncMessageStore<MQMessage, MQQueue>();

			if (control == null || control.startWaiting(store)) {
				try {
					Thread progressTimerThread = null;
					if (timeout > 0L && progress != null) {
						progress.setStatus(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.77", new Object[]{ Long.valueOf(timeout / 1000L) }));
						progressTimerThread = ProgressUtils.createProgressTimerThread(progress, 0.25, 0.75, timeout);
						progressTimerThread.start();
					} else if (progress != null) {
						progress.setIndeterminate();
						progress.setStatus(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.79"));
					}
					try {
						do {
							// Each pass tries to lock the queue for up to pollInterval; if the
							// lock is not obtained, the loop just re-checks its exit conditions
							// and tries again.
							boolean locked = IbmMqUtils.lockQueue(queue, pollInterval);
							if (locked) {
								try {
									// Stop and control checks run again while the lock is held, so
									// a stop that arrives during the lock wait prevents the GET.
									if ((testExec != null && testExec.isStopSoon()) || Thread.currentThread().isInterrupted()) {
										break;
									}
									if (control != null && !control.checkWaiting(store)) {
										break;
									}
									// The options carry waitInterval equal to pollInterval, so
									// each GET waits at most that long, e.g. about six waits of
									// 5000 ms within a 30000 ms timeout.
									received = IbmMqUtils.get(queue, inputMessage, gmo);
								} finally {
									// The unlock runs even when the GET throws, so other users of
									// the queue are not blocked.
									IbmMqUtils.unlockQueue(queue);
								}
								if (received != null) {
									break;
								}
							}
						} while ((testExec == null || !testExec.isStopSoon()) && !Thread.currentThread().isInterrupted() && (control == null || control.checkWaiting(store)) && (end <= 0L || System.currentTimeMillis() < end));

					} finally {
						if (progressTimerThread != null) {
							progressTimerThread.interrupt();
							try {
								progressTimerThread.join();
							} catch (InterruptedException e) {
							}
						}
					}
				} finally {
					// stopWaiting runs only after startWaiting accepted the store, and always
					// runs, so the control is released even when the loop throws.
					if (control != null) {
						control.stopWaiting(store);
					}
				}
			}

			// No message, through timeout, stop or refusal by the control, leaves a null payload
			// in the test state.
			if (received == null) {
				if (progress != null) {
					progress.setStatus(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.81"));
				}
				if (testExec != null) {
					AssetUtils.setNullPayload(testExec);
				}

			} else if (testExec != null) {
				// The receive time is taken after the loop; since the payload passed on is null,
				// sendMessageLatencyEvents records no latency for synchronous gets.
				long receivedTime = System.currentTimeMillis();
				if (progress != null) {
					progress.setStatus(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqGetOperation.str.82"));
				}
				if (testExec != null) {
					processReceivedMessage(testExec, context, received, null, getName(), this, receivedTime, isQuiet());
				}
			}
			return received;
		} finally {
			// Closes whichever object was opened above, so the queue asset is closed exactly once
			// on every exit path.
			if (filter != null) {
				context.getAssetRuntime().closeAsset(context, filterAsset, filter, ProgressUtils.wrap(progress, 0.85, 1.0));
			} else {
				if (queue != null) {
					context.getAssetRuntime().closeAsset(context, qa, queue, ProgressUtils.wrap(progress, 0.85, 1.0));
				}
			}
		}
	}

	/**
	 * Send target event for debugger.
	 * @param testExec test execution that raises the event
	 * @param mainAsset asset whose name is reported
	 * @param destName destination name, trimmed before use
	 */
	private static void sendTargetEvent(TestExec testExec, Asset<?> mainAsset, String destName) {
		// Trims surrounding spaces from the name; a null name is passed on as null.
		if (destName != null) {
			destName = destName.trim();
		}
		testExec.raiseEvent(TestEvent.EVENT_NODE_TARGET, testExec.getCurrentNodeName(), ModuleESB.resources.get(
				"autogen.jms.JMSEngine.str.3", new String[] { destName, AssetUtils.getAssetName(mainAsset) }));
	}

	/**
	 * Records latency, extracts the payload and properties into the test state and stores the operation name.
	 */
	private static void processReceivedMessage(TestExec testExec, AssetContext context, MQMessage message, Payload<? extends MQMessage> payload,
					String operationName, MessagingReceiveOperation<MQMessage, MQQueue> receiveOperation, long receivedTime, boolean quiet) {
		// Runs latency, payload extraction, body events, the operation name and the Pathfinder
		// notification in that order, using the extracted payload for the later steps.
		sendMessageLatencyEvents(testExec, payload, receivedTime, quiet);
		Object messagePayload = AssetUtils.extractPayloadAndProps(testExec, PROP_EXTRACT_PROPS_PREFIX, message, payload, quiet);
		sendPayloadBodyEvents(testExec, messagePayload);

		// The last-response operation name is only overwritten when a name is known.
		if (operationName != null) {
			testExec.setStateObject("LASTRESPONSEOPERATIONNAME", operationName);
		}

		notifyPathfinder(testExec, context, receiveOperation, message, payload, messagePayload);
	}

	protected static void notifyPathfinder(TestExec testExec, AssetContext context, MessagingReceiveOperation<MQMessage, MQQueue> operation, MQMessage message, Payload<? extends MQMessage> payload, Object payloadBody) {
		// Intentionally does nothing.
	}

	private static void sendMessageLatencyEvents(TestExec testExec, Payload<? extends MQMessage> payload, long receivedTime, boolean quiet) {
		// Latency is recorded only for message payloads carrying a non-zero timestamp.
		if (!(payload instanceof MessagePayload)) {
			return;
		}
		MessagePayload<?, ?> message = (MessagePayload<?, ?>) payload;
		long timestamp = message.getTimestamp();

		if (timestamp == 0L) {
			return;
		}

		// E.g. a timestamp of 1000 and a receive time of 1250 store 250 under
		// lisa.<node>.last.msg.latency.
		long latency = receivedTime - timestamp;
		testExec.setStateValue("lisa." + testExec.getCurrentNodeName() + ".last.msg.latency", Long.valueOf(latency));
		//TODO Event for message latency
	}

	private static void sendPayloadBodyEvents(TestExec testExec, Object messagePayload) {
		//TODO Process message payload
	}

	protected static MQGetMessageOptions buildGetOptions(AssetContext context, HeaderFieldMap matchOptionMap, HeaderFieldMap convertOptionMap, int options, long pollInterval) throws LisaException {
		// The base options come from the GetOptions mask; match flags are rebuilt from the keys
		// present in the map, and keys not named in the switch add no flag.
		MQGetMessageOptions gmo = new MQGetMessageOptions();
		gmo.options = options;
		gmo.matchOptions = 0; // MQMO_NONE
		for (String key : matchOptionMap.getKeys()) {
			switch (key) {
			case "MessageId":
				gmo.matchOptions |= 1; // MQMO_MATCH_MSG_ID
				break;
			case "CorrelationId":
				gmo.matchOptions |= 2; // MQMO_MATCH_CORREL_ID
				break;
			case "GroupId":
				gmo.matchOptions |= 4; // MQMO_MATCH_GROUP_ID
				break;
			case "MessageSequenceNumber":
				gmo.matchOptions |= 8; // MQMO_MATCH_MSG_SEQ_NUMBER
				break;
			case "Offset":
				gmo.matchOptions |= 0x10; // MQMO_MATCH_OFFSET
				break;
			// The token match flag is set whenever the Token key is present, while msgToken is
			// assigned only when the token value is non-null.
			case TAG_TOKEN: {
				gmo.matchOptions |= 0x20; // MQMO_MATCH_MSG_TOKEN
				byte[] token = (byte[]) matchOptionMap.getValueInstance(context, TAG_TOKEN);
				if (token != null) {
					gmo.msgToken = token;
				}
				break;
			}
			}
		}

		// Any convert entry turns on conversion; its values reach the message through
		// fillGetMessage.
		if (!convertOptionMap.isEmpty()) {
			gmo.options |= 0x4000; // MQGMO_CONVERT
		}
		// A positive interval becomes the GET wait time with the wait flag set, e.g. 5000 gives
		// waitInterval 5000 and options OR 1; the value is narrowed to int.
		if (pollInterval > 0L) {
			gmo.waitInterval = (int) pollInterval;
			gmo.options |= 1; // MQGMO_WAIT
		}
		return gmo;
	}

	protected static void fillGetMessage(AssetContext context, MQMessage message, HeaderFieldMap matchOptionMap, HeaderFieldMap convertOptionsMap) throws LisaException {
		// Copies each non-null match value onto the message field its template entry names; null
		// values are skipped, so those fields keep their MQMessage defaults.
		for (@SuppressWarnings("unchecked")
				KeyValuePair<HeaderFieldMap.HeaderFieldTemplateEntry, SpecPayload<Object>> pair : matchOptionMap.getMapList()) {
			Object value = pair.getValue().getValueInstance(context);
			if (value != null) {
				pair.getKey().setOnObject(message, value);
				if (logger.isTraceEnabled()) {
					// Byte values are logged as hex followed by their text in the platform default
					// charset, and only when trace logging is enabled.
					logger.trace("Using MQ GET filter " + pair.getKey().getKey() + " = " + (value instanceof byte[] ? BinaryUtil.toHex((byte[])value) + "(\"" + new String((byte[])value) + "\")" : value.toString()));
				}
			}
		}

		for (@SuppressWarnings("unchecked")
				KeyValuePair<HeaderFieldMap.HeaderFieldTemplateEntry, SpecPayload<Object>> pair : convertOptionsMap.getMapList()) {
			Object value = pair.getValue().getValueInstance(context);
			if (value != null) {
				pair.getKey().setOnObject(message, value);
				if (logger.isTraceEnabled()) {
					logger.trace("Using convert option" + pair.getKey().getKey() + " = " + (value instanceof byte[] ? BinaryUtil.toHex((byte[])value) + "(\"" + new String((byte[])value) + "\")" : value.toString()));
				}
			}
		}
	}

	protected static MQMessage copyFilterMessage(MQMessage message) {
		// Only the five match fields are copied, and the byte array fields are assigned by
		// reference, so the copy and the original share those arrays.
		MQMessage copy = new MQMessage();
		copy.messageId = message.messageId;
		copy.correlationId = message.correlationId;
		copy.groupId = message.groupId;
		copy.messageSequenceNumber = message.messageSequenceNumber;
		copy.offset = message.offset;
		return copy;
	}

	/**
	 * Never holds messages: poll and take always return null. It exists only as the store handed
	 * to the control's startWaiting, checkWaiting and stopWaiting calls.
	 */
	private static class StubAsyncMessageStore<M, D> implements AsyncMessageStore<M, D> {
		private boolean interrupted = false;

		public synchronized boolean isInterrupted() {
			return interrupted;
		}

		@Override
		public synchronized void interruptPoll(AsyncMessageControl<M, D> control) {
			this.interrupted = true;
		}

		@Override
		public AsyncMessage<M, D> poll(@Nullable AsyncMessageControl<M, D> control, long pollInterval) throws LisaException {
			return null;
		}

		@Override
		public AsyncMessage<M, D> take(@Nullable AsyncMessageControl<M, D> control) throws LisaException {
			return null;
		}
	}

	/**
	 * Runtime asset whose instance opens the configured queue and wraps it, carrying the queue and
	 * match options as its parameters.
	 */
	public static class IbmMqGetFilterAsset extends AbstractSpecRuntimeAsset<IbmMqGetFilter> {
		public static final String TYPE = IbmMqGetFilter.class.getName();

		private final SpecAsset<MQQueue> queue = FIELD_SPEC_QUEUE.cloneMetaData();
		private final HeaderFieldMap matchOptionMap = FIELD_SPEC_MATCHOPTIONS.cloneMetaData();

		protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
			return Arrays.asList(new AbstractSpecParameterImpl<?, ?>[]{ queue, matchOptionMap  });
		}

		@Override
		public String generateName(AssetContext context) {
			return "MQGET Filter";
		}

		@Override
		public String getType() {
			return TYPE;
		}

		@Override
		public Asset<IbmMqGetFilter> deepClone() {
			return copyTo(new IbmMqGetFilterAsset());
		}

		@SuppressWarnings("unchecked")
		@Override
		public IbmMqGetFilter createInstance(AssetContext context, @Nullable ProgressCallback progress) throws LisaException {
			// The queue opened here is held by the filter; executeSync closes the filter asset
			// rather than this queue asset.
			MQQueue mqQueue = (MQQueue) context.getAssetRuntime().openAsset(context, queue.getValue(), progress);
			return new IbmMqGetFilter(mqQueue);
		}
	}

	public static class IbmMqGetFilter {
		/**
		 * Set once in the constructor; getQueue hands back this same queue.
		 */
		private final MQQueue queue;

		public IbmMqGetFilter(MQQueue queue) {
			this.queue = queue;
		}

		public MQQueue getQueue() {
			return this.queue;
		}
	}
}
