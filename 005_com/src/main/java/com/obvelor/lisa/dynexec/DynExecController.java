package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.core.ModuleLegacy;

/**
 * Names shared by the editors of dynamic Java execution.
 */
public class DynExecController {

	public static final String NAME = ModuleLegacy.resources.get("dynexec.controller.title");
}
