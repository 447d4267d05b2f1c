/*
 * Provides the Swing editor for a test step that works on a remote object found by its RMI name.
 * The name field, the " ... " browse button and the apply button all lead to synchNameToDynObj. It
 * looks up the remote object, wraps it in a DynObject, and stores that object and the name on the
 * test node as the attributes "objStream" and "rmiName". doEditor then rebuilds the center area
 * from whatever "objStream" holds. display calls setup on first use, and save validates, re-synchs
 * and writes the object, name and on-exception step back to the node.
 */
package com.obvelor.lisa.dynexec.rmi;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.NamingSupport;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.ComplexObj;
import com.obvelor.lisa.dynexec.DynObject;
import com.obvelor.lisa.dynexec.DynObjectEditorBase;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.ejb.ModuleJ2EE;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.util.cpdlg.ClasspathDlg;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.GridBagHelper;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.SwingMisc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.rmi.Remote;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Fields tc, ni, rmiNameTF and onError stay null until setup runs, and only display triggers
 * setup, so isEditorValid, save and the other callers assume display has run at least once.
 */
public class RMITestNodeEditor extends CustomEditor {

    // ====================================================================
@NonNls
    public final static String CLASS = "com.obvelor.lisa.dynexec.rmi.RMITestNodeEditor";    /**
     * common logger
     */
    protected static Log cat = LogFactory.getLog("com.obvelor.lisa.dynexec.RMITestNodeEditor");    /**
     * classpath cache
     */
    static ClasspathDlg cpdlg = null;

    /**
     * A null or empty name is ignored, so the current field and object stay as they are. Otherwise
     * the name is loaded through synchNameToDynObj and the whole view is refreshed.
     */
    public void setNewName(String name) {
        if (name != null && name.length() != 0) {
            rmiNameTF.setText(name);
            synchNameToDynObj();
            // display rereads the field from the "rmiName" attribute, which synchNameToDynObj has
            // just set to this name even if loading failed, so the chosen name stays visible.
            display();
        }
    }

    public Component getCenterComp() {
        return center;
    }

