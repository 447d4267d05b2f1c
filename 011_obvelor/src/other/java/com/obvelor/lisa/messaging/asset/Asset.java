package com.obvelor.lisa.messaging.asset;

import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.vse.stateful.model.BodyCarrier;
import com.obvelor.util.ParameterList;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * Generic messaging configuration.
 * It can be read from and written to XML, a LISA test node and a VSE body carrier.
 */
public interface Asset<C> {
	String getDescription();

	void setDescription(String description);

	/**
	 * @return object type supported by this asset
	 */
	Class<? extends C> getAssetType();

	/**
	 * Read asset data from XML element.
	 */
	void readFromXml(AssetContext context, Element element) throws LisaException;

	/**
	 * Write asset data as XML.
	 */
	void writeToXml(AssetContext context, PrintWriter writer);

	/**
	 * @return description on the asset
	 */
	String toString();

	/**
	 * @return prefix to use when naming this asset
	 */
	String getNamePrefix(AssetContext context);

	/**
	 * Identity of the asset itself; equalsInstance compares nested assets' content as well.
	 */
	boolean equals(Object obj);

	int hashCode();

	/**
	 * Compare content of this asset and the nested assets.
	 */
	boolean equalsInstance(Object obj);

	/**
	 * Create new test node for test steps.
	 */
	TestNode createTestNode(AssetContext context);

	/**
	 * write Asset attributes to the test node.
	 */
	void writeToTestNode(AssetContext context, TestNode testNode, ParameterList config, ParameterList dataset) throws LisaException;

	/**
	 * Read Asset attributes from test node.
	 *
	 * @return true if the asset was read, false if no compatible test node was found
	 */
	boolean readFromTestNode(AssetContext context, TestNode testNode, TestExec testExec);

	/**
	 * write Asset attributes to VSE body carrier.
	 */
	void writeToVseCarrier(AssetContext context, BodyCarrier carrier, ParameterList config) throws LisaException;

	/**
	 * read Asset attributes from VSE body carrier.
	 *
	 * @return true if the asset was read, false if no compatible carrier was found
	 */
	boolean readFromVseCarrier(AssetContext context, BodyCarrier carrier, TestExec testExec);
}
