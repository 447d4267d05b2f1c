package com.obvelor.lisaint.webmethods;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.FilterController;

/**
 * Controller implementation
 *
 */
public class IntegrationServerFilterController extends FilterController {

    /** Class of IntegrationServerFilterController */
    @NonNls
    public static final String CLASS = "com.obvelor.lisaint.webmethods.IntegrationServerFilterController";
    
    /**
     * @return false, the editor is not shown in compact form
     */
    public boolean isEditorCompact() { return false; }

}
