package com.obvelor.lisa.resultset;

import com.obvelor.lisa.annotations.Assertion;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.CheckResult;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import org.w3c.dom.Element;
import com.obvelor.lisa.test.TestEvent;

/**
 * Fires when some row of a ResultSetCache has, in the given column, a value that matches the
 * regular expression.
 */
@Assertion(
    nameKey = "rset.chkressetvalue.typeNameMsg",
    descriptionKey = "rset.chkressetvalue.typeNameMsg",
    moduleKey = "com.obvelor.lisa.core.ModuleLegacy",
    category = {},
    controller = "com.obvelor.lisa.editor.DefaultAssertController",
    editor = "com.obvelor.lisa.editor.DefaultAssertEditor"
)
public class AssertResultSetValue extends CheckResult {
    public static final String COLUMN_DESC = ModuleLegacy.resources.get("rset.chkressetvalue.columnparam");
    public static final String REGEX_DESC = ModuleLegacy.resources.get("rset.chkressetvalue.regexparam");

    private String column = "1";
    private String regEx = "";

    /** {@inheritDoc} */
    @Override
    public String getTypeName() {
        return ModuleLegacy.resources.get("rset.chkressetvalue.typeNameMsg");
    }

    /** {@inheritDoc} */
    @Override
    public ParameterList getCustomParameters() {
        ParameterList pl = new ParameterList();
        pl.addParameter(new Parameter(COLUMN_DESC, "column", column, String.class));
        pl.addParameter(new Parameter(REGEX_DESC, "regEx", regEx, String.class));
        return pl;
    }

    /** {@inheritDoc} */
    @Override
    protected boolean evaluate(TestExec ts, Object oresult) {
        if (!(oresult instanceof ResultSetCache)) {
            ts.raiseEvent(TestEvent.EVENT_TESTDEFERROR, getName(), ModuleLegacy.resources.get("rset.chkresset.notajdbcresset",
                                                                    AssertResultSetValue.class.getName()));
            return false;
        }
        ResultSetCache rsc = (ResultSetCache) oresult;
        int col = rsc.getColumnIndexFromString(ts.parseInState(column));
        if (col < 0) {
            return false;
        }
        String regex = ts.parseInState(regEx);
        for (int row = 0; row < rsc.getRowCount(); row++) {
            String v = rsc.getValue(row, col);
            if (v != null && v.matches(regex)) {
                return true;
            }
        }
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public void initialize(Element rNode) throws TestDefException {
        column = XMLUtils.findChildGetItsText(rNode, "column");
        regEx = XMLUtils.findChildGetItsText(rNode, "regEx");
    }
}
