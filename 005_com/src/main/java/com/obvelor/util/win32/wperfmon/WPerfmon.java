package com.obvelor.util.win32.wperfmon;

import com.obvelor.util.SingleThreadedExec;
import com.obvelor.util.Utilities;
import com.obvelor.util.XMLUtils;
import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComThread;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import java.util.Map;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

/**
 * Get Perfmon Counter information from Win32.
 */
public class WPerfmon {
	private static Log log = LogFactory.getLog("com.obvelor.util.win32.wperfmon.WPerfmon");
	
	private static final boolean      STUB_MODE = false;
	private static final String       SAMPLE_XML = "com.obvelor.util.win32.wperfmon.PerfCounters.xml";
	private static final boolean            isOn = Utilities.isWindows();
	private static final String       componentName = "itko.wperfmon.Collector";

	private static boolean initProperly = true;
	
	private static Dispatch comObj;
	/**
	 * Every COM call goes through this one executor, so init() and ComThread.Release() run on the
	 * same thread the STA was entered on.
	 */
	private static SingleThreadedExec ste = new SingleThreadedExec("wperfmon");
	
	/**
	 * Whether perfmon collection is available on this platform.
	 */
	public static boolean isAvailable() {
		return isOn && initProperly;
	}
	public WPerfmon() {
	}
	
	/**
	 * Get the category names (Strings) with a mapping of names to descriptions.
	 * @param machineName
	 * @param userName
	 * @param password
	 * @param domain
	 * @throws Exception
	 */
	public Map getCategories(String machineName, String userName, String password, String domain) throws Exception {
		if (!isOn) {
			return null;
		}
		WNetworkConnection wn = new WNetworkConnection();
		// Opens an IPC$ session to the target machine with the given credentials before the remote
		// category query is made.
		wn.Connect(userName, password, domain, "\\\\" + machineName + "\\IPC$");
		try {
		
		GetCats gc = new GetCats(machineName);
		ste.call(gc);
		
		// Exceptions thrown inside the executor are captured by GetCats and rethrown here on the
		// caller's thread.
		if (gc.getException() != null) {
			throw gc.getException();
		}
		
		String xml = gc.getCategories();
		Document doc = XMLUtils.openXMLDocFromStrBuffer(xml);
		Map m = CounterTreeModel.getPerformanceCategories(doc);
		return m;
		}
		finally {
			// Runs on success and also when the rethrow above or a parse error ends the query.
			wn.Disconnect();
		}
	}

	/**
	 * Get the available counters for the named category
	 * @param machineName
	 * @param performanceCategory
	 * @throws Exception
	 */
	public CounterTreeModel getCountersAsModel(String machineName, String performanceCategory) throws Exception {
		Document counters = getCounters(machineName, performanceCategory);
		CounterTreeModel treeModel = new CounterTreeModel();
		if (counters != null) {
			treeModel.setCounterDocument(counters);
		}
		return treeModel;
	}
	
	/**
	 * Get the available counters for the named category (XML string
	 * returned)
	 * @param machineName
	 * @param performanceCategory
	 * @throws Exception
	 */
	public String getCountersAsString(String machineName, String performanceCategory) throws Exception {
		if (!isOn) {
			return "";
		}
		
		GetCounters gc = new GetCounters(machineName, performanceCategory);
		ste.call(gc);
		if (gc.getException() != null) {
			throw gc.getException();
		}
		String s = gc.getCounters();
		return s;
	}
	
	/**
	 * Get the available counters for the named category (XML doc returned)
	 * @param machineName
	 * @param performanceCategory
	 * @throws Exception
	 */
	public Document getCounters(String machineName, String performanceCategory) throws Exception {
		if (!isOn) {
			return null;
		}
		
		String s = getCountersAsString(machineName, performanceCategory);
		Document doc = XMLUtils.openXMLDocFromStrBuffer(s);
		
		return doc;
	}

	/**
	 * Check whether the given counter exists.
	 * @param performanceCategory
	 * @param instanceName
	 * @param counterName
	 * @param machineName
	 * @return true if the counter is valid, false otherwise or on error.
	 */
	public boolean validateCounter(String performanceCategory, String instanceName, String counterName, String machineName) {
		try {
			GetCounter gc = new GetCounter(performanceCategory, instanceName, counterName, machineName, true);
			ste.call(gc);
			boolean b = gc.isValid();
			return b;
		}
		catch (Throwable ie) {
			// Any failure, including an executor error, reports the counter as not valid rather
			// than propagating.
			log.info("Error collecting: " + ie.getMessage(), ie);
			return false;
		}
	}
	
	private static Random r = new Random(System.currentTimeMillis());
	
