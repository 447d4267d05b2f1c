/*
 * Wraps a JMS StreamMessage as an editable payload whose body is an ordered list of typed values,
 * held in a SpecPayloadList cloned from the shared LIST_SPEC_CONTENT template. readFromObject lets
 * the superclass read the common message data first, then drains the stream through toList and
 * stores the resulting list. createMessageObject goes the other way: it asks the JMS session for
 * an empty StreamMessage and writes each list element into it in list order. The list spec reaches
 * the superclass's parameter list through createSpecParameterList. Test-node and VSE carrier
 * conversion are not supported here: the readers return false and the writers throw LisaException.
 */
package com.obvelor.lisa.messaging.asset.payload;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClass;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClassUsage;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.Convertible;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.generic.StringPayload;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecBytesPayload;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.spec.SpecPayloadList;
import com.obvelor.lisa.asset.spec.SpecSimplePayload;
import com.obvelor.lisa.asset.spec.SpecStringPayload;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.ParameterList;

import java.util.LinkedList;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.Session;
import javax.jms.StreamMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The annotation registers this class under the tag JMSStreamMessage for javax.jms.Message values
 * of subtype StreamMessage. It names JmsEmptyMessagePayload under searchThisBefore, which places
 * this class ahead of that one in the order the annotation defines.
 */
@PayloadClass(
   categoryI18N = "com.obvelor.lisa.messaging.ModuleMessaging#payload.category.jms",
   typeI18N = "com.obvelor.lisa.messaging.ModuleMessaging#payload.type.jms",
   classI18N = "com.obvelor.lisa.messaging.ModuleMessaging#payload.class.jms.stream",
   descriptionI18N = "com.obvelor.lisa.messaging.ModuleMessaging#payload.desc.jms.stream",
   tag = "JMSStreamMessage",
   type = "javax.jms.Message",
   subTypes = {"javax.jms.StreamMessage"},
   usages = {PayloadClassUsage.AUTODETECT, PayloadClassUsage.SELECT_TOP},
   searchThisBefore = "com.obvelor.lisa.messaging.asset.payload.JmsEmptyMessagePayload"
)
public class JmsStreamMessagePayload extends AbstractJmsMessagePayload<StreamMessage> {
   private static final Log logger = LogFactory.getLog(JmsStreamMessagePayload.class);
   @NonNls
   public static final String TAG = "JMSStreamMessage";
   @NonNls
   private static final String TAG_LIST = "Payload";
   // This is a shared template built once in the static block. Instances never write values into
   // it directly; each one takes its own cloneMetaData copy, so values set on one payload stay in
   // that payload's list spec.
   public static final SpecPayloadList<Object> LIST_SPEC_CONTENT;
   // This single list spec holds the element values and also serves as the spec parameter added in
   // createSpecParameterList. As a result, both editing and message building see the same list.
   private final SpecPayloadList<Object> innerPayload;

   public JmsStreamMessagePayload() {
      this.innerPayload = (SpecPayloadList)LIST_SPEC_CONTENT.cloneMetaData();
   }

   public JmsStreamMessagePayload(List<?> payload) {
      this.innerPayload = (SpecPayloadList)LIST_SPEC_CONTENT.cloneMetaData();
      // The list is stored without an AssetContext, unlike readFromObject, which passes ctx to
      // setValueInstance.
      this.innerPayload.setValueInstance(payload);
   }

   public String getCanonicalMessageType() {
      return "javax.jms.StreamMessage";
   }

   // This returns the list spec itself, not a nested value payload, so callers get the
   // SpecPayloadList that holds the elements.
   public Payload<? extends List<?>> getInnerPayload() {
      return this.innerPayload;
   }

   // Conversion of an arbitrary inner object into the list is left entirely to the list spec's
   // setValueInstance, which receives the context and the conversion callback.
   public void setInnerPayload(AssetContext ctx, Object inner, Convertible.ConvertibleCallback callback) throws LisaException {
      ((SpecPayloadList)this.innerPayload).setValueInstance(ctx, inner, callback);
   }

   protected List<SpecParameter<?, ?>> createSpecParameterList() {
      // The list spec is appended after whatever parameters the superclass supplies, so the
      // message body comes last in the returned list.
      List<SpecParameter<?, ?>> l = super.createSpecParameterList();
      ((List)l).add(this.innerPayload);
      return l;
   }

