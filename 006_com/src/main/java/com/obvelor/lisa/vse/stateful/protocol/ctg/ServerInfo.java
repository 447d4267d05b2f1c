/*
 * Snapshot of the details a virtual gateway reports about its server, resolved once from the
 * configuration at construction and held in final fields. Interaction uses them to answer the
 * client handshake and takes the version for pings and close replies.
 */
package com.obvelor.lisa.vse.stateful.protocol.ctg;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.versioneddata.Version;

import java.util.Locale;

final class ServerInfo
{
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Sample Vendor.  All rights reserved";
    private final Version version;
    private final boolean security;
    private final Locale locale;
    private final String jvmText;
    private final String serverClass;
    private final String clientApplId;

    ServerInfo(TestExec aTestExec, CTGConfiguration aConfiguration)
    {
        // Values are resolved now against the given test exec, so later configuration changes do
        // not reach this instance; the locale alone is read without the test exec.
        version = aConfiguration.getVersionParsed(aTestExec);
        security = aConfiguration.hasSecurityParsed(aTestExec);
        locale = aConfiguration.getLocale();
        jvmText = aConfiguration.getJVMTextParsed(aTestExec);
        serverClass = aConfiguration.getServerClassParsed(aTestExec);
        clientApplId = aConfiguration.getClientAppIdParsed(aTestExec);
    }

    Version getVersion()
    {
        return version;
    }

    boolean hasSecurity()
    {
        return security;
    }

    Locale getLocale()
    {
        return locale;
    }

    String getJvmText()
    {
        return jvmText;
    }

    String getServerClass()
    {
        return serverClass;
    }

    String getClientApplId()
    {
        return clientApplId;
    }
}
