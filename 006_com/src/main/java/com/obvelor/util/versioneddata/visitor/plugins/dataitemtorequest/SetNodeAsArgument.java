package com.obvelor.util.versioneddata.visitor.plugins.dataitemtorequest;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.util.ParameterList;

import java.util.List;

import javax.annotation.Nullable;

/**
 * A Node handler that sets the path as an argument on a Request. The argument
 * name and value are the converted name and value.
 * 
 * All settings stored to the argument overwrite previous settings.
 * 
 * Note: This class extends {@link SetNodeAsBase}
 * 
 *
 */
public final class SetNodeAsArgument extends SetNodeAsBase {
   @NonNls public static final String copyrightNotice =
         "Copyright 2013 Example Corp.  All rights reserved";

   private SetNodeAsArgument(
         final Builder<?> builder) {
      super(builder);
   }

   @Override
   protected void doApply(final Request request,
         final @Nullable List<String> path,
         final @Nullable String string) {

      // Reads the current arguments, adds or replaces the entry under the converted name, and
      // stores the list back, so arguments under other names are kept.
      final ParameterList pl = request.getArguments();
      pl.put(this.pathToNameConverter.apply(path), string);
      request.setArguments(pl);
   }

   /**
    * A fluent style Builder for the {@link SetNodeAsArgument} class.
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
       * one argument and the last one wins.
       */
      public SetNodeAsArgument build() {
         return new SetNodeAsArgument(this);
      }
   }

   public static Builder<?> builder() {
      return new Builder<>();
   }
}