   public Payload<StreamMessage> deepClone() {
      // The fresh instance starts from its own clone of the template metadata; copyTo then fills
      // it from this payload.
      return this.copyTo(new JmsStreamMessagePayload());
   }

   // Returns null on success or a localized error text on failure; no exception escapes. The
   // checks run in order: the type check first, then the superclass's common fields, then the
   // body. For example, passing a TextMessage stops at the first check with the
   // not-a-stream-message error, before anything is read.
   public String readFromObject(AssetContext ctx, Object obj) {
      if (!(obj instanceof StreamMessage)) {
         return ModuleMessaging.resources.get("payload.err.not.stream.message");
      } else {
         String err = super.readFromObject(ctx, obj);
         if (err != null) {
            return err;
         } else {
            try {
               // toList consumes the stream and then resets it, so the message can still be read
               // again after this payload has copied its contents.
               List<?> list = toList((StreamMessage)obj);
               this.innerPayload.setValueInstance(ctx, list);
               return null;
            } catch (JMSException | LisaException e) {
               logger.error("Unable to read stream message: " + e.getMessage(), e);
               return ModuleMessaging.resources.get("payload.err.bad.stream.message", e.getMessage());
            }
         }
      }
   }

   // The callback is optional; with null, no status is reported. A null inner payload or a null
   // list produces an empty StreamMessage rather than an error.
   protected StreamMessage createMessageObject(AssetContext ctx, Session session, ProgressCallback callback) throws LisaException {
      if (callback != null) {
         callback.setStatus(ModuleMessaging.resources.get("autogen.messaging.asset.payload.JmsStreamMessagePayload.str.5"));
      }

      StreamMessage msg;
      try {
         msg = session.createStreamMessage();
      } catch (JMSException e) {
         throw new LisaException(ModuleMessaging.resources.get("autogen.messaging.asset.payload.JmsStreamMessagePayload.str.0", AssetUtils.getAssetName(ctx, this.getSessionAsset()), e.getMessage()), e);
      }

      if (this.innerPayload != null) {
         List<?> list = this.innerPayload.getValueInstance(ctx);
         if (list != null) {
            for (Object obj : list) {
               try {
                  // StreamMessage.writeObject accepts only the boxed primitive types, String and
                  // byte[]. Any other element type makes the JMS provider throw, which is rethrown
                  // here as a LisaException naming that element. The half-filled message is never
                  // returned.
                  msg.writeObject(obj);
               } catch (JMSException e) {
                  throw new LisaException(ModuleMessaging.resources.get("autogen.messaging.asset.payload.JmsStreamMessagePayload.str.1", obj, AssetUtils.getAssetName(ctx, this.getSessionAsset()), e.getMessage()), e);
               }
            }
         }
      }

      return msg;
   }

   // Elements come back as the boxed types and byte arrays that readObject returns, in stream
   // order. A LinkedList is used because the element count is not known until the end-of-stream
   // exception arrives.
   private static List<?> toList(StreamMessage msg) throws JMSException {
      List<Object> list = new LinkedList();

      try {
         // Reads until the end of the stream, keeping null elements in their place.
         while (true) {
            list.add(msg.readObject());
         }
      } catch (MessageEOFException e) {
         // end of the stream reached
      }

      // By the JMS contract, reset puts the body into read-only mode and moves the position back
      // to the first element, which undoes the reads above.
      msg.reset();
      return list;
   }

   public boolean readFromTestNode(AssetContext ctx, TestNode node, TestExec exec) {
      return false;
   }

   public void writeToTestNodeAsProducer(AssetContext ctx, String deflab, TestNode node, ParameterList usedConfigProps, ParameterList propDataSet) throws LisaException {
      // Producer steps cannot be generated from a stream message, so this always throws.
      throw new LisaException(ModuleMessaging.resources.get("autogen.messaging.asset.payload.JmsStreamMessagePayload.str.2"), null);
   }

   public void writeToVseCarrier(AssetContext actx, IBodyCarrier carrier, ParameterList params) throws LisaException {
      throw new LisaException(ModuleMessaging.resources.get("autogen.messaging.asset.payload.JmsStreamMessagePayload.str.3"), null);
   }

   public boolean readFromVseCarrier(AssetContext actx, IBodyCarrier carrier, TestExec context) {
      return false;
   }

   public boolean equals(Object obj) {
      return super.equals(obj);
   }

   public int hashCode() {
      return super.hashCode();
   }

