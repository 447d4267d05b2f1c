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
 * The base class for node handlers in a data item structure. 
 *
 */
abstract class SetNodeAsBase implements NodeHandler {
   @NonNls public static final String copyrightNotice =
         "Copyright 2013 Example Corp.  All rights reserved";

   /**
    * Protected so subclasses can name their entries in doApply; the operation handler does not use
    * it.
    */
   protected final Function<List<String>, String> pathToNameConverter;
   private final Predicate<List<String>> predicate;
   private final boolean stopChainAfterRun;

   public SetNodeAsBase(final Builder builder) {
      this.pathToNameConverter = builder.pathToNameConverter;
      this.predicate = builder.predicate;
      this.stopChainAfterRun = builder.stopChainAfterRun;
   }

   /**
    * Runs doApply only when the predicate accepts the path. It returns stopChainAfterRun after a
    * run and false when skipped, so a skipped handler never ends the chain.
    */
   @Override
   public boolean apply(final Request request,
         final @Nullable List<String> path,
         final @Nullable String string) {
      // The request is checked here so subclasses can dereference it without their own check.
      Preconditions.checkNotNull(request);

      if(this.predicate.apply(path)) {
         this.doApply(request, path, string);
         return this.stopChainAfterRun;
      }

      return false;
   }

   /**
    * The actual work applying the path and string to the request object.
    * 
    * @param request The request object upon which this node handler acts.
    * @param path The path to the node.
    * @param string The string converted value of the node.
    */
   protected abstract void doApply(Request request,
         @Nullable List<String> path,
         @Nullable String string);

   /**
    * A fluent style Builder for the subclasses of {@link SetNodeAsBase}.
    *
    * @param <T> The builder class.
    */
   public static abstract class Builder<T extends Builder<T>> {
      /**
       * Default name for every path, so unless a converter is set, all nodes share one entry name.
       */
      private Function<List<String>, String> pathToNameConverter =
            new Function<List<String>, String>() {
               @Nullable
               @NonNls
               @Override
               public String apply(final @Nullable List<String> strings) {
                  return "No path to name converter available";
               }
            };

      /**
       * By default the handler matches every path, including null.
       */
      private Predicate<List<String>> predicate = Predicates.alwaysTrue();
      private boolean stopChainAfterRun = false;

      protected Builder() {
         // Empty.
      }

      /**
       * Lets the fluent setters return the concrete subclass builder. The unchecked cast holds
       * only if each subclass passes itself as T.
       */
      @SuppressWarnings("unchecked")
      protected T self() {
         return (T) this;
      }

      public T convertPathToName(final Function<List<String>, String> pathToNameConverter) {
         this.pathToNameConverter = Preconditions.checkNotNull(pathToNameConverter);
         return this.self();
      }

      public T runIf(final Predicate<List<String>> predicate) {
         this.predicate = Preconditions.checkNotNull(predicate);
         return this.self();
      }

      public T stopChainAfterRun() {
         this.stopChainAfterRun = true;
         return this.self();
      }
   };
}
