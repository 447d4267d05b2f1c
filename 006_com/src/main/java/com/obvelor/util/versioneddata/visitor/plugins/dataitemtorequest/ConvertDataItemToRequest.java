/*
 * Turns a visited data item tree into settings on a Request by routing each visitor callback to
 * one of two ordered handler chains. The start callbacks for structures, arrayed fields and
 * optional fields pass only the path to the structure handlers. Each leaf callback first turns its
 * item into a string, then passes the path and that string to the node handlers. The Request is
 * shared state: setRequest must be called before a traversal, and every handler in both chains
 * acts on that same object.
 */
package com.obvelor.util.versioneddata.visitor.plugins.dataitemtorequest;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.util.versioneddata.ArrayedField;
import com.obvelor.util.versioneddata.BitFlag;
import com.obvelor.util.versioneddata.DataItem;
import com.obvelor.util.versioneddata.FixedField;
import com.obvelor.util.versioneddata.OptionalField;
import com.obvelor.util.versioneddata.OrdinalField;
import com.obvelor.util.versioneddata.PackedDecimalField;
import com.obvelor.util.versioneddata.PicXField;
import com.obvelor.util.versioneddata.SimpleField;
import com.obvelor.util.versioneddata.StringField;
import com.obvelor.util.versioneddata.Structure;
import com.obvelor.util.versioneddata.VariableField;
import com.obvelor.util.versioneddata.ZStringField;
import com.obvelor.util.versioneddata.visitor.DataItemVisitorPlugin;
import com.obvelor.util.versioneddata.visitor.functions.ConvertBytesToHex;

import java.util.LinkedList;
import java.util.List;

public final class ConvertDataItemToRequest implements DataItemVisitorPlugin {
   @NonNls public static final String copyrightNotice =
         "Copyright 2013 Example Corp.  All rights reserved";

   /**
    * Handlers run in the order they were added to the builder, and a chain can end early (see
    * applyStructureHandlers).
    */
   private final List<StructureHandler> structureHandlers;
   private final List<NodeHandler> nodeHandlers;
   /**
    * Used only for leaf kinds whose value is taken as raw bytes: simple, byte, generic ordinal,
    * fixed and variable fields. The other leaf kinds supply their own getString text.
    */
   private final Function<byte[], String> byteToStringConverter;
   /**
    * Not final and not set by the builder, so it stays null until setRequest is called. Replacing
    * it lets one built instance fill a new Request on the next traversal.
    */
   private Request request;

   private ConvertDataItemToRequest(final Builder builder) {
      structureHandlers = builder.structureHandlers;
      nodeHandlers = builder.nodeHandlers;
      byteToStringConverter = builder.byteToStringConverter;
   }

   public void setRequest(final Request request) {
      // Rejects null, so once this has been called the handlers, which get this field as it is,
      // never receive a null Request.
      this.request = Preconditions.checkNotNull(request);
   }

   public Request getRequest() {
      return request;
   }

   @Override
   public void startArrayedField(final List<String> path,
         final ArrayedField item) {
      // Only the start of a composite triggers handlers. The matching end callbacks do nothing, so
      // each arrayed, structure or optional composite is handled once.
      applyStructureHandlers(path);
   }

   @Override
   public void endArrayedField(final List<String> path, final ArrayedField item) {
      // Empty on purpose.
   }

   @Override
   public void startStructure(final List<String> path, final Structure item) {
      applyStructureHandlers(path);
   }

   @Override
   public void endStructure(final List<String> path, final Structure item) {
      // Empty on purpose.
   }

   @Override
   public void visitSimpleField(List<String> path, SimpleField item) {
      // The raw bytes go through the configured converter, which is ConvertBytesToHex unless the
      // builder was given another function.
      applyNodeHandlers(path, byteToStringConverter.apply(item.getData()));
   }

   @Override
   public void visitBitFlag(List<String> path, BitFlag item) {
      applyNodeHandlers(path, item.getString());
   }

   @Override
   public void visitBoolean(List<String> path, OrdinalField.Boolean item) {
      applyNodeHandlers(path, item.getString());
   }

   @Override
   public void visitShort(List<String> path, OrdinalField.Short item) {
      applyNodeHandlers(path, item.getString());
   }

