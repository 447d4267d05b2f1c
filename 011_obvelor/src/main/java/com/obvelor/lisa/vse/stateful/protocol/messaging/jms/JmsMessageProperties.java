package com.obvelor.lisa.vse.stateful.protocol.messaging.jms;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.jms.MakeJmsMessageCallBack;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;
import com.obvelor.lisa.vse.stateful.protocol.messaging.RequestResponseWrapper;
import com.obvelor.lisa.vse.stateful.protocol.messaging.TransientResponseWrapper;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.text.RegexUtil;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Abstract JMS message properties class, use the subclasses for the specific
 * message types.
 * 
 * getInstance(Message msg) to create specific subclass
 * 
 *
 */
public abstract class JmsMessageProperties<M extends Message> {
  /**
   * This is shared by all instances and used for debug output when a property is omitted and for
   * warnings when a property has an unknown type.
   */
  private static Log logger = LogFactory.getLog(JmsMessageProperties.class);
  /**
   * Magic property (system property) to set comma-separated property list which
   * will be omitted from state parameters
   */
  @NonNls
  public static final String MAGICPROP_VSE_JMS_IGNORE_PROPLIST = "vse.jms.ignore.proplist";
  /**
   * Default properties ignored, change by setting the system property
   */
  @NonNls
  public static final String MAGICPROP_VSE_JMS_IGNORE_PROPLIST_DEFAULT = "JMSX.*,JMS_.*";
  /**
   * Appended to whatever you set the ignore property list - there is no way to change this
   */
  @NonNls
  public static final String MAGICPROP_VSE_JMS_IGNORE_PROPLIST_ALWAYS = ",lisaFrame.*";
  /**
   * Regex patterns of property names to ignore
   */
  private static final List<String> ignorePropList;

  static {
    // The user list replaces the default, but the lisaFrame pattern is appended in every case.
    // With the default this gives the patterns "JMSX.*", "JMS_.*" and "lisaFrame.*".
    String proplist = System.getProperty(MAGICPROP_VSE_JMS_IGNORE_PROPLIST, MAGICPROP_VSE_JMS_IGNORE_PROPLIST_DEFAULT);
    proplist += MAGICPROP_VSE_JMS_IGNORE_PROPLIST_ALWAYS;
    String strings[] = proplist.split(",");
    for (int i = 0; i < strings.length; i++) {
      //trim
      strings[i] = strings[i].trim();
    }
    // Arrays.asList gives a fixed-size list. The list is built once, when the class loads, so
    // changing the system property afterwards has no effect.
    ignorePropList = Arrays.asList(strings);
  }

  /**
   * Prefix for state message
   */
  @NonNls
  protected static final String PREFIX = "msg.";

  /**
   * Parameter for type of jms message (e.g. TextMesage)
   */
  @NonNls
  public static final String JMS_MSG_TYPE = PREFIX + "type";
  /**
   * Correlation id parameter
   */
  @NonNls
  public static final String JMS_MSG_CORRELATIONID = PREFIX + "correlationid";
  /**
   * Delivery mode parameter
   */
  @NonNls
  public static final String JMS_MSG_DELIVERYMODE = PREFIX + "delivermode";
  /**
   * Expiration
   */
  @NonNls
  public static final String JMS_MSG_EXPIRATION = PREFIX + "expiration";
  /**
   * ID
   */
  @NonNls
  public static final String JMS_MSG_MESSAGEID = PREFIX + "messageid";
  /**
   * Priority
   */
  @NonNls
  public static final String JMS_MSG_PRIORITY = PREFIX + "priority";
  /**
   * Redelivered
   */
  @NonNls
  public static final String JMS_MSG_REDELIVERED = PREFIX + "redelivered";
  /**
   * Timestamp
   */
  @NonNls
  public static final String JMS_MSG_TIMESTAMP = PREFIX + "timestamp";
  /**
   * JMS Type
   */
  @NonNls
  public static final String JMS_MSG_JMSTYPE = PREFIX + "jmstype";

  /**
   * Destination
   */
  @NonNls
  public static final String JMS_MSG_DESTINATION = PREFIX + "destination";

  /**
   * Reply to Destination - has a reply been set?
   */
  @NonNls
  public static final String JMS_MSG_REPLYTODESTINATION = PREFIX + "replytodestination";

