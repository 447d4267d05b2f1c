// Stand-in for Mozilla JavaXPCOM (XULRunner), which no registry serves: the engine is not present.
// Only the members the program calls.
package org.mozilla.interfaces;

public interface nsIServiceManager extends nsISupports {
    nsISupports getServiceByContractID(String contractID, String iid);
}
