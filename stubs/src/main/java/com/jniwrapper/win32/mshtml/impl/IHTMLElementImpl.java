// Stand-in for TeamDev JExplorer (the Internet Explorer control on JNIWrapper), which no registry serves: a
// Windows-only native browser; creating one reports that it is not present. Only the members the program calls.
package com.jniwrapper.win32.mshtml.impl;

import com.jniwrapper.UInt32;
import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.mshtml.IHTMLElement;

public class IHTMLElementImpl implements IHTMLElement {
    public IHTMLElementImpl(IDispatch dispatch) {
        throw new UnsupportedOperationException("The Internet Explorer control (JExplorer) is not present");
    }

    public boolean isNull() {
        return true;
    }

    public BStr getTagName() {
        return null;
    }

    public BStr getId() {
        return null;
    }

    public BStr getInnerText() {
        return null;
    }

    public BStr getInnerHTML() {
        return null;
    }

    public UInt32 getSourceIndex() {
        return null;
    }
}
