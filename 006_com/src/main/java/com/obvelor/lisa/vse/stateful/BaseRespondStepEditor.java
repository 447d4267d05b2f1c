/*
 * Swing editor shared by respond steps: display builds the components on its first call and then
 * loads the step's settings, and save writes them back to the step. The editor listens to its own
 * text field, list and buttons, and every event ends in crossVerify, which enables Add only for a
 * non-blank name not already listed and Remove only while something is selected. Subclasses supply
 * a title resource name and may supply an extra component placed to the right of the
 * session-property block.
 */
package com.obvelor.lisa.vse.stateful;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class BaseRespondStepEditor extends CustomEditor implements ListSelectionListener, DocumentListener, ActionListener
{
    private static final Log log = LogFactory.getLog(BaseRespondStepEditor.class.getName());

    private PrefillCombo      responseListProperty;
    private NodeListDropdown  onExceptionStep;
    private DefaultListModel  sessionPropertiesModel;
    private JTextField        sessionProperty;
    private JList             sessionPropertiesList;
    private JButton           addSessionProperty;
    private JButton           removeSessionProperties;

    protected abstract String getTitleResourceName();

    protected void display(BaseRespondStep s)
    {
        // A null combo marks the first display, so components are built once and reused
        // afterwards.
        if (responseListProperty == null)
            setup(s);

        responseListProperty.setText(s.getResponseListProperty());
        
        // Fills the on-exception dropdown with the test case's nodes, which requires the
        // controller to be a TestNodeInfo.
        onExceptionStep.setList(((TestNodeInfo)getController()).getTestCaseInfo().getNodes());
        onExceptionStep.setCurrElement(StrUtil.safeString(s.getOnError()));

        // Cleared before reloading so that repeated displays do not duplicate names.
        sessionPropertiesModel.clear();
        for (String name : s.getSessionProperties()) {
            sessionPropertiesModel.addElement(name);
        }
    }

    protected void setup(BaseRespondStep s)
    {
        setLayout(new ExpressionLayout());
        setBorder(BorderFactory.createEmptyBorder(4, 4, 0, 4));

        // The combo is prefilled from the step's response property key and the JVM system
        // properties.
        responseListProperty = new PrefillCombo(s.getResponsePropertyKey(), System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), true, null);
        onExceptionStep = new NodeListDropdown(false, true);
        sessionProperty = new JTextField(16);
        sessionPropertiesModel = new DefaultListModel();
        sessionPropertiesList = new JList(sessionPropertiesModel);
        addSessionProperty = new JButton(ModuleLegacy.resources.get("vse.base.respond.editor.add"));
        removeSessionProperties = new JButton(ModuleLegacy.resources.get("vse.base.respond.editor.remove"));
            
        responseListProperty.setWidth(10);
        
        // ExpressionLayout constraints refer to other components by name: the two labels take the
        // wider label's width, and each field stretches to the parent's right edge.
        add(new JLabel(ModuleLegacy.resources.get("vse.base.respond.editor.response.list"), SwingConstants.RIGHT), "name = 'rll'; w = max(w, oel.w); h = max(h, rl.h)");
        add(responseListProperty.getComponent(), "name = 'rl'; x = rll.rx + 4; y = rll.y; place: rx = parent.rx");
        add(new JLabel(ModuleLegacy.resources.get("vse.base.respond.editor.on.exception"), SwingConstants.RIGHT), "name = 'oel'; y = rll.by + 4; w = rll.w; h = max(h, oe.h)");
        add(onExceptionStep, "name = 'oe'; x = oel.rx + 4; y = oel.y; h = oel.h; place: rx = parent.rx");
        add(ClientUtils.getTitlePanel(ModuleLegacy.resources.get("vse.base.respond.editor.sess.props")), "name = 'spTitle'; y = oe.by + 4; w = max(w, " +
                        "max(sp.w, spList.w) + max(add.w, remove.w) + 4)");
        add(sessionProperty, "name = 'sp'; y = spTitle.by + 3; w = spTitle.w - max(add.w, remove.w) - 4");
        // The list is the part that grows, down to the parent's bottom edge.
        add(new JScrollPane(sessionPropertiesList), "name = 'spList'; y = sp.by + 2; rx = sp.rx; place: by = parent.by");
        add(addSessionProperty, "name = 'add'; w = max(w, remove.w); x = spTitle.rx - w; y = spTitle.by + 3");
        add(removeSessionProperties, "name = 'remove'; x = add.x; y = add.by + 2; w = add.w");

        JComponent customComps = getCenterComponent();
        if (customComps != null) {
            add(customComps, "name = 'cemter'; x = spTitle.rx + 4; y = spTitle.y; place: rx = parent.rx; by = parent.by");
        }
        // Sets the initial button states before the listeners are attached.
        crossVerify();

        // setup listeners
        sessionProperty.getDocument().addDocumentListener(this);
        sessionProperty.addActionListener(this);
        sessionPropertiesList.addListSelectionListener(this);
        addSessionProperty.addActionListener(this);
        removeSessionProperties.addActionListener(this);

        SwingMisc.repaintContainer(this);
    }

    protected JComponent getCenterComponent() {
        return null;
    }

    private void crossVerify()
    {
        // Example: the text " id " is trimmed to "id"; if the model already holds "id", the name
        // is blanked and Add is disabled.
        String ss = sessionProperty.getText().trim();
        for (int loop = 0; loop < sessionPropertiesModel.getSize(); loop++) {
            if (ss.equals(sessionPropertiesModel.getElementAt(loop))) {
                ss = "";
                break;
            }
        }
        addSessionProperty.setEnabled(ss.length() > 0);
        removeSessionProperties.setEnabled(sessionPropertiesList.getSelectedIndex() >= 0);
    }

    public void valueChanged(ListSelectionEvent e)
    {
        // Skips intermediate events while a selection is still changing.
        if (!e.getValueIsAdjusting()) {
            crossVerify();
        }
    }

    public void changedUpdate(DocumentEvent e)
    {
        crossVerify();
    }

    public void insertUpdate(DocumentEvent e)
    {
        crossVerify();
    }

    public void removeUpdate(DocumentEvent e)
    {
        crossVerify();
    }

    public void actionPerformed(ActionEvent e)
    {
        Object src = e.getSource();
        // Pressing Enter in the text field acts like Add; crossVerify runs first, so a blank or
        // duplicate name is never added.
        if ((src == sessionProperty) || (src == addSessionProperty))
        {
            crossVerify();
            if (addSessionProperty.isEnabled()) {
                addNewName();
            }
        }
        else if (src == removeSessionProperties) {
            removeSelectedNames();
        }
        // Re-run after adding or removing so the buttons match the cleared field and the emptied
        // selection.
        crossVerify();
    }

    private void addNewName()
    {
        sessionPropertiesModel.addElement(sessionProperty.getText().trim());
        // Clearing the field fires document events, which run crossVerify again.
        sessionProperty.setText(null);
    }

    private void removeSelectedNames()
    {
        int[] indx = sessionPropertiesList.getSelectedIndices();
        // Removes from the highest index down so that earlier removals do not shift the remaining
        // indices; for a selection of 1 and 3, index 3 goes first, then 1.
        for (int loop = indx.length - 1; loop >= 0; loop--) {
            sessionPropertiesModel.remove(indx[loop]);
        }
    }

    /**
     * Returns null when valid, otherwise the message for the first problem found: an empty
     * response-list name is checked before the exception step.
     */
    public String isEditorValid()
    {
        if (StrUtil.isEmpty(responseListProperty.getText())) {
            return ModuleLegacy.resources.get("vse.base.respond.editor.bad.response.list");
        }
        if (!onExceptionStep.isNodeValid()) {
            return ModuleLegacy.resources.get("vse.base.respond.editor.bad.on.exception");
        }
        return null;
    }

    protected void save(BaseRespondStep s)
    {
        s.setResponseListProperty(responseListProperty.getText());
        s.setOnError(onExceptionStep.getCurrentNodeName());
        List<String> names = s.getSessionProperties();
        // Replaces the step's list contents in place, in the model's order.
        names.clear();
        for (int loop = 0; loop < sessionPropertiesModel.getSize(); loop++) {
            names.add(sessionPropertiesModel.getElementAt(loop).toString());
        }
    }
}
