/*
 * Editor for HttpRespondStep; display and save each fetch the step from the controller and hand it
 * to the BaseRespondStepEditor logic.
 */
package com.obvelor.lisa.vse.stateful.protocol.http;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.stateful.BaseRespondStepEditor;

public final class HttpRespondStepEditor extends BaseRespondStepEditor {
    /** Info about how to load this object. */
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.vse.stateful.protocol.http.HttpRespondStepEditor";

    /** {@inheritDoc} **/
    @Override
    protected String getTitleResourceName() {
        return "vse.http.respond.editor.title";
    }

    /**
     * {@inheritDoc}
     */
    public void display() {
        // The cast through Object compiles whatever getController's declared type is; a controller
        // of another class fails with ClassCastException at runtime.
        final HttpRespondStepController controller = (HttpRespondStepController) (Object) getController();
        final HttpRespondStep step = controller.getStep();
        super.display(step);
      
    }

    /**
     * {@inheritDoc}
     */
    public void save() {
        final HttpRespondStepController controller = (HttpRespondStepController) (Object) getController();
        final HttpRespondStep step = controller.getStep();
        super.save(step);
    }

}
