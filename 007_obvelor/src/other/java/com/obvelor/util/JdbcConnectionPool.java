/*
 * Keeps one c3p0 pooled DataSource for each distinct combination of driver class, URL, user name
 * and password, and hands out connections from it. Pools are created lazily, the first time a
 * combination is asked for, and are held in a static map guarded by its own lock. Pool settings
 * come from environment properties that start with lisa.jdbc.pool; the prefix is removed before
 * they reach c3p0, and maxIdleTime defaults to 45 when it is not set.
 */
package com.obvelor.util;

import com.obvelor.util.env.EnvProperties;
import com.obvelor.util.module.ModuleITKOUtils;
import com.mchange.v2.c3p0.DataSources;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class JdbcConnectionPool {

    private static final Logger LOGGER = Logger.getLogger("com.obvelor.util.JdbcConnectionPool");

    //map from connection attributes to c3p0 connection pools
    private static Map<JdbcConnectionPoolIdentifier, DataSource> pools = new HashMap<JdbcConnectionPoolIdentifier, DataSource>();

    // c3p0 connection pooling properties are set with lisa.jdbc.pool...
    private final static Map<String, String> connPoolPropsFromLisaPropsFile = EnvProperties.propsStartingWith("lisa.jdbc.pool");

    // default maxIdleTime of 45 seconds, set only if someone hasn't set it in LISA props file
    static {
        // The default is added only when the key is absent, so a configured maxIdleTime always
        // wins.
        if (!connPoolPropsFromLisaPropsFile.containsKey("lisa.jdbc.pool.maxIdleTime"))
            connPoolPropsFromLisaPropsFile.put("lisa.jdbc.pool.maxIdleTime", "45");
    }

    private JdbcConnectionPool() {
    }

    /**
     * Looks up or creates the pool while holding the map lock, so two callers with the same
     * identifier end up sharing one DataSource. Creation failures are logged and rethrown as
     * SQLException, with a message built from the identifier, whose toString leaves out the
     * password.
     */
    public static Connection getPooledConnection(String driverClass, String url, String username, String password) throws SQLException {
        JdbcConnectionPoolIdentifier id = new JdbcConnectionPoolIdentifier(driverClass, url, username, password);
        long startTime = System.currentTimeMillis();

        DataSource dataSource;
        synchronized (pools) {
            dataSource = pools.get(id);
            if (dataSource == null) {
                try {
                    dataSource = createDataSource(id);
                } catch (Exception e) {
                    String msg = ModuleITKOUtils.resources.get("autogen.util.JdbcConnectionPool.str.0", id);
                    LOGGER.error(msg, e);
                    throw new SQLException(msg);
                }
                pools.put(id, dataSource);
            }
        }

        // Runs outside the synchronized block, so waiting for a busy pool does not stop other
        // callers from looking up or creating pools.
        Connection connection = dataSource.getConnection();

        long t = System.currentTimeMillis() - startTime;
        if (LOGGER.isDebugEnabled())
            LOGGER.debug("Waited " + t + " ms for connection" + connection + " from DataSource: " + dataSource);

        return connection;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private static DataSource createDataSource(JdbcConnectionPoolIdentifier id) throws Exception {
        Properties connProps = new Properties();

        for (Map.Entry<String, String> e : connPoolPropsFromLisaPropsFile.entrySet()) {
            // Strips the prefix plus its dot, so for example lisa.jdbc.pool.maxIdleTime becomes
            // the c3p0 property maxIdleTime.
            String key = e.getKey().substring(("lisa.jdbc.pool.").length());
            connProps.put(key, e.getValue());
        }
        // The connection credentials and target come only from the identifier, so these keys are
        // removed and cannot override it through the properties.
        connProps.remove("user");
        connProps.remove("password");
        connProps.remove("url");
        connProps.remove("driverClass");

        DataSource ds_unpooled = DataSources.unpooledDataSource(id.url, id.username, id.password);

        // Loads the driver class by name so that its JDBC driver is registered before the pooled
        // source opens connections; a missing class throws, and the caller turns that into an
        // SQLException.
        Class.forName(id.driverClass);

        DataSource ds = DataSources.pooledDataSource(ds_unpooled, connProps);

        if (LOGGER.isDebugEnabled())
            LOGGER.debug("Created new ComboPooledDataSource " + ds);

        return ds;
    }

    /**
     * Key for the pool map. All four fields take part in equality, so the same URL used with a
     * different password or driver gets a separate pool.
     */
    private static class JdbcConnectionPoolIdentifier {
        String driverClass;
        String url;
        String username;
        String password;

        public JdbcConnectionPoolIdentifier(String driverClass, String url, String username, String password) {
            super();
            this.driverClass = driverClass;
            this.password = password;
            this.url = url;
            this.username = username;
        }

        @Override
        public String toString() {
            return ModuleITKOUtils.resources.get("autogen.util.JdbcConnectionPool.JdbcConnectionPoolIdentifier.str.0", driverClass, url, username);
        }

        @Override
        public int hashCode() {
            // Uses the same four fields as equals so that equal keys hash alike; a null field adds
            // 0.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((driverClass == null) ? 0 : driverClass.hashCode());
            result = prime * result + ((password == null) ? 0 : password.hashCode());
            result = prime * result + ((url == null) ? 0 : url.hashCode());
            result = prime * result + ((username == null) ? 0 : username.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            JdbcConnectionPoolIdentifier other = (JdbcConnectionPoolIdentifier) obj;
            if (driverClass == null) {
                if (other.driverClass != null)
                    return false;
            } else if (!driverClass.equals(other.driverClass))
                return false;
            if (password == null) {
                if (other.password != null)
                    return false;
            } else if (!password.equals(other.password))
                return false;
            if (url == null) {
                if (other.url != null)
                    return false;
            } else if (!url.equals(other.url))
                return false;
            if (username == null) {
                if (other.username != null)
                    return false;
            } else if (!username.equals(other.username))
                return false;
            return true;
        }

    }

}
