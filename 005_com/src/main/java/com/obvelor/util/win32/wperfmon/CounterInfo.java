package com.obvelor.util.win32.wperfmon;

import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * Captures Perfmon counter info
 *
 */
public class CounterInfo implements Serializable {

	public static final String MACHINE_NAME = "machineName";

	public static final String PERFMON_TAG = "PerfmonCounter";
	public static final String MACHINE = "Machine";
	public static final String DOC_ROOT = "PerformanceCounters";
	public static final String CATEGORY_PARENT = "PerformanceCategories";
	public static final String CATEGORY = "PerformanceCategory";
	public static final String COUNTER_PARENT = "Counters";
	public static final String COUNTER = "Counter";
	public static final String INSTANCES_PARENT = "Instances";
	public static final String INSTANCE = "Instance";
	public static final String PASSWORD = "Password";
	public static final String PASSWORD_ENC = "Password_enc";
	public static final String USERNAME = "UserName";
	public static final String DOMAIN = "Domain";

	public static final String NAME = "name";
	public static final String DESCRIPTION = "description";

	/**
	 * Constructor
	 */
	public CounterInfo() {
	}

	/**
	 * Constructor
	 *
	 * @param e
	 * 		Element to read in XML data for this CounterInfo
	 */
	public CounterInfo(Element e) {
		readXML(e);
	}

	/**
	 * Constructor
	 *
	 * @param machineName
	 * 		Name of machine
	 * @param performanceCategory
	 * 		Perfmon category
	 * @param instanceName
	 * 		Instance name of counter
	 * @param counterName
	 * 		Name of counter
	 */
	public CounterInfo(String machineName, String performanceCategory, String instanceName, String counterName) {
		this.machineName = machineName;
		this.performanceCategory = performanceCategory;
		this.instanceName = instanceName;
		this.counterName = counterName;
	}

	/**
	 * Accessor
	 *
	 * @return name of machine
	 */
	public String getMachineName() {
		return machineName;
	}

	/**
	 * Setter
	 *
	 * @param machineName
	 * 		Name of machine
	 */
	public void setMachineName(String machineName) {
		this.machineName = machineName;
	}

	/**
	 * Accessor
	 *
	 * @return name of category
	 */
	public String getPerformanceCategory() {
		return performanceCategory;
	}

	/**
	 * Setter
	 *
	 * @param performanceCategory
	 * 		Name of category
	 */
	public void setPerformanceCategory(String performanceCategory) {
		this.performanceCategory = performanceCategory;
	}

	/**
	 * Accessor
	 *
	 * @return instance name
	 */
	public String getInstanceName() {
		return instanceName;
	}

	/**
	 * Setter
	 *
	 * @param instanceName
	 * 		Instance name
	 */
	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}

	/**
	 * Accessor
	 *
	 * @return name of counter
	 */
	public String getCounterName() {
		return counterName;
	}

	/**
	 * Setter
	 *
	 * @param counterName
	 * 		Name of counter
	 */
	public void setCounterName(String counterName) {
		this.counterName = counterName;
	}

	/**
	 * Satisfy Object
	 *
	 * @return long representation
	 */
	public String toString() {
		return getLongName();
	}

	/**
	 * Format used on UI
	 *
	 * @return short name
	 */
	public String getShortName() {
		return getLongName();
	}

	/**
	 * Full name
	 *
	 * @return Full name
	 */
	public String getLongName() {
		StringBuffer sb = new StringBuffer(128);
		sb.append(StrUtil.safeString(machineName)).append(":");
		sb.append(StrUtil.safeString(performanceCategory)).append(":");
		sb.append(StrUtil.safeString(counterName));
		if (!StrUtil.isEmpty(instanceName)) {
			sb.append(":").append(StrUtil.safeString(instanceName));
		}
		String s = sb.toString();
		return s;
	}

	/**
	 * Stream object out in XML format
	 *
	 * @param pw
	 * 		PrintWriter to get stream
	 */
	public void writeXML(PrintWriter pw) {
		XMLUtils.streamOpenTag(pw, PERFMON_TAG);
		XMLUtils.streamTagAndChild(pw, MACHINE, StrUtil.safeString(machineName));
		XMLUtils.streamTagAndChild(pw, CATEGORY, StrUtil.safeString(performanceCategory));
		XMLUtils.streamTagAndChild(pw, COUNTER, StrUtil.safeString(counterName));
		XMLUtils.streamTagAndChild(pw, INSTANCE, StrUtil.safeString(instanceName));
		XMLUtils.streamTagAndChild(pw, USERNAME, StrUtil.safeString(userName));

		// encrypt this
		XMLUtils.streamTagAndEncryptedChild(pw, PASSWORD_ENC, PASSWORD, StrUtil.safeString(password));
		XMLUtils.streamTagAndChild(pw, DOMAIN, StrUtil.safeString(domain));

		XMLUtils.streamCloseTag(pw, PERFMON_TAG);
	}

	/**
	 * Expects e to be the parent of a PerfmonCounter element, not that element itself. Without one
	 * it changes nothing.
	 */
	private void readXML(Element e) {

		Element ce = XMLUtils.findChildElement(e, PERFMON_TAG);
		if (ce == null) {
			return;
		}

		// read in data
		setMachineName(StrUtil.safeString(XMLUtils.findChildGetItsText(ce, MACHINE)));
		setPerformanceCategory(StrUtil.safeString(XMLUtils.findChildGetItsText(ce, CATEGORY)));
		setCounterName(StrUtil.safeString(XMLUtils.findChildGetItsText(ce, COUNTER)));
		setInstanceName(StrUtil.safeString(XMLUtils.findChildGetItsText(ce, INSTANCE)));
		setUserName(StrUtil.safeString(XMLUtils.findChildGetItsText(ce, USERNAME)));
		setPassword(StrUtil.safeString(XMLUtils.findEncryptedChildGetItsText(ce, PASSWORD_ENC, PASSWORD)));
		setDomain(StrUtil.safeString(XMLUtils.findChildGetItsText(ce, DOMAIN)));
	}

	/**
	 * Satisfy Object.equals(), compares machine, category, counter, instance (null treated as empty)
	 *
	 * @param o
	 * 		Object to compare
	 * @return equality
	 */
	public boolean equals(Object o) {

		// check type
		if (o == null || !(o instanceof CounterInfo)) {
			return false;
		}
		CounterInfo ci = (CounterInfo)o;

		if (!StrUtil.safeString(machineName).equals(StrUtil.safeString(ci.getMachineName()))) {
			return false;
		}

		if (!StrUtil.safeString(performanceCategory).equals(StrUtil.safeString(ci.getPerformanceCategory()))) {
			return false;
		}

		if (!StrUtil.safeString(counterName).equals(StrUtil.safeString(ci.getCounterName()))) {
			return false;
		}

		if (!StrUtil.safeString(instanceName).equals(StrUtil.safeString(ci.getInstanceName()))) {
			return false;
		}

		return true;
	}

	/**
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		int result;
		result = (machineName != null ? machineName.hashCode() : 0);
		result = 31 * result + (performanceCategory != null ? performanceCategory.hashCode() : 0);
		result = 31 * result + (instanceName != null ? instanceName.hashCode() : 0);
		result = 31 * result + (counterName != null ? counterName.hashCode() : 0);
		return result;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}



	// Data
	private static final long serialVersionUID = 5719711875019770490L;
	private String machineName;
	private String userName;
	private String password;
	private String domain;
	private String performanceCategory;
	private String instanceName;
	private String counterName;
}
