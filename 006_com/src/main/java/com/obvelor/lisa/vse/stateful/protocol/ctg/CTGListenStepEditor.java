/*
 * Edits a CTG listen step's configuration in a Swing form whose components are placed in named
 * slots of an ExpressionLayout. display builds the components through setup on its first call,
 * swaps in a fresh connection panel each time, and copies the configuration into the fields.
 * isEditorValid checks the connection panel, the version text and the on-error node in that order
 * and returns the first failure message. save writes the fields back into the step and its
 * configuration. The locale choices come from a static array that wraps every locale the JVM
 * reports.
 */
package com.obvelor.lisa.vse.stateful.protocol.ctg;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.controls.LisaLabel;
import com.obvelor.util.swing.layouts.ExpressionLayout;
import com.obvelor.util.versioneddata.Version;

import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

public final class CTGListenStepEditor extends CustomEditor {
	
	/**
	 * Copyright.
	 */
	@NonNls
	public	static final	String	copyrightNotice	=
		"Copyright 2013 CA, Inc.  All rights reserved";

	/**
	 * Qualified class name.
	 */
	@NonNls
	public	static final	String	CLASS	=
		"com.obvelor.lisa.vse.stateful.protocol.ctg.CTGListenStepEditor";

	/**
	 * Preference key.
	 */
	@NonNls
    private	static final	String		VERSION_PREF_KEY	=
    	"lisa.vse.ctg.wire.version";

	/**
	 * Default versions to show.
	 */
	@NonNls
    private	static final	String[]	DEFAULT_VERSIONS	= new String[] {
        "7.2.0", "7.1.0", "7.0.1", "7.0.0", "6.1.1", "6.1.0",
        "5.0.1", "4.1.0", "4.0.0"
    };

	/**
	 * Locale wrappers.
	 * 
	 **/
	private	static final	Wrapper[]	LOCALES;

	static {
		// Each locale is wrapped so the combo box shows its display name in the default locale;
		// the array keeps the order of Locale.getAvailableLocales.
		Locale[] locs = Locale.getAvailableLocales();
		int	len = locs.length;

		LOCALES	= new Wrapper[len];

		for (int i = 0; i < len; i++) {
			LOCALES[i]	= new Wrapper(locs[i]);
		}
	}

	/**
	 * Replaced on every display call, so it always refers to the panel currently added; it stays
	 * null until the first display, which is why isEditorValid and save test it.
	 */
	private CTGConnectionPanel	connectionPanel;
	private PrefillCombo		version;
	private	JComboBox<Wrapper>	locale;
	private	JTextField			jvmText;
	private JTextField			serverClass;
	private	JTextField			clientAppId;
	private	JCheckBox			hasSecurity;
	private	JCheckBox			enablePing;
	private	JCheckBox			outputAsXML;
	private NodeListDropdown	onExceptionStep;

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.obvelor.lisa.editor.CustomEditor#display()
	 **/
	@Override
	public void display() {
		// setup assigns this checkbox first, so a non-null value shows that every component
		// already exists and setup must not run twice.
		if (outputAsXML == null)	setup();

		CTGListenStepController	ctrl	= (CTGListenStepController)getController();
		TestExec				exec	= ctrl.getTestCaseInfo().getTestExec();
		CTGListenStep			step	= ctrl.getStep();
		CTGConfiguration		cfg		= step.getConfiguration();
		Locale					l		= cfg.getLocale();
		Wrapper					defLocale = null;

		// Matching uses Locale.equals; if the configuration has no locale or one the JVM does not
		// list, defLocale stays null and the combo ends with no selection.
		for (Wrapper wrapper : LOCALES) {
			if (wrapper.getLocale().equals(l)) {
				defLocale	= wrapper;
				break;
			}
		}

		// The old panel is removed before a new one is bound to the current configuration, so the
		// "cnxnPanel" slot holds only one panel.
		if (connectionPanel != null)	remove(connectionPanel);

		connectionPanel	= new CTGConnectionPanel(exec, step.getConfiguration(), false);
		add("cnxnPanel", connectionPanel);
		connectionPanel.activate();
		// Text fields get the unparsed values so property references stay as typed, while the two
		// checkboxes show values parsed against the test exec.
		version.setText(cfg.getVersionUnparsed());
		locale.setSelectedItem(defLocale);
		jvmText.setText(cfg.getJVMTextUnparsed());
		serverClass.setText(cfg.getServerClassUnparsed());
		clientAppId.setText(cfg.getClientAppIdUnparsed());
		hasSecurity.setSelected(cfg.hasSecurityParsed(exec));
		enablePing.setSelected(cfg.isPingEnabledParsed(exec));
		// The checkbox is the inverse of the step's output-as-object flag, and save inverts it
		// back.
		outputAsXML.setSelected(!step.isOutputAsObject());
		onExceptionStep.setList(ctrl.getTestCaseInfo().getNodes());
		onExceptionStep.setCurrElement(StrUtil.safeString(step.getOnError()));
	}

