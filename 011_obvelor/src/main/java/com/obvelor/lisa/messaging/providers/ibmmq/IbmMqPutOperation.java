/*
 * Defines an IBM MQ put operation that describes, links, exports and runs a single put of an
 * MQMessage onto a queue asset. Its parameters are a destination queue, an optional reply-to queue
 * and a put-options bit field built from a nested spec tree, plus the inherited runtime scope and
 * message. Before execution, doLinkEvaluate adds open options and context bits to the queue and
 * payload. doExecute then opens the queue, builds the message, applies the reply-to, puts with the
 * options and closes the queue in a finally block. If a put with context options is refused, it
 * retries once with those bits cleared; writeToTestNode exports the same assets into an IBMMQStep.
 */
package com.obvelor.lisa.messaging.providers.ibmmq;

import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.constants.CMQC;
import com.obvelor.lisa.VSE;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.operation.OperationClass;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.PortableAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.ProgressUtils;
import com.obvelor.lisa.asset.operation.Operation;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.PortablePayload;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecAsset;
import com.obvelor.lisa.asset.spec.SpecEnumPayload;
import com.obvelor.lisa.asset.spec.SpecIntMaskPayload;
import com.obvelor.lisa.asset.spec.SpecOperation;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecParameterContainer;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.ui.SpecPayloadEditorPluginImpl;
import com.obvelor.lisa.asset.ui.rules.GridDisplayMode;
import com.obvelor.lisa.asset.ui.rules.GridDisplayRule;
import com.obvelor.lisa.asset.util.AbstractSpecParameterImpl;
import com.obvelor.lisa.asset.util.ReflectionFieldValueSpec;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.esb.ibm.IBMMQStep;
import com.obvelor.lisa.messaging.MessagingHelper;
import com.obvelor.lisa.messaging.builder.MessagingOperation;
import com.obvelor.lisa.messaging.providers.ibmmq.exceptions.IbmMqLisaException;
import com.obvelor.lisa.messaging.providers.ibmmq.exceptions.IbmMqOptionsException;
import com.obvelor.lisa.messaging.providers.ibmmq.payload.IbmMqMessagePayload;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.ParameterList;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import com.obvelor.lisa.test.TestEvent;

/**
 * Make a MQ put into a queue.
 */
