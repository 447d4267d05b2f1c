/*
 * Base for JMS send and receive runtime operations: it holds one message payload and resolves the
 * destination and session from specs the subclass supplies, falling back to what the payload
 * carries. Before evaluation, doLinkEvaluate makes the destination asset use this operation's
 * session and JNDI context, then chooses a messaging domain for the main asset. The class reads
 * and writes itself as the legacy "JmsMessage" XML, as test nodes and as VSE carriers; subclasses
 * supply only the main-asset part of each format through the abstract hooks. Static helpers turn a
 * sent or received message into a TransactionFrame and hand it to the agent or console client for
 * pathfinder.
 */
package com.obvelor.lisa.messaging.jms;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.InstanceDifferentiatedAsset;
import com.obvelor.lisa.asset.PortableAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.operation.AbstractRuntimeOperation;
import com.obvelor.lisa.asset.operation.RuntimeOperation;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.PortablePayload;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecAsset;
import com.obvelor.lisa.asset.spec.SpecOperation;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecParameterContainer;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.spec.SpecVariablePayload;
import com.obvelor.lisa.asset.ui.DelegateMutableGridManager;
import com.obvelor.lisa.asset.ui.MutableGridManager;
import com.obvelor.lisa.asset.ui.SpecPayloadEditorPluginImpl;
import com.obvelor.lisa.asset.ui.rules.GridDisplayMode;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.messaging.asset.AbstractJmsDestinationAsset;
import com.obvelor.lisa.messaging.asset.AbstractJmsSessionAsset;
import com.obvelor.lisa.messaging.asset.AbstractJmsSessionDestinationAsset;
import com.obvelor.lisa.messaging.asset.JmsAssetConstants;
import com.obvelor.lisa.messaging.asset.JmsConnectionFromFactoryAsset;
import com.obvelor.lisa.messaging.asset.JmsDestinationAsset;
import com.obvelor.lisa.messaging.asset.JmsDomain;
import com.obvelor.lisa.messaging.asset.JmsDomainAwareAsset;
import com.obvelor.lisa.messaging.asset.JmsJndiConnectionFactoryAsset;
import com.obvelor.lisa.messaging.asset.JmsJndiDestinationAsset;
import com.obvelor.lisa.messaging.asset.JmsSessionAsset;
import com.obvelor.lisa.messaging.asset.payload.AbstractJmsMessagePayload;
import com.obvelor.lisa.messaging.asset.payload.JmsBytesMessagePayload;
import com.obvelor.lisa.messaging.asset.payload.JmsEmptyMessagePayload;
import com.obvelor.lisa.messaging.asset.payload.JmsMapMessagePayload;
import com.obvelor.lisa.messaging.asset.payload.JmsMessagePayload;
import com.obvelor.lisa.messaging.asset.payload.JmsObjectMessagePayload;
import com.obvelor.lisa.messaging.asset.payload.JmsStreamMessagePayload;
import com.obvelor.lisa.messaging.asset.payload.JmsTextMessagePayload;
import com.obvelor.lisa.messaging.asset.payload.MessagePayload;
import com.obvelor.lisa.messaging.builder.MessagingOperation;
import com.obvelor.lisa.remote.AgentInfo2;
import com.obvelor.lisa.remote.plumbing.JMSAgentClient;
import com.obvelor.lisa.remote.plumbing.JMSConnectionConstants;
import com.obvelor.lisa.remote.plumbing.JMSConsoleClient;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.ThreadUtils;
import com.obvelor.lisa.remote.utils.TimerUtils;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisaint.PathfinderSupport;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.naming.Context;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Abstract base for JMS operations; subclasses provide the destination and session specs and the
 * main-asset read and write hooks that the shared logic below calls.
 */
public abstract class AbstractJmsOperation extends AbstractRuntimeOperation<Message> implements JmsOperation, RuntimeOperation<Message> {

   private static Log     logger          = LogFactory.getLog(AbstractJmsOperation.class);
   /**
    * Root tag of the legacy message XML: readFromXml uses it to detect the legacy format,
    * writeToPathfinderXml emits it and findOperationFromXml searches for it.
    */
   @NonNls
   public static final String   TAG_OLD         = "JmsMessage";

   /**
    * Shared description of the message parameter; its first argument, "Message", is the same
    * string the editor grid further down matches as a parameter tag to embed the message.
    */
   public static final SpecVariablePayload<Message> FIELD_SPEC_MESSAGE = new SpecVariablePayload<Message>(
         "Message",
         "javax.jms.Message",
         ModuleMessaging.resources.get("payload.type.jms"),
         ModuleMessaging.resources.get("autogen.messaging.jms.AbstractJmsOperation.str.0"),
         Spec.CATEGORY_BASIC, JmsTextMessagePayload.class,
         null);

   /**
    * Message spec with two overrides: changing the payload re-links assets on send operations, and
    * evaluating an empty spec does nothing.
    */
   protected final SpecPayload<Message>    message         = new SpecVariablePayload<Message>(FIELD_SPEC_MESSAGE) {

      @Override
      public void setValue(Payload<? extends Message> value) {
         // Reference comparison, so setting the same payload instance again skips both the store
         // and the re-link; an equal but distinct payload still triggers them.
         if (value!=getValue()) {
            super.setValue(value);
            // Only send operations re-link automatic assets when the payload changes; other
            // operations just store it.
            if (AbstractJmsOperation.this instanceof JmsSendOperation) {
               ((JmsSendOperation) AbstractJmsOperation.this).linkAutomaticAssets();
            }
         }
      }

      @Override
      public void evaluate(AssetContext context, TestExec exec, ProgressCallback clb) throws LisaException {
         // An operation without a payload evaluates to nothing instead of passing a null value to
         // the inherited evaluation.
         if (getValue() == null) {
            return;
         }

         super.evaluate(context, exec, clb);
      }
   };

