package com.obvelor.util;

import java.util.Date;

/**
 * Class-- RandNumGenerator is a utility class for generating random numbers.
 * 
 * 
 */
public class RandNumGenerator {
    /* Static Class Vars */
    static final int MODULUS = 233280;

    /**
     * Linear congruential step: seed = (seed * 9301 + 49297) mod 233280.
     */
    static final int MULTIPLIER = 9301;

    static final int INCREMENT = 49297;

    /* Local Class Variables */
    int seed = 1;

    /**
     * RandNumGenerator default ctor
     */
    public RandNumGenerator() {
        // The millisecond clock is truncated to int, so the seed can be negative.
        this((int) new Date().getTime());
    }

    /**
     * RandNumGenerator ctor
     * 
     @param  seed             the seed initial value for random number base.     
     */
    public RandNumGenerator(int seed) {
        this.seed = seed;
    }

    /**
     * get a random number as a float
     * 
     @return     float       the random number as a float.
     */
    public float randomFloat() {
        // The int product can overflow and Java's % keeps the sign, so seed and the result can be
        // negative; from seed 1 the next seed is 58598, about 0.2512.
        seed = (seed * MULTIPLIER + INCREMENT) % MODULUS;
        return seed / (float) MODULUS;
    }

    /**
     * get a random number as an integer.
     * 
     @param      max         top value for random number generation
     @return     int         the random number as a int.
     */
    public int randomInt(int max) {
        String stemp = (new Integer(Math.round(max * randomFloat()))).toString();
        int itemp = 0;
        // Strips a leading minus so negative draws give their absolute value.
        if (stemp.charAt(0) == '-') {
            itemp = new Integer(stemp.substring(1)).intValue();
        } else {
            itemp = new Integer(stemp).intValue();
        }
        // Zero is mapped to 1, so results run from 1 to max; both 0 and 1 become 1, making 1 twice
        // as likely.
        if (itemp == 0) itemp++;
        return itemp;
    }

    /**
     * A routine to get an integer array random numbers
     * who's values are safe compaired to each other, by that
     * I mean it won't allow you to pass in maxInt 10   and
     * ask for a array size of 15.  The reason is because 
     * thats inputs would in fact return a array[15] with 
     * some of the values duplicated.  This returns a 
     * array with NO duplicated values.
     * 
     @param      max         top value for random number generation
     @param      arraySize   how many numbers to return
     @return     String[]    the random numbers as Strings.
     */
    public String[] getRandomSafeNumsStr(int max, int arraySize) throws RandNumGeneratorException {
        String[] m_iHoldRand = new String[arraySize]; // the array to output
        // Slots start at 0, which randomInt never returns, so unfilled slots never clash with a
        // draw.
        int[] uniqueNums = new int[arraySize];

        // Results are in 1..max, so at least arraySize distinct values must exist or the retry
        // loop could never finish.
        if (max < arraySize) {
            StringBuffer sb = new StringBuffer("");
            sb.append("ERROR::getRandomSafeNumsStr:: not enough available numbers ");
            sb.append("SENT: " + max + " NEED: >= " + arraySize);
            throw new RandNumGeneratorException(sb.toString());
        }
        for (int i = 0; i <= uniqueNums.length - 1; i++) {
            boolean fill = false;
            int candidate = randomInt(max);
            // Redraws until the value is new; as arraySize nears max this can take many draws.
            while (fill == false) {
                boolean ok = true;
                // see if they are uniq...
                for (int y = 0; y <= uniqueNums.length - 1; y++) {
                    if (uniqueNums[y] == candidate) ok = false;
                }
                // is all uniq...
                if (ok == true) {
                    fill = true;
                } else {
                    candidate = randomInt(max);
                }
            }
            uniqueNums[i] = candidate;
        }
        //transfer the ints to the strings
        for (int i = 0; i <= m_iHoldRand.length - 1; i++) {
            int itmp = uniqueNums[i];
            m_iHoldRand[i] = new Integer(itmp).toString();
        }
        return m_iHoldRand;
    }

}
