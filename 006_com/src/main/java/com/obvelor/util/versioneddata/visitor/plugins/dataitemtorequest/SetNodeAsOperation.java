package com.obvelor.util.versioneddata.visitor.plugins.dataitemtorequest;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.stateful.model.Request;

import java.util.List;

import javax.annotation.Nullable;

/**
 * A Node handler that sets the string converted value of the node as the
 * operation on a Request.
 * 
 * All settings stored to the operation overwrite previous settings.
 * 
 * Note: This class extends {@link SetNodeAsBase}
 * 
 *
 */
public final class SetNodeAsOperation extends SetNodeAsBase {
   @NonNls public static final String copyrightNotice =
         "Copyright 2013 Example Corp.  All rights reserved";

   private SetNodeAsOperation(final Builder<?> builder) {
      super(builder);
   }

   @Override
   protected void doApply(final Request request,
         final @Nullable List<String> path,
         final @Nullable String string) {
      // Uses the node value, not the path, and ignores pathToNameConverter. A null value is passed
      // through unchanged.
      request.setOperation(string);
   }

   /**
    * A fluent style Builder for the {@link SetNodeAsOperation} class.
    *
    * @param <T> The builder class.
    */
   public static final class Builder<T extends Builder<T>> extends
         SetNodeAsBase.Builder<T> {

      private Builder() {
      }

      /**
       * With the default always-true predicate, each leaf node overwrites the operation, so the
       * last node visited wins unless runIf narrows it.
       */
      public SetNodeAsOperation build() {
         return new SetNodeAsOperation(this);
      }
   }

   public static Builder<?> builder() {
      return new Builder<>();
   }
}
