package com.obvelor.lisa.swing.common.id;

import com.obvelor.lisa.test.TestExec;

import java.awt.Component;

import javax.swing.JPopupMenu;

/**
 * A class that represents <code>javax.swing.JPopupMenu</code>.
 */
public class JPopupMenuId extends ComponentId {

	////////////////////////////////////////////////////////////////////////////
	// Static Fields
	////////////////////////////////////////////////////////////////////////////

	private static final long serialVersionUID = 7324663108982432837L;


	////////////////////////////////////////////////////////////////////////////
	// Instance Fields
	////////////////////////////////////////////////////////////////////////////

	/** The version number of this class definition. */
	private int version = 1;

	/** The invoking component id. */
	private ComponentId invokerComponentId;
	
	
	////////////////////////////////////////////////////////////////////////////
	// Initialization Code
	////////////////////////////////////////////////////////////////////////////

	/** Constructs an instance of this component ID. */
	public JPopupMenuId(JPopupMenu popupMenu) {
		// A null popup menu makes the superclass throw NullPointerException before the invoker is
		// read.
		super(popupMenu);

		Component invoker = popupMenu.getInvoker();
		if (invoker != null) {
			// The invoker's id comes from the factory, so it carries its own parent chain up to
			// its root.
			this.invokerComponentId = ComponentIdFactory.createComponentId(invoker);
		}
	}


	////////////////////////////////////////////////////////////////////////////
	// Public Methods
	////////////////////////////////////////////////////////////////////////////

	/** Returns a clone of this class. */
	public Object clone() throws CloneNotSupportedException {
		// The invoker id is cloned deeply as well, so a clone and its original share no mutable
		// ids.
		JPopupMenuId clonedComponentId = (JPopupMenuId) super.clone();
		if (clonedComponentId.invokerComponentId != null) {
			clonedComponentId.invokerComponentId = (ComponentId) clonedComponentId.invokerComponentId.clone();
		} 
		return clonedComponentId;
	}


	/** Returns the invoker component id. */
	public ComponentId getInvokerComponentId() {
		return invokerComponentId;
	}
	
	
	/** Sets the invoker component id. */
	public void setInvokerComponentId(ComponentId invokerComponentId) {
		this.invokerComponentId = invokerComponentId;
	}


	/** Returns a string representation of this object. */
	public String toString() {
		String string = super.toString();
		if (getInvokerComponentId() != null) {
			string += "-Invoked by \"" + getInvokerComponentId().toString() + "\"";
		}

		return string;
	}


	/** Returns a summary string representation. */
	public String toSummaryString() {
		String string = super.toSummaryString();
		if (getInvokerComponentId() != null) {
			string += "-Invoked by \"" + getInvokerComponentId().toSummaryString() + "\"";
		}

		return string;
	}

	
	/** 
	 * Returns a string containing this object's fields and their values. This 
	 * method is called within the <code>toDebugString()</code> method. 
	 */
	protected String getFieldsAndValues() {
		StringBuffer buf = new StringBuffer(super.getFieldsAndValues());
		buf.append(",");
		// The invoker is appended through its toString, not toDebugString, so its fields beyond
		// those are not shown.
		buf.append("invokerComponentId=").append(getInvokerComponentId());

		return buf.toString();
	}


	/** Compares two <code>JPopupMenuId</code> objects to determine if they are equal. */
	public boolean equals(Object object) {
		// The superclass test runs first, so class name, index, texts, parent and visibility must
		// all match before the invoker is compared.
		if (super.equals(object) && object instanceof JPopupMenuId) {
			JPopupMenuId another = (JPopupMenuId) object;
			// Both invokers absent counts as equal; exactly one absent counts as unequal.
			if (another.getInvokerComponentId() == null && getInvokerComponentId() == null) {
				return true;
			} else if (another.getInvokerComponentId() != null && getInvokerComponentId() == null) {
				return false;
			} else if (another.getInvokerComponentId() == null && getInvokerComponentId() != null) {
				return false;
			} else {
				return another.getInvokerComponentId().equals(getInvokerComponentId());
			}
		} else {
			return false;
		}
	}

	
	/** Returns the hash-code for this component. */
	public int hashCode() {
		// Adding the invoker's hash keeps equal ids at equal codes, since equals compares the
		// invoker too.
		int code = super.hashCode();
		if (getInvokerComponentId() != null) {
			code += getInvokerComponentId().hashCode();
		}

		return code;
	}


	/** Returns the version number of this class definition. */
	public int getVersion() {
		return version;
	}
	
	
	/** We have values that should be parsed by TestExec. */
	public ComponentId parseInState(TestExec exec) {
		// The superclass returns a clone of this object, so the cast holds; a null exec has
		// already thrown.
		JPopupMenuId parsedId = (JPopupMenuId) super.parseInState(exec);

		if (invokerComponentId != null) {
			// The invoker is parsed from this id's own invoker, replacing the clone copied in the
			// superclass step.
			parsedId.setInvokerComponentId(invokerComponentId.parseInState(exec));
		}

		return parsedId;
	}
	
}
