/*
 * Registers the XML module with the application. The Module annotation names its key, resource
 * bundle and a dependency on the core module, and the constructor passes the same key and bundle
 * to AbstractModule.
 */
package com.obvelor.lisa.xml;

import com.obvelor.lisa.annotations.Module;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.AbstractModule;
import com.obvelor.lisa.app.Resources;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Module(
        key = ModuleXML.KEY,
        bundle = ModuleXML.BUNDLE,
        depends = "com.obvelor.lisa.core.ModuleCore")
public class ModuleXML extends AbstractModule {

    /**
     * Logger named by the module key rather than the class.
     */
    private static final Log log = LogFactory.getLog(ModuleXML.KEY);

    /**
     * Keep key short yet descriptive.  Stored in all tests. 
     */
    @NonNls
    public static final String KEY = "com.obvelor.lisa.xml.ModuleXML";

    /**
     * Prefix.  convenience
     */
    @NonNls
    public static final String KEY_PREFIX = KEY + "#";
    
    /**
     * Resource bundle base name, shared by the annotation and the constructor.
     */
    @NonNls
    static final String BUNDLE = "com.obvelor.lisa.resources.xml";

    /**
     * Resource lookups scoped to this module's key.
     */
    public static final Resources.Wrapper resources = new Resources.Wrapper(KEY);
    
    public ModuleXML() {
        super(KEY, BUNDLE);
    }
    
}
