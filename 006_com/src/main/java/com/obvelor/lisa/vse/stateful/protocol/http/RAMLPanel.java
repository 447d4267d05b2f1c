package com.obvelor.lisa.vse.stateful.protocol.http;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.quickstart.OptionsPanel;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.utils.LisaBrowseForStreamButton;
import com.obvelor.lisa.vse.raml.helper.RamlEndpoint;
import com.obvelor.lisa.vse.raml.helper.RamlHelper;
import com.obvelor.lisa.vse.raml.helper.RamlMethod;
import com.obvelor.lisa.ws.ModuleWS;
import com.obvelor.lisa.ws.nx.ui.NxWSStepEditor;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.components.AnimatedJTabbedPane;
import com.obvelor.util.swing.controls.Hyperlink;
import com.obvelor.util.swing.controls.LisaLabel;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is the UI panel for the FromRAMLProtocolHandler class.
 */
public class RAMLPanel extends JPanel implements ActionListener
{
  private static final long serialVersionUID = -6917436504057950590L;

  /** copyright string */
  @NonNls
  public static final String copyrightNotice = "Copyright 2014 Example Vendor.  All rights reserved";

  /** Logger instance */
  private static Log log = LogFactory.getLog(RAMLPanel.class.getName());

  /** Property key for the stored RAML files */
  private final static String FILE_KEY = "com.ca.sv.raml.ramlfile";

  /** Pre defined list of RAML files */
  public static final String[] PRE_DEF_STATICLIST = StrUtil.makeArrayFromCommas(System.getProperty("lisa.example.ramls", ""));

  /** Insets of the empty size */
  private static final Insets EMPTY_INSETS = new Insets(0, 0, 0, 0);

  // GUI fields
  private PrefillCombo raml; // RAML file - text and pulldown
  private JTextField endpoint; // name of endpoint to use
  private JLabel endpointUpdate; // shows the processing result icon for the endpoint
  private JLabel status;
  private JTabbedPane requestTabs; // list of available operations
  private Hyperlink all; // all operations to be tested are selected
  private Hyperlink none; // all operations to be tested are de-selected

  // methods panel
  private JPanel methods; // methods that are in this raml
  private String savedRamlURL; // Use to determine if the RAML selection has been toggled
  private JScrollPane methodsScrollPane;
  private ErrorDisplayer errorDisplayer;
  private ErrorMouseAdapter endpointError = new ErrorMouseAdapter();

  private List<RamlMethod> methodsToMockNames; // List of operations to mock (e.g. mock these)
  private RamlEndpoint savedRamlEndpoint; // Used to determine if the RAML Endpoint has been
                                          // toggled

  private RamlHelper ramlHelper;

