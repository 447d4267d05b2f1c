/*
 * Contract for turning any captured object into display text.
 */
package com.obvelor.lisa.remote.transactions.formatters;

public interface IFormatter {

    public String format(Object o);

}
