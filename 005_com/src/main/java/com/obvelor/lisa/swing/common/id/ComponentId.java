package com.obvelor.lisa.swing.common.id;

import com.obvelor.lisa.test.TestExec;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A class to specify a <code>java.awt.Component</code>. <code>ComponentId</code>
 * can be used as a way to obtain a <code>java.awt.Component</code> or as a way
 * to describe a <code>java.awt.Component</code>.
 */
public class ComponentId implements Serializable, Cloneable {

	////////////////////////////////////////////////////////////////////////////
	// Static Fields
	////////////////////////////////////////////////////////////////////////////

	/** Class logger. */
	private static final Log logger = LogFactory.getLog("com.obvelor.lisa.swing.common.id.ComponentId");

	/** The maximum string length in the <code>toSummaryString()</code> fields. */
    protected static final int SUMMARY_STRING_MAX_LENGTH = 20;
    
    /** Serial Version UID */
    private static final long serialVersionUID = 1252197687539140983L;

    
	////////////////////////////////////////////////////////////////////////////
	// Instance Fields
	////////////////////////////////////////////////////////////////////////////

	/** The version number of this class definition. */
    private int version = 5;

	/** The parent's component ID. */
	private ComponentId parentId;
	
	/** The fully qualified class name. */
	private String className;
	
	/** The matching index. */
	private int index = -1;

	/** The component name. */
	private String name;

	/** True if this component is showing. */
	private boolean isShowing;

	/** The component's title. */
	private String title;

	/** The component's text. */
	private String text;

	/** Flag to perform strict matching. */
	private boolean useStrictMatching;
	
	
	////////////////////////////////////////////////////////////////////////////
	// Initialization Code
	////////////////////////////////////////////////////////////////////////////

	/** Constructs an instance of this component ID. */
	public ComponentId(Component component) {
		if (component == null) {
			throw new NullPointerException("component is null");
		}
		
		// The class name is always recorded, so equals can compare it without a null check on an
		// id built from a component.
		setClassName(component.getClass().getName());
		setName(component.getName());
		setShowing(component.isShowing());
		
		// Text and title are read reflectively, if the component has such getters
		setText((String) invokeMethod(component, "getText", null, null));
		setTitle((String) invokeMethod(component, "getTitle", null, null));

		// Set the index
		Container container = component.getParent();
		// The index is 1-based among siblings of the exact same class, or -1 when there is no
		// parent or the component is not among its children.
		setIndex(getIndexOfComponent(component, container));

		// Set the parent
		if (container != null) {
			// Building the parent through the factory recurses up to the top container, so every
			// ancestor gets its own, possibly specialized, id.
			this.parentId = ComponentIdFactory.createComponentId(container);
		}
	}

	/** Constructs an instance of this component ID. */
	public ComponentId() {;}

	
	////////////////////////////////////////////////////////////////////////////
	// Public Methods
	////////////////////////////////////////////////////////////////////////////

	/** Returns a clone of this class. */
	public Object clone() throws CloneNotSupportedException {
		// The parent chain is cloned deeply so a clone can be changed without touching the
		// original's ancestors.
		ComponentId clonedComponentId = (ComponentId) super.clone();
		if (clonedComponentId.parentId != null) {
			clonedComponentId.parentId = (ComponentId) clonedComponentId.parentId.clone();
		} 
		return clonedComponentId;
	}


	/** Returns the parent component ID. */
	public ComponentId getParentId() {
		return parentId;
	}

	
	/** Sets the parent component ID. */
	public void setParentId(ComponentId parentId) {
		this.parentId = parentId;
	}
	
	
	/** Returns the component class name. */
	public String getClassName() {
		return className;
	}


	/** Sets the component class name. */
	public void setClassName(String className) {
		this.className = className;
	}


	/** Returns the index number. */
	public int getIndex() {
		return index;
	}


	/** Sets the index number. */
	public void setIndex(int index) {
		this.index = index;
	}


