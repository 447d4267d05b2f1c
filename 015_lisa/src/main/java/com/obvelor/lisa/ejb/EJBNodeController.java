/*
 * Serves as the editor-side controller for an EJB test step. It supplies icons, help, filters and
 * assertion favourites. It forwards step-graph events (collecting connections, retargeting
 * references, renaming steps) to the step's base EJB call object, which it fetches through the
 * test case's executor each time. It also streams the step's settings as XML child elements. Each
 * forwarding method catches DynExecEx and only logs it, so a step whose object cannot be built
 * adds no connections and takes no changes.
 */
package com.obvelor.lisa.ejb;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.Call;
import com.obvelor.lisa.dynexec.ComplexObj;
import com.obvelor.lisa.dynexec.DynExecEx;
import com.obvelor.lisa.editor.AssertControllerBase;
import com.obvelor.lisa.editor.FilterController;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.lisa.test.StepConnectionType;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.Collection;

import javax.swing.Icon;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Controller for editing EJBNodes
 */
public class EJBNodeController extends StepDelegateController<EJBNode> {

    // ======================================================================
    // Implement Me List
    @NonNls
    public final static String CLASS = "com.obvelor.lisa.ejb.EJBNodeController";
    /**
     * common logger
     */
    protected static Log cat = LogFactory.getLog("com.obvelor.lisa.ejb.EJBNodeController");
    /**
     * name of node
     */
    public final static String NAME = ModuleLegacy.resources.get("ejb.editor.title");

    //==================================================================

    public Icon getSmallIcon() {
        return ModuleLegacy.resources.getIcon("icon.tctree.ejbNode");
    }

    public Icon getLargeIcon() {
        return ModuleLegacy.resources.getIcon("icon.tctree.ejbNode.lg");
    }

    /**
     * The superclass adds its connections first. The EJB object then adds the ones from its calls
     * and assertions, using this step's name as the source.
     */
    @Override
    public void gatherOtherConnections(Collection<StepConnection> stepConnections) {
        super.gatherOtherConnections(stepConnections);
        // Without a node or step there is no executor or object to ask, so only the superclass's
        // connections are returned.
        if (getTestNode() == null || getStep() == null) {
            return;
        }
        try {
            ComplexObj obj = getStep().getBaseEJBObj(getTestNode().getTestCaseInfo().getTestExec());
            if (obj != null) {
                obj.gatherStepConnections(getName(), stepConnections);
            } else {
                cat.debug("no ejb step to get connections from");
            }
        } catch (DynExecEx dex) {
            cat.debug("step connections issue", dex);
        }
    }

    /**
     * Returns null, meaning allowed, only for on-error connections. Any other connection comes
     * from the EJB object's contents, so a reason for refusing is returned instead.
     */
    public String getSecondaryReferenceChangesDeniedReason(StepConnection connection) {
        return connection.getType() == StepConnectionType.ON_ERROR ? null : ModuleLegacy.resources.get("ejb.editor.cant.change.assert");
    }

    @Override
    public void secondaryStepReferenceChanged(StepConnection connection, String newTargetStep) {
        super.secondaryStepReferenceChanged(connection, newTargetStep);
        EJBNode e = getStep();
        if (e == null) {
            return;
        }
        // Only connections that start from this step belong to its EJB object.
        if (!connection.getSourceStep().equals(getName())) {
            return;
        }
        // On-error targets get no handling here beyond the superclass call.
        if (connection.getType() == StepConnectionType.ON_ERROR) {
            return;
        }
        try {
            ComplexObj obj = e.getBaseEJBObj(getTestNode().getTestCaseInfo().getTestExec());
            if (obj != null) {
                obj.stepReferenceChanged(connection, newTargetStep);
            }
        } catch (DynExecEx dynExecEx) {
            cat.error("no ws object to report connection changes to", dynExecEx);
        }
    }

    @Override
    public void stepNameChanged(String oldName, String newName) {
        super.stepNameChanged(oldName, newName);
        EJBNode e = getStep();
        if (e != null) {
            try {
                ComplexObj obj = e.getBaseEJBObj(getTestNode().getTestCaseInfo().getTestExec());
                if (obj != null) {
                    obj.stepNameChanged(oldName, newName);
                }
            } catch (DynExecEx dex) {
                cat.debug("step name change issue", dex);
            }
        }
    }

    /**
     * The invocation assertion is attached to the test node before the empty EJBNode is returned.
     */
    @Override
    protected EJBNode createImpl() {
        AssertControllerBase.addInvocationAssert(getTestNode());
        return new EJBNode();
    }

