/*
 * Static helpers shared by the JMS baseline and virtual-service builders.
 * getRequestResponseFrameInfo turns a recorded frame into a request paired with its responses.
 * getBuilder picks the messaging builder able to handle that pairing. The private constructor
 * keeps the class from being instantiated.
 */
package com.obvelor.lisa.pathfinder.builders;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.messaging.builder.MessagingBuilder;
import com.obvelor.lisa.messaging.builder.MessagingModelUtils;
import com.obvelor.lisa.pathfinder.ModulePathfinder;
import com.obvelor.lisa.pathfinder.builders.messaging.FrameInfo;
import com.obvelor.lisa.pathfinder.builders.messaging.FrameInfoUtils;
import com.obvelor.lisa.pathfinder.builders.messaging.JmsRequestResponseFrameInfo;
import com.obvelor.lisa.pathfinder.builders.messaging.RequestResponseFrameInfo;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.ParameterList;

import java.util.Collections;
import java.util.List;

import javax.jms.Destination;
import javax.jms.Message;

public class JmsSupport extends MessagingSupport {

    /**
     * Synchronized on the class, so builder lookups from different baseline builders run one at a
     * time. Throws instead of returning null when there is no request or no builder fits.
     */
    static synchronized MessagingBuilder<Message, Destination> getBuilder(AssetContext context, RequestResponseFrameInfo<Message, Destination> rri,
            ParameterList config, ParameterList dataSet) throws LisaException {

        if (rri.getRequests().isEmpty()) {
            throw new LisaException(ModulePathfinder.resources.get("pathfinder.server.console.JmsSupport.no.requests", new String[0]), null);
        }

        // look up a builder that supports the scenario
        MessagingBuilder<Message, Destination> builder = MessagingModelUtils.getJmsTestCaseBuilder(context,
                rri.toRequestResponseInfo(), config, dataSet);

        if (builder == null) {
            throw new LisaException(ModulePathfinder.resources.get("pathfinder.server.console.JmsSupport.bad.scenario", new String[0]), null);
        }

        return builder;
    }

    static RequestResponseFrameInfo<Message, Destination> getRequestResponseFrameInfo(AssetContext context, TransactionFrame frame) {
        FrameInfo<Message, Destination> fi = FrameInfoUtils.getJmsFrameInfo(context, frame);
        FrameInfo<Message, Destination> request = fi;
        List<FrameInfo<Message, Destination>> responseFrameInfos = fi.getResponses();
        // A frame with no responses of its own is either a response that links back to its
        // request, or a lone request.
        if (responseFrameInfos.isEmpty()) {
            request = fi.getRequest();
            if (request != null) {
                // The frame is a response, so its linked request becomes the request and the frame
                // becomes the only response.
                responseFrameInfos = Collections.singletonList(fi);
            } else {
                // No linked request either: the frame stands as the request with an empty response
                // list.
                request = fi;
            }
        }

        // Duplicates are removed in every case, including frames that already carried their own
        // responses.
        responseFrameInfos = removeDuplicateResponseFrames(responseFrameInfos);
        return new JmsRequestResponseFrameInfo(request, responseFrameInfos);
    }

    private JmsSupport() {
    }
}
