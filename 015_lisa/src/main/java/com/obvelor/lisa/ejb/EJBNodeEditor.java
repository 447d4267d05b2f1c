/*
 * Edits one EJB test step in a Swing tabbed panel, using a test node controller `ni` whose
 * attributes carry shared state between display, the wizards and save. On first display `setup`
 * builds the widgets. Each later `display` refreshes the info labels and checkboxes from the step.
 * It then shows either a wizard, when the EJB object under "ejbObj.key" is missing or empty, or an
 * object editor for that EJB object. Wizards work on a clone of the step, which replaces the real
 * step only when the user finishes. `save` writes the checkbox, on-error and EJB object values
 * back to the step and the test exec.
 */
package com.obvelor.lisa.ejb;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.Call;
import com.obvelor.lisa.dynexec.ComplexObj;
import com.obvelor.lisa.dynexec.ComplexObjEditor;
import com.obvelor.lisa.dynexec.DynExecEx;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.ViewResultMasterPanel;
import com.obvelor.lisa.gui.WizardPanel;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisaint.PathfinderOneSupport;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.SwingMisc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
* a Editor for the EJB Test Node
*/
public class EJBNodeEditor extends CustomEditor
{
    /**
     * Fully qualified class name kept as a constant, matching this class.
     */
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.ejb.EJBNodeEditor";
    /**
     * Logger used by save when writing the EJB object back to the step fails.
     */
    protected static Log       cat   = LogFactory.getLog("com.obvelor.lisa.ejb.EJBNodeEditor");

    /**
     * Both are assigned in setup from the controller, so they are null until the first display.
     */
    private TestCaseInfo       tc;
    private TestNodeInfo       ni;

    private JLabel             jndiNameLabel  = new JLabel();
    private JCheckBox          keepEJBRefCB   = new JCheckBox(
                                                      ModuleLegacy.resources.get("ejb.editor.keepejbobj"));
    private JCheckBox          keepEJBHomeRefCB = new JCheckBox(
                                                      ModuleLegacy.resources.get("ejb.editor.keepejbhome"));
    /**
     * Stays null until setup runs, and display uses that null as its "not yet set up" test;
     * getEJBInfoPanel also needs it built first.
     */
    private NodeListDropdown   onError        = null;
    private JLabel             homeCallLabel  = new JLabel();
    private JPanel             ejbEditorPanel = new JPanel(new BorderLayout());
    /**
     * Replaced in setup by the group box that getEJBInfoPanel builds; the initial empty panel only
     * keeps display from seeing null.
     */
    private JPanel             ejbInfoPanel   = new JPanel(new BorderLayout());

    /**
     * Its text is switched to a direct-reference caption for homeless session beans, so it is a
     * field rather than a local label.
     */
    private JLabel             homeCallLabelL = new JLabel(ModuleLegacy.resources.get("ejb.editor.homecallL") + " ",
                                                      javax.swing.SwingConstants.LEFT);

    // the tabs for the editors
    private JTabbedPane        tabs;
    private JPanel             editorTab;
    /**
     * Result viewer that handleCallExecuted adds as an extra tab when a call response carries
     * Pathfinder data.
     */
    private ViewResultMasterPanel rv;

    /**
     * Builds nothing here; all widgets that depend on the test node are created lazily by setup on
     * the first display.
     */
    public EJBNodeEditor()
    {
        super();
    }

    /**
     * Builds the group box with the JNDI name, home call and on-error rows on the left and the two
     * keep-reference checkboxes on the right; it must run after onError is created.
     */
    private JPanel getEJBInfoPanel()
    {
        JPanel left = new JPanel(new BorderLayout(0, 0));
        JPanel right = new JPanel(new GridLayout(2, 1, 2, 0));

        // Column a holds the captions and column b the matching values, so each add to a needs a
        // paired add to b in the same order to keep the three rows aligned.
        JPanel a = new JPanel(new GridLayout(3, 1, 2, 0));
        JPanel b = new JPanel(new GridLayout(3, 1, 2, 0));

        // left panel
        a.add(new JLabel(ModuleLegacy.resources.get("ejb.editor.jndinameL") + " ",
                javax.swing.SwingConstants.LEFT));
        b.add(jndiNameLabel);

        a.add(homeCallLabelL);
        b.add(homeCallLabel);

        a.add(new JLabel(ModuleLegacy.resources.get("ejb.editor.onexL") + " ",
                javax.swing.SwingConstants.LEFT));
        b.add(onError);

        left.add(a, BorderLayout.WEST);
        left.add(b, BorderLayout.CENTER);

        // right panel
        right.add(keepEJBHomeRefCB);
        // The right column is a two-row grid, so home reference sits above EJB reference.
        right.add(keepEJBRefCB);

        // all together
        JPanel all = new JPanel(new BorderLayout(5, 0));
        all.add(left, BorderLayout.CENTER);
        all.add(right, BorderLayout.EAST);
        all.setBorder(Borders.createGroupBox(ModuleLegacy.resources
                .get("ejb.editor.infoT")));

        return all;
    }

