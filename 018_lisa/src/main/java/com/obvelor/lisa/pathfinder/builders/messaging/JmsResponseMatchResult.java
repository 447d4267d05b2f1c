/*
 * Works out how a JMS response frame correlates with a request frame by comparing the JMS message
 * id and correlation id headers. getCorrelation reads both header maps and tries the three id
 * matches in a fixed order. Before returning any id-based result, it calls cleanSelectorQuery on
 * the response, which clears consumer selectors that mention the matched id. The static block at
 * the end builds a shared minimum match result, which getMinimumResult returns.
 */
package com.obvelor.lisa.pathfinder.builders.messaging;

import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetVisitor;
import com.obvelor.lisa.messaging.asset.JmsAssetConstants;
import com.obvelor.lisa.messaging.asset.JmsConsumerAsset;
import com.obvelor.lisa.messaging.builder.MessagingOperation;
import com.obvelor.lisa.messaging.jms.AbstractJmsOperation;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.vse.stateful.protocol.messaging.DestinationProperties;

import java.util.Map;

import javax.jms.Destination;
import javax.jms.Message;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class JmsResponseMatchResult extends ResponseMatchResult<Message, Destination> {
  private static final Log logger = LogFactory.getLog(JmsResponseMatchResult.class);
  /**
   * Assigned only in the static block at the bottom of the class, with childDepth 1 and
   * oppositePubSub set. Every call to getMinimumResult returns this one object.
   */
  public static final JmsResponseMatchResult MINIMUM_RESPONSE_MATCH_RESULT;
  
  JmsResponseMatchResult() {}
  
  JmsResponseMatchResult(FrameInfo<Message, Destination> req, FrameInfo<Message, Destination> res) { super(req, res); }
  
  JmsResponseMatchResult(FrameInfo<Message, Destination> req, int reqIndex, FrameInfo<Message, Destination> res, int resIndex) { super(req, reqIndex, res, resIndex); }
  
  public ResponseMatchResult<Message, Destination> getMinimumResult() { return MINIMUM_RESPONSE_MATCH_RESULT; }
  
  protected DestinationProperties.TransactionTracking getCorrelation(FrameInfo<Message, Destination> req, FrameInfo<Message, Destination> res) {
    AbstractJmsOperation reqMessage = (AbstractJmsOperation)req.getMessage();
    AbstractJmsOperation resMessage = (AbstractJmsOperation)res.getMessage();
    // A null message or null header map leaves its ids null, and a null request id never matches,
    // so such a pair falls through to SEQUENTIAL.
    String req_mid = null;
    String req_cid = null;
    if (reqMessage != null) {
      Map<String, ?> messageHeaders = reqMessage.getMessageHeaders();
      if (messageHeaders != null) {
        req_mid = (String)messageHeaders.get(JmsAssetConstants.JMS_MESSAGE_ID);
        req_cid = (String)messageHeaders.get(JmsAssetConstants.JMS_CORRELATION_ID);
      } 
    } 
    String res_mid = null;
    String res_cid = null;
    if (resMessage != null) {
      Map<String, ?> messageHeaders = resMessage.getMessageHeaders();
      if (messageHeaders != null) {
        res_mid = (String)messageHeaders.get(JmsAssetConstants.JMS_MESSAGE_ID);
        res_cid = (String)messageHeaders.get(JmsAssetConstants.JMS_CORRELATION_ID);
      } 
    } 
    // The first match wins: request mid X equal to response mid X gives MESSAGE_ID even when the
    // correlation ids are also equal. Each id-based match strips selectors containing that id from
    // the response before returning.
    if (req_mid != null && req_mid.equals(res_mid)) {
      cleanSelectorQuery(res, req_mid);
      return DestinationProperties.TransactionTracking.MESSAGE_ID;
    } 
    if (req_mid != null && req_mid.equals(res_cid)) {
      cleanSelectorQuery(res, req_mid);
      return DestinationProperties.TransactionTracking.MESSAGE_TO_CORRELATION_ID;
    } 
    if (req_cid != null && req_cid.equals(res_cid)) {
      cleanSelectorQuery(res, req_cid);
      return DestinationProperties.TransactionTracking.CORRELATION_ID;
    } 
    return DestinationProperties.TransactionTracking.SEQUENTIAL;
  }
  
  // Drops a consumer selector that refers to the matched id, since correlation is handled by the scheme.
  private static void cleanSelectorQuery(FrameInfo<Message, Destination> res, final String id) {
    MessagingOperation<Message, Destination> message = res.getMessage();
    try {
      // Visits the response operation's parameters with a null context. The visitor returns each
      // asset itself, so only the selector of matching consumers changes.
      message.visitParameters(null, new AssetVisitor() {
            public <C> Asset<C> visit(AssetContext context, Asset<C> asset) throws LisaException {
              if (asset instanceof JmsConsumerAsset) {
                JmsConsumerAsset consumer = (JmsConsumerAsset)asset;
                // This is a substring test, so any selector text that contains the id anywhere is
                // cleared.
                if (consumer.getSelectorString() != null && consumer.getSelectorString().contains(id))
                  consumer.setSelectorString(null); 
              } 
              return asset;
            }
          });
    } catch (LisaException e) {
      logger.error(e.getMessage(), e);
    } 
  }
  
  static {
    MINIMUM_RESPONSE_MATCH_RESULT = new JmsResponseMatchResult();
    MINIMUM_RESPONSE_MATCH_RESULT.childDepth = 1;
    MINIMUM_RESPONSE_MATCH_RESULT.oppositePubSub = true;
  }
}
