/*
 * Shared constants and helpers for building MQ test cases. It holds four correlation scheme
 * singletons and an array of them, the standard step names, and an ordered list of builder
 * classes. Builder selection passes that list to MessagingModelUtils. Further helpers create asset
 * contexts and attach a correlation ID dataset to a step.
 */
package com.obvelor.lisa.messaging.providers.ibmmq;

import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.DefaultAssetContextFactory;
import com.obvelor.lisa.jms.DataSetCorrelationIDGenerator;
import com.obvelor.lisa.messaging.builder.CorrelationScheme;
import com.obvelor.lisa.messaging.builder.MessagingBuilder;
import com.obvelor.lisa.messaging.builder.MessagingModelUtils;
import com.obvelor.lisa.messaging.builder.RequestResponseInfo;
import com.obvelor.lisa.messaging.providers.ibmmq.correlation.IbmMqCorrelationIdScheme;
import com.obvelor.lisa.messaging.providers.ibmmq.correlation.IbmMqMessageIdScheme;
import com.obvelor.lisa.messaging.providers.ibmmq.correlation.IbmMqMessageIdToCorrelationIdScheme;
import com.obvelor.lisa.messaging.providers.ibmmq.correlation.IbmMqSequentialCorrelationScheme;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.ParameterList;

import java.rmi.RemoteException;
import java.util.LinkedList;
import java.util.List;

public class IbmMqModelUtils {

    public static final CorrelationScheme SEQUENTIAL = IbmMqSequentialCorrelationScheme.getInstance();

    public static final CorrelationScheme MQ_CORRELATION_ID = IbmMqCorrelationIdScheme.getInstance();
    public static final CorrelationScheme   MQ_MESSAGE_ID = IbmMqMessageIdScheme.getInstance();
    public static final CorrelationScheme    MQ_MESSAGE_ID_TO_CORRELATION_ID = IbmMqMessageIdToCorrelationIdScheme.getInstance();

    /**
     * Same four schemes in a fixed order: sequential, correlation ID, message ID to correlation
     * ID, and message ID.
     */
    public static final CorrelationScheme[] MQ_CORRELATION_SCHEMES = new CorrelationScheme[] {
        SEQUENTIAL,
        MQ_CORRELATION_ID,
        MQ_MESSAGE_ID_TO_CORRELATION_ID,
        MQ_MESSAGE_ID,
    };

    public static final String STEP_NAME_START = "Start";
    public static final String STEP_NAME_REQUEST = "Request";
    public static final String STEP_NAME_RESPONSE = "Response";

    /**
     * The two builders' canProcess tests do not overlap, since one needs exactly one response and
     * the other none. At most one of them accepts a given exchange.
     */
    public static final List<Class<? extends MessagingBuilder<MQMessage, MQQueue>>> MQ_BASELINE_BUILDERS = new LinkedList<Class<? extends MessagingBuilder<MQMessage, MQQueue>>>();
    static {
        MQ_BASELINE_BUILDERS.add(IbmMqBuilderPubSeparateSub.class);
        MQ_BASELINE_BUILDERS.add(IbmMqBuilderPubOnly.class);
    }


    static public AssetContext newPathfinderProAssetContext() {
        return newPathfinderProAssetContext(DefaultAssetContextFactory.getInstance().getRootAssetContext());
    }


    /**
     * Creates a discovery context under the given parent. The no-argument form uses the factory's
     * root context as the parent.
     */
    static public AssetContext newPathfinderProAssetContext(AssetContext parent) {
        return DefaultAssetContextFactory.getInstance().createDiscoveryAssetContext(parent);
    }

    static public AssetContext newDiscoveryAssetContext() {
        return DefaultAssetContextFactory.getInstance().createDiscoveryAssetContext();
    }

    static public MessagingBuilder<MQMessage, MQQueue> getMqTestCaseBuilder(AssetContext context, RequestResponseInfo<MQMessage, MQQueue> rri, ParameterList config, ParameterList dataset) {
        return MessagingModelUtils.getBuilder(MQ_BASELINE_BUILDERS, context, rri, config, dataset);
    }

    static public void createCorrelationDataSet(TestCase testCase, TestNode step, String key) {
        // If the step already lists a dataset named key, nothing is added, so repeated calls never
        // register a second one.
        if (step.getDataSets().contains(key)) {
            return;
        } else {
            try {
                // The dataset takes key as both its name and the property it sets, is marked
                // local, and passes "end", the same step name the builders use as the final else
                // node.
                DataSetCorrelationIDGenerator dataSet = new DataSetCorrelationIDGenerator();
                dataSet.setName(key);
                dataSet.setPropToSet(key);
                dataSet.setAtend("end");
                dataSet.setLocal(true);
                // Registered on the test case first and then referenced from the step by name. If
                // a RemoteException is thrown, the method returns with the name not added to the
                // step.
                testCase.addGlobalDataSet(dataSet);
                step.getDataSets().add(dataSet.getName());
            } catch (RemoteException re) {
                // swallow
            }
        }
    }
}
