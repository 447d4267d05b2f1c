package com.obvelor.lisa.remote.vse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a protocol manager virtualizes: the classes and interfaces it hooks and the
 * configuration entries (key and a description of the value) it takes.
 */
public class VSEProtocolInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String m_name;
    private final List<String> m_classNames = new ArrayList<String>();
    private final Map<String, String> m_configuration = new LinkedHashMap<String, String>();

    public VSEProtocolInfo(String name) {
        m_name = name;
    }

    public String getName() {
        return m_name;
    }

    public void addClassOrInterfaceName(String className) {
        if (!m_classNames.contains(className)) m_classNames.add(className);
    }

    public List<String> getClassNameList() {
        return m_classNames;
    }

    public void addConfigurationEntry(String key, String value) {
        m_configuration.put(key, value);
    }

    public Map<String, String> getConfigurationEntries() {
        return m_configuration;
    }

    public Map<String, String> getConfiguration() {
        return m_configuration;
    }

    public String toString() {
        return m_name + " " + m_classNames;
    }
}
