package com.ca.lisa.core.userdataupgrade;

import java.io.File;

/**
 * Identifies each user data item (config content) to be copied to the user data directory
 *
 */
public interface UserDataItem {

    /**
     * Category used to group this item when the copy runs.
     */
    CopyUserData.UserDataType getType();

    /** Name shown for this item */
    String getDisplayName();

    /** Path shown for this item */
    String getDisplayPathName();

    /** Source file location e.g prevDataDir/scenarios/Base/resources/test.txt */
    File getSourceFile();
}
