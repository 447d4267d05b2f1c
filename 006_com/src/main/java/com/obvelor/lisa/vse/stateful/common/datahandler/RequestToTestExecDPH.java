package com.obvelor.lisa.vse.stateful.common.datahandler;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.Controller;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocol;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.lisa.vse.stateful.recorder.WizardPhase;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JPanel;

import org.w3c.dom.Element;

/**
 * An implementation of the DataProtocolHandler interface to handle the copying of
 * a request onto the TestExec object. This is for use with the session recorder.
 */
public final class RequestToTestExecDPH extends DataProtocol
{
    /**
     * Element names in the persisted XML. Changing any of them stops existing saved configurations
     * from loading.
     */
    private static final String OP_TAG = "opTarget";
    private static final String ARG_TAG = "argTarget";
    private static final String ATTR_TAG = "attrTarget";
    private static final String MD_TAG = "mdTarget";
    private static final String BODY_TAG = "bodyTarget";
    @NonNls
    private static final String PREFIX_ATTR = "prefix";
    @NonNls
    private static final String SUFFIX_ATTR = "suffix";

    private String operationTarget = null;
    /**
     * By default only arguments are copied, each under the prefix "request_". For example,
     * argument "id" becomes state key "request_id". The other targets are off until configured.
     */
    private ListConverter argumentsTarget = new ListConverter("request_", null); //$NON-NLS-1$
    private ListConverter attributesTarget = null;
    private ListConverter metaDataTarget = null;
    private String bodyTarget = null;
    private RTTEDPHEditor editor;
	
    /**
     * Construct a new RequestToTestExecDPH.
     */
    public RequestToTestExecDPH() {
        super();
    }

    /**
     * Get the name of the operation target.
     * @return The target name.
     */
    public String getOperationTarget() {
        return this.operationTarget;
    }

    /**
     * Set the name of the operation target.
     * @param newTarget The new target name.
     */
    public void setOperationTarget(String newTarget) {
        this.operationTarget = newTarget;
    }

    /**
     * Get the converter for argument targets.
     * @return The converter.
     */
    public ListConverter getArgumentsTarget() {
        return this.argumentsTarget;
    }

    /**
     * Set the new argument target converter.
     * @param newTarget The new target.
     */
    public void setArgumentsTarget(ListConverter newTarget) {
        this.argumentsTarget = newTarget;
    }

    /**
     * Get the converter for attribute targets.
     * @return The converter.
     */
    public ListConverter getAttributesTarget() {
        return this.attributesTarget;
    }

    /**
     * Set the new attribute target converter.
     * @param newTarget The new target.
     */
    public void setAttributesTarget(ListConverter newTarget) {
        this.attributesTarget = newTarget;
    }

    /**
     * Get the converter for metadata targets.
     * @return The converter.
     */
    public ListConverter getMetaDataTarget() {
        return this.metaDataTarget;
    }

    /**
     * Set the new metadata target converter.
     * @param newTarget The new target.
     */
    public void setMetaDataTarget(ListConverter newTarget) {
        this.metaDataTarget = newTarget;
    }

    /**
     * Get the state value for the request body.
     * @return The value name.
     */
    public String getBodyTarget() {
        return this.bodyTarget;
    }

    /**
     * Set the new request body state value name.
     * @param newTarget The new value name.
     */
    public void setBodyTarget(String newTarget) {
        this.bodyTarget = newTarget;
    }

    /*
     * DataProtocolHandler abstract methods -------------------------------------------
     */
    /**
     * Get the wizard steps to configure the data protocol handler.
     * @param wizard The recording wizard.
     * @param phase The phase of the wizard that will run the panel.
     * @return The list of wizard panels, or null if there are none for this phase.
     */
    @Override
    public WizardStep[] getWizardSteps(RecordingWizard wizard, WizardPhase phase) {
        // A panel is offered only for the configuration phase.
        if (phase == WizardPhase.CONFIGURATION)
            return new WizardStep[] { new RTTEDPHWizardPanel(wizard, this) };
        return null;
    }
	
    /**
     * Update the request just before it is sent out.
     * @param testExec The test execution to update.
     * @param request The request being used to create the transaction.
     */
    @Override
    public void updateRequest(TestExec testExec, Request request) {
        // Each part of the request is copied only when its target is set; a null target skips that
        // part.
        if (this.operationTarget != null)
            testExec.setStateValue(this.operationTarget, request.getOperation());
        if (this.argumentsTarget != null)
            this.argumentsTarget.copy(request.getArguments(), testExec);
        if (this.attributesTarget != null)
            this.attributesTarget.copy(request.getAttributes(), testExec);
        if (this.metaDataTarget != null)
            this.metaDataTarget.copy(request.getMetaData(), testExec);
        if (this.bodyTarget != null)
            testExec.setStateValue(this.bodyTarget, request.getBodyText());
    }
	
