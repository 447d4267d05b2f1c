/*
 * Static entry points pass show and refresh requests to one shared property container. By default
 * that container is a ViewPropertyModelDialog built from LisaFrame.getMe() when the class is first
 * used. setViewPropertyContainer replaces it for all later calls.
 */
package com.obvelor.lisa;

import com.obvelor.lisa.gui.LisaFrame;

/**
 * Facade for viewing property dialog.
 */
public class ViewPropertyWindowDlg {

    /**
     * Created during static initialization, so LisaFrame.getMe() is evaluated the first time any
     * member of this class is touched.
     */
    private static IViewPropertyContainer viewPropertyContainer =
        new ViewPropertyModelDialog(LisaFrame.getMe());

    public static void showPropertyDlg() {
        viewPropertyContainer.showPropertyContainer();
    }

    public static void showPropertyDlg(boolean displayPatterns) {
        // The flag is passed through unchanged, and the container decides how to use it.
        viewPropertyContainer.showPropertyContainer(displayPatterns);
    }

    /**
     * This method refreshes the property dialog.
     */
    public static void refreshPropertyDlg() {
        viewPropertyContainer.refreshPropertyContainer();
    }

    /**
     * Returns the container implementation.
     */
    public static IViewPropertyContainer getViewPropertyContainer() {
        return viewPropertyContainer;
    }

    public static void setViewPropertyContainer(IViewPropertyContainer
                                                viewPropertyContainer) {
        // The replacement is global: every later show or refresh call goes to it.
        ViewPropertyWindowDlg.viewPropertyContainer = viewPropertyContainer;
    }
}
