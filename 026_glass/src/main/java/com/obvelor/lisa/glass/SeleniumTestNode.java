package com.obvelor.lisa.glass;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.model.StepWithErrorHandler;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;
import com.sebuilder.interpreter.TestRun;
import com.sebuilder.interpreter.steptype.SaveScreenshot;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.UnhandledAlertException;
import org.w3c.dom.Element;
import com.obvelor.lisa.test.TestEvent;

public abstract class SeleniumTestNode extends TestNode implements StepWithErrorHandler {

    /**
     * Copyright text
     */
    @NonNls public static final String copyrightNotice = "Copyright 2014 CA, Inc.  All rights reserved";

    /**
     * Fully qualified class name
     */
    @NonNls public static final String CLASS = "com.obvelor.lisa.glass.SeleniumTestNode";

    /**
     * Logger
     */
    private static final Logger logger = Logger.getLogger(SeleniumTestNode.class.getName());

    /**
     * Key of the last screenshot state value
     */
    public static final String LAST_SCREENSHOT_KEY = "selenium.last.screenshot";

    /**
     * On step fail tag
     */
    private static final String TAG_ON_STEP_FAIL = "onStepFail";

    /**
     * Key of the Test Run Parameters
     */
    private static final String TEST_RUN_PARAMS = "selenium.testrun.params";

    /**
     * Property Delimiter
     */
    private static final String PROPERTY_DELIMITER = "::";

    /**
     * The action to take if a web alert pops up.
     * Possible values are AlertActionEnum.ACCEPT .DISMISS and .ANSWER
     */
    private static final String TAG_ALERT_ACTION = "alertAction";

    /**
     * The text to input when a web alert pops up asking for input
     */
    private static final String TAG_ALERT_INPUT = "alertInput";

    /**
     * Selenium Driver Path
     */
    private static final String DRIVER_PATH_OPTION = "selenium.driver.path";

    /**
     * Selenium IE Driver Path
     */
    @NonNls private static final String DRIVER_IE_PATH_OPTION = "selenium.ie.driver.path";

    /**
     * Selenium Chrome Driver Path
     */
    @NonNls private static final String DRIVER_CHROME_PATH_OPTION = "selenium.chrome.driver.path";

    /**
     * Remote URL
     */
    private static final String REMOTE_URL_OPTION = "selenium.remote.url";

    /**
     * Selenium Config File
     */
    private static final String SELENIUM_CONFIG_FILE = "selenium.WebDriver.DesiredCapabilities.filePath";

    /**
     * The Selenium JSON config file name to be loaded from Lisa_Home directory
     */
    @NonNls private static final String JCONF_FILE_NAME = "selenium-config.json";

    /**
     * The object name for the section of the JSON selenium-config.json file contains browsers definition
     */
    @NonNls private static final String JCONF_WEB_DRIVERS = "Web_Drivers";

    /**
     * The object name for class name definition
     */
    @NonNls private static final String JCONF_CLASS_NAME = "Class_Name";

    /**
     * The object name for system properties definition
     */
    @NonNls private static final String JCONF_SYSTEM_PROPERTIES = "System_Properties";

    /**
     * The object name for capabilities properties definition
     */
    private static final String JCONF_CAPABILITIES = "Capabilities";

    /**
     * The object name for timeout definition
     */
    private static final String JCONF_TIMEOUT_OPTIONS = "Timeout_Options";

    /**
     * The keyword for implicit timeout setting in the JCONF file
     */
    private static final String JCONF_TIMEOUT_WAIT = "implicitlyWait";

    /**
     * The keyword for page load timeout setting in the JCONF file
     */
    private static final String JCONF_TIMEOUT_LOAD = "pageLoadTimeout";

    /**
     * The keyword for script timeout setting in the JCONF file
     */
    private static final String JCONF_TIMEOUT_SCRIPT = "setScriptTimeout";

    /**
     * The keyword for property name definition in the JCONF file
     */
    @NonNls private static final String JCONF_KEYWORD_NAME = "name";

    /**
     * The keyword for property type definition in the JCONF file
     */
    @NonNls private static final String JCONF_KEYWORD_TYPE = "type";

    /**
     * The keyword for property value definition in the JCONF file
     */
    @NonNls private static final String JCONF_KEYWORD_VALUE = "value";

    /**
     * The keyword to reset a setting to its default value
     */
    @NonNls private static final String JCONF_KEYWORD_DEFAULT = "<default>";

    /**
     * The keyword for integer type definition in the JCONF file
     */
    @NonNls private static final String JCONF_KEYWORD_TYPE_INTEGER = "integer";

    /**
     * The keyword for boolean type definition in the JCONF file
     */
    @NonNls private static final String JCONF_KEYWORD_TYPE_BOOLEAN = "boolean";

    /**
     * The keyword for string type definition in the JCONF file
     */
    @NonNls private static final String JCONF_KEYWORD_TYPE_STRING = "string";

    /**
     * The keyword for JSON object type definition in the JCONF file
     */
    @NonNls private static final String JCONF_KEYWORD_TYPE_JSON_OBJECT = "json object";

    /**
     * The keyword for JSON array type definition in the JCONF file
     */
    @NonNls private static final String JCONF_KEYWORD_TYPE_JSON_ARRAY = "json array";

    /**
     * The keyword for execute method definition in the JCONF file
     */
    @NonNls private static final String JCONF_KEYWORD_EXECUTE = "execute";

    /**
     * The keyword for the method class keyword in the JCONF file
     */
    @NonNls private static final String JCONF_KEYWORD_METHOD_CLASS = "method-class";