  /**
   * Constructor
   */
  public RAMLPanel() {
    super(new ExpressionLayout());
    setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
    ramlHelper = new RamlHelper();

    final JLabel fileLabel = new LisaLabel(ModuleWS.resources.get("autogen.vse.stateful.protocol.http.RAMLPanel.str.17"));
    // History entries are kept in the preferences under FILE_KEY, and the list set by the
    // lisa.example.ramls system property is always offered. An unset property gives an empty list.
    raml = new PrefillCombo(FILE_KEY, null, PRE_DEF_STATICLIST, LisaPrefs.getLisaPrefsObj(), false, null);

    Component comp = raml.getComponent();
    if (comp instanceof JComponent) {
      ((JComponent) comp).setOpaque(false);
    }
    // Pull up file chooser
    raml.addAction(ModuleWS.resources.get("autogen.dynexec.axis.TwoStepWebService1.str.15"), ModuleLegacy.resources.getIcon("icon.browse"), new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        String url = LisaBrowseForStreamButton.browseFilesystem(true, ModuleWS.resources.get("autogen.vse.stateful.protocol.http.RAMLPanel.str.16"), null,
            new SimpleFileFilter(new String[] {"xml", "raml", "xsd", "zip" }, ModuleWS.resources.get("autogen.vse.stateful.protocol.http.RAMLPanel.str.21")), RAMLPanel.this, null, true);
        setRAMLUrl(url);
      }
    });

    // this button will force a reload of the selected raml
    final JButton refreshButton = ButtonManager.makeIconButton(ModuleWS.resources.get("autogen.vse.stateful.protocol.http.RAMLPanel.str.4"), ModuleWS.resources.getIcon("autogen.ws.nx.ui.ConnectionInfoEditor.str.5"), "ramlcache"); //$NON-NLS-1$ //$NON-NLS-2$
    // Reparses the current text even when it is unchanged, which is the only way to reload a RAML
    // edited on disk.
    refreshButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        processRAMLChangeAndSelect();
      }
    });

    final JLabel endpointLabel = new LisaLabel(ModuleWS.resources.get("autogen.ws.nx.ui.ConnectionInfoEditor.str.22")); //$NON-NLS-1$
    // Read-only; its text is set only from the parsed endpoint name in processRAMLChangeAndSelect.
    endpoint = new JTextField(" "); //$NON-NLS-1$
    endpoint.setEnabled(true);
    endpoint.setEditable(false);
    endpoint.setVisible(true); 
    endpointUpdate = new JLabel(NxWSStepEditor.emptyIcon);

    // Any combo selection, typed or picked from history, triggers a full reparse of the RAML.
    raml.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        processRAMLChangeAndSelect();
      }
    });

    requestTabs = new AnimatedJTabbedPane(SwingConstants.TOP);
    all = new Hyperlink(ModuleLegacy.resources.get("qsp.new.nxws.test.select-all"));
    none = new Hyperlink(ModuleLegacy.resources.get("qsp.new.nxws.test.select-none"));
    status = new JLabel(" ", SwingConstants.CENTER); //$NON-NLS-1$
    errorDisplayer = new ErrorDisplayer(status);

    methods = new JPanel(null);
    methodsScrollPane = new JScrollPane(methods);
    requestTabs.addTab(ModuleWS.resources.get("autogen.vse.stateful.protocol.http.rest.method"), methodsScrollPane); // Operations
    all.setAlwaysUnderlined(true);
    none.setAlwaysUnderlined(true);
    methods.setLayout(new BoxLayout(methods, BoxLayout.Y_AXIS));

    add(fileLabel, "name = 'fileLabel'; w = max (w, fileLabel.w, endpointLabel.w); h = max(h, file.h)");
    add(raml.getComponent(), "name = 'file'; x = fileLabel.rx + 4; y = fileLabel.y; h = fileLabel.h; place: rx = refreshButton.x - 4");
    add(refreshButton, "name = 'refreshButton'; y = fileLabel.y; h = fileLabel.h; size: x = file.rx + 4; place: x = parent.rx - w");

    add(endpointLabel, "name ='endpointLabel'; y = fileLabel.by + 4; w = fileLabel.w; h = max(h, file.h)");
    add(endpoint, "name ='endpoint'; x = endpointLabel.rx + 4; y = endpointLabel.y; h = endpointLabel.h; w = file.w - 20");
    add(endpointUpdate, "name ='endpointUpdate' y = endpointLabel.y; h = endpointLabel.h; place: x = parent.rx - w - 20");

    add(new JLabel(ModuleLegacy.resources.get("qsp.new.nxws.test.test.what.rest"), SwingConstants.RIGHT), "name = 'testWhat'; y = endpointLabel.by + 4; h = max(h, all.h, none.h) ");

    add(all, "name = 'all'; y = testWhat.y; h = testWhat.h;  size: x = testWhat.rx + 8; place: x = refreshButton.rx -w - 20 - none.w");
    add(none, "name ='none'; y = testWhat.y; h = testWhat.h; size: x = all.rx + 8; place: x = refreshButton.rx - w");

    add(requestTabs, "name ='operations'; y = testWhat.by + 2; place: rx = parent.rx; by = parent.by ");

    // The links stay disabled until processNewRAML parses a RAML that has an endpoint.
    all.setEnabled(false);
    none.setEnabled(false);
    all.addActionListener(this);
    none.addActionListener(this);
    // Runs the same reset path as a panel with no handler, so the initial widget state matches a
    // cleared panel.
    display(null);

    OptionsPanel.clearOpacity(this);
  }

  /**
   * Display the contents of the protocol handler
   * 
   * @param protocolHandler the protocol handler
   */
  public void display(FromRAMLProtocolHandler protocolHandler) {
    // display the settings of the handler according to its
    // settings. If protocolHandler is null then reset
    // the display
    if (protocolHandler != null) {

      // Set the retrieved RAML URL to savedRamlURL.
      if (protocolHandler.getRamlUrl() != null && !protocolHandler.getRamlUrl().isEmpty()) {
        raml.setText(protocolHandler.getRamlUrl());
        // Trimmed so it can be compared with the trimmed combo text in checkEndpointChanged; an
        // untrimmed copy would never match and the stored selection would be ignored.
        savedRamlURL = protocolHandler.getRamlUrl().trim();
      }

      RamlEndpoint ramlEndpoint = protocolHandler.getRamlEndpoint();
      if (ramlEndpoint != null) {
        String ramlEndpointName = ramlEndpoint.getName();
        if (ramlEndpointName != null && !ramlEndpointName.isEmpty()) {
          // Set the retrieved RAML Endpoint to savedRamlEndpoint.
          savedRamlEndpoint = ramlEndpoint;
          endpoint.setName(ramlEndpointName);
          // Saves the handler's RAML into the combo history only when it also carries a named
          // endpoint.
          raml.saveThisEntry(raml.getText());
        }
      }

      // An empty or null list leaves methodsToMockNames untouched, so every new check box keeps
      // its default selected state.
      if (protocolHandler.getMethodsToTest() != null && protocolHandler.getMethodsToTest().size() > 0) {
        setMethodsToMock(protocolHandler.getMethodsToTest());
      }
    }

    // Clears the combo's transient state after the stored URL has been pushed in and saved to the
    // history.
    raml.reset();

    // Runs on every call, including a null handler, so the endpoint text, method check boxes and
    // error icon always reflect whatever RAML URL the combo now holds.
    processRAMLChangeAndSelect();
  }

  /**
   * This will determine if the two RAMLs stated in parameters are equivalent.
   * 
   * @param raml1 compared object1
   * @param raml2 compared object2
   * @return True if they are equal.
   */
  public boolean isRamlUrlEqual(String raml1, String raml2) {
    // Null or empty values never count as equal, even when both sides are empty. An unsaved URL
    // therefore never matches.
    if (raml1 != null && !raml1.isEmpty() && raml2 != null && !raml2.isEmpty() && raml1.equals(raml2)) {
      return true;
    }
    return false;
  }

  /**
   * This will determine if the two RAML protocol handler Endpoint stated in parameters are
   * equivalent.
   * 
   * @param endpoint1 compared object1
   * @param endpoint2 compared object2
   * @return True if they are equal.
   */
  public boolean isRamlEndpointEqual(RamlEndpoint endpoint1, RamlEndpoint endpoint2) {
    // Endpoints are compared by name only. A null or empty name on either side means not equal.
    if (endpoint1 != null 
        && endpoint1.getName() != null && !endpoint1.getName().isEmpty()
        && endpoint2 != null
        && endpoint2.getName() != null
        && !endpoint2.getName().isEmpty()
        && endpoint1.getName().equals(endpoint2.getName())) {
      return true;
    }
    return false;
  }

  /**
   * process any change to the RAML, and set up for a new selection
   */
  private void processRAMLChangeAndSelect() {
    // take care of the error icon
    errorDisplayer.deactivate();

    // Shows the progress icon first; the reload below is synchronous and ends by putting back
    // either the empty icon or the error icon.
    endpointUpdate.setIcon(NxWSStepEditor.progressIcon);
    endpointUpdate.setCursor(Cursor.getDefaultCursor());
    // If any of these irregularities presist, the
    // icon will change, so get to this as soon
    // as possible
    String fullRamlUrl = raml.getText().trim();
    ImageIcon resultsIcon = NxWSStepEditor.emptyIcon;
    endpointUpdate.setToolTipText(null);
    endpointError.setError(null);
    // The same adapter instance is reused on every reload, so it is attached only once. Adding it
    // again would open one error dialog per attached copy on each click.
    if (!hasMouseListener(endpointError)) {
      endpointUpdate.addMouseListener(endpointError);
    }

    RamlEndpoint rEndpoint = null;

    try {

      if (!StrUtil.isEmpty(fullRamlUrl)) {

        processNewRAML(fullRamlUrl);
        if (ramlHelper != null) {
          rEndpoint = ramlHelper.getEndpoint();
        }

        if (rEndpoint != null) {
          endpoint.setText(rEndpoint.getName());
        } else {
          endpoint.setText("");
        }
        // if everything worked, persist this into the history
        raml.saveThisEntry(raml.getText().trim());
      } else {
        endpoint.setText("");
      }
    } catch (Exception e) {
      log.error("Unable to process raml ", e);
      resultsIcon = NxWSStepEditor.errorIcon;
      endpointUpdate.setToolTipText(ModuleWS.resources.get("autogen.ws.nx.ui.ConnectionInfoEditor.str.26") + e.getLocalizedMessage());
      endpointError.setError(e);
      endpointUpdate.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      endpointUpdate.setIcon(resultsIcon);
      return;
    }

    // update the GUI to reflect this new opeartions
    endpoint.revalidate();
    endpoint.repaint();
    endpointUpdate.setIcon(resultsIcon);
    // Rebuild the list of methods for the endpoint
    checkEndpointChanged();
  }

  /**
   * Called when the endpoint is changed. Tests if the endpoint is already selected from the stored
   * settings and updates the methods what the user can select.
   */
  public void checkEndpointChanged() {
    List<RamlMethod> ramlmethods = null;

    RamlEndpoint endpoint = getSelectedEndpoint();

    if (endpoint != null) {
      ramlmethods = ramlHelper.getMethods(endpoint);
    }

    // if not valid end point then do nothing
    if (ramlmethods == null || ramlmethods.size() == 0) {
      return;
    }

    methods.removeAll();

    for (RamlMethod method : ramlmethods) {
      String verb = method.getVerb();
      String url = method.getURI();

      // Methods without both a verb and a URI get no check box, so getMethodsToTest can never
      // return them.
      if (verb == null || StrUtil.isEmpty(verb) || url == null || StrUtil.isEmpty(url)) {
        continue;
      }

      // Every box is created selected; only the stored-selection branch below can clear it.
      MethodCheckBox box = new MethodCheckBox(method, true);

      box.setMargin(EMPTY_INSETS);
      box.setOpaque(false);

      // If there is something in the methodsToMockNames, it means this panel was initialized with
      // a handler; the stored selection only applies while the RAML and endpoint are unchanged.
      if (methodsToMockNames != null && isRamlUrlEqual(raml.getText().trim(), savedRamlURL) && isRamlEndpointEqual(endpoint, savedRamlEndpoint)) {
        // We have a match if the operation names match
        boolean inlist = false;
        for (RamlMethod m : methodsToMockNames) {
          // Methods are matched by operation name, not by object identity, because the stored list
          // and the freshly parsed list hold different RamlMethod instances.
          if (FromRAMLProtocolHandler.getOperationNameFromMethod(m, false).equals(FromRAMLProtocolHandler.getOperationNameFromMethod(method, false))) {
            inlist = true;
            break;
          }
        }
        box.setSelected(inlist);
      }
      methods.add(box);
    }

    methods.revalidate();
    methods.repaint();
  }

  /**
   * We have a new raml processes the ramlhelper with the RAML
   * 
   * @param fullRamlUrl the new RAML URL
   */
  public void processNewRAML(String fullRamlUrl) throws Exception {
    String ramlResource = fullRamlUrl;
    if (ramlResource != null) {
      ramlResource = ramlResource.trim();

      // If no file is selected, exit
      if (StrUtil.isEmpty(ramlResource)) {
        Exception exp = new Exception(ModuleWS.resources.get("autogen.vse.stateful.protocol.http.RAMLPanel.err.5"));
        setRamlParseError(exp);
        throw exp;
      }

      // if the raml url is a relative path to the LISA project directory, we need to make it absolute
      ramlResource = ProjectManager.convertPropertyStringToPath(ramlResource, PanelUtils.computeProjectRoot());

    } else {
      Exception exp = new Exception(ModuleWS.resources.get("autogen.vse.stateful.protocol.http.RAMLPanel.err.5"));
      setRamlParseError(exp);
      throw exp;
    }

    RamlEndpoint tmpEndpoint = null;
    // Preset to OPEN_FAIL, but always overwritten by parse() on the next statement.
    RamlHelper.RAML_Status rc = RamlHelper.RAML_Status.OPEN_FAIL;
    String errMsgLoc = "";
    String errMsgunLoc = "";

    // process the RAML
    rc = ramlHelper.parse(ramlResource);
    // A failed parse logs the helper's own last error but shows the user only the localized
    // message. A successful parse with no endpoint is treated as an error too.
    if (rc != RamlHelper.RAML_Status.SUCCESS) {
      errMsgLoc = FromRAMLProtocolHandler.getParseError(rc);
      errMsgunLoc = ramlHelper.getLastError();
    } else {
      // determine the formal endpoint
      tmpEndpoint = ramlHelper.getEndpoint();
      if (tmpEndpoint == null) {
        // If the .raml didn't gave a Endpoint definiton show error.
        errMsgLoc = ModuleWS.resources.get("autogen.vse.stateful.protocol.http.RAMLPanel.err.4");
        errMsgunLoc = "No endpoint defined in the RAML";
      }
    }

    // if a parsing error occurred, report it
    if (!errMsgLoc.isEmpty()) {
      log.error(errMsgunLoc);
      Exception exp = new Exception(errMsgLoc);
      setRamlParseError(exp);
      throw exp;
    }

    status.setText(" ");
    // The select links are enabled only after a parse that succeeded and found an endpoint.
    all.setEnabled(true);
    none.setEnabled(true);
  }

  /**
   * This is called if the parsing of the .raml failed.
   * 
   * @param exception associated exception, e.g. failure cause. If not null, the message is logged
   */
  void setRamlParseError(Exception exception) {
    // If there's an exception, log the message
    if (exception != null && !StrUtil.isEmpty(exception.getMessage())) {
      log.error(exception.getMessage());
    }

    // now clear the various options and lists
    clearMostFields();

    // Called after clearMostFields so the red, clickable status label is the last thing the user
    // sees change.
    errorDisplayer.activate(exception);
  }

  /**
   * convenience method to clear out most of the options once a dirty setting is identified
   */
  private void clearMostFields() {
    all.setEnabled(false);
    none.setEnabled(false);
  }

  /**
   * set all test methods check boxes to test or not
   * 
   * @param test - test or not
   */
  private void setTestMethods(boolean test) {
    // Brings the methods tab to the front so the user can see the boxes being toggled.
    requestTabs.setSelectedComponent(methodsScrollPane);
    for (int loop = 0; loop < methods.getComponentCount(); loop++) {
      // Assumes every child of methods is a check box; checkEndpointChanged adds nothing else.
      JCheckBox box = (JCheckBox) methods.getComponent(loop);
      box.setSelected(test);
    }
  }

  /**
   * Call to do this by hand. Returns a string if there is an error, which is also logged.
   * 
   * @return null ok, else string is error
   */
  public String isEditorValid() {

    // Checks for a parsed endpoint before checking the selection. An empty method list only
    // matters once a definition is loaded.
    if (ramlHelper != null && ramlHelper.getEndpoint() != null) {
      // a RAML definition with an endpoint is loaded
    } else {
      String err = ModuleLegacy.resources.get("qsp.new.nxws.test.missing.def.raml");
      log.error(err);
      return err;
    }

    // HOWEVER, none of the test buttons are selected
    if (getMethodsToTest().size() == 0) {
      String err = ModuleLegacy.resources.get("qsp.new.nxws.test.missing.tests.rest");
      log.error(err);
      return err;
    }

    return null;
  }

  /**
   * can't seem to prevent adding the same listener multiple times..
   * 
   * @param ma - the listener to test
   * @return boolean true has listener already
   */
  private boolean hasMouseListener(MouseAdapter ma) {
    MouseListener[] ms = endpointUpdate.getMouseListeners();
    for (MouseListener m : ms) {
      if (m.equals(ma)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Return the selected endpoint
   * 
   * @return the selected endpoint
   */
  public RamlEndpoint getSelectedEndpoint() {
    if (ramlHelper != null) {
      return ramlHelper.getEndpoint();
    }
    return null;
  }

  /**
   * Reset this panel
   */
  public void reset() {
    clearMostFields();
  }

  /**
   * Get the methods to test
   * 
   * @return the methods to test
   */
  public List<RamlMethod> getMethodsToTest() {
    List<RamlMethod> toTest = new ArrayList<RamlMethod>();
    for (int loop = 0; loop < methods.getComponentCount(); loop++) {
      // The cast holds because checkEndpointChanged only ever adds MethodCheckBox instances to
      // methods. The returned list is new on every call, so callers may change it freely.
      MethodCheckBox box = (MethodCheckBox) methods.getComponent(loop);
      if (box.isSelected()) {
        toTest.add(box.getMethod());
      }
    }
    return toTest;
  }

  /**
   * Get the ramlUrl
   * 
   * @return the ramlUrl
   */
  public String getRamlUrl() {
    String fullWsdlUrl = raml.getText().trim();
    return fullWsdlUrl;
  }

  /**
   * 
   * {@inheritDoc}
   * 
   * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
   */
  @Override
  public void actionPerformed(ActionEvent event) {
    Object source = event.getSource();
    if (source == all) {
      setTestMethods(true);
    } else if (source == none) {
      setTestMethods(false);
    }
  }

  /**
   * Displays an error if the parsing failed
   */
  private static final class ErrorDisplayer extends MouseAdapter {
    private JLabel status;
    private Exception exception;

    ErrorDisplayer(JLabel status) {
      this.status = status;
    }

    /**
     * Adds this listener on every activate. deactivate removes it before each reload, so normally
     * only one copy is attached.
     */
    void activate(Exception exception) {
      this.exception = exception;
      status.setText(ModuleLegacy.resources.get("qsp.new.nxws.test.parse.error"));
      status.setForeground(Color.red);
      status.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      status.addMouseListener(this);
    }

    void deactivate() {
      exception = null;
      status.setText(" ");
      status.setForeground(UIManager.getColor("Label.foreground"));
      status.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      status.removeMouseListener(this);
    }

    @Override
    public void mouseClicked(MouseEvent event) {
      // Only a single left click opens the dialog. Double clicks and other buttons are ignored.
      if (SwingUtilities.isLeftMouseButton(event) && event.getClickCount() == 1) {
        LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ModuleWS.resources.get("autogen.vse.stateful.protocol.http.RAMLPanel.ErrorDisplayer.str.1"), //$NON-NLS-1$
            ModuleLegacy.resources.get("qsp.new.nxws.test.parse.error"), //$NON-NLS-1$
            exception);
      }
    }
  }

  /**
   * Check box for the different operations
   */
  static class MethodCheckBox extends JCheckBox {
    private static final long serialVersionUID = 4510181219680442360L;
    private RamlMethod method;

    /**
     * Ctor
     * 
     * @param method the method for this checkbox.
     * @param selected initial selection state
     */
    public MethodCheckBox(RamlMethod method, boolean selected) {
      super(FromRAMLProtocolHandler.getOperationNameFromMethod(method, false), selected);
      this.method = method;
    }

    /**
     * Get the method
     * 
     * @return the method
     */
    public RamlMethod getMethod() {
      return method;
    }
  }

  /**
   * Set the methods to mock from the passed copy
   * 
   * @param operationsToMock the methods to mock
   */
  public void setMethodsToMock(List<RamlMethod> operationsToMock) {
    // Copies into a fresh list so later changes to the caller's list do not alter the stored
    // selection. A null argument throws here.
    methodsToMockNames = new ArrayList<RamlMethod>();

    for (RamlMethod operation : operationsToMock) {
      methodsToMockNames.add(operation);
    }
  }

  /**
   * set the RAML URL
   * 
   * @param url url
   */
  public void setRAMLUrl(String url) {
    // A null or empty result, as when the file chooser is cancelled, leaves the current RAML
    // unchanged.
    if (url != null && url.length() > 0) {
      // If the value is changed, reprocess the RAML.
      if (!raml.getText().equals(url)) {
        raml.setText(url);
        processRAMLChangeAndSelect();
      }
    }
  }

  /**
   * Adapter to handle clicks on errors
   */
  private class ErrorMouseAdapter extends MouseAdapter {
    private Exception e;

    /**
     * Set an error
     * 
     * @param e the error
     */
    public synchronized void setError(Exception e) {
      this.e = e;
    }

    @Override
    public void mouseReleased(MouseEvent event) {
      // When no error is set, a release on the icon does nothing; processRAMLChangeAndSelect
      // clears the error at the start of each attempt.
      if (e != null) {
        LisaGuiPanel.errorMsg(RAMLPanel.this, ModuleWS.resources.get("autogen.vse.stateful.protocol.http.RAMLPanel.ErrorMouseAdapter.str.0"), e.getLocalizedMessage(), e);
      }
    }
  }

  private class LisaComboBox extends JComboBox {
    @Override
    public int getBaseline(int width, int height) {
      // Negative widths are raised to 1 before asking the superclass for the baseline.
      if (width < 0) {
        width = 1;
      }
      return super.getBaseline(width, height);
    }
  }

  /**
   * get the raml helper
   * 
   * @return the helper
   */
  public RamlHelper getRamlHelper() {
    return ramlHelper;
  }
}
