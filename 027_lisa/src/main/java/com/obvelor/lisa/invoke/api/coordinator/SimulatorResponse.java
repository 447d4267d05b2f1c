package com.obvelor.lisa.invoke.api.coordinator;

/**
 * A simulator server in a simulator list response.
 */
public class SimulatorResponse extends SimulatorServer {
}