  /**
   * Properties
   */
  @NonNls
  public static final String JMS_MSG_PROPS_PREFIX = PREFIX + "props.";

  /**
   * Property types
   */
  @NonNls
  public static final String JMS_MSG_PROPTYPES_PREFIX = PREFIX + "proptypes.";

  /**
   * This is fixed at construction and written as JMS_MSG_TYPE, even when no message is set.
   */
  private final Class<M> messageClass;

  /**
   * JMS message
   */
  private M message;

  /**
   * properties
   */
  private static final Map<Class, PropertyHandler> propertyHandlerMap;

  /**
   * @param messageClass message class
   */
  protected JmsMessageProperties(Class<M> messageClass) {
    this.messageClass = messageClass;
  }

  /**
   * @param messageClass message class
   * @param message message to work with
   */
  protected JmsMessageProperties(Class<M> messageClass, M message) {
    this.messageClass = messageClass;
    setMessage(message);
  }

  /**
   * @return Message
   */
  public M getMessage() {
    return message;
  }

  /**
   * @param message to set
   */
  public void setMessage(M message) {
    this.message = message;
  }

  /**
   * @param session for new message
   * @throws JMSException
   */
  public void createMessage(Session session) throws JMSException {
    // Any message set before is replaced by the new one.
    setMessage(createNewMessage(session));
  }

  /**
   * Set the body of the message onto the wrapper, implemented in specific subclass
   * 
   * @param wrapper body set on wrapper
   * @throws JMSException jms exceptions
   */
  public void setBody(RequestResponseWrapper wrapper) throws JMSException {
    // This delegates to the subclass, which knows how to handle the body for its message type.
    setBody(getMessage(), wrapper);
  }

  /**
   * Get the body from the wrapper into message
   * 
   * @param wrapper get from wrapper into message
   * @throws JMSException jmsex
   */
  public void getBody(RequestResponseWrapper wrapper) throws JMSException {
    getBody(getMessage(), wrapper);
  }

  /**
   * @return Returns the replyToDestination, or null if not set
   * @throws JMSException
   */
  public Destination getReplyToDestination() throws JMSException {
    // This needs a message to be set.
    return getMessage().getJMSReplyTo();
  }

  /**
   * @param replyToDestination The replyToDestination to set.
   * @throws JMSException
   */
  public void setReplyToDestination(Destination replyToDestination) throws JMSException {
    getMessage().setJMSReplyTo(replyToDestination);
  }

  /**
   * Factory method - one for each sub class
   * 
   * @param session JMSSession
   * @return new message
   * @throws JMSException jmsex
   */
  protected abstract M createNewMessage(Session session) throws JMSException;

  /**
   * Set the body onto the wrapper - eg. String or Object
   * 
   * @param message to get body from
   * @param wrapper to set body to
   * @throws JMSException
   */
  protected abstract void setBody(M message, RequestResponseWrapper wrapper) throws JMSException;

  /**
   * get the body from the wrapper and into the message
   * 
   * @param message to set body into
   * @param wrapper to get body from
   * @throws JMSException jmsex
   */
  protected abstract void getBody(M message, RequestResponseWrapper wrapper) throws JMSException;

  /**
   * write all message headers and properities to the parameters
   * 
   * @param parameters Parameters to write into
   * @param isArguments parameters can be write to Arguments
   * @throws JMSException jmsex
   */
  public void writeAllToParameters(ParameterList parameters, boolean isArguments) throws JMSException {
    // The type is written even when no message is set, so getInstance(ParameterList) can pick the
    // matching subclass later.
    setParameterOrArgument(parameters, JMS_MSG_TYPE, this.messageClass.getName(), null, isArguments);
    if (message != null) {
      setParameterOrArgument(parameters, JMS_MSG_EXPIRATION, Long.toString(message.getJMSExpiration()), Long.class, isArguments);
      setParameterOrArgument(parameters, JMS_MSG_TIMESTAMP, Long.toString(message.getJMSTimestamp()), Long.class, isArguments);
      writeCorrelationIdToParameters(parameters, isArguments);
      setParameterOrArgument(parameters, JMS_MSG_DELIVERYMODE, Integer.toString(message.getJMSDeliveryMode()), Integer.class, isArguments);
      setParameterOrArgument(parameters, JMS_MSG_MESSAGEID, message.getJMSMessageID(), null, isArguments);
      setParameterOrArgument(parameters, JMS_MSG_PRIORITY, Integer.toString(message.getJMSPriority()), Integer.class, isArguments);
      setParameterOrArgument(parameters, JMS_MSG_REDELIVERED, Boolean.toString(message.getJMSRedelivered()), Boolean.class, isArguments);
      setParameterOrArgument(parameters, JMS_MSG_JMSTYPE, message.getJMSType(), null, isArguments);
      // Only whether a reply-to destination is present is recorded, as "true" or "false", and not
      // the destination itself.
      setParameterOrArgument(parameters, JMS_MSG_REPLYTODESTINATION, Boolean.toString(message.getJMSReplyTo() != null), Boolean.class, isArguments);
      writePropertiesToParameters(parameters, isArguments);
    }
  }

