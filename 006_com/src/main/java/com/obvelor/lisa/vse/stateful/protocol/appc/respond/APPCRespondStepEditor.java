/*
 * Editor with no settings: it only shows the step's help text at the top. display and save do
 * nothing, and validation always returns null.
 */
package com.obvelor.lisa.vse.stateful.protocol.appc.respond;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.FixedWidthMultiLineDisplay;
import com.obvelor.lisa.vse.ModuleVSE;

import java.awt.BorderLayout;

public class APPCRespondStepEditor extends CustomEditor
{
	@NonNls
	public static final String CLASS = "com.obvelor.lisa.vse.stateful.protocol.appc.respond.APPCRespondStepEditor";

	public APPCRespondStepEditor()
	{
		setLayout(new BorderLayout());
		add(new FixedWidthMultiLineDisplay(ModuleVSE.resources.get("APPCRespondStep.help")), BorderLayout.NORTH);
	}

	@Override
	public void display()
	{
	}

	@Override
	public String isEditorValid()
	{
		return null;
	}

	@Override
	public void save()
	{
	}
}
