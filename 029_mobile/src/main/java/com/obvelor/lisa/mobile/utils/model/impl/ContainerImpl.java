/*
 * Keeps an ordered list of child elements and keeps each child's parent link in step with
 * membership: adding sets the parent to this container, removing clears it, and both fire a
 * children change event.
 */
package com.obvelor.lisa.mobile.utils.model.impl;

import com.obvelor.lisa.mobile.utils.model.Container;
import com.obvelor.lisa.mobile.utils.model.Element;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ContainerImpl<E extends Element> extends ElementImpl implements Container<E> {

    private List<E> children = new LinkedList<E>();

    public ContainerImpl() {
        // Nothing to do here at the moment.
    }

    /**
     * Null and already contained elements (by equals) are rejected with false; the event passes
     * null as old value, so it always differs from the non-null new value and is delivered.
     */
    public boolean addChild(E element) {
        if (element == null) {
            return false;
        }

        if (children.contains(element)) {
            return false;
        }

        boolean added = children.add(element);

        if (added) {
            element.setParent(this);
            firePropertyChangeEvent(PROPERTY_CHILDREN, null, this);
        }

        return added;
    }

    public Iterator<E> iterator() {
        return children.iterator();
    }

    public boolean removeChild(E element) {
        if (element == null) {
            return false;
        }

        boolean removed = children.remove(element);

        if (removed) {
            element.setParent(null);
            firePropertyChangeEvent(PROPERTY_CHILDREN, null, this);
        }

        return removed;
    }

    public int size() {
        return children.size();
    }
}
