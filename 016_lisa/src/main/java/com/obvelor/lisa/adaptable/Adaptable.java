/*
 * Declares one generic method that returns an object of the requested class.
 */
package com.obvelor.lisa.adaptable;

public interface Adaptable {
    <T> T adaptTo(Class<T> adapterClass);
}
