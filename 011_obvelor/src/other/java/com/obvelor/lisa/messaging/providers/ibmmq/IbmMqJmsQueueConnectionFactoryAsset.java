/*
 * Specializes the shared IBM MQ connection factory asset for QueueConnectionFactory. Each read or
 * write override first calls a superclass overload that takes an extra boolean, passing false
 * where the topic variant passes true. Only after that does it run the superclass's general
 * version of the same method. Reads stop early and return false when that first step fails, so the
 * general read runs only after it succeeds.
 */
package com.obvelor.lisa.messaging.providers.ibmmq;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.vse.stateful.model.BodyCarrier;
import com.obvelor.util.ParameterList;

import javax.jms.QueueConnectionFactory;

public class IbmMqJmsQueueConnectionFactoryAsset extends AbstractIbmMqJmsConnectionFactoryAsset<QueueConnectionFactory> {
    public static final String TAG = "IbmMqJmsQueueConnectionFactory";

    /** {@inheritDoc} */
    @Override
    public Class<? extends QueueConnectionFactory> getAssetType() {
        return QueueConnectionFactory.class;
    }

    /** {@inheritDoc} */
    @Override
    public boolean readFromTestNode(AssetContext context, TestNode testNode, TestExec testExec) {
        if (!isCorrectType(context, testNode, testExec, false)) {
            return false;
        }
        return super.readFromTestNode(context, testNode, testExec);
    }

    /** {@inheritDoc} */
    @Override
    public void writeToTestNode(AssetContext context, TestNode testNode, ParameterList config, ParameterList dataset)
    throws LisaException {
        // Both write steps always run in this order; if the flag-taking overload throws
        // LisaException, the general write is skipped.
        writeToTestNode(context, testNode, config, dataset, false);
        super.writeToTestNode(context, testNode, config, dataset);
    }

    /** {@inheritDoc} */
    @Override
    public void writeToVseCarrier(AssetContext context, BodyCarrier carrier, ParameterList config)
    throws LisaException {
        // The same two steps as the test node write, applied to a VSE body carrier.
        writeToVseCarrier(context, carrier, config, false);
        super.writeToVseCarrier(context, carrier, config);
    }

    /** {@inheritDoc} */
    @Override
    public boolean readFromVseCarrier(AssetContext context, BodyCarrier carrier, TestExec testExec) {
        // A false result means the carrier was not read as the queue form, and the superclass read
        // is not attempted.
        if (!readFromVseCarrier(context, carrier, testExec, false)) {
            return false;
        }
        return super.readFromVseCarrier(context, carrier, testExec);
    }
}
