package com.obvelor.lisa.test;

/**
 * A type that has a name to show to the user.
 */
public interface NamedType {

	String getTypeName() throws Exception;
}
