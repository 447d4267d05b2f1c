// Stand-in for Mozilla JavaXPCOM (XULRunner), which no registry serves: the engine is not present.
// Only the members the program calls.
package org.mozilla.xpcom;

import org.mozilla.interfaces.nsIComponentManager;
import org.mozilla.interfaces.nsIServiceManager;

public final class Mozilla {
    private Mozilla() {
    }

    public static Mozilla getInstance() {
        throw new UnsupportedOperationException("Mozilla XPCOM is not present");
    }

    public nsIServiceManager getServiceManager() {
        throw new UnsupportedOperationException("Mozilla XPCOM is not present");
    }

    public nsIComponentManager getComponentManager() {
        throw new UnsupportedOperationException("Mozilla XPCOM is not present");
    }
}
