/*
 * Holds one account transaction's amount, date, description and id as a serializable bean, filled
 * by the four-argument constructor or by the empty constructor and then the setters.
 */
package com.obvelor.lisa.kiosk.ws;

import java.math.BigDecimal;
import java.util.Calendar;

/**
 * A money movement on an account.
 */
public class Transaction implements java.io.Serializable {
    /**
     * BigDecimal keeps the exact decimal amount, with no binary rounding.
     */
    private BigDecimal amount;
    private Calendar date;
    private String description;
    private String id;

    /**
     * Leaves every field null until the setters are called.
     */
    public Transaction() {
    }

    /**
     * Stores each argument as given, without checks, so any of them may be null.
     */
    public Transaction(BigDecimal amount, Calendar date, String description, String id) {
        this.amount = amount;
        this.date = date;
        this.description = description;
        this.id = id;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public Calendar getDate() {
        return date;
    }

    public void setDate(Calendar date) {
        this.date = date;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
