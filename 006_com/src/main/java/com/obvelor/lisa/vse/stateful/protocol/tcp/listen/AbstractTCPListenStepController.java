/*
 * Supplies the editor name, help text and icons shared by TCP listen step controllers, all looked
 * up once from ModuleLegacy resources, and adds the three current-transaction property names to
 * the set of properties the step reports.
 */
package com.obvelor.lisa.vse.stateful.protocol.tcp.listen;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;

import java.util.Collection;

import javax.swing.Icon;

public abstract class AbstractTCPListenStepController<K extends TCPListenStep>
		extends StepDelegateController<K> {
	@NonNls
	private static final String EDITOR_NAME = "TCPListenStepEditor";
	private static final String HELP_STRING = ModuleLegacy.resources.get(
			"gui.help.editor.nodes.tcplistenstep", new String[0]);

	@Override
	public String getHelpString() {
		return HELP_STRING;
	}

	@Override
	public Icon getLargeIcon() {
		return ModuleLegacy.resources.getIcon("icon.tctree.vse.lg",
				new Object[0]);
	}

	@Override
	public Icon getSmallIcon() {
		return ModuleLegacy.resources.getIcon("icon.tctree.vse", new Object[0]);
	}

	@Override
	public String getEditorName() {
		return AbstractTCPListenStepController.EDITOR_NAME;
	}

	@Override
	public void subFillPropsSet(Collection<String> c) {
		super.subFillPropsSet(c);
		// These keys match the state names TCPListenStep fills after a request arrives; super runs
		// first so the inherited names stay in the collection.
		c.add("lisa.vse.tcp.current.transaction");
		c.add("lisa.vse.tcp.current.transaction.body");
		c.add("lisa.vse.tcp.current.transaction.raw");
	}

}
