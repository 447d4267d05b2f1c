/*
 * Supplies the JDBC variant of the Java protocol handler. It gives localized names for the listen,
 * live-invocation and respond steps, plus one preconfigured JDBC protocol directive built from a
 * template configuration.
 */
package com.obvelor.lisa.vse.stateful.protocol.javabased.jdbc;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.vse.stateful.protocol.java.JavaProtocolHandler;
import com.obvelor.lisa.vse.stateful.protocol.java.wizardpanels.ProtocolDirective;
import com.obvelor.lisa.vse.stateful.protocol.java.wizardpanels.VirtualizationDirective;
import com.obvelor.util.ParameterList;

import java.util.Arrays;
import java.util.Collection;

public class AgentBasedJDBCProtocolHandler extends JavaProtocolHandler {

    @NonNls
    private static final String URL_PATTERN = "url_pattern";
    @NonNls
    private static final String URL_PATTERN_VALUE = "jdbc:<driver-specific-url-regex>";

    @NonNls
    private static final String CONNECTION_KEY = "<driver-class-name>.connect";
    @NonNls
    private static final String CONNECTION_VALUE = "<connection-class-name>";

    @NonNls
    private static final String STATEMENT_KEY = "<connection-class-name>.<method-name>";
    @NonNls
    private static final String STATEMENT_VALUE = "<statement-class-name>";

    /**
     * Template of placeholder keys and values, filled in by the constructor. The same instance is
     * returned by the getter and passed into each preconfigured directive, so changes made through
     * the getter reach later directives too.
     */
    private ParameterList defaultConfiguration = new ParameterList(false);

    public AgentBasedJDBCProtocolHandler() {
        defaultConfiguration.put(URL_PATTERN, URL_PATTERN_VALUE);
        defaultConfiguration.put(CONNECTION_KEY, CONNECTION_VALUE);
        defaultConfiguration.put(STATEMENT_KEY, STATEMENT_VALUE);
    }

    public ParameterList getDefaultConfiguration() {
        return defaultConfiguration;
    }

    public void setDefaultConfiguration(ParameterList defaultConfiguration) {
        // Replaces the template; only directives created after this call receive the new list.
        this.defaultConfiguration = defaultConfiguration;
    }

    @Override
    protected String getListenStepName() {
        return ModuleLegacy.resources.get("vse.javabased.jdbc.listen.node.name");
    }

    @Override
    protected String getLiveInvocationStepName() {
        return ModuleLegacy.resources.get("vse.javabased.jdbc.live.invocation.node.name");
    }

    @Override
    protected String getRespondStepName() {
        return ModuleLegacy.resources.get("vse.javabased.jdbc.respond.node.name");
    }

    @Override
    protected Collection<? extends VirtualizationDirective> getPreconfiguredVirtualizationDirectives() {
        // Builds a new single-element, fixed-size list on each call, passing the current
        // defaultConfiguration instance to the directive.
        return Arrays.asList(new ProtocolDirective("JDBC", defaultConfiguration, true));
    }
}
