/*
 * Holds a TransientResponse together with its message id and a think time. All three are fixed at
 * construction and exposed through getters only.
 */
package com.obvelor.lisa.vse.stateful.model;

public class PendingResponse
{
   private TransientResponse response;
   private String messageId;
   private long thinkTime;
   
   public PendingResponse(String messageId, TransientResponse response, long thinkTime)
   {
      this.messageId = messageId;
      this.response  = response;
      this.thinkTime = thinkTime;
   }
   
   public String getMessageId()
   {
      return messageId;
   }
   
   public TransientResponse getResponse()
   {
      return response;
   }
   
   public long getThinkTime()
   {
      return thinkTime;
   }
}
