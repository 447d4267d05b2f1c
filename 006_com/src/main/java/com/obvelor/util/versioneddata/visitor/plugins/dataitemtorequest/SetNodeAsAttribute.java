package com.obvelor.util.versioneddata.visitor.plugins.dataitemtorequest;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.util.ParameterList;

import java.util.List;

import javax.annotation.Nullable;

/**
 * A Node handler that sets the path as an attribute on a Request. The attribute
 * name and value are the converted name and value.
 * 
 * All settings stored to the attribute overwrite previous settings.
 * 
 * Note: This class extends {@link SetNodeAsBase}
 * 
 *
 */
public final class SetNodeAsAttribute extends SetNodeAsBase {
   @NonNls public static final String copyrightNotice =
         "Copyright 2013 Example Corp.  All rights reserved";

   private SetNodeAsAttribute(final Builder<?> builder) {
      super(builder);
   }

   @Override
   protected void doApply(final Request request,
         final @Nullable List<String> path,
         final @Nullable String string) {

      // Reads the current attributes, adds or replaces the entry under the converted name, and
      // stores the list back, so attributes under other names are kept.
      final ParameterList pl = request.getAttributes();
      pl.put(this.pathToNameConverter.apply(path), string);
      request.setAttributes(pl);
   }

   /**
    * A fluent style Builder for the {@link SetNodeAsAttribute} class.
    *
    * @param <T> The builder class.
    */
   public static final class Builder<T extends Builder<T>> extends
         SetNodeAsBase.Builder<T> {

      private Builder() {
      }

      /**
       * Inherits the base defaults: runs on every path, names every entry with the fixed
       * placeholder text, and never stops the chain. Without convertPathToName, all nodes write to
       * one attribute and the last one wins.
       */
      public SetNodeAsAttribute build() {
         return new SetNodeAsAttribute(this);
      }
   }

   public static Builder<?> builder() {
      return new Builder<>();
   }
}