    /**
     * The keyword for the method name keyword in the JCONF file
     */
    @NonNls private static final String JCONF_KEYWORD_METHOD_NAME = "method-name";

    /**
     * XML tag to hold the Selenium json cargo
     */
    protected static final String TAG_JSON = "json";

    /**
     * The json cargo for Selenium steps
     */
    protected String json;

    /**
     * Capture the alert dialog scenarios
     */
    public static enum AlertActionEnum {
        /**
         * Each constant's ordinal is what the alertAction XML tag stores. Reordering the constants
         * changes the meaning of saved tests.
         */
        ACCEPT("alertAccept"),
        DISMISS("alertDismiss"),
        ANSWER("alertAnswer");

        private String resId;

        private AlertActionEnum(String resId) {
        	this.resId = resId;
        }

        @Override
        public String toString() {
        	// The display text comes from the module resources, so toString is localized and must
        	// not be parsed back.
        	return GlassModule.resources.get(this.resId);
        }
    }

    /**
     * The error handler for step fail
     */
    protected String onError = "fail";

    /**
     * The alert action
     */
    protected int alertAction = AlertActionEnum.DISMISS.ordinal();

    /**
     * The alert input
     */
    protected String alertInput = "";

    @Override
    public void initialize(TestCase test, Element e) throws TestDefException {
    	// A missing or empty onStepFail tag falls back to "fail".
    	onError = StrUtil.safeString(XMLUtils.findChildGetItsText(e, TAG_ON_STEP_FAIL));
    	if (onError.isEmpty()) {
    		onError = "fail";
    	}
    	// A missing or non-numeric alertAction falls back to DISMISS. The value is an
    	// AlertActionEnum ordinal and is not range-checked here.
    	alertAction = StrUtil.safeIntValue(XMLUtils.findChildGetItsText(e, TAG_ALERT_ACTION), AlertActionEnum.DISMISS.ordinal());
    	alertInput = StrUtil.safeString(XMLUtils.findChildGetItsText(e, TAG_ALERT_INPUT));
    }

    @Override
	public void writeSubXML(PrintWriter pw) {
    	XMLUtils.streamTagAndChild(pw, TAG_ON_STEP_FAIL, onError);
    	// The ordinal is written as text so that initialize can read it back as an integer.
    	XMLUtils.streamTagAndChild(pw, TAG_ALERT_ACTION, String.valueOf(alertAction));
    	XMLUtils.streamTagAndChild(pw, TAG_ALERT_INPUT, alertInput);
	}

    @Override
    public void prepare(TestCase test)  throws LisaException {
    }

    /**
     * initialization webDriver.
     * Priority levels:
     * 1. {{selenium.remote.url}}
     * 2. {{selenium.WebDriver.DesiredCapabilities.filePath}}
     * 3. JSON selenium-config.json
     * 4. Selenium default settings
     * @param ts               the current exec
     * @param browserType      the Browser type
     * @param remoteURL        the remote URL
     * @param configFile       The external configuration file
     * @return TestRun
     * @throw TestRunException
     */
    private TestRun setWebDriver(TestExec ts,
    		                     String browserType,
    		                     String remoteURL,
    		                     String configFile) throws TestRunException {

    	// Sources are applied lowest priority first so each later one overwrites: bundled JSON,
    	// then the user JSON in Lisa home, then the text file, and the remote URL last.
    	TestRun testRun = new TestRun();

    	/* Load json config file */
    	loadFromJsonConfig(ts, browserType, testRun);

    	/* Load external config file */
    	loadFromTxtFile(ts, configFile, browserType, testRun);

    	if (StrUtil.isNotEmpty(remoteURL)) {
    		if (remoteURL.startsWith("http://localhost:") || (remoteURL.startsWith("http") && remoteURL.endsWith("/wd/hub"))) {
    			testRun.setRemoteUrl(remoteURL);

    			/* Remote URL takes the highest priority, any invalid classname setting from configuration file will be overwritten */
    			testRun.setClassName(null);
    		} else {
    			// throw a run error
    			throw new TestRunException(getName(), GlassModule.resources.get("com.obvelor.lisa.glass.selenium.invalid.remote.url",  browserType), null);
    		}
    	}

    	/* Display the info in debugger */
    	writeInfo(ts, testRun);

    	return testRun;

    }

    /**
     * Load config data from JSON
     * @param ts          the current exec
     * @param browserType the Browser type
     * @throw TestRunException if failed to retrieve data from the JSON file for the browser type specified.
     */
	private void loadFromJsonConfig(TestExec ts,
    		                        String browserType,
    		                        TestRun testRun) throws TestRunException {

    	/* First Load the Selenium configuration from JAR file */
    	loadFromJsonConfig(ts, browserType, testRun, null);

    	/* Then Load/Merge the user's configuration file from Lisa_Home */
    	File jconfFile = new File(Environment.getLisaHomeFile(JCONF_FILE_NAME));
    	if (jconfFile.exists()) {
    		logger.info("Load Selenium config json file from " + jconfFile.getAbsolutePath());
    		loadFromJsonConfig(ts, browserType, testRun, jconfFile);
    	}
    }



