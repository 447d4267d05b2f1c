package com.obvelor.lisa.invoke.api.coordinator;

/**
 * A VSE session in a VSE session list response.
 */
public class VseSessionInfoResponse extends VseSessionInfo {
}
