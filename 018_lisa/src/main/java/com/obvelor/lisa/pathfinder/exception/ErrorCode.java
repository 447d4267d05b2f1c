/*
 * Enumerates pathfinder error conditions, each bound to a fixed integer code: -1 for unknown, 0
 * for success, and the 2600 range for specific failures.
 */
package com.obvelor.lisa.pathfinder.exception;

public enum ErrorCode {
    ERR_UNKNOWN (-1),
    ERR_SUCCESS (0),
    
    ERR_MQ_CLASS_NOT_FOUND(2601),
    ERR_EJB_CLASS_NOT_FOUND(2602),
    ERR_EJB_COMMUNICATION_FAIL(2603),
    ERR_EJB_NOT_CLIENT_INVOKE(2604),
    ERR_MISSING_PLACE_HOLDER(2605),
    ERR_DUPLICATE_PLACE_HOLDER(2606),
    ERR_JDBC_PARSE_ERROR(2607),
    
    ;
    
    private final int code;
    
    ErrorCode(int code) { this.code = code; }
    
    int getValue() {
        return code;
    }
}
