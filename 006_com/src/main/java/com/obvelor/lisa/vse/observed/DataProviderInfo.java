package com.obvelor.lisa.vse.observed;

import com.obvelor.lisa.app.Resources;
import com.obvelor.lisa.editor.Intersections;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.util.Dependencies;
import com.obvelor.util.StrUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class describes the available data providers.
 */
public final class DataProviderInfo {

    private static final Log log = LogFactory.getLog(DataProviderInfo.class);

    /**
     * Linked maps keep registration order, which getAllInfos returns.
     */
    private static final Map<String, DataProviderInfo> classNameToDataProviderInfoMap = new LinkedHashMap<String, DataProviderInfo>();
    private static final Map<String, DataProviderInfo> nameToDataProviderInfoMap = new LinkedHashMap<String, DataProviderInfo>();
    
    static {
        Properties typeMap = Intersections.getTypeMap();
        // Each class in the category needs meta data of the form "nameKey,descriptionKey", looked
        // up first in the type map and then in system properties.
        for (String className : Intersections.getNodesInCategory("vseObservedSystemDataProviders")) {
            String dataProtocolMetaData = typeMap.getProperty(className);
            if (dataProtocolMetaData == null) {
                dataProtocolMetaData = System.getProperty(className);
            }
            if (dataProtocolMetaData == null) {
                log.error("No data protocol meta data found for class " + className);
            } else {
                String[] metaData = StrUtil.makeArrayFromCommas(dataProtocolMetaData);
                // Entries without exactly two non-empty parts are logged and skipped, so a bad
                // entry never stops the other providers from loading.
                if (metaData.length == 2 && !StrUtil.isEmpty(metaData[0]) && !StrUtil.isEmpty(metaData[1])) {
                    DataProviderInfo dataProvider = 
                        new DataProviderInfo(Resources.get(metaData[0]), className, Resources.get(metaData[1]));
                    classNameToDataProviderInfoMap.put(className, dataProvider);
                    // The second map is keyed by the resolved display name, so two providers
                    // sharing a name leave only the later one reachable by name.
                    nameToDataProviderInfoMap.put(dataProvider.toString(), dataProvider);
                } else {
                    log.error("The data provider specification for class " + className + " is not valid.");
                }
            }
        }
    }
    
    /**
     * Returns all the defined data providers
     * 
     * @return all the data providers
     */
    public static final DataProviderInfo[] getAllInfos() {
        int size = classNameToDataProviderInfoMap.size();
        return classNameToDataProviderInfoMap.values().toArray(new DataProviderInfo[size]);
    }
    
    /**
     * Returns the data provider information for the given class
     * 
     * @param className the class name of the data provider
     * @return the data provider information for the given class
     */
    public static final DataProviderInfo getInfo(String className) {
        // Returns null for a class that was not registered or whose specification was rejected.
        return classNameToDataProviderInfoMap.get(className);
    }

    /**
     * Returns the data provider information for the given name
     * 
     * @param name the name of the data provider
     * @return the data provider information for the given name
     */
    public static final DataProviderInfo getInfoByName(String name) {
        return nameToDataProviderInfoMap.get(name);
    }

    private String name;
    private String className;
    private String description;

    private DataProviderInfo(String name, String className, String description) {
        this.name = name;
        this.className = className;
        this.description = description;
    }
    
    /**
     * Returns the classname of the data provider
     * 
     * @return the classname of the data provider
     */
    public String getClassName() {
        return className;
    }

    /**
     * Returns the description of the data provider
     * 
     * @return the description of the data provider
     */
    public String getDescription() {
        return description;
    }

    /**
     * Returns a new data provider instance.
     * 
     * @return a new data provider instance
     */
    public ObservedSystemDataProvider createProvider() {
        try {
            // The class is loaded through the dependency class loader and must have a public
            // no-argument constructor; any failure is wrapped in a RuntimeException.
            return (ObservedSystemDataProvider) Class.forName(className, true, Dependencies.getClassLoader()).newInstance();
        } catch (Throwable th) {
            throw new RuntimeException(ModuleVSE.resources.get("autogen.vse.observed.DataProviderInfo.str.0", this), th);
        }
    }
    
    @Override
    public String toString() {
        return name;
    }
}
