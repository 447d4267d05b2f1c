/*
 * Answers whether a UI feature, named by a string id, is enabled. Most ids need both the virtual
 * service bundle from FeatureMatrix and a permission of the current user; open actions are also
 * allowed outright in the edition flagged IS_VSE_EDITION, a few ids are always enabled, and
 * unknown ids are disabled.
 */
package com.obvelor.lisa.auth;

import com.obvelor.lisa.FeatureMatrix;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaSecurityManager;

public enum PolicyDecisionPoint implements IPolicyDecisionPoint {
    /**
     * The single constant makes one shared instance.
     */
    INSTANCE;

    @Override public boolean isEnabled(final String id) {
        // Read afresh on each call; only the open cases use it.
        final boolean IS_VSE_EDITION = Environment.getEdition() == 6;
        switch (id) {
        case "newVSIScratch":
        case "newVSIScratchProjMenuItem":
        case "newVSIProjMenu":
        case "newVSIWSDLProjMenuItem":
        case "newVSIWADLProjMenuItem":
        case "newVSILayer7ProjMenuItem":
        case "newVSIRRProjMenuItem":
        case "newVSIPCAPProjMenuItem":
        case "newVSIRecordProjMenuItem":
        case "newVSIFromWSDL":
        case "newVSIRAMLProjMenuItem":
        case "newVSIFromRAML":
        case "newVSIFromWADL":
        case "newVSISwaggerProjMenuItem":
        case "newVSIFromSwagger":
        case "newVSIFromLayer7WSDL":
        case "newVSIRRPair":
        case "newVSIRecording":
        case "project.menu.new.vsi":
        case "menu.filenew.vsi":
            // All these creation ids share one rule: the bundle plus the NEW_VSI permission.
            return FeatureMatrix.hasVseBundle()
                && LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_VSI, false);
        case "newVSM":
        case "newVSMProject":
            return FeatureMatrix.hasVseBundle()
                && LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_VSM, false);
        case "openVSI":
        case "combineSIProjMenuItem":
            // Since && binds tighter than ||, this edition enables these ids whatever the bundle
            // or permission.
            return IS_VSE_EDITION
                || FeatureMatrix.hasVseBundle()
                    && LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.VIEW_VSI, false);
        case "openVSM":
            return IS_VSE_EDITION
                || FeatureMatrix.hasVseBundle()
                    && LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.VIEW_VSM, false);
        case "deployVSE":
            return FeatureMatrix.hasVseBundle()
                && LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.VSE_SERVICE_DEPLOYMENT, false);
        case "PFUI":
            return FeatureMatrix.canPathfinder()
                && LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.PATHFINDER_ADMINISTRATION,
                    false);
        // These ids are enabled for any user without a licence check.
        case "wsdlBundler":
        case "bubba":
            return true;
        case "createBaselineFromVsMar":
            return Environment.isL2w();
        // Any id not listed, including a misspelt one, is disabled.
        default:
            return false;
        }
    }
}
