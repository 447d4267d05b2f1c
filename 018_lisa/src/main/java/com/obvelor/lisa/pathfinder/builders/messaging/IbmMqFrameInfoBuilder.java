/*
 * Turns a recorded IBM MQ transaction frame into a FrameInfo. The message operation is read from
 * the frame's XML state, and the payload comes from the frame's request or response text.
 * getSingleFrameInfo drives the path: it reads the frame's method to decide get or put and hands
 * the state to parseState. Payload handling happens only after a successful parse.
 * createResponseMatchResult supplies the MQ match result, which compares message ids and
 * correlation ids.
 */
package com.obvelor.lisa.pathfinder.builders.messaging;

import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.messaging.builder.MessagingOperation;
import com.obvelor.lisa.messaging.providers.ibmmq.IbmMqOperation;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.FrameUtils;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class IbmMqFrameInfoBuilder extends FrameInfoBuilder<MQMessage, MQQueue> {
  private static final Logger log = Logger.getLogger(IbmMqFrameInfoBuilder.class);
  
  /**
   * Reorders the arguments into the constructor's (request, index, response, index) order.
   */
  protected ResponseMatchResult<MQMessage, MQQueue> createResponseMatchResult(int reqIndex, FrameInfo<MQMessage, MQQueue> req, int resIndex, FrameInfo<MQMessage, MQQueue> res) { return new IbmMqResponseMatchResult(req, reqIndex, res, resIndex); }
  
  protected int getCategory() { return 61; }
  
  protected FrameInfo<MQMessage, MQQueue> getSingleFrameInfo(AssetContext context, TransactionFrame frame) {
    FrameInfo<MQMessage, MQQueue> fi = new FrameInfo<MQMessage, MQQueue>(frame);
    String state = frame.getState();
    if (state == null)
      return null; 
    // The method text is trimmed and compared ignoring case, so " GET " sets isGet; a null method,
    // or any method other than get or put, leaves both flags false.
    boolean isGet = (frame.getMethod() != null && "get".equalsIgnoreCase(frame.getMethod().trim()));
    boolean isPut = (frame.getMethod() != null && "put".equalsIgnoreCase(frame.getMethod().trim()));
    if (!parseState(context, fi, state, isGet, isPut))
      return null; 
    // Request text is preferred over response text. When the state left no payload and both texts
    // are empty, only a warning is logged and the frame is still returned.
    if (fi.getMessage().getMessagePayload() == null) {
      if (!StrUtil.isEmpty(frame.getRequest())) {
        fi.getMessage().setMessagePayload(context, frame.getRequest());
      } else if (!StrUtil.isEmpty(frame.getResponse())) {
        fi.getMessage().setMessagePayload(context, frame.getResponse());
      } else {
        log.warn(FrameUtils.getCategoryDebug(frame) + " transaction frame " + frame.getFrameId() + " does not have a request or response body");
      } 
    } 
    String payloadString = null;
    if (!StrUtil.isEmpty(frame.getRequest())) {
      payloadString = frame.getRequest();
    } else if (!StrUtil.isEmpty(frame.getResponse())) {
      payloadString = frame.getResponse();
    } 
    MessagingOperation<MQMessage, MQQueue> message = fi.getMessage();
    // When the parsed operation already holds a byte[] payload, the request or response text is
    // kept beside it as the display payload and does not replace the bytes.
    if (payloadString != null) {
      if (message.getMessagePayload() == null) {
        message.setMessagePayload(context, payloadString);
      } else if (message.getMessagePayload() instanceof byte[]) {
        ((IbmMqOperation)message).setDisplayPayload(payloadString);
      } 
    } else if (message.getMessagePayload() == null) {
      log.warn(FrameUtils.getCategoryDebug(frame) + " transaction frame " + frame.getFrameId() + " does not have a request or response body");
    } 
    return fi;
  }
  
  protected boolean parseState(AssetContext context, FrameInfo<MQMessage, MQQueue> fi, String state, boolean isGet, boolean isPut) {
    try {
      Document doc = XMLUtils.openXMLDocFromStrBuffer(state, false);
      Element root = doc.getDocumentElement();
      // Any root element other than MQMessage rejects the frame, which makes getSingleFrameInfo
      // return null.
      if (!"MQMessage".equals(root.getNodeName()))
        return false; 
      fi.setMessage((MessagingOperation)IbmMqOperation.readOperationFromXml(context, root, isGet, isPut));
      return true;
    } catch (Exception e) {
      log.warn("Unable to parse MQ transaction frame state: " + state + ": " + e.getMessage(), e);
      return false;
    } 
  }
}
