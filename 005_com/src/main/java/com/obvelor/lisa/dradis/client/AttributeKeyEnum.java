package com.obvelor.lisa.dradis.client;

/**
 * Keys of component attributes; the database keeps the name.
 */
public enum AttributeKeyEnum {
    VSE_PERFORMANCE("VSE_PERFORMANCE");

    private String name;

    private AttributeKeyEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
