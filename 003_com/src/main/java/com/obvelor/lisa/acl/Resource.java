/*
 * Models one access-controlled resource that can own a tree of child resources, and moves it to
 * and from XML. Children are kept one level per list, and addChildResource drops a sibling whose
 * full name and type are already present. hasSubResource searches the whole tree below this node
 * using that same full-name-and-type key. writeXML and fromXML mirror each other: writeXML emits
 * the type as the ordinal in base-2 text and recurses into children, and fromXML rebuilds the node
 * and calls itself on each nested resource element. Lab id, host, port, service name, lab owner
 * and the active flag are not written, so a round trip leaves them at their defaults.
 */
package com.obvelor.lisa.acl;

import com.obvelor.lisa.acl.standards.shared.IResource;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Resource implements IResource {
	@NonNls
	public final static String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";

	private static final long serialVersionUID = 1L;
	protected static final String RESOURCE_TAG = "resource";
	private static final String NAME_TAG = "name";
	private static final String FULLNAME_TAG = "fullname";
	private static final String DESC_TAG = "description";
	private static final String LABID_TAG = "labId";
	private static final String LABNAME_TAG = "labName";
	private static final String TYPE_TAG = "type";
	private static final String LABFULLNAME_TAG = "labFullName";

	private static final String CHILD_RES_TAG = "childResources";

	private boolean isActive = false;

	private String name = "";
	private String description = "";
	/**
	 * Set only through the constructor or setType; writeXML calls ordinal() on it, so it must be
	 * non-null before serializing.
	 */
	private ResourceTypes type;
	/**
	 * The only string field without a default value, so it stays null after fromXML.
	 */
	private String labId;
	private String fullName = "";
	private String labName = "";
	private String labFullName = "";
	private String labOwner = "";
	private String host = "";
	private int port;
	private String serviceName = "";

	//List of sub resource
	private List<IResource> childResources;

	public Resource(String fullName, ResourceTypes type) {
		super();
		this.fullName = fullName;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	@Override
	public ResourceTypes getType() {
		return type;
	}

	public void setType(ResourceTypes type) {
		this.type = type;
	}

	public String getLabId() {
		return labId;
	}

	public void setLabId(String labId) {
		this.labId = labId;
	}

	public String getLabName() {
		return labName;
	}

	public void setLabName(String labName) {
		this.labName = labName;
	}

	public String getLabFullName() {
		return labFullName;
	}

	public void setLabFullName(String labFullName) {
		this.labFullName = labFullName;
	}

	/**
	 * Depth-first search of the child tree. A child matches when its full name equals the
	 * argument's and the types are the same enum constant; otherwise that child's own
	 * hasSubResource is asked. This node itself is never compared, and a null argument or no
	 * children gives false.
	 */
	@Override
	public boolean hasSubResource(IResource resource) {
		if (childResources != null && resource != null) {
			for (IResource childRes : childResources) {
				if ((childRes.getFullName().equals(resource.getFullName())
						&& childRes.getType() == resource.getType())
						|| childRes.hasSubResource(resource))
					return true;
			}
		}

		return false;
	}

	public boolean hasSubResource(String resFullName, ResourceTypes type) {
		// Builds a throwaway probe so the tree walk can reuse the IResource overload; only its
		// full name and type are compared.
		Resource anResource = new Resource(resFullName,type);
		return hasSubResource(anResource);
	}

	/**
	 * Add a child resource. The resource is checked whether it's present into the list so if
	 * it's already present it won't be added.
	 *
	 * @param resource
	 */
	public void addChildResource(Resource resource) {
		// The list is created lazily, so getChildResources returns null until the first add or
		// setChildResources.
		if (childResources == null) {
			childResources = new ArrayList<IResource>();
		}

		if (childResources != null && !childResources.isEmpty()) {
			// Duplicates are checked only against direct children, so of two same-name, same-type
			// resources the first wins and the later one is silently dropped. A deeper descendant
			// with that key does not block the add.
			for (IResource child : childResources) {
				if (resource.getFullName().equals(child.getFullName())
					&& resource.getType() == child.getType())
				return;
			}
			childResources.add(resource);

		} else {
			childResources.add(resource);
		}



	}

	/**
	 * Stores the caller's list itself, so later changes through either reference are shared;
	 * passing null clears the children.
	 */
	public void setChildResources(List<IResource> resources) {
		this.childResources = resources;
	}

	@Override
	public List<IResource> getChildResources() {

		return childResources;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append(""+fullName+"\n");

		if(childResources != null) {
			// Only direct children are listed, one full name per line after a localized heading;
			// non-Resource children are skipped.
			str.append(ModuleACL.resources.get("autogen.acl.Activity.str.3")); //$NON-NLS-1$
			for(IResource anResource : childResources) {
				if(anResource instanceof Resource)
					str.append(""+anResource.getFullName()+"\n");
			}
		}

		return str.toString();
	}

	public void writeXML(PrintWriter out) {
		XMLUtils.streamOpenTag(out, RESOURCE_TAG);
		XMLUtils.streamTagAndChild(out, NAME_TAG, this.name);
		XMLUtils.streamTagAndChild(out, FULLNAME_TAG, this.fullName);
		XMLUtils.streamTagAndChild(out, DESC_TAG, this.description);
		// The type is written as the enum ordinal in base 2; for example, ordinal 5 becomes "101",
		// which fromXML parses back into 5.
		XMLUtils.streamTagAndChild(out, TYPE_TAG, Integer.toBinaryString(this.type.ordinal()));
		XMLUtils.streamTagAndChild(out, LABNAME_TAG, this.labName);
		XMLUtils.streamTagAndChild(out, LABFULLNAME_TAG, this.labFullName);

		// The childResources element is always emitted, empty when there are no children. Each
		// Resource child writes its own full subtree here, while other IResource implementations
		// are left out.
		XMLUtils.streamOpenTag(out, CHILD_RES_TAG);
		if(this.childResources != null) {
			for(IResource anResource : this.childResources) {
				if(anResource instanceof Resource)
					((Resource)anResource).writeXML(out);
			}
		}
		XMLUtils.streamCloseTag(out, CHILD_RES_TAG);

		XMLUtils.streamCloseTag(out, RESOURCE_TAG);
	}

	/**
	 * Linear scan over the enum constants; an ordinal that is not found, such as a negative
	 * number, maps to the fallback below.
	 */
	public static ResourceTypes getResourceTypeByOrdinal(int ordinal) {
		for(ResourceTypes resType : ResourceTypes.values()){
			if(resType.ordinal() == ordinal)
				return resType;
		}

		return ResourceTypes.RESOURCE_TYPE_DCM; //unknown ordinal falls back to DCM
	}

	public static Resource fromXML(Element element) {
		String name = XMLUtils.findChildGetItsText(element, NAME_TAG);
		String fullName = XMLUtils.findChildGetItsText(element, FULLNAME_TAG);
		String description = XMLUtils.findChildGetItsText(element, DESC_TAG);
		String type = XMLUtils.findChildGetItsText(element, TYPE_TAG);
		XMLUtils.findChildGetItsText(element, LABID_TAG);
		String labName = XMLUtils.findChildGetItsText(element, LABNAME_TAG);
		String labFullName = XMLUtils.findChildGetItsText(element, LABFULLNAME_TAG);
		// The type text is parsed in base 2, matching what writeXML writes.
		Resource resource = new Resource(fullName,getResourceTypeByOrdinal(Integer.parseInt(type, 2)));
		resource.setName(name);
		resource.setLabName(labName);
		resource.setLabFullName(labFullName);
		resource.setDescription(description);

		//Get Child resources
		NodeList nl = element.getElementsByTagName(CHILD_RES_TAG);
		// getElementsByTagName searches all descendants in document order, so item(0) is this
		// resource's own childResources element, because nested ones lie inside it. Without that
		// element, childResources stays null.
		if (nl != null && nl.item(0) != null) {
			Element actsN = (Element) nl.item(0);
			// Only direct resource children are taken here; grandchildren are added by their own
			// recursive parse one level down.
			for (Element cn : XMLUtils.findChildElements(actsN, Resource.RESOURCE_TAG)) {
				// Going through addChildResource means duplicate siblings in the XML collapse to
				// the first one.
				resource.addChildResource(Resource.fromXML(cn));
			}
		}

		return resource;
	}

	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}

	public boolean isActive() {
		return isActive;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getHost() {
		return host;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getPort() {
		return port;
	}

	public void setLabOwner(String labOwner) {
		this.labOwner = labOwner;
	}

	public String getLabOwner() {
		return labOwner;
	}
}
