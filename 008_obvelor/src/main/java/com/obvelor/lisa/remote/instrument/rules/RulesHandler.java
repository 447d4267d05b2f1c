package com.obvelor.lisa.remote.instrument.rules;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.plumbing.AgentTopology;
import com.obvelor.lisa.remote.plumbing.JMSConnectionConstants;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Access to the agent rules read from rules.xml ({@link Rules#getAgentRulesList()},
 * {@link Rules#getGroupRulesList()}) and to the sections of the file that the consoles edit
 * through the broker (properties and feature weights per agent, broker properties).
 */
public class RulesHandler {

    public static boolean isBroker() {
        return JMSConnectionConstants.isBrokerProcess();
    }

    /** Loads the rules of the default section into {@link Rules}. */
    public static void loadAgentRules() {
        RulesParser.loadAgentRules(Rules.getAgentRulesList().get(Long.toString(RulesParser.AGENT_DEFAULT_ID)), false);
    }

    /** A writer over rules.xml, or null when the rules are kept in rules.properties or cannot be read. */
    public static RulesXMLWriter getRulesXMLWriterForUpdate() {
        if (!Rules.MIGRATE_PROPERTIES_TO_XML) return null;
        try {
            return new RulesXMLWriter(RulesParser.getRulesFile(), true);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A writer over rules.xml for a change that must be stored: null when the rules are kept in
     * rules.properties, while a rules.xml that cannot be opened is an error.
     */
    private static RulesXMLWriter getRulesXMLWriterForChange() {
        RulesXMLWriter writer = getRulesXMLWriterForUpdate();
        if (writer == null && Rules.MIGRATE_PROPERTIES_TO_XML) throw new IllegalStateException("Cannot open the rules file for update");
        return writer;
    }

    /**
     * The rules of the agent's own section (standalone or in a group); with <code>merged</code>,
     * the default section's rules, then those of its groups, then its own, in one object.
     */
    public static AgentRulesType getAgentRules(long guid, boolean merged) {
        String key = Long.toString(guid);
        AgentRulesType own = Rules.getAgentRulesList().get(key);
        AgentRulesType result = merged ? new AgentRulesType(null, key) : null;
        if (merged) merge(result, Rules.getAgentRulesList().get(Long.toString(RulesParser.AGENT_DEFAULT_ID)));
        for (Iterator<GroupRulesType> it = Rules.getGroupRulesList().values().iterator(); it.hasNext();) {
            GroupRulesType group = it.next();
            AgentRulesType inGroup = group.getAgents().get(key);
            if (inGroup == null) continue;
            if (own == null) own = inGroup;
            if (merged) {
                merge(result, group);
                if (inGroup != own) merge(result, inGroup);
            }
        }
        if (!merged) return own;
        merge(result, own);
        return result;
    }

    private static void merge(AgentRulesType to, AgentRulesType from) {
        if (from == null) return;
        to.getTracks().addAll(from.getTracks());
        to.getExceptions().addAll(from.getExceptions());
        to.getVirtualizes().putAll(from.getVirtualizes());
        to.getSessionTrackers().putAll(from.getSessionTrackers());
        to.getVirtualizeTransforms().putAll(from.getVirtualizeTransforms());
        to.getIntercepts().putAll(from.getIntercepts());
        to.getExcludes().putAll(from.getExcludes());
        to.getIncludes().putAll(from.getIncludes());
        to.getResponders().putAll(from.getResponders());
        to.getCategories().putAll(from.getCategories());
        to.getAgentProperties().putAll(from.getAgentProperties());
        to.getFeatures().putAll(from.getFeatures());
        if (from.getPauseMethod() != null) {
            to.setPauseMethod(from.getPauseMethod().getClassName(), from.getPauseMethod().getMethod(),
                from.getPauseMethod().getSignature());
        }
    }

    private static String getAgentName(long guid) {
        AgentRulesType rules = getAgentRules(guid, false);
        if (rules != null && rules.getName() != null) return rules.getName();
        IAgentInfo info = AgentTopology.getLiveAgent(guid);
        return info != null ? info.getName() : null;
    }

    /** Feature weights for the agent, from its merged rules. */
    public static Map<String, Integer> getFeatureCaptureLevels(long guid) {
        return new HashMap<String, Integer>(getAgentRules(guid, true).getFeatures());
    }

    /** Stores the feature weights in the agent's section of rules.xml. */
    public static void persistFeatureChange(long guid, Map<String, Integer> weights) {
        try {
            Rules.rulesXmlLock().writeLock().lock();
            RulesXMLWriter writer = getRulesXMLWriterForChange();
            if (writer == null) return;
            String name = getAgentName(guid);
            for (Map.Entry<String, Integer> e : weights.entrySet()) {
                writer.addAgentFeature(name, Long.toString(guid), e.getKey(), e.getValue());
            }
            writer.save();
            AgentRulesType rules = getAgentRules(guid, false);
            if (rules == null) Rules.getAgentRulesList().put(Long.toString(guid), rules = new AgentRulesType(name, Long.toString(guid)));
            rules.getFeatures().putAll(weights);
        } finally {
            Rules.rulesXmlLock().writeLock().unlock();
        }
    }

    public static Map<String, String> getPersistedBrokerProperties() {
        RulesXMLWriter writer = getRulesXMLWriterForUpdate();
        return writer == null ? new HashMap<String, String>() : writer.getBrokerProperties();
    }

    public static Map<String, String> getPersistedAgentProperties(long guid) {
        RulesXMLWriter writer = getRulesXMLWriterForUpdate();
        return writer == null ? new HashMap<String, String>() : writer.getAgentProperties(getAgentName(guid), Long.toString(guid));
    }

    public static void setPersistedBrokerProperties(Map<String, String> props) {
        try {
            Rules.rulesXmlLock().writeLock().lock();
            RulesXMLWriter writer = getRulesXMLWriterForChange();
            if (writer == null) return;
            writer.setBrokerProperties(props);
            writer.save();
        } finally {
            Rules.rulesXmlLock().writeLock().unlock();
        }
    }

    public static void setPersistedAgentProperties(String name, long guid, Map<String, String> props) {
        try {
            Rules.rulesXmlLock().writeLock().lock();
            RulesXMLWriter writer = getRulesXMLWriterForChange();
            if (writer == null) return;
            writer.setAgentProperties(name, Long.toString(guid), props);
            writer.save();
        } finally {
            Rules.rulesXmlLock().writeLock().unlock();
        }
    }
}
