/*
 * Describes a role as a named set of activities plus a list of resource groups, and answers
 * whether the role grants a given activity by name, either directly or through each activity's own
 * hasSubActivity. Only id, name, description and activities are written by writeXML and read back
 * by fromXML; the ordinal and resource groups are not serialized.
 */
package com.obvelor.lisa.acl;

import com.obvelor.lisa.acl.standards.permissions.shared.IActivity;
import com.obvelor.lisa.acl.standards.shared.IResourceGroup;
import com.obvelor.lisa.acl.standards.shared.IRole;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Role implements IRole {
	@NonNls
	public final static String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";

	private static final long serialVersionUID = 1L;
	protected static final String ROLE_TAG = "role";
	private static final String ACTIVITIES_TAG = "activities";
	private static final String NAME_TAG = "name";
	private static final String DESC_TAG = "description";
	private static final String ID_TAG = "id";

	/**
	 * -1 marks a role without an id; fromXML uses the same value when the id element is missing.
	 */
	private int id = -1;
	private String name;
	private String description;
	private List<IActivity> activities;
	private int ordinal;

	private List<IResourceGroup> resourceGroups;

	public Role() {
		super();
	}

	public Role(int id, String name, String description, int ordinal) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.ordinal = ordinal;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The list is created lazily. There is no duplicate check, so the same activity can appear
	 * twice.
	 */
	public void addActivity(Activity activity) {
		if(activities == null)
			activities = new ArrayList<IActivity>();

		activities.add(activity);
	}

	public void removeActivity(Activity activity) {
		if (activities != null) {
			// Same two-step removal as ResourceGroup.removeResource, except that the fallback
			// matches on activity name alone.
			if (activities.contains(activity)) {
				activities.remove(activity);
			}
			else {
				for(Iterator<IActivity> it = activities.iterator(); it.hasNext();) {
					IActivity act = it.next();
					if(act.getName().equals(activity.getName()))
						it.remove(); //Remove the activity with the same name
				}
			}
		}
	}

	public void setActivities(List<IActivity> activities) {
		this.activities = activities;
	}

	@Override
	public List<IActivity> getActivities() {
		return activities;
	}

	/**
	 * True when a direct activity has the same name, or when a direct activity's hasSubActivity
	 * accepts the argument; false when the role has no activity list.
	 */
	public boolean canPerformActivity(IActivity activity) {
		if (activities != null) {
			for (IActivity anActivity : this.getActivities()) {
				if(anActivity.getName().equals(activity.getName()) || anActivity.hasSubActivity(activity))
					return true;
			}
		}

		return false;
	}

	public boolean canPerformActivity(String activityName) {
		if (activities != null) {
			// A probe Activity carrying just the name, so the same hasSubActivity check as in the
			// IActivity overload can be used.
			Activity activity = new Activity();
			activity.setName(activityName);

			for (IActivity anActivity : getActivities()) {
				if (anActivity.getName().equals(activityName) || anActivity.hasSubActivity(activity)) {
					return true;
				}
			}
		}

		return false;
	}
	/**
	 * Returns the activity with the requested name Otherwise return null
	 * @param activityName
	 * @return
	 */
	IActivity getActivityWithName(String activityName) {
		// Direct matches trim both names. The result is the top-level activity that matched or
		// contains the match, not the nested one.
		if (activities != null) {
			Activity activity = new Activity();
			activity.setName(activityName);
			for(IActivity anActivity : this.getActivities()) {
				if(anActivity.getName().trim().equals(activityName.trim())
						|| anActivity.hasSubActivity(activity))
					return anActivity;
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
		XMLUtils.streamOpenTag(out, ROLE_TAG);
		// The id is written as decimal text, so -1 round-trips through fromXML.
		XMLUtils.streamTagAndChild(out, ID_TAG, Integer.toString(this.id));
		XMLUtils.streamTagAndChild(out, NAME_TAG, this.name);
		XMLUtils.streamTagAndChild(out, DESC_TAG, this.description);

		XMLUtils.streamOpenTag(out, ACTIVITIES_TAG);
		if(this.activities != null) {
			for(IActivity anActivity : this.getActivities()) {
				if(anActivity instanceof Activity)
					((Activity)anActivity).writeXML(out);
			}
		}
		XMLUtils.streamCloseTag(out, ACTIVITIES_TAG);

		XMLUtils.streamCloseTag(out, ROLE_TAG);
	}

	public static Role fromXML(Element element) {
		Role role = new Role();
		// A missing id element gives the default "-1"; non-numeric text throws
		// NumberFormatException out of fromXML.
		role.id = Integer.parseInt(XMLUtils.findChildGetItsText(element, ID_TAG, "-1"));
		role.name = XMLUtils.findChildGetItsText(element, NAME_TAG);
		role.description = XMLUtils.findChildGetItsText(element, DESC_TAG);

		//Get activities
		NodeList nl = element.getElementsByTagName(ACTIVITIES_TAG);
		// item(0) is the role's own activities element, the first in document order, since any
		// nested one lies inside it.
		if (nl != null && nl.item(0) != null) {
			Element actsN = (Element) nl.item(0);
			// Only direct activity children are taken; nested activities stay under their parent.
			for (Element cn : XMLUtils.findChildElements(actsN, "activity")) {
				role.addActivity(Activity.fromXML(cn));
			}
		}

		return role;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setOrdinal( int ordinal ) {
		this.ordinal = ordinal;
	}

	public int getOrdinal() {
		return ordinal;
	}

	/**
	 * Resource groups are held only in memory and writeXML leaves them out; there is no duplicate
	 * check.
	 */
	public void addResourceGroup(ResourceGroup resourceGroup) {
		if(resourceGroups == null)
			resourceGroups = new ArrayList<IResourceGroup>();

		resourceGroups.add(resourceGroup);
	}

	public List<IResourceGroup> getResourceGroups() {
		return resourceGroups;
	}
}
