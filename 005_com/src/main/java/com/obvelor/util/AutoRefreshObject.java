package com.obvelor.util;

import org.apache.log4j.Category;

/**
 *
 * Provides a object through the <code>getObject</code>
 * method that is automatically recreated if it ever
 * expires.
 * 
 */
public class AutoRefreshObject 
{
    protected static Category cat = 
    Category.getInstance("com.obvelor.util.AutoRefreshObject");

    /**
     * An interface to a factory that generates the configuration objects.
     */
    public static interface Factory
    {
        public abstract Object makeObject();
    }

    private Object object;
    private long refreshInterval;
    private long lastAccess = -1;
    private Factory factory;

    /**
     * Construct a configuration wrapper with a configuration object created
     * by the supplied factory.
     *
     * @param refreshIntervalMillis the refresh interval in milliseconds
     * @param factory the factory that generates the configuration
     */
    public AutoRefreshObject(long refreshIntervalMillis, Factory factory)
    {
        refreshInterval = refreshIntervalMillis;
        this.factory = factory;
    }

    /**
     * Gets the configuration object maintained by the wrapper.  If the
     * configuration hasn't been created or last created before the refresh
     * interval then a new one is created before being returned.  If any
     * errors occur creating a new configuration then the old configuration
     * is returned.  It is up to the caller to decide if the old configuration
     * is valid or not.  The last access attempt to rebuild the configuration
     * does not reset over time so if there is a fault then the interval between
     * configuration refresh attempts will be at most the refresh interval.
     *
     * @return the configuration object
     */
    public Object getObject()
    {
        if ((object == null) || (System.currentTimeMillis() > lastAccess + refreshInterval))
        {
            try
            {
                object = factory.makeObject();
            }
            catch(Throwable tw)
            {
                //object factores should not throw errors, but we need to handle them
                //in a graceful manner.
                cat.error("Unexpected error in auto-refresh object factory: "+tw.getMessage(), tw);
            }
            finally
            {
                lastAccess = System.currentTimeMillis();
            }
        }
        return object;
    }

}
