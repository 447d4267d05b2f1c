package com.obvelor.lisa.remote.instrument.rules;

import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.utils.MethodInfo;
import com.obvelor.lisa.remote.utils.Responder;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The rules of one agent section of rules.xml, kept in the same forms as the maps and sets of
 * {@link Rules}, so {@link RulesParser#loadAgentRules} can merge them in.
 */
public class AgentRulesType implements Serializable {
    private static final long serialVersionUID = 1L;

    private String m_name;
    private String m_guid;
    private MethodInfo m_pauseMethod;
    private Set<String> m_tracks = new HashSet<String>();
    private Set<String> m_exceptions = new HashSet<String>();
    private Map m_virtualizes = new HashMap();
    private Map m_sessionTrackers = new HashMap();
    private Map m_virtualizeTransforms = new HashMap();
    private Map m_intercepts = new HashMap();
    private Map m_excludes = new HashMap();
    private Map m_includes = new HashMap();
    private Map m_responders = new HashMap();
    private Map m_categories = new HashMap();
    private Map<String, String> m_agentProperties = new LinkedHashMap<String, String>();
    private Map<String, String> m_comments = new HashMap<String, String>();
    private Map<String, Integer> m_features = new LinkedHashMap<String, Integer>();

    public AgentRulesType(String name, String guid) {
        m_name = name;
        m_guid = guid;
    }

    public String getName() {
        return m_name;
    }

    public String getGuid() {
        return m_guid;
    }

    public boolean isEmpty() {
        return m_pauseMethod == null && m_tracks.isEmpty() && m_exceptions.isEmpty() && m_virtualizes.isEmpty()
            && m_sessionTrackers.isEmpty() && m_virtualizeTransforms.isEmpty() && m_intercepts.isEmpty()
            && m_excludes.isEmpty() && m_includes.isEmpty() && m_responders.isEmpty() && m_categories.isEmpty()
            && m_agentProperties.isEmpty() && m_features.isEmpty();
    }

    private static void addMethod(Map map, MethodInfo mi) {
        Set s = (Set) map.get(mi.getClassName());
        if (s == null) map.put(mi.getClassName(), s = new HashSet());
        s.remove(mi);
        s.add(mi);
    }

    public void addFeatures(String name, String weight) {
        m_features.put(name, Integer.valueOf(weight));
    }

    public void addProperty(String key, String value, String comment) {
        m_agentProperties.put(key, value);
        if (comment != null) m_comments.put(key, comment);
    }

    public void addExclude(String clazz, String method, String signature) {
        addMethod(m_excludes, new MethodInfo(clazz, method, signature));
    }

    public void addInclude(String clazz, String method, String signature) {
        addMethod(m_includes, new MethodInfo(clazz, method, signature));
    }

    public void addIntercept(String clazz, String method, String signature, boolean delay, Integer minCodeLength,
            Integer minCodeVars) {
        MethodInfo mi = new MethodInfo(clazz, method, signature, delay, Rules.DISPATCHER_DEFAULT);
        if (minCodeLength != null) mi.setMinCodeLength(minCodeLength.intValue());
        if (minCodeVars != null) mi.setMinCodeVars(minCodeVars.intValue());
        addMethod(m_intercepts, mi);
    }

    /** Without method and signature the whole class is virtualized. */
    public void addVirtualize(String clazz, String method, String signature) {
        if (method == null && signature == null) {
            m_virtualizes.put(clazz, null);
        } else if (m_virtualizes.get(clazz) != null || !m_virtualizes.containsKey(clazz)) {
            Set s = (Set) m_virtualizes.get(clazz);
            if (s == null) m_virtualizes.put(clazz, s = new HashSet());
            s.add(new MethodInfo(clazz, method, signature));
        }
    }

    public void addSessionTracker(String clazz, String method, String signature, String code, boolean push) {
        m_sessionTrackers.put(clazz, new Object[] { new MethodInfo(clazz, method, signature), code, Boolean.valueOf(push) });
    }

    public void addTrack(String clazz) {
        m_tracks.add(clazz);
    }

    public void addVirtualizeTransform(String clazz, String code) {
        m_virtualizeTransforms.put(clazz, code);
    }

    public void setPauseMethod(String clazz, String method, String signature) {
        m_pauseMethod = new MethodInfo(clazz, method, signature);
    }

    public void addExceptions(String clazz) {
        m_exceptions.add(clazz);
    }

    /** A responder also virtualizes the method it answers. */
    public void addResponder(String clazz, String method, String signature, String args, String source, String aReturn,
            Boolean auto) {
        Responder rsp = new Responder();
        rsp.setClassName(clazz);
        rsp.setMethod(method);
        rsp.setSignature(signature);
        rsp.setArgs(args);
        rsp.setSource(source);
        rsp.setReturn(aReturn);
        if (auto != null) rsp.setAuto(auto.booleanValue());
        m_responders.put(clazz, rsp);
        addVirtualize(clazz, method, signature);
    }

    public MethodInfo getPauseMethod() {
        return m_pauseMethod;
    }

    public Set getTracks() {
        return m_tracks;
    }

    public Set getExceptions() {
        return m_exceptions;
    }

    public Map getVirtualizes() {
        return m_virtualizes;
    }

    public Map getSessionTrackers() {
        return m_sessionTrackers;
    }

    public Map getVirtualizeTransforms() {
        return m_virtualizeTransforms;
    }

    public Map getIntercepts() {
        return m_intercepts;
    }

    public Map getExcludes() {
        return m_excludes;
    }

    public Map getIncludes() {
        return m_includes;
    }

    public Map getResponders() {
        return m_responders;
    }

    public Map getCategories() {
        return m_categories;
    }

    public Map<String, String> getAgentProperties() {
        return m_agentProperties;
    }

    public Map<String, Integer> getFeatures() {
        return m_features;
    }

    public String toString() {
        return m_name + " (" + m_guid + ")";
    }
}
