package com.obvelor.util.helpers;

/**
 * Gives the text to show for an object, where its own {@code toString()} is not the wanted form.
 */
public interface ToStringConverter {

    String toString(Object o);
}
