// Stand-in for TeamDev JExplorer (the Internet Explorer control on JNIWrapper), which no registry serves: a
// Windows-only native browser; creating one reports that it is not present. Only the members the program calls.
package com.jniwrapper.win32.mshtml;

import com.jniwrapper.win32.automation.IDispatch;

public interface IHTMLDocument2 extends IDispatch {
    IHTMLSelectionObject getSelection();

    IHTMLElement getActiveElement();
}
