/*
 * Decides how an MQ response frame correlates with a request frame by comparing the messageId and
 * correlationId headers of both messages, and provides a shared minimum match result.
 */
package com.obvelor.lisa.pathfinder.builders.messaging;

import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.obvelor.lisa.messaging.providers.ibmmq.IbmMqOperation;
import com.obvelor.lisa.vse.stateful.protocol.messaging.DestinationProperties;

class IbmMqResponseMatchResult extends ResponseMatchResult<MQMessage, MQQueue> {
  IbmMqResponseMatchResult() {}
  
  IbmMqResponseMatchResult(FrameInfo<MQMessage, MQQueue> req, FrameInfo<MQMessage, MQQueue> res) { super(req, res); }
  
  IbmMqResponseMatchResult(FrameInfo<MQMessage, MQQueue> req, int reqIndex, FrameInfo<MQMessage, MQQueue> res, int resIndex) { super(req, reqIndex, res, resIndex); }
  
  /**
   * One static instance, with childDepth 1 and oppositePubSub set in the static block below.
   * getMinimumResult hands out this same object, so any change to its fields is seen by every
   * caller.
   */
  public static final IbmMqResponseMatchResult MINIMUM_RESPONSE_MATCH_RESULT = new IbmMqResponseMatchResult();
  
  static {
    MINIMUM_RESPONSE_MATCH_RESULT.childDepth = 1;
    MINIMUM_RESPONSE_MATCH_RESULT.oppositePubSub = true;
  }
  
  public ResponseMatchResult<MQMessage, MQQueue> getMinimumResult() { return MINIMUM_RESPONSE_MATCH_RESULT; }
  
  protected DestinationProperties.TransactionTracking getCorrelation(FrameInfo<MQMessage, MQQueue> req, FrameInfo<MQMessage, MQQueue> res) {
    IbmMqOperation reqMessage = (IbmMqOperation)req.getMessage();
    IbmMqOperation resMessage = (IbmMqOperation)res.getMessage();
    String req_mid = (String)reqMessage.getMessageHeaders().get("messageId");
    String req_cid = (String)reqMessage.getMessageHeaders().get("correlationId");
    String res_mid = (String)resMessage.getMessageHeaders().get("messageId");
    String res_cid = (String)resMessage.getMessageHeaders().get("correlationId");
    // Checks run in a fixed order and the first hit wins. Request mid A with response mid A gives
    // MESSAGE_ID even if the correlation ids also match. Request mid A with response cid A gives
    // MESSAGE_TO_CORRELATION_ID. A null request id never matches.
    if (req_mid != null && req_mid.equals(res_mid))
      return DestinationProperties.TransactionTracking.MESSAGE_ID; 
    if (req_mid != null && req_mid.equals(res_cid))
      return DestinationProperties.TransactionTracking.MESSAGE_TO_CORRELATION_ID; 
    if (req_cid != null && req_cid.equals(res_cid))
      return DestinationProperties.TransactionTracking.CORRELATION_ID; 
    return DestinationProperties.TransactionTracking.SEQUENTIAL;
  }
}
