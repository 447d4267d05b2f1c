/*
 * Exposes only the id of an added transaction, as reported by a TransactionListener.
 */
package com.ca.sv.transbundle;

public interface TransactionInfo {
    String getId();
}
