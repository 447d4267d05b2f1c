/*
 * Wraps a JMS TextMessage, keeping the body text in a SpecPayload<String> cloned from
 * FIELD_SPEC_CONTENT. The spec's value can be a nested payload object, such as an XmlPayload,
 * rather than plain text. Text is read in from a live message, from a JMSNode test step or from a
 * VSE carrier, and written out to a new session message, a JMSNode producer step or a carrier.
 * Each of these paths except createMessageObject calls the superclass version first for the common
 * message data. When addAssertionToConsumer builds consumer assertions, it picks an XML or
 * plain-text diff based on the type of that nested payload.
 */
package com.obvelor.lisa.messaging.asset.payload;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClass;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClassUsage;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.Convertible;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.generic.StringPayload;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.spec.SpecVariablePayload;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.messaging.builder.MessagingModelUtils;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.xml.payload.XmlPayload;
import com.obvelor.util.ParameterList;

import java.util.List;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@PayloadClass(
   categoryI18N = "com.obvelor.lisa.messaging.ModuleMessaging#payload.category.jms",
   typeI18N = "com.obvelor.lisa.messaging.ModuleMessaging#payload.type.jms",
   classI18N = "com.obvelor.lisa.messaging.ModuleMessaging#payload.class.jms.text",
   descriptionI18N = "com.obvelor.lisa.messaging.ModuleMessaging#payload.desc.jms.text",
   tag = "JMSTextMessage",
   type = "javax.jms.Message",
   subTypes = {"javax.jms.TextMessage"},
   usages = {PayloadClassUsage.AUTODETECT, PayloadClassUsage.SELECT_TOP},
   searchThisBefore = "com.obvelor.lisa.messaging.asset.payload.JmsEmptyMessagePayload"
)
public class JmsTextMessagePayload extends AbstractJmsMessagePayload<TextMessage> {
   private static final Log logger = LogFactory.getLog(JmsTextMessagePayload.class);
   @NonNls
   public static final String TAG = "JMSTextMessage";
   @NonNls
   private static final String TAG_TEXT = "Payload";
   // This is a shared template; each instance clones its metadata so that body values are never
   // stored on the template itself.
   public static final SpecPayload<String> FIELD_SPEC_CONTENT;
   private SpecPayload<String> innerPayload;

   public JmsTextMessagePayload() {
      this.innerPayload = FIELD_SPEC_CONTENT.cloneMetaData();
   }

   public JmsTextMessagePayload(String content) {
      this.innerPayload = FIELD_SPEC_CONTENT.cloneMetaData();
      // setValueInstance stores a raw string, while the next constructor's setValue stores a whole
      // payload object. Only the second form can make getValue return an XmlPayload, which
      // addAssertionToConsumer checks for.
      this.innerPayload.setValueInstance(content);
   }

   public JmsTextMessagePayload(Payload<? extends String> content) {
      this.innerPayload = FIELD_SPEC_CONTENT.cloneMetaData();
      this.innerPayload.setValue(content);
   }

   public String getCanonicalMessageType() {
      return "javax.jms.TextMessage";
   }

   public Payload<? extends String> getInnerPayload() {
      // This returns the nested value payload held by the spec, not the spec itself as the stream
      // payload does, so the result can be null when no value payload is set.
      return this.innerPayload.getValue();
   }

   public void setInnerPayload(AssetContext ctx, Object inner, Convertible.ConvertibleCallback callback) throws LisaException {
      ((SpecPayload)this.innerPayload).setValueInstance(ctx, inner, callback);
   }

   protected List<SpecParameter<?, ?>> createSpecParameterList() {
      List<SpecParameter<?, ?>> l = super.createSpecParameterList();
      l.add(this.innerPayload);
      return l;
   }

   public Payload<TextMessage> deepClone() {
      return this.copyTo(new JmsTextMessagePayload());
   }

   // Follows the same contract as the stream payload: null on success, otherwise a localized
   // error, with the type checked first and the superclass fields read before the text.
   public String readFromObject(AssetContext ctx, Object obj) {
      if (!(obj instanceof TextMessage)) {
         return ModuleMessaging.resources.get("payload.err.not.text.message");
      } else {
         String err = super.readFromObject(ctx, obj);
         if (err != null) {
            return err;
         } else {
            try {
               String text = ((TextMessage)obj).getText();
               this.innerPayload.setValueInstance(ctx, text);
               return null;
            } catch (JMSException | LisaException e) {
               logger.error("Unable to read text message: " + e.getMessage(), e);
               return ModuleMessaging.resources.get("payload.err.bad.text.message", e.getMessage());
            }
         }
      }
   }

