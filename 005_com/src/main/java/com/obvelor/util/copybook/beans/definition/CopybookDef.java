package com.obvelor.util.copybook.beans.definition;

/**
 * Definition of a copybook: the file it was read from and its record item.
 */
public class CopybookDef {
    private String filename;
    private ItemDef rootNode;

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public ItemDef getRootNode() {
        return rootNode;
    }

    public void setRootNode(ItemDef rootNode) {
        this.rootNode = rootNode;
    }
}
