/*
 * Swing editor for the mobile target-predicate assertion. display builds the components once, then
 * loads Query, Timeout, PredicateType, MatchValue, IgnoreCase and PartialMatch from the
 * controller's custom parameters into them; save writes the widget values back under the same
 * keys. selectedPredicateType sets the matchBoolean flag, which both display and save consult, and
 * decides whether the expected value is a true/false choice or free text.
 */
package com.obvelor.lisa.mobile.test;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.AssertControllerBase;
import com.obvelor.lisa.editor.BaseAssertionEditor;
import com.obvelor.lisa.mobile.query.MobileQuery;
import com.obvelor.lisa.mobile.query.MobileSearchType;
import com.obvelor.lisa.mobile.query.WebElementPredicateType;
import com.obvelor.lisa.mobile.ui.Messages;
import com.obvelor.util.ParameterList;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.NumberFormatter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AssertMobileTargetPredicateEditor extends BaseAssertionEditor {
	
	private static final long serialVersionUID = 1;

	@NonNls
	public static final String CLASS = "com.obvelor.lisa.mobile.test.AssertMobileTargetPredicateEditor";
	
	protected static Log LOGGER = LogFactory.getLog(AssertMobileTargetPredicateEditor.class);
	private static Messages I18N = Messages.forClass(AssertMobileTargetPredicateEditor.class);
	
	private static final MobileSearchType[] SEARCH_TYPES = MobileSearchType.values();
	/**
	 * Only these five predicate types can be chosen; selectedPredicateType treats the first three
	 * as yes/no checks.
	 */
	private static final WebElementPredicateType[] SUPPORTED_TYPES = new WebElementPredicateType[]{
			WebElementPredicateType.Displayed    ,
			WebElementPredicateType.Enabled      ,
			WebElementPredicateType.Selected     , 
			WebElementPredicateType.Text         ,
			WebElementPredicateType.TagName
	};
	
	private AssertControllerBase controller;
	
	// editor components
	private JPanel editorPanel;
	private JComboBox<MobileSearchType> queryTypeCombo;
	private JTextField queryText;
	private JFormattedTextField timeoutText;
	private JComboBox<WebElementPredicateType> predicateTypeCombo;
	private JComboBox<Boolean> trueFalseCombo;
	private JTextField expressionText;
	private JCheckBox ignoreCaseCheckBox;
	private JCheckBox partialMatchCheckBox;
	
	/**
	 * True while Displayed, Enabled or Selected is chosen; decides whether MatchValue is loaded
	 * into and saved from trueFalseCombo or expressionText.
	 */
	private boolean matchBoolean = false;
	
	public void display() {
		controller = (AssertControllerBase)getController();
		
		// The components are created only on the first call; later calls just reload the parameter
		// values into the existing widgets.
		if(editorPanel == null) {
			JPanel rowPanel = new JPanel();
			rowPanel.setLayout(new BoxLayout(rowPanel, BoxLayout.PAGE_AXIS));
			
			// query string and search type
			JPanel queryPanel = new JPanel(new BorderLayout(0, 0));
			
			queryTypeCombo = new JComboBox<>(SEARCH_TYPES);
			queryPanel.add(queryTypeCombo, BorderLayout.WEST);
			
			queryText = new JTextField();
			queryPanel.add(queryText, BorderLayout.CENTER);
			
			rowPanel.add(queryPanel);
			
			// predicate type and expected value
			JPanel expressionPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
			expressionPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
			
			predicateTypeCombo = new JComboBox<>(SUPPORTED_TYPES);
			// Each selection swaps the visible value widget and updates matchBoolean.
			predicateTypeCombo.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					selectedPredicateType((WebElementPredicateType)predicateTypeCombo.getSelectedItem());
				}
			});
			expressionPanel.add(predicateTypeCombo);
			
			expressionPanel.add(new JLabel(I18N.get("equals")));
			
			trueFalseCombo = new JComboBox<>(new Boolean[]{true, false});
			trueFalseCombo.setEditable(false);
			expressionPanel.add(trueFalseCombo);
			
			JPanel expressionPanel0 = new JPanel(new BorderLayout(0, 0));
			expressionPanel0.add(expressionPanel, BorderLayout.WEST);
			
			expressionText = new JTextField();
			// Hidden at first; selectedPredicateType shows it once a non-boolean type is chosen.
			expressionText.setVisible(false);
			expressionPanel0.add(expressionText, BorderLayout.CENTER);
			
			rowPanel.add(expressionPanel0);
			
			// ignore case
			JPanel ignoreRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
			ignoreCaseCheckBox = new JCheckBox(I18N.get("ignoreCase"));
			ignoreRow.add(ignoreCaseCheckBox);
			rowPanel.add(ignoreRow);

			// partial match
			JPanel partialRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
			partialMatchCheckBox = new JCheckBox(I18N.get("partialMatch"));
			partialRow.add(partialMatchCheckBox);
			rowPanel.add(partialRow);
			
			// keep the match mode in line with the initially selected predicate type
			selectedPredicateType((WebElementPredicateType)predicateTypeCombo.getSelectedItem());
			
			// timeout
			JPanel timeoutPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
			timeoutPanel.add(new JLabel(I18N.get("timeout")));
			
			NumberFormat timeoutFormat = NumberFormat.getIntegerInstance();
			timeoutFormat.setGroupingUsed(false);
			NumberFormatter timeoutFormatter = new NumberFormatter(timeoutFormat);
			// With invalid input disallowed and grouping off, the field holds plain digits such as
			// 5000 rather than 5,000, the form Long.parseLong in the assertion accepts.
			timeoutFormatter.setAllowsInvalid(false);
			timeoutText = new JFormattedTextField(timeoutFormatter);
			timeoutText.setColumns(7);
			
			timeoutPanel.add(timeoutText);
			
			rowPanel.add(timeoutPanel);
			

			editorPanel = new JPanel(new BorderLayout());
			editorPanel.add(rowPanel, BorderLayout.NORTH);
			// The empty center panel takes the spare height, so the rows stay packed at the top.
			editorPanel.add(new JPanel(), BorderLayout.CENTER);

			setLayout(new BorderLayout());
			add(getBaseInfoEditor(controller), BorderLayout.NORTH);
			add(editorPanel, BorderLayout.CENTER);
			setBorder(BorderFactory.createEmptyBorder(4, 6, 0, 6));
		}
		
		ParameterList plist = controller.getCustomParameters();
		
		// query text and type
		String mobileQueryProp = plist.get(AssertMobileTargetPredicate.QUERY_KEY);
		if(!StringUtils.isEmpty(mobileQueryProp)) {
			MobileQuery query = new MobileQuery(mobileQueryProp);
			queryTypeCombo.setSelectedItem(query.getQueryType());
			queryText.setText(query.getQuery());
		}
		
		// timeout
		String timeout = plist.get(AssertMobileTargetPredicate.TIMEOUT_KEY);
		if(!StringUtils.isEmpty(timeout)) {
			timeoutText.setText(timeout);
		}
		
		// predicate type
		String predicateTypeProp = plist.get("PredicateType");
		if(!StringUtils.isEmpty(predicateTypeProp)) {
			// valueOf throws IllegalArgumentException for a name that is not a
			// WebElementPredicateType constant. setSelectedItem also fires the combo's action
			// listener, so matchBoolean is updated here, and this must run before MatchValue is
			// loaded below.
			predicateTypeCombo.setSelectedItem(WebElementPredicateType.valueOf(predicateTypeProp));
		}

		// match value
		String matchValue = plist.get("MatchValue");
		if(!StringUtils.isEmpty(matchValue)) {
			// When no PredicateType was stored, matchBoolean still matches whatever type the combo
			// already shows.
			if(matchBoolean) {
				// Boolean.parseBoolean gives false for any text other than a case-insensitive
				// "true".
				trueFalseCombo.setSelectedItem(Boolean.parseBoolean(matchValue));
			} else {
				expressionText.setText(matchValue);
			}
		}
		
		// ignore case
		String ignoreCase = plist.get("IgnoreCase");
		if(!StringUtils.isEmpty(ignoreCase)) {
			ignoreCaseCheckBox.setSelected(Boolean.parseBoolean(ignoreCase));
		}
		
		// partial match
		String partialMatch = plist.get("PartialMatch");
		if(!StringUtils.isEmpty(partialMatch)) {
			partialMatchCheckBox.setSelected(Boolean.parseBoolean(partialMatch));
		}
		
		getBaseInfoEditor(controller).display();
	}
	
	/**
	 * Displayed, Enabled and Selected are yes/no properties, so they get the true/false combo and
	 * disable the case and partial-match boxes; every other type uses the free-text field with
	 * both boxes enabled.
	 */
	private void selectedPredicateType(WebElementPredicateType selectedItem) {
		switch(selectedItem) {
		case Displayed: case Enabled: case Selected:
			matchBoolean = true;
			break;
		default:
			matchBoolean = false;
			break;
		}
		
		trueFalseCombo.setVisible(matchBoolean);
		expressionText.setVisible(!matchBoolean);
		ignoreCaseCheckBox.setEnabled(!matchBoolean);
		partialMatchCheckBox.setEnabled(!matchBoolean);
		doLayout();
	}

	/**
	 * Returns whatever the base info editor reports, with null meaning valid; the query, timeout
	 * and value fields add no checks.
	 */
	public String isEditorValid() {
		String msg = getBaseInfoEditor(controller).isEditorValid();
		if(msg != null) {
			return msg;
		}
		
		return msg;
	}

	public void save() {
		getBaseInfoEditor(controller).save();
		
		ParameterList plist = controller.getCustomParameters();
		
		// store query
		MobileSearchType queryType = (MobileSearchType)queryTypeCombo.getSelectedItem();
		String queryString = queryText.getText();
		MobileQuery query = new MobileQuery(queryType, queryString);
		// Type and text are joined into one MobileQuery string, the form display parses with new
		// MobileQuery(String) and the assertion reads with fromString.
		plist.setParameterValue(AssertMobileTargetPredicate.QUERY_KEY, query.toString());
		
		// store timeout
		String timeout = timeoutText.getText();
		// Stored as the raw field text; if empty, the assertion's readTimeout skips it and keeps
		// its current timeout.
		plist.setParameterValue(AssertMobileTargetPredicate.TIMEOUT_KEY, timeout);
		
		// store predicate type
		WebElementPredicateType predicateType = (WebElementPredicateType) predicateTypeCombo.getSelectedItem();
		// Stored by constant name so display can restore it with valueOf.
		plist.setParameterValue("PredicateType", predicateType.name());
		
		// store match value
		String matchValue = matchBoolean ? trueFalseCombo.getSelectedItem().toString() : expressionText.getText();
		plist.setParameterValue("MatchValue", matchValue);
		
		// store ignore case
		String ignoreCase = Boolean.toString(ignoreCaseCheckBox.isSelected());
		// Both flags are saved even when their boxes are disabled for a boolean predicate type.
		plist.setParameterValue("IgnoreCase", ignoreCase);
		
		// store partial match
		String partialMatch = Boolean.toString(partialMatchCheckBox.isSelected());
		plist.setParameterValue("PartialMatch", partialMatch);
	}

}
