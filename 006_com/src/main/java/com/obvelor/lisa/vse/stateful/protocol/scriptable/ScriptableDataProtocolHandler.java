/*
 * A DataProtocol that changes requests and responses by running user scripts, held as three
 * strings: one for requests, one for responses during recording, and one for transient responses
 * during playback. Each update method puts the object into an exec context's state under
 * lisa.vse.request or lisa.vse.response, runs the matching script there, and wraps any EvalError
 * in a RuntimeException. initialize loads the scripts either from the child elements that
 * writeSubXML emits or from a DataProtocolParameters parameter list. The wizard step and the VSM
 * editor edit them through getters that fall back to default templates.
 */
package com.obvelor.lisa.vse.stateful.protocol.scriptable;

import bsh.EvalError;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.Controller;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.test.ScriptExecHandler;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.common.DataProtocolFilterController;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocol;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.lisa.vse.stateful.recorder.WizardPhase;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;

import javax.swing.JPanel;

import org.w3c.dom.Element;

/**
 * This handler class runs user-edited scripts to update requests and responses.
 */
public class ScriptableDataProtocolHandler extends DataProtocol
{
    public WizardStep[] getWizardSteps(RecordingWizard wizard, WizardPhase phaseID)
    {
        // Contributes an editor step only for the SESSION_ID phase; every other phase gets null.
        return phaseID == WizardPhase.SESSION_ID ? new WizardStep[] { new ScriptableDataProtocolEditor(this, wizard) } : null;
    }

    public void updateRequest(TestExec execContext, Request request)
    {
        // The script finds the request under this state key; unlike the transient-response
        // overload, the previous value is not restored afterwards.
        execContext.setStateValue("lisa.vse.request", request, false);
        try
        {
            execContext.executeScript(updateRequestScript);
        } catch (EvalError ev)
        {
            throw new RuntimeException(ModuleVSE.resources.get("autogen.vse.stateful.protocol.scriptable.ScriptableDataProtocolHandler.str.3", ev));
        }
    }

    public void updateRequest(Request request)
    {
        // Builds its own context via makeSimpleTestExec instead of using one from the caller. It
        // runs the stored field rather than the getter, so the default template is not applied
        // here.
        TestExec execContext = TestExec.makeSimpleTestExec();
        execContext.setStateValue("lisa.vse.request", request, false);
        try
        {
            execContext.executeScript(updateRequestScript);
        } catch (EvalError ev)
        {
            throw new RuntimeException(ModuleVSE.resources.get("autogen.vse.stateful.protocol.scriptable.ScriptableDataProtocolHandler.str.3", ev));
        }

    }

    public void updateResponse(Response response)
    {
        TestExec execContext = TestExec.makeSimpleTestExec();
        execContext.setStateValue("lisa.vse.response", response, false);
        try
        {
            execContext.executeScript(updateResponseScript);
        } catch (EvalError ev)
        {
            throw new RuntimeException(ModuleVSE.resources.get("autogen.vse.stateful.protocol.scriptable.ScriptableDataProtocolHandler.str.3", ev));
        }
    }

    public void updateResponse(TestExec execContext, TransientResponse resp)
    {
        // The playback context may already hold a response under this key. It is saved here and
        // put back in finally, so running the transient script does not replace it for later
        // steps, even when the script fails.
        Object preservedResponseProperty = execContext.getStateObject("lisa.vse.response");
        try
        {
            execContext.setStateValue("lisa.vse.response", resp, false);
            execContext.executeScript(updateTransientResponseScript);
        } catch (EvalError ev)
        {
            throw new RuntimeException(ModuleVSE.resources.get("autogen.vse.stateful.protocol.scriptable.ScriptableDataProtocolHandler.str.3", ev));
        } finally
        {
            execContext.setStateValue("lisa.vse.response", preservedResponseProperty, false);
        }
    }

    @Override
    public JPanel getCustomEditor(Controller ctrlr)
    {
        // Without a filter controller, the side is inferred from whether a request script is
        // stored; for example, a handler loaded with only response scripts opens on the response
        // side.
        boolean isRequestSide = !StrUtil.isEmpty(updateRequestScript);

        if (ctrlr instanceof DataProtocolFilterController)
        {
            DataProtocolFilterController filter = (DataProtocolFilterController) ctrlr;
            // The filter's own request/response setting overrides the inference above.
            isRequestSide = filter.getFilter().isProcessRequests();
        }

        // Kept in vsmEditor so that save and isEditorValid delegate to the most recently built
        // editor; each call replaces it.
        vsmEditor = new ScriptableDataProtocolEditorForVSM(isRequestSide, this);
        return vsmEditor;
    }