	/** Returns the component name. */
	public String getName() {
		return name;
	}


	/** Sets the component name. */
	public void setName(String name) {
		this.name = name;
	}


	/** Returns true if component is showing. */
	public boolean isShowing() {
		return isShowing;
	}


	/** Sets if the component is showing. */
	public void setShowing(boolean isShowing) {
		this.isShowing = isShowing;
	}


	/** Returns the component title. */
	public String getTitle() {
		return title;
	}


	/** Sets the component title. */
	public void setTitle(String title) {
		this.title = title;
	}


	/** Returns the component text. */
	public String getText() {
		return text;
	}


	/** Sets the component text. */
	public void setText(String text) {
		this.text = text;
	}


	/** Returns the use strict matching. */
	public boolean isUseStrictMatching() {
		return useStrictMatching;
	}

	
	/** Sets the flag to perform strict matching. */
	public void setUseStrictMatching(boolean useStrictMatching) {
		this.useStrictMatching = useStrictMatching;
	}


	/** Returns the root id. */
	public ComponentId getRootId() {
		ComponentId rootId = this;
		// Follows parent links until one is null; a cycle made through setParentId would never
		// end.
		while (rootId.getParentId() != null) {
			rootId = rootId.getParentId();
		}
		
		return rootId;
	}
	
	
	/** Returns an array containing this id plus all of it's parents to the root. */
	public ComponentId[] getPathToRoot() {
		List pathList = new ArrayList();
		
		ComponentId componentId = this;
		// A do-while so the result always holds at least this id; element 0 is this id and the
		// last is the root.
		do {
			pathList.add(componentId);
			componentId = componentId.getParentId();
		} while (componentId != null);
		
		ComponentId path[] = new ComponentId[pathList.size()];
		return (ComponentId[]) pathList.toArray(path);
	}
	
	
	/** 
	 * Returns the matching index of the component in the specified container. If 
	 * the component is not found, then -1 is returned. 
	 */
	public static int getIndexOfComponent(Component component, Container container) {
		if (container == null || component == null) {
			return -1;
		
		// Must handle Window objects separately
		} else if (container instanceof Window) {
			Window window = (Window) container;
			Window childWindows[] = window.getOwnedWindows();
			// The counter ii starts at 1 and rises only for same-class siblings before the match;
			// with owned windows A(Dialog), B(Frame), C(Dialog), C gets index 2.
			for (int i = 0, ii = 1; i < childWindows.length; i++) {
				if (component == childWindows[i]) {
					return ii;
				} else if (component.getClass() == childWindows[i].getClass()) {
					ii++;
				}
			}
		} else {
			int numArray = container.getComponentCount();
			for (int i = 0, ii = 1; i < numArray; i++) {
				if (component == container.getComponent(i)) {
					return ii;
				} else if (component.getClass() == container.getComponent(i).getClass()) {
					ii++;
				}
			}
		}

		return -1;
	}
	

