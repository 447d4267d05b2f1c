/*
 * Holds the WS-Addressing settings for one Axis client call, reads them from either of two XML
 * layouts, writes them back in the newer layout, and turns them into request headers and call
 * properties. The element constructor fills the fields, and writeXML emits every field under one
 * wrapper element so that a later read restores them. Before a call, processHandlerConfig puts an
 * explicit header on the Call for each overridden part, or a send-default flag for To, From,
 * Action and message ID, and returns one addressing handler. processHandlerConfigResponse supplies
 * the handler for the response side. Address texts are passed through the test's state when the
 * call is prepared, and fillAllPropertiesReferenced hands the same six texts to PropertyUserUtils.
 */
package com.obvelor.lisa.dynexec.axis;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.PropertyUser;
import com.obvelor.lisa.test.PropertyUserUtils;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.ws.ModuleWS;
import com.obvelor.util.CloneImplemented;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Collection;

import org.apache.axis.AxisFault;
import org.apache.axis.Handler;
import org.apache.axis.client.Call;
import org.apache.axis.message.addressing.Action;
import org.apache.axis.message.addressing.AddressingHeaders;
import org.apache.axis.message.addressing.EndpointReference;
import org.apache.axis.message.addressing.MessageID;
import org.apache.axis.message.addressing.To;
import org.apache.axis.message.addressing.handler.AddressingHandler;
import org.apache.axis.types.URI;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * 
 * WS Addressing configuration and assistance class
 *
 */
public class WSAddressing implements Serializable, CloneImplemented, AxisCallHandlerConfigurator, PropertyUser
{
  ///CLOVER:OFF
  protected static Log log = LogFactory.getLog("com.obvelor.lisa.dynexec.axis.WSAddressing");
  ///CLOVER:ON

  @NonNls private static final String NS = "wsa";
  
  @NonNls private static final String ADDR_URI = "http://schemas.xmlsoap.org/ws/2004/08/addressing";
  
  /**
   * Wrapper tag of the old layout; it and the four tags after it are looked up only in the
   * old-format branch of the element constructor.
   */
  private static final String WSADDRESSING_OLD_TAG = "WSAddressing";
  private static final String TOADDR_TAG = "toAddr";
  private static final String MESSAGEAUTO_TAG = "msgAuto";
  private static final String REPLYADDR_TAG = "replyToAddr";
  private static final String FAULTTOADDR_TAG = "faulttToAddr";

  /**
   * Wrapper tag of the new layout, which writeXML always writes and which the element constructor
   * looks for before the old one.
   */
  private static final String WSADDRESSING_TAG = "wsaInfo";
  
  @NonNls private static final String MUST_UNDERSTAND = "must";
  /**
   * The message ID tag of the old layout; the new layout stores the ID under MESSAGE_ID_TAG
   * instead.
   */
  private static final String MESSAGEID_TAG = "msg";

  private static final String USE_ADDR_TAG = "useAddressing";
  private static final String TO_TAG = "to";
  private static final String TO_OVERRIDE_TAG = "toOverride";
  private static final String TO_SEND_DEFAULT_TAG = "toDefault";
  private static final String FROM_TAG = "from";
  private static final String FROM_OVERRIDE_TAG = "fromOverride";
  private static final String FROM_SEND_DEFAULT_TAG = "fromDefault";
  private static final String ACTION_TAG = "action";
  private static final String ACTION_OVERRIDE_TAG = "actionOverride";
  private static final String ACTION_SEND_DEFAULT_TAG = "actionDefault";
  private static final String MESSAGE_ID_TAG = "msgid";
  private static final String MESSAGEID_OVERRIDE_TAG = "msgidOverride";
  private static final String MESSAGEID_SEND_DEFAULT_TAG = "msgidDefault";
  private static final String REPLY_TO_TAG = "replyTo";
  private static final String REPLY_TO_OVERRIDE_TAG = "replyToOverride";
  private static final String FAULT_TO_TAG = "faultTo";
  private static final String FAULT_TO_OVERRIDE_TAG = "faulttToOverride";
  private static final String ADDR_VERSION_TAG = "addressingVersion";
  
  /**
   * Used by the element constructor when a new-format element has no version text or empty version
   * text.
   */
  public static final String DEFAULT_ADR_VERSION = "http://www.w3.org/2005/08/addressing";
  
  /**
   * Gates both handler methods: while false they return null and touch nothing on the Call.
   */
  private boolean useAddressing = false;