    // ===================================================================
    // overrides implement me's
    protected void setup() {
        // Every later method reads and writes the step's state through attributes of ni, and looks
        // up remote objects through the executor of tc.
        ni = getController().getTestNode();
        tc = ni.getTestCaseInfo();

        // get ready to use classpath
        if (cpdlg == null) {
            ClasspathDlg.prepareForUse();
        }

        // overall panels
        setLayout(new BorderLayout());
        setBorder(Borders.createOuterBox());

        // group box with setup items
        JPanel pa = new JPanel(new GridLayout(2, 1, 0, 0));
        JPanel pb = new JPanel(new GridLayout(2, 1, 0, 0));
        JPanel pc = new JPanel(new GridLayout(2, 1, 0, 0));
        JPanel top = new JPanel(new BorderLayout(5, 5));
        top.setBorder(Borders.createGroupBox(ModuleLegacy.resources.get("dynexec.rmi.nodeed.setupinfoT")));

        // rmi name
        rmiNameTF = new PrefillCombo("RMITestNodeEditor.className", null, null, LisaPrefs.getLisaPrefsObj(), true, this);
        rmiNameTF.addFocusListener(new FocusAdapter() {

            public void focusLost(FocusEvent e) {
                // A temporary focus loss, such as a switch to another window, leaves the cached
                // object alone.
                if (e.isTemporary()) {
                    return;
                }
                String nc = rmiNameTF.getText();
                String oc = (String) ni.getAttribute("rmiName");
                // A different name drops the stored object, so doEditor shows the "need a name"
                // prompt instead of an editor for the old object. The new name itself is not
                // stored until apply or a pick from the list runs synchNameToDynObj.
                if (!nc.equals(oc)) {
                    ni.removeAttribute("objStream");
                    doEditor();
                }
            }
        });
        listB = new JButton(" ... ");
        listB.setToolTipText(ModuleLegacy.resources.get("dynexec.rmi.nodeed.clicktoscan"));
        listB.setBorder(BorderFactory.createEtchedBorder());
        listB.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                classNameDotDotDotClicked();
            }
        });
        applyB = new JButton(" " + ModuleLegacy.resources.get("dynexec.rmi.nodeed.applyB") + " ");
        applyB.setToolTipText(ModuleLegacy.resources.get("dynexec.rmi.nodeed.clickonchange"));
        applyB.setBorder(BorderFactory.createEtchedBorder());
        applyB.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                synchNameToDynObj();
            }
        });
        JPanel p = new JPanel(new FlowLayout(FlowLayout.CENTER));
        p.add(applyB);
        p.add(listB);
        pa.add(new JLabel(ModuleLegacy.resources.get("dynexec.rmi.nodeed.nameL") + " ", JLabel.LEFT));
        pb.add(rmiNameTF.getComponent());
        pc.add(p);

        // on exception goto node select
        onError = new NodeListDropdown(false, true);
        pa.add(new JLabel(ModuleLegacy.resources.get("dynexec.rmi.nodeed.onexex") + " ",
                JLabel.LEFT));
        pb.add(onError);
        // The blank label fills the second row of the button column, so the three grids keep
        // matching row heights.
        pc.add(new JLabel("      ", JLabel.LEFT));

        // pack up the top
        JPanel hold = new JPanel(new BorderLayout());
        hold.add(pa, BorderLayout.WEST);
        hold.add(pb, BorderLayout.CENTER);
        hold.add(pc, BorderLayout.EAST);
        top.add(hold, BorderLayout.NORTH);
        add(top, BorderLayout.NORTH);

        // center is the object editor, a placeholder label for now
        center = new JLabel(" " + ModuleLegacy.resources.get("dynexec.rmi.nodeed.editorhereL"), JLabel.LEFT);
        add(center, BorderLayout.CENTER);
    }

    /**
     * Lists the registered names that start with the field text. On any failure it retries once
     * with "/" appended, so "//host" becomes "//host/". A second failure shows an error and
     * returns without opening the picker.
     */
    protected void classNameDotDotDotClicked() {
        // collect the rmi names registered with the text field value as the start of the name
        String[] names = null;
        try {
            names = NamingSupport.listAllObjectsBasedOn(rmiNameTF.getText(), true);
        } catch (Throwable tw) {
            // retry with extra slash
            try {
                names = NamingSupport.listAllObjectsBasedOn(rmiNameTF.getText() + "/", true);
            } catch (Throwable tw1) {
                LisaGuiPanel.errorMsg(this,
                        RMITestNodeController.NAME,
                        ModuleLegacy.resources.get("dynexec.rmi.nodeed.badbuildMsg"));
                return;
            }
        }

        // let the user pick one of the names; nothing picked means they can try again
        Object o = JOptionPane.showInputDialog(
                this, ModuleLegacy.resources.get("dynexec.rmi.nodeed.selectobj"), RMITestNodeController.NAME,
                JOptionPane.QUESTION_MESSAGE, null, names, null);
        // The dialog returns null when it is cancelled, so the field and object are left
        // unchanged.
        if (o == null) {
            return;
        }
        // display the instance
        String nc = o.toString();
        setNewName(nc);

    }

    /**
     * Rebuilds the center from the stored object and reloads the step list into the on-exception
     * dropdown. It then restores the field and the selection from the node attributes.
     */
    public void display() {
        // build the panels on first use
        if (rmiNameTF == null) {
            setup();
        }

        // set up the object
        doEditor();

        // set up combo boxen
        onError.setList(tc.getNodes());

        // ready the rest
        rmiNameTF.setText((String) ni.getAttribute("rmiName"));

        // select the on exception node
        TestNodeInfo tni = tc.findNode((String) ni.getAttribute("onExNode"));
        // A missing or unknown "onExNode" name clears the dropdown selection to the empty string.
        if (tni != null) {
            onError.setCurrElement(tni.getName());
        } else {
            onError.setCurrElement("");
        }
    }

    /**
     * Compares the field text (nc) with the saved name (oc) and the stored object (d) to decide
     * whether a remote lookup is needed. For example, nc "B" against oc "A" loads "B", while nc
     * "A" against oc "A" with an object present only redraws.
     */
    private void synchNameToDynObj() {
        String nc = rmiNameTF.getText();	// current
        String oc = (String) ni.getAttribute("rmiName");	// save version
        DynObject d = (DynObject) ni.getAttribute("objStream");

        if (cat.isDebugEnabled()) {
            cat.debug("nc = " + nc);
            cat.debug("oc = " + oc);
            if (d == null) {
                cat.debug("we do not have a DynObject");
            } else {
                cat.debug("dynobject is " + d.toString());
            }
        }

        // if same, re-edit and go
        if (nc.equals(oc) && d != null) {
            // The name is unchanged and an object is already loaded, so there is nothing to fetch.
            doEditor();
            return;
        }

        // if they want to reset to saved version
        if (nc.length() == 0) {
            // An empty field means revert. With no saved name there is nothing to revert to;
            // otherwise the saved name is copied back and processing continues with it.
            if (oc == null || oc.length() <= 0) {
                doEditor();
                return;
            }
            nc = oc;
            rmiNameTF.setText(nc);
        }

        // no dynobject or different name?
        if (d == null || !nc.equals(oc)) {
            // Cleared first so that a failed lookup stores null rather than the object that
            // belonged to the old name.
            d = null;

            try {
                cat.debug("Loading rmi object named: " + nc);

                Remote ro = RMITestNode.getRMIObject(tc.getTestExec(), nc);
                // The DynObject is built from the runtime class of the returned remote reference,
                // not from a declared interface.
                d = DynObject.makeDynObjectFrom(ro.getClass(), ro, ni, this);
            } catch (Throwable tw) {
                LisaGuiPanel.errorMsg(this,
                        RMITestNodeController.NAME,
                        ModuleLegacy.resources.get("dynexec.rmi.nodeed.loadfailedMsg") + " " + NamingSupport.describeTheProblem(tw),
                        tw);
            }
        }

        // save name and dynobject
        ni.putAttribute("objStream", d);
        // Both attributes are written even after a failed lookup, leaving "objStream" null.
        // doEditor then shows the name prompt and isEditorValid reports the missing object.
        ni.putAttribute("rmiName", nc);

        // go edit it
        doEditor();
    }

    /**
     * Chooses one of three center views. With no stored object it shows a prompt for a server
     * name. With an object whose value is null it shows a button to fetch the remote object.
     * Otherwise it shows the object's own Swing editor.
     */
    private void doEditor() {
        try {
            if (center != null) {
                remove(center);
            }
            // The old center is removed first so that BorderLayout.CENTER never holds two
            // components.
            ComplexObj d = (ComplexObj) ni.getAttribute("objStream");
            if (d == null) {
                JPanel p = new JPanel(new GridBagLayout());
                p.setBorder(Borders.createOuterBox());
                JLabel l = new JLabel(" " + ModuleLegacy.resources.get("dynexec.rmi.nodeed.needservernameL"));
                GridBagHelper.addRow2GB(p, new JLabel(), l);
                center = p;
            } else if (d.getValue() == null) {
                JPanel p = new JPanel(new GridBagLayout());
                p.setBorder(Borders.createOuterBox());
                JButton getIt = new JButton(ModuleLegacy.resources.get("dynexec.rmi.nodeed.accessobjB"));
                getIt.addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent ae) {
                        try {
                            ComplexObj d = (ComplexObj) ni.getAttribute("objStream");
                            // The lookup uses the current field text, not the saved "rmiName"
                            // attribute.
                            Remote ro = RMITestNode.getRMIObject(tc.getTestExec(), rmiNameTF.getText());
                            d.setValue(ro);
                        } catch (Throwable tw) {
                            LisaGuiPanel.errorMsg(RMITestNodeEditor.this,
                                    RMITestNodeController.NAME,
                                    ModuleLegacy.resources.get("dynexec.rmi.nodeed.badloadMsg") + " " + NamingSupport.describeTheProblem(tw), tw);
                            return;
                        }
                        // When the name matches the saved one, synchNameToDynObj just calls
                        // doEditor. The value is now set, so the third branch shows the object
                        // editor.
                        synchNameToDynObj();
                    }
                });
                GridBagHelper.addRow2GB(p, new JLabel(), getIt);
                center = p;
            } else {
                DynObjectEditorBase se = d.getSwingEditor(false);
                se.setObject(ni, d);	// some editors need it
                center = se;
            }
            // Repainting is needed because a component was swapped after the container was laid
            // out.
            add(center, BorderLayout.CENTER);
            SwingMisc.repaintContainer(this);
        } catch (Exception ex) {
            LisaGuiPanel.errorMsg(this,
                    RMITestNodeController.NAME,
                    ModuleLegacy.resources.get("dynexec.rmi.nodeed.exeditingMsg"), ex);
        }
    }

    /**
     * Returns null when the editor is complete, or else the message for the first missing item.
     * The checks run in order: name, loaded object, then on-exception step.
     */
    public String isEditorValid() {
        // is data complete?
        if (rmiNameTF.getText().length() < 1) {
            return ModuleLegacy.resources.get("dynexec.rmi.nodeed.needclassnameMsg");
        }
        if (ni.getAttribute("objStream") == null) {
            return ModuleLegacy.resources.get("dynexec.rmi.nodeed.firsteditobjMsg");
        }
        if (!onError.isNodeValid()) {
            return ModuleLegacy.resources.get("dynexec.rmi.nodeed.needonerrnodeMsg");
        }
        return null;
    }

    public void save() {
        try {
            // generate the dyn object
            if (isEditorValid() == null) {
                // Re-synching happens only when the data is valid, but the steps below still run
                // and store what the user entered either way.
                synchNameToDynObj();
            }

            // save the object info as a node response
            ni.getTestCaseInfo().getTestExec().saveNodeResponse(ni.getName(), ni.getAttribute("objStream"));

            // grab the rmi name and on error node
            ni.putAttribute("rmiName", rmiNameTF.getText());
            // "rmiName" is written again here because an invalid editor skips the synch above, so
            // the typed name would otherwise be lost.
            ni.putAttribute("onExNode", onError.getCurrentNodeName());

            // save combo box value
            rmiNameTF.saveCurrentEntry();

        } catch (Exception ex) {
            LisaGuiPanel.errorMsg(this,
                    RMITestNodeController.NAME,
                    ModuleLegacy.resources.get("dynexec.rmi.nodeed.savefailedMsg"), ex);
        }
    }

    /**
     * The message is formatted with the saved "rmiName" attribute, not the text currently in the
     * field.
     */
    public String toString() {
        return ModuleJ2EE.resources.get("autogen.dynexec.rmi.RMITestNodeEditor.str.2", new Object[]{ni.getAttribute("rmiName")});
    }
    private TestCaseInfo tc;
    private TestNodeInfo ni;
    private PrefillCombo rmiNameTF = null;
    private JButton listB = null;
    private JButton applyB = null;
    private NodeListDropdown onError = null;
    private Component center = null;
}
