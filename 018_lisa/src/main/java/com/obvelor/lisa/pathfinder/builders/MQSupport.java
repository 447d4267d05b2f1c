/*
 * Static helpers for MQ frames: turning a recorded frame into request/response info, and choosing
 * a test builder for such info. The class cannot be instantiated, and it inherits the
 * duplicate-removal helper from MessagingSupport.
 */
package com.obvelor.lisa.pathfinder.builders;

import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.messaging.builder.MessagingBuilder;
import com.obvelor.lisa.messaging.providers.ibmmq.IbmMqModelUtils;
import com.obvelor.lisa.pathfinder.ModulePathfinder;
import com.obvelor.lisa.pathfinder.builders.messaging.FrameInfo;
import com.obvelor.lisa.pathfinder.builders.messaging.FrameInfoUtils;
import com.obvelor.lisa.pathfinder.builders.messaging.IbmMqRequestResponseFrameInfo;
import com.obvelor.lisa.pathfinder.builders.messaging.RequestResponseFrameInfo;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.ParameterList;

import java.util.Collections;
import java.util.List;

public class MQSupport extends MessagingSupport {
	
    /**
     * Synchronized on the class, so builder lookups from all callers run one at a time. It fails
     * when the info has no requests or when no builder matches the scenario, and it never returns
     * null.
     */
    static synchronized MessagingBuilder<MQMessage, MQQueue> getBuilder(AssetContext context, RequestResponseFrameInfo<MQMessage, MQQueue> rri, ParameterList config, ParameterList dataSet) throws LisaException {
        if (rri.getRequests().isEmpty()) {
            throw new LisaException(ModulePathfinder.resources.get("pathfinder.server.console.MQSupport.no.requests", new String[0]), null);
        }
        MessagingBuilder<MQMessage, MQQueue> builder = IbmMqModelUtils.getMqTestCaseBuilder(context, rri.toRequestResponseInfo(), config, dataSet);
        if (builder == null) {
            throw new LisaException(ModulePathfinder.resources.get("pathfinder.server.console.MQSupport.bad.scenario", new String[0]), null);
        } else {
            return builder;
        }
    }

    /**
     * A frame with responses is taken as the request. A frame without responses but linked to a
     * request is treated as that request's single response. A frame with neither stands alone as a
     * request with an empty response list. Duplicate responses are then removed.
     */
    static RequestResponseFrameInfo<MQMessage,MQQueue> getRequestResponseFrameInfo(AssetContext context, TransactionFrame frame) {
        FrameInfo<MQMessage,MQQueue> fi = FrameInfoUtils.getIbmMqFrameInfo(context, frame);
        FrameInfo<MQMessage,MQQueue> request = fi;
        List<FrameInfo<MQMessage,MQQueue>> responseFrameInfos = fi.getResponses();
        if (responseFrameInfos.isEmpty()) {
            request = fi.getRequest();
            if (request != null) {
                responseFrameInfos = Collections.singletonList(fi);
            } else {
                request = fi;
            }
        }
        responseFrameInfos = removeDuplicateResponseFrames(responseFrameInfos);
        return new IbmMqRequestResponseFrameInfo(request, responseFrameInfos);
    }

    private MQSupport() {
    }
	
}
