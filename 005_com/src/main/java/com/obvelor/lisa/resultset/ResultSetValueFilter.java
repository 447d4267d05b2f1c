/*
 * After a step runs, copies one cell of a ResultSetCache result into a named state property.
 * initialize reads the column, row and target property from XML, and the pre-step hook does
 * nothing. The post-step hook resolves the column (which may hold state references) to an index,
 * reads the cell and stores it in the property. The property is set to an empty string when the
 * result isn't a result set, when the cell is null or when an index is out of range. Any other
 * exception becomes a TestRunException.
 */
package com.obvelor.lisa.resultset;

import com.obvelor.lisa.annotations.Filter;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.processors.persistence.TestObjectStatus;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.FilterBaseImpl;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * This Filter pulls a value out of a ResultSetCache and sets that value to
 * be a State value at runtime.
 *
 */

@Filter(
    nameKey = "rset.valuefilter.typeNameMsg", 
    descriptionKey = "rset.valuefilter.typeNameMsg",
    moduleKey = "com.obvelor.lisa.core.ModuleLegacy",
    category = {},
    controller = "com.obvelor.lisa.editor.FilterController",
    editor = "com.obvelor.lisa.editor.DefaultFilterEditor",
    status = TestObjectStatus.ARCHIVED
)
public class ResultSetValueFilter extends FilterBaseImpl {

    private static Log cat = LogFactory.getLog("com.obvelor.lisa.resultset.ResultSetValueFilter");
    
    // These keys serve both as XML attribute or child names in initialize and as parameter keys in
    // getParameters.
    @NonNls
    public static String ROW_PARAM = "row";
    public static String ROW_PARAM_DESC = ModuleLegacy.resources.get("rset.valuefilter.rowparam");
    @NonNls
    public static String COL_PARAM = "col";
    public static String COL_PARAM_DESC = ModuleLegacy.resources.get("rset.valuefilter.colparam");
    
    // Row index; 0 is also the default that initialize passes when the row text is missing.
    private int row;
    // This default is replaced by whatever initialize reads.
    private String col = "1";
    private String prop;
    private static final String TYPENAME = 
    	ModuleLegacy.resources.get("rset.valuefilter.typeNameMsg");

    /** {@inheritDoc} */
    @Override
    public String getTypeName() {
        return TYPENAME;
    }

    /**
     * Set row.
     * @param row
     */
    public void setRow(int row) {
        this.row = row;
    }

    /**
     * Set the property name.
     * @param prop
     */
    public void setProp(String prop) {
        this.prop = prop;
    }

    /** {@inheritDoc} */
    @Override
    public ParameterList getParameters() {
        ParameterList p = new ParameterList();
        p.addParameter(new Parameter(COL_PARAM_DESC,
                                     COL_PARAM, col,
                                     String.class));
        p.addParameter(new Parameter(ROW_PARAM_DESC,
                                     ROW_PARAM, String.valueOf(row),
                                     Integer.class));
        // The literal "prop" must match the name read in initialize.
        p.addParameter(new Parameter(PROP_PARAM_DESC,
                                     "prop", prop,
                                     TestExec.PROPERTY_PARAM_TYPE));
        return p;
    }

    /**
     * Parse out of the element.
     * @param e root of module
     * @exception com.obvelor.lisa.test.TestDefException bad config
     */
    @Override
    public void initialize(Element e) throws TestDefException {
        col = XMLUtils.getAttributeOrChildText(e, COL_PARAM);
        String r = XMLUtils.getAttributeOrChildText(e, ROW_PARAM);
        // The row text is converted with 0 as the fallback. Unlike the column, it is not parsed
        // for state references at run time.
        row = TestExec.convertStateInt(r, 0);
        prop = XMLUtils.getAttributeOrChildText(e, "prop");
        // Only the column is mandatory. A missing row or prop does not stop initialization.
        if (col == null || col.length() == 0) {
            throw new TestDefException(ModuleLegacy.resources.get("rset.valuefilter.needcol"), null);
        }
        // Reached only after the column check passes.
        setThreadSafe(true);
    }

    /** {@inheritDoc} */
    @Override
    public boolean subPreFilter(TestExec ts) throws TestRunException {
        // No work happens before the step; all extraction happens in subPostFilter.
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public boolean subPostFilter(TestExec ts) throws TestRunException {
        try {
            // Writing an empty string stops an earlier run's value from staying in the property
            // when this step's result is not a result set.
            if (getValueToFilter(ts) == null ||
                !(getValueToFilter(ts) instanceof ResultSetCache)) {
                cat.info(ModuleLegacy.resources.get("rset.valuefilter.notaresset"));
                ts.setStateValue(prop, "");
                return false;
            }
            ResultSetCache rsc = (ResultSetCache) getValueToFilter(ts);

            // resolve the column, which may contain state values
            String colName = ts.parseInState(col);
            // Column resolution is left to the cache, after state substitution. For example, a col
            // of "{{c}}" resolves through state before lookup.
            int useCol = rsc.getColumnIndexFromString(colName);

            String v = rsc.getValue(row, useCol);
            if (v == null) {
                cat.info(ModuleLegacy.resources.get("rset.valuefilter.ressetdoesnothaverowcol"));
                v = "";
            }
            ts.setStateValue(prop, v);
        } catch (IndexOutOfBoundsException iore) {
            cat.info(ModuleLegacy.resources.get("rset.valuefilter.ressetdoesnothaverowcol"), iore);
            ts.setStateValue(prop, "");
        } catch (Exception e) {
            throw new TestRunException(ModuleLegacy.resources.get("rset.valuefilter.badexec"),
                                       e);
        }
        // Returns false on every path that does not throw.
        return false;
    }
}
