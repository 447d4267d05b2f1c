package com.obvelor.lisa.acl;

import com.obvelor.lisa.acl.standards.permissions.shared.ActivityListItem;
import com.obvelor.lisa.acl.standards.permissions.shared.CustomActivityInfo;
import com.obvelor.lisa.acl.standards.permissions.shared.IActivity;
import com.obvelor.lisa.acl.standards.permissions.shared.IActivityNumericLimit;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Activity implementation.
 */
public class Activity implements IActivity {

  /*USed for a Serializable Class */
  private static final long serialVersionUID = 1L;
  
  /*XML Tag */
  protected static final String ACTIVITY_TAG = "activity";
  
  /*XML Tag */
  private static final String NAME_TAG = "name";
  
  /*XML Tag */
  private static final String DESC_TAG = "description";
  
  /*XML Tag */
  private static final String CHILD_ACT_TAG = "childActivities";
  
  /*XML Tag */
  private static final String NUMERICS_TAG = "numericLimits";
  
  /*XML Tag */
  private static final String NUMERIC_TAG = "numericLimits";
  
  /*XML Tag */
  private static final String LIMIT_NAME = "limitName";
  
  /*XML Tag */
  private static final String LIMIT_VALUE = "limitValue";
  
  /*XML Tag */
  private static final String LIST_ITEMS_TAG = "listItems";
  
  /*XML Tag */
  private static final String LIST_ITEM_TAG = "listItem";
  
  private String name;
  private String description;
  
  private List<IActivity>	childActivities = null;
  private List<ActivityListItem> activityItems;
  private List<IActivityNumericLimit> numericLimitslist;
    
  private CustomActivityInfo customActivityInfo;
  
  /* (non-Javadoc)
   * @see com.obvelor.lisa.acl.standards.permissions.shared.IActivity#getName()
   */
  public String getName() {
    return name;
  }

  /**
   * Set the name of the activity
   * 
   * @param name - activity name
   */
  public void setName(String name) {
    this.name = name;
  }

  /* (non-Javadoc)
   * @see com.obvelor.lisa.acl.standards.permissions.shared.IActivity#hasSubActivity(com.obvelor.lisa.acl.standards.permissions.shared.IActivity)
   */
  public boolean hasSubActivity(IActivity activity) {
    // A null argument or an activity with no children yields false rather than throwing.
    if (childActivities == null || activity == null) return false;
    
    for (IActivity childAct: childActivities) {
      // Matching is by name only and recurses through every level of children, so a grandchild
      // with the same name counts as a sub-activity.
      if (childAct.getName().equals(activity.getName()) || childAct.hasSubActivity(activity)) return true;
    }
    
    return false;
  }
  
  /**
   * Has a sub-activity with the given name
   * 
   * @param activityName - activity name
   * 
   * @return true if there is a sub-activity with the given name, otherwise false
   */
  public boolean hasSubActivity(String activityName) {
    // Wraps the name in a throwaway activity so the name-based recursive search can be reused.
    Activity anActivity = new Activity();
    anActivity.setName(activityName);

    return hasSubActivity(anActivity);
  }
  
  /**
   * Add a child activity if the given activity is not already assigned
   * 
   * @param activity - a child activity
   */
  public void addChildActivity(Activity activity) {
    // Children are added with no duplicate names; a second child with an already used name is
    // silently dropped.
    if (childActivities == null) childActivities = new ArrayList<IActivity>();
    
    if (childActivities != null && !childActivities.isEmpty()) {
      for (IActivity child: childActivities) {
        if (activity.getName().equals(child.getName())) return;
      }
      childActivities.add(activity);
    } else {
      childActivities.add(activity);
    }
  }
  
  /**
   * Set the list of child activities
   * 
   * @param activities - list of child activities
   */
  public void setChildActivities(List<IActivity> activities) {
    this.childActivities = activities;
  }
  
  /**
   * Get the list of child activities
   * 
   * @return list of child activities
   */
  public List<IActivity> getChildActivities() {
    return this.childActivities;
  }
  
  /**
   * Get the list of activity items
   * 
   * @return list of activity items
   */
  public List<ActivityListItem> getActivityItems() {
    return this.activityItems;
  }
  
