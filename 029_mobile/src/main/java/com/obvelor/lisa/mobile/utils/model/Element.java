package com.obvelor.lisa.mobile.utils.model;

/**
 * Base element of the tree-like model
 */
public interface Element {
	/**
	 * Constant used for notifying changes in the Element state.
	 */
	public static final String PROPERTY_PARENT = Element.class.getName() + ".parent";
	
	/**
	 * Returns the parent of this element, or null if it is a root
	 */
	Element getParent();
	
	/**
	 * Sets the parent of this element.
	 * Subclasses must override this method and minimally notify a change for the parent.
	 *
	 * @param parent The parent
	 */
	void setParent(Element parent);
}