@OperationClass(tag = IbmMqPutOperation.TAG, type = "com.ibm.mq.MQMessage",
                categoryI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#asset.category.ibmmq",
                typeI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#payload.type.ibmmq",
                classI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#operation.class.put",
                descriptionI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#operation.desc.put")
public class IbmMqPutOperation extends IbmMqOperation {

	/**
	 * Logger for this class; the suppression covers the warning that this static field hides an
	 * inherited field of the same name.
	 */
	@SuppressWarnings("hiding")
	private static final Log logger = LogFactory.getLog(IbmMqPutOperation.class);
    /**
     * Operation tag registered through the OperationClass annotation.
     */
    @NonNls public static final String TAG = "MqPutOperation"; //$NON-NLS-1$
    /**
     * Tag of the reply-to queue parameter, passed as the first argument of
     * FIELD_SPEC_REPLYTOQUEUE.
     */
    @NonNls public static final String TAG_REPLYTOQUEUE  = "ReplyToQueue"; //$NON-NLS-1$
    /**
     * Tag of the put-options parameter built in FIELD_SPEC_PUTOPTIONS.
     */
    @NonNls public static final String TAG_PUTOPTIONS  = "PutOptions"; //$NON-NLS-1$

    /** asset field specification, given as the destination queue */
    public static final SpecAsset<MQQueue> FIELD_SPEC_QUEUE 
    	= new SpecAsset<MQQueue>("Queue", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.56"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.57"), //$NON-NLS-1$ //$NON-NLS-2$
    			Spec.CATEGORY_BASIC, true, MQQueue.class.getName());

    /** asset that is to supply the "reply to" info for the message */
    public static final SpecAsset<MQQueue> FIELD_SPEC_REPLYTOQUEUE
    	= new SpecAsset<MQQueue>(TAG_REPLYTOQUEUE, ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.105"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.51"), //$NON-NLS-1$ //$NON-NLS-2$
    			Spec.CATEGORY_ADVANCED, false, MQQueue.class.getName());

    /**
     * Public so that doLinkEvaluate can OR its value into the put options when the message carries
     * identity context data; the same instance is also one of the choices in the Context group of
     * FIELD_SPEC_PUTOPTIONS.
     */
    public static final ReflectionFieldValueSpec<Integer> MQPMO_SET_IDENTITY_CONTEXT
    =   new ReflectionFieldValueSpec<Integer>(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQPMO_SET_IDENTITY_CONTEXT", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.110"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.36"), //$NON-NLS-1$ //$NON-NLS-2$
            Spec.CATEGORY_ADVANCED, Integer.valueOf(com.ibm.mq.constants.CMQC.MQPMO_SET_IDENTITY_CONTEXT));

    /**
     * Counterpart of MQPMO_SET_IDENTITY_CONTEXT, used by doLinkEvaluate when the message carries
     * origin context data; it is also listed among the Context choices.
     */
    public static final ReflectionFieldValueSpec<Integer> MQPMO_SET_ALL_CONTEXT
    =   new ReflectionFieldValueSpec<Integer>(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQPMO_SET_ALL_CONTEXT", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.112"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.37"), //$NON-NLS-1$ //$NON-NLS-2$
            Spec.CATEGORY_ADVANCED, Integer.valueOf(com.ibm.mq.constants.CMQC.MQPMO_SET_ALL_CONTEXT));

	/**
	 * Template for the put-options parameter, whose Integer value doExecute copies into
	 * MQPutMessageOptions.options. Its default is MQPMO_NONE. Its children are single flags
	 * (scope, new correlation id, logical order, fail if quiescing), a nested TopicOptions mask
	 * with its own flags and default, and the enum groups Syncpoint, Context and PutResponse, each
	 * listing alternative constants. Every entry maps to the CMQC constant of the same name
	 * through a ReflectionFieldValueSpec.
	 */
	private static final SpecPayload<Integer> FIELD_SPEC_PUTOPTIONS
    = 	new SpecIntMaskPayload(TAG_PUTOPTIONS, ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.0"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.1"), //$NON-NLS-1$ //$NON-NLS-2$
	    Spec.CATEGORY_ADVANCED, false,
	    new ReflectionFieldValueSpec<Integer>(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQPMO_NONE", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.def.str.10"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.def.str.10"), //$NON-NLS-1$ //$NON-NLS-2$
		    	Spec.CATEGORY_BASIC, Integer.valueOf(CMQC.MQPMO_NONE)), new SpecPayload[]
		    		{
        		new SpecEnumPayload.IntSpec("MQPMO_SCOPE_QMGR", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.2"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.3"), //$NON-NLS-1$ //$NON-NLS-2$
        			    	Spec.CATEGORY_ADVANCED, new ReflectionFieldValueSpec<Integer>(IbmMqAssetConstants.CLASS_SPEC_MQC,
        			    			"MQPMO_SCOPE_QMGR", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.2"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.3"), //$NON-NLS-1$ //$NON-NLS-2$
        			    			Spec.CATEGORY_ADVANCED, Integer.valueOf(CMQC.MQPMO_SCOPE_QMGR))),
        		new SpecIntMaskPayload("TopicOptions", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.4"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.5"), //$NON-NLS-1$ //$NON-NLS-2$
	    		    	Spec.CATEGORY_ADVANCED, false,
	    		    	new ReflectionFieldValueSpec<Integer>(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQPMO_NONE", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.def.str.10"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.def.str.10"), //$NON-NLS-1$ //$NON-NLS-2$
	    				    	Spec.CATEGORY_BASIC, Integer.valueOf(CMQC.MQPMO_NONE)), new SpecPayload[] {
				        			new SpecEnumPayload.IntSpec("MQPMO_SUPPRESS_REPLYTO", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.6"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.7"), //$NON-NLS-1$ //$NON-NLS-2$
									    	Spec.CATEGORY_ADVANCED, new ReflectionFieldValueSpec<Integer>(IbmMqAssetConstants.CLASS_SPEC_MQC,
									    			"MQPMO_SUPPRESS_REPLYTO", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.8"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.7"), //$NON-NLS-1$ //$NON-NLS-2$
									    			Spec.CATEGORY_ADVANCED, Integer.valueOf(CMQC.MQPMO_SUPPRESS_REPLYTO))),
				        			new SpecEnumPayload.IntSpec("MQPMO_RETAIN", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.9"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.10"),Spec.CATEGORY_ADVANCED,  //$NON-NLS-1$ //$NON-NLS-2$
				            	new ReflectionFieldValueSpec<Integer>(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQPMO_RETAIN",
									    		ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.11"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.10"), //$NON-NLS-1$ //$NON-NLS-2$
									    		Spec.CATEGORY_ADVANCED, Integer.valueOf(CMQC.MQPMO_RETAIN))),
									    		new SpecEnumPayload.IntSpec("MQPMO_NOT_OWN_SUBS", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.12"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.13"), Spec.CATEGORY_ADVANCED,  //$NON-NLS-1$ //$NON-NLS-2$
				            			new ReflectionFieldValueSpec<Integer>(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQPMO_NOT_OWN_SUBS",
									    		ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.14"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.15"), //$NON-NLS-1$ //$NON-NLS-2$
									    		Spec.CATEGORY_ADVANCED, Integer.valueOf(CMQC.MQPMO_NOT_OWN_SUBS))),
				    	        		new SpecEnumPayload.IntSpec("MQPMO_WARN_IF_NO_SUBS_MATCHED", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.16"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.17"), Spec.CATEGORY_ADVANCED, //$NON-NLS-1$ //$NON-NLS-2$
									    	new ReflectionFieldValueSpec<Integer>(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQPMO_WARN_IF_NO_SUBS_MATCHED",
									    			ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.16"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.17"), Spec.CATEGORY_ADVANCED, //$NON-NLS-1$ //$NON-NLS-2$
									    			Integer.valueOf(CMQC.MQPMO_WARN_IF_NO_SUBS_MATCHED))),
	    				    		   }),
    		        		(SpecPayload) new SpecEnumPayload.IntSpec("Syncpoint", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.18"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.19"), Spec.CATEGORY_ADVANCED, Arrays.asList(new ReflectionFieldValueSpec[] //$NON-NLS-1$ //$NON-NLS-2$
    		        						{new ReflectionFieldValueSpec<Integer>(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQPMO_NONE", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.def.str.10"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.20"), //$NON-NLS-1$ //$NON-NLS-2$
    		        							Spec.CATEGORY_ADVANCED, Integer.valueOf(CMQC.MQPMO_NONE)),
    		        				new ReflectionFieldValueSpec<Integer>(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQPMO_SYNCPOINT", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.18"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.21"), //$NON-NLS-1$ //$NON-NLS-2$
    		        							Spec.CATEGORY_ADVANCED, Integer.valueOf(CMQC.MQPMO_SYNCPOINT)),
    		        				new ReflectionFieldValueSpec<Integer>(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQPMO_NO_SYNCPOINT", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.22"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.23"), //$NON-NLS-1$ //$NON-NLS-2$
    		        							Spec.CATEGORY_ADVANCED, Integer.valueOf(CMQC.MQPMO_NO_SYNCPOINT)),
    		        						}))
	    			    	,(SpecPayload) new SpecEnumPayload.IntSpec("MQPMO_NEW_CORREL_ID", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.26"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.27"),Spec.CATEGORY_ADVANCED, //$NON-NLS-1$ //$NON-NLS-2$
	    			    	new ReflectionFieldValueSpec<Integer>(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQPMO_NEW_CORREL_ID", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.26"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.27"), Spec.CATEGORY_ADVANCED, Integer.valueOf(com.ibm.mq.constants.CMQC.MQPMO_NEW_CORREL_ID))) //$NON-NLS-1$ //$NON-NLS-2$
    			    ,(SpecPayload) new SpecEnumPayload.IntSpec("MQPMO_LOGICAL_ORDER", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.28"),  ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.29"),Spec.CATEGORY_ADVANCED, //$NON-NLS-1$ //$NON-NLS-2$
	    			    	new ReflectionFieldValueSpec<Integer>(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQPMO_LOGICAL_ORDER", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.28"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.29"), Spec.CATEGORY_ADVANCED, Integer.valueOf(com.ibm.mq.constants.CMQC.MQPMO_LOGICAL_ORDER))) //$NON-NLS-1$ //$NON-NLS-2$
			    	,(SpecPayload) new SpecEnumPayload.IntSpec("Context", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.30"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.31"),Spec.CATEGORY_ADVANCED, //$NON-NLS-1$ //$NON-NLS-2$
	 	    			    	Arrays.asList(new ReflectionFieldValueSpec[] {
		    		        			new ReflectionFieldValueSpec<Integer>(IbmMqAssetConstants.CLASS_SPEC_MQC,
		    		        					"MQPMO_NONE", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.def.str.10"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.32"), //$NON-NLS-1$ //$NON-NLS-2$
			    		    						Spec.CATEGORY_ADVANCED, Integer.valueOf(com.ibm.mq.constants.CMQC.MQPMO_NONE))
			    		        				,new ReflectionFieldValueSpec<Integer>(IbmMqAssetConstants.CLASS_SPEC_MQC,
			    		        					"MQPMO_DEFAULT_CONTEXT", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.33"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.34"), //$NON-NLS-1$ //$NON-NLS-2$
			    		        					Spec.CATEGORY_ADVANCED, Integer.valueOf(com.ibm.mq.constants.CMQC.MQPMO_DEFAULT_CONTEXT))
		    		        			,new ReflectionFieldValueSpec<Integer>(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQPMO_NO_CONTEXT",
			    		        				ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.74"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.35"), //$NON-NLS-1$ //$NON-NLS-2$
			    		        				Spec.CATEGORY_ADVANCED, Integer.valueOf(com.ibm.mq.constants.CMQC.MQPMO_NO_CONTEXT))
			    		        		,MQPMO_SET_IDENTITY_CONTEXT
			    		        		,MQPMO_SET_ALL_CONTEXT
			    		        		,new ReflectionFieldValueSpec<Integer>(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQPMO_PASS_IDENTITY_CONTEXT", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.38"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.39"), //$NON-NLS-1$ //$NON-NLS-2$
			    		        				Spec.CATEGORY_ADVANCED, Integer.valueOf(com.ibm.mq.constants.CMQC.MQPMO_PASS_IDENTITY_CONTEXT))
			    		        		,new ReflectionFieldValueSpec<Integer>(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQPMO_PASS_ALL_CONTEXT", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.40"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.41"), //$NON-NLS-1$ //$NON-NLS-2$
			    		        				Spec.CATEGORY_ADVANCED, Integer.valueOf(com.ibm.mq.constants.CMQC.MQPMO_PASS_ALL_CONTEXT))
			    		        		}))
			    		        		,(SpecPayload) new SpecEnumPayload.IntSpec("PutResponse", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.42"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.43"),Spec.CATEGORY_ADVANCED, //$NON-NLS-1$ //$NON-NLS-2$
			    		    			    	Arrays.asList(new ReflectionFieldValueSpec[] {
				    		        			new ReflectionFieldValueSpec<Integer>(IbmMqAssetConstants.CLASS_SPEC_MQC,
				    		        					"MQPMO_RESPONSE_AS_Q_DEF", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.def.str.10"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.44"), //$NON-NLS-1$ //$NON-NLS-2$
				    		        					Spec.CATEGORY_ADVANCED, Integer.valueOf(com.ibm.mq.constants.CMQC.MQPMO_RESPONSE_AS_Q_DEF))
				    		        				,new ReflectionFieldValueSpec<Integer>(IbmMqAssetConstants.CLASS_SPEC_MQC,
				    		        					"MQPMO_ASYNC_RESPONSE", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.45"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.46"), //$NON-NLS-1$ //$NON-NLS-2$
				    		        					Spec.CATEGORY_ADVANCED, Integer.valueOf(com.ibm.mq.constants.CMQC.MQPMO_ASYNC_RESPONSE)),
				    		        				new ReflectionFieldValueSpec<Integer>(IbmMqAssetConstants.CLASS_SPEC_MQC,
				    		        					"MQPMO_SYNC_RESPONSE", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.47"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.48"), //$NON-NLS-1$ //$NON-NLS-2$
				    		        					Spec.CATEGORY_ADVANCED, Integer.valueOf(com.ibm.mq.constants.CMQC.MQPMO_SYNC_RESPONSE))
				    		        		}))
												,(SpecPayload) new SpecEnumPayload.IntSpec("MQPMO_FAIL_IF_QUIESCING", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.116"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.49"), Spec.CATEGORY_ADVANCED, //$NON-NLS-1$ //$NON-NLS-2$
					    	new ReflectionFieldValueSpec<Integer>(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQPMO_FAIL_IF_QUIESCING", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAssetConstants.str.116"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.49"), Spec.CATEGORY_ADVANCED, Integer.valueOf(com.ibm.mq.constants.CMQC.MQPMO_FAIL_IF_QUIESCING))) //$NON-NLS-1$ //$NON-NLS-2$
		    		        		});

    /**
     * Per-instance reply-to queue parameter; it is listed in createSpecParameterList and is what
     * getReplyToAsset, setReplyToAsset and doExecute read or write.
     */
    private final SpecAsset<MQQueue> replyToQueueAsset;
    /**
     * Per-instance put-options parameter; doLinkEvaluate may add context bits to its instance
     * value, and doExecute reads that value as the put options.
     */
    private final SpecPayload<Integer> putOptions;

    /**
     * default constructor
     */
    public IbmMqPutOperation() {
        // The destination queue spec goes to the superclass, which supplies the queueAsset field
        // listed in createSpecParameterList.
        super(FIELD_SPEC_QUEUE);
        // Both instance parameters are obtained through cloneMetaData of the static templates;
        // every later read and write in this class goes through these fields, never through the
        // FIELD_SPEC constants.
        replyToQueueAsset = FIELD_SPEC_REPLYTOQUEUE.cloneMetaData();
        putOptions = FIELD_SPEC_PUTOPTIONS.cloneMetaData();
    }

    /**
     * Fixes which parameters this operation exposes and in what order: destination queue, reply-to
     * queue, put options, runtime scope and message. queueAsset, runtimeScope and message are
     * inherited fields.
     */
    @Override
	protected List<? extends SpecParameter<?,?>> createSpecParameterList() {
		return Arrays.asList(new AbstractSpecParameterImpl<?,?>[]
      		   {
      			queueAsset,
      			replyToQueueAsset,
      			putOptions,
      			runtimeScope,
      			message,
      		   });
    }

    /**
     * When true, the operation counts as quiet through isQuiet, and sendPayloadBodyEvents skips
     * the request payload event; it starts false and only setDelayed changes it.
     */
    private boolean delayed;
    public void setDelayed(boolean delayed) {
		this.delayed = delayed;
	}

	/**
	 * Quiet if delayed or if the superclass reports quiet; doExecute uses this to skip the target
	 * event and passes it on to extractPayloadAndProps.
	 */
	public boolean isQuiet() {
		return delayed || super.isQuiet();
	}

	/**
	 * Copies this operation's state onto a fresh instance, whose constructor has already built its
	 * own reply-to and put-options parameters.
	 */
	@SuppressWarnings({ "unchecked", "cast" })
	 @Override public Operation<MQMessage> deepClone() {
        return (Operation<MQMessage>) this.copyTo(new IbmMqPutOperation());
      }
	
	/**
	 * A put always sends and never receives, so toSendOperation returns this object itself.
	 */
	public boolean isSend() {
		return true;
	}

	public boolean isReceive() {
		return false;
	}

	public MessagingOperation<MQMessage, MQQueue> toSendOperation() {
		return this;
	}

    /** @see com.obvelor.lisa.asset.operation.Operation#getPathfinderName() */
    @Override
	public String getPathfinderName() {
        // Display name taken from the module resource bundle.
        return ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.52"); //$NON-NLS-1$
    }

	/**
	 * When paired with a get operation, the reply-to parameter is set to autopopulate from that
	 * get operation's destination spec, so the reply queue can follow the queue the get reads
	 * from. Any other operation type leaves the reply-to alone, and the superclass linking runs in
	 * both cases.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void linkAutomaticAssets(SpecOperation<MQMessage, ? extends MessagingOperation<MQMessage, MQQueue>> otherOp) {
		MessagingOperation<MQMessage, MQQueue> op = otherOp.getValue();
		if (op instanceof IbmMqGetOperation) {
			SpecAsset<MQQueue> sourceAsset = op.getDestinationSpec();
			replyToQueueAsset.setAutopopulateSource(sourceAsset, otherOp);
		}
		super.linkAutomaticAssets(otherOp);
	}
	
    /**
     * Points the message payload's own reply-to spec at this operation's reply-to parameter, but
     * only when the message is an IbmMqMessagePayload; other payload types are not linked.
     */
    @Override
    protected void linkAutomaticAssets() {
		if (message.getValue() instanceof IbmMqMessagePayload) {
			IbmMqMessagePayload specMessage = (IbmMqMessagePayload) message.getValue();
			specMessage.getReplyToSpecAsset().setAutopopulateSource(replyToQueueAsset);
		}
        super.linkAutomaticAssets();
    }

    /**
     * Prefers the asset held by this operation's reply-to parameter and falls back to the
     * superclass only when that value is null.
     */
    @Override
    public Asset<? extends MQQueue> getReplyToAsset() {
        Asset<? extends MQQueue> replyTo = replyToQueueAsset.getValue();
        if (replyTo != null) {
            return replyTo;
        }
        return super.getReplyToAsset();
    }

    /**
     * Clears the automatic flag before storing the value, so a reply-to set here is marked as
     * explicit.
     */
    @Override
    public void setReplyToAsset(Asset<? extends MQQueue> replyToQueueAsset) {
        this.replyToQueueAsset.setAutomatic(false);
        this.replyToQueueAsset.setValue(replyToQueueAsset);
    }
	
	/**
	 * Switches the reply-to parameter between automatic and explicit without changing its value.
	 */
	@Override
	public void setReplyToAssetAutomatic(boolean automatic) {
		this.replyToQueueAsset.setAutomatic(automatic);
	}

	/**
	 * Cached get operation built by toReceiveOperation; being transient, it is not serialized and
	 * is built again on first use after deserialization.
	 */
	private transient IbmMqGetOperation receiveOperation;

	/**
	 * Returns the cached get operation if one exists, so later changes to this put's name,
	 * description, message or destination do not reach it. On the first call it builds one set
	 * from this put's name, description, message and destination asset.
	 */
	public MessagingOperation<MQMessage, MQQueue> toReceiveOperation() {
		if (receiveOperation != null) return receiveOperation;

        IbmMqGetOperation go = new IbmMqGetOperation();

        go.setName(this.getName());
        go.setDescription(this.getDescription());
        go.setMessage(this.getMessage());
		go.setDestinationAsset(getDestinationAsset());
		
		receiveOperation = go;

		return go;
	}

	/**
	 * Exports this operation into an IBMMQStep: the destination queue and message are written
	 * under the producer action type, then the reply-to queue under the reply-to action type. The
	 * finally block clears the action type even if a write throws. The reply-to is written last
	 * because the reply-to action type stays in effect until that clear.
	 */
	@SuppressWarnings("unchecked")
	@Override
    public void writeToTestNode(AssetContext      context,
                                TestNode          testNode,
                                ParameterList     config,
                                ParameterList     dataset) throws LisaException {
        // The queue assets are written to the node returned by AssetUtils.ensureClass, while the
        // message is written to the original testNode with the operation prefix.
        IBMMQStep  node = AssetUtils.ensureClass(testNode, IBMMQStep.class);
        String       prefix = getOperationPrefix(context);
        Asset<? extends MQQueue>  queueAsset = getDestinationAsset();
        // Uses getReplyToAsset, so the superclass fallback applies when this operation's reply-to
        // parameter is empty.
        Asset<? extends MQQueue>  replyToQueueAsset = getReplyToAsset();
        Payload<? extends MQMessage>  message = getMessage();

        // write these with the appropriate action types if possible:
        IbmMqAssetConstants.setProducerActionType(context);
        try {
			if (queueAsset instanceof PortableAsset) {
				((PortableAsset) queueAsset).writeToTestNode(context, node, config, dataset);
			} else {
				// A destination that is not a PortableAsset, null included, is only logged, and
				// the export continues.
				logger.warn("No usable queue asset found for publish operation");
			}
			if (message instanceof PortablePayload) {
				((PortablePayload) message).writeToTestNode(context, prefix, testNode, config, dataset);
			}
			if (replyToQueueAsset instanceof PortableAsset) {
				IbmMqAssetConstants.setReplyToActionType(context);
	            ((PortableAsset) replyToQueueAsset).writeToTestNode(context, node, config, dataset);
	        }
        } finally {
        	IbmMqAssetConstants.clearActionType(context);
        }

		// An operation description is merged into the node's existing documentation. Without a
		// description, default text naming the queue is set only if the node has no documentation
		// and a destination exists.
		if (getDescription() != null) {
			node.setDocumentation(AssetUtils.mergeDescriptions(node.getDocumentation(), getDescription()));
		} else if (node.getDocumentation() == null && queueAsset != null) {
			node.setDocumentation(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.50", queueAsset.generateName(context)));
        }
    }


    /**
     * Adds a display rule after the inherited ones. A parameter already hidden (NONE) stays
     * hidden, the parameter tagged Message is shown embedded, and every other parameter keeps the
     * earlier result. For example, Message with a previous result of NONE stays NONE, because the
     * NONE check comes first.
     */
    @Override
    protected PayloadEditorPlugin getEditorPlugin(AssetContext context, boolean readOnly) {
    	// The cast requires the superclass to return a SpecPayloadEditorPluginImpl; any other type
    	// throws ClassCastException here.
    	SpecPayloadEditorPluginImpl editor = (SpecPayloadEditorPluginImpl)super.getEditorPlugin(context, readOnly);
        editor.getRuleSet().appendDisplayRule(new GridDisplayRule() {
			@Override
			public GridDisplayMode getDisplayMode(SpecParameter parameter, SpecParameterContainer container, @Nullable GridDisplayMode previousResult) {
				if (previousResult == GridDisplayMode.NONE) {
					return previousResult;
				}
				if ("Message".equals(parameter.getTag())) {
					return GridDisplayMode.EMBEDDED;
				}
				return previousResult;
			}
		});
        return editor;
    }

    /**
     * Prepares assets and options before the superclass evaluation runs. The destination is asked
     * for output open options and the reply-to queue for input open options. The message payload
     * receives the effective reply-to asset, and context bits are added when the message carries
     * context data. Only AbstractIbmMqQueueAsset and IbmMqMessagePayload instances are touched;
     * other types pass through unchanged.
     */
    @Override
	protected void doLinkEvaluate(AssetContext context, TestExec testExec, @Nullable ProgressCallback progress) throws LisaException {
        Asset<? extends MQQueue> queueAsset = getDestinationAsset();
        if (queueAsset instanceof AbstractIbmMqQueueAsset) {
        	((AbstractIbmMqQueueAsset) queueAsset).ensureOpenForOutputOptions();
        }

        Asset<? extends MQQueue> replyToQueueAsset = getReplyToAsset();
        if (replyToQueueAsset instanceof AbstractIbmMqQueueAsset) {
        	((AbstractIbmMqQueueAsset) replyToQueueAsset).ensureOpenForInputOptions();
        }
		
		Asset<? extends MQQueue> replyToAsset = getReplyToAsset();
		// Skipped when there is no reply-to, so the payload's reply-to is never set to null here.
		if (replyToAsset != null && getMessage() instanceof IbmMqMessagePayload) {
			((IbmMqMessagePayload) getMessage()).setReplyToAsset(replyToAsset);
		}

		if (getMessage() instanceof IbmMqMessagePayload) {
			IbmMqMessagePayload message = (IbmMqMessagePayload) getMessage();
			AbstractIbmMqQueueAsset queue = getDestinationAsset() instanceof AbstractIbmMqQueueAsset ? (AbstractIbmMqQueueAsset) getDestinationAsset() : null;
			// Origin context data wins over identity context data because of the else-if, so a
			// message with both gets only SET_ALL. The put-option bit and the matching queue open
			// option are added together, since a put that sets context needs the queue opened with
			// the matching option. ORing means repeated evaluation leaves the values unchanged,
			// and nothing here removes a bit.
			if (message.hasOriginContextData()) {
				putOptions.setValueInstance(context, Integer.valueOf(putOptions.getValueInstance() | MQPMO_SET_ALL_CONTEXT.getValue()));
				// When the destination is not an AbstractIbmMqQueueAsset, only the put option is
				// set. doExecute can still clear it if the put fails with IbmMqOptionsException.
				if (queue != null) {
					queue.setOpenOptions(queue.getOpenOptions() | CMQC.MQOO_SET_ALL_CONTEXT);
				}
			} else if (message.hasIdentityContextData()) {
				putOptions.setValueInstance(context, Integer.valueOf(putOptions.getValueInstance() | MQPMO_SET_IDENTITY_CONTEXT.getValue()));
				if (queue != null) {
					queue.setOpenOptions(queue.getOpenOptions() | CMQC.MQOO_SET_IDENTITY_CONTEXT);
				}
			}
		}
		
		// The superclass evaluation runs last, after the options and reply-to are in place.
		super.doLinkEvaluate(context, testExec, progress);
	}

	private void prepareMessageForPathfinder(TestExec testExec, AssetContext context, IbmMqMessagePayload payload) {
	}
	
	protected void notifyPathfinder(@Nullable TestExec testExec, AssetContext context, MQMessage message, Payload<? extends MQMessage> payload, Object payloadBody) {
	}

    /**
     * Raises the node-target event with the trimmed destination name and the asset's name; a null
     * name is passed through untrimmed.
     */
    private static void sendTargetEvent(TestExec testExec, Asset<? extends MQQueue> queueAsset, String destName) {
        if (destName != null)
            destName = destName.trim();
        // 51: message send event
        testExec.raiseEvent(TestEvent.EVENT_NODE_TARGET, testExec.getCurrentNodeName(), ModuleESB.resources.get("autogen.jms.JMSEngine.str.2", new String[]{destName, AssetUtils.getAssetName(queueAsset)}));
    }

    private static void setPubMessageProp(TestExec testExec, MQMessage message) {
        // Stores the put message as a state object keyed by the current node name; for example,
        // node Put1 gives lisa.hidden.mq.Put1.pubmessage.
        testExec.setStateObject("lisa.hidden.mq." + testExec.getCurrentNodeName() + ".pubmessage", message); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Only String bodies raise anything: the request event unless the operation is delayed, and a
     * VSE info entry whenever the run is VSE, whether delayed or not.
     */
    private void sendPayloadBodyEvents(TestExec testExec, Object payloadBody) {
    	if (payloadBody instanceof String) {
            String payloadString = (String) payloadBody;
            if (!delayed)
            	// 26: request payload event
            	testExec.raiseEvent(TestEvent.EVENT_REQUEST, testExec.getCurrentNodeName(), payloadString, false);
            if (MessagingHelper.isVSE(testExec))
                VSE.info(testExec, "Sent Message payload", payloadString);
        }
    }

    /**
     * Runs one put and returns the message returned by IbmMqUtils.put, or null if that call
     * returned null. Progress is split as open queue 0 to 0.5, build message 0.5 to 0.6, reply-to
     * 0.6 to 0.7 and close 0.75 to 0.8. The queue is closed in finally whenever it was opened,
     * even when building, putting or raising events throws.
     */
    @Override
    protected MQMessage doExecute(AssetContext                   context,
                                  @Nullable TestExec                   testExec,
                                  @Nullable ProgressCallback           progress)  throws LisaException
    {
        // Declared outside the try so the finally block knows whether the open succeeded; it stays
        // null if a check or the open throws.
        MQQueue         queue = null;
        Asset<? extends MQQueue>  queueAsset = getDestinationAsset();
        Payload<? extends MQMessage>  messagePayload = getMessage();
        
        try {
			// A missing destination or message fails before anything is opened.
			if (queueAsset == null)
			    throw new LisaException(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.53"), null); //$NON-NLS-1$
			if (messagePayload == null)
			    throw new LisaException(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.54"), null);			 //$NON-NLS-1$

			// The runtime opens the asset into a live MQQueue, whose name is used for the target
			// event and the status text.
			queue = (MQQueue)context.getAssetRuntime().openAsset(context, queueAsset, ProgressUtils.wrap(progress, 0.0, 0.5));
			String queueName = queue.name;
			
			MQMessage message = (MQMessage)messagePayload.createInstance(context, ProgressUtils.wrap(progress, 0.5, 0.6));

			// Reads this operation's reply-to parameter directly, so only a reply-to held in that
			// parameter is applied to the message here.
			if (replyToQueueAsset.getValue() != null) {
				IbmMqMessagePayload.setReplyTo(context, message, replyToQueueAsset.getValue(), ProgressUtils.wrap(progress, 0.6, 0.7));
			}
	        // A new options object for each put, so the fallback below can clear bits without
	        // changing the parameter value.
	        MQPutMessageOptions pmo = new MQPutMessageOptions();
	        // Reads the instance value, including any context bits added by doLinkEvaluate.
	        pmo.options = putOptions.getValueInstance(context);
	        // No target event is raised when there is no TestExec or the operation is quiet.
	        if (testExec != null && !isQuiet()) {
	            sendTargetEvent(testExec, queueAsset, queueName);
	        }

	        if (progress != null) {
	            progress.setStatus(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqPutOperation.str.55", queueName));
	        }

	        MQMessage sent;
	        try {
	        	// An IbmMqOptionsException is handled only if the options contain a bit in the
	        	// 0xf00 mask; otherwise it is rethrown unchanged.
	        	sent = IbmMqUtils.put(queue, message, pmo);
        	} catch (IbmMqOptionsException e) {
        		// 0xf00: the pass/set identity and all context options
        		if ((pmo.options & 0xf00) == 0) {
        			// we weren't trying to pass or set context data
        			throw e;
        		}
        		// we were trying to pass or set context data.
        		// possible causes: no authority or not allowed on the queue
        		pmo.options &= ~0xf00;
        		// The retry clears only the 0xf00 bits and keeps the rest; for example, options
        		// 0xf04 become 0x004. The warning names the queue and the MQ reason code. If the
        		// retry throws IbmMqLisaException, the first exception is rethrown, because the
        		// message was not changed.
        		try {
        			logger.warn("Not authorized or not allowed to set context or identity context data on queue " + AssetUtils.getAssetName(context, queueAsset) + " (MQ " + e.getReasonCode() + "), sending without those options.");
        			sent = IbmMqUtils.put(queue, message, pmo);
        		} catch (IbmMqLisaException ee) {
        			// didn't change the message, so rethrow the original exception
        			throw e;
        		}
        	}
			// Post-processing runs only when put returned a message. The payload is read back from
			// the local message object rather than from sent, and the body and properties are then
			// extracted under the key lisa.ibmmq.Send, honouring isQuiet.
			if (sent != null) {
				Payload<? extends MQMessage> payload = context.getPayloadClassRegistry().readPayloadFromObject(context, message);
			    Object payloadBody = AssetUtils.extractPayloadAndProps(testExec, "lisa.ibmmq.Send", message, payload, isQuiet());
			    // Without a TestExec no state object or event is produced, but notifyPathfinder
			    // still runs; it is empty in this class.
			    if (testExec != null) {
			        setPubMessageProp(testExec, message);
			    	sendPayloadBodyEvents(testExec, payloadBody);
			    }
			    notifyPathfinder(testExec, context, message, payload, payloadBody);
			}
	        // Returned inside the try, so the finally close runs before the caller gets the
	        // result.
	        return sent;
		} finally {
			// Closing uses the same asset and live queue that were opened.
			if (queue != null) {
				context.getAssetRuntime().closeAsset(context, queueAsset, queue, ProgressUtils.wrap(progress, 0.75, 0.8));
			}
		}
    }
}