  private boolean must = false;
  
  /**
   * To, From, Action and message ID each have a text, an override flag and a send-default flag;
   * when override is true the text becomes an explicit header, otherwise only the send-default
   * flag is passed to the Call as a property.
   */
  private String to = "";
  private boolean toOverride = false;
  private boolean toSendDefault = true;
  
  private String from = "";
  private boolean fromOverride = false;
  private boolean fromSendDefault = true;
  
  private String action = "";
  private boolean actionOverride = false;
  private boolean actionSendDefault = true;
  
  private String msgId = ""; 
  private boolean msgOverride = false;
  private boolean msgSendDefault = true;

  /**
   * Reply-to and fault-to have no send-default flag, so when their override is false nothing at
   * all is set on the Call for them.
   */
  private String replyTo = ""; 
  private boolean replyToOverride = false;
  
  private String faultTo = ""; 
  private boolean faultToOverride = false;
  
  private String addressingVersion = "http://www.w3.org/2005/08/addressing";
  
  /**
   * Leaves every field at its initializer: addressing off, empty texts, overrides off,
   * send-default flags on, and the default version.
   */
  public WSAddressing()
  {
    super();
  }
  
  /**
   * 
   * {@inheritDoc}
   */
  @Override
  public Object clone() throws CloneNotSupportedException
  {
    // The copy is field by field; every field is a primitive or an immutable String, so the copy
    // and the original share no mutable state.
    return super.clone();
  }

  /**
   * Reads the addressing settings from the new or the old XML format.
   * 
   * @param parent
   */
  public WSAddressing(Element parent)
  {
    // lets try for the new format
    Element adr = XMLUtils.findChildElement(parent, WSADDRESSING_TAG);

    // The new layout wins: if both wrappers are present the old one is ignored, and if neither is
    // present all fields keep their initial values.
    if( adr != null )
    {
      // Each flag passes its field's initial value as the second argument, the value kept when the
      // element is absent.
      must = StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(adr, MUST_UNDERSTAND), must);

      useAddressing = StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(adr, USE_ADDR_TAG), useAddressing);
      