    @Override
    public void save()
    {
        // Does nothing until getCustomEditor has built an editor.
        if (vsmEditor != null)
            vsmEditor.save();
    }

    @Override
    public String isEditorValid()
    {
        if (vsmEditor != null)
            return vsmEditor.isEditorValid();
        return null;
    }


    @Override
    public void initialize(Element e)
    {
        // A DataProtocolParameters element carries the scripts as a parameter list in its text;
        // any other element carries them as children named by the constants below.
        if ("DataProtocolParameters".equals(e.getTagName()))
        {
            migrateFrom(new ParameterList(XMLUtils.getChildText(e)));
        } else
        {
            updateRequestScript = XMLUtils.findChildGetItsText(e, UPDATE_REQUEST_SCRIPT);
            updateResponseScript = XMLUtils.findChildGetItsText(e, UPDATE_RESPONSE_SCRIPT);
            updateTransientResponseScript = XMLUtils.findChildGetItsText(e, UPDATE_TRANSIENT_RESPONSE_SCRIPT);
        }
    }


    private void migrateFrom(ParameterList pl)
    {
        updateRequestScript = pl.getParameterValue(UPDATE_REQUEST_SCRIPT);
        updateResponseScript = pl.getParameterValue(UPDATE_RESPONSE_SCRIPT);
        updateTransientResponseScript = pl.getParameterValue(UPDATE_TRANSIENT_RESPONSE_SCRIPT);
    }

    @Override
    public void writeSubXML(PrintWriter out)
    {
        // The child names match those initialize reads, so XML written here loads back through its
        // non-parameter-list branch.
        super.writeSubXML(out);
        XMLUtils.streamCDATA(out, UPDATE_REQUEST_SCRIPT, updateRequestScript);
        XMLUtils.streamCDATA(out, UPDATE_RESPONSE_SCRIPT, updateResponseScript);
        XMLUtils.streamCDATA(out, UPDATE_TRANSIENT_RESPONSE_SCRIPT, updateTransientResponseScript);
    }

    public String getUpdateRequestScript()
    {
        // An empty or null field yields the default template, but the field itself is unchanged,
        // so writeSubXML keeps writing the empty value until a setter stores the editor's text.
        return !StrUtil.isEmpty(updateRequestScript) ? updateRequestScript : defaultRequestScript;
    }

    public void setUpdateRequestScript(String updateRequestScript)
    {
        this.updateRequestScript = updateRequestScript;
    }

    public String getUpdateResponseScript()
    {
        return !StrUtil.isEmpty(updateResponseScript) ? updateResponseScript : defaultResponseScript;
    }

    public void setUpdateResponseScript(String updateResponseScript)
    {
        this.updateResponseScript = updateResponseScript;
    }

    public String getUpdateTransientResponseScript()
    {

        return !StrUtil.isEmpty(updateTransientResponseScript) ? updateTransientResponseScript
                : defaultTransientResponseScript;
    }

    public void setUpdateTransientResponseScript(String updateTransientResponseScript)
    {
        this.updateTransientResponseScript = updateTransientResponseScript;
    }

    /**
     * Names shared by initialize, migrateFrom and writeSubXML for both the XML children and the
     * parameter-list keys.
     */
    @NonNls
    static final String UPDATE_TRANSIENT_RESPONSE_SCRIPT = "updateTransientResponseScript";

    @NonNls
    static final String UPDATE_RESPONSE_SCRIPT = "updateResponseScript";

    @NonNls
    static final String UPDATE_REQUEST_SCRIPT = "updateRequestScript";

    /**
     * Set by getCustomEditor; null until then, which save and isEditorValid check for.
     */
    ScriptableDataProtocolEditorForVSM vsmEditor = null;

    private String updateRequestScript;
    private String updateResponseScript;
    private String updateTransientResponseScript;

    /**
     * Each default template starts with a %language% line naming ScriptExecHandler's default
     * language, followed by a resource-bundle body; all three are built once, when the class
     * loads.
     */
    @NonNls
    private static final String defaultRequestScript = ("%" + ScriptExecHandler.getDefaultLanguage() + "%\n")
            + ModuleVSE.resources.get("ScriptableDPH.Request.default.script");


    @NonNls
    private static final String defaultResponseScript = "%" + ScriptExecHandler.getDefaultLanguage() + "%\n"
            + ModuleVSE.resources.get("ScriptableDPH.Response.default.script");

    @NonNls
    private static final String defaultTransientResponseScript = "%" + ScriptExecHandler.getDefaultLanguage() + "%\n"
            + ModuleVSE.resources.get("ScriptableDPH.TransientResponse.default.script");

}
