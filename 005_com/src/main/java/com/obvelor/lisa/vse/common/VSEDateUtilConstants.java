package com.obvelor.lisa.vse.common;

/**
 * Marker for the constants of the VSE date helpers; the date patterns themselves are defined by
 * VSEDateUtil, so nothing is declared here yet.
 */
public interface VSEDateUtilConstants
{
}
