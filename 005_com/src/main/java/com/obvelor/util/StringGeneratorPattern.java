package com.obvelor.util;

import java.io.Serializable;

/**
 * A named pattern for generating test strings, with the category (source) it belongs to.
 * Patterns sort by name, then pattern, then category.
 */
public class StringGeneratorPattern implements Serializable, Comparable<StringGeneratorPattern> {

    private static final long serialVersionUID = 1L;

    private String name;
    private String pattern;
    private String category;

    public StringGeneratorPattern(String name, String pattern, String category) {
        this.name = name;
        this.pattern = pattern;
        this.category = category;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public int compareTo(StringGeneratorPattern o) {
        int c = compare(name, o.name);
        if (c == 0) {
            c = compare(pattern, o.pattern);
        }
        if (c == 0) {
            c = compare(category, o.category);
        }
        return c;
    }

    private static int compare(String a, String b) {
        if (a == null) {
            return b == null ? 0 : -1;
        }
        return b == null ? 1 : a.compareTo(b);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StringGeneratorPattern && compareTo((StringGeneratorPattern) o) == 0;
    }

    @Override
    public int hashCode() {
        return (name == null ? 0 : name.hashCode()) * 31 + (pattern == null ? 0 : pattern.hashCode());
    }

    @Override
    public String toString() {
        return name;
    }
}
