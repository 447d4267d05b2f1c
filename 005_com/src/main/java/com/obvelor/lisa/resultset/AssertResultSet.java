package com.obvelor.lisa.resultset;

import com.obvelor.lisa.annotations.Assertion;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.jdbc.JDBCResultSetCache;
import com.obvelor.lisa.test.CheckResult;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import com.obvelor.lisa.test.TestEvent;

/**
 * This Checkpoint tests a ResultSetCache for various items.
 *
 */

@Assertion(
    nameKey = "rset.chkresset.typeNameMsg", 
    descriptionKey = "rset.chkresset.typeNameMsg",
    moduleKey = "com.obvelor.lisa.core.ModuleLegacy",
    category = {},
    controller = "com.obvelor.lisa.editor.DefaultAssertController",
    editor = "com.obvelor.lisa.editor.DefaultAssertEditor"
)
public class AssertResultSet extends CheckResult {
	//these messages are cached for performance.  This is a frequently used assertion.
    private static final String WARNING_FOUND = ModuleLegacy.resources.get("rset.chkresset.warningfound");
	private static final String ROW_COUNT_WITHIN_RANGE = ModuleLegacy.resources.get("rset.chkresset.rowcountwirange");
	private static final String TYPE_NAME = ModuleLegacy.resources.get("rset.chkresset.typeNameMsg");
	
    protected static Log cat = LogFactory.getLog("com.obvelor.lisa.result.AssertResultSet");

    @NonNls
    public static final String HASWARNINGS = "hasWarnings";
    @NonNls
    public static final String ROWCOUNTATLEAST = "rowsAtLeast";
    @NonNls
    public static final String ROWCOUNTNOMORE = "rowsNoMore";
    private boolean hasWarnings;
    private String rowsAtLeast = "";
    private String rowsNoMore = "";
    private boolean errorWhenNotAppropriate = true;

    public AssertResultSet() {
        super();
    }

    /**
     * Construct an AssertResultSet object.
     * @param hasw    true if it checks for warnings.
     * @param rowsmin the minimum number of rows this can have.
     * @param rowsmax the maximum number of rows this can have.
     * @param then    post action (next step or label)
     */
    public AssertResultSet(boolean hasw, String rowsmin, String rowsmax,
                           String then) {
        super();
        hasWarnings = hasw;
        rowsAtLeast = String.valueOf(rowsmin);
        rowsNoMore = String.valueOf(rowsmax);
        this.setThen(then);
    }
    
    public AssertResultSet(boolean hasw, int rowsmin, int rowsmax, String then) {
        super();
        hasWarnings = hasw;
        rowsAtLeast = String.valueOf(rowsmin);
        rowsNoMore = String.valueOf(rowsmax);
        this.setThen(then);
    }

    /**
     * Set the hasWarnings property.
     * @param b true if testing for warnings on this resultset.
     */
    public void setHasWarnings(boolean b) {
        hasWarnings = b;
    }

    /**
     * Set the min row count.
     * @param s the least amount.
     */
    public void setRowsAtLeast(String s) {
        rowsAtLeast = s;
    }

    /**
     * Set the maximum row count.
     * @param s the greast most rows allowed to be returned.
     */
    public void setRowsNoMore(String s) {
        rowsNoMore = s;
    }
    /**
     * Return the setting of errorWhenNotAppropriate.  If so then produce an error when result is not a resultset
     * @return
     */
    public boolean isErrorWhenNotAppropriate() {
		return errorWhenNotAppropriate;
	}

    /**
	 * Set Error When Not Appropriate.  If so then produce an error when result is not a resultset
	 * @param flag
	 */
	public void setErrorWhenNotAppropriate(boolean flag) {
		this.errorWhenNotAppropriate = flag;
	}

    /** {@inheritDoc} */
    @Override
    public String getTypeName() {
        return TYPE_NAME;
    }

    /** {@inheritDoc} */
    @Override
    public ParameterList getCustomParameters() {
        ParameterList pl = new ParameterList();
        pl.addParameter(new Parameter(ModuleLegacy.resources.get("rset.chkresset.haswarnsparam"),
                                      HASWARNINGS,
                                      String.valueOf(hasWarnings),
                                      Boolean.class));
        pl.addParameter(new Parameter(ModuleLegacy.resources.get("rset.chkresset.rowcountparam"),
                                      ROWCOUNTATLEAST,
                                      String.valueOf(rowsAtLeast),
                                      String.class));
        pl.addParameter(new Parameter(ModuleLegacy.resources.get("rset.chkresset.rowcountnomorethanparam"),
                                      ROWCOUNTNOMORE,
                                      String.valueOf(rowsNoMore),
                                      String.class));
        return pl;
    }

