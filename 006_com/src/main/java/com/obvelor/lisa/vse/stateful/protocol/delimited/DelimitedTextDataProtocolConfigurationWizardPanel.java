/*
 * Wizard page that hosts a single DelimitedTextDataProtocolEditor and links it to the protocol, so
 * the protocol's own display, save and validity checks reach the same editor. activate loads the
 * protocol's configuration into the editor and save writes it back. The header shown depends on
 * whether the configuration is on the request side.
 */
package com.obvelor.lisa.vse.stateful.protocol.delimited;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.util.swing.TextMessage;

import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.BorderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DelimitedTextDataProtocolConfigurationWizardPanel extends WizardStep
{
	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";  //$NON-NLS-1$

	private final static Logger log = LoggerFactory.getLogger(DelimitedTextDataProtocolConfigurationWizardPanel.class);

	/**
	 * Built once per class and shared by every panel instance.
	 */
	private static final TextMessage REQUEST_HEADER = new TextMessage(ModuleLegacy.resources
			.get("vse.delimited.request.header"), true);
	private static final TextMessage RESPONSE_HEADER = new TextMessage(ModuleLegacy.resources
			.get("vse.delimited.response.header"), true);
	private final DelimitedTextDataProtocol dataProtocol;

	private DelimitedTextDataProtocolEditor editor;

	public DelimitedTextDataProtocolConfigurationWizardPanel(DelimitedTextDataProtocol dataProtocol) {
		super();
		this.dataProtocol = dataProtocol;
		try {
			setLayout(new GridLayout(1, 1));
			setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
			editor = new DelimitedTextDataProtocolEditor();
			add(editor);
			// Registering the editor on the protocol replaces any editor it held before.
			dataProtocol.setEditor(editor);
		} catch (Exception e) { // frame setup
			log.error(e.getMessage(), e);
			// Setup failures are logged and then rethrown unchecked, so construction does not
			// finish with a partly built page.
			throw new RuntimeException(e.getMessage(), e);
		}

	}

	@Override
	public void activate() {
		DelimitedTextDataProtocolConfiguration config = dataProtocol.getConfig();
		editor.display(config);
	}

	@Override
	public boolean save() {
		DelimitedTextDataProtocolConfiguration config = dataProtocol.getConfig();
		// Returns whatever the editor's save reports about writing its values into the
		// configuration.
		return editor.save(config);
	}

	public Component getHeaderComponent() {
		return dataProtocol.getConfig().isRequestSide() ? REQUEST_HEADER.getComponent()
				: RESPONSE_HEADER.getComponent();
	}
}
