/*
 * Holds one filter definition as plain strings: its type, a key, a target element and attribute, a
 * regex, a script, a composite, a function and a fallback value. Every field starts as empty text
 * except two. The regex starts as the match-all pattern and the type starts as TEXT, so a new
 * filter is a text filter that matches everything. EventsList streams these objects under the
 * EventFilter element name.
 */
package com.obvelor.lisa.web20.types;

import com.obvelor.lisa.web20.ModuleWeb20;

public class EventFilter implements IEventFilter {
    private String Element = "";               // Elements
    private String Attribute = "";             // DOM Attribute
    /**
     * DEFAULT_REGEX is (.*), which matches any text, so a new filter captures everything until
     * another regex is set.
     */
    private String Regex = DEFAULT_REGEX;               // Text ( filter, test )
    private String Javascript = "";            // Javascript
    /**
     * New filters start as TEXT filters; the other type names are the string constants of
     * IEventFilter.
     */
    private String Type = TEXT;                // filter type
    private String Key = "";                   // property name
    private String Composite = "";             // composite  ClassName || FQClassName . methodName
    private String Value = "";                 // Just a value
    private String Function = "";              // Functions

    public String getElement() {
        return Element;
    }

    public void setElement(String element) {
        Element = element;
    }

    public String getAttribute() {
        return Attribute;
    }

    public void setAttribute(String attribute) {
        Attribute = attribute;
    }

    public String getRegex() {
        return Regex;
    }

    public void setRegex(String regex) {
        Regex = regex;
    }

    public String getJavascript() {
        return Javascript;
    }

    public void setJavascript(String javascript) {
        Javascript = javascript;
    }

    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }

    public String getKey() {
        return Key;
    }

    public void setKey(String key) {
        Key = key;
    }

    public String getComposite() {
        return Composite;
    }

    public void setComposite(String composite) {
        Composite = composite;
    }

    public String getFunction() {
        return Function;
    }

    public void setFunction(String function) {
        Function = function;
    }

    public String getValue() {
        return Value;
    }

    public void setValue(String value) {
        Value = value;
    }

    /**
     * Builds a one-line description from localized resource strings. The first string takes the
     * type as its argument. Each later string is followed by the key, element, regex, attribute,
     * function or composite in turn, then a closing bracket. Value and Javascript are not part of
     * the text.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(ModuleWeb20.resources.get("autogen.web20.types.EventFilter.str.0", new String[]{getType()}));   //$NON-NLS-1$                                                                                                   
        sb.append(ModuleWeb20.resources.get("autogen.web20.types.EventFilter.str.1", new String[]{})).append(getKey()).append("]");   //$NON-NLS-1$                                                                                                   
        sb.append(ModuleWeb20.resources.get("autogen.web20.types.EventFilter.str.2", new String[]{})).append(getElement()).append("]");   //$NON-NLS-1$ 
        sb.append(ModuleWeb20.resources.get("autogen.web20.types.EventFilter.str.3", new String[]{})).append(getRegex()).append("]");   //$NON-NLS-1$  
        sb.append(ModuleWeb20.resources.get("autogen.web20.types.EventFilter.str.4", new String[]{})).append(getAttribute()).append("]");   //$NON-NLS-1$
        sb.append(ModuleWeb20.resources.get("autogen.web20.types.EventFilter.str.5", new String[]{})).append(getFunction()).append("]");   //$NON-NLS-1$
        sb.append(ModuleWeb20.resources.get("autogen.web20.types.EventFilter.str.6", new String[]{})).append(getComposite()).append("]");   //$NON-NLS-1$
        return sb.toString();
    }

    /**
     * Returns this very object, not a copy, so a setter called on the result also changes the
     * original filter.
     */
    public Object clone() {
        // just return same reference for these one time objects
        return this;
    }
}
