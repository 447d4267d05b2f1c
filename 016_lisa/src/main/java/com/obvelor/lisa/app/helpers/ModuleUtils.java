package com.obvelor.lisa.app.helpers;

import com.obvelor.lisa.app.module.ModuleModule;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * handles helper creation by a global registry to allow loose coupling and limited dependancy pain - static utility class.
 */
public class ModuleUtils {
    /* **************************************************************************
     * Fields                                                                 
     ***************************************************************************/

    private static final Map<Class<ModuleHelper>, ModuleHelper> helperMap = new HashMap<Class<ModuleHelper>, ModuleHelper>();
    private static final Map<String, String> interfaceMap = new HashMap<String, String>();

    private static final Log log  = LogFactory.getLog(ModuleUtils.class);



    /* **************************************************************************
     * Public Methods                                                         
     ***************************************************************************/

    /**
     * creates and returns the implementation of the helper requested according to the registered mappings
     * from clazz, returns (helper impl, already cast) -- DO NOT CHANGE signature.
     * @param clazz the Class for the helper interface
     * @return and instance of the implementation class
     */
    @SuppressWarnings("unchecked")
    public static <T extends ModuleHelper> T getModuleHelper(Class<T> clazz) {
        T result = (T) helperMap.get(clazz);
        if (result == null)
        {
            try {
                String className = clazz.getName();
                String helperClassName = interfaceMap.get(className);

                if (helperClassName != null)
                {
                    // create the impl class for this helper
                    Class<T> helperClass = (Class<T>) Class.forName(helperClassName);
                    // Needs a public no-arg constructor; any failure here is rethrown as a
                    // RuntimeException, so a bad mapping fails on first use, not at startup.
                    result = helperClass.newInstance();
                    // Cached by interface class, so every later call returns this same instance;
                    // the maps are plain HashMaps with no locking.
                    helperMap.put((Class) clazz, result);
                }
                else if (log.isWarnEnabled())
                {
                    // show a warning - no impl is listed
                    String msg = ModuleModule.resources.get("com.obvelor.lisa.app.helpers.ModuleUtils.missingImplementation", new String[] { className });
                    log.warn(msg);
                }
            } catch (Exception e) {
                // Wraps checked reflection exceptions such as ClassNotFoundException, so callers
                // see only unchecked failures.
                throw new RuntimeException(e);
            }
        }
        // Null when no implementation is registered; the warning is only logged when warn logging
        // is enabled.
        return result;
    }

    /**
     * if a DEV wants to create their own helper impl - this is how they inform the system
     * @param className the String name of the full helper interface class
     * @param helperClassName the String name of the full helper implementation class
     */
    public static <T extends ModuleHelper> void registerHelper(String className, String helperClassName)
    {
        // A duplicate still replaces the earlier mapping; the last registration wins.
        if (interfaceMap.containsKey(className) && log.isWarnEnabled())
        {
            // we have a duplicate
            String msg = ModuleModule.resources.get("com.obvelor.lisa.app.helpers.ModuleUtils.duplicateRegister", new String[] { className });
            log.warn(msg);
        }
        // Only affects helpers not yet created; an instance already cached for this interface
        // keeps being returned.
        interfaceMap.put(className, helperClassName);
    }

    /**
     * registers the default core helper implementations for LISA
     */
    static
    {
        // Runs once when the class loads, so a DEV registration made later overrides these
        // defaults by the last-wins rule.
        registerHelper("com.obvelor.lisa.app.helpers.LisaCoreHelper", "com.obvelor.lisa.module.internal.helper.LisaCoreHelperImpl");
        registerHelper("com.obvelor.util.helpers.UtilsHelper", "com.obvelor.lisa.module.internal.helper.UtilsHelperImpl");
        registerHelper("com.obvelor.lisa.core.helpers.JEEHelper", "com.obvelor.lisa.ejb.helpers.JEEHelperImpl");
        registerHelper("com.obvelor.lisa.core.helpers.ESBHelper", "com.obvelor.lisa.esb.internal.helpers.ESBHelperImpl");
        registerHelper("com.obvelor.lisa.core.helpers.HttpWebHelper", "com.obvelor.lisa.web.internal.helpers.HttpWebHelperImpl");
        registerHelper("com.obvelor.lisa.xml.xmldiff.internal.helpers.XMLDiffHelper", "com.obvelor.lisa.xml.xmldiff.viewer.internal.helpers.XMLDiffHelperImpl");
        registerHelper("com.obvelor.lisa.app.helpers.WSXMLHelper", "com.obvelor.lisa.xml.xmldiff.ui.internal.helpers.WSXMLHelperImpl");
        registerHelper("com.obvelor.lisa.core.helpers.WSXMLHelper2", "com.obvelor.lisa.xml.xmldiff.ui.internal.helpers.WSXMLHelper2Impl");
        registerHelper("com.obvelor.lisa.acl.internal.api.ACLHelper", "com.obvelor.lisa.acl.internal.ACLHelperImpl");
        registerHelper("com.obvelor.lisa.core.helpers.VSEHelper", "com.obvelor.lisa.vse.internal.helpers.VSEHelperImpl");
        registerHelper("com.obvelor.util.module.internal.helpers.ITKOUtilsHelper", "com.obvelor.util.module.internal.ITKOUtilsHelperImpl");
        registerHelper("com.obvelor.lisa.core.helpers.SeleniumHelper", "com.obvelor.lisa.glass.SeleniumHelperImpl");
        registerHelper("com.obvelor.lisa.core.helpers.MobileHelper", "com.obvelor.lisa.mobile.helpers.MobileHelperImpl");
        registerHelper("com.obvelor.lisa.core.helpers.MobileCapacityValidatorHelper", "com.obvelor.lisa.mobile.helpers.MobileCapacityValidatorHelperImpl");
        registerHelper("com.obvelor.lisa.core.helpers.BaselineHelper", "com.obvelor.lisa.test.byop.baselinetestgen.BaselineHelperImpl");
    }

} // end class ModuleUtils
