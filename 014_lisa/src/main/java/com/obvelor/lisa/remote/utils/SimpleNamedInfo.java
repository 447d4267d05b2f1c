package com.obvelor.lisa.remote.utils;

/**
 * Holds a fixed name and writes it as an XML Name element, escaped through
 * StringUtils.toEscapedXMLString.
 */
public class SimpleNamedInfo implements NamedInfo {
    
    private final String name;

    public SimpleNamedInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void appendXml(StringBuffer buffer) {
        buffer.append("<Name>").append(StringUtils.toEscapedXMLString(this.name)).append("</Name>");
    }

}