   @Override
   public void visitLong(List<String> path, OrdinalField.Long item) {
      applyNodeHandlers(path, item.getString());
   }

   @Override
   public void visitInteger(List<String> path, OrdinalField.Integer item) {
      applyNodeHandlers(path, item.getString());
   }

   @Override
   public void visitByte(List<String> path, OrdinalField.Byte item) {
      applyNodeHandlers(path, byteToStringConverter.apply(item.getData()));
   }

   @Override
   public void visitOrdinalField(List<String> path, OrdinalField item) {
      applyNodeHandlers(path, byteToStringConverter.apply(item.getData()));
   }

   @Override
   public void visitPicXField(List<String> path, PicXField item) {
      applyNodeHandlers(path, item.getString());
   }

   @Override
   public void visitFixedField(List<String> path, FixedField item) {
      applyNodeHandlers(path, byteToStringConverter.apply(item.getData()));
   }

   @Override
   public void visitStringField(List<String> path, StringField item) {
      applyNodeHandlers(path, item.getString());
   }

   @Override
   public void visitVariableField(List<String> path, VariableField item) {
      applyNodeHandlers(path, byteToStringConverter.apply(item.getData()));
   }

   @Override
   public void visitDataItem(List<String> path, DataItem item) {
      // Fallback for a data item of no more specific kind: handlers get the fixed text "unknown"
      // instead of any of its data.
      applyNodeHandlers(path, "unknown");
   }

   @Override
   public void startOptionalField(List<String> path, OptionalField item) {
      applyStructureHandlers(path);
   }

   @Override
   public void endOptionalField(List<String> path, OptionalField item) {
      // Empty on purpose.
   }

   @Override
   public void visitDouble(List<String> path, OrdinalField.Double item) {
      applyNodeHandlers(path, item.getString());
   }

   @Override
   public void visitFloat(List<String> path, OrdinalField.Float item) {
      applyNodeHandlers(path, item.getString());
   }

   @Override
   public void visitPackedDecimal(List<String> path, PackedDecimalField item) {
      applyNodeHandlers(path, item.getString());
   }

   @Override
   public void visitZStringField(List<String> path, ZStringField item) {
      applyNodeHandlers(path, item.getString());
   }

   /**
    * The first handler that returns true ends the chain. For example, with handlers A, B and C
    * where B returns true, C never runs. An empty list makes this a no-op, and whether the chain
    * stopped is not reported to the caller.
    */
   private void applyStructureHandlers(final List<String> path) {
      for(final StructureHandler handler : structureHandlers) {
         if(handler.apply(request, path)) {
            return; // Stop when complete.
         }
      }
   }

   /**
    * Same stop rule as applyStructureHandlers, but each node handler also receives the leaf's
    * string value, which may differ per leaf kind.
    */
   protected void applyNodeHandlers(final List<String> path, final String string) {
      for(final NodeHandler handler : nodeHandlers) {
         if(handler.apply(request, path, string)) {
            return; // Stop when complete.
         }
      }
   }

   public static Builder builder() {
      return new Builder();
   }

   public static class Builder {

      private Builder() {
      }

      /**
       * LinkedList keeps insertion order, which is the order the chains run in; the built instance
       * takes these lists as they are.
       */
      private List<StructureHandler> structureHandlers = new LinkedList<>();
      private List<NodeHandler> nodeHandlers = new LinkedList<>();
      private Function<byte[], String> byteToStringConverter;

      public Builder addStructureHandler(final StructureHandler handler) {
         this.structureHandlers.add(Preconditions.checkNotNull(handler));
         return this;
      }

      public Builder addNodeHandler(final NodeHandler handler) {
         this.nodeHandlers.add(Preconditions.checkNotNull(handler));
         return this;
      }

      public Builder convertBytesToStringUsing(final Function<byte[], String> converter) {
         this.byteToStringConverter = Preconditions.checkNotNull(converter);
         return this;
      }

      public ConvertDataItemToRequest build() {
         // Filled in at build time, so byteToStringConverter is never null in a built instance,
         // even if convertBytesToStringUsing was never called.
         if(this.byteToStringConverter == null) {
            this.byteToStringConverter = new ConvertBytesToHex();
         }

         return new ConvertDataItemToRequest(this);
      }
   }
}
