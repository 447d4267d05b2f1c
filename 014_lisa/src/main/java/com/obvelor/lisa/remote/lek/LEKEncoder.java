package com.obvelor.lisa.remote.lek;

import com.obvelor.lisa.remote.transactions.TransactionFrame;

/**
 * Formats a lisa.agent.* property set inside a running transaction as one LEK log line: the
 * transaction and frame ids, then key=value.
 */
public final class LEKEncoder {

   private LEKEncoder() {
   }

   public static String encode(TransactionFrame frame, String key, Object value) {
      return "LEK " + frame.getTransactionId() + " " + frame.getFrameId() + " " + key + "=" + value;
   }
}
