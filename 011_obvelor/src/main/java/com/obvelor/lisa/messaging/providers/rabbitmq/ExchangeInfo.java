/*
 * Holds one exchange name with value equality, so two instances with equal names, or with null
 * names, are equal and hash alike.
 */
package com.obvelor.lisa.messaging.providers.rabbitmq;

/**
 * Exchange information
 */
public class ExchangeInfo {
    private final String exchangeName;

    /**
     * @param exchangeName Name of the exchange
     */
    public ExchangeInfo(String exchangeName) {
        this.exchangeName = exchangeName;
    }

    public String getExchangeName() {
        return exchangeName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ExchangeInfo that = (ExchangeInfo) o;

        // Null-safe comparison: both null counts as equal, and only one null counts as unequal.
        if (exchangeName != null ? !exchangeName.equals(that.exchangeName) : that.exchangeName != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // A null name hashes to 0, which keeps hashing consistent with equals for null names.
        return exchangeName != null ? exchangeName.hashCode() : 0;
    }
}