  /**
   * Write the correlation id to the parameters
   * 
   * @param parameters to write to
   * @param isArguments write as arguments
   * @throws JMSException jmsex
   */
  public void writeCorrelationIdToParameters(ParameterList parameters, boolean isArguments) throws JMSException {
    // This reads the current message directly, so a message must be set before calling it.
    setParameterOrArgument(parameters, JMS_MSG_CORRELATIONID, message.getJMSCorrelationID(), null, isArguments);
  }

  /**
   * write properties to paramrerts
   * 
   * @param pl to write to
   * @param isArguments write as an argument
   * @throws JMSException jmsex
   */
  @SuppressWarnings("unchecked")
  public void writePropertiesToParameters(ParameterList pl, boolean isArguments) throws JMSException {
    Class< ? extends Object> c;
    for (Enumeration e = message.getPropertyNames(); e.hasMoreElements();) {
      String name = (String) e.nextElement();
      // The ignore list filters properties only in argument mode; in parameter mode every property
      // is written. readFromParameters applies the list in both cases.
      if (isArguments && ignoreProperty(name)) {
        //skip properties matching the ignore list
        if(logger.isDebugEnabled()) {
          logger.debug("Omitting JMS property from arguments: " + name);
        }
        continue;
      }
      Object obj = message.getObjectProperty(name);
      if (obj == null) {
        // A null property value is still written, with no type.
        setParameterOrArgument(pl, JMS_MSG_PROPS_PREFIX + name, null, null, isArguments);
      } else {
        c = obj.getClass();
        // The lookup uses the exact runtime class, so only the boxed types registered below match;
        // any other class is logged and skipped.
        PropertyHandler ph = propertyHandlerMap.get(c);
        if (ph == null) {
          logger.warn("Cannot save JMS property " + name + ", unknown type: " + c.getName());
          continue;
        }
        // The value's class is stored as the parameter type, so readFromParameters can pick the
        // same handler when setting it back.
        setParameterOrArgument(pl, JMS_MSG_PROPS_PREFIX + name, ph.getValue(
            message, name), obj.getClass(), isArguments);
      }
    }
  }

  /**
   * @param pl parameter to set
   * @param key key/name
   * @param value value/param
   * @param type type of parameter
   * @param isArguments set on the arguments
   */
  private static void setParameterOrArgument(ParameterList pl, String key, String value, Class< ? > type, boolean isArguments) {
    if (isArguments) {
      // In argument form the key is flattened: each run of characters other than letters, digits
      // and underscore becomes one underscore, so "msg.props.my-id" becomes "msg_props_my_id".
      // readFromParameters looks for the dotted JMS_MSG_PROPS_PREFIX, so only the parameter form
      // is read back as properties.
      pl.addParameter(new Parameter(RegexUtil.replaceAll("[^\\w\\d_]+", "_", key), value));
    } else {
      if (type == null || type == String.class) {
        pl.addParameter(new Parameter(key, value));
      } else {
        pl.addParameter(new Parameter(key, value, type));
      }
    }
  }

  /**
   * @param name to check against rexeg
   * @return true if name maches prop
   */
  private static boolean ignoreProperty(String name) {
    for (String ignorePattern : ignorePropList) {
      // Any single matching pattern is enough to ignore the name.
      if (RegexUtil.isMatch(ignorePattern, name)) {
        return true;
      }
    }
    return false;
  }

