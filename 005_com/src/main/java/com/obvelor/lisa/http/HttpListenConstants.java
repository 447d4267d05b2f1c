package com.obvelor.lisa.http;

/**
 * Constants shared by the HTTP listen steps.
 */
public interface HttpListenConstants {
}
