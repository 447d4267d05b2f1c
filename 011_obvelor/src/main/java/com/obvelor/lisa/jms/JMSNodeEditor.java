/*
 * Builds and drives a Swing editor for one JMS test step, and can run that step from the editor.
 * Field values flow in both directions. display() calls setup() once to build the tabbed UI, then
 * copies the JMSNode reached through ni into the widgets. save() copies the widgets back into the
 * node, and testExec() saves, runs the step and then shows the response. currentConnectionType is
 * shared state: the connection-tab listener or displayConnectPanel sets it, and the enable/disable
 * helpers read it to decide which browse buttons and type-specific fields are active. Empty
 * protected hooks let subclasses add extra display, save and UI logic.
 */
package com.obvelor.lisa.jms;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.DynObject;
import com.obvelor.lisa.dynexec.DynObjectEditorBase;
import com.obvelor.lisa.editor.CEProperty;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.ejb.EJBNode;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.esb.msg.MappedMessage;
import com.obvelor.lisa.esb.msg.MappedMessageEditor;
import com.obvelor.lisa.esb.tibco.TibcoRVStepEditor;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.ParametersJTablePanel;
import com.obvelor.lisa.gui.ViewResultMasterPanel;
import com.obvelor.lisa.jms.mq.MQJavaEngine;
import com.obvelor.lisa.jms.mq.MQUtilities;
import com.obvelor.lisa.jms.sonic.SonicUtilities;
import com.obvelor.lisa.jms.tibco.EMSResourceListDialog;
import com.obvelor.lisa.jms.tibco.TibcoRVUtilities;
import com.obvelor.lisa.jms.wm.DocTypeListDialog;
import com.obvelor.lisa.jms.wm.WMBrokerConnection;
import com.obvelor.lisa.jms.wm.WMUtilities;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisaint.Integrator;
import com.obvelor.lisaint.PathfinderOneSupport;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.netbeans.EditorType;
import com.obvelor.util.netbeans.NetBeansEditorPanel;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.GridBagHelper;
import com.obvelor.util.swing.GridPanel;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.PrefillMenuCombo;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.BrowseForStreamButton;
import com.obvelor.util.swing.controls.ComboUtils;
import com.obvelor.util.swing.controls.LisaLabel;
import com.obvelor.util.swing.panels.BaselinePanel;
import com.obvelor.util.swing.panels.ProcessingCallback;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;

import javax.naming.Context;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This editor will let you receive and send JMS messages
 */
public class JMSNodeEditor extends CustomEditor {

  /**
   * name of this class
   */
  @NonNls
  public static final String CLASS = "com.obvelor.lisa.jms.JMSNodeEditor";
  /**
   * utility logger
   */
  protected static Log cat = LogFactory.getLog(CLASS);
  /**
   * display name of this editor
   */
  public static String NAME = "JMSNodeEditor";

  // the JMS test node in question
  /**
   * Node Info
   */
  protected TestNodeInfo ni;

  /**
   * toggle selector query support.
   */
  protected boolean showSelctorQueryTab = true;

  /**
   * toggle extended JMS conection panel
   */
  protected boolean usingConnectionTabs = true;

  /**
   * toggle auto enable async key in receiver
   */
  protected boolean autoEnableAsyncKey = false;

  /**
   * our main tab panel
   */
  protected JTabbedPane tabs = null;

  /**
   * our response panel
   */
  protected JPanel rv = null;

  /**
   * Response object of the latest run. display() and testExec() read it from the node, and
   * handleCallExecuted() inspects it; it stays null when no response exists.
   */
  protected DynObject dynObj;

  /**
   * Fallback JNDI values. displayConnectPanel uses one only when it is non-empty and the node's
   * matching field is empty, so a stored node value always wins.
   */
  protected String autoSetJNDIFactory;
  protected String autoSetJNDIPkgPrefixes;
  protected String autoSetJNDIUrl;
  /**
   * Created only in makeSelectorQueryPanel, so it stays null when showSelctorQueryTab is false.
   * The display and save code checks for null before using it.
   */
  protected NetBeansEditorPanel selectorTF;

