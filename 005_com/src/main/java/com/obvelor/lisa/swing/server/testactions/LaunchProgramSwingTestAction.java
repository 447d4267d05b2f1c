/*
 * A test action that holds everything needed to start the program under test: JVM configuration,
 * main class and method, working directory, program and JVM parameters, and a bootstrap classpath.
 * Two flags control whether an earlier test program is closed first and whether the program starts
 * on the AWT event queue thread. toString gives a short label naming the main class, while
 * toDebugString lists every setting. Cloning copies the JVM configuration so the copy and the
 * source do not share it.
 */
package com.obvelor.lisa.swing.server.testactions;

import com.obvelor.lisa.swing.common.testactions.SwingTestAction;
import com.obvelor.lisa.swing.server.utils.JVMConfiguration;

public class LaunchProgramSwingTestAction extends SwingTestAction {

    private static final long serialVersionUID = 4665185288102596472L;

    /**
     * Reported through getVersion; it starts at 3 for each new instance.
     */
    private int version = 3;

    private JVMConfiguration jvmConfiguration;
    private String mainClassName;
    private String mainMethodName;
    private String workingDir;
    private String programParameters;
    private String jvmParameters;

    /**
     * Defaults: an earlier test program is closed before launch, and the program is not started on
     * the AWT event queue thread.
     */
    private boolean closePreviousTestProgram = true;
    private boolean startTestProgramInAWTEventQueueThread = false;
    /**
     * Unlike the other settings, this has no default and stays null until it is set.
     */
    private String bootstrapClasspath;

    public String getMainClassName() {
        return mainClassName;
    }

    public void setMainClassName(String mainClassName) {
        this.mainClassName = mainClassName;
    }

    public String getMainMethodName() {
        return mainMethodName;
    }

    public void setMainMethodName(String mainMethodName) {
        this.mainMethodName = mainMethodName;
    }

    public String getWorkingDir() {
        return workingDir;
    }

    public void setWorkingDir(String workingDir) {
        this.workingDir = workingDir;
    }

    public String getProgramParameters() {
        return programParameters;
    }

    public void setProgramParameters(String programParameters) {
        this.programParameters = programParameters;
    }

    public String getJVMParameters() {
        return jvmParameters;
    }

    public void setJVMParameters(String jvmParameters) {
        this.jvmParameters = jvmParameters;
    }

    public JVMConfiguration getJVMConfiguration() {
        return jvmConfiguration;
    }

    public void setJVMConfiguration(JVMConfiguration jvmConfiguration) {
        this.jvmConfiguration = jvmConfiguration;
    }

    public boolean isClosePreviousTestProgram() {
        return closePreviousTestProgram;
    }

    public void setClosePreviousTestProgram(boolean closePreviousTestProgram) {
        this.closePreviousTestProgram = closePreviousTestProgram;
    }

    public boolean isStartTestProgramInAWTEventQueueThread() {
        return startTestProgramInAWTEventQueueThread;
    }

    public void setStartTestProgramInAWTEventQueueThread(boolean startTestProgramInAWTEventQueueThread) {
        this.startTestProgramInAWTEventQueueThread = startTestProgramInAWTEventQueueThread;
    }

    public String getBootstrapClasspath() {
        return bootstrapClasspath;
    }

    public void setBootstrapClasspath(String bootstrapClasspath) {
        this.bootstrapClasspath = bootstrapClasspath;
    }

    /**
     * The two parameter strings are read from their fields and wrapped in brackets, so an empty
     * value shows as [] and a null value as [null]. Every other setting is read through its
     * getter.
     */
    public String toDebugString() {
        StringBuffer buf = new StringBuffer();
        buf.append(getClass().getName()).append("[");
        buf.append("mainClassName=").append(getMainClassName()).append(",");
        buf.append("mainMethodName=").append(getMainMethodName()).append(",");
        buf.append("workingDir=").append(getWorkingDir()).append(",");
        buf.append("jvmParameters=[").append(jvmParameters).append("],");
        buf.append("programParameters=[").append(programParameters).append("],");
        buf.append("jvmConfiguration=[").append(getJVMConfiguration()).append("],");
        buf.append("closePreviousTestProgram=").append(isClosePreviousTestProgram()).append(",");
        buf.append("startTestProgramInAWTEventQueueThread=").append(isStartTestProgramInAWTEventQueueThread()).append(",");
        buf.append("bootstrapClasspath=").append(getBootstrapClasspath());
        buf.append("]");
        return buf.toString();
    }

    public String toString() {
        // For example, a main class of app.Main gives Launch program 'app.Main'; an unset main
        // class gives Launch program 'null'.
        return "Launch program '" + getMainClassName() + "'";
    }

    public int getVersion() {
        return version;
    }

    /**
     * Only the JVM configuration is cloned. The other fields are strings or primitives, which are
     * immutable, so they can be shared with the copy.
     */
    public Object clone() throws CloneNotSupportedException {
        LaunchProgramSwingTestAction clone = (LaunchProgramSwingTestAction) super.clone();
        if (this.jvmConfiguration != null) {
            clone.jvmConfiguration = (JVMConfiguration) this.jvmConfiguration.clone();
        }

        return clone;
    }
}