   /**
    * Tri-state flag: null means undecided, which isResponse reports as false and isResponseIsSet
    * reports as unset; being transient, it is carried over by copyTo and not by serialization.
    */
   private transient Boolean  isResponse; // do not serialize

   @Override
   public boolean isResponse() {
      return isResponse != null && isResponse.booleanValue();
   }

   @Override
   public boolean isResponseIsSet() {
      return isResponse != null;
   }

   @Override
   public void setIsResponse(boolean r) {
      this.isResponse = r;
   }

   /**
    * Runs the inherited copy first and then copies the transient response flag, which the
    * inherited copy does not handle here.
    */
   protected final AbstractJmsOperation copyTo(AbstractJmsOperation theCopy) {
      theCopy = (AbstractJmsOperation) super.copyTo(theCopy);
      theCopy.isResponse = isResponse;
      return theCopy;
   }

   /**
    * Spec whose value, when set, takes precedence over the payload's destination in
    * getDestinationAsset.
    */
   protected abstract SpecAsset<? extends Destination> getMainAssetDestination();

   /**
    * Spec whose value, when set, takes precedence over the payload's session in getSessionAsset.
    */
   protected abstract SpecAsset<? extends Session> getMainAssetSession();

   /**
    * Returning false makes readFromVseCarrier stop before reading any payload.
    */
   protected abstract boolean readMainAssetFromVseCarrier(AssetContext ctx, IBodyCarrier carrier, TestExec exec);

   /**
    * No-op by default; the message spec calls the no-argument variant on JmsSendOperation when its
    * payload changes.
    */
   @Override
   public void linkAutomaticAssets(SpecOperation<Message, ? extends MessagingOperation<Message, Destination>> otherport) {
   }

   /**
    * Runs before evaluation so the destination asset opens against the same session and JNDI
    * context as this operation, and the main asset is restricted to a domain it accepts.
    */
   @Override
   protected void doLinkEvaluate(AssetContext ctx, TestExec exec, @Nullable ProgressCallback clb) throws LisaException {

      // Make the session of all child assets match the session ancestor of this operation.
      Asset<? extends Destination> destAsset = getDestinationAsset();
      if (destAsset instanceof AbstractJmsSessionDestinationAsset) {
         AbstractJmsSessionDestinationAsset sessDest = (AbstractJmsSessionDestinationAsset) destAsset;
         // Compared by reference, so the destination gets this operation's session whenever it
         // holds a different instance, even if that session is null.
         if (sessDest.getSessionAsset() == null || sessDest.getSessionAsset() != getSessionAsset()) {
            if (logger.isDebugEnabled()) {
               logger.debug("Resetting session for " + AssetUtils.getAssetName(ctx, sessDest) + " from " + AssetUtils.getAssetName(ctx, sessDest.getSessionAsset()) + " to "
                     + AssetUtils.getAssetName(ctx, getSessionAsset()));
            }
            sessDest.setSessionAsset(getSessionAsset());
         }
      }
      // The JNDI context exists only when the chain runs session, connection-from-factory, JNDI
      // connection factory; any other link type yields null, and then a JNDI destination keeps its
      // own context.
      Asset<? extends Context> jndi = getJndiAssetFromSessionAsset(getSessionAsset());
      if (jndi != null && destAsset instanceof JmsJndiDestinationAsset) {
         JmsJndiDestinationAsset jndiDest = (JmsJndiDestinationAsset) destAsset;
         if (jndiDest.getJndiContextAsset() == null || jndiDest.getJndiContextAsset() != jndi) {
            if (logger.isDebugEnabled()) {
               logger.debug("Resetting JNDI context for " + AssetUtils.getAssetName(ctx, jndiDest) + " from " + AssetUtils.getAssetName(ctx, jndiDest.getJndiContextAsset()) + " to "
                     + AssetUtils.getAssetName(ctx, jndi));
            }
            jndiDest.setJndiContextAsset(jndi);
         }
      }

      // Set asset domains
      if (getMainAsset() instanceof JmsDomainAwareAsset && !(((JmsDomainAwareAsset) getMainAsset()).setRuntimeDomain(JmsDomain.COMMON))) {
         // Reached only when the main asset refuses the common domain; a known destination type
         // decides the domain, topics taking publish-subscribe and others point-to-point, and a
         // refusal throws naming the destination.
         if (destAsset instanceof JmsDestinationAsset) {
            if (((JmsDestinationAsset) destAsset).isTopic()) {
               if (!((JmsDomainAwareAsset) getMainAsset()).setRuntimeDomain(JmsDomain.PUB_SUB)) {
                  throw new LisaException(ModuleMessaging.resources.get("autogen.messaging.builder.AbstractJmsOperation.str.0",
                        new String[] { AssetUtils.getAssetName(ctx, destAsset) }), null);
               }
            } else {
               if (!((JmsDomainAwareAsset) getMainAsset()).setRuntimeDomain(JmsDomain.POINT_TO_POINT)) {
                  throw new LisaException(ModuleMessaging.resources.get("autogen.messaging.builder.AbstractJmsOperation.str.1",
                        new String[] { AssetUtils.getAssetName(ctx, destAsset) }), null);
               }
            }
         } else {
            // With no typed destination, publish-subscribe is tried first and point-to-point
            // second; the error is raised only when both are refused and names the main asset.
            if (!((JmsDomainAwareAsset) getMainAsset()).setRuntimeDomain(JmsDomain.PUB_SUB)) {
               if (!((JmsDomainAwareAsset) getMainAsset()).setRuntimeDomain(JmsDomain.POINT_TO_POINT)) {
                  throw new LisaException(ModuleMessaging.resources.get("autogen.messaging.builder.AbstractJmsOperation.str.2",
                        new String[] { AssetUtils.getAssetName(ctx, getMainAsset()) }), null);
               }
            }
         }
      }
   }