  /**
   * Add the activity item to the list of items
   * 
   * @param activityItem - activity item
   */
  public void addActivityItem(ActivityListItem activityItem) {
    if (activityItems == null) {
      activityItems = new ArrayList<ActivityListItem>();
    }
    activityItems.add(activityItem);
    
  }
  
  /**
   * Set the list of activity items
   * 
   * @param activityItems - list of activity items
   */
  protected void setActivityItems(List<ActivityListItem> activityItems) {
    this.activityItems = activityItems;
  }
  
  /**
   * Set the description of the activity
   * 
   * @param description - activity description
   */
  public void setDescription(String description) {
    this.description = description;
  }
  
  /**
   *  Get the description of the activity
   * 
   * @return activity description
   */
  public String getDescription() {
    return this.description;
  }
  
  /**
   * Get the list of activity numeric limits
   * 
   * @return list of activity numeric limits
   */
  public List<IActivityNumericLimit> getNumericLimits() {
    return this.numericLimitslist;
  }
  
  /**
   * Add a numeric limit of the activity
   * 
   * @param numericLimit - activity numeric limit
   */
  public void addNumericLimit(IActivityNumericLimit numericLimit) {
    if (numericLimitslist == null) numericLimitslist = new ArrayList<IActivityNumericLimit>();
    numericLimitslist.add(numericLimit);
  }
  
  /**
   * Get the numeric limit of the activity for a given type
   * 
   * @param act
   * @param numericLimit
   * @return the numeric limit of the activity for a given type, or Integer.MIN_VALUE if there is none
   */
  public static int getNumericLimitForType(IActivity act, IActivityNumericLimit numericLimit) {
    // Integer.MIN_VALUE doubles as the "no limit found" marker, so a real limit must never take
    // that value.
    int numericValue = Integer.MIN_VALUE;
    
    if (act.getNumericLimits() == null || act.getNumericLimits().isEmpty()) return numericValue;
    
    for (IActivityNumericLimit actLimit: act.getNumericLimits()) {
      // Only the first limit with a matching name is returned; later duplicates are ignored.
      if (actLimit.getName().equals(numericLimit.getName())) {
        numericValue = actLimit.getLimit();
        break;
      }
    }
    
    return numericValue;
  }
  
  /**
   * Set the custom activity information
   * 
   * @param customActivityInfo - The custom activity information
   */
  public void setCustomActivityInfo(CustomActivityInfo customActivityInfo) {
    this.customActivityInfo = customActivityInfo;
  }
  
  /**
   * Get the custom activity information
   * 
   * @return custom activity information
   */
  public CustomActivityInfo getCustomActivityInfo() {
    return this.customActivityInfo;
  }
  
  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    StringBuilder str = new StringBuilder();
    
    str.append("Name = " + this.name + "\n");
    if (this.childActivities != null) {
      str.append("    Child Activities: \n");
      for (IActivity anActivity: this.childActivities) {
        // Children that are not Activity instances are skipped, so only this class's children show
        // in the text.
        if (anActivity instanceof Activity) {
          str.append("        " + anActivity.getName() + "\n");
        }
      }
    }
    if ((this.numericLimitslist != null)) {
      str.append("    Numeric Limits: \n");
      for (IActivityNumericLimit nLimit: this.numericLimitslist) {
          str.append("        " + nLimit.getName() + " - " + nLimit.getLimit() + "\n");
      }
    }
    
    if ((this.activityItems != null)) {
      str.append("    List Items: \n");
      for (ActivityListItem item: this.activityItems) {
        str.append("        " + item.getName() + "\n");
      }
    }
    
