package com.obvelor.lisa.vse;

import java.util.List;

/**
 * A recording transport configuration that listens on local ports.
 */
public interface LocalPortUsage {

    List<Integer> getLocalPortsUsed();
}
