/*
 * Links the mainframe JMS client to a CICSProtocolHandler, in both directions. The constructor
 * creates a MainframeClientMessageHandler and registers this object as its message user, then maps
 * its setup failures to LisaException codes taken from CICSProtocolHandler.State. Outgoing PDUs
 * and handshake strings pass through the synchronized sendMessage methods. Incoming messages
 * arrive in handleMainframeMessage: text messages go to the handshake response, and byte messages
 * are decoded into PDUs and routed by message type to the protocol handler's matching response
 * method, together with the JMS correlation ID.
 */
package com.obvelor.lisa.vse.stateful.protocol.cics;

import com.obvelor.jms.BytesMessage;
import com.obvelor.jms.JMSException;
import com.obvelor.jms.Message;
import com.obvelor.jms.TextMessage;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.remote.mainframe.IMainframeMessageUser;
import com.obvelor.lisa.remote.mainframe.InvalidJMSConnectionException;
import com.obvelor.lisa.remote.mainframe.MainframeClientMessageHandler;
import com.obvelor.lisa.remote.mainframe.NullCallerException;
import com.obvelor.lisa.remote.mainframe.NullJMSEndpointsException;
import com.obvelor.lisa.remote.mainframe.pdu.AbstractMainframePDU;
import com.obvelor.lisa.remote.mainframe.pdu.ConnectionList;
import com.obvelor.lisa.remote.mainframe.pdu.FactoryMainframePDU;
import com.obvelor.lisa.remote.mainframe.pdu.ProgramList;
import com.obvelor.lisa.remote.mainframe.pdu.ProgramStatus;
import com.obvelor.lisa.remote.mainframe.pdu.ProgramUpdate;
import com.obvelor.lisa.remote.mainframe.pdu.SystemInformation;
import com.obvelor.lisa.remote.mainframe.pdu.cicsimagecommand.AbstractCICSImageCommand;
import com.obvelor.lisa.test.LisaException;

import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CICSMessageHandler - Holds a Mainframe Client Message Handler Object
 * and forwards incoming mainframe messages to the CICS protocol handler.
 */
