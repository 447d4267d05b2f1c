// Stand-in for TeamDev JExplorer (the Internet Explorer control on JNIWrapper), which no registry serves: a
// Windows-only native browser; creating one reports that it is not present. Only the members the program calls.
package com.jniwrapper.win32.ie;

import javax.swing.JPopupMenu;

import org.w3c.dom.Element;

public interface ContextMenuProvider {
    JPopupMenu getPopupMenu(Element element);
}
