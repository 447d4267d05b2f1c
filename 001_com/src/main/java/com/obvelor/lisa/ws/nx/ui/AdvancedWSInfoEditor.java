/*
 * Edits the advanced SOAP settings of a web-service step in a Swing panel: SOAP action, style
 * (document or RPC), use (literal or encoded) with its encoding, and transport and session flags.
 * display copies a step's values into the controls, and save writes the controls back into the
 * step and its transport info. update refills the SOAP action, encoding, style and use from a WSDL
 * port and binding operation. Whenever the Document style button flips, whether by the user or
 * through display or update, the listeners registered on this panel get a property-change event.
 */
package com.obvelor.lisa.ws.nx.ui;

import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.ws.ModuleWS;
import com.obvelor.lisa.ws.nx.NxWSStep;
import com.obvelor.lisa.ws.nx.TransportInfo;
import com.obvelor.lisa.ws.nx.WSDLSchemaUtils;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.controls.ComboUtils;
import com.obvelor.util.swing.controls.LisaLabel;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Port;

import org.apache.axis.constants.Style;
import org.apache.axis.constants.Use;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AdvancedWSInfoEditor extends JPanel {
  private static final Log log = LogFactory.getLog(AdvancedWSInfoEditor.class);
  private JRadioButton useLiteral;
  private JRadioButton useEncoded;
  private PrefillCombo encoding;
  private PrefillCombo soapAction;
  private JRadioButton styleDocument;
  private JRadioButton styleRPC;
  private JCheckBox enableMTOM;
  private JCheckBox dontSend;
  private JCheckBox treatSoapFaultAsError;
  private JCheckBox maintainSession;
  private JCheckBox clearSession;
  private TestCaseInfo testCaseInfo;

  public AdvancedWSInfoEditor(TestCaseInfo testCaseInfo) {
    this.testCaseInfo = testCaseInfo;
    setup();
  }

  public void setTestCaseInfo(TestCaseInfo pTestCaseInfo) {
    testCaseInfo = pTestCaseInfo;
  }

  /**
   * Builds every control and lays them out on a grid: a SOAP action row, a style row, a use row
   * with the encoding combo, a row of check boxes, and a filler below them.
   */
  private void setup() {

    soapAction = new PrefillCombo("ws.soapaction.key", null, null, LisaPrefs.getLisaPrefsObj(), true, null);
    encoding = new PrefillCombo("ws.encoding.key", null, null, LisaPrefs.getLisaPrefsObj(), true, null);
    ComboUtils.setupPrefillCombo(soapAction);
    ComboUtils.setupPrefillCombo(encoding);

    useLiteral = new JRadioButton(ModuleWS.resources.get("autogen.ws.nx.ui.AdvancedWSInfoEditor.str.0"));
    useEncoded = new JRadioButton(ModuleWS.resources.get("autogen.ws.nx.ui.AdvancedWSInfoEditor.str.1"));
    // Each radio pair shares a ButtonGroup, so its two choices are exclusive; save and update
    // depend on this when they read or set one button of each pair.
    ButtonGroup bg1 = new ButtonGroup();
    bg1.add(useEncoded);
    bg1.add(useLiteral);

    styleDocument = new JRadioButton(ModuleWS.resources.get("autogen.ws.nx.ui.AdvancedWSInfoEditor.str.2"));
    // The ChangeListener runs on every button-model change, not only on selection changes.
    // The last seen selection is kept, so listeners get an event only when the selection really
    // toggled.
    styleDocument.addChangeListener(new ChangeListener() {
      private boolean lastSelected = styleDocument.isSelected();

      @Override
      public void stateChanged(ChangeEvent changeEvent) {
        boolean newValue = styleDocument.isSelected();
        if (newValue == lastSelected) {
          return;
        }
        boolean oldValue = lastSelected;
        lastSelected = newValue;
        // The event's property name is the same resource string used as the Document button's
        // label, and its old and new values are the boxed booleans of that button's selection.
        firePropertyChanged(AdvancedWSInfoEditor.this, ModuleWS.resources.get("autogen.ws.nx.ui.AdvancedWSInfoEditor.str.2"), oldValue, newValue);
      }
    });
    styleRPC = new JRadioButton(ModuleWS.resources.get("autogen.ws.nx.ui.AdvancedWSInfoEditor.str.3"));
    ButtonGroup bg2 = new ButtonGroup();
    bg2.add(styleDocument);
    bg2.add(styleRPC);

    enableMTOM = new JCheckBox(ModuleWS.resources.get("autogen.ws.nx.ui.AdvancedWSInfoEditor.str.4"));
    enableMTOM.setEnabled(false);

    dontSend = new JCheckBox(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.2"));
    dontSend.setToolTipText(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.3"));
    maintainSession = new JCheckBox(ModuleWS.resources.get("autogen.ws.nx.ui.AdvancedWSInfoEditor.str.5"));
    maintainSession.setToolTipText(ModuleWS.resources.get("autogen.ws.nx.ui.AdvancedWSInfoEditor.str.6"));
    clearSession = new JCheckBox(ModuleWS.resources.get("autogen.ws.nx.ui.AdvancedWSInfoEditor.str.7"));
    clearSession.setToolTipText(ModuleWS.resources.get("autogen.ws.nx.ui.AdvancedWSInfoEditor.str.8"));
    treatSoapFaultAsError = new JCheckBox(ModuleWS.resources.get("autogen.ws.nx.ui.AdvancedWSInfoEditor.str.9"));
    treatSoapFaultAsError.setToolTipText(ModuleWS.resources.get("autogen.ws.nx.ui.AdvancedWSInfoEditor.str.10"));

    setLayout(new GridBagLayout());

    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.WEST;

    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.weightx = 0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.insets = new Insets(0, 5, 5, 0);
    add(new LisaLabel(ModuleWS.resources.get("autogen.ws.nx.ui.AdvancedWSInfoEditor.str.11")), gbc);

    // The SOAP action combo takes all remaining columns and the row's extra width, so it stretches
    // while the label column keeps its natural size.
    gbc.gridx++;
    gbc.weightx = 1;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    add(soapAction.getComponent(), gbc);

    gbc.gridy++;
    gbc.gridx = 0;
    gbc.weightx = 0;
    gbc.gridwidth = 1;
    add(new LisaLabel(ModuleWS.resources.get("autogen.ws.nx.ui.AdvancedWSInfoEditor.str.12")), gbc);

    // The radio buttons keep their natural size; only the last item in each row gets REMAINDER and
    // weight, so the row's spare width goes after it.
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridx++;
    add(styleDocument, gbc);

    gbc.gridx++;
    gbc.weightx = 1;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    add(styleRPC, gbc);

    gbc.gridwidth = 1;
    gbc.weightx = 0;
    gbc.gridy++;
    gbc.gridx = 0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    add(new LisaLabel(ModuleWS.resources.get("autogen.ws.nx.ui.AdvancedWSInfoEditor.str.13")), gbc);
    gbc.fill = GridBagConstraints.NONE;

    gbc.gridx++;
    add(useLiteral, gbc);

    gbc.gridx++;
    add(useEncoded, gbc);

    gbc.gridx++;
    gbc.weightx = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    add(encoding.getComponent(), gbc);

    JPanel extrasPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
    extrasPanel.add(treatSoapFaultAsError);
    extrasPanel.add(dontSend);
    extrasPanel.add(maintainSession);
    extrasPanel.add(clearSession);

    gbc.weightx = 0;
    gbc.gridwidth = 1;
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridy++;
    gbc.gridx = 0;
    // Moving to column 1 lines the check-box row up under the controls instead of under the
    // labels.
    gbc.gridx++;
    gbc.weightx = 1;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    add(extrasPanel, gbc);

    gbc.gridx = 0;
    gbc.gridy++;
    gbc.gridwidth = GridBagConstraints.REMAINDER;

    // The empty strut takes all spare vertical space through weighty 1, which keeps the rows above
    // packed at the top of the panel.
    gbc.fill = GridBagConstraints.BOTH;
    gbc.weightx = 1;
    gbc.weighty = 1;
    JPanel strut = new JPanel(null);
    strut.setOpaque(false);
    add(strut, gbc);

  }

  /**
   * Literal is chosen for any use other than ENCODED, and Document for any style other than RPC,
   * so a step with no use or style set shows literal and document. Setting these buttons can fire
   * the style property-change event when the Document selection changes. The step's transport info
   * is dereferenced without a check, so it must not be null.
   */
  public void display(NxWSStep node) {
    // set up soap action
    soapAction.setSelectedItem(node.getSoapActionURI());
    useLiteral.setSelected(node.getUse() != Use.ENCODED);
    useEncoded.setSelected(node.getUse() == Use.ENCODED);
    encoding.setSelectedItem(node.getEncoding());
    styleDocument.setSelected(node.getStyle() != Style.RPC);
    styleRPC.setSelected(node.getStyle() == Style.RPC);
    TransportInfo ti = node.getTransportInfo();
    if (ti.isEnableMtom()) {
      enableMTOM.setSelected(true);
    } else {
      enableMTOM.setSelected(false);
    }

    dontSend.setSelected(ti.isDontSend());
    maintainSession.setSelected(node.isMaintainSession());
    clearSession.setSelected(node.isClearSession());
    treatSoapFaultAsError.setSelected(ti.isTreatSoapFaultAsError());

  }

  public String isEditorValid() {
    return null;
  }

  /**
   * Only the Encoded and RPC buttons are read, so if neither button of a pair is selected the step
   * gets LITERAL and DOCUMENT. Transport flags go to the step's transport info, and session flags
   * go to the step itself.
   */
  public void save(NxWSStep node) {
    TransportInfo ti = node.getTransportInfo();

    ti.setEnableMtom(enableMTOM.isSelected());
    ti.setDontSend(dontSend.isSelected());
    node.setMaintainSession(maintainSession.isSelected());
    node.setClearSession(clearSession.isSelected());
    ti.setTreatSoapFaultAsError(treatSoapFaultAsError.isSelected());

    node.setSoapActionURI(StrUtil.safeString(soapAction.getSelectedItem()));
    node.setUse(useEncoded.isSelected() ? Use.ENCODED : Use.LITERAL);
    node.setEncoding(StrUtil.safeString(encoding.getSelectedItem()));
    node.setStyle(styleRPC.isSelected() ? Style.RPC : Style.DOCUMENT);
  }

  /**
   * With a null binding operation nothing changes. The SOAP action and encoding come from the
   * operation alone, but the style and use buttons are set only when a port is also given, because
   * the style is resolved from the port's binding together with the operation. Example: use
   * "encoded" with style "rpc" selects Encoded and RPC and puts the operation's body encoding in
   * the combo. Any other use, such as "literal", clears the encoding to an empty string.
   */
  public void update(Port port, BindingOperation bindingOperation) {
    if (bindingOperation != null) {
      String soapActionFromBindingOperation = WSDLSchemaUtils.getSoapActionFromBindingOperation(bindingOperation);
      log.debug("seting soap action to " + soapActionFromBindingOperation);
      soapAction.setText(soapActionFromBindingOperation);
      String use = WSDLSchemaUtils.getUse(bindingOperation);
      boolean useEqualsEncoded = "encoded".equals(use);
      if (useEqualsEncoded) {
        encoding.setSelectedItem(WSDLSchemaUtils.getBodyEncodingFromBindingOperation(bindingOperation));
      } else {
        encoding.setSelectedItem("");
      }

      if (port != null) {
        Binding binding = port.getBinding();
        // work out the style
        Style style = Style.getStyle(WSDLSchemaUtils.getStyle(binding, bindingOperation));
        boolean styleEqualsRPC = Style.RPC.equals(style);
        log.debug("setting style/use to " + (styleEqualsRPC ? ModuleWS.resources.get("autogen.ws.nx.ui.AdvancedWSInfoEditor.str.3") : ModuleWS.resources.get("autogen.ws.nx.ui.AdvancedWSInfoEditor.str.14")) + "/" + (useEqualsEncoded ? ModuleWS.resources.get("autogen.ws.nx.ui.AdvancedWSInfoEditor.str.15") : ModuleWS.resources.get("autogen.ws.nx.ui.AdvancedWSInfoEditor.str.16")));
        useLiteral.setSelected(!useEqualsEncoded);
        useEncoded.setSelected(useEqualsEncoded);
        styleDocument.setSelected(!styleEqualsRPC);
        styleRPC.setSelected(styleEqualsRPC);
      }
    }
  }

  public boolean isDocument() {
    return styleDocument.isSelected();
  }

  public boolean isLiteral() {
    return useLiteral.isSelected();
  }

  public String getEncoding() {
    return encoding.getText();
  }

  /**
   * Listeners added here are kept in the inherited listenerList under the PropertyChangeListener
   * key, which is where firePropertyChanged looks for them.
   */
  public void addPropertyChangeListener(PropertyChangeListener propertychangelistener) {
    listenerList.add(PropertyChangeListener.class, propertychangelistener);
  }

  public void removePropertyChangeListener(PropertyChangeListener propertychangelistener) {
    listenerList.remove(PropertyChangeListener.class, propertychangelistener);
  }

  /**
   * The listener list holds alternating class and listener entries. The loop therefore steps by
   * two from the last pair, notifies the most recently added listener first, and skips entries
   * registered under other classes.
   */
  private void firePropertyChanged(Object source, String propertyName, Object oldValue, Object newValue) {
    PropertyChangeEvent propertychangeevent = new PropertyChangeEvent(source, propertyName, oldValue, newValue);
    Object listeners[] = listenerList.getListenerList();
    for (int i = listeners.length - 2; i >= 0; i -= 2) {
      if (listeners[i] == PropertyChangeListener.class)
        ((PropertyChangeListener) listeners[i + 1]).propertyChange(propertychangeevent);
    }
  }

}
