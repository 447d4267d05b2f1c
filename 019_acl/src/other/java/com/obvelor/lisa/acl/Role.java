package com.obvelor.lisa.acl;

import com.obvelor.lisa.acl.standards.IRole;
import com.obvelor.lisa.acl.standards.permissions.shared.IActivity;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Role implementation.
 */
public class Role implements IRole {
  
  /*used for a Serializable Class */
  private static final long serialVersionUID = 1L;

  /*XML Tag */
  protected static final String ROLE_TAG = "role";

  /*XML Tag */
  private static final String ACTIVITIES_TAG = "activities";

  /*XML Tag */
  private static final String NAME_TAG = "name";

  /*XML Tag */
  private static final String DESC_TAG = "description";

  private String name;
  private String	description;

  private List<IActivity> activities = null;

  /**
   * Ordinal is not written to or read from XML, so it is lost on a round trip.
   */
  private int ordinal;
  
  /**
   * Get the name of the role
   * 
   * @return name of the role
   */
  public String getName() {
    return name;
  }

  /**
   * Set the name of the role
   * 
   * @param name - name of the role
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * Add an activity to the role's activity
   * 
   * @param activity - role activity
   */
  public void addActivity(Activity activity) {
    if (activities == null) activities = new ArrayList<IActivity>();

    activities.add(activity);
  }

  /**
   * Remove the given activity from activities
   * 
   * @param activity 
   */
  public void removeActivity(Activity activity) {
    if (activities == null) return;

    // Tries equality removal first; if that finds nothing, every entry with the same name is
    // removed.
    if (activities.contains(activity)) {
      activities.remove(activity);
    } else {
      // Iterator removal is needed here because the list is changed while it is walked.
      for (Iterator<IActivity> it = activities.iterator(); it.hasNext();) {
        IActivity act = it.next();
        if (act.getName().equals(activity.getName())) {
          it.remove();
        }
      }
    }
  }

  /**
   * Set the list of activities
   * 
   * @param activities - list of role activities
   */
  public void setActivities(List<IActivity> activities) {
    this.activities = activities;
  }

  /**
   * Get the list of activities
   * 
   * @return list of activities
   */
  public List<IActivity> getActivities() {
    return this.activities;
  }

  /**
   * Checks whether the role can perform an activity
   * 
   * @param activity - activity
   * 
   * @return true if can perform an activity
   */
  public boolean canPerformActivity(IActivity activity) {
    // A role with no activity list permits nothing.
    if (activities == null) return false;

    for (IActivity anActivity: getActivities()) {
      // An activity is permitted if a held activity has the same name or holds it somewhere in its
      // child tree.
      if (anActivity.getName().equals(activity.getName()) || anActivity.hasSubActivity(activity)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Checks whether the role can perform an activity by its name
   * 
   * @param activityName - activity name
   * 
   * @return true if the role can perform an activity
   */
  public boolean canPerformActivity(String activityName) {
    if (activities == null) return false;

    for (IActivity anActivity: getActivities()) {
      // A probe activity carrying only the name is made for each entry so that the sub-activity
      // search can be reused.
      Activity activity = new Activity();
      activity.setName(activityName);
      if (anActivity.getName().equals(activityName) || anActivity.hasSubActivity(activity)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Get an activity by its name
   * 
   * @param activityName - activity name
   * 
   * @return activity with the given name
   */
  IActivity getActivityWithName(String activityName) {
    if (activities == null) return null;

    for (IActivity anActivity : getActivities()) {
      Activity activity = new Activity();
      activity.setName(activityName);
      // Names are trimmed on both sides here but not in canPerformActivity; a hit in a child tree
      // returns the top-level activity that holds it, not the child.
      if (anActivity.getName().trim().equals(activityName.trim())  || anActivity.hasSubActivity(activity)) {
        return anActivity;
      }
    }

    return null;
  }

  /**
   * Set the description of the role
   * 
   * @param description - description
   */
  public void setDescription(String description) {
    this.description = description;
  }

  /**
   * Get the description of the role
   * 
   * @return description
   */
  public String getDescription() {
    return this.description;
  }

  /**
   * Stream the role to the output
   * 
   * @param out - output
   */
  public void writeXML(PrintWriter out) {
    XMLUtils.streamOpenTag(out, ROLE_TAG);
    XMLUtils.streamTagAndChild(out, NAME_TAG, this.name);
    XMLUtils.streamTagAndChild(out, DESC_TAG, this.description);

    XMLUtils.streamOpenTag(out, ACTIVITIES_TAG);

    // An empty activities element is still written when the list is null, so the reader always
    // finds the tag.
    if (activities != null) {
      for (IActivity anActivity: getActivities()) {
        if (anActivity instanceof Activity) {
          ((Activity) anActivity).writeXML(out);
        }
      }
    }
    XMLUtils.streamCloseTag(out, ACTIVITIES_TAG);
    XMLUtils.streamCloseTag(out, ROLE_TAG);
  }

  /**
   * Create a new role based on a XML element
   * 
   * @param element - element
   * 
   * @return new role based on a XML element
   */
  public static Role fromXML(Element element) {
    Role role = new Role();

    String value = XMLUtils.findChildGetItsText(element, NAME_TAG);
    role.name = value;

    value = XMLUtils.findChildGetItsText(element, DESC_TAG);
    role.description = value;

    NodeList nl = element.getElementsByTagName(ACTIVITIES_TAG);
    if (nl != null && nl.item(0) != null) {
      Element actsN = (Element) nl.item(0);
      // Only direct children are added to the role as top-level activities; nested child
      // activities belong to their own parent.
      for (Element cn : XMLUtils.findChildElements(actsN, Activity.ACTIVITY_TAG)) {
        role.addActivity(Activity.fromXML(cn));
      }
    }

    return role;
  }

  /**
   * Set the ordinal of the role
   */
  public void setOrdinal(int ordinal) {
  	this.ordinal = ordinal;
  }

  /**
   * Get the ordinal of the role
   */
  public int getOrdinal() {
  	return ordinal;
  }

}
