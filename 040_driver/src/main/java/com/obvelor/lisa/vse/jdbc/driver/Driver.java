/*
 * A JDBC driver that sits in front of the real drivers known to DriverManager, hands out wrapping
 * Connection objects and tracks a numeric state for each URL and user. At class load it either
 * moves itself to the head of DriverManager's registration order or registers normally. connect
 * and acceptsURL parse simulation URLs (those starting with SIMULATION_URL_PREFIX) into settings
 * and look up an initial state through getInitialState. Depending on that state they either ask
 * the remote endpoint whether it can serve the connection or open a real one through a nested
 * driver, a configured DataSource or DriverManager. Controller callbacks such as changeState,
 * record and sqlExecuted then update shared maps, each guarded by synchronizing on the map itself,
 * while the per-thread recursed flag keeps this driver from answering its own DriverManager
 * lookups.
 */
package com.obvelor.lisa.vse.jdbc.driver;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Logger;

import javax.sql.DataSource;

public final class Driver
        implements java.sql.Driver {
    private static Log log = Log.getLogger(Driver.class.getName());
    /**
     * Read once at class load; when true, latch is created and every getInitialState call blocks
     * until changeState has run at least once.
     */
    private static final boolean REQUIRE_REMOTE = Rules.requireRemote();

    /**
     * The major version of this driver.
     */
    private static final int MAJOR_VERSION = 2;

    /**
     * The minor version of this driver.
     */
    private static final int MINOR_VERSION = 0;
    /**
     * Returned by getPropertyInfo when no real driver accepts the URL; with no elements there is
     * nothing a caller could alter.
     */
    private final DriverPropertyInfo[] DRIVER_PROPERTY_INFO_LIST = new DriverPropertyInfo[0];
    
    /**
     * A keyword in a URL that indicates that it is a simulation URL - not a real URL.
     */
    private static final String SIMULATION_URL_PREFIX = "jdbc:lisasim:";
    
    /**
     * The nested driver used for PathFinder.
     */
    private static final String PATHFINDER_DRIVER = "com.obvelor.lisaint.LisaJdbcDriver";

    /**
     * Set by getInstance and also overwritten by every constructor call, so the most recently
     * constructed Driver is the one getInstance returns.
     */
    private static Driver instance = null;

    // LISAs default recording states
    private static final Map defaultStates = new HashMap();
    /**
     * Nested driver instances keyed by class name, created once by getDriver and reused for later
     * simulation URLs naming the same class.
     */
    private static final Map shelledDrivers = new HashMap();
    /**
     * Text found before the '!' in URLs handed to the PATHFINDER_DRIVER class; reported by
     * getLoadedDrivers.
     */
    private static final Set shelledPathfinderDrivers = new HashSet();
    
    /**
     * Open wrapping connections keyed by the URL given to createConnection, each mapped to a list
     * so several connections to one URL can coexist.
     */
    private final Map connections = new HashMap();
    /**
     * For each Entity (URL and user), a StatsCache mapping SQL text to its execution count, filled
     * by sqlExecuted.
     */
    private final HashMap statistics = new HashMap();
    /**
     * Entities for which a Datum.Connected has been sent and whose state has not since moved away
     * from 2; lets record send that notice only once.
     */
    private final Set recordedConnectedEntities = new HashSet();
    /**
     * True while this driver is itself calling DriverManager, so acceptsURL and connect return
     * false or null when DriverManager calls back into this driver on the same thread, and the
     * lookup reaches another driver instead of looping.
     */
    private final ThreadLocal recursed = new ThreadLocal() {
        protected synchronized Object initialValue() {
            return Boolean.FALSE;
        }
    };
    /**
     * Exists only when REQUIRE_REMOTE is true; it is the monitor for latchValue, which starts at 1
     * and is counted down by changeState.
     */
    private final Object latch = REQUIRE_REMOTE ? new Object() : null;
    private int latchValue = 1;
    /**
     * Port range read from Rules at construction; a simulation URL passed to connect may replace
     * both values.
     */
    private int jdbcSimPort = 0;
    private int jdbcSimPortMax = 0;
    /**
     * DriverManager's internal driver vector when setUpDriverAccess could read it, otherwise null.
     */
    private Vector DRIVER_MANAGER_DRIVERS = null;
    /**
     * DataSources built from simulation URLs, keyed by the inner URL that connect later hands to
     * getRealConnection.
     */
    private final Map datasources = new HashMap();
    /**
     * Set by the static initializer in hijack mode and replaced by every connect with a simulation
     * URL; acceptsURL, connect, record and getEndpoint ask it for the endpoint.
     */
    private DriverController driverController;

    
    static {
        // getInstance runs the constructor, which reads the port range from Rules, before any
        // registration happens.
        Driver driver = getInstance();
        if (Rules.hijackDriverManager()) {
            driver.hijackDriverManager();
    
            // The controller is created only after this driver is at the head of DriverManager's
            // list.
            driver.driverController = DriverControllerFactory.createDriverController(driver);
        } else {
            try {
                DriverManager.registerDriver(driver);
            } catch (SQLException e) {
                log.error("Error registering with DriverManager: " + e);
            }
        }
    }
    
    /**
     * DriverManager tries registered drivers in registration order, so deregistering all of them,
     * registering this one and then re-registering the rest puts this driver first. The finally
     * block restores the other drivers even when registering this one fails.
     */
    private void hijackDriverManager() {
        // Register this driver ahead of the drivers already known to the DriverManager.
        List drivers = deregisterExistingDrivers();
        try {
            DriverManager.registerDriver(getInstance());
        } catch (SQLException sqle) {
            throw new RuntimeException("Unable to register the LISA JDBC simulator driver.", sqle);
        } finally {
            reregisterExistingDrivers(drivers);
        }
    
        setUpDriverAccess();
    }
    
    /**
     * Removes every driver DriverManager currently lists and returns the ones removed. A driver
     * whose deregistration throws stays registered and is left out of the result, so it is not
     * registered a second time.
     */
    private final List deregisterExistingDrivers() {
        Enumeration source = DriverManager.getDrivers();
        List drivers = new ArrayList();
        while (source.hasMoreElements()) {
            java.sql.Driver driver =
                (java.sql.Driver)source.nextElement();
    
            try {
                DriverManager.deregisterDriver(driver);
                drivers.add(driver);
            } catch (SQLException sqle) {
                // Don't reregister.
            }
        }
        return drivers;
    }
    
    /**
     * Registers the drivers again in their original order; a failure for one driver is ignored and
     * the loop continues with the next.
     */
    private final void reregisterExistingDrivers(List drivers) {
        Iterator iterator = drivers.iterator();
        while (iterator.hasNext()) {
            java.sql.Driver driver = (java.sql.Driver)iterator.next();
            try {
                DriverManager.registerDriver(driver);
            } catch (SQLException sqle) {
                // Ignore it.
            }
        }
    }
    
    private final void setUpDriverAccess() {
        // Use reflection to obtain the DriverManager's internal driver
        // Vector so that it can be enumerated in a synchronized way.
        // Any failure leaves DRIVER_MANAGER_DRIVERS at its null default.
        try {
            // Only attempt to access the field if the getDrivers method
            // is synchronized.
            Method method =
                DriverManager.class.getMethod("getDrivers", (Class[])null);
            // With a non-synchronized getDrivers the field stays null, and getLoadedDrivers then
            // always calls DriverManager.getDrivers.
            if (Modifier.isSynchronized(method.getModifiers())) {
                Field field = DriverManager.class.getDeclaredField("drivers");
                field.setAccessible(true);
                DRIVER_MANAGER_DRIVERS = (Vector)field.get(null);
            }
        } catch (Throwable th) {
        }
    }    
    
    /**
     * Creates a new singleton driver.
     * @return A Driver instance.
     */
    public static synchronized Driver getInstance() {
        // The method is synchronized on the class, so concurrent first calls create only one
        // instance.
        if (instance == null) {
            instance = new Driver();
        }
    
        return instance;
    }

    // Make the instance we created be the one returned by getInstance().
    public Driver() {
        instance = this;
        jdbcSimPort = Rules.getPort();
        jdbcSimPortMax = Rules.getPortMax();
    }
    
    /**
     * Gets this driver's major version number (2).
     * @return the major JDBC version number
     */
    public int getMajorVersion() {
        return MAJOR_VERSION;
    }

    /**
     * Gets this JDBC driver's minor version number (0).
     * @return the minor JDBC version number
     */
    public int getMinorVersion() {
        return MINOR_VERSION;
    }

    /**
     * Claims JDBC compliance.
     * @return true if JDBC is compliant
     */
    public boolean jdbcCompliant() {
        return true;
    }
    
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("Not supported yet.");
    }
    
    /**
     * Returns the basic DriverInfo objects - parsed from the URLs.
     * Feeds the call through to the nested driver if possible.
     * @param url The connection url
     * @param properties The connection properties
     * @return An array of DriverPropertyInfo
     */
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties properties) {
        // For a simulation URL the properties are looked up for its real URL, the part after any
        // '!' in the url setting.
        if (isSimulationUrl(url)) {
            try {
                Properties simProperties = parseSimulationUrl(url);
                url = simProperties.getProperty("realUrl");
            } catch (Throwable th) {
                throw new RuntimeException("Error in simulation URL specification.", th);
            }
        }
        try {
            // While the flag is set, this driver's acceptsURL returns false, so getDriver picks a
            // real driver for the URL rather than this one.
            recursed.set(Boolean.TRUE);
            java.sql.Driver driver = DriverManager.getDriver(url);
            return driver.getPropertyInfo(url, properties);
        } catch (SQLException sqle) {
            // No driver accepts the URL, so an empty array is returned instead of an exception.
            return DRIVER_PROPERTY_INFO_LIST;
        } finally {
            recursed.set(Boolean.FALSE);
        }
    }
    
    /**
     * Tells you whether this simulator accepts this URL, taking the recording state,
     * a nested driver or the drivers known to the DriverManager into account.
     * @param url The connection URL
     * @return true if accepted
     * @throws SQLException
     */
    public boolean acceptsURL(String url) throws SQLException {
        // Stays 1 unless the simulation URL sets state; parseSimulationUrl upper-cases that value
        // before DriverState.valueOf converts it.
        int defaultState = 1;
        Properties simProperties = null;
        String matchUrl = url;
        if (isSimulationUrl(url)) {
            try {
                simProperties = parseSimulationUrl(url);
                if (simProperties.containsKey("state")) {
                    defaultState = DriverState.valueOf(simProperties.getProperty("state"));
                }
                matchUrl = simProperties.getProperty("realUrl");
            } catch (Throwable th) {
                SQLException sqle = new SQLException("Error in simulation URL specification.");
                sqle.initCause(th);
                throw sqle;
            }
        }
        
        // The guard is checked only after parsing, so a malformed simulation URL throws even
        // during a recursive DriverManager lookup.
        if (((Boolean)recursed.get()).booleanValue()) {
            return false;
        }
        
        // For state 3 the endpoint is asked with the full URL; a refusal does not reject the URL
        // but falls through to the ordinary checks below.
        if (getInitialState(matchUrl, null, defaultState) == 3) {
            // Ask the endpoint whether a connection can be made.
            try {
                if (new Call.CanConnect(url, null, driverController.getEndpoint(true)).canConnect()) {
                    return true;
                }
            } catch (IOException ioe) {
                throw new SQLException("I/O error occurred attempting to validate connectability: " + ioe.toString());
            }
        }
        
        // We get ready to delegate to the nested driver if there is one.
        if (simProperties != null) {
            // A simulation URL that names a datasource rather than a driver is accepted without
            // any further checks.
            if (!simProperties.containsKey("driver")) {
                return true;
            }
            // The nested driver decides on the inner url value, which still includes any text
            // before the '!'.
            return getDriver(simProperties).acceptsURL(simProperties.getProperty("url"));
        }
        
        // Otherwise let the DriverManager look for a real driver.
        try {
            recursed.set(Boolean.TRUE);
            DriverManager.getDriver(url);
            return true;
        } catch (SQLException sqle) {
            // Go by the message and the SQL state to see if no driver accepts the URL.
            if (sqle.getMessage().startsWith("No suitable driver") && "08001".equals(sqle.getSQLState())) {
                return false;
            } else {
                // We got an error, but it is not the one that we expected.
                // So we throw this one and carry the original along as the next exception.
                SQLException ex = new SQLException("Nested exception attempting to find an accepting driver.",
                                                   sqle.getSQLState());
                ex.setNextException(sqle);
                throw ex;
            }
        } finally {
            recursed.set(Boolean.FALSE);
        }
    }
    
    /**
     * Creates a connection using this driver subject to the recording state.
     * @param url The connection URL
     * @param properties The connection properties
     * @throws SQLException if a database access error occurs
     * @return A Connection to the URL (or null)
     */
    public java.sql.Connection connect(String url, Properties properties)
            throws SQLException {
        log.info("Driver.connect - url=" + url);
        if (log.isDebugEnabled()) {
            // The clone lets the password be masked in the log without changing the caller's
            // properties.
            Properties listed = (Properties)properties.clone();
            if (listed.containsKey("password")) {
                listed.setProperty("password", "****");
            }
            listed.list(log.getPrintStream());
        }
        
        // Now consider recording state and if a simulation URL is being used:
        int defaultState = 1;
        Properties simProperties = null;
        String matchUrl = url;
        if (isSimulationUrl(url)) {
            String exMsg   = "Error in simulation URL specification.";
            try {
                simProperties = parseSimulationUrl(url);
                if(log.isDebugEnabled()) {
                    simProperties.list(log.getPrintStream());
                }
                if (simProperties.containsKey("jdbcSimPort")) {
                    // jdbcSimPort alone narrows the range to one port: jdbcSimPort=5000 gives
                    // 5000..5000, and adding jdbcSimPortMax=4000 gets raised back to 5000 by the
                    // check below.
                    jdbcSimPort = jdbcSimPortMax = Integer.valueOf(simProperties.getProperty("jdbcSimPort")).intValue();
                }
                if (simProperties.containsKey("jdbcSimPortMax")) {
                    jdbcSimPortMax = Integer.valueOf(simProperties.getProperty("jdbcSimPortMax")).intValue();
                }
                if (jdbcSimPortMax < jdbcSimPort) {
                    log.getPrintStream()
                       .println("The JDBC simulator max port is set lower than the port.  We will use the port as the max instesd.");
                    jdbcSimPortMax = jdbcSimPort;   
                }
                
                // Built after the port fields are updated, so getJdbcSimPort and getJdbcSimPortMax
                // already return the new values.
                driverController = 
                    DriverControllerFactory.createDriverController(this);
                if (simProperties.containsKey("state")) {
                    defaultState = DriverState.valueOf(simProperties.getProperty("state"));
                }
                // matchUrl, the text after '!', selects the state; url, the whole inner value, is
                // what the real connection is opened with.
                matchUrl = simProperties.getProperty("realUrl");
                url = simProperties.getProperty("url");
                
               log.debug("Driver.connect matchUrl=" + matchUrl);
               log.debug("Driver.connect url=" + url);
                
                if (simProperties.containsKey("driver")) {
                	String driverClassName = simProperties.getProperty("driver");
                    exMsg = "Error in loading JDBC driver class "
                            + driverClassName;
                    // Loading the class runs its static initializer before getRealConnection
                    // resolves the nested driver. Removing any stored DataSource for this URL
                    // keeps getRealConnection from choosing it over the driver.
                    Class.forName(driverClassName);
                    // DataSources are kept per real URL, so a DataSource never serves another URL.
                    synchronized (datasources) {
                        datasources.remove(url);
                    }
                } else if (simProperties.containsKey("datasource")) {
                	String datasourceClassName = simProperties.getProperty("datasource");
                	exMsg = "Error in loading DataSource class "
                            + datasourceClassName;
                    // A new DataSource is built on each connect through its no-argument
                    // constructor and then filled from the connection properties.
                    DataSource ds = (DataSource)Class.forName(datasourceClassName).newInstance();
                    Iterator i = properties.keySet().iterator();
                    while (i.hasNext()) {
                        String key = (String) i.next();
                        String val = properties.getProperty(key);
                        log.debug("Driver.connect: Setting DS Property " + key + "="
                                + ("password".equalsIgnoreCase(key) ? "****" : val));
                        setProperty((Object)ds, key, val);
                    }
                    log.debug("Driver.connect: setting DS Property URL="+matchUrl);
                    // Set after the loop so the real URL overrides any URL key that came in
                    // through properties.
                    setProperty((Object)ds, "URL", matchUrl);
                    synchronized (datasources) {
                        datasources.put(url, ds);
                    }
                }            
            } catch (Throwable th) {
                // exMsg names the class being loaded when that step failed, and otherwise holds
                // the generic URL error text.
                SQLException sqle = new SQLException(exMsg);
                sqle.initCause(th);
                throw sqle;
            }
        }
        
        // Returning null during a recursive lookup lets DriverManager move on to the next driver;
        // the port and DataSource changes made above stay in effect.
        if (((Boolean)recursed.get()).booleanValue()) {
            return null;
        }
        
        // The stored states are matched on matchUrl and the user property.
        int state = getInitialState(matchUrl, properties.getProperty("user"),
                                    defaultState);
        if (state == 3) {
            try {
                Endpoint endpoint = driverController.getEndpoint(true);
                Call.CanConnect canConnect = new Call.CanConnect(url, properties.getProperty("user"), endpoint);
                if (canConnect.canConnect()) {
                    // The endpoint serves this connection, so no real connection is opened and the
                    // wrapper holds null.
                    return createConnection(null, url, properties, state);
                }
            } catch (IOException ioe) {
                throw new SQLException("I/O error occurred attempting to validate connectability: " + ioe.toString());
            }
        }
        if (state == 3) {
            // The endpoint declined; fall back to a real connection.
            state = 1;
        }
        // getRealConnection returns null when no driver accepts the URL, and the wrapper is still
        // created around that null.
        return createConnection(getRealConnection(url, properties), url, properties, state);
    }

    /**
     * Sets a JavaBean property on target from a string. It finds each descriptor whose name equals
     * name exactly, converts the text to the property's type and invokes the write method.
     * Primitives go through their wrapper's String constructor, so "5000" for an int property
     * becomes Integer 5000. Other types besides String need a public constructor that takes a
     * String. Any exception is logged and swallowed, so a key that cannot be set leaves the bean
     * unchanged and connect carries on.
     */
    private void setProperty(Object target, String name, String value) {
        log.debug("Driver.setProperty " + name + "= "
                + ("password".equalsIgnoreCase(name) ? "****" : value));
        
        try {
            BeanInfo beanInfo = Introspector.getBeanInfo(target.getClass());
            PropertyDescriptor[] properties = beanInfo.getPropertyDescriptors();
            if (properties == null) {
            	log.debug("Driver.setProperty - properties is null");
            	return;
            }

            for (int loop = 0; loop < properties.length; loop++) {
                if (name.equals(properties[loop].getName())) {
                    Class type = properties[loop].getPropertyType();

                    Object arg = value;
                    if (type.isPrimitive()) {
                        if (Boolean.TYPE.equals(type)) {
                            arg = new Boolean(value);
                        } else if (Byte.TYPE.equals(type)) {
                            arg = new Byte(value);
                        } else if (Short.TYPE.equals(type)) {
                            arg = new Short(value);
                        } else if (Integer.TYPE.equals(type)) {
                            arg = new Integer(value);
                        } else if (Long.TYPE.equals(type)) {
                            arg = new Long(value);
                        } else if (Float.TYPE.equals(type)) {
                            arg = new Float(value);
                        } else if (Double.TYPE.equals(type)) {
                            arg = new Double(value);
                        }
                    } else if (!String.class.equals(type)) {
                        Constructor constructor = type.getConstructor(new Class[] { String.class });
                        arg = constructor.newInstance(new Object[] { value });
                    }
                    log.debug("Driver.setProperty - Writing to property");
                    properties[loop].getWriteMethod().invoke(target, new Object[] { arg });
                }
            }
        } catch (Throwable th) {
        	log.error("Driver.setProperty - got an exception: " + th.toString());
        }
    }

    /**
     * Tries, in order, a DataSource stored for url, a nested driver when url is itself a
     * simulation URL, and finally DriverManager. A DataSource failure is only logged, and the call
     * then falls through to the later routes.
     */
    java.sql.Connection getRealConnection(String url, Properties properties)
            throws SQLException {
    	log.debug("Driver.getRealConnection for url" + url);
    	
        DataSource datasource;
        synchronized (datasources) {
            datasource = (DataSource)datasources.get(url);
        }
        if (datasource != null) {
        	log.debug("Driver.getRealConnection - delegating to datasource");
        	log.debug("Datasource is " + datasource.toString() );
        	java.sql.Connection con;
        	
        	try {
        		con = datasource.getConnection();
        		return con;
        	} catch(SQLException sqle) {
        		log.error("Driver.getRealConnection: exception " + sqle );
        	}
        } 
       
        if (isSimulationUrl(url)) {
        	log.debug("Driver.getRealConnection - simulation URL");
            Properties simProperties = parseSimulationUrl(url);
            return getDriver(simProperties)
                   .connect(simProperties.getProperty("url"), properties);
        }
    
        // Now make sure that anything we do that could trigger this driver will not recurse.
        try {
            // Set so this driver's acceptsURL and connect decline while DriverManager searches,
            // and cleared in finally even on failure.
            recursed.set(Boolean.TRUE);
        	log.debug("Driver.getRealConnection - handing it over to DriverManager");
            
            return DriverManager.getConnection(url, properties);
        } catch (SQLException sqle) {
            // Go by the message and the SQL state to see if no driver accepts the URL.
            if (sqle.getMessage().startsWith("No suitable driver")
                && "08001".equals(sqle.getSQLState())) {
                // null tells connect that no driver accepts the URL.
                return null;
            } else {
                // Create an exception with the purpose and dump the state to help
                // facilitate diagnosis.
                StringBuffer buffer =
                new StringBuffer("Nested exception attempting to create a connection.");
                Enumeration en = properties.propertyNames();
                buffer.append("\nURL: ").append(url);
                if (properties != null && properties.size() > 0) {
                    buffer.append("\nProperties:");
                    while (en.hasMoreElements()) {
                        String key = (String)en.nextElement();
                        String value = properties.getProperty(key);
                        buffer.append("\n    ").append(key).append('=');
                        if ("password".equalsIgnoreCase(key) && value != null) {
                            // The password appears as one '*' per character, so "secret" becomes
                            // "******" and only its length reaches the message.
                            for (int loop = 0; loop < value.length(); loop++) {
                                buffer.append('*');
                            }                        
                        } else {
                            buffer.append(value);
                        }
                    }
                }
    
                // We got an error, but it is not the one that we expected.
                // So we throw this one and carry the original along as the next exception.
                SQLException ex = new SQLException(buffer.toString(), sqle.getSQLState());
                // The original exception is attached both as the cause and as the next exception,
                // so either chain leads to it.
                ex.initCause(sqle);
                ex.setNextException(sqle);
                throw ex;
            }
        } finally {
            recursed.set(Boolean.FALSE);
        }
    }

    /**
     * Wraps a real connection, or null when the endpoint serves it, in a Connection carrying the
     * state. It is registered under url so changeState, record and the other callbacks can reach
     * it until connectionClosed removes it. Construction errors become an SQLException and nothing
     * is registered.
     */
    private Connection createConnection(java.sql.Connection wrapped,
                                        String url, Properties properties,
                                        int state)
            throws SQLException {
        // If construction fails, the error is thrown and nothing is stored in the connection list.
        Connection connection = null;
        try {
            connection = new Connection(wrapped, url, properties, state, this);
        } catch (Throwable e) {
            log.error("Connection.createConnection: exception " + e);
            SQLException sqle = new SQLException("Unable to create connection.");
            sqle.initCause(e);
            throw sqle;
        }
    
        synchronized (connections) {
            List list = (List)connections.get(url);
            if (list == null) {
                connections.put(url, list = new LinkedList());
            }
            list.add(connection);
        }
    
        return connection;
    }

    /**
     * Removes the connection from the list under its full URL, and drops the map key once that
     * list is empty.
     */
    final void connectionClosed(Connection connection) {
        synchronized (connections) {
            String url = connection.getFullURL();
            List list = (List)connections.get(url);
            list.remove(connection);
            if (list.isEmpty()) {
                connections.remove(url);
            }
        }
    }

    static boolean isSimulationUrl(String url) {
        // The prefix test is case-sensitive.
        return url.startsWith(SIMULATION_URL_PREFIX);
    }

    /**
     * Splits the text after the prefix into key=value pairs separated by ';'. The url key takes
     * everything after its '=' to the end of the text, so it must come last and may itself contain
     * ';'. realUrl is the url value with everything up to the first '!' dropped. For example
     * "driver=D;url=A!B;c" yields driver=D, url=A!B;c and realUrl=B;c. It throws when a pair lacks
     * '=', when url is missing, or when neither driver nor datasource is given.
     */
    static Properties parseSimulationUrl(String url) {
        if (!isSimulationUrl(url)) {
            throw new IllegalArgumentException("Not a simulation URL: " + url);
        }

        url = url.substring(SIMULATION_URL_PREFIX.length());

        Properties properties = new Properties();
        int s = 0;
        int p = url.indexOf(';');

        while (!properties.containsKey("url")) {
            int q = url.indexOf('=', s);
            if (p < 0) {
                p = url.length();
            }

            // q > p means the next '=' lies beyond this pair's ';', so the pair itself has no '='.
            if ((q < 0) || (q > p)) {
                throw new IllegalArgumentException("Invalid URL format: " + url);
            }

            String key = url.substring(s, q);
            if ("url".equals(key)) {
                p = url.length();
            } 

            String value = url.substring(q + 1, p);
            // With no '!' bang is -1, and substring(0) keeps the whole value as realUrl.
            int bang = value.indexOf("!");

            if (key.equals("state")) {
                value = value.toUpperCase();
            }

            properties.setProperty(key, value);
            if ("url".equals(key)) {
                // Make sure that the real url is added.
                properties.setProperty("realUrl", value.substring(bang + 1));
            }

            // Skips past the ';'; a trailing ';' or the end of the text ends the loop without a
            // url key, and the check below then rejects the URL.
            s = p + 1;
            if (s >= url.length()) {
                break;
            }

            p = url.indexOf(';', s);
        }
        
        if (!properties.containsKey("driver")
            && !properties.containsKey("datasource")) {
            throw new IllegalArgumentException("Either 'driver' or 'datasource' must be specified");
        }
        
        if (!properties.containsKey("url")) {
            throw new IllegalArgumentException("Required property 'url' is missing from " + url);
        }
        
        return properties;
    }

    /**
     * Returns the nested driver for the class named by the driver key. It creates the instance
     * once through the no-argument constructor and caches it in shelledDrivers. The whole lookup
     * holds the shelledDrivers lock, so two threads never create two instances of one class.
     */
    private java.sql.Driver getDriver(Properties properties)
            throws SQLException {
        String className = properties.getProperty("driver");
        
        synchronized (shelledDrivers) {
            // For PathFinder remember the driver named before the '!' in the URL.
            if (PATHFINDER_DRIVER.equals(className)) {
                String url = properties.getProperty("url");
                // For example, url "A!B" records "A".
                int p = url.indexOf('!');
                if (p >= 0) {
                    shelledPathfinderDrivers.add(url.substring(0, p));
                }
            }
        
            if (shelledDrivers.containsKey(className)) {
                return (java.sql.Driver)shelledDrivers.get(className);
            }

            try {
                Class driverClass = Class.forName(className);
                java.sql.Driver driver =
                (java.sql.Driver)driverClass.newInstance();
                shelledDrivers.put(className, driver);
                return driver;
            } catch (Exception e) {
                SQLException sqle = new SQLException("Cannot load nested driver: "
                                                      + className);
                sqle.initCause(e);
                throw sqle;
            }
        }
    }

    /**
     * First waits, when latch exists, until changeState has counted latchValue down to zero. It
     * then returns the stored state of the first defaultStates key that the new Entity matches,
     * and otherwise defaultState. If several keys match, HashMap iteration order decides which one
     * is used.
     */
    private int getInitialState(String url, String user, int defaultState)
            throws SQLException {
        Entity entity = new Entity(url, user);
    
        if (latch != null) {
            synchronized (latch) {
                if (latchValue > 0) {
                    log.info("Wating for state instructions from LISA...");
                    while (latchValue > 0) {
                        try {
                            latch.wait();
                        } catch (InterruptedException ie) { 
                            // An interrupt ends the wait with an SQLException rather than
                            // continuing without state instructions.
                            throw new SQLException("Interrupted while waiting for state synchronization."); 
                        }
                    }
                    log.info("... received, proceeding.");
                }
            }
        }
    
        synchronized (defaultStates) {
            for (Iterator iterator = defaultStates.keySet().iterator();
                    iterator.hasNext();) {
                Entity key = (Entity)iterator.next();
                if (entity.matches(key)) {
                    return ((Integer)defaultStates.get(key)).intValue();
                }
            }
        }
    
        return defaultState;
    }

    /**
     * True when text has at most 32 characters and each is a Java identifier part or a space: "app
     * user1" passes, "a-b" fails, and the empty string passes.
     */
    private boolean looksLikeUserId(String text) {
        if (text.length() > 32) {
            return false;// Not likely.
        }

        for (int loop = 0; loop < text.length(); loop++) {
            char ch = text.charAt(loop);
            if (!(Character.isJavaIdentifierPart(ch)) && ch != ' ') {
                return false;
            }
        }

        return true;
    }

    void record(Datum datum) throws IOException {
        // Without an endpoint, connections whose id equals the datum's id are set to state 1 and
        // nothing is sent.
        Endpoint endpoint = driverController.getEndpoint(true);
        if (endpoint == null) {
            String id = datum.getId();
            synchronized (connections) {
                for (Iterator outer = connections.values().iterator();
                        outer.hasNext();) {
                    List list = (List)outer.next();
                    for (Iterator inner = list.iterator(); inner.hasNext();) {
                        Connection connection = (Connection)inner.next();
                        if (id.equals(connection.getId())) {
                            connection.setState(1);
                        }
                    }
                }
            }
            return;
        }
    
        Entity entity = new Entity(datum.getURL(), datum.getUser());
    
        synchronized (recordedConnectedEntities) {
            // Set.add returns true only for a new entity, so Datum.Connected goes out before the
            // first datum for each URL and user pair. changeState clears the mark when the pair
            // moves to a state other than 2, so the notice is sent again the next time the pair is
            // recorded.
            if (recordedConnectedEntities.add(entity)) {
                endpoint.send(new Datum.Connected(datum.getURL(),
                                                  datum.getUser()));
            }
        }
    
        endpoint.send(datum);
    }
    
    /**
     * Counts executions per statement: the first run of a given SQL text stores 1, the second 2.
     * Because StatsCache keeps at most 10 statements, an 11th distinct one evicts the least
     * recently counted statement, and that statement restarts at 1 if it comes back.
     */
    void sqlExecuted(String url, String user, String sql) {
        Entity key = new Entity(url, user);
        StatsCache cache = null;
    
        synchronized (statistics) {
            cache = (StatsCache)statistics.get(key);
            if (cache == null) {
                statistics.put(key, cache = new StatsCache());
            }
    
            // Count the executions of each SQL statement.
            if (cache.isEmpty() || !cache.containsKey(sql)) {
                cache.put(sql, new Integer(1));
            } else {
                cache.put(sql, new Integer(((Integer)cache.get(sql)).intValue()
                                            + 1));
            }
        }
    }

    /**
     * Moves every open connection to state 1 whatever its entity; defaultStates is left untouched,
     * so new connections still take the stored states.
     */
    void changeStateEndpointTerminatedUnexpectedly() {
        synchronized (connections) {
            for (Iterator outer = connections.values().iterator();
                        outer.hasNext();) {
                List list = (List)outer.next();
                for (Iterator inner = list.iterator(); inner.hasNext();) {
                    Connection connection = (Connection)inner.next();
                    connection.setState(1);
                }
            }
        }
    }

    /**
     * Applies each entity's change, then counts the latch down even when the list is empty, so an
     * empty call is enough to release threads waiting in getInitialState.
     */
    void changeState(List entities, int state) {
        for (Iterator iterator = entities.iterator(); iterator.hasNext();) {
            Entity entity = (Entity)iterator.next();
            changeState(entity, state);
        }
        
        if (latch != null) {
            synchronized (latch) {
                // The latch counts down once and never below zero, then wakes all waiting threads;
                // after that no lookup waits again.
                if (latchValue > 0) latchValue--;
                latch.notifyAll();
            }
        }
    }

    /**
     * State 1 removes the stored entry, so later lookups fall back to the defaultState argument;
     * any other value is stored. Open connections whose entity matches take the new state at once.
     */
    private void changeState(Entity entity, int state) {
        synchronized (defaultStates) {
            if (state == 1) {
                defaultStates.remove(entity);
            } else {
                defaultStates.put(entity, new Integer(state));
            }
        }

        synchronized (connections) {
            for (Iterator outer = connections.values().iterator();
                    outer.hasNext();) {
                List list = (List)outer.next();
                for (Iterator inner = list.iterator(); inner.hasNext();) {
                    Connection connection = (Connection)inner.next();
                    Entity test = new Entity(connection.getURL(),
                                             connection.getUser());
                    if (test.matches(entity)) {
                        connection.setState(state);
                    }
                }
            }
        }

        synchronized (recordedConnectedEntities) {
            if (state != 2) {
                recordedConnectedEntities.remove(entity);
            }
        }
    }

    /**
     * Union of the entities stored with state 2 and the entities of open connections now in state
     * 2; the HashSet drops duplicates and the order is unspecified.
     */
    List getRecordingEntities() {
        Set work = new HashSet();

        synchronized (defaultStates) {
            for (Iterator iterator = defaultStates.entrySet().iterator();
                    iterator.hasNext();) {
                Map.Entry entry = (Map.Entry)iterator.next();
                int value = ((Integer)entry.getValue()).intValue();
                if (value == 2) {
                    work.add(entry.getKey());
                }
            }
        }

        synchronized (connections) {
            for (Iterator outer = connections.values().iterator();
                    outer.hasNext();) {
                List list = (List)outer.next();
                for (Iterator inner = list.iterator(); inner.hasNext();) {
                    Connection connection = (Connection)inner.next();
                    Entity entity = new Entity(connection.getURL(),
                                               connection.getUser());
                    if (connection.getState() == 2) {
                        work.add(entity);
                    }
                }
            }
        }

        return new ArrayList(work);
    }

    /**
     * Class names of the drivers in use, gathered from DriverManager's list and the nested
     * drivers, without this driver's own package prefix; duplicates collapse in the set.
     */
    List getLoadedDrivers() {
        Set work = new HashSet();
    
        // While the first state change is still awaited and the vector was captured, that vector
        // is enumerated directly instead of calling DriverManager.getDrivers.
        Enumeration drivers =
            REQUIRE_REMOTE && latchValue > 0 && DRIVER_MANAGER_DRIVERS != null
            ? DRIVER_MANAGER_DRIVERS.elements()
            : DriverManager.getDrivers();
    
        while (drivers.hasMoreElements()) {
            Object thing = drivers.nextElement();
            String name = null;
            if (thing instanceof java.sql.Driver) {
                name = thing.getClass().getName();
            } else {
                try {
                    Field field = thing.getClass().getDeclaredField("driverClassName");
                    field.setAccessible(true);
                    name = field.get(thing).toString();
                } catch (Throwable th) {
                    // Couldn't find it.
                }
            }
            if (name != null && !name.startsWith("com.obvelor.")) {
                // Exclude our own composite, including the nested driver.
                work.add(name);
            }
        }
    
        synchronized (shelledDrivers) {
            for (Iterator iterator = shelledDrivers.keySet().iterator(); iterator.hasNext();) {
                // Add the nested drivers loaded through simulation URLs.
                String driverClass = (String)iterator.next();
                if (!driverClass.startsWith("com.obvelor.")) {
                    // Exclude our own composite, including the nested driver.
                    work.add(driverClass);
                }
            }
            
            // Also add the drivers nested inside the PathFinder driver.
            work.addAll(shelledPathfinderDrivers);
        }
    
        return new ArrayList(work);
    }

    /**
     * Returns a snapshot taken under the lock: a new outer map holding a copy of each count map,
     * so the caller can iterate while sqlExecuted keeps counting. The Entity keys themselves are
     * shared, not copied.
     */
    Map getStatistics() {
        Map result;
        synchronized (statistics) {
            result = new HashMap();
            for (Iterator iterator = statistics.entrySet().iterator();
                    iterator.hasNext();) {
                Map.Entry entry = (Map.Entry)iterator.next();
                Entity key = (Entity)entry.getKey();
                Map value = new HashMap((Map)entry.getValue());
                result.put(key, value);
            }
        }

        return result;
    }
    
    // Access-ordered cache that keeps at most 10 entries.
    private final class StatsCache extends LinkedHashMap {
        StatsCache() {
            super(16, 0.75F, true);
        }

        protected boolean removeEldestEntry(Map.Entry eldest) {
            return size() > 10;
        }
    }

	public Endpoint getEndpoint() {
		// Delegates to the current driverController, asking it for the endpoint in the same way
		// record and connect do.
		return driverController.getEndpoint(true);
	}
	
    /**
     * Start of the port range, possibly replaced by the most recent connect with a simulation URL.
     */
    public int getJdbcSimPort() {
        return jdbcSimPort;
    }

    public int getJdbcSimPortMax() {
        return jdbcSimPortMax;
    }

}
