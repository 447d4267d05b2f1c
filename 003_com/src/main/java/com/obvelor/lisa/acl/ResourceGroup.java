/*
 * Holds a named, described set of top-level resources and answers whether a given resource is
 * covered by the group, either as a member or anywhere in a member's child tree. Matching is by
 * full name plus type throughout, and each member's hasSubResource does the tree search. writeXML
 * and fromXML mirror each other and hand each member to Resource's own XML methods.
 */
package com.obvelor.lisa.acl;

import com.obvelor.lisa.acl.standards.shared.IResource;
import com.obvelor.lisa.acl.standards.shared.IResource.ResourceTypes;
import com.obvelor.lisa.acl.standards.shared.IResourceGroup;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ResourceGroup implements IResourceGroup {
	@NonNls
	public final static String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";

	private static final long serialVersionUID = 1L;
	protected static final String RESOURCEGROUP_TAG = "resourceGroup";
	private static final String RESOURCES_TAG = "resources";
	private static final String NAME_TAG = "name";
	private static final String DESC_TAG = "description";

	private String name;
	private String description;
	private List<IResource> resources;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The list is created lazily. There is no duplicate check here, unlike
	 * Resource.addChildResource, so the same resource can be added twice.
	 */
	public void addResource(Resource resource) {
		if(resources == null)
			resources = new ArrayList<IResource>();

		resources.add(resource);
	}

	public void removeResource(Resource resource) {
		if (resources != null) {
			// contains and remove go through equals, and remove drops only the first equal entry.
			// When no entry is equal, every entry with the same full name and type is removed
			// instead, through the iterator so the list can change during the walk.
			if (resources.contains(resource)) {
				resources.remove(resource);
			}
			else {
				for(Iterator<IResource> it = resources.iterator(); it.hasNext();) {
					IResource res = it.next();
					if(res.getFullName().equals(resource.getFullName())
							&& res.getType() == resource.getType())
						it.remove(); //Remove the resource with the same name and type
				}
			}
		}
	}

	public void setResources(List<IResource> resources) {
		this.resources = resources;
	}

	@Override
	public List<IResource> getResources() {
		return resources;
	}

	/**
	 * True when a member has the same full name and type, or when the resource lies anywhere under
	 * a member; false when the group has no resource list.
	 */
	public boolean canPerformResource(IResource resource) {
		if (resources != null) {
			for (IResource anRes : resources) {
				if((anRes.getFullName().equals(resource.getFullName())
						&& anRes.getType() == resource.getType())
						|| anRes.hasSubResource(resource))
					return true;
			}
		}

		return false;
	}

	public boolean canPerformResource(String resFullName, ResourceTypes type) {
		if (resources != null) {
			for (IResource anResource : resources) {
				// The probe carries only the name and type, which is all that hasSubResource and
				// the type comparison read.
				Resource resource = new Resource(resFullName,type);
				if ((anResource.getFullName().equals(resFullName)
					&& anResource.getType() == resource.getType())
					|| anResource.hasSubResource(resource))
					return true;
			}
		}

		return false;
	}

	/**
	 * Returns the resource with the requested name and type. Otherwise return null
	 * @param resFullName
	 * @param type
	 * @return
	 */
	public IResource getResourceWithName(String resFullName, ResourceTypes type) {
		if (resources != null) {
			for(IResource anResource : resources) {
				Resource resource = new Resource(resFullName,type);
				// Direct matches ignore surrounding whitespace on both names, but the subtree
				// search compares exact names. Either way the value returned is the top-level
				// member, not the nested resource that matched.
				if ((anResource.getFullName().trim().equals(resFullName.trim())
					&& anResource.getType() == resource.getType())
					|| anResource.hasSubResource(resource))
					return anResource;
			}
		}

		return null;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void writeXML(PrintWriter out) {
		XMLUtils.streamOpenTag(out, RESOURCEGROUP_TAG);
		XMLUtils.streamTagAndChild(out, NAME_TAG, this.name);
		XMLUtils.streamTagAndChild(out, DESC_TAG, this.description);

		XMLUtils.streamOpenTag(out, RESOURCES_TAG);
		// The resources element is always written, empty when the group has none.
		if(this.resources != null) {
			for(IResource anResource : this.resources) {
				if(anResource instanceof Resource)
					((Resource)anResource).writeXML(out);
			}
		}
		XMLUtils.streamCloseTag(out, RESOURCES_TAG);

		XMLUtils.streamCloseTag(out, RESOURCEGROUP_TAG);
	}

	public static ResourceGroup fromXML(Element element) {
		ResourceGroup resourceGroup = new ResourceGroup();
		resourceGroup.name = XMLUtils.findChildGetItsText(element, NAME_TAG);
		resourceGroup.description = XMLUtils.findChildGetItsText(element, DESC_TAG);

		//Get Resources
		NodeList nl = element.getElementsByTagName(RESOURCES_TAG);
		// As in Resource.fromXML, item(0) is this group's own resources element, the first in
		// document order. Without it, the resource list stays null.
		if (nl != null && nl.item(0) != null) {
			Element actsN = (Element) nl.item(0);
			// Only direct resource children are members; nested child resources stay under their parent.
			for (Element cn : XMLUtils.findChildElements(actsN, Resource.RESOURCE_TAG)) {
				resourceGroup.addResource(Resource.fromXML(cn));
			}
		}
		return resourceGroup;
	}
}
