/*
 * Swing panel that edits an XMLDiffOptions model together with the shared NetBeans text-diff
 * options, and can load or store the XML options as a named property. initComponents builds the
 * widgets. updateGUI copies model values into them, and updateDataModel copies widget values back;
 * each one detaches the listener on the other side while it writes, so a write does not echo back.
 * The property tab resolves a name against either the Configuration's properties or the TestExec
 * state, deserializes it, and installs it through setXMLDiffOptionsInternal. The
 * allowNonXMLTextDiff, showUsePropertyTab and compareAsXML setters rebuild every widget without
 * calling updateGUI, which discards the property checkbox and name, so set them before the model
 * and property settings.
 */
package com.obvelor.lisa.xml.xmldiff.ui;

import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaMainPanel;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventListener;
import com.obvelor.lisa.test.TestEventMgr;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.xml.ModuleXML;
import com.obvelor.lisa.xml.xmldiff.XMLDiffOptions;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import org.apache.log4j.Logger;
import org.netbeans.modules.diff.DiffModuleConfig;
import org.netbeans.modules.diff.builtin.provider.BuiltInDiffProvider;

/**
 * Listens in three roles: as ActionListener for its own option widgets, as PropertyChangeListener
 * for the model and the ignored-nodes editor, and as TestEventListener for property-set events
 * from the test exec, so that each source can trigger a GUI or model refresh.
 */
public class EditXMLDiffOptionsPanel extends JPanel implements ActionListener, PropertyChangeListener, TestEventListener {

    private final static Logger logger = Logger.getLogger(EditXMLDiffOptionsPanel.class);

    /**
     * Instruction text handed to each new IgnoredNodesEditorPanel created in initComponents.
     */
    private final static String instructionsText = ModuleXML.resources.get("autogen.xml.xmldiff.ui.EditXMLDiffOptionsPanel.str.0");

    /**
     * Icon for the error label on the property tab; it is set once per widget rebuild.
     */
    private final static ImageIcon errorIcon = ModuleXML.resources.getIcon("autogen.xml.xmldiff.ui.DiffViewerPanel.str.0");
    
    /**
     * Model being edited. It stays null until a setter installs one, and updateGUI does nothing
     * while it is null; setXMLDiffOptionsInternal replaces a null argument with a default
     * instance, so after the first non-trivial set it is never null again.
     */
    private XMLDiffOptions xmlDiffOptions;
    
    /**
     * Recreated on every initComponents call. When its "ignoredXPaths" property changes,
     * propertyChange calls updateDataModel to copy the list into the model.
     */
    private IgnoredNodesEditorPanel ignoredNodesEditorPanel;

    // Support to get Test State values when showing the list of available parameters.
    private TestExec testExec;

    /**
     * Configuration searched for option properties and written by save and
     * createXMLDiffOptionsProperty. While it is null, isXMLDiffOptionsPropertyFromConfiguration
     * returns false, so lookups fall back to the test exec state and creating a property does
     * nothing.
     */
    private Configuration configuration;

    /**
     * When false, initComponents drops the text-settings tab (top tab index 1) and hides the
     * compare-as radio row.
     */
    private boolean allowNonXMLTextDiff = true;

    /**
     * Mirrors the compare-as radio selection; actionPerformed updates it and initComponents
     * applies it to the radios.
     */
    private boolean compareAsXML = true;

    /**
     * When false, initComponents removes the property sub-tab, which is XML sub-tab index 2.
     */
    private boolean showUsePropertyTab = true;

    /**
     * When true, the use-property checkbox is forced on and updateGUI disables it, so the user
     * cannot switch back to inline options.
     */
    private boolean alwaysUseXMLDiffOptionsFromProperty;
    
    /**
     * Attached to the document of the editable combo editor, so every keystroke in the property
     * name re-checks whether the typed name resolves and shows or hides the error label. updateGUI
     * detaches it while it writes to the combo.
     */
    private DocumentListener propertyComboBoxDocumentListener = new DocumentListener() {
        public void changedUpdate(DocumentEvent documentEvent) {
            updateUsePropertyTab();
        }

        public void insertUpdate(DocumentEvent documentEvent) {
            updateUsePropertyTab();
        }

        public void removeUpdate(DocumentEvent documentEvent) {
            updateUsePropertyTab();
        }
    };

    /**
     * Builds the widgets only; because no model exists yet, updateGUI shows nothing until
     * setXMLDiffOptions is called.
     */
    public EditXMLDiffOptionsPanel() {
        initComponents();
        compareAsXMLRadioButton.setSelected(compareAsXML);
    }

    /**
     * The XML options this panel edits.
     */
    public void setXMLDiffOptions(XMLDiffOptions xmlDiffOptions) {
        setXMLDiffOptionsInternal(xmlDiffOptions);
    }

    /**
     * Moves this panel's listener registration from the old model to the new one and fires
     * "xmlDiffOptions" with the instance actually installed, which may be a fresh default.
     * Example: when both the current value and the argument are null, nothing changes and
     * updateGUI returns early because the field is still null. updateGUI(false) runs even when the
     * same instance is passed again, so re-setting the same object refreshes the widgets.
     */
    private void setXMLDiffOptionsInternal(XMLDiffOptions xmlDiffOptions) {
        XMLDiffOptions oldValue = this.xmlDiffOptions;
        if (oldValue != xmlDiffOptions) {
            if (oldValue != null) {
                oldValue.removePropertyChangeListener(this);
            }
            if (xmlDiffOptions == null) {
                xmlDiffOptions = new XMLDiffOptions();
            }
            this.xmlDiffOptions = xmlDiffOptions;
            this.xmlDiffOptions.addPropertyChangeListener(this);
            firePropertyChange("xmlDiffOptions", oldValue, xmlDiffOptions);
        }
        updateGUI(false);
    }

    /**
     * The XML diff options this panel edits.
     */ 
    public XMLDiffOptions getXMLDiffOptions() {
        return xmlDiffOptions;
    }

    public TestExec getTestExec() {
        return testExec;
    }

