package com.obvelor.lisa.remote.transactions;

/**
 * Replaces sensitive values in captured text before it is stored.
 */
public interface Desensitizer {
    String desensitize(String input);
}
