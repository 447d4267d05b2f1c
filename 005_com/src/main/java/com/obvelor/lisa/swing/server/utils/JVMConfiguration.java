/*
 * Describes a JVM to launch as a display name plus an executable path, and supplies a lazily
 * built, shared default that points at this runtime's java executable through a {{java.home}}
 * placeholder. Serialization keeps that default portable: readResolve swaps any deserialized
 * instance whose path matches the placeholder pattern for the local default. Because of that swap,
 * isDefault, which compares by identity, stays true across machines.
 */
package com.obvelor.lisa.swing.server.utils;

import com.obvelor.lisa.swing.server.exceptions.JVMConfigurationException;
import com.obvelor.util.Utilities;

import org.apache.commons.logging.Log;

public class JVMConfiguration implements java.io.Serializable, Cloneable {
    
    private static final long serialVersionUID = -6990542865431959633L;
    
    private static final Log logger = org.apache.commons.logging.LogFactory.getLog("com.obvelor.lisa.swing.server.utils.JVMConfiguration");
    
    /**
     * Matches {{java.home}}, then a slash or backslash, bin, another separator and java, with an
     * optional .exe suffix, so a default saved on Windows or Unix is recognized on either.
     */
    private static final java.util.regex.Pattern PATTERN_EXE_PATH = java.util.regex.Pattern.compile("\\{{2}java.home\\}{2}[/\\\\]bin[/\\\\]java(.exe)?");
    
    private static JVMConfiguration defaultJvmConfiguration;
    
    private int version = 2;
    
    private String name;
    private String jvmExePath;
    
    public JVMConfiguration() {
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public String getJVMExePath() {
        return jvmExePath;
    }
    
    public void setJVMExePath(String jvmExePath) {
        this.jvmExePath = jvmExePath;
    }
    
    /**
     * Synchronized so that concurrent first calls build one shared instance. The java.home
     * property is read only to fail when it is absent. The stored path keeps the placeholder, e.g.
     * {{java.home}}/bin/java on Unix or {{java.home}}\bin\java.exe on Windows.
     */
    public static synchronized JVMConfiguration getDefaultJVMConfiguration() throws JVMConfigurationException {
        if (defaultJvmConfiguration == null) {
            String jvmExePath = System.getProperty("java.home");
            if (jvmExePath == null) {
                throw new JVMConfigurationException("Couldn't determine the default JVM executable.");
            }
            // We substitute {{java.home}} for the value so that it can be
            // properly loaded on other platforms.
            jvmExePath = "{{java.home}}";

            jvmExePath += System.getProperty("file.separator") +
            "bin" + System.getProperty("file.separator");
            
            // Append the java executable...
            jvmExePath += (Utilities.isWindows() ? "java.exe" : "java");
            
            String vendor = System.getProperty("java.vendor", "Unknown Vendor");
            String version = System.getProperty("java.vm.version", "Unknown Version");
            
            defaultJvmConfiguration = new JVMConfiguration();
            // The name comes from a resource string filled with the vendor and VM version, each
            // falling back to an Unknown text when its property is missing.
            defaultJvmConfiguration.setName(com.obvelor.lisa.resources.Strings.get("swingtest.defaultjvmconfig.name", new Object[] { vendor, version }));
            defaultJvmConfiguration.setJVMExePath(jvmExePath);
        }
        
        return defaultJvmConfiguration;
    }
    
    /**
     * If the local default cannot be built, the error is logged and the deserialized object itself
     * is kept.
     */
    private Object readResolve() throws java.io.ObjectStreamException {
        // After deserializing, check to see if we need to replace our 
        // default JVM configuration with the (possibly different) default
        // JVM configuration on this machine.
        
        if ((jvmExePath != null) && PATTERN_EXE_PATH.matcher(this.jvmExePath).matches()) {
            try {
                return getDefaultJVMConfiguration();
            } catch (JVMConfigurationException e) {
                logger.error("Couldn't get default JVM configuration.", e);
            }
        }
        
        return this;
    }
    
    public String toString() {
        return getName();
    }
    
    public String toDebugString() {
        StringBuffer buf = new StringBuffer();
        buf.append(getClass().getName()).append("[");
        
        buf.append("name=").append(getName()).append(",");
        buf.append("jvmExePath=").append(getJVMExePath());
        
        buf.append("]");
        
        return buf.toString();
    }
    
    public int getVersion() {
        return version;
    }
    
    /**
     * A clone is a separate object, so isDefault returns false for it even when it is copied from
     * the default.
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
    
    public boolean isDefault() {
        return this == defaultJvmConfiguration;
    }
    
}
