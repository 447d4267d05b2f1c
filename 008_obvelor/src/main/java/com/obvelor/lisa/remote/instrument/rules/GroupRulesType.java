package com.obvelor.lisa.remote.instrument.rules;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A "group" section of rules.xml: rules shared by the agents listed in it (by guid), which may
 * hold rules of their own.
 */
public class GroupRulesType extends AgentRulesType {
    private static final long serialVersionUID = 1L;

    private Map<String, AgentRulesType> m_agents = new LinkedHashMap<String, AgentRulesType>();

    public GroupRulesType(String name) {
        super(name, null);
    }

    public Map<String, AgentRulesType> getAgents() {
        return m_agents;
    }
}
