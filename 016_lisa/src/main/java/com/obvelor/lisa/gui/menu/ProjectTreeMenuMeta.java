package com.obvelor.lisa.gui.menu;

import com.obvelor.lisa.gui.menu.action.FileActionable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProjectTreeMenuMeta extends MenuMeta {

    static final Log log = LogFactory.getLog(ProjectTreeMenuMeta.class.getName());
    private FileFilter fileFilter;
    private String filter;
    private File selectedFile;
    private FileActionable fileActionable;

    protected ProjectTreeMenuMeta() {
    }

    /**
     * for adding right click elements to the tree
     * <p/>
     * NOTE: by default, the added menu element registers its own ActionListener using the fileActionable, so that when "this" is called from the
     * gui, the actual file is injected, and can be used for useful things that can be injected.
     *
     * @param id the id of this menu item
     * @param path the menu path
     * @param position the position within the menu
     * @param menuItem the menu item to show
     * @param filter the string filter
     * @param fileActionable the action that receives the selected file
     */
    public ProjectTreeMenuMeta(String id, String path, int position, JMenuItem menuItem, String filter, FileActionable fileActionable) {
        super(id, path, position, menuItem);
        // Throws NullPointerException on a null menuItem; the listener is attached here but not by
        // the Builder path.
        menuItem.addActionListener(fileActionable);
        this.filter = filter;
        this.fileActionable = fileActionable;
    }

    @SuppressWarnings("JavadocReference")
    public ProjectTreeMenuMeta(String id, String path, int position, JMenuItem menuItem, FileFilter fileFilter, FileActionable fileActionable) {
        super(id, path, position, menuItem);
        menuItem.addActionListener(fileActionable);
        this.fileFilter = fileFilter;
        this.fileActionable = fileActionable;
    }

    /**
     * Overridden only to narrow the return type so chained calls keep the ProjectTreeMenuMeta
     * type.
     */
    @SuppressWarnings("unchecked")
    @Override
    public ProjectTreeMenuMeta setRelative(String id, Location position) {
        setRelativePositionLocation(position);
        setRelativePositionID(id);
        return this;
    }

    /**
     * Used by the Builder; unlike the public constructors it attaches no ActionListener to the
     * item.
     */
    protected ProjectTreeMenuMeta(String id, JMenuItem jMenuItem) {
        super.setId(id);
        super.setJMenuItem(jMenuItem);
    }

    public FileFilter getFileFilter() {
        return fileFilter;
    }

    public void setFileActionable(FileActionable fileActionable) {
        this.fileActionable = fileActionable;
    }

    public File getSelectedFile() {
        return selectedFile;
    }

    public void setFileFilter(FileFilter fileFilter) {
        this.fileFilter = fileFilter;
    }

    public void setSelectedFile(File selectedFile) {
        this.selectedFile = selectedFile;
        // you can change the file-ref without having an injected listener, but can't access the file from the listener
        if (null != fileActionable) {
            // Injects the file so the listener can act on it; with no actionable the file is only
            // stored here.
            fileActionable.setFile(selectedFile);
        }
    }

    public String getFilter() {
        return filter;
    }

    /**
     * called by the gui elements to returns zero to many popups based on the file selected
     *
     * @param selectedFile the file selected in the tree
     * @return the menu elements to be added.
     */
    public List<JMenuItem> getMenuItems(File selectedFile) {
        // A null file leaves the actionable's previous file in place; the list always holds
        // exactly this one item.
        if (null != selectedFile && null != fileActionable) {
            fileActionable.setFile(selectedFile);
        }
        List<JMenuItem> menuItems = new ArrayList<JMenuItem>();
        menuItems.add(getMenuItem());
        return menuItems;
    }


    /**
     * temporary build and discard
     * <p/>
     * For extension:
     * set the id/path/pos/ menuItem
     * in the case of the menu item, additional steps need to be taken to attach the actionlistener, or to register it
     * in the component
     */
    public static class Builder {

        private String id;
        private String path = "";
        private int pos;
        private JMenuItem jMenuItem;
        private FileActionable fileActionable;
        private Location location;
        private String relId;
        private Location sepLocation;
        private String stringFilter;
        private FileFilter fileFilter;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder path(String path) {
            this.path = path;
            return this;
        }

        public Builder pos(int position) {
            this.pos = position;
            return this;
        }

        public Builder menuItem(JMenuItem jMenuItem) {
            this.jMenuItem = jMenuItem;
            return this;
        }

        public Builder setFileActionable(FileActionable fileActionable) {
            this.fileActionable = fileActionable;
            return this;
        }

        public Builder setRelativeLoc(Location loc) {
            this.location = loc;
            return this;
        }

        public Builder setRelId(String id) {
            this.relId = id;
            return this;
        }

        public Builder setSepLocation(Location location) {
            this.sepLocation = location;
            return this;
        }

        public Builder setFileFilter(FileFilter ff) {
            this.fileFilter = ff;
            return this;
        }

        public Builder setStringFilter(String filter) {
            this.stringFilter = filter;
            return this;
        }

        public ProjectTreeMenuMeta build() throws MenuException {
            // id and jMenuItem go in first so the MENU_ID client property is set once both exist.
            ProjectTreeMenuMeta ptmm = new ProjectTreeMenuMeta(id, jMenuItem);
            ptmm.setFileFilter(fileFilter);
            ptmm.filter = stringFilter;
            ptmm.setPosition(pos);
            ptmm.setFileActionable(fileActionable);
            ptmm.setPath(path);
            ptmm.setRelativePositionID(relId);
            ptmm.setRelativePositionLocation(location);
            ptmm.setSepLocation(sepLocation);
            // Validation runs after the object is filled, so a failing build discards a fully set
            // up instance.
            if (ptmm.getId() == null) {
                throw new MenuException("must have id set");
            } else if (ptmm.getRelativePositionID() != null && ptmm.getRelativePositionLocation() == null) {
                throw new MenuException("must have a relative menu position if you have a relative menu id");
            }
            return ptmm;
        }
    }

    public static class MenuException extends RuntimeException {
        public MenuException(String desc) {
            super(desc);
        }
    }
}
