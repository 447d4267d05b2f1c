/*
 * Lists the lowercase type names that UI element types are compared against, plus the quoted form
 * of a null value. UITarget implements this interface, so the names are visible to it unqualified.
 * Its checks, though, compare against string literals with the same values, such as "text",
 * "slider" and "button", so changing a value here does not change those checks.
 */
package com.obvelor.lisa.mobile.appium;

public interface UITargetConstants
{


    public static final String UI_TYPE_ACTION_SHEET = "actionsheet";
    public static final String UI_TYPE_ACTIVITY_INDICATOR = "activityIndicator";
    public static final String UI_TYPE_ALERT = "alert";
    /**
     * Elements of this type, like UIAKey and UIAButton, are addressed in getTarget and
     * getAssertTarget by their unique name alone.
     */
    public static final String UI_TYPE_BUTTON = "button";
    public static final String UI_TYPE_CELL = "cell";
    public static final String UI_TYPE_CHECK_BOX = "checkbox";
    public static final String UI_TYPE_CHECKED = "checked";
    public static final String UI_TYPE_EDITMENU = "editmenu";
    public static final String UI_TYPE_ELEMENT = "element";
    public static final String UI_TYPE_GROUP = "group";
    public static final String UI_TYPE_IMAGE = "image";
    public static final String UI_TYPE_LINEAR = "linear";
    public static final String UI_TYPE_LINK = "link";
    public static final String UI_TYPE_LIST = "list";
    public static final String UI_TYPE_NAVIGATION_BAR = "navigationBar";
    public static final String UI_TYPE_NUMBER_PICKER = "numberpicker";
    public static final String UI_TYPE_PAGE_INDICATOR = "pageIndicator";
    public static final String UI_TYPE_PICKER = "picker";
    /**
     * Together with slider, this is one of the only two lowercase types that canEnterText refuses;
     * canSetValue accepts both.
     */
    public static final String UI_TYPE_PICKER_WHEEL = "pickerwheel";
    public static final String UI_TYPE_POPOVER = "popover";
    public static final String UI_TYPE_PROGRESS = "progress";
    public static final String UI_TYPE_RADIO = "radio";
    public static final String UI_TYPE_RADIO_GROUP = "radiogroup";
    public static final String UI_TYPE_SCROLLVIEW = "scrollview";
    public static final String UI_TYPE_SEARCH_BAR = "searchbar";
    public static final String UI_TYPE_SECURE = "secure";
    public static final String UI_TYPE_SEGMENTED = "segmented";
    public static final String UI_TYPE_SLIDER = "slider";
    public static final String UI_TYPE_SPINNER = "spinner";
    public static final String UI_TYPE_STATUS_BAR = "statusbar";
    public static final String UI_TYPE_SWITCH = "switch";
    public static final String UI_TYPE_TAB_BAR = "tabbar";
    public static final String UI_TYPE_TABLE_VIEW = "tableview";
    /**
     * canEnterText accepts this type, but canSetValue refuses it unless the element's spath ends
     * in a TEXTAREA step.
     */
    public static final String UI_TYPE_TEXT = "text";
    public static final String UI_TYPE_TEXT_FIELD = "textfield";
    public static final String UI_TYPE_TEXT_VIEW = "textview";
    public static final String UI_TYPE_TIME_PICKER = "timepicker";
    public static final String UI_TYPE_TOGGLE = "toggle";
    public static final String UI_TYPE_TOOLBAR = "toolbar";
    public static final String UI_TYPE_VIEW = "view";
    public static final String UI_TYPE_WEB_VIEW = "webview";
    public static final String UI_TYPE_WINDOW = "window";
    /**
     * Holds the word null wrapped in double quotes. This differs from the unquoted four-letter
     * "null" string that UITarget checks names and cpath text against.
     */
    public static final String UI_VALUE_NULL = "\"null\"";

}
