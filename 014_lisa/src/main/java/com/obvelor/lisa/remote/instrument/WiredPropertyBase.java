package com.obvelor.lisa.remote.instrument;

/**
 * A rules property bound to a static field. It keeps its current value, its user key (for example
 * "lisa.agent.transaction.buffer.size"), the normalized key used in the rules maps, the places it
 * is used (agent, broker, console, hidden), a settings-tree path and its documentation. Every
 * instance registers itself in {@link Rules#getWiredProperties()}.
 */
public abstract class WiredPropertyBase {

    public static final int USAGE_AGENT   = 1;
    public static final int USAGE_BROKER  = 2;
    public static final int USAGE_CONSOLE = 4;
    public static final int USAGE_HIDDEN  = 8;

    /** Sub type of a String property shown as a multi-line text area. */
    public static final int SUBTYPE_MULTILINE = 101;

    private final String m_userKey;
    private final String m_key;
    private final int    m_usage;
    private final String m_uiPath;
    private final String m_doc;
    private int          m_subType;

    protected WiredPropertyBase(String userKey, int usage, String uiPath, String doc) {
        m_userKey = userKey;
        m_key = Rules.normalizeKey(userKey);
        m_usage = usage;
        m_uiPath = uiPath;
        m_doc = doc == null ? "" : doc;
    }

    /** Sets the initial value: a rules property already loaded, else a system property, else the default. */
    protected void init() {
        Object v = Rules.getProperties().get(m_key);
        if (v == null) v = System.getProperty(m_userKey);
        if (v != null) {
            try {
                setValue(String.valueOf(v).trim());
            } catch (RuntimeException e) {
                // an unparsable value leaves the default in place
            }
        }
        Rules.registerWired(this);
    }

    public String getKey() {
        return m_key;
    }

    public String getUserKey() {
        return m_userKey;
    }

    public String getDoc() {
        return m_doc;
    }

    public String getUIPath() {
        return m_uiPath;
    }

    public int getUsage() {
        return m_usage;
    }

    public int getSubType() {
        return m_subType;
    }

    public void setSubType(int subType) {
        m_subType = subType;
    }

    public boolean isAgentUsage() {
        return (m_usage & USAGE_AGENT) != 0;
    }

    public boolean isBrokerUsage() {
        return (m_usage & USAGE_BROKER) != 0;
    }

    public boolean isConsoleUsage() {
        return (m_usage & USAGE_CONSOLE) != 0;
    }

    public boolean isHiddenUsage() {
        return (m_usage & USAGE_HIDDEN) != 0;
    }

    /** The value type: Boolean, Integer, Long, Double or String. */
    public abstract Class getType();

    /** The current value, boxed. */
    public abstract Object getValue();

    /** Parses and sets the value from its text form. */
    public abstract void setValue(String text);

    public String toString() {
        return String.valueOf(getValue());
    }
}
