package com.obvelor.util.test;

/**
 * The utility library's view of a filter of a test step; the advisors name it by its
 * {@code toString()}.
 */
public interface FilterInterface {
}
