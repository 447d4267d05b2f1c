package com.obvelor.lisa.vse.stateful.protocol.ctg;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.protocol.cics.CICSCopybookDataProtocol;
import com.obvelor.lisa.vse.stateful.protocol.copybook.CopybookDataProtocol;
import com.obvelor.util.StrUtil;

import java.util.Map;

import org.apache.commons.lang.ArrayUtils;

/**
 * Turns CTG request and response bodies into copybook XML. Each COMMAREA, or each container,
 * becomes a child of a single ctgCopybookPayloads root.
 */
public final class CTGCopybookDataProtocol extends CopybookDataProtocol {
    @NonNls public static final String copyrightNotice = "Copyright 2013 Sample Software Ltd.  All rights reserved";

    private static final String XML_PREFIX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    private static final String ROOT_ELEMENT = "ctgCopybookPayloads";
    private static final String COPYBOOK_ELEMENT = "copybook-payload";

    public void updateRequest(TestExec testExec, Request request) {
        StringBuilder aggregatedCopybookBodies = new StringBuilder();
        aggregatedCopybookBodies.append(XML_PREFIX).append("<").append(ROOT_ELEMENT).append(">");

        // List-systems requests carry no copybook data, so the body ends up as an empty root
        // element.
        if (!CTGConstants.LIST_SYSTEMS_OPERATION.equals(request.getOperation())) {
            if (StrUtil
                .safeBooleanValue(request.getMetaData().get("lisa.vse.cics.response.is.commarea"), true)) {
                byte[] payload = request.getBodyAsByteArray();
                // skip the leading header bytes of the CTG interaction
                String xml = toCopybookXML(testExec, request, request.getOperation(), false,
                    ArrayUtils.subarray(payload, 9, payload.length));
                aggregatedCopybookBodies.append(xml);
            } else {
                // Container mode: each named container becomes its own element, named after that
                // container.
                Map<String, byte[]> rawCopybookBodies = CICSCopybookDataProtocol.parseContainerPayload(request);

                for (String containerName : rawCopybookBodies.keySet()) {
                    String xml = toCopybookXML(testExec, request, containerName, true,
                        rawCopybookBodies.get(containerName));
                    aggregatedCopybookBodies.append(xml);
                }
            }
        }

        aggregatedCopybookBodies.append("</").append(ROOT_ELEMENT).append(">");

        request.setBody(aggregatedCopybookBodies.toString());
    }

    /**
     * Swaps the body for each payload in turn, so the caller must set the final aggregated body
     * afterwards. When nameIsMatcher is true, the name picks the copybook match; otherwise the
     * operation drives the default conversion.
     */
    private String toCopybookXML(TestExec testExec, Request request, String name, boolean nameIsMatcher, byte[] body) {
        request.setBody(body);

        if (nameIsMatcher) {
            super.updateRequest(testExec, request, name);
        } else {
            super.updateRequest(testExec, request);
        }

        String xml = request.getBodyAsString();

        int payloadStart = xml.indexOf("<" + COPYBOOK_ELEMENT + ">");
        // Without a copybook-payload element, the whole output is wrapped in the name's tag.
        // Otherwise the text from that element onward is kept and every occurrence of the element
        // name is renamed, which includes the closing tag.
        return payloadStart < 0
            ? "<" + name + ">" + xml + "</" + name + ">"
            : xml.substring(payloadStart).replace(COPYBOOK_ELEMENT, name);
    }

    public void updateResponse(TestExec testExec, Response response, Transaction transaction) {
        Request request = transaction.getRequest();

        if (!CTGConstants.LIST_SYSTEMS_OPERATION.equals(request.getOperation())) {
        	// Mirrors updateRequest: COMMAREA is the default, and list-systems responses are left
        	// unchanged.
        	if (StrUtil.safeBooleanValue(response.getMetaData().get("lisa.vse.cics.response.is.commarea"), true)) {
        		super.updateResponse(testExec, response, transaction);
        	} else {
        		String matchName =
        		response.getMetaData().get("lisa.vse.cics.container.name").trim();
            	super.updateResponse(testExec, response, transaction, matchName);
        	}
        }
    }
}
