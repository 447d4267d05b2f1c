/*
 * Sets a Request's operation to a name derived from a structure's path, as one link in the
 * structure handler chain. When the predicate accepts the path, the converter's result overwrites
 * the operation and the configured stop flag is returned; otherwise nothing changes and the chain
 * continues. The builder collects the converter, predicate and stop flag, and each handler built
 * from it keeps them fixed.
 */
package com.obvelor.util.versioneddata.visitor.plugins.dataitemtorequest;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.stateful.model.Request;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Creates a request's operation from the path.
 *
 */
public final class SetStructurePathAsOperation implements StructureHandler {
   @NonNls public static final String copyrightNotice =
         "Copyright 2013 Example Corp.  All rights reserved";

   private final Function<List<String>, String> pathToNameConverter;
   private final Predicate<List<String>> predicate;
   private final boolean stopChainAfterRun;

   private SetStructurePathAsOperation(final Builder builder) {
      this.pathToNameConverter = builder.pathToNameConverter;
      this.predicate = builder.predicate;
      this.stopChainAfterRun = builder.stopChainAfterRun;
   }

   @Override
   public boolean apply(final Request request,
         final @Nullable List<String> path) {
      // A null Request fails here, before the predicate runs, even for a path the predicate would
      // reject.
      Preconditions.checkNotNull(request);

      // A rejected path always returns false, so the chain goes on whatever stopChainAfterRun is;
      // only a matching path can end the chain.
      if(this.predicate.apply(path)) {
         // Overwrites any earlier operation. If several structures match and none stops the chain,
         // the last one visited wins: paths [A] then [A, B] leave the converter's result for [A,
         // B].
         request.setOperation(this.pathToNameConverter.apply(path));
         return this.stopChainAfterRun;
      }

      return false;
   }

   public static Builder builder() {
      return new Builder();
   }

   public static class Builder {
      /**
       * The default ignores the path, so every matched structure yields the same operation text
       * until convertPathToName is called.
       */
      private Function<List<String>, String> pathToNameConverter =
            new Function<List<String>, String>() {
               @Override
               @Nullable
               public String apply(@Nullable final List<String> path) {
                  return "No path to name converter available";
               }
            };

      /**
       * With these defaults, a bare builder().build() matches every structure and never stops the
       * chain.
       */
      private Predicate<List<String>> predicate = Predicates.alwaysTrue();
      private boolean stopChainAfterRun = false;

      protected Builder() {
      }

      /**
       * Sets the function that turns the path into the operation name.
       * By default, a fixed placeholder text is used.
       */
      public Builder convertPathToName(final Function<List<String>, String> pathToNameConverter) {
         this.pathToNameConverter = Preconditions.checkNotNull(pathToNameConverter);
         return this;
      }

      public Builder runIf(final Predicate<List<String>> predicate) {
         this.predicate = Preconditions.checkNotNull(predicate);
         return this;
      }

      public Builder stopChainAfterRun() {
         this.stopChainAfterRun = true;
         return this;
      }

      /**
       * Each call copies the current three settings into a new handler, so changing the builder
       * afterwards does not affect handlers already built.
       */
      public SetStructurePathAsOperation build() {
         return new SetStructurePathAsOperation(this);
      }
   }
}
