/*
 * Viewer contract exposing its root EditPart, EditDomain and title.
 */
package com.obvelor.lisa.mobile.ui.edit;

public interface EditPartViewer {
    EditPart getContents();
    EditDomain getEditDomain();
    String getTitle();
    void setTitle(String text);
}
