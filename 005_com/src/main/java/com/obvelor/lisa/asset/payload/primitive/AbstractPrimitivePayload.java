/*
 * Base for payloads whose value round-trips as a single text string. Subclasses turn text into the
 * value through readFromXmlValue, and the value comes back through the inherited createInstance,
 * whose toString is the written form. XML, plain string conversion and VSE carrier metadata all go
 * through that same parse and print pair, so a subclass only has to define parsing. Test-node
 * transfer is refused, reading from a test node reports false, and evaluate does nothing.
 */
package com.obvelor.lisa.asset.payload.primitive;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.ConversionCanceledException;
import com.obvelor.lisa.asset.Convertible;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.payload.AbstractConvertiblePayload;
import com.obvelor.lisa.asset.payload.PortablePayload;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

public abstract class AbstractPrimitivePayload<C> extends AbstractConvertiblePayload<C> implements PortablePayload<C> {
   private static final Log logger = LogFactory.getLog(AbstractPrimitivePayload.class);

   /**
    * Parses a text form into this payload's value and throws LisaException for text it cannot
    * accept. From readFromXml the text arrives trimmed and non-empty; from readFromObject and
    * readFromVseCarrier it arrives unchanged.
    */
   protected abstract void readFromXmlValue(AssetContext context, String value) throws LisaException;

   /**
    * A String is parsed directly, and the result is null on success or the parse error's message
    * on failure, so a bad string is reported rather than thrown. Any other value type goes to the
    * superclass conversion.
    */
   public String readFromObject(AssetContext context, Object value, Convertible.ConvertibleCallback callback) throws ConversionCanceledException {
      if(value instanceof String) {
         try {
            this.readFromXmlValue(context, (String)value);
            return null;
         } catch (LisaException e) {
            return e.getMessage();
         }
      } else {
         return super.readFromObject(context, value, callback);
      }
   }

   /**
    * Only the "java.lang.String" target is handled here, by rendering the created value with
    * toString. When creating the value fails, the callback decides: it either aborts the whole
    * conversion with ConversionCanceledException or lets this one result be null.
    */
   public Object writeToObject(AssetContext context, String type, Convertible.ConvertibleCallback callback) throws ConversionCanceledException {
      if("java.lang.String".equals(type)) {
         C instance;
         try {
            instance = this.createInstance(context, (ProgressCallback)null);
         } catch (LisaException e) {
            if(callback.shouldCancel(context, this, e.getMessage())) {
               throw new ConversionCanceledException(e.getMessage());
            }

            return null;
         }

         // A null value gives null rather than the text "null".
         return instance == null?null:instance.toString();
      } else {
         return super.writeToObject(context, type, callback);
      }
   }

   /**
    * The current value is left untouched when the element has no text or only whitespace;
    * otherwise surrounding whitespace is stripped, so "  42 \n" is parsed as "42".
    */
   public final void readFromXml(AssetContext context, Element layoutElementToReadFrom) throws LisaException {
      String text = XMLUtils.getChildText(layoutElementToReadFrom);
      if(text == null) {
         return;
      }

      text = text.trim();
      if(StrUtil.isEmpty(text)) {
         return;
      }

      this.readFromXmlValue(context, text);
   }

   /**
    * Writes the bare toString text with no enclosing tag. A null value, or a LisaException while
    * creating it, writes nothing at all rather than failing.
    */
   public final void writeToXml(AssetContext context, PrintWriter print) {
      try {
         Object value = this.createInstance(context, (ProgressCallback)null);
         if(value == null) {
            return;
         }

         print.write(value.toString());
      } catch (LisaException e) {
         return;
      }
   }

   public void writeToTestNode(AssetContext context, String nodeName, TestNode parent, ParameterList props, ParameterList dataset) throws LisaException {
      throw new LisaException("Unsupported", (Throwable)null);
   }

   public boolean readFromTestNode(AssetContext context, TestNode parent, TestExec exec) {
      return false;
   }

   /**
    * The value's text is stored in the carrier metadata under the key from
    * AssetUtils.getVseMetaDataPrefix. Nothing is stored when that key is null or the created value
    * is null.
    */
   public void writeToVseCarrier(AssetContext context, IBodyCarrier carrier, ParameterList props) throws LisaException {
      String key = AssetUtils.getVseMetaDataPrefix();
      if(key != null) {
         Object instance = this.createInstance(context, (ProgressCallback)null);
         if(instance != null) {
            carrier.getMetaData().setParameterValue(key, instance.toString());
         }

      }
   }

   /**
    * Mirror of writeToVseCarrier. It gives true only when the key is non-null, the metadata holds
    * an entry for it, and that entry parses. A parse failure is logged at debug level and gives
    * false.
    */
   public boolean readFromVseCarrier(AssetContext context, IBodyCarrier carrier, TestExec exec) {
      String key = AssetUtils.getVseMetaDataPrefix();
      if(key != null) {
         String value = carrier.getMetaData().get(key);
         if(value != null) {
            try {
               this.readFromXmlValue(context, value);
               return true;
            } catch (LisaException e) {
               if(logger.isDebugEnabled()) {
                  logger.debug("Failed to read value \"" + value + "\": " + e.getMessage(), e);
               }

               return false;
            }
         }
      }

      return false;
   }

   public void evaluate(AssetContext context, TestExec exec, ProgressCallback progressCallback) throws LisaException {
   }

   public String toString() {
      try {
         // Created with a null context. A LisaException gives the literal "null", and
         // String.valueOf turns a null instance into "null" as well.
         return String.valueOf(this.createInstance((AssetContext)null, (ProgressCallback)null));
      } catch (LisaException e) {
         return "null";
      }
   }
}
