package com.obvelor.lisa.web20.types;

import com.thoughtworks.xstream.XStream;

import java.util.ArrayList;
import java.util.List;

/**
 * One component of the hierarchy a Java client reports (XML, element AppletNode); TempId names
 * the component in later commands to that client.
 */
public class AppletNode {

    protected String TempId = "";
    protected String ComponentClass = "";
    protected String Name = "";
    protected List<AppletNode> Children = new ArrayList<AppletNode>();

    public String getTempId() {
        return TempId;
    }

    public String getComponentClass() {
        return ComponentClass;
    }

    public String getName() {
        return Name;
    }

    public List<AppletNode> getChildren() {
        return Children;
    }

    /** Reads a hierarchy from its XML form. */
    public AppletNode fromXML(String xml) {
        XStream xs = new XStream();
        xs.allowTypes(new Class[] { AppletNode.class });
        xs.alias("AppletNode", AppletNode.class);
        xs.ignoreUnknownElements();
        return (AppletNode) xs.fromXML(xml);
    }
}