	/**
	 * This method initializes components.
	 */
	private void setup() {
		// Every add call below names a slot of this layout, and the slot names must match those
		// the layout defines.
		setLayout(new ExpressionLayout("CTGListenStepEditor"));

		outputAsXML			= new JCheckBox(ModuleVSE.resources.get("HttpListenStepEditor.Label.Output.XML"));
		onExceptionStep		= new NodeListDropdown(false, true);
		// The version combo offers DEFAULT_VERSIONS and entries remembered under VERSION_PREF_KEY;
		// save adds each saved value to those remembered entries.
		version				= new PrefillCombo(VERSION_PREF_KEY, System.getProperties(), DEFAULT_VERSIONS, LisaPrefs.getLisaPrefsObj(), true, null);
		locale				= new JComboBox<Wrapper>(LOCALES);
		jvmText				= new JTextField(16);
		serverClass			= new JTextField(16);
		clientAppId			= new JTextField(16);
		hasSecurity			= new JCheckBox(ModuleVSE.resources.get("CTGListenStepEditor.Has.Security"));
		enablePing			= new JCheckBox(ModuleVSE.resources.get("CTGListenStepEditor.Enable.Ping"));

		add("serverLabel", new JLabel(ModuleVSE.resources.get("CTGListenStepEditor.Server.Info")));
		add("serverLine", new JSeparator());
		add("versionLabel", new LisaLabel(ModuleVSE.resources.get("CTGListenStepEditor.Protocol.Version")));
		add("version", version.getComponent());
		add("localeLabel", new LisaLabel(ModuleVSE.resources.get("CTGListenStepEditor.Locale")));
		add("locale", locale);
		add("jvmTextLabel", new LisaLabel(ModuleVSE.resources.get("CTGListenStepEditor.JVM.Text")));
		add("jvmText", jvmText);
		add("scLabel", new LisaLabel(ModuleVSE.resources.get("CTGListenStepEditor.Server.Class")));
		add("sc", serverClass);
		add("clientAppIdLabel", new LisaLabel(ModuleVSE.resources.get("CTGListenStepEditor.Client.App.ID")));
		add("clientAppId", clientAppId);
		add("hasSecurity", hasSecurity);
		add("enablePing", enablePing);
		add("otherLabel", new JLabel(ModuleVSE.resources.get("CTGListenStepEditor.Other")));
		add("otherLine", new JSeparator());
		add("outputAsXML", outputAsXML);
		add("oeLabel", new LisaLabel(ModuleVSE.resources.get("HttpListenStepEditor.Label.Env.Error")));
		add("oe", onExceptionStep);

		// Leaves a four-pixel margin on the top, left and bottom, with none on the right.
		setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 0));
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.obvelor.lisa.editor.CustomEditor#isEditorValid()
	 **/
	@Override
	public String isEditorValid() {
		// A null result means valid. For example, "7.2.0" passes the Version parse, a blank text
		// yields the bad-version message, and text that TestExec.hasState reports as holding a
		// state reference skips the parse, because it resolves only at run time.
		String msg	= null;

		if (connectionPanel != null)	msg	= connectionPanel.save(null);

		if (msg == null) {
			String	txt	= version.getText();

			if (StrUtil.isEmpty(txt)) {
				msg	= ModuleVSE.resources.get("CTGListenStepEditor.bad.version");
			} else if (!TestExec.hasState(txt)) {
				try {
					// The Version object is built only to prove the text parses; any Throwable
					// from it counts as a bad version.
					new Version(txt.trim());
				} catch (Throwable th) {
					msg	= ModuleVSE.resources.get("CTGListenStepEditor.bad.version");
				}
			}
		}

        if (msg == null && 
                !onExceptionStep.isNodeValid()) {
            msg = ModuleVSE.resources.get("HttpListenStepEditor.Validation.Exception.Step");
        }

		return msg;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.obvelor.lisa.editor.CustomEditor#save()
	 **/
	@Override
	public void save() {
		// The connection panel saves first and its message is ignored here, because validation
		// already reported it. Booleans go into the configuration as the strings "true" or
		// "false", and blank text fields are stored as null.
		CTGListenStepController	ctrl	= (CTGListenStepController)getController();
		CTGListenStep			step	= ctrl.getStep();
		CTGConfiguration		cfg		= step.getConfiguration();
        String					vrs		= version.getText().trim();
        Wrapper					w		= (Wrapper)locale.getSelectedItem();

		if (connectionPanel != null)	connectionPanel.save(null);

		cfg.setVersionUnparsed(vrs);
		cfg.setLocale(w == null ? null : w.getLocale());
		cfg.setJVMTextUnparsed(normalize(jvmText));
		cfg.setServerClassUnparsed(normalize(serverClass));
		cfg.setClientAppIdUnparsed(normalize(clientAppId));
		cfg.setHasSecurityUnparsed(Boolean.toString(hasSecurity.isSelected()));
		cfg.setEnablePingUnparsed(Boolean.toString(enablePing.isSelected()));
		step.setOutputAsObject(!outputAsXML.isSelected());
        step.setOnError(onExceptionStep.getCurrentNodeName());
		// Runs after the configuration is written, so the combo remembers exactly the trimmed
		// value that was stored.
		version.saveThisEntry(vrs);
	}

	/**
	 * Trims the text and turns a blank result into null, so "  " becomes null and " abc " becomes
	 * "abc".
	 */
	private String normalize(JTextField field) {
		String	val = field.getText().trim();

		return val.length() == 0 ? null : val;
	}

	/**
	 * Gives the combo box a readable label for each locale; display matches wrappers through their
	 * Locale, not through the wrapper itself.
	 */
	private final static class Wrapper {
		private Locale	locale;

		Wrapper(Locale locale) {
			this.locale	= locale;
		}

		Locale getLocale() {
			return locale;
		}

		@Override
		public String toString() {
			return locale.getDisplayName();
		}
	}
}
