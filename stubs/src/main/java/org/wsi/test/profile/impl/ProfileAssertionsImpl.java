/*
 * Stand-in for org.wsi.test.profile.impl.ProfileAssertionsImpl of the WS-I Test Tools (the WS-I Basic Profile analyzer and monitor, not served by any
 * registry). The test assertions of a profile (never filled here: the analyzer is not present).
 */
package org.wsi.test.profile.impl;

import org.wsi.test.profile.ProfileAssertions;

public class ProfileAssertionsImpl implements ProfileAssertions {
}
