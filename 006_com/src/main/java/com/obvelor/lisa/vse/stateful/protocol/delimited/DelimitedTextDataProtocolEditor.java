/*
 * Provides a Swing panel that edits a delimited text data protocol configuration. Five
 * payload-type radio buttons choose how the payload is split, and each choice enables only the
 * input combos it needs. display copies a configuration into the widgets. actionPerformed keeps
 * the payloadType field and the enabled states in step with the selected button. save writes the
 * widgets back, checks them through isEditorValid and then records each combo entry. Focus
 * listeners on two delimiter combos switch the text/hex delimiter-type buttons according to
 * whether the typed delimiter starts with 0x.
 */
package com.obvelor.lisa.vse.stateful.protocol.delimited;

import com.google.common.base.Strings;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.utils.LisaBrowseForStreamButton;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.protocol.delimited.helpers.DelimitedTextType;
import com.obvelor.lisa.vse.stateful.recorder.VSERecorderAction;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers itself as the action listener of all five payload-type radio buttons, so a single
 * actionPerformed handles every payload-type change.
 */
public class DelimitedTextDataProtocolEditor extends JPanel implements ActionListener {

	public static final @NonNls String copyrightNotice = "Copyright 2013 Example Vendor.  All rights reserved";

	private static final Logger log = LoggerFactory.getLogger(DelimitedTextDataProtocolEditor.class);

	/**
	 * One key per combo, each handed to its own PrefillCombo together with the LisaPrefs object,
	 * so no two combos share a key.
	 */
	private static final String NAME_VALUE_TOKEN_DELIMITER_PREFILL_KEY = "vse.delimited.name.value.token.delimiter.key";
    private static final String NAME_VALUE_DELIMITER_PREFILL_KEY = "vse.delimited.name.value.delimiter.key";
    private static final String LIST_OF_VALUES_DELIMITER_PREFILL_KEY = "vse.delimited.list.of.values.delimiter.key";
    private static final String FIXED_WIDTH_PREFILL_KEY = "vse.delimited.fixed.width.key";
    private static final String PATTERN_PREFILL_KEY = "vse.delimited.pattern.key";
    private static final String FIELD_NAMES_PATH_PREFILL_KEY = "vse.delimited.field.names.path.key";

	// ======== Gui fields ========
	private JRadioButton isNameValuePairs;

	private JRadioButton isListOfValues;

	private JRadioButton isFixedWidth;

	private JRadioButton isLineDelimited;

	private JRadioButton isRegexDelimited;

	/**
	 * The text of each combo is saved to the configuration as an unparsed string whether or not
	 * the combo is enabled.
	 */
	private PrefillCombo nameValueTokenDelimiter;

	private PrefillCombo nameValueDelimiter;

	private PrefillCombo listOfValuesDelimiter;

	private PrefillCombo fixedWidth;

	private PrefillCombo pattern;

	private PrefillCombo fieldNamesPath;

    /**
     * Shown only on the request side of a configuration; its state is saved as the string form of
     * a boolean.
     */
    private JCheckBox xmlElementsToRequestArgs;

    /**
     * Key of the selected DelimitedTextType. The constructor and actionPerformed set it through
     * setPayloadType, and display reads it straight from the configuration. save stores this
     * value, not the state of the radio buttons.
     */
    private String payloadType;

    /**
     * The text and hex buttons form their own ButtonGroup. save stores delimiterTypeText when text
     * is selected and delimiterTypeHex otherwise.
     */
    private JRadioButton isDelimiterTypeText;

    private JRadioButton isDelimiterTypeHex;

    public DelimitedTextDataProtocolEditor() {
		super();

		try {
			// Each component below is added under a string name, which this layout receives as the
			// constraint for placing it.
			this.setLayout(new ExpressionLayout("DelimitedTextDataProtocol"));
			this.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));

			isNameValuePairs = new JRadioButton(
					ModuleVSE.resources.get("DelimitedTextDataProtocolEditor.LABEL.isNameValuePairs"), false);
			isNameValuePairs.addActionListener(this);

