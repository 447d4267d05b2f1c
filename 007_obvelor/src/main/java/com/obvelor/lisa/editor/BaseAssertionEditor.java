package com.obvelor.lisa.editor;

import com.obvelor.lisa.editor.model.ObjectNameChangeListener;
import com.obvelor.lisa.editor.model.StepReferenceChangeListener;
import com.obvelor.lisa.test.StepConnection;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/*
 * Base for inner views of Assertion editors
 */
public abstract class BaseAssertionEditor extends CustomEditor implements ObjectNameChangeListener, StepReferenceChangeListener, PropertyChangeListener {
    /**
     * base view
     */
    private AssertBaseInfoEditor baseInfo;
    
    /**
     * Layout main assertion
     * @param ctrl assertion controller to edit
     * @return AssertBaseInfoEditor
     */
    protected AssertBaseInfoEditor getBaseInfoEditor(AssertControllerBase ctrl) {
        // One base view is made per editor and bound to the first controller passed in. Later
        // calls reuse it even if a different controller is given.
        if (baseInfo == null) {
            baseInfo = new AssertBaseInfoEditor(ctrl);
            baseInfo.addPropertyChangeListener(this);
        }
        
        return baseInfo;
    }
    
    /**
     * Object has been renamed.
     * @param oldName old name
     * @param sendTo changed source
     */
    public void objectNameChanged(String oldName, Controller sendTo) {
        // Notifications that arrive before the base view exists are dropped.
        if (baseInfo != null) {
            baseInfo.objectNameChanged(oldName, sendTo);
        }
    }

    /**
     * References disappearing.
     * @param connection disappearing connection
     * @param newTargetStep new target for this connection
     */
    public void stepReferenceChanged(StepConnection connection, String newTargetStep) {
        if (baseInfo != null) {
            baseInfo.stepReferenceChanged(connection, newTargetStep);
        }
    }

    /**
     * Something in the details has been changed.
     */
    public void propertyChange(PropertyChangeEvent event) {
        // Only events from this editor's own base view are passed on to this editor's listeners.
        if(baseInfo != null && baseInfo.equals(event.getSource())) {
            firePropertyChange(event.getPropertyName(), event.getOldValue(), event.getNewValue());
        }
    }
}
