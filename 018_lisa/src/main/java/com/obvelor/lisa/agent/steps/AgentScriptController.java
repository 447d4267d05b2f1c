/*
 * Connects the agent script step to the editor framework: it creates AgentScriptNode steps,
 * supplies the legacy script-node icons and this module's help text, and names
 * AgentScriptNode.NAME as its editor.
 */
package com.obvelor.lisa.agent.steps;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.agent.pfcorebridge.ModulePFCoreBridge;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.FilterController;
import com.obvelor.lisa.editor.FullTypeExplain;

import java.util.Collection;

import javax.swing.Icon;

public class AgentScriptController extends StepDelegateController<AgentScriptNode> {

	@NonNls
	public static final String CLASS = "com.obvelor.lisa.agent.steps.AgentScriptController";

	public AgentScriptController() {
	}

	public Icon getSmallIcon() {
		return ModuleLegacy.resources.getIcon("icon.tctree.jsnode");
	}

	public Icon getLargeIcon() {
		return ModuleLegacy.resources.getIcon("icon.tctree.jsnode.lg");
	}

    @Override
	protected AgentScriptNode createImpl() {
		// Each new node starts with the constructor defaults: the sample script, an empty agent id
		// and onError "abort".
		return new AgentScriptNode();
	}

	public String getHelpString() {
		return ModulePFCoreBridge.resources.get("agent.steps.AgentScriptController.help");
	}

	public Collection<FullTypeExplain> getFavoriteFilters() {
		// Returns the shared static collection itself rather than a per-controller list.
		return FilterController.otherFavorites;
	}

	public String getEditorName() {
		return AgentScriptNode.NAME;
	}
}
