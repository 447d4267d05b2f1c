package com.obvelor.util;

/**
 * Marks a class whose {@link #clone()} is public and gives a usable copy, so holders (such as
 * {@link Parameter}) can copy it through this type.
 */
public interface CloneImplemented extends Cloneable {

    Object clone() throws CloneNotSupportedException;
}