   // If innerPayload is null, an empty TextMessage is created; otherwise the resolved text, which
   // may itself be null, is passed to the session. The failing text is included in the error so a
   // bad value can be traced.
   protected TextMessage createMessageObject(AssetContext ctx, Session session, ProgressCallback callback) throws LisaException {
      if (callback != null) {
         callback.setStatus(ModuleMessaging.resources.get("autogen.messaging.asset.payload.JmsTextMessagePayload.str.3"));
      }

      TextMessage msg;
      if (this.innerPayload != null) {
         String text = this.innerPayload.getValueInstance(ctx);

         try {
            msg = session.createTextMessage(text);
         } catch (JMSException e) {
            throw new LisaException(ModuleMessaging.resources.get("autogen.messaging.asset.payload.JmsTextMessagePayload.str.0", AssetUtils.getAssetName(ctx, this.getSessionAsset()), text, e.getMessage()), e);
         }
      } else {
         try {
            msg = session.createTextMessage();
         } catch (JMSException e) {
            throw new LisaException(ModuleMessaging.resources.get("autogen.messaging.asset.payload.JmsTextMessagePayload.str.1", AssetUtils.getAssetName(ctx, this.getSessionAsset()), e.getMessage()), e);
         }
      }

      return msg;
   }

   public boolean readFromTestNode(AssetContext ctx, TestNode node, TestExec exec) {
      // Only JMSNode steps whose message type is text are accepted; any other node yields false
      // before anything is read.
      JMSNode jnode = AssetUtils.checkClass(node, JMSNode.class);
      if (jnode == null) {
         return false;
      } else if (!JMSNode.MESSAGE_TYPE_TEXT.equals(jnode.getMsgType())) {
         return false;
      } else {
         super.readFromTestNode(ctx, node, exec);

         try {
            // A failure to convert the node's message into the inner payload is logged only at
            // debug level and reported as false, not thrown.
            this.setInnerPayload(ctx, jnode.getMessage());
            return true;
         } catch (LisaException e) {
            if (logger.isDebugEnabled()) {
               logger.debug(e.getMessage(), e);
            }

            return false;
         }
      }
   }

   public void writeToTestNodeAsProducer(AssetContext ctx, String deflab, TestNode node, ParameterList usedConfigProps, ParameterList propDataSet) throws LisaException {
      // The superclass writes the common settings before the message type and body are set, and
      // ensureClass makes sure the node is handled as a JMSNode.
      super.writeToTestNodeAsProducer(ctx, deflab, node, usedConfigProps, propDataSet);
      JMSNode jnode = AssetUtils.ensureClass(node, JMSNode.class);
      jnode.setMsgType(JMSNode.MESSAGE_TYPE_TEXT);
      String content = this.innerPayload.getValueInstance(ctx);
      // The text passes through AssetUtils.getPropertyOrValue with the label and the key "payload"
      // against propDataSet, and whatever that returns becomes the node's message.
      jnode.setMessage(AssetUtils.getPropertyOrValue(content, deflab, "payload", propDataSet));
   }

   // This always adds exactly one assertion and returns true. An XmlPayload value gets an XML diff
   // against {{LASTRESPONSE}}, built with a Configuration of empty name over usedConfigProps. Any
   // other value, including plain strings, gets a plain-text diff against LASTRESPONSE.
   public boolean addAssertionToConsumer(AssetContext ctx, String deflab, TestNode node, ParameterList usedConfigProps, ParameterList propDataSet) throws LisaException {
      String content = this.innerPayload.getValueInstance(ctx);
      String s = AssetUtils.getPropertyOrValue(content, deflab, "payload", propDataSet);
      if (this.innerPayload.getValue() instanceof XmlPayload) {
         MessagingModelUtils.createXmlDiffAssert(node, s, "{{LASTRESPONSE}}", true, new Configuration("", usedConfigProps));
         return true;
      } else {
         MessagingModelUtils.createPlainTextDiffAssert(node, s, "LASTRESPONSE");
         return true;
      }
   }

   public void writeToVseCarrier(AssetContext actx, IBodyCarrier carrier, ParameterList params) throws LisaException {
      super.writeToVseCarrier(actx, carrier, params);
      // Marks the carrier body as text rather than bytes before the string is set.
      carrier.setBinary(false);
      carrier.setBody(this.innerPayload.getValueInstance(actx));
   }

   public boolean readFromVseCarrier(AssetContext actx, IBodyCarrier carrier, TestExec context) {
      // A null body string leaves the inner payload as it was and still counts as success; only a
      // failed superclass read or a conversion error returns false.
      if (!super.readFromVseCarrier(actx, carrier, context)) {
         return false;
      } else {
         String content = carrier.getBodyAsString();
         if (content != null) {
            try {
               this.setInnerPayload(actx, content);
            } catch (LisaException e) {
               if (logger.isDebugEnabled()) {
                  logger.debug(e.getMessage(), e);
               }

               return false;
            }
         }

         return true;
      }
   }

   public boolean equals(Object obj) {
      return super.equals(obj);
   }

   public int hashCode() {
      return super.hashCode();
   }

   static {
      // The template is declared as a variable payload of type java.lang.String, with
      // StringPayload as its payload class and an empty String array as its last argument.
      FIELD_SPEC_CONTENT = new SpecVariablePayload("Payload", "java.lang.String", ModuleMessaging.resources.get("autogen.messaging.asset.payload.JmsMapMessagePayload.str.3"), ModuleMessaging.resources.get("autogen.messaging.asset.payload.JmsTextMessagePayload.str.2"), Spec.CATEGORY_BASIC, StringPayload.class, null, new String[0]);
   }
}