    // ===============================================================
    // more interactions that have to do with the nodes

    /**
     * @return help id information
     */
    public String getHelpString() {
        return ModuleLegacy.resources.get("gui.help.editor.nodes.ejbnode");
    }

    /**
     * name of editor
     */
    public String getEditorName() {
        return NAME;
    }

    /**
     * @return standard filters
     */
    public Collection getFavoriteFilters() {
        return FilterController.javaFavorites;
    }

    /**
     * standard checks
     */
    public Collection getFavoriteCheckResults() {
        return AssertControllerBase.otherFavorites;
    }
    //===============================================================
    // saving the node

    public void writeSubXML(PrintWriter ps) {
        // Writes elements in a fixed order: the JNDI settings, user and password, the
        // keep-reference flags, the home call, the base call stream, the interface flags, the
        // local proxy call and object, and finally the on-exception step.
        try {
            final EJBNode n = getStep();

            // basic factory stuff
            XMLUtils.streamTagAndChild(ps, "jndiFactory", n.getJndiFactory());
            XMLUtils.streamTagAndChild(ps, "jndiPkgPrefixes", n.getJndiPkgPrefixes());
            XMLUtils.streamTagAndChild(ps, "jndiServerURL", n.getJndiServerURL());
            XMLUtils.streamTagAndChild(ps, "jndiDataSourceName", n.getJndiName());
            XMLUtils.streamTagAndChild(ps, "homeClassName", n.getHomeClassName());
            XMLUtils.streamTagAndChild(ps, "user", n.getUser());
            // The password goes through the encrypted-child writer rather than being written as a
            // plain child.
            XMLUtils.streamTagAndEncryptedChild(ps, "password_enc", "password", n.getPassword());
            // The boolean flags are written as the strings "true" or "false".
            XMLUtils.streamTagAndChild(ps, "keepEJBHomeRef", String.valueOf(n.isKeepEJBHomeRef()));
            XMLUtils.streamTagAndChild(ps, "keepEJBRef", String.valueOf(n.isKeepEJBRef()));

            // ejb home call
            Call call = n.getHomeCall(getTestNode().getTestCaseInfo().getTestExec());
            // A null call or object leaves out its wrapping tag entirely, so readers must treat
            // each of these blocks as optional.
            if (call != null) {
                XMLUtils.streamOpenTag(ps, "homeCall");
                call.writeXML(ps);
                XMLUtils.streamCloseTag(ps, "homeCall");
            }

            // ejb call stream
            ComplexObj complexObj = n.getBaseEJBObj(getTestNode().getTestCaseInfo().getTestExec());
            if (complexObj != null) {
                XMLUtils.streamOpenTag(ps, "ejbCallStream");
                complexObj.writeXML(ps);
                XMLUtils.streamCloseTag(ps, "ejbCallStream");
            }

            XMLUtils.streamTagAndChild(ps, "isEJBLocalInterface", String.valueOf(n.isEJBLocalInterface()));
            XMLUtils.streamTagAndChild(ps, "isHomelessEjb", String.valueOf(n.isHomelessSessionBean()));

            // local info
            call = n.getEJBLocalHomeProxyCall(getTestNode().getTestCaseInfo().getTestExec());
            // The call variable is reused here for the local home proxy call, so the home call
            // written above is no longer referenced.
            if (call != null) {
                XMLUtils.streamOpenTag(ps, "ejbLocalHomeProxyCall");
                call.writeXML(ps);
                XMLUtils.streamCloseTag(ps, "ejbLocalHomeProxyCall");
            }

            complexObj = n.getEJBLocalObjectProxyComplexObj(getTestNode().getTestCaseInfo().getTestExec());
            if (complexObj != null) {
                XMLUtils.streamOpenTag(ps, "ejbLocalObjectProxyComplexObj");
                complexObj.writeXML(ps);
                XMLUtils.streamCloseTag(ps, "ejbLocalObjectProxyComplexObj");
            }

            // on exception node
            XMLUtils.streamTagAndChild(ps, "onExNode", n.getOnError());

            ps.flush();

        } catch (Exception ex) {
            // Any failure is logged and rethrown as a RuntimeException with the same message.
            // Anything already written to ps before the failure stays in the output.
            String msg = ModuleLegacy.resources.get("ejb.editor.badwrite") + " " + ex.getMessage();
            cat.error(msg, ex);
            throw new RuntimeException(msg, ex);
        }
    }

    /**
     * key for the EJB object
     */
    public final static String EJBOBJ_KEY = "ejbObj.key";
}