      to = StrUtil.safeString(XMLUtils.findChildGetItsText(adr, TO_TAG));
      toOverride = StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(adr, TO_OVERRIDE_TAG), toOverride);
      
      from = StrUtil.safeString(XMLUtils.findChildGetItsText(adr, FROM_TAG));
      fromOverride = StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(adr, FROM_OVERRIDE_TAG), fromOverride);
      
      action = StrUtil.safeString(XMLUtils.findChildGetItsText(adr, ACTION_TAG));
      actionOverride = StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(adr, ACTION_OVERRIDE_TAG), actionOverride);
      
      msgId  = StrUtil.safeString(XMLUtils.findChildGetItsText(adr, MESSAGE_ID_TAG));
      msgOverride = StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(adr, MESSAGEID_OVERRIDE_TAG), msgOverride);
      
      replyTo  = StrUtil.safeString(XMLUtils.findChildGetItsText(adr, REPLY_TO_TAG));
      replyToOverride = StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(adr, REPLY_TO_OVERRIDE_TAG), replyToOverride);
      
      faultTo  = StrUtil.safeString(XMLUtils.findChildGetItsText(adr, FAULT_TO_TAG));
      faultToOverride = StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(adr, FAULT_TO_OVERRIDE_TAG), faultToOverride);
      
      // Read after the override flags because each fallback is the negation of the override just
      // read; for example, toOverride "true" with no toDefault element gives toSendDefault false.
      toSendDefault = StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(adr, TO_SEND_DEFAULT_TAG), !toOverride);
      fromSendDefault = StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(adr, FROM_SEND_DEFAULT_TAG), !fromOverride);
      actionSendDefault = StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(adr, ACTION_SEND_DEFAULT_TAG), !actionOverride);
      msgSendDefault = StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(adr, MESSAGEID_SEND_DEFAULT_TAG), !msgOverride);
      
      // The version is the only text given a fallback here, so a new-format file without this
      // element still produces a non-empty addressing namespace at call time.
      addressingVersion = StrUtil.safeString(XMLUtils.findChildGetItsText(adr, ADDR_VERSION_TAG));
      if (addressingVersion.length() == 0)
      {
        addressingVersion = WSAddressing.DEFAULT_ADR_VERSION;
      }
    }
    else
    {    
      // maybe find old format
      Element adr_old = XMLUtils.findChildElement(parent, WSADDRESSING_OLD_TAG);
  
      // The old layout has no from text and no send-default flags, so those fields stay at their
      // initial values (empty and true).
      if( adr_old != null )
      {
        must = StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(adr_old, MUST_UNDERSTAND), must);
        to = StrUtil.safeString(XMLUtils.findChildGetItsText(adr_old, TO_TAG));
        action = StrUtil.safeString(XMLUtils.findChildGetItsText(adr_old, ACTION_TAG));
        msgId  = StrUtil.safeString(XMLUtils.findChildGetItsText(adr_old, MESSAGEID_TAG));
        replyTo  = StrUtil.safeString(XMLUtils.findChildGetItsText(adr_old, REPLY_TO_TAG));
        faultTo  = StrUtil.safeString(XMLUtils.findChildGetItsText(adr_old, FAULT_TO_TAG));
  
        // the old address flags are read but not used
        StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(adr_old, TOADDR_TAG), false);
        // msgAuto is the only old flag that affects the result, and it counts as true when the
        // element is absent.
        boolean msgAuto             = StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(adr_old, MESSAGEAUTO_TAG), true);
        StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(adr_old, REPLYADDR_TAG), false);
        StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(adr_old, FAULTTOADDR_TAG), false);
        
        // Any non-empty text or an automatic message ID turns addressing on; because msgAuto
        // defaults to true, an old element without msgAuto always enables it, while msgAuto
        // "false" with all texts empty leaves it off.
        useAddressing = to.length() > 0 || msgAuto || msgId.length() > 0 || replyTo.length() > 0 || faultTo.length() > 0 || action.length() > 0;
        
        // In the old layout a non-empty text is treated as an explicit override of that header.
        toOverride = to.length() > 0;
        actionOverride = action.length() > 0;
        // An explicit ID is used only when automatic IDs are off; msgAuto true with msg "abc"
        // gives msgOverride false, so "abc" is kept in msgId but the default ID flag (still true)
        // is sent instead.
        msgOverride = !msgAuto && msgId.length() > 0;
        replyToOverride = replyTo.length() > 0;
        faultToOverride = faultTo.length() > 0;
      }
    }
  }

  /**
   * Always writes the new layout with every field, so a file read back through the element
   * constructor takes the new-format branch.
   */
  public void writeXML(PrintWriter pw)
  {
    // The tag names written here must match the ones the element constructor searches for, or the
    // value falls back to its initial value on the next read.
    XMLUtils.streamOpenTag(pw, WSADDRESSING_TAG);

    XMLUtils.streamTagAndChild(pw, USE_ADDR_TAG, String.valueOf(useAddressing));
    
    XMLUtils.streamTagAndChild(pw, MUST_UNDERSTAND, String.valueOf(must));
    
    XMLUtils.streamTagAndChild(pw, TO_TAG, StrUtil.safeString(to));
    XMLUtils.streamTagAndChild(pw, TO_OVERRIDE_TAG, String.valueOf(toOverride));
    XMLUtils.streamTagAndChild(pw, TO_SEND_DEFAULT_TAG, String.valueOf(toSendDefault));
    
    XMLUtils.streamTagAndChild(pw, FROM_TAG, StrUtil.safeString(from));
    XMLUtils.streamTagAndChild(pw, FROM_OVERRIDE_TAG, String.valueOf(fromOverride));
    XMLUtils.streamTagAndChild(pw, FROM_SEND_DEFAULT_TAG, String.valueOf(fromSendDefault));
    
    XMLUtils.streamTagAndChild(pw, ACTION_TAG, StrUtil.safeString(action));
    XMLUtils.streamTagAndChild(pw, ACTION_OVERRIDE_TAG, String.valueOf(actionOverride));
    XMLUtils.streamTagAndChild(pw, ACTION_SEND_DEFAULT_TAG, String.valueOf(actionSendDefault));
    
    XMLUtils.streamTagAndChild(pw, MESSAGE_ID_TAG, StrUtil.safeString(msgId));
    XMLUtils.streamTagAndChild(pw, MESSAGEID_OVERRIDE_TAG, String.valueOf(msgOverride));
    XMLUtils.streamTagAndChild(pw, MESSAGEID_SEND_DEFAULT_TAG, String.valueOf(msgSendDefault));
    
    XMLUtils.streamTagAndChild(pw, REPLY_TO_TAG, StrUtil.safeString(replyTo));
    XMLUtils.streamTagAndChild(pw, REPLY_TO_OVERRIDE_TAG, String.valueOf(replyToOverride));
    
    XMLUtils.streamTagAndChild(pw, FAULT_TO_TAG, StrUtil.safeString(faultTo));
    XMLUtils.streamTagAndChild(pw, FAULT_TO_OVERRIDE_TAG, String.valueOf(faultToOverride));
    
    XMLUtils.streamTagAndChild(pw, ADDR_VERSION_TAG, StrUtil.safeString(addressingVersion));
    
    XMLUtils.streamCloseTag(pw, WSADDRESSING_TAG);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public Handler[] processHandlerConfig(TestExec ts, Call call, CallPreparedCallback cb) throws AxisFault
  {
    // Returns null when addressing is off, so callers must allow a null handler array.
    if (isUseAddressing())
    {
      try
      {
        // A headers object is built and attached even when nothing is overridden, in which case it
        // carries no explicit values.
        AddressingHeaders headers = new AddressingHeaders();

        // ACTION
        if (actionOverride)
        {
          // The action text is run through ts.parseInState and then parsed as a URI; a malformed
          // result throws inside the try and is rethrown as an AxisFault.
          headers.setAction(new Action(new URI(ts.parseInState(action), true)));
        }
        else
        {
          // Passed to the Call as a property value only when no explicit action header is set; the
          // primitive is boxed to Boolean.
          call.setProperty("addressing.sendDefaultAction", actionSendDefault);
        }
        
        // FAULT TO
        if (faultToOverride)
        {
          // Fault-to and reply-to are added only when overridden; there is no else branch for
          // them.
          headers.setFaultTo(new EndpointReference(ts.parseInState(faultTo)));
        }
        
        // FROM
        if (fromOverride)
        {
          headers.setFrom(new EndpointReference(ts.parseInState(from)));
        }
        else
        {
          call.setProperty("addressing.sendDefaultFrom", fromSendDefault);
        }
        
        // MESSAGE ID
        if (msgOverride)
        {
          // Unlike the action, the message ID URI is built with the single-argument URI
          // constructor.
          headers.setMessageID(new MessageID(new URI(ts.parseInState(msgId))));
        }
        else
        {
          call.setProperty("addressing.sendDefaultID", msgSendDefault);
        }
        
        // REPLY TO
        if (replyToOverride)
        {
          headers.setReplyTo(new EndpointReference(ts.parseInState(replyTo)));
        }
        
        // TO
        if (toOverride)
        {
          headers.setTo(new To(ts.parseInState(to)));
        }
        else
        {
          call.setProperty("addressing.sendDefaultTo", toSendDefault);
        }
        
        // Set after all overrides so the Call sees the finished header set; the version and
        // must-understand properties that follow are set on every enabled call.
        call.setProperty("org.apache.axis.message.addressing.REQUEST.HEADERS", headers);
        
        // ADDRESSING VERSION
        call.setProperty("addressing.namespace.URI", addressingVersion);
        
        // MUST UNDERSTAND
        call.setProperty("addressing.setMustUnderstand", must);
      }
      catch (Exception e)
      {
        // Any failure while building headers, including a bad URI, is wrapped with a
        // resource-bundle message and the original exception as cause.
        AxisFault ax = new AxisFault(ModuleWS.resources.get("autogen.dynexec.axis.WSAddressing.str.3"), e); 
        throw ax;
      }
      // Reached only when the try block finished; a new handler instance is created for each call.
      AddressingHandler  addressingHandler = new AddressingHandler();
      addressingHandler.setOption("allowNonSpecificActions", Boolean.toString(true));
      return new Handler[] { addressingHandler };
    }
    return null;
  }

  /**
   * No cleanup is needed after the call, since everything this object sets lives on the Call
   * itself.
   */
  @Override
  public void postProcessHandlerConfig(TestExec ts, Call call) throws AxisFault
  {
    // Nothing
  }

  @Override
  public Handler[] processHandlerConfigResponse(TestExec ts, Call call) throws AxisFault
  {
    // The response side gets the same handler setup as the request side but no headers or
    // properties.
    if (isUseAddressing())
    {
      AddressingHandler  addressingHandler = new AddressingHandler();
      addressingHandler.setOption("allowNonSpecificActions", Boolean.toString(true));    
      return new Handler[] { addressingHandler };
    }
    return null;
  }

  public boolean isUseAddressing()
  {
    return useAddressing;
  }

  public void setUseAddressing(boolean useAddressing)
  {
    this.useAddressing = useAddressing;
  }

  public boolean isMust()
  {
    return must;
  }

  /**
   * Pairs with isMust; the setter name differs from the field and getter name.
   */
  public void setMustUnderstand(boolean must)
  {
    this.must = must;
  }

  public String getTo()
  {
    return to;
  }

  /**
   * Setting a text alone has no effect on the call unless the matching override flag is also true.
   */
  public void setTo(String to)
  {
    this.to = to;
  }

  public boolean isToOverride()
  {
    return toOverride;
  }

  public void setToOverride(boolean toOverride)
  {
    this.toOverride = toOverride;
  }

  public String getFrom()
  {
    return from;
  }

  public void setFrom(String from)
  {
    this.from = from;
  }

  public boolean isFromOverride()
  {
    return fromOverride;
  }

  public void setFromOverride(boolean fromOverride)
  {
    this.fromOverride = fromOverride;
  }

  public String getAction()
  {
    return action;
  }

  public void setAction(String action)
  {
    this.action = action;
  }

  public boolean isActionOverride()
  {
    return actionOverride;
  }

  public void setActionOverride(boolean actionOverride)
  {
    this.actionOverride = actionOverride;
  }

  public String getMsgId()
  {
    return msgId;
  }

  public void setMsgId(String msgId)
  {
    this.msgId = msgId;
  }

  public boolean isMsgOverride()
  {
    return msgOverride;
  }

  public void setMsgOverride(boolean msgOverride)
  {
    this.msgOverride = msgOverride;
  }

  public String getReplyTo()
  {
    return replyTo;
  }

  public void setReplyTo(String replyTo)
  {
    this.replyTo = replyTo;
  }

  public boolean isReplyToOverride()
  {
    return replyToOverride;
  }

  public void setReplyToOverride(boolean replyToOverride)
  {
    this.replyToOverride = replyToOverride;
  }

  public String getFaultTo()
  {
    return faultTo;
  }

  public void setFaultTo(String faultTo)
  {
    this.faultTo = faultTo;
  }

  public boolean isFaultToOverride()
  {
    return faultToOverride;
  }

  public void setFaultToOverride(boolean faultToOverride)
  {
    this.faultToOverride = faultToOverride;
  }

  public String getAddressingVersion()
  {
    return addressingVersion;
  }

  /**
   * No empty-text fallback is applied here; an empty version would be written by writeXML and
   * replaced with DEFAULT_ADR_VERSION only when the XML is read again.
   */
  public void setAddressingVersion(String addressingVersion)
  {
    this.addressingVersion = addressingVersion;
  }

  /**
   * The send-default flags are consulted only when the matching override flag is false.
   */
  public boolean isToSendDefault()
  {
    return toSendDefault;
  }

  public void setToSendDefault(boolean toSendDefault)
  {
    this.toSendDefault = toSendDefault;
  }

  public boolean isFromSendDefault()
  {
    return fromSendDefault;
  }

  public void setFromSendDefault(boolean fromSendDefault)
  {
    this.fromSendDefault = fromSendDefault;
  }

  public boolean isActionSendDefault()
  {
    return actionSendDefault;
  }

  public void setActionSendDefault(boolean actionSendDefault)
  {
    this.actionSendDefault = actionSendDefault;
  }

  public boolean isMsgSendDefault()
  {
    return msgSendDefault;
  }

  public void setMsgSendDefault(boolean msgSendDefault)
  {
    this.msgSendDefault = msgSendDefault;
  }

  /**
   * Only the six address texts are scanned, because only they go through parseInState at call
   * time; flags and the version are not.
   */
  @Override
  public void fillAllPropertiesReferenced(Collection props)
  {
    PropertyUserUtils.fillGettersFromString(props, to);
    PropertyUserUtils.fillGettersFromString(props, from);
    PropertyUserUtils.fillGettersFromString(props, action);
    PropertyUserUtils.fillGettersFromString(props, msgId);
    PropertyUserUtils.fillGettersFromString(props, replyTo);
    PropertyUserUtils.fillGettersFromString(props, faultTo);
  }

  /**
   * Nothing is collected because the address texts are only read.
   */
  @Override
  public void fillAllPropertiesSet(Collection props)
  {
    // Nothing: the address texts are only read
  }

  /**
   * Fixed so that instances serialized with this value still deserialize; changing it makes them
   * unreadable.
   */
  private static final long serialVersionUID = 1727942470392867295L;
}
