package com.obvelor.lisa.vse.byop.utils.servicegen.config;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.VirtualServiceEnvironment;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * A helper that picks the config processor for a {@link com.obvelor.lisa.vse.stateful.protocol.TransportProtocol} class,
 * to build its config element or resource URI.
 * 
 * The protocol handler classes are matched by their class names, given as string literals.
 *
 */
@NonNls
public enum ProtocolConfigHelper
{
    /**
     * Matched on the exact class name; subclasses of HttpProtocolHandler fall back to OTHER.
     */
    HTTP("com.obvelor.lisa.vse.stateful.protocol.http.HttpProtocolHandler", new HTTPConfigProcessor()), //$NON-NLS-1$
    // default case
    OTHER(null, new GenericConfigProcessor());

    /**
     * Fetch the resource URI from the existing {@link TransportProtocol}
     * @param tph the TPH to extract the URI from
     * @param resourceHost the name of the host
     * @return the resource's operation base URI
     */
    public static String getResourceURI(TransportProtocol tph, String resourceHost)
    {
        return getXmlBuilderForProtocolClass(tph.getClass().getName()).getResourceURI(tph, resourceHost);
    }

    /**
     * Build a default {@link org.w3c.dom.Element} for the config for a given protocol class name.
     * Can possibly adjust some of the params of the default config if {@code vse} is provided.
     * Defaults to a generic already defined config if the provided {@code protocolClass} is unknown.
     * @param protocolClass the protocol handler class name
     * @param vse the environment to check dynamic values against, may be null
     * @return the config element
     */
    public static Element buildDefaultConfigElement(String protocolClass, VirtualServiceEnvironment vse)
    {
        ConfigProcessor processor = getXmlBuilderForProtocolClass(protocolClass);
        Map<String, String> defaultConfig = processor.getDefaultConfigMap();
        if (vse != null)
        {
            processor.handleDynamicConfig(defaultConfig, vse);
        }
        return processor.buildConfigElementFromMap(defaultConfig);
    }

    /**
     * Build an {@link org.w3c.dom.Element} for the config for a given protocol class name.
     * Can possibly adjust some of the params of the config if {@code vse} is provided.
     * Defaults to a generic already defined config if the provided {@code protocolClass} is unknown.
     * @param protocolClass the protocol handler class name
     * @param configMap the provided configuration values
     * @param vse the environment to check dynamic values against, may be null
     * @return the config element
     */
    public static Element buildConfigElementFromMap(String protocolClass, Map<String, String> configMap, VirtualServiceEnvironment vse)
    {
        ConfigProcessor processor = getXmlBuilderForProtocolClass(protocolClass);
        if (vse != null)
        {
            // Modifies the caller's map in place, for example adding the chosen listen port.
            processor.handleDynamicConfig(configMap, vse);
        }
        return processor.buildConfigElementFromMap(configMap);
    }


    private static ConfigProcessor getXmlBuilderForProtocolClass(String protocolClass)
    {
        // Stops at the first entry whose class name matches; OTHER has a null name and is never
        // matched here, only used as the fallback.
        for (ProtocolConfigHelper protocolConfigHelper : ProtocolConfigHelper.values())
        {
            if (protocolConfigHelper.getTPHClass() != null && protocolConfigHelper.getTPHClass().equals(protocolClass))
            {
                return protocolConfigHelper.getBuilder();
            }
        }
        // didn't find specific protocol
        // default to generic already defined
        return OTHER.getBuilder();
    }

    private final String className;
    private final ConfigProcessor configBuilder;

    ProtocolConfigHelper(String className, ConfigProcessor builder)
    {
        this.className = className;
        this.configBuilder = builder;
    }

    private String getTPHClass()
    {
        return className;
    }

    private ConfigProcessor getBuilder()
    {
        return configBuilder;
    }

}
