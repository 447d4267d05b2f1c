package com.obvelor.lisaint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One transaction of the system under test: its name, its duration in ms, the properties it
 * reported and the transactions it called.
 */
public class TransInfo implements Serializable
{
    private static final long serialVersionUID = 1L;

    static final String TAG = "Trans";
    static final String PROP_TAG = "Prop";

    private String name;
    private long time;
    private List<LisaProp> props = new ArrayList<LisaProp>();
    private List<TransInfo> subTrans = new ArrayList<TransInfo>();

    public TransInfo(String name, long time)
    {
        this.name = name;
        this.time = time;
    }

    public String getName()
    {
        return name;
    }

    public long getTime()
    {
        return time;
    }

    public List<LisaProp> getProps()
    {
        return props;
    }

    public List<TransInfo> getSubTrans()
    {
        return subTrans;
    }

    static TransInfo fromElement(Element e)
    {
        long time = 0;
        try
        {
            time = Long.parseLong(e.getAttribute("time"));
        }
        catch (NumberFormatException nfe)
        {
            // no time given
        }
        TransInfo ti = new TransInfo(e.getAttribute("name"), time);
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n.getNodeType() != Node.ELEMENT_NODE)
                continue;
            Element c = (Element) n;
            if (PROP_TAG.equals(c.getTagName()))
                ti.props.add(new LisaProp(c.getAttribute("key"), c.getAttribute("val")));
            else if (TAG.equals(c.getTagName()))
                ti.subTrans.add(fromElement(c));
        }
        return ti;
    }

    void writeXML(StringBuilder sb)
    {
        sb.append('<').append(TAG).append(" name=\"").append(attr(name)).append("\" time=\"").append(time).append("\">");
        for (LisaProp lp : props)
        {
            sb.append('<').append(PROP_TAG).append(" key=\"").append(attr(lp.getKey())).append("\" val=\"").append(attr(lp.getVal())).append("\"/>");
        }
        for (TransInfo ti : subTrans)
        {
            ti.writeXML(sb);
        }
        sb.append("</").append(TAG).append('>');
    }

    private static String attr(String s)
    {
        if (s == null)
            return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
