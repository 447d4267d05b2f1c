package com.obvelor.lisa.mobile.utils.math;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives the prime numbers in ascending order, starting at 2: each call to {@link #next()} moves to
 * the next prime, which {@link #value()} then returns. A new generator always gives the same
 * sequence, so it suits hash codes that multiply by successive primes.
 */
public class PrimeNumberGenerator {

    private final List<Integer> primes;
    private int current = 0;

    /**
     * @param expected how many primes the caller expects to take (more may be taken)
     */
    public PrimeNumberGenerator(final int expected) {
        this.primes = new ArrayList<Integer>(Math.max(expected, 1));
    }

    /**
     * Moves to the next prime and returns this generator.
     */
    public PrimeNumberGenerator next() {
        int candidate = current < 2 ? 2 : current + 1;
        while (!isPrime(candidate)) {
            candidate++;
        }
        primes.add(candidate);
        current = candidate;
        return this;
    }

    /**
     * Returns the current prime, or 0 before the first call to {@link #next()}.
     */
    public int value() {
        return current;
    }

    private boolean isPrime(final int n) {
        for (final int p : primes) {
            if ((long) p * p > n) {
                return true;
            }
            if (n % p == 0) {
                return false;
            }
        }
        for (int d = primes.isEmpty() ? 2 : primes.get(primes.size() - 1) + 1; (long) d * d <= n; d++) {
            if (n % d == 0) {
                return false;
            }
        }
        return true;
    }
}
