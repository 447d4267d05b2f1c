package com.obvelor.lisa.messaging.asset;

import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.vse.stateful.model.BodyCarrier;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Context shared by assets.
 */
public interface AssetContext {
	/**
	 * Register the Asset class corresponding to the given generic object type.
	 * 
	 * @param name generic type name
	 */
	<C> void registerAssetClass(Class<C> baseClass, Class<? extends Asset<? super C>> assetClass, String name);

	/**
	 * When exactType is false, subclasses of the given types are presumably matched as well.
	 */
	List<Asset<?>> getAssetsByType(boolean exactType, Class<?>... types);

	<C> Asset<? extends C> addAsset(Asset<C> asset);

	/**
	 * @return name of the asset
	 */
	String getAssetName(Asset<?> asset);

	/**
	 * @return asset with the given name
	 */
	Asset<?> getAssetByName(String name);

	/**
	 * Properties shared by all assets using this context.
	 */
	Map<String, Object> getPropertyMap();

	/**
	 * Read Asset from XML file on InputStream
	 */
	Asset<?> readAssetFromFile(InputStream in) throws IOException, SAXException, ClassNotFoundException;

	/**
	 * read Asset attributes from XML element.
	 */
	<C> Asset<? extends C> readAssetFromXml(Element element, Class<C> assetClass);

	/**
	 * read Asset attributes from test node.
	 */
	<C> Asset<? extends C> readAssetFromNode(TestNode testNode, TestExec testExec, Class<C> assetClass);

	/**
	 * read Asset attributes from VSE body carrier.
	 */
	<C> Asset<? extends C> readAssetFromVseCarrier(BodyCarrier carrier, TestExec testExec, Class<C> assetClass);

	/**
	 * write Asset as XML file to OutputStream
	 */
	void writeAssetToFile(OutputStream out, Asset<?> asset);

	/**
	 * write Asset attributes as XML to writer.
	 */
	void writeAssetToXml(PrintWriter writer, Asset<?> asset);
}
