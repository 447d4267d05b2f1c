// Stand-in for Mozilla JavaXPCOM (XULRunner), which no registry serves: the engine is not present.
// Only the members the program calls.
package org.mozilla.interfaces;

public interface nsICookieManager2 extends nsICookieManager {
    void add(String domain, String path, String name, String value, boolean secure, boolean httpOnly, boolean session, long expiry);
}
