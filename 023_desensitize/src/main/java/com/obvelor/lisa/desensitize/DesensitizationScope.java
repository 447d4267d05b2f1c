package com.obvelor.lisa.desensitize;

/**
 * The part of a message (body, arguments, metadata, ...) that is being de-identified.
 */
public interface DesensitizationScope {

    String getName();
}