    return str.toString();
  }
  
  /**
   * Stream the activity to the output
   * 
   * @param out - output
   */
  public void writeXML(PrintWriter out) {
    XMLUtils.streamOpenTag(out, ACTIVITY_TAG);
    XMLUtils.streamTagAndChild(out, NAME_TAG, this.name);
    XMLUtils.streamTagAndChild(out, DESC_TAG, this.description);
    
    XMLUtils.streamOpenTag(out, CHILD_ACT_TAG);
    if (this.childActivities != null) {
      for (IActivity anActivity: this.childActivities) {
        // Only Activity children are written; other IActivity implementations are left out of the
        // XML.
        if (anActivity instanceof Activity) {
          ((Activity)anActivity).writeXML(out);
        }
      }
    }
    XMLUtils.streamCloseTag(out, CHILD_ACT_TAG);
    
    // NUMERICS_TAG and NUMERIC_TAG hold the same text, so each limit is nested inside an element
    // of the same name as its container.
    XMLUtils.streamOpenTag(out, NUMERICS_TAG);
    if (this.numericLimitslist != null) {
      for (IActivityNumericLimit nLimit: this.numericLimitslist) {
        XMLUtils.streamOpenTag(out, NUMERIC_TAG);
        XMLUtils.streamTagAndChild(out, LIMIT_NAME, nLimit.getName());
        XMLUtils.streamTagAndChild(out, LIMIT_VALUE, Integer.toString(nLimit.getLimit()));
        XMLUtils.streamCloseTag(out, NUMERIC_TAG);
      }
    }
    XMLUtils.streamCloseTag(out, NUMERICS_TAG);
    
    XMLUtils.streamOpenTag(out, LIST_ITEMS_TAG);
    if (this.activityItems != null) {
      for (ActivityListItem item: this.activityItems) {
        XMLUtils.streamOpenTag(out, LIST_ITEM_TAG);
        XMLUtils.streamTagAndChild(out, NAME_TAG, item.getName());
        XMLUtils.streamTagAndChild(out, DESC_TAG, item.getDescription());
        XMLUtils.streamCloseTag(out, LIST_ITEM_TAG);
      }
    }
    XMLUtils.streamCloseTag(out, LIST_ITEMS_TAG);
    
    XMLUtils.streamCloseTag(out, ACTIVITY_TAG);
  }
  
  /**
   * Create a new activity based on the given XMl element
   * 
   * @param element - XML element
   * 
   * @return new activity
   */
  public static Activity fromXML(Element element) {
    Activity activity = new Activity();
    
    activity.name = XMLUtils.findChildGetItsText(element, NAME_TAG);
    
    activity.description = XMLUtils.findChildGetItsText(element, DESC_TAG);
    
    // getElementsByTagName searches all descendants, so the first match may belong to a nested
    // child activity when this element has none of its own.
    NodeList nl = element.getElementsByTagName(CHILD_ACT_TAG);
    if (nl != null && nl.item(0) != null) {
      Element actsN = (Element) nl.item(0);
      // Only activities directly inside this list are added here; nested ones are handled by
      // their own parent.
      for (Element cn : XMLUtils.findChildElements(actsN, ACTIVITY_TAG)) {
        activity.addChildActivity(fromXML(cn));
      }
    }
    
    Element nElem = XMLUtils.findChildElement(element, NUMERICS_TAG);
    if (nElem != null) {
      // Since the container and item tags share a name, the search finds the nested item elements
      // themselves; the container is never returned as its own descendant.
      NodeList rnl = nElem.getElementsByTagName(NUMERIC_TAG);
      if (rnl != null && rnl.getLength() > 0) {
        for (int i = 0; i < rnl.getLength(); i++) {
          Node cn = rnl.item(i);
          
          String limitName = XMLUtils.findChildGetItsText((Element) cn, LIMIT_NAME);
          String limitValue = XMLUtils.findChildGetItsText((Element) cn, LIMIT_VALUE);
          
          // A missing or non-numeric value leaves Integer.MIN_VALUE, and the check below then
          // drops that limit.
          int value = Integer.MIN_VALUE;
          try {
            value = Integer.parseInt(limitValue);
          } catch (NumberFormatException exp) {
            //Do nothing
          }
          // Entries without a name, or whose value could not be read, are skipped rather than
          // stored.
          if (limitName != null && value > Integer.MIN_VALUE) {
          	activity.addNumericLimit(new ActivityNumericLimit(limitName, value));
          }
        }
      }
    }
    
    Element lElem = XMLUtils.findChildElement(element, LIST_ITEMS_TAG);
    if (lElem != null) {
      // The section is this element's own, so only its list items are reached.
      NodeList rnl = lElem.getElementsByTagName(LIST_ITEM_TAG);
      if (rnl != null && rnl.getLength() > 0) {
        for (int i = 0; i < rnl.getLength(); i++) {
          Node cn = rnl.item(i);
          
          activity.addActivityItem(new ActivityListItem(XMLUtils.findChildGetItsText((Element) cn, NAME_TAG), 
                                                        XMLUtils.findChildGetItsText((Element) cn, DESC_TAG)));
        }
      }
    }
    
    return activity;
  }
}