    /**
     * Load config data from JSON specified settings
     * @param ts          the current exec
     * @param browserType the Browser type
     * @param testRun     the TestRun object to set
     * @param jconfFile   the JSON file
     * @throw TestRunException if failed to retrieve data from the JSON file for the browser type specified.
     */
    private void loadFromJsonConfig(TestExec ts,
    		                        String browserType,
    		                        TestRun testRun,
    		                        File jconfFile) throws TestRunException {

    	// Each call, for the bundled file or the user file, requires the browser entry, its
    	// Class_Name and its Capabilities array. A user file that omits any of these fails the run
    	// rather than inheriting the bundled values.
    	JSONObject webDrvSectionObj, browserObj = null;

    	try {
        	webDrvSectionObj = getWebDrivers(jconfFile);
    	} catch(LisaException e) {
    		throw new TestRunException(getName(), e.getMessage(), e);
    	}

		try {
			browserObj = webDrvSectionObj.getJSONObject(browserType);
		} catch (JSONException e) {
			throw new TestRunException(getName(), GlassModule.resources.get("error.missing.browser.definition", browserType), e);
		}

		/* Find the class name definition */
		try {
			String className = browserObj.getString(JCONF_CLASS_NAME);

			/* Replace variables */
			className = ts.parseInState(className);
			if (StrUtil.isEmpty(className)) {
				throw new TestRunException(getName(), GlassModule.resources.get("error.missing.browser.keyword.config", JCONF_CLASS_NAME, browserType), null);
			}

			testRun.setClassName(className.trim());
		} catch(JSONException e) {
			throw new TestRunException(getName(), GlassModule.resources.get("error.missing.browser.keyword.config", JCONF_CLASS_NAME, browserType), e);
		}

		// System_Properties and Timeout_Options are optional; a missing section is skipped without
		// error.
		JSONArray sysProps = browserObj.optJSONArray(JCONF_SYSTEM_PROPERTIES);
		setSystemProperties(ts, sysProps, testRun, browserType, jconfFile);

		/* Find the capabilities properties */
		try {
			JSONArray capabilities = browserObj.getJSONArray(JCONF_CAPABILITIES);
			setCapabilities(ts, capabilities, testRun, browserType, jconfFile);
		} catch (JSONException e) {
			throw new TestRunException(getName(), GlassModule.resources.get("error.missing.browser.keyword.config", JCONF_CAPABILITIES, browserType), e);
		}

		/* Find the timeout options */
    	JSONObject timeoutObj = browserObj.optJSONObject(JCONF_TIMEOUT_OPTIONS);
    	setTimeout(ts, timeoutObj, testRun, browserType);

    }

    /**
     * Get from the JSON file of the Web_Drivers name object to process browser type settings.
     * Get from the default Selenium JSON settings from JAR file unless the jconfFile is given.
     * @param File jconfFile is the configuration file to be loaded.
     * @return JSONObject
     */
    private static JSONObject getWebDrivers(File jconfFile) throws LisaException {

		// Lines are joined with no separator, so a JSON string value that spans lines loses its
		// line break.
		StringBuilder response = new StringBuilder();
		BufferedReader in = null;
		// A null file means the bundled classpath resource, which must exist; a missing resource
		// is an error rather than an empty configuration.
		if (jconfFile != null) {
			 /* Load from Lisa Home */
			try  {
				 in = new BufferedReader(new FileReader(jconfFile));
			} catch (FileNotFoundException e) {
				throw new LisaException(GlassModule.resources.get("error.load.config.json", jconfFile.getAbsolutePath()), e);
			}
		} else {
			 /* Load from default */
			 InputStream input = SeleniumTestNode.class.getResourceAsStream("/" + JCONF_FILE_NAME);
			 if (input == null) {
				 throw new LisaException(GlassModule.resources.get("error.load.default.config"), null);
			 }
			 in = new BufferedReader(new InputStreamReader(input));
		}


		try {
			String inputLine;
			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}
		} catch (IOException e) {
			throw new LisaException(GlassModule.resources.get("error.load.default.config"), e);
		} finally {
			// Close failures are ignored so they cannot hide a read error or the parsed result.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}

		JSONObject rootObj = null;
		try {
			rootObj = new JSONObject(response.toString());
		} catch (JSONException e) {
			throw new LisaException(GlassModule.resources.get("error.parse.config"), e);
		}

		try {
			return rootObj.getJSONObject(JCONF_WEB_DRIVERS);
		} catch (JSONException e) {
			throw new LisaException(GlassModule.resources.get("error.missing.keyword.config", JCONF_WEB_DRIVERS), e);
		}

    }


    /**
     * Set the system properties to TestRun instance
     * @param ts          the current exec
     * @param arrayObj    system property JSON array object
     * @param testRun     the TestRun object to set
     * @param browserType the Browser type
     * @param jconfFile   the JSON file
     * @throw TestRunException if failed parsing the JSON file for the browser type specified.
     */
    private void setSystemProperties(TestExec ts,
    		                         JSONArray arrayObj,
    		                         TestRun testRun,
    		                         String browserType,
    		                         File jconfFile) throws TestRunException {

    	if (arrayObj  == null) return;

    	for (int i = 0; i < arrayObj.length(); i++) {
			try {
				JSONObject obj = arrayObj.getJSONObject(i);

				/* Get key name */
				String key = obj.getString(JCONF_KEYWORD_NAME);
				/* Get key value */
				String value = obj.getString(JCONF_KEYWORD_VALUE);

				/* Replace variables */
				value = ts.parseInState(value);

				// An empty value or "<default>" from the user file removes the property, undoing a
				// bundled setting by storing a null value. In the bundled file the entry is
				// skipped.
				if (StrUtil.isEmpty(value) || value.equals(JCONF_KEYWORD_DEFAULT)) {
					if (jconfFile != null) {

						/* The value is set to be default - meaning to reset to the default value in Selenium
						 * and override the existing setting which might be loaded from internal JSON file
						 */
						logger.config("Remove Selenium system property '" + key + "' via the setting in " + jconfFile.getAbsolutePath());
						testRun.addSystemProperty(key, null);
					}
					continue;
				}

				// backwards compat: fall back to selenium.driver.path when the specific driver path is not set
				if (value.equals("{{" + SeleniumTestNode.DRIVER_IE_PATH_OPTION + "}}") ||
						value.equals("{{" + SeleniumTestNode.DRIVER_CHROME_PATH_OPTION + "}}")) {
					String oldProp = ts.parseInState("{{" + DRIVER_PATH_OPTION + "}}");
					if (oldProp != null && !oldProp.equals("{{" + DRIVER_PATH_OPTION + "}}")) value = oldProp;
				}

				value = value.trim();

				testRun.addSystemProperty(key, value);

				logger.config("Set Selenium system property '" + key + "' to '" + value + "' via " +
						     ((jconfFile != null) ? jconfFile.getAbsolutePath() : "Selenium JSON configuration"));

			} catch (JSONException e) {
				throw new TestRunException(getName(), GlassModule.resources.get("error.parse.config.array", JCONF_SYSTEM_PROPERTIES, browserType), e);
			}
    	}

    }