   /**
    * Walks session, connection, connection factory and JNDI context; any missing link or
    * unexpected asset type returns null.
    */
   protected static Asset<? extends Context> getJndiAssetFromSessionAsset(Asset<? extends Session> sess) {
      if (sess instanceof JmsSessionAsset) {
         Asset<? extends Connection> conn = ((JmsSessionAsset) sess).getConnectionAsset();
         if (conn instanceof JmsConnectionFromFactoryAsset) {
            Asset<? extends ConnectionFactory> connf = ((JmsConnectionFromFactoryAsset) conn).getConnectionFactoryAsset();
            if (connf instanceof JmsJndiConnectionFactoryAsset) {
               Asset<? extends Context> ctx = ((JmsJndiConnectionFactoryAsset) connf).getJndiContextAsset();
               if (ctx != null) {
                  return ctx;
               }
            }
         }
      }
      return null;
   }

   @Override
   public Payload<? extends Message> getMessage() {
      return message.getValue();
   }

   @Override
   public void setMessage(Payload<? extends Message> message) {
      this.message.setValue(message);
   }

   /**
    * Builds the body object from the inner payload with a null context and exec; build errors are
    * logged and give null, as do a missing inner payload or a non-JMS payload.
    */
   @Override
   public Object getMessagePayload() {
      if (message.getValue() instanceof JmsMessagePayload) {
         Payload<?> p = ((JmsMessagePayload) message.getValue()).getInnerPayload();
         if (p == null) {
            return null;
         }
         try {
            return p.createInstance(null, null);
         } catch (LisaException e) {
            logger.error(e.getMessage(), e);
            return null;
         }
      }
      return null;
   }

   /**
    * Maps a plain Java value to a JMS payload type: Message instances go straight into the spec,
    * String becomes text, byte[] bytes, Map map, List stream, and anything else an object message.
    * When the current payload already has the matching type, only its inner body is replaced and
    * the same payload object stays; otherwise a new payload replaces it. For example, passing a
    * byte[] while a text payload is set installs a new bytes payload. A null value installs an
    * empty message only if no payload exists yet.
    */
   @Override
   public void setMessagePayload(AssetContext ctx, Object messagePayload) {
      if (messagePayload == null) {
         if (this.message.getValue() == null) {
            this.message.setValue(new JmsEmptyMessagePayload());
         }
         return;
      }
      try {
         if (messagePayload instanceof Message) {
            ((SpecPayload)this.message).setValueInstance(ctx, messagePayload);
         } else if (messagePayload instanceof String) {
            if (this.message.getValue() instanceof JmsTextMessagePayload) {
               ((JmsTextMessagePayload) this.message.getValue()).setInnerPayload(ctx, messagePayload);
            } else {
               this.message.setValue(new JmsTextMessagePayload((String) messagePayload));
            }
         } else if (messagePayload instanceof byte[]) {
            if (this.message.getValue() instanceof JmsBytesMessagePayload) {
               ((JmsBytesMessagePayload) this.message.getValue()).setInnerPayload(ctx, messagePayload);
            } else {
               this.message.setValue(new JmsBytesMessagePayload((byte[]) messagePayload));
            }
         } else if (messagePayload instanceof Map) {
            if (this.message.getValue() instanceof JmsMapMessagePayload) {
               ((JmsMapMessagePayload) this.message.getValue()).setInnerPayload(ctx, messagePayload);
            } else {
               this.message.setValue(new JmsMapMessagePayload((Map<String, ?>) messagePayload));
            }
         } else if (messagePayload instanceof List) {
            if (this.message.getValue() instanceof JmsStreamMessagePayload) {
               ((JmsStreamMessagePayload) this.message.getValue()).setInnerPayload(ctx, messagePayload);
            } else {
               this.message.setValue(new JmsStreamMessagePayload((List<?>) messagePayload));
            }
         } else {
            if (this.message.getValue() instanceof JmsObjectMessagePayload) {
               ((JmsObjectMessagePayload) this.message.getValue()).setInnerPayload(ctx, messagePayload);
            } else {
               this.message.setValue(new JmsObjectMessagePayload(messagePayload));
            }
         }
      } catch (LisaException e) {
         // This method declares no checked exceptions, so a payload that cannot take the value is
         // reported as an unchecked IllegalArgumentException naming the value's class.
         throw new IllegalArgumentException("Unsupported message class: " + messagePayload.getClass() + ": " + e.getMessage(), e);
      }
   }