			isListOfValues = new JRadioButton(
					ModuleVSE.resources.get("DelimitedTextDataProtocolEditor.LABEL.isListOfValues"), true);
			isListOfValues.addActionListener(this);

			isFixedWidth = new JRadioButton(
					ModuleVSE.resources.get("DelimitedTextDataProtocolEditor.LABEL.isFixedWidth"), false);
			isFixedWidth.addActionListener(this);

			isRegexDelimited = new JRadioButton(
					ModuleVSE.resources.get("DelimitedTextDataProtocolEditor.LABEL.isRegexDelimited"), false);
			isRegexDelimited.addActionListener(this);

			isLineDelimited = new JRadioButton(
					ModuleVSE.resources.get("DelimitedTextDataProtocolEditor.LABEL.isLineDelimited"), false);
            isLineDelimited.addActionListener(this);

			nameValueTokenDelimiter = new PrefillCombo(NAME_VALUE_TOKEN_DELIMITER_PREFILL_KEY, null, null, LisaPrefs.getLisaPrefsObj(), false, null);
			// When the token delimiter loses focus with name/value pairs chosen, both name/value
			// delimiters are tested. If either starts with 0x, as in 0x1F, hex is selected;
			// otherwise text is selected.
			nameValueTokenDelimiter.addFocusListener(new FocusListener() {
				@Override
				public void focusGained(FocusEvent e) {
				}

				@Override
				public void focusLost(FocusEvent e) {
					if (isNameValuePairs.isSelected()) {
						if (isHexDelimiter(nameValueDelimiter.getText())
								|| isHexDelimiter(nameValueTokenDelimiter.getText())) {
							isDelimiterTypeHex.setSelected(true);
						}
						else{
							isDelimiterTypeText.setSelected(true);
						}
					}
				}
			});

			nameValueDelimiter = new PrefillCombo(NAME_VALUE_DELIMITER_PREFILL_KEY, null, null, LisaPrefs.getLisaPrefsObj(), false, null);
			listOfValuesDelimiter = new PrefillCombo(LIST_OF_VALUES_DELIMITER_PREFILL_KEY, null, null, LisaPrefs.getLisaPrefsObj(), false, null);
			// Same rule for the list-of-values delimiter, applied only while list of values is the
			// chosen payload type.
			listOfValuesDelimiter.addFocusListener(new FocusListener() {
				@Override
				public void focusGained(FocusEvent e) {
				}

				@Override
				public void focusLost(FocusEvent e) {
					if (isListOfValues.isSelected()) {
						if (isHexDelimiter(listOfValuesDelimiter.getText())) {
							isDelimiterTypeHex.setSelected(true);
						}
						else{
							isDelimiterTypeText.setSelected(true);
						}
					}
				}
			});

