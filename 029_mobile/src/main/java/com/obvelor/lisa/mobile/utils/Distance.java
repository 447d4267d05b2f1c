/*
 * Generic measure of distance between two values, returned as an int.
 */
package com.obvelor.lisa.mobile.utils;

public interface Distance<T> {

    public int distance(T t1, T t2);

}