   static {
      // The list offers ten element templates, one for each value kind a StreamMessage carries:
      // String, Integer, Long, Boolean, Byte, Short, Char, Double, Float, and Bytes. Bytes is
      // shown as a hex field, and its name and description both come from ModuleAsset resources
      // rather than ModuleMessaging.
      LIST_SPEC_CONTENT = new SpecPayloadList<Object>("Payload", ModuleMessaging.resources.get("autogen.messaging.asset.payload.JmsMapMessagePayload.str.3"), ModuleMessaging.resources.get("autogen.messaging.asset.payload.JmsStreamMessagePayload.str.4"), Spec.CATEGORY_BASIC);
      LIST_SPEC_CONTENT.addTemplate(new SpecStringPayload("String", ModuleMessaging.resources.get("autogen.messaging.asset.JmsAssetConstants.str.37"), ModuleMessaging.resources.get("autogen.messaging.asset.payload.JmsStreamMessagePayload.str.6"), Spec.CATEGORY_BASIC, false, StringPayload.class, null, SpecStringPayload.DisplayType.FIELD));
      LIST_SPEC_CONTENT.addTemplate(new SpecSimplePayload.IntSpec("Integer", ModuleMessaging.resources.get("autogen.messaging.asset.JmsAssetConstants.str.39"), ModuleMessaging.resources.get("autogen.messaging.asset.payload.JmsStreamMessagePayload.str.7"), Spec.CATEGORY_BASIC));
      LIST_SPEC_CONTENT.addTemplate(new SpecSimplePayload.LongSpec("Long", ModuleMessaging.resources.get("autogen.messaging.asset.JmsAssetConstants.str.41"), ModuleMessaging.resources.get("autogen.messaging.asset.payload.JmsStreamMessagePayload.str.8"), Spec.CATEGORY_BASIC));
      LIST_SPEC_CONTENT.addTemplate(new SpecSimplePayload.BooleanSpec("Boolean", ModuleMessaging.resources.get("autogen.messaging.asset.JmsAssetConstants.str.43"), ModuleMessaging.resources.get("autogen.messaging.asset.payload.JmsStreamMessagePayload.str.9"), Spec.CATEGORY_BASIC));
      LIST_SPEC_CONTENT.addTemplate(new SpecSimplePayload.ByteSpec("Byte", ModuleMessaging.resources.get("autogen.messaging.asset.JmsAssetConstants.str.45"), ModuleMessaging.resources.get("autogen.messaging.asset.payload.JmsStreamMessagePayload.str.10"), Spec.CATEGORY_BASIC));
      LIST_SPEC_CONTENT.addTemplate(new SpecSimplePayload.ShortSpec("Short", ModuleMessaging.resources.get("autogen.messaging.asset.JmsAssetConstants.str.47"), ModuleMessaging.resources.get("autogen.messaging.asset.payload.JmsStreamMessagePayload.str.11"), Spec.CATEGORY_BASIC));
      LIST_SPEC_CONTENT.addTemplate(new SpecSimplePayload.CharSpec("Char", ModuleMessaging.resources.get("autogen.messaging.asset.payload.JmsStreamMessagePayload.str.12"), ModuleMessaging.resources.get("autogen.messaging.asset.payload.JmsStreamMessagePayload.str.13"), Spec.CATEGORY_BASIC));
      LIST_SPEC_CONTENT.addTemplate(new SpecSimplePayload.DoubleSpec("Double", ModuleMessaging.resources.get("autogen.messaging.asset.JmsAssetConstants.str.49"), ModuleMessaging.resources.get("autogen.messaging.asset.payload.JmsStreamMessagePayload.str.14"), Spec.CATEGORY_BASIC));
      LIST_SPEC_CONTENT.addTemplate(new SpecSimplePayload.FloatSpec("Float", ModuleMessaging.resources.get("autogen.messaging.asset.JmsAssetConstants.str.51"), ModuleMessaging.resources.get("autogen.messaging.asset.payload.JmsStreamMessagePayload.str.15"), Spec.CATEGORY_BASIC));
      LIST_SPEC_CONTENT.addTemplate(new SpecBytesPayload("Bytes", ModuleAsset.resources.get("payload.type.bytes"), ModuleAsset.resources.get("payload.type.bytes"), Spec.CATEGORY_BASIC, SpecBytesPayload.DisplayType.HEXFIELD));
   }
}
