package com.obvelor.lisa.asset.payload;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.TypeModel;
import com.obvelor.lisa.asset.TypeModelVisitor;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadViewerPlugin;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * A value that is stored in an asset, operation or step and made into a live object at run time
 * ({@link #createInstance}). A payload knows how to store itself in XML, how to take its value from
 * an object and how to edit and show itself.
 *
 * @param <C> the type of the live object.
 */
public interface Payload<C> extends TypeModel {

	/**
	 * @return the class name of the live object, e.g. "java.lang.String".
	 */
	String getType();

	/**
	 * Resolves properties and references for a run.
	 */
	void evaluate(AssetContext context, TestExec testExec, ProgressCallback progress) throws LisaException;

	/**
	 * @return a copy that shares no mutable state with this payload.
	 */
	Payload<C> deepClone();

	/**
	 * @return the live object.
	 */
	C createInstance(AssetContext context, ProgressCallback progress) throws LisaException;

	/**
	 * Takes the value from an object.
	 *
	 * @return null on success, else a message telling why the object was refused.
	 */
	String readFromObject(AssetContext context, Object object);

	/**
	 * Reads the value from the payload's element.
	 */
	void readFromXml(AssetContext context, Element element) throws LisaException;

	/**
	 * Writes the value as the content of the payload's element.
	 */
	void writeToXml(AssetContext context, PrintWriter ps);

	/**
	 * Hands the contained payloads and assets to the visitor.
	 */
	void visitParameters(AssetContext context, TypeModelVisitor visitor) throws LisaException;

	/**
	 * @return the editor of this payload.
	 */
	PayloadEditorPlugin getEditorPlugin(AssetContext context);

	/**
	 * @return the read-only view of this payload.
	 */
	PayloadViewerPlugin getViewerPlugin(AssetContext context);
}
