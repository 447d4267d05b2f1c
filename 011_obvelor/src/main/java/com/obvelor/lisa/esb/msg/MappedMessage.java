package com.obvelor.lisa.esb.msg;

import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * An ordered list of typed name/value fields sent as a map message (JMS MapMessage, TIBCO RV
 * message fields or webMethods broker event fields). A message stays clean until a field is
 * added or it is read from a test, so it may still be prefilled.
 */
public class MappedMessage implements Serializable {

    public static final int GENERIC_TYPE = 0;
    public static final int TIBCO_RV_TYPE = 1;
    public static final int WEBMTHODS_BROKER_TYPE = 2;

    public static final String MAPPED_MESSAGE_TAG = "MappedMessage";
    public static final String FIELD_TAG = "Field";
    public static final String TYPE_ATTR = "type";
    public static final String NAME_ATTR = "name";
    public static final String FIELD_TYPE_ATTR = "fieldType";

    private final int type;
    private final List<MappedMessageField> fields = new ArrayList<MappedMessageField>();
    private boolean clean = true;

    public MappedMessage(int type) {
        this.type = type;
    }

    /**
     * @return a new empty message of the given type
     */
    public static MappedMessage getMappedMessage(int type) {
        return new MappedMessage(type);
    }

    /**
     * Reads the message written by writeXML from the children of a step element.
     * @return the message, or null when the step has none
     */
    public static MappedMessage getMappedMessage(Element node) {
        Element mm = XMLUtils.findChildElement(node, MAPPED_MESSAGE_TAG);
        if (mm == null) {
            return null;
        }
        int type = GENERIC_TYPE;
        String typeAttr = mm.getAttribute(TYPE_ATTR);
        if (typeAttr.length() > 0) {
            type = Integer.parseInt(typeAttr);
        }
        MappedMessage out = new MappedMessage(type);
        for (Element f : XMLUtils.findChildElements(mm, FIELD_TAG)) {
            out.fields.add(new MappedMessageField(f.getAttribute(NAME_ATTR), f.getAttribute(FIELD_TYPE_ATTR), f.getTextContent()));
        }
        out.clean = false;
        return out;
    }

    public void writeXML(PrintWriter ps, int indent) {
        Map<String, String> attribs = new HashMap<String, String>();
        attribs.put(TYPE_ATTR, String.valueOf(type));
        XMLUtils.streamIndent(ps, indent);
        XMLUtils.streamOpenTag(ps, MAPPED_MESSAGE_TAG, attribs);
        ps.println();
        for (MappedMessageField f : fields) {
            Map<String, String> fa = new HashMap<String, String>();
            fa.put(NAME_ATTR, f.getName());
            fa.put(FIELD_TYPE_ATTR, f.getType());
            XMLUtils.streamIndent(ps, indent + 2);
            XMLUtils.streamOpenTag(ps, FIELD_TAG, fa);
            if (f.getValue() != null) {
                ps.print(XMLUtils.encodeString(f.getValue()));
            }
            XMLUtils.streamCloseTag(ps, FIELD_TAG);
        }
        XMLUtils.streamIndent(ps, indent);
        XMLUtils.streamCloseTag(ps, MAPPED_MESSAGE_TAG);
    }

    public int getType() {
        return type;
    }

    public int size() {
        return fields.size();
    }

    public MappedMessageField getField(int index) {
        return fields.get(index);
    }

    /**
     * @return the first field with the name, or null
     */
    public MappedMessageField getField(String name) {
        for (MappedMessageField f : fields) {
            if (f.getName().equals(name)) {
                return f;
            }
        }
        return null;
    }

    public void addField(MappedMessageField field) {
        fields.add(field);
        clean = false;
    }

    public void removeField(int index) {
        fields.remove(index);
        clean = false;
    }

    public void setDirty() {
        clean = false;
    }

    public boolean isClean() {
        return clean;
    }

    public String toString() {
        return fields.toString();
    }
}
