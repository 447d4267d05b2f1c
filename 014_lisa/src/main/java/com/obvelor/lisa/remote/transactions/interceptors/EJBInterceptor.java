/*
 * Recognises EJB client proxies and bean implementations among intercepted calls and records their
 * request, response and JNDI lookup details on the transaction frame, leaving TCP-level
 * client/server handling to the parent class. loadRules registers the EJB interfaces and
 * annotations. Each hook first checks that the matched spec is one of the EJB specs and captures
 * data, then always delegates to the parent hook and returns its result.
 */
package com.obvelor.lisa.remote.transactions.interceptors;

import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.transactions.TransactionDispatcher;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.transactions.wrappers.ejb.EJBObject;
import com.obvelor.lisa.remote.transactions.wrappers.ejb.EnterpriseBean;
import com.obvelor.lisa.remote.utils.ClassUtils;
import com.obvelor.lisa.remote.utils.JNDIUtils;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisa.remote.utils.UUID;
import com.obvelor.lisa.remote.utils.VersionUtils;

import java.lang.annotation.Annotation;

public class EJBInterceptor extends TCPInterceptor {
    private static final String EJB_C1 = "javax.ejb.EJBObject";
    private static final String EJB_C2 = "javax.ejb.EnterpriseBean";
    private static final String EJB_C3 = "javax.ejb.EJBLocalObject";

    private static final String EJB_A1 = "@javax.ejb.Remote";
    private static final String EJB_A2 = "@javax.ejb.Stateful";
    private static final String EJB_A3 = "@javax.ejb.Stateless";
    private static final String EJB_A4 = "@javax.jws.WebService";

    protected void loadRules() {
        // Wildcard method and signature; the annotation specs carry a leading @, the same form
        // isEJB3 matches against annotation text.
        Rules.addIntercept(EJB_C1, "*", "*", false);
        Rules.addIntercept(EJB_C2, "*", "*", false);
        Rules.addIntercept(EJB_C3, "*", "*", false);

        Rules.addIntercept("@javax.ejb.EJB", "*", "*", false);

        Rules.addIntercept(EJB_A1, "*", "*", false);
        Rules.addIntercept(EJB_A2, "*", "*", false);
        Rules.addIntercept(EJB_A3, "*", "*", false);
        Rules.addIntercept(EJB_A4, "*", "*", false);
        Rules.addIntercept("@javax.ws.rs.Path", "*", "*", false);

        Rules.addTrack("javax.ejb.EJBHome");
        Rules.addTrack("javax.ejb.EJBLocalHome");
        Rules.addTrack("javax.ejb.EJBObject");
        Rules.addTrack("javax.ejb.EJBLocalObject");
        Rules.addTrack("javax.ejb.EnterpriseBean");
    }

    protected boolean isTCPClientCall(Object src, String spec, String clazz, String method) {
        // A client call is one on a proxy class that implements EJBObject, or on a proxy whose
        // first interface carries an EJB 3 annotation; a null receiver is never either.
        return src != null && (isEJBProxy(spec, src.getClass()) || isEJB3Proxy(spec, src.getClass()));
    }

    protected boolean isTCPServerCall(Object src, String spec, String clazz, String method) {
        // The server side is the bean implementation itself: an EnterpriseBean, or a class with an
        // EJB 3 annotation.
        return src != null && (isEJB(spec, src.getClass()) || isEJB3(spec, src.getClass()));
    }

    public boolean preProcess(TransactionFrame f, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret) {
        if (src != null && isAnyEJB(spec)) {
            if (EJBObject.is(src)) {
                // The session id is built from the class name and identity hash, so it is tied to
                // this object's identity rather than its equals/hashCode.
                f.setSessionId(UUID.getUUID(src.getClass().getName() + "@" + System.identityHashCode(src)));
            }

            // serialize yields null when request/response capture is off.
            f.setRequest(serialize(args));
        }
        return super.preProcess(f, src, spec, clazz, method, signature, args, ret);
    }

    public boolean postProcess(TransactionFrame f, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret) {
        if (src != null && isAnyEJB(spec)) {
            f.setCategory(TransactionFrame.CATEGORY_EJB);
            // The bound JNDI name is looked up first because the factory and provider URL are
            // resolved from it; all three are XML-escaped since they are spliced into the state
            // text.
            String name = StringUtils.toEscapedXMLString(JNDIUtils.findBoundName(src.getClass()));
            String factory = StringUtils.toEscapedXMLString(JNDIUtils.getJNDIFactory(name));
            String jndiUrl = StringUtils.toEscapedXMLString(JNDIUtils.getJNDIURL(name));
            // True if either the proxy side or the bean side is EJB 3, so the flag works for both
            // client and server frames.
            boolean isEjb3 = isEJB3Proxy(spec, src.getClass()) || isEJB3(spec, src.getClass());
            boolean isXStream = TransactionDispatcher.isXStreamRequestResponse();
            StringBuffer state = new StringBuffer();
            state.append("<EJB>");
            state.append("<java.naming.factory.initial>").append(factory).append("</java.naming.factory.initial>");
            state.append("<java.naming.provider.url>").append(jndiUrl).append("</java.naming.provider.url>");
            state.append("<jndi.name>").append(name).append("</jndi.name>");
            state.append("<isEjb3>").append(isEjb3).append("</isEjb3>");
            // Records whether the dispatcher is in XStream mode, which decides how request and
            // response were serialized.
            state.append("<serializedFully>").append(isXStream).append("</serializedFully>");
            state.append("</EJB>");
            f.setState(state.toString());
            f.setResponse(serialize(ret));
        }
        return super.postProcess(f, src, spec, clazz, method, signature, args, ret);
    }

    private static boolean isAnyEJB(String spec) {
        // Only these seven specs count; for any other spec, including the @javax.ejb.EJB and
        // @javax.ws.rs.Path rules, every EJB check here is false.
        return EJB_C1.equals(spec) ||
            EJB_C2.equals(spec) ||
            EJB_C3.equals(spec) ||
            EJB_A1.equals(spec) ||
            EJB_A2.equals(spec) ||
            EJB_A3.equals(spec) ||
            EJB_A4.equals(spec);
    }

    private static boolean isEJBProxy(String spec, Class clazz) {
        return isAnyEJB(spec) && ClassUtils.isProxyClass(clazz) && EJBObject.is(clazz);
    }

    private static boolean isEJB(String spec, Class clazz) {
        return isAnyEJB(spec) && EnterpriseBean.is(clazz);
    }

    private static boolean isEJB3Proxy(String spec, Class clazz) {
        // Annotations are read from the proxy's first implemented interface, not from the proxy
        // class itself.
        return isAnyEJB(spec) && ClassUtils.isProxyClass(clazz) && isEJB3(spec, clazz.getInterfaces()[0]);
    }

    private static boolean isEJB3(String spec, Class clazz) {
        // annotations are only available from Java 5 on
        if (VersionUtils.getMinorVersion() < 5) return false;

        if (isAnyEJB(spec)) {
            Annotation[] anns = clazz.getAnnotations();
            for (int i = 0; i < anns.length; i++) {
                // Matching a prefix of the annotation's text ignores any attribute list after the
                // name; it also accepts longer names that share the prefix, such as
                // @javax.ejb.RemoteHome for EJB_A1.
                String s = anns[i].toString();
                if (s.startsWith(EJB_A1) || s.startsWith(EJB_A2) || s.startsWith(EJB_A3) || s.startsWith(EJB_A4)) return true;
            }
        }
        return false;
    }
}
