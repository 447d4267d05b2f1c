package com.obvelor.lisa.remote.utils;

import com.obvelor.lisa.remote.Agent;

/**
 * Nanosecond wall clock and CPU time helpers; before version 5 (non-IBM) the high-resolution
 * counter is scaled to nanoseconds.
 */
public class TimerUtils {

   private static long s_multiplier = 0;
   private static long s_divisor = 0;

   private static long s_cpuTimeOverhead = 0;

   static {
      if (VersionUtils.getMinorVersion() < 5 && !VersionUtils.isIbm()) {
         long numerator = 1000000000;
         long denominator = 1000000000L;
         // The ratio is reduced by the gcd to keep the scaling products small; e.g. a 1 MHz
         // frequency gives multiplier 1000 and divisor 1.
         long gcd = gcd(numerator, denominator);
         s_multiplier = numerator / gcd;
         s_divisor = denominator / gcd;
      }
   }
   
   public static long getWallClockTime() {
      if (VersionUtils.getMinorVersion() < 5) {
         if (VersionUtils.isIbm()) {
            // The IBM fallback has only millisecond resolution, scaled to ns.
            return 1000000 * System.currentTimeMillis();
         }
         long ctr = System.nanoTime();
         // Splitting into quotient and remainder avoids overflowing ctr * multiplier.
         return (((ctr / s_divisor) * s_multiplier) +
                 (((ctr % s_divisor) * s_multiplier) / s_divisor));
      } 
      return System.nanoTime();
   }

   public static long getThreadCpuTime() {
      return Agent.getInstance().getCurrentThreadCpuTime();
   }
   
   public static long getThreadCpuTimeOverhead() {
      // Measured once by averaging 100000 calls; a result of 0 causes measuring again on the next
      // call.
      if (s_cpuTimeOverhead == 0) {
         long start = getThreadCpuTime();
         for (int i = 0; i < 100000; i++) {
            getThreadCpuTime();
         }
         s_cpuTimeOverhead = (getThreadCpuTime() - start)/100000;
      }
      return s_cpuTimeOverhead;
   }

   public static long getThreadCpuTime(Thread t) {
      return Agent.getInstance().getThreadCpuTime(t);
   }

   private static long gcd(long a, long b) {
      while (b > 0) {
         long temp = a % b;
         a = b;
         b = temp;
      }
      return a;
   }

   
}