    /**
     * Moves event registration from the old exec's TestEventMgr to the new one, then refreshes
     * with updateGUI(true), because test state is one of the sources of the property-name list.
     */
    public void setTestExec(TestExec testExec) {
        if (this.testExec != null) {
            TestEventMgr testEventMgr = this.testExec.getTestEventMgr();
            testEventMgr.removeListener(this);
        }
        this.testExec = testExec;
        if (this.testExec != null) {
            TestEventMgr testEventMgr = this.testExec.getTestEventMgr();
            testEventMgr.addListener(this, null, true);
        }
        updateGUI(true);
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    /**
     * Set the configuration being used to store XML diff options used as properties.
     */
    public void setConfiguration(Configuration configuration) {
        // The GUI is not refreshed here; the lock state and property lookups use the new
        // configuration from the next updateGUI or property action onward.
        this.configuration = configuration;
    }

    /**
     * Is a text diff allowed to be done based on XML diff options.
     */
    public boolean isAllowNonXMLTextDiff() {
        return allowNonXMLTextDiff;
    }

    /**
     * Set if a text diff is allowed to be done based on XML diff options.
     */
    public void setAllowNonXMLTextDiff(boolean allowNonXMLTextDiff) {
        // Rebuilds only on an actual change. The rebuild creates new widgets that are not refilled
        // from the model here, and the property checkbox and combo selection return to their
        // initial state.
        boolean changed = false;
        if (allowNonXMLTextDiff != this.allowNonXMLTextDiff) {
            changed = true;
        }
        this.allowNonXMLTextDiff = allowNonXMLTextDiff;
        if (changed) {
            removeAll();
            initComponents();
        }
    }

    /**
     * Show tab where properties can be used to load/save the XML diff options.
     */
    public boolean isShowUsePropertyTab() {
        return showUsePropertyTab;
    }

    /**
     * Set to show tab where properties can be used to load/save the XML diff
     * options.
     */
    public void setShowUsePropertyTab(boolean showUsePropertyTab) {
        // Same rebuild rule as setAllowNonXMLTextDiff: the widgets are recreated only when the
        // flag changes, and the model values are not pushed into them here.
        boolean changed = false;
        if (showUsePropertyTab != this.showUsePropertyTab) {
            changed = true;
        }
        this.showUsePropertyTab = showUsePropertyTab;
        if (changed) {
            removeAll();
            initComponents();
        }
    }

    /**
     * Reads the checkbox directly, so after a rebuild this reports false until the checkbox is set
     * again.
     */
    public boolean isUseXMLDiffOptionsFromProperty() {
        return useXMLDiffOptionsFromPropertyCheckBox.isSelected();
    }

    /**
     * When the flag is true, the options are reloaded from the named property and replace the
     * current model. When it is false, the current model is kept and only the enabled states are
     * refreshed.
     */
    public void setUseXMLDiffOptionsFromProperty(boolean useXMLDiffOptionsFromProperty) {
        useXMLDiffOptionsFromPropertyCheckBox.setSelected(useXMLDiffOptionsFromProperty);
        updateXMLDiffOptionsFromProperty();
    }

    public String getXMLDiffOptionsPropertyName() {
        return (String) xmlDiffOptionsFromPropertyComboBox.getSelectedItem();
    }

    /**
     * The combo is editable, so any name is accepted even if it is not in the list. The reload
     * then takes its value from that name, or falls back to defaults when the name does not
     * resolve.
     */
    public void setXMLDiffOptionsPropertyName(String xmlDiffOptionsPropertyName) {
        xmlDiffOptionsFromPropertyComboBox.setSelectedItem(xmlDiffOptionsPropertyName);
        updateXMLDiffOptionsFromProperty();
    }

    public boolean getAlwaysUseXMLDiffOptionsFromProperty() {
        return alwaysUseXMLDiffOptionsFromProperty;
    }
    
    /**
     * Passing true checks the box, but passing false does not uncheck it. The later updateGUI
     * disables the checkbox only while the flag is true.
     */
    public void setAlwaysUseXMLDiffOptionsFromProperty(boolean alwaysUseXMLDiffOptionsFromProperty) {
        this.alwaysUseXMLDiffOptionsFromProperty = alwaysUseXMLDiffOptionsFromProperty;
        if (alwaysUseXMLDiffOptionsFromProperty) {
            useXMLDiffOptionsFromPropertyCheckBox.setSelected(true);
        }
        updateXMLDiffOptionsFromProperty();
    }
    
    public boolean isCompareAsXML() {
        return compareAsXML;
    }

    /**
     * Compares against the current field and rebuilds only on a change; initComponents then
     * applies the value to the radios. Unlike the radio click path in actionPerformed, this fires
     * no "compareAsXML" event.
     */
    public void setCompareAsXML(boolean compareAsXML) {
        boolean changed = false;
        if (compareAsXML != isCompareAsXML()) {
            changed = true;
        }
        this.compareAsXML = compareAsXML;
        if (changed) {
            removeAll();
            initComponents();
        }
    }

    /**
     * For action events from the included XMLDiffOptions GUI widgets to be
     * reflected in the underlying data model.
     */
    public void actionPerformed(ActionEvent actionEvent) {
        // Dispatch: the property checkbox and the combo reload options from the property; the
        // radios update compareAsXML; the create button makes a new property; every other source,
        // including the text-diff checkboxes, goes to updateDataModel, which also writes the text
        // config. The refresh button has its own listener and never reaches this method.
        if (useXMLDiffOptionsFromPropertyCheckBox != actionEvent.getSource() && xmlDiffOptionsFromPropertyComboBox != actionEvent.getSource()) {
            if (compareAsXMLRadioButton == actionEvent.getSource() || compareAsTextRadioButton == actionEvent.getSource()) {
                compareAsXML = compareAsXMLRadioButton.isSelected();
                // The old value is derived as the negation of the new one, so an event fires on
                // every radio click, even when the already selected radio is clicked again.
                firePropertyChange("compareAsXML", !compareAsXMLRadioButton.isSelected(), compareAsXMLRadioButton.isSelected());
            } else if (createXMLDiffOptionsPropertyButton == actionEvent.getSource()) {
                createXMLDiffOptionsProperty();
            } else {
                updateDataModel();
            }
        } else {
            updateXMLDiffOptionsFromProperty();
        }
    }

    /**
     * Updates the included XMLDiffOptions GUI widgets to reflect changes in the
     * underlying data model.
     */
    public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
        // A model change only refreshes the widgets and does not re-list property names. A change
        // to the editor's XPath list is written into the model. The detach logic in updateGUI and
        // updateDataModel keeps these two paths from triggering each other.
        if (propertyChangeEvent.getSource() == xmlDiffOptions) {
            updateGUI(false);
        } else if (propertyChangeEvent.getSource() == ignoredNodesEditorPanel && "ignoredXPaths".equals(propertyChangeEvent.getPropertyName())
                && xmlDiffOptions != null) {
            updateDataModel();
        }
    }

    public void testEvent(TestEvent testEvent) throws Exception {
        // A property set during a test run may add new serialized options to test state, so the
        // name list is rebuilt together with the rest of the GUI.
        if (testEvent.getEventId() == TestEvent.EVENT_SETPROP) {
            updateGUI(true);
        }
    }

    // Start of variables declaration//GEN-BEGIN:variables
    private JPanel compareAsPanel;

    private JLabel compareAsLabel;

    private JRadioButton compareAsXMLRadioButton;

    private JRadioButton compareAsTextRadioButton;

    private JTabbedPane topTabbedPane;

    private JTabbedPane xmlSettingsTabbedPane;
    
    private JScrollPane compareOptionsScrollPane;
    
    private JPanel compareOptionsPanel;
    
    private JPanel generalPanel;

    private JCheckBox caseSensitiveCheckBox;
    
    private JPanel whitespacePanel;

    /**
     * Shown as selected only when none of trim, normalize, ignore or collapse is set;
     * updateDataModel never writes it to the model.
     */
    private JCheckBox compareAllWhitespaceCheckBox;

    private JCheckBox normalizeWhitespaceCheckBox;

    private JCheckBox trimWhitespaceCheckBox;

    private JCheckBox ignoreAllWhitespaceCheckBox;

    private JCheckBox collapseAllWhitespaceCheckBox;

    private JPanel namespacesPanel;
    
    private JCheckBox ignoreNamespacesCheckBox;

    private JCheckBox ignoreNamespacePrefixesCheckBox;

    private JPanel orderingPanel;
    
    private JCheckBox ignoreChildElementOrderingCheckBox;

    private JCheckBox ignoreAttributeOrderingCheckBox;

    private JPanel nodeTypesPanel;
    
    private JCheckBox ignoreElementTextCheckBox;

    private JCheckBox ignoreAttributeValuesCheckBox;
    
    private JCheckBox ignoreAttributesCheckBox;

    private JPanel ignoredNodesPanel;

    /**
     * Third XML sub-tab; removed when showUsePropertyTab is false.
     */
    private JPanel xmlDiffOptionsPropertyPanel;

    private JCheckBox useXMLDiffOptionsFromPropertyCheckBox;

    private JLabel xmlDiffOptionsFromPropertyLabel;

    /**
     * Made editable in initComponents; the casts to JTextComponent in this class rely on its
     * editor being a text component.
     */
    private JComboBox xmlDiffOptionsFromPropertyComboBox;

