/*
 * Editor-side controller for a web service test step. It keeps the step's settings as named
 * attributes on itself (ni is this), fills them from a WebServiceNode in migrate or with defaults
 * in createImpl, and streams them out as XML in writeSubXML. Graph connections come from three
 * places: the onExNode attribute, the WS-I failure target held in the WSGlobalInfo attribute, and
 * the step's ComplexObj object stream. Rename and retarget events update those same three places.
 * writeSubXML calls toString on className, onExNode, useDefaultNamespace, forceNoWrap and the UDDI
 * lookup flag, so one of migrate or createImpl must have set them first.
 */
package com.obvelor.lisa.dynexec.axis;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.ComplexObj;
import com.obvelor.lisa.dynexec.DynExecEx;
import com.obvelor.lisa.dynexec.DynObject;
import com.obvelor.lisa.editor.AssertControllerBase;
import com.obvelor.lisa.editor.FilterController;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.lisa.test.StepConnectionType;
import com.obvelor.lisa.uddi.ui.UDDIBrowser;
import com.obvelor.lisa.ws.ModuleWS;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.Collection;

import javax.swing.Icon;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Controller to allow access editing WebServiceNodes
 */
public class WebServiceNodeController extends StepDelegateController<WebServiceNode> {

    /** Class name */
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.dynexec.axis.WebServiceNodeController";
    /**
     * One logger shared by all instances, named by CLASS.
     */
    protected static Log cat = LogFactory.getLog(CLASS);
    /** Name for UI */
    public static final String NAME = ModuleLegacy.resources.get("axis.wsnodeed.title");
    /**
     * Attribute keys for the settings objects. migrate and createImpl use string literals equal to
     * these values, so changing a constant's value means changing those literals as well.
     */
    public static final String WSGLOBAL_KEY = "WebSerivceNodeEditor.global";
    public static final String WSS4J_KEY = "WebSerivceNodeEditor.wss4j";
    public static final String GH_KEY = "WebSerivceNodeEditor.gh";
    public static final String WSINTEGRATION_KEY = "WebSerivceNodeEditor.wsintegration";
    public static final String WSA_KEY = "WebSerivceNodeEditor.wsa";
    public static final String CHTTPH_KEY = "WebSerivceNodeEditor.chttph";
    public static final String COE_CACHE_KEY = "WebSerivceNodeEditorCacheKey";
    public static final String FORCE_PREP_PANEL_KEY = "WebSerivceNodeEditor.forcePrep";
    public static final String OLD_SOAP_ADDR_KEY = "WebSerivceNodeEditor.oldurl";
    public static final String UDDI_RESULT_KEY = "WebSerivceNodeEditor.uddiResult";
    // indicates whether a UDDI lookup of the service access point
    // should be performed
    public static final String UDDI_LOOKUP_KEY = "WebSerivceNodeEditor.uddiLookupAccessPoint";
    /** The node info we're using in lieu of the delegate controller  */
    private TestNodeInfo ni = this;
    /** Label of the connection taken when a WS-I check fails. */
    private static final String IF_WS_I_ERROR =
    ModuleWS.resources.get("autogen.dynexec.axis.WebServiceNodeController.str.3");

    /** 
     * Get the small icon 
     * @return small node icon for the component
     */
    public Icon getSmallIcon() {
        return ModuleLegacy.resources.getIcon("icon.tctree.wsNode");
    }

    /** 
     * Get the large icon 
     * @return large node icon for the component
     */
    public Icon getLargeIcon() {
        return ModuleLegacy.resources.getIcon("icon.tctree.wsNode.lg");
    }

