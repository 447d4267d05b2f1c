package com.obvelor.lisa.web20.types;

/**
 * Event on a Java component. For a "launch" event the applet is the program to start, the
 * component path its directory and the component class its command line.
 */
public class AppletEvent extends WebEvent implements IAppletEvent {

    protected String Applet = "";
    protected String ComponentPath = "";
    protected String ComponentClass = "";
    protected String Value = "";

    public String getApplet() {
        return Applet;
    }

    public void setApplet(String applet) {
        Applet = applet;
    }

    public String getComponentPath() {
        return ComponentPath;
    }

    public void setComponentPath(String componentPath) {
        ComponentPath = componentPath;
    }

    public String getComponentClass() {
        return ComponentClass;
    }

    public void setComponentClass(String componentClass) {
        ComponentClass = componentClass;
    }

    public String getValue() {
        return Value;
    }

    public void setValue(String value) {
        Value = value;
    }

    /** True for a component of SWT (org.eclipse.swt). */
    public boolean isSWT() {
        return ComponentClass != null && ComponentClass.startsWith("org.eclipse.swt.");
    }

    /** True for a Swing/AWT component, i.e. any Java component that is not SWT. */
    public boolean isSwing() {
        return !isSWT();
    }

    public String getShortDesc() {
        if (Display != null && Display.length() > 0) {
            return Display;
        }
        return getType() + " " + getComponentClass() + ("".equals(getValue()) ? "" : " (" + getValue() + ")");
    }

    public String getPath() {
        return getComponentPath();
    }

    public String getResponse() {
        return null;
    }

    public String toString() {
        return getShortDesc();
    }

    /**
     * The event as XML, under the name EventsList gives it.
     */
    public String toXML() {
        com.thoughtworks.xstream.XStream xs = new com.thoughtworks.xstream.XStream();
        xs.alias("AppletEvent", AppletEvent.class);
        return xs.toXML(this);
    }
}
