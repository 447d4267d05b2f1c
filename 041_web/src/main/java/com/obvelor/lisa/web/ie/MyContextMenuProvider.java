/*
 * Supplies the embedded IE browser's context-menu provider; getPopupMenu ignores the element it is
 * given and returns null on every call.
 */
package com.obvelor.lisa.web.ie;

import com.obvelor.lisa.annotations.NonNls;
import com.jniwrapper.win32.ie.ContextMenuProvider;

import javax.swing.JPopupMenu;

import org.w3c.dom.Element;

class MyContextMenuProvider implements ContextMenuProvider {

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Corp. All rights reserved";

    public JPopupMenu getPopupMenu(Element element) {
        return null;
    }
}