  /**
   * write headers and properties from the pl (parametes) into the message
   * 
   * @param pl parametsers to read in
   * @param ts optional test execution
   */
  public void readFromParameters(ParameterList pl, TestExec ts) throws JMSException {
    // A message must already be set, as it is after createMessage; every setter below writes into
    // it.
    String val;

    // Each header is set only when its parameter is present. A non-numeric expiration, timestamp,
    // delivery mode or priority throws NumberFormatException.
    if ((val = getValue(pl, JMS_MSG_EXPIRATION, ts)) != null) {
      message.setJMSExpiration(Long.valueOf(val));
    }
    if ((val = getValue(pl, JMS_MSG_TIMESTAMP, ts)) != null) {
      message.setJMSTimestamp(Long.valueOf(val));
    }
    if ((val = getValue(pl, JMS_MSG_CORRELATIONID, ts)) != null) {
      message.setJMSCorrelationID(val);
    }
    if ((val = getValue(pl, JMS_MSG_DELIVERYMODE, ts)) != null) {
      message.setJMSDeliveryMode(Integer.valueOf(val));
    }
    if ((val = getValue(pl, JMS_MSG_MESSAGEID, ts)) != null) {
      message.setJMSMessageID(val);
    }
    if ((val = getValue(pl, JMS_MSG_MESSAGEID, ts)) != null) {
      message.setJMSMessageID(val);
    }
    if ((val = getValue(pl, JMS_MSG_PRIORITY, ts)) != null) {
      message.setJMSPriority(Integer.valueOf(val));
    }
    if ((val = getValue(pl, JMS_MSG_REDELIVERED, ts)) != null) {
      message.setJMSRedelivered(Boolean.valueOf(val));
    }
    if ((val = getValue(pl, JMS_MSG_JMSTYPE, ts)) != null) {
      message.setJMSType(val);
    }

    Class< ? extends Object> type;
    PropertyHandler ph;
    // The whole list is scanned, so every key starting with JMS_MSG_PROPS_PREFIX is treated as a
    // property. The prefix is stripped to get the JMS property name, for example "msg.props.color"
    // gives "color".
    for (Parameter pm : pl) {
      String key = pm.getKey();
      if (key.startsWith(JMS_MSG_PROPS_PREFIX)) {
        String name = key.substring(JMS_MSG_PROPS_PREFIX.length());
        if (ignoreProperty(name)) {
          //skip properties matching the ignore list
          if(logger.isDebugEnabled()) {
            logger.debug("Omitting JMS property from message: " + name);
          }
          continue;
        }
        val = getValue(pl, key, ts);
        // The type comes from the stored parameter. A null type selects the handler registered
        // under the null key, which writes a string property.
        type = (Class< ? extends Object>) pm.getType();
        ph = propertyHandlerMap.get(type);
        if (ph == null) {
          logger.warn("Cannot write JMS property " + name + ", unknown type: " + type.getName());
          continue;
        }
        // The value has already gone through state parsing. A number handler throws
        // NumberFormatException if the text does not parse.
        ph.setValue(message, name, val);
      }
    }
  }

  /**
   * @param pl parameters
   * @param prop to get
   * @param ts optional test exec to parse instate
   * @return value (parsed through ts)
   */
  private static String getValue(ParameterList pl, String prop, TestExec ts) {
    // The value is null when the parameter is absent. In that case the headers above are left
    // unchanged.
    String val = pl.getParameterValue(prop);
    if (ts != null) {
      // Values are parsed in state only when a TestExec is given, so references in them stay as
      // literal text when ts is null.
      val = ts.parseInState(val);
    }
    return val;
  }

