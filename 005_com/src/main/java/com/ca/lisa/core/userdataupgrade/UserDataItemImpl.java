/*
 * Holds the data type and source file of one item to copy. The display name and display path are
 * read from the source file on each call: its name and its absolute path.
 */
package com.ca.lisa.core.userdataupgrade;

import java.io.File;

public class UserDataItemImpl implements UserDataItem {

    CopyUserData.UserDataType type;
    File source;

    @Override
    public CopyUserData.UserDataType getType() {
        return this.type;
    }

    @Override
    public String getDisplayPathName() {
        return this.source.getAbsolutePath();
    }

    @Override
    public String getDisplayName() {
        return this.source.getName();
    }

    @Override
    public File getSourceFile() {
        return this.source;
    }

    public UserDataItemImpl(CopyUserData.UserDataType type, File source) {
        this.type = type;
        this.source = source;
    }
}