   /**
    * Copies the headers into a fresh insertion-ordered map; a non-JMS payload or a header read
    * error gives an empty immutable map, the error being logged.
    */
   @Override
   public Map<String, ?> getMessageHeaders() {

      if (message.getValue() instanceof JmsMessagePayload) {
         try {
            LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
            ((JmsMessagePayload) message.getValue()).getHeaders().writeToMap(null, map);
            return map;
         } catch (LisaException e) {
            logger.error(e.getMessage(), e);
         }
      }
      return Collections.emptyMap();
   }

   /**
    * Resolution order is the main destination spec's value, then the JMS payload's destination,
    * then null.
    */
   @Override
   public Asset<? extends Destination> getDestinationAsset() {
      final SpecAsset<? extends Destination> spec = getMainAssetDestination();
      if (spec != null && spec.getValue() != null) {
         return spec.getValue();
      }
      if (this.getMessage() instanceof JmsMessagePayload) {
         return ((JmsMessagePayload) this.getMessage()).getDestinationAsset();
      }
      return null;
   }

   /**
    * Same order as the destination lookup, but the payload fallback requires an
    * AbstractJmsMessagePayload.
    */
   @Override
   public Asset<? extends Session> getSessionAsset() {
      final SpecAsset<? extends Session> spec = getMainAssetSession();
      if (spec != null && spec.getValue() != null) {
         return spec.getValue();
      }
      if (message.getValue() instanceof AbstractJmsMessagePayload) {
         return ((AbstractJmsMessagePayload) message.getValue()).getSessionAsset();
      }
      return null;
   }

   @Override
   public Asset<? extends Destination> getReplyToAsset() {
      // Any MessagePayload can report a reply-to destination; other payload types give null.
      if (this.getMessage() instanceof MessagePayload) {
         return ((MessagePayload) this.getMessage()).getReplyToAsset();
      }
      return null;
   }

   @Override
   public void setReplyToAsset(Asset<? extends Destination> replyToAsset) {
      // The reply-to is stored only when the payload is a JmsMessagePayload; for any other payload
      // the call does nothing.
      if (this.getMessage() instanceof JmsMessagePayload) {
         ((MessagePayload) this.getMessage()).setReplyToAsset(replyToAsset);
      }
   }

   @Override
   public void setReplyToAssetAutomatic(boolean isAutomatic) {
      // Only true has an effect; passing false leaves any automatic reply-to setting in place.
      if (this.getMessage() instanceof JmsMessagePayload) {
         if (isAutomatic) {
            ((JmsMessagePayload) this.getMessage()).setReplyToAssetAutomatic();
         }
      }
   }

   /**
    * Delay is ignored by this operation type.
    */
   @Override
   public void setDelayed(boolean delayed) {
   }

   @Override
   public String getType() {
      return "javax.jms.Message";
   }

   @Override
   public boolean isTemp() {
      // Whether the operation is temporary is decided from the resolved destination, so a
      // destination taken from the payload counts as well.
      return JmsAssetConstants.isTemp(getDestinationAsset());
   }

   /**
    * Joins the destination's registered prefix and the operation name with a dot, for example
    * prefix "orders" and name "send" give "orders.send".
    */
   public String getPrefix(AssetContext ctx) {
      return ctx.getAssetPrefixRegistry().getPrefix(ctx, getDestinationAsset()) + "." + getName();
   }

   @NonNls
   protected String getAssetName(AssetContext ctx) {
      // Ends with a dot so callers can append field names; writeToTestNode passes it as the base
      // prefix for the payload.
      return ctx.getOperationPrefixRegistry().getPrefix(ctx, this) + ".";
   }

   @Override
   @NonNls
   public String toString() {
      // Reads as payload type, a hyphen, then the destination name; without a payload the word
      // "message" is used and without a destination the main asset's name.
      return (message.getValue() != null ? message.getValue().getType() : "message") + "-"
            + (getDestinationAsset() != null ? AssetUtils.getAssetName(getDestinationAsset()) : AssetUtils.getAssetName(getMainAsset()));
   }

   /**
    * Child element names inside the legacy message XML, used when writing; the reader looks up the
    * destination and headers by the same literal strings.
    */
   @NonNls
   private static final String TAG_HEADERS       = "Headers";

   @NonNls
   private static final String TAG_PROPERTIES    = "Properties";

   @NonNls
   private static final String TAG_MESSAGE_CLASS = "MessageClass";

   @NonNls
   private static final String TAG_PAYLOAD       = "Payload";

   @NonNls
   private static final String TAG_REPLYTO       = "ReplyTo";

   @NonNls
   private static final String TAG_DESTINATION   = "Destination";

   @Override
   public void readFromXml(AssetContext ctx, Element root) throws LisaException {
      // A legacy root goes to the pathfinder reader and skips the inherited reader entirely.
      if (TAG_OLD.equals(root.getTagName())) {
         readFromPathfinderXml(ctx, root);
         return;
      }
      super.readFromXml(ctx, root);
   }

   public boolean readFromTestNode(AssetContext ctx, TestNode node, TestExec exec) {
      // The base implementation reads nothing and reports failure.
      return false;
   }

   @Override
   public TestNode createTestNode(AssetContext ctx) {
      // Prefers the main asset's node, which can carry connection settings, and falls back to the
      // destination's node; null when neither is portable.
      if (this.getMainAsset() instanceof PortableAsset) {
         return ((PortableAsset) this.getMainAsset()).createTestNode(ctx);
      }
      if (getDestinationAsset() instanceof PortableAsset) {
         return ((PortableAsset) getDestinationAsset()).createTestNode(ctx);
      }
      return null;
   }

