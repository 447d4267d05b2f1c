/*
 * Specializes the shared IBM MQ connection factory asset for TopicConnectionFactory. It mirrors
 * the queue variant step for step, but passes true to the superclass's flag-taking overloads. Each
 * read or write calls that overload first and then the superclass's general version. Reads return
 * false at once when the first step fails, so the general read runs only after a success.
 */
package com.obvelor.lisa.messaging.providers.ibmmq;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.vse.stateful.model.BodyCarrier;
import com.obvelor.util.ParameterList;

import javax.jms.TopicConnectionFactory;

public class IbmMqJmsTopicConnectionFactoryAsset extends AbstractIbmMqJmsConnectionFactoryAsset<TopicConnectionFactory> {
    public static final String TAG = "IbmMqJmsTopicConnectionFactory";

    /** {@inheritDoc} */
    @Override
    public Class<? extends TopicConnectionFactory> getAssetType() {
        return TopicConnectionFactory.class;
    }

    /** {@inheritDoc} */
    @Override
    public boolean readFromTestNode(AssetContext context, TestNode testNode, TestExec testExec) {
        // The type check runs with true; a false result ends the read before the general
        // superclass read is called.
        if (!isCorrectType(context, testNode, testExec, true)) {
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
        writeToTestNode(context, testNode, config, dataset, true);
        super.writeToTestNode(context, testNode, config, dataset);
    }

    /** {@inheritDoc} */
    @Override
    public void writeToVseCarrier(AssetContext context, BodyCarrier carrier, ParameterList config)
    throws LisaException {
        writeToVseCarrier(context, carrier, config, true);
        super.writeToVseCarrier(context, carrier, config);
    }

    /** {@inheritDoc} */
    @Override
    public boolean readFromVseCarrier(AssetContext context, BodyCarrier carrier, TestExec testExec) {
        // A false result means the carrier was not read as the topic form, and the superclass read
        // is not attempted.
        if (!readFromVseCarrier(context, carrier, testExec, true)) {
            return false;
        }
        return super.readFromVseCarrier(context, carrier, testExec);
    }
}
