/*
 * Pairs a Request with a message id; both are set once in the constructor and are only read
 * afterwards.
 */
package com.obvelor.lisa.vse.stateful.model;

public class PendingRequest
{
   private Request request;
   private String messageId;
   
   public PendingRequest(Request request, String messageId)
   {
      this.request   = request;
      this.messageId = messageId;
   }
   
   public String getMessageId()
   {
      return messageId;
   }
   
   public Request getRequest()
   {
      return request;
   }
}
