package com.obvelor.lisa.gui.menu;

import javax.swing.JMenuItem;

/**
 * holds the meta-data to describe the menu system and the menu items for LISA
 */
public class MenuMeta {


    /**
     * This is a key that can be used to store a client property [using putClientProperty] to mark a menu item for easier lookup.
     * menu makers shouldn't really have need to mark their own menu items in this way, as the frame that registers the elements
     * is the one that should use this property.
     */
    public static final String MENU_ID_PROP = "MENU_ID";

    /**
     * Empty by default, so an unset path is never null.
     */
    private String path = "";
    private int position;
    private String id;
    private JMenuItem menuItem;
    private String relativePositionID;

    private Location sepLocation;
    private Location relativePositionLocation;

    /**
     * protected to force builder
     */
    protected MenuMeta() {
    }

    public MenuMeta(String id, String path, int position, JMenuItem menuItem) {
        // Id is set before the menu item, so setId cannot tag it yet; setJMenuItem tags it
        // afterwards.
        setId(id);
        setPath(path);
        setPosition(position);
        setJMenuItem(menuItem);
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
        if(menuItem != null){
            // Keeps the MENU_ID client property matching the id when the id changes after the item
            // is set.
            menuItem.putClientProperty(MENU_ID_PROP, id);
        }
    }

    /**
     * @return the menuItem
     */
    public JMenuItem getMenuItem() {
        return menuItem;
    }

    public enum Location {
        BEFORE, AFTER;
    }

    public Location getSepLocation() {
        return sepLocation;
    }

    public void setSepLocation(Location sepLocation) {
        this.sepLocation = sepLocation;
    }

    /**
     * set the id of the menu item that this item is positioned relative to
     *
     * @param id the id of the relative menu item
     */
    public void setRelativePositionID(String id) {
        relativePositionID = id;
    }

    public String getRelativePositionID() {
        return relativePositionID;
    }

    public Location getRelativePositionLocation() {
        return relativePositionLocation;
    }

    /**
     * @param relativePositionLocation the relativePositionLocation to set
     */
    public void setRelativePositionLocation(Location relativePositionLocation) {
        this.relativePositionLocation = relativePositionLocation;
    }

    /**
     * set the relative position id and position of this menu so that it can be added to a given menu item.
     *
     * @param id the id of the relative menu item
     * @param position the location relative to that item
     * @return this
     */
    public MenuMeta setRelative(String id, Location position) {
        // Sets location before id; both should be set together so a relative id always has a
        // location.
        setRelativePositionLocation(position);
        setRelativePositionID(id);
        return this;
    }

    /**
     * @param jMenuItem the menu item to set
     */
    public void setJMenuItem(JMenuItem jMenuItem) {
        this.menuItem = jMenuItem;
        // Both must be non-null; a null id would otherwise be stored as the client property.
        if (null != id && null != menuItem) {
            menuItem.putClientProperty(MENU_ID_PROP,id);
        }
    }

}
