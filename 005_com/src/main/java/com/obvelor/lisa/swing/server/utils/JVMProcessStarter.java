/*
 * Builds and runs a java command line from a JVM configuration, JVM options, a classpath, a main
 * class and program arguments, on top of the ProcessStarter parent. Callers fill the lists through
 * the add, remove and clear methods, then call exec or one of the execAsync forms. Each of these
 * first rebuilds the command array from the current state and hands it to the parent with
 * setCmdarray. When no configuration is set, the shared default from JVMConfiguration is used.
 * commandArrayToString and toString also rebuild and store the command array as a side effect.
 */
package com.obvelor.lisa.swing.server.utils;

import com.obvelor.lisa.swing.server.exceptions.JVMConfigurationException;
import com.obvelor.lisa.swing.server.exceptions.ServerRuntimeException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;

public class JVMProcessStarter extends ProcessStarter {
    
    private static final Log logger = org.apache.commons.logging.LogFactory.getLog("com.obvelor.lisa.swing.server.utils.JVMProcessStarter");
    
    private JVMConfiguration jvmConfiguration;
    
    /**
     * The three lists keep insertion order and hold each value once, because the add methods skip
     * values that are already present.
     */
    private List classpathList = new ArrayList();
    private List jvmParametersList = new ArrayList();
    private String mainClassName;
    private List programParametersList = new ArrayList();
    
    public JVMProcessStarter() {
    }
    
    public JVMProcessStarter(JVMConfiguration jvmConfig) {
        setJVMConfiguration(jvmConfig);
    }
    
    /**
     * Returns a new array snapshot, so changing the array does not affect the stored list.
     */
    public String[] getClasspathList() {
        String[] classpathArray = new String[classpathList.size()];
        classpathArray = (String[])classpathList.toArray(classpathArray);
        
        return classpathArray;
    }
    
    public synchronized void addClasspathEntry(String classpathEntry) {
        if (!classpathList.contains(classpathEntry)) {
            classpathList.add(classpathEntry);
        }
    }
    
    public synchronized boolean removeClasspathEntry(String classpathEntry) {
        return classpathList.remove(classpathEntry);
    }
    
    public synchronized void clearClasspath() {
        classpathList.clear();
    }
    
    public synchronized String getMainClassName() {
        return mainClassName;
    }
    
    public synchronized void setMainClassName(String mainClass) {
        mainClassName = mainClass;
    }
    
    public String[] getProgramParameters() {
        String[] programParametersArray = new String[programParametersList.size()];
        programParametersArray = (String[])programParametersList.toArray(programParametersArray);
        
        return programParametersArray;
    }
    
    public synchronized void addProgramParameter(String programParameter) {
        if (!programParametersList.contains(programParameter)) {
            programParametersList.add(programParameter);    
        }
    }
    
    public synchronized boolean remoteProgramParameter(String programParameter) {
        return programParametersList.remove(programParameter);
    }
    
    public synchronized void clearProgramParameters() {
        programParametersList.clear();
    }
    
    public String[] getJVMParameters() {
        String[] jvmParametersArray = new String[jvmParametersList.size()];
        jvmParametersArray = (String[])jvmParametersList.toArray(jvmParametersArray);
        
        return jvmParametersArray;
    }
    
    public synchronized void addJVMParameter(String jvmParameter) {
        if (!jvmParametersList.contains(jvmParameter)) {
            jvmParametersList.add(jvmParameter);
        }
    }
    
    public synchronized boolean removeJVMParameter(String jvmParameter) {
        return jvmParametersList.remove(jvmParameter);
    }
    
    public synchronized void clearJVMParameters() {
        jvmParametersList.clear();
    }
    
    public synchronized void setWorkingDir(File directory) {
        setDir(directory);
    }
    
    public synchronized File getWorkingDir() {
        return getDir();
    }
    
    /**
     * The command is rebuilt right before running, so list or configuration changes made after
     * construction are picked up; the int result is whatever the parent's exec returns.
     */
    public synchronized int exec() {
        updateCommandArray();
        return super.exec();
    }
    
