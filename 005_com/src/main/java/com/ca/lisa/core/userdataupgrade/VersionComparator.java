package com.ca.lisa.core.userdataupgrade;

import com.obvelor.lisa.utils.VersionString;

import java.util.Comparator;

/**
 * Orders version texts such as "8.5.0" part by part as numbers.
 */
class VersionComparator implements Comparator<String> {

    @Override
    public int compare(String a, String b) {
        return new VersionString(a).compareTo(new VersionString(b));
    }
}