			fixedWidth = new PrefillCombo(FIXED_WIDTH_PREFILL_KEY, null, null, LisaPrefs.getLisaPrefsObj(), false, null);
			pattern = new PrefillCombo(PATTERN_PREFILL_KEY, null, null, LisaPrefs.getLisaPrefsObj(), false, null);
			fieldNamesPath = new PrefillCombo(FIELD_NAMES_PATH_PREFILL_KEY, null, null, LisaPrefs.getLisaPrefsObj(), false, null);
			fieldNamesPath.addAction(ModuleVSE.resources.get("DelimitedTextDataProtocolEditor.LABEL.browseFilesystem"),
                    ModuleVSE.resources.getIcon("DelimitedTextDataProtocolEditor.icon.browse"), new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent event) {
                            // A blank result from the browse dialog leaves the current path text
                            // unchanged.
                            String fieldNamesPathStr = LisaBrowseForStreamButton.browseFilesystem(true,
                                    ModuleVSE.resources.get("DelimitedTextDataProtocolEditor.LABEL.fieldNamesPath"),
                                    null, fieldNamesPath.getComponent());
                            if (StringUtils.isNotBlank(fieldNamesPathStr)) {
                                fieldNamesPath.setText(fieldNamesPathStr);
                            }
                        }
                    });

			// Set the Payload Editor Type radio buttons
			ButtonGroup payloadTypeButtonGroup = new ButtonGroup();
			payloadTypeButtonGroup.add(isNameValuePairs);
			payloadTypeButtonGroup.add(isListOfValues);
			payloadTypeButtonGroup.add(isFixedWidth);
			payloadTypeButtonGroup.add(isRegexDelimited);
            payloadTypeButtonGroup.add(isLineDelimited);

            xmlElementsToRequestArgs = new JCheckBox(ModuleVSE.resources.get("vse.DataProtocol.Editor.LABEL_xmlElementsToRequestArgs"));
            xmlElementsToRequestArgs.setSelected(true);

            isDelimiterTypeText = new JRadioButton(
                    ModuleVSE.resources.get("DelimitedTextDataProtocolEditor.LABEL.isDelimiterTypeText"), false);
            isDelimiterTypeHex = new JRadioButton(
                    ModuleVSE.resources.get("DelimitedTextDataProtocolEditor.LABEL.isDelimiterTypeHex"), false);
            ButtonGroup delimiterTypeButtonGroup = new ButtonGroup();
            delimiterTypeButtonGroup.add(isDelimiterTypeText);
            delimiterTypeButtonGroup.add(isDelimiterTypeHex);

			add("isNameValuePairs", isNameValuePairs);
			add("isListOfValues", isListOfValues);
			add("isFixedWidth", isFixedWidth);
			add("isRegexDelimited", isRegexDelimited);
            add("isLineDelimited", isLineDelimited);
			add("nameValueTokenDelimiter", nameValueTokenDelimiter.getComponent());
			add("nameValueDelimiter", nameValueDelimiter.getComponent());
			add("listOfValuesDelimiter", listOfValuesDelimiter.getComponent());
			add("fixedWidth", fixedWidth.getComponent());
			add("pattern", pattern.getComponent());
			add("fieldNamesPathLabel", new JLabel(ModuleVSE.resources.get("DelimitedTextDataProtocolEditor.LABEL.fieldNamesPath"), SwingConstants.RIGHT));
            add("fieldNamesPath", fieldNamesPath.getComponent());
            add("xmlElementsToRequestArgs", xmlElementsToRequestArgs);
            add("delimiterTypeLabel", new JLabel(ModuleVSE.resources.get("DelimitedTextDataProtocolEditor.LABEL.delimiterType"), SwingConstants.RIGHT));
            add("isDelimiterTypeText", isDelimiterTypeText);
            add("isDelimiterTypeHex", isDelimiterTypeHex);

			/** =========================================
            * Set the default selection state of the radio buttons/fields
            *==========================================**/

			// Enable the nv field inputs
			nameValueTokenDelimiter.setEnabled(true);
			nameValueDelimiter.setEnabled(true);
			// Disable everything else
			listOfValuesDelimiter.setEnabled(false);
			fixedWidth.setEnabled(false);
			pattern.setEnabled(false);
			fieldNamesPath.setEnabled(false);

			// Check the nv pairs radio button
			isNameValuePairs.setSelected(true);
			// setSelected does not fire actionPerformed, so payloadType has to be set here to
			// match the preselected button.
			setPayloadType(DelimitedTextType.NV_PAIRS.getKey());

            // Text is the default delimiter type
            isDelimiterTypeText.setSelected(true);
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			throw new RuntimeException(ex.getMessage(), ex);
		}
	}

	/**
	 * Loads a configuration into the widgets and sets their tooltips. The combos for every payload
	 * type are filled, not only the active one, so switching type later shows their stored values.
	 */
	public void display(DelimitedTextDataProtocolConfiguration dataProtocolConfig) {
		isNameValuePairs.setToolTipText(ModuleVSE.resources.get("DelimitedTextDataProtocolEditor.TOOLTIP.isNameValuePairs"));
		isListOfValues.setToolTipText(ModuleVSE.resources.get("DelimitedTextDataProtocolEditor.TOOLTIP.isListOfValues"));
		isFixedWidth.setToolTipText(ModuleVSE.resources.get("DelimitedTextDataProtocolEditor.TOOLTIP.isFixedWidth"));
		isRegexDelimited.setToolTipText(ModuleVSE.resources.get("DelimitedTextDataProtocolEditor.TOOLTIP.isRegexDelimited"));
		isLineDelimited.setToolTipText(ModuleVSE.resources.get("DelimitedTextDataProtocolEditor.TOOLTIP.isLineDelimited"));

		nameValueTokenDelimiter.setText(dataProtocolConfig.getNameValueTokenDelimiterUnparsed());
		nameValueTokenDelimiter.setTooltipText(ModuleVSE.resources.get("DelimitedTextDataProtocolEditor.TOOLTIP.nameValueTokenDelimiter"));
		nameValueDelimiter.setText(dataProtocolConfig.getNameValueDelimiterUnparsed());
		nameValueDelimiter.setTooltipText(ModuleVSE.resources.get("DelimitedTextDataProtocolEditor.TOOLTIP.nameValueDelimiter"));
		listOfValuesDelimiter.setText(dataProtocolConfig.getListOfValuesDelimiterUnparsed());
		listOfValuesDelimiter.setTooltipText(ModuleVSE.resources.get("DelimitedTextDataProtocolEditor.TOOLTIP.listOfValuesDelimiter"));
		fixedWidth.setText(dataProtocolConfig.getFixedWidthUnparsed());
		fixedWidth.setTooltipText(ModuleVSE.resources.get("DelimitedTextDataProtocolEditor.TOOLTIP.fixedWidth"));
		pattern.setText(dataProtocolConfig.getPatternUnparsed());
		pattern.setTooltipText(ModuleVSE.resources.get("DelimitedTextDataProtocolEditor.TOOLTIP.pattern"));
        fieldNamesPath.setText(dataProtocolConfig.getFieldNamesPathUnparsed());
        fieldNamesPath.setTooltipText(ModuleVSE.resources.get("DelimitedTextDataProtocolEditor.TOOLTIP.fieldNamesPath"));
        // Enabled here for every payload type. A later radio change runs actionPerformed, which
        // disables it again when name/value pairs is chosen.
        fieldNamesPath.setEnabled(true);

		//Disable all fields by default and enable based on the payload type
        PrefillCombo[] allCombos = {nameValueTokenDelimiter, nameValueDelimiter, listOfValuesDelimiter, fixedWidth, pattern};
        payloadType = dataProtocolConfig.getPayloadTypeUnparsed();
        for (PrefillCombo allCombo : allCombos) {
            allCombo.setEnabled(false);
        }
		// Selecting a button here fires no action event and leaves payloadType as it was read from
		// the configuration above.
		switch(DelimitedTextType.getType(payloadType)) {
            case NV_PAIRS:
				isNameValuePairs.setSelected(true);
				nameValueTokenDelimiter.setEnabled(true);
				nameValueDelimiter.setEnabled(true);
				break;
            case LIST_OF_VALUES:
				isListOfValues.setSelected(true);
				listOfValuesDelimiter.setEnabled(true);
				break;
            case FIXED_WIDTH:
				isFixedWidth.setSelected(true);
				fixedWidth.setEnabled(true);
				break;
            case REGEX:
				isRegexDelimited.setSelected(true);
				pattern.setEnabled(true);
				break;
            case LINE_DELIMITED:
                isLineDelimited.setSelected(true);
                break;
        }
        xmlElementsToRequestArgs.setText(ModuleVSE.resources.get("vse.DataProtocol.Editor.LABEL_xmlElementsToRequestArgs"));
        // Boolean.valueOf yields true only for the text true, in any case, so null or any other
        // value clears the box.
        xmlElementsToRequestArgs.setSelected(Boolean.valueOf(dataProtocolConfig.getXmlElementsToRequestArgsUnparsed()));
        xmlElementsToRequestArgs.setToolTipText(ModuleVSE.resources.get("vse.DataProtocol.Editor.TIP_xmlElementsToRequestArgs"));
        xmlElementsToRequestArgs.setVisible(dataProtocolConfig.isRequestSide());

		isDelimiterTypeText.setToolTipText(ModuleVSE.resources.get("DelimitedTextDataProtocolEditor.TOOLTIP.isDelimiterTypeText"));
		isDelimiterTypeHex.setToolTipText(ModuleVSE.resources.get("DelimitedTextDataProtocolEditor.TOOLTIP.isDelimiterTypeHex"));

        // Matches the two strings that save writes. Any other value leaves the current selection,
        // which is text unless an earlier display changed it.
        switch (dataProtocolConfig.getDelimiterTypeUnparsed()) {
            case "delimiterTypeText":
				isDelimiterTypeText.setSelected(true);
                break;
            case "delimiterTypeHex":
				isDelimiterTypeHex.setSelected(true);
                break;
        }
	}

	/**
	 * Copies every widget into the configuration before validating, so the configuration holds the
	 * edited values even when false is returned. Returns true only when validation passes and
	 * every combo entry is recorded.
	 */
	public boolean save(DelimitedTextDataProtocolConfiguration dataProtocolConfig) {
		dataProtocolConfig.setNameValueTokenDelimiterUnparsed(nameValueTokenDelimiter.getText());
		dataProtocolConfig.setNameValueDelimiterUnparsed(nameValueDelimiter.getText());
		dataProtocolConfig.setListOfValuesDelimiterUnparsed(listOfValuesDelimiter.getText());
		dataProtocolConfig.setFixedWidthUnparsed(fixedWidth.getText());
		dataProtocolConfig.setPatternUnparsed(pattern.getText());
        dataProtocolConfig.setFieldNamesPathUnparsed(fieldNamesPath.getText());
        dataProtocolConfig.setXmlElementsToRequestArgsUnparsed(String.valueOf(xmlElementsToRequestArgs.isSelected()));

        dataProtocolConfig.setPayloadTypeUnparsed(payloadType);

        // Any state other than text selected is stored as hex.
        dataProtocolConfig.setDelimiterTypeUnparsed((isDelimiterTypeText.isSelected()) ? "delimiterTypeText" : "delimiterTypeHex");

        // A null message means the configuration passed every check.
        String message = this.isEditorValid(dataProtocolConfig);
		if (message == null) {
			try {
				// Entries are recorded only after validation succeeds. An exception from any of
				// them is shown in an error dialog and save reports false.
				nameValueTokenDelimiter.saveCurrentEntry();
				nameValueDelimiter.saveCurrentEntry();
				listOfValuesDelimiter.saveCurrentEntry();
				fixedWidth.saveCurrentEntry();
				pattern.saveCurrentEntry();
				fieldNamesPath.saveCurrentEntry();
			} catch (Exception e) {
				LisaGuiPanel.errorMsg(this, VSERecorderAction.TITLE, e.getMessage(), e);
				return false;
			}
		} else {
			// The validation message is shown to the user, and the configuration keeps the values
			// already copied into it.
			LisaGuiPanel.errorMsg(this, VSERecorderAction.TITLE, message);
			return false;
		}
		return true;
	}

	/**
	 * Returns null when valid, otherwise the localized message for the first failed check. Each
	 * type requires only its own fields. For example, name/value pairs with a token delimiter of &
	 * and an empty name/value delimiter returns the nvPairs message. LINE_DELIMITED requires no
	 * field.
	 */
	public String isEditorValid(DelimitedTextDataProtocolConfiguration config) {
		switch(DelimitedTextType.getType(config.getPayloadTypeUnparsed())) {
            case NV_PAIRS:
				if (StrUtil.isEmpty(config.getNameValueTokenDelimiterUnparsed())
                        || StrUtil.isEmpty(config.getNameValueDelimiterUnparsed())) {
                    return ModuleVSE.resources.get("DelimitedTextDataProtocolEditor.VALIDATION.nvPairs");
                }
				break;
            case LIST_OF_VALUES:
				if (StrUtil.isEmpty(config.getListOfValuesDelimiterUnparsed())) {
                    return ModuleVSE.resources.get("DelimitedTextDataProtocolEditor.VALIDATION.listOfValues");
                }
				break;
            case FIXED_WIDTH:
				if (StrUtil.isEmpty(config.getFixedWidthUnparsed())) {
                    return ModuleVSE.resources.get("DelimitedTextDataProtocolEditor.VALIDATION.fixedWidth");
                }
				break;
            case REGEX:
				if (StrUtil.isEmpty(config.getPatternUnparsed())) {
                    return ModuleVSE.resources.get("DelimitedTextDataProtocolEditor.VALIDATION.regex");
                }
				break;
        }
        // A non-blank field-names path must name something that exists on disk. A whitespace-only
        // path skips this check, while a path that does not exist fails even when the payload-type
        // check passed.
        if (StringUtils.isNotBlank(config.getFieldNamesPathUnparsed())) {
            File fieldNamesPathFile = new File(config.getFieldNamesPathUnparsed());
            if (!fieldNamesPathFile.exists()) {
                return ModuleVSE.resources.get("DelimitedTextDataProtocolEditor.VALIDATION.fieldNamesPath");
            }
        }
		return null;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		if (isNameValuePairs.isSelected()) {
			setPayloadType(DelimitedTextType.NV_PAIRS.getKey());
			nameValueTokenDelimiter.setEnabled(true);
			nameValueDelimiter.setEnabled(true);
			listOfValuesDelimiter.setEnabled(false);
			fixedWidth.setEnabled(false);
			pattern.setEnabled(false);
			fieldNamesPath.setEnabled(false);
		} else if (isListOfValues.isSelected()) {
			setPayloadType(DelimitedTextType.LIST_OF_VALUES.getKey());
			nameValueTokenDelimiter.setEnabled(false);
			nameValueDelimiter.setEnabled(false);
			listOfValuesDelimiter.setEnabled(true);
			fixedWidth.setEnabled(false);
			pattern.setEnabled(false);
            fieldNamesPath.setEnabled(true);
		} else if (isFixedWidth.isSelected()) {
			setPayloadType(DelimitedTextType.FIXED_WIDTH.getKey());
			nameValueTokenDelimiter.setEnabled(false);
			nameValueDelimiter.setEnabled(false);
			listOfValuesDelimiter.setEnabled(false);
			fixedWidth.setEnabled(true);
			pattern.setEnabled(false);
            fieldNamesPath.setEnabled(true);
		} else if (isRegexDelimited.isSelected()) {
			setPayloadType(DelimitedTextType.REGEX.getKey());
			nameValueTokenDelimiter.setEnabled(false);
			nameValueDelimiter.setEnabled(false);
			listOfValuesDelimiter.setEnabled(false);
			fixedWidth.setEnabled(false);
			pattern.setEnabled(true);
            fieldNamesPath.setEnabled(true);
        } else if (isLineDelimited.isSelected()) {
            setPayloadType(DelimitedTextType.LINE_DELIMITED.getKey());
            nameValueTokenDelimiter.setEnabled(false);
            nameValueDelimiter.setEnabled(false);
            listOfValuesDelimiter.setEnabled(false);
            fixedWidth.setEnabled(false);
            pattern.setEnabled(false);
            fieldNamesPath.setEnabled(true);
        }
	}

	/**
	 * The only writer of payloadType apart from display, which assigns the field directly from the
	 * configuration.
	 */
	private void setPayloadType(String payloadType) {
		this.payloadType = payloadType;
	}

    /**
     * True only for a non-empty string that begins with 0x in either case: 0x1F and 0X1F pass, but
     * 1F, an empty string and null do not. Only the prefix is checked, so 0xZZ also counts as hex.
     */
    private boolean isHexDelimiter(String delimiter) {
        return !Strings.isNullOrEmpty(delimiter) && delimiter.toUpperCase().startsWith("0X");
    }
}
