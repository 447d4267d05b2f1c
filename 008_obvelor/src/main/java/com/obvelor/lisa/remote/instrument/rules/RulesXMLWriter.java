package com.obvelor.lisa.remote.instrument.rules;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Edits a rules.xml file (as read by {@link RulesXmlSAXHandler}) in memory and writes it back
 * with {@link #save()}. Agent rules go into the standalone "agent" section with the given name
 * and guid, the default rules into the agent section "DEFAULT".
 */
public class RulesXMLWriter implements RulesXMLConstants {
    private final File m_file;
    private final Document m_doc;
    private final Element m_root;

    /**
     * Reads <code>file</code>; a missing file starts as an empty "rules" document when
     * <code>create</code> is set.
     */
    public RulesXMLWriter(File file, boolean create) throws IOException, ParserConfigurationException, SAXException {
        m_file = file;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        if (file.exists() && file.length() > 0) {
            m_doc = builder.parse(file);
            m_root = m_doc.getDocumentElement();
        } else if (create) {
            m_doc = builder.newDocument();
            m_root = m_doc.createElement("rules");
            m_doc.appendChild(m_root);
        } else {
            throw new IOException(file + " not found");
        }
    }

    /** Writes the document to the file; failures are printed. */
    public void save() {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            t.transform(new DOMSource(m_doc), new StreamResult(m_file));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Element section(String tag) {
        for (Node n = m_root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && tag.equalsIgnoreCase(n.getNodeName())) return (Element) n;
        }
        Element e = m_doc.createElement(tag);
        m_root.appendChild(e);
        return e;
    }

    private Element agentSection(String name, String guid) {
        for (Node n = m_root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "agent".equalsIgnoreCase(n.getNodeName())
                && guid.equals(((Element) n).getAttribute(GUID_ATTRIBUTE))) return (Element) n;
        }
        Element e = m_doc.createElement("agent");
        if (name != null) e.setAttribute(NAME_ATTRIBUTE, name);
        e.setAttribute(GUID_ATTRIBUTE, guid);
        m_root.appendChild(e);
        return e;
    }

    private Element defaultSection() {
        return agentSection(RulesParser.AGENT_DEFAULT_NAME, Long.toString(RulesParser.AGENT_DEFAULT_ID));
    }

    /** Adds an element with the non-null attributes, unless one with equal tag and attributes is there already. */
    private Element add(Element parent, String tag, String[] names, Object[] values) {
        Element e = m_doc.createElement(tag);
        for (int i = 0; i < names.length; i++) {
            if (values[i] != null) e.setAttribute(names[i], String.valueOf(values[i]));
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.cloneNode(false).isEqualNode(e)) return (Element) n;
        }
        parent.appendChild(e);
        return e;
    }

    private Element addWithCode(Element parent, String tag, String[] names, Object[] values, String code) {
        Element e = add(parent, tag, names, values);
        if (code != null && !e.hasChildNodes()) {
            Element c = m_doc.createElement(CODE);
            c.appendChild(m_doc.createCDATASection(code));
            e.appendChild(c);
        }
        return e;
    }

    private void setProperty(Element parent, String key, String value, String comment) {
        NodeList list = parent.getElementsByTagName(PROPERTY);
        for (int i = 0; i < list.getLength(); i++) {
            Element p = (Element) list.item(i);
            if (p.getParentNode() == parent && key.equals(p.getAttribute(KEY))) {
                p.setAttribute(VALUE, value);
                if (comment != null) p.setAttribute(COMMENT, comment);
                return;
            }
        }
        add(parent, PROPERTY, new String[] { KEY, VALUE, COMMENT }, new Object[] { key, value, comment });
    }

    private static Map<String, String> getProperties(Element parent) {
        Map<String, String> props = new LinkedHashMap<String, String>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && PROPERTY.equalsIgnoreCase(n.getNodeName())) {
                props.put(((Element) n).getAttribute(KEY), ((Element) n).getAttribute(VALUE));
            }
        }
        return props;
    }

    private static void removeProperties(Element parent) {
        for (Node n = parent.getFirstChild(); n != null;) {
            Node next = n.getNextSibling();
            if (n instanceof Element && PROPERTY.equalsIgnoreCase(n.getNodeName())) parent.removeChild(n);
            n = next;
        }
    }

    public void addDefaultAgentProperty(String key, String value, String comment) {
        setProperty(defaultSection(), key, value, comment);
    }

    public void addBrokerProperty(String key, String value, String comment) {
        setProperty(section(BROKER), key, value, comment);
    }

    public void addConsoleProperty(String key, String value, String comment) {
        setProperty(section(CONSOLE), key, value, comment);
    }

    public void addAgentProperty(String agentName, String agentGuid, String key, String value, String comment) {
        setProperty(agentSection(agentName, agentGuid), key, value, comment);
    }

    public Map<String, String> getBrokerProperties() {
        return getProperties(section(BROKER));
    }

    public Map<String, String> getAgentProperties(String agentName, String agentGuid) {
        return getProperties(agentSection(agentName, agentGuid));
    }

    /** Replaces the properties of the broker section. */
    public void setBrokerProperties(Map<String, String> props) {
        Element s = section(BROKER);
        removeProperties(s);
        for (Map.Entry<String, String> e : props.entrySet()) setProperty(s, e.getKey(), e.getValue(), null);
    }

    /** Replaces the properties of the agent section. */
    public void setAgentProperties(String agentName, String agentGuid, Map<String, String> props) {
        Element s = agentSection(agentName, agentGuid);
        removeProperties(s);
        for (Map.Entry<String, String> e : props.entrySet()) setProperty(s, e.getKey(), e.getValue(), null);
    }

    public void addAgentFeature(String agentName, String agentGuid, String feature, Integer weight) {
        Element s = agentSection(agentName, agentGuid);
        for (Node n = s.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && FEATURE.equalsIgnoreCase(n.getNodeName())
                && feature.equals(((Element) n).getAttribute(NAME_ATTRIBUTE))) {
                ((Element) n).setAttribute(WEIGHT, String.valueOf(weight));
                return;
            }
        }
        add(s, FEATURE, new String[] { NAME_ATTRIBUTE, WEIGHT }, new Object[] { feature, weight });
    }

    public void addAgentTrack(String agentName, String agentGuid, String clazz) {
        add(agentSection(agentName, agentGuid), TRACK, new String[] { CLASS }, new Object[] { clazz });
    }

    public void addAgentPause(String agentName, String agentGuid, String clazz, String method, String signature) {
        Element s = agentSection(agentName, agentGuid);
        NodeList old = s.getElementsByTagName(PAUSE);
        for (int i = old.getLength() - 1; i >= 0; i--) s.removeChild(old.item(i));
        add(s, PAUSE, new String[] { CLASS, METHOD, SIGNATURE }, new Object[] { clazz, method, signature });
    }

    public void addAgentVirtualize(String agentName, String agentGuid, String clazz, String method, String signature) {
        add(agentSection(agentName, agentGuid), VIRTUALIZE, new String[] { CLASS, METHOD, SIGNATURE },
            new Object[] { clazz, method, signature });
    }

    private Element virtualizeBlock(String agentName, String agentGuid) {
        Element s = agentSection(agentName, agentGuid);
        for (Node n = s.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && VIRTUALIZE.equalsIgnoreCase(n.getNodeName()) && !((Element) n).hasAttributes()) {
                return (Element) n;
            }
        }
        Element v = m_doc.createElement(VIRTUALIZE);
        s.appendChild(v);
        return v;
    }

    public void addAgentSessionTracker(String agentName, String agentGuid, String clazz, String method,
            String signature, String code, boolean push) {
        addWithCode(virtualizeBlock(agentName, agentGuid), TRACK, new String[] { CLASS, METHOD, SIGNATURE, PUSH },
            new Object[] { clazz, method, signature, Boolean.valueOf(push) }, code);
    }

    public void addAgentVirtualizeTransform(String agentName, String agentGuid, String clazz, String code) {
        addWithCode(virtualizeBlock(agentName, agentGuid), TRANSFORM, new String[] { CLASS }, new Object[] { clazz },
            code);
    }

    public void addAgentIntercept(String agentName, String agentGuid, String clazz, String method, String signature,
            Boolean delay, Integer minCodeLength, Integer minCodeVars) {
        add(agentSection(agentName, agentGuid), INTERCEPT,
            new String[] { CLASS, METHOD, SIGNATURE, DELAY, BYTECODES, VARS },
            new Object[] { clazz, method, signature, delay, minCodeLength, minCodeVars });
    }

    public void addAgentExclude(String agentName, String agentGuid, String clazz, String method, String signature) {
        add(agentSection(agentName, agentGuid), EXCLUDE, new String[] { CLASS, METHOD, SIGNATURE },
            new Object[] { clazz, method, signature });
    }

    public void addAgentInclude(String agentName, String agentGuid, String clazz, String method, String signature) {
        add(agentSection(agentName, agentGuid), INCLUDE, new String[] { CLASS, METHOD, SIGNATURE },
            new Object[] { clazz, method, signature });
    }

    public void addAgentException(String agentName, String agentGuid, String clazz) {
        add(agentSection(agentName, agentGuid), EXCEPTION, new String[] { CLASS }, new Object[] { clazz });
    }

    public void addAgentResponder(String agentName, String agentGuid, String clazz, String method, String signature,
            String args, String source, String aReturn, Boolean auto) {
        add(agentSection(agentName, agentGuid), RESPOND,
            new String[] { CLASS, METHOD, SIGNATURE, ARGS, SOURCE, RETURN, AUTO },
            new Object[] { clazz, method, signature, args, source, aReturn, auto });
    }

    public void addSink(String driver, String url, String user, String password, Boolean passwordEnc) {
        add(section(BROKER), SINK, new String[] { DRIVER, URL, USER, PASSWORD, PASSWORD_ENC },
            new Object[] { driver, url, user, password, Boolean.TRUE.equals(passwordEnc) ? Boolean.TRUE : null });
    }

    public void addCategory(String clazz, Integer category) {
        add(section(BROKER), CATEGORY, new String[] { CLASS, VALUE }, new Object[] { clazz, category });
    }

    public void addLoadBalancers(String ip) {
        add(section(BROKER), LOADBALANCER, new String[] { IP }, new Object[] { ip });
    }

    public void addWhitelist(String pkg) {
        add(section(CONSOLE), WHITELIST, new String[] { PACKAGE }, new Object[] { pkg });
    }
}
