/*
 * Base element that holds a parent link and a property change helper that subclasses use to
 * announce their own changes.
 */
package com.obvelor.lisa.mobile.utils.model.impl;

import com.obvelor.lisa.mobile.utils.model.Element;

import java.beans.PropertyChangeSupport;

public class ElementImpl implements Element {

    /**
     * Transient, so Java serialization leaves the parent link out.
     */
    private transient Element parent = null;
    private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    protected void firePropertyChangeEvent(String propertyName, Object oldValue, Object newValue) {
        propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }

    public Element getParent() {
        return parent;
    }

    public void setParent(Element parent) {
        // Reference comparison: setting the same parent again fires no event.
        if (parent == this.parent) {
            return;
        }

        Element oldParent = this.parent;
        this.parent = parent;
        firePropertyChangeEvent(PROPERTY_PARENT, oldParent, parent);
    }
}
