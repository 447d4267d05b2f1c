package com.obvelor.lisa.util.wsdl.internal;

import com.obvelor.lisa.util.wsdl.IWSUtilitiesAdapter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides a mechanism to obtain an instance of {@link com.obvelor.lisa.util.wsdl.IWSUtilitiesAdapter}. The adapter is
 * created by reflection when the class is loaded; if that fails, no adapter is set. The adapter can also be replaced
 * with {@link #setUtilitiesAdapter(IWSUtilitiesAdapter)}.
 */
public class AxisUtilities
{
    /** Standard logger. */
    private final static Log log = LogFactory.getLog(AxisUtilities.class);

    /** One adapter. */
    private static IWSUtilitiesAdapter UTILITIES_ADAPTER;



    /**
     * Runs once, when the class loads. A failure here leaves the adapter null instead of failing
     * class loading, so every caller of getUtilitiesAdapter must handle null.
     */
    static
    {
        //Try and create a adapter of the named class
        try
        {
            //automatically create this object using reflection
            final ClassLoader cl = AxisUtilities.class.getClassLoader();
            final String className = "com.obvelor.lisa.platform.internal.wsdl.WSUtilitiesAdapter";

            // The class is loaded by name, so this jar needs no compile-time dependency on it; it
            // only has to be on this class loader at run time.
            final Class<?> adapterClass = Class.forName(className, true, cl);

            UTILITIES_ADAPTER = (IWSUtilitiesAdapter)adapterClass.newInstance();

        }
        catch (final Exception e)
        {
            //Could not create an adapter (LOG and leave it NULL)
            log.warn("Failed to create an axis utilities adapter for web services", e);
        }

    }



    /**
     * Should never be created.
     */
    private AxisUtilities()
    {
        // NOT EXPECTED
    }



    /**
     * @return the UTILITIES_ADAPTER (NULL if none could be created or set)
     */
    public static IWSUtilitiesAdapter getUtilitiesAdapter()
    {
        return UTILITIES_ADAPTER;
    }


    /**
     * Set if need to override the default adapter.
     *
     * @param utilitiesAdapter new adapter to set (or NULL to totally turn off the utils).
     */
    public static void setUtilitiesAdapter(final IWSUtilitiesAdapter utilitiesAdapter)
    {
        // Replaces the adapter for the whole JVM; the field is static, not volatile and not
        // synchronized.
        UTILITIES_ADAPTER = utilitiesAdapter;
    }






}
