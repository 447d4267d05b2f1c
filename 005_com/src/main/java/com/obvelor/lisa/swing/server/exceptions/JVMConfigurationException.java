/*
 * Checked exception that carries only a message about a JVM configuration problem.
 */
package com.obvelor.lisa.swing.server.exceptions;

public class JVMConfigurationException extends Exception {

    public JVMConfigurationException(String message) {
        super(message);
    }
}
