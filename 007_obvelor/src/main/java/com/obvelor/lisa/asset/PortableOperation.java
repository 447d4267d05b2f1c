package com.obvelor.lisa.asset;

import com.obvelor.lisa.asset.operation.Operation;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.ParameterList;

/**
 * An operation that can be carried over into (and read back from) the configuration of a test step
 * or of a virtual service carrier.
 *
 * @param <M> the type of the operation's result.
 */
public interface PortableOperation<M> extends Operation<M> {

    /**
     * @return a new step that runs this operation, or null.
     */
    TestNode createTestNode(AssetContext context);

    void writeToTestNode(AssetContext context, TestNode testNode, ParameterList config, ParameterList dataset) throws LisaException;

    /**
     * @return false if the step holds no configuration of this operation.
     */
    boolean readFromTestNode(AssetContext context, TestNode testNode, TestExec testExec);

    void writeToVseCarrier(AssetContext context, IBodyCarrier carrier, ParameterList config) throws LisaException;

    /**
     * @return false if the carrier holds no configuration of this operation.
     */
    boolean readFromVseCarrier(AssetContext context, IBodyCarrier carrier, TestExec testExec);
}
