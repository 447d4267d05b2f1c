package com.obvelor.lisa.swing.common;

import com.obvelor.lisa.remoteproxy.common.RemoteObjectProperty;
import com.obvelor.lisa.swing.common.id.ComponentId;
import com.obvelor.lisa.swing.common.id.ComponentIdFactory;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Contains information about a component.  Provides a mechanism to
 * serialize information about a component from a remote process to a 
 * client application running in a different process.  For example, get
 * name, location, size, and properties for a component.
 */
public class ComponentInfo implements Serializable, Cloneable {
    /**
     * Fixed so instances serialized by the other process still deserialize here; changing it
     * breaks compatibility across processes.
     */
    private static final long serialVersionUID = 2988256882201365440L;

    /**
     * Travels with the serialized form so the receiving side can tell which layout it got.
     */
    private int version = 2;
    
    /** Component id */
    private ComponentId componentId;

    /** Component properties */
    private RemoteObjectProperty[] properties;

    /** Component image */
    private byte[] componentImage;
    /**
     * Holds only ComponentInfo entries; addChild drops nulls.
     */
    private List children = new ArrayList();
    private boolean childrenPopulated;

    /** Weak reference to component */
    private transient WeakReference componentReference;
    
    /**
     * A null component leaves every field unset, so the id is null and there are no children. With
     * populateChildren true the whole subtree is walked recursively, owned windows first, then
     * contained components.
     */
    public ComponentInfo(Component component, boolean populateChildren) {
        if (component != null) {
            componentReference = new WeakReference(component);
            componentId = ComponentIdFactory.createComponentId(component);
            
            setChildrenPopulated(populateChildren);
            if (populateChildren) {
		    	// Add all windows owned by this window as children
		    	if(component instanceof Window){
		    		Window window = (Window)component;
		    		Window[] children = window.getOwnedWindows();
		    		for(int i = 0; i < children.length; i++){
		    			// Owned windows are not container children, so without this step dialogs
		    			// owned by a frame would be missing from the tree.
		    			this.addChild(new ComponentInfo(children[i], populateChildren));
		    		}
		    	}
            	
                if (component instanceof Container) {
                    // Add all children of this component 
                    Container container = (Container) component;
                    int count = container.getComponentCount();
		    		for (int i = 0; i < count; i++) {
			     		   this.addChild(new ComponentInfo(container.getComponent(i), populateChildren));
			    	}
                }
            }
        }
    }
    
    /**
     * Retrieves the properties of the component.  If the method was invoked
     * from a remote process, then it will only have the properties found
     * at the instant of the call.
     */
    public RemoteObjectProperty[]  getComponentProperties() {
        if (properties != null) {
            // Returns a copy of the array so callers cannot reorder it; the property objects
            // themselves are shared.
            return properties.clone();
        } else {
            return null;
        }
    }
    public void setComponentProperties(RemoteObjectProperty[] properties) {
        this.properties = properties;
    }
    
    public ComponentId getComponentId() {
        return componentId;
    }
    
    /**
     * Retrieve the image of this component
     */
    public byte[] getComponentImage() {
        return componentImage;
    }
    public void setComponentImage(byte[] componentImage) {
        this.componentImage = componentImage;
    }
    
    
    public boolean isChildrenPopulated() {
        return childrenPopulated;
    }
    public void setChildrenPopulated(boolean childrenPopulated) {
        this.childrenPopulated = childrenPopulated;
    }

    public WeakReference getComponentReference() {
        return componentReference;
    }

    /**
     * Add a child to list of children
     */
    public void addChild(ComponentInfo componentInfo) {
        if (componentInfo == null) {
            return;
        }
        children.add(componentInfo);
    }
    
    /**
     * Return the number of children
     */
    public int getChildCount() {
        return children.size();
    }

    /**
     * Return a child using index into list of children
     */
    public ComponentInfo getChildAt(int index) {
        return (ComponentInfo) children.get(index);
    }

    /**
     * Retrieve index of component info object
     */
    public int indexOfChild(ComponentInfo componentInfo) {
        return children.indexOf(componentInfo);
    }
    
    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // Identity, hashing and display all depend on the component id only, so two infos for the
        // same id are equal even if their properties or children differ.
        return (componentId != null) ? componentId.toString() : "null";
    }
    
    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        return (componentId != null) ? componentId.hashCode() : 0;
    }
    
    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj)
    {
        if (obj == null || !(obj instanceof ComponentInfo)) {
            return false;
        }
        
        ComponentInfo another = (ComponentInfo) obj;
        ComponentId anotherId = another.getComponentId();
        if (anotherId == null) {
            // Two infos with null ids are equal, matching hashCode returning 0 for both.
            return this.getComponentId() == null;
        }
        return anotherId.equals(this.getComponentId());
    }

    /**
     * Retrieve version
     */
	public int getVersion() {
		return version;
	}
    
	public Object clone() throws CloneNotSupportedException
	{
		// The clone gets its own id, but the children list, properties and image are shared with
		// the original.
		ComponentInfo clone = (ComponentInfo) super.clone();
		if (clone.componentId != null) {
			clone.componentId = (ComponentId) clone.componentId.clone();
		}
		return clone;
	}

}