    private JButton refreshXMLDiffOptionsPropertyNamesButton;
    
    private JButton createXMLDiffOptionsPropertyButton;
    
    /**
     * Displays the error message for a property name that cannot be resolved; updateUsePropertyTab
     * controls its visibility.
     */
    private JLabel xmlDiffOptionsFromPropertyErrorLabel;

    /**
     * Second top-level tab; removed when allowNonXMLTextDiff is false.
     */
    private JTabbedPane textSettingsTabbedPane;
    
    private JScrollPane textCompareOptionsScrollPane;
    
    private JPanel textCompareOptionsPanel;
    
    private JPanel textGeneralPanel;

    /**
     * The three text checkboxes map to the shared NetBeans diff options, not to xmlDiffOptions.
     */
    private JCheckBox textCaseSensitiveCheckBox;
    
    private JPanel textWhitespacePanel;

    private JCheckBox textIgnoreLeadingTrailingWhitespaceCheckBox;

    private JCheckBox textIgnoreInnerWhitespaceCheckBox;
    
    // End of variables declaration//GEN-END:variables

    private void updateXMLDiffOptionsFromProperty() {
        // The error label is refreshed first, from the typed text. The load itself uses the
        // committed combo selection, which can differ from the typed text while the user is still
        // editing. A failed load installs defaults, which discards the edits currently in the
        // model. setXMLDiffOptionsInternal already refreshes the GUI; the final updateGUI(true)
        // additionally re-lists names and recomputes the enabled states.
        updateUsePropertyTab();

        if (useXMLDiffOptionsFromPropertyCheckBox.isSelected()) {
            String propertyName = (String) xmlDiffOptionsFromPropertyComboBox.getSelectedItem();
            XMLDiffOptions xmlDiffOptions = getXMLDiffOptionsFromProperty(propertyName);
            if (xmlDiffOptions == null) {
                logger.info("Couldn't load XML diff options from property, will use defaults, propertyName=" + propertyName);
                xmlDiffOptions = new XMLDiffOptions();
            }
            setXMLDiffOptionsInternal(xmlDiffOptions);
        }

        updateGUI(true);
    }

    /**
     * Only toggles the error label and never touches the model. Example: with the checkbox on and
     * "abc" typed but not resolvable, the label shows the formatted message containing "abc".
     */
    private void updateUsePropertyTab() {
        if (useXMLDiffOptionsFromPropertyCheckBox.isSelected()) {
            JTextComponent editorComponent = (JTextComponent) xmlDiffOptionsFromPropertyComboBox.getEditor().getEditorComponent();
            String propertyName = editorComponent.getText();
            XMLDiffOptions xmlDiffOptions = getXMLDiffOptionsFromProperty(propertyName);
            if (xmlDiffOptions != null) {
                xmlDiffOptionsFromPropertyErrorLabel.setVisible(false);
            } else {
                xmlDiffOptionsFromPropertyErrorLabel.setText(ModuleXML.resources.get("autogen.xml.xmldiff.ui.EditXMLDiffOptionsPanel.str.1", propertyName));
                xmlDiffOptionsFromPropertyErrorLabel.setVisible(true);
            }
        } else {
            xmlDiffOptionsFromPropertyErrorLabel.setVisible(false);
        }
    }

    /**
     * The current selection is saved and restored around the model swap, so a typed name that is
     * not in the new list survives the refresh.
     */
    private void updateXMLDiffOptionsPropertyNamesComboBox() {
        String propertyName = (String) xmlDiffOptionsFromPropertyComboBox.getSelectedItem();
        xmlDiffOptionsFromPropertyComboBox.setModel(new DefaultComboBoxModel<>(new Vector<>(getXMLDiffOptionsPropertyNames(getTestExec()))));
        xmlDiffOptionsFromPropertyComboBox.setSelectedItem(propertyName);
    }

    /**
     * While values are pushed, the editor-panel and document listeners are detached so the writes
     * do not run updateDataModel or re-validate the name. They are reattached in finally, even if
     * a step throws. setSelected on the checkboxes fires no ActionEvent, so those checkboxes need
     * no detaching.
     */
    private void updateGUI(boolean updateXMLDiffOptionsPropertyNames) {
        if (xmlDiffOptions == null) {
            return;
        }
        try {
            ignoredNodesEditorPanel.removePropertyChangeListener(this);
            removePropertyComboBoxDocumentListener();

            caseSensitiveCheckBox.setSelected(xmlDiffOptions.isCaseSensitive());

            // Derived value. Example: with trim, collapse, normalize and ignore all false, the
            // result is true and the box shows as checked; if any one of them is true, it shows
            // unchecked.
            compareAllWhitespaceCheckBox.setSelected(!xmlDiffOptions.isTrimWhitespace() && !xmlDiffOptions.isCollapseWhitespace() && !xmlDiffOptions.isNormalizeWhitespace()
                    && !xmlDiffOptions.isIgnoreWhitespace());
            trimWhitespaceCheckBox.setSelected(xmlDiffOptions.isTrimWhitespace());
            normalizeWhitespaceCheckBox.setSelected(xmlDiffOptions.isNormalizeWhitespace());
            ignoreAllWhitespaceCheckBox.setSelected(xmlDiffOptions.isIgnoreWhitespace());
            collapseAllWhitespaceCheckBox.setSelected(xmlDiffOptions.isCollapseWhitespace());

            ignoreNamespacesCheckBox.setSelected(xmlDiffOptions.isIgnoreNamespaces());
            ignoreNamespacePrefixesCheckBox.setSelected(xmlDiffOptions.isIgnoreNamespacePrefixes());

            ignoreChildElementOrderingCheckBox.setSelected(xmlDiffOptions.isIgnoreElementOrdering());
            ignoreAttributeOrderingCheckBox.setSelected(xmlDiffOptions.isIgnoreAttributeOrdering());

            ignoreElementTextCheckBox.setSelected(xmlDiffOptions.isIgnoreElementText());
            ignoreAttributeValuesCheckBox.setSelected(xmlDiffOptions.isIgnoreAttributeValues());
            ignoreAttributesCheckBox.setSelected(xmlDiffOptions.isIgnoreAttributes());
            
            String[] ignoredNodeXPaths = xmlDiffOptions.getIgnoredNodeXPaths();
            ignoredNodesEditorPanel.setIgnoredNodeXPaths(Arrays.asList(ignoredNodeXPaths));
            
            // Text options come from the shared default diff config rather than from the model, so
            // every panel shows the same values.
            BuiltInDiffProvider.Options textDiffOptions = DiffModuleConfig.getDefault().getOptions();
            textCaseSensitiveCheckBox.setSelected(!textDiffOptions.ignoreCase);
            textIgnoreLeadingTrailingWhitespaceCheckBox.setSelected(textDiffOptions.ignoreLeadingAndtrailingWhitespace);
            textIgnoreInnerWhitespaceCheckBox.setSelected(textDiffOptions.ignoreInnerWhitespace);
            
            if (updateXMLDiffOptionsPropertyNames) {
                updateXMLDiffOptionsPropertyNamesComboBox();
            }

            // Despite its name, true here means locked: the XML option widgets are disabled only
            // when the options come from a property that exists in the configuration. Options
            // taken from test state stay editable.
            boolean enabled = useXMLDiffOptionsFromPropertyCheckBox.isSelected() && isXMLDiffOptionsPropertyFromConfiguration();
            if (enabled) {
                caseSensitiveCheckBox.setEnabled(false);

                compareAllWhitespaceCheckBox.setEnabled(false);
                trimWhitespaceCheckBox.setEnabled(false);
                normalizeWhitespaceCheckBox.setEnabled(false);
                ignoreAllWhitespaceCheckBox.setEnabled(false);
                collapseAllWhitespaceCheckBox.setEnabled(false);

                ignoreNamespacesCheckBox.setEnabled(false);
                ignoreNamespacePrefixesCheckBox.setEnabled(false);

                ignoreChildElementOrderingCheckBox.setEnabled(false);
                ignoreAttributeOrderingCheckBox.setEnabled(false);

                ignoreElementTextCheckBox.setEnabled(false);
                ignoreAttributeValuesCheckBox.setEnabled(false);
                ignoreAttributesCheckBox.setEnabled(false);

                ignoredNodesEditorPanel.setEnabled(false);
            } else {
                caseSensitiveCheckBox.setEnabled(true);

                // Enabled only when no whitespace modifier is set, matching the rule that the
                // whitespace listeners enforce on clicks.
                compareAllWhitespaceCheckBox.setEnabled(!trimWhitespaceCheckBox.isSelected() && !normalizeWhitespaceCheckBox.isSelected() && !ignoreAllWhitespaceCheckBox.isSelected()
                        && !collapseAllWhitespaceCheckBox.isSelected());
                trimWhitespaceCheckBox.setEnabled(true);
                normalizeWhitespaceCheckBox.setEnabled(true);
                ignoreAllWhitespaceCheckBox.setEnabled(true);
                collapseAllWhitespaceCheckBox.setEnabled(true);

                ignoreNamespacesCheckBox.setEnabled(true);
                ignoreNamespacePrefixesCheckBox.setEnabled(true);

                ignoreChildElementOrderingCheckBox.setEnabled(true);
                ignoreAttributeOrderingCheckBox.setEnabled(true);

                ignoreElementTextCheckBox.setEnabled(true);
                ignoreAttributeValuesCheckBox.setEnabled(true);
                ignoreAttributesCheckBox.setEnabled(true);

                ignoredNodesEditorPanel.setEnabled(true);
            }

            // The combo and refresh button are usable only while the use-property checkbox is on;
            // the create button stays enabled.
            xmlDiffOptionsFromPropertyComboBox.setEnabled(useXMLDiffOptionsFromPropertyCheckBox.isSelected());
            refreshXMLDiffOptionsPropertyNamesButton.setEnabled(useXMLDiffOptionsFromPropertyCheckBox.isSelected());

            useXMLDiffOptionsFromPropertyCheckBox.setEnabled(!alwaysUseXMLDiffOptionsFromProperty);
        } finally {
            ignoredNodesEditorPanel.addPropertyChangeListener(this);
            addPropertyComboBoxDocumentListener();
        }
    }

