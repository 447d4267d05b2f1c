/*
 * Controller for CaseResponseSelectorStep that supplies the editor name and localized help text;
 * createImpl puts the controller into quiet mode before returning a new step with compressed
 * storage on and no entries.
 */
package com.obvelor.lisa.vse;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;

public class CaseResponseSelectorController extends SwitchCaseStepController<CaseResponseSelectorStep> {
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.vse.CaseResponseSelectorController";
    
    public String getEditorName() {
        return CaseResponseSelectorStep.NAME;
    }
    
    public String getHelpString() {
        return ModuleLegacy.resources.get("gui.help.editor.nodes.crss", new String[] {
        });
    }    

    protected CaseResponseSelectorStep createImpl() {
        setQuiet(true);
		return new CaseResponseSelectorStep();
    }
}
