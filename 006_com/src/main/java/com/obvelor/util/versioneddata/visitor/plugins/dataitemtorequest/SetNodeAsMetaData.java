package com.obvelor.util.versioneddata.visitor.plugins.dataitemtorequest;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.util.ParameterList;

import java.util.List;

import javax.annotation.Nullable;

/**
 * A Node handler that sets the path as meta data on a Request. The meta data
 * name and value are the converted name and value.
 * 
 * All settings stored to the meta data overwrite previous settings.
 * 
 * Note: This class extends {@link SetNodeAsBase}
 * 
 *
 */
public final class SetNodeAsMetaData extends SetNodeAsBase {
   @NonNls public static final String copyrightNotice =
         "Copyright 2013 Example Corp.  All rights reserved";

   public SetNodeAsMetaData(final Builder<?> builder) {
      super(builder);
   }

   @Override
   protected void doApply(final Request request,
         final @Nullable List<String> path,
         final @Nullable String string) {

      // Reads the current meta data, adds or replaces the entry under the converted name, and
      // stores the list back, so other entries are kept.
      final ParameterList pl = request.getMetaData();
      pl.put(this.pathToNameConverter.apply(path), string);
      request.setMetaData(pl);
   }

   /**
    * A fluent style Builder for the {@link SetNodeAsMetaData} class.
    *
    * @param <T> The builder class.
    */
   public static final class Builder<T extends Builder<T>> extends
         SetNodeAsBase.Builder<T> {

      private Builder() {
      }

      /**
       * Inherits the base defaults: runs on every path, names every entry with the fixed
       * placeholder text, and never stops the chain. Without convertPathToName, all nodes share
       * one meta data name.
       */
      public SetNodeAsMetaData build() {
         return new SetNodeAsMetaData(this);
      }
   }

   public static Builder<?> builder() {
      return new Builder<>();
   }
}
