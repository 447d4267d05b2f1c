/*
 * Carries the data for one message: the destination properties, destination object, message,
 * transaction id and reply-to value are fixed when the holder is built, while the forward
 * transaction id, forward reply-to and response destination object stay null until their setters
 * run.
 */
package com.obvelor.lisa.vse.stateful.protocol.messaging;

public class RecorderInfoHolder {

   private final DestinationProperties destination;
   private final Object destinationObject;
   private final Object message;
   private final String transactionId;
   private String forwardTransactionId;
   private final Object replyTo;
   private Object forwardReplyTo;
   private Object responseDestinationObject;

   /**
    * Stores each argument as given without null checks, so any fixed value may be null; the
    * parameter order differs from the field order, with the destination object fourth and reply-to
    * last.
    */
   public RecorderInfoHolder(DestinationProperties destination, Object message, String transactionId, Object destinationObject, Object replyTo) {
      this.destination = destination;
      this.message = message;
      this.transactionId = transactionId;
      this.destinationObject = destinationObject;
      this.replyTo = replyTo;
   }

   public DestinationProperties getDestination() {
      return this.destination;
   }

   public Object getMessage() {
      return message;
   }

   public String getTransactionId() {
      return transactionId;
   }

   public String getForwardTransactionId() {
      return forwardTransactionId;
   }

   public void setForwardTransactionId(String forwardTransactionId) {
      this.forwardTransactionId = forwardTransactionId;
   }

   public Object getReplyTo() {
      return replyTo;
   }

   public Object getForwardReplyTo() {
      return forwardReplyTo;
   }

   public void setForwardReplyTo(Object forwardReplyTo) {
      this.forwardReplyTo = forwardReplyTo;
   }

   public Object getDestinationObject() {
      return destinationObject;
   }

   public Object getResponseDestinationObject() {
      return responseDestinationObject;
   }

   public void setResponseDestinationObject(Object responseDestinationObject) {
      this.responseDestinationObject = responseDestinationObject;
   }
}
