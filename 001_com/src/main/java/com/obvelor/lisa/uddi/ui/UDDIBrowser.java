/*
 * Builds a Swing panel for searching a UDDI registry and stepping from businesses to services,
 * binding templates and tModels. The execute action reads the URL, search type, terms, limit,
 * version and option boxes, queries UDDIInquisitor, and swaps a results table into resultsPanel
 * and a details view into detailsPanel. Selecting a row fills the matching details view, whose
 * button loads the next level into the results area; a double-click runs the current view's select
 * action. UDDIBrowserListener instances hear about tModel selection and size changes, and
 * UDDISelection and UDDIResult carry a chosen tModel as strings through XML and property text.
 */
package com.obvelor.lisa.uddi.ui;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.uddi.BindingTemplate;
import com.obvelor.lisa.uddi.BusinessEntity;
import com.obvelor.lisa.uddi.BusinessService;
import com.obvelor.lisa.uddi.FindQualifier;
import com.obvelor.lisa.uddi.LocalizedString;
import com.obvelor.lisa.uddi.TModel;
import com.obvelor.lisa.uddi.TModelKeyReference;
import com.obvelor.lisa.uddi.UDDIInquisitor;
import com.obvelor.lisa.uddi.UseTypeString;
import com.obvelor.lisa.ws.ModuleWS;
import com.obvelor.util.CloneImplemented;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.controls.ITKOJTable;
import com.obvelor.util.swing.panels.ProcessingCallback;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * The <code>UDDIBrowser</code> is a UI for finding and
 * selecting a UDDI based Web Service.
 */
public class UDDIBrowser {
    /**
     * Shared by the browser and its nested classes, including the static UDDIResult, to log
     * inquiry failures, tModel cell errors and exceptions while building a result.
     */
    private static final Log log = LogFactory.getLog(UDDIBrowser.class.getName());

    /**
     * Namespace for the two preference keys below, so the stored URL and search-term entries do
     * not collide with other keys in the shared preferences object.
     */
    @NonNls
    public static final String UDDI_BROWSER_PREFIX = "UDDIBrowser.";
    /**
     * Preference key given to the inquiry URL PrefillCombo; the execute action calls
     * saveCurrentEntry on that combo before each search.
     */
    @NonNls
    public static final String INQUIRY_URL = UDDI_BROWSER_PREFIX + "inquiryUrl";
    /**
     * Preference key for the search-terms PrefillCombo, used the same way as INQUIRY_URL.
     */
    @NonNls
    public static final String SEARCH_TERMS = UDDI_BROWSER_PREFIX + "searchTerms";

    /**
     * Passed to the constructor and used only by TModelDetails: WSDL and ACCESS_POINT add its
     * select button, while BROWSE leaves it out, so a browse-only browser never fires
     * tmodelSelected.
     */
    public static enum Type {BROWSE, WSDL, ACCESS_POINT}

    /**
     * Root panel returned by getPanel; init lays it out as a grid whose columns 0 to 4 hold the
     * search rows, results and details, with the collapsible options panel in column 5 spanning
     * the rows below the title row.
     */
    private JPanel main = new JPanel(new GridBagLayout());

    /**
     * Search inputs read afresh by the execute action on every run; searchType's selected item
     * decides which UDDIInquisitor call is made, and maxResults is passed only to the two name
     * searches.
     */
    private PrefillCombo inquiryURL;
    private JComboBox searchType;
    private PrefillCombo searchTerms;
    private JSpinner maxResults;

    /**
     * Holders whose single CENTER child is swapped by setResultsDisplay and setDetailsDisplay;
     * resultsPanel receives all extra vertical space, while detailsPanel keeps its preferred
     * height.
     */
    private JPanel resultsPanel;
    private JPanel detailsPanel;

    /**
     * Each results table and details view is created once and reused; a search or drill-down
     * refills them and swaps their panels into view instead of building new components.
     */
    private BusinessEntityResults businessEntityResults = new BusinessEntityResults();
    private BusinessEntityDetails businessEntityDetails = new BusinessEntityDetails();

    private BusinessServiceResults businessServiceResults = new BusinessServiceResults();
    private BusinessServiceDetails businessServiceDetails = new BusinessServiceDetails();

    private BindingTemplateResults bindingTemplateResults = new BindingTemplateResults();
    private BindingTemplateDetails bindingTemplateDetails = new BindingTemplateDetails();

    private TModelResults tModelResults = new TModelResults();
    /**
     * Built in the constructor rather than here because it needs the Type to decide whether to add
     * its select button.
     */
    private TModelDetails tModelDetails;

    /**
     * Title above the results area; every search and drill-down retitles it with the terms, name
     * or key that produced the current rows.
     */
    private ClientUtils.LisaTitlePanel resultsTitle;
    /**
     * Shared by executeBtn and, through executeBtn.doClick, by the Enter key in the search-terms
     * field, so both paths run the same URL check and search.
     */
    private Action executeAction;
    private JButton executeBtn;
    private JPanel searchOptionsPanel;
    /**
     * Toggle in the options title bar that shows or hides searchOptionsPanel and reports the
     * resulting width change to listeners.
     */
    private JToggleButton optionsExpand;
    /**
     * The same Insets object is set on the options panel's constraints and read by the toggle
     * listener, which adds its left and right values to the width change; both are zero as built.
     */
    private Insets serarchOptionPanelInsets;

    /**
     * Exactly one is selected through versionBG; getUDDIVersion turns the choice into 1, 2 or 3.
     */
    private JRadioButton version1Button;
    private JRadioButton version2Button;
    private JRadioButton version3Button;

    /**
     * Sort controls: each checkbox turns its ascending/descending pair on or off, and
     * getFindQualifiers adds a sort qualifier only while the checkbox is ticked.
     */
    private JRadioButton nameAscButton;
    private JRadioButton nameDescButton;
    private JCheckBox sortByNameButton;

    private JCheckBox sortByDateButton;
    private JRadioButton dateAscButton;
    private JRadioButton dateDescButton;

    /**
     * Match options, each adding one find qualifier to every search while ticked.
     */
    private JCheckBox exactMatchButton;

    private JCheckBox caseSensitiveMatchButton;

    /**
     * The details view last given to setDetailsDisplay; null at start and after a name search or
     * drill-down that returned other than exactly one row. A double-click in any results table
     * calls its performSelectAction.
     */
    private UDDIResultsDetails currentDetails;

    /**
     * The tModel details view is built first because it needs wsStep; init then builds the rest of
     * the UI, whose execute action and drill-down buttons fill that view.
     */
    public UDDIBrowser(Type wsStep) {
        tModelDetails = new TModelDetails(wsStep);
        init();
    }

