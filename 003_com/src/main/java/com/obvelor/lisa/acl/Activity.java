/*
 * Models one permission activity as a tree. Each activity carries child activities, numeric
 * limits, named list items, optional custom info and a license type, and its lists stay null until
 * the first add. hasSubActivity searches the tree by name, ignoring case, and addChildActivity
 * keeps child names unique the same way, while getNumericLimitForType looks a limit up by exact
 * name. toString renders a localised summary through ModuleACL.resources. writeXML and fromXML
 * turn the tree into nested activity elements and back, recursing through child activities.
 */
package com.obvelor.lisa.acl;

import com.obvelor.lisa.acl.standards.permissions.shared.ActivityListItem;
import com.obvelor.lisa.acl.standards.permissions.shared.CustomActivityInfo;
import com.obvelor.lisa.acl.standards.permissions.shared.IActivity;
import com.obvelor.lisa.acl.standards.permissions.shared.IActivityNumericLimit;
import com.obvelor.lisa.acl.standards.permissions.shared.ILicenseType;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivityNumericLimit;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOLicenseType;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Activity Instance. This is just a location for holding a cached Activity instance. This are basically loaded from
 * the database, except the top level classes which are defined in {@link ITKOActivity} and {@link ITKOActivityNumericLimit}.
 *
 * Contains information about the child activities for this activity and for this activities numeric settings.
 *
 */
public class Activity implements IActivity {
    private static final long serialVersionUID = 1L;

    protected static final String ACTIVITY_TAG = "activity";
    private static final String ID_TAG = "id";
    private static final String NAME_TAG = "name";
    private static final String DESC_TAG = "description";
    private static final String CHILD_ACT_TAG = "childActivities";
    private static final String NUMERICS_TAG = "numericLimits";
    private static final String NUMERIC_TAG = "numericLimits";
    private static final String LIMIT_NAME_TAG = "limitName";
    private static final String LIMIT_VALUE_TAG = "limitValue";
    private static final String LIST_ITEMS_TAG = "listItems";
    private static final String LIST_ITEM_TAG = "listItem";
    private static final String LICENSE_TYPE_TAG = "licenseType";
    /**
     * Stays -1 unless the constructor or setId sets it; fromXML never sets it.
     */
    private int id = -1;
    private String name;
    private String description;
    /**
     * Null until the first addChildActivity or setChildActivities; hasSubActivity, toString and
     * writeXML all treat null as no children.
     */
    private List<IActivity> childActivities;
    private List<ActivityListItem> activityItems;
    /**
     * writeXML casts each entry to ActivityNumericLimit, so every entry must be one before the
     * activity is written.
     */
    private List<IActivityNumericLimit> numericLimitslist;
    private CustomActivityInfo customActivityInfo;
    private ILicenseType licenseType;

    public Activity() {
        super();
    }

