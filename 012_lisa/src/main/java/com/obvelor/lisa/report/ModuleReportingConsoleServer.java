/*
 * Declares the reporting console server module with its key and resource bundle. Unlike the
 * reporting module, its annotation lists no dependency, and the constructor passes the same KEY
 * and BUNDLE constants to AbstractModule.
 */
package com.obvelor.lisa.report;

import com.obvelor.lisa.annotations.Module;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.AbstractModule;
import com.obvelor.lisa.app.Resources;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Module(
        key = ModuleReportingConsoleServer.KEY,
        bundle = ModuleReportingConsoleServer.BUNDLE)
public class ModuleReportingConsoleServer
        extends AbstractModule {
    /**
     * KEY is a compile-time constant string, so reading it here, above its declaration, is legal
     * and yields the full key.
     */
    private static final Log log = LogFactory.getLog(ModuleReportingConsoleServer.KEY);

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Vendor. All rights reserved";

    public ModuleReportingConsoleServer() {
        super(KEY, BUNDLE);
    }

    @NonNls
    public static final String KEY = "com.obvelor.lisa.report.ModuleReportingConsoleServer";

    /**
     * Evaluates to KEY with "#" appended.
     */
    @NonNls
    public static final String KEY_PREFIX = "com.obvelor.lisa.report.ModuleReportingConsoleServer" +
                                            "#";

    @NonNls
    static final String BUNDLE = "com.obvelor.lisa.resources.reportingconsoleserver";

    public static final Resources.Wrapper resources = new Resources.Wrapper(KEY);
}