public class CICSMessageHandler
  implements IMainframeMessageUser
{
  @NonNls
  public static final String copyrightNotice = "Copyright 2013 CA, Inc.  All rights reserved";

  private static final Logger log = LoggerFactory.getLogger(CICSMessageHandler.class);

  private CICSProtocolHandler protocolHandler;

  private MainframeClientMessageHandler mainframeMessageHandler = null;

  public CICSMessageHandler(CICSProtocolHandler protocolHandler)
    throws JMSException,
    LisaException
  {
    this.protocolHandler = protocolHandler;
    try
    {
      // Passing this as the message user is what routes incoming mainframe messages back into
      // handleMainframeMessage.
      mainframeMessageHandler = new MainframeClientMessageHandler(this);
    }
    catch (NullCallerException ex)
    {
      log.error("Null Argument when constructing the Mainframe Client Message Handler.");
      // Each known setup failure becomes a LisaException whose value is the matching
      // protocol-handler state, so callers can tell the causes apart by code.
      throw new LisaException(CICSProtocolHandler.State.GeneralError.getValue(), null);
    }
    catch (NullJMSEndpointsException ex)
    {
      log.error("The Mainframe Client Message Handler can't connect to the LISA Broker.");
      throw new LisaException(CICSProtocolHandler.State.NullMainframeEndpoints.getValue(), null);
    }
    catch (InvalidJMSConnectionException ex)
    {
      log.error("An error occurred while initializing the JMS framework.");
      throw new LisaException(CICSProtocolHandler.State.JMSConsoleClientError.getValue(), null);
    }
    catch (JMSException ex)
    {
      log.error("A JMS Exception occurred while constructing the message handler object.", ex);
      // Any other JMS failure is logged with its stack trace and rethrown unchanged, as the throws
      // clause declares.
      throw ex;
    }
  }

  /**
   * Cleanup - Cleanup the Mainframe Client Message Handler object
   */
  public void cleanup()
  {
    // Calling cleanup without an inner handler only logs and returns, so it never throws here.
    if (mainframeMessageHandler == null)
    {
      log.error("The Mainframe Client Message Handler has not been created.");
      return;
    }

    mainframeMessageHandler.cleanup();
  }

  /**
   * Send PDU - Send a PDU Object to the Mainframe Instance
   */
  public synchronized int sendMessage(AbstractMainframePDU pdu)
  {
    if (mainframeMessageHandler == null)
    {
      log.error("The Mainframe Client Message Handler has not been created.");
      return -1;
    }

    return mainframeMessageHandler.sendMessage(pdu);
  }

  /**
   * Send Handshake Message.
   */
  public synchronized int sendMessage(String msg)
  {
    if (mainframeMessageHandler == null)
    {
      log.error("The Mainframe Client Message Handler has not been created.");
      return -1;
    }

    return mainframeMessageHandler.sendMessage(msg);
  }

  /**
   * Handle Mainframe Message - Get an incoming message from the Mainframe Instance and forward it to the CICSProtocolHandler Object
   */
  public void handleMainframeMessage(Message message)
  {
    try
    {
      // Text messages are treated as handshake replies and never reach PDU decoding.
      if ((message instanceof TextMessage))
      {
        String msg = ((TextMessage)message).getText();

        this.protocolHandler.rspHandshake(msg);
        return;
      }

      byte[] inBuff = null;
      BytesMessage bMsg = (BytesMessage)message;
      // The correlation ID must be a decimal integer string. For example, "17" yields 17, while a
      // missing or non-numeric ID throws NumberFormatException, an IllegalArgumentException, and
      // is logged as a corrupted packet.
      int correlationID = Integer.parseInt(bMsg.getJMSCorrelationID());
      // The buffer is sized to the whole body so that the factory decodes the complete PDU from
      // offset 0 to inBuff.length.
      inBuff = new byte[(int)bMsg.getBodyLength()];
      bMsg.readBytes(inBuff);
      AbstractMainframePDU pdu = FactoryMainframePDU.getPDU(inBuff, inBuff.length);
      // These checks are independent ifs, but getMsgType returns one value, so at most one branch
      // runs. A PDU of any other type is dropped without a log entry.
      if (pdu.getMsgType() == AbstractMainframePDU.MsgType.SystemInformation)
      {
        this.protocolHandler.rspConnectedAgents(correlationID, (SystemInformation)pdu);
      }

      if (pdu.getMsgType() == AbstractMainframePDU.MsgType.ConnectionList)
      {
        this.protocolHandler.rspConnectionsForRegion(correlationID, (ConnectionList)pdu);
      }

      if (pdu.getMsgType() == AbstractMainframePDU.MsgType.ProgramList)
      {
        this.protocolHandler.rspProgramsForRegion(correlationID, (ProgramList)pdu);
      }

      if (pdu.getMsgType() == AbstractMainframePDU.MsgType.ProgramUpdate)
      {
        this.protocolHandler.rspBeginRecordingOrPlayback(correlationID, (ProgramUpdate)pdu);
      }

      if (pdu.getMsgType() == AbstractMainframePDU.MsgType.CICSImage)
      {
        this.protocolHandler.rspCICSImage(correlationID, (AbstractCICSImageCommand)pdu);
      }

      if (pdu.getMsgType() == AbstractMainframePDU.MsgType.ProgramStatus)
        this.protocolHandler.rspVirtualizedPrograms(correlationID, (ProgramStatus)pdu);
    }
    catch (IllegalArgumentException ex)
    {
      log.error("An incomming packet to the message handler seems to be corrupted.", ex);
      // The message's string form is logged to help identify the bad packet. The method then
      // returns without notifying the protocol handler.
      log.error(MessageFormat.format("Packet: {0}", new Object[] { message }));
      return;
    }
    catch (JMSException ex)
    {
      // JMS read errors are logged but not rethrown, so the caller delivering the message sees
      // normal completion.
      log.error("A JMS Exception occurred while processing an incomming message.", ex);
      log.error(MessageFormat.format("Packet: {0}", new Object[] { message }));
    }
  }
}