    /**
     * Used by ActivityCache for activities read from the database; the lists stay null until they
     * are filled.
     */
    public Activity(int id, String name, String description, ILicenseType licenseType) {
        super();
        this.id = id;
        this.name = name;
        this.description = description;
        this.licenseType = licenseType;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Gets the name of this activity
     *
     * @return the name of this activity
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Sets the name of this activity
     *
     * @param name
     *            a String containing the name of the activity
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * determines if this Activity has the activity as a subactivity or child subactivity
     */
    @Override
    public boolean hasSubActivity(IActivity activity) {

        // A leaf activity or a null query is never reported as having a sub-activity.
        if (childActivities == null || activity == null) {
            return false;
        }

        // A match is a direct child with the same name, ignoring case, or any match deeper in a
        // child's own tree. Example: A has child B and B has child C; A.hasSubActivity(C) finds
        // that B's name differs, then B.hasSubActivity(C) matches C and returns true.
        for (IActivity childAct : childActivities) {
            if (childAct.getName().equalsIgnoreCase(activity.getName()) || childAct.hasSubActivity(activity)) {
                return true;
            }
        }

        return false;
    }

    public boolean hasSubActivity(String activityName) {
        // A throwaway Activity carries the name, because the object overload compares only names.
        Activity anActivity = new Activity();
        anActivity.setName(activityName);
        return this.hasSubActivity(anActivity);
    }

    public void addChildActivity(Activity activity) {
        if (childActivities == null) {
            childActivities = new ArrayList<IActivity>();
        }
        // The first child is added without a check, since nothing can clash with it. After that, a
        // name already present, ignoring case, makes the add a no-op. Example: with a child named
        // Run, adding RUN returns without change.
        if (childActivities == null || childActivities.isEmpty()) {
            childActivities.add(activity);
        } else {
            // check to find activity in list (have to loop ugh) to make sure it doesn't exist
            for (IActivity child : childActivities) {
                // A new activity with no name matches only a child that also has no name.
                if (activity.getName() == null ? child.getName() == null
                        : activity.getName().equalsIgnoreCase(child.getName())) {
                    return;
                }
            }
            childActivities.add(activity);
        }
    }

    public void setChildActivities(List<IActivity> activities) {
        // Replaces the list wholesale with no duplicate check; the given list itself is stored, so
        // later adds go into it.
        this.childActivities = activities;
    }

    /**
     * @return the childActivities
     */
    @Override
    public List<IActivity> getChildActivities() {
        // Returns the live list or null, so a caller that changes it changes this activity.
        return childActivities;
    }

    /**
     * @return the activityItems
     */
    @Override
    public List<ActivityListItem> getActivityItems() {
        return activityItems;
    }

    public void addActivityItem(ActivityListItem activityItem) {
        // Created on first use; list items are appended with no duplicate check.
        if (this.activityItems == null) {
            this.activityItems = new ArrayList<ActivityListItem>();
        }
        this.activityItems.add(activityItem);
    }

    /**
     * @param activityItems the activityItems to set
     */
    protected void setActivityItems(List<ActivityListItem> activityItems) {
        this.activityItems = activityItems;
    }

    /**
     * Sets the description of this Activity
     *
     * @param description
     *            a String containing the description of this activity
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return the description
     */
    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public List<IActivityNumericLimit> getNumericLimits() {
        return numericLimitslist;
    }

    public void addNumericLimit(IActivityNumericLimit numericLimit) {
        // Unlike child activities, limits are appended with no check for a repeated name, and
        // getNumericLimitForType then returns the first one that matches.
        if (numericLimitslist == null) {
            numericLimitslist = new ArrayList<IActivityNumericLimit>();
        }
        numericLimitslist.add(numericLimit);
    }

    /**
     * Looks up the limit of the activity's numeric limit with the same name as the given one.
     *
     * @return the limit, or Integer.MIN_VALUE if the activity has no such limit
     */
    public static int getNumericLimitForType(IActivity act, IActivityNumericLimit numericLimit) {
        // Integer.MIN_VALUE is the shared marker for no limit, which fromXML also uses for an
        // unparsable value. Names are compared exactly, case included.
        if (act.getNumericLimits() == null || act.getNumericLimits().isEmpty()) {
            return Integer.MIN_VALUE;
        }
        for (IActivityNumericLimit actLimit : act.getNumericLimits()) {
            if (actLimit.getName().equals(numericLimit.getName())) {
                return actLimit.getLimit();
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * @param customActivityInfo the customActivityInfo to set
     */
    public void setCustomActivityInfo(CustomActivityInfo customActivityInfo) {
        this.customActivityInfo = customActivityInfo;
    }

    @Override
    public CustomActivityInfo getCustomActivityInfo() {
        return customActivityInfo;
    }

    public void setLicenseType(ILicenseType licenseType) {
        this.licenseType = licenseType;
    }

    @Override
    public ILicenseType getLicenseType() {
        return licenseType;
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        // Known built-in activities show their localised name, others show the stored name.
        ITKOActivity act = findActivity(name);
        str.append(act != null
                 ? ModuleACL.resources.get(act.getI18nActivityNameKey())
                 : name
        ).append("\n");
        // The resource header is printed whenever the list is non-null, even if it is empty. Only
        // children that are Activity instances are listed.
        if (childActivities != null) {
            str.append(ModuleACL.resources.get("autogen.acl.Activity.str.3"));
            for (IActivity anActivity : childActivities) {
                if (anActivity instanceof Activity) {
                    ITKOActivity childAct = findActivity(anActivity.getName());
                    str.append(childAct != null
                             ? ModuleACL.resources.get(childAct.getI18nActivityNameKey())
                             : (anActivity.getName())
                    ).append("\n");
                }
            }
        }
        if (numericLimitslist != null) {
            str.append(ModuleACL.resources.get("autogen.acl.Activity.str.5"));
            for (IActivityNumericLimit nLimit : numericLimitslist) {
                // Built-in limits are matched by exact name, whereas activities ignore case; the
                // number printed is always the stored limit.
                ITKOActivityNumericLimit numLimit = findActivityNumericLimit(nLimit.getName());
                str.append(numLimit != null
                         ? ModuleACL.resources.get(numLimit.getI18nActivityName())
                         : (nLimit.getName())
                ).append(" = ")
                        .append(nLimit.getLimit())
                        .append("\n");
            }
        }

        // List items print their raw names with no localisation lookup.
        if (activityItems != null) {
            str.append(ModuleACL.resources.get("autogen.acl.Activity.str.7"));
            for (ActivityListItem item : activityItems) {
                str.append(item.getName()).append("\n");
            }
        }

        return str.toString();
    }

    public void writeXML(PrintWriter out) {
        // Writes the whole tree depth-first. Each wrapper element (child activities, numeric
        // limits, list items, custom info) is emitted even when it is empty, so the output always
        // has the same shape.
        XMLUtils.streamOpenTag(out, ACTIVITY_TAG);
        XMLUtils.streamTagAndChild(out, ID_TAG, Integer.toString(this.id));
        XMLUtils.streamTagAndChild(out, NAME_TAG, this.name);
        XMLUtils.streamTagAndChild(out, DESC_TAG, this.description);
        XMLUtils.streamOpenTag(out, CHILD_ACT_TAG);
        if (childActivities != null) {
            for (IActivity anActivity : childActivities) {
                // Children that are not Activity instances have no writeXML and are left out of
                // the output.
                if (anActivity instanceof Activity) {
                    ((Activity) anActivity).writeXML(out);
                }
            }
        }
        XMLUtils.streamCloseTag(out, CHILD_ACT_TAG);
        XMLUtils.streamOpenTag(out, NUMERICS_TAG);
        if (numericLimitslist != null) {
            for (IActivityNumericLimit inLimit : numericLimitslist) {
                // Throws ClassCastException for any limit that is not an ActivityNumericLimit.
                ActivityNumericLimit nLimit = (ActivityNumericLimit) inLimit;
                XMLUtils.streamOpenTag(out, NUMERIC_TAG);
                XMLUtils.streamTagAndChild(out, ID_TAG, Integer.toString(nLimit.getId()));
                XMLUtils.streamTagAndChild(out, LIMIT_NAME_TAG, nLimit.getName());
                XMLUtils.streamTagAndChild(out, LIMIT_VALUE_TAG, Integer.toString(nLimit.getLimit()));
                XMLUtils.streamCloseTag(out, NUMERIC_TAG);
            }
        }
        XMLUtils.streamCloseTag(out, NUMERICS_TAG);
        XMLUtils.streamOpenTag(out, LIST_ITEMS_TAG);
        if (activityItems != null) {
            for (ActivityListItem item : activityItems) {
                XMLUtils.streamOpenTag(out, LIST_ITEM_TAG);
                XMLUtils.streamTagAndChild(out, NAME_TAG, item.getName());
                XMLUtils.streamTagAndChild(out, DESC_TAG, item.getDescription());
                XMLUtils.streamCloseTag(out, LIST_ITEM_TAG);
            }
        }
        XMLUtils.streamCloseTag(out, LIST_ITEMS_TAG);
        XMLUtils.streamOpenTag(out, "customInfo");
        if (customActivityInfo != null) {
            XMLUtils.streamTagAndChild(out, "value", customActivityInfo.getValue());
            XMLUtils.streamTagAndChild(out, "description", customActivityInfo.getDescription());
            XMLUtils.streamTagAndChild(out, "isPassword",
                    Boolean.toString(customActivityInfo.isPassword()));
        }
        XMLUtils.streamCloseTag(out, "customInfo");
        // A missing license type is written as an empty element.
        XMLUtils.streamTagAndChild(out, LICENSE_TYPE_TAG, (licenseType == null) ? "" : licenseType.name());
        XMLUtils.streamCloseTag(out, ACTIVITY_TAG);
    }

    /**
     * Rebuilds an activity from an element in the form writeXML produces. The id and customInfo
     * elements are not read, so the result has id -1 and no custom info. Child activities are
     * rebuilt recursively and go through addChildActivity, so of several children with the same
     * name only the first is kept.
     */
    public static Activity fromXML(Element element) {
        Activity activity = new Activity();
        activity.name = XMLUtils.findChildGetItsText(element, NAME_TAG);
        activity.description = XMLUtils.findChildGetItsText(element, DESC_TAG);

        // getElementsByTagName searches all descendants in document order. item(0) is this
        // element's own wrapper because writeXML opens it before any nested activity.
        NodeList nl = element.getElementsByTagName(CHILD_ACT_TAG);
        if (nl != null && nl.item(0) != null) {
            Element actsN = (Element) nl.item(0);
            // Only direct child activity elements are taken; deeper activities belong to their own
            // parent.
            for (Element cn : XMLUtils.findChildElements(actsN, ACTIVITY_TAG)) {
                activity.addChildActivity(fromXML(cn));
            }
        }
        Element nElem = XMLUtils.findChildElement(element, NUMERICS_TAG);
        if (nElem != null) {
            Element actsN = nElem;
            // The wrapper and each entry share one tag name, and a DOM descendant search excludes
            // the element it starts from, so only the entries inside the wrapper are found.
            NodeList rnl = actsN.getElementsByTagName(NUMERIC_TAG);
            if (rnl != null && rnl.getLength() > 0) {
                for (int i = 0; i < rnl.getLength(); ++i) {
                    Node cn = rnl.item(i);
                    String limitName = XMLUtils.findChildGetItsText((Element) cn, LIMIT_NAME_TAG);
                    String limitValue = XMLUtils.findChildGetItsText((Element) cn, LIMIT_VALUE_TAG);
                    // MIN_VALUE marks a missing or unparsable value, because parseInt throws
                    // NumberFormatException for null or non-numeric text. Example: a limitValue of
                    // "abc" is dropped, while "5" becomes a limit of 5.
                    int value = Integer.MIN_VALUE;
                    try {
                      value = Integer.parseInt(limitValue);
                    }
                    catch (NumberFormatException exp) {
                        // ignore, do nothing
                    }
                    // Entries with no name or no parsed value are skipped; the two-argument
                    // constructor leaves the limit's id at -1.
                    if (limitName != null && value > Integer.MIN_VALUE) {
                        activity.addNumericLimit(new ActivityNumericLimit(limitName, value));
                    }
                }
            }
        }

        Element lElem = XMLUtils.findChildElement(element, LIST_ITEMS_TAG);
        if (lElem != null) {
            // Each listItem becomes an ActivityListItem, kept in document order.
            NodeList rnl = lElem.getElementsByTagName(LIST_ITEM_TAG);
            if (rnl != null && rnl.getLength() > 0) {
                for (int i = 0; i < rnl.getLength(); ++i) {
                    Node cn = rnl.item(i);
                    activity.addActivityItem(new ActivityListItem(XMLUtils.findChildGetItsText((Element) cn, NAME_TAG),
                            XMLUtils.findChildGetItsText((Element) cn, DESC_TAG)));
                }
            }
        }

        activity.licenseType = ITKOLicenseType.fromString(
                XMLUtils.findChildGetItsText(element, LICENSE_TYPE_TAG));

        return activity;
    }

    /**
     * Matches a built-in activity by name, ignoring case; returns null when nothing matches, and a
     * null name never matches.
     */
    private ITKOActivity findActivity(String dbActName) {
        for (ITKOActivity act : ITKOActivity.values()) {
            if (act.getName().equalsIgnoreCase(dbActName)) {
                return act;
            }
        }
        return null;
    }

    /**
     * Matches by exact name; the argument must be non-null because equals is called on it.
     */
    private ITKOActivityNumericLimit findActivityNumericLimit(String dbNumLimitName) {
        for (ITKOActivityNumericLimit numLimit : ITKOActivityNumericLimit.values()) {
            if (dbNumLimitName.equals(numLimit.getName())) {
                return numLimit;
            }
        }
        return null;
    }

}
