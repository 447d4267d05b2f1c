/*
 * Declares a public class whose body is empty, offering only the inherited Object methods.
 */
package com.obvelor.lisa.esb.common.viewer;

public class MessageViewerPanel {
}