    /**
     * Builds the hidden search-options panel with its version, sort and match groups, then the
     * title, URL, type, limit and terms rows with the execute button, and the results and details
     * holders, placing all of them on main and wiring the listeners that drive later searches.
     */
    private void init() {
        searchOptionsPanel = new JPanel(new GridBagLayout());
        // Hidden until the options toggle is selected; the toggle listener then shows it and
        // reports its width.
        searchOptionsPanel.setVisible(false);

        JPanel versionPanel = new JPanel(new GridBagLayout());
        version1Button = new JRadioButton("v1");
        version2Button = new JRadioButton("v2");
        version3Button = new JRadioButton("v3");

        // The user can pick only v2, since v1 and v3 are disabled and v2 starts selected, so
        // getUDDIVersion returns 2 for every search made through these controls.
        version1Button.setEnabled(false);
        version3Button.setEnabled(false);
        version2Button.setSelected(true);

        ButtonGroup versionBG = new ButtonGroup();
        versionBG.add(version1Button);
        versionBG.add(version2Button);
        versionBG.add(version3Button);

        GridBagConstraints gbc = new GridBagConstraints();
        // The version label and three buttons sit in one row; the last button takes weightx 1 so
        // the extra width goes to its cell and the group stays at the left.
        gbc.gridy = 0;

        gbc.gridx = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.insets = new Insets(0, 0, 0, 0);
        versionPanel.add(new JLabel(ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.6")), gbc);
        gbc.gridx++;
        gbc.weightx = 0;
        gbc.insets = new Insets(0, 5, 0, 0);
        versionPanel.add(version1Button, gbc);
        gbc.gridx++;
        versionPanel.add(version2Button, gbc);
        gbc.gridx++;
        gbc.weightx = 1;
        versionPanel.add(version3Button, gbc);

        // Sort group: a heading, then for name and for date a checkbox followed by its two
        // indented radio buttons, stacked in one column.
        JPanel sortPanel = new JPanel(new GridBagLayout());
        gbc = new GridBagConstraints();

        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.weightx = 1;
        gbc.weighty = 0;
        gbc.insets = new Insets(0, 0, 0, 0);
        sortPanel.add(new JLabel(ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.7")), gbc);
        gbc.gridy++;

        gbc.insets = new Insets(5, 5, 0, 0);
        gbc.weightx = 0;
        sortByNameButton = new JCheckBox(ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.8"));
        // Keeps the name radio buttons enabled only while the checkbox is ticked.
        sortByNameButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setEnabledByName();
            }
        });
        sortPanel.add(sortByNameButton, gbc);
        gbc.gridy++;

        // Ascending is the name default; setEnabledByName must run after both radio buttons exist,
        // since it touches both, and it leaves them disabled because the checkbox starts unticked.
        nameAscButton = new JRadioButton(ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.9"));
        nameAscButton.setSelected(true);
        nameDescButton = new JRadioButton(ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.10"));
        setEnabledByName();
        ButtonGroup nameButtonGroup = new ButtonGroup();
        nameButtonGroup.add(nameAscButton);
        nameButtonGroup.add(nameDescButton);

        // A left inset of 15 against the checkbox's 5 indents the radio buttons beneath it.
        gbc.insets = new Insets(5, 15, 0, 0);
        sortPanel.add(nameAscButton, gbc);
        gbc.gridy++;
        gbc.weightx = 1;
        gbc.insets = new Insets(5, 15, 0, 0);
        sortPanel.add(nameDescButton, gbc);
        gbc.gridy++;


        // gridx is already 0; these constraints continue the same column below the name group.
        gbc.gridx = 0;
        gbc.weightx = 0;
        gbc.insets = new Insets(5, 5, 0, 0);
        sortByDateButton = new JCheckBox(ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.11"));
        sortByDateButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setEnabledByDate();
            }
        });
        sortPanel.add(sortByDateButton, gbc);
        gbc.gridy++;

        // Descending is the date default, the reverse of the name default; setEnabledByDate
        // likewise runs only after both buttons exist and starts them disabled.
        dateAscButton = new JRadioButton(ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.9"));
        dateDescButton = new JRadioButton(ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.10"));
        dateDescButton.setSelected(true);
        setEnabledByDate();
        // Separate button groups keep the name and date choices independent, so one can be
        // ascending and the other descending.
        ButtonGroup dateButtonGroup = new ButtonGroup();
        dateButtonGroup.add(dateAscButton);
        dateButtonGroup.add(dateDescButton);
        gbc.insets = new Insets(5, 15, 0, 0);
        sortPanel.add(dateAscButton, gbc);
        gbc.gridy++;
        gbc.weightx = 1;
        gbc.insets = new Insets(5, 15, 0, 0);
        sortPanel.add(dateDescButton, gbc);

        JPanel matchPanel = new JPanel(new GridBagLayout());
        gbc = new GridBagConstraints();
        // A new GridBagConstraints has gridy RELATIVE, which is -1, so this increment makes it 0
        // and the heading lands in the first row.
        gbc.gridy++;

        gbc.gridx = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.weightx = 1;
        gbc.weighty = 0;
        gbc.insets = new Insets(0, 0, 0, 0);
        matchPanel.add(new JLabel(ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.12")), gbc);
        gbc.gridy++;

        // The exact and case-sensitive boxes are independent; either, both or neither may be
        // ticked.
        gbc.insets = new Insets(0, 5, 0, 0);
        exactMatchButton = new JCheckBox(ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.13"));
        matchPanel.add(exactMatchButton, gbc);
        gbc.gridy++;
        caseSensitiveMatchButton = new JCheckBox(ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.14"));
        matchPanel.add(caseSensitiveMatchButton, gbc);

        // Stacks the version, sort and match groups in one column of the options panel with
        // 5-pixel padding on the top, left and right.
        gbc = new GridBagConstraints();
        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.insets = new Insets(5, 5, 0, 5);
        searchOptionsPanel.add(versionPanel, gbc);
        gbc.gridy++;
        searchOptionsPanel.add(sortPanel, gbc);
        gbc.gridy++;
        searchOptionsPanel.add(matchPanel, gbc);
        gbc.gridy++;

        // strut3 gets weighty 1 and absorbs all extra height, keeping the three groups at the top
        // when the options panel is taller than they need.
        JPanel strut3 = new JPanel(null);
        strut3.setOpaque(false);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 0;
        gbc.weighty = 1;
        searchOptionsPanel.add(strut3, gbc);

        gbc = new GridBagConstraints();

        // uddiTitle spans columns 0 to 3 of the first row and optionsTitle the rest; the options
        // title is right-aligned and carries the expand toggle at its east edge.
        ClientUtils.LisaTitlePanel uddiTitle = ClientUtils.getTitlePanel(ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.15"));
        ClientUtils.LisaTitlePanel optionsTitle = ClientUtils.getTitlePanel(ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.16"));
        optionsTitle.setTitleAlignment(SwingConstants.TRAILING);
        optionsTitle.setBorder(BorderFactory.createEmptyBorder(1, 5, 1, 5));
        // Icon toggle with one arrow icon per state; its selected state is the only thing the
        // listener reads to decide whether the options are shown.
        optionsExpand = ButtonManager.makeIconToggleButton(ModuleWS.resources.get("autogen.dynexec.axis.TwoStepWebService1.str.22"),
                ModuleLegacy.resources.getIcon("icon.left-arrow-small"),
                ModuleLegacy.resources.getIcon("icon.right-arrow-small"),
                "uddilookup");

        optionsTitle.add(optionsExpand, BorderLayout.EAST);
        optionsExpand.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The preferred size is used because a panel that has never been shown has not
                // been laid out, so its actual size would still be zero.
                Dimension size = searchOptionsPanel.getPreferredSize();
                searchOptionsPanel.setVisible(optionsExpand.isSelected());

                // The change sent to listeners is positive when the panel opens and negative when
                // it closes: for a preferred width of 180 with zero insets, opening sends +180 and
                // closing -180, so a listener can grow or shrink its window by the same amount.
                int adjW = size.width + serarchOptionPanelInsets.left + serarchOptionPanelInsets.right;
                if (!optionsExpand.isSelected()) {
                    adjW *= -1;
                }

                firebrowserPreferredSizedChanged(adjW, 0);
            }
        });

        // Created with INQUIRY_URL as its preference key and a one-entry default list; the browser
        // panel is passed as its parent component.
        inquiryURL = new PrefillCombo(INQUIRY_URL, null, new String[]{"http://localhost:8080/juddi/inquiry"}, LisaPrefs.getLisaPrefsObj(), false, getPanel());

        // The execute action compares the selected item against UDDIInquisitor.SearchType
        // constants with ==, so SEARCH_TYPES must hold those same constant objects; any other item
        // matches no branch and leaves the display unchanged.
        searchType = new JComboBox(UDDIInquisitor.SEARCH_TYPES);
        // Same pattern as inquiryURL, keyed by SEARCH_TERMS, with "%" as its only default entry.
        searchTerms = new PrefillCombo(SEARCH_TERMS, null, new String[]{"%"}, LisaPrefs.getLisaPrefsObj(), false, getPanel());
        // Enter in the terms field clicks executeBtn; that field is assigned later in init, but
        // the listener only runs on key events after init has finished.
        searchTerms.addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent e) {
                System.out.println("e.getKeyChar() = " + (int) e.getKeyChar() + "");
                if (e.getKeyChar() == '\n') {
                    executeBtn.doClick();
                }
            }
        });
        // Default 50, allowed 1 to 100 in steps of 1; the value is read as a Number and passed on
        // as an int.
        maxResults = new JSpinner(new SpinnerNumberModel(50, 1, 100, 1));

        // Validates the URL, saves both combo entries, then runs the search for the chosen type
        // inside doProcessingDialog and shows the results and, for a single result, its details.
        executeAction = new AbstractAction(ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.21")) {
            public void actionPerformed(ActionEvent e) {
                final String url = StrUtil.safeString(inquiryURL.getText()).trim();
                if (url.length() < 8) {
                    LisaGuiPanel.errorMsg(getPanel(), ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.22"), ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.23"));
                    return;
                }

                // Saved before the inquiry, so the entries are kept even when the search then
                // fails.
                inquiryURL.saveCurrentEntry();
                searchTerms.saveCurrentEntry();

                try {
                    // Exceptions in the search are caught and reported inside the callback; the
                    // outer catch reports anything doProcessingDialog itself throws, with the same
                    // message keys.
                    LisaGuiPanel.doProcessingDialog(ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.24"), getPanel(), ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.25"), new ProcessingCallback() {
                        public void doCallback(Object o) throws Throwable {
                            try {
                                // Exactly one branch runs, chosen by identity of the selected
                                // SearchType; name searches return arrays and take the result
                                // limit, key searches return one object and do not.
                                if (searchType.getSelectedItem() == UDDIInquisitor.SearchType.BUSINESS_NAME) {
                                    BusinessEntity[] results = UDDIInquisitor.getInstance().findBusinessByName(url, searchTerms.getText(), ((Number) maxResults.getValue()).intValue(), getUDDIVersion(), getFindQualifiers());
                                    for (int i = 0; i < results.length; i++) {
                                        BusinessEntity result = results[i];
                                        System.out.println(ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.26", result));
                                    }
                                    // The table is refilled before the details are chosen:
                                    // refilling clears the table's selection, which can fire the
                                    // selection listener and empty the details, so setting the
                                    // details afterwards makes this choice stick.
                                    businessEntityResults.setResults(results);
                                    resultsTitle.setTitle(ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.27", searchTerms.getText()));
                                    setResultsDisplay(businessEntityResults.getPanel());
                                    // With exactly one match its details open at once; zero or
                                    // several matches leave the details area empty until a row is
                                    // selected, so 3 businesses show three rows and no details.
                                    if (results.length == 1) {
                                        businessEntityDetails.setResult(results[0]);
                                        setDetailsDisplay(businessEntityDetails);
                                    } else {
                                        setDetailsDisplay(null);
                                    }
                                } else if (searchType.getSelectedItem() == UDDIInquisitor.SearchType.TMODEL_NAME) {
                                    TModel[] results = UDDIInquisitor.getInstance().findTModelByName(url, searchTerms.getText(), ((Number) maxResults.getValue()).intValue(), getUDDIVersion(), getFindQualifiers());
                                    for (int i = 0; i < results.length; i++) {
                                        TModel result = results[i];
                                        System.out.println(ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.26", result));
                                    }
                                    // A plain tModel search passes no binding template, so a
                                    // tModel selected from these rows reaches listeners with a
                                    // null binding and UDDIResult takes the inquiry URL from the
                                    // model itself.
                                    tModelResults.setResults(results, null);
                                    resultsTitle.setTitle(ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.28", searchTerms.getText()));
                                    setResultsDisplay(tModelResults.getPanel());
                                    if (results.length == 1) {
                                        tModelDetails.setResult(results[0], null);
                                        setDetailsDisplay(tModelDetails);
                                    } else {
                                        setDetailsDisplay(null);
                                    }
                                } else if (searchType.getSelectedItem() == UDDIInquisitor.SearchType.BUSINESS_KEY) {
                                    // The single result becomes a one-row table and its details
                                    // are shown straight away, without waiting for a row
                                    // selection.
                                    BusinessEntity result = UDDIInquisitor.getInstance().findBusinessByKey(url, searchTerms.getText(), getUDDIVersion(), getFindQualifiers());
                                    System.out.println(ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.26", result));
                                    resultsTitle.setTitle(ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.29", searchTerms.getText()));
                                    businessEntityResults.setResult(result);
                                    businessEntityDetails.setResult(result);
                                    setResultsDisplay(businessEntityResults.getPanel());
                                    setDetailsDisplay(businessEntityDetails);
                                } else if (searchType.getSelectedItem() == UDDIInquisitor.SearchType.SERVICE_KEY) {
                                    BusinessService result = UDDIInquisitor.getInstance().findServiceByKey(url, searchTerms.getText(), getUDDIVersion(), getFindQualifiers());
                                    System.out.println(ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.26", result));
                                    resultsTitle.setTitle(ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.30", searchTerms.getText()));
                                    businessServiceResults.setResult(result);
                                    businessServiceDetails.setResult(result);
                                    setResultsDisplay(businessServiceResults.getPanel());
                                    setDetailsDisplay(businessServiceDetails);
                                } else if (searchType.getSelectedItem() == UDDIInquisitor.SearchType.BINDING_KEY) {
                                    BindingTemplate result = UDDIInquisitor.getInstance().findBindingTemplateByKey(url, searchTerms.getText(), getUDDIVersion(), getFindQualifiers());
                                    System.out.println(ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.26", result));
                                    resultsTitle.setTitle(ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.31", searchTerms.getText()));
                                    bindingTemplateResults.setResult(result);
                                    bindingTemplateDetails.setResult(result);
                                    setResultsDisplay(bindingTemplateResults.getPanel());
                                    setDetailsDisplay(bindingTemplateDetails);
                                } else if (searchType.getSelectedItem() == UDDIInquisitor.SearchType.TMODEL_KEY) {
                                    TModel result = UDDIInquisitor.getInstance().findTModelByKey(url, searchTerms.getText(), getUDDIVersion(), getFindQualifiers());
                                    System.out.println(ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.26", result));
                                    resultsTitle.setTitle(ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.32", searchTerms.getText()));
                                    tModelResults.setResult(result, null);
                                    tModelDetails.setResult(result, null);
                                    setResultsDisplay(tModelResults.getPanel());
                                    setDetailsDisplay(tModelDetails);
                                }
                            } catch (Exception e1) {
                                log.error("There was an unexpected exception while performing the inquiry with url" + url, e1);
                                LisaGuiPanel.errorMsg(getPanel(), ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.22"), ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.33"), e1);
                            }
                        }
                    });
                } catch (Throwable throwable) {
                    log.error("", throwable);
                    LisaGuiPanel.errorMsg(getPanel(), ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.22"), ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.33"), throwable);
                }
            }
        };
        executeBtn = new JButton(executeAction);

        // resultsTitle goes in the row after the terms row, followed by resultsPanel and then
        // detailsPanel, each spanning columns 0 to 4.
        resultsTitle = ClientUtils.getTitlePanel(ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.34"));
        resultsPanel = new JPanel(new BorderLayout());
        detailsPanel = new JPanel(new BorderLayout());

        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.weightx = 1;
        gbc.weighty = 0;
        gbc.insets = new Insets(5, 5, 0, 0);
        gbc.gridwidth = 4;
        main.add(uddiTitle, gbc);

        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.gridx += 4;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(5, 0, 0, 5);
        main.add(optionsTitle, gbc);

        gbc.gridx = 0;
        gbc.gridy++;
        gbc.gridwidth = 1;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(5, 5, 0, 0);
        main.add(new JLabel(ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.35")), gbc);
        gbc.weightx = 1;
        gbc.gridwidth = 3;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridx++;
        main.add(inquiryURL.getComponent(), gbc);

        gbc.gridx = 0;
        gbc.gridwidth = 1;
        gbc.gridy++;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        main.add(new JLabel(ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.36")), gbc);
        gbc.weightx = 0;
        gbc.gridx++;
        gbc.fill = GridBagConstraints.NONE;
        main.add(searchType, gbc);
        gbc.gridx++;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        main.add(new JLabel(ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.37")), gbc);
        gbc.weightx = 0;
        gbc.gridx++;
        gbc.fill = GridBagConstraints.NONE;
        main.add(maxResults, gbc);

        gbc.gridx = 0;
        gbc.gridy++;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        main.add(new JLabel(ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.38")), gbc);
        gbc.weightx = 1;
        gbc.gridwidth = 3;
        gbc.gridx++;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        main.add(searchTerms.getComponent(), gbc);
        gbc.weightx = 0;
        gbc.gridx += 3;
        gbc.gridwidth = 1;
        gbc.insets = new Insets(5, 5, 0, 5);
        gbc.fill = GridBagConstraints.NONE;
        main.add(executeBtn, gbc);

        gbc.insets = new Insets(5, 5, 0, 5);
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = 5;
        main.add(resultsTitle, gbc);

        gbc.gridx = 0;
        gbc.gridy++;
        gbc.gridwidth = 5;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(5, 5, 0, 5);
        main.add(resultsPanel, gbc);

        gbc.gridy++;
        gbc.weighty = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        main.add(detailsPanel, gbc);

        // The options panel starts in row 1 of column 5 and spans every remaining row, so it sits
        // beside the search rows, results and details without shifting them.
        gbc.gridy = 1;
        gbc.gridx = 5;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.gridwidth = 1;
        gbc.gridheight = GridBagConstraints.REMAINDER;
        serarchOptionPanelInsets = new Insets(0, 0, 0, 0);
        gbc.insets = serarchOptionPanelInsets;
        main.add(searchOptionsPanel, gbc);
    }

    /**
     * Both radio buttons follow the checkbox state; getFindQualifiers ignores them while it is
     * unticked in any case.
     */
    private void setEnabledByName() {
        nameDescButton.setEnabled(sortByNameButton.isSelected());
        nameAscButton.setEnabled(sortByNameButton.isSelected());
    }

    private void setEnabledByDate() {
        dateDescButton.setEnabled(sortByDateButton.isSelected());
        dateAscButton.setEnabled(sortByDateButton.isSelected());
    }

    /**
     * Maps the selected radio button to its number, checked in the order 1, 2, 3; if none is
     * selected it falls back to 2.
     */
    private int getUDDIVersion() {
        if (version1Button.isSelected()) {
            return 1;
        }
        if (version2Button.isSelected()) {
            return 2;
        }
        if (version3Button.isSelected()) {
            return 3;
        }

        return 2;
    }

    /**
     * Builds the qualifiers in a fixed order: name sort, date sort, case-sensitive, exact. For
     * example, name sorting with descending plus exact match gives [SORT_NAME_DESC, MATCH_EXACT];
     * nothing ticked gives an empty array.
     */
    private FindQualifier[] getFindQualifiers() {
        List results = new ArrayList();
        if (sortByNameButton.isSelected()) {
            if (nameAscButton.isSelected()) {
                results.add(FindQualifier.SORT_NAME_ASC);
            } else if (nameDescButton.isSelected()) {
                results.add(FindQualifier.SORT_NAME_DESC);
            }
        }
        if (sortByDateButton.isSelected()) {
            if (dateAscButton.isSelected()) {
                results.add(FindQualifier.SORT_DATE_ASC);
            } else if (dateDescButton.isSelected()) {
                results.add(FindQualifier.SORT_DATE_DESC);
            }
        }


        if (caseSensitiveMatchButton.isSelected()) {
            results.add(FindQualifier.MATCH_CASE_SENSITIVE);
        }
        if (exactMatchButton.isSelected()) {
            results.add(FindQualifier.MATCH_EXACT);
        }


        return (FindQualifier[]) results.toArray(new FindQualifier[0]);
    }

    /**
     * May be null, before any details are shown or after a search or drill-down that did not
     * return exactly one row, until a row is selected.
     */
    public UDDIResultsDetails getCurrentDetails() {
        return currentDetails;
    }

    /**
     * Records the view as current, replaces detailsPanel's content with its panel or with nothing
     * for null, tells listeners the size may have changed, and refreshes the holder.
     */
    private void setDetailsDisplay(UDDIResultsDetails details) {
        currentDetails = details;
        Component comp = null;
        if (details != null) {
            comp = details.getPanel();
        }
        detailsPanel.removeAll();
        if (comp != null) {
            detailsPanel.add(comp, BorderLayout.CENTER);
        }
        // Fired with a zero width and height change: listeners learn that the preferred size may
        // differ without being given a delta.
        firebrowserPreferredSizedChanged();

        detailsPanel.revalidate();
        // revalidate only schedules the layout, so the repaint is queued as a later event to run
        // once the new content has been laid out.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                detailsPanel.repaint();
            }
        });
    }

    /**
     * Same swap-and-refresh sequence as setDetailsDisplay for the results holder; it leaves
     * currentDetails untouched.
     */
    private void setResultsDisplay(Component comp) {
        resultsPanel.removeAll();
        if (comp != null) {
            resultsPanel.add(comp, BorderLayout.CENTER);
        }
        firebrowserPreferredSizedChanged();

        resultsPanel.revalidate();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                resultsPanel.repaint();
            }
        });

    }

    /**
     * Returns the root panel, which the combos and the execute action's dialogs also use as their
     * parent component.
     */
    public JComponent getPanel() {
        return main;
    }

    public UDDIResult getResult() {
        return null;
    }

    /**
     * Four strings identifying a chosen service: inquiry URL, binding template key, access point
     * and tModel key. writeXML writes them as children of a uddi-selection element and the Element
     * constructor reads the same tag names back, so the two must change together.
     */
    public static class UDDISelection implements Serializable, CloneImplemented {
        private String inquiryURL;
        private String bindingTemplateKey;
        private String accessPoint;
        private String tmodelKey;

        private static final String TAG_UDDI_SELECTION = "uddi-selection";
        private static final String TAG_INQUIRY_URL = "inquiry-url";
        private static final String TAG_BINDING_TEMPLATE_KEY = "binding-template-key";
        private static final String TAG_ACCESS_POINT = "access-point";
        private static final String TAG_TMODEL_KEY = "tmodel-key";
        /**
         * Held fixed so existing serialized instances keep deserializing; changing it makes their
         * stored forms unreadable.
         */
        private static final long serialVersionUID = -1739763467749869384L;

        /**
         * Any argument may be null; UDDIResult passes null binding key and access point when the
         * tModel came without a binding template.
         */
        public UDDISelection(String inquiryURL, String bindingTemplateKey, String accessPoint, String tmodelKey) {
            this.inquiryURL = inquiryURL;
            this.bindingTemplateKey = bindingTemplateKey;
            this.accessPoint = accessPoint;
            this.tmodelKey = tmodelKey;
        }

        /**
         * Expects the uddi-selection element itself, not its parent; each field comes from the
         * text of the child with the matching tag.
         */
        public UDDISelection(Element node) {
            this.inquiryURL = XMLUtils.findChildGetItsText(node, TAG_INQUIRY_URL);
            this.bindingTemplateKey = XMLUtils.findChildGetItsText(node, TAG_BINDING_TEMPLATE_KEY);
            this.accessPoint = XMLUtils.findChildGetItsText(node, TAG_ACCESS_POINT);
            this.tmodelKey = XMLUtils.findChildGetItsText(node, TAG_TMODEL_KEY);
        }

        /**
         * Leaves every field null; UDDIResult uses it when building from a tModel throws.
         */
        public UDDISelection() {
        }

        public String getInquiryURL() {
            return inquiryURL;
        }

        public String getBindingTemplateKey() {
            return bindingTemplateKey;
        }

        public String getTmodelKey() {
            return tmodelKey;
        }

        public String getAccessPoint() {
            return accessPoint;
        }

        /**
         * Writes one child per field in the order URL, binding key, access point, tModel key,
         * inside a single uddi-selection element.
         */
        public void writeXML(PrintWriter pw) {
            XMLUtils.streamOpenTag(pw, TAG_UDDI_SELECTION);
            XMLUtils.streamTagAndChild(pw, TAG_INQUIRY_URL, getInquiryURL());
            XMLUtils.streamTagAndChild(pw, TAG_BINDING_TEMPLATE_KEY, getBindingTemplateKey());
            XMLUtils.streamTagAndChild(pw, TAG_ACCESS_POINT, getAccessPoint());
            XMLUtils.streamTagAndChild(pw, TAG_TMODEL_KEY, getTmodelKey());
            XMLUtils.streamCloseTag(pw, TAG_UDDI_SELECTION);
        }

        /**
         * A shallow copy is enough here because every field is an immutable String.
         */
        public Object clone() throws CloneNotSupportedException {
            // this is a simple bean
            return super.clone();
        }

        /**
         * Passes each of the four strings, together with c, to TestExec.getKeysFromString, so
         * whatever it extracts from any field ends up in the caller's collection.
         */
        public void fillAllPropertiesReferenced(Collection c) {
            TestExec.getKeysFromString(c, accessPoint);
            TestExec.getKeysFromString(c, bindingTemplateKey);
            TestExec.getKeysFromString(c, inquiryURL);
            TestExec.getKeysFromString(c, tmodelKey);
        }
    }


    /**
     * Pairs a WSDL URL with the UDDISelection it came from. It round-trips through XML as a
     * uddi-result element and through key=value text via write and create.
     */
    public static class UDDIResult implements Serializable, CloneImplemented {
        private String wsdlURL;
        private UDDISelection uddiSelection;

        public static final String TAG_UDDI_RESULT = "uddi-result";
        private static final String TAG_UDDI_WSDL = "uddi-wsdl";
        private static final long serialVersionUID = -860217266845141716L;

        /**
         * Stores both as given, including a null selection.
         */
        public UDDIResult(String wsdlURL, UDDISelection uddiSelection) {
            this.wsdlURL = wsdlURL;
            this.uddiSelection = uddiSelection;
        }

        /**
         * Takes the WSDL URL from the tModel's overview URL. With a binding template, the
         * selection gets the template's inquiry URL, key and access point value; without one, only
         * the model's inquiry URL and key, giving selection(modelURL, null, null, modelKey). Any
         * exception is logged and leaves an all-null selection, with wsdlURL holding whatever was
         * set before the exception.
         */
        public UDDIResult(TModel model, BindingTemplate bindingTemplate) {
            try {
                wsdlURL = model.getOverviewURL().toString();
                String inquiryValue = null;
                String bindingTemplateKey = null;
                String accessPoint = null;
                if (bindingTemplate != null) {
                    inquiryValue = bindingTemplate.getInquiryURL();
                    bindingTemplateKey = bindingTemplate.getKey();
                    accessPoint = bindingTemplate.getAccessPoint().getValue();
                } else {
                    inquiryValue = model.getInquiryURL();
                }
                uddiSelection = new UDDISelection(inquiryValue, bindingTemplateKey, accessPoint, model.getKey());
            } catch (Exception e) {
                log.error("", e);
                uddiSelection = new UDDISelection();
            }
        }

        /**
         * Looks for a uddi-result child of parent, the shape writeXML produces inside an enclosing
         * element. An absent uddi-result leaves wsdlURL null; either that or an absent
         * uddi-selection under it gives a selection of four empty strings.
         */
        public UDDIResult(Element parent) {
            Element node = XMLUtils.findChildElement(parent, TAG_UDDI_RESULT);
            if (node != null) {
                this.wsdlURL = XMLUtils.findChildGetItsText(node, TAG_UDDI_WSDL);
                Element el = XMLUtils.findChildElement(node, UDDISelection.TAG_UDDI_SELECTION);
                if (el != null) {
                    uddiSelection = new UDDISelection(el);
                } else {
                    uddiSelection = new UDDISelection("", "", "", "");
                }
            } else {
                uddiSelection = new UDDISelection("", "", "", "");
            }
        }

        /**
         * Supplies an all-null selection so getUddiSelection does not return null for an instance
         * made this way.
         */
        public UDDIResult() {
            this.uddiSelection = new UDDISelection();
        }

        public String getWsdlURL() {
            return wsdlURL;
        }

        public UDDISelection getUddiSelection() {
            return uddiSelection;
        }

        /**
         * Reads the five keys that write produces. Both wsdl and the inquiry URL must be present
         * or it returns null; the binding key, access point and tModel key may be absent and then
         * stay null.
         */
        public static UDDIResult create(Properties p) {
            String wsdl = p.getProperty("uddi.result.wsdl");
            String inquiryURL = p.getProperty("uddi.result.selection.inquiryURL");
            String bindingTemplateKey = p.getProperty("uddi.result.selection.bindingTemplateKey");
            String accessPoint = p.getProperty("uddi.result.selection.accessPoint");
            String tmodelKey = p.getProperty("uddi.result.selection.tmodelKey");

            if (wsdl != null && inquiryURL != null) {
                return new UDDIResult(wsdl, new UDDISelection(inquiryURL, bindingTemplateKey, accessPoint, tmodelKey));
            }

            return null;
        }

        /**
         * Appends one key=value line per field, each ended by the platform line separator, with
         * values passed through StrUtil.safeString; the keys are exactly those create reads back.
         */
        public void write(StringBuffer p) {
            p.append("uddi.result.wsdl").append("=").append(StrUtil.safeString(getWsdlURL())).append(System.getProperty("line.separator"));
            p.append("uddi.result.selection.inquiryURL").append("=").append(StrUtil.safeString(getUddiSelection().getInquiryURL())).append(System.getProperty("line.separator"));
            p.append("uddi.result.selection.bindingTemplateKey").append("=").append(StrUtil.safeString(getUddiSelection().getBindingTemplateKey())).append(System.getProperty("line.separator"));
            p.append("uddi.result.selection.accessPoint").append("=").append(StrUtil.safeString(getUddiSelection().getAccessPoint())).append(System.getProperty("line.separator"));
            p.append("uddi.result.selection.tmodelKey").append("=").append(StrUtil.safeString(getUddiSelection().getTmodelKey())).append(System.getProperty("line.separator"));
        }

        /**
         * Wraps the WSDL child and, when present, the nested uddi-selection in one uddi-result
         * element, matching what the Element constructor looks for under its parent.
         */
        public void writeXML(PrintWriter pw) {
            XMLUtils.streamOpenTag(pw, TAG_UDDI_RESULT);
            XMLUtils.streamTagAndChild(pw, TAG_UDDI_WSDL, getWsdlURL());
            if (uddiSelection != null) {
                uddiSelection.writeXML(pw);
            }
            XMLUtils.streamCloseTag(pw, TAG_UDDI_RESULT);
        }

        /**
         * Copies the selection too, so a clone and its source do not share one UDDISelection; it
         * expects uddiSelection to be set, which every constructor except the first assigns.
         */
        public Object clone() throws CloneNotSupportedException {
            UDDIResult o = (UDDIResult) super.clone();
            o.uddiSelection = (UDDISelection) uddiSelection.clone();
            return o;
        }

        /**
         * Collects from the WSDL URL, then from the selection's four fields when there is a
         * selection.
         */
        public void fillAllPropertiesReferenced(Collection c) {
            TestExec.getKeysFromString(c, wsdlURL);
            if (uddiSelection != null) {
                uddiSelection.fillAllPropertiesReferenced(c);
            }
        }
    }

    /**
     * browserPreferredSizedChanged gets the width and height change, or 0 and 0 when only a
     * re-layout is signalled; tmodelSelected gets the tModel from the select button and the
     * binding template it was reached through, null after a plain tModel search.
     */
    public static interface UDDIBrowserListener {
        void browserPreferredSizedChanged(int adjustWidth, int adjustHeight);

        void tmodelSelected(TModel model, BindingTemplate bindingTemplate);
    }

    /**
     * Kept in the order added; the same listener added twice is notified twice, and
     * removeUDDIBrowserListener takes out its first occurrence.
     */
    List listeners = new ArrayList();

    /**
     * A null listener is ignored rather than stored, so the fire loops get no null entry from
     * here.
     */
    public void addUDDIBrowserListener(UDDIBrowserListener listener) {
        if (listener == null) {
            return;
        }
        listeners.add(listener);
    }

    public void removeUDDIBrowserListener(UDDIBrowserListener listener) {
        if (listener == null) {
            return;
        }
        listeners.remove(listener);
    }

    private void firebrowserPreferredSizedChanged() {
        firebrowserPreferredSizedChanged(0, 0);

    }

    /**
     * Notifies each registered listener in list order with the same deltas.
     */
    private void firebrowserPreferredSizedChanged(int adjustWidth, int adjustHeight) {
        for (int i = 0; i < listeners.size(); i++) {
            UDDIBrowserListener uddiBrowserListener = (UDDIBrowserListener) listeners.get(i);
            uddiBrowserListener.browserPreferredSizedChanged(adjustWidth, adjustHeight);
        }
    }

    /**
     * Called only by the TModel details select button, which passes its current tModel and binding
     * template.
     */
    private void firetmodelSelected(TModel model, BindingTemplate bindingTemplate) {
        for (int i = 0; i < listeners.size(); i++) {
            UDDIBrowserListener uddiBrowserListener = (UDDIBrowserListener) listeners.get(i);
            uddiBrowserListener.tmodelSelected(model, bindingTemplate);
        }
    }

    /**
     * Base for the four results tables: a single-selection table inside a scroll pane. A
     * double-click anywhere in the table runs the current details view's select action, so
     * drilling down or selecting works without pressing the view's button; as an inner class it
     * reaches the browser's getCurrentDetails.
     */
    public class UDDIResultsPanel {
        protected JTable table = new ITKOJTable();
        protected JScrollPane scroll = new JScrollPane(table);

        public UDDIResultsPanel() {
            table.setRowSelectionAllowed(true);
            // With both row and column selection on, the table selects single cells; the
            // subclasses' listeners read only the selected row.
            table.setColumnSelectionAllowed(true);
            table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            table.addMouseListener(new MouseAdapter() {
                @Override
				public void mouseClicked(MouseEvent e) {
                    if (e.getClickCount() == 2) {
                        UDDIResultsDetails details = getCurrentDetails();
                        details.performSelectAction();
                    }
                }

            });
            // A small preferred size keeps the table from forcing the window larger; the scroll
            // pane gets its space from the grid weights instead.
            scroll.setPreferredSize(new Dimension(50, 50));
        }

        public JComponent getPanel() {
            return scroll;
        }
    }

    /**
     * Lists business entities by name and key. A settled selection change shows the chosen
     * entity's details; when the selection is cleared, getSelectedRow is -1, getObject returns
     * null and the details view is emptied.
     */
    private class BusinessEntityResults extends UDDIResultsPanel {
        private Model model = new Model();

        public BusinessEntityResults() {
            table.setModel(model);
            table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                @Override
				public void valueChanged(ListSelectionEvent e) {
                    // Skips the intermediate events of a drag, so details load once per final
                    // selection.
                    if (!e.getValueIsAdjusting()) {
                        BusinessEntity result = model.getObject(table.getSelectedRow());
                        businessEntityDetails.setResult(result);
                        setDetailsDisplay(businessEntityDetails);
                    }
                }
            });
        }

        @Override
		public JComponent getPanel() {
            return scroll;
        }

        /**
         * Wraps one entity as a one-row table.
         */
        public void setResult(BusinessEntity results) {
            setResults(new BusinessEntity[]{results});
        }

        public void setResults(BusinessEntity[] results) {
            model.setResults(results);
        }

        /**
         * Serves rows from the entity array instead of DefaultTableModel's own row storage; the
         * overrides of getRowCount, getColumnCount, getColumnName and getValueAt do all the
         * reading.
         */
        private class Model extends DefaultTableModel {
            /**
             * An instance field, so it is filled only after the superclass constructor has
             * finished.
             */
            private final String[] COLUMN_IDENTIFIERS = {
                    ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.BusinessEntityResults.Model.str.0"),
                    ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.BusinessEntityResults.Model.str.1")
            };

            private BusinessEntity[] componentProperties;

            public Model() {
                this(null);
            }

            /**
             * Rows are set before the column identifiers; setColumnIdentifiers signals a structure
             * change, after which the table builds its columns from getColumnCount and
             * getColumnName.
             */
            public Model(BusinessEntity[] componentProperties) {
                setResults(componentProperties);
                setColumnIdentifiers(new Vector(Arrays.asList(COLUMN_IDENTIFIERS)));
            }

            /**
             * DefaultTableModel's constructor asks for the row count before this class's fields
             * are set, so a null array has to count as zero rows.
             */
            @Override
			public int getRowCount() {
                return componentProperties != null ? componentProperties.length : 0;
            }

            @Override
			public int getColumnCount() {
                return COLUMN_IDENTIFIERS.length;
            }

            @Override
			public boolean isCellEditable(int row, int column) {
                return false;
            }

            @Override
			public String getColumnName(int column) {
                return COLUMN_IDENTIFIERS[column];
            }

            @Override
			public Object getValueAt(int row, int column) {
                // Column 0 is the entity's name and column 1 its key; any other column shows an
                // empty string.
                BusinessEntity componentProperty = getObject(row);
                switch (column) {
                    case 0:
                        return componentProperty.getName();
                    case 1:
                        return componentProperty.getKey();
                    default:
                        return "";
                }
            }

            /**
             * Returns null for a row outside the array, including -1 when nothing is selected.
             */
            private BusinessEntity getObject(int row) {
                if (row >= 0 && row < componentProperties.length) {
                    return componentProperties[row];
                }
                return null;
            }

            /**
             * A null array becomes an empty one, so getObject and getRowCount always see an array
             * afterwards; fireTableDataChanged makes the table reread every row and clear its
             * selection.
             */
            public void setResults(BusinessEntity[] componentProperties) {
                if (componentProperties == null) {
                    componentProperties = new BusinessEntity[0];
                }
                this.componentProperties = componentProperties;
                fireTableDataChanged();
            }
        }
    }

    /**
     * Shows a business entity's name, key and descriptions, with a button that loads that entity's
     * services into the results area. performSelectAction presses that button, so a double-click
     * on an entity row drills into its services.
     */
    private class BusinessEntityDetails implements UDDIResultsDetails {
        private JPanel main = new JPanel(new GridBagLayout());

        private JLabel name = new JLabel();
        private JLabel key = new JLabel();
        private JButton services = new JButton(ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.BusinessEntityDetails.str.0"));
        private JTextArea descriptions = new JTextArea();

        private BusinessEntity selected;

        public BusinessEntityDetails() {
            setupTextArea(descriptions);

            // Runs inside doProcessingDialog: reads the selected entity's services, retitles the
            // results with its name, shows the service table, and opens details only when there is
            // exactly one service.
            services.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    try {
                        LisaGuiPanel.doProcessingDialog(ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.24"), getPanel(), ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.25"), new ProcessingCallback() {
                            public void doCallback(Object o) throws Throwable {
                                try {
                                    BusinessService[] results = selected.getServices();
                                    for (int i = 0; i < results.length; i++) {
                                        BusinessService result = results[i];
                                        System.out.println(ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.26", result));
                                    }
                                    resultsTitle.setTitle(ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.BusinessEntityDetails.str.1", selected.getName()));
                                    businessServiceResults.setResults(results);
                                    setResultsDisplay(businessServiceResults.getPanel());
                                    if (results.length == 1) {
                                        businessServiceDetails.setResult(results[0]);
                                        setDetailsDisplay(businessServiceDetails);
                                    } else {
                                        setDetailsDisplay(null);
                                    }
                                } catch (Exception e1) {
                                    LisaGuiPanel.errorMsg(getPanel(), ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.22"), ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.33"), e1);
                                }
                            }
                        });
                    } catch (Throwable throwable) {
                        log.error("", throwable);
                        LisaGuiPanel.errorMsg(getPanel(), ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.22"), ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.33"), throwable);
                    }
                }
            });


            Font font = name.getFont();
            // The name label is scaled by 1.33 and truncated to whole points, so a 12-point font
            // becomes 15.96 and then 15.
            float size = (int) (font.getSize() * 1.33);
            name.setFont(font.deriveFont(Font.BOLD, size));
            name.setFont(font.deriveFont(size));

            // Name and key are centred on their own full-width rows, then the description label
            // and text area share a row, and the services button is centred below them.
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.anchor = gbc.CENTER;
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.gridwidth = gbc.REMAINDER;
            gbc.weightx = 1;
            gbc.fill = gbc.NONE;
            main.add(name, gbc);
            gbc.gridy++;
            main.add(key, gbc);

            gbc.anchor = gbc.NORTHWEST;
            gbc.gridx = 0;
            gbc.gridy++;
            gbc.gridwidth = 1;
            gbc.weightx = 0;
            gbc.fill = GridBagConstraints.NONE;
            gbc.insets = new Insets(5, 5, 0, 0);
            JLabel descLabel = new JLabel(ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.BusinessEntityDetails.str.2"));
            descLabel.setFont(descLabel.getFont().deriveFont(Font.BOLD));
            main.add(descLabel, gbc);
            gbc.gridx++;
            gbc.weightx = 1;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            main.add(buildTextAreaScroll(descriptions), gbc);

            gbc.anchor = gbc.CENTER;
            gbc.gridx = 0;
            gbc.gridy++;
            gbc.gridwidth = gbc.REMAINDER;
            gbc.fill = GridBagConstraints.NONE;
            gbc.insets = new Insets(0, 0, 0, 0);
            main.add(services, gbc);
        }

        /**
         * Line wrapping makes a horizontal scroll bar pointless, so only a vertical one appears,
         * and only when the text exceeds the rows set by setResult.
         */
        private JScrollPane buildTextAreaScroll(JTextArea view) {
            JScrollPane pane = new JScrollPane(view, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                    ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            pane.setBorder(null);
            return pane;
        }

        /**
         * Read-only, unfocusable and given the panel's background so it reads like a wrapped
         * label; main already exists here because field initializers run before the constructor
         * body.
         */
        private void setupTextArea(JTextArea textArea) {

            textArea.setEditable(false);
            textArea.setFocusable(false);
            textArea.setLineWrap(true);
            textArea.setWrapStyleWord(true);
            textArea.setBackground(main.getBackground());
        }

        public JComponent getPanel() {
            return main;
        }

        /**
         * A null entity clears every field and disables services. Otherwise the descriptions are
         * joined with newlines and the text area gets one row per description plus one per full
         * 100 characters, clamped to 1 to 4; descriptions of 50 and 250 characters give 1 + 3 = 4
         * rows, and none gives 1.
         */
        public void setResult(BusinessEntity results) {
            this.selected = results;
            if (selected == null) {
                name.setText("");
                key.setText("");
                descriptions.setText("");
                services.setEnabled(false);
            } else {
                name.setText(selected.getName().toString());
                key.setText(selected.getKey());
                services.setEnabled(true);

                LocalizedString[] descriptions1 = selected.getDescriptions();
                StringBuffer descriptionBuffer = new StringBuffer();
                descriptions.setText("");
                int descrptRows = 0;
                if (descriptions1 != null) {
                    for (int i = 0; i < descriptions1.length; i++) {
                        LocalizedString localizedString = descriptions1[i];
                        String str = localizedString.getValue();
                        descriptionBuffer.append(str);
                        // The newline goes between entries only, never after the last one.
                        if (i + 1 < descriptions1.length) {
                            descriptionBuffer.append("\n");
                        }
                        descrptRows++;
                        descrptRows += (str.length() / 100);
                    }
                    String s = descriptionBuffer.toString();
                    // Set only when the joined text is non-empty; the area was cleared just above.
                    if (s.length() > 0) {
                        descriptions.setText(s);
                    }
                }
                if (descrptRows == 0) {
                    descrptRows = 1;
                }
                if (descrptRows > 4) {
                    descrptRows = 4;
                }
                descriptions.setRows(descrptRows);
            }
        }

        /**
         * isShowing is true only while this view is on screen, so a double-click reaches the
         * button only when these details are displayed and an entity is loaded.
         */
        public void performSelectAction() {
            if (services.isShowing() && services.isEnabled()) {
                services.doClick();
            }

        }

    }


    /**
     * Lists business services by name and key, using the same header keys as the entity table; a
     * settled selection shows the service's details, and a cleared selection empties them.
     */
    private class BusinessServiceResults extends UDDIResultsPanel {
        private Model model = new Model();

        public BusinessServiceResults() {
            table.setModel(model);
            table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    if (!e.getValueIsAdjusting()) {
                        BusinessService result = model.getObject(table.getSelectedRow());
                        businessServiceDetails.setResult(result);
                        setDetailsDisplay(businessServiceDetails);
                    }
                }
            });
        }

        public JComponent getPanel() {
            return scroll;
        }

        /**
         * Wraps one service as a one-row table.
         */
        public void setResult(BusinessService results) {
            setResults(new BusinessService[]{results});
        }

        public void setResults(BusinessService[] results) {
            model.setResults(results);
        }

        /**
         * Same array-backed model as the entity table's, including the null-tolerant getRowCount
         * needed while DefaultTableModel's constructor runs.
         */
        private class Model extends DefaultTableModel {
            private final String[] COLUMN_IDENTIFIERS = {
                    ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.BusinessEntityResults.Model.str.0"),
                    ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.BusinessEntityResults.Model.str.1")
            };

            private BusinessService[] componentProperties;

            public Model() {
                this(null);
            }

            public Model(BusinessService[] componentProperties) {
                setResults(componentProperties);
                setColumnIdentifiers(new Vector(Arrays.asList(COLUMN_IDENTIFIERS)));
            }

            public int getRowCount() {
                return componentProperties != null ? componentProperties.length : 0;
            }

            public int getColumnCount() {
                return COLUMN_IDENTIFIERS.length;
            }

            public boolean isCellEditable(int row, int column) {
                return false;
            }

            public String getColumnName(int column) {

                return COLUMN_IDENTIFIERS[column];
            }

            public Object getValueAt(int row, int column) {

                // Column 0 shows the service's name and column 1 its key.
                BusinessService componentProperty = getObject(row);

                switch (column) {
                    case 0:
                        return componentProperty.getName();
                    case 1:
                        return componentProperty.getKey();
                    default:
                        return "";
                }
            }

            private BusinessService getObject(int row) {
                if (row >= 0 && row < componentProperties.length) {
                    return componentProperties[row];
                }
                return null;
            }

            /**
             * Null becomes an empty array; the data-changed event rereads the rows and clears the
             * selection.
             */
            public void setResults(BusinessService[] componentProperties) {
                if (componentProperties == null) {
                    componentProperties = new BusinessService[0];
                }
                this.componentProperties = componentProperties;
                fireTableDataChanged();
            }
        }
    }

    /**
     * Shows a business service's names, key, descriptions and categories. The button held in
     * services loads the service's binding templates into the results area, and
     * performSelectAction presses it, so a double-click on a service row drills into its bindings.
     */
    private class BusinessServiceDetails implements UDDIResultsDetails {
        private JPanel main = new JPanel(new GridBagLayout());

        private JLabel name = new JLabel();
        private JLabel key = new JLabel();
        private JTextArea categories = new JTextArea();
        private JTextArea descriptions = new JTextArea();
        private JButton services = new JButton(ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.BusinessServiceDetails.str.0"));

        private BusinessService selected;

        public BusinessServiceDetails() {
            setupTextArea(categories);
            setupTextArea(descriptions);

            // Same flow as the entity view's button, one level down: the binding templates of the
            // selected service, retitled with its name, with details opened only for exactly one
            // template.
            services.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    try {
                        LisaGuiPanel.doProcessingDialog(ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.24"), getPanel(), ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.25"), new ProcessingCallback() {
                            public void doCallback(Object o) throws Throwable {
                                try {
                                    BindingTemplate[] results = selected.getBindingTemplates();
                                    for (int i = 0; i < results.length; i++) {
                                        BindingTemplate result = results[i];
                                        System.out.println(ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.26", result));
                                    }
                                    resultsTitle.setTitle(ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.BusinessServiceDetails.str.1", selected.getName()));
                                    bindingTemplateResults.setResults(results);
                                    setResultsDisplay(bindingTemplateResults.getPanel());
                                    if (results.length == 1) {
                                        bindingTemplateDetails.setResult(results[0]);
                                        setDetailsDisplay(bindingTemplateDetails);
                                    } else {
                                        setDetailsDisplay(null);
                                    }
                                } catch (Exception e1) {
                                    LisaGuiPanel.errorMsg(getPanel(), ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.22"), ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.33"), e1);
                                }
                            }
                        });
                    } catch (Throwable throwable) {
                        log.error("", throwable);
                        LisaGuiPanel.errorMsg(getPanel(), ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.22"), ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.33"), throwable);
                    }
                }
            });


            Font font = name.getFont();
            // Same 1.33 scaling as the other details views, truncated to whole points.
            float size = (int) (font.getSize() * 1.33);
            name.setFont(font.deriveFont(Font.BOLD, size));
            name.setFont(font.deriveFont(size));

            GridBagConstraints gbc = new GridBagConstraints();
            gbc.anchor = gbc.CENTER;
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.gridwidth = gbc.REMAINDER;
            gbc.weightx = 1;
            gbc.fill = gbc.NONE;
            main.add(name, gbc);
            gbc.gridy++;
            main.add(key, gbc);

            // A description row and then a category row, each a bold label beside a wrapped text
            // area that takes the extra width.
            gbc.anchor = gbc.NORTHWEST;
            gbc.gridx = 0;
            gbc.gridy++;
            gbc.gridwidth = 1;
            gbc.weightx = 0;
            gbc.fill = GridBagConstraints.NONE;
            gbc.insets = new Insets(5, 5, 0, 0);
            JLabel descLabel = new JLabel(ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.BusinessEntityDetails.str.2"));
            descLabel.setFont(descLabel.getFont().deriveFont(Font.BOLD));
            main.add(descLabel, gbc);
            gbc.gridx++;
            gbc.weightx = 1;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            main.add(buildTextAreaScroll(descriptions), gbc);

            gbc.anchor = gbc.NORTHWEST;
            gbc.gridx = 0;
            gbc.gridy++;
            gbc.gridwidth = 1;
            gbc.weightx = 0;
            gbc.fill = GridBagConstraints.NONE;
            gbc.insets = new Insets(0, 5, 0, 0);
            JLabel catLabel = new JLabel(ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.BusinessServiceDetails.str.2"));
            catLabel.setFont(catLabel.getFont().deriveFont(Font.BOLD));
            main.add(catLabel, gbc);
            gbc.gridx++;
            gbc.weightx = 1;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            main.add(buildTextAreaScroll(categories), gbc);

            gbc.anchor = gbc.CENTER;
            gbc.gridx = 0;
            gbc.gridy++;
            gbc.gridwidth = gbc.REMAINDER;
            gbc.fill = GridBagConstraints.NONE;
            gbc.insets = new Insets(0, 0, 0, 0);
            main.add(services, gbc);
        }


        private JScrollPane buildTextAreaScroll(JTextArea view) {
            JScrollPane pane = new JScrollPane(view, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                    ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            pane.setBorder(null);
            return pane;
        }

        private void setupTextArea(JTextArea textArea) {

            textArea.setEditable(false);
            textArea.setFocusable(false);
            textArea.setLineWrap(true);
            textArea.setWrapStyleWord(true);
            textArea.setBackground(main.getBackground());
        }

        public JComponent getPanel() {
            return main;
        }

        public void setResult(BusinessService results) {
            this.selected = results;
            // The fields are cleared first, so a service that fails to display leaves none of
            // the previous one's values.
            name.setText("");
            key.setText("");
            categories.setText("");
            descriptions.setText("");
            services.setEnabled(false);
            // Filling runs inside doProcessingDialog; services is enabled only as its last step,
            // so an exception part-way leaves the button disabled with whatever fields had been
            // set by then.
            if (selected != null) {
                try {
                    // UDDIBrowser.this is needed because getPanel here means this view's own
                    // panel; the dialog is parented on the whole browser, while the error messages
                    // below use this view's panel.
                    LisaGuiPanel.doProcessingDialog(ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.24"), UDDIBrowser.this.getPanel(), ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.25"), new ProcessingCallback() {
                        public void doCallback(Object o) throws Throwable {
                            try {
                                LocalizedString[] names = selected.getNames();
                                StringBuffer stringBuffer = new StringBuffer();
                                // Names are joined with commas using each LocalizedString's
                                // toString, so two names give "first,second" with no space.
                                for (int i = 0; i < names.length; i++) {
                                    LocalizedString localizedString = names[i];
                                    stringBuffer.append(localizedString);
                                    if (i + 1 < names.length) {
                                        stringBuffer.append(",");
                                    }
                                }
                                name.setText(stringBuffer.toString());
                                key.setText(selected.getKey());

                                TModelKeyReference[] categories1 = selected.getCategories();
                                StringBuffer categoryBuffer = new StringBuffer();
                                categories.setText("");
                                int catRows = 0;
                                if (categories1 != null) {
                                    for (int i = 0; i < categories1.length; i++) {
                                        TModelKeyReference categoryRef = categories1[i];
                                        // Each category shows as "keyName - keyValue" on its own
                                        // line and counts one row, clamped to 1 to 4; six
                                        // categories give 4 rows, with the rest reached by
                                        // scrolling.
                                        categoryBuffer.append(categoryRef.getKeyName()).append(" - ").append(categoryRef.getKeyValue());
                                        if (i + 1 < categories1.length) {
                                            categoryBuffer.append("\n");
                                        }
                                        catRows++;
                                    }
                                    String s = categoryBuffer.toString();
                                    if (s.length() > 0) {
                                        categories.setText(s);
                                    }
                                }
                                if (catRows == 0) {
                                    catRows = 1;
                                }
                                if (catRows > 4) {
                                    catRows = 4;
                                }
                                categories.setRows(catRows);

                                LocalizedString[] descriptions1 = selected.getDescriptions();
                                StringBuffer descriptionBuffer = new StringBuffer();
                                descriptions.setText("");
                                int descrptRows = 0;
                                if (descriptions1 != null) {
                                    for (int i = 0; i < descriptions1.length; i++) {
                                        LocalizedString localizedString = descriptions1[i];
                                        String str = localizedString.getValue();
                                        descriptionBuffer.append(str);
                                        if (i + 1 < descriptions1.length) {
                                            descriptionBuffer.append("\n");
                                        }
                                        descrptRows++;
                                        // Descriptions count one row each plus one per full 100
                                        // characters, clamped to 1 to 4, as in the entity view.
                                        descrptRows += (str.length() / 100);
                                    }
                                    String s = descriptionBuffer.toString();
                                    if (s.length() > 0) {
                                        descriptions.setText(s);
                                    }
                                }
                                if (descrptRows == 0) {
                                    descrptRows = 1;
                                }
                                if (descrptRows > 4) {
                                    descrptRows = 4;
                                }
                                descriptions.setRows(descrptRows);

                                services.setEnabled(true);
                            } catch (Exception e1) {
                                LisaGuiPanel.errorMsg(getPanel(), ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.22"), ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.33"), e1);
                            }
                        }
                    });
                } catch (Throwable throwable) {
                    log.error("", throwable);
                    LisaGuiPanel.errorMsg(getPanel(), ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.22"), ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.33"), throwable);
                }
            }
        }

        public void performSelectAction() {
            if (services.isShowing() && services.isEnabled()) {
                services.doClick();
            }
        }

    }

    /**
     * Lists binding templates by key and access point, the access point cell showing the object's
     * toString; a settled selection shows the template's details.
     */
    private class BindingTemplateResults extends UDDIResultsPanel {
        private Model model = new Model();

        public BindingTemplateResults() {
            table.setModel(model);
            table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    if (!e.getValueIsAdjusting()) {
                        BindingTemplate result = model.getObject(table.getSelectedRow());
                        bindingTemplateDetails.setResult(result);
                        setDetailsDisplay(bindingTemplateDetails);
                    }
                }
            });
        }

        public JComponent getPanel() {
            return scroll;
        }

        public void setResult(BindingTemplate results) {
            setResults(new BindingTemplate[]{results});
        }

        public void setResults(BindingTemplate[] results) {
            model.setResults(results);
        }

        private class Model extends DefaultTableModel {
            /**
             * The first header key is the one the entity table uses for its key column, matching
             * the key shown in column 0 here.
             */
            private final String[] COLUMN_IDENTIFIERS = {
                    ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.BusinessEntityResults.Model.str.1"),
                    ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.BindingTemplateResults.Model.str.0")
            };

            private BindingTemplate[] componentProperties;

            public Model() {
                this(null);
            }

            public Model(BindingTemplate[] componentProperties) {
                setResults(componentProperties);
                setColumnIdentifiers(new Vector(Arrays.asList(COLUMN_IDENTIFIERS)));
            }

            public int getRowCount() {
                return componentProperties != null ? componentProperties.length : 0;
            }

            public int getColumnCount() {
                return COLUMN_IDENTIFIERS.length;
            }

            public boolean isCellEditable(int row, int column) {
                return false;
            }

            public String getColumnName(int column) {

                return COLUMN_IDENTIFIERS[column];
            }

            public Object getValueAt(int row, int column) {

                // Column 0 is the template's key and column 1 its access point; other columns show
                // an empty string.
                BindingTemplate componentProperty = getObject(row);

                switch (column) {
                    case 0:
                        return componentProperty.getKey();
                    case 1:
                        return componentProperty.getAccessPoint();
                    default:
                        return "";
                }
            }

            private BindingTemplate getObject(int row) {
                if (row >= 0 && row < componentProperties.length) {
                    return componentProperties[row];
                }
                return null;
            }

            public void setResults(BindingTemplate[] componentProperties) {
                if (componentProperties == null) {
                    componentProperties = new BindingTemplate[0];
                }
                this.componentProperties = componentProperties;
                fireTableDataChanged();
            }
        }
    }

    /**
     * Shows a binding template's key and access point, with a button that loads the template's
     * tModels. performSelectAction presses it, so a double-click on a template row drills into its
     * tModels.
     */
    private class BindingTemplateDetails implements UDDIResultsDetails {
        private JPanel main = new JPanel(new GridBagLayout());

        private JLabel key = new JLabel();
        private JLabel accessPoint = new JLabel();
        private JButton tmodels = new JButton(ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.BindingTemplateDetails.str.0"));

        private BindingTemplate selected;

        public BindingTemplateDetails() {
            // Passes the selected template along with its tModels, so a tModel chosen from these
            // rows reaches listeners and UDDIResult together with the template's key and access
            // point.
            tmodels.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    try {
                        LisaGuiPanel.doProcessingDialog(ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.24"), getPanel(), ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.25"), new ProcessingCallback() {
                            public void doCallback(Object o) throws Throwable {
                                try {
                                    TModel[] results = selected.getTModels();
                                    for (int i = 0; i < results.length; i++) {
                                        TModel result = results[i];
                                        System.out.println(ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.26", result));
                                    }
                                    // Retitles the results with the template's key, since a
                                    // binding template has no name to show.
                                    resultsTitle.setTitle(ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.BindingTemplateDetails.str.1", selected.getKey()));
                                    tModelResults.setResults(results, selected);
                                    setResultsDisplay(tModelResults.getPanel());
                                    if (results.length == 1) {
                                        tModelDetails.setResult(results[0], selected);
                                        setDetailsDisplay(tModelDetails);
                                    } else {
                                        setDetailsDisplay(null);
                                    }
                                } catch (Exception e1) {
                                    LisaGuiPanel.errorMsg(getPanel(), ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.22"), ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.33"), e1);
                                }
                            }
                        });
                    } catch (Throwable throwable) {
                        log.error("", throwable);
                        LisaGuiPanel.errorMsg(getPanel(), ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.22"), ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.33"), throwable);
                    }
                }
            });


            Font font = key.getFont();
            // The key label gets the 1.33 scaling used for the name labels of the other views.
            float size = (int) (font.getSize() * 1.33);
            key.setFont(font.deriveFont(Font.BOLD, size));
            key.setFont(font.deriveFont(size));

            // With gridx fixed at 0 and gridy left RELATIVE, each component goes below the
            // previous one, stacking key, access point and button in one column.
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 0;
            main.add(key, gbc);
            main.add(accessPoint, gbc);
            main.add(tmodels, gbc);
        }

        public JComponent getPanel() {
            return main;
        }

        /**
         * Null clears both labels and disables the button; otherwise the key is shown, the access
         * point through toString or empty when absent, and the button is enabled.
         */
        public void setResult(BindingTemplate results) {
            this.selected = results;
            if (selected == null) {
                key.setText("");
                accessPoint.setText("");
                tmodels.setEnabled(false);
            } else {
                key.setText(selected.getKey());
                UseTypeString ap = selected.getAccessPoint();
                if (ap != null) {
                    accessPoint.setText(ap.toString());
                } else {
                    accessPoint.setText("");
                }
                tmodels.setEnabled(true);
            }
        }

        public void performSelectAction() {
            if (tmodels.isShowing() && tmodels.isEnabled()) {
                tmodels.doClick();
            }
        }

    }