    /**
     * called on the first display, we initialize the
     * widgets here
     */
    private void setup() throws DynExecEx
    {
        // The test node and test case come from the controller, and all later methods reach the
        // step and test exec through them.
        ni = getController().getTestNode();
        tc = ni.getTestCaseInfo();

        // other general stuff
        onError = new NodeListDropdown(false, true);

        // setup ourselves

        setLayout(new BorderLayout());
        // Tabs sit at the bottom so a Pathfinder result tab can be appended next to the editor tab
        // later.
        tabs = new JTabbedPane(JTabbedPane.BOTTOM);
        add(tabs, BorderLayout.CENTER);

        // first tab is regular editor
        editorTab = new JPanel(new BorderLayout());
        // The info panel goes into the editor tab only if an EJB object is already present and no
        // wizard is needed.
        ejbInfoPanel = getEJBInfoPanel();
        if (weWantTheInfoPanel())
        {
            editorTab.add(ejbInfoPanel, BorderLayout.NORTH);
        }
        editorTab.add(ejbEditorPanel, BorderLayout.CENTER);

        // Built now but shown only once handleCallExecuted finds Pathfinder data in a response.
        rv = new ViewResultMasterPanel(false, true); // pathfinder related
        rv.setTC(tc);

        tabs.add(ModuleLegacy.resources.get("ejb.editor.tabtitle"), editorTab);
    }

    /**
     * True only when an EJB object is stored and the wizard is not needed, so the info panel is
     * hidden while a wizard is active.
     */
    private boolean weWantTheInfoPanel() throws DynExecEx
    {
        return ni.getAttribute("ejbObj.key") != null && (!weWantTheWiz());
    }

    /**
     * Decides whether the step is still incomplete: a missing step, a missing EJB object attribute
     * or an object with a null value all mean the wizard must run.
     */
    private boolean weWantTheWiz() throws DynExecEx
    {
        EJBNode n = ((EJBNodeController) ni).getStep();

        if (n == null)
            return true;

        ComplexObj complexObj = (ComplexObj) ni.getAttribute("ejbObj.key");

        if (complexObj == null || complexObj.getValue() == null)
            return true;

        TestExec testExec = ni.getTestCaseInfo().getTestExec();

        Call call = !n.isEJBLocalInterface() ? n.getHomeCall(testExec) : n.getEJBLocalHomeProxyCall(testExec);

        return false;
    }

