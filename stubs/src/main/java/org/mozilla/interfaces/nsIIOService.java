// Stand-in for Mozilla JavaXPCOM (XULRunner), which no registry serves: the engine is not present.
// Only the members the program calls.
package org.mozilla.interfaces;

public interface nsIIOService extends nsISupports {
    nsIURI newURI(String spec, String charset, nsIURI base);

    nsIChannel newChannelFromURI(nsIURI uri);
}
