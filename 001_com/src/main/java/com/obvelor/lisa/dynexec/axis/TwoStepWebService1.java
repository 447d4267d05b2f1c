/*
 * Wizard step in which the user either picks a registered web service from a table or enters a new
 * service name and WSDL URL, and then builds a client jar for it. The constructor loads the
 * registered list from persistent preferences, turning the older flat format into name-to-URL
 * entries, merges jars found in hot deploy and saves the list again. save() runs in a processing
 * dialog and calls processWSDLExisting or processWSDLNew. Each of these loads the WSDL through
 * readWSDL, generates through genClientJar and writes its results into the wizard state map under
 * fixed keys, which the static Map getters let later steps read. Per-service settings are kept in
 * persistent preferences under the service name plus a suffix.
 */
package com.obvelor.lisa.dynexec.axis;

import com.ca.lisa.core.config.util.ConfigUtils;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.TableButtonBar;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.ParametersJTablePanel;
import com.obvelor.lisa.gui.WizardPanel;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.uddi.ui.UDDIBrowser;
import com.obvelor.lisa.uddi.ui.UDDIBrowserDialog;
import com.obvelor.lisa.utils.LisaBrowseForStreamButton;
import com.obvelor.lisa.ws.ModuleWS;
import com.obvelor.util.CompilerFE;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.cpdlg.scan.ScanUtils;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.TextMessage;
import com.obvelor.util.swing.controls.ITKOTextField;
import com.obvelor.util.swing.panels.ProcessingCallback;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.wsdl.Definition;
import javax.xml.rpc.holders.BooleanHolder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handles the first step of WSDL decide page.
 *
 */
public class TwoStepWebService1 extends WizardStep
{
  /**
   * Logger for WSDL load failures, generation progress and namespace-mapping debug output.
   */
  static final Log cat = LogFactory.getLog(TwoStepWebService1.class);

  /**
   * Used as the title of every error, question and processing dialog this step shows, and of its
   * title panel.
   */
  private static final String  title                           = ModuleLegacy.resources.get("axis.twostep1.title");
  /**
   * Prefix for generated packages: a service named "Foo" gets package
   * "com.obvelor.lisa.wsgen.Foo", and namespace rows get this prefix plus the name.
   */
  public static final String   DEFAULT_PKG_NAME                =
          "com.obvelor.lisa.wsgen.";
  /**
   * Key under which the WSDL combo keeps its remembered entries in the LisaPrefs object.
   */
  public static final String   WSDL_PREFILL_KEY                = "wsdl.url.key";
  /**
   * Keys of the wizard state map written by readWSDL and the two process methods and read back by
   * the getters below.
   */
  private static final String  WSDL_KEY                        = "wsdl.url";
  private static final String  WSDL_BUFFER_KEY                 = "wsdl.buffer";
  private static final String  DEFINITION_KEY                  = "wsdl.def";
  private static final String  PACKAGE_KEY                     = "wsdl.pkg";
  private static final String  JAR_KEY                         = "wsdl.jar";
  /**
   * Suffixes added to a service name to form its persistent preference keys, e.g. "Foo.ex.nsmap"
   * for the namespace mapping of service "Foo". They are written by save, read by
   * processWSDLExisting and removed whenever a service is dropped.
   */
  @NonNls
  public static final String  EXISTING_NAMESPACE_KEY_SUFFIX          = ".ex.nsmap";
  @NonNls
  public static final String  EXISTING_USE_DEFAULT_NAMESPACE_KEY_SUFFIX  = ".ex.use_dflt_ns";
  @NonNls
  public static final String  EXISTING_FORCE_NO_WRAP_KEY_SUFFIX      = ".ex.force_no_wrap";
  /**
   * Boolean set by readWSDL and processWSDLNew, true when the WSDL URL or any generation setting
   * differs from the previous pass.
   */
  private static final String  WSDL_CHANGED_KEY                = "wsdl.changed";
  /**
   * Older flat form of the registered list; the constructor converts it into the V1 form and then
   * removes it.
   */
  @NonNls
  private static final String  REGISTERED_WS_KEY_V0            = "registered.web.services";
  /**
   * Persistent preference holding the registered services as name-to-WSDL-URL Parameters.
   */
  @NonNls
  public static final String  REGISTERED_WS_KEY_V1            = "registered.web.services.v1";

  /**
   * Comma-separated system property "lisa.example.wsdls", passed to the WSDL combo as its
   * predefined entries.
   */
  public static final String[] PRE_DEF_WSDLS                   =
          StrUtil.makeArrayFromCommas(System.getProperty("lisa.example.wsdls", ""));

  /**
   * Icon of the namespace auto-fill button in the advanced dialog.
   */
  private static final ImageIcon autoIcon                      = ModuleLegacy.resources
                                                                          .getIcon("icon.fast-plus-light");

  /**
   * Wizard state key for the result picked in the UDDI browser; save also stores it per service
   * under the name plus EXISTING_UDDI_RESULT.
   */
  @NonNls
  public static final String UDDI_RESULT = "uddi.results";
  
  /**
   * URL of the last successful readWSDL; a new URL compared against it sets WSDL_CHANGED_KEY.
   * Because it starts empty, the first successful read of a non-empty URL counts as changed.
   */
  private String                 lastWSDL                      = "";
  private TestCaseInfo           tci                           = null;
  private WizardPanel            wp                            = null;
  /**
   * Name-to-WSDL-URL entries shown in existingTable and saved under REGISTERED_WS_KEY_V1; save
   * adds a Parameter here for each new service that generates.
   */
  private ParameterList          registeredServices;
  private JCheckBox              useDefaultPackage;
  private JCheckBox              forceNoWrapCheckbox;
  private JRadioButton           loadExistingRB;
  private JRadioButton           loadNewRB;
  private ParametersJTablePanel  existingTable;
  private PrefillCombo           wsdlTF;
  private JTextField             nameTF;
  /**
   * Opens the advanced dialog holding the namespace table and the package and wrap checkboxes.
   */
  private JButton                advancedB                     = new JButton(ModuleLegacy.resources
                                                                             .get("axis.twostep1.wsadvancedBL"));
  /**
   * Built on first use by doAdvancedDialog and reused afterwards; its OK button only disposes it.
   */
  private JDialog                advncedJD                     = null;
  /**
   * Namespace URI to package name rows; processWSDLNew uses them as the namespace mapping when
   * there is at least one row, and reset clears them.
   */
  private ParametersJTablePanel  nameSpaceTable                = null;
  /**
   * Created on the first UDDI search and reused afterwards.
   */
  private UDDIBrowserDialog uddiBrowser;
  /**
   * Suffix of the per-service key holding the UDDI result saved for that service.
   */
  public static final String EXISTING_UDDI_RESULT = ".uddi.results";
  /**
   * Enabled only while useDefaultPackage is selected; when selected, processWSDLNew skips filling
   * the namespace map from the WSDL.
   */
  private JCheckBox useSinglePackage;

