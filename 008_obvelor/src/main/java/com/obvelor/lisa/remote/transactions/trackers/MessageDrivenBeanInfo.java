/*
 * Describes a message-driven bean and writes it out as an XML fragment under the NamedInfo
 * contract. getName picks a display name in a fixed order: the linked destination info's name,
 * then the mapped name or the destination activation property, then the bean name, then the class
 * name. appendXml puts that name in the element's attribute and writes the non-empty simple fields
 * as child elements. It then nests the linked destination and session infos by calling their own
 * appendXml, so their output becomes part of this element.
 */
package com.obvelor.lisa.remote.transactions.trackers;

import com.obvelor.lisa.remote.utils.NamedInfo;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisa.remote.utils.XMLUtils;

import java.util.Map;

public class MessageDrivenBeanInfo implements NamedInfo {
    private String m_className;

    private String m_description;

    private String m_mappedName;

    private String m_name;

    private java.util.Map m_activationConfig;

    private NamedInfo m_sessionInfo;

    private NamedInfo m_destinationInfo;

    public MessageDrivenBeanInfo() {
    }

    /**
     * Falls through to a fixed label only when every source is null or empty; with only className
     * set, for example, the class name is returned.
     */
    public String getName() {

        if (m_destinationInfo != null) {
            return m_destinationInfo.getName();
        }

        // Reuses the mapped-name and activation-property lookup, which already rejects empty
        // strings.
        String dn = getDestinationName();
        if (dn != null) {
            return dn;
        }

        if ((m_name != null) && (m_name.length() > 0)) {
            return m_name;
        }

        if ((m_className != null) && (m_className.length() > 0)) {
            return m_className;
        }

        return "MessageDrivenBean";
    }

    public void setName(String name) {
        m_name = name;
    }

    public void setClassName(String className) {
        m_className = className;
    }

    public void setDescription(String description) {
        m_description = description;
    }

    public void setMappedName(String mappedName) {
        m_mappedName = mappedName;
    }

    /**
     * get destination name for this Message Bean. Several strategies are used
     * to find name.
     * 
     * @return the destination name, or null if none is found
     */
    public String getDestinationName() {
        // Assigned inside the condition below, so the activation value is fetched once and then
        // checked for null and emptiness; a non-String value under the destination key fails the
        // cast with ClassCastException.
        String name;

        // #1 try mapped-name
        if ((m_mappedName != null) && (m_mappedName.length() > 0)) {
            return m_mappedName;
        }

        // #2 try the destination activation property
        if (m_activationConfig != null && ((name = (String) m_activationConfig.get("destination")) != null)
                && (name.length() > 0)) {
            return name;
        }

        return null;
    }

    public void setSessionInfo(NamedInfo sessionBeanInfo) {
        m_sessionInfo = sessionBeanInfo;
    }

    public NamedInfo getDestinationInfo() {
        return m_destinationInfo;
    }

    public void setDestinationInfo(NamedInfo destinationInfo) {
        m_destinationInfo = destinationInfo;
    }

    public java.util.Map getActivationConfig() {
        return m_activationConfig;
    }

    public void setActivationConfig(java.util.Map activationConfig) {
        m_activationConfig = activationConfig;
    }

    public void appendXml(StringBuffer buffer) {
        buffer.append("<MessageDrivenBean name=\"");
        // The name attribute goes through the escaped-text helper, while the child elements below
        // use the text-or-CDATA helper.
        XMLUtils.appendEscapedSafeText(getName(), buffer).append("\">");
        if ((m_className != null) && (m_className.length() > 0)) {
            buffer.append("<ClassName>");
            XMLUtils.appendTextOrCDATA(m_className, buffer).append("</ClassName>");
        }
        if ((m_name != null) && (m_name.length() > 0)) {
            buffer.append("<Name>");
            XMLUtils.appendTextOrCDATA(m_name, buffer).append("</Name>");
        }
        if ((m_mappedName != null) && (m_mappedName.length() > 0)) {
            buffer.append("<MappedName>");
            XMLUtils.appendTextOrCDATA(m_mappedName, buffer).append("</MappedName>");
        }
        if ((m_description != null) && (m_description.length() > 0)) {
            buffer.append("<DescriptionMdb>");
            XMLUtils.appendTextOrCDATA(m_description, buffer).append("</DescriptionMdb>");
        }
        // An empty map still emits an empty ActivationConfig element, and only null skips it; keys
        // are cast to String, so a non-String key throws.
        if (m_activationConfig != null) {
            buffer.append("<ActivationConfig>");
            for (java.util.Iterator i = m_activationConfig.entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry) i.next();
                buffer.append("<Prop name=\"").append(StringUtils.toEscapedXMLString((String) entry.getKey()))
                        .append("\">");
                XMLUtils.appendTextOrCDATA(entry.getValue(), buffer).append("</Prop>");
            }
            buffer.append("</ActivationConfig>");
        }

        // Destination and session are nested by writing into the same buffer, so the element order
        // is fixed: Destination comes before Session.
        if (m_destinationInfo != null) {
            buffer.append("<Destination>");
            m_destinationInfo.appendXml(buffer);
            buffer.append("</Destination>");
        }

        if (m_sessionInfo != null) {
            buffer.append("<Session>");
            m_sessionInfo.appendXml(buffer);
            buffer.append("</Session>");
        }

        buffer.append("</MessageDrivenBean>");
    }
}
