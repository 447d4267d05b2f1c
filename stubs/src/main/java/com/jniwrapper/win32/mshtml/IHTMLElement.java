// Stand-in for TeamDev JExplorer (the Internet Explorer control on JNIWrapper), which no registry serves: a
// Windows-only native browser; creating one reports that it is not present. Only the members the program calls.
package com.jniwrapper.win32.mshtml;

import com.jniwrapper.UInt32;
import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.automation.types.BStr;

public interface IHTMLElement extends IDispatch {
    BStr getTagName();

    BStr getId();

    BStr getInnerText();

    BStr getInnerHTML();

    UInt32 getSourceIndex();
}