  /**
   * The JNDI combos are keyed by a preference name and get the system properties plus the shared
   * LisaPrefs object; setupCombo styles them in the constructor.
   */
  protected PrefillCombo jndiFactoryCB = new PrefillCombo("lisa.prefill.jndiFactories", System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), true, null);

  protected PrefillCombo jndiPkgPrefixesCB = new PrefillCombo("lisa.prefill.jndiPkgPrefixes", System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), true, null);

  protected PrefillCombo jndiServerURLCB = new PrefillCombo("lisa.prefill.jndiServerURLs", System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), true, null);

  @NonNls
  protected PrefillCombo jndiConnFactCB = new PrefillCombo("JMSNodeEditor.connFactory", System.getProperties(), new String[] { "TopicFactory",
      "QueueFactory", }, LisaPrefs.getLisaPrefsObj(), true, null);

  /**
   * One user field (and one password field below) serves both the JNDI and MQ tabs;
   * saveConnectPanel stores it once as the node's user, whichever tab is selected.
   */
  protected PrefillCombo userCB = new PrefillCombo("lisa.prefill.jndiServerUsers", null, null, LisaPrefs.getLisaPrefsObj(), true, null);

  protected JPasswordField passwordTF = new JPasswordField(8);

  /**
   * Together with shareProducerCB, this follows a rule that setupShareStateListeners enforces:
   * sharing the producer implies keeping the session reference.
   */
  protected JCheckBox keepRefCB = new JCheckBox(ModuleLegacy.resources.get("jms.editor.keepsessionL"));

  protected JCheckBox shareProducerCB = new JCheckBox(ModuleLegacy.resources.get("jms.editor.shareProducerL"));

  /**
   * Target node for errors. displayConnectPanel fills it with the test case's nodes and selects
   * "abort" when the node has no on-error target.
   */
  protected NodeListDropdown onError = new NodeListDropdown(false, true);

  /**
   * Holds "JNDI", "MQ", "TIBRV", "WMBROKER", "SONICMQ" or whatever type string the node stored. It
   * starts null, so displayConnectPanel must run before any helper that calls equals on it, and
   * display() keeps that order.
   */
  protected String currentConnectionType = null;

  /**
   * Container for all types of connections
   */
  protected JTabbedPane connectionTabs = new JTabbedPane(JTabbedPane.BOTTOM);

  /**
   * saveConnectPanel casts the selected item to JMSNode.IbmMqMode, so MQ_MODE_LIST must hold
   * values of that type; the same holds for the TIBRV list and JMSNode.TibcoRvMode.
   */
  protected JComboBox mqModeCB = new JComboBox(JMSNode.MQ_MODE_LIST);

  protected JComboBox tibRvModeCB = new JComboBox(JMSNode.TIBRV_MODE_LIST);

  /**
   * Both tables are built lazily by their dialog panels. Until then the display and save methods
   * skip them, and the node's stored lists are left as they are.
   */
  protected ParametersJTablePanel customConnPropertiesTable;
  protected ParametersJTablePanel customPropertiesTable;
  protected JButton advancedJNDIConnB = new JButton(ModuleLegacy.resources.get("jms.editor.jms.advanced.connB"));

  /**
   * The JNDI tab uses this shared button; the MQ and TIBRV tabs each build their own button with
   * the same label. All of them call stopAllActionCalled.
   */
  protected JButton killAllEnginesB = new JButton(ModuleESB.resources.get("autogen.jms.JMSNodeEditor.str.3"));

  private JTabbedPane respTabs;

  private ViewResultMasterPanel respPanel;

  /**
   * The order of the add calls fixes the tab indices that the listener below maps to types: 0
   * JNDI, 1 MQ, 2 TIBRV and, only with extended tabs, 3 WMBROKER and 4 SONICMQ. Adding or
   * reordering tabs means updating the listener and displayConnectPanel.
   */
  protected JComponent makeConnectInfoPanel() {

    connectionTabs.add(JMSNodeController.JNDI_CONN_TYPE, getJMSConnectionPanel());
    connectionTabs.add(JMSNodeController.MQ_CONN_TYPE, getMQConnectionPanel());
    connectionTabs.add(JMSNodeController.TIBRV_CONN_TYPE, getTibcoRVConnectionPanel());

    // Reads the system property and falls back to false, so by default only the first three tabs
    // exist.
    boolean useExtendedTabs = StrUtil.safeBooleanValue(System.getProperty("lisa.jms.exttabs.on"), false);
    if (useExtendedTabs) {
      connectionTabs.add(JMSNodeController.WMBROKER_CONN_TYPE, getWMBrokerConnectionPanel());
      connectionTabs.add(JMSNodeController.SONIC_CONN_TYPE, getSonicConnectionPanel());
    }
    
    connectionTabs.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        // Note: To access specific property fields use getSelectedComponent
        // Note: the tab indices follow the order of the connectionTabs.add() calls above
        int selected = connectionTabs.getSelectedIndex();
        // The send-field combo is switched off first and switched back on only for indices 2 and
        // 3, so every other tab leaves it disabled.
        tibrvSendFieldCB.setEnabled(false);
        if (cat.isDebugEnabled()) {
          cat.debug("Changed JMS CONNECTION_TYPE to: " + selected);
        }
        if (selected == 0) {
          // JNDI
          currentConnectionType = "JNDI";
        } else if (selected == 1) {
          // MQ messaging
          currentConnectionType = "MQ";
          // A missing client library only produces an information message; the type still changes,
          // so the user can fill in fields before installing the classes.
          if (!MQUtilities.verifyClassesAvailable()) {
            LisaGuiPanel.infoMsg(connectionTabs, NAME, ModuleLegacy.resources.get("jms.editor.mq.classes.missing"));
          }
          // The base implementation disables the MQ exits button; subclasses may override that.
          setMQAdvancedButtonActiveState();
        } else if (selected == 2) {
          // Tibco messaging
          currentConnectionType = "TIBRV";
          if (!TibcoRVUtilities.verifyClassesAvailable()) {
            LisaGuiPanel.infoMsg(connectionTabs, NAME, ModuleLegacy.resources.get("jms.editor.tibco.classes.missing"));
          }
          tibrvSendFieldCB.setEnabled(true);
        } else if (selected == 3 && useExtendedTabs) {
          // wm messaging
          currentConnectionType = "WMBROKER";
          if (!WMUtilities.verifyClassesAvailable()) {
            LisaGuiPanel.infoMsg(connectionTabs, NAME, ModuleLegacy.resources.get("jms.editor.wn.classes.missing"));
          }
          tibrvSendFieldCB.setEnabled(true);
        } else if (useExtendedTabs) {
          // SONIC JMS Messaging
          currentConnectionType = "SONICMQ";
          if (!SonicUtilities.verifyClassesAvailable()) {
            LisaGuiPanel.infoMsg(connectionTabs, NAME, ModuleLegacy.resources.get("jms.editor.sonic.classes.missing"));
          }
        }
        // Refreshes the browse buttons for the new type, because JNDI lookup is off for MQ and
        // TIBRV and queue browsing is off for TIBRV.
        disableJNDIBrowseForType();
      }

    });
    // Registered here so the listeners attach once, since setup() builds this panel once per
    // editor.
    setupShareStateListeners();
    return connectionTabs;
  }

  /**
   * Keeps the rule share-producer ⇒ keep-reference. With both boxes checked, unchecking keep also
   * clears share; checking share forces keep on. Both paths then call sharedStateActionCalled.
   */
  protected void setupShareStateListeners() {
    keepRefCB.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // should not be able to have shared producer if not keep open
        if (!keepRefCB.isSelected() && shareProducerCB.isSelected()) {
          shareProducerCB.setSelected(false);
        }
        sharedStateActionCalled();
      }
    });
    shareProducerCB.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // should not be able to have shared producer if not keep open
        if (shareProducerCB.isSelected()) {
          keepRefCB.setSelected(true);
        }
        sharedStateActionCalled();
      }
    });
  }

  /**
   * When sessions are no longer kept, clears the node's stored JMS session state for this test's
   * exec, so the next run opens new components instead of reusing old ones. Nothing happens while
   * keep stays checked.
   */
  protected void sharedStateActionCalled() {
    if (!keepRefCB.isSelected()) {
      JMSNode sn = getNode();
      if (sn != null) {
        // close the jms components if not accessing the same active
        // producer/consumer on the next call
        sn.clearJMSSessionState(ni.getTestCaseInfo().getTestExec());
      }
    }
  }

  /**
   * Clears this node's session state first, then stops every engine JMSEngine tracks for the same
   * TestExec.
   */
  protected void stopAllActionCalled() {
    JMSNode sn = getNode();
    if (sn != null) {
      // close the jms components if not accessing the same active "sn"
      sn.clearJMSSessionState(ni.getTestCaseInfo().getTestExec());

    }
    JMSEngine.killAllCurrentEngines(ni.getTestCaseInfo().getTestExec());
  }

  /**
   * Lays out the JNDI fields, then a bottom row: the keep/share boxes on the left and the stop and
   * advanced buttons on the right. The listeners are attached each time this runs, so it is meant
   * to run once per editor.
   */
  protected JPanel getJMSConnectionPanel() {
    GridPanel gp = new GridPanel();
    JButton cfLookupB = ButtonManager.makeIconButton(ModuleLegacy.resources.get("jms.editor.browse.jndi"), ModuleLegacy.resources
        .getIcon("icon.magnifier"), "jndilookup", new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        doDestinationList(jndiConnFactCB);
      }
    });
    JPanel cfp = new BaselinePanel(new BorderLayout());
    cfp.add(jndiConnFactCB.getComponent(), BorderLayout.CENTER);
    cfp.add(cfLookupB, BorderLayout.EAST);
    gp.add(ModuleLegacy.resources.get("jms.editor.jndifactoryL"), jndiFactoryCB.getComponent());
    gp.add(ModuleLegacy.resources.get("jms.editor.jndipkgprefixesL"), jndiPkgPrefixesCB.getComponent());
    gp.add(ModuleLegacy.resources.get("jms.editor.jndiurlL"), jndiServerURLCB.getComponent());
    gp.add(ModuleLegacy.resources.get("jms.editor.connfactnameL"), cfp);
    gp.add(ModuleLegacy.resources.get("jms.editor.jndiuserL"), userCB.getComponent());
    gp.add(ModuleLegacy.resources.get("jms.editor.jndipwdL"), passwordTF);
    GridPanel two = new GridPanel();
    JPanel hold = new JPanel(new BorderLayout());
    JPanel hold2 = new JPanel(new BorderLayout());
    advancedJNDIConnB.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        doConectionAdvancedDialog();
      }
    });
    killAllEnginesB.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        stopAllActionCalled();
      }
    });
    // Added without a constraint, so BorderLayout places the share box in CENTER, below the keep
    // box in NORTH.
    hold.add(shareProducerCB);
    hold.add(keepRefCB, BorderLayout.NORTH);
    JPanel butts = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
    butts.add(killAllEnginesB);
    butts.add(advancedJNDIConnB);
    hold2.add(butts, BorderLayout.EAST);
    two.add(hold);
    two.add(hold2);
    gp.add(two.getPanel());
    return gp.getPanel();
  }

  /**
   * Built on first use and then reused. The single listener given to OkCancelPanel disposes it,
   * and table edits reach the node only later, through saveCustomConnProperties during save().
   */
  protected JDialog connectionAdvancedJD = null;

  protected void doConectionAdvancedDialog() {
    if (connectionAdvancedJD == null) {
      connectionAdvancedJD = new JDialog(LisaFrame.getMe());
      OkCancelPanel ok = new OkCancelPanel(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          connectionAdvancedJD.dispose();
        }
      });
      ITKODialog.addEnterToButton(ok.getOk());
      ITKODialog.addEscToButton(ok.getCancel());
      connectionAdvancedJD.getContentPane().add(makeConnectionPropsPanel(), BorderLayout.CENTER);
      connectionAdvancedJD.getContentPane().add(ok, BorderLayout.SOUTH);
    }
    SwingMisc.showDialogBox(this, connectionAdvancedJD, true);
  }

  /**
   * Creates the custom connection property table and fills it from the node right away, so the
   * dialog opens showing the stored values.
   */
  protected JPanel makeConnectionPropsPanel() {
    JPanel p = new JPanel(new BorderLayout());
    p.add(ClientUtils.getTitlePanel(ModuleLegacy.resources.get("jms.editor.customconnectionpropstitle")), BorderLayout.NORTH);
    customConnPropertiesTable = new ParametersJTablePanel(false);
    customConnPropertiesTable.setPopupCommandsEnabled(true);
    p.add(customConnPropertiesTable, BorderLayout.CENTER);
    displayCustomConnPropertiesPanel();
    return p;
  }

  /**
   * Does nothing until makeConnectionPropsPanel has created the table.
   */
  protected void displayCustomConnPropertiesPanel() {
    JMSNode n = getNode();
    if (customConnPropertiesTable != null) {
      customConnPropertiesTable.setParameters(n.getCustomConnectionProps());
    }
  }

  // MQ connections
  public static final String MQHOST_PFC_KEY = "MQHOST_PFC_KEY";
  /**
   * Preference keys under which the MQ combos keep their prefill entries.
   */
  public static final String MQPORT_PFC_KEY = "MQPORT_PFC_KEY";
  public static final String MQCHANNEL_PFC_KEY = "MQCHANNEL_PFC_KEY";
  public static final String MQQMANAGER_PFC_KEY = "MQQMANAGER_PFC_KEY";
  public static final String MQCCID_PFC_KEY = "MQCCID_PFC_KEY";
  public static final String MQSECURITYEXIT_PFC_KEY = "MQSECURITYEXIT_PFC_KEY";
  public static final String MQSENDEXIT_PFC_KEY = "MQSENDEXIT_PFC_KEY";
  public static final String MQRECEIVEEXIT_PFC_KEY = "MQRECEIVEEXIT_PFC_KEY";

  protected PrefillCombo mqHostCB = new PrefillCombo(MQHOST_PFC_KEY, System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), true, null);

  protected PrefillCombo mqPortCB = new PrefillCombo(MQPORT_PFC_KEY, System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), true, null);

  protected PrefillCombo mqChannelCB = new PrefillCombo(MQCHANNEL_PFC_KEY, System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), true, null);

  protected PrefillCombo mqQManagerCB = new PrefillCombo(MQQMANAGER_PFC_KEY, System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), true, null);

  protected PrefillCombo mqCCIDCB = new PrefillCombo(MQCCID_PFC_KEY, System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), true, null);

  /**
   * The exit fields use the FW_LARGE width variant of PrefillCombo.
   */
  protected PrefillCombo mqSecurityExitCB = new PrefillCombo(ClientUtils.FW_LARGE, MQSECURITYEXIT_PFC_KEY, System.getProperties(), null, LisaPrefs
      .getLisaPrefsObj(), true, null);

  protected PrefillCombo mqSendExitCB = new PrefillCombo(ClientUtils.FW_LARGE, MQSENDEXIT_PFC_KEY, System.getProperties(), null, LisaPrefs
      .getLisaPrefsObj(), true, null);

  protected PrefillCombo mqReceiveExitCB = new PrefillCombo(ClientUtils.FW_LARGE, MQRECEIVEEXIT_PFC_KEY, System.getProperties(), null, LisaPrefs
      .getLisaPrefsObj(), true, null);

  protected JButton exitsB = new JButton(ModuleLegacy.resources.get("jms.editor.mq.exitBL"));

  /**
   * Created in makeMqEnvPropsPanel, which runs only when the MQ advanced dialog is first built.
   */
  protected ParametersJTablePanel mqENVPropertiesTable;

  /**
   * Its enabled state follows the producer section in enableProdPanel.
   */
  protected PrefillCombo mqQMOverrideCB = new PrefillCombo("JMSNodeEditor.mqQMOverride", null, LisaPrefs.getLisaPrefsObj(), true, null);

  /**
   * Java runs all field initializers before this body, so every PrefillCombo listed here exists,
   * even those declared further down. prodMessageTypeCB and asyncQueuesDropDown are still null now
   * and get styled later, in setup and makeReceiverPanel.
   */
  public JMSNodeEditor() {
    setupCombo(jndiFactoryCB);
    setupCombo(jndiPkgPrefixesCB);
    setupCombo(jndiServerURLCB);
    setupCombo(jndiConnFactCB);
    setupCombo(userCB);

    setupCombo(mqHostCB);
    setupCombo(mqPortCB);
    setupCombo(mqChannelCB);
    setupCombo(mqQManagerCB);
    setupCombo(mqCCIDCB);
    setupCombo(mqSecurityExitCB);
    setupCombo(mqSendExitCB);
    setupCombo(mqReceiveExitCB);

    setupCombo(rvService);
    setupCombo(rvNetwork);
    setupCombo(rvDaemon);

    setupCombo(prodDestTypeCB);
    setupCombo(prodDestinationCB);
    setupCombo(prodMessageTypeCB);
    setupCombo(tibrvSendFieldCB);

    setupCombo(recDestTypeCB);
    setupCombo(recDestinationCB);
    setupCombo(mqTempModelCB);
    setupCombo(durableKeyCB);

    setupCombo(repToDestinationCB);
    setupCombo(repToMqQueueMan);
    setupCombo(repToDestTypeCB);
    setupCombo(mqModeCB);
    setupCombo(tibRvModeCB);

    setupCombo(wmBrokerHost);
    setupCombo(wmBrokerPort);
    setupCombo(wmBrokerName);
    setupCombo(wmBrokerCID);
    setupCombo(wmBrokerClientGroup);
    setupCombo(wmBrokerClientAppName);

    setupCombo(sonicHost);
    setupCombo(sonicPort);
    setupCombo(sonicUser);
  }

  protected JPanel getMQConnectionPanel() {
    GridPanel gp = new GridPanel();
    exitsB.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        doMqAdvancedDialog();
      }
    });
    // Swing sends both DESELECTED and SELECTED events on a change. Filtering to SELECTED means the
    // hook runs once per new choice.
    mqModeCB.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() != ItemEvent.SELECTED) {
          return;
        }
        onMQModeChangeChange();
      }
    });
    // A separate stop button for the MQ tab, with the same action as the JNDI tab's.
    JButton mqKillAllB = new JButton(ModuleESB.resources.get("autogen.jms.JMSNodeEditor.str.3"));
    mqKillAllB.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        stopAllActionCalled();
      }
    });
    JPanel ehold = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    ehold.add(exitsB);
    ehold.add(mqKillAllB);
    JPanel ehold2 = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    // keepRefCB is the same checkbox used on the JNDI tab, so its state and the share rule carry
    // across both tabs.
    ehold2.add(keepRefCB, BorderLayout.NORTH);
    gp.add(ModuleLegacy.resources.get("jms.editor.mq.mqHostL"), mqHostCB.getComponent());
    gp.add(ModuleLegacy.resources.get("jms.editor.mq.mqPortL"), mqPortCB.getComponent());
    gp.add(ModuleLegacy.resources.get("jms.editor.mq.mqChannelL"), mqChannelCB.getComponent());
    gp.add(ModuleLegacy.resources.get("jms.editor.mq.mqQManagerL"), mqQManagerCB.getComponent());
    gp.add(ModuleLegacy.resources.get("jms.editor.mq.mqCCIDL"), mqCCIDCB.getComponent());
    gp.add(ModuleLegacy.resources.get("jms.editor.jndiuserL"), userCB.getComponent());
    gp.add(ModuleLegacy.resources.get("jms.editor.jndipwdL"), passwordTF);
    gp.add(ModuleLegacy.resources.get("jms.editor.mq.modeL"), mqModeCB);
    gp.add(ehold);
    gp.add(ehold2);
    return gp.getPanel();
  }

  /**
   * Nesting the grid in the NORTH of another BorderLayout keeps the exit rows at the top of the
   * tab instead of stretching them.
   */
  protected JPanel getMQExitsPanel() {
    GridPanel gp = new GridPanel();
    gp.add(ModuleLegacy.resources.get("jms.editor.mq.mqSecurityExitL"), mqSecurityExitCB.getComponent());
    gp.add(ModuleLegacy.resources.get("jms.editor.mq.mqSendExitL"), mqSendExitCB.getComponent());
    gp.add(ModuleLegacy.resources.get("jms.editor.mq.mqReceiveExitL"), mqReceiveExitCB.getComponent());
    JPanel hold3 = new JPanel(new BorderLayout());
    JPanel hold2 = new JPanel(new BorderLayout());
    hold3.add(ClientUtils.getTitlePanel(ModuleLegacy.resources.get("jms.editor.mq.exitsborderL")), BorderLayout.NORTH);
    hold2.add(gp.getPanel(), BorderLayout.NORTH);
    hold3.add(hold2, BorderLayout.CENTER);
    return hold3;
  }

  /**
   * Built once, the first time the exits button fires, with two tabs: environment properties and
   * exits. In the base class setMQAdvancedButtonActiveState keeps that button disabled.
   */
  protected JDialog mqAdvancedJD = null;

  protected void doMqAdvancedDialog() {
    if (mqAdvancedJD == null) {
      mqAdvancedJD = new JDialog(LisaFrame.getMe());
      OkCancelPanel ok = new OkCancelPanel(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          mqAdvancedJD.dispose();
        }
      });
      JTabbedPane jtp = new JTabbedPane();
      jtp.add(ModuleLegacy.resources.get("jms.editor.mq.envpropsL"), makeMqEnvPropsPanel());
      jtp.add(ModuleLegacy.resources.get("jms.editor.mq.exitsborderL"), getMQExitsPanel());
      ITKODialog.addEnterToButton(ok.getOk());
      ITKODialog.addEscToButton(ok.getCancel());
      mqAdvancedJD.getContentPane().add(jtp, BorderLayout.CENTER);
      mqAdvancedJD.getContentPane().add(ok, BorderLayout.SOUTH);
    }
    SwingMisc.showDialogBox(this, mqAdvancedJD, true);
  }

  /**
   * Hook for subclasses; it runs each time a new MQ mode is selected.
   */
  protected void onMQModeChangeChange() {
    // by default
  }

  /**
   * Hook for subclasses; it runs each time a new TIBRV mode is selected.
   */
  protected void onTibcoRVModeChangeChange() {
    // by default
  }

  /** TIBCO RV connections (RendezVous) **/
  public static final String TIBRV_SERVICE_KEY = "TIBRV_SERVICE_KEY";
  public static final String TIBRV_NETWORK_KEY = "TIBRV_NETWORK_KEY";
  public static final String TIBRV_DAEMON_KEY = "TIBRV_DAEMON_KEY";
  /**
   * Prefill combos for the TIBRV service, network and daemon values.
   */
  protected PrefillCombo rvService = new PrefillCombo(TIBRV_SERVICE_KEY, System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), true, null);
  protected PrefillCombo rvNetwork = new PrefillCombo(TIBRV_NETWORK_KEY, System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), true, null);
  protected PrefillCombo rvDaemon = new PrefillCombo(TIBRV_DAEMON_KEY, System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), true, null);
  /**
   * This class adds none of these fields to a panel. enableProdPanel manages the enabled state of
   * the inBox fields, and display/save copy certMsgEnableCB.
   */
  protected JCheckBox certMsgEnableCB = new JCheckBox(ModuleESB.resources.get("autogen.jms.JMSNodeEditor.str.5"));
  protected JCheckBox inBoxTypeCB = new JCheckBox(ModuleESB.resources.get("autogen.jms.JMSNodeEditor.str.6"));
  protected JTextField inBoxTimeOutTF = new JTextField();
  protected JCheckBox inBoxReplyModeCB = new JCheckBox(ModuleESB.resources.get("autogen.jms.JMSNodeEditor.str.7"));
  protected JTextField inBoxReplyReqObjKey = new JTextField();
  protected JTextField cmTimeLimitTF = new JTextField();
  protected JTextField cmSenderNameTF = new JTextField();
  protected JTextField cmAdvisorySubjectTF = new JTextField();
  protected JCheckBox cmRequestOld = new JCheckBox(ModuleESB.resources.get("autogen.jms.JMSNodeEditor.str.23"));
  protected JTextField cmLedgerNameTF = new JTextField();
  protected JCheckBox cmLedgerSyncCB = new JCheckBox(ModuleESB.resources.get("autogen.jms.JMSNodeEditor.str.22"));
  protected JTextField cmRelayAgentTF = new JTextField();
  protected JTextField cmPreregisterListenerTF = new JTextField();

  /**
   * Same SELECTED-only filtering as the MQ mode combo, then a grid of the RV fields with a
   * right-aligned stop button.
   */
  protected JPanel getTibcoRVConnectionPanel() {
    tibRvModeCB.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() != ItemEvent.SELECTED) {
          return;
        }
        onTibcoRVModeChangeChange();
      }
    });
    GridPanel gp = new GridPanel();
    gp.add(ModuleLegacy.resources.get("jms.editor.rvServiceL"), rvService.getComponent());
    gp.add(ModuleLegacy.resources.get("jms.editor.rvNetworkL"), rvNetwork.getComponent());
    gp.add(ModuleLegacy.resources.get("jms.editor.rvDaemonL"), rvDaemon.getComponent());
    gp.add(ModuleLegacy.resources.get("jms.editor.tibcorv.modeL"), tibRvModeCB);
    JButton rvKillAllB = new JButton(ModuleESB.resources.get("autogen.jms.JMSNodeEditor.str.3"));
    rvKillAllB.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        stopAllActionCalled();
      }
    });
    JPanel butts = new BaselinePanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
    butts.add(rvKillAllB);
    // An empty label keeps the stop button in the value column of the grid.
    gp.add("", butts);

    return gp.getPanel();
  }

  /** SONIC JMS connections (SonicMQ) **/
  public static final String SONIC_HOST_KEY = "SONIC_HOST_KEY";
  public static final String SONIC_PORT_KEY = "SONIC_PORT_KEY";
  public static final String SONIC_USER_KEY = "SONIC_USER_KEY";
  /**
   * The Sonic fields are copied to and from the node in displayConnectPanel and saveConnectPanel;
   * the password comes from the char array of the password field.
   */
  protected PrefillCombo sonicHost = new PrefillCombo(SONIC_HOST_KEY, System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), true, null);
  protected PrefillCombo sonicPort = new PrefillCombo(SONIC_PORT_KEY, System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), true, null);
  protected PrefillCombo sonicUser = new PrefillCombo(SONIC_USER_KEY, System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), true, null);
  protected JPasswordField sonicPassword = new JPasswordField();

  protected JPanel getSonicConnectionPanel() {
    GridPanel gp = new GridPanel();
    gp.add(ModuleLegacy.resources.get("jms.editor.sonicHostL"), sonicHost.getComponent());
    gp.add(ModuleLegacy.resources.get("jms.editor.sonicPortL"), sonicPort.getComponent());
    gp.add(ModuleLegacy.resources.get("jms.editor.sonicUserL"), sonicUser.getComponent());
    gp.add(ModuleLegacy.resources.get("jms.editor.tibcorv.sonicPasswordL"), sonicPassword);
    return gp.getPanel();
  }

  /** JCAPS connections **/
  public static final String JCAPS_HOST_KEY = "JCAPS_HOST_KEY";
  public static final String JCAPS_PORT_KEY = "JCAPS_PORT_KEY";

  /**
   * The JCAPS host and port are loaded and saved with the other connection values.
   */
  protected PrefillCombo jcapsHost = new PrefillCombo(JCAPS_HOST_KEY, System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), true, null);
  protected PrefillCombo jcapsPort = new PrefillCombo(JCAPS_PORT_KEY, System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), true, null);

  protected JPanel getJCapsConnectionPanel() {
    GridPanel gp = new GridPanel();
    gp.add(ModuleLegacy.resources.get("jms.editor.jcapsHostL"), jcapsHost.getComponent());
    gp.add(ModuleLegacy.resources.get("jms.editor.jcapsPortL"), jcapsPort.getComponent());
    // Attaches the advanced-dialog action to the same shared button that getJMSConnectionPanel
    // also configures.
    advancedJNDIConnB.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        doConectionAdvancedDialog();
      }
    });
    JPanel butts = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
    butts.add(advancedJNDIConnB);
    gp.add(butts);
    return gp.getPanel();
  }

  /** WebMethods JMS connections **/
  public static final String WM_BOKERHOST_KEY = "WM_BOKERHOST_KEY";
  public static final String WM_BOKERPORT_KEY = "WM_BOKERPORT_KEY";
  public static final String WM_BOKERNAME_KEY = "WM_BOKERNAME_KEY";
  public static final String WM_BOKERCID_KEY = "WM_BOKERCID_KEY";
  public static final String WM_BROKERDELIVERCID_KEY = "WM_BROKERDELIVERCID_KEY";
  public static final String WM_BROKERENVELOPETAG_KEY = "WM_BROKERENVELOPETAG_KEY";
  public static final String WM_BOKERCGRP_KEY = "WM_BOKERCGRP_KEY";
  public static final String WM_BOKERCAPPNAME_KEY = "WM_BOKERCAPPNAME_KEY";
  /**
   * The WM broker prefill combos; only the first six appear in getWMBrokerConnectionPanel.
   */
  protected PrefillCombo wmBrokerHost = new PrefillCombo(WM_BOKERHOST_KEY, System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), true, null);
  protected PrefillCombo wmBrokerPort = new PrefillCombo(WM_BOKERPORT_KEY, System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), true, null);
  protected PrefillCombo wmBrokerName = new PrefillCombo(WM_BOKERNAME_KEY, System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), true, null);
  protected PrefillCombo wmBrokerCID = new PrefillCombo(WM_BOKERCID_KEY, System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), true, null);
  protected PrefillCombo wmBrokerClientGroup = new PrefillCombo(WM_BOKERCGRP_KEY, System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), true,
      null);
  protected PrefillCombo wmBrokerClientAppName = new PrefillCombo(WM_BOKERCAPPNAME_KEY, System.getProperties(), null, LisaPrefs
      .getLisaPrefsObj(), true, null);
  /**
   * Deliver CID and envelope tag are not laid out here. enableProdPanel enables the deliver CID
   * only when the producer is on and wmBrokerDeliverEnabledCB is checked.
   */
  protected PrefillCombo wmBrokerDeliverCID = new PrefillCombo(WM_BROKERDELIVERCID_KEY, System.getProperties(), null, LisaPrefs.getLisaPrefsObj(),
      true, null);
  protected JCheckBox wmBrokerDeliverEnabledCB = new JCheckBox(ModuleLegacy.resources.get("jms.editor.wmBrokerDeliverEnabledL"));
  protected PrefillCombo wmBrokerEnvelopeTag = new PrefillCombo(WM_BROKERENVELOPETAG_KEY, System.getProperties(), null, LisaPrefs.getLisaPrefsObj(),
      true, null);

  protected JPanel getWMBrokerConnectionPanel() {
    GridPanel gp = new GridPanel();
    gp.add(ModuleLegacy.resources.get("jms.editor.wmBrokerHostL"), wmBrokerHost.getComponent());
    gp.add(ModuleLegacy.resources.get("jms.editor.wmBrokerPortL"), wmBrokerPort.getComponent());
    gp.add(ModuleLegacy.resources.get("jms.editor.wmBrokerNameL"), wmBrokerName.getComponent());
    gp.add(ModuleLegacy.resources.get("jms.editor.wmBrokerCIDL"), wmBrokerCID.getComponent());
    gp.add(ModuleLegacy.resources.get("jms.editor.wmBrokerClientGroupL"), wmBrokerClientGroup.getComponent());
    gp.add(ModuleLegacy.resources.get("jms.editor.wmBrokerClientAppNameL"), wmBrokerClientAppName.getComponent());
    return gp.getPanel();
  }

  /**
   * Copies the node's connection settings into the widgets, sets currentConnectionType from the
   * node, and then selects the matching tab. Example: autoSetJNDIUrl is set and the node has no
   * URL, so the combo shows the fallback, and the next save writes it into the node.
   */
  protected void displayConnectPanel() {
    JMSNode n = getNode();
    currentConnectionType = n.getConnectionType();
    if (cat.isDebugEnabled()) {
      cat.debug("Set JMS connection type to: " + currentConnectionType);
    }
    if ((!StrUtil.isEmpty(autoSetJNDIFactory)) && (StrUtil.isEmpty(n.getJndiFactory()))) {
      jndiFactoryCB.setText(autoSetJNDIFactory);
    } else {
      jndiFactoryCB.setText(n.getJndiFactory());
    }
    if ((!StrUtil.isEmpty(autoSetJNDIPkgPrefixes)) && (StrUtil.isEmpty(n.getJndiPkgPrefixes()))) {
      jndiPkgPrefixesCB.setText(autoSetJNDIPkgPrefixes);
    } else {
      jndiPkgPrefixesCB.setText(n.getJndiPkgPrefixes());
    }
    if ((!StrUtil.isEmpty(autoSetJNDIUrl)) && (StrUtil.isEmpty(n.getJndiServerURL()))) {
      jndiServerURLCB.setText(autoSetJNDIUrl);
    } else {
      jndiServerURLCB.setText(n.getJndiServerURL());
    }
    jndiConnFactCB.setText(n.getConnectionFactoryName());
    userCB.setText(n.getUser());
    passwordTF.setText(n.getPassword());
    keepRefCB.setSelected(n.isKeepRef(null));
    shareProducerCB.setSelected(n.isSharePublisher());
    // MQ
    mqHostCB.setText(n.getMqHost());
    // The port is numeric on the node and becomes text by concatenation; a port of 5000 shows as
    // "5000".
    mqPortCB.setText(n.getMqPort() + "");
    mqChannelCB.setText(n.getMqChannel());
    mqQManagerCB.setText(n.getMqQManager());
    // A null, empty or "-1" CCID is shown as blank, so saving such a node writes "" back rather
    // than "-1".
    if (StrUtil.isEmpty(n.getMqCCID()) || n.getMqCCID().equals("-1")) {
      mqCCIDCB.setText("");
    } else {
      mqCCIDCB.setText(n.getMqCCID());
    }
    mqSecurityExitCB.setText(n.getMqSecurityExit());
    mqSendExitCB.setText(n.getMqSendExit());
    mqReceiveExitCB.setText(n.getMqReceiveExit());
    mqModeCB.setSelectedItem(n.getMqConnectionModeEnum());
    setMQAdvancedButtonActiveState();
    // Tibco RV
    tibRvModeCB.setSelectedItem(n.getTibRvConnectionModeEnum());
    rvDaemon.setText(n.getTibRvDaemon());
    rvNetwork.setText(n.getTibRvNetwork());
    rvService.setText(n.getTibRvService());
    certMsgEnableCB.setSelected(n.isTibRvCertifiedMsgEnabled());
    // WM Brokers
    wmBrokerHost.setText(n.getWmBrokerHost());
    wmBrokerPort.setText(n.getWmBrokerPort());
    wmBrokerName.setText(n.getWmBrokerName());
    wmBrokerCID.setText(n.getWmBrokerCID());
    wmBrokerClientGroup.setText(n.getWmBrokerClientGroup());
    wmBrokerClientAppName.setText(n.getWmBrokerAppName());
    // SONIC
    sonicHost.setText(n.getSonicBrokerHost());
    sonicPort.setText(n.getSonicBrokerPort());
    sonicUser.setText(n.getSonicBrokerUser());
    sonicPassword.setText(n.getSonicBrokerPassword());
    // JCAPS
    jcapsHost.setText(n.getJCapsHost());
    jcapsPort.setText(n.getJCapsPort());
    // Selecting a tab fires the change listener only when the index actually changes, and the
    // listener then overwrites currentConnectionType. Example: a node type "TIBEMSDIRECT" falls to
    // index 0. If tab 0 is already selected, the type stays "TIBEMSDIRECT" and save writes it
    // back. The count guards skip tabs that exist only with extended tabs.
    if (usingConnectionTabs) {
      if (currentConnectionType.equals("SONICMQ")) {
        if (connectionTabs.getTabCount() > 4) {
          connectionTabs.setSelectedIndex(4);
        }
      } else if (currentConnectionType.equals("WMBROKER")) {
        if (connectionTabs.getTabCount() > 3) {
          connectionTabs.setSelectedIndex(3);
        }
      } else if (currentConnectionType.equals("TIBRV")) {
        connectionTabs.setSelectedIndex(2);
      } else if (currentConnectionType.equals("MQ")) {
        connectionTabs.setSelectedIndex(1);
      } else {
        connectionTabs.setSelectedIndex(0);
      }
    }
    // Refreshes the list of possible error targets from the test case's current nodes before
    // selecting the stored one.
    onError.setList(ni.getTestCaseInfo().getNodes());
    if (n.getOnError() != null) {
      onError.setCurrElement(n.getOnError());
    } else {
      onError.setCurrElement("abort");
    }
  }

  /**
   * ni is cast through Object to AbstractJMSNodeController. At runtime ni must be that controller,
   * or every caller fails with ClassCastException.
   */
  private JMSNode getNode() {
    return (JMSNode) ((AbstractJMSNodeController) (Object) ni).getStep();
  }

  /**
   * Writes every connection field back into the node, including those of tabs not in use.
   * doDestinationList and doDestinationQueList call it first, so they read the node with the
   * user's latest text.
   */
  protected void saveConnectPanel() {
    JMSNode n = getNode();
    n.setJndiFactory(jndiFactoryCB.getText());
    n.setJndiPkgPrefixes(jndiPkgPrefixesCB.getText());
    n.setJndiServerURL(jndiServerURLCB.getText());
    n.setConnectionFactoryName(jndiConnFactCB.getText());
    n.setUser(userCB.getText());
    // The password is rebuilt from the field's char array; an empty field becomes "".
    n.setPassword(new String(passwordTF.getPassword()));
    n.setKeepRef(keepRefCB.isSelected());
    n.setSharePublisher(shareProducerCB.isSelected());
    n.setOnError(onError.getCurrentNodeName());
    n.setConnectionType(currentConnectionType);
    // MQ
    n.setMqHost(mqHostCB.getText());
    n.setMqPort(mqPortCB.getText());
    n.setMqChannel(mqChannelCB.getText());
    n.setMqQManager(mqQManagerCB.getText());
    n.setMqCCID(mqCCIDCB.getText());
    n.setMqSecurityExit(mqSecurityExitCB.getText());
    n.setMqSendExit(mqSendExitCB.getText());
    n.setMqReceiveExit(mqReceiveExitCB.getText());
    n.setMqConnectionModeEnum((JMSNode.IbmMqMode) mqModeCB.getSelectedItem());
    // Tibco RV
    n.setTibRvDaemon(rvDaemon.getText());
    n.setTibRvNetwork(rvNetwork.getText());
    n.setTibRvService(rvService.getText());
    n.setTibRvConnectionModeEnum((JMSNode.TibcoRvMode) tibRvModeCB.getSelectedItem());
    n.setTibRvCertifiedMsgEnabled(certMsgEnableCB.isSelected());
    // WM
    n.setWmBrokerHost(wmBrokerHost.getText());
    n.setWmBrokerPort(wmBrokerPort.getText());
    n.setWmBrokerName(wmBrokerName.getText());
    n.setWmBrokerCID(wmBrokerCID.getText());
    n.setWmBrokerClientGroup(wmBrokerClientGroup.getText());
    n.setWmBrokerAppName(wmBrokerClientAppName.getText());
    // SONIC
    n.setSonicBrokerHost(sonicHost.getText());
    n.setSonicBrokerPort(sonicPort.getText());
    n.setSonicBrokerUser(sonicUser.getText());
    n.setSonicBrokerPassword(new String(sonicPassword.getPassword()));
    // JCAPS
    n.setJCapsHost(jcapsHost.getText());
    n.setJCapsPort(jcapsPort.getText());
  }

  /**
   * An empty or null list is replaced with JMSEngine's default message properties. Once the dialog
   * exists, the next save stores those defaults on the node.
   */
  protected void displayCustomPropertiesPanel() {

    JMSNode n = getNode();
    if (customPropertiesTable != null) {
      ParameterList pl = n.getCustomProps();
      if (pl == null || pl.size() < 1) {
        pl = JMSEngine.buildDefaultMessageProperties();
      }
      customPropertiesTable.setParameters(pl);
    }
  }

  /**
   * Same rule for the MQ environment table: with no stored properties, MQJavaEngine's defaults are
   * shown and later saved.
   */
  protected void displayMqEnvPropertiesPanel() {
    JMSNode n = getNode();
    if (mqENVPropertiesTable != null) {
      ParameterList pl = n.getMqEnvironmentProperties();
      if (pl == null || pl.size() < 1) {
        pl = MQJavaEngine.buildDefaultParameterList();
      }
      mqENVPropertiesTable.setParameters(pl);
    }
  }

  /**
   * Items of the producer message-type combo, which setup creates from this list.
   * onMessageTypeChange also has a WMBROKER branch, reached only when the combo holds that type,
   * and this list does not include it.
   */
  protected JMSNode.MessageType[] SUPPORTED_MESSAGE_TYPE_LIST = new JMSNode.MessageType[] { JMSNode.MessageType.EMPTY, JMSNode.MessageType.TEXT,
      JMSNode.MessageType.OBJECT, JMSNode.MessageType.BYTES, JMSNode.MessageType.MESSAGE, JMSNode.MessageType.MAPPED };

  protected JComboBox prodDestTypeCB = new JComboBox(JMSNode.PUBLISHER_DESTINATION_TYPE_LIST);
  protected PrefillCombo prodDestinationCB = new PrefillCombo("JMSNodeEditor.destination", null, LisaPrefs.getLisaPrefsObj(), true, null);
  /**
   * Created in setup before makeProducerPanel, which adds a listener to it and would fail on null.
   */
  protected JComboBox prodMessageTypeCB = null;
  protected JCheckBox producerEnableCB = new JCheckBox(ModuleLegacy.resources.get("jms.editor.prod.enable"));
  protected JCheckBox producerEnableTransCB = new JCheckBox(ModuleLegacy.resources.get("jms.editor.prod.enable.trans"));
  protected JButton prodJNDIBrowseButton;
  protected JButton prodQueBrowseButton;
  protected JButton customPropertiesButton;
  /**
   * Enabled only when the type is "TIBRV" and the producer is on; saved in saveTransactionPanel.
   */
  protected PrefillCombo tibrvSendFieldCB = new PrefillCombo("JMSNodeEditor.tibrvsendfield", null, LisaPrefs.getLisaPrefsObj(), true, null);

  /**
   * Builds the producer section: enable and transaction boxes, destination with JNDI and queue
   * browse, destination type, message type, TIBRV send field, and the custom properties button.
   */
  protected JPanel makeProducerPanel() {
    GridPanel gp = new GridPanel();
    prodJNDIBrowseButton = ButtonManager.makeIconButton(ModuleLegacy.resources.get("jms.editor.browse.jndi"), ModuleLegacy.resources
        .getIcon("icon.magnifier"), "jndilookup", new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        doDestinationList(prodDestinationCB);
      }
    });
    producerEnableCB.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        enableProdPanel(producerEnableCB.isSelected());
      }
    });
    producerEnableCB.setEnabled(true); // to start off
    prodQueBrowseButton = ButtonManager.makeIconButton(ModuleLegacy.resources.get("jms.editor.browse.que"),
        ModuleLegacy.resources.getIcon("icon.magnifier-repo"), "quelookup", new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            doDestinationQueList(prodDestinationCB, jndiConnFactCB);
          }
        });
    // Reacts only to the newly selected type and rebuilds the message tab. It relies on msgPanel
    // and fillButton, which setup creates before display() sets any type.
    prodMessageTypeCB.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() != ItemEvent.SELECTED) {
          return;
        }
        onMessageTypeChange();
      }
    });
    customPropertiesButton = new JButton(ModuleESB.resources.get("autogen.esb.ibm.IBMMQStepEditor.str.5"));
    customPropertiesButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        doCustomPropsDialog();
      }
    });
    gp.add(producerEnableCB, producerEnableTransCB);
    gp.add(ModuleLegacy.resources.get("jms.editor.destnameL"), prodDestinationCB.getComponent(), prodJNDIBrowseButton);
    gp.add(ModuleLegacy.resources.get("jms.editor.desttypeL"), prodDestTypeCB, prodQueBrowseButton);
    gp.add(ModuleLegacy.resources.get("jms.editor.messtypeL"), prodMessageTypeCB);
    gp.add(ModuleLegacy.resources.get("jms.editor.tibco.sendfieldL"), tibrvSendFieldCB.getComponent());
    JPanel cph = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
    cph.add(customPropertiesButton);
    gp.add(cph);
    // Destination and message types must come from their lists, because the save code casts the
    // selected item to the enum type.
    prodDestTypeCB.setEditable(false);
    prodMessageTypeCB.setEditable(false);
    return gp.getPanel();
  }

  /**
   * Built once and reused. Only OK is kept, so edits to the table stay and are read by
   * saveCustomProperties.
   */
  protected JDialog custPropsJD = null;

  /**
   * Displays the custom message properties dialog
   */
  protected void doCustomPropsDialog() {
    if (custPropsJD == null) {
      custPropsJD = new JDialog(LisaFrame.getMe(), ModuleLegacy.resources.get("jms.editor.advancedSettings"));
      OkCancelPanel ok = new OkCancelPanel(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          custPropsJD.dispose();
        }
      });
      // Removes Cancel, since closing cannot revert table edits made in place.
      ok.remove(ok.getCancel());
      ITKODialog.addEnterToButton(ok.getOk());
      // An empty panel in NORTH adds space above the table.
      custPropsJD.getContentPane().add(new JPanel(), BorderLayout.NORTH);
      custPropsJD.getContentPane().add(makePropsPanel(), BorderLayout.CENTER);
      custPropsJD.getContentPane().add(ok, BorderLayout.SOUTH);
    }
    SwingMisc.showDialogBox(this, custPropsJD, true);
  }

  protected JComboBox recDestTypeCB = new JComboBox(JMSNode.SUBSCRIBER_DESTINATION_TYPE_LIST);
  protected PrefillCombo recDestinationCB = new PrefillCombo("JMSNodeEditor.rec.destination", null, LisaPrefs.getLisaPrefsObj(), true, null);
  protected PrefillCombo mqTempModelCB = new PrefillCombo("JMSNodeEditor.rec.mq.tempqmodel", null, LisaPrefs.getLisaPrefsObj(), true, null);
  protected PrefillCombo durableKeyCB = new PrefillCombo("JMSNodeEditor.rec.durablekey", null, LisaPrefs.getLisaPrefsObj(), true, null);
  /**
   * Not laid out in this class. Its enabled state follows the receiver and is forced off for async
   * destination types.
   */
  protected JCheckBox autoExtractPayLoadCB = new JCheckBox(ModuleLegacy.resources.get("jms.editor.autoExtractPayloadL"));

  protected JCheckBox receiverEnableCB = new JCheckBox(ModuleLegacy.resources.get("jms.editor.rec.enable"));
  /**
   * Receiver session modes come from every JmsSessionMode constant; save casts the selected item
   * back to JmsSessionMode.
   */
  protected JComboBox receiverSessionModeCB = new JComboBox(JmsSessionMode.values());
  protected JCheckBox receiverEnableTempCB = new JCheckBox(ModuleLegacy.resources.get("jms.editor.repto.enable.temp"));
  protected JTextField receiverTimeoutTF = new JTextField();
  /**
   * Built in makeReceiverPanel from the queue wrappers known to the current TestExec;
   * dispayTransactionPanel refreshes its list.
   */
  protected PrefillCombo asyncQueuesDropDown = null;
  protected JButton recJNDIBrowseButton;
  protected JButton recQueBrowseButton;

  /**
   * Builds the receiver section. It needs ni to be set, because it asks AsyncQueueWrapperControl
   * for the exec's queue wrapper list, and setup sets ni first.
   */
  protected JPanel makeReceiverPanel() {
    GridPanel gp = new GridPanel();
    recJNDIBrowseButton = ButtonManager.makeIconButton(ModuleLegacy.resources.get("jms.editor.browse.jndi"), ModuleLegacy.resources
        .getIcon("icon.magnifier"), "jndilookup", new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        doDestinationList(recDestinationCB);
      }
    });
    receiverEnableCB.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        enableRecPanel(receiverEnableCB.isSelected());
      }
    });
    recQueBrowseButton = ButtonManager.makeIconButton(ModuleLegacy.resources.get("jms.editor.browse.que"), ModuleLegacy.resources
        .getIcon("icon.magnifier-repo"), "quelookup", new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        doDestinationQueList(recDestinationCB, jndiConnFactCB);
      }
    });
    receiverEnableTempCB.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        setUpTempQueEnabled();
      }
    });
    gp.add(receiverEnableCB, null, null);
    gp.add(ModuleLegacy.resources.get("jms.editor.destnameL"), recDestinationCB.getComponent(), recJNDIBrowseButton);
    gp.add(ModuleLegacy.resources.get("jms.editor.desttypeL"), recDestTypeCB, recQueBrowseButton);
    gp.add(ModuleLegacy.resources.get("jms.editor.replytimeoutval"), receiverTimeoutTF);
    gp.add(ModuleLegacy.resources.get("jms.editor.mq.tempqmodelL"), mqTempModelCB.getComponent());
    AsyncQueueWrapperControl aqc = AsyncQueueWrapperControl.getControl(ni.getTestCaseInfo().getTestExec());
    asyncQueuesDropDown = new PrefillCombo(ModuleESB.resources.get("autogen.esb.ibm.IBMMQStepEditor.str.8"), null, aqc.getQueueWrapperList(),
        LisaPrefs.getLisaPrefsObj(), true, null);
    setupCombo(asyncQueuesDropDown);
    // An ActionListener also fires when code changes the selection, so loading a node's
    // destination type in dispayTransactionPanel re-evaluates the async-related fields.
    recDestTypeCB.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        setUpAsyncPropTFEnabled();
      }
    });
    gp.add(ModuleLegacy.resources.get("jms.editor.asyncpropkey"), asyncQueuesDropDown.getComponent());
    gp.add(ModuleLegacy.resources.get("jms.editor.durablekey"), durableKeyCB.getComponent());
    gp.add(ModuleLegacy.resources.get("jms.editor.rec.session.mode"), receiverSessionModeCB);
    gp.add(receiverEnableTempCB);

    recDestTypeCB.setEditable(false);
    return gp.getPanel();
  }

  /**
   * JComboBox overload: skips null combos, then applies ComboUtils' shared styling.
   */
  protected void setupCombo(JComboBox comboBox) {
    if (comboBox == null) {
      return;
    }
    ComboUtils.setupCombo(comboBox);
  }

  /**
   * Unwraps the inner combo. A null PrefillCombo is not guarded and would fail here.
   */
  protected void setupCombo(PrefillCombo combo) {
    setupCombo(combo.getCombo());
  }

  /**
   * Sets up the standard look for a Menu Combo
   * 
   * @param comboBox
   */
  protected void setupCombo(PrefillMenuCombo comboBox) {
    if (comboBox == null) {
      return;
    }
    ComboUtils.setupCombo(comboBox);
  }

  /**
   * Reply-to fields; the queue manager field is only active for MQ.
   */
  protected PrefillCombo repToDestinationCB = new PrefillCombo("JMSNodeEditor.repto.destination", null, LisaPrefs.getLisaPrefsObj(), true, null);
  protected PrefillCombo repToMqQueueMan = new PrefillCombo("JMSNodeEditor.repto.mq.queueman", null, LisaPrefs.getLisaPrefsObj(), true, null);
  protected JCheckBox repToEnableCB = new JCheckBox(ModuleLegacy.resources.get("jms.editor.repto.enable"));
  protected JComboBox repToDestTypeCB = new JComboBox(JMSNode.PUBLISHER_DESTINATION_TYPE_LIST);
  protected JButton repToJNDIBrowseButton;
  protected JButton repToQueBrowseButton;

  protected JPanel makeReplyToPanel() {
    GridPanel gp = new GridPanel();
    repToJNDIBrowseButton = ButtonManager.makeIconButton(ModuleLegacy.resources.get("jms.editor.browse.jndi"), ModuleLegacy.resources
        .getIcon("icon.magnifier"), "jndilookup", new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        doDestinationList(repToDestinationCB);
      }
    });
    repToEnableCB.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        enableRepToPanel(repToEnableCB.isSelected());
      }
    });
    repToQueBrowseButton = ButtonManager.makeIconButton(ModuleLegacy.resources.get("jms.editor.browse.que"), ModuleLegacy.resources
        .getIcon("icon.magnifier-repo"), "quelookup", new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        doDestinationQueList(repToDestinationCB, jndiConnFactCB);
      }
    });
    gp.add(repToEnableCB, null, null);
    gp.add(ModuleLegacy.resources.get("jms.editor.destnameL"), repToDestinationCB.getComponent(), repToJNDIBrowseButton);
    gp.add(ModuleLegacy.resources.get("jms.editor.desttypeL"), repToDestTypeCB, repToQueBrowseButton);
    gp.add(ModuleLegacy.resources.get("jms.editor.mqreplytoqManL"), repToMqQueueMan.getComponent());
    repToDestTypeCB.setEditable(false);
    return gp.getPanel();
  }

  /**
   * The selector query uses a SQL-type editor panel that starts blank; dispayTransactionPanel
   * fills it from the node.
   */
  protected JPanel makeSelectorQueryPanel() {
    ClientUtils.LisaTitlePanel titlePanel = ClientUtils.getTitlePanel(getSelectorQueryPanelTitle());
    JPanel slPanel = new JPanel(new BorderLayout());
    JPanel slTEPanel = new JPanel(new BorderLayout());
    selectorTF = new NetBeansEditorPanel(EditorType.SQL);
    selectorTF.setEditable(true);
    selectorTF.setText("");
    slTEPanel.add(selectorTF, BorderLayout.CENTER);
    slPanel.add(slTEPanel, BorderLayout.CENTER);
    slPanel.add(titlePanel, BorderLayout.NORTH);
    return slPanel;
  }

  protected String getSelectorQueryPanelTitle() {
    return ModuleLegacy.resources.get("jms.editor.selector.title");
  }

  protected String getSelectorQueryTabTitle() {
    return ModuleLegacy.resources.get("jms.editor.selectortabL");
  }

  /**
   * enable or disable temp checkbox
   */
  protected void setUpTempQueEnabled() {
    if (receiverEnableTempCB.isSelected()) {
      if (repToEnableCB != null) {
        repToEnableCB.setSelected(false);
      }
      if (repToEnableCB != null) {
        repToEnableCB.setEnabled(false);
      }
      // mqTempModelCB is created by a field initializer, so this branch re-enables the receiver
      // destination.
      if (mqTempModelCB != null) {
        if (recDestinationCB != null) {
          recDestinationCB.setEnabled(true);
        }
      } else {
        if (recDestinationCB != null) {
          recDestinationCB.setEnabled(false);
        }
      }
      if (recQueBrowseButton != null) {
        recQueBrowseButton.setEnabled(false);
      }
      if (recJNDIBrowseButton != null) {
        recJNDIBrowseButton.setEnabled(false);
      }
      if (mqTempModelCB != null) {
        if (currentConnectionType.equals("MQ")) {
          mqTempModelCB.setEnabled(true);
        } else {
          mqTempModelCB.setEnabled(false);
        }
      }
      enableRepToPanel(false);
    } else {
      // With temp off, reply-to can be used again, and the receiver fields come back only if the
      // receiver itself is enabled.
      if (repToEnableCB != null) {
        repToEnableCB.setEnabled(true);
      }
      if ((receiverEnableCB != null) && (receiverEnableCB.isSelected())) {
        if (recDestinationCB != null) {
          recDestinationCB.setEnabled(true);
        }
        if (recQueBrowseButton != null) {
          recQueBrowseButton.setEnabled(true);
        }
        if (recJNDIBrowseButton != null) {
          recJNDIBrowseButton.setEnabled(true);
        }
      }
      if (mqTempModelCB != null) {
        mqTempModelCB.setEnabled(false);
      }
    }
    disableJNDIBrowseForType();
  }

  /**
   * disables either unsupported types. now only useing properties on asynchronous receive topics or queues
   */
  protected void setUpAsyncPropTFEnabled() {
    JMSNode.DestinationType selected = null;
    if (recDestTypeCB != null) {
      selected = (JMSNode.DestinationType) recDestTypeCB.getSelectedItem();
    }
    if (selected != null) {
      if (selected == JMSNode.DestinationType.ASYNC_QUEUE || selected == JMSNode.DestinationType.ASYNC_TOPIC || autoEnableAsyncKey) {
        if (asyncQueuesDropDown != null) {
          asyncQueuesDropDown.setEnabled(true);
        }
        ni.setRemoteServerAllowed(false);
      } else {
        if (asyncQueuesDropDown != null) {
          asyncQueuesDropDown.setEnabled(false);
        }
        ni.setRemoteServerAllowed(true);
      }
      if (selected == JMSNode.DestinationType.ASYNC_QUEUE || selected == JMSNode.DestinationType.ASYNC_TOPIC) {
        autoExtractPayLoadCB.setSelected(false);
        autoExtractPayLoadCB.setEnabled(false);
      } else {
        autoExtractPayLoadCB.setEnabled(true);
      }
    }
  }

  /**
   * The base class always disables the exits button, which leaves the MQ advanced dialog closed
   * unless a subclass overrides this.
   */
  protected void setMQAdvancedButtonActiveState() {
    if (exitsB != null) {
      exitsB.setEnabled(false);
    }
  }

  /**
   * Sets all receiver fields to b, then lets the temp-queue and async rules narrow that. When b is
   * false, the dropdown is forced off, because the async rule could otherwise re-enable it.
   */
  protected void enableRecPanel(boolean b) {
    if (receiverTimeoutTF != null) {
      receiverTimeoutTF.setEnabled(b);
    }
    if (recDestTypeCB != null) {
      recDestTypeCB.setEnabled(b);
    }
    if (recDestinationCB != null) {
      recDestinationCB.setEnabled(b);
    }
    if (receiverSessionModeCB != null) {
      receiverSessionModeCB.setEnabled(b);
    }
    if (receiverEnableTempCB != null) {
      receiverEnableTempCB.setEnabled(b);
    }
    if (recJNDIBrowseButton != null) {
      recJNDIBrowseButton.setEnabled(b);
    }
    if (recQueBrowseButton != null) {
      recQueBrowseButton.setEnabled(b);
    }
    if (durableKeyCB != null) {
      durableKeyCB.setEnabled(b);
    }
    if (autoExtractPayLoadCB != null) {
      autoExtractPayLoadCB.setEnabled(b);
    }
    setUpTempQueEnabled(); // has to go after temp
    if (b) {
      setUpAsyncPropTFEnabled(); // has to go after all the rest
    } else {
      if (asyncQueuesDropDown != null) {
        // cancel out the enable that setup will potantually do
        asyncQueuesDropDown.setEnabled(false);
      }
    }
    disableJNDIBrowseForType();
  }

  /**
   * Sets producer fields to b with type-specific exceptions. Example: b true, inBoxTypeCB checked,
   * reply mode checked → reply key on, timeout off; reply mode unchecked → timeout on, key off;
   * inbox unchecked → all three off.
   */
  protected void enableProdPanel(boolean b) {
    // producer
    if (prodDestTypeCB != null) {
      prodDestTypeCB.setEnabled(b);
    }
    prodDestinationCB.setEnabled(b);
    prodMessageTypeCB.setEnabled(b);
    mqQMOverrideCB.setEnabled(b);
    if (prodJNDIBrowseButton != null) {
      prodJNDIBrowseButton.setEnabled(b);
    }
    if (prodQueBrowseButton != null) {
      prodQueBrowseButton.setEnabled(b);
    }
    if (producerEnableTransCB != null) {
      producerEnableTransCB.setEnabled(b);
    }
    if (customPropertiesButton != null) {
      customPropertiesButton.setEnabled(b);
    }
    if (tibrvSendFieldCB != null) {
      // Type check runs only when b is true; a null currentConnectionType at this point would
      // fail, which is why display loads the connect panel first.
      if (b && currentConnectionType.equals("TIBRV")) {
        tibrvSendFieldCB.setEnabled(b);
      } else {
        tibrvSendFieldCB.setEnabled(false);
      }
    }
    inBoxTypeCB.setEnabled(b);
    if (inBoxTypeCB.isSelected() && b) {
      if (inBoxReplyModeCB.isSelected()) {
        inBoxReplyModeCB.setEnabled(true);
        inBoxReplyReqObjKey.setEnabled(true);
        inBoxTimeOutTF.setEnabled(false);
      } else {
        inBoxReplyModeCB.setEnabled(true);
        inBoxReplyReqObjKey.setEnabled(false);
        inBoxTimeOutTF.setEnabled(true);
      }
    } else {
      inBoxTimeOutTF.setEnabled(false);
      inBoxReplyModeCB.setEnabled(false);
      inBoxReplyReqObjKey.setEnabled(false);
    }
    wmBrokerDeliverEnabledCB.setEnabled(b);
    wmBrokerDeliverCID.setEnabled(b && wmBrokerDeliverEnabledCB.isSelected());
    disableJNDIBrowseForType();
  }

  /**
   * Sets reply-to fields to b. The reply-to queue manager is enabled only when b is true and the
   * type is "MQ".
   */
  protected void enableRepToPanel(boolean b) {
    // repTo
    if (repToDestinationCB != null) {
      repToDestinationCB.setEnabled(b);
    }
    if (repToJNDIBrowseButton != null) {
      repToJNDIBrowseButton.setEnabled(b);
    }
    if (repToQueBrowseButton != null) {
      repToQueBrowseButton.setEnabled(b);
    }
    repToDestTypeCB.setEnabled(b);
    if (repToMqQueueMan != null) {
      if (b && currentConnectionType.equals("MQ")) {
        repToMqQueueMan.setEnabled(b);
      } else {
        repToMqQueueMan.setEnabled(false);
      }
    }
    disableJNDIBrowseForType();
  }

  /**
   * JNDI browse is turned off for "MQ" and "TIBRV". For other types it is turned on only in
   * sections whose enable box is checked, and never turned off here. Queue browse is off for
   * "TIBRV" and on otherwise, whatever the section's enable box. Example: type "MQ" with the
   * producer disabled leaves producer JNDI browse off but producer queue browse on.
   */
  protected void disableJNDIBrowseForType() {
    if ((currentConnectionType.equals("TIBRV")) || (currentConnectionType.equals("MQ"))) {
      if (repToJNDIBrowseButton != null) {
        repToJNDIBrowseButton.setEnabled(false);
      }
      if (prodJNDIBrowseButton != null) {
        prodJNDIBrowseButton.setEnabled(false);
      }
      if (recJNDIBrowseButton != null) {
        recJNDIBrowseButton.setEnabled(false);
      }
    } else {
      if ((recJNDIBrowseButton != null) && (receiverEnableCB.isSelected())) {
        recJNDIBrowseButton.setEnabled(true);
      }
      if ((prodJNDIBrowseButton != null) && (producerEnableCB.isSelected())) {
        prodJNDIBrowseButton.setEnabled(true);
      }
      if ((repToJNDIBrowseButton != null) && (repToEnableCB.isSelected())) {
        repToJNDIBrowseButton.setEnabled(true);
      }
    }
    if (currentConnectionType.equals("TIBRV")) {
      if (prodQueBrowseButton != null) {
        prodQueBrowseButton.setEnabled(false);
      }
      if (repToQueBrowseButton != null) {
        repToQueBrowseButton.setEnabled(false);
      }
      if (recQueBrowseButton != null) {
        recQueBrowseButton.setEnabled(false);
      }
    } else {
      if (prodQueBrowseButton != null) {
        prodQueBrowseButton.setEnabled(true);
      }
      if (repToQueBrowseButton != null) {
        repToQueBrowseButton.setEnabled(true);
      }
      if (recQueBrowseButton != null) {
        recQueBrowseButton.setEnabled(true);
      }
    }
    // Subclass hook that runs after every browse-button refresh.
    extendedUIControl();
  }

  /**
   * show topic list
   * 
   * @param listView
   *          destination CB
   */
  protected void doDestinationList(PrefillCombo listView) {
    if (listView == null) {
      cat.debug("listView was null so we won't browse the destinations...");
      return;
    }
    saveConnectPanel();
    JMSNode n = getNode();
    // Sets the thread's context class loader before the naming and client classes are loaded.
    Environment.setCurrentThreadContextClassLoader();
    TestExec ts = ni.getTestCaseInfo().getTestExec();
    JDialog listDialog;
    try {
      if (n.getConnectionType().equals("WMBROKER")) {
        // different list
        WMBrokerConnection brokerConn = new WMBrokerConnection(ts.parseInState(n.getWmBrokerHost()), ts.parseInState(n.getWmBrokerPort()), ts
            .parseInState(n.getWmBrokerName()), ts.parseInState(n.getWmBrokerCID()), ts.parseInState(n.getWmBrokerClientGroup()), ModuleESB.resources
            .get("autogen.jms.wm.WMUtilities.str.4"), null);
        listDialog = new DocTypeListDialog(brokerConn);
      } else {
        String url = jndiServerURLCB.getText();
        // The URL is checked empty on its raw text, but factory and prefixes are checked after
        // parseInState resolves them, and only both being empty stops the lookup.
        if (StrUtil.isEmpty(url)) {
          LisaGuiPanel.errorMsg(this, NAME, ModuleLegacy.resources.get("jms.editor.jndi.list.nourl"), null);
          return;
        }
        String factory = jndiFactoryCB.getText();
        String prefixes = jndiPkgPrefixesCB.getText();
        if (StrUtil.isEmpty(ts.parseInState(factory)) && StrUtil.isEmpty(ts.parseInState(prefixes))) {
          LisaGuiPanel.errorMsg(this, NAME, ModuleLegacy.resources.get("jms.editor.jndi.list.nofactoryandprefixes"), null);
          return;
        }
        // see if we are using Tibco EMS
        String facc = ts.parseInState(factory);
        if (facc.indexOf(".tibjms.") > 0) {
          listDialog = new EMSResourceListDialog(ts.parseInState(url));
        } else {
          Context ctx = EJBNode.getContext(ts, url, factory, prefixes, userCB.getText(), new String(passwordTF.getPassword()), n
              .getCustomConnectionProps());
          listDialog = new JMSJNDIListDialog(ctx, ts.parseInState(url));
        }
      }
      // The EMS dialog is shown only if its admin login was not canceled while it was built.
      if (listDialog instanceof EMSResourceListDialog) {
        if (!((EMSResourceListDialog) listDialog).isAdminLoginCanceled()) {
          SwingMisc.showDialogBox(this, listDialog, true);
        }
      } else {
        SwingMisc.showDialogBox(this, listDialog, true);
      }
    } catch (Throwable tw) {
      LisaGuiPanel.errorMsg(this, NAME, tw.getMessage(), tw);
      return;
    }
    // Writes the chosen name into the target combo only if the dialog supports selection, was not
    // canceled, and returned a non-null name.
    if (listDialog instanceof ListViewSelection) {
      if (!((ListViewSelection) listDialog).isCanceled()) {
        String name = ((ListViewSelection) listDialog).getSelectedName();
        if (name != null) {
          listView.setText(name);
        }
      }
    }
    // Subclass hook for document-type dialogs; its failures are only logged, so a finished browse
    // never surfaces them.
    if (listDialog instanceof DocTypeListDialog) {
      try {
        processWmBrokerListDialogFinished((DocTypeListDialog) listDialog, n);
      } catch (Throwable t) {
        cat.error("Failed to process BrokerEvent meta data: ", t);
      }
    }
  }

  /**
   * displays List of Queues.
   * 
   * @param que
   *          prepopulated destination
   * @param connFactory
   *          prepopulated connection factory
   */
  protected void doDestinationQueList(PrefillCombo que, PrefillCombo connFactory) {
    if (que == null) {
      cat.debug("queue was null so we won't browse the Que List...");
      return;
    }

    JMSNode n = getNode();
    TestExec ts = ni.getTestCaseInfo().getTestExec();
    Environment.setCurrentThreadContextClassLoader();
    // Saving before reading the node ensures the MQ branch sees the values currently typed in the
    // fields.
    saveConnectPanel();
    QueueBrowseListDialog listDialog = null;
    try {
      String dest = que.getText();
      if (StrUtil.isEmpty(dest)) {
        LisaGuiPanel.errorMsg(this, NAME, ModuleLegacy.resources.get("jms.editor.que.list.nodest"), null);
        return;
      }
      dest = ts.parseInState(dest);

      if ((!n.isJNDIConnectionType()) && (!n.getConnectionType().equals("TIBEMSDIRECT"))) {
        listDialog = QueueBrowseListDialog.getMQQueueBrowser(ts.parseInState(n.getMqHost()), ts.parseInState(n.getMqPort()), ts.parseInState(n
            .getMqChannel()), ts.parseInState(n.getMqQManager()), ts.parseInState(n.getMqCCID()), ts.parseInState(n.getUser()), ts.parseInState(n
            .getPassword()), ts.parseInState(n.getMqSecurityExit()), ts.parseInState(n.getMqSendExit()), ts.parseInState(n.getMqReceiveExit()), ts
            .parseInState(dest));
      } else {
        String url = jndiServerURLCB.getText();
        if (StrUtil.isEmpty(url)) {
          LisaGuiPanel.errorMsg(this, NAME, ModuleLegacy.resources.get("jms.editor.que.list.nourl"), null);
          return;
        }
        url = ts.parseInState(url);

        String factory = jndiFactoryCB.getText();
        String prefixes = jndiPkgPrefixesCB.getText();
        if (StrUtil.isEmpty(ts.parseInState(factory)) && StrUtil.isEmpty(ts.parseInState(prefixes))) {
          LisaGuiPanel.errorMsg(this, NAME, ModuleLegacy.resources.get("jms.editor.que.list.nofactoryandprefixes"), null);
          return;
        }
        factory = ts.parseInState(factory);
        // A resolved factory containing ".tibjms." after its first character uses the EMS queue
        // browser, which needs only the URL and destination.
        if (factory.indexOf(".tibjms.") > 0) {
          listDialog = QueueBrowseListDialog.getTIBEMSQueueBrowser(url, dest);
        } else {
          Context ctx = EJBNode.getContext(ni.getTestCaseInfo().getTestExec(), url, factory, prefixes, userCB.getText(), new String(passwordTF
              .getPassword()), n.getCustomConnectionProps());
          String user = userCB.getText();
          // Empty user or password text becomes null before resolving, so an empty field is passed
          // on as null.
          if (StrUtil.isEmpty(user)) {
            user = null;
          }
          user = ts.parseInState(user);
          String pwd = new String(passwordTF.getPassword());
          if (StrUtil.isEmpty(pwd)) {
            pwd = null;
          }
          pwd = ts.parseInState(pwd);
          String connF = connFactory.getText();
          if (StrUtil.isEmpty(connF)) {
            LisaGuiPanel.errorMsg(this, NAME, ModuleLegacy.resources.get("jms.editor.que.list.nofactory"), null);
            return;
          }
          connF = ts.parseInState(connF);
          listDialog = QueueBrowseListDialog.getJNDIQueueBrowser(ctx, user, pwd, connF, dest);
        }
      }
      SwingMisc.showDialogBox(this, listDialog, true);
    } catch (Throwable tw) {
      LisaGuiPanel.errorMsg(this, NAME, tw.getMessage(), tw);
      if (listDialog != null) {
        listDialog.dispose();
      }
    }
  }

  /**
   * Display all the handled elements
   */
  protected void dispayTransactionPanel() {
    JMSNode n = getNode();
    // producer stuff
    producerEnableCB.setSelected(n.isPublishEnabled());
    prodDestTypeCB.setSelectedItem(n.getPublishTypeEnum());
    prodDestinationCB.setText(n.getPublishDestination());
    prodMessageTypeCB.setSelectedItem(n.getMsgTypeEnum());
    producerEnableTransCB.setSelected(n.isPublishWithTrans());
    enableProdPanel(producerEnableCB.isSelected());
    tibrvSendFieldCB.setText(n.getTibRvSendFieldName());
    // receiver stuff
    receiverEnableCB.setSelected(n.isSubscribeEnabled());
    recDestTypeCB.setSelectedItem(n.getSubscribeTypeEnum());
    recDestinationCB.setText(n.getSubscribeDestination());
    receiverSessionModeCB.setSelectedItem(n.getSubscribeSessionMode());
    receiverTimeoutTF.setText(n.getSubscribeWait());
    durableKeyCB.setSelectedItem(n.getDurableSessionKey());
    autoExtractPayLoadCB.setSelected(n.isAutoExtractPayLoad());
    enableRecPanel(receiverEnableCB.isSelected());
    // dynamic
    AsyncQueueWrapperControl aqc = AsyncQueueWrapperControl.getControl(ni.getTestCaseInfo().getTestExec());
    // Reloads the exec's current queue wrappers into the dropdown before restoring the stored key.
    asyncQueuesDropDown.setStaticList(aqc.getQueueWrapperList());
    asyncQueuesDropDown.refresh(true);
    asyncQueuesDropDown.setText(n.getAsyncPropKey());
    // this must go after async text be set
    setUpAsyncPropTFEnabled();
    // repTo setup
    repToEnableCB.setSelected(n.isReplyToEnabled());
    repToDestinationCB.setText(n.getReplyToName());
    repToDestTypeCB.setSelectedItem(n.getReplyToTypeEnum());
    repToMqQueueMan.setText(n.getMqReplyToQueueManagerName());
    mqTempModelCB.setText(n.getMqTempQueueModel());
    receiverEnableTempCB.setSelected(n.isUseTempEnabled());
    enableRepToPanel(repToEnableCB.isSelected());
    // Re-applies the temp-queue rule last, since enableRepToPanel has just re-enabled the reply-to
    // fields that the rule disables.
    if (receiverEnableTempCB.isSelected()) {
      setUpTempQueEnabled();
    }
    if (selectorTF != null) {
      String tmp = n.getSelectorQuery();
      if ((tmp == null) || (tmp.length() == 0)) {
        tmp = ""; // set to blank
      }
      selectorTF.setText(tmp);
    }
    // refresh the message panel
    onMessageTypeChange();
  }

  /**
   * Skips saving until the custom properties dialog has created its table.
   */
  protected void saveCustomProperties() {
    JMSNode n = getNode();
    if (customPropertiesTable != null) {
      n.setCustomProps(customPropertiesTable.getTableModel().getParameters());
    }
  }

  protected void saveCustomConnProperties() {
    JMSNode n = getNode();
    if (customConnPropertiesTable != null) {
      n.setCustomConnectionProps(customConnPropertiesTable.getTableModel().getParameters());
    }
  }

  protected void saveMqEnvProperties() {
    JMSNode n = getNode();
    if (mqENVPropertiesTable != null) {
      n.setMqEnvironmentProperties(mqENVPropertiesTable.getTableModel().getParameters());
    }
  }

  /**
   * Save all handled elements
   */
  protected void saveTransactionPanel() {
    JMSNode n = getNode();
    // producer stuff
    n.setPublishEnabled(producerEnableCB.isSelected());
    n.setPublishTypeEnum((JMSNode.DestinationType) prodDestTypeCB.getSelectedItem());
    n.setPublishDestination(prodDestinationCB.getText());
    n.setMsgTypeEnum((JMSNode.MessageType) prodMessageTypeCB.getSelectedItem());
    n.setPublishWithTrans(producerEnableTransCB.isSelected());
    // receiver stuff
    n.setSubscribeEnabled(receiverEnableCB.isSelected());
    n.setSubscribeTypeEnum((JMSNode.DestinationType) recDestTypeCB.getSelectedItem());
    n.setSubscribeDestination(recDestinationCB.getText());
    n.setSubscribeSessionMode((JmsSessionMode) receiverSessionModeCB.getSelectedItem());
    n.setUseTempEnabled(receiverEnableTempCB.isSelected());
    n.setDurableSessionKey(durableKeyCB.getText());
    n.setTibRvSendFieldName(tibrvSendFieldCB.getText());
    n.setAutoExtractPayLoad(autoExtractPayLoadCB.isSelected());
    n.setSubscribeWait(receiverTimeoutTF.getText());
    n.setAsyncPropKey(asyncQueuesDropDown.getText());
    // repTo
    n.setReplyToEnabled(repToEnableCB.isSelected());
    n.setReplyToName(repToDestinationCB.getText());
    n.setReplyToTypeEnum((JMSNode.DestinationType) repToDestTypeCB.getSelectedItem());
    n.setMqReplyToQueueManagerName(repToMqQueueMan.getText());
    n.setMqTempQueueModel(mqTempModelCB.getText());
    if (selectorTF != null) {
      String tmp = selectorTF.getText();
      if ((tmp == null) || (tmp.length() == 0)) {
        tmp = null;
      }
      n.setSelectorQuery(tmp);
    }
  }

  /**
   * msgPanel is the message tab. lastCenter is the panel it currently shows in CENTER, kept so the
   * next rebuild can remove it.
   */
  protected JPanel msgPanel = null;
  protected Component lastCenter = null;
  protected JPanel textPanelHolder = new JPanel(new BorderLayout());
  protected MappedMessageEditor mappedMessagePanel = null;
  protected JPanel brokerEventPanel = null;
  /**
   * One XML editor instance is reused each time the TEXT type is shown, and saveMessage reads its
   * text.
   */
  protected NetBeansEditorPanel textMsgPanel = new NetBeansEditorPanel(EditorType.XML);

  /**
   * Holds the property name for message types other than EMPTY, TEXT, MAPPED and WMBROKER;
   * saveMessage stores its text as the message.
   */
  protected PrefillCombo propKeyCB = CEProperty.makePropertyCombo(new String[0]);

  protected JButton fillButton = null;

  protected String lastPubDestinationName;

  protected MappedMessage currentMappedMessage;

  protected JButton refreshMappedMessage = new JButton(ModuleESB.resources.get("autogen.jms.JMSNodeEditor.str.16"));

  /**
   * Builds a fresh center panel for the selected message type and swaps it into msgPanel. The
   * file-read button is enabled only for TEXT. The mapped editor is built once and then reused, so
   * later calls show it again instead of re-reading the node's mapped message.
   */
  protected void onMessageTypeChange() {

    JMSNode n = getNode();
    JPanel p = new JPanel();
    p.setBorder(Borders.createGroupBox(ModuleLegacy.resources.get("jms.editor.message.borderL")));
    JMSNode.MessageType msgType = (JMSNode.MessageType) prodMessageTypeCB.getSelectedItem();
    if (msgType.equals(JMSNode.MessageType.EMPTY)) {
      p.setLayout(new GridBagLayout());
      GridBagHelper.addRow2GB(p, "", new JLabel(ModuleLegacy.resources.get("jms.editor.message.nodata")));
      fillButton.setEnabled(false);
    } else if (msgType.equals(JMSNode.MessageType.TEXT)) {
      textPanelHolder.removeAll();
      textMsgPanel.setEditable(true);
      textPanelHolder.add(textMsgPanel, BorderLayout.CENTER);
      p.setLayout(new BorderLayout());
      // A null message shows as empty text, and the caret moves to the start so long messages open
      // at the top.
      textMsgPanel.setText(n.getMessage() == null ? "" : n.getMessage());
      p.add(textPanelHolder, BorderLayout.CENTER);
      fillButton.setEnabled(true);
      if (textMsgPanel.getText().length() > 0) {
        textMsgPanel.setCaretPosition(0);
      }
    } else if (msgType.equals(JMSNode.MessageType.MAPPED)) {
      if (mappedMessagePanel == null) {
        currentMappedMessage = n.getMappedMessage();
        if (currentMappedMessage == null) {
          String jndif = jndiFactoryCB.getText();
          // Chooses the kind of new mapped message. Tab index 3, a factory containing "webmethods"
          // or node type "WMBROKER" gives WEBMTHODS_BROKER_TYPE. Otherwise a factory containing
          // "tibco" gives TIBCO_RV_TYPE, and anything else gives GENERIC_TYPE. The checks are
          // case-sensitive substring matches.
          if ((connectionTabs.getSelectedIndex() == 3) || (jndif.indexOf("webmethods") > -1) || (n.getConnectionType().equals("WMBROKER"))) {
            currentMappedMessage = MappedMessage.getMappedMessage(MappedMessage.WEBMTHODS_BROKER_TYPE);
          } else if (jndif.indexOf("tibco") > -1) {
            currentMappedMessage = MappedMessage.getMappedMessage(MappedMessage.TIBCO_RV_TYPE);
          } else {
            currentMappedMessage = MappedMessage.getMappedMessage(MappedMessage.GENERIC_TYPE);
          }
        }
        mappedMessagePanel = new MappedMessageEditor(currentMappedMessage);
      }
      p.setLayout(new BorderLayout(0, 0));
      p.add(mappedMessagePanel, BorderLayout.CENTER);
      fillButton.setEnabled(false);
    } else if (msgType.equals(JMSNode.MessageType.WMBROKER)) {
      try {
        // Delegates to a subclass hook that fills p; failures are logged and leave p empty.
        processBrokerEventEditor(p, n);
      } catch (Throwable t) {
        cat.error("Failed to process BrokerEvent meta data: ", t);
      }
    } else {
      p.setLayout(new GridBagLayout());
      // Refreshes the property names available from the test case before showing the stored one.
      CEProperty.refreshList(propKeyCB, ni.getTestCaseInfo());
      propKeyCB.setText(n.getMessage() == null ? "" : n.getMessage());
      p.add(new LisaLabel(ModuleLegacy.resources.get("jms.editor.message.object.propL")), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
          GridBagConstraints.BASELINE_LEADING, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
      p.add(propKeyCB.getComponent(), new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.BASELINE_LEADING, GridBagConstraints.HORIZONTAL,
          new Insets(5, 5, 5, 5), 0, 0));
      p.add(Box.createGlue(), new GridBagConstraints(0, 1, 0, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0),
          0, 0));
      fillButton.setEnabled(false);
    }
    // Removing the previous center first keeps only one message panel inside msgPanel.
    if (lastCenter != null) {
      msgPanel.remove(lastCenter);
    }
    msgPanel.add(p, BorderLayout.CENTER);
    lastCenter = p;
  }

  /**
   * Save the message
   */
  protected void saveMessage() {
    JMSNode n = getNode();
    JMSNode.MessageType msgType = (JMSNode.MessageType) prodMessageTypeCB.getSelectedItem();
    if (msgType.equals(JMSNode.MessageType.EMPTY)) {
      n.setMessage("");
    } else if (msgType.equals(JMSNode.MessageType.TEXT)) {
      n.setMessage(textMsgPanel.getText());
    } else if (msgType.equals(JMSNode.MessageType.MAPPED)) {
      n.setMappedMessage(mappedMessagePanel.getMappedMessage());
    } else {
      n.setMessage(propKeyCB.getText());
    }
  }

  /**
   * Creates the custom message property table and loads it from the node, with defaults when the
   * node has none.
   */
  protected JPanel makePropsPanel() {
    JPanel p = new JPanel(new BorderLayout());
    p.add(ClientUtils.getTitlePanel(ModuleLegacy.resources.get("jms.editor.custompropstitle")), BorderLayout.NORTH);
    customPropertiesTable = new ParametersJTablePanel(false);
    customPropertiesTable.setPopupCommandsEnabled(true);
    p.add(customPropertiesTable, BorderLayout.CENTER);
    displayCustomPropertiesPanel();
    return p;
  }

  /**
   * Displays the MQ environment Properties
   * 
   * @return
   */
  protected JPanel makeMqEnvPropsPanel() {
    // Creates the MQ environment table and loads it from the node, falling back to MQJavaEngine
    // defaults.
    JPanel p = new JPanel(new BorderLayout());
    p.add(ClientUtils.getTitlePanel(ModuleLegacy.resources.get("jms.editor.mqenvpropstitle")), BorderLayout.NORTH);
    mqENVPropertiesTable = new ParametersJTablePanel(false);
    mqENVPropertiesTable.setPopupCommandsEnabled(true);
    p.add(mqENVPropertiesTable, BorderLayout.CENTER);
    displayMqEnvPropertiesPanel();
    return p;
  }

  /**
   * Builds the whole UI once; display() calls it when tabs is null. ni must be set first because
   * the panel builders use it. prodMessageTypeCB and fillButton must exist before
   * makeProducerPanel and any onMessageTypeChange. The left column spans grid columns 0–2; the
   * right column starts at column 3.
   */
  protected void setup() {
    ni = getController().getTestNode();
    // order is important in this method, please think before you change
    prodMessageTypeCB = new JComboBox(SUPPORTED_MESSAGE_TYPE_LIST);
    setupCombo(prodMessageTypeCB);
    fillButton = new JButton(ModuleLegacy.resources.get("jms.editor.read.file"));
    fillButton.setEnabled(false);
    fillButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        readFileIntoTA();
      }
    });
    JButton testButton = new JButton(ModuleLegacy.resources.get("jms.editor.test.buttonL"));
    testButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        testExec();
      }
    });
    JPanel buttons2 = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons2.add(fillButton);
    JPanel basePanel = new JPanel(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.weightx = 1.0;
    gbc.gridwidth = 3;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.insets = new Insets(0, 0, 5, 5);
    basePanel.add(ClientUtils.getTitlePanel(ModuleLegacy.resources.get("jms.editor.connborderL")), gbc);
    ++gbc.gridy;
    basePanel.add(makeConnectInfoPanel(), gbc);
    ++gbc.gridy;
    JPanel replytoPanel = makeReplyToPanel();
    if (replytoPanel != null) {
      // The reply-to section gets a different title when the editor is the TIBRV step subclass.
      if (!(this instanceof TibcoRVStepEditor)) {
        basePanel.add(ClientUtils.getTitlePanel(ModuleLegacy.resources.get("jms.editor.reptoborderL")), gbc);
      } else {
        // Tibco rendezvous
        basePanel.add(ClientUtils.getTitlePanel(ModuleESB.resources.get("autogen.jms.JMSNodeEditor.str.19")), gbc);
      }
      ++gbc.gridy;
      basePanel.add(replytoPanel, gbc);
      ++gbc.gridy;
    }
    basePanel.add(ClientUtils.getTitlePanel(ModuleESB.resources.get("autogen.jms.JMSNodeEditor.str.20")), gbc);

    ++gbc.gridy;
    // The row below the titles puts three cells side by side: label, error-target dropdown (which
    // takes the extra width) and the test button.
    gbc.gridwidth = 1;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.weightx = 0.0;
    gbc.fill = GridBagConstraints.NONE;

    basePanel.add(new LisaLabel(ModuleLegacy.resources.get("jms.editor.onexexnode")), gbc);
    gbc.gridx++;
    gbc.weightx = 1.0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    basePanel.add(onError, gbc);
    gbc.gridx++;
    gbc.weightx = 0.0;
    gbc.fill = GridBagConstraints.NONE;
    basePanel.add(testButton, gbc);
    // right side
    gbc.gridx++;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.insets = new Insets(0, 0, 5, 0);
    gbc.weightx = 1.0;
    gbc.gridy = 0;
    basePanel.add(ClientUtils.getTitlePanel(ModuleLegacy.resources.get("jms.editor.recborderL")), gbc);
    ++gbc.gridy;
    basePanel.add(makeReceiverPanel(), gbc);
    ++gbc.gridy;
    basePanel.add(ClientUtils.getTitlePanel(ModuleLegacy.resources.get("jms.editor.prodborderL")), gbc);
    ++gbc.gridy;
    basePanel.add(makeProducerPanel(), gbc);
    ++gbc.gridy;
    gbc.gridx = 0;

    ++gbc.gridy;

    gbc.gridy++;
    // strut

    gbc.weightx = 0.0;
    // A transparent strut with vertical weight in column 0 takes up the leftover height, so the
    // sections stay at the top.
    gbc.weighty = 1.0;
    gbc.fill = GridBagConstraints.VERTICAL;
    JPanel strut = new JPanel(null);
    strut.setOpaque(false);
    basePanel.add(strut, gbc);
    // The message tab keeps the file-read button in SOUTH; onMessageTypeChange swaps only the
    // CENTER.
    msgPanel = new JPanel(new BorderLayout());
    msgPanel.add(buttons2, BorderLayout.SOUTH);
    // rv holds the response view and is the first tab of respTabs; handleCallExecuted may add a
    // second one.
    rv = new JPanel(new BorderLayout(0, 0));
    respPanel = new ViewResultMasterPanel(false, true);
    respPanel.setTC(ni.getTestCaseInfo());
    respTabs = new JTabbedPane(JTabbedPane.BOTTOM);
    respTabs.add(ModuleLegacy.resources.get("ejb.editor.tabtitle"), rv);

    tabs = new JTabbedPane(JTabbedPane.BOTTOM);
    tabs.add(ModuleLegacy.resources.get("jms.editor.basetabL"), basePanel);
    // Tab order sets the indices used by testExec: base 0, selector 1 when shown, then message,
    // then response (index 3 with the selector, 2 without).
    if (showSelctorQueryTab) {
      tabs.add(getSelectorQueryTabTitle(), makeSelectorQueryPanel());
    }
    tabs.add(ModuleLegacy.resources.get("jms.editor.msgtabL"), msgPanel);
    tabs.add(ModuleLegacy.resources.get("jms.editor.resptabL"), respTabs);

    setLayout(new BorderLayout());
    add(tabs, BorderLayout.CENTER);
    SwingMisc.repaintContainer(this);
    setOverrideMaxInitialTrayWidth(0.1);
  }

  /**
   * Loads a chosen file's text into the text message editor and moves the caret to the start when
   * there is content.
   */
  protected void readFileIntoTA() {
    try {
      String f = BrowseForStreamButton.browseFilesystem(true, NAME, null, textMsgPanel);
      // A canceled file chooser leaves the text unchanged. A read error is logged and shown to the
      // user.
      if (f == null) {
        return;
      }
      String file = StreamHelp.readFileIntoString(f);
      textMsgPanel.setText(file);
      if ((file != null) && (file.length() > 0)) {
        textMsgPanel.setCaretPosition(0);
      }
    } catch (IOException e) {
      cat.debug("Error getting file: " + e.getMessage(), e);
      LisaGuiPanel.errorMsg(this, NAME, "Error getting file: " + e.getMessage(), e);
    }
  }

  /**
   * Validates, requires the producer or receiver to be enabled, saves, then runs the step in a
   * processing dialog with a design-time flag set on the exec. A failure clears the node's
   * response, is logged and rethrown, then shown with a fallback text when its message is empty.
   * After a run, the node is written back and redisplayed, and a response switches to the response
   * tab.
   */
  protected void testExec() {
    String msg = isEditorValid();
    if (msg != null) {
      LisaGuiPanel.errorMsg(this, NAME, msg);
      return;
    }
    if ((!receiverEnableCB.isSelected()) && (!producerEnableCB.isSelected())) {
      LisaGuiPanel.errorMsg(this, NAME, ModuleLegacy.resources.get("jms.editor.noque.setup"));
      return;
    }
    save();
    final JMSNode sn = getNode();
    boolean hasResponse = false;
    try {
      LisaGuiPanel.doProcessingDialog(NAME, this, ModuleLegacy.resources.get("jms.editor.executing"), new ProcessingCallback() {
        public void doCallback(Object o) throws Throwable {
          Environment.setCurrentThreadContextClassLoader();
          try {
            TestExec ts = ni.getTestCaseInfo().getTestExec();
            if (ts != null) {
              // when in situ debug
              ts.setStateValue("lisa.jms.CTX.reset.designTimeMode", "true");
              ts.setCurrentNode(sn);
              ts.setCurrentNode(sn);
              sn.openExec(ts);
            }
          } catch (Throwable t) {
            // Clears any earlier response so display() does not show stale output after a failed
            // run.
            sn.setDynObjectResponse(null);
            cat.error(ModuleLegacy.resources.get("jms.node.exe.failed.header"), t);
            throw t;
          }
        }
      }, true);
      // Groups as (subscribe and not async) or inbox type. Example: subscribe on, async on, inbox
      // on → true, so a response is expected; subscribe on, async on, inbox off → false, and only
      // a delivery message is shown.
      if ((sn.isSubscribeEnabled()) && (!sn.isAsyncReceiver()) || (sn.isTibRvInboxType())) {
        dynObj = sn.getDynObjectResponse();
        if (dynObj == null) {
          LisaGuiPanel.errorMsg(this, NAME, ModuleLegacy.resources.get("jms.editor.delivery.resp.null"));
          ni.setRet(null);
          dynObj = null; // for view panel
          hasResponse = false;
        } else {
          // A String response is stored directly as the node's return value; any other value keeps
          // the whole DynObject.
          if (dynObj.getValue() instanceof String) {
            ni.setRet(dynObj.getValue());
          } else {
            ni.setRet(dynObj);
          }
          hasResponse = true;
        }
      } else {
        LisaGuiPanel.infoMsg(this, NAME, ModuleLegacy.resources.get("jms.editor.delivery.response"));
      }
    } catch (Throwable e) {
      String ermsg = e.getLocalizedMessage();
      if ((StrUtil.isEmpty(ermsg))) {
        ermsg = ModuleESB.resources.get("autogen.jms.JMSNodeEditor.str.21");
      }
      LisaGuiPanel.errorMsg(this, NAME, ModuleLegacy.resources.get("jms.editor.delivery.error", new String[] { ermsg }), e);
      return;
    }
    ((AbstractJMSNodeController) (Object) ni).setStep(sn);
    display();
    if (hasResponse) {
      handleCallExecuted();
      if (showSelctorQueryTab) {
        tabs.setSelectedIndex(3);
      } else {
        tabs.setSelectedIndex(2);
      }
    }
  }

  /**
   * Builds the UI on first call, then loads values in order: connection first, because the later
   * enable rules read currentConnectionType. The response area is rebuilt from the node's stored
   * response: a null or non-String value uses the DynObject's own editor, and a String uses
   * respPanel. Errors here are only logged.
   */
  public void display() {
    if (tabs == null) {
      setup();
    }
    displayConnectPanel();
    dispayTransactionPanel();
    displayCustomConnPropertiesPanel();
    displayCustomPropertiesPanel();
    displayMqEnvPropertiesPanel();
    rv.removeAll();
    JMSNode sn = getNode();
    dynObj = sn.getDynObjectResponse();
    if (dynObj != null) {
      try {
        if ((dynObj.getValue() == null) || (!(dynObj.getValue() instanceof String))) {
          DynObjectEditorBase se = dynObj.getSwingEditor(false);
          se.setObject(ni, dynObj);
          rv.add(se);
        } else {
          respPanel.clearOldResult();
          respPanel.setNodeInfo(ni.getTestCaseInfo(), ni);
          rv.add(respPanel);
        }
      } catch (Exception e) {
        cat.error("There was a problem inspecting the return object.", e);
      }
    }
    disableJNDIBrowseForType();
    extendedDisplay();
  }

  /**
   * When the response carries an integrator, the result view is added as an extra response tab.
   * With no response it returns at once, and errors are only logged.
   */
  public void handleCallExecuted() {
    try {
      if (dynObj == null) {
        return;
      }
      Integrator integrator = PathfinderOneSupport.getPF1IntegratorFromResponse(dynObj);
      if (integrator != null) {
        respPanel.clearOldResult();
        respPanel.setNodeInfo(ni.getTestCaseInfo(), ni);
        respTabs.add(ModuleLegacy.resources.get("pathf.title"), respPanel);
      }
    } catch (Exception e) {
      cat.error("Problem displaying Pathfinder: " + e.getMessage(), e);
    }
  }

  /**
   * Returns null when valid, or a message to show; only the error-target node is checked.
   */
  public String isEditorValid() {
    if (!onError.isNodeValid()) {
      return ModuleLegacy.resources.get("jms.editor.deed.badonerrorMsg");
    }
    // The response variable is not checked here as one
    // is not required. The string is only required if
    // the flag variables are to be set.
    // No other fields are required to be able to run the
    // step without further validation
    return null;
  }

  /**
   * First records the current return value as this node's response in the exec under the node's
   * name, then saves each panel, the message, and finally the subclass hook.
   */
  public void save() {
    ni.getTestCaseInfo().getTestExec().saveNodeResponse(ni.getName(), ni.getRet());
    saveConnectPanel();
    saveTransactionPanel();
    saveCustomProperties();
    saveCustomConnProperties();
    saveMqEnvProperties();
    saveMessage();
    extendedSave();
  }

  protected void extendedSave() {
    // by default
  }

  protected void extendedUIControl() {
    // by default
  }

  protected void extendedDisplay() {
    // by default
  }

  /**
   * Returns a string representation of this editor
   */
  public String toString() {
    // Joins NAME and the node's text with no separator, so the result starts with "JMSNodeEditor"
    // followed directly by the node's string.
    return NAME + getNode().toString();
  }

  /**
   * By default this does nothing
   * 
   * @param hostPanel
   * @param n
   * @throws Exception
   */
  public void processBrokerEventEditor(JPanel hostPanel, JMSNode n) throws Exception {
  }

  /**
   * By default this does nothing
   * 
   * @param listDialog
   * @param n
   * @throws Exception
   */
  public void processWmBrokerListDialogFinished(DocTypeListDialog listDialog, JMSNode n) throws Exception {
  }

}
