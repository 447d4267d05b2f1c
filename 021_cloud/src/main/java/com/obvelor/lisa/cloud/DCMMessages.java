/*
 * Holds message strings for the cloud module, resolved from its resources.
 */
package com.obvelor.lisa.cloud;

public class DCMMessages {

    public static final String LAUNCHING_LAB = ModuleCloud.resources.get("autogen.cloud.DCMMessages.str.0", new String[0]);
}
