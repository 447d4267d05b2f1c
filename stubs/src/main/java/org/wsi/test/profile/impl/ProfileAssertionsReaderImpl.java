/*
 * Stand-in for org.wsi.test.profile.impl.ProfileAssertionsReaderImpl of the WS-I Test Tools (the WS-I Basic Profile analyzer and monitor, not served by any
 * registry). Reads a test assertion document (never asked here: the analyzer is not present).
 */
package org.wsi.test.profile.impl;

import org.wsi.test.profile.ProfileAssertionsReader;

public class ProfileAssertionsReaderImpl implements ProfileAssertionsReader {
}
