/*
 * Applies the configured request data actions to requests. updateRequest runs each action in list
 * order, then, for each data type named by a KEEP source, removes every parameter of that type
 * that no action named. initialize loads actions either from an encoded DataProtocolParameters
 * list or from an actions element with one action child per entry, and writeSubXML writes only the
 * second form. The custom editor is created once and shares the actions list, so table edits take
 * effect here without being copied back.
 */
package com.obvelor.lisa.vse.stateful.common.datahandler;

import com.obvelor.lisa.editor.Controller;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocol;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.lisa.vse.stateful.recorder.WizardPhase;
import com.obvelor.util.Base64;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLObjectSerialization;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JPanel;

import org.w3c.dom.Element;

/**
 * The Request Data Manager protocol handler.
 */
public final class RequestDataManagerProtocolHandler extends DataProtocol {

    static final String ACTIONS_PARAMETER = ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.RequestDataManagerProtocolHandler.str.0");
    private static final String ACTIONS_TAG = "actions";
    private static final String ACTION_TAG = "action";

    private static List<RequestDataAction> getActionList(ParameterList parameters) {
        Parameter actionsParameter = parameters.getParameter(ACTIONS_PARAMETER);
        String value = (actionsParameter == null ? null : actionsParameter.getValue());
        if(value == null) {
            return new ArrayList<RequestDataAction>();
        }
        // base64 conversion:
        value = new String(Base64.decodeAndUnzip(value));
        return (List<RequestDataAction>) XMLObjectSerialization.xmlToObject(value);
    }

    private List<RequestDataAction> actions = new ArrayList<RequestDataAction>();
    private RequestDataManagerEditor editor;

    List<RequestDataAction> getActionList() {
        return actions;
    }

    void setActionList(List<RequestDataAction> actions) {
        this.actions = actions;
    }

    @Override
    public WizardStep[] getWizardSteps(RecordingWizard wizard, WizardPhase phase) {
        if(phase == WizardPhase.SESSION_ID) {
            // Only the SESSION_ID phase adds a wizard panel; other phases add none.
            return new WizardStep[] { new RequestDataManagerWizardPanel(wizard, this) };
        }
        return null;
    }

    @Override
    public void updateRequest(Request request) {
        if (this.actions != null) {
            Map<RequestDataAction.DataType,List<String>> items = new HashMap<RequestDataAction.DataType,List<String>>();
            Set<RequestDataAction.DataType> types = new HashSet<RequestDataAction.DataType>();
            for (RequestDataAction action : this.actions) {
                RequestDataAction.DataItem item = action.applyUpdate(request);
                if (item != null && item.needsName()) {
                    // The prefix records the regex flag for clearTheUnkept: a pattern "sess.*" is
                    // stored as "1sess.*" and a plain "id" as ".id". MOVE and COPY targets are
                    // recorded too, so a KEEP of the same type does not remove them.
                    String name = (action.isUseRegex() ? "1" : ".") + item.getName();
                    List<String> list = items.get(item.getType());
                    if (list == null) {
                        items.put(item.getType(), list = new ArrayList<String>());
                    }
                    list.add(name);
                    // Only KEEP actions trigger clearing of their source's type.
                    if (action.getAction() == RequestDataAction.Action.KEEP) {
                        types.add(action.getSource().getType());
                    }
                }
            }
            for (RequestDataAction.DataType type : types) {
                this.clearTheUnkept(request, type, items.get(type));
            }
        }
    }

    private void clearTheUnkept(Request pRequest, RequestDataAction.DataType pType, List<String> items) {
        ParameterList pl = RequestDataAction.getParameters(pRequest, pType);
        for(String key : pl.getKeyArray()) {
            // Each key is deleted unless at least one recorded name matches it, exactly or as a
            // pattern.
            boolean delete = true;
            for(String name : items) {
                boolean useRegex = ('1' == name.charAt(0));
                name = name.substring(1);
                if(RequestDataAction.isMatch(key, name, useRegex)) {
                    delete = false;
                    break;
                }
            }
            if(delete) pl.removeParameter(key);
        }
    }

    @Override
    public JPanel getCustomEditor(Controller controller) {
        if(this.editor == null) {
            // Built lazily around the same list object, so table edits change this handler's
            // actions.
            this.editor = new RequestDataManagerEditor(this.actions);
        }
        return this.editor;
    }

    @Override
    public String isEditorValid() {
        // Returns null until the editor has been opened.
        return (this.editor == null ? null : this.editor.isEditorValid());
    }

    //LISA OVERRIDES
    @Override
    public void initialize(Element pElement) {
        // Two input forms are accepted; the DataProtocolParameters text is a parameter list that
        // carries the encoded actions.
        if ("DataProtocolParameters".equals(pElement.getTagName())) {
            ParameterList pl = new ParameterList(XMLUtils.getChildText(pElement));
            this.actions = getActionList(pl);
        }
        else {
            Element parentEl = XMLUtils.findChildElement(pElement, ACTIONS_TAG);
            if(parentEl != null) {
                Element[] elements = XMLUtils.findChildElements(parentEl, ACTION_TAG);
                for(Element el : elements) {
                    // Parsed actions are appended to the current list, which is not cleared first.
                    this.actions.add(RDMSupport.parseActionString(XMLUtils.getChildText(el)));
                }
            }
        }
    }

    @Override
    public void writeSubXML(PrintWriter pOut) {
        super.writeSubXML(pOut);
        // A null or empty list writes no actions element.
        if (this.actions != null && this.actions.size() > 0) {
            XMLUtils.streamOpenTag(pOut, ACTIONS_TAG);
            for (RequestDataAction rda : this.actions) {
                XMLUtils.streamTagAndChild(pOut, ACTION_TAG, RDMSupport.toString(rda));
            }
            XMLUtils.streamCloseTag(pOut, ACTIONS_TAG);
        }
    }
}
