package com.obvelor.lisa.vse.stateful.protocol;

/**
 * Exception to indicate that a protocol is not supported.
 */
public class UnsupportedProtocolException extends Exception {
}