	/** Returns a string representation of this object for debugging. */
	public String toDebugString() {
		StringBuffer buf = new StringBuffer();
		buf.append(getClass().getName()).append("[");
		buf.append(getFieldsAndValues());
		buf.append("]");
		
		return buf.toString();
	}
	
	
	/** 
	 * Returns a string containing this object's fields and their values. This 
	 * method is called within the <code>toDebugString()</code> method. 
	 */
	protected String getFieldsAndValues() {
		StringBuffer buf = new StringBuffer();
		buf.append("className=").append(getClassName()).append(",");
		buf.append("index=").append(getIndex()).append(",");
		buf.append("name=").append(getName()).append(",");
		buf.append("isShowing=").append(isShowing()).append(",");
		buf.append("title=").append(getTitle()).append(",");
		buf.append("text=").append(getText()).append(",");
		buf.append("useStrictMatching=").append(isUseStrictMatching()).append(",");
		ComponentId parentId = getParentId();
		buf.append("parentId=").append(parentId != null ? parentId.toDebugString() : "null");
		
		return buf.toString();
	}
	
	
	/** Returns a string representation of this object. */
	public String toString() {
		String string = getClassName();

		// Each part is joined with "-" only when something precedes it; a null class name with an
		// index gives "nullIndex 3", since null is concatenated as text.
		if (getIndex() > -1) {
			if (string != null && !"".equals(string)) {
				string += "-";
			}
			string += "Index " + getIndex();
		}

		if (getName() != null && !"".equals(getName())) {
			if (string != null && !"".equals(string)) {
				string += "-";
			}
			string += "Name " + getName();
		}

		if (getTitle() != null && !"".equals(getTitle())) {
			if (string != null && !"".equals(string)) {
				string += "-";
			}
			string += "Title \"" + getTitle() + "\"";
		}

		if (getText() != null && !"".equals(getText())) {
			if (string != null && !"".equals(string)) {
				string += "-";
			}
			string += "Text \"" + getText() + "\"";
		}

		if (string == null || "".equals(string)) {
			string = "Empty";
		}
		
		return string;
	}


	/** Returns a summary string representation. */
	public String toSummaryString() {
		String string = getClassName() != null ? getClassName() : "";

		// Strip package name
		int lastIndex = string.lastIndexOf(".");
		if (lastIndex > -1) {
			string = string.substring(lastIndex + 1);
		}

		// Truncate length
		if (string.length() > SUMMARY_STRING_MAX_LENGTH) {
			string = string.substring(0, SUMMARY_STRING_MAX_LENGTH) + "...";
		}

		if (getIndex() > -1) {
			string += "-Index " + getIndex();
		}

		if (getName() != null && !"".equals(getName())) {
			String name = getName();
			if (name.length() > SUMMARY_STRING_MAX_LENGTH) {
				name = name.substring(0, SUMMARY_STRING_MAX_LENGTH) + "...";
			}
			string += "-Name " + name;
		}

		if (getTitle() != null && !"".equals(getTitle())) {
			String title = getTitle();
			if (title.length() > SUMMARY_STRING_MAX_LENGTH) {
				title = title.substring(0, SUMMARY_STRING_MAX_LENGTH) + "...";
			}
			string += "-Title \"" + title + "\"";
		}

		if (getText() != null && !"".equals(getText())) {
			String text = getText();
			if (text.length() > SUMMARY_STRING_MAX_LENGTH) {
				text = text.substring(0, SUMMARY_STRING_MAX_LENGTH) + "...";
			}
			string += "-Text \"" + text + "\"";
		}

		return string;
	}
	
	
	/** Returns a string showing this component's hierarchy. */
	public String toHierarchyString() {
		ComponentId pathToRoot[] = getPathToRoot();
		// asList writes through to the array, so reversing puts the root first and this id last,
		// joined by " \ ".
		List pathToRootList = Arrays.asList(pathToRoot);
		Collections.reverse(pathToRootList);
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < pathToRootList.size(); i++) {
			ComponentId componentId = (ComponentId) pathToRootList.get(i);
			buf.append(componentId.toString());
			if (i + 1 < pathToRootList.size()) {
				buf.append(" \\ ");
			}
		}
		