    /**
     * The text config is written first. The model listener is then detached because each setter's
     * change event would run updateGUI part-way through the copy and overwrite checkboxes that
     * have not been read yet. It is reattached in finally.
     */
    private void updateDataModel() {
        try {
            updateTextDiffConfig();
            
            xmlDiffOptions.removePropertyChangeListener(this);

            xmlDiffOptions.setCaseSensitive(caseSensitiveCheckBox.isSelected());

            // Trim and normalize are both gated on the trim box's enabled flag, and collapse on
            // its own; the whitespace listeners disable these boxes when ignore-all is on.
            // Example: with trim checked and ignore-all then checked, trim is disabled, so false
            // is written even though the box stays checked.
            xmlDiffOptions.setTrimWhitespace(trimWhitespaceCheckBox.isEnabled() && trimWhitespaceCheckBox.isSelected());
            xmlDiffOptions.setNormalizeWhitespace(trimWhitespaceCheckBox.isEnabled() && normalizeWhitespaceCheckBox.isSelected());
            xmlDiffOptions.setIgnoreWhitespace(ignoreAllWhitespaceCheckBox.isSelected());
            xmlDiffOptions.setCollapseWhitespace(collapseAllWhitespaceCheckBox.isEnabled() && collapseAllWhitespaceCheckBox.isSelected());

            xmlDiffOptions.setIgnoreNamespaces(ignoreNamespacesCheckBox.isSelected());
            xmlDiffOptions.setIgnoreNamespacePrefixes(ignoreNamespacePrefixesCheckBox.isSelected());

            xmlDiffOptions.setIgnoreElementOrdering(ignoreChildElementOrderingCheckBox.isSelected());
            xmlDiffOptions.setIgnoreAttributeOrdering(ignoreAttributeOrderingCheckBox.isSelected());

            xmlDiffOptions.setIgnoreElementText(ignoreElementTextCheckBox.isSelected());
            xmlDiffOptions.setIgnoreAttributeValues(ignoreAttributeValuesCheckBox.isSelected());
            xmlDiffOptions.setIgnoreAttributes(ignoreAttributesCheckBox.isSelected());

            // Converts the editor's list into the array form the model stores.
            String[] ignoredNodeXPaths = ignoredNodesEditorPanel.getIgnoredNodeXPaths()
                    .toArray(new String[ignoredNodesEditorPanel.getIgnoredNodeXPaths().size()]);
            xmlDiffOptions.setIgnoredNodeXPaths(ignoredNodeXPaths);
        } finally {
            xmlDiffOptions.addPropertyChangeListener(this);
        }
    }
    
    /**
     * Copies the three text boxes into the shared diff options and stores them back. This runs on
     * every XML option click too, because updateDataModel calls it. The case box is inverted: when
     * it is checked, ignoreCase becomes false.
     */
    private void updateTextDiffConfig() {
        BuiltInDiffProvider.Options textDiffOptions = DiffModuleConfig.getDefault().getOptions();
        
        textDiffOptions.ignoreCase = !textCaseSensitiveCheckBox.isSelected();
        textDiffOptions.ignoreLeadingAndtrailingWhitespace = textIgnoreLeadingTrailingWhitespaceCheckBox.isSelected();
        textDiffOptions.ignoreInnerWhitespace = textIgnoreInnerWhitespaceCheckBox.isSelected();
        
        DiffModuleConfig.getDefault().setOptions(textDiffOptions);
    }

