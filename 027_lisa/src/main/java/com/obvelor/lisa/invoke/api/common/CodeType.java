package com.obvelor.lisa.invoke.api.common;

/**
 * Kind of an {@link ErrorCode}.
 */
public enum CodeType {
   INFO, ERROR, EXCEPTION, UNKNOWN
}