  /**
   * singletons for not having to create every time
   */
  private static Map<Class< ? extends Message>, Factory> factoryMap;
  static {
    // Handlers turn each supported JMS property type to and from its string form, using the typed
    // getters and setters of Message.
    propertyHandlerMap = new HashMap<Class, PropertyHandler>();
    propertyHandlerMap.put(String.class, new PropertyHandler() {
      @Override
      public String getValue(Message msg, String prop) throws JMSException {
        return msg.getStringProperty(prop);
      }

      @Override
      public void setValue(Message msg, String prop, String value) throws JMSException {
        msg.setStringProperty(prop, value);
      }
    });
    propertyHandlerMap.put(Boolean.class, new PropertyHandler() {
      @Override
      public String getValue(Message msg, String prop) throws JMSException {
        return Boolean.toString(msg.getBooleanProperty(prop));
      }

      @Override
      public void setValue(Message msg, String prop, String value) throws JMSException {
        msg.setBooleanProperty(prop, Boolean.valueOf(value));
      }
    });
    propertyHandlerMap.put(Byte.class, new PropertyHandler() {
      @Override
      public String getValue(Message msg, String prop) throws JMSException {
        return Byte.toString(msg.getByteProperty(prop));
      }

      @Override
      public void setValue(Message msg, String prop, String value) throws JMSException {
        msg.setByteProperty(prop, Byte.valueOf(value));
      }
    });
    propertyHandlerMap.put(Double.class, new PropertyHandler() {
      @Override
      public String getValue(Message msg, String prop) throws JMSException {
        return Double.toString(msg.getDoubleProperty(prop));
      }

      @Override
      public void setValue(Message msg, String prop, String value) throws JMSException {
        msg.setDoubleProperty(prop, Double.valueOf(value));
      }
    });
    propertyHandlerMap.put(Float.class, new PropertyHandler() {
      @Override
      public String getValue(Message msg, String prop) throws JMSException {
        return Float.toString(msg.getFloatProperty(prop));
      }

      @Override
      public void setValue(Message msg, String prop, String value) throws JMSException {
        msg.setFloatProperty(prop, Float.valueOf(value));
      }
    });
    propertyHandlerMap.put(Integer.class, new PropertyHandler() {
      @Override
      public String getValue(Message msg, String prop) throws JMSException {
        return Integer.toString(msg.getIntProperty(prop));
      }

      @Override
      public void setValue(Message msg, String prop, String value) throws JMSException {
        msg.setIntProperty(prop, Integer.valueOf(value));
      }
    });
    propertyHandlerMap.put(Long.class, new PropertyHandler() {
      @Override
      public String getValue(Message msg, String prop) throws JMSException {
        return Long.toString(msg.getLongProperty(prop));
      }

      @Override
      public void setValue(Message msg, String prop, String value) throws JMSException {
        msg.setLongProperty(prop, Long.valueOf(value));
      }
    });
    propertyHandlerMap.put(Short.class, new PropertyHandler() {
      @Override
      public String getValue(Message msg, String prop) throws JMSException {
        return Short.toString(msg.getShortProperty(prop));
      }

      @Override
      public void setValue(Message msg, String prop, String value) throws JMSException {
        msg.setShortProperty(prop, Short.valueOf(value));
      }
    });
    // HashMap accepts a null key. This entry handles parameters that carry no type by reading any
    // object as its toString and writing back a string.
    propertyHandlerMap.put(null, new PropertyHandler() {
      @Override
      public String getValue(Message msg, String prop) throws JMSException {
        Object obj = msg.getObjectProperty(prop);
        return obj == null ? null : obj.toString();
      }

      @Override
      public void setValue(Message msg, String prop, String value) throws JMSException {
        msg.setStringProperty(prop, value);
      }
    });

    // A LinkedHashMap keeps the order used by getInstance(Message).
    factoryMap = new LinkedHashMap<Class< ? extends Message>, Factory>();

    factoryMap.put(TextMessage.class, new Factory() {
      @Override
      public JmsMessageProperties create(Message msg) {
        return new TextJmsMessageProperties((TextMessage) msg);
      }
    });
    factoryMap.put(BytesMessage.class, new Factory() {
      @Override
      public JmsMessageProperties create(Message msg) {
        return new BytesJmsMessageProperties((BytesMessage) msg);
      }
    });
    factoryMap.put(ObjectMessage.class, new Factory() {
      @Override
      public JmsMessageProperties create(Message msg) {
        return new ObjectJmsMessageProperties((ObjectMessage) msg);
      }
    });
    factoryMap.put(MapMessage.class, new Factory() {
      @Override
      public JmsMessageProperties create(Message msg) {
        return new MapJmsMessageProperties((MapMessage) msg);
      }
    });
    factoryMap.put(StreamMessage.class, new Factory() {
      @Override
      public JmsMessageProperties create(Message msg) {
        return new StreamJmsMessageProperties((StreamMessage) msg);
      }
    });
    factoryMap.put(Message.class, new Factory() {
      @Override
      public JmsMessageProperties create(Message msg) {
        return new EmptyJmsMessageProperties(msg);
      }
    });
  }

