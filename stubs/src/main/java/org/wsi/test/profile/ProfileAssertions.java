/*
 * Stand-in for org.wsi.test.profile.ProfileAssertions of the WS-I Test Tools (the WS-I Basic Profile analyzer and monitor, not served by any
 * registry). The test assertions of a profile (a TAD file).
 */
package org.wsi.test.profile;

public interface ProfileAssertions {
}
