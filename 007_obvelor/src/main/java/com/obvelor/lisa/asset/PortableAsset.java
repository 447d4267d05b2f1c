package com.obvelor.lisa.asset;

import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.ParameterList;

/**
 * An asset that can be carried over into (and read back from) the configuration of a test step or
 * of a virtual service carrier.
 *
 * @param <C> the type of the live instances.
 */
public interface PortableAsset<C> extends Asset<C> {

    /**
     * @return a new step that uses this asset, or null if the asset makes none.
     */
    TestNode createTestNode(AssetContext context);

    /**
     * Writes the asset's configuration into the step.
     */
    void writeToTestNode(AssetContext context, TestNode testNode, ParameterList config, ParameterList dataset) throws LisaException;

    /**
     * Reads the asset's configuration from the step.
     *
     * @return false if the step holds no configuration of this asset.
     */
    boolean readFromTestNode(AssetContext context, TestNode testNode, TestExec testExec);

    /**
     * Writes the asset's configuration into the carrier.
     */
    void writeToVseCarrier(AssetContext context, IBodyCarrier carrier, ParameterList config) throws LisaException;

    /**
     * Reads the asset's configuration from the carrier.
     *
     * @return false if the carrier holds no configuration of this asset.
     */
    boolean readFromVseCarrier(AssetContext context, IBodyCarrier carrier, TestExec testExec);
}
