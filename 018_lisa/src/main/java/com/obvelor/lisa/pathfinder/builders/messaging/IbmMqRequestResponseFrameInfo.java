/*
 * Converts an MQ request/response grouping into a RequestResponseInfo. Every request is added in
 * request order, then every response in response order. Each response carries the correlation
 * scheme chosen from the tracking mode its frame was given when it was matched to a request.
 */
package com.obvelor.lisa.pathfinder.builders.messaging;

import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.obvelor.lisa.messaging.builder.CorrelationScheme;
import com.obvelor.lisa.messaging.builder.RequestResponseInfo;
import com.obvelor.lisa.messaging.providers.ibmmq.correlation.IbmMqCorrelationIdScheme;
import com.obvelor.lisa.messaging.providers.ibmmq.correlation.IbmMqMessageIdScheme;
import com.obvelor.lisa.messaging.providers.ibmmq.correlation.IbmMqMessageIdToCorrelationIdScheme;
import com.obvelor.lisa.messaging.providers.ibmmq.correlation.IbmMqSequentialCorrelationScheme;

import java.util.Iterator;
import java.util.List;

public class IbmMqRequestResponseFrameInfo extends RequestResponseFrameInfo<MQMessage, MQQueue> {
  public IbmMqRequestResponseFrameInfo() {}
  
  public IbmMqRequestResponseFrameInfo(FrameInfo<MQMessage, MQQueue> request, List<FrameInfo<MQMessage, MQQueue>> responses) { super(request, responses); }
  
  public RequestResponseInfo<MQMessage, MQQueue> toRequestResponseInfo() {
    RequestResponseInfo<MQMessage, MQQueue> rri = new RequestResponseInfo<MQMessage, MQQueue>();
    // Requests are added first, in the order kept by the base class, and get no correlation
    // scheme.
    for (Iterator<FrameInfo<MQMessage, MQQueue>> iterator = getRequestOrder().iterator(); iterator.hasNext(); ) {
      FrameInfo<MQMessage, MQQueue> rfi = iterator.next();
      rri.addRequest(rfi.getMessage());
    } 
    for (Iterator<FrameInfo<MQMessage, MQQueue>> iterator = getResponseOrder().iterator(); iterator.hasNext(); ) {
      FrameInfo<MQMessage, MQQueue> rfi = iterator.next();
      CorrelationScheme instance;
      // Message id, correlation id and message-to-correlation id each map to their own MQ scheme.
      // Every other tracking value, such as SEQUENTIAL, falls back to the sequential scheme.
      switch (rfi.getTransactionTracking()) {
        case MESSAGE_ID:
          instance = IbmMqMessageIdScheme.getInstance();
          break;
        case CORRELATION_ID:
          instance = IbmMqCorrelationIdScheme.getInstance();
          break;
        case MESSAGE_TO_CORRELATION_ID:
          instance = IbmMqMessageIdToCorrelationIdScheme.getInstance();
          break;
        default:
          instance = IbmMqSequentialCorrelationScheme.getInstance();
          break;
      } 
      rri.addResponse(rfi.getMessage(), instance);
    } 
    return rri;
  }
}
