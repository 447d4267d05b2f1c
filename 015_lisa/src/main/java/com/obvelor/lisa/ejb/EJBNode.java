/*
 * Runs an EJB as a test step in one of three modes. In homeless mode the bean is looked up
 * directly by JNDI name. In remote mode a stored Call is executed on the bean's EJBHome. In local
 * mode a home proxy is obtained from a remote object manager. initialize reads the connection
 * settings and keeps the XML elements that describe the home call and the bean's DynObject, and
 * writeSubXML writes them back. At run time execute picks the mode, gets the bean, binds it into a
 * cloned ComplexObj template, reconstitutes that template and publishes it as the node response.
 * Contexts, homes and beans are cached in TestExec state under keys built from the server URL and
 * JNDI name. Parsed templates are cached under keys built from getPK().
 */
package com.obvelor.lisa.ejb;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.Call;
import com.obvelor.lisa.dynexec.ComplexObj;
import com.obvelor.lisa.dynexec.DynExecEx;
import com.obvelor.lisa.dynexec.DynObject;
import com.obvelor.lisa.model.StepWithErrorHandler;
import com.obvelor.lisa.remoteproxy.client.RemoteObjectManagerClientHelper;
import com.obvelor.lisa.remoteproxy.common.RemoteObjectInvocationHandler;
import com.obvelor.lisa.remoteproxy.common.RemoteProxyCheckedException;
import com.obvelor.lisa.remoteproxy.ejb.LISARemoteObjectManagerEJB;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.PropertyUser;
import com.obvelor.lisa.test.PropertyUserUtils;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.CloneImplemented;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLObjectSerialization;
import com.obvelor.util.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

@Step(
      nameKey="com.obvelor.lisa.ejb.EJBNode.name",
      descriptionKey="com.obvelor.lisa.ejb.EJBNode.description",
iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.ejbNode", iconLarge="com.obvelor.lisa.core.ModuleLegacy#icon.tctree.ejbNode.lg",
		moduleKey = "com.obvelor.lisa.ejb.ModuleJ2EE",
		category = "javaNodes",
	    controller="com.obvelor.lisa.ejb.EJBNodeController",
	    editor="com.obvelor.lisa.ejb.EJBNodeEditor")
public class EJBNode extends TestNode implements CloneImplemented, PropertyUser, StepWithErrorHandler, Serializable {


    /**
     * Static so that the static getContext and addCustomProperties can use it for debug output
     * about class loading and custom context properties.
     */
    protected static Log cat = LogFactory.getLog(EJBNode.class.getName());

    @NonNls
    public static final String DEFAULT_STEP_NAME = "EJB";

    // -----------------------------------------------------------
    // Preferences properties

    public static final String JNDIFACTORY_KEY = "lisa.prefill.jndiFactories";
    public static final String JNDISERVERURL_KEY = "lisa.prefill.jndiServerURLs";
    public static final String JNDIPKGPREFIXES_KEY = "lisa.prefill.jndiPkgPrefixes";
    public static final String USER_KEY = "lisa.prefill.jndiServerUsers";
    public static final String PASSWORD_KEY = "lisa.prefill.jndiServerPWD";
    public static final String PASSWORD_ENC_KEY = "lisa.prefill.jndiServerPWD_enc";

    // -----------------------------------------------------------
    // Element names

    @NonNls
    public static final String JNDIFACTORY = "jndiFactory";
    /**
     * The element-name constants are the child tags that initialize reads and writeSubXML writes.
     * Renaming one means previously saved steps no longer load that value.
     */
    @NonNls
    public static final String JNDISERVERURL = "jndiServerURL";
    @NonNls
    public static final String JNDIPKGPREFIXES = "jndiPkgPrefixes";
    @NonNls
    public static final String JNDINAME = "jndiDataSourceName";
    @NonNls
    public static final String HOMECLASSNAME = "homeClassName";
    @NonNls
    public static final String USER = "user";
    @NonNls
    public static final String PASSWORD = "password";
    @NonNls
    public static final String PASSWORD_ENC = "password_enc";
    /**
     * Read with Boolean.valueOf, so a missing or non-"true" element leaves the flag false.
     */
    @NonNls
    public static final String IS_EJB_LOCAL_INTERFACE_ELEMENT_NAME = "isEJBLocalInterface";
    @NonNls
    public static final String IS_HOMELESS_EJB_ELEMENT_NAME = "isHomelessEjb";
    @NonNls
    public static final String KEEPEJBREF = "keepEJBRef";
    @NonNls
    public static final String KEEPEJBHOMEREF = "keepEJBHomeRef";
    /**
     * Outer wrapper tag. initialize unwraps it to reach the inner "Call" element, and
     * writeHomeAndEJB wraps it again on output. EJB_CALL_STREAM works the same way, with a
     * DynObject element inside.
     */
    @NonNls
    public static final String HOMECALL_STREAM = "homeCall";
    @NonNls
    public static final String EJB_LOCAL_HOME_PROXY_CALL_ELEMENT_NAME = "ejbLocalHomeProxyCall";
    @NonNls
    public static final String EJB_CALL_STREAM = "ejbCallStream";
    @NonNls
    public static final String EJB_LOCAL_OBJECT_PROXY_COMPLEX_OBJ_ELEMENT_NAME = "ejbLocalObjectProxyComplexObj";
    /**
     * Holds the onError value, which every failure branch of execute passes to
     * raiseNodeFailedEvent.
     */
    @NonNls
    public static final String ONEXCEPTION_NODE = "onExNode";

    // -----------------------------------------------------------
    // Variables keys

    private static final String PREFIX = "lisa.hidden.ejbobjs.";
    // the call to perform
    private static final String CALL_KEY_BASE = "lisa.hidden.call.";
    /**
     * Like CALL_KEY_BASE and EJB_KEY_BASE, this has getPK() appended to form a per-step state key.
     * No separator is added before the key.
     */
    private static final String EJB_LOCAL_HOME_PROXY_CALL_PROPERTY_KEY = "lisa.hidden.ejblocalhomeproxy.call";
    // the call object
    private static final String EJB_KEY_BASE = "lisa.hidden.ejb.";
    /**
     * State key prefix for the per-step local object proxy template, used by clearCaches,
     * getEJBLocalObjectProxyComplexObj and its setter.
     */
    private static final String EJB_LOCAL_OBJECT_PROXY_COMPLEX_OBJ_PROPERTY_KEY = "lisa.hidden.ejblocalobjectproxy";

    // -----------------------------------------------------------
    // user content
    private String jndiFactory;
    /**
     * jndiServerURL is part of every reference cache key, so changing it moves the step to
     * different cached context, home and bean slots.
     */
    private String jndiServerURL;
    private String jndiPkgPrefixes;
    private String jndiName;
    private String homeClassName;
    /**
     * Defaults to true, and initialize also falls back to true when the element is absent. When
     * false, getEJB and getEJBLocalObjectProxy do not store the bean, and execute removes the bean
     * key after each run.
     */
    private boolean keepEJBRef = true;
    /**
     * Same rule as keepEJBRef, applied to the EJBHome or local home proxy cached by getHome and
     * getEJBLocalHomeProxy.
     */
    private boolean keepEJBHomeRef = true;
    private String user;
    /**
     * Loaded and saved through the encrypted XML helpers and passed through parseInState before it
     * reaches the context.
     */
    private String password;
    /**
     * Starts false. The first template getter called on this instance runs clearCaches, which
     * drops whatever the TestExec holds under this step's template keys, and sets the flag to
     * true. After that, templates are re-parsed from XML once and then reused from state.
     */
    private boolean cacheCleared = false;

