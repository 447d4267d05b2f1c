/*
 * Decides whether a (source, key, value) call is claimed. Only a Properties source with a String
 * key starting with "lisa.agent." is claimed; when a transaction frame is current, the key and
 * value are encoded with that frame and written as a debug log line.
 */
package com.obvelor.lisa.remote.lek;

import com.obvelor.lisa.remote.transactions.TransactionDispatcher;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.Log;

import java.util.Properties;

public class LEKDispatcher {
   private static final Log s_lekLogger = Log.getLogger(LEKDispatcher.class.getName());

   public static boolean record(Object src, Object key, Object value) {
      if (src instanceof Properties) {
         if ((key instanceof String) && (((String) key).startsWith("lisa.agent."))) {
            TransactionFrame frame = TransactionDispatcher.getCurrentFrame();
            if (frame != null) {
               String log = LEKEncoder.encode(frame, (String) key, value);
               s_lekLogger.debug(log);
            }
            // True is returned for every matching key, even when no frame is current and nothing
            // is logged.
            return true; // always!
         }
      }
      return false;
   }

}