		return buf.toString();
	}
	
	
	/**
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		// The showing flag is left out while equals compares it, which keeps equal ids at equal
		// hash codes; strict matching and version are used by neither.
		int code = 0;
		if (getClassName() != null) {
			code += getClassName().hashCode();
		}
		code += getIndex();
		if (getName() != null) {
			code += getName().hashCode();
		}
		if (getTitle() != null) {
			code += getTitle().hashCode();
		}
		if (getText() != null) {
			code += getText().hashCode();
		}
		if (getParentId() != null) {
			code += getParentId().hashCode();
		}
		
		return code;
	}
	
	
	/** Compares two <code>ComponentId</code> objects to determine if they are equal. */
	public boolean equals(Object object) {
		if (object instanceof ComponentId) {
			ComponentId another = (ComponentId) object;

			// Class Name
			if (!Objects.equals(another.getClassName(), getClassName())) {
				return false;
			}

			// Name
			if (another.getName() == null && getName() != null) {
				return false;
			} else if (another.getName() != null && getName() == null) {
				return false;
			} else if (another.getName() != null && getName() != null && !another.getName().equals(getName())) {
				return false;
			} 
			
			// Index
			if (another.getIndex() != getIndex()) {
				return false;
			}
			
			// Title
			if (another.getTitle() == null && getTitle() != null) {
				return false;
			} else if (another.getTitle() != null && getTitle() == null) {
				return false;
			} else if (another.getTitle() != null && getTitle() != null && !another.getTitle().equals(getTitle())) {
				return false;
			}
			
			// Text
			if (another.getText() != null && getText() == null) {
				return false;
			} else if (another.getText() == null && getText() != null) {
				return false;
			} else if (another.getText() != null && getText() != null && !another.getText().equals(getText())) {
				return false;
			}

			// Parent Id
			if (another.getParentId() == null && getParentId() != null) {
				return false;
			} else if (another.getParentId() != null && getParentId() == null) {
				return false;
			} else if (another.getParentId() != null && getParentId() != null && !another.getParentId().equals(getParentId())) {
				return false;
			}
			
			// Showing
			if (another.isShowing() != isShowing()) {
				return false;
			}
			
			return true;
		} else {
			return false;
		}
	}


	/** Get the version number of this class definition. */
	public int getVersion() {
		return version;
	}

	
	/** We have values that should be parsed by TestExec. */
	public ComponentId parseInState(TestExec exec) {
		if (exec == null) {
			// The message names textExec although the parameter is exec.
			throw new NullPointerException("textExec is null");
		}

		ComponentId parsedId = null;
		try {
			// Working on a clone leaves this id unchanged; the parent chain is parsed recursively,
			// replacing the cloned parents.
			parsedId = (ComponentId) this.clone();
			parsedId.setClassName(exec.parseInState(getClassName()));
			parsedId.setName(exec.parseInState(getName()));
			parsedId.setTitle(exec.parseInState(getTitle()));
			parsedId.setText(exec.parseInState(getText()));

			ComponentId parentId = parsedId.getParentId();
			if (parentId != null) {
				parsedId.setParentId(parentId.parseInState(exec));
			}
		} catch (CloneNotSupportedException exception) {
			// ignore since this class implements the Cloneable interface
		}

		return parsedId;
	}
	
	

	////////////////////////////////////////////////////////////////////////////
	// Private Methods
	////////////////////////////////////////////////////////////////////////////

	/** Invokes the method using introspection. */
	private static Object invokeMethod(Object object, String methodName, Class[] parameterTypes, Object[] args) {
		if (object == null) {
			throw new NullPointerException("object is null");
		} else if (methodName == null) {
			throw new NullPointerException("methodName is null");
		}

		Class objectClass = object.getClass();
		try {
			Method method = objectClass.getMethod(methodName, parameterTypes);
			if (method == null) {
				return null;
			}
				
			int modifiers = method.getModifiers();
			// Only a public instance method returning String is invoked, so the callers' casts to
			// String hold.
			if (method.getReturnType() != java.lang.String.class || !Modifier.isPublic(modifiers) || Modifier.isStatic(modifiers)) {
				return null;
			} else {
				try {
					return method.invoke(object, args);
				} catch (IllegalAccessException e) {
					// A failing getter is logged and yields null rather than stopping id creation.
					logger.error("An unexpected exception occurred.", e);
					return null;
				} catch (InvocationTargetException e) {
					logger.error("An unexpected exception occurred.", e);
					return null;
				}
			}
		} catch (NoSuchMethodException noSuchMethodException) {
			// Ignore
		}

		return null;
	}
	
}
