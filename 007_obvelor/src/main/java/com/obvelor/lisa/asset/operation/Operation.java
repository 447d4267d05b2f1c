package com.obvelor.lisa.asset.operation;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.TypeModel;
import com.obvelor.lisa.asset.TypeModelVisitor;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * An operation: a configured piece of work on assets and payloads (send a message, a retry policy,
 * a correlation scheme, ...). Runtime operations ({@link RuntimeOperation}) are executed.
 *
 * @param <M> the type of the operation's result.
 */
public interface Operation<M> extends TypeModel {

    /**
     * @return the operation type: the class name of its result.
     */
    String getType();

    /**
     * @return the name of the operation (as the user named it), or null.
     */
    String getName();

    /**
     * @return a copy of this operation that shares no mutable state with it.
     */
    Operation<M> deepClone();

    /**
     * Resolves properties and references of the configuration for a run.
     */
    void evaluate(AssetContext context, TestExec testExec, ProgressCallback progress) throws LisaException;

    /**
     * Hands the assets and payloads the operation contains to the visitor.
     */
    void visitParameters(AssetContext context, TypeModelVisitor visitor) throws LisaException;

    /**
     * Reads the configuration from the operation's element.
     */
    void readFromXml(AssetContext context, Element element) throws LisaException;

    /**
     * Writes the configuration as the content of the operation's element.
     */
    void writeToXml(AssetContext context, PrintWriter ps);

    /**
     * @return the editor of this operation.
     */
    PayloadEditorPlugin getEditorPlugin(AssetContext context);

    /**
     * @return the read-only view of this operation.
     */
    PayloadEditorPlugin getViewerPlugin(AssetContext context);
}
