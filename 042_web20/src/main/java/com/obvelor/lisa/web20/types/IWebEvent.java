/*
 * Defines a recorded browser event as a set of properties. These cover where it happened (browser
 * id, frame, relative and absolute coordinates), what it was (a type string held against the
 * constants below), key, modifiers, think time, request and response text, and the event bucket
 * that owns it. The type string alone decides the classification predicates, so whatever setType
 * stores controls how an event is grouped.
 */
package com.obvelor.lisa.web20.types;

import com.obvelor.lisa.annotations.NonNls;

import java.io.Serializable;

public interface IWebEvent extends Serializable, Cloneable 
{
    // misc contants
    @NonNls public static final String DOM = "DOM Event";
    @NonNls public static final String APPLET = "Applet Event";
    @NonNls public static final String NATIVE = "Native Event";
    /**
     * WebEvent starts its type at this same text, so a new event matches none of the predicates
     * until setType is called.
     */
    @NonNls public static final String UNKNOWN = "unknown";

    // popup constants
    @NonNls public static final String ALERT = "alert";
    @NonNls public static final String ATTACH = "attach";
    @NonNls public static final String EXIT = "exit";
    @NonNls public static final String CONFIRM = "confirm";

    // window constants
    @NonNls public static final String CLOSE = "close";
    @NonNls public static final String OPEN = "open";

    // event constants
    @NonNls public static final String KEYDOWN = "keydown";
    /**
     * Only KEYPRESS makes isKey true; KEYDOWN is not counted.
     */
    @NonNls public static final String KEYPRESS = "keypress";
    /**
     * Stored as focusin rather than focus; isArtifact compares against this exact text.
     */
    @NonNls public static final String FOCUS = "focusin";
    @NonNls public static final String CLICK = "click";
    @NonNls public static final String DBLCLICK = "dblclick";
    @NonNls public static final String LAUNCH = "launch";
    @NonNls public static final String MOUSEDOWN = "mousedown";
    @NonNls public static final String MOUSEUP = "mouseup";
    @NonNls public static final String MOUSEOVER = "mouseover";
    @NonNls public static final String MOUSEOUT = "mouseout";
    @NonNls public static final String SELECTSTART = "selectstart";
    @NonNls public static final String SELECTCHANGE = "selectionchange";
    @NonNls public static final String CHANGE = "change";

    // navigation constants
    @NonNls public static final String ACTION = "action";
    @NonNls public static final String NAVIGATE = "navigate";
    @NonNls public static final String DOCLOAD = "docload";
    @NonNls public static final String APPLETLOAD = "appletload";

    // assertion constants
    @NonNls public static final String ASSERT = "assert";

    // system constans
    @NonNls public static final String FILEDIALOG = "filedialog";
    @NonNls public static final String ASYNCCHANGE = "asyncchange";


	public IEventBucket getBucket();
	public void setBucket(IEventBucket b);

	public String getGuid();
	public void setGuid(String inVal);

	public String getDisplay();
	public void setDisplay(String inVal);

	public String getDescription();
	public void setDescription(String c);

	public int getBrowserId();
	public void setBrowserId(int c);

	public String getFramePath();
	public String getFrameId();

	public void setFramePath(String c);
	public void setFrameId(String c);

	public String getType();
	public void setType(String c);

	public int getKey();
	public void setKey(int c);

	public int getModifiers();
	public void setModifiers(int c);

	public int getX();
	public void setX(int c);

	public int getY();
	public void setY(int c);

	public int getAbsoluteX();
	public void setAbsoluteX(int absX);

	public int getAbsoluteY();
	public void setAbsoluteY(int absY);

	public long getThink();
	public void setThink(long c);

	public String getRequest();
	public void setRequest(String s);

	public String getRawResponse();
	public void setRawResponse(String s);

    /**
     * Left to each concrete event kind; NativeEvent returns null for path and response.
     */
    public String getShortDesc();
    public String getPath();
    public String getResponse();

    /**
     * Each predicate is a case-sensitive comparison of getType with these constants, so a type in
     * other letter case matches nothing.
     */
    public boolean isNotification();
    public boolean isPopup();
    public boolean isClick();
    public boolean isChange();
    public boolean isOpenClose();
    public boolean isKey();
    public boolean isArtifact();
    /**
     * Accepts only a DOMEvent as the other point.
     */
    public double distance(DOMEvent evt);

    /**
     * In WebEvent, returns the nearest earlier event the predicate accepts, or null.
     */
    public IWebEvent find(SelectionPredicate predicate);

    /**
     * Redeclared public so callers can clone through the interface; WebEvent returns the same
     * instance.
     */
    public Object clone();
}
