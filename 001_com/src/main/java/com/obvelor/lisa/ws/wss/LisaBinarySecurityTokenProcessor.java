package com.obvelor.lisa.ws.wss;

import org.apache.ws.security.processor.BinarySecurityTokenProcessor;

/*
 * The processor LISA's WSS configuration uses for wsse:BinarySecurityToken elements of received
 * messages; it handles them as WSS4J does.
 */
public class LisaBinarySecurityTokenProcessor extends BinarySecurityTokenProcessor {
}
