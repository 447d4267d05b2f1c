package com.obvelor.lisa.utils;

/**
 * Marks the XStream converter of the VSE argument types that the persisted parameters use.
 */
public interface AugumentTypeConverterConstants {
}
