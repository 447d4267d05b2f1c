// Stand-in for Mozilla JavaXPCOM (XULRunner), which no registry serves: the engine is not present.
// Only the members the program calls.
package org.mozilla.interfaces;

public interface nsIComponentManager extends nsISupports {
    nsISupports createInstanceByContractID(String contractID, nsISupports outer, String iid);
}