    // called each time the editor is shown
    public void display()
    {
        try
        {
            // The null onError marks the first call, so setup runs exactly once per editor.
            if (onError == null)
                setup();
            // These two checks add or remove the info panel on this editor, so it follows changes
            // made by a finished wizard between displays.
            if ((!ejbInfoPanel.isShowing()) && weWantTheInfoPanel())
                add(ejbInfoPanel, BorderLayout.NORTH);
            if (ejbInfoPanel.isShowing() && (!weWantTheInfoPanel()))
                remove(ejbInfoPanel);

            EJBNode n = ((EJBNodeController) ni).getStep();
            jndiNameLabel.setText(safeGet(n.getJndiName()));

            // only show the keep home reference information if it is
            // a v2 bean and not a v3 bean...
            if (n.isHomelessSessionBean())
            {
                keepEJBHomeRefCB.setSelected(false);
                keepEJBHomeRefCB.setEnabled(false);
                homeCallLabelL.setText(ModuleLegacy.resources.get("ejb.editor.directEjb3Reference"));
                homeCallLabel.setText("");
            }
            else
            {
                keepEJBHomeRefCB.setSelected(n.isKeepEJBHomeRef());
                // Without a home call the label shows a "not available" text instead of the call's
                // display string.
                if (n.getHomeCall(ni.getTestCaseInfo().getTestExec()) == null)
                {
                    homeCallLabel.setText(ModuleLegacy.resources.get("ejb.editor.na"));
                }
                else
                {
                    homeCallLabel.setText(n.getHomeCall(ni.getTestCaseInfo().getTestExec())
                            .toDisplayString());
                }
            }

            keepEJBRefCB.setSelected(n.isKeepEJBRef());
            // The on-error dropdown is refilled from the test case's current node list each time,
            // so nodes added elsewhere appear.
            onError.setList(tc.getNodes());
            onError.setCurrentNodeName(n.getOnError());

            // The editor area is rebuilt from scratch on every display, either with the wizard or
            // with the object editor.
            ejbEditorPanel.removeAll();

            // add the editor
            ComplexObj ejb = (ComplexObj) ni.getAttribute("ejbObj.key");

            Component ejbEditor = null;
            // For example, right after a wizard finishes with a non-null EJB object, this is false
            // and the object editor is shown instead.
            if (weWantTheWiz())
            {
                ejbEditor = wizard();
            }
            else
            {
                ComplexObjEditor coe;
                // The object editor works directly on the EJB object stored under "ejbObj.key",
                // and changes reach the step through save.
                ejbEditor = coe = new EJBComplexObjectEditor(this, ejb, ni);
                coe.setProgressDialogsOn(true);
                coe.refreshPropCombos();
            }

            // A null here comes from a wizard builder that caught an exception and already showed
            // an error dialog.
            if (ejbEditor == null)
            {
                // wizard failed, we'll need to let the user know
                ejbEditorPanel.add(new JLabel(" "
                        + ModuleLegacy.resources.get("ejb.editor.unexpectederrorL")),
                        BorderLayout.CENTER);
            }
            else
            {
                ejbEditorPanel.add(ejbEditor, BorderLayout.CENTER);
            }
        }
        catch (DynExecEx dynExecEx)
        {
            // Any dynamic execution failure while reading the step only shows an error dialog, and
            // the repaint below still runs.
            LisaGuiPanel.errorMsg(this, EJBNodeController.NAME,
                    ModuleLegacy.resources.get("ejb.editor.badrender"));
        }

        SwingMisc.repaintContainer(ejbEditorPanel);
    }

    /**
     * Checks the last call response for Pathfinder data and, if present, resets the result viewer
     * for this node and adds it as a tab.
     */
    public void handleCallExecuted()
    {
        // stuff we need to do to check if we have pathfinder info
        // returned
        Object resp = ni.getRet();
        if (PathfinderOneSupport.getPF1IntegratorFromResponse(resp) != null)
        {
            rv.clearOldResult();
            rv.setNodeInfo(ni.getTestCaseInfo(), ni);
            tabs.add(ModuleLegacy.resources.get("pathf.title"), rv);
        }
    }

    // conversions to eliminate the "null" string
    private static String safeGet(String s)
    {
        if (s == null)
            return "";
        else
            return s;
    }

    /**
     * Node attribute key under which the running wizard panel is kept, so a redisplay reuses it
     * rather than building a new one.
     */
    public static final String WP_KEY = "EJBNodeEditor.WP_KEY";

    /**
     * Returns the cached wizard if one exists, otherwise chooses between the reload wizard and the
     * full new-step wizard.
     */
    private Component wizard() throws DynExecEx
    {
        // wizard already built?
        WizardPanel wp = (WizardPanel) ni.getAttribute(WP_KEY);
        if (wp != null)
            return wp;

        // decide which wizard we will have
        EJBNode node = ((EJBNodeController) ni).getStep();

        TestExec testExec = ni.getTestCaseInfo().getTestExec();
        Call call = null;
        // Remote interfaces use the home call, while local interfaces use the local home proxy
        // call.
        if (!node.isEJBLocalInterface())
            call = node.getHomeCall(testExec);
        else
            call = node.getEJBLocalHomeProxyCall(testExec);

        // Reload needs both a JNDI name and a call; for example, a local bean with JNDI name set
        // but a null proxy call falls through to the new wizard.
        if (!StrUtil.isEmpty(node.getJndiName()) && call != null)
            return doOldEJBWiz();
        return newWizard();
    }