  /**
   * return a new instance of a JmsMessage created from the message
   * 
   * @param msg to create into a JmsMessage
   * @return specific sub-class of JmsMessage
   */
  public static JmsMessageProperties getInstance(Message msg) {
    Class< ? extends Message> msgClass = msg.getClass();
    for (Map.Entry<Class< ? extends Message>, Factory> e : factoryMap.entrySet()) {
      // Order matters: factoryMap is a LinkedHashMap and the first key assignable from the runtime
      // class wins. The specific message interfaces are registered before Message.class because
      // Message matches every message. A new type must therefore be added before the Message
      // entry.
      if (e.getKey().isAssignableFrom(msgClass)) {
        return e.getValue().create(msg);
      }
    }
    // This is reached only if no key matches.
    return new EmptyJmsMessageProperties(msg);
  }

  /**
   * Create new instance of message from parameters
   * 
   * @param pl to create message properties from
   * @return new message
   */
  public static JmsMessageProperties getInstance(ParameterList pl) {
    String msgClassName = pl.getParameterValue(JMS_MSG_TYPE);
    Class msgClass = null;
    if (msgClassName != null) {
      try {
        // An unknown class name is ignored, and the text fallback below is used instead.
        msgClass = Class.forName(msgClassName);
      } catch (ClassNotFoundException e) {
        //ignore
      }
    }
    // A missing type, an unloadable class name, or a class with no registered factory all end up
    // here with a null lookup.
    Factory factory = factoryMap.get(msgClass);
    if (factory != null) {
      // The factory is given no message, so the instance has none until createMessage(Session) or
      // setMessage is called.
      return factory.create(null);
    }
    // The fallback when the type cannot be resolved is a text message.
    return new TextJmsMessageProperties();
  }

  /**
   * Factory method
   * 
   */
  private static interface Factory {
    /**
     * @param msg create this message
     * @return message properties
     */
    JmsMessageProperties create(Message msg);
  }

  /**
   * getter and setter methods
   * 
   */
  private static interface PropertyHandler {
    /**
     * @param msg msg to getProperty from
     * @param name name of property
     * @return value of property
     * @throws JMSException jmsex
     */
    String getValue(Message msg, String name) throws JMSException;

    /**
     * @param msg msg to setProperty from
     * @param name name of property
     * @param value value of property
     * @throws JMSException jmsex
     */
    void setValue(Message msg, String name, String value) throws JMSException;
  }

  /**
   * Call back to make the message
   * 
   *
   */
  public static class MakeVseJmsMessageCallBack implements MakeJmsMessageCallBack {
    /**
     * Parameters
     */
    private final ParameterList pl;
    /**
     * Transient Response
     */
    private final TransientResponse response;

    /**
     * @param pl parameters
     * @param response transient response
     */
    public MakeVseJmsMessageCallBack(ParameterList pl, TransientResponse response) {
      this.pl = pl;
      this.response = response;
    }

    /**
     * @see com.obvelor.lisa.jms.MakeJmsMessageCallBack#makeMessage(com.obvelor.lisa.test.TestExec, javax.jms.Session)
     */
    @Override
    public Message makeMessage(TestExec ts, Session session) throws JMSException {
      // The properties class is chosen from the stored type, so the message created next has the
      // same JMS type as the recorded one.
      JmsMessageProperties<? extends Message> mp = JmsMessageProperties.getInstance(pl);
      // The message must exist before headers and properties can be read into it.
      mp.createMessage(session);
      mp.readFromParameters(pl, ts);
      // The body is taken from the transient response last, after the headers and properties are
      // set.
      mp.setBody(new TransientResponseWrapper(response));
      return mp.getMessage();
    }

    /**
     * @return correlation id of message
     */
    public String getCorrelationId() {
      // This is read from the parameters rather than from a built message, so it is available
      // before makeMessage runs. It is the unparsed value, without state substitution.
      return pl.getParameterValue(JMS_MSG_CORRELATIONID);
    }

    /**
     * @return messageid of message
     */
    public String getMessageId() {
      // Like the correlation id, this is the raw parameter value, which may differ from what the
      // provider assigns when sending.
      return pl.getParameterValue(JMS_MSG_MESSAGEID);
    }
  }
}
