/*
 * Turns CICS request bodies into one XML document of copybook payloads, and routes responses to
 * the inherited copybook parsing according to the originating request's operation. For a LINK
 * request, either a commarea/input message or a set of named containers is cut out of the binary
 * body. Each piece is placed back into the request body, parsed by the superclass, and its
 * <copybook-payload> element is renamed after the program or container. The renamed fragments are
 * appended inside a single <cicsCopybookPayloads> wrapper, which becomes the final request body.
 * Transient responses are parsed only when they carry bytes.
 */
package com.obvelor.lisa.vse.stateful.protocol.cics;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.vse.DPH;
import com.obvelor.lisa.annotations.vse.DPHEditor;
import com.obvelor.lisa.annotations.vse.DPHEditorType;
import com.obvelor.lisa.remote.mainframe.pdu.cicsimagecommand.AbstractCICSImageCommand;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;
import com.obvelor.lisa.vse.stateful.protocol.copybook.CopybookDataProtocol;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;

/**
 * A Data Protocol handler for CICS Mainframe data.
 */
@DPH(moduleKey = "com.obvelor.lisa.vse.ModuleVSE",
        nameKey = "CICSCopybookDataProtocol.name",
        descriptionKey = "CICSCopybookDataProtocol.description",
        id = CICSCopybookDataProtocol.PROTOCOL_ID,
        forRequests = true,
        forResponses = true,
        forTransientResponses = true,
        editors = {
                @DPHEditor(type = DPHEditorType.REQUEST_CONFIG,
                        fqcn = "com.obvelor.lisa.vse.stateful.protocol.copybook.CopybookDataProtocolEditor.CopybookDataProtocolEditor"),
                @DPHEditor(type = DPHEditorType.RESPONSE_RECORDING_CONFIG,
                        fqcn = "com.obvelor.lisa.vse.stateful.protocol.copybook.CopybookDataProtocolEditor.CopybookDataProtocolEditor"),
                @DPHEditor(type = DPHEditorType.RESPONSE_PLAYBACK_CONFIG,
                        fqcn = "com.obvelor.lisa.vse.stateful.protocol.copybook.CopybookDataProtocolEditor.CopybookDataProtocolEditor")
        }
)
public final class CICSCopybookDataProtocol extends CopybookDataProtocol {

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 CA, Inc.  All rights reserved";

    public static final String PROTOCOL_ID = "CICSCopybookDPH";

    /**
     * Parameters:
     * request
     * Update the specified request object based on the parsing rules specified by the user in the editor.
     */
    @Override
    public void updateRequest(TestExec testExec, Request request) {
        // For any operation other than LINK, SEND or CONVERSE, the body ends up as the wrapper
        // with nothing inside it.
        StringBuilder toRet = new StringBuilder();
        toRet.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append("<cicsCopybookPayloads>");

        if (request.getOperation().equals(AbstractCICSImageCommand.CICSCommandType.LINK.toString())) {
            // `true` is passed as the fallback value, so the commarea layout is used unless the
            // metadata entry says otherwise; otherwise the body is split into containers.
            if (StrUtil.safeBooleanValue(request.getMetaData().get("lisa.vse.cics.response.is.commarea"), true)) {
                byte[] content = request.getBodyAsByteArray();
                int counter = 1; //skip beginning byte
                byte[] bInt = new byte[4];

                // Body layout: one leading byte, a 4-byte big-endian input length, the input
                // bytes, a 4-byte commarea length, then the commarea bytes. For example, with
                // input length 3 the input occupies bytes 5..7, counter reaches 8, the commarea
                // length is read from bytes 8..11 and the data starts at 12.
                System.arraycopy(content, counter, bInt, 0, bInt.length);
                // get the size of the input msg
                int inputFromSize = ByteBuffer.wrap(bInt).getInt();
                counter += bInt.length;
                byte[] inputFromData = new byte[0];
                // check if we have an input message
                if (inputFromSize > 0) {
                    inputFromData = ArrayUtils.subarray(content, counter, counter + ByteBuffer.wrap(bInt).getInt());
                }
                // Skips the input bytes whether or not any were copied; with a length of 0 the
                // counter stays at 5.
                counter += ByteBuffer.wrap(bInt).getInt();

                // get the size of the commarea
                System.arraycopy(content, counter, bInt, 0, bInt.length);
                counter += bInt.length;
                // get the commarea data
                byte[] commareaData = ArrayUtils.subarray(content, counter, counter + ByteBuffer.wrap(bInt).getInt());
                // A non-empty commarea takes precedence; the input message is parsed only when the
                // commarea is empty.
                if (commareaData.length > 0) {
                    request.setBody(commareaData); // commarea of the request
                } else {
                    request.setBody(inputFromData); // input content of the request
                }

                String currProtocolName = request.getMetaData().get("Program_name").trim();
                super.updateRequest(testExec, request);
                String currCopyBookHelper = request.getBodyAsString();
                if (StrUtil.isNotEmpty(currCopyBookHelper)) {
                    // Drops any text before the tag so the fragment nests inside the one wrapper.
                    // Because replace() changes every occurrence, both tags are renamed: with
                    // program name PROGA, "<copybook-payload>…</copybook-payload>" becomes
                    // "<PROGA>…</PROGA>".
                    int locTagStart = currCopyBookHelper.indexOf("<copybook-payload>");
                    if (locTagStart >= 0) {
                        currCopyBookHelper = currCopyBookHelper.substring(locTagStart).replace("copybook-payload", currProtocolName);
                    }
                    toRet.append(currCopyBookHelper);
                }
            } else {
                // The map keeps the metadata's key order, so container elements appear in that
                // order.
                Map<String, byte[]> nameBackPayloadMap = parseContainerPayload(request);
                for (String key : nameBackPayloadMap.keySet()) {
                    request.setBody(nameBackPayloadMap.get(key)); // payload of the container
                    // The trimmed container name selects the copybook, but the element is renamed
                    // with the key exactly as stored.
                    super.updateRequest(testExec, request, key.trim());
                    String currCopyBookHelper = request.getBodyAsString();
                    int locTagStart = currCopyBookHelper.indexOf("<copybook-payload>");
                    if (locTagStart >= 0) {
                        currCopyBookHelper = currCopyBookHelper.substring(locTagStart).replace("copybook-payload", key);
                    }
                    toRet.append(currCopyBookHelper);
                }
            }
        } else if (request.getOperation().equals(AbstractCICSImageCommand.CICSCommandType.SEND.toString())
                || request.getOperation().equals(AbstractCICSImageCommand.CICSCommandType.CONVERSE.toString())) {
            // Unlike LINK, the program name comes from the request arguments rather than the
            // metadata.
            String currProtocolName = request.getArguments().get("Program_name").trim();
            super.updateRequest(testExec, request);
            String currCopyBookHelper = request.getBodyAsString();
            if (StrUtil.isNotEmpty(currCopyBookHelper)) {
                int locTagStart = currCopyBookHelper.indexOf("<copybook-payload>");
                if (locTagStart >= 0) {
                    currCopyBookHelper = currCopyBookHelper.substring(locTagStart).replace("copybook-payload", currProtocolName);
                }
            }
            toRet.append(currCopyBookHelper);
        }
        toRet.append("</cicsCopybookPayloads>");

        // Replaces the binary body with the XML text, so this must run only once per request.
        request.setBody(toRet.toString());
    }