    public synchronized void execAsync() {
        updateCommandArray();
        super.execAsync();
    }
    
    public synchronized void execAsync(ProcessStarter.ProcessTerminatedCallback processTerminatedCallback) {
        updateCommandArray();
        super.execAsync(processTerminatedCallback);
    }
    
    /**
     * The generated command runs in this order: executable, JVM parameters, -classpath with the
     * joined classpath, main class, then program parameters. For example, JVM parameters
     * [-Xmx256m], classpath [a.jar, b.jar], main class Main and parameters [x] give [exe,
     * -Xmx256m, -classpath, a.jar + path separator + b.jar, Main, x].
     */
    private void updateCommandArray() {
        List commandList = new ArrayList();
        
        JVMConfiguration jvmConfig;
        
        // A missing default becomes an unchecked ServerRuntimeException, so exec and execAsync
        // fail instead of starting a process with no executable.
        if ((jvmConfig = jvmConfiguration) == null) {
            logger.info("No JVM configuration is set -- using default configuration.");
            try {
                jvmConfig = JVMConfiguration.getDefaultJVMConfiguration();
            } catch (JVMConfigurationException e) {
                logger.error("Couldn't get default JVM configuration.", e);
                throw new ServerRuntimeException("Couldn't get default JVM configuration.", e);
            }
        }
        commandList.add(jvmConfig.getJVMExePath());
        
        String[] jvmParameters = getJVMParameters();
        if (jvmParameters != null) {
            for (int i = 0; i < jvmParameters.length; ++i) {
                commandList.add(jvmParameters[i]);
            }
        }
        
        // The test looks for a whole parameter equal to -classpath; no other spelling suppresses
        // this pair. When the caller supplies -classpath itself, the stored classpath list is left
        // out entirely.
        if ((jvmParameters != null) && !java.util.Arrays.asList(jvmParameters).contains("-classpath")) {
            // only add the classpath if the jvm parameters
            // do not contain "-classpath"
            commandList.add("-classpath");
            commandList.add(com.obvelor.lisa.swing.common.Utils.toString(getClasspathList(), java.io.File.pathSeparator));        
        }
        
        // The main class goes after all JVM options and before the program parameters, since java
        // treats everything after it as program arguments.
        commandList.add(getMainClassName());
        
        String[] programParameters = getProgramParameters();
        if (programParameters != null) {
            for (int i = 0; i < programParameters.length; ++i) {
                commandList.add(programParameters[i]);
            }
        }
        
        
        String[] cmdArray = new String[commandList.size()];
        cmdArray = (String[])commandList.toArray(cmdArray);
        
        setCmdarray(cmdArray);
    }
    
    public JVMConfiguration getJVMConfiguration() {
        return this.jvmConfiguration;
    }
    
    public void setJVMConfiguration(JVMConfiguration config) {
        this.jvmConfiguration = config;
    }
    
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(getClass().getName()).append("[");
        
        // commandArrayToString rebuilds the command array, so printing this object also updates
        // what the parent will run.
        buf.append("commandLine=").append(commandArrayToString()).append(",");
        buf.append("workingDir=[").append(getWorkingDir()).append(", valid=").append(isValidDir()).append("],");
        buf.append("environment=").append(com.obvelor.lisa.swing.common.Utils.toString(getEnvp(), " "));
        
        buf.append("]");
      
        return buf.toString();
    }
    
    /**
     * Each element is passed through Utils.quoteParameter and the results are joined with single
     * spaces, with no trailing space.
     */
    public String commandArrayToString() {
        updateCommandArray();
        
        StringBuffer buf = new StringBuffer();
        String[] cmdArray = getCmdarray();
        
        if (cmdArray != null) {
            for (int i = 0; i < cmdArray.length; ++i) {
                buf.append(com.obvelor.lisa.swing.common.Utils.quoteParameter(cmdArray[i]));
                if (i+1 < cmdArray.length) {
                    buf.append(" ");
                }
            }
        }
        
        return buf.toString();
    }
    
}