   @Override
   @NonNls
   public void writeToTestNode(AssetContext ctx, TestNode thisNode, ParameterList parameters, ParameterList paramDecl) throws LisaException {
      // The operation prefix is computed up front because the payload writes its fields under it.
      String base = this.getAssetName(ctx);
      JMSNode vn = AssetUtils.ensureClass(thisNode, JMSNode.class);
      // Only the main asset writes connection data; when only the destination is portable, the
      // method just logs at debug level.
      if (this.getMainAsset() instanceof PortableAsset) {
         ((PortableAsset) this.getMainAsset()).writeToTestNode(ctx, vn, parameters, paramDecl);
      } else if (getDestinationAsset() instanceof PortableAsset) {
         logger.debug("Missing main asset for JMS operation, using destination.  This may result in missing " + "connection parameters.");
      } else {
         logger.warn("No usable connection or destination assets found for JMS operation");
      }

      // The payload writes into the original node passed in, with the operation prefix as its
      // base.
      if (message.getValue() instanceof PortablePayload) {
         ((PortablePayload) message.getValue()).writeToTestNode(ctx, base, thisNode, parameters, paramDecl);
      }
   }

   @Override
   @NonNls
   public void writeToVseCarrier(AssetContext ctx, IBodyCarrier carrier, ParameterList parameters) throws LisaException {
      // Written in order: payload, then main asset, then destination, each only when portable.
      if (message.getValue() instanceof PortablePayload) {
         ((PortablePayload) message.getValue()).writeToVseCarrier(ctx, carrier, parameters);
      }
      if (this.getMainAsset() instanceof PortableAsset) {
         ((PortableAsset) this.getMainAsset()).writeToVseCarrier(ctx, carrier, parameters);
      } else if (logger.isDebugEnabled()) {
         logger.debug("Missing main asset data for JMS operation.");  // this is NOT a problem.
      }
      if (getDestinationAsset() instanceof PortableAsset) {
         ((PortableAsset) getDestinationAsset()).writeToVseCarrier(ctx, carrier, parameters);
      }
   }

   @Override
   public boolean readFromVseCarrier(AssetContext ctx, IBodyCarrier carrier, TestExec exec) {
      // The subclass reads its main asset first; a failure returns false and leaves the current
      // message untouched.
      if (!readMainAssetFromVseCarrier(ctx, carrier, exec)) {
         return false;
      }
      // A null result keeps the existing message, yet the read still counts as successful.
      PortablePayload<? extends Message> pp = (PortablePayload<? extends Message>) ctx.getPayloadClassRegistry().readPayloadFromVseCarrier(ctx, carrier, exec,
            "javax.jms.Message");
      if (pp != null) {
         this.setMessage(pp);
      }
      return true;
   }

   protected abstract void readMainAssetFromPathfinderXml(AssetContext ctx, Element root) throws LisaException;

   /**
    * Reads the legacy format written by writeToPathfinderXml: main asset via the subclass, then
    * destination, headers, properties, message class, body text and reply-to. A message is built
    * only when the message class is one of the known JMS types and the registry creates a
    * JmsMessagePayload; otherwise the current message stays as it was.
    */
   @NonNls
   private void readFromPathfinderXml(AssetContext ctx, Element root) throws LisaException {
      readMainAssetFromPathfinderXml(ctx, root);

      Element de = XMLUtils.findChildElement(root, "Destination");
      Asset<? extends Destination> destAsset = null;
      if (de != null) {
         destAsset = (Asset<? extends Destination>) ctx.getAssetClassRegistry().readAssetFromXml(ctx, de, "javax.jms.Destination");
      }
      Element h = XMLUtils.findChildElement(root, "Headers");
      Map<String, Object> headers = new LinkedHashMap<String, Object>();
      if (h != null) {
         AssetUtils.readXmlSetters(h, headers);
      }

      Element props = XMLUtils.findChildElement(root, TAG_PROPERTIES);
      Map<String, Object> vals = new LinkedHashMap<String, Object>();
      if (props != null) {
         AssetUtils.readXmlProperties(props, vals);
      }

      String messageType = null;
      String tmp = null;
      if ((tmp = XMLUtils.findChildGetItsText(root, TAG_MESSAGE_CLASS)) != null) {
         // An unknown message class is logged and dropped, so no message is built from this
         // element.
         if (JmsAssetConstants.MESSAGE_TYPES.contains(tmp)) {
            messageType = tmp;
         } else {
            logger.warn("Invalid JMS message class: " + tmp);
         }
      }
      String payloadString = null;
      if ((tmp = XMLUtils.findChildGetItsText(root, TAG_PAYLOAD)) != null) {
         payloadString = tmp;
      }
      Element rt = XMLUtils.findChildElement(root, TAG_REPLYTO);
      Asset<? extends Destination> replyToAsset = null;
      if (rt != null) {
         replyToAsset = (Asset<? extends Destination>) ctx.getAssetClassRegistry().readAssetFromXml(ctx, rt, "javax.jms.Destination");
      }

      if (messageType != null) {
         Payload<?> payload = ctx.getPayloadClassRegistry().createPayload(ctx, messageType);
         if (payload instanceof JmsMessagePayload) {
            ((JmsMessagePayload) payload).getHeaders().readFromMap(ctx, headers);
            ((AbstractJmsMessagePayload) payload).getProperties().readFromMap(ctx, vals);
            if (destAsset != null) {
               ((JmsMessagePayload) payload).setDestinationAsset(destAsset);
            }
            if (replyToAsset != null) {
               ((JmsMessagePayload) payload).setReplyToAsset(replyToAsset);
            }
            // Only text messages get their body back; other types keep just headers, properties
            // and destinations.
            if (payload instanceof JmsTextMessagePayload && payloadString != null) {
               ((JmsTextMessagePayload) payload).setInnerPayload(ctx, ctx.getPayloadClassRegistry().readPayloadFromObject(ctx, payloadString, "java.lang.String"));
            }
            this.setMessage((Payload<? extends Message>) payload);
         }
      }
   }

