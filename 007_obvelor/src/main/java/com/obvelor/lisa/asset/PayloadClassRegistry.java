package com.obvelor.lisa.asset;

import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.PayloadClassEntry;
import com.obvelor.lisa.asset.payload.PortablePayload;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;

import java.io.PrintWriter;
import java.util.List;

import javax.annotation.Nullable;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * The registered payload classes by type, and the making, reading and writing of payloads with
 * them.
 */
public interface PayloadClassRegistry {

    /**
     * @return the entries of the classes that make the type, in search order.
     */
    List<PayloadClassEntry> getRegisteredEntriesForType(String type);

    /**
     * @return a new, empty payload of the first class that makes the type.
     * @throws LisaException if no class makes it.
     */
    <C> Payload<C> createPayload(AssetContext context, String type) throws LisaException;

    /**
     * @return a payload that holds the object: the first payload class of the object's types that
     *         takes it; null for null.
     */
    <C> Payload<? extends C> readPayloadFromObject(AssetContext context, @Nullable C object);

    /**
     * @return a payload of the given type that holds the object, or null if none takes it.
     */
    <C> Payload<? extends C> readPayloadFromObject(AssetContext context, @Nullable C object, String type);

    /**
     * @return the payload of the type read from the carrier, or null if none can read it.
     */
    <C> PortablePayload<? extends C> readPayloadFromVseCarrier(AssetContext context, IBodyCarrier carrier, @Nullable TestExec testExec, String type);

    /**
     * Writes the payload as the element of its class's tag.
     */
    void writePayloadToXml(AssetContext context, PrintWriter ps, Payload<?> payload);

    /**
     * Reads the payload written in a child element of the parent.
     */
    Payload<?> readPayloadFromXml(AssetContext context, Element parent) throws SAXException, ClassNotFoundException;
}
