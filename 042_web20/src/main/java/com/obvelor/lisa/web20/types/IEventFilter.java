package com.obvelor.lisa.web20.types;

import com.obvelor.lisa.annotations.NonNls;

import java.io.Serializable;

/**
 * Filter contract. The constant strings are persisted values, so renaming their text breaks stored
 * filters.
 */
public interface IEventFilter extends Serializable, Cloneable {
    // Filter Types
    @NonNls
    static String TEXT = "Text";              // just a generic regular expression
    @NonNls
    static String ELEMENT = "DOM Element";       // --- These are based on the DOM Tree
    @NonNls
    static String ATTRIBUTE = "DOM Attribute";     //
    @NonNls
    static String JAVASCRIPT = "Javascript";        // used to manipulate the contents of the GUI... perhaps also the GUI itself
    @NonNls
    static String COMPOSITE = "Composite";         // a blending of multiple filters
    // Component: a Specialized Composite, lets you pick a Class first then you select a method (perhaps even one with an argument)
    @NonNls
    static String COMPONENT = "Component";
    // Field or Method: a way of extending to let you invoke methods and get the result
    @NonNls
    static String METHOD = "Field or Method";
    // Functions, Close Browser, Sleep, etc
    @NonNls
    static String FUNCTION = "Function";

    /**
     * Default regex with one capture group matching the whole text.
     */
    @NonNls
    static String DEFAULT_REGEX = "(.*)";
    @NonNls
    static String FUNCTION_CLEAR_CACHE = "ClearBrowserCache()";
    /**
     * Function call text with its argument written inline; WAIT and SLEEP are bare names without
     * arguments.
     */
    @NonNls
    static String FUNCTION_WAIT = "Wait(1000)";
    @NonNls
    static String WAIT = "Wait";
    @NonNls
    static String SLEEP = "Sleep";
    @NonNls
    static String CAPTURE = "Capture";
    @NonNls
    static String MODE = "Mode";
    @NonNls
    static String CACHE = "Cache";
    @NonNls
    static String CACHE_ALL = "All";
    @NonNls
    static String CACHE_COOKIES = "Cookies";
    @NonNls
    static String CACHE_BROWSER = "Browser Session";
    @NonNls
    static String CACHE_NEW_BROWSER = "New Browser";
    @NonNls
    static String HARDWARE = "Hardware";
    @NonNls
    static String HARDWARE_GETTEXT = "Get Text";
    @NonNls
    static String HARDWARE_SETTEXT = "Set Text";
    @NonNls
    static String HARDWARE_GET_CLIPBOARD = "Get Text Via Clipboard";
    @NonNls
    static String HARDWARE_SET_CLIPBOARD = "Set Text Via Clipboard";
    @NonNls
    static String HARDWARE_GETSTATE = "Get State";
    @NonNls
    static String HARDWARE_CLICK = "Click";
    @NonNls
    static String HARDWARE_RIGHT_CLICK = "Right Click";
    @NonNls
    static String HARDWARE_SELECT = "Select";
    @NonNls
    static String HARDWARE_KEYSTROKES = "Keystrokes";
    @NonNls
    static String HARDWARE_LAUNCH = "Launch";
    @NonNls
    static String HARDWARE_KILL = "Kill";
    @NonNls
    static String HARDWARE_SCRIPT = "Script";
    @NonNls
    static String IMPORT = "Import";

    String getElement();

    void setElement(String element);

    String getAttribute();

    void setAttribute(String attribute);

    String getRegex();

    void setRegex(String regex);

    String getJavascript();

    void setJavascript(String javascript);

    String getType();

    void setType(String type);

    String getKey();

    void setKey(String key);

    String getComposite();

    void setComposite(String composite);


    String getFunction();

    void setFunction(String function);


    // Value here, is the value to be use when NO REGEX Matches.
    String getValue();

    void setValue(String value);


    /**
     * Implementations may return the same instance instead of a copy, as EventFilter does.
     */
    Object clone();
}
