package com.obvelor.lisa.utils;

/**
 * A version such as "8.5.0", ordered part by part as numbers; a part that is no number, such as
 * "SNAPSHOT", orders before any number.
 */
public class VersionString implements Comparable<VersionString> {

    private final String version;
    private final String[] parts;

    public VersionString(String version) {
        this.version = version == null ? "" : version.trim();
        this.parts = this.version.split("[.\\-_]");
    }

    public String getVersion() {
        return version;
    }

    @Override
    public int compareTo(VersionString other) {
        int n = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < n; i++) {
            int a = i < parts.length ? number(parts[i]) : 0;
            int b = i < other.parts.length ? number(other.parts[i]) : 0;
            if (a != b) {
                return a < b ? -1 : 1;
            }
        }
        return 0;
    }

    private static int number(String part) {
        try {
            return Integer.parseInt(part);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VersionString && compareTo((VersionString) o) == 0;
    }

    @Override
    public int hashCode() {
        int h = 0;
        int last = parts.length;
        while (last > 0 && number(parts[last - 1]) == 0) {
            last--;
        }
        for (int i = 0; i < last; i++) {
            h = 31 * h + number(parts[i]);
        }
        return h;
    }

    @Override
    public String toString() {
        return version;
    }
}
