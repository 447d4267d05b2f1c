/*
 * Builds a FrameInfo from a recorded JMS transaction frame by reading the message operation from
 * the frame's XML state and then setting its payload from the frame's request or response text.
 * getSingleFrameInfo calls parseState first and returns null when the state is missing or
 * unreadable. createResponseMatchResult supplies the JMS match result used to correlate frames.
 */
package com.obvelor.lisa.pathfinder.builders.messaging;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.messaging.builder.MessagingOperation;
import com.obvelor.lisa.messaging.jms.AbstractJmsOperation;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.FrameUtils;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import javax.jms.Destination;
import javax.jms.Message;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class JmsFrameInfoBuilder extends FrameInfoBuilder<Message, Destination> {
  private static final Logger log = Logger.getLogger(JmsFrameInfoBuilder.class);
  
  /**
   * Reorders the arguments into the constructor's (request, index, response, index) order.
   */
  protected ResponseMatchResult<Message, Destination> createResponseMatchResult(int reqIndex, FrameInfo<Message, Destination> req, int resIndex, FrameInfo<Message, Destination> res) { return new JmsResponseMatchResult(req, reqIndex, res, resIndex); }
  
  protected int getCategory() { return 60; }
  
  protected FrameInfo<Message, Destination> getSingleFrameInfo(AssetContext context, TransactionFrame frame) {
    FrameInfo<Message, Destination> fi = new FrameInfo<Message, Destination>(frame);
    String state = frame.getState();
    if (state == null)
      return null; 
    if (!parseState(context, fi, state))
      return null; 
    // Unlike the MQ builder, the text always overwrites whatever payload the parsed state
    // supplied. Request text wins over response text; with neither, only a warning is logged and
    // the frame is still returned.
    if (!StrUtil.isEmpty(frame.getRequest())) {
      fi.getMessage().setMessagePayload(context, frame.getRequest());
    } else if (!StrUtil.isEmpty(frame.getResponse())) {
      fi.getMessage().setMessagePayload(context, frame.getResponse());
    } else {
      log.warn(FrameUtils.getCategoryDebug(frame) + " transaction frame " + frame.getFrameId() + " does not have a request or response body");
    } 
    return fi;
  }
  
  protected boolean parseState(AssetContext context, FrameInfo<Message, Destination> fi, String state) {
    try {
      Document doc = XMLUtils.openXMLDocFromStrBuffer(state, false);
      Element root = doc.getDocumentElement();
      // A root other than JmsMessage, or any exception while parsing, yields false. Exceptions are
      // logged with the full state text.
      if (!"JmsMessage".equals(root.getNodeName()))
        return false; 
      fi.setMessage((MessagingOperation)AbstractJmsOperation.readOperationFromXml(context, root));
      return true;
    } catch (Exception e) {
      log.warn("Unable to parse JMS transaction frame state: " + state + ": " + e.getMessage(), e);
      return false;
    } 
  }
}
