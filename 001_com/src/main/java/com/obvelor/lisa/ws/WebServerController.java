/*
 * Controller for the web server step: it creates a fresh WebServerNode for the step and supplies
 * its icons, editor name and help text from the legacy resource bundle.
 */
package com.obvelor.lisa.ws;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;

import javax.swing.Icon;

/**
 * Controller for {@link WebServerNode}.
 */
public class WebServerController extends StepDelegateController<WebServerNode> {
	//  ========================================================================
	//  Statics
	//  ========================================================================

	@NonNls
	public static final String CLASS = "com.obvelor.lisa.ws.WebServerController";
	/**
	 * Read from resources once, when the class loads; WebServerEditor reuses it as its own name.
	 */
	public static final String NAME = ModuleLegacy.resources.get("ws.webserver.node.title");

	//  ========================================================================
	//  Methods
	//  ========================================================================

	/**
	 * @see com.obvelor.lisa.StepDelegateController#createImpl()
	 */
	@Override
	protected WebServerNode createImpl() {
		// Each call returns a new node with its own default settings.
		return new WebServerNode();
	}

	/**
	 * @see com.obvelor.lisa.editor.NodeController#getLargeIcon()
	 */
	public Icon getLargeIcon() {
		// Large and small icons come from two different resource keys.
		return ModuleLegacy.resources.getIcon("icon.tctree.sswebserver.lg");
	}

	/**
	 * @see com.obvelor.lisa.editor.NodeController#getSmallIcon()
	 */
	public Icon getSmallIcon() {
		return ModuleLegacy.resources.getIcon("icon.tctree.sswebserver");
	}

	public String getEditorName() {
		return NAME;
	}

	public String getHelpString() {
		// Looked up on every call rather than cached like NAME.
		return ModuleLegacy.resources.get("ws.webserver.node.help");
	}
}
