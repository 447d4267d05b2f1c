package com.obvelor.lisa.kiosk.ws;

import java.math.BigDecimal;

/**
 * An account of a user of the bank services: balance, id, name and type.
 */
public class Account implements java.io.Serializable {
    private BigDecimal balance;
    private String id;
    private String name;
    private AccountType type;

    public Account() {
    }

    public Account(BigDecimal balance, String id, String name, AccountType type) {
        this.balance = balance;
        this.id = id;
        this.name = name;
        this.type = type;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public AccountType getType() {
        return type;
    }

    public void setType(AccountType type) {
        this.type = type;
    }
}
