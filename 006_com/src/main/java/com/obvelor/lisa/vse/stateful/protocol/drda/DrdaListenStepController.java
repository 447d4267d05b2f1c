/*
 * Connects the DRDA listen step to the editor framework by supplying its help text, its large and
 * small tree icons, the editor name and new DrdaListenStep instances.
 */
package com.obvelor.lisa.vse.stateful.protocol.drda;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.vse.stateful.protocol.tcp.listen.AbstractTCPListenStepController;

import javax.swing.Icon;

/**
 * The Class DrdaListenStepController.
 */
public class DrdaListenStepController extends AbstractTCPListenStepController<DrdaListenStep>
{
	
	/** The Constant CLASS. */
	@NonNls
	public static final String CLASS = "com.obvelor.lisa.vse.stateful.protocol.drda.DrdaListenStepController";
	
	/** The Constant EDITOR_NAME. */
	@NonNls
	private static final String EDITOR_NAME = "DrdaListenStepEditor";
		
	/** The Constant HELP_STRING. */
	private static final String HELP_STRING = ModuleLegacy.resources.get("gui.help.editor.nodes.drda.listen.step", new String[0]);
	

	@Override
	public String getHelpString()
	{
		return HELP_STRING;
	}
	
	
	@Override
	public Icon getLargeIcon()
	{
		return ModuleLegacy.resources.getIcon("icon.tctree.vse.lg", new Object[0]);
	}


	@Override
	public Icon getSmallIcon()
	{
		return ModuleLegacy.resources.getIcon("icon.tctree.vse", new Object[0]);
	}


	@Override
	protected DrdaListenStep createImpl()
	{
		// The step comes from the no-argument constructor, so its addresses and delimiter stay
		// unset until initialize or the editor's save fills them; think time is set to zero on
		// both bounds and this controller is set as the next node before the step is returned.
		DrdaListenStep step = new DrdaListenStep() ;
		setThinkTime(0, 0);
		setNextNode(this) ;
		return step ;
	}
	

	@Override
	public String getEditorName()
	{
		return EDITOR_NAME;
	}
	

}