    /**
     * Lists tModels by name, key and overview URL. It remembers the binding template the rows came
     * from, null after a plain search, and hands it with the selected tModel to the details view.
     */
    private class TModelResults extends UDDIResultsPanel {
        private Model model = new Model();
        private BindingTemplate bindingTemplate;

        public TModelResults() {
            table.setModel(model);
            table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    if (!e.getValueIsAdjusting()) {
                        TModel result = model.getObject(table.getSelectedRow());
                        tModelDetails.setResult(result, bindingTemplate);
                        setDetailsDisplay(tModelDetails);
                    }
                }
            });
        }

        public JComponent getPanel() {
            return scroll;
        }

        public void setResult(TModel results, BindingTemplate selected) {
            setResults(new TModel[]{results}, selected);
        }

        /**
         * The model is refilled before the template is stored; the selection cleared by the refill
         * reports a null tModel, so the old template it still sees travels only with a null
         * tModel.
         */
        public void setResults(TModel[] results, BindingTemplate selected) {
            model.setResults(results);
            bindingTemplate = selected;
        }

        private class Model extends DefaultTableModel {
            private final String[] COLUMN_IDENTIFIERS = {
                    ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.BusinessEntityResults.Model.str.0"),
                    ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.BusinessEntityResults.Model.str.1"),
                    ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.TModelResults.Model.str.0")
            };

            private TModel[] componentProperties;

            public Model() {
                this(null);
            }

            public Model(TModel[] componentProperties) {
                setResults(componentProperties);
                setColumnIdentifiers(new Vector(Arrays.asList(COLUMN_IDENTIFIERS)));
            }

            public int getRowCount() {
                return componentProperties != null ? componentProperties.length : 0;
            }

            public int getColumnCount() {
                return COLUMN_IDENTIFIERS.length;
            }

            public boolean isCellEditable(int row, int column) {
                return false;
            }

            public String getColumnName(int column) {

                return COLUMN_IDENTIFIERS[column];
            }

            /**
             * The name and overview URL reads are caught per cell: a failure is logged and a
             * localized placeholder shown, so one unreadable tModel does not stop the table from
             * painting; the key is read directly.
             */
            public Object getValueAt(int row, int column) {
                TModel componentProperty = getObject(row);

                switch (column) {
                    case 0:
                        try {
                            return componentProperty.getName();
                        } catch (Exception e) {
                            log.error("unable to get tmodel name", e);
                            return ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.TModelResults.Model.str.1");
                        }
                    case 1:
                        return componentProperty.getKey();
                    case 2:
                        try {
                            return componentProperty.getOverviewURL();
                        } catch (Exception e) {
                            log.error("unable to get OverviewURL", e);
                            return ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.TModelResults.Model.str.2");
                        }
                    default:
                        return "";
                }
            }

            private TModel getObject(int row) {
                if (row >= 0 && row < componentProperties.length) {
                    return componentProperties[row];
                }
                return null;
            }

            public void setResults(TModel[] componentProperties) {
                if (componentProperties == null) {
                    componentProperties = new TModel[0];
                }
                this.componentProperties = componentProperties;
                fireTableDataChanged();
            }
        }
    }

    /**
     * Shows a tModel's name, key, overview URL, descriptions and overview descriptions. The select
     * button, added only for WSDL and ACCESS_POINT browsers, passes the tModel and its binding
     * template to every listener's tmodelSelected.
     */
    private class TModelDetails implements UDDIResultsDetails {
        private JPanel main = new JPanel(new GridBagLayout());

        private JLabel name = new JLabel();
        private JLabel key = new JLabel();
        private JLabel overviewDocURL = new JLabel();
        private JTextArea ovrDocDescriptions = new JTextArea();
        private JTextArea descriptions = new JTextArea();
        private JButton select = new JButton(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.17"));
        private TModel selected;
        private BindingTemplate bindingTemplate;
        private Type browserType;

        public TModelDetails(Type wsStep) {
            this.browserType = wsStep;
            setupTextArea(descriptions);
            setupTextArea(ovrDocDescriptions);


            // Sends whatever pair is stored at click time; the button is enabled only once an
            // overview URL has been shown for that tModel.
            select.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    firetmodelSelected(selected, bindingTemplate);
                }
            });


            Font font = name.getFont();
            float size = (int) (font.getSize() * 1.33);
            name.setFont(font.deriveFont(Font.BOLD, size));
            name.setFont(font.deriveFont(size));

            // Name, key and overview URL are centred on full-width rows, followed by the
            // description and overview-description rows and, for selecting browsers, the button.
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.anchor = gbc.CENTER;
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.gridwidth = gbc.REMAINDER;
            gbc.weightx = 1;
            gbc.fill = gbc.NONE;
            main.add(name, gbc);
            gbc.gridy++;
            main.add(key, gbc);
            gbc.gridy++;
            main.add(overviewDocURL, gbc);


            gbc.anchor = gbc.NORTHWEST;
            gbc.gridx = 0;
            gbc.gridy++;
            gbc.gridwidth = 1;
            gbc.weightx = 0;
            gbc.fill = GridBagConstraints.NONE;
            gbc.insets = new Insets(5, 5, 0, 0);
            JLabel descLabel = new JLabel(ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.BusinessEntityDetails.str.2"));
            descLabel.setFont(descLabel.getFont().deriveFont(Font.BOLD));
            main.add(descLabel, gbc);
            gbc.gridx++;
            gbc.weightx = 1;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            main.add(buildTextAreaScroll(descriptions), gbc);

            gbc.anchor = gbc.NORTHWEST;
            gbc.gridx = 0;
            gbc.gridy++;
            gbc.gridwidth = 1;
            gbc.weightx = 0;
            gbc.fill = GridBagConstraints.NONE;
            gbc.insets = new Insets(0, 5, 0, 0);
            JLabel catLabel = new JLabel(ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.TModelDetails.str.0"));
            catLabel.setFont(catLabel.getFont().deriveFont(Font.BOLD));
            main.add(catLabel, gbc);
            gbc.gridx++;
            gbc.weightx = 1;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            main.add(buildTextAreaScroll(ovrDocDescriptions), gbc);

            gbc.anchor = gbc.CENTER;
            gbc.gridx = 0;
            gbc.gridy++;
            gbc.gridwidth = gbc.REMAINDER;
            gbc.fill = GridBagConstraints.NONE;
            gbc.insets = new Insets(0, 0, 0, 0);
            // BROWSE never adds the button, so performSelectAction's isShowing check fails and
            // double-clicks on tModel rows do nothing there.
            if (wsStep == Type.ACCESS_POINT || wsStep == Type.WSDL) {
                main.add(select, gbc);
            }
        }

        private JScrollPane buildTextAreaScroll(JTextArea view) {
            JScrollPane pane = new JScrollPane(view, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                    ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            pane.setBorder(null);
            return pane;
        }

        private void setupTextArea(JTextArea textArea) {

            textArea.setEditable(false);
            textArea.setFocusable(false);
            textArea.setLineWrap(true);
            textArea.setWrapStyleWord(true);
            textArea.setBackground(main.getBackground());
        }

        public JComponent getPanel() {
            return main;
        }

        /**
         * Stores the tModel and template first, so the select button sends the latest pair. A null
         * tModel clears every field and disables select; otherwise the fields are filled inside
         * doProcessingDialog.
         */
        public void setResult(TModel results, BindingTemplate selected) {
            this.selected = results;
            bindingTemplate = selected;
            if (this.selected == null) {
                name.setText("");
                key.setText("");
                overviewDocURL.setText("");
                descriptions.setText("");
                ovrDocDescriptions.setText("");
                select.setEnabled(false);
            } else {
                try {
                    LisaGuiPanel.doProcessingDialog(ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.24"), UDDIBrowser.this.getPanel(), ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.25"), new ProcessingCallback() {
                        public void doCallback(Object o) throws Throwable {
                            try {
                                // Cleared again inside the callback so nothing of the previously
                                // shown tModel remains if a later read throws.
                                name.setText("");
                                key.setText("");
                                descriptions.setText("");
                                ovrDocDescriptions.setText("");
                                overviewDocURL.setText("");
                                select.setEnabled(false);

                                name.setText(TModelDetails.this.selected.getName().toString());
                                key.setText(TModelDetails.this.selected.getKey());
                                overviewDocURL.setText(TModelDetails.this.selected.getOverviewURL().toString());
                                // Select is enabled only when the overview URL text is non-empty;
                                // a null overview URL throws at toString, is reported, and leaves
                                // select disabled, while once enabled, an exception while reading
                                // descriptions leaves it enabled.
                                if (StrUtil.safeString(overviewDocURL.getText()).length() > 0) {
                                    select.setEnabled(true);
                                }

                                // Descriptions and overview descriptions use the same rule: one
                                // row per entry plus one per full 100 characters, clamped to 1 to
                                // 4, so a single 230-character entry gives 1 + 2 = 3 rows.
                                LocalizedString[] descriptions1 = TModelDetails.this.selected.getDescriptions();
                                StringBuffer descriptionBuffer = new StringBuffer();
                                int descrptRows = 0;
                                if (descriptions1 != null) {
                                    for (int i = 0; i < descriptions1.length; i++) {
                                        LocalizedString localizedString = descriptions1[i];
                                        String str = localizedString.getValue();
                                        descriptionBuffer.append(str);
                                        if (i + 1 < descriptions1.length) {
                                            descriptionBuffer.append("\n");
                                        }
                                        descrptRows++;
                                        descrptRows += (str.length() / 100);
                                    }
                                    String s = descriptionBuffer.toString();
                                    if (s.length() > 0) {
                                        descriptions.setText(s);
                                    }
                                }
                                if (descrptRows == 0) {
                                    descrptRows = 1;
                                }
                                if (descrptRows > 4) {
                                    descrptRows = 4;
                                }
                                descriptions.setRows(descrptRows);

                                LocalizedString[] ovrDocDescrpts = TModelDetails.this.selected.getOverviewDescriptions();
                                StringBuffer ovrDocDescriptionBuffer = new StringBuffer();
                                int ovrDocDescrptRows = 0;
                                if (ovrDocDescrpts != null) {
                                    for (int i = 0; i < ovrDocDescrpts.length; i++) {
                                        LocalizedString localizedString = ovrDocDescrpts[i];
                                        String str = localizedString.getValue();
                                        ovrDocDescriptionBuffer.append(str);
                                        if (i + 1 < ovrDocDescrpts.length) {
                                            ovrDocDescriptionBuffer.append("\n");
                                        }
                                        ovrDocDescrptRows++;
                                        ovrDocDescrptRows += (str.length() / 100);
                                    }
                                    String s = ovrDocDescriptionBuffer.toString();
                                    if (s.length() > 0) {
                                        ovrDocDescriptions.setText(s);
                                    }
                                }
                                if (ovrDocDescrptRows == 0) {
                                    ovrDocDescrptRows = 1;
                                }
                                if (ovrDocDescrptRows > 4) {
                                    ovrDocDescrptRows = 4;
                                }
                                ovrDocDescriptions.setRows(ovrDocDescrptRows);
                            } catch (Exception e1) {
                                LisaGuiPanel.errorMsg(getPanel(), ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.22"), ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.33"), e1);
                            }
                        }
                    });
                } catch (Throwable throwable) {
                    log.error("", throwable);
                    LisaGuiPanel.errorMsg(getPanel(), ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.22"), ModuleWS.resources.get("autogen.uddi.ui.UDDIBrowser.str.33"), throwable);
                }
            }
        }

        /**
         * Presses select only when the view is on screen, the button was added for this browser
         * type, and an overview URL has enabled it.
         */
        public void performSelectAction() {
            if (select.isShowing() && select.isEnabled()) {
                select.doClick();
            }
        }

    }

    /**
     * What setDetailsDisplay and the double-click handler need from a details view: the panel to
     * place in the details area, and the action a double-click on a results row triggers.
     */
    private static interface UDDIResultsDetails {

        public JComponent getPanel();

        public void performSelectAction();
    }
}