    /**
     * Allow the DataProtocol to provide an implementation of the fundamental
     * JPanel so that the user can modify the implementation. If null is returned,
     * then the editor should assume that custom editors are not allowed.
     * @param editor The editor that controls this implementation. May be null
     * if running in non-GUI mode.
     * @return The JPanel that implements editing of this object, or null if
     * this kind of DataProtocol does not allow custom editing.
     */
    @Override
    public JPanel getCustomEditor(Controller editor) {
        // The editor is created on first request and then reused. Until then, isEditorValid
        // reports valid and save does nothing.
        if (this.editor == null)
            this.editor = new RTTEDPHEditor(this);
        return this.editor;
    }

    /**
     * Validate the data in the custom panel. If valid, this returns null.
     * Otherwise it returns a suitable error message to place in a dialog.
     * @return Null if the data is valid, else a nice error message.
     */
    @Override
    public String isEditorValid() {
        return this.editor == null ? null : this.editor.isEditorValid();
    }

    /**
     * Save the changed data, since it has already been validated.
     */
    @Override
    public void save() {
        if (this.editor != null)
            this.editor.save();
    }
	
    /**
     * Initialize the object from XML. This will be called if and only if the
     * subelement is not <i>empty</i>.
     * @param sub The sub DOM Element that contains our XML.
     */
    @Override
    public void initialize(Element sub) {
        // A missing arg element sets argumentsTarget to null, replacing the "request_" default, so
        // arguments are not copied.
        Element arg = XMLUtils.findChildElement(sub, ARG_TAG);
        Element attr = XMLUtils.findChildElement(sub, ATTR_TAG);
        Element md = XMLUtils.findChildElement(sub, MD_TAG);

        this.operationTarget = XMLUtils.findChildGetItsText(sub, OP_TAG);
        this.argumentsTarget = arg == null ? null : new ListConverter(arg);
        this.attributesTarget = attr == null ? null : new ListConverter(attr);
        this.metaDataTarget = md == null ? null : new ListConverter(md);
        this.bodyTarget = XMLUtils.findChildGetItsText(sub, BODY_TAG);
    }

    /**
     * Write the subXML to the given PrintWriter. This XML will be wrapped
     * inside the <requestDataHandler class=".." > tag automatically by a caller.
     * If you have no subXML, do not write an empty tag. It will automatically
     * be turned into an empty <requestDataHandler class="..." /> tag.
     * @param out The PrintWriter to use for writing XML.
     */
    @Override
    public void writeSubXML(PrintWriter out) {
        // Null targets are not written. On reading back, initialize turns the absent elements into
        // null again, so the two stay consistent.
        super.writeSubXML(out);
        if (this.operationTarget != null)
            XMLUtils.streamTagAndChild(out, OP_TAG, this.operationTarget);
        if (this.argumentsTarget != null)
            this.argumentsTarget.writeXML(out, ARG_TAG);
        if (this.attributesTarget != null)
            this.attributesTarget.writeXML(out, ATTR_TAG);
        if (this.metaDataTarget != null)
            this.metaDataTarget.writeXML(out, MD_TAG);
        if (this.bodyTarget != null)
            XMLUtils.streamTagAndChild(out, BODY_TAG, this.bodyTarget);
    }
	
    /**
     * A simple converter for attributes, arguments, and metadata.
     */
    public static final class ListConverter
    {
        private String prefix;
        private String suffix;

        ListConverter(Element sub) {
            // A DOM getAttribute call returns an empty string for an absent attribute. The prefix
            // or suffix then becomes empty rather than null, and adding it leaves the key
            // unchanged.
            this.prefix = sub.getAttribute(PREFIX_ATTR);
            this.suffix = sub.getAttribute(SUFFIX_ATTR);
        }
	
        /**
         * Construct a new list converter.
         * @param prefix The prefix to attach to the key name. If this is empty
         * or null, no prefix is attached.
         * @param suffix The suffix to attach to the key name. If this is empty
         * or null, no suffix is attached.
         */
        public ListConverter(String prefix, String suffix) {
            this.prefix = prefix;
            this.suffix = suffix;
        }
	
        /**
         * Get the prefix to attach to new state items.
         * @return The prefix.
         */
        public String getPrefix() {
            return this.prefix;
        }
	
        /**
         * Get the suffix to attach to new state items.
         * @return The suffix.
         */
        public String getSuffix() {
            return this.suffix;
        }

        void copy(ParameterList params, TestExec testExec) {
            Iterator i = params.iterator();
		
            while (i.hasNext()) {
                Parameter p = (Parameter)i.next();
                String key = p.getKey();
			
                // The prefix goes before the key and the suffix after it. For example, prefix
                // "request_", key "id" and suffix "_x" give "request_id_x".
                if (this.prefix != null)
                    key = this.prefix + key;
                if (this.suffix != null)
                    key = key + this.suffix;
                testExec.setStateValue(key, p.getValue());
            }
        }
		
        void writeXML(PrintWriter out, String tag) {
            // Insertion order keeps prefix ahead of suffix in the written tag. Null parts are left
            // out.
            Map<String, String> attrs = new LinkedHashMap<>();
			
            if (this.prefix != null)
                attrs.put(PREFIX_ATTR, this.prefix);
            if (this.suffix != null)
                attrs.put(SUFFIX_ATTR, this.suffix);
            // The element carries only attributes; no child content is written.
            XMLUtils.streamOpenTag(out, tag, attrs, false);
            out.println();
        }		
    }
}
