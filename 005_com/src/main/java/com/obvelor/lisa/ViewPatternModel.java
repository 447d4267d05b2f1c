package com.obvelor.lisa;

import com.obvelor.lisa.core.ModuleLegacy;

/**
 * Texts shared by the views of string patterns.
 */
public class ViewPatternModel {

    public static final String PATTERN_HELPER_TEXT = ModuleLegacy.resources.get("viewpatternmodel.helper.text");

}
