package com.obvelor.lisa.asset.payload;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.ParameterList;

/**
 * A payload that can also be written to and read from a test step and a VSE request or
 * response (its meta data).
 *
 * @param <C> the type of the live object.
 */
public interface PortablePayload<C> extends Payload<C> {

	/**
	 * Writes the value into a test step.
	 */
	void writeToTestNode(AssetContext context, String prefix, TestNode testNode, ParameterList config,
			ParameterList dataset) throws LisaException;

	/**
	 * @return true when a value was read from the test step.
	 */
	boolean readFromTestNode(AssetContext context, TestNode testNode, TestExec testExec);

	/**
	 * Writes the value into the carrier, under the current VSE meta data prefix.
	 */
	void writeToVseCarrier(AssetContext context, IBodyCarrier carrier, ParameterList config) throws LisaException;

	/**
	 * @return true when a value was read from the carrier.
	 */
	boolean readFromVseCarrier(AssetContext context, IBodyCarrier carrier, TestExec testExec);
}
