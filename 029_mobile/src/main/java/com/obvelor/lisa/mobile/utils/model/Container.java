package com.obvelor.lisa.mobile.utils.model;

import java.util.Iterator;

/**
 * A container is an element that is composed by a list of other Element objects.
 */
public interface Container<E extends Element> extends Element, Iterable<E> {
	/**
	 * Constant used for notifying changes in the Element state.
	 */
	public static final String PROPERTY_CHILDREN = Container.class.getName() + ".children";
	
	/**
	 * Adds the given element into the children list of this container.
	 *
	 * @param e The element to be added
	 * @return Whether the operation is successful
	 */
	boolean addChild(E e);
	
	/**
	 * Removes the given element from the children list of this container.
	 *
	 * @param e The element to be removed
	 * @return Whether the operation is successful
	 */
	boolean removeChild(E e);
	
	/**
	 * Returns the children iterator.
	 *
	 * @return The iterator
	 */
	@Override
	Iterator<E> iterator();
	
	/**
	 * Returns the size of this container, i.e. the counts of its children.
	 *
	 * @return The size of this container.
	 */
	int size();
}
