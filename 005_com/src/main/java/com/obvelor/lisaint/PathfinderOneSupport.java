package com.obvelor.lisaint;

import com.obvelor.lisa.dynexec.DynObject;
import com.obvelor.util.Base64;

import java.lang.reflect.Method;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Pathfinder 1: the system under test returns its integration record with the response, as LisaInt
 * XML, as that XML gzipped and Base64 encoded, or from a getLisaIntegrator() method of the returned
 * object.
 */
public class PathfinderOneSupport
{
    private static Log log = LogFactory.getLog("com.obvelor.lisaint.PathfinderOneSupport");

    /**
     * @param resp step response
     * @return the integrator in the response or null
     */
    public static Integrator getPF1IntegratorFromResponse(Object resp)
    {
        try
        {
            if (resp instanceof DynObject)
                resp = ((DynObject) resp).getValue();
            if (resp == null)
                return null;
            if (!(resp instanceof String))
            {
                Method m = resp.getClass().getMethod("getLisaIntegrator");
                resp = m.invoke(resp);
                if (!(resp instanceof String))
                    return null;
            }
            String s = ((String) resp).trim();
            if (!s.startsWith("<"))
                s = new String(Base64.decodeAndUnzip(s), "UTF-8");
            if (s.indexOf("<" + Integrator.ROOT_TAG) < 0)
                return null;
            return Integrator.fromXML(s);
        }
        catch (NoSuchMethodException e)
        {
            return null;
        }
        catch (Throwable t)
        {
            log.debug("No integrator in the response: " + t.getMessage());
            return null;
        }
    }
}
