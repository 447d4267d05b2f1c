package com.obvelor.lisa.web;

import com.obvelor.lisa.annotations.Filter;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.FilterParseOutByExpression;

/**
 * Web flavour of the parse-out-by-expression filter, edited against the
 * rendered HTML view.
 *
 */
@Filter(
    moduleKey = "com.obvelor.lisa.core.ModuleCore"
    , nameKey = "autogen.web.FilterParseWebProps.str.0"
    , descriptionKey = "autogen.web.FilterParseWebProps.str.1"
    , category = { "html", "html_favorites" }
    , controller = "com.obvelor.lisa.web.FilterParseTextPropsController"
    , editor = "com.obvelor.lisa.web.FilterParseWebPropsEditor"
)
public class FilterParseWebProps extends FilterParseOutByExpression {
    /**
     * Localized display name of this filter type
     *
     * @see com.obvelor.lisa.test.FilterInterface#getTypeName()
     */
    public String getTypeName() {
        // The name comes from ModuleLegacy resources, while the filter is registered under the
        // core module key.
        return ModuleLegacy.resources.get("editor.tc.webparsefilter.node.name");
    }
}
