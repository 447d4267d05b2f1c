package com.obvelor.lisa.vse.stateful.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Gives every object in a service image a unique non-zero id without touching ids that are already
 * unique.
 */
final public class IdSanitizer
{
   public static void sanitizeIds(ServiceImage si)
   {
      // first walk the DB in the order of service images -> conversation -> transaction nodes -> the rest
      // and keep track of max id, and track any objects which don't currently have an ID
      IdSanitizer sanitizer = new IdSanitizer(si);
      sanitizer.clean();
      // any objects that didn't have an id will now get an ascending id from max found above
   }
   
   private ServiceImage serviceImage;
   private long maxId;
   private Set<Long> idsFound = new HashSet<Long>();
   private List<IdObject> idMissing = new ArrayList<IdObject>();
   
   private final class IdCheckingVisitor<T extends IdObject> implements IdObjectVisitor<T>
   {
      @Override
      public void visit(T ido)
      {
         // An id of 0 means unassigned, so it is queued for a new id rather than counted toward
         // the max.
         if (ido.getId() == 0)
         {
            idMissing.add(ido);
         }
         else
         {
            maxId = StrictMath.max(maxId, ido.getId());
            checkForDupes(ido);
         }
      }

      /**
       * The first object seen with an id keeps it; later holders are zeroed and queued, so walk
       * order decides which one keeps it.
       */
      private void checkForDupes(IdObject ido)
      {
         if (idsFound.contains(ido.getId()))
         {
            // if we've got a case where we have a duplicate, force the ID to 0 so it gets reset below
            ido.setId(0);
            idMissing.add(ido);
         }
         else
         {
            idsFound.add(ido.getId());
         }
      }
   }
   
   private SIVisitor siv = SIVisitor.builder()
         .onServiceImage(new IdCheckingVisitor<ServiceImage>())
         .onConversation(new IdCheckingVisitor<Conversation>())
         .onTransactionNode(new IdCheckingVisitor<TransactionNode>())
         .onTransaction(new IdCheckingVisitor<Transaction>())
         .onRequest(new IdCheckingVisitor<Request>())
         .onResponse(new IdCheckingVisitor<Response>())
         .afterServiceImage(new IdObjectVisitor<ServiceImage>()
         {
            @Override
            public void visit(ServiceImage obj)
            {
               // Runs only after the whole image is walked, so maxId is final; ids 5, 0 and 0
               // become 5, 6 and 7.
               for (IdObject idObject : idMissing)
               {
                  idObject.setId(++maxId);
               }
            }
         })
         .build();
   
   private IdSanitizer(ServiceImage si)
   {
      serviceImage = si;
   }

   private void clean()
   {
      serviceImage.accept(siv);
   }
}
