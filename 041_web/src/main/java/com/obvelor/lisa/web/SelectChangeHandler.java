package com.obvelor.lisa.web;

/**
 * Receives the selections made in a rendered HTML view and supplies the HTML shown.
 */
public interface SelectChangeHandler {

    /** Something was selected in the page shown. */
    void handleSelectChange(ViewerSelectInfo event);

    /** The HTML source shown in the view. */
    String getContent();
}
