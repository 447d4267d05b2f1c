package com.obvelor.lisa.invoke.api.coordinator;

import com.obvelor.lisa.invoke.api.common.BaseOperation;

/**
 * Data Model for Response info
 */
public class ResponseInfo implements BaseOperation
{
   /**
    * Holds one recorded request and response exchange with its ids and the matching result.
    * Numeric fields default to 0 and booleans to false.
    */
   private String created;
   private long conversationId;
   private long transactionId;
   private boolean isNode;
   private boolean isUnknown;
   private String validationResult;
   private String liveRequest;
   private String liveResponse;
   private String matchedRequest;
   private String vsResponse;
   private long vsResponseId;

   /**
    * Getter for Created attribute
    * @return
    */
   public String getCreated()
   {
      return created;
   }

   /**
    * Setter for Created attribute
    * @param created
    */
   public void setCreated(String created)
   {
      this.created = created;
   }

   /**
    * Getter for conversationId attribute
    * @return
    */
   public long getConversationId()
   {
      return conversationId;
   }

   /**
    * Setter for conversationId attribute
    * @param conversationId
    */
   public void setConversationId(long conversationId)
   {
      this.conversationId = conversationId;
   }

   /**
    * Getter for TransactionId attribute
    * @return
    */
   public long getTransactionId()
   {
      return transactionId;
   }

   /**
    * Setter for TransactionId attribute
    * @param transactionId
    */
   public void setTransactionId(long transactionId)
   {
      this.transactionId = transactionId;
   }

   /**
    * Getter for isNode attribute
    * @return
    */
   public boolean isNode()
   {
      return isNode;
   }

   /**
    * Setter for isNode attribute
    * @param isNode
    */
   public void setNode(boolean isNode)
   {
      this.isNode = isNode;
   }

   /**
    * Getter for isUnknown attribute
    * @return
    */
   public boolean isUnknown()
   {
      return isUnknown;
   }

   /**
    * Setter for isUnknown attribute
    * @param isUnknown
    */
   public void setUnknown(boolean isUnknown)
   {
      this.isUnknown = isUnknown;
   }

   /**
    * Getter for validationResult attribute
    * @return
    */
   public String getValidationResult()
   {
      return validationResult;
   }

   /**
    * Setter for validationResult attribute
    * @param validationResult
    */
   public void setValidationResult(String validationResult)
   {
      this.validationResult = validationResult;
   }

   /**
    * Getter for liveRequest attribute
    * @return
    */
   public String getLiveRequest()
   {
      return liveRequest;
   }

   /**
    * Setter for liveRequest attribute
    * @param liveRequest
    */
   public void setLiveRequest(String liveRequest)
   {
      this.liveRequest = liveRequest;
   }

   /**
    * Getter for liveResponse attribute
    * @return
    */
   public String getLiveResponse()
   {
      return liveResponse;
   }

   /**
    * Setter for liveResponse attribute
    * @param liveResponse
    */
   public void setLiveResponse(String liveResponse)
   {
      this.liveResponse = liveResponse;
   }

   /**
    * Getter for matchedRequest attribute
    * @return
    */
   public String getMatchedRequest()
   {
      return matchedRequest;
   }

   /**
    * Setter for matchedRequest attribute
    * @param matchedRequest
    */
   public void setMatchedRequest(String matchedRequest)
   {
      this.matchedRequest = matchedRequest;
   }

   /**
    * Getter for vsResponse attribute
    * @return
    */
   public String getVsResponse()
   {
      return vsResponse;
   }

   /**
    * Setter for vsResponse attribute
    * @param vsResponse
    */
   public void setVsResponse(String vsResponse)
   {
      this.vsResponse = vsResponse;
   }

   /**
    * Getter for vsResponseId attribute
    * @return
    */
   public long getVsResponseId()
   {
      return vsResponseId;
   }

   /**
    * Setter for vsResponseId attribute
    * @param vsResponseId
    */
   public void setVsResponseId(long vsResponseId)
   {
      this.vsResponseId = vsResponseId;
   }

   /**
    * Copies every field through the getters. A null argument or any other type leaves this object
    * unchanged. The string fields are shared references.
    */
   @Override
   public void copy(Object obj)
   {
      if (obj instanceof ResponseInfo)
      {
         this.created = ((ResponseInfo) obj).getCreated();
         this.conversationId = ((ResponseInfo) obj).getConversationId();
         this.transactionId = ((ResponseInfo) obj).getTransactionId();
         this.isNode = ((ResponseInfo) obj).isNode();
         this.isUnknown = ((ResponseInfo) obj).isUnknown();
         this.validationResult = ((ResponseInfo) obj).getValidationResult();
         this.liveRequest = ((ResponseInfo) obj).getLiveRequest();
         this.liveResponse = ((ResponseInfo) obj).getLiveResponse();
         this.matchedRequest = ((ResponseInfo) obj).getMatchedRequest();
         this.vsResponse = ((ResponseInfo) obj).getVsResponse();
         this.vsResponseId = ((ResponseInfo) obj).getVsResponseId();
      }
   }
}
