package com.obvelor.util;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;

import javax.swing.Action;

/**
 * This class should be used in place of Action objects in GUIs. It holds the
 * underlying Action using a Soft Reference, so components that register with
 * this holder do not keep the Action strongly reachable. Once the Action has
 * been collected, all calls are ignored.
 */
public class SoftActionHolder implements Action {

    private Reference ref;

    public SoftActionHolder(Action a) {
	this.ref = new SoftReference(a);
    }

    private Action getAction() {
	Action a = (Action) this.ref.get();
	return a;
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.Action#getValue(java.lang.String)
     */
    public Object getValue(String key) {
	Action a = getAction();
	if (a != null) {
	    return a.getValue(key);
	}
	return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.Action#putValue(java.lang.String, java.lang.Object)
     */
    public void putValue(String key, Object value) {
	Action a = getAction();
	if (a != null) {
	    a.putValue(key, value);
	}
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.Action#setEnabled(boolean)
     */
    public void setEnabled(boolean b) {
	Action a = getAction();
	if (a != null) {
	    a.setEnabled(b);
	}
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.Action#isEnabled()
     */
    public boolean isEnabled() {
	Action a = getAction();
	if (a != null) {
	    return a.isEnabled();
	}
	return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * javax.swing.Action#addPropertyChangeListener(java.beans.PropertyChangeListener
     * )
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
	Action a = getAction();
	if (a != null) {
	    a.addPropertyChangeListener(listener);
	}
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * javax.swing.Action#removePropertyChangeListener(java.beans.PropertyChangeListener
     * )
     */
    public void removePropertyChangeListener(PropertyChangeListener listener) {
	Action a = getAction();
	if (a != null) {
	    a.removePropertyChangeListener(listener);
	}
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
	Action a = getAction();
	if (a != null) {
	    a.actionPerformed(e);
	}
    }
}