	/**
	 * Get counter value.
	 * @param performanceCategory
	 * @param instanceName
	 * @param counterName
	 * @param machineName
	 * @return Current counter value.
	 */
	public double getCounter(String performanceCategory, String instanceName, String counterName, String machineName){
		try {
			if (log.isDebugEnabled()) {
				log.debug("getting "+performanceCategory+'/'+instanceName+'/'+counterName+'/'+machineName);
			}
			GetCounter gc = new GetCounter(performanceCategory, instanceName, counterName, machineName, false);
			ste.call(gc);
			double f = gc.getValue();
			return f;
		}
		catch (Throwable e) {
			log.info("Error collecting: " + e.getMessage(), e);
			// Errors are logged and reported as 0, so a failed read cannot be told apart from a
			// real zero reading.
			return 0.0f;
		}
	}

	public void destroy() {
		if (!isOn) {
			return;
		}
		stopAllCOMWork();
	}
	
	/**
	 * Lazily creates the shared COM object; it must run inside the executor thread, because
	 * InitSTA ties the apartment to whichever thread calls it.
	 */
	private Dispatch init() {
		// Once set, comObj is reused by every later call until stopAllCOMWork clears it on the
		// same thread.
		if (comObj != null) {
			return comObj;
		}
		log.debug("Getting COM object in thread " + Thread.currentThread().getName());
		
		com.jacob.com.ComThread.InitSTA();
		ActiveXComponent wrapper = new ActiveXComponent(componentName);
		comObj = wrapper.getObject();
		return comObj;
	}

	private void stopAllCOMWork() {
		Runnable r = new Runnable() {
			public void run() {
				log.debug("Quitting in thread " + Thread.currentThread().getName());
				// Cleared before Release so a later call goes back through init() and enters a
				// fresh apartment rather than reusing a released object.
				comObj = null;
				com.jacob.com.ComThread.Release();
			}
		}; 
		try {
			ste.call(r);
		}
		catch (Exception e) {
			log.error(e);
		}
	}
	
	private class GetCats implements Runnable {
		private Exception exception;
		private String machineName;
		private String categories;
		public Exception getException() {
			return this.exception;
		}
		
		public GetCats(String machineName) {
			this.machineName = machineName;
		}
		public void run() {
			log.debug("Getting categories in thread " + Thread.currentThread().getName());
			Variant result = null;
			try {
				Dispatch d = init();
				result = Dispatch.call(d, "GetCategories", machineName); 
			}
			catch (Exception e) {
				exception = e;
			}
			// When the call throws, result stays null and categories is null; the caller checks
			// getException() before reading it.
			categories = result == null ? null : result.getString();
		}
		public String getCategories() {
			return categories;
		}
	}

	private class GetCounters implements Runnable {
		private Exception exception;
		private String machineName;
		private String performanceCategory;
		private String counters;
		
		public Exception getException() {
			return this.exception;
		}
		
		public GetCounters(String machineName, String performanceCategory) {
			this.machineName = machineName;
			this.performanceCategory = performanceCategory;
		}
		public void run() {
			log.debug("Getting categories in thread " + Thread.currentThread().getName());

			try {
				Dispatch d = init();
				Variant result = Dispatch.call(d, "GetCounters", performanceCategory, machineName);
				// A failure here is stored in exception, and getCountersAsString rethrows it
				// on the caller's thread.
				counters = result.getString();
			}
			catch (Exception e) {
				exception = e;
			}
		}
		public String getCounters() {
			return counters;
		}
	}
	
	private class GetCounter implements Runnable {
		private Exception exception;
		private String machineName;
		private String performanceCategory;
		private String instanceName;
		private String counterName;
		private boolean validateOnly;
		private boolean valid;
		private float value;
		
		public Exception getException() {
			return this.exception;
		}
		
		public GetCounter(String performanceCategory, String instanceName, String counterName, String machineName, boolean validateOnly) {
			this.machineName = machineName;
			this.performanceCategory = performanceCategory;
			this.instanceName = instanceName;
			this.counterName = counterName;
			this.validateOnly = validateOnly;
		}
		public void run() {
			log.debug("Getting categories in thread " + Thread.currentThread().getName());
			Variant result;
			try {
				Dispatch d = init();
				if (validateOnly) {
					result = Dispatch.call(d, "ValidateCounter", performanceCategory, instanceName, counterName, machineName);
					this.valid = result.getBoolean();
				}
				else {
					result = Dispatch.call(d, "GetCounterValue", performanceCategory, instanceName, counterName, machineName);
					// The COM value is read as a float and widened to double by getCounter.
					this.value = result.getFloat();
					// In value mode, a call that returns without throwing counts as valid.
					this.valid = true;
				}
			}
			catch (Exception e) {
				// The exception is only stored; validateCounter then sees valid as false and
				// getCounter sees a value of 0.
				exception = e;
			}
		}
		public float getValue() {
			return value;
		}
		public boolean isValid() {
			return valid;
		}
	}
}
