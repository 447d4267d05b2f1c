package com.obvelor.lisa.remote.utils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Builds identifiers: random UUIDs, pipe-count ids, and MD5-based ids from joined arguments.
 */
public class UUID {

   /**
    * One digest per thread, since MessageDigest is not thread safe; it is null if MD5 is
    * unavailable.
    */
   private static final ThreadLocal s_digest = new ThreadLocal() {
      protected Object initialValue() {
         try {
            return MessageDigest.getInstance("MD5");
         } catch (NoSuchAlgorithmException e) {
         }
         return null;
      }
   };

   public static String newUUID() {
      return new com.obvelor.lisa.remote.utils.uuid.UUID().toString();
   }

   public static String getUUID(String pipeId, long count) {
      return pipeId + "::" + count;
   }

   public static String getTID(Object arg) {
      return StringUtils.rconcat(new Object[] { arg }, "::");
   }
   
   public static String getTID(Object arg1, Object arg2) {
      return StringUtils.rconcat(new Object[] { arg1, arg2 }, "::");
   }
   
   public static String getTID(Object[] args) {
      return StringUtils.rconcat(args, "::");
   }
   
   public static String getUUID(Object arg) {
      return getUUID(new Object[] { arg });
   }
   
   public static String getUUID(Object arg1, Object arg2) {
      return getUUID(new Object[] { arg1, arg2 });
   }
   
   public static String getUUID(Object arg1, Object arg2, Object arg3) {
      return getUUID(new Object[] { arg1, arg2, arg3 });
   }
   
   public static String getUUID(Object[] args) {
      String key = getTID(args);

      MessageDigest md = (MessageDigest) s_digest.get();
      // Resetting clears whatever an earlier call on this thread left behind.
      md.reset();
      // Uses the platform default charset, so non-ASCII keys may hash differently across
      // platforms.
      md.update(key.getBytes());
      byte[] digest = md.digest();

      String hash = new BigInteger(1, digest).toString(16);
      // Pads to 32 hex digits, since BigInteger drops leading zeros; the result is "cafe" plus 32
      // digits, 36 characters.
      while (hash.length() < 32) {
         hash = '0' + hash;
      }
      return "cafe" + hash;
   }
   
}
