/*
 * Holds one model run notification: its event type and the object that raised it, both fixed at
 * construction.
 */
package com.ca.l2w.gui;

public class ModelRunEvent {

    private ModelRunEventType modelRunEventType;

    private Object source;

    public ModelRunEvent(ModelRunEventType modelRunEventType, Object source) {
        this.modelRunEventType = modelRunEventType;
        this.source = source;
    }

    public ModelRunEventType getModelRunEventType() {
        return modelRunEventType;
    }

    public Object getSource() {
        return source;
    }

}
