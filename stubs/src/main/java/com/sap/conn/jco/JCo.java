// Stand-in for the SAP Java Connector (JCo 3), which no package registry serves: only the members the code calls.
package com.sap.conn.jco;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/** Settings are kept; the custom repositories hold the function templates added to them. */
public final class JCo {

    private static final Properties properties = new Properties();
    private static final Properties middlewareProperties = new Properties();

    private JCo() {
    }

    public static void setProperty(String key, String value) {
        properties.setProperty(key, value);
    }

    public static void setMiddlewareProperty(String key, String value) {
        middlewareProperties.setProperty(key, value);
    }

    public static void setTrace(int level, String path) {
        properties.setProperty("jco.trace_level", String.valueOf(level));
        properties.setProperty("jco.trace_path", path);
    }

    public static JCoCustomRepository createCustomRepository(final String name) {
        return new JCoCustomRepository() {
            private final Map<String, JCoFunctionTemplate> templates = new LinkedHashMap<String, JCoFunctionTemplate>();

            public synchronized void addFunctionTemplateToCache(JCoFunctionTemplate template) {
                templates.put(template.getName(), template);
            }

            public synchronized void clear() {
                templates.clear();
            }

            public synchronized String[] getCachedFunctionTemplateNames() {
                return templates.keySet().toArray(new String[0]);
            }

            public synchronized JCoFunctionTemplate getFunctionTemplate(String fname) {
                return templates.get(fname);
            }

            public JCoFunction getFunction(String fname) {
                JCoFunctionTemplate template = getFunctionTemplate(fname);
                return template == null ? null : template.getFunction();
            }

            public JCoRecordMetaData getStructureDefinition(String sname) throws JCoException {
                throw new JCoException("Structure " + sname + " is not in repository " + name);
            }

            public String toString() {
                return name + Arrays.toString(getCachedFunctionTemplateNames());
            }
        };
    }
}
