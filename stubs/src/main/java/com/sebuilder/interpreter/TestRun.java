/*
 * Stand-in for com.sebuilder.interpreter.TestRun of se-interpreter (the Selenium Builder script interpreter, never
 * published to a registry). One browser session: its WebDriver (remote, at the set URL, or a driver class by name), the
 * capabilities, system properties and timeouts it starts with, the script variables, and the execution of
 * steps (${name} in a parameter is replaced by the variable's value).
 * Needs org.seleniumhq.selenium:selenium-remote-driver (2.53.x) and org.json:json on the stubs class path.
 */
package com.sebuilder.interpreter;

import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.UnhandledAlertException;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

public class TestRun {
    private static final Pattern VAR = Pattern.compile("\\$\\{([^}]+)\\}");
    private static final Logger LOG = Logger.getLogger(TestRun.class.getName());

    private final Map<String, String> vars = new HashMap<String, String>();
    private final Map<String, String> systemProperties = new LinkedHashMap<String, String>();
    private final Map<String, Object> webDriverConfig = new LinkedHashMap<String, Object>();
    private RemoteWebDriver driver;
    private String remoteUrl;
    private String className;
    private Integer implicitTimeout;
    private Integer loadTimeout;
    private Integer scriptTimeout;
    private Step currentStep;

    public TestRun() {
    }

    public RemoteWebDriver driver() {
        return driver;
    }

    public RemoteWebDriver getDriver() {
        return driver;
    }

    public Map<String, String> vars() {
        return vars;
    }

    public Logger log() {
        return LOG;
    }

    public Step currentStep() {
        return currentStep;
    }

    /** The step's text parameter, with ${variable} references replaced. */
    public String string(String name) {
        String v = currentStep.stringParams.get(name);
        if (v == null) {
            throw new IllegalArgumentException("Missing parameter \"" + name + "\"");
        }
        return substitute(v);
    }

    public Locator locator(String name) {
        Locator l = currentStep.locatorParams.get(name);
        if (l == null) {
            throw new IllegalArgumentException("Missing locator \"" + name + "\"");
        }
        return new Locator(l.type, substitute(l.value));
    }

    private String substitute(String v) {
        Matcher m = VAR.matcher(v);
        StringBuffer b = new StringBuffer();
        while (m.find()) {
            String value = vars.get(m.group(1));
            m.appendReplacement(b, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        m.appendTail(b);
        return b.toString();
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    public void addSystemProperty(String key, String value) {
        systemProperties.put(key, value);
    }

    public Map<String, String> getSystemProperties() {
        return systemProperties;
    }

    public void addWebDriverConfig(String key, Object value) {
        webDriverConfig.put(key, value);
    }

    public void removeWebDriverConfig(String key) {
        webDriverConfig.remove(key);
    }

    public Map<String, Object> getWebDriverConfig() {
        return webDriverConfig;
    }

    public void setTimeouts(Integer implicit, Integer load, Integer script) {
        this.implicitTimeout = implicit;
        this.loadTimeout = load;
        this.scriptTimeout = script;
    }

    public Integer getImplicitTimeout() {
        return implicitTimeout;
    }

    public Integer getLoadTimeout() {
        return loadTimeout;
    }

    public Integer getScriptTimout() {
        return scriptTimeout;
    }

    /**
     * Starts the browser: at the remote URL when one is set, else by the driver class name. System
     * properties are set first (a null value clears the property); the web driver settings are the
     * desired capabilities.
     */
    public void initRemoteWebDriver() {
        for (Map.Entry<String, String> e : systemProperties.entrySet()) {
            if (e.getValue() == null) {
                System.clearProperty(e.getKey());
            } else {
                System.setProperty(e.getKey(), e.getValue());
            }
        }
        DesiredCapabilities caps = new DesiredCapabilities();
        for (Map.Entry<String, Object> e : webDriverConfig.entrySet()) {
            caps.setCapability(e.getKey(), e.getValue());
        }
        if (remoteUrl != null && !remoteUrl.isEmpty()) {
            try {
                driver = new RemoteWebDriver(new URL(remoteUrl), caps);
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException("Bad remote URL " + remoteUrl, e);
            }
        } else if (className != null && !className.isEmpty()) {
            try {
                Class<?> c = Class.forName(className);
                Object d;
                try {
                    Constructor<?> k = c.getConstructor(Capabilities.class);
                    d = k.newInstance(caps);
                } catch (NoSuchMethodException e) {
                    d = c.getConstructor().newInstance();
                }
                driver = (RemoteWebDriver) d;
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new IllegalStateException("Cannot start the web driver " + className, e);
            }
        } else {
            throw new IllegalStateException("No remote URL and no web driver class is configured");
        }
        if (implicitTimeout != null) {
            driver.manage().timeouts().implicitlyWait(implicitTimeout.longValue(), TimeUnit.SECONDS);
        }
        if (loadTimeout != null) {
            driver.manage().timeouts().pageLoadTimeout(loadTimeout.longValue(), TimeUnit.SECONDS);
        }
        if (scriptTimeout != null) {
            driver.manage().timeouts().setScriptTimeout(scriptTimeout.longValue(), TimeUnit.SECONDS);
        }
    }

    /**
     * Runs one step; false when it did not succeed (a failed check, or a browser error). An open
     * alert that blocks the step is passed on as UnhandledAlertException. A pseudo step (one the
     * caller adds, such as a wait for the element) is not logged.
     */
    public boolean executeStep(Step step, boolean isPseudo) {
        currentStep = step;
        try {
            boolean ok = step.type.run(this);
            if (!isPseudo) {
                LOG.fine((ok ? "Step passed: " : "Step failed: ") + step);
            }
            return ok;
        } catch (UnhandledAlertException e) {
            throw e;
        } catch (WebDriverException | IllegalArgumentException e) {
            LOG.warning("Step " + step + " failed: " + e);
            return false;
        } finally {
            currentStep = null;
        }
    }

    /** Closes the browser and forgets the variables. */
    public void reset() {
        if (driver != null) {
            try {
                driver.quit();
            } catch (WebDriverException e) {
                LOG.warning("Closing the browser failed: " + e);
            }
            driver = null;
        }
        vars.clear();
    }
}