    /** {@inheritDoc} */
    @Override
    protected boolean evaluate(TestExec ts, Object oresult) {
        boolean b = false;
        String actualVal = null;
        String expectedVal = null;
        try {
            // we MUST be holding a resulcache...
            if (!(oresult instanceof ResultSetCache)) {
            	int eid = 22;
            	if(errorWhenNotAppropriate) {
            		eid = 23;
            	}
                ts.raiseEvent(eid,
                              getName(),
                              ModuleLegacy.resources.get("rset.chkresset.notajdbcresset",
                                                         AssertResultSet.class.
                                                         getName()));
                return false;
            }

            ResultSetCache rsc = (ResultSetCache) oresult;
            String msg = null;

            // check warnings
            if (rsc instanceof JDBCResultSetCache) {
                JDBCResultSetCache jdbc = (JDBCResultSetCache) rsc;
                if (hasWarnings && jdbc.getWarnings() != null) {
                    msg = WARNING_FOUND + " " +
                          jdbc.getWarnings().toString();
                }
            }

            if (msg == null) {

                // need these strings for the error messages...
                String sRowsNoMore = ts.parseInState(rowsNoMore);
                String sRowsAtLeast = ts.parseInState(rowsAtLeast);

                // first see if state values are good values
                if (TestExec.hasState(sRowsNoMore)) {
                    String err = ModuleLegacy.resources.get("test.assertion.undefinedProperty",
                                                            sRowsNoMore);
                    ts.raiseEvent(TestEvent.EVENT_TESTDEFERROR,
                                  getName(),
                                  err,
                                  false, // showTidPostfix
                                  false, // no snapshot
                                  ts.getCurrentNodeName(),
                                  ts.getCurrentNodeUid());
                    throw new IllegalStateException(err);
                }
                if (TestExec.hasState(sRowsAtLeast)) {
                    String err = ModuleLegacy.resources.get("test.assertion.undefinedProperty",
                                                            sRowsAtLeast);
                    ts.raiseEvent(TestEvent.EVENT_TESTDEFERROR,
                                  getName(),
                                  err,
                                  false, // showTidPostfix
                                  false, // no snapshot
                                  ts.getCurrentNodeName(),
                                  ts.getCurrentNodeUid());
                    throw new IllegalStateException(err);
                }

                // now see if in a valid range
                int iRowsNoMore = TestExec.convertStateInt(ts.parseInState(rowsNoMore),
                                                           Integer.MAX_VALUE);
                int iRowsAtLeast = TestExec.convertStateInt(ts.parseInState(rowsAtLeast),
                                                            -1);

                expectedVal = ModuleCore.resources.get("autogen.resultset.AssertResultSet.range", iRowsAtLeast, iRowsNoMore);

                if (iRowsNoMore == -1) {
                    iRowsNoMore = java.lang.Integer.MAX_VALUE;
                }

                // check the row count
                int rc = rsc.getRowCount();
                actualVal = String.valueOf(rc);

                boolean rowCountInRange = false;
                if (iRowsAtLeast <= rc && rc <= iRowsNoMore) {
                    rowCountInRange = true;
                    msg = ROW_COUNT_WITHIN_RANGE;
                }
                
                if (isAssertTrue() && rowCountInRange) {
                    setFailDetail(ModuleCore.resources.get("autogen.resultset.AssertResultSet.in.range", rc, iRowsAtLeast, iRowsNoMore));
                } else if (!isAssertTrue() && !rowCountInRange) {
                    setFailDetail(ModuleCore.resources.get("autogen.resultset.AssertResultSet.not.in.range", rc, iRowsAtLeast, iRowsNoMore));
                }
            }

            b = (msg != null); // msg set when it's all good
        } catch (IllegalStateException ise) {
            cat.warn(ise.toString());
            b = false;
        } catch (Throwable tw) {
            cat.warn(tw.toString());
            ts.raiseEvent(TestEvent.EVENT_TESTDEFERROR,
                          getName(),
                          AssertResultSet.class.getName() + " " +
                          ModuleLegacy.resources.get("rset.chkresset.exception"),
                          false, // showTidPostfix
                          false, // no snapshot
                          ts.getCurrentNodeName(),
                          ts.getCurrentNodeUid());
            b = false;
        } finally {
            setValueDetail(actualVal, expectedVal);
        }
        return b;
    }

    /**
     * Parse this out of the config node.
     * @param rNode
     * @throws TestDefException
     */
    @Override
    public void initialize(Element rNode) throws TestDefException {
        String s = XMLUtils.findChildGetItsText(rNode, HASWARNINGS);
        hasWarnings = TestExec.convertStateBoolean(s, false);

        rowsAtLeast = XMLUtils.findChildGetItsText(rNode, ROWCOUNTATLEAST);
        rowsNoMore = XMLUtils.findChildGetItsText(rNode, ROWCOUNTNOMORE);
    }
}