   protected abstract void writeMainAssetToPathfinderXml(AssetContext ctx, PrintWriter ps) throws LisaException;

   /**
    * Writes the XML needed by a TransactionFrame for this message.
    */
   @Override
   public void writeToPathfinderXml(AssetContext ctx, PrintWriter ps, @Nullable Message jm, Payload<? extends Message> mp) throws LisaException {
      // Destination comes from the operation first and then from the payload passed in, which must
      // be a JmsMessagePayload.
      Asset<? extends Destination> destAsset = this.getDestinationAsset();
      if (destAsset == null) {
         destAsset = ((JmsMessagePayload)mp).getDestinationAsset();
      }
      String destName = null;
      // The live message's own destination name wins; with no live message the destination asset's
      // name is used, so that asset must be an AbstractJmsDestinationAsset.
      if (jm != null) {
         try {
            destName = JmsAssetConstants.getDestinationName(jm.getJMSDestination());
         } catch (JMSException e) {
            // fall back to the destination asset's name
         }
      }
      if (destName == null) {
         destName = ((AbstractJmsDestinationAsset) destAsset).getDestinationName();
      }

      LinkedHashMap<Object, Object> attribs = new LinkedHashMap<Object, Object>();
      // For example, pathfinder name "Op" and destination "Q1" give the attribute "Op:Q1".
      attribs.put("name", getPathfinderName() + ":" + destName);
      // Identity hash of a null message is 0, so frames written without a live message carry 0
      // here.
      attribs.put("identityHashCode", System.identityHashCode(jm));
      if (jm != null) {
      	attribs.put("class", jm.getClass().getName());
      }
      XMLUtils.streamOpenTag(ps, TAG_OLD, attribs);
      // Element order is message class, headers (always, even when empty), properties (only when
      // present), destination, reply-to, then the subclass's main-asset data.
      XMLUtils.streamTagAndChild(ps, TAG_MESSAGE_CLASS, ((JmsMessagePayload) mp).getCanonicalMessageType());

      XMLUtils.streamOpenTag(ps, TAG_HEADERS);
      Map<String, Object> vals = (Map<String, Object>) ((JmsMessagePayload) mp).getHeaders().createInstance(ctx, null);
      AssetUtils.streamXmlSetters(ps, vals);
      XMLUtils.streamCloseTag(ps, TAG_HEADERS);

      if (!((JmsMessagePayload) mp).getProperties().isEmpty()) {
         XMLUtils.streamOpenTag(ps, TAG_PROPERTIES);
         vals = (Map<String, Object>) ((JmsMessagePayload) mp).getProperties().createInstance(ctx, null);
         AssetUtils.streamXmlProperties(ps, vals);
         XMLUtils.streamCloseTag(ps, TAG_PROPERTIES);
      }

      if (destAsset != null) {
         XMLUtils.streamOpenTag(ps, TAG_DESTINATION);
         ctx.getAssetClassRegistry().writeAssetToXml(ctx, ps, destAsset);
         XMLUtils.streamCloseTag(ps, TAG_DESTINATION);
      }

      // Reply-to follows the same order as the destination: the operation's own message first,
      // then the payload passed in.
      Asset<? extends Destination> replyToAsset = this.getReplyToAsset();
      if (replyToAsset == null) {
         replyToAsset = ((JmsMessagePayload) mp).getReplyToAsset();
      }
      if (replyToAsset != null) {
         XMLUtils.streamOpenTag(ps, TAG_REPLYTO);
         ctx.getAssetClassRegistry().writeAssetToXml(ctx, ps, replyToAsset);
         XMLUtils.streamCloseTag(ps, TAG_REPLYTO);
      }

      writeMainAssetToPathfinderXml(ctx, ps);

      XMLUtils.streamCloseTag(ps, TAG_OLD);
   }

   /**
    * Picks the operation class from the tag name or from a Producer or Consumer child; the send
    * check comes first, so an element with both children becomes a send, and unrecognized elements
    * also become sends.
    */
   public static AbstractJmsOperation readOperationFromXml(AssetContext ctx, Element root) throws LisaException {
      if ("JmsSendOperation".equals(root.getTagName())
            || XMLUtils.findChildElement(root, "Producer") != null) {
         JmsSendOperation jso = new JmsSendOperation();
         jso.readFromXml(ctx, root);
         return jso;
      } else if ("JmsReceiveOperation".equals(root.getTagName())
            || XMLUtils.findChildElement(root, "Consumer") != null) {
         JmsReceiveOperation jro = new JmsReceiveOperation();
         jro.readFromXml(ctx, root);
         return jro;
      } else {
         JmsSendOperation jso = new JmsSendOperation();
         jso.readFromXml(ctx, root);
         return jso;
      }
   }

