package com.obvelor.lisa.gui.menu;

import java.util.UUID;

public class SeparatorMenuMeta extends MenuMeta {

    protected SeparatorMenuMeta() {
        // Random UUID gives each separator a unique id without the caller supplying one.
        setId(UUID.randomUUID().toString());
    }

    /**
     * when you want to create some visual separation between relationships of elements
     * @param path the menu path of the separator
     * @param relId the id of the menu item this separator is placed relative to
     * @param location the loc of the sep in relation to that item
     */
    public SeparatorMenuMeta(String path, String relId, Location location) {
        this();
        this.setRelativePositionID(relId);
        this.setRelativePositionLocation(location);
        this.setPath(path);
    }
}
