/*
 * A Swing panel that edits an assertion controller: its name, whether it fires when true or false,
 * the step it leads to, and its log text. Controls and their ExpressionLayout constraints are
 * built once in setup, in a compact or a large arrangement chosen by ri.isEditorCompact().
 * display() copies the controller's values into the controls. save() writes them back, as do the
 * focus and action listeners, and name and step changes fire "ObjectNameProperty" and
 * "StepReferenceProperty" property changes. When the controller's assertion supports design-time
 * execution, a run button rebuilds the assertion from the controller's XML and runs it against the
 * owning step's recorded response.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.model.ObjectNameChangeListener;
import com.obvelor.lisa.editor.model.StepReferenceChangeListener;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.Assertion;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.lisa.test.StepConnectionType;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.swing.controls.ComboUtils;
import com.obvelor.util.swing.controls.ITKOTextField;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.StringReader;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class AssertBaseInfoEditor extends JPanel implements ObjectNameChangeListener, StepReferenceChangeListener {
    /**
     * Compact constraints stack the rows vertically. Each label sits 4 pixels below the previous
     * label's bottom, and every label takes nameL's width, which is the widest of the four labels,
     * so the fields to their right start at one x.
     */
    private static final String NAMEL_COMPACT = "name = 'nameL'; w = max(w, ifL.w, thenL.w, logL.w); h = max(h, name.h)";
    private static final String NAME_COMPACT = "name = 'name'; x = nameL.rx + 4; h = nameL.h; place: rx = parent.rx - nameUpdate.w - 4";
    private static final String NAME_UPDATE_COMPACT = "name = 'nameUpdate'; x = name.rx + 4; place: rx = parent.rx; y = name.y + ((nameL.h - h)/2)";
    private static final String IFL_COMPACT = "name = 'ifL'; y = nameL.by + 4; w = nameL.w; h = max(h, if.h)";
    private static final String IF_COMPACT = "name = 'if'; x = ifL.rx + 4; y = ifL.y; h = ifL.h; place: rx = parent.rx";
    private static final String THENL_COMPACT = "name = 'thenL'; y = ifL.by + 4; w = nameL.w; h = max(h, then.h)";
    private static final String THEN_COMPACT = "name = 'then'; x = thenL.rx + 4; y = thenL.y; h = thenL.h; place: rx = parent.rx";
    private static final String LOGL_COMPACT = "name = 'logL'; y = thenL.by + 4; w = nameL.w; h = max(h, log.h)";
    /**
     * Large constraints put name, if and then on one row with nameL's height as the tallest of
     * them. The right-hand controls are placed leftward from the parent's right edge: then at
     * parent.rx - w, thenL just left of then, and so on. The log row goes below.
     */
    private static final String NAMEL_LARGE = "name = 'nameL'; w = max(w, logL.w); h = max(h, name.h, ifL.h, if.h, thenL.h, then.h)";
    private static final String NAME_LARGE = "name = 'name'; x = nameL.rx + 4; h = nameL.h; place: rx = ifL.x - 8 - nameUpdate.w - 4";
    private static final String NAME_UPDATE_LARGE = "name = 'nameUpdate'; x = name.rx + 4; place: rx = ifL.x - 8; y = name.y + ((nameL.h - h)/2)";
    private static final String IFL_LARGE = "name = 'ifL'; h = nameL.h; size: x = name.rx + 8; place: x = if.x - w - 4";
    private static final String IF_LARGE = "name = 'if'; h = nameL.h; size: x = ifL.rx + 4; place: x = thenL.x - w - 4";
    private static final String THENL_LARGE = "name = 'thenL'; h = nameL.h; size: x = if.rx + 4; place: x = then.x - w - 4";
    private static final String THEN_LARGE = "name = 'then'; h = nameL.h; size: x = thenL.rx + 4; place: x = parent.rx - w";
    private static final String LOGL_LARGE = "name = 'logL'; y = nameL.by + 4; w = nameL.w; h = max(h, log.h)";
    /**
     * Shared by both arrangements, so the log field always fills the rest of its row.
     */
    private static final String LOG = "name = 'log'; x = logL.rx + 4; y = logL.y; h = logL.h; place: rx = parent.rx";
    protected static Log cat = LogFactory.getLog("com.obvelor.lisa.editor.AssertBaseInfoEditor");
    private TestCaseInfo tc;
    private AssertControllerBase ri;
    private NodeListDropdown then;
    private JTextField nameTF;
    private JButton nameUpdate;
    private JTextField logTF;
    private JButton execAssertionB;
    private JComboBox assertList;
    /** Set while the "then" dropdown is filled programmatically, so its changes are not saved back. */
    private boolean thenIsAdjusting;
    /**
     * When non-null, this replaces the default executeAssertion handler on the run button.
     */
    private ActionListener testExecListener;

    public AssertBaseInfoEditor(AssertControllerBase ri) {
        this.ri = ri;
        tc = ri.getTestCaseInfo();
        setup();
    }

    public AssertBaseInfoEditor(AssertControllerBase ri, ActionListener testExecListener) {
        this.testExecListener = testExecListener;
        this.ri = ri;
        tc = ri.getTestCaseInfo();
        setup();
    }

    /**
     * nameUpdate must exist before the document listener on nameTF is added, because that listener
     * calls checkNameAgainstGenerated, which touches nameUpdate.
     */
    private void setup() {
        setLayout(new ExpressionLayout());
        String[] assertTitles = new String[]{
                ModuleCore.resources.get("autogen.editor.AssertBaseInfoEditor.str.0", new String[0]), ModuleCore.resources.get("autogen.editor.AssertBaseInfoEditor.str.1", new String[0])
        };
        boolean cpt = ri.isEditorCompact();
        nameTF = new JTextField();
        nameUpdate = ButtonManager.makeIconButton("", ModuleCore.resources.getIcon("autogen.editor.model.BasicStepInfoEditor.str.18", new Object[0]), "updateName");
        nameUpdate.setVisible(false);
        nameUpdate.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Replaces the text with a unique form of the generated name, saves it at once and
                // hides the button again.
                nameTF.setText(ri.createUniqueName(ri.generateName()));
                saveName();
                nameUpdate.setVisible(false);
            }
        });
        nameTF.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                checkNameAgainstGenerated();
            }

            public void removeUpdate(DocumentEvent e) {
                checkNameAgainstGenerated();
            }

            public void changedUpdate(DocumentEvent e) {
                checkNameAgainstGenerated();
            }
        });
        then = new NodeListDropdown(false, false);
        int sz = then.getPreferredWidth();
        // Keeps the step dropdown at least 210 pixels wide even if its own preferred width is
        // smaller.
        then.setPreferredWidth(Math.max(210, sz));
        logTF = new ITKOTextField(25);
        assertList = new JComboBox(assertTitles);
        // Index 0 means assert-true and index 1 assert-false; display() and isAssertTrue() both
        // rely on this order.
        assertList.setSelectedItem(assertTitles[0]);
        add(new JLabel(ModuleLegacy.resources.get("editor.resulted.nameL", new String[0]), 4), cpt ? NAMEL_COMPACT : NAMEL_LARGE);
        add(nameTF, cpt ? NAME_COMPACT : NAME_LARGE);
        add(nameUpdate, cpt ? NAME_UPDATE_COMPACT : NAME_UPDATE_LARGE);
        add(new JLabel(ModuleLegacy.resources.get("editor.resulted.ifL", new String[0]), 4), cpt ? IFL_COMPACT : IFL_LARGE);
        add(assertList, cpt ? IF_COMPACT : IF_LARGE);
        add(new JLabel(ModuleLegacy.resources.get("editor.resulted.assertrueL", new String[0]), 4), cpt ? THENL_COMPACT : THENL_LARGE);
        add(then.getComboBox(), cpt ? THEN_COMPACT : THEN_LARGE);
        add(new JLabel(ModuleLegacy.resources.get("editor.resulted.logL", new String[0]), 4), cpt ? LOGL_COMPACT : LOGL_LARGE);
        add(logTF, LOG);
        // A throwaway Assertion is built only to ask whether it can run at design time. If
        // building it fails, getAssertion shows an error and returns null, and no run button is
        // added.
        Assertion assertion = getAssertion();
        if (null != assertion && assertion.supportsDesignTimeExecution()) {
            execAssertionB = new JButton(ModuleLegacy.resources.get("editor.assertbase.execAssertionButton", new String[0]));
            add(execAssertionB, "name = 'run'; y = logL.by + 4; place: x = (parent.w - w) / 2");
            execAssertionB.addActionListener(testExecListener != null ? testExecListener : new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    executeAssertion();
                }
            });
        }
        // The name is saved when focus leaves the field, not on every keystroke.
        nameTF.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                saveName();
            }
        });
        // Dropdown changes are saved immediately unless the list is being filled from code.
        then.getComboBox().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (!thenIsAdjusting) {
                    saveThenStep();
                }
            }
        });
        if (cpt) {
            setBorder(BorderFactory.createEmptyBorder(2, 4, 0, 4));
        }
    }

    protected void removeRunAssertButton() {
        remove(execAssertionB);
    }

    /**
     * Checks run in order (empty name, duplicate name, invalid step), and only the first failure's
     * message is returned; null means the editor is valid.
     */
    public String isEditorValid() {
        if (nameTF.getText().length() < 1) {
            return ModuleLegacy.resources.get("editor.resulted.neednameMsg", new String[0]);
        }
        if (isDuplicate()) {
            return ModuleLegacy.resources.get("editor.assertion.errMsg", new String[0]);
        }
        if (!then.isNodeValid()) {
            return ModuleLegacy.resources.get("editor.resulted.badthenMsg", new String[0]);
        }
        return null;
    }

    public boolean isDuplicate() {
        // With no owning test node, the assertions of the whole test case are searched; otherwise
        // those in the node's results.
        List asserts = ri.getTestNode() == null ? ri.getTestCaseInfo().getAssertions() : ri.getTestNode().results;
        String newName = nameTF.getText().trim();
        for (Iterator iter = asserts.iterator(); iter.hasNext(); ) {
            Controller ctrl = (Controller)iter.next();
            // The controller being edited is skipped, so keeping its current name never counts as
            // a duplicate.
            if (ctrl.equals(ri)) {
            } else if (newName.equals(ctrl.getElementName())) {
                return true;
            }
        }
        return false;
    }

    public void display() {
        // The name field is sized to fit the current name but never below 150 pixels wide; a fit
        // width of 90 becomes 150.
        Dimension d = ComboUtils.getFitsStringDimension(ri.getName(), 10);
        if (d.width < 150) {
            d.width = 150;
        }
        nameTF.setPreferredSize(d);
        setNameTF(ri.getName());
        if (ri.isAssertTrue()) {
            assertList.setSelectedIndex(0);
        } else {
            assertList.setSelectedIndex(1);
        }
        logTF.setText(ri.getLog());
        // The flag is cleared in finally so a failure while filling the list cannot leave dropdown
        // saving switched off.
        thenIsAdjusting = true;
        try {
            then.setList(tc.getNodes());
            then.setCurrentNodeName(ri.getThen());
        } finally {
            thenIsAdjusting = false;
        }
    }

    private void setNameTF(String nm) {
        nameTF.setText(nm);
        checkNameAgainstGenerated();
    }

    // Offers the update button when the entered name no longer matches the generated one.
    private void checkNameAgainstGenerated() {
        String generatedName = ri.generateName();
        // Compares the generated name against the text with its unique-name form reduced to a base
        // by ControllerBase.
        if (!ControllerBase.getBaseCalculatedNameFromUniqueName(nameTF.getText()).equals(generatedName)) {
            nameUpdate.setVisible(true);
            nameUpdate.setToolTipText(ModuleCore.resources.get("autogen.editor.model.BasicStepInfoEditor.str.17", new String[]{
                    generatedName
            }));
        } else {
            nameUpdate.setVisible(false);
        }
    }

    /**
     * The step choice is not written here; it is saved by the dropdown's action listener.
     */
    public void save() {
        saveName();
        ri.setLog(logTF.getText());
        ri.setAssertTrue(isAssertTrue());
    }

    /**
     * Returns true only when the first entry is selected.
     */
    public boolean isAssertTrue() {
        if (assertList.getSelectedIndex() == 0) {
            return true;
        } else {
            return false;
        }
    }

    private void saveName() {
        String oldName = ri.getName();
        String newName = nameTF.getText().trim();
        // An empty or duplicate name is rejected without a message by falling back to the old
        // name.
        if (newName.length() == 0) {
            newName = oldName;
        } else if (isDuplicate()) {
            newName = oldName;
        }
        // Renaming and the property change happen only when the name actually differs.
        if (!newName.equals(oldName)) {
            ri.renameElement(newName);
            firePropertyChange("ObjectNameProperty", oldName, newName);
        }
    }

    private void saveThenStep() {
        String oldThen = ri.getThen();
        String newThen = then.getCurrentNodeName();
        // A change is saved when the old value is empty and the new one is not, or when the old
        // value is non-empty and differs. For example, "" to null saves nothing, while "A" to null
        // saves null.
        if ((StrUtil.isEmpty(oldThen) && !StrUtil.isEmpty(newThen)) || (!StrUtil.isEmpty(oldThen) && !oldThen.equals(newThen))) {
            ri.setThen(newThen);
            firePropertyChange("StepReferenceProperty", oldThen, newThen);
        }
    }

    public void objectNameChanged(String oldName, Controller givenCtrl) {
        // Only reacts when the renamed controller is the one this panel edits.
        if (ri.equals(givenCtrl)) {
            setNameTF(ri.getElementName());
        }
    }

    public void stepReferenceChanged(StepConnection conn, String s) {
        // Only assertion connections whose source is this controller are reloaded, under the
        // adjusting flag so no save fires back.
        if ((conn.getType() == StepConnectionType.ASSERTION)) {
            if (conn.getSourceObject().equals(ri.getElementName())) {
                thenIsAdjusting = true;
                then.setCurrentNodeName(ri.getThen());
                thenIsAdjusting = false;
            }
        }
    }

    private Assertion getAssertion() {
        try {
            if (null == ri) {
                return null;
            }
            // A null name is replaced by "temp" so the assertion can still be built.
            if (ri.getName() == null) {
                return Assertion.makeResult(ri.getType(), "temp", ri.getLog(), ri.isAssertTrue(), ri.getThen());
            } else {
                return Assertion.makeResult(ri.getType(), ri.getName(), ri.getLog(), ri.isAssertTrue(), ri.getThen());
            }
        } catch (Exception ex) {
            LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("gui.assertbase.ui.exec.notsupported.title", new String[0]), ModuleLegacy.resources.get("gui.assertbase.ui.exec.notsupported.msg", new String[0]), ex);
            return null;
        }
    }

    /**
     * Runs in order: require an owning step, validate this panel, save it, validate the full
     * editor, require a recorded response for the step, save the full editor, then build and
     * execute. Each failed check shows a message and stops.
     */
    protected void executeAssertion() {
        if (ri.getTestNode() == null) {
            LisaGuiPanel.infoMsg(this, ModuleCore.resources.get("autogen.editor.AssertBaseInfoEditor.str.5", new String[0]), ModuleCore.resources.get("autogen.editor.AssertBaseInfoEditor.str.6", new String[0]));
            return;
        }
        String emsg = isEditorValid();
        if (emsg != null) {
            LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("gui.assertbase.ui.exec.notsupported.title", new String[0]), emsg);
            return;
        }
        save();
        emsg = ri.getEditor().isEditorValid();
        if (emsg != null) {
            LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("gui.assertbase.ui.exec.notsupported.title", new String[0]), emsg);
            return;
        }
        // Checked before the full editor is saved, so nothing more is written when no response
        // exists yet.
        if (ri.getTestCaseInfo().getTestExec().getNodeResponse(ri.getTestNode().getName()) == null) {
            LisaGuiPanel.infoMsg(this, ModuleCore.resources.get("autogen.editor.AssertBaseInfoEditor.str.5", new String[0]), ModuleCore.resources.get("autogen.editor.AssertBaseInfoEditor.str.7", new String[0]));
            return;
        }
        ri.getEditor().save();
        try {
            // The controller is written to XML with a header and parsed back, so
            // Assertion.resultFactory builds the assertion from the just-saved state.
            StreamHelp.BufferWriter bw = new StreamHelp.BufferWriter(128);
            XMLUtils.streamXMLHeader(bw.getPW());
            ri.writeXML(bw.getPW());
            String xml = bw.close();
            Document doc = XMLUtils.newXMLDocument(new InputSource(new StringReader(xml)));
            Assertion ar = Assertion.resultFactory(doc.getDocumentElement());
            Object result = tc.getTestExec().getNodeResponse(ri.getTestNode().getName());
            boolean bresult = ar.execute(tc.getTestExec(), result);
            // For an assert-false assertion the shown result is inverted; for example, execute
            // returning true shows false.
            if (!ri.isAssertTrue()) {
                bresult = !bresult;
            }
            LisaGuiPanel.infoMsg(this, ModuleLegacy.resources.get("gui.assertbase.ui.exec.notsupported.title", new String[0]), ModuleLegacy.resources.get("gui.assertbase.ui.exec.assertionresult.msg", new String[0]) + bresult);
            cat.info(ModuleLegacy.resources.get("gui.assertbase.ui.exec.fired", new String[]{
                    ri.getType()
            }));
        } catch (Exception ex) {
            LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("gui.assertbase.ui.exec.notsupported.title", new String[0]), ModuleLegacy.resources.get("gui.assertbase.ui.exec.notsupported.msg", new String[0]), ex);
        }
    }

    /**
     * A renamed step changes the step list, so the list is refilled and the controller's step
     * reselected without triggering a save.
     */
    public void stepNameChanged(String oldName, String newName) {
        thenIsAdjusting = true;
        then.setList(tc.getNodes());
        then.setCurrentNodeName(ri.getThen());
        thenIsAdjusting = false;
    }
}
