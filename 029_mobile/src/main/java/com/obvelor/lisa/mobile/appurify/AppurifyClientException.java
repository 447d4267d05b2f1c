/*
 * Exception raised by the Appurify client, which can carry the HTTP status line of a failed call.
 */
package com.obvelor.lisa.mobile.appurify;

import com.obvelor.lisa.mobile.utils.model.SourceException;

import org.apache.http.StatusLine;

public class AppurifyClientException extends SourceException {

   private static final long serialVersionUID = 4813920539750863035L;

   /**
    * Non-null only when the exception is built from a StatusLine; every other constructor leaves
    * it null.
    */
   private final StatusLine statusLine;

   public AppurifyClientException() {
      super();
      this.statusLine = null;
   }

   /**
    * The status line must be non-null, since its toString becomes the message.
    */
   public AppurifyClientException(StatusLine statusLine) {
      super(statusLine.toString());
      this.statusLine = statusLine;
   }

   public AppurifyClientException(String message) {
      super(message);
      this.statusLine = null;
   }

   public AppurifyClientException(String message, Throwable ex) {
      super(message, ex);
      this.statusLine = null;
   }

   public AppurifyClientException(Throwable ex) {
      super(ex);
      this.statusLine = null;
   }

   public StatusLine getStatusLine() {
      return statusLine;
   }

}
