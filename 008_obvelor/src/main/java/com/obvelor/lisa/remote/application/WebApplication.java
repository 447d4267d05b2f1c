package com.obvelor.lisa.remote.application;

import com.obvelor.lisa.remote.Agent;
import com.obvelor.lisa.remote.utils.Log;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * <code>WebApplication</code> holds some info about a particular application server context.
 * <p>
 */
public class WebApplication extends J2EEApplication implements Serializable {

    /**
     * m_name starts empty and nothing here sets it. It is also null after deserialisation.
     * Sessions are matched against the display name from web.xml instead, which is what the
     * servlet context reports as its name.
     */
    private transient String       m_name            = ""; // servlet context name

    private static final long serialVersionUID = -2192236525928513639L;

    /**
     * Param ctor
     * @param webXml the web.xml associated with this application
     */
    public WebApplication(URL webXml) {
        super(webXml);
    }

    /**
     * Return HTTP sessions related to this context
     * @return Set
     */
    public Set getSessions() {
        Map sessionInstances = new HashMap();
        try {
            // Sessions are searched across every HttpSession in the JVM and filtered by servlet
            // context name.
            Iterator i = Agent.getInstance().getInstances("javax.servlet.http.HttpSession").iterator();
            while (i.hasNext()) {
                Object session = i.next();
                Method getId = session.getClass().getMethod("getId", new Class[] {});
                Object id = getId.invoke(session, new Object[] {});
                Method getContext = session.getClass().getMethod("getServletContext", new Class[] {});
                Object context = getContext.invoke(session, new Object[] {});
                Method getName = context.getClass().getMethod("getServletContextName", new Class[] {});
                String name = (String) getName.invoke(context, new Object[] {});
                if (m_displayName != null && m_displayName.equals(name)) {
                    // Keyed by session id, so a repeated id keeps only the last session found.
                    sessionInstances.put(id, session);
                }
            }
        } catch (NoSuchMethodException e) {
            // Any reflection failure abandons the scan. Sessions collected up to that point are
            // still returned.
            Log.getLogger().error("getSessions", e);
        } catch (IllegalAccessException e) {
            Log.getLogger().error("getSessions", e);
        } catch (InvocationTargetException e) {
            Log.getLogger().error("getSessions", e);
        }

        return new HashSet(sessionInstances.values());
    }
}