   public static AbstractJmsOperation findOperationFromXml(AssetContext ctx, Element root) throws LisaException {
      // Search order is the legacy element, then an explicit send element, then a receive element;
      // null when none is a child of root.
      Element ae = XMLUtils.findChildElement(root, AbstractJmsOperation.TAG_OLD);
      if (ae != null) {
         return readOperationFromXml(ctx, ae);
      }
      ae = XMLUtils.findChildElement(root, "JmsSendOperation");
      if (ae != null) {
         JmsSendOperation jso = new JmsSendOperation();
         jso.readFromXml(ctx, ae);
         return jso;
      }
      ae = XMLUtils.findChildElement(root, "JmsReceiveOperation");
      if (ae != null) {
         JmsReceiveOperation jro = new JmsReceiveOperation();
         jro.readFromXml(ctx, ae);
         return jro;
      }
      return null;
   }

   /**
    * @return true if pathfinder is enabled for the given test execution
    */
   @NonNls
   protected static boolean isPathfinderOn(TestExec exec) {
      // A per-execution "lisa.pathfinder.on" state overrides the global pathfinder setting, which
      // serves as the default.
      return exec.getStateBoolean("lisa.pathfinder.on", PathfinderSupport.isOn());
   }


   //
   // Prompt the operation's session asset for a "commit"
   //
   protected void checkCommitSession(AssetContext ctx, ProgressCallback clb) throws LisaException {
      // Only sessions whose asset says a commit is required are opened and committed; the opened
      // session is closed in the finally block even when the commit fails, and a JMSException
      // becomes a LisaException naming the session asset.
      Asset<? extends Session> sess = getSessionAsset();
      if (sess instanceof AbstractJmsSessionAsset && ((AbstractJmsSessionAsset) sess).requiresSessionCommit()) {
         Session aopen = ctx.getAssetRuntime().openAsset(ctx, sess, null);
         if (clb != null) {
            clb.setStatus("Committing JMS Session");
         }
         try {
            aopen.commit();
         } catch (JMSException je) {
            throw new LisaException("Error committing JMS session " + AssetUtils.getAssetName(sess) + ": " + je.getMessage(), je);
         } finally {
            ctx.getAssetRuntime().closeAsset(ctx, sess, aopen, null);
         }
      }
   }

   @Override
   protected PayloadEditorPlugin getEditorPlugin(AssetContext context, boolean canEdit) {
      // Wraps the grid manager so the message parameter is shown embedded in the grid instead of
      // in its usual mode.
      return new SpecPayloadEditorPluginImpl(context, this, canEdit) {
         @Override
         public void addToGrid(MutableGridManager grid) {
            super.addToGrid(new DelegateMutableGridManager(grid) {
               @Override
               public GridDisplayMode getDisplayMode(SpecParameter parameter, SpecParameterContainer parameterContainer, GridDisplayMode curMode) {
                  GridDisplayMode explicitMode = super.getDisplayMode(parameter, parameterContainer, curMode);
                  // An explicit NONE wins, so a hidden message parameter stays hidden.
                  if (explicitMode == GridDisplayMode.NONE) {
                     return explicitMode;
                  }
                  if ("Message".equals(parameter.getTag())) {
                     return GridDisplayMode.EMBEDDED;
                  }
                  return explicitMode;
               }
            });
         }
      };
   }

   @Override
   public boolean equals (Object other)
   {
      // Equality needs the same concrete class and the same payload type string, with two missing
      // payloads counting as equal; bodies, headers and destinations are not compared, so two send
      // operations with text payloads of different content are equal.
      if (this == other) {
         return true;
      } else if (other == null || getClass() != other.getClass()) {
         return false;
      } else {
         AbstractJmsOperation thatOperation = (AbstractJmsOperation) other;
         String payloadType = null;
         if (this.message.getValue()==null) {
            payloadType = null;
         } else {
            payloadType = this.message.getValue().getType();
         }

         if (payloadType != null ? ! payloadType.equals(thatOperation.message.getValue()==null ? null : thatOperation.message.getValue().getType())
               : (thatOperation.message.getValue()==null ? null : thatOperation.message.getValue().getType()) != null)
         {
            return false;
         }

         return true;
      }
   }

   @Override
   public int hashCode() {
      // Hashes only the payload type, matching what equals compares; no payload gives 0.
      return message.getValue()!=null ? message.getValue().getType().hashCode() : 0;
   }

   @Override
   public boolean equalsInstance(Object o) {

      // The cast below relies on equalsPayload having confirmed that o is an AbstractJmsOperation.
      if (!equalsPayload(o)) {
         return false;
      }

      AbstractJmsOperation other = (AbstractJmsOperation)o;

      Asset<? extends Destination> tdest = getDestinationAsset();
      InstanceDifferentiatedAsset<? extends Destination> thisDestinationAsset = tdest instanceof InstanceDifferentiatedAsset ? (InstanceDifferentiatedAsset<? extends Destination>)tdest : null;
      tdest = other.getDestinationAsset();
      InstanceDifferentiatedAsset<? extends Destination> otherDestinationAsset = tdest instanceof InstanceDifferentiatedAsset ? (InstanceDifferentiatedAsset<? extends Destination>)tdest : null;
      // Destinations are compared only when both sides are instance-differentiated; if either is
      // not, the destination is ignored and the payload check decides.
      if (thisDestinationAsset != null && otherDestinationAsset != null && !thisDestinationAsset.equalsInstance(otherDestinationAsset)) {
         return false;
      }

      return true;
   }

