/*
 * Converts a JMS request/response grouping into a RequestResponseInfo. Requests are added in
 * request order, then each response in response order with a correlation scheme picked from the
 * tracking mode set on its frame.
 */
package com.obvelor.lisa.pathfinder.builders.messaging;

import com.obvelor.lisa.messaging.builder.CorrelationScheme;
import com.obvelor.lisa.messaging.builder.JmsCorrelationIdScheme;
import com.obvelor.lisa.messaging.builder.JmsMessageIdToCorrelationIdScheme;
import com.obvelor.lisa.messaging.builder.RequestResponseInfo;
import com.obvelor.lisa.messaging.builder.SequentialCorrelationScheme;

import java.util.Iterator;
import java.util.List;

import javax.jms.Destination;
import javax.jms.Message;

public class JmsRequestResponseFrameInfo extends RequestResponseFrameInfo<Message, Destination> {
  public JmsRequestResponseFrameInfo() {}
  
  public JmsRequestResponseFrameInfo(FrameInfo<Message, Destination> request, List<FrameInfo<Message, Destination>> responses) { super(request, responses); }
  
  public RequestResponseInfo<Message, Destination> toRequestResponseInfo() {
    RequestResponseInfo<Message, Destination> rri = new RequestResponseInfo<Message, Destination>();
    // Requests go in without a scheme, in the order the base class recorded them.
    for (Iterator<FrameInfo<Message, Destination>> iterator = getRequestOrder().iterator(); iterator.hasNext(); ) {
      FrameInfo<Message, Destination> rfi = iterator.next();
      rri.addRequest(rfi.getMessage());
    } 
    for (Iterator<FrameInfo<Message, Destination>> iterator = getResponseOrder().iterator(); iterator.hasNext(); ) {
      FrameInfo<Message, Destination> rfi = iterator.next();
      CorrelationScheme instance;
      // Only correlation id and message-to-correlation id get dedicated schemes. Every other
      // value, MESSAGE_ID and SEQUENTIAL included, gets SequentialCorrelationScheme.
      switch (rfi.getTransactionTracking()) {
        case CORRELATION_ID:
          instance = JmsCorrelationIdScheme.getInstance();
          break;
        case MESSAGE_TO_CORRELATION_ID:
          instance = JmsMessageIdToCorrelationIdScheme.getInstance();
          break;
        default:
          instance = SequentialCorrelationScheme.getInstance();
          break;
      } 
      rri.addResponse(rfi.getMessage(), instance);
    } 
    return rri;
  }
}
