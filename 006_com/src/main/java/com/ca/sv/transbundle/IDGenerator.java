package com.ca.sv.transbundle;

import java.math.BigInteger;
import java.util.UUID;

/**
 * Makes short random IDs from a UUID.
 */
public class IDGenerator {
    private static final String DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-_";
    private static final BigInteger BASE = new BigInteger(Integer.toString(DIGITS.length()));

    //generate a random number with a UUID and return a string of the number in base 64 by the digits: 0-9,A-Z,a-z,-,_

    public static String createRandomId() {
        UUID uuid = UUID.randomUUID();
        // toHexString drops leading zeros in each half, so a half with a leading zero gives a
        // shorter, different number.
        String asHex = Long.toHexString(uuid.getMostSignificantBits()) + Long.toHexString(uuid.getLeastSignificantBits());
        BigInteger asBigInt = new BigInteger(asHex, 16);
        StringBuilder sb = new StringBuilder();
        // A value of zero gives an empty string.
        while (asBigInt.compareTo(BigInteger.ZERO) > 0) {
            int digitIdx = asBigInt.remainder(BASE).intValue();
            sb.append(DIGITS.charAt(digitIdx));
            asBigInt = asBigInt.divide(BASE);
        }
        // Digits come out least significant first, so the string is reversed.
        return sb.reverse().toString();
    }
}
