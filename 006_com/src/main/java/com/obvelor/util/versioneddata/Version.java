package com.obvelor.util.versioneddata;

import java.util.Arrays;

/**
 * A version number of dot separated parts, such as 7.2.0; versions compare part by part, a
 * missing part counting as 0.
 */
public class Version implements Comparable<Version> {

    private final int[] parts;

    /**
     * @param text the parts separated by dots; the digits at the start of each part are used
     */
    public Version(String text) {
        String[] s = text.trim().split("\\.");
        parts = new int[s.length];
        for (int i = 0; i < s.length; i++) {
            int end = 0;
            while (end < s[i].length() && Character.isDigit(s[i].charAt(end)))
                end++;
            parts[i] = end == 0 ? 0 : Integer.parseInt(s[i].substring(0, end));
        }
    }

    public Version(int major, int minor, int revision) {
        parts = new int[] { major, minor, revision };
    }

    private int part(int i) {
        return i < parts.length ? parts[i] : 0;
    }

    public int getMajor() {
        return part(0);
    }

    public int getMinor() {
        return part(1);
    }

    public int getRevision() {
        return part(2);
    }

    /**
     * @return -1, 0 or 1 as this version is lower than, the same as or higher than the other
     */
    public int compareTo(Version o) {
        int n = Math.max(parts.length, o.parts.length);
        for (int i = 0; i < n; i++) {
            int c = Integer.compare(part(i), o.part(i));
            if (c != 0)
                return c < 0 ? -1 : 1;
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Version && compareTo((Version) o) == 0;
    }

    @Override
    public int hashCode() {
        int n = parts.length;
        while (n > 0 && parts[n - 1] == 0)
            n--;
        return Arrays.hashCode(Arrays.copyOf(parts, n));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0)
                sb.append('.');
            sb.append(parts[i]);
        }
        return sb.toString();
    }
}