    /**
     * The raw XML elements are kept instead of parsed objects. They are parsed on demand into
     * state-cached templates and are written back unchanged by writeHomeAndEJB and
     * writeLocalHomeAndEJB.
     */
    private Element baseHomeCallElement;
    private Element baseEJBObjElement;

    /**
     * Used only in local-interface mode: a Call executed on the local home proxy, and a DynObject
     * template for the resulting local object proxy.
     */
    private Element ejbLocalHomeProxyCallElement;
    private Element ejbLocalObjectProxyComplexObjElement;

    /**
     * Failure policy handed to raiseNodeFailedEvent. setOnError passes any new value through
     * StrUtil.safeString.
     */
    private String onError = "abort";
    private boolean ejbLocalInterface;
    /**
     * When both flags are set, the homeless flag wins, both in execute and in initialize's
     * mandatory-element checks.
     */
    private boolean homelessSessionBean;

    /**
     * Not persisted by writeSubXML. generateName appends it to the default step name.
     */
    private String currentCall = null;

    /**
     * Name of this node type.
     */
    public String getTypeName() {
        return ModuleLegacy.resources.get("ejb.node.typeNameMsg");
    }

    /**
     * clone override
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Runtime templates live in TestExec state rather than in fields. cloneState copies them
        // to another node's state slots.
        return super.clone();
    }


    /**
     * Fill in any properties that might be used
     */
    public void fillAllPropertiesReferenced(Collection l) {
        // Each connection string is scanned for property references. The password is included, so
        // a property used inside it is reported too.
        PropertyUserUtils.fillGettersFromString(l, jndiFactory);
        PropertyUserUtils.fillGettersFromString(l, jndiServerURL);
        PropertyUserUtils.fillGettersFromString(l, jndiName);
        PropertyUserUtils.fillGettersFromString(l, homeClassName);
        PropertyUserUtils.fillGettersFromString(l, user);
        PropertyUserUtils.fillGettersFromString(l, password);
        PropertyUserUtils.fillGettersFromString(l, jndiPkgPrefixes);
        // Templates are parsed fresh from the XML elements rather than taken from state, so this
        // needs no TestExec. Any failure, including a parse error, is only logged as a warning,
        // and the collection keeps whatever was added before it.
        try {
            if (baseEJBObjElement != null) {
                DynObject d = DynObject.readDynObject(baseEJBObjElement, null, false);
                d.fillAllPropertiesReferenced(l);
            }
            if (baseHomeCallElement != null) {
                Call baseHomeCall = Call.readCall(baseHomeCallElement, null);
                baseHomeCall.fillAllPropertiesReferenced(l);
            }
        } catch (Throwable tw) {
            cat.warn("Could not discover property usage in step " + getName() + " due to error: " + tw.getMessage(), tw); // no localization
        }
    }

    /**
     * Fill in any properties that might be set
     */
    public void fillAllPropertiesSet(Collection l) {
        // Only the bean template and the home call can set properties. The connection strings are
        // read-only inputs, so they are not scanned here.
        try {
            if (baseEJBObjElement != null) {
                DynObject d = DynObject.readDynObject(baseEJBObjElement, null, false);
                d.fillAllPropertiesSet(l);
            }
            if (baseHomeCallElement != null) {
                Call baseHomeCall = Call.readCall(baseHomeCallElement, null);
                baseHomeCall.fillAllPropertiesSet(l);
            }
        } catch (Throwable tw) {
            cat.warn("Could not discover property usage in step " + getName() + " due to error: " + tw.getMessage(), tw); // no localization
        }
    }

    /**
     * The parameters that can be filled in
     */
    public ParameterList getEJBParameters() {
        // Parameter keys are the XML element names, so editor values map onto the same tags as
        // initialize. The boolean flags become "true" or "false" strings.
        ParameterList pl = new ParameterList();
        pl.addParameter(new Parameter(ModuleLegacy.resources.get("ejb.node.factoryparam"), JNDIFACTORY, getJndiFactory()));
        pl.addParameter(new Parameter(ModuleLegacy.resources.get("ejb.node.urlparam"), JNDISERVERURL, getJndiServerURL()));
        pl.addParameter(new Parameter(ModuleLegacy.resources.get("ejb.node.pkgprefixesparam"), JNDIPKGPREFIXES, getJndiPkgPrefixes()));
        pl.addParameter(new Parameter(ModuleLegacy.resources.get("ejb.node.ejbhomeparam"), JNDINAME, getJndiName()));
        pl.addParameter(new Parameter(ModuleLegacy.resources.get("ejb.node.homeclassparam"), HOMECLASSNAME, getHomeClassName()));
        pl.addParameter(new Parameter(ModuleLegacy.resources.get("ejb.node.userparam"), USER, getUser()));
        pl.addParameter(new Parameter(ModuleLegacy.resources.get("ejb.node.cacheejbhomeparam"), KEEPEJBHOMEREF, String.valueOf(isKeepEJBHomeRef())));
        pl.addParameter(new Parameter(ModuleLegacy.resources.get("ejb.node.cacheejbobjparam"), KEEPEJBREF, String.valueOf(isKeepEJBRef())));
        pl.addParameter(new Parameter(ModuleLegacy.resources.get("ejb.node.onexnodeparam"), ONEXCEPTION_NODE, getOnError()));

        // The password parameter is added last and marked encrypted, so it is not handled as plain
        // text like the others.
        Parameter p = new Parameter(ModuleLegacy.resources.get("ejb.node.passwordparam"), PASSWORD, getPassword());
        p.setEncrypted(true);
        pl.addParameter(p);
        return pl;
    }

    /**
     * factory
     */
    public String getJndiFactory() {
        return jndiFactory;
    }

    public void setJndiFactory(String jndiFactory) {
        this.jndiFactory = jndiFactory;
    }

    /**
     * server url
     */
    public String getJndiServerURL() {
        return jndiServerURL;
    }

    public void setJndiServerURL(String jndiServerURL) {
        this.jndiServerURL = jndiServerURL;
    }

    /**
     * pkg prefixes
     */
    public String getJndiPkgPrefixes() {
        return jndiPkgPrefixes;
    }

    public void setJndiPkgPrefixes(String prefixes) {
        this.jndiPkgPrefixes = prefixes;
    }

    /**
     * name
     */
    public String getJndiName() {
        return jndiName;
    }

    /**
     * jndiName is part of the bean and home cache keys. A reference cached under the old name is
     * not found after a change.
     */
    public void setJndiName(String jndiName) {
        this.jndiName = jndiName;
    }

    /**
     * classname
     */
    public String getHomeClassName() {
        return homeClassName;
    }

    public void setHomeClassName(String homeClassName) {
        this.homeClassName = homeClassName;
    }

    /**
     * flag for keep reference
     */
    public boolean isKeepEJBRef() {
        return keepEJBRef;
    }