    /**
     * Creates every widget anew; rebuild callers run removeAll first. This panel is registered as
     * ActionListener before the whitespace-rule listeners are added. The rule listeners change the
     * enabled states that updateDataModel reads through isEnabled, so the stored whitespace flags
     * depend on the order in which these listeners are notified.
     */
    private void initComponents() {
        ignoredNodesEditorPanel = new IgnoredNodesEditorPanel(instructionsText);
        ignoredNodesEditorPanel.addPropertyChangeListener(this);

        compareAsPanel = new JPanel();
        compareAsLabel = new JLabel();
        compareAsXMLRadioButton = new JRadioButton();
        compareAsTextRadioButton = new JRadioButton();

        topTabbedPane = new JTabbedPane();
        xmlSettingsTabbedPane = new JTabbedPane();
        compareOptionsScrollPane = new JScrollPane();
        compareOptionsPanel = new JPanel();
        generalPanel = new JPanel();
        caseSensitiveCheckBox = new JCheckBox();
        whitespacePanel = new JPanel();
        compareAllWhitespaceCheckBox = new JCheckBox();
        normalizeWhitespaceCheckBox = new JCheckBox();
        trimWhitespaceCheckBox = new JCheckBox();
        ignoreAllWhitespaceCheckBox = new JCheckBox();
        collapseAllWhitespaceCheckBox = new JCheckBox();
        namespacesPanel = new JPanel();
        ignoreNamespacesCheckBox = new JCheckBox();
        ignoreNamespacePrefixesCheckBox = new JCheckBox();
        orderingPanel = new JPanel();
        ignoreChildElementOrderingCheckBox = new JCheckBox();
        ignoreAttributeOrderingCheckBox = new JCheckBox();
        nodeTypesPanel = new JPanel();
        ignoreElementTextCheckBox = new JCheckBox();
        ignoreAttributeValuesCheckBox = new JCheckBox();
        ignoreAttributesCheckBox = new JCheckBox();
        ignoredNodesPanel = new JPanel();
        xmlDiffOptionsPropertyPanel = new JPanel();
        useXMLDiffOptionsFromPropertyCheckBox = new JCheckBox();
        xmlDiffOptionsFromPropertyLabel = new JLabel();
        xmlDiffOptionsFromPropertyComboBox = new JComboBox();
        refreshXMLDiffOptionsPropertyNamesButton = new JButton();
        createXMLDiffOptionsPropertyButton = new JButton();
        xmlDiffOptionsFromPropertyErrorLabel = new JLabel();

        textSettingsTabbedPane = new JTabbedPane();
        textCompareOptionsScrollPane = new JScrollPane();
        textCompareOptionsPanel = new JPanel();
        textGeneralPanel = new JPanel();
        textCaseSensitiveCheckBox = new JCheckBox();
        textWhitespacePanel = new JPanel();
        textIgnoreLeadingTrailingWhitespaceCheckBox = new JCheckBox();
        textIgnoreInnerWhitespaceCheckBox = new JCheckBox();

        CellConstraints cc = new CellConstraints();

        setMinimumSize(new Dimension(400, 530));
        setName("editXMLDiffOptionsPanel");
        setLayout(new BorderLayout());

        compareAsPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));

        compareAsLabel.setText(ModuleXML.resources.get("autogen.xml.xmldiff.ui.EditXMLDiffOptionsPanel.str.3"));
        compareAsPanel.add(compareAsLabel);

        compareAsXMLRadioButton.setText(ModuleXML.resources.get("autogen.xml.xmldiff.ui.EditXMLDiffOptionsPanel.str.4"));
        compareAsPanel.add(compareAsXMLRadioButton);

        compareAsTextRadioButton.setText(ModuleXML.resources.get("autogen.xml.xmldiff.ui.EditXMLDiffOptionsPanel.str.5"));
        compareAsPanel.add(compareAsTextRadioButton);

        add(compareAsPanel, BorderLayout.NORTH);

        // Single growing column; the five option sections sit at odd rows 1, 3, 5, 7 and 9,
        // separated by 3dlu gap rows.
        compareOptionsPanel.setLayout(new FormLayout(new ColumnSpec[] { ColumnSpec.decode("default:grow") },
            new RowSpec[] { FormFactory.DEFAULT_ROWSPEC, new RowSpec(Sizes.DLUY3), FormFactory.DEFAULT_ROWSPEC,
                    new RowSpec(Sizes.DLUY3), FormFactory.DEFAULT_ROWSPEC, new RowSpec(Sizes.DLUY3),
                    FormFactory.DEFAULT_ROWSPEC, new RowSpec(Sizes.DLUY3), FormFactory.DEFAULT_ROWSPEC,
                    FormFactory.LINE_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC }));

        generalPanel.setBorder(new CompoundBorder(new TitledBorder(ModuleXML.resources.get("autogen.xml.xmldiff.ui.EditXMLDiffOptionsPanel.str.6")), Borders.DLU2_BORDER));
        generalPanel.setLayout(new FormLayout("default:grow", "default"));

        caseSensitiveCheckBox.setText(ModuleXML.resources.get("autogen.xml.xmldiff.ui.EditXMLDiffOptionsPanel.str.7"));
        generalPanel.add(caseSensitiveCheckBox, cc.xy(1, 1));

        compareOptionsPanel.add(generalPanel, cc.xy(1, 1));

        whitespacePanel.setBorder(new CompoundBorder(new TitledBorder(ModuleXML.resources.get("autogen.xml.xmldiff.ui.EditXMLDiffOptionsPanel.str.8")), Borders.DLU2_BORDER));
        // Two-column grid: compare-all and normalize on row 1, trim and ignore-all on row 3,
        // collapse on row 5.
        whitespacePanel.setLayout(new FormLayout("default, 3dlu, default", "default, 3dlu, default, 3dlu, default"));

        compareAllWhitespaceCheckBox.setText(ModuleXML.resources.get("autogen.xml.xmldiff.ui.EditXMLDiffOptionsPanel.str.9"));
        whitespacePanel.add(compareAllWhitespaceCheckBox, cc.xy(1, 1));

        normalizeWhitespaceCheckBox.setText(ModuleXML.resources.get("autogen.xml.xmldiff.ui.EditXMLDiffOptionsPanel.str.10"));
        whitespacePanel.add(normalizeWhitespaceCheckBox, cc.xy(3, 1));

        trimWhitespaceCheckBox.setText(ModuleXML.resources.get("autogen.xml.xmldiff.ui.EditXMLDiffOptionsPanel.str.11"));
        whitespacePanel.add(trimWhitespaceCheckBox, cc.xy(1, 3));

        ignoreAllWhitespaceCheckBox.setText(ModuleXML.resources.get("autogen.xml.xmldiff.ui.EditXMLDiffOptionsPanel.str.12"));
        whitespacePanel.add(ignoreAllWhitespaceCheckBox, cc.xy(3, 3));

        collapseAllWhitespaceCheckBox.setText(ModuleXML.resources.get("autogen.xml.xmldiff.ui.EditXMLDiffOptionsPanel.str.33"));
        whitespacePanel.add(collapseAllWhitespaceCheckBox, cc.xy(1, 5));

        compareOptionsPanel.add(whitespacePanel, cc.xy(1, 3));

        namespacesPanel.setBorder(new CompoundBorder(new TitledBorder(ModuleXML.resources.get("autogen.xml.xmldiff.ui.EditXMLDiffOptionsPanel.str.13")), Borders.DLU2_BORDER));
        namespacesPanel.setLayout(new FormLayout("default:grow", "default, 3dlu, default"));

        ignoreNamespacesCheckBox.setText(ModuleXML.resources.get("autogen.xml.xmldiff.ui.EditXMLDiffOptionsPanel.str.14"));
        namespacesPanel.add(ignoreNamespacesCheckBox, cc.xy(1, 1));

        ignoreNamespacePrefixesCheckBox.setText(ModuleXML.resources.get("autogen.xml.xmldiff.ui.EditXMLDiffOptionsPanel.str.15"));
        namespacesPanel.add(ignoreNamespacePrefixesCheckBox, cc.xy(1, 3));

        compareOptionsPanel.add(namespacesPanel, cc.xy(1, 5));

        orderingPanel.setBorder(new CompoundBorder(new TitledBorder(ModuleXML.resources.get("autogen.xml.xmldiff.ui.EditXMLDiffOptionsPanel.str.16")), Borders.DLU2_BORDER));
        orderingPanel.setLayout(new FormLayout("default:grow", "default, 3dlu, default"));

        ignoreChildElementOrderingCheckBox.setText(ModuleXML.resources.get("autogen.xml.xmldiff.ui.EditXMLDiffOptionsPanel.str.17"));
        orderingPanel.add(ignoreChildElementOrderingCheckBox, cc.xy(1, 1));

        ignoreAttributeOrderingCheckBox.setText(ModuleXML.resources.get("autogen.xml.xmldiff.ui.EditXMLDiffOptionsPanel.str.18"));
        orderingPanel.add(ignoreAttributeOrderingCheckBox, cc.xy(1, 3));

        compareOptionsPanel.add(orderingPanel, cc.xy(1, 7));

        nodeTypesPanel.setBorder(new CompoundBorder(new TitledBorder(ModuleXML.resources.get("autogen.xml.xmldiff.ui.EditXMLDiffOptionsPanel.str.19")), Borders.DLU2_BORDER));
        nodeTypesPanel.setLayout(new FormLayout("default:grow", "default, 3dlu, default, 3dlu, default"));

        ignoreElementTextCheckBox.setText(ModuleXML.resources.get("autogen.xml.xmldiff.ui.EditXMLDiffOptionsPanel.str.20"));
        nodeTypesPanel.add(ignoreElementTextCheckBox, cc.xy(1, 1));

        ignoreAttributeValuesCheckBox.setText(ModuleXML.resources.get("autogen.xml.xmldiff.ui.EditXMLDiffOptionsPanel.str.21"));
        nodeTypesPanel.add(ignoreAttributeValuesCheckBox, cc.xy(1, 3));

        ignoreAttributesCheckBox.setText(ModuleXML.resources.get("autogen.xml.xmldiff.ui.EditXMLDiffOptionsPanel.str.22"));
        nodeTypesPanel.add(ignoreAttributesCheckBox, cc.xy(1, 5));

        compareOptionsPanel.add(nodeTypesPanel, cc.xy(1, 9));

        compareOptionsScrollPane.setViewportView(compareOptionsPanel);

        xmlSettingsTabbedPane.addTab(ModuleXML.resources.get("autogen.xml.xmldiff.ui.EditXMLDiffOptionsPanel.str.23"), compareOptionsScrollPane);

        ignoredNodesPanel.setBorder(null);
        ignoredNodesPanel.setLayout(new BorderLayout());

        xmlSettingsTabbedPane.addTab(ModuleXML.resources.get("autogen.xml.xmldiff.ui.EditXMLDiffOptionsPanel.str.24"), ignoredNodesPanel);

        xmlDiffOptionsPropertyPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        // The checkbox spans row 1; the label, combo and refresh button share row 3; the create
        // button is on row 5; the error label spans row 7.
        xmlDiffOptionsPropertyPanel.setLayout(new FormLayout("left:default, 3dlu, max(default;50dlu):grow, 3dlu, center:default",
            "fill:default, 3dlu, fill:default, 3dlu, default, 3dlu, default"));

        useXMLDiffOptionsFromPropertyCheckBox.setText(ModuleXML.resources.get("autogen.xml.xmldiff.assertion.GraphicalXMLDiffAssertion.str.1"));
        xmlDiffOptionsPropertyPanel.add(useXMLDiffOptionsFromPropertyCheckBox, cc.xywh(1, 1, 5, 1));

        xmlDiffOptionsFromPropertyLabel.setText(ModuleXML.resources.get("autogen.xml.xmldiff.ui.EditXMLDiffOptionsPanel.str.25"));
        xmlDiffOptionsPropertyPanel.add(xmlDiffOptionsFromPropertyLabel, cc.xy(1, 3));

        xmlDiffOptionsPropertyPanel.add(xmlDiffOptionsFromPropertyComboBox, cc.xy(3, 3));

        refreshXMLDiffOptionsPropertyNamesButton.setIcon(null);
        refreshXMLDiffOptionsPropertyNamesButton.setToolTipText(ModuleXML.resources.get("autogen.xml.xmldiff.ui.EditXMLDiffOptionsPanel.str.26"));
        refreshXMLDiffOptionsPropertyNamesButton.setMargin(new Insets(2, 2, 2, 2));
        xmlDiffOptionsPropertyPanel.add(refreshXMLDiffOptionsPropertyNamesButton, cc.xy(5, 3));

        createXMLDiffOptionsPropertyButton.setText(ModuleXML.resources.get("autogen.xml.xmldiff.ui.EditXMLDiffOptionsPanel.str.27"));
        createXMLDiffOptionsPropertyButton.setToolTipText(ModuleXML.resources.get("autogen.xml.xmldiff.ui.EditXMLDiffOptionsPanel.str.28"));
        xmlDiffOptionsPropertyPanel.add(createXMLDiffOptionsPropertyButton, cc.xy(1, 5));

        xmlDiffOptionsPropertyPanel.add(xmlDiffOptionsFromPropertyErrorLabel, cc.xywh(1, 7, 5, 1));

        xmlSettingsTabbedPane.addTab(ModuleXML.resources.get("autogen.xml.xmldiff.ui.EditXMLDiffOptionsPanel.str.29"), xmlDiffOptionsPropertyPanel);

        // The XML tab is added first and the text tab second, which gives the indexes used by
        // removeTabAt(1) below; the XML sub-tabs are options 0, ignored nodes 1 and property 2.
        topTabbedPane.addTab(ModuleXML.resources.get("autogen.xml.xmldiff.ui.EditXMLDiffOptionsPanel.str.4"), xmlSettingsTabbedPane);
        
        textCompareOptionsPanel.setLayout(new FormLayout(new ColumnSpec[] { ColumnSpec.decode("default:grow") },
            new RowSpec[] { FormFactory.DEFAULT_ROWSPEC, new RowSpec(Sizes.DLUY3), FormFactory.DEFAULT_ROWSPEC }));

        textGeneralPanel.setBorder(new CompoundBorder(new TitledBorder(ModuleXML.resources.get("autogen.xml.xmldiff.ui.EditXMLDiffOptionsPanel.str.6")), Borders.DLU2_BORDER));
        textGeneralPanel.setLayout(new FormLayout("default:grow", "default"));

        textCaseSensitiveCheckBox.setText(ModuleXML.resources.get("autogen.xml.xmldiff.ui.EditXMLDiffOptionsPanel.str.7"));
        textGeneralPanel.add(textCaseSensitiveCheckBox, cc.xy(1, 1));

        textCompareOptionsPanel.add(textGeneralPanel, cc.xy(1, 1));

        textWhitespacePanel.setBorder(new CompoundBorder(new TitledBorder(ModuleXML.resources.get("autogen.xml.xmldiff.ui.EditXMLDiffOptionsPanel.str.8")), Borders.DLU2_BORDER));
        textWhitespacePanel.setLayout(new FormLayout("default, 3dlu, default", "default"));

        textIgnoreLeadingTrailingWhitespaceCheckBox.setText(ModuleXML.resources.get("autogen.xml.xmldiff.ui.EditXMLDiffOptionsPanel.str.30"));
        textWhitespacePanel.add(textIgnoreLeadingTrailingWhitespaceCheckBox, cc.xy(1, 1));

        textIgnoreInnerWhitespaceCheckBox.setText(ModuleXML.resources.get("autogen.xml.xmldiff.ui.EditXMLDiffOptionsPanel.str.31"));
        textWhitespacePanel.add(textIgnoreInnerWhitespaceCheckBox, cc.xy(3, 1));

        textCompareOptionsPanel.add(textWhitespacePanel, cc.xy(1, 3));

        textCompareOptionsScrollPane.setViewportView(textCompareOptionsPanel);

        textSettingsTabbedPane.addTab(ModuleXML.resources.get("autogen.xml.xmldiff.ui.EditXMLDiffOptionsPanel.str.23"), textCompareOptionsScrollPane);

        topTabbedPane.addTab(ModuleXML.resources.get("autogen.xml.xmldiff.ui.EditXMLDiffOptionsPanel.str.5"), textSettingsTabbedPane);

        add(topTabbedPane, BorderLayout.CENTER);

        // The group makes the two compare-as radios mutually exclusive.
        ButtonGroup compareAsButtonGroup = new ButtonGroup();
        compareAsButtonGroup.add(compareAsXMLRadioButton);
        compareAsButtonGroup.add(compareAsTextRadioButton);

        caseSensitiveCheckBox.addActionListener(this);

        compareAllWhitespaceCheckBox.addActionListener(this);
        trimWhitespaceCheckBox.addActionListener(this);
        normalizeWhitespaceCheckBox.addActionListener(this);
        ignoreAllWhitespaceCheckBox.addActionListener(this);
        collapseAllWhitespaceCheckBox.addActionListener(this);

        // Adds the rules that keep the whitespace checkboxes consistent with one another.
        addListenersToWhitespaceCheckBoxes();

        ignoreNamespacesCheckBox.addActionListener(this);
        ignoreNamespacePrefixesCheckBox.addActionListener(this);

        ignoreChildElementOrderingCheckBox.addActionListener(this);
        ignoreAttributeOrderingCheckBox.addActionListener(this);

        ignoreElementTextCheckBox.addActionListener(this);
        ignoreAttributeValuesCheckBox.addActionListener(this);
        ignoreAttributesCheckBox.addActionListener(this);

        textCaseSensitiveCheckBox.addActionListener(this);
        textIgnoreLeadingTrailingWhitespaceCheckBox.addActionListener(this);
        textIgnoreInnerWhitespaceCheckBox.addActionListener(this);
        
        ignoredNodesPanel.add(ignoredNodesEditorPanel, BorderLayout.CENTER);

        useXMLDiffOptionsFromPropertyCheckBox.addActionListener(this);

        compareAsXMLRadioButton.addActionListener(this);
        compareAsTextRadioButton.addActionListener(this);

        // When text diff is not allowed, the XML radio is selected and the row hidden, but the
        // compareAsXML field itself is left as it was.
        if (!allowNonXMLTextDiff) {
            topTabbedPane.removeTabAt(1);
            compareAsXMLRadioButton.setSelected(true);
            compareAsPanel.setVisible(false);
        } else {
            compareAsXMLRadioButton.setSelected(compareAsXML);
            compareAsTextRadioButton.setSelected(!compareAsXML);
            compareAsPanel.setVisible(true);
        }

        // Index 2 is the property sub-tab, given the addTab order above.
        if (!showUsePropertyTab) {
            xmlSettingsTabbedPane.removeTabAt(2);
        }

        // Editable, so a user can type a property name that is not yet listed.
        xmlDiffOptionsFromPropertyComboBox.setEditable(true);

        xmlDiffOptionsFromPropertyComboBox.addActionListener(this);
        addPropertyComboBoxDocumentListener();
        
        createXMLDiffOptionsPropertyButton.addActionListener(this);

        xmlDiffOptionsFromPropertyErrorLabel.setIcon(errorIcon);
        xmlDiffOptionsFromPropertyErrorLabel.setVisible(false);

        refreshXMLDiffOptionsPropertyNamesButton.setIcon(ModuleXML.resources.getIcon("autogen.xml.xmldiff.ui.EditXMLDiffOptionsPanel.str.32"));
        // Re-lists names only; options are not reloaded unless the combo then fires its own action
        // event.
        refreshXMLDiffOptionsPropertyNamesButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                updateXMLDiffOptionsPropertyNamesComboBox();
            }
        });
    }

    /**
     * Installs three click rules for the whitespace boxes. Together they keep compare-all checked
     * whenever no modifier is set, and they disable trim, normalize and collapse while ignore-all
     * is on.
     */
    private void addListenersToWhitespaceCheckBoxes() {
        // Uses compare-all's enabled flag as a marker that no modifier was active. Example: with
        // compare-all enabled, checking trim disables and unchecks it; later unchecking trim with
        // nothing else set re-enables and re-checks it.
        ActionListener compareAllWhitespacesCheckBoxListener = e -> {
            if (e.getSource() == ignoreAllWhitespaceCheckBox || e.getSource() == normalizeWhitespaceCheckBox || e.getSource() == trimWhitespaceCheckBox || e.getSource() == collapseAllWhitespaceCheckBox) {
                if (compareAllWhitespaceCheckBox.isEnabled()) {
                    compareAllWhitespaceCheckBox.setEnabled(false);
                    compareAllWhitespaceCheckBox.setSelected(false);
                } else {
                    if (!ignoreAllWhitespaceCheckBox.isSelected() && !normalizeWhitespaceCheckBox.isSelected() && !trimWhitespaceCheckBox.isSelected()
                            && !collapseAllWhitespaceCheckBox.isSelected()) {
                        compareAllWhitespaceCheckBox.setEnabled(true);
                        compareAllWhitespaceCheckBox.setSelected(true);
                    }
                }
            }
        };
        
        // Ignore-all disables the other boxes but leaves their selection as it is; updateDataModel
        // then writes false for them through the isEnabled gates. Unchecking ignore-all re-enables
        // them and restores compare-all when none of the three is checked.
        ActionListener ignoreCheckBoxListener = e -> {
            if (e.getSource() == ignoreAllWhitespaceCheckBox) {
                if (ignoreAllWhitespaceCheckBox.isSelected()) {
                    trimWhitespaceCheckBox.setEnabled(false);
                    compareAllWhitespaceCheckBox.setEnabled(false);
                    normalizeWhitespaceCheckBox.setEnabled(false);
                    collapseAllWhitespaceCheckBox.setEnabled(false);
                } else {
                    trimWhitespaceCheckBox.setEnabled(true);
                    normalizeWhitespaceCheckBox.setEnabled(true);
                    collapseAllWhitespaceCheckBox.setEnabled(true);
                    
                    if (!trimWhitespaceCheckBox.isSelected() && !normalizeWhitespaceCheckBox.isSelected() && !collapseAllWhitespaceCheckBox.isSelected()) {
                        compareAllWhitespaceCheckBox.setEnabled(true);
                        compareAllWhitespaceCheckBox.setSelected(true);
                    }
                }
            }
        };
        
        // Stops the user from leaving no whitespace mode chosen. Example: unchecking compare-all
        // while all four modifiers are off immediately checks it again.
        ActionListener keepDefaultCheckBox = e -> {
            if (e.getSource() == compareAllWhitespaceCheckBox) {
                if (!compareAllWhitespaceCheckBox.isSelected() && !ignoreAllWhitespaceCheckBox.isSelected() && !normalizeWhitespaceCheckBox.isSelected()
                        && !trimWhitespaceCheckBox.isSelected() && !collapseAllWhitespaceCheckBox.isSelected()) {
                    compareAllWhitespaceCheckBox.setEnabled(true);
                    compareAllWhitespaceCheckBox.setSelected(true);
                }
            }
        };
        
        // Ignore-all carries both the ignore rule and the compare-all rule, so a single click runs
        // both.
        ignoreAllWhitespaceCheckBox.addActionListener(ignoreCheckBoxListener);
        compareAllWhitespaceCheckBox.addActionListener(keepDefaultCheckBox);
        ignoreAllWhitespaceCheckBox.addActionListener(compareAllWhitespacesCheckBoxListener);
        normalizeWhitespaceCheckBox.addActionListener(compareAllWhitespacesCheckBoxListener);
        trimWhitespaceCheckBox.addActionListener(compareAllWhitespacesCheckBoxListener);
        collapseAllWhitespaceCheckBox.addActionListener(compareAllWhitespacesCheckBoxListener);
    }

    /**
     * Collects the names whose value is a serialized option set: first the String values in test
     * exec state, then the properties of the current project's active configuration, skipping
     * duplicates. The active configuration may differ from the configuration field. The result is
     * an empty list when neither source is available, and a TestDefException keeps the names
     * already found from test state.
     */
    private static List<String> getXMLDiffOptionsPropertyNames(TestExec testExec) {
        List<String> propertyNameList = new ArrayList<>();

        // Add this test exec state
        if (testExec != null) {
            Map<String, Object> allState = testExec.getAllState();
            for (Map.Entry<String, Object> entry : allState.entrySet()) {
                Object o = entry.getValue();
                if (o instanceof String && XMLDiffOptions.isSerializedForm((String) o)) {
                    propertyNameList.add(entry.getKey());
                }
            }
        }

        // Add properties from current active configuration
        LisaMainPanel lisaMainPanel = LisaFrame.getLisaMainPanel();
        if (lisaMainPanel != null) {
            Project currentProject = lisaMainPanel.getCurrentProject();
            if (currentProject != null) {
                Configuration activeConfiguration = currentProject.getActiveConfig();
                if (activeConfiguration != null) {
                    try {
                        ParameterList parameterList = activeConfiguration.getProps(null);
                        for (Parameter parameter : parameterList) {
                            String value = parameter.getValue();
                            if (XMLDiffOptions.isSerializedForm(value) && !propertyNameList.contains(parameter.getKey())) {
                                propertyNameList.add(parameter.getKey());
                            }
                        }
                    } catch (TestDefException e) {
                        logger.debug("Couldn't get active configuration properties.", e);
                    }
                }
            }
        }

        return propertyNameList;
    }

    /**
     * The source is chosen by isXMLDiffOptionsPropertyFromConfiguration, which tests the combo's
     * selected item rather than the propertyName argument; the value is then looked up by the
     * argument. Returns null when no source is available, when the value is missing or not a
     * String, or when deserialization throws, which is logged at debug level.
     */
    private XMLDiffOptions getXMLDiffOptionsFromProperty(String propertyName) {
        String value = null;
        if (isXMLDiffOptionsPropertyFromConfiguration()) {
            Configuration configuration = getConfiguration();
            if (configuration != null) {
                try {
                    ParameterList parameterList = configuration.getProps(null);
                    value = parameterList.getParameterValue(propertyName);
                } catch (TestDefException e) {
                    logger.error("Couldn't get properties from active configuration.", e);
                }
            }
        } else {
            if (getTestExec() != null) {
                Object stateValue = getTestExec().getStateValue(propertyName);
                if (stateValue instanceof String) {
                    value = (String) stateValue;
                }
            }
        }

        if (value != null) {
            try {
                return XMLDiffOptions.fromXML(value);
            } catch (Exception e) {
                logger.debug("Couldn't deserialize XML diff options, propertyName=" + propertyName + ", propertyValue=" + value, e);
            }
        }

        return null;
    }

    /**
     * Paired with removePropertyComboBoxDocumentListener. initComponents adds the listener once,
     * and updateGUI removes and re-adds it, which keeps a single registration.
     */
    private void addPropertyComboBoxDocumentListener() {
        JTextComponent editorComponent = (JTextComponent) xmlDiffOptionsFromPropertyComboBox.getEditor().getEditorComponent();
        editorComponent.getDocument().addDocumentListener(propertyComboBoxDocumentListener);
    }

    /**
     * Must be matched by a later add call; updateGUI guarantees this with its finally block.
     */
    private void removePropertyComboBoxDocumentListener() {
        JTextComponent editorComponent = (JTextComponent) xmlDiffOptionsFromPropertyComboBox.getEditor().getEditorComponent();
        editorComponent.getDocument().removeDocumentListener(propertyComboBoxDocumentListener);
    }

    /**
     * Picks the first free name of the form prefix plus counter, starting at 1, within the
     * configuration field only. Example: if xmlDiffOptions1 and xmlDiffOptions2 exist,
     * xmlDiffOptions3 is created. The current options are saved under that name, the checkbox is
     * turned on, the list is rebuilt, and the new name is selected. Nothing happens when the
     * configuration is null, and any exception is only logged.
     */
    private void createXMLDiffOptionsProperty() {
        String propertyNamePrefix = "xmlDiffOptions";
        String propertyName;
        int counter = 0;

        Configuration configuration = getConfiguration();
        if (configuration != null) {
            try {
                ParameterList parameterList = configuration.getProps(null);
                do {
                    counter += 1;
                    propertyName = propertyNamePrefix + String.valueOf(counter);
                } while (parameterList.getParameter(propertyName) != null);

                saveXMLDiffOptionsToConfiguration(propertyName);
                useXMLDiffOptionsFromPropertyCheckBox.setSelected(true);
                updateXMLDiffOptionsPropertyNamesComboBox();
                xmlDiffOptionsFromPropertyComboBox.setSelectedItem(propertyName);
            } catch (Exception e) {
                logger.debug("Couldn't get properties from active configuration.", e);
            }
        }
    }

    /**
     * Returns true only when a configuration is set, the combo has a selected item, and a
     * parameter with exactly that key exists; any other case, or a TestDefException, gives false.
     * The parameters are scanned linearly on every call.
     */
    private boolean isXMLDiffOptionsPropertyFromConfiguration() {
        Configuration configuration = getConfiguration();
        if (configuration == null) {
            return false;
        }

        String propertyName = getXMLDiffOptionsPropertyName();
        if (propertyName == null) {
            return false;
        }

        try {
            ParameterList parameterList = configuration.getProps(null);
            for (Parameter parameter : parameterList) {
                if (propertyName.equals(parameter.getKey())) {
                    return true;
                }
            }
        } catch (TestDefException e) {
            logger.error("An unexpected exception occurred.", e);
        }

        return false;
    }

    /**
     * Writes back only when the options come from a property that exists in the configuration;
     * options taken from test state are never persisted. Widget edits change only the in-memory
     * model until this method is called.
     */
    public void save() {
        if (isUseXMLDiffOptionsFromProperty() && isXMLDiffOptionsPropertyFromConfiguration()) {
            saveXMLDiffOptionsToConfiguration(getXMLDiffOptionsPropertyName());
        }
    }

    /**
     * For a non-default configuration, the project default configuration first receives the
     * property if it lacks it, without overwriting an existing value; the given configuration is
     * then always overwritten.
     */
    private void saveXMLDiffOptionsToConfiguration(String propertyName) {
        Configuration configuration = getConfiguration();
        if (configuration == null) {
            return;
        }

        if (!configuration.isProjectDefault()) {
            // Create parameter in project default configuration [if doesn't
            // exist]
            Configuration projectDefaultConfiguration = getDefaultConfiguration();
            if (projectDefaultConfiguration != null) {
                saveXMLDiffOptionsToConfigurationAux(projectDefaultConfiguration, propertyName, false);
            }
        }

        // Update parameter in configuration
        saveXMLDiffOptionsToConfigurationAux(configuration, propertyName, true);
    }

    /**
     * The XML is stripped of "\n" so the property value is a single line. A missing parameter is
     * always created; an existing one is replaced only when the overwrite flag is set. External
     * configurations are saved to file afterwards, even if reading the properties failed.
     */
    private void saveXMLDiffOptionsToConfigurationAux(Configuration configuration, String propertyName, boolean overwriteExistingProperty) {
        try {
            ParameterList parameterList = configuration.getProps(null);
            Parameter parameter = parameterList.getParameter(propertyName);
            String value = XMLDiffOptions.toXML(getXMLDiffOptions()).replace("\n", "");

            if (parameter == null) {
                parameter = new Parameter(propertyName, value);
                parameterList.addParameter(parameter);
            } else if (overwriteExistingProperty) {
                parameter.setValue(value);
            }
        } catch (TestDefException e) {
            logger.error("Couldn't update parameter.", e);
        }

        if (configuration.isExternal()) {
            try {
                configuration.saveExternalConfig();
            } catch (FileNotFoundException e) {
                logger.error("Couldn't save parameter to external configuration.", e);
            }
        }
    }

    /**
     * Taken from the project currently open in the main panel, independent of the configuration
     * field.
     */
    private static Configuration getDefaultConfiguration() {
        return LisaFrame.getLisaMainPanel().getCurrentProject().getDefaultConfig();
    }
}