    @Override
    public void updateResponse(final TestExec testExec, final Response response) {
        // Delegates using the response's own transaction.
        updateResponse(testExec, response, response.getTransaction());
    }

    @Override
    public void updateResponse(TestExec testExec, Response response, Transaction transaction) {
        Request request = transaction.getRequest();

        // Branches on the request's operation, not the response's.
        if (request.getOperation().equals(AbstractCICSImageCommand.CICSCommandType.LINK.toString())) {
            if (StrUtil.safeBooleanValue(response.getMetaData().get("lisa.vse.cics.response.is.commarea"), true)) {
                super.updateResponse(testExec, response, transaction);
            } else {
                // For container responses, the container name from the metadata is handed to the
                // superclass.
                final String programName = response.getMetaData().get("lisa.vse.cics.container.name").trim();
                super.updateResponse(testExec, response, transaction, programName);
            }
        } else if (request.getOperation().equals(AbstractCICSImageCommand.CICSCommandType.RECEIVE.toString())
                || request.getOperation().equals(AbstractCICSImageCommand.CICSCommandType.CONVERSE.toString())) {
            // Other operations leave the response untouched.
            super.updateResponse(testExec, response, transaction);
        }
    }

    @Override
    public void updateResponse(final TestExec testExec, final TransientResponse response) {
        byte[] localBA = response.getBodyAsByteArray();
        // Null or zero-length transient bodies are skipped.
        if (localBA != null && localBA.length > 0) {
            super.updateResponse(testExec, response);
        }
    }

    /**
     * Splits the request body into container payloads, keyed by container name, using the
     * container offsets found in the request metadata.
     */
    public static Map<String, byte[]> parseContainerPayload(Request request) {
        // Returns an empty map when the body is null. Otherwise it builds one entry for every
        // metadata key containing the offset marker.
        Map<String, byte[]> toRet = new LinkedHashMap<String, byte[]>();
        ParameterList pl = request.getMetaData();
        byte[] content = request.getBodyAsByteArray();
        if (content == null) {
            return toRet;
        }

        String containerName;
        int counter;

        for (String key : pl.getKeyArray()) {
            if (key.contains("lisa.vse.cics.container.offset")) {
                // The name key is the offset key with "offset" replaced by "name", e.g.
                // "lisa.vse.cics.container.offset.1" pairs with "lisa.vse.cics.container.name.1".
                containerName = pl.get(key.replace("offset", "name"));
                // The offset must parse as a decimal integer; otherwise Integer.valueOf throws.
                counter = Integer.valueOf(pl.get(key));

                // a 4-byte length precedes the container data
                int length = ByteBuffer.wrap(content, counter, 4).getInt();
                counter += 4;
                // subarray clamps the end to the array length, so a length that runs past the body
                // gives a shorter payload.
                byte[] containerData = ArrayUtils.subarray(content, counter, counter + length);

                // A repeated container name overwrites the earlier payload while keeping its
                // original position.
                toRet.put(containerName, containerData);
            }
        }
        return toRet;
    }
}
