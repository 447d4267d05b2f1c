/*
 * Stand-in for org.wsi.test.profile.ProfileAssertionsReader of the WS-I Test Tools (the WS-I Basic Profile analyzer and monitor, not served by any
 * registry). Reads a test assertion document.
 */
package org.wsi.test.profile;

public interface ProfileAssertionsReader {
}