    /**
     * Migrate from the TestNodeInfo data.
     * @param tn 
     */
    public void migrate(Object tn) {
        // The base migration runs first, then the step's values are copied into attributes. Null
        // strings are turned into "" by safeGet.
        super.migrate(tn);
        WebServiceNode n = getStep();
        // All copies share one try, so an exception stops the remaining puts. It is only logged
        // with the step name and never propagated to the caller.
        try {
            ni.putAttribute("Package", safeGet(n.getPkgName()));
            ni.putAttribute("ClientJar", safeGet(n.getClientJar()));
            ni.putAttribute("SOAPBindAddr", safeGet(n.getBindAddr()));
            // className and onExNode also go through safeGet, since writeSubXML calls toString on
            // both.
            ni.putAttribute("className", safeGet(n.getClassName()));
            ni.putAttribute("onExNode", safeGet(n.getOnError()));
            // The mapping is stored only when present. Without the key, writeSubXML emits no
            // wsNameSpaceMapping element.
            if (n.getNamespaces() != null) {
                ni.putAttribute("wsNameSpaceMapping", n.getNamespaces());
            }
            // Booleans are stored as the strings "true" or "false", which writeSubXML writes back
            // with toString.
            ni.putAttribute("useDefaultNamespace", Boolean.toString(n.isUseDefaultNamespace()));
            ni.putAttribute("forceNoWrap", Boolean.toString(n.isForceNoWrap()));
            ni.putAttribute("WebSerivceNodeEditor.global", n.getWsglobal());
            ni.putAttribute("WebSerivceNodeEditor.wss4j", n.getWss4j());
            ni.putAttribute("WebSerivceNodeEditor.gh", n.getGenericHeader());
            ni.putAttribute("WebSerivceNodeEditor.wsa", n.getWSAddressing());
            ni.putAttribute("WebSerivceNodeEditor.chttph", n.getCustomHTTPHeaders());
            // The UDDI result is stored only when the node has one. writeSubXML skips it when the
            // attribute is absent.
            UDDIBrowser.UDDIResult uddiResult = n.getUddiResult();
            if (uddiResult != null) {
                ni.putAttribute("WebSerivceNodeEditor.uddiResult", uddiResult);
            }
            ni.putAttribute("WebSerivceNodeEditor.uddiLookupAccessPoint", Boolean.toString(n
                    .isPerformUDDIAccessPointLookup()));
            // Unlike the keys above, this flag goes through putTransientAttribute and is reset to
            // FALSE.
            ni.putTransientAttribute(FORCE_PREP_PANEL_KEY, Boolean.FALSE);
        } catch (Exception ex) {
            cat.error(ModuleLegacy.resources.get("axis.wsnodeed.nomigrateMsg") + " " + n.getName(), ex);
        }
    }

    /** 
     * Add connections from objects in the stream.
     * @param stepConnections
     */
    public void gatherOtherConnections(Collection<StepConnection> stepConnections) {
        if (ni == null) {
            return;
        }
        WSGlobalInfo wsglobal = (WSGlobalInfo) ni.getAttribute(WSGLOBAL_KEY);
        // onException may be null and is passed to onError as is. It becomes the default error
        // connection labelled DEFAULT_ON_ERROR_NAME.
        String onException = (String) ni.getAttribute("onExNode");
        // make on failure for the main
        StepConnection.onError(getName(), onException, this, stepConnections);
        // The WS-I connection is added only when message or WSDL checking is on. It is labelled
        // IF_WS_I_ERROR, which secondaryStepReferenceChanged matches on.
        if (wsglobal != null && (wsglobal.isCheckMesage() || wsglobal.isCheckWSDL())) {
            StepConnection.onError(getName(), wsglobal.getOnWSIFailNode(),
                    IF_WS_I_ERROR, this, stepConnections);
        }
        try {
            // Nested objects in the stream add their own connections. If loading the stream throws
            // DynExecEx, the error is logged and connections added above remain in the collection.
            ComplexObj obj = (ComplexObj) getStep().getObjectStream();
            if (obj != null) {
                obj.gatherStepConnections(getName(), stepConnections);
            } else {
                cat.debug("no ws object to get connections from");
            }
        } catch (DynExecEx dynExecEx) {
            cat.error("no ws object to get connections from", dynExecEx);
        }
    }

    /**
     * The link has been updated to point to a new step.
     * Update the correct pieces
     * @param connection the re-referenced connection
     * @param newTargetStep the new target endpoint
     */
    public void secondaryStepReferenceChanged(StepConnection connection, String newTargetStep) {
        // Only connections leaving this step are handled.
        if (connection.getSourceStep().equals(getName())) {
            if (connection.getType() == StepConnectionType.ON_ERROR) {
                // The connection's label decides the target: the default error label updates
                // onExNode, the WS-I label updates the global info, and any other connection falls
                // through to the object stream.
                String text = connection.toString();
                if (StepConnection.DEFAULT_ON_ERROR_NAME.equals(text)) {
                    putAttribute("onExNode", newTargetStep);
                    return;
                }
                if (IF_WS_I_ERROR.equals(text)) {
                    // wsglobal is dereferenced without a check. A connection with this label is
                    // only gathered when the global info exists.
                    WSGlobalInfo wsglobal = (WSGlobalInfo) ni.getAttribute(WSGLOBAL_KEY);
                    wsglobal.setOnWSIFailNode(newTargetStep);
                    return;
                }
            }
            try {
                ComplexObj obj = (ComplexObj) getStep().getObjectStream();
                if (obj != null) {
                    obj.stepReferenceChanged(connection, newTargetStep);
                }
            } catch (DynExecEx dynExecEx) {
                cat.error("no ws object to pass name change to", dynExecEx);
            }
        }
    }