    // static for dup key
    public static final String DUPENODE_KEY = "EJBNodeEditor.DUPE_KEY";

    /**
     * Builds the four-step wizard (connection, home name, home call, get EJB) on a clone of the
     * step, and returns null after an error dialog if any step fails to build.
     */
    private Component newWizard()
    {
        try
        {
            // copy the node, so if the user backs out, we keep with the old
            // node
            final EJBNode node = (EJBNode) ((EJBNodeController) ni).getStep().clone();
            // The clone is stored so the finish listener can fetch the same instance the panels
            // edited.
            ni.putAttribute(DUPENODE_KEY, node);

            // get the test exec
            TestExec ts = tc.getTestExec();

            // setup wizard
            WizardPanel wp = new WizardPanel();
            wp.getCancel().setVisible(false); // no cancel at the 1st level
            // Stored as a transient attribute; wizard() returns this instance on later displays
            // until the listener removes it.
            ni.putTransientAttribute(WP_KEY, wp);

            // s1 = connection
            J2EEConnectWizPanel s1 = new J2EEConnectWizPanel(wp, tc, ts, node);
            // Panels are added in order, and that order is the order the user steps through.
            wp.addPanel(s1);

            // s2 = select the home name
            Step2HomeName s2 = new Step2HomeName(wp, ts, node, ni);
            wp.addPanel(s2);

            // s3 = select the method call to get the home
            Step3HomeCall s3 = new Step3HomeCall(wp, ts, node);
            wp.addPanel(s3);

            // s4 = get the ejb
            Step4GetEJB s4 = new Step4GetEJB(wp, ni, node);
            wp.addPanel(s4);

            // show it
            wp.showWizard();

            // finish action listener
            wp.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // Reads the clone and wizard back from the node attributes rather than
                    // capturing them, so it uses whatever is stored at finish time.
                    EJBNode node = (EJBNode) ni.getAttribute(DUPENODE_KEY);
                    WizardPanel wp = (WizardPanel) ni.getAttribute(WP_KEY);

                    // On cancel both attributes stay in place, so the redisplay shows the same
                    // wizard and clone again.
                    if (wp.isCanceled())
                    {
                        // if they press cancel, go redisplay
                        display();
                        return;
                    }

                    // put the node in
                    ((EJBNodeController) ni).setStep(node);
                    ni.putAttribute("ejbObj.key", (ComplexObj) wp.getState().get("ejb.obj"));
                    ni.removeAttribute(DUPENODE_KEY);
                    ni.removeAttribute(WP_KEY);
                    // With both keys cleared and an EJB object stored, this redisplay normally
                    // switches to the object editor.
                    display();
                }
            });

            return wp;
        }
        catch (Exception ex)
        {
            // The exception text is appended to the message; returning null makes display show the
            // unexpected-error label.
            LisaGuiPanel.errorMsg(this, EJBNodeController.NAME,
                    ModuleLegacy.resources.get("ejb.editor.wizerrorMsg") + " " + ex.toString(), ex);
            return null;
        }
    }

    /**
     * Reload wizard for a step that already has a JNDI name and home call. It has two panels
     * instead of four, and like newWizard it works on a clone and swaps it in on finish.
     */
    private Component doOldEJBWiz()
    {
        try
        {
            final EJBNode oldEJBNode = ((EJBNodeController) ni).getStep();
            // cloneState below then copies the old step's state into this clone through the test
            // exec.
            final EJBNode node = (EJBNode) oldEJBNode.clone();

            // get the test exec
            TestExec ts = tc.getTestExec();

            // copy the node
            oldEJBNode.cloneState(node, ts);

            // Kept under the same key as in newWizard, so the finish listener works the same way.
            ni.putAttribute(DUPENODE_KEY, node);

            // setup wizard
            final WizardPanel wp = new WizardPanel();
            wp.getCancel().setVisible(false); // no cancel at the 1st level
            ni.putTransientAttribute(WP_KEY, wp);

            // s1 = first reload step
            ReloadS1 s1 = new ReloadS1(wp, ts, node);
            // The first reload panel gets the test exec and clone, and the second gets the node
            // controller so it can store results on it.
            wp.addPanel(s1);

            // s2 = second reload step
            ReloadS2 s2 = new ReloadS2(wp, ni, node);
            wp.addPanel(s2);

            // show it
            wp.showWizard();

            // finish action listener
            wp.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    EJBNode node = (EJBNode) ni.getAttribute(DUPENODE_KEY);
                    WizardPanel wp = (WizardPanel) ni.getAttribute(WP_KEY);

                    if (wp.isCanceled())
                    {
                        // if they press cancel, go redisplay
                        display();
                        return;
                    }

                    // put the node in
                    ((EJBNodeController) ni).setStep(node);
                    ni.putAttribute("ejbObj.key", (ComplexObj) wp.getState().get("ejb.obj"));
                    ni.removeAttribute(DUPENODE_KEY);
                    ni.removeAttribute(WP_KEY);
                    display();
                }
            });

            return wp;
        }
        catch (Exception ex)
        {
            LisaGuiPanel.errorMsg(this, EJBNodeController.NAME,
                    ModuleLegacy.resources.get("ejb.editor.wizerrorMsg") + " " + ex.toString(), ex);
            return null;
        }
    }

    // return null if valid, message if invalid
    public String isEditorValid()
    {
        // can't be null
        if (((EJBNode) ((EJBNodeController) ni).getStep()) == null)
            return ModuleLegacy.resources.get("ejb.editor.noinitMsg");
        else
        {
            // Valid means the step exists and its base EJB object, remote or local proxy depending
            // on the interface, can be read as non-null.
            EJBNode n = ((EJBNodeController) ni).getStep();
            TestExec testExec = ni.getTestCaseInfo().getTestExec();
            try
            {
                if (!n.isEJBLocalInterface())
                {
                    if (n.getBaseEJBObj(ni.getTestCaseInfo().getTestExec()) == null)
                        return ModuleLegacy.resources.get("ejb.editor.noiniMsg");
                }
                else
                {
                    if (n.getEJBLocalObjectProxyComplexObj(testExec) == null)
                        return ModuleLegacy.resources.get("ejb.editor.noiniMsg");
                }
            }
            catch (Exception ex)
            {
                // Any exception while reading the object is reported as the same "not initialized"
                // message as a null object.
                return ModuleLegacy.resources.get("ejb.editor.noiniMsg");
            }
        }

        // error node must also be valid
        if (!onError.isNodeValid())
            return ModuleLegacy.resources.get("ejb.editor.needexnodeMsg");
        // Null means valid; the check above needs onError, so display must have run first.
        return null;
    }

    // need to save our fields
    public void save()
    {
        // save ejb object back to node
        TestExec testExec = ni.getTestCaseInfo().getTestExec();
        // The EJB object is saved as this node's response in the test exec, keyed by the node's
        // name.
        testExec.saveNodeResponse(ni.getName(), ni.getAttribute("ejbObj.key"));

        // set the node values
        EJBNode n = ((EJBNodeController) ni).getStep();
        // Checkbox and dropdown values are copied onto the step even if saving the EJB object
        // below fails.
        n.setKeepEJBRef(keepEJBRefCB.isSelected());
        n.setKeepEJBHomeRef(keepEJBHomeRefCB.isSelected());
        n.setOnError(onError.getCurrentNodeName());
        // set the last call & object reference
        try
        {
            // Without a stored EJB object the step's object and current call are left unchanged.
            if (ni.getAttribute("ejbObj.key") != null)
            {
                if (!n.isEJBLocalInterface())
                    n.setBaseEJBObj(testExec, (ComplexObj) ni.getAttribute("ejbObj.key"));
                else
                    n.setEJBLocalObjectProxyComplexObj(testExec, (ComplexObj) ni
                            .getAttribute("ejbObj.key"));
                ComplexObj ejb = (ComplexObj) ni.getAttribute("ejbObj.key");
                // The current call is the method name of the object's first recorded call; an
                // empty or null call list leaves it unchanged.
                if ((ejb != null) && (ejb.getCalls() != null) && (ejb.getCalls().size() > 0))
                {
                    Call c = ejb.getCalls().get(0);
                    n.setCurrentCall(c.getMethodName());
                }
            }
        }
        catch (Exception ex)
        {
            cat.error(ModuleLegacy.resources.get("ejb.editor.badreadobj"), ex);
        }
    }

    /**
     * Reads the step through ni, so it relies on setup having assigned ni.
     */
    @Override
    public String toString()
    {
        return "EJBNode " + ((EJBNodeController) ni).getStep() + "";
    }
}
