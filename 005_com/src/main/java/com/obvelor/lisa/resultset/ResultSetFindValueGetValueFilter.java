package com.obvelor.lisa.resultset;

import com.obvelor.lisa.annotations.Filter;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.FilterBaseImpl;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import org.w3c.dom.Element;

/**
 * Finds the first row of a ResultSetCache whose column matches a regular expression and
 * sets the value of another column of that row as a State value.
 */
@Filter(
    nameKey = "rset.findvgetvfilter.titleMsg",
    descriptionKey = "rset.findvgetvfilter.titleMsg",
    moduleKey = "com.obvelor.lisa.core.ModuleLegacy",
    category = {},
    controller = "com.obvelor.lisa.editor.FilterController",
    editor = "com.obvelor.lisa.editor.DefaultFilterEditor"
)
public class ResultSetFindValueGetValueFilter extends FilterBaseImpl {
    @NonNls
    public static String COL_PARAM = "col";
    public static String COL_PARAM_DESC = ModuleLegacy.resources.get("rset.findvgetvfilter.colparam");
    @NonNls
    public static String GETCOL_PARAM = "getCol";
    public static String GETCOL_PARAM_DESC = ModuleLegacy.resources.get("rset.findvgetvfilter.getcolparam");
    @NonNls
    public static String EXPRESSION_PARAM = "expression";
    public static String EXPRESSION_PARAM_DESC = ModuleLegacy.resources.get("rset.findvgetvfilter.expressionparam");

    private String col;
    private String getCol;
    private String expression;
    private String prop;

    /** {@inheritDoc} */
    @Override
    public String getTypeName() {
        return ModuleLegacy.resources.get("rset.findvgetvfilter.titleMsg");
    }

    /** {@inheritDoc} */
    @Override
    public ParameterList getParameters() {
        ParameterList p = new ParameterList();
        p.addParameter(new Parameter(COL_PARAM_DESC, COL_PARAM, col, String.class));
        p.addParameter(new Parameter(GETCOL_PARAM_DESC, GETCOL_PARAM, getCol, String.class));
        p.addParameter(new Parameter(EXPRESSION_PARAM_DESC, EXPRESSION_PARAM, expression, String.class));
        p.addParameter(new Parameter(PROP_PARAM_DESC, "prop", prop, TestExec.PROPERTY_PARAM_TYPE));
        return p;
    }

    /** {@inheritDoc} */
    @Override
    public void initialize(Element e) throws TestDefException {
        col = XMLUtils.getAttributeOrChildText(e, COL_PARAM);
        getCol = XMLUtils.getAttributeOrChildText(e, GETCOL_PARAM);
        expression = XMLUtils.getAttributeOrChildText(e, EXPRESSION_PARAM);
        prop = XMLUtils.getAttributeOrChildText(e, "prop");
        setThreadSafe(true);
    }

    /** {@inheritDoc} */
    @Override
    public boolean subPreFilter(TestExec ts) throws TestRunException {
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public boolean subPostFilter(TestExec ts) throws TestRunException {
        String v = "";
        if (getValueToFilter(ts) instanceof ResultSetCache) {
            ResultSetCache rsc = (ResultSetCache) getValueToFilter(ts);
            int findCol = rsc.getColumnIndexFromString(ts.parseInState(col));
            int useCol = rsc.getColumnIndexFromString(ts.parseInState(getCol));
            String regex = ts.parseInState(expression);
            for (int row = 0; findCol >= 0 && useCol >= 0 && row < rsc.getRowCount(); row++) {
                String found = rsc.getValue(row, findCol);
                if (found != null && found.matches(regex)) {
                    v = rsc.getValue(row, useCol);
                    break;
                }
            }
        }
        ts.setStateValue(prop, v == null ? "" : v);
        return false;
    }
}
