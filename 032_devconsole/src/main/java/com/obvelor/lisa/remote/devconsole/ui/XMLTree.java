package com.obvelor.lisa.remote.devconsole.ui;

/**
 * The console's tree of an XML text.
 */
public class XMLTree extends com.obvelor.lisa.remote.client.swing.XMLTree {

    private static final long serialVersionUID = 1L;
}
