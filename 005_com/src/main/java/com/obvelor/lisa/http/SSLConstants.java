package com.obvelor.lisa.http;

/**
 * Implemented by the settings classes of steps that hold SSL client settings ({@link SSLInfo}).
 */
public interface SSLConstants {
}
