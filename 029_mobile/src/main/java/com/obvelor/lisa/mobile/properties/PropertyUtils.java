package com.obvelor.lisa.mobile.properties;

import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaMainPanel;
import com.obvelor.lisa.mobile.MobileContext;
import com.obvelor.lisa.mobile.utils.ArrayUtils;
import com.obvelor.lisa.mobile.utils.AssertUtils;
import com.obvelor.lisa.mobile.utils.FileUtils;
import com.obvelor.lisa.mobile.utils.LisaUtils;
import com.obvelor.lisa.mobile.utils.NotSupportedException;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.Parameter;
import com.obvelor.util.env.EnvProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PropertyUtils {

    /**
     * The scope of a property search.
     *
     */
    public static enum Scope {
        /**
         * The active Configuration.
         *
         */
        ACTIVE_CONFIG,
        /**
         * All scopes are searched and the first value found is returned: the LISA Project, the Java properties, the
         * active Configuration, the default Configuration, the LISA Environment, then the OS Environment.
         *
         */
        ALL,
        /**
         * Equivalent to {@link Scope#ACTIVE_CONFIG}, if exists, or {@link Scope#DEFAULT_CONFIG} otherwise.
         *
         */
        CONFIG,
        /**
         * The default Configuration.
         *
         */
        DEFAULT_CONFIG,
        /**
         * Scopes without a description map to System properties, the LISA environment properties,
         * the LISA project root and the process environment.
         */
        JAVA_PROPERTIES,
        LISA_ENVIRONMENT,
        LISA_PROJECT,
        OS_ENVIRONMENT
    }

    /**
     * Messages are logged under the LisaUtils category, not PropertyUtils.
     */
    private static final Log LOGGER = LogFactory.getLog(LisaUtils.class);

    /**
     * Project-level keys that getState always adds to the state, so references to them can be
     * resolved.
     */
    public static final String[] PROJECT_PROPERTIES = new String[] { "LISA_PROJ_ROOT" };

    /**
     * @return The active Configuration, or {@code null} if none exists.
     *
     */
    public static Configuration getActiveConfiguration() {
        return MobileContext.getActiveConfiguration();
    }

    /**
     * @return The default Configuration, or {@code null} if none exists.
     *
     */
    public static Configuration getDefaultConfiguration() {
        return MobileContext.getDefaultConfiguration();
    }

    /**
     * Reads key from one configuration, resolving "{{...}}" references against state when state is
     * given. Returns null for a null configuration or empty key, and defaultValue when the value
     * is empty or the properties cannot be read.
     */
    protected static String getProperty(Configuration configuration, Map<String, Object> state, String key, Object defaultValue) {
        if (configuration == null || StringUtils.isEmpty(key)) {
            return null;
        }
        String value;
        try {
            value = configuration.getProps(state).get(key);
            if (state != null && value != null && value.contains("{{")) {
                value = TestExec.parseInState(value, state);
            }
            if (StringUtils.isEmpty(value)) {
                value = defaultValue == null ? null : defaultValue.toString();
            }
        } catch (NullPointerException | TestDefException e) {
            value = defaultValue == null ? null : defaultValue.toString();
        }
        return value;
    }

    /**
     * Searches for the valid value of a property in a configuration call stack. The LISA Project and the Java properties
     * are looked up first, then the Configurations, then the OS Environment. If {@code configurations} is {@code null},
     * the search is done in {@link Scope#ALL}.
     *
     * @param configurations
     *              A List of Configuration to retrieve the property from, following the order in the List. This
     *              means that every element will override the values of precedent Configuration in the List.
     * @param key
     *              The property key.
     * @param defaultValue
     *              The value to be returned in case the property value is {@code null} or empty in all sources.
     * @return The valid property value.
     *
     */
    public static String getProperty(List<Configuration> configurations, String key, Object defaultValue) {
        // The basic state has no configurations, only the project properties, and resolves
        // references outside the configuration chain.
        Map<String, Object> basicState = PropertyUtils.getState(new ArrayList<Configuration>());
        if (configurations == null) {
            return getProperty(Scope.ALL, basicState, key, defaultValue);
        }
        String value = null;
        if (value == null || StringUtils.isEmpty(value.toString())) {
            value = getProperty(Scope.LISA_PROJECT, basicState, key, null);
        }
        if (value == null || StringUtils.isEmpty(value.toString())) {
            value = getProperty(Scope.JAVA_PROPERTIES, basicState, key, null);
        }
        if (value == null || StringUtils.isEmpty(value.toString())) {
            // References inside configuration values are resolved against the merged state of the
            // whole chain.
            Map<String, Object> state = PropertyUtils.getState(configurations);
            // Walks from the last configuration backwards, so later ones override earlier ones;
            // the first non-null value wins, even if it is empty.
            for (int i = configurations.size() - 1; i >= 0; i--) {
                value = getProperty(configurations.get(i), state, key, null);
                if (value != null) {
                    break;
                }
            }
        }
        if (value == null || StringUtils.isEmpty(value.toString())) {
            value = getProperty(Scope.OS_ENVIRONMENT, basicState, key, null);
        }
        // An empty value from every source falls through to defaultValue.
        if (value == null || StringUtils.isEmpty(value.toString())) {
            value = defaultValue == null ? null : defaultValue.toString();
        }
        return value;
    }

    /**
     * Looks for the value of a property in the given scope.
     * <p>
     * If the property cannot be found in the given scope, the {@literal defaultValue} will be returned.
     * <p>
     * If {@literal state} is not {@code null}, expressions with variables (e.g. {@literal {{variable}}}) in the value
     * are resolved with the values in {@literal state}.
     *
     * @param scope
     *              A non-null Scope to look for the property value.
     * @param state
     *              The state used to resolve expressions, may be {@code null}.
     * @param key
     *              The name of a property.
     * @param defaultValue
     *              A default value to use if the value cannot be found.
     * @return The property value.
     *
     */
    public static String getProperty(Scope scope, Map<String, Object> state, String key, Object defaultValue) {
        AssertUtils.assertArgument(scope != null, "The scope parameter cannot be null");
        AssertUtils.assertArgument(!StringUtils.isEmpty(key), "The key parameter cannot be null");
        String value = null;
        Configuration confActive = getActiveConfiguration();
        Configuration confDefault = getDefaultConfiguration();
        switch (scope) {
        case ACTIVE_CONFIG:
            // Without a given state, references in the active configuration are resolved against
            // the default then the active one, so active values override default ones.
            if (state == null && confActive != null) {
                state = PropertyUtils.getState(ArrayUtils.toList(new Configuration[] { confDefault, confActive }));
            }
            value = getProperty(confActive, state, key, null);
            break;
        case DEFAULT_CONFIG:
            if (state == null && confDefault != null) {
                state = PropertyUtils.getState(ArrayUtils.toList(new Configuration[] { confDefault }));
            }
            value = getProperty(confDefault, state, key, null);
            break;
        case CONFIG:
            // State is passed on unchanged, so each sub-scope builds its own state when none was
            // given.
            value = getProperty(Scope.ACTIVE_CONFIG, state, key, null);
            if (value == null || StringUtils.isEmpty(value.toString())) {
                value = getProperty(Scope.DEFAULT_CONFIG, state, key, null);
            }
            break;
        case LISA_ENVIRONMENT:
            value = getPropertyFromLisaEnvironment(key, null);
            break;
        case LISA_PROJECT:
            value = getPropertyFromLisaProject(key, null);
            break;
        case JAVA_PROPERTIES:
            value = getPropertyFromJava(key, null);
            break;
        case OS_ENVIRONMENT:
            value = getPropertyFromOsEnvironment(key, null);
            break;
        case ALL:
            // Order matters: project, Java properties, active and default configuration, LISA
            // environment, then OS environment; the first non-empty value wins.
            if (value == null || StringUtils.isEmpty(value.toString())) {
                value = getPropertyFromLisaProject(key, null);
            }
            if (value == null || StringUtils.isEmpty(value.toString())) {
                value = getProperty(Scope.JAVA_PROPERTIES, state, key, null);
            }
            if (value == null || StringUtils.isEmpty(value.toString())) {
                value = getProperty(Scope.ACTIVE_CONFIG, state, key, null);
            }
            if (value == null || StringUtils.isEmpty(value.toString())) {
                value = getProperty(Scope.DEFAULT_CONFIG, state, key, null);
            }
            if (value == null || StringUtils.isEmpty(value.toString())) {
                value = getProperty(Scope.LISA_ENVIRONMENT, state, key, null);
            }
            if (value == null || StringUtils.isEmpty(value.toString())) {
                value = getProperty(Scope.OS_ENVIRONMENT, state, key, null);
            }
            break;
        default:
            throw new NotSupportedException(String.format("Scope not supported: %s", scope));
        }
        // Resolves any references left in a value found in a non-configuration scope.
        if (state != null && value instanceof String && !StringUtils.isEmpty(value) && value.contains("{{")) {
            value = TestExec.parseInState(value, state);
        }
        if (value == null || StringUtils.isEmpty(value.toString())) {
            value = defaultValue == null ? null : defaultValue.toString();
        }
        return value;
    }

    /**
     * Returns the value of a property by searching {@link Scope#ALL}. The first non-empty value is returned.
     *
     * @param key
     *            The name of a property.
     * @param defaultValue
     *            A default value to use if the value cannot be found.
     * @return The property value.
     *
     */
    public static String getProperty(String key, Object defaultValue) {
        PropertyUtils.LOGGER.debug("getProperty: begin");
        AssertUtils.assertArgument(!StringUtils.isEmpty(key), "The key cannot be empty");
        // References are resolved with project properties only, not configuration values.
        Map<String, Object> state = PropertyUtils.getState(new ArrayList<Configuration>());
        String value = PropertyUtils.getProperty(Scope.ALL, state, key, defaultValue);
        PropertyUtils.LOGGER.debug(String.format("getProperty: end, returning %s", value));
        return value;
    }

    /**
     * Looks for the value of a property as with {@link #getProperty(List, String, Object)}, and returns true if it is
     * equal to {@code "true"} (ignoring case), or {@code defaultValue} if none is found.
     *
     * @param configurations
     *              A List of Configuration to retrieve the property from, following the order in the List.
     * @param key
     *              The property key.
     * @param defaultValue
     *              The value to be returned in case the property value is {@code null} or empty.
     * @return true if the found property value equals {@code "true"}, false otherwise.
     *
     */
    public static boolean getPropertyAsBoolean(List<Configuration> configurations, String key, boolean defaultValue) {
        AssertUtils.assertArgument(!StringUtils.isEmpty(key), "The key cannot be empty");
        Object value = getProperty(configurations, key, null);
        if (value == null || StringUtils.isEmpty(value.toString())) {
            return defaultValue;
        }
        // Any value other than "true", ignoring case, gives false, not defaultValue.
        return value instanceof Boolean ? (Boolean) value : Boolean.valueOf(value.toString());
    }

    /**
     * Looks for the value of a property in the given scope, and returns true if it is equal to {@code "true"} (ignoring
     * case), or {@code defaultValue} if none is found.
     *
     * @param scope
     *              A non-null Scope to look for the property value.
     * @param state
     *              The state used to resolve expressions, may be {@code null}.
     * @param key
     *              The property key.
     * @param defaultValue
     *              The value to be returned in case the property value is {@code null} or empty.
     * @return true if the found property value equals {@code "true"}, false otherwise.
     *
     */
    public static boolean getPropertyAsBoolean(Scope scope, Map<String, Object> state, String key, boolean defaultValue) {
        AssertUtils.assertArgument(scope != null, "The scope cannot be null");
        AssertUtils.assertArgument(!StringUtils.isEmpty(key), "The key cannot be empty");
        Object value = getProperty(scope, state, key, null);
        if (value == null || StringUtils.isEmpty(value.toString())) {
            return defaultValue;
        }
        return value instanceof Boolean ? (Boolean) value : Boolean.valueOf(value.toString());
    }

    /**
     * Returns the value of a property found in {@link Scope#ALL} as a boolean.
     *
     * @param key
     *            The name of the property to look up.
     * @param defaultValue
     *            The boolean value to return when the property value cannot be found.
     * @return The property value as a boolean, or {@code defaultValue} if the property was not found.
     *
     * @see #getProperty(String, Object)
     * @see #getPropertyAsBoolean(Scope, Map, String, boolean)
     */
    public static boolean getPropertyAsBoolean(String key, boolean defaultValue) {
        AssertUtils.assertArgument(!StringUtils.isEmpty(key), "The key cannot be empty");
        // A null state lets the configuration scopes build their own state.
        return getPropertyAsBoolean(Scope.ALL, null, key, defaultValue);
    }

    protected static String getPropertyFromJava(String key, String defaultValue) {
        AssertUtils.assertArgument(!StringUtils.isEmpty(key), "The key cannot be empty");
        return System.getProperty(key, defaultValue);
    }

    protected static String getPropertyFromLisaEnvironment(String key, String defaultValue) {
        AssertUtils.assertArgument(!StringUtils.isEmpty(key), "The key cannot be empty");
        return EnvProperties.lisaProps.getProperty(key, defaultValue);
    }

    protected static String getPropertyFromLisaProject(String key, String defaultValue) {
        PropertyUtils.LOGGER.debug("getPropertyFromLisaProject: begin");
        AssertUtils.assertArgument(!StringUtils.isEmpty(key), "The key cannot be empty");
        PropertyUtils.LOGGER.debug(String.format("getPropertyFromLisaProject: key          : %s", key));
        PropertyUtils.LOGGER.debug(String.format("getPropertyFromLisaProject: defaultValue : %s", defaultValue));
        // Only LISA_PROJ_ROOT is known; any other key returns defaultValue.
        switch (key) {
        case "LISA_PROJ_ROOT":
            try {
                String value = defaultValue;
                if (Environment.isWorkstation()) {
                    // From the main panel (in workstation mode only)
                    PropertyUtils.LOGGER.debug("getPropertyFromLisaProject: from LISA main panel");
                    LisaMainPanel mainPanel = LisaFrame.getLisaMainPanel();
                    // In workstation mode the root comes from the currently open project.
                    value = mainPanel.getCurrentProject().getProjectDir().getAbsolutePath();
                } else {
                    // From the test case
                    if (MobileContext.getTestCase() == null) {
                        throw new RuntimeException("MobileContext.getTestCase() returns null");
                    }
                    PropertyUtils.LOGGER.debug("getPropertyFromLisaProject: from test case");
                    value = MobileContext.getTestCase().getProjectRoot();
                }
                value = FileUtils.toPlatformNeutral(value);
                PropertyUtils.LOGGER.debug(String.format("getPropertyFromLisaProject: end, returning %s", value));
                return value;
            } catch (Exception e) {
                PropertyUtils.LOGGER.error(String.format("getPropertyFromLisaEnvironment: Cannot retrieve the value of %s", key), e);
            }
        }
        PropertyUtils.LOGGER.debug(String.format("getPropertyFromLisaProject: end, returning default value %s", defaultValue));
        return defaultValue;
    }

    protected static String getPropertyFromOsEnvironment(String key, String defaultValue) {
        AssertUtils.assertArgument(!StringUtils.isEmpty(key), "The key cannot be empty");
        String value = System.getenv(key);
        // An empty environment value is treated as absent.
        if (StringUtils.isEmpty(value)) {
            value = defaultValue;
        }
        return value;
    }

    /**
     * Example: key "HOST" gives "{{HOST}}", the form parsed in getProperty.
     */
    public static String getReferenceTo(String key) {
        return "{{" + key + "}}";
    }

    /**
     * Configurations are applied in order, so a later one overrides an earlier key; empty values
     * never overwrite earlier ones. Each configuration is read with the state built so far, and
     * null entries are skipped.
     */
    public static Map<String, Object> getState(Configuration... configurations) {
        AssertUtils.assertArgument(configurations != null, "The configurations parameter cannot be null");
        Map<String, Object> state = new HashMap<>();
        for (Configuration configuration : configurations) {
            if (configuration == null) {
                continue;
            }
            try {
                for (Parameter parameter : configuration.getProps(state)) {
                    String key = parameter.getKey();
                    String value = parameter.getValue();
                    if (!StringUtils.isEmpty(value)) {
                        state.put(key, value);
                    }
                }
            } catch (TestDefException e) {
                e.printStackTrace();
            }
        }
        // Project properties are added last and override any configuration value with the same
        // key.
        for (String key : PROJECT_PROPERTIES) {
            String value = getPropertyFromLisaProject(key, null);
            if (value != null) {
                state.put(key, value);
            }
        }
        return state;
    }

    public static Map<String, Object> getState(List<Configuration> configurations) {
        return getState(configurations.toArray(new Configuration[0]));
    }

    /**
     * Checks whether any configuration preceding the last one in {@code configurations} holds a non-empty value for
     * {@code key}.
     */
    public static boolean isInherited(List<Configuration> configurations, String key) {
        // Starts at the second to last element; a chain of one or no configurations is never
        // inherited.
        for (int i = configurations.size() - 2; i >= 0; i--) {
            Configuration c = configurations.get(i);
            String valueInConfiguration = LisaUtils.getProperty(c, null, key, null);
            if (!StringUtils.isEmpty(valueInConfiguration)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if the {@code value} of the property indicated by {@code key} is inherited from the context. The context is
     * represented by the list of {@code configurations}.
     * <p>
     * The value is inherited if the nearest preceding configuration holding a non-empty value for {@code key} holds an
     * equal value. Any property value found in the last configuration (i.e. {@code configurations.get(configurations.size() - 1)})
     * is ignored.
     *
     * @param configurations
     *             The context configurations.
     * @param key
     *             The property key.
     * @param value
     *             The property value to be checked.
     * @return True if the value is inherited, false otherwise.
     */
    public static boolean isInherited(List<Configuration> configurations, String key, Object value) {
        String valueAsString = value == null ? null : value.toString();
        boolean inherited = false;
        // Only the nearest preceding non-empty value is compared; a value for the same key further
        // back is ignored.
        for (int i = configurations.size() - 2; i >= 0; i--) {
            Configuration c = configurations.get(i);
            String valueInConfiguration = LisaUtils.getProperty(c, null, key, null);
            if (!StringUtils.isEmpty(valueInConfiguration)) {
                inherited = StringUtils.equal(valueAsString, valueInConfiguration);
                break;
            }
        }
        return inherited;
    }

    /**
     * Sets the value of a property in a Configuration, and saves the Configuration if it is external. Errors are logged.
     *
     * @param configuration
     *              The configuration to be changed.
     * @param key
     *              The key of the property to be changed.
     * @param value
     *              The value to put in the Configuration as a replacement for the current value, or null to remove the
     *              property.
     *
     */
    public static void setProperty(Configuration configuration, String key, Object value) {
        AssertUtils.assertArgument(configuration != null, "The configuration cannot be null");
        AssertUtils.assertArgument(!StringUtils.isEmpty(key), "The key cannot be empty");
        try {
            ConfigEditSessionWithPut session = new ConfigEditSessionWithPut(configuration);
            session.putProperty(key, value);
            // Only external configurations are saved and their editor refreshed; other
            // configurations are changed but not saved here.
            if (configuration.isExternal()) {
                configuration.saveExternalConfig();
                LisaFrame.getLisaMainPanel().refreshPropertiesEditor(configuration.getLocation());
            }
        } catch (Exception e) {
            PropertyUtils.LOGGER.error("An error occurred while setting a property", e);
        }
    }

    /**
     * Sets the value of a property in a Configuration.
     *
     * @param scope
     *              The scope where the property should be set at. Valid values are {@link Scope#ACTIVE_CONFIG} and {@link Scope#DEFAULT_CONFIG}.
     * @param key
     *              The property key.
     * @param value
     *              The property value.
     *
     * @see #setProperty(Configuration, String, Object)
     */
    public static void setProperty(Scope scope, String key, Object value) {
        AssertUtils.assertArgument(scope != null, "The scope cannot be null");
        switch (scope) {
        case ACTIVE_CONFIG:
            setProperty(getActiveConfiguration(), key, value);
            break;
        case DEFAULT_CONFIG:
            setProperty(getDefaultConfiguration(), key, value);
            break;
        // CONFIG, ALL and the non-configuration scopes cannot be written.
        default:
            throw new IllegalArgumentException("Setting a property in this scope is not supported");
        }
    }

    /**
     * Sets a property in the last Configuration of the call stack, either explicitly or implicitly, depending on the
     * presence of the property in the preceding Configurations and of the given value.
     * <ul>
     * <li>If the value is inherited (see {@link #isInherited(List, String, Object)}), the property is removed from the
     * last Configuration.</li>
     * <li>Otherwise, the property is set to the value in the last Configuration (a null value removes it).</li>
     * </ul>
     *
     * @param configurations
     *              The call stack of Configurations.
     * @param key
     *              The property key.
     * @param value
     *              The property value.
     */
    public static void setPropertyWithInheritance(List<Configuration> configurations, String key, Object value) {
        AssertUtils.assertArgument(configurations != null, "The configurations chain must not be null");
        AssertUtils.assertArgument(configurations.size() > 0, "The configurations chain must not be empty");
        AssertUtils.assertArgument(!StringUtils.isEmpty(key), "The key must not be empty");
        boolean inherited = isInherited(configurations, key, value);
        Configuration configuration = configurations.get(configurations.size() - 1);
        // An inherited value is removed from the last configuration so it keeps following the
        // preceding configuration; otherwise it is written explicitly, and null removes it.
        setProperty(configuration, key, inherited ? null : value);
    }

}
