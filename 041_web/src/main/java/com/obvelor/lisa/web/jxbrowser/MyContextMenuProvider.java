/*
 * Returns no popup menu for any DOM element, so no context menu appears.
 */
package com.obvelor.lisa.web.jxbrowser;

import javax.swing.JPopupMenu;

import org.w3c.dom.Element;

public class MyContextMenuProvider
{
    public JPopupMenu getPopupMenu(Element element)
    {

        return null;
    }
}