   @Override
   public boolean equalsPayload(Object o) {
      // Unlike equals, the classes need not match; two operations compare by their message specs'
      // own equals.
      if (this == o) {
         return true;
      }

      if (!(o instanceof AbstractJmsOperation)) {
         return false;
      }

      AbstractJmsOperation that = (AbstractJmsOperation) o;

      if (message != null ? !message.equals(that.message) : that.message != null) {
         return false;
      }

      return true;
   }

   //
   // When the operation requires us to advise pathfinder
   //
   protected static void notifyPathfinder (AssetContext ctx, MessagingOperation<Message, Destination> op, Payload<? extends Message> p, Message msg, String payloadBodyString, String correlationID, long dur, String methodName, boolean outgoingForPathfinder) {
      // State XML is built first; if it cannot be produced the error is logged and no frame is
      // sent at all.
      String method = op.getPathfinderName();

      String xml = null;
      try {
         xml = getStateXml(ctx, op, msg, p);
      } catch (LisaException e) {
         logger.error("Unable to extract state XML from a send operation: " + e.getMessage(), e);
         return;
      }

      // The correlation ID serves as both parent and transaction ID, and the incoming and outgoing
      // flags are always set as opposites from one argument.
      TransactionFrame f = new TransactionFrame();
      f.setFrameId(methodName);
      f.setAsynchronous(true);
      f.setGlobalRoot(false);
      f.setInstrumented(true);
      f.setParentId(correlationID);
      f.setTransactionId(correlationID);
      f.setIncoming(!outgoingForPathfinder);
      f.setOutgoing(outgoingForPathfinder);
      f.setAgentGuid(new AgentInfo2().getGuid());
      f.setCategory(TransactionFrame.CATEGORY_JMS);
      f.setClassName("LISA");
      f.setMethod(method);
      f.setTime(System.currentTimeMillis());
      f.setArguments(new Object[] { msg });
      f.setLocalIP(new AgentInfo2().getIp());
      f.setThreadName(ThreadUtils.toString(Thread.currentThread()));
      f.setRequest(payloadBodyString);
      f.setState(xml);
      f.set("CORRELATION_ID", getCorrelationId(msg));
      f.set("DESTINATION", getDestination(msg));

      // A positive dur is a start time on the TimerUtils wall clock, so started at 5000 and ended
      // at 5200 gives 200; otherwise a fixed duration of 1000000 is recorded.
      if (dur > 0L) {
         f.setClockDuration(TimerUtils.getWallClockTime() - dur);
      } else {
         f.setClockDuration(1000000L);
      }

      try {
         // Agent processes send through the agent client and everything else through the console
         // client; a JMSInvocationException is logged, not thrown.
         if (JMSConnectionConstants.isAgentProcess()) {
            JMSAgentClient.sendTransaction(f);
         } else {
            JMSConsoleClient.sendClientTransaction(f);
         }
      } catch (JMSInvocationException e) {
         logger.error("Unable to notify broker of completed message", e);
      }

   }

   protected static String getPayloadBodyString (Object payloadBody) {
      String payloadBodyString;

      if (payloadBody instanceof String) {
         payloadBodyString = (String) payloadBody;
      } else if (payloadBody instanceof byte[]) {
         // Bytes are decoded with the platform default charset; other non-null objects use
         // toString and null stays null.
         payloadBodyString = new String((byte[])payloadBody);
      } else if (payloadBody != null) {
         payloadBodyString = payloadBody.toString();
      } else {
         payloadBodyString = null;
      }
      return payloadBodyString;
   }

   protected static boolean isPFDataFromVSCompanionEnabled(TestExec testExec) {
      // Off unless the execution state explicitly enables it.
      return testExec.getStateBoolean("pathfinder.vs.companion.enabled", false);
   }

   protected static String getStateXml (AssetContext ctx, MessagingOperation<Message, Destination> op, Message msg, Payload<? extends Message> p) throws LisaException {
      // Captures writeToPathfinderXml into a string; the flush is needed so buffered output
      // reaches the StringWriter before it is read.
      StringWriter stringWriter = new StringWriter();
      PrintWriter pw = new PrintWriter(stringWriter);
      op.writeToPathfinderXml(ctx, pw, msg, p);
      pw.flush();
      return stringWriter.toString();
   }

   private static String getCorrelationId (Message msg) {
      String correlationId = null;

      try {
         // Falls back to the message ID when no correlation ID is set; a JMSException is logged
         // and gives null.
         correlationId = msg.getJMSCorrelationID() != null ? msg.getJMSCorrelationID() : msg.getJMSMessageID();
      } catch (JMSException e) {
         logger.error("Unable to get jms correlation id", e);
      }

      return correlationId;
   }

   private static String getDestination (Message msg) {
      String destination = null;

      try {
         // The destination's toString is used as-is; a missing destination or a JMSException gives
         // null.
         Destination destinationObject = msg.getJMSDestination();
         if (destinationObject == null) {
            return destination;
         }

         destination = destinationObject.toString();
      } catch (JMSException e) {
         logger.error("Unable to get jms destination", e);
         return destination;
      }

      return destination;
   }
}
