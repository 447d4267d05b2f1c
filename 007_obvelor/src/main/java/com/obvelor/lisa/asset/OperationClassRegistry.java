package com.obvelor.lisa.asset;

import com.obvelor.lisa.asset.operation.Operation;
import com.obvelor.lisa.asset.operation.OperationClassEntry;
import com.obvelor.lisa.asset.operation.OperationClassEntryFilter;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.test.TestExec;

import java.io.PrintWriter;
import java.util.List;

import javax.annotation.Nullable;

import org.w3c.dom.Element;

/**
 * The registered operation classes by type, and the reading and writing of operations with them.
 */
public interface OperationClassRegistry {

    /**
     * @return the entries of the filter's types that the filter accepts, in search order.
     */
    List<OperationClassEntry> listOperations(AssetContext context, OperationClassEntryFilter filter);

    /**
     * Writes the operation as the element of its class's tag.
     */
    void writeOperationToXml(AssetContext context, PrintWriter ps, Operation<?> operation);

    /**
     * @return the operation of the type written in a child element of the parent, or null.
     */
    Operation<?> readOperationFromXml(AssetContext context, Element parent, String type);

    /**
     * @return the operation of the type read from the carrier, or null if none can read it.
     */
    PortableOperation<?> readOperationFromVseCarrier(AssetContext context, IBodyCarrier carrier, @Nullable TestExec testExec, String type);
}
