/*
 * Holds the settings for a test step that starts an applet. It launches either from an applet
 * class name or from the URL of an HTML page, as chosen by useHTMLURL. It also carries the size,
 * applet parameters, JVM parameters and configuration, a policy file, and whether to close the
 * previous test program. The class is a plain bean of getters and setters. toString gives a short
 * label based on the chosen launch source, toDebugString lists each instance field, and clone
 * gives the copy its own JVM configuration.
 */
package com.obvelor.lisa.swing.applet.server.testactions;

import com.obvelor.lisa.swing.common.testactions.SwingTestAction;
import com.obvelor.lisa.swing.server.utils.JVMConfiguration;

import java.util.Arrays;

public class LaunchAppletTestAction extends SwingTestAction {

	/**
	 * SerialVersionUID
	 */
	private static final long serialVersionUID = 4665185288102596472L;
	/**
	 * Fixed at 1 and reported through getVersion; no setter changes it.
	 */
	private int version = 1;
	
	/**
	 * Selects the launch source: true uses htmlURL and false uses appletClassName. toString
	 * follows the same choice.
	 */
	private boolean useHTMLURL;

	private String appletClassName;
	private String htmlURL;
	private int height;
	private int width;
	/**
	 * Applet parameters as rows of strings. The setter and getter pass the array reference through
	 * unchanged, and clone does not copy it.
	 */
	private String[][] appletParameters;

	private String jvmParameters;
	private JVMConfiguration jvmConfiguration;
	/**
	 * Defaults to true, so a new action closes the previously launched test program unless it is
	 * told otherwise.
	 */
	private boolean closePreviousTestProgram = true;
	private String policyFile;

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public String[][] getAppletParameters() {
		return appletParameters;
	}

	public void setAppletParameters(String[][] appletParameters) {
		this.appletParameters = appletParameters;
	}

	public String getAppletClassName() {
		return appletClassName;
	}

	public void setAppletClassName(String appletClassName) {
		this.appletClassName = appletClassName;
	}

	public JVMConfiguration getJVMConfiguration() {
		return jvmConfiguration;
	}

	public void setJVMConfiguration(JVMConfiguration jvmConfiguration) {
		this.jvmConfiguration = jvmConfiguration;
	}

	public String getJVMParameters() {
		return jvmParameters;
	}

	/**
	 * @param jvmParameters
	 *            JvmParameterLine
	 */
	public void setJVMParameters(String jvmParameters) {
		this.jvmParameters = jvmParameters;
	}

	public boolean isClosePreviousTestProgram() {
		return closePreviousTestProgram;
	}

	/**
	 * @param closePreviousTestProgram
	 *            whether the previously launched test program should be
	 *            closed.
	 */
	public void setClosePreviousTestProgram(boolean closePreviousTestProgram) {
		this.closePreviousTestProgram = closePreviousTestProgram;
	}

	/**
	 * 
	 * @return <code>true</code> if specified to use the HTML URL for launching
	 *         the applet, otherwise specified to use the applet class name.
	 */
	public boolean isUseHTMLURL() {
		return useHTMLURL;
	}

	public void setUseHTMLURL(boolean useHTMLURL) {
		this.useHTMLURL = useHTMLURL;
	}

	public String getHTMLURL() {
		return htmlURL;
	}

	public void setHTMLURL(String htmlURL) {
		this.htmlURL = htmlURL;
	}

	public String getPolicyFile() {
		return policyFile;
	}

	public void setPolicyFile(String policyFile) {
		this.policyFile = policyFile;
	}

	/**
	 * identityHashCode tells instances apart in logs. The outer parameter array is wrapped with
	 * Arrays.asList so that it prints as a list of its rows, and a null array prints as null.
	 */
	public String toDebugString() {
		return "LaunchAppletTestAction [" + System.identityHashCode(this) + "]{"
				+ "version=" + version
				+ ", useHTMLURL=" + useHTMLURL
				+ ", appletClassName='" + appletClassName + '\''
				+ ", htmlURL='" + htmlURL + '\''
				+ ", height=" + height
				+ ", width=" + width
				+ ", appletParameters=" + (appletParameters == null ? null : Arrays.asList(appletParameters))
				+ ", jvmParameters='" + jvmParameters + '\''
				+ ", jvmConfiguration=" + jvmConfiguration
				+ ", closePreviousTestProgram=" + closePreviousTestProgram
				+ ", policyFile='" + policyFile + '\''
				+ '}';
	}

	/**
	 * Labels the action by whichever source launches it. For example, with useHTMLURL false and
	 * class name Foo, it returns "Launch applet 'Foo'".
	 */
	public String toString() {
		if (isUseHTMLURL()) {
			return "Launch applet '" + getHTMLURL() + "'";
		}
		return "Launch applet '" + getAppletClassName() + "'";
	}

	/**
	 * After the superclass clone, the JVM configuration is replaced by its own clone, so editing
	 * the copy's configuration does not change the original's. A null configuration is left as
	 * copied.
	 */
	public Object clone() throws CloneNotSupportedException {
		LaunchAppletTestAction clone = (LaunchAppletTestAction) super.clone();

		// clone JVM configuration.
		JVMConfiguration jvmConfiguration = getJVMConfiguration();
		if (jvmConfiguration != null) {
			clone.setJVMConfiguration((JVMConfiguration) jvmConfiguration.clone());
		}

		return clone;
	}

	@Override
	public int getVersion() {

		return version;
	}

}