    /**
     * We've been renamed.
     * Migrate the appropriate attributes including object-stream data
     * @param oldName the current name
     * @param newName the new name
     */
    public void stepNameChanged(String oldName, String newName) {
        WSGlobalInfo wsglobal = (WSGlobalInfo) ni.getAttribute(WSGLOBAL_KEY);
        String onException = StrUtil.safeString(getAttribute("onExNode"));
        // onWSIFail is null when there is no global info. oldName.equals(null) is then false, so
        // wsglobal is never dereferenced below. Example: renaming "A" to "B" turns an onExNode of
        // "A" and a WS-I fail node of "A" into "B", and the stream gets the same rename.
        String onWSIFail = wsglobal == null ? null : wsglobal.getOnWSIFailNode();
        if (oldName.equals(onException)) {
            putAttribute("onExNode", newName);
        }
        if (oldName.equals(onWSIFail)) {
            wsglobal.setOnWSIFailNode(newName);
        }
        try {
            // The rename is passed on so references inside the object stream follow it. A load
            // failure is logged, and the attribute updates above still stand.
            ComplexObj obj = (ComplexObj) getStep().getObjectStream();
            if (obj != null) {
                obj.stepNameChanged(oldName, newName);
            }
        } catch (DynExecEx dynExecEx) {
            cat.error("no ws object to pass name change to", dynExecEx);
        }
    }

    @Override
    protected WebServiceNode createImpl() {
        // The new node starts with an empty WSDL. The other settings live in attributes rather
        // than on the node.
        WebServiceNode n = new WebServiceNode();
        n.setWsdl("");

        // step without a class name: fill in default attributes
        if (ni.getAttribute("className") == null) {
            if (cat.isDebugEnabled()) {
                cat.debug("This DynExecNode step didn't have a classname key....");
            }
            AssertControllerBase.addInvocationAssert(ni);
            ni.putAttribute("Package", "");
            ni.putAttribute("ClientJar", "");
            ni.putAttribute("SOAPBindAddr", "");
            // The mapping is removed rather than emptied, so writeSubXML writes no namespace
            // element for a fresh step.
            ni.removeAttribute("wsNameSpaceMapping");
            ni.putAttribute("useDefaultNamespace", Boolean.toString(true));
            ni.putAttribute("forceNoWrap", Boolean.toString(true));
            ni.putAttribute("WebSerivceNodeEditor.global", new WSGlobalInfo());
            ni.putAttribute("WebSerivceNodeEditor.wss4j", new WSS4JInfo());
            ni.putAttribute("WebSerivceNodeEditor.gh", new GenericHeader());
            ni.putAttribute("WebSerivceNodeEditor.wsa", new WSAddressing());
            ni.putAttribute("WebSerivceNodeEditor.chttph", new CustomHTTPHeaderInfo());
            ni.putAttribute("WebSerivceNodeEditor.uddiResult", new UDDIBrowser.UDDIResult());
            ni.putAttribute("WebSerivceNodeEditor.uddiLookupAccessPoint", Boolean.toString(false));
            ni.putAttribute("className", "");
            // onExNode defaults to the name of the test case's abort node, or "" when the test
            // case has none.
            TestNodeInfo abend = ni.getTestCaseInfo().findAbortNode();
            ni.putAttribute("onExNode", abend == null ? "" : abend.getName());
        }

        return n;
    }

    /** get the help string
     * @return the full help string
     */
    public String getHelpString() {
        return ModuleLegacy.resources.get("gui.help.editor.nodes.webservicenode");
    }

    /** get all the favorites for Filters from XML file
     * @return the collection of favorites
     */
    public Collection getFavoriteFilters() {
        // Returns the shared static collection itself, so callers see and change the same object.
        return FilterController.xmlFavorites;
    }

