package com.obvelor.lisa.gui;

import com.obvelor.lisa.test.Project;

import javax.swing.JComponent;

/**
 * Navigation panel over a single current project. The entry-level callbacks default to doing
 * nothing.
 */
public interface ProjectNavPanel
{



    /**  Saves the current project. */
    void saveCurrentProject();



    /**  Sets the project. */
    void setProject( final Project project );





    /**  Refreshes the tree. */
    void refreshProjectTree();


    boolean renameProjectTo( final String newName );




    /**
     * Refreshes the tree.
     */
    void refreshProjectTree( final boolean force );






    /**
     * Closes current project.
     */
    void closeProject();


    /**
     * The entry methods are optional hooks keyed by entry URI; an implementation that ignores them
     * still compiles and works.
     */
    default void refreshEntry( final String entryUri ) { }
    default void removeEntry( final String entryUri ) { }
    default void renameEntry( final String entryUri ) { }


    /**
     * Checks whether the config file has been modified.
     */
    void detectCfgFileModification();



    /**
     * The Swing component that hosts this panel in the GUI.
     */
    JComponent getComponent();
}