    public void setKeepEJBRef(boolean keepEJBRef) {
        this.keepEJBRef = keepEJBRef;
    }

    /**
     * flag for keep home reference
     */
    public boolean isKeepEJBHomeRef() {
        return keepEJBHomeRef;
    }

    public void setKeepEJBHomeRef(boolean keepEJBHomeRef) {
        this.keepEJBHomeRef = keepEJBHomeRef;
    }

    /**
     * user
     */
    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    /**
     * password
     */
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }


    /**
     * clear everything from the environment
     */
    private void clearCaches(TestExec ts) {
        // Removes only the four per-step template keys. The context, home and bean references,
        // keyed by URL and JNDI name, are left in place.
        String primaryKey = getPK();

        ts.removeState(CALL_KEY_BASE + primaryKey);
        ts.removeState(EJB_KEY_BASE + primaryKey);
        ts.removeState(EJB_LOCAL_HOME_PROXY_CALL_PROPERTY_KEY + primaryKey);
        ts.removeState(EJB_LOCAL_OBJECT_PROXY_COMPLEX_OBJ_PROPERTY_KEY + primaryKey);
        // Set only after the removals, so later getter calls skip the clearing and reuse the
        // templates they store.
        cacheCleared = true;
    }

    /**
     * return the home call.
     */
    public Call getHomeCall(TestExec ts) throws DynExecEx {
        // Returns the state-cached home call, parsing it from baseHomeCallElement on first use.
        // Returns null when no element exists, for example in local-interface mode.
        if (!cacheCleared)
            clearCaches(ts);

        Call baseHomeCall = (Call) ts.getStateObject(CALL_KEY_BASE + getPK());
        if (baseHomeCall == null) {
            if (baseHomeCallElement == null)
                return null;

            // Storing the parsed call means later runs reuse this same object, so changes made to
            // it or through setHomeCall carry over within the TestExec.
            baseHomeCall = Call.readCall(baseHomeCallElement, null);
            setHomeCall(ts, baseHomeCall);
        }
        return baseHomeCall;
    }

    /**
     * set the home call.
     */
    public void setHomeCall(TestExec ts, Call homeCall) {
        ts.setStateValue(CALL_KEY_BASE + getPK(), homeCall, false);
    }

    /**
     * return the EJBLocalHomeProxy Call.
     */
    public Call getEJBLocalHomeProxyCall(TestExec testExec) throws DynExecEx {
        // Same clear-once, parse-on-first-use pattern as getHomeCall, applied to the call executed
        // on the local home proxy.
        if (!cacheCleared)
            clearCaches(testExec);

        Call ejbLocalHomeProxyCall = (Call) testExec.getStateObject(EJB_LOCAL_HOME_PROXY_CALL_PROPERTY_KEY + getPK());
        if (ejbLocalHomeProxyCall == null) {
            if (ejbLocalHomeProxyCallElement == null)
                return null;

            ejbLocalHomeProxyCall = Call.readCall(ejbLocalHomeProxyCallElement, null);
            setEJBLocalHomeProxyCall(testExec, ejbLocalHomeProxyCall);
        }
        return ejbLocalHomeProxyCall;
    }

    /**
     * Set the EJBLocalHomeProxy call
     */
    public void setEJBLocalHomeProxyCall(TestExec testExec, Call ejbLocalHomeProxyCall) {
        testExec.setStateValue(EJB_LOCAL_HOME_PROXY_CALL_PROPERTY_KEY + getPK(), ejbLocalHomeProxyCall, false);
    }

    /**
     * get us usable call from the home
     */
    private Call getUsableHomeCall(TestExec ts, EJBHome h) throws DynExecEx, CloneNotSupportedException {
        // Requires a home call element, because getHomeCall returns null without one. The template
        // is cloned so the cached copy never gets a live home as its target.
        Call useCall = (Call) getHomeCall(ts).clone();

        // Wraps the actual home as a ComplexObj of its runtime class, so the call runs against
        // that concrete instance.
        ComplexObj co = (ComplexObj) DynObject.makeDynObjectFrom(h.getClass(), h);
        // we probaly should be more careful about what we set here
        useCall.setTargetObject(co);
        return useCall;
    }

    /**
     * return the ejb object we will be invoking.
     */
    public ComplexObj getBaseEJBObj(TestExec ts) throws DynExecEx {
        // Template describing how to use the bean object. It is parsed once from baseEJBObjElement
        // and cached under EJB_KEY_BASE plus getPK().
        if (!cacheCleared)
            clearCaches(ts);

        ComplexObj baseEJBObj = (ComplexObj) ts.getStateObject(EJB_KEY_BASE + getPK());
        if (baseEJBObj == null) {
            if (baseEJBObjElement == null)
                return null;

            baseEJBObj = (ComplexObj) DynObject.readDynObject(baseEJBObjElement, null, false);
            setBaseEJBObj(ts, baseEJBObj);
        }
        return baseEJBObj;
    }

    /**
     * return the ejb object we will be invoking.
     */
    public ComplexObj getBaseHomelessEJBObj(TestExec ts) throws DynExecEx {
        // Uses the same state key and the same XML element as getBaseEJBObj, so both getters
        // return the same cached template.
        if (!cacheCleared)
            clearCaches(ts);

        ComplexObj baseEJBObj = (ComplexObj) ts.getStateObject(EJB_KEY_BASE + getPK());
        if (baseEJBObj == null) {
            if (baseEJBObjElement == null)
                return null;

            baseEJBObj = (ComplexObj) DynObject.readDynObject(baseEJBObjElement, null, false);
            setBaseEJBObj(ts, baseEJBObj);
        }
        return baseEJBObj;
    }

    /**
     * Return EJB Local Object Proxy DynObject.
     *
     * @param testExec Test Execution state
     */
    public ComplexObj getEJBLocalObjectProxyComplexObj(TestExec testExec) throws DynExecEx {
        // Same caching pattern for the DynObject template of the local object proxy. Returns null
        // when its element is missing.
        if (!cacheCleared)
            clearCaches(testExec);

        ComplexObj ejbLocalObjectProxyComplexObj = (ComplexObj) testExec.getStateObject(EJB_LOCAL_OBJECT_PROXY_COMPLEX_OBJ_PROPERTY_KEY + getPK());
        if (ejbLocalObjectProxyComplexObj == null) {
            if (ejbLocalObjectProxyComplexObjElement == null)
                return null;

            ejbLocalObjectProxyComplexObj = (ComplexObj) DynObject.readDynObject(ejbLocalObjectProxyComplexObjElement, null, false);
            setEJBLocalObjectProxyComplexObj(testExec, ejbLocalObjectProxyComplexObj);
        }
        return ejbLocalObjectProxyComplexObj;
    }

    /**
     * get the clone of the ejb object
     */
    public ComplexObj getUsableEJBObj(TestExec ts, Object actualValue) throws CloneNotSupportedException, DynExecEx {
        // The template is cloned so each run binds its own bean value, leaving the cached template
        // without a live value. The caller still has to reconstitute the result.
        ComplexObj useEJB = (ComplexObj) getBaseEJBObj(ts).clone();
        // set the value
        useEJB.setValue(actualValue);
        return useEJB;
    }

    /**
     * get the clone of the ejb object
     */
    public ComplexObj getUsableHomelessEJBObj(TestExec ts, Object actualValue) throws CloneNotSupportedException, DynExecEx {
        ComplexObj useHomelessEJB = (ComplexObj) getBaseHomelessEJBObj(ts).clone();
        // set the value
        useHomelessEJB.setValue(actualValue);
        return useHomelessEJB;
    }

    /**
     * set the base ejb object
     */
    public void setBaseEJBObj(TestExec ts, ComplexObj baseEJBObj) {
        // The state key is per step via getPK(), so cloneState can seed another node by calling
        // this with that node's instance.
        ts.setStateValue(EJB_KEY_BASE + getPK(), baseEJBObj, false);
    }

    /**
     * Set EJB Local Object Proxy.
     */
    public void setEJBLocalObjectProxyComplexObj(TestExec testExec, ComplexObj ejbLocalObjectProxyComplexObj) {
        testExec.setStateValue(EJB_LOCAL_OBJECT_PROXY_COMPLEX_OBJ_PROPERTY_KEY + getPK(), ejbLocalObjectProxyComplexObj, false);
    }

    /**
     * Return EJB Remote Object Manager.
     *
     * @throws javax.naming.NamingException
     * @throws ClassNotFoundException
     * @throws java.rmi.RemoteException
     * @throws javax.ejb.CreateException
     */
    public LISARemoteObjectManagerEJB getEJBRemoteObjectManager(TestExec testExec) throws NamingException, ClassNotFoundException, RemoteException, CreateException {
        // The context comes from the URL-keyed cache or is created, and the helper obtains the
        // manager through it.
        Context context = getContext(testExec);

        return RemoteObjectManagerClientHelper.getEJBRemoteObjectManager(testExec, context);
    }

    /**
     * How to deal with problems.
     */
    public String getOnError() {
        return onError;
    }

    public void setOnError(String onError) {
        this.onError = StrUtil.safeString(onError);
    }

    /**
     * the execution of the node
     */
    public void execute(TestExec ts) throws TestRunException {

        // Mode order is homeless first, then remote (not local), then local. Each branch catches
        // Throwable and turns any lookup or invocation failure into a node-failed event governed
        // by onError, so nothing propagates from here.
        if (isHomelessSessionBean()) {
            try {

                ts.raiseEvent(TestEvent.EVENT_NODE_TARGET, name, StrUtil.safeString(jndiServerURL) + StrUtil.safeString(jndiName), true);

                Object ejb = getHomelessEJB(ts);

                // Only the invocation is timed. The JNDI lookup in getHomelessEJB happens before
                // the clock starts.
                long s = System.currentTimeMillis();
                ComplexObj d = invokeHomelessEJB(ts, ejb);
                long exec = System.currentTimeMillis() - s;

                ts.raiseEvent(TestEvent.EVENT_EXECTIME, name, String.valueOf(exec), false, quiet);

                // set the node response
                ts.setLastResponse(d);
                ts.saveNodeResponse(name, d.getValue());

                // Also publishes the bound ComplexObj under "lisa.lastDynObj", so later steps can
                // reach the full object, not just the saved value.
                ts.setStateValue("lisa.lastDynObj", d, false);

                if (!TestEvent.isEventFiltered(ts, 17)) {
                    // The value is serialized to XML only when this response event is not
                    // filtered, which avoids that cost otherwise.
                    String sv = XMLObjectSerialization.safeObjectToXML(d.getValue());
                    ts.raiseEvent(TestEvent.EVENT_NODERESPONSE, name, sv, false);
                }

                // release, if not keep
                if (!keepEJBRef) {
                    ts.removeState(getEJBKey());
                }


            } catch (Throwable ex) {
                // The failure text is built from the JNDI name and the throwable's toString.
                String eventString = ModuleJ2EE.resources.get("autogen.ejb.EJBNode.str.16", jndiName, ex.toString());
                raiseNodeFailedEvent(ts, onError, name, eventString, null);
            }
        } else if (!isEJBLocalInterface()) {
            // Remote mode: getEJB gets the bean through the EJBHome, and invokeEJB binds it into a
            // clone of the template.
            try {
                ts.raiseEvent(TestEvent.EVENT_NODE_TARGET,
                        name, StrUtil.safeString(jndiServerURL) + StrUtil.safeString(jndiName), true);

                // gets the ejb from the home
                Object eobj = getEJB(ts);

                // invokes the neccessary method
                long s = System.currentTimeMillis();
                // Timing covers only invokeEJB, not the home lookup and home call inside getEJB.
                ComplexObj d = invokeEJB(ts, eobj);
                long exec = System.currentTimeMillis() - s;

                // we've completed
                ts.raiseEvent(TestEvent.EVENT_EXECTIME, name, String.valueOf(exec), false, quiet);

                // set the node response
                ts.setLastResponse(d);
                ts.saveNodeResponse(name, d.getValue());

                ts.setStateValue("lisa.lastDynObj", d, false);

                if (!TestEvent.isEventFiltered(ts, 17)) {
                    String sv = XMLObjectSerialization.safeObjectToXML(d.getValue());
                    ts.raiseEvent(TestEvent.EVENT_NODERESPONSE, name, sv, false);
                }

                // release, if not keep
                if (!keepEJBRef) {
                    // Dropping the references here makes the next execution look them up again
                    // through the home.
                    ts.removeState(getEJBKey());
                }
                if (!keepEJBHomeRef) {
                    ts.removeState(getHomeKey());
                }

            } catch (Throwable ex) {
                raiseNodeFailedEvent(ts, onError, name, ModuleJ2EE.resources.get("autogen.ejb.EJBNode.str.17", jndiName, ex.toString()), null);
            }
        } else {
            // Local-interface mode. Unlike the other branches, the target event carries only the
            // JNDI name.
            try {
                ts.raiseEvent(TestEvent.EVENT_NODE_TARGET, getName(), getJndiName());

                // Invoke the call on the EJBLocalHome proxy,
                // retrieve the EJBLocalObject proxy
                Object ejbLocalObjectProxy = getEJBLocalObjectProxy(ts);

                // invokes the neccessary method of the EJBLocalObject proxy
                long startTime = System.currentTimeMillis();

                // The cached template is cloned before binding the proxy so it keeps no live
                // value. Only the reconstitute step is timed.
                ComplexObj ejbLocalObjectProxyComplexObj = (ComplexObj) getEJBLocalObjectProxyComplexObj(ts).clone();
                ejbLocalObjectProxyComplexObj.setValue(ejbLocalObjectProxy);
                ejbLocalObjectProxyComplexObj.reconstitute(ts);

                long executionTime = System.currentTimeMillis() - startTime;

                // we've completed
                ts.raiseEvent(TestEvent.EVENT_EXECTIME, name, String.valueOf(executionTime), false, quiet);

                // set the node response
                ts.setLastResponse(ejbLocalObjectProxyComplexObj);
                ts.saveNodeResponse(name, ejbLocalObjectProxyComplexObj.getValue());

                ts.setStateValue("lisa.lastDynObj", ejbLocalObjectProxyComplexObj, false);

                if (!TestEvent.isEventFiltered(ts, 17)) {
                    String sv = XMLObjectSerialization.safeObjectToXML(ejbLocalObjectProxyComplexObj.getValue());
                    ts.raiseEvent(TestEvent.EVENT_NODERESPONSE, name, sv, false);
                }

                // release, if not keep
                if (!keepEJBRef) {
                    ts.removeState(getEJBKey());
                }
                if (!keepEJBHomeRef) {
                    ts.removeState(getHomeKey());
                }


            } catch (Throwable ex) {
                // Same failure message key as the remote branch.
                raiseNodeFailedEvent(ts, onError, getName(), ModuleJ2EE.resources.get("autogen.ejb.EJBNode.str.17", getJndiName(), ex.toString()), null);
            }
        }

    }

    // tries to recreate at least the response for the node
    protected void reconstituteResponse(TestExec ts) throws Exception {
        // Rebuilds the node response without raising events. The bean reference is taken from
        // state when cached and otherwise obtained again; getEJB, for example, re-runs the home
        // call.
        Object ejbObj = null;
        ComplexObj useEJB;
        // get the object and its usage, but this won't work if we don't keep the ref
        if (isHomelessSessionBean()) {
            ejbObj = getHomelessEJB(ts);
            // Uses getUsableEJBObj. Since both base getters share one key and element, this binds
            // the same template that invokeHomelessEJB would.
            useEJB = getUsableEJBObj(ts, ejbObj);
        } else if (!isEJBLocalInterface()) {
            ejbObj = getEJB(ts);
            // hmm, if we rec the object, we should rec the ejbhome
            useEJB = getUsableEJBObj(ts, ejbObj);
        } else {
            ejbObj = getEJBLocalObjectProxy(ts);
            useEJB = (ComplexObj) getEJBLocalObjectProxyComplexObj(ts).clone();
            useEJB.setValue(ejbObj);
        }
        // Unlike execute, exceptions from lookup or reconstitute propagate to the caller, and no
        // timing or response events are raised.
        useEJB.reconstitute(ts);

        // set the node response
        ts.setLastResponse(useEJB);
        ts.saveNodeResponse(getName(), useEJB.getValue());

        ts.setStateValue("lisa.lastDynObj", useEJB, false);
    }

    // invoke
    public ComplexObj invokeEJB(TestExec ts, Object eobj) throws IOException, ClassNotFoundException, CloneNotSupportedException, DynExecEx {
        // get the usage
        ComplexObj useEJB = getUsableEJBObj(ts, eobj);
        // Returns the bound and reconstituted clone. The state-cached template stays untouched.
        useEJB.reconstitute(ts);
        return useEJB;
    }

    // invoke
    public ComplexObj invokeHomelessEJB(TestExec ts, Object eobj) throws IOException, ClassNotFoundException, CloneNotSupportedException, DynExecEx {
        // get the usage
        ComplexObj useEJB = getUsableHomelessEJBObj(ts, eobj);
        useEJB.reconstitute(ts);
        return useEJB;
    }

    /**
     * Get the EJB. Will return an object that needs casting.
     */
    public Object getEJB(TestExec ts) throws DynExecEx, NamingException, IOException, ClassNotFoundException, CloneNotSupportedException {

        // see if we've got the object
        String ejbKey = ts.parseInState(getEJBKey());
        // The key goes through parseInState before lookup, so state expressions in the URL or name
        // are resolved. A cached bean is returned without contacting the home.
        Object o = ts.getStateObject(ejbKey);

        if (o != null)
            return o;

        // need to get it via the  home
        EJBHome h = getHome(ts);

        // getHome supplies a cached or freshly looked-up home. The cloned home call is executed
        // against it, and the call result's value is the bean.
        Call useCall = getUsableHomeCall(ts, h);

        useCall.execute(ts);
        Object ejb = useCall.getResult().getValue();

        // we keep it
        if (keepEJBRef) {
            // Stored under the parsed key. With keepEJBRef false, each call re-executes the home
            // call.
            ts.setStateValue(ejbKey, ejb);
        }

        // and return
        return ejb;
    }

    /**
     * Get the Homeless EJB. Will return an object that needs casting.
     */
    public Object getHomelessEJB(TestExec ts) throws DynExecEx, NamingException, IOException, ClassNotFoundException, CloneNotSupportedException {

        // see if we've got the object
        String ejbKey = ts.parseInState(getHomelessEJBKey());
        // Uses its own key suffix, so a homeless bean never shares a slot with a home-created bean
        // for the same URL and name.
        Object o = ts.getStateObject(ejbKey);

        if (o != null)
            return o;

        // No home or call is involved: the bean is whatever the cached or new context returns for
        // the JNDI name.
        o = getContext(ts).lookup(getJndiName());

        // we keep it
        if (keepEJBRef) {
            ts.setStateValue(ejbKey, o);
        }

        // and return
        return o;

    }

    /**
     * Get the EJB Local Object Proxy. Will return an object that needs casting.
     */
    private Object getEJBLocalObjectProxy(TestExec testExec) throws DynExecEx, NamingException, ClassNotFoundException, RemoteException, CreateException, RemoteProxyCheckedException {

        // see if we've got the object
        String ejbKey = testExec.parseInState(getEJBKey());
        // Shares the getEJBKey slot with remote mode, so both modes cache under the same key for
        // the same URL and name.
        Object ejbLocalObjectProxy = testExec.getStateObject(ejbKey);

        if (ejbLocalObjectProxy != null)
            return ejbLocalObjectProxy;

        // need to get it via the  home
        Object ejbLocalHomeProxy = getEJBLocalHomeProxy(testExec, getJndiName());

        // The proxy is wrapped by its runtime class. The state-cached call itself is retargeted,
        // because here, unlike getUsableHomeCall, it is not cloned.
        ComplexObj ejbLocalHomeProxyComplexObj = (ComplexObj) DynObject.makeDynObjectFrom(ejbLocalHomeProxy.getClass(), ejbLocalHomeProxy);
        Call ejbLocalHomeProxyCall = getEJBLocalHomeProxyCall(testExec);
        ejbLocalHomeProxyCall.setTargetObject(ejbLocalHomeProxyComplexObj);

        ejbLocalHomeProxyCall.execute(testExec);
        // The call result's value is the local object proxy, which execute then binds into the
        // proxy template.
        ejbLocalObjectProxy = ejbLocalHomeProxyCall.getResult().getValue();

        // we keep it
        if (keepEJBRef) {
            testExec.setStateValue(ejbKey, ejbLocalObjectProxy);
        }

        // and return
        return ejbLocalObjectProxy;
    }

    /**
     * gets the ejbhome. warning - cast me
     */
    public EJBHome getHome(TestExec ts) throws NamingException, ClassNotFoundException {
        // Lookup order is the cached home first, then the cached or new context, and only then a
        // JNDI lookup.
        String homeKey = ts.parseInState(getHomeKey());
        EJBHome h = (EJBHome) ts.getStateObject(homeKey);
        if (h != null)
            return h;

        String ctxKey = ts.parseInState(getContextKey());
        Context ctx = (Context) ts.getStateObject(ctxKey);
        if (ctx == null) {
            // The context is cached regardless of keepEJBHomeRef, under a key built only from the
            // server URL.
            ctx = getContext(ts, jndiServerURL, jndiFactory, jndiPkgPrefixes, user, password);
            ts.setStateValue(ctxKey, ctx);
        }

        h = getHome(ts, ctx, jndiName, homeClassName);

        // When keepEJBHomeRef is false, each getEJB without a cached bean performs a fresh home
        // lookup.
        if (keepEJBHomeRef)
            ts.setStateValue(homeKey, h);
        return h;
    }

    /**
     * Returns the context.
     *
     * @throws javax.naming.NamingException
     * @throws ClassNotFoundException
     */
    public Context getContext(TestExec testExec) throws NamingException, ClassNotFoundException {
        // The key depends only on the server URL. Every step with the same URL shares one context,
        // created with the credentials of whichever step built it first.
        String contextKey = testExec.parseInState(getContextKey());
        Context context = (Context) testExec.getStateObject(contextKey);
        if (context == null) {
            context = getContext(testExec, jndiServerURL, jndiFactory, jndiPkgPrefixes, user, password);
            testExec.setStateValue(contextKey, context);
        }
        return context;
    }

    /**
     * Looks up the properyly narrowed EJBHome.
     */
    public static EJBHome getHome(TestExec ts, Context ctx, String jndiName, String homeClassName) throws NamingException, ClassNotFoundException {
        // An empty class name counts the same as null: the lookup result is simply cast.
        EJBHome h;
        if (homeClassName == null || homeClassName.length() == 0) {
            h = (EJBHome) ctx.lookup(ts.parseInState(jndiName));
        } else {
            // The home class comes from Environment's class loader, and
            // PortableRemoteObject.narrow converts the lookup result to that type before the cast.
            Class homeClass = Environment.getClassLoader().loadClass(homeClassName);
            Object oh = ctx.lookup(ts.parseInState(jndiName));
            h = (EJBHome) PortableRemoteObject.narrow(oh, homeClass);
        }
        return h;
    }

    /**
     * gets a remote reference
     */
    public static Object getRemoteReference(TestExec ts, Context ctx, String jndiName) throws NamingException, ClassNotFoundException {
        // Plain lookup with the JNDI name resolved through state. Unlike getHome, there is no
        // narrowing.
        Object reference = ctx.lookup(ts.parseInState(jndiName));
        return reference;
    }


    /**
     * Returns the EJBLocalHome Proxy.
     *
     * @param testExec   Test Execution state
     * @param jndiHomeId JNDI name
     * @return EJBLocalHome proxy
     */
    public Object getEJBLocalHomeProxy(TestExec testExec, String jndiHomeId) throws RemoteException, NamingException, ClassNotFoundException, CreateException, RemoteProxyCheckedException {
        // Caches the proxy under the same getHomeKey slot that remote mode uses for its EJBHome.
        String homeKey = testExec.parseInState(getHomeKey());
        Object ejbLocalHomeProxy = testExec.getStateObject(homeKey);

        if (ejbLocalHomeProxy != null)
            return ejbLocalHomeProxy;

        LISARemoteObjectManagerEJB ejbRemoteObjectManager = getEJBRemoteObjectManager(testExec);
        // The helper creates an invocation handler for the JNDI id through the manager EJB, and
        // its value is the proxy that stands in for the local home.
        RemoteObjectInvocationHandler invocationHandler = RemoteObjectManagerClientHelper.createEJBLocalHomeObject(ejbRemoteObjectManager,
                jndiHomeId);
        ejbLocalHomeProxy = invocationHandler.getValue();

        // we keep it
        if (keepEJBHomeRef) {
            testExec.setStateValue(homeKey, ejbLocalHomeProxy);
        }

        // and return
        return ejbLocalHomeProxy;
    }

    /**
     * Creates the JNDI context.
     */
    public static Context getContext(TestExec ts, String jndiServerURL, String jndiFactory, String jndiPkgPrefixes, String user, String password) throws NamingException, ClassNotFoundException {
        // Same as the full overload with no custom properties.
        return getContext(ts, jndiServerURL, jndiFactory, jndiPkgPrefixes, user, password, null);
    }

    public static Context getContext(TestExec ts, String jndiServerURL, String jndiFactory, String jndiPkgPrefixes, String user, String password, ParameterList customProperties) throws NamingException, ClassNotFoundException {
        Context ctx;
        // An empty URL means a default InitialContext, which takes its settings from the standard
        // JNDI environment sources. Factory, prefixes and credentials are then ignored.
        if (jndiServerURL == null || jndiServerURL.length() == 0) {
            ctx = new InitialContext();
        } else {
            // load the jndi class
            String jndi = ts.parseInState(jndiFactory);

            ClassLoader classLoader = Environment.getClassLoader();
            if (cat.isDebugEnabled()) {
                cat.debug("Loading JNDI class " + jndi + " using classloader: " + classLoader.getClass() + '@' + System.identityHashCode(classLoader) + ": " + classLoader.toString());
            }


            String prefixes = ts.parseInState(jndiPkgPrefixes);
            // The factory class is loaded early, so a missing class fails with
            // ClassNotFoundException before any context is built. For example, factory "a.B" with
            // prefixes "p" loads a.B, while an empty factory with prefixes "p" skips loading.
            if (prefixes == null || prefixes.length() <= 0 || (jndi != null && jndi.length() > 0)) {
                classLoader.loadClass(jndi);
            }
            Properties p = new Properties();

            // A factory takes precedence. Prefixes are set only when no factory is given, never
            // both.
            if (!StrUtil.isEmpty(jndi))
                p.put(Context.INITIAL_CONTEXT_FACTORY, jndi);
            else if (!StrUtil.isEmpty(prefixes))
                p.put(Context.URL_PKG_PREFIXES, prefixes);

            String url = ts.parseInState(jndiServerURL);
            // The URL is resolved through state and always set on this path.
            p.put(Context.PROVIDER_URL, url);

            // Credentials are set only when a user is given. A null password becomes "", otherwise
            // it is resolved through state.
            if (user != null && user.length() > 0) {
                p.put(Context.SECURITY_PRINCIPAL, ts.parseInState(user));
                p.put(Context.SECURITY_CREDENTIALS, password == null ? "" : ts.parseInState(password));
                // without a password, a WebLogic SSL context serves as credentials for secure protocols
                if (Environment.WEBLOGIC_SSLCONTEXT != null && (password == null || password.length() == 0) &&
                        (jndi.indexOf("weblogic.") > -1) && (url.startsWith("t3s:") ||
                        url.startsWith("iiops:") ||
                        url.startsWith("corbaloc:iiops:"))) {
                    // Replaces the empty-string credential set just above with the global SSL
                    // context.
                    p.put(Context.SECURITY_CREDENTIALS, Environment.WEBLOGIC_SSLCONTEXT);
                }
            }

            // Custom properties are applied after the standard ones, so a custom key replaces any
            // standard entry with the same name.
            addCustomProperties(ts, p, customProperties);
            // The package-prefix key is present only when no factory was given, and in that case
            // any factory entry is removed from the created context's environment.
            ctx = new InitialContext(p);

            // Remove factory property if url property is there
            if (p.containsKey(Context.URL_PKG_PREFIXES))
                ctx.removeFromEnvironment(Context.INITIAL_CONTEXT_FACTORY);

        }
        return ctx;
    }

    private static void addCustomProperties(TestExec ts, Properties initProps, ParameterList custom) {
        // A null or empty list adds nothing.
        if (custom == null || custom.size() == 0) return;

        Enumeration e = custom.terms();
        String key = null;
        Object value = null;

        while (e.hasMoreElements()) {
            key = ((Parameter) e.nextElement()).getKey();
            // Only the value goes through parseInState. The key is used as written.
            value = ts.parseInState(custom.getParameterValue(key));

            // indexOf > 0 requires "trusted_certs" after the first character. "ssl.trusted_certs"
            // becomes a list, while a key of exactly "trusted_certs" is stored as a plain value.
            if (key.indexOf("trusted_certs") > 0) {
                addSSLTrustCertLists(initProps, key, value);
            } else {
                initProps.put(key, value);
            }
            if (cat.isDebugEnabled())
                cat.debug("Added a custom Context property: " + key + " --> " + value);
        }
    }

    private static void addSSLTrustCertLists(Properties initProps, String key, Object value) {
        // A non-string or empty value is skipped entirely, so the key does not appear in the
        // properties at all.
        if (!(value instanceof String) || StrUtil.isEmpty((String) value)) return;

        Vector l = new Vector();
        // Splits on commas without trimming, and StringTokenizer drops empty tokens.
        // "a.pem,,b.pem" gives ["a.pem", "b.pem"], while "a.pem, b.pem" keeps the leading space on
        // " b.pem".
        StringTokenizer st = new StringTokenizer((String) value, ",");
        while (st.hasMoreElements()) {
            l.add((String) st.nextElement());
        }

        initProps.put(key, l);
    }

    /**
     * private
     */
    private String getEJBKey() {
        return PREFIX + jndiServerURL + "" + jndiName + "EJBRef";
    }

    /**
     * private
     */
    private String getHomelessEJBKey() {
        // The distinct suffix keeps homeless beans apart from home-created beans for the same URL
        // and name.
        return PREFIX + jndiServerURL + "" + jndiName + "HomelessEJBRef";
    }

    /**
     * private
     */
    private String getHomeKey() {
        // Slot for the remote EJBHome or the local home proxy, depending on the mode.
        return PREFIX + jndiServerURL + "" + jndiName + "EJBHome";
    }

    /**
     * private
     */
    private String getContextKey() {
        // Built from the URL only, so all steps against one server share the cached context.
        return PREFIX + jndiServerURL;
    }

    /**
     * Checks if this ejbnode uses a local interface
     */
    public boolean isEJBLocalInterface() {
        return ejbLocalInterface;
    }

    /**
     * Setter for the flag specifying the use of an EJB local interface
     */
    public void setEJBLocalInterface(boolean ejbLocalInterface) {
        this.ejbLocalInterface = ejbLocalInterface;
    }

    /**
     * Checks if this ejbnode is using a homeless session bean
     */
    public boolean isHomelessSessionBean() {
        return homelessSessionBean;
    }

    /**
     * Setter for the flag specifying the use of a homeless session bean
     */
    public void setHomelessSessionBean(boolean b) {
        homelessSessionBean = b;
    }

    /**
     * Return the current method call for this node
     */
    public String getCurrentCall() {
        return this.currentCall;
    }

    /**
     * Set the current method call for this node
     */
    public void setCurrentCall(String currentCall) {
        this.currentCall = currentCall;
    }

    /**
     * Initialize the node based on the element.
     */
    public void initialize(TestCase test, Element node) throws TestDefException {
        try {
            // Each setting is the text of the matching child element. The password helper takes
            // both the encrypted and the plain element names.
            setJndiFactory(XMLUtils.findChildGetItsText(node, JNDIFACTORY));
            setJndiServerURL(XMLUtils.findChildGetItsText(node, JNDISERVERURL));
            setJndiPkgPrefixes(XMLUtils.findChildGetItsText(node, JNDIPKGPREFIXES));
            setJndiName(XMLUtils.findChildGetItsText(node, JNDINAME));
            setHomeClassName(XMLUtils.findChildGetItsText(node, HOMECLASSNAME));
            setUser(XMLUtils.findChildGetItsText(node, USER));
            setPassword(XMLUtils.findEncryptedChildGetItsText(node,PASSWORD_ENC,PASSWORD));

            // A missing element falls back to true for both cache flags.
            setKeepEJBRef(TestExec.convertStateBoolean(XMLUtils.findChildGetItsText(node, KEEPEJBREF), true));
            setKeepEJBHomeRef(TestExec.convertStateBoolean(XMLUtils.findChildGetItsText(node, KEEPEJBHOMEREF), true));
            // The field becomes the inner "Call" element, or stays null if either the wrapper or
            // the inner element is missing.
            baseHomeCallElement = XMLUtils.findChildElement(node, HOMECALL_STREAM);
            if (baseHomeCallElement != null) {
                baseHomeCallElement = XMLUtils.findChildElement(baseHomeCallElement, "Call");
            }
            baseEJBObjElement = XMLUtils.findChildElement(node, EJB_CALL_STREAM);
            if (baseEJBObjElement != null) {
                // Same unwrapping for the bean template, using the DynObject tag.
                baseEJBObjElement = XMLUtils.findChildElement(baseEJBObjElement, DynObject.DYNOBJECT_TAG);
            }

            // Read EJBLocalHomeProxy Call
            // Read EJBLocalObjectProxy DynObject
            setEJBLocalInterface(Boolean.valueOf(XMLUtils.findChildGetItsText(node, IS_EJB_LOCAL_INTERFACE_ELEMENT_NAME)));
            // Same unwrapping for the local home proxy call.
            ejbLocalHomeProxyCallElement = XMLUtils.findChildElement(node, EJB_LOCAL_HOME_PROXY_CALL_ELEMENT_NAME);
            if (ejbLocalHomeProxyCallElement != null) {
                ejbLocalHomeProxyCallElement = XMLUtils.findChildElement(ejbLocalHomeProxyCallElement, "Call");
            }

            // Same unwrapping for the local object proxy template.
            ejbLocalObjectProxyComplexObjElement = XMLUtils.findChildElement(node, EJB_LOCAL_OBJECT_PROXY_COMPLEX_OBJ_ELEMENT_NAME);
            if (ejbLocalObjectProxyComplexObjElement != null) {
                ejbLocalObjectProxyComplexObjElement = XMLUtils.findChildElement(ejbLocalObjectProxyComplexObjElement, DynObject.DYNOBJECT_TAG);
            }

            // A missing element is passed to setOnError, which normalizes it with
            // StrUtil.safeString.
            setOnError(XMLUtils.findChildGetItsText(node, ONEXCEPTION_NODE));

            setHomelessSessionBean(Boolean.valueOf(XMLUtils.findChildGetItsText(node, IS_HOMELESS_EJB_ELEMENT_NAME)));

            // A JNDI name is always required. The remaining checks follow execute's mode order:
            // homeless needs only the bean template, remote needs the home call and the bean
            // template, and local needs the proxy call and the proxy template.
            mustHave(JNDINAME, getJndiName());
            if (isHomelessSessionBean())
                mustHave(EJB_CALL_STREAM, baseEJBObjElement);
            else if (!isEJBLocalInterface()) {
                mustHave(HOMECALL_STREAM, baseHomeCallElement);
                mustHave(EJB_CALL_STREAM, baseEJBObjElement);
            } else {
                mustHave(EJB_LOCAL_HOME_PROXY_CALL_ELEMENT_NAME, ejbLocalHomeProxyCallElement);
                mustHave(EJB_LOCAL_OBJECT_PROXY_COMPLEX_OBJ_ELEMENT_NAME, ejbLocalObjectProxyComplexObjElement);
            }
        } catch (TestDefException def) {
            // A TestDefException from mustHave is rethrown as is, so its specific message
            // survives. Any other exception is wrapped with the generic build error.
            throw def;
        } catch (Exception ex) {
            throw new TestDefException(name, ModuleLegacy.resources.get("ejb.node.buildError"), ex);
        }
    }

    /**
     * Make sure this value is in the xml
     */
    private void mustHave(String item, Object value) throws TestDefException {
        // A value counts as missing when it is null or its toString is empty.
        if (value == null || value.toString().length() == 0)
            throw new TestDefException(name, ModuleLegacy.resources.get("ejb.node.musthave") + " " + item, null);
    }

    /**
     * write the subxml
     */
    public void writeSubXML(PrintWriter out) {
        // initialize finds children by name, so tag order does not matter for reloading. The
        // password goes through the encrypted writer to match findEncryptedChildGetItsText.
        XMLUtils.streamTagAndChild(out, JNDIFACTORY, getJndiFactory());
        XMLUtils.streamTagAndChild(out, JNDIPKGPREFIXES, getJndiPkgPrefixes());
        XMLUtils.streamTagAndChild(out, JNDISERVERURL, getJndiServerURL());
        XMLUtils.streamTagAndChild(out, JNDINAME, getJndiName());
        XMLUtils.streamTagAndChild(out, HOMECLASSNAME, getHomeClassName());
        XMLUtils.streamTagAndChild(out, USER, getUser());
        XMLUtils.streamTagAndEncryptedChild(out,PASSWORD_ENC,PASSWORD, getPassword());
        XMLUtils.streamTagAndChild(out, KEEPEJBHOMEREF, String.valueOf(isKeepEJBHomeRef()));
        XMLUtils.streamTagAndChild(out, KEEPEJBREF, String.valueOf(isKeepEJBRef()));
        // Writes each wrapper tag only when its element exists, around the same inner element that
        // initialize unwrapped.
        writeHomeAndEJB(out);
        XMLUtils.streamTagAndChild(out, IS_EJB_LOCAL_INTERFACE_ELEMENT_NAME, String.valueOf(isEJBLocalInterface()));
        XMLUtils.streamTagAndChild(out, IS_HOMELESS_EJB_ELEMENT_NAME, String.valueOf(isHomelessSessionBean()));
        writeLocalHomeAndEJB(out);
        XMLUtils.streamTagAndChild(out, ONEXCEPTION_NODE, getOnError());
    }

    /**
     * write the home and ejb streams
     */
    protected void writeHomeAndEJB(PrintWriter out) {
        // Skipped when the element is null, so reloading leaves the matching field null as well.
        if (baseHomeCallElement != null) {
            XMLUtils.streamOpenTag(out, HOMECALL_STREAM);
            XMLUtils.writeElement(out, baseHomeCallElement);
            XMLUtils.streamCloseTag(out, HOMECALL_STREAM);
        }
        if (baseEJBObjElement != null) {
            XMLUtils.streamOpenTag(out, EJB_CALL_STREAM);
            XMLUtils.writeElement(out, baseEJBObjElement);
            XMLUtils.streamCloseTag(out, EJB_CALL_STREAM);
        }
    }

    /**
     * Counterpart of writeHomeAndEJB for the two local-interface elements.
     */
    protected void writeLocalHomeAndEJB(PrintWriter out) {
        if (ejbLocalHomeProxyCallElement != null) {
            XMLUtils.streamOpenTag(out, EJB_LOCAL_HOME_PROXY_CALL_ELEMENT_NAME);
            XMLUtils.writeElement(out, ejbLocalHomeProxyCallElement);
            XMLUtils.streamCloseTag(out, EJB_LOCAL_HOME_PROXY_CALL_ELEMENT_NAME);
        }
        if (ejbLocalObjectProxyComplexObjElement != null) {
            XMLUtils.streamOpenTag(out, EJB_LOCAL_OBJECT_PROXY_COMPLEX_OBJ_ELEMENT_NAME);
            XMLUtils.writeElement(out, ejbLocalObjectProxyComplexObjElement);
            XMLUtils.streamCloseTag(out, EJB_LOCAL_OBJECT_PROXY_COMPLEX_OBJ_ELEMENT_NAME);
        }
    }

    /**
     * Copies this node's current runtime templates into the new node's per-step state slots as
     * clones, so the two nodes do not share mutable objects. Homeless mode takes the first branch.
     * A CloneNotSupportedException is ignored, leaving the new node without the remaining copies.
     */
    public void cloneState(EJBNode newEJBNode, TestExec testExec) throws DynExecEx {
        try {
            if (!isEJBLocalInterface()) {
                Call homeCall = getHomeCall(testExec);
                // A home call exists only when the step has one, so it is copied only when
                // present. The bean template is always cloned.
                if (homeCall != null)
                    newEJBNode.setHomeCall(testExec, (Call) homeCall.clone());
                ComplexObj complexObj = getBaseEJBObj(testExec);
                newEJBNode.setBaseEJBObj(testExec, (ComplexObj) complexObj.clone());
            } else {
                Call localHomeProxyCall = getEJBLocalHomeProxyCall(testExec);
                newEJBNode.setEJBLocalHomeProxyCall(testExec, (Call) localHomeProxyCall.clone());
                ComplexObj complexObj = getEJBLocalObjectProxyComplexObj(testExec);
                newEJBNode.setEJBLocalObjectProxyComplexObj(testExec, (ComplexObj) complexObj.clone());
            }
        } catch (CloneNotSupportedException ignore) {
        }
    }

    /**
     * Builds a Call to the public lookup(String) method of the current context's runtime class,
     * with the step's JNDI name as argument 0. The context comes from the URL-keyed cache or is
     * created.
     */
    Call buildHomelessEjbCall(TestExec ts) throws NamingException, ClassNotFoundException, NoSuchMethodException, DynExecEx {
        Context ctx = getContext(ts);
        DynObject dynObj = DynObject.makeDynObjectFrom(ctx.getClass(), ctx);

        Class[] formalParams = {String.class};
        Method lookup = ctx.getClass().getMethod("lookup", formalParams);
        Call call = new Call(dynObj, lookup);

        DynObject jndiName = DynObject.makeDynObjectFrom(String.class, getJndiName());
        call.setParameter(0, jndiName);

        return call;
    }

    public String generateName() {
        // Without a current call the name is just "EJB". Otherwise it is "EJB", a space, the call
        // and a resource-provided suffix.
        StringBuilder buf = new StringBuilder(DEFAULT_STEP_NAME);

        if (getCurrentCall() != null) {
            buf.append(" ").append(getCurrentCall()).append(ModuleJ2EE.resources.get("autogen.ejb.EJBNodeController.str.0"));
        }

        return buf.toString();
    }
}