    /** get all the favorites for CheckResults from XML file
     * @return the collection of favorites
     */
    public Collection getFavoriteCheckResults() {
        return AssertControllerBase.xmlFavorites;
    }

    /** get the editor name for display
     * @return the editor name
     */
    public String getEditorName() {
        return NAME;
    }

    public void writeSubXML(PrintWriter ps) {
        WebServiceNode node = getStep();
        // Elements are written in a fixed order. className and onExNode go through toString, so a
        // missing attribute throws here.
        XMLUtils.streamTagAndChild(ps, "className", ni.getAttribute("className").toString());
        XMLUtils.streamTagAndChild(ps, "onExNode", ni.getAttribute("onExNode").toString());
        // WSDL comes from the node itself, not from the attributes.
        XMLUtils.streamTagAndChild(ps, "WSDL", safeGet(node.getWsdl()));
        XMLUtils.streamTagAndChild(ps, "Package", (String) ni.getAttribute("Package"));
        XMLUtils.streamTagAndChild(ps, "ClientJar", (String) ni.getAttribute("ClientJar"));
        XMLUtils.streamTagAndChild(ps, "SOAPBindAddr", (String) ni.getAttribute("SOAPBindAddr"));
        // The objStream element is always written. It stays empty when the stream is null or fails
        // to load.
        XMLUtils.streamOpenTag(ps, "objStream");
        try {
            DynObject d = getStep().getObjectStream();
            if (d != null) {
                d.writeXML(ps);
            }
        } catch (DynExecEx dynExecEx) {
            cat.error("Unable to load object stream", dynExecEx);
        }
        XMLUtils.streamCloseTag(ps, "objStream");
        // Each settings object is written only when its attribute is present.
        WSGlobalInfo wsglobal = (WSGlobalInfo) ni.getAttribute(WSGLOBAL_KEY);
        if (wsglobal != null) {
            wsglobal.writeXML(ps);
        }
        WSS4JInfo wss4j = (WSS4JInfo) ni.getAttribute(WSS4J_KEY);
        if (wss4j != null) {
            wss4j.writeXML(ps);
        }
        GenericHeader gh = (GenericHeader) ni.getAttribute(GH_KEY);
        if (gh != null) {
            gh.writeXML(ps);
        }
        WSAddressing wsa = (WSAddressing) ni.getAttribute(WSA_KEY);
        if (wsa != null) {
            wsa.writeXML(ps);
        }
        CustomHTTPHeaderInfo chttph = (CustomHTTPHeaderInfo) ni.getAttribute(CHTTPH_KEY);
        if (chttph != null) {
            chttph.writeXML(ps);
        }
        Object o = ni.getAttribute("wsNameSpaceMapping");
        if (o != null) {
            ParameterList ns = (ParameterList) o;
            XMLUtils.streamOpenTag(ps, "wsNameSpaceMapping");
            ns.writeXML(ps, 4);
            XMLUtils.streamCloseTag(ps, "wsNameSpaceMapping");
        }
        // These three flags go through toString and so must be set. useDefaultNamespace and
        // forceNoWrap are set by both migrate and createImpl.
        XMLUtils.streamTagAndChild(ps, "useDefaultNamespace", ni.getAttribute("useDefaultNamespace").toString());
        XMLUtils.streamTagAndChild(ps, "forceNoWrap", ni.getAttribute("forceNoWrap").toString());
        XMLUtils.streamTagAndChild(ps, "uddi-lookup", ni.getAttribute(UDDI_LOOKUP_KEY).toString());
        UDDIBrowser.UDDIResult uddiResult = (UDDIBrowser.UDDIResult) ni.getAttribute(UDDI_RESULT_KEY);
        if (uddiResult != null) {
            uddiResult.writeXML(ps);
        }
        // Flushing pushes the buffered XML out before the writer goes back to the caller.
        ps.flush();
    }

    /**
     * Maps null to "" and returns any other string unchanged. This keeps attributes that are later
     * written with toString non-null.
     */
    private static String safeGet(String s) {
        if (s == null) {
            return "";
        }
        return s;
    }

    @Override
    public void subFillPropsReferenced(Collection c) {
        // The base class fills the collection first, then this hidden bind address key is removed
        // so it is not reported as referenced.
        super.subFillPropsReferenced(c);
        // the hidden bind address property is not reported as referenced
        c.remove("itkolisa.WebServiceNode.hiddenBindAddrKey");
    }
}