  private String wsURL;
  /**
   * When non-empty, getHeaderComponent shows a message naming this method and reset keeps the name
   * and URL fields as they are.
   */
  private String wsMethod;

  /**
   * Create an instance of TwoStepWebService1
   */
  public TwoStepWebService1(final TestCaseInfo tci, WizardPanel wp)
  {
    // Same as the four-argument constructor with no service URL and no method.
    this(tci, wp, null, null);
  }

  /**
   * Create an instance of TwoStepWebService1 with a wsURL and a
   * wsMethod
   */
  public TwoStepWebService1(final TestCaseInfo tci, WizardPanel wp, String wsURL, String wsMethod)
  {
    // The fields must be set before setup runs, since its listeners read tci and wp.
    this.tci = tci;
    this.wp = wp;
    this.wsURL = wsURL;
    this.wsMethod = wsMethod;
    // schlep legacy into new format, with namespace maps
    ParameterList oldServices = (ParameterList)LisaPrefs.getPersistentPref(REGISTERED_WS_KEY_V0);
    if (oldServices != null)
    {
      // Removed first so this conversion happens only once; the converted list is saved under the
      // V1 key further down.
      LisaPrefs.removePersistentPref(REGISTERED_WS_KEY_V0);
      registeredServices = new ParameterList();
      registeredServices.setAllowDupes(false);
      Parameter last = null;
      for (int i = 0; i < oldServices.size(); i++)
      {
        Parameter p = oldServices.get(i);
        // The first entry always starts a service; its value is not checked for a scheme.
        if (i == 0)
          last = p;
        else
        {
          String key = p.getKey();
          String value = p.getValue();
          // Property references are resolved first, so the scheme test sees the real URL.
          String realValue = tci.getTestExec().parseInState(value);
          if (realValue.startsWith("http:") || realValue.startsWith("https:") || realValue.startsWith("file:"))
          {
            if (last != null)
            {
              // A service is added only when the next service starts, after all its trailing
              // parameters have been joined onto it.
              registeredServices.addParameter(last);
            }
            last = p;
          }
          else
          {
            last.setValue("" + last.getValue() + "&" + key + "=" + value + "");
          }
        }
      }
      // The loop adds each service only when a later one starts, so the final one is added here.
      if (last != null)
      {
        registeredServices.addParameter(last);
      }
    }
    else
    {
      // No V0 list, so the V1 list is loaded, or null if it was never saved.
      registeredServices = (ParameterList)LisaPrefs.getPersistentPref(REGISTERED_WS_KEY_V1);
    }
    // Neither preference exists: start with an empty list that rejects duplicates.
    if (registeredServices == null)
    {
      registeredServices = new ParameterList();
      registeredServices.setAllowDupes(false);
    }

    // Get list of pre-deployed JAR files for WS clients
    // and allow them to be added as web services.
    registeredServices = WSUtilities.parseHotDeployForJars(registeredServices);
    // Saves the converted and merged list under V1 so later loads skip the conversion.
    LisaPrefs.setPersistentPref(REGISTERED_WS_KEY_V1, registeredServices);

    // setup builds existingTable on registeredServices, so the list must be ready before this
    // call.
    setup();
  }

  public void setTestCaseInfo(TestCaseInfo tci)
  {
    // Replaces the test case whose TestExec is used by every later parse and generation.
    this.tci = tci;
  }

  public void setWSDLURLText(String wsdlURL)
  {
    // Fills the URL field and selects new-definition mode, as if the user had typed the URL.
    wsdlTF.setText(wsdlURL);
    wsdlTF.requestFocus();
    loadNewRB.setSelected(true);
  }

  public void setLoadNewWSDef(boolean loadNew)
  {
    loadNewRB.setSelected(loadNew);
  }