    /**
     * Set the capabilities properties to TestRun instance
     * @param ts          the current exec
     * @param arrayObj    capabilities properties JSON array object
     * @param testRun     the TestRun object to set
     * @param browserType the Browser type
     * @param jconfFile   the JSON file
     * @throw TestRunException if failed parsing the JSON file for the browser type specified.
     */
    private void setCapabilities(TestExec ts,
    		                     JSONArray arrayObj,
    		                     TestRun testRun,
    		                     String browserType,
    		                     File jconfFile) throws TestRunException {

    	if (arrayObj == null) return;

    	for (int i = 0; i< arrayObj.length(); i++) {
			try {
				JSONObject obj = arrayObj.getJSONObject(i);
				/* Get key name */
				String key = obj.getString(JCONF_KEYWORD_NAME);
				/* Get value type */
				String type = obj.getString(JCONF_KEYWORD_TYPE);

				/* Get execute methodClass and methodName definitions of methodClass.methodName(value) */
				JSONObject execute = obj.optJSONObject(JCONF_KEYWORD_EXECUTE);
				// An optional "execute" block names a public static method,
				// methodClass.methodName(value). It converts the typed value before it is stored.
				// The method must take exactly Integer, Boolean, String, JSONObject or JSONArray
				// to match the declared type.
				Class<?> methodClazz = null;
				String methodName = null;
				if (execute != null) {
					String className = execute.getString(JCONF_KEYWORD_METHOD_CLASS);
					className = ts.parseInState(className);
					methodName = execute.getString(JCONF_KEYWORD_METHOD_NAME);
					methodName = ts.parseInState(methodName);

					try {
						methodClazz = Class.forName(className);
					} catch (ClassNotFoundException e) {
						throw new TestRunException(getName(), GlassModule.resources.get("error.unknwon.class", className, browserType), e);
					}
				}

				String value = null;

				try {
					if (type.equalsIgnoreCase(JCONF_KEYWORD_TYPE_INTEGER)) {
						// A null result means the entry was empty or "<default>". It has already
						// been removed from the config if it came from the user file, so nothing
						// more is stored.
						value = getStringValue(ts, obj, jconfFile, testRun, key);
						if (value == null) continue;
						if (methodClazz != null) {
							Method m = methodClazz.getMethod(methodName, Integer.class);
							testRun.addWebDriverConfig(key, m.invoke(null, parseInt(ts, value, key, browserType)));
						} else {
							testRun.addWebDriverConfig(key, parseInt(ts, value, key, browserType));
						}
					} else if (type.equalsIgnoreCase(JCONF_KEYWORD_TYPE_BOOLEAN)) {
						value = getStringValue(ts, obj, jconfFile, testRun, key);
						if (value == null) continue;
						if (methodClazz != null) {
							Method m = methodClazz.getMethod(methodName,  Boolean.class);
							// Boolean.valueOf is true only for "true" in any case. Any other text,
							// such as "yes", becomes false without an error.
							testRun.addWebDriverConfig(key, m.invoke(null, Boolean.valueOf(value)));
						} else {
							testRun.addWebDriverConfig(key, Boolean.valueOf(value));
						}
					} else if (type.equalsIgnoreCase(JCONF_KEYWORD_TYPE_STRING)) {
						value = getStringValue(ts, obj, jconfFile, testRun, key);
						if (value == null) continue;
						if (methodClazz != null) {
							Method m = methodClazz.getMethod(methodName, String.class);
							testRun.addWebDriverConfig(key, m.invoke(null, value));
						} else {
							testRun.addWebDriverConfig(key, value);
						}
					} else if (type.equalsIgnoreCase(JCONF_KEYWORD_TYPE_JSON_OBJECT)) {
						// JSON object and array values are taken as JSON, with no {{property}}
						// substitution and no "<default>" reset. "value" is kept as text only for
						// logging and error messages.
						JSONObject jobj = obj.getJSONObject(JCONF_KEYWORD_VALUE);
						value = jobj.toString();

						if (methodClazz != null) {
							Method m = methodClazz.getMethod(methodName, JSONObject.class);
							testRun.addWebDriverConfig(key, m.invoke(null, jobj));
						} else {
							testRun.addWebDriverConfig(key, jobj);
						}
					} else if (type.equalsIgnoreCase(JCONF_KEYWORD_TYPE_JSON_ARRAY)) {
						JSONArray jary = obj.getJSONArray(JCONF_KEYWORD_VALUE);
						value = jary.toString();

						if (methodClazz != null) {
							Method m = methodClazz.getMethod(methodName, JSONArray.class);
							testRun.addWebDriverConfig(key, m.invoke(null, jary));
						} else {
							testRun.addWebDriverConfig(key, jary);
						}
				    } else {
				    	// The type must be one of the five keywords; the comparison ignores case.
				    	// Anything else fails the run.
				    	throw new TestRunException(getName(), GlassModule.resources.get("error.parse.unknown.type", type, browserType), null);
				    }

				} catch (NoSuchMethodException | SecurityException e) {
					throw new TestRunException(getName(), GlassModule.resources.get("error.parse.unknown.method", methodName, browserType), e);

				} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
					throw new TestRunException(getName(), GlassModule.resources.get("error.parse.fail.invoke", methodName, value, browserType), e);

				}

				logger.config("Set Selenium capability '" + key + "' to '" + value + "' via " +
					          ((jconfFile != null) ? jconfFile.getAbsolutePath() : "Selenium JSON configuration"));

			} catch (JSONException e) {
				throw new TestRunException(getName(), GlassModule.resources.get("error.parse.config.array", JCONF_CAPABILITIES, browserType), e);
			}

    	}

    }

    /**
     * Get String type value specified in the JSON file
     * @param ts          the current exec
     * @param obj         capabilities properties JSON object
     * @param jconfFile   the JSON file
     * @return String value, or null if the value is empty or set to default
     * @throw JSONException if the value is missing in the JSON object.
     */
    private String getStringValue(TestExec ts,
    		                      JSONObject obj,
    		                      File jconfFile,
    		                      TestRun testRun,
    		                      String key) throws JSONException {

    	String value = obj.getString(JCONF_KEYWORD_VALUE);

		/* Replace variables */
		value = ts.parseInState(value);

		// Trimming happens before the "<default>" test, so " <default> " also resets the value.
		if (StrUtil.isNotEmpty(value)) {
			value = value.trim();
		}

		if (StrUtil.isEmpty(value) || value.equals(JCONF_KEYWORD_DEFAULT)) {
			if (jconfFile != null) {

				/* The value is set to be default - meaning to reset to the default value in Selenium
				 * and override the existing setting which might be loaded from internal JSON file
				 */
				logger.config("Reset Selenium capability '" + key + "' to default value via the setting in " + jconfFile.getAbsolutePath());
				testRun.removeWebDriverConfig(key);
			}
			return null;
		}

		return value;
    }

    /**
     * Set timeout specified in the JSON file
     * @param ts          the current exec
     * @param object      timeout properties JSON object
     * @param testRun     the TestRun object to set
     * @param browserType the Browser type
     * @throw TestRunException if failed parsing the JSON file for the browser type specified.
     */
    private void setTimeout(TestExec ts,
					        JSONObject object,
                            TestRun testRun,
                            String browserType) throws TestRunException {
    	// A missing timeout section leaves the timeouts as they were. A present section sets all
    	// three, and any key that is absent, empty or "<default>" becomes null.
    	if (object == null) return;

    	Integer implicitlyWait = null;
    	Integer pageLoadTimeout = null;
    	Integer setScriptTimeout = null;

    	String keyword = SeleniumTestNode.JCONF_TIMEOUT_WAIT;
    	// Unlike capabilities, timeout values get no {{property}} substitution here; they must
    	// already be numeric text.
    	String value = object.optString(keyword);

    	if (StrUtil.isNotEmpty(value) && !value.equals(JCONF_KEYWORD_DEFAULT)) {
    		implicitlyWait = parseInt(ts, value, keyword, browserType);
    	}

    	keyword = SeleniumTestNode.JCONF_TIMEOUT_LOAD;
    	value = object.optString(keyword);
    	if (StrUtil.isNotEmpty(value) && !value.equals(JCONF_KEYWORD_DEFAULT)) {
    		pageLoadTimeout = parseInt(ts, value, keyword, browserType);
    	}

    	keyword = SeleniumTestNode.JCONF_TIMEOUT_SCRIPT;
    	value = object.optString(keyword);
    	if (StrUtil.isNotEmpty(value) && !value.equals(JCONF_KEYWORD_DEFAULT)) {
    		setScriptTimeout = parseInt(ts, value, keyword, browserType);
    	}

    	testRun.setTimeouts(implicitlyWait, pageLoadTimeout, setScriptTimeout);
    }

    /**
     * convert a string to integer
     * @param ts          the current exec
     * @param value       the string to be converted to
     * @param keyword     the name of the type of value
     * @param browserType the browser type
     * @return integer
     * @throw TestRunException if failed to parse
     */
    private int parseInt(TestExec ts, String value, String keyword, String browserType) throws TestRunException {
        try {
        	// Surrounding spaces are not trimmed, so " 30" fails with the numeric-config error.
        	return new Integer(value);
        } catch (NumberFormatException e) {
        	throw new TestRunException(getName(), GlassModule.resources.get("error.parse.config.numeric", keyword, browserType), e);
        }
    }

    /**
     * Write Info to the debug window and console
     * @param ts          the current exec
     */
    private void writeInfo(TestExec ts, TestRun testRun) {
        String newline = System.getProperty("line.separator");

    	StringBuilder sb = new StringBuilder();

    	/* Write Web Driver Class Name */
    	sb.append(GlassModule.resources.get("web.driver.class.name")).append(" ").append(testRun.getClassName()).append(newline);

    	/* Write System Properties */
    	sb.append(GlassModule.resources.get("web.system.properties")).append(newline);
    	for (Map.Entry<String, ?> e : testRun.getSystemProperties().entrySet()) {
    		if (e.getValue() == null) continue;
    		sb.append("    ").append(e.getKey()).append(" = ").append(e.getValue().toString()).append(newline);
    	}

    	/* Write capabilities */
    	sb.append(GlassModule.resources.get("web.desired.driver.capabilities")).append(newline);

    	for (Map.Entry<String, ?> e : testRun.getWebDriverConfig().entrySet()) {
    		if (e.getValue() == null) continue;
    		if (e.getValue() instanceof  JSONObject) {
    			sb.append("    ").append(e.getKey()).append(" = ").append(((JSONObject) e.getValue()).toString()).append(newline);
    		} else if (e.getValue() instanceof JSONArray) {
    			sb.append("    ").append(e.getKey()).append(" = ").append(((JSONArray)e.getValue()).toString()).append(newline);
    		} else {
    			sb.append("    ").append(e.getKey()).append(" = ").append(e.getValue().toString()).append(newline);
    		}
    	}

    	/* Write timeout */
    	if (testRun.getImplicitTimeout() != null) {
    		sb.append(GlassModule.resources.get("web.implicit.timeout")).append(" ").append(testRun.getImplicitTimeout()).append(newline);
    	}

    	if (testRun.getLoadTimeout() != null) {
    		sb.append(GlassModule.resources.get("web.load.timeout")).append(" ").append(testRun.getLoadTimeout()).append(newline);
    	}

    	if (testRun.getScriptTimout() != null) {
    		sb.append(GlassModule.resources.get("web.script.timeout")).append(" ").append(testRun.getScriptTimout()).append(newline);
    	}

    	/* Display info in debugger */
        ts.raiseEvent(TestEvent.EVENT_NODEMSG, GlassModule.resources.get("web.driver.conf"), sb.toString());
        logger.info("Selenium Desired Web Driver Capabilities : " + newline + sb.toString());

    }

    /**
     * Load the selenium.WebDriver.DesiredCapabilities.filePath specified text file settings
     * @param TestExec
     * @param configFile        the configuration file name
     * @param browserType       the browser type
     * @throws TestRunException
     */
    private void loadFromTxtFile(TestExec ts, String configFile, String browserType, TestRun testRun) throws TestRunException {

    	// The text file is optional. Its settings override JSON capabilities that share a key, and
    	// they always overwrite the timeouts.
    	if (configFile == null) return;

    	logger.info("Load Selenium config file : " + configFile);

        Integer implicitlyWait = null;
        Integer pageLoadTimeout = null;
        Integer setScriptTimeout = null;

        RandomAccessFile file = null;

        try {

        	// A "# IE", "# Firefox" or "# Chrome" heading skips the following lines unless it
        	// names the current browser. A "# Common", "# Timeout" or "# Selenium" heading ends
        	// skipping. Other "#" lines are plain comments and keep the current state.
        	boolean skip = false;

    		file = new RandomAccessFile(configFile, "r");
    		String line = file.readLine();
    		while (line != null) {
    			line = line.trim();
    			/* Blank line */
    			if (line.isEmpty()) {
    				line = file.readLine();
    				continue;
    			}

    			/* Comment */
    			if (line.startsWith("#")) {
    				if (line.startsWith("# Common") ||
    					line.startsWith("# Timeout") ||
    					line.startsWith("# Selenium")) {

    					/* Reset skip flag */
    					skip = false;

    				} else if (line.startsWith("# IE")) {
    					// Browser names are compared case-sensitively, so type "chrome" skips a "#
    					// Chrome" section.
    					skip = !browserType.equals("IE");
    				} else if (line.startsWith("# Firefox")) {
    					skip = !browserType.equals("Firefox");
    				} else if (line.startsWith("# Chrome")) {
    					skip = !browserType.equals("Chrome");
    				}
    				line = file.readLine();
    				continue;
    			}

    			if (skip) {
            		line = file.readLine();
    				continue;
    			}

    			/* name-value pair */
    			int idx = line.indexOf('=');
    			if (idx != -1) {
    				// Only the first '=' splits the line. The key is not trimmed, so
    				// "implicitlyWait =5" is stored as a capability named "implicitlyWait " rather
    				// than as a timeout.
    				String key = line.substring(0, idx);
    				String value = line.substring(idx + "=".length()).trim();

    				/* Parse variables */
    				value = ts.parseInState(value);

    				// An empty value after substitution is ignored, so an empty line leaves an
    				// earlier JSON setting in place. Only "<default>" removes it.
    				if (!value.isEmpty()) {
    					value = value.trim();

    					if (key.equals(SeleniumTestNode.JCONF_TIMEOUT_WAIT)) {
    						// A non-numeric timeout throws NumberFormatException here. The outer
    						// catch turns it into a run failure.
    						implicitlyWait = (value.equals(SeleniumTestNode.JCONF_KEYWORD_DEFAULT) ? null : Integer.valueOf(value));
    					} else if (key.equals(SeleniumTestNode.JCONF_TIMEOUT_LOAD)) {
    						pageLoadTimeout = (value.equals(SeleniumTestNode.JCONF_KEYWORD_DEFAULT) ? null : Integer.valueOf(value));
    					} else if (key.equals(SeleniumTestNode.JCONF_TIMEOUT_SCRIPT)) {
    						setScriptTimeout = (value.equals(SeleniumTestNode.JCONF_KEYWORD_DEFAULT) ? null : Integer.valueOf(value));
    					} else {
    						/* The setting is for Web Driver setting */
    						/* The "<default>" keyword is applied to reset/remove the setting from the internal JSON config file */
            				if (value.equals(JCONF_KEYWORD_DEFAULT)) {
            					/* Override the Web Driver config value to the Selenium system default */
            					logger.info("Reset Selenium capability '" + key + "' to default value via the setting in " + configFile);
            					testRun.removeWebDriverConfig(key);
            				} else {
                				logger.info("Set Selenium capability '" + key + "' to '" + value + "' via the setting in " + configFile);
                				// Values are inferred in this order: true/false in any case
                				// becomes Boolean, then an integer, then a String. For example "5"
                				// is stored as Integer 5 and "5.0" as the String "5.0".
                				if (value.equalsIgnoreCase(Boolean.TRUE.toString()) || value.equalsIgnoreCase(Boolean.FALSE.toString())) {
                					testRun.addWebDriverConfig(key, Boolean.valueOf(value));
                				} else {
                					try {
                						testRun.addWebDriverConfig(key, new Integer(value));
                					} catch (NumberFormatException e) {
                						testRun.addWebDriverConfig(key, value);
                					}
                				}
            				}

    					}
    				}
    			}

				line = file.readLine();
    		} /* end of while loop */

    		/* Set timeout */
    		testRun.setTimeouts(implicitlyWait, pageLoadTimeout, setScriptTimeout);

    	} catch (Exception e) {
    		// Any failure, including a bad integer or an unreadable file, aborts the run with the
    		// original message.
    		throw new TestRunException(getName(), e.getMessage(), e);
    	} finally {
    		StreamHelp.close(file);
    	}
    }

    @Override
    public void destroy(TestExec ts) {
    	destroyInstance(ts);
    }

    /**
     * Reset TestRun object in the state object
     * @param TestExec ts
     */
    public static void destroyInstance(TestExec ts) {
        // In a subprocess whose result state already holds a TestRun, the driver belongs to the
        // calling test and is left running.
        if (ts.getTestCase().isSubProcess() &&
        		ts.getTestCase().getLaunchState().get("selenium.testrun") != null) {
            return;
        }
        TestRun testRun = _getTestRun(ts);
        if (testRun != null) {
        	testRun.reset();
        	ts.removeState("selenium.testrun");
        	ts.removeState(TEST_RUN_PARAMS);
        }
    }


    /**
     * Retrieve TestRun object from state objects
     */
    private static TestRun _getTestRun(TestExec ts) {
    	// The state value can be absent or a String. Both yield null, so callers must treat null
    	// as "no session yet".
    	Object obj = ts.getStateObject("selenium.testrun");
    	if (obj == null) {
    	    return null;
    	}
		/*
		 * The selenium.testrun state value may have been set as a String; treat it as no TestRun object.
		 */
    	if (obj instanceof String) {
    		return null;
    	} else {
        	return (TestRun) obj;
    	}
    }


    /**
     * Retrieve TestRun object from state objects
     * Or get new TestRun instance if no testRun object found in the state
     * and save it as new state object
     */
    public TestRun getTestRun(TestExec ts) throws LisaException, TestRunException {
        TestRun testRun = _getTestRun(ts);
        String browserType = getParam(ts, "selenium.browser.type");
        String remoteURL = getParam(ts, REMOTE_URL_OPTION);
        String configFile = getParam(ts, SELENIUM_CONFIG_FILE);


        // default to Firefox
        if (browserType == null) {
        	browserType = "Firefox";
        } else if (browserType.isEmpty()) {
        	// an explicitly empty browser type is an error
        	throw new TestRunException(getName(), GlassModule.resources.get("com.obvelor.lisa.glass.selenium.empty.browser.type"), null);
        }

        // The cache key joins the browser type and the remote URL with "::". For example
        // "Chrome::" means no remote URL was given. The config file path is not part of the key,
        // so changing only that path reuses the cached TestRun.
        String newParams = browserType + PROPERTY_DELIMITER + ((remoteURL == null) ? "" : remoteURL);

        // A cached TestRun is reused only when both browser type and remote URL match the last
        // build. Otherwise it is reset before a new one replaces it in state.
        if (testRun != null) {
        	String oldParams = (String) ts.getStateObject(TEST_RUN_PARAMS);
        	if (oldParams != null && newParams.equals(oldParams)) {
        		// the same params, so no need to recreate this object
        		return testRun;
        	}
        	testRun.reset();
        }

        testRun = setWebDriver(ts, browserType, remoteURL, configFile);
    	// The TestRun and its parameter key are stored together, so a later call can compare
    	// parameters before it rebuilds.
    	ts.setStateValue("selenium.testrun", testRun, false);
    	ts.setStateValue(TEST_RUN_PARAMS, newParams, false);

        return testRun;
    }


    /**
     * Get parameter from parseInState
     */
    private String getParam(TestExec ts, String param) {
        // parseInState hands back the "{{name}}" text unchanged when the property is undefined.
        // That case and null both become null here, and any other value is trimmed.
        String lparm = "{{" + param + "}}";
        String val = ts.parseInState(lparm);
        // if not set, then it will return back the same string
        val = (val == null || val.equals(lparm)) ? null : val.trim();
        return val;
    }

	public String getOnError() {
		return onError;
	}

	public void setOnError(String onError) {
		this.onError = onError;
	}

    /**
     * Take screenshot of web page
     * @param TestExec  the test exec
     * @param TestRun   the TestRun instance
     */
	protected void takeScreenshot(TestExec ts, TestRun testRun, boolean success, List<Long> execTime) {

	    // No screenshot is taken without a started driver, and execTime is left untouched.
	    if (testRun == null || testRun.driver() == null) return;
	    long s = System.currentTimeMillis();
        try {
        	Object obj = SaveScreenshot.getScreenShot(testRun.driver(), OutputType.BASE64);
        	long exec = System.currentTimeMillis() - s;
        	// Only the capture time is recorded, and only on success, so the summed step time
        	// includes screenshot overhead.
        	execTime.add(Long.valueOf(exec));

        	String img = (String) obj;
        	// An empty image raises no event and keeps the previous LAST_SCREENSHOT_KEY value.
        	if (StrUtil.isNotEmpty(img)) {
        		ts.raiseEvent(TestEvent.EVENT_SCREEN_CAPTURE, "PNG", img);
        		ts.setStateValue(LAST_SCREENSHOT_KEY, img);
        	}
        } catch(UnhandledAlertException e) {
        	logger.log(Level.WARNING, "Fail to capture screenshot due to unexpected alert dialog", e);
            ts.raiseEvent(TestEvent.EVENT_WARNING, getName(), GlassModule.resources.get("screenshotErrMsg1"));
        } catch(IllegalAccessException | IllegalArgumentException | InvocationTargetException |
        		NoSuchMethodException | SecurityException e) {
        	logger.log(Level.WARNING, "Fail to capture screenshot due to error : " + (e.getMessage() != null ? e.getMessage() : e.getClass().getName()), e);
            ts.raiseEvent(TestEvent.EVENT_WARNING, getName(), GlassModule.resources.get("screenshotErrMsg2", (e.getMessage() != null ? e.getMessage() : e.getClass().getName())));
        } catch(Exception e) {
        	logger.log(Level.WARNING, "Fail to capture screenshot due to error : " + e.getMessage(), e);
            ts.raiseEvent(TestEvent.EVENT_WARNING, getName(), GlassModule.resources.get("screenshotErrMsg2", (e.getMessage() != null ? e.getMessage() : e.getClass().getName())));
        }

    }

    /**
     * Get Page Source
     * @param TestExec ts
     * @param TestRun testRun
     * @return String HTML source
     */
	public static String getPageSource(TestExec ts, TestRun testRun, List<Long> execTime) {
        // Returns null when there is no driver or when the page source cannot be read. Callers
        // must handle null.
        if (testRun == null || testRun.driver() == null) return null;

        String html = null;
        long s = System.currentTimeMillis();
        try {
        	html = testRun.driver().getPageSource();
        	long exec = System.currentTimeMillis() - s;
        	execTime.add(Long.valueOf(exec));
        } catch (UnhandledAlertException e) {

        	logger.log(Level.WARNING, "Fail to get web page source due to unexpected alert dialog", e);
            ts.raiseEvent(TestEvent.EVENT_WARNING, ts.getCurrentNodeName(), GlassModule.resources.get("pageSourceErrMsg1"));

        } catch (RuntimeException e) {

        	logger.log(Level.WARNING, "Runtime exception caught when trying to get web page source from the step thus page source is unavailable due to error : " + e.getMessage(), e);
            ts.raiseEvent(TestEvent.EVENT_WARNING, ts.getCurrentNodeName(), GlassModule.resources.get("pageSourceErrMsg2", e.getMessage()));

        } catch (Exception e) {

        	logger.log(Level.WARNING, "Exception caught when trying to get web page source from the step thus page source is unavailable due to error : " + e.getMessage(), e);
            ts.raiseEvent(TestEvent.EVENT_WARNING, ts.getCurrentNodeName(), GlassModule.resources.get("pageSourceErrMsg3", e.getMessage()));

        }

    	return html;

    }

	/**
	 * Set the Json string
	 * @param json String
	 */
   public void setJson(String json) {
	   this.json = json;
   }

   /**
    * Get Json string
    * @return String
    */
   public String getJson() {
	   return json;
   }

   /**
    * Set execution time event
    * @param TestExec ts
    * @param List<Long> executime
    */
   protected void setExecTimeEvent(TestExec ts, List<Long> execTime) {
	   long exec = 0;
	   // The elements are summed as long, so the total holds without overflow for any realistic
	   // timings. An empty list reports 0.
	   for (Long lexec : execTime) {
		   exec+= lexec.longValue();
	   }
       ts.raiseEvent(TestEvent.EVENT_EXECTIME, getName(), String.valueOf(exec), false, false);
   }

   /**
    * Get the available browser types defined in the selenium-config.json file
    * @param Set<String> the passin set instance to hold the names of the browsers
    */
   public static void getAvailableSeBrowserTypes(Set<String> browserNames) throws LisaException {

	   // The bundled file must load even when a user file exists. Set semantics drop browsers that
	   // appear in both files.
	   if (browserNames == null) return;

	   JSONObject webDefaultDrvSection = getWebDrivers(null);
	   // JSONObject.getNames returns null for an empty object, so an empty Web_Drivers section
	   // makes Arrays.asList throw.
	   String[] defaultNames = JSONObject.getNames(webDefaultDrvSection);
       browserNames.addAll(new ArrayList<String>(Arrays.asList((defaultNames))));

       JSONObject webUserDrvSection = null;
       File jconfFile = new File(Environment.getLisaHomeFile(JCONF_FILE_NAME));
   	   if (jconfFile.exists()) {
   		   webUserDrvSection = getWebDrivers(jconfFile);
   		   String[] names = JSONObject.getNames(webUserDrvSection);
           browserNames.addAll(new ArrayList<String>(Arrays.asList((names))));
   	   }

   }


}
