/*
 * Names the limits an ACL activity limit can carry, with each constant's XML text being its exact
 * name.
 */
package com.obvelor.lisa.invoke.api.acl;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>ActivityLimitName.
 * 
 */
@XmlType(name = "ActivityLimitName")
@XmlEnum
public enum ActivityLimitName
{

    MAX_VIRTUAL_USERS_ALLOCATED,
    MAX_REPORTS_ALLOWED,
    MAX_REPORT_AGE,
    MAX_TESTS_STAGED,
    MAX_SUITES_STAGED;

    public String value()
    {
        return name();
    }

    public static ActivityLimitName fromValue(String v)
    {
        // Throws IllegalArgumentException for unknown text and NullPointerException for null.
        return valueOf(v);
    }

}