  private void setup()
  {
    // setup builds every control and listener; it is the only place these fields are assigned.
    nameSpaceTable = new ParametersJTablePanel(false);
    useDefaultPackage = new JCheckBox(ModuleWS.resources.get(
            "autogen.dynexec.axis.TwoStepWebService1.str.10"));
    // Default package use and force-no-wrap both start selected.
    useDefaultPackage.setSelected(true);
    useSinglePackage = new JCheckBox(ModuleWS.resources.get(
            "autogen.dynexec.axis.TwoStepWebService1.str.11"));
    useSinglePackage
            .setToolTipText(ModuleWS.resources.get("autogen.dynexec.axis.TwoStepWebService1.str.12"));
    // Keeps the single-package option usable only while the default package option is selected.
    useDefaultPackage.addChangeListener(new ChangeListener()
    {
      public void stateChanged(ChangeEvent e)
      {
        useSinglePackage.setEnabled(useDefaultPackage.isSelected());
      }
    });
    forceNoWrapCheckbox = new JCheckBox(ModuleWS.resources.get(
            "autogen.dynexec.axis.TwoStepWebService1.str.13"));
    forceNoWrapCheckbox.setSelected(true);

    loadExistingRB = new JRadioButton(ModuleLegacy.resources.get("axis.twostep1.existingRB"));
    loadNewRB = new JRadioButton(ModuleLegacy.resources.get("axis.twostep1.newoneRB"), true);
    // Groups the two mode buttons so that only one of them can be selected.
    ButtonGroup bg = new ButtonGroup();
    bg.add(loadExistingRB);
    bg.add(loadNewRB);
    // Table of registered services built on registeredServices, with delete overridden to clean up
    // per-service state.
    existingTable = new ParametersJTablePanel(registeredServices, false)
    {

      @Override
      public void delRow(JTable currentOfTable)
      {
        // Deleting a row also drops that service's per-name preferences and its client jar, keyed
        // by the row's name. This must run before super.delRow, while the selected row indexes
        // still refer to the rows being removed. The ".uddi.results" preference is cleared
        // here too, as in processWSDLExisting.
        int rows[] = existingTable.getTable().getSelectedRows();
        for (int i = 0; i < rows.length; i++)
        {
          int row = rows[i];
          Parameter parameter = existingTable.getTableModel().getParameters().get(row);
          String name = parameter.getKey();
          LisaPrefs.removePersistentPref(name + EXISTING_NAMESPACE_KEY_SUFFIX);
          LisaPrefs.removePersistentPref(name + EXISTING_USE_DEFAULT_NAMESPACE_KEY_SUFFIX);
          LisaPrefs.removePersistentPref(name + EXISTING_FORCE_NO_WRAP_KEY_SUFFIX);
          LisaPrefs.removePersistentPref(name + EXISTING_UDDI_RESULT);
          // Also deletes the generated client jar, which is named after the service.
          WebServiceNode.deleteClientJar(name + ".jar");
        }
        super.delRow(currentOfTable);
      }
    };

    // Rows are read-only and the add action is disabled, so services can be added only through the
    // new-service fields and save.
    existingTable.getTableModel().setEditable(false);
    existingTable.getTableModel().setColumnNames(
            ModuleLegacy.resources.get("axis.twostep1.wsnameL"),
            ModuleLegacy.resources.get("axis.twostep1.urlL"));
    existingTable.setPopupCommandsEnabled(true);
    existingTable.getBrandedTable().getAddAction().setEnabled(false);

    // WSDL URL combo that remembers entries under WSDL_PREFILL_KEY and offers PRE_DEF_WSDLS as
    // predefined choices.
    wsdlTF = new PrefillCombo(WSDL_PREFILL_KEY, null, PRE_DEF_WSDLS, LisaPrefs.getLisaPrefsObj(),
            true, null);
    nameTF = new ITKOTextField(30);

    // layout
    setLayout(new BorderLayout(0, 0));
    setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    // Registered services fill the centre; the new-service form is placed below them.
    JPanel existing = new JPanel(new BorderLayout(0, 0));
    existing.setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 0));
    existing.add(loadExistingRB, BorderLayout.NORTH);
    existing.add(existingTable, BorderLayout.CENTER);
    add(existing, BorderLayout.CENTER);

    JPanel newHolder = new JPanel(new BorderLayout(0, 0));
    newHolder.add(loadNewRB, BorderLayout.NORTH);
    JPanel newWSInfoPanel = new JPanel(new GridBagLayout());
    // Two-column grid: a label column that does not grow and a field column that takes the extra
    // width; the rows are name, URL and the advanced button.
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.WEST;
    gbc.weightx = 0;
    gbc.weighty = 0;
    gbc.insets = new Insets(5, 5, 0, 0);
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    newWSInfoPanel.add(new JLabel(ModuleLegacy.resources.get("axis.twostep1.wsnameL")), gbc);
    gbc.gridx++;
    gbc.weightx = 1;
    newWSInfoPanel.add(nameTF, gbc);
    gbc.gridy++;
    gbc.gridx = 0;
    gbc.weightx = 0;
    newWSInfoPanel.add(new JLabel(ModuleLegacy.resources.get("axis.twostep1.urlL")), gbc);
    gbc.gridx++;
    gbc.weightx = 1;
    newWSInfoPanel.add(wsdlTF.getComponent(), gbc);
    wsdlTF.addAction(ModuleWS.resources.get("autogen.dynexec.axis.TwoStepWebService1.str.15"),
            ModuleLegacy.resources.getIcon("icon.browse"), new ActionListener()
            {
              public void actionPerformed(ActionEvent e)
              {
                // File chooser filtered to xml, wsdl, xsd and zip, given the project root when a
                // test case is known; a null or empty choice leaves the field as it was.
                String url = LisaBrowseForStreamButton.browseFilesystem(true, ModuleWS.resources
                        .get("autogen.dynexec.axis.TwoStepWebService1.str.16"), null, // null because file does not yet exist
                        new SimpleFileFilter(new String[] {"xml", "wsdl", "xsd", "zip"},
                                ModuleWS.resources
                                        .get("autogen.dynexec.axis.TwoStepWebService1.str.21")),
                        TwoStepWebService1.this, null, true, tci != null ? tci.getProjectRoot() : null);
                if (url != null && url.length() > 0)
                  wsdlTF.setText(url);
              }
            });

    wsdlTF.addAction(ModuleWS.resources.get("autogen.dynexec.axis.TwoStepWebService1.str.22"),
            ModuleLegacy.resources.getIcon("icon.magnifier"), new ActionListener()
            {
              public void actionPerformed(ActionEvent e)
              {
                // The dialog is created only on the first search and then reused.
                if (uddiBrowser == null)
                {
                  uddiBrowser = UDDIBrowserDialog.createDialog(wsdlTF.getComponent(),
                          UDDIBrowser.Type.WSDL);
                }

                // A result is put in the wizard state so save can keep it and processWSDLNew can
                // pass it to generation; no result removes any earlier one.
                UDDIBrowser.UDDIResult result = uddiBrowser.getResult();
                if (result != null)
                {
                  wp.getState().put(UDDI_RESULT, result);
                  wsdlTF.setText(result.getWsdlURL());
                } else
                {
                  wp.getState().remove(UDDI_RESULT);
                }
              }
            });

    gbc.gridy++;
    gbc.anchor = GridBagConstraints.EAST;
    gbc.fill = GridBagConstraints.NONE;
    gbc.weightx = 0;
    gbc.insets = new Insets(4, 5, 0, 0);
    newWSInfoPanel.add(advancedB, gbc);
    advancedB.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        doAdvancedDialog();
      }
    });

    // Selecting any row in the table switches to existing-service mode.
    existingTable.getBrandedTable().getTable().getSelectionModel()
            .addListSelectionListener(new ListSelectionListener()
            {
              public void valueChanged(ListSelectionEvent e)
              {
                loadExistingRB.setSelected(true);
              }
            });

    existingTable.getBrandedTable().getTable().addMouseListener(new MouseAdapter()
    {
      @Override
      public void mouseClicked(MouseEvent e)
      {
        // A left double-click acts as pressing Next, but only while Next is enabled.
        if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1)
        {
          JButton next = wp.getNext();
          if (next.isEnabled())
            next.doClick();
        }
      }
    });

    // Focus in the name or URL field switches to new-service mode.
    FocusListener fl = new FocusListener()
    {
      public void focusGained(FocusEvent e)
      {
        loadNewRB.setSelected(true);
      }

      public void focusLost(FocusEvent e)
      {
      }
    };
    wsdlTF.addFocusListener(fl);
    nameTF.addFocusListener(fl);

    newHolder.add(newWSInfoPanel, BorderLayout.CENTER);
    add(newHolder, BorderLayout.SOUTH);
  }

  /*
   * Not messing with beans since OkCancelPanel does not lend itself to
   * subclassing/re-use.
   */
  private JPanel getAdvancedPanel()
  {
    // Called only on the first opening of the advanced dialog; it places the namespace table above
    // the three checkboxes.
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.weightx = 1;
    gbc.weighty = 0;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.insets = new Insets(0, 0, 0, 0);
    JPanel p = new JPanel(new GridBagLayout());
    p.add(ClientUtils.getTitlePanel(ModuleLegacy.resources.get("axis.twostep1.namespaceL")), gbc);
    nameSpaceTable.setPreferredSize(new Dimension(780, 450));

    TableButtonBar buttonPanel = nameSpaceTable.getBrandedTable().getButtonPanel();
    // Auto-fill button added to the namespace table's own button bar.
    final JButton add = ButtonManager
            .makeIconButton(
                    ModuleWS.resources.get("autogen.dynexec.axis.TwoStepWebService1.str.23"),
                    autoIcon, null, new ActionListener()
                    {
                      public void actionPerformed(ActionEvent e)
                      {

                        // This fills the namespace table with one row per namespace URI in the
                        // WSDL that is not already a key, mapping it to DEFAULT_PKG_NAME + service
                        // name, plus "." + prefix when a prefix exists. For example, name "Foo"
                        // and prefix "tns" give "com.obvelor.lisa.wsgen.Foo.tns". Existing rows are
                        // never overwritten.
                        String wsdl = wsdlTF.getText();
                        // An empty service name falls back to a resource string, so the generated
                        // package names are never left without a name part.
                        String text = nameTF.getText();
                        if (text == null || text.length() == 0)
                          text = ModuleWS.resources.get("autogen.dynexec.axis.TwoStepWebService1.str.24");
                        try
                        {
                          // Generation and WSDL loading work through a test-exec context set here
                          // and always cleared in the finally block.
                          WebServiceNode.setupJustTestExec(tci.getTestExec());

                          // Property references are resolved before the buffers for that URL are
                          // cleared and the WSDL is loaded.
                          wsdl = tci.getTestExec().parseInState(wsdl); // first
                                                                       // parse
                          WSUtilities.clearBuffers(wsdl);
                          WSUtilities.WSDLResults results = WSUtilities.processExternalWSDL(wsdl,
                                  true);

                          // Map of namespace prefix to namespace URI found in the loaded
                          // definition.
                          Map nsps = WSClientGenUtil.processWsdlForNamespaces(results
                                  .getDefinition());
                          Iterator entryIterator = nsps.entrySet().iterator();
                          ParameterList parameters = nameSpaceTable.getTableModel().getParameters();

                          while (entryIterator.hasNext())
                          {
                            Map.Entry entry = (Map.Entry)entryIterator.next();
                            String prefix = (String)entry.getKey();
                            String assocNamespaceURI = (String)entry.getValue();
                            boolean found = false;
                            // Linear search of the current row keys for this URI.
                            for (int i = 0; i < parameters.getKeyArray().length; i++)
                            {
                              String s = parameters.getKeyArray()[i];
                              if (s != null)
                              {
                                if (s.equals(assocNamespaceURI))
                                {
                                  found = true;
                                  break;
                                }
                              }
                            }
                            if (!found)
                            {
                              String value = DEFAULT_PKG_NAME + text;
                              if (prefix != null && prefix.length() > 0)
                              {
                                value += "." + prefix;
                              }
                              nameSpaceTable.addRow(new Parameter(assocNamespaceURI, value));
                            }
                          }
                        } catch (Exception e1)
                        {
                          // Logs and reports the failure; rows added before the failure stay in
                          // the table.
                          cat.error("Unable to load wsdl " + wsdl, e1);
                          LisaGuiPanel.errorMsg(
                                  TwoStepWebService1.this,
                                  title,
                                  ModuleWS.resources
                                          .get("autogen.dynexec.axis.TwoStepWebService1.str.25"),
                                  e1);
                        } finally
                        {
                          WebServiceNode.setupJustTestExec(null);
                        }
                      }
                    });
    buttonPanel.add(add);

    nameSpaceTable.setPopupCommandsEnabled(true);
    nameSpaceTable.getTableModel().setColumnNames(
            ModuleLegacy.resources.get("axis.twostep1.namespaceColOneL"),
            ModuleLegacy.resources.get("axis.twostep1.namespaceColTwoL"));

    // Default key and value for rows added by hand: the placeholder URI and DEFAULT_PKG_NAME plus
    // the service name.
    String text = nameTF.getText();
    if (text == null || text.length() == 0)
      text = ModuleWS.resources.get("autogen.dynexec.axis.TwoStepWebService1.str.24");
    nameSpaceTable.getTableModel().setNewKeyValueDefaults(
            ModuleLegacy.resources.get("axis.twostep1.namespaceColOneDefVal"),
            DEFAULT_PKG_NAME + text);
    // The table takes all extra height; the checkboxes are stacked below it, with the
    // single-package one indented 20 pixels as a sub-option.
    gbc.gridy++;
    gbc.weighty = 1;
    gbc.fill = GridBagConstraints.BOTH;
    p.add(nameSpaceTable, gbc);
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.insets = new Insets(5, 0, 0, 0);
    gbc.gridy++;
    gbc.weighty = 0;
    p.add(useDefaultPackage, gbc);
    gbc.insets = new Insets(5, 20, 0, 0);
    gbc.gridy++;
    p.add(useSinglePackage, gbc);
    gbc.insets = new Insets(5, 0, 0, 0);
    gbc.gridy++;
    p.add(forceNoWrapCheckbox, gbc);
    return p;
  }

  private void doAdvancedDialog()
  {
    // The dialog and its panel are built once; its checkboxes and table keep their state between
    // openings.
    if (advncedJD == null)
    {
      advncedJD = new JDialog(LisaFrame.getMe(), ModuleLegacy.resources
              .get("common.advancedsettings"));
      OkCancelPanel ok = new OkCancelPanel(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          // Closing only disposes the dialog; processWSDLNew reads the settings directly from the
          // controls.
          advncedJD.dispose();
        }
      });
      ok.getOk().setText(ModuleWS.resources.get("autogen.dynexec.axis.TwoStepWebService1.str.26"));
      // Only the OK button is shown, and Enter is bound to it.
      ok.getCancel().setVisible(false);
      ITKODialog.addEnterToButton(ok.getOk());
      ITKODialog.addEscToButton(ok.getCancel());
      advncedJD.getContentPane().add(getAdvancedPanel(), BorderLayout.CENTER);
      advncedJD.getContentPane().add(ok, BorderLayout.SOUTH);
    }
    // The default package for new rows is refreshed on every opening, because the service name may
    // have changed since the dialog was built.
    String text = nameTF.getText();
    if (text == null || text.length() == 0)
      text = ModuleWS.resources.get("autogen.dynexec.axis.TwoStepWebService1.str.24");
    nameSpaceTable.getTableModel().setNewKeyValueDefaults(
            ModuleLegacy.resources.get("axis.twostep1.namespaceColOneDefVal"),
            DEFAULT_PKG_NAME + text);
    // Shown modally over this step.
    SwingMisc.showDialogBox(this, advncedJD, true);
  }

  /**
   * Default header asking for a URL, shared by every instance.
   */
  private static TextMessage    hdr                     = new TextMessage(ModuleLegacy.resources
                                                                .get("axis.twostep1.needURL1")
          + " " + ModuleLegacy.resources.get("axis.twostep1.needURL2"), true);

  /**
   * Change flags set by processWSDLNew and read by readWSDL to force WSDL_CHANGED_KEY. They are
   * fields, so values from an earlier processWSDLNew still hold when readWSDL runs on a later
   * pass.
   */
  private boolean packageKeyChanged;
  private boolean jarKeyChanged;
  private boolean nameSpaceChanged;
  private boolean useDefaultNamespaceChanged;
  private boolean forceNoWrapChanged;

  public Component getHeaderComponent()
  {
    // With a method set, the header names that method instead of the default request.
    if (wsMethod != null && wsMethod.length() > 0)
      return new TextMessage(ModuleWS.resources.get("autogen.dynexec.axis.TwoStepWebService1.str.27",
              new String[] {wsMethod})).getComponent();
    return hdr.getComponent();
  }

  public Component getTitleComponent()
  {
    return ClientUtils.getTitlePanel(title);
  }

  public void activate()
  {
  }

  public void setupInfo(String name, String wsdl)
  {
    // The existing row is chosen only when the name is registered with exactly this URL; for
    // example "Foo" registered with another URL fills the new-service fields instead.
    Parameter parameter = registeredServices.getParameter(name);
    boolean usingExisting = (parameter != null && wsdl.equals(parameter.getValue()));
    if (usingExisting)
    {
      loadExistingRB.setSelected(true);
      existingTable.setCurrentParameter(parameter);
    } else
    {
      loadNewRB.setSelected(true);
      nameTF.setText(name);
      wsdlTF.setText(wsdl);
    }
  }

  public boolean save()
  {
    // Carries the callback's result out of the processing dialog.
    final BooleanHolder results = new BooleanHolder();
    try
    {
      LisaGuiPanel.doProcessingDialog(title, this, ModuleLegacy.resources
              .get("axis.twostep1.buildingwsclient"),
              new ProcessingCallback()
              {
                public void doCallback(Object o) throws Throwable
                {
                  try
                  {
                    // Cleared again in the finally block, whatever the branch or outcome.
                    WebServiceNode.setupJustTestExec(tci.getTestExec());

                    if (loadExistingRB.isSelected())
                    { // lets use existing WSDL

                      // Existing mode needs a selected row; without one the user is asked to pick
                      // a service.
                      Parameter p = existingTable.getCurrentParameter();
                      if (p != null)
                      {
                        results.value = processWSDLExisting(p);
                      } else
                      {
                        LisaGuiPanel.errorMsg(TwoStepWebService1.this, title, ModuleLegacy.resources
                                .get("axis.twostep1.needselectwsMsg"));
                        results.value = false;
                      }
                    } else if (loadNewRB.isSelected())
                    {
                      String name = nameTF.getText();
                      String wsdl = wsdlTF.getText();
                      // The text as typed is kept for registering and remembering; the
                      // auto-props-resolved URL is used for processing and stored under WSDL_KEY
                      // even when processing fails.
                      String owsdl = wsdl;
                      wsdl = makeAutoPropsURL(wsdl);
                      boolean b = processWSDLNew(name, wsdl);
                      wp.getState().put(WSDL_KEY, wsdl);
                      if (b)
                      {
                        Parameter p = new Parameter(name, owsdl);
                        registeredServices.addParameter(p);
                        // Only URLs for which TestExec.hasState is false are saved to the combo's
                        // remembered entries.
                        if (!TestExec.hasState(owsdl))
                          wsdlTF.saveThisEntry(owsdl);
                        // The mapping processWSDLNew put in the state is saved only when it has
                        // rows, so an empty mapping keeps no preference.
                        ParameterList nspl = (ParameterList)wp.getState().get(
                                "wsNameSpaceMapping");
                        if (nspl != null && nspl.size() > 0)
                        {
                          LisaPrefs.setPersistentPref(name + EXISTING_NAMESPACE_KEY_SUFFIX,
                                  nspl);
                        }
                        // tells us if we should use default namespace or not
                        boolean useDefault = true;
                        if (useDefaultPackage != null)
                        {
                          useDefault = useDefaultPackage.isSelected();
                        }
                        LisaPrefs.setPersistentPref(name + EXISTING_USE_DEFAULT_NAMESPACE_KEY_SUFFIX,
                                Boolean.toString(useDefault));

                        // Saved as a string under the service's force-no-wrap key; true when the
                        // checkbox is absent.
                        boolean force = true;
                        if (forceNoWrapCheckbox != null)
                        {
                          force = forceNoWrapCheckbox.isSelected();
                        }
                        LisaPrefs.setPersistentPref(name + EXISTING_FORCE_NO_WRAP_KEY_SUFFIX,
                                Boolean.toString(force));
                        
                        // processWSDLNew removed the UDDI result if its URL did not match, so only
                        // a matching result is saved here.
                        UDDIBrowser.UDDIResult uddiResult = (UDDIBrowser.UDDIResult)wp.getState().get(UDDI_RESULT);
                        if(uddiResult != null)
                        {
                          LisaPrefs.setPersistentPref(name + EXISTING_UDDI_RESULT, uddiResult);
                        }
                      }
                      results.value = b;
                    } else
                    {
                      LisaGuiPanel.errorMsg(TwoStepWebService1.this, title, ModuleLegacy.resources
                              .get("axis.twostep1.needtopickMsg"));
                      // Neither mode button is selected, so the user is asked to pick one.
                      results.value = false;
                    }
                  } finally
                  {
                    WebServiceNode.setupJustTestExec(null);
                  }
                }
              }, true);
    } catch (Throwable throwable)
    {
      // Any throwable from the dialog or callback is reported together with its message, and the
      // step fails.
      LisaGuiPanel.errorMsg(this, title, ModuleLegacy.resources.get("axis.twostep1.badgenMsg")
              + " " + throwable.getMessage(), throwable);
      return false;
    }
    return results.value;
  }

  public ParameterList getRegisteredServices()
  {
    return registeredServices;
  }

  /**
   * Gets the wSDL
   */
  public String getWSDL()
  {
    // Instance getters read the wizard state of this step; the static overloads below read the
    // same keys from any map.
    return getWSDL(wp.getState());
  }
  
  public UDDIBrowser.UDDIResult getUddiResult()
  {
    return getUddiResult(wp.getState());
  }

  /**
   * Gets the packageName
   */
  public String getPackageName()
  {
    return (String)wp.getState().get(PACKAGE_KEY);
  }

  /**
   * Returns the wsdlDef.
   * @return Definition
   */
  public Definition getWSDLDefinition()
  {
    return (Definition)wp.getState().get(DEFINITION_KEY);
  }

  /**
   * Compliment to #getPackageName().
   */
  public String getWSDLBuffer()
  {
    return (String)wp.getState().get(WSDL_BUFFER_KEY);
  }

  /**
   * Compliment to #getPackageName().
   */
  public String getJarName()
  {
    return (String)wp.getState().get(JAR_KEY);
  }

  public ParameterList getNamespaces()
  {
    return (ParameterList)wp.getState().get("wsNameSpaceMapping");
  }

  public boolean isUseDefaultNamespace()
  {
    // A missing value counts as true.
    return StrUtil.safeBooleanValue((String)wp.getState().get("useDefaultNamespace"),
            true);
  }
  
  public boolean isForceNoWrap()
  {
    return StrUtil.safeBooleanValue((String)wp.getState().get("forceNoWrap"),
            true);
  }

  public static Boolean getWSDLChanged(Map map)
  {
    // Null until readWSDL or processWSDLNew has stored a value.
    return (Boolean)map.get(WSDL_CHANGED_KEY);
  }

  public static Definition getWSDLDefinition(Map map)
  {
    return (Definition)map.get(DEFINITION_KEY);
  }

  public static String getWSDL(Map map)
  {
    return (String)map.get(WSDL_KEY);
  }
  
  public static UDDIBrowser.UDDIResult getUddiResult(Map map)
  {
    return (UDDIBrowser.UDDIResult)map.get(UDDI_RESULT);
  }

  public static String getWSDLBuffer(Map map)
  {
    return (String)map.get(WSDL_BUFFER_KEY);
  }

  public static String getPackageName(Map map)
  {
    return (String)map.get(PACKAGE_KEY);
  }

  public static String getJarName(Map map)
  {
    return (String)map.get(JAR_KEY);
  }

  public static ParameterList getNamespaces(Map map)
  {
    return (ParameterList)map.get("wsNameSpaceMapping");
  }

  public static boolean isUseDefaultNamespace(Map map)
  {
    return StrUtil.safeBooleanValue((String)map.get("useDefaultNamespace"),
            true);
  }

  public static boolean isForceNoWrap(Map map)
  {
    return StrUtil.safeBooleanValue((String)map.get("forceNoWrap"),
            true);
  }

  private String makeAutoPropsURL(String wsdl)
  {
    // The resolved URL is written back into the field, so the user sees what was processed.
    wsdl = resolveAutoPropsURL(wsdl);
    wsdlTF.setText(wsdl);
    return wsdl;
  }

  private String resolveAutoPropsURL(String wsdl)
  {
    try
    {
      // On any exception the failure is logged at info level and the input is returned unchanged.
      return ConfigUtils.autoPropURL(wsdl, tci);
    } catch (Exception e)
    {
      cat.info("Could not autoparse for configuration: " + e.getMessage(), e);
    }
    return wsdl;
  }

  private boolean processWSDLExisting(Parameter p)
  {
    String name = p.getKey();
    String wsdl = p.getValue();
    // Name and URL must both be non-empty; otherwise the entry counts as invalid and is dropped
    // together with its preferences.
    if (!StrUtil.isEmpty(name) && !StrUtil.isEmpty(wsdl))
    {
      wsdl = makeAutoPropsURL(wsdl);
      String parsedWSDLDoc = tci.getTestExec().parseInState(wsdl);
      WSUtilities.clearBuffers(parsedWSDLDoc);

      // For service "Foo" the jar is "Foo.jar" and the package is "com.obvelor.lisa.wsgen.Foo".
      String jarName = "" + name + ".jar";

      ParameterList nspl = (ParameterList)LisaPrefs.getPersistentPref(name
              + EXISTING_NAMESPACE_KEY_SUFFIX);

      String useDefaultNamespaceStr = (String)LisaPrefs.getPersistentPref(name
              + EXISTING_USE_DEFAULT_NAMESPACE_KEY_SUFFIX);

      String forceNoWrapStr = (String)LisaPrefs.getPersistentPref(name
              + EXISTING_FORCE_NO_WRAP_KEY_SUFFIX);
      
      UDDIBrowser.UDDIResult uddiResult = (UDDIBrowser.UDDIResult)LisaPrefs.getPersistentPref(name + EXISTING_UDDI_RESULT);

      String pkg = DEFAULT_PKG_NAME + name;
      // With no jar in hot deploy, the client is generated again from the saved settings; a
      // missing use-default value counts as true and a missing no-wrap value as false.
      if (!isJarInHotDeploy(jarName))
      {
        // gen to make sure its valid
        boolean outcome = genClientJar(parsedWSDLDoc, pkg, jarName, nspl,
                StrUtil.safeBooleanValue(useDefaultNamespaceStr, true),
                StrUtil.safeBooleanValue(forceNoWrapStr, false),
                uddiResult);
        if (!outcome)
        {
          // On failure the user may remove the entry, which moves its name, parsed URL and
          // settings into the new-service form; either way the step fails.
          if (LisaGuiPanel.askYesNo(this, title, ModuleLegacy.resources
                  .get("axis.twostep1.nojarremoveQ")))
          {
            registeredServices.removeParameter(name);
            LisaPrefs.removePersistentPref(name + EXISTING_NAMESPACE_KEY_SUFFIX);
            LisaPrefs.removePersistentPref(name + EXISTING_USE_DEFAULT_NAMESPACE_KEY_SUFFIX);
            LisaPrefs.removePersistentPref(name + EXISTING_FORCE_NO_WRAP_KEY_SUFFIX);
            LisaPrefs.removePersistentPref(name + EXISTING_UDDI_RESULT);
            existingTable.getTableModel().refresh();
            nameTF.setText(name);
            wsdlTF.setText(parsedWSDLDoc);
            nameSpaceTable.setParameters(nspl);
            useDefaultPackage
                    .setSelected(StrUtil.safeBooleanValue(useDefaultNamespaceStr, true));
            forceNoWrapCheckbox.setSelected(StrUtil.safeBooleanValue(forceNoWrapStr, true));
            loadNewRB.setSelected(true);
          }
          return false;
        }
      }
      // now populate XTC stuff
      if (!readWSDL(parsedWSDLDoc, name))
      {
        return false;
      }

      // A mapping is put only when one was saved; otherwise any mapping already in the state
      // stays.
      if (nspl != null)
      {
        if (cat.isDebugEnabled())
        {
          cat.debug("Using existing namespace: " + nspl.toString());
        }
        wp.getState().put("wsNameSpaceMapping", nspl);
      }

      // The use-default value is stored as a raw string, possibly null, which the
      // isUseDefaultNamespace getter treats as true; force-no-wrap uses the generation default.
      wp.getState().put("useDefaultNamespace", useDefaultNamespaceStr);
      wp.getState().put("forceNoWrap",
              Boolean.toString(StrUtil.safeBooleanValue(forceNoWrapStr, false)));
      
      // Outputs for later steps, all written only once readWSDL has succeeded.
      wp.getState().put(PACKAGE_KEY, pkg);
      wp.getState().put(JAR_KEY, jarName);
      wp.getState().put(WSDL_KEY, wsdl);
      if(uddiResult != null)
        wp.getState().put(UDDI_RESULT, uddiResult);

      // see if WSDL has changed since last edit
      String jarFile = jarName.substring(0, jarName.indexOf("."));
      try
      {
        // A true result from the WSDL diff check triggers a new generation of the client jar with
        // the saved settings.
        if (WebServiceNode.diffWSDLCheck(tci.getTestExec().getTestCase(), jarName, parsedWSDLDoc,
                jarFile, false, "", true))
        {
          // gen the client
          if (!genClientJar(parsedWSDLDoc, pkg, jarName, nspl,
                  StrUtil.safeBooleanValue(useDefaultNamespaceStr, true),
                  StrUtil.safeBooleanValue(forceNoWrapStr, false),
                  uddiResult))
            return false;
        }
      } catch (Exception e)
      {
        // A failed diff check is reported and the step fails.
        cat.debug("Unable to process wsdl diff check", e); //$NON-NLS-1$
        LisaGuiPanel.errorMsg(this, title, ModuleWS.resources.get(
                "autogen.dynexec.axis.TwoStepWebService1.str.33",
                new String[] {ModuleLegacy.resources.get("axis.twostep1.badreadwsdlMsg"), e.getMessage()}), e); //$NON-NLS-1$
        return false;
      }
      return true;
    } else
    {
      // Reports the entry as invalid, then removes it and its per-service preferences and
      // refreshes the table.
      LisaGuiPanel.errorMsg(this, title, ModuleLegacy.resources.get("axis.twostep1.wsisinvalidMsg"));
      registeredServices.removeParameter(name);
      LisaPrefs.removePersistentPref(name + EXISTING_NAMESPACE_KEY_SUFFIX);
      LisaPrefs.removePersistentPref(name + EXISTING_USE_DEFAULT_NAMESPACE_KEY_SUFFIX);
      LisaPrefs.removePersistentPref(name + EXISTING_FORCE_NO_WRAP_KEY_SUFFIX);
      LisaPrefs.removePersistentPref(name + EXISTING_UDDI_RESULT);
      existingTable.getTableModel().refresh();
    }
    return false;
  }

  private boolean processWSDLNew(String name, String wsdl)
  {
    // Name and URL must both be non-empty; otherwise the user is asked for both.
    if (!StrUtil.isEmpty(name) && !StrUtil.isEmpty(wsdl))
    {
      String jarName = "" + name + ".jar";
      // Every name character must be a Java identifier part and the jar name must begin with an
      // identifier start: "1Svc" passes validateName but fails isValidJarName.
      if (validateName(name) && isValidJarName(jarName))
      {
        // A jar of that name already in hot deploy, or an already registered name, stops the step
        // before any loading.
        if (isJarInHotDeploy(jarName))
        {
          LisaGuiPanel.errorMsg(this, title, ModuleLegacy.resources
                  .get("axis.twostep1.badjarnameMsg"));
          return false;
        } else if (registeredServices.getParameter(name) != null)
        {
          LisaGuiPanel.errorMsg(this, title, ModuleLegacy.resources
                  .get("axis.twostep1.alreadyinuseMsg"));
          return false;
        } else
        {
          // readWSDL stores the URL, buffer, definition and change flag in the state before
          // generation starts.
          String parsedWSDLDoc = tci.getTestExec().parseInState(wsdl);
          WSUtilities.clearBuffers(parsedWSDLDoc);
          if (!readWSDL(parsedWSDLDoc, name))
          {
            return false; // err msg was shown already
          }
          cat.info(ModuleLegacy.resources.get("axis.twostep1.readwsdl") + " " + wsdl);
          cat.info("--> " + parsedWSDLDoc);

          String pkg = DEFAULT_PKG_NAME + name;

          boolean useDefault = true;
          if (useDefaultPackage != null)
          {
            useDefault = useDefaultPackage.isSelected();
          }
          ParameterList nspl = null;
          // Rows from the advanced dialog become the mapping only when there is at least one row.
          if (nameSpaceTable != null && nameSpaceTable.getTableModel().getParameters().size() > 0)
          {
            nspl = nameSpaceTable.getTableModel().getParameters();
          }

          // With the default package on and single package off, the mapping is filled from the
          // WSDL definition for this name; otherwise only the table rows are used.
          if (useDefault && !useSinglePackage.isSelected())
          {
            try
            {
              WebServiceNode.setupJustTestExec(tci.getTestExec());
              WSUtilities.WSDLResults results = WSUtilities.processExternalWSDL(tci
                      .getTestExec().parseInState(wsdl), true);
              nspl = WSClientGenUtil.prepopulateNSMap(results.getDefinition(), nspl, name,
                      DEFAULT_PKG_NAME);
            } catch (Exception e)
            {
              cat
                      .debug(
                              "Unable to process external WSDL", //$NON-NLS-1$
                              e);
              LisaGuiPanel.errorMsg(
                      this,
                      title,
                      e.getMessage(),
                      e);
              // The error has already been shown, so the step simply fails.
              return false; // err msg shown already
            } finally
            {
              WebServiceNode.setupJustTestExec(null);
            }
          }

          // The change flag is computed before the put, because it compares against the mapping
          // from the previous pass still in the state.
          if (nspl != null && nspl.size() > 0)
          {
            if (cat.isDebugEnabled())
            {
              cat.debug("Using namespace: " + nspl.toString());
            }
            setNameSpaceChange(nspl);
            wp.getState().put("wsNameSpaceMapping", nspl);
          } else
          {
            wp.getState().remove("wsNameSpaceMapping");
          }

          // The flag is computed before the state value is replaced, as with the mapping above.
          setUseDefaultNamespaceChange(useDefault);
          wp.getState().put("useDefaultNamespace",
                  Boolean.toString(useDefault));

          boolean force = true;
          if (forceNoWrapCheckbox != null)
          {
            force = forceNoWrapCheckbox.isSelected();
          }
          setForceNoWrapChange(force);
          wp.getState().put("forceNoWrap",
                  Boolean.toString(force));

          UDDIBrowser.UDDIResult uddiResult = (UDDIBrowser.UDDIResult)wp.getState().get(UDDI_RESULT);
          // A UDDI result is kept only if its resolved WSDL URL equals the one being processed, so
          // a result followed by a typed URL is dropped.
          if(uddiResult == null || !resolveAutoPropsURL(uddiResult.getWsdlURL()).equals(wsdl))
          {
            wp.getState().remove(UDDI_RESULT); // Reset if the URL does not match
            uddiResult = null;
          }

          if (!genClientJar(parsedWSDLDoc, pkg, jarName, nspl, useDefault, force, uddiResult))
            return false;

          cat.info(ModuleLegacy.resources.get("axis.twostep1.generated"));
          // Both comparisons read the previous package and jar from the state, so they run before
          // the new values are put.
          setPackageKeyChange(pkg);
          setJarKeyChange(jarName);
          // Any changed setting forces WSDL_CHANGED_KEY to true on top of the value readWSDL
          // stored.
          if (packageKeyChanged || jarKeyChanged || nameSpaceChanged
                  || useDefaultNamespaceChanged || forceNoWrapChanged)
            wp.getState().put(WSDL_CHANGED_KEY, Boolean.TRUE);
          // generation was good, do it if not existing
          wp.getState().put(PACKAGE_KEY, pkg);
          wp.getState().put(JAR_KEY, jarName);
          return true;
        }
      } else
      {
        LisaGuiPanel.errorMsg(this, title, ModuleLegacy.resources.get("axis.twostep1.badnameMsg"));
      }
    } else
    {
      LisaGuiPanel.errorMsg(this, title, ModuleLegacy.resources.get("axis.twostep1.neednamewsdlMsg"));
    }
    return false;
  }

  private void setPackageKeyChange(String pkg)
  {
    // A different non-empty previous value sets the flag and no previous value clears it; an equal
    // value leaves it as it was.
    if (pkg == null)
      return;
    String old = (String)wp.getState().get(PACKAGE_KEY);
    if (!StrUtil.isEmpty(old))
    {
      if (!old.equals(pkg))
      {
        packageKeyChanged = true;
      }
    } else
    {
      packageKeyChanged = false;
    }
  }

  private void setJarKeyChange(String jar)
  {
    if (jar == null)
      return;
    // Same rules as setPackageKeyChange: "A.jar" then "B.jar" sets the flag, and "A.jar" again
    // leaves it set.
    String old = (String)wp.getState().get(JAR_KEY);
    if (!StrUtil.isEmpty(old))
    {
      if (!old.equals(jar))
      {
        jarKeyChanged = true;
      }
    } else
    {
      jarKeyChanged = false;
    }
  }

  private void setNameSpaceChange(ParameterList pl)
  {
    ParameterList old = (ParameterList)wp.getState().get("wsNameSpaceMapping");
    // True when exactly one side is null or when the lists are not equal, false when they are
    // equal; both null leaves the flag as it was.
    if (old == null && pl != null)
    {
      nameSpaceChanged = true;
    } else if (old != null && pl == null)
    {
      nameSpaceChanged = true;
    } else if (old != null && pl != null)
    {
      if (!old.equals(pl))
      {
        nameSpaceChanged = true;
      } else
      {
        nameSpaceChanged = false;
      }
    }
  }

  private void setUseDefaultNamespaceChange(boolean pl)
  {
    // A missing state value parses as false, so on a first pass a true setting counts as changed.
    boolean old = Boolean
            .valueOf((String)wp.getState().get("useDefaultNamespace"));
    useDefaultNamespaceChanged = (old != pl);
  }
  
  private void setForceNoWrapChange(boolean pl)
  {
    // As above: first pass with force-no-wrap on gives old false, new true, so changed.
    boolean old = Boolean
            .valueOf((String)wp.getState().get("forceNoWrap"));
    forceNoWrapChanged = (old != pl);
  }

  private boolean readWSDL(String wsdlURL, String name)
  {
    try
    {
      // A null result or any exception removes the URL and definition keys from the state and
      // reports the error.
      WSUtilities.WSDLResults results = WSUtilities.processWSDL(wsdlURL, name, true);
      if (results == null)
      {
        wp.getState().remove(WSDL_KEY);
        wp.getState().remove(DEFINITION_KEY);
        LisaGuiPanel.errorMsg(this, title, ModuleLegacy.resources.get("axis.twostep1.badreadwsdlMsg"));
        return false;
      }
      wp.getState().put(WSDL_KEY, wsdlURL);
      wp.getState().put(WSDL_BUFFER_KEY, results.getWsdlContents().getAsString());
      wp.getState().put(DEFINITION_KEY, results.getDefinition());
      // Changed when the URL differs from the last successful read, e.g. the same URL with no
      // flags set stores FALSE; any set flag turns it into TRUE.
      Boolean b = !wsdlURL.equals(lastWSDL) ? Boolean.TRUE : Boolean.FALSE;
      if (!b
              && (packageKeyChanged || jarKeyChanged || nameSpaceChanged
                      || useDefaultNamespaceChanged || forceNoWrapChanged))
        b = Boolean.TRUE;
      wp.getState().put(WSDL_CHANGED_KEY, b);
      // Updated only after a successful read.
      lastWSDL = wsdlURL;
      return true;
    } catch (Exception ex)
    {
      wp.getState().remove(WSDL_KEY);
      wp.getState().remove(DEFINITION_KEY);
      LisaGuiPanel.errorMsg(this,
              title,
              ModuleWS.resources.get("autogen.dynexec.axis.TwoStepWebService1.str.33",
                      new String[] {
                              ModuleLegacy.resources.get("axis.twostep1.badreadwsdlMsg"),
                              ex.getMessage()}), ex); //$NON-NLS-1$
      return false;
    }
  }

  public static boolean validateName(String name)
  {
    if (name == null)
      return false;
    // Each character must be a Java identifier part; an empty string passes, as the loop never
    // runs.
    for (int i = 0; i < name.length(); i++)
    {
      if (!Character.isJavaIdentifierPart(name.charAt(i)))
        return false;
    }
    return true;
  }

  private boolean isJarInHotDeploy(String jarName)
  {
    return ScanUtils.isInHotDeploy(jarName);
  }

  public static boolean isValidJarName(String jarName)
  {
    if (jarName != null && jarName.length() != 0)
    {
      // The first character must be a Java identifier start and the name must end in ".jar"; the
      // characters from index 1 up to the ".jar" must be identifier parts. "Foo.jar" checks 'o'
      // and 'o'; "a.jar" checks none and passes.
      if (!Character.isJavaIdentifierStart(jarName.charAt(0)))
        return false;
      else if (!jarName.endsWith(".jar"))
        return false;
      else
      {
        for (int i = 1; i < jarName.length() - ".jar".length(); i++)
        {
          if (!Character.isJavaIdentifierPart(jarName.charAt(i)))
            return false;
        }
        return true;
      }
    }
    return false;
  }

  private boolean genClientJar(String wsdl, String pkg, String jarName, ParameterList namespace,
          boolean useDefaultNamespace, boolean forceNoWrap, UDDIBrowser.UDDIResult uddiResult)
  {
    try
    {
      try
      {
        // The test-exec context is set only for the generation call and always cleared.
        WebServiceNode.setupJustTestExec(tci.getTestExec());
        AxisWSClientGenerator.generateWebServiceClientDeployAndCleanup(wsdl, pkg, jarName,
                namespace, useDefaultNamespace, forceNoWrap, uddiResult);
      } finally
      {
        WebServiceNode.setupJustTestExec(null);
      }
      return true;
    } catch (CompilerFE.CompilerErrorException ex)
    {
      // Compiler errors show their own message.
      LisaGuiPanel.errorMsg(this, title, ex.getMessage(), ex);
      return false;
    } catch (Throwable ex)
    {
      // A missing class gets its own message; any other throwable, errors included, shows the
      // generic message with its text.
      if (ex instanceof ClassNotFoundException)
      {
        LisaGuiPanel.errorMsg(this, title, ModuleWS.resources.get(
                "autogen.dynexec.axis.TwoStepWebService1.str.35",
                new String[] {ModuleLegacy.resources.get("axis.twostep1.badgenMsg")}), ex); //$NON-NLS-1$
      } else
      {
        LisaGuiPanel.errorMsg(this, title, ModuleLegacy.resources.get("axis.twostep1.badgenMsg")
                + " " + ex.getMessage(), ex);
      }
      return false;
    }
  }

  public void reset()
  {
    // The name and URL are cleared and existing mode selected only when no web service method was
    // given.
    if (loadExistingRB != null && (wsMethod == null || wsMethod.length() <= 0))
    {
      loadExistingRB.setSelected(true);
      nameTF.setText("");
      wsdlTF.setText("");
    }
    // The advanced settings go back to their defaults: default package and force-no-wrap on, no
    // namespace rows.
    if (useDefaultPackage != null)
    {
      useDefaultPackage.setSelected(true);
      forceNoWrapCheckbox.setSelected(true);
      nameSpaceTable.getTableModel().getParameters().clear();
    }
  }

}
