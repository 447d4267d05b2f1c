package com.obvelor.xstream.persistence;

/**
 * Hint interface for persisted strategy support.
 *
 */
public interface StreamStrategy extends PersistenceStrategy {}
