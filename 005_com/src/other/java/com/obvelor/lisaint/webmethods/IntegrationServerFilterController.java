package com.obvelor.lisaint.webmethods;

import com.obvelor.lisa.editor.FilterController;

/**
 * Editor controller for the IntegrationServerFilter.
 */
public class IntegrationServerFilterController extends FilterController 
{

    /**
     * This filter does not use a compact editor.
     */
    public boolean isEditorCompact() {
    	return false;
    }
}
