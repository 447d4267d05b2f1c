/*
 * Looks up text by key in one resource bundle, filling MessageFormat placeholders only when
 * arguments are passed.
 */
package com.obvelor.lisa.remote.broker.resources;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class BrokerModule
{
    static final String RESOURCES_BASE_NAME = "com.obvelor.lisa.remote.broker.resources.pfbroker";

    private static ResourceBundle m_bundle = ResourceBundle.getBundle(RESOURCES_BASE_NAME);

    public static String get(String aKey, Object... aSubs)
    {
        String result = m_bundle.getString(aKey);
        // With no arguments the stored text comes back unchanged, so quotes and braces in it are
        // not parsed as pattern syntax.
        if (aSubs.length > 0)
        {
            result = MessageFormat.format(result, aSubs);
        }
        return result;
    }
}
