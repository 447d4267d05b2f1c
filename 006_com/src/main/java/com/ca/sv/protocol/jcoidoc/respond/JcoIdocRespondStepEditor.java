/*
 * Editor for the respond step that only supplies its title resource key. Display, validation and
 * save do nothing of their own, so editing of the response list rests on BaseRespondStepEditor.
 */
package com.ca.sv.protocol.jcoidoc.respond;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.stateful.BaseRespondStepEditor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JcoIdocRespondStepEditor responsible to support the editing of response payload from the editor
 * 
 */
public class JcoIdocRespondStepEditor extends BaseRespondStepEditor {

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";

    private static final Logger log = LoggerFactory.getLogger(JcoIdocRespondStepEditor.class);

    @NonNls
    public static final String CLASS = "com.ca.sv.protocol.jcoidoc.respond.JcoIdocRespondStepEditor";

    @NonNls
    public static final String TITLE_RESOURCE_KEY = "vse.protocol.jcoidoc.respond.JcoIdocRespondStepEditor.title";

    @Override
    protected String getTitleResourceName() {
        return TITLE_RESOURCE_KEY;
    }

    @Override
    public void display() {
    }

    @Override
    public String isEditorValid() {
        // Null is returned whatever the editor holds, since nothing is checked here.
        return null;
    }

    @Override
    public void save() {
    }

}
