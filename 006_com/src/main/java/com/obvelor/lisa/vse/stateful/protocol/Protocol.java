package com.obvelor.lisa.vse.stateful.protocol;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.model.IWriteXML;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.recorder.RecordingSession;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.lisa.vse.stateful.recorder.WizardPhase;
import com.obvelor.lisa.vse.stateful.sieditor.DefaultResponseBodyEditor;
import com.obvelor.lisa.vse.stateful.sieditor.DefaultResponseMDEditor;
import com.obvelor.lisa.vse.stateful.sieditor.Editor;
import com.obvelor.util.XMLUtils;

import java.io.File;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * All protocols know how to write themselves into an XML document, and load themselves from an XML element.
 * <p/>
 * The recording wizard asks each protocol for a series of {@link WizardStep}s during the record process.
 */

public abstract class Protocol implements IWriteXML {

    public static final String REPLY_TO_HEADER = "lisa.vse.reply.to";

    private final static String PROTOCOL_TAG = "Protocol";
    @NonNls
    private final static String TYPE_ATTR = "type";

    @NonNls
    private final static String SWIFT_TCP_TYPE = "com.obvelor.lisa.vse.stateful.protocol.swift.SwiftTCPTransportProtocol";

    private RecordingSession recordingSession;

    // Loads the transport protocol described by the Protocol child element, or
    // null if there is none.
    public static final TransportProtocol loadTransportProtocol(Element element) {
        TransportProtocol tp = null;
        // Only the first Protocol child is read; any others are ignored.
        element = XMLUtils.findChildElement(element, PROTOCOL_TAG);
        if (element != null) {
            String type = element.getAttribute(TYPE_ATTR);

            // skip the SWIFT TCP protocol
            if ((type != null) && type.equals(Protocol.SWIFT_TCP_TYPE)) {
                return null;
            }

            // An unregistered type throws IllegalArgumentException rather than returning null.
            tp = Protocol.loadTransportProtocol(type);
            tp.initialize(element);
        }

        return tp;
    }

    public static final TransportProtocol loadTransportProtocol(String type) {
        // A null type or an unregistered class name both lead to the same
        // IllegalArgumentException.
        ProtocolInfo info = (type == null) ? null : ProtocolInfo.getProtocolInfo(type);
        if (info == null) {
            throw new IllegalArgumentException(ModuleVSE.resources.get("autogen.vse.stateful.protocol.Protocol.str.0", new String[] { type }));
        }

        return info.createTransportProtocol();
    }

    public static final TransportProtocol loadTransportProtocol(String type, File file) {
        ProtocolInfo info = (type == null) ? null : ProtocolInfo.getProtocolInfo(type);
        if (info == null) {
            throw new IllegalArgumentException(ModuleVSE.resources.get("autogen.vse.stateful.protocol.Protocol.str.0", new String[] { type }));
        }

        // The protocol class must have a public constructor taking a File, or creation fails with
        // a RuntimeException.
        return info.createTransportProtocol(file);
    }

    public static final DataProtocol loadDataProtocol(String type) {
        ProtocolInfo info = (type == null) ? null : ProtocolInfo.getProtocolInfo(type);
        if (info == null) {
            throw new IllegalArgumentException(ModuleVSE.resources.get("autogen.vse.stateful.protocol.Protocol.str.1", new String[] { type }));
        }

        return info.createDataProtocol();
    }

    /**
     * Entries are appended in document order. If one type is unregistered, the exception is thrown
     * after the earlier protocols have already been added to list.
     */
    public static final void loadDataProtocols(Element element, List<DataProtocol> list) {
        Element[] elements = XMLUtils.findChildElements(element, PROTOCOL_TAG);
        for (Element child : elements) {
            String type = child.getAttribute(TYPE_ATTR);
            ProtocolInfo info = (type == null) ? null : ProtocolInfo.getProtocolInfo(type);
            if (info == null) {
                throw new IllegalArgumentException(ModuleVSE.resources.get("autogen.vse.stateful.protocol.Protocol.str.1", new String[] { type }));
            }

            DataProtocol dp = info.createDataProtocol();
            dp.initialize(child);
            list.add(dp);
        }
    }

    public final RecordingSession getRecordingSession() {
        return recordingSession;
    }

    public final void setRecordingSession(RecordingSession recordingSession) {
        this.recordingSession = recordingSession;
    }

    /**
     * Returns the {@link WizardStep}s this protocol contributes to the recording wizard for the given phase. The steps are presented in the
     * order they appear in the array.
     *
     * @param wizard the active recording wizard for the session
     * @param phase  the phase the wizard is on
     * @return an array of steps to run in the wizard next
     */
    public abstract WizardStep[] getWizardSteps(RecordingWizard wizard, WizardPhase phase);

    // ++ validation-specific methods

    /**
     * Returns the handling style that the protocol uses for validating the request operation. If {@link RequestOperationValidationStyle#FIXED}
     * is returned, {@link #getRequestOperations()} supplies the list of operations. The default implementation returns
     * {@link RequestOperationValidationStyle#NONE}.
     *
     * @return a non-null instance of {@link RequestOperationValidationStyle}.
     * @see RequestOperationValidationStyle
     */

    public RequestOperationValidationStyle getRequestOperationValidationStyle() {
        return RequestOperationValidationStyle.NONE;
    }

    /**
     * Return the list of available request operations that the protocol supports. The default implementation returns null.
     *
     * @return a list of operations that the protocol supports, null is OK as well.
     */

    public String[] getRequestOperations() {
        return null;
    }

    // ++ response editors

    public Editor getResponseMDEditor() {
        return new DefaultResponseMDEditor();
    }

    public Editor getResponseBodyEditor() {
        return new DefaultResponseBodyEditor();
    }

    /**
     * Hook for marking the start token of the protocol on the given marker. Does nothing by default.
     *
     * @param transaction the transaction object being recorded.
     * @param marker      the marker in question.
     */
    protected void markStarterToken(Transaction transaction, Marker marker) {
    }

    public final void writeXML(PrintWriter out) {
        Map<String, String> attrs = new LinkedHashMap<String, String>();
        // The runtime class name is written as the type attribute, and the load methods resolve it
        // through ProtocolInfo. Renaming or moving a protocol class therefore breaks loading of
        // saved documents.
        attrs.put(TYPE_ATTR, getClass().getName());
        XMLUtils.streamOpenTag(out, PROTOCOL_TAG, attrs);
        out.println();
        // Subclasses add their nested content here, between the open and close tags.
        writeSubXML(out);
        XMLUtils.streamCloseTag(out, PROTOCOL_TAG);
    }

    public void writeSubXML(PrintWriter out) {
    }

    public void cleanup() {
    }
}
