package com.obvelor.lisa.editor;

import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.helpers.HttpWebHelper;
import com.obvelor.lisa.dynexec.CheckInvocationEx;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.test.Assertion;
import com.obvelor.lisa.test.CheckResultAny;
import com.obvelor.lisa.test.CheckResultContains;
import com.obvelor.lisa.test.CheckResultPropRegEx;
import com.obvelor.lisa.test.CheckResultRegEx;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.NamedObject;
import com.obvelor.lisa.test.PropertyUserUtils;
import com.obvelor.lisa.test.SimpleWebAssertion;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.lisa.test.StepNameChangeListener;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.utils.TailFileAssertion;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.awt.Component;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base for all Assertion implementors' controllers.
 *
 */
public abstract class AssertControllerBase extends ControllerBase
		implements StepNameChangeListener, Cloneable, NamedObject {

	// Get an HttpWebHelper instance once from the module helpers
	// This is done statically to avoid unnecessary instantiation of new HttpWebHelper instances for every AssertControllerBase
	private static final HttpWebHelper HTTP_WEB_HELPER =
			ModuleUtils.getModuleHelper(HttpWebHelper.class);
	
    /**
     * Shared by all assertion controllers and the editors they create. It is used for error and
     * debug output only.
     */
    protected static Log   cat       = LogFactory.getLog(AssertControllerBase.class.getName());
    private TestNodeInfo   myNode;
    private TestCaseInfo   testCaseInfo;
    private String         name;
    private String         log;
    /**
     * New controllers default to expecting a match, and a failed assertion goes to the "fail" step
     * until migrate or a type change replaces these values.
     */
    private boolean        assertTrue       = true;
    private String         type;
    private String         then             = "fail";
    private String         valueToAssertPropKey;
    private ParameterList  params;
    private boolean        isScopeLocal;
    private boolean        isScopeGlobal;
    private NameType       nameType;

    /**
     * A single registry serves every controller. It maps assertion classes to their controllers,
     * viewers and display names.
     */
    private static Intersections ints = new Intersections("asserts");

    /** A map of category names to lists of Controllers that are content in that category */
    @SuppressWarnings("unchecked")
    private static Map<String,List<FullTypeExplain>> assertsMap;
    /** a group of folders for all the html asserts */
    public static List<FullTypeExplain> htmlFavorites = safe( TCWizardsXMLReader.getFTExplainDetails("assert","html"));
    public static List<FullTypeExplain> jdbcFavorites = safe( TCWizardsXMLReader.getFTExplainDetails("assert","jdbc"));
    public static List<FullTypeExplain> xmlFavorites = safe( TCWizardsXMLReader.getFTExplainDetails("assert","xml"));
    public static List<FullTypeExplain> vseFavorites = safe( TCWizardsXMLReader.getFTExplainDetails("assert","vse"));
    public static List<FullTypeExplain> otherFavorites = safe( TCWizardsXMLReader.getFTExplainDetails("assert","other"));
    public static List<FullTypeExplain> mobileFavorites = safe( TCWizardsXMLReader.getFTExplainDetails("assert","mobile"));
    public static List<FullTypeExplain> web20Favorites = safe( TCWizardsXMLReader.getFTExplainDetails("assert","web20"));
   /**
    * This list comes from its own Intersections instance rather than the shared ints. Only the
    * custom entries are read from it.
    */
   public static List<FullTypeExplain>  customAsserts = safe(new Intersections("asserts").getFullyTypeExplainListForCustomEntries());

    static {
        // A LinkedHashMap keeps the categories in insertion order, so the menus list them in the
        // order of the puts below. The keys are localized category labels, not fixed identifiers.
        assertsMap = new LinkedHashMap<String,List<FullTypeExplain>>();
        assertsMap.put(ModuleCore.resources.get("lisa.assert.category.html"), htmlFavorites);
        assertsMap.put(ModuleCore.resources.get("lisa.assert.category.jdbc"), jdbcFavorites);
    	// Only add "web20" if it's enabled
    	if (TestCaseEditor.shouldEnableWeb20())
    		assertsMap.put(ModuleCore.resources.get("lisa.assert.category.web20"), web20Favorites);
        assertsMap.put(ModuleCore.resources.get("lisa.assert.category.xml"), xmlFavorites);
        assertsMap.put(ModuleCore.resources.get("lisa.assert.category.vse"), vseFavorites);
        assertsMap.put(ModuleCore.resources.get("lisa.assert.category.other"), otherFavorites);
        assertsMap.put(ModuleCore.resources.get("lisa.assert.category.mobile"), mobileFavorites);
    	assertsMap.put(ModuleCore.resources.get("lisa.assert.category.custom"), customAsserts);
    }

    /**
     * Get current Assertion type mappings from the type declaration XML files.
     * <BR>Each Map entry will be as follows:
     * <BR>&nbsp;&nbsp;key=category name
     * <BR>&nbsp;&nbsp;value=a List of FullTypeExplain entries for that category
     *
     * @return map
     */
    public static Map getAssertsDetails() {
        // The live static map is returned, so any change a caller makes is seen by every later
        // caller.
        return assertsMap;
    }

    /**
     * Duplicate this Controller.
     *
     * @return controller
     */
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies fields shallowly, so the parameter list is copied here. Without this
        // copy, edits to the clone would also change the original's parameters.
        AssertControllerBase clone = (AssertControllerBase)super.clone();
        if (params != null) {
            clone.params = (ParameterList)params.clone();
        }
        // The clone belongs to no node until setEditorTarget is called. The editor is cleared so
        // the clone does not share a view bound to the original.
        clone.myNode = null;
        clone.clearEditor();

        return clone;
    }

    /**
     * Get a Vector of fully inited Controllers as migrated from the
     * given Assertion objects.
     *
     * @param rets Vector of Assertions
     * @param myNode current node in view
     * @return Vector of AssertControllerBase
     * @exception TestDefException on failure
     */
    public static Vector migrate(Vector rets, TestNodeInfo myNode) throws TestDefException {
        // A null input gives an empty Vector, never null, so callers can iterate over the result
        // without checking.
        Vector rinfos = new Vector();
        if (rets == null) {
            return rinfos;
        }

        Enumeration e = rets.elements();
        while (e.hasMoreElements()) {
            Assertion tr                = (Assertion)e.nextElement();
            // Each assertion class must have a registered controller. One unmapped assertion
            // aborts the whole batch, and the partial result is discarded.
            AssertControllerBase ctrl   = (AssertControllerBase)ints.makeControllerForTcClass(tr.getClass());
            if (ctrl == null) {
                throw new TestDefException(ModuleLegacy.resources.get("editor.resulti.notm") + " " + tr.getClass().getName(), null);
            }
            ctrl.migrate(tr);
            // The test case is taken from the node, so myNode must not be null here.
            ctrl.setEditorTarget(myNode.getTestCaseInfo(), myNode);
            rinfos.add(ctrl);
        }

        return rinfos;
    }

    /**
     * Get a Vector of fully inited Controllers as migrated from the
     * given Assertion objects.<BR>This form of migrate is used
     * for test case level assertions.
     *
     * @param rets Vector of Assertions
     * @param tci TestCaseInfo
     * @return Vector of AssertControllerBase
     * @exception TestDefException on failure
     */
    public static Vector migrate(Vector rets, TestCaseInfo tci) throws TestDefException {
        Vector rinfos = new Vector();
        if (rets == null) {
            return rinfos;
        }

        Enumeration e = rets.elements();
        while (e.hasMoreElements()) {
            Assertion tr                = (Assertion)e.nextElement();
            AssertControllerBase ctrl   = (AssertControllerBase)ints.makeControllerForTcClass(tr.getClass());
            if (ctrl == null) {
                throw new TestDefException(ModuleLegacy.resources.get("editor.resulti.notm") + " " + tr.getClass().getName(), null);
            }
            ctrl.migrate(tr);
            // Test-case-level assertions have no owning step, so only the test case is set and
            // myNode stays null.
            ctrl.setEditorTarget(tci, null);
            rinfos.add(ctrl);
        }

        return rinfos;
    }

    /**
     * No-args constructor.
     */
    public AssertControllerBase() {
        // The name starts as an empty string rather than null, so generateName and the property
        // scan have a value to work on.
        name = "";
    }

    /**
     * Duplicate the given info object <B>with</B> creating a default
     * info object to use as the initial destination.
     *
     * @param tci destination TestCaseInfo
     * @param ni destination TestNodeInfo
     * @return new inited copy
     */
    public AssertControllerBase duplicateFor(TestCaseInfo tci, TestNodeInfo ni) {
        // The tci argument is used only when ni is null. Otherwise the target test case is ni's
        // own.
        AssertControllerBase ctrl = (AssertControllerBase)ints.makeControllerForTcClass(this.getClass());

        ctrl.setEditorTarget(ni != null ? ni.getTestCaseInfo() : tci, ni);

        ctrl.name                 = this.name;
        ctrl.log                  = this.log;
        ctrl.assertTrue           = this.assertTrue;
        ctrl.type                 = this.type;
        ctrl.then                 = this.then;
        ctrl.valueToAssertPropKey = this.valueToAssertPropKey;
        // Like clone, this allows a null list.
        ctrl.params               = this.params == null ? null : (ParameterList)this.params.clone();

        return ctrl;
    }

    /**
     * Return the ControllerFactory who created this Controller.
     *
     * @return null if none
     */
    public ControllerFactory getControllerFactory() {
        return null;
    }

    /**
     * Set new target of editing support.
     *
     * @param tci new TestCaseInfo
     * @param myNode new TestNodeInfo
     */
    public void setEditorTarget(TestCaseInfo tci, TestNodeInfo myNode) {
        this.myNode  = myNode;
        this.testCaseInfo = tci;
    }

    /**
     * Migrate the given assertObj into this controller.
     *
     * @param assertObj basis
     */
    public void migrate(Object assertObj) {
        Assertion tr              = (Assertion)assertObj;
        this.name                 = tr.getName();
        this.assertTrue           = tr.isAssertTrue();
        this.type                 = tr.getType();
        this.then                 = tr.getThen();
        // Log and property key are normalized through safeString, while name, type and then are
        // copied as given.
        this.log                  = StrUtil.safeString(tr.getLog());
        this.valueToAssertPropKey = StrUtil.safeString(tr.getValueToAssertPropKey());
        // The list is shared with the source Assertion, not copied, so later edits through this
        // controller reach that object as well.
        this.params               = tr.getCustomParameters();
        this.isScopeLocal         = tr.isScopeLocal();
        this.isScopeGlobal        = tr.isScopeGlobal();
    }

    /**
     * Return the current Intersections
     *
     * @return Intersections
     */
    public Intersections getIntersections() {
        return ints;
    }

    /**
     * Instantiate the current type to pick up its default parameters.
     */
    protected void calcParametersForNewType() {
        try {
            // Making a throwaway instance of the named class is how the defaults for this type are
            // obtained. If the class cannot be loaded or built, the error is logged and the
            // previous params stay in place.
            Assertion cr = (Assertion)Environment.getClassLoader().loadClass(type).newInstance();
            setBaseParamValuesForType(cr);
            params = cr.getCustomParameters();
        }
        catch (Throwable ex) {
            cat.error(ModuleLegacy.resources.get("editor.resulti.baddiscover"), ex);
        }
    }

    /**
     * set values for basic assertion parameters; if they need to be used, the checks will be done here
     * */
    private void setBaseParamValuesForType( Assertion cr ) {
        // Only these four types override assertTrue and then with the instance defaults. Every
        // other type keeps the values it already has. type must not be null here.
        if( type.equals( SimpleWebAssertion.class.getName() ) ||
                type.equals( HTTP_WEB_HELPER.getAssertionLinkCheckerClass().getName() ) ||
                type.equals( TailFileAssertion.class.getName() ) ||
                type.equals( CheckResultRegEx.class.getName() ) ) {
            assertTrue = cr.isAssertTrue();
            then = cr.getThen();
        }
    }
    /**
     * Gather connections from this step to others
     *
     * @param stepConnections (output) specified Collection to add StepConnections to
     */
    public void gatherStepConnections(Collection<StepConnection> stepConnections) {
        // A test-case-level assertion has no source step, and that is reported as a null source.
        String sourceStep = (myNode == null) ? null : myNode.getName();
        String description = ModuleCore.resources.get("autogen.editor.AssertControllerBase.str.1", new String[] {assertTrue ? "true" : "false"});
        StepConnection.assertion(sourceStep, name, then, description, this, stepConnections);
    }
    /**
     * How to handle step name change notifications.
     *
     * @param oldName old name
     * @param newName new name
     */
    public void stepNameChanged(String oldName, String newName) {
        String n = StrUtil.safeString(then);
        // Only a then that points at the renamed step is retargeted. A null then is compared as an
        // empty string and so never matches a real step name.
        if (n.equals(oldName)) {
            then = newName;
            // This assumes the editor is a DefaultAssertEditor that has already been created. Any
            // other editor type, or none, fails at runtime.
            AssertBaseInfoEditor baseInfoEditor =((DefaultAssertEditor)getEditor()).getBaseInfoEditor(this);
            baseInfoEditor.stepNameChanged(oldName, newName);
        }
    }

    /**
     * Get a Collection of Strings that are referenced from this Assertion. Used by Property Finder view.
     *
     * @return Collection of String property names.
     *
     */
    public Collection getPropertiesReferenced() {
        Collection c = new LinkedList();
        PropertyUserUtils.fillGettersFromString(c, name);
        PropertyUserUtils.fillGettersFromString(c, log);
        PropertyUserUtils.fillGettersFromString(c, then);
        PropertyUserUtils.fillGettersFromString(c, valueToAssertPropKey);
        // The trailing true is passed on to autoFillPropsFromObject. Parameter values are scanned
        // along with the base string fields.
        PropertyUserUtils.autoFillPropsFromObject(c, params, true);

        return c;
    }

    /**
     * Get a Collection of Strings that are set from this Assertion. Used by Property Finder view.
     *
     * @return Collection of String property names.
     *
     */
    public Collection getPropertiesSet() {
        // Assertions are treated here as setting no properties. A new empty list is returned on
        // each call, so callers may add to it.
        return new LinkedList();
    }

    public String generateName() {
        // An assertion that is not yet attached borrows the test case of the active editor panel.
        // After that it is named as a test case member.
        if( testCaseInfo == null ) {
            if( LisaFrame.getLisaMainPanel().getCurrentActiveAppPanel() instanceof TestCaseEditor ) {
                TestCaseEditor tce = (TestCaseEditor) LisaFrame.getLisaMainPanel().getCurrentActiveAppPanel();
                testCaseInfo = tce.getTestCaseInfo();
            }
        }

        if( testCaseInfo!= null ) {
            // default name should just be the display name
            return getTypeName();
        } else {
            return super.generateName();
        }
    }

    public boolean isGeneratedName( String name ) {
        // If the type name cannot be resolved, the empty fallback still lets the other two checks
        // decide.
        String typeName = "";
        try {
            typeName = getTypeName();
        } catch( Exception e ) {
        }

        return generateName().equals( name ) ||
                typeName.equals( name ) ||
                super.isGeneratedName( name );
    }

    public String createUniqueName( String calculatedName ) {
        if( StrUtil.isEmpty( calculatedName ) ) {
            // An empty name passes through unchanged and is never made unique.
            return calculatedName;
        }
        
        // Uniqueness covers both test-case-level and node-level assertions. A null testCaseInfo
        // gives an empty set to compare against.
        return super.createUniqueName( getAllTestCaseAssertions( testCaseInfo ), calculatedName );
    }

    /*
     * (non-Javadoc)
     *
     * @see com.obvelor.lisa.test.NamedObject#getNameType()
     */
    public NameType getNameType() {
        return nameType;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.obvelor.lisa.test.NamedObject#setNameType(NameType)
     */
    public void setNameType(NameType type) {
        nameType = type;
    }

    /**
     * Get name.
     *
     * @return name
     */
    public String getName() {
        return name;
    }

    /**
     * Set name.
     *
     * @param name name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Get type name.
     *
     * @return the Assertion type name
     */
    public String getType() {
        return type;
    }

    /**
     * Set type name.
     *
     * @param type the Assertion type name
     */
    public void setType(String type) {
        this.type = type;
        // Changing the type resets params to the new type's defaults. Any parameters set before
        // this call are lost, so setType must come before setCustomParameters.
        this.calcParametersForNewType();
    }

    /**
     * Get the human readable name for result's implementor class.
     *
     * @return String
     */
    public String getTypeName() {
        return ints.getTypeNameForTypeClassName(type);
    }

    /**
     * Get the name of Assertion.
     *
     * @return String name
     */
    public String getEditorName() {
        return getName();
    }

    /**
     * Get name of step to go to if this Assertion does not match
     * expectations.
     *
     * @return name
     */
    public String getThen() {
        return then;
    }

    /**
     * Set name of step to go to if this Assertion does not match
     * expectations.
     *
     * @param node name
     */
    public void setThen(String node) {
        then = node;
    }

    /**
     * Get target logging location string to use if this Assertion is
     * &quot;true.&quot;
     *
     * @return String
     */
    public String getLog() {
        return log;
    }

    /**
     * Set target logging location string to use if this Assertion is
     * &quot;true.&quot;
     *
     * @param log target
     */
    public void setLog(String log) {
        this.log = log;
    }

    /**
     * Set prop name used for this Assertion.
     *
     * @param valueToAssertPropKey prop name
     */
    public void setValueToAssertPropKey(String valueToAssertPropKey) {
        this.valueToAssertPropKey = valueToAssertPropKey;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.obvelor.lisa.editor.Controller#isRenamingAllowed()
     */
    public boolean isRenamingAllowed() {
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.obvelor.lisa.test.NamedObject#getElementName()
     */
    public String getElementName() {
        return name;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.obvelor.lisa.test.NamedObject#renameElement(java.lang.String)
     */
    public void renameElement(String newName) {
        this.name = newName;
    }

    /**
     * Get TestNodeInfo target of editing support.
     *
     * @return TestNodeInfo
     */
    public TestNodeInfo getTestNode() {
        return myNode;
    }

    /**
     * Get TestCaseInfo target of editing support.
     *
     * @return TestCaseInfo
     */
    public TestCaseInfo getTestCaseInfo() {
        // The owning node's test case wins over the stored one, so the two can differ after
        // setEditorTarget is given a mismatched pair.
        return myNode != null ? myNode.getTestCaseInfo() : testCaseInfo;
    }

    /**
     * Return the current Controller-scope parameters.
     *
     * @return Parameters
     */
    public ParameterList getCustomParameters() {
        return params;
    }

    /**
     * Get name of property value to assert against [optional].
     *
     * @return null if none
     */
    public String getValueToAssertPropKey() {
        return valueToAssertPropKey;
    }

    /**
     * Remember current Parameters.
     *
     * @param save The new CustomParameters value
     */
    public void setCustomParameters(ParameterList save) {
        params = save;
    }

    /**
     * Write this Assertion's info in XML format.<BR>
     * The XML is made to match one of the {@link com.obvelor.lisa.test.Assertion}
     * implementors
     *
     * @param ps the receiver
     */
    final public void writeXML(PrintWriter ps) {
        // The base attributes are written first, then the subclass body, then the closing part.
        // Subclasses fill in only the middle, and the order cannot be overridden because the
        // method is final.
        Assertion.writeXMLIntro(ps, name, assertTrue, type, log, then, valueToAssertPropKey);
        writeSubXML(ps);
        Assertion.writeXMLFinal(ps);
    }

    /**
     * Write assertion specific XML.
     *
     * @param ps append to
     */
    protected abstract void writeSubXML(PrintWriter ps);

    /**
     * Make an Editor for this Controller.
     *
     * @return Editor view
     */
    public CustomEditor makeEditor() {
        // The viewer is chosen by the assertion type, not by the controller class.
        return ints.makeViewerForTcClass(type);
    }

    /**
     * Adds an AssertionController type that fails if the last action
     * provided no result.
     *
     * @param tn Target source TestNodeInfo
     * @param elseNode alternate
     */
    public static void addFailIfNoResponseAssert(TestNodeInfo tn, TestNodeInfo elseNode) {
        addFailIfNoResponseAssert(tn, elseNode, true);
    }

    /**
     * Adds an AssertControllerBase type that fails if the last action
     * provided no result.
     *
     * @param tn Target source TestNodeInfo
     * @param elseNode alternate
     * @param refreshEditor whether to refresh the editor UI
     */
    public static void addFailIfNoResponseAssert(TestNodeInfo tn, TestNodeInfo elseNode, boolean refreshEditor) {
        AssertControllerBase ri = new DefaultAssertController();
        // The type is set before the name because generateName resolves the display name from the
        // type. The reverse order would produce the wrong name.
        ri.setType(CheckResultAny.class.getName());
        ri.setName(ri.generateName());
        ri.setEditorTarget(tn.getTestCaseInfo(), tn);
        // With assertTrue false, the assertion fires when no result is present and sends flow to
        // elseNode.
        ri.assertTrue = false;
        ri.then       = elseNode.getName();

        tn.results.add(ri);
        if (refreshEditor) {
            if (TestCaseEditor.getShowingInstance() != null) {
                TestCaseEditor.getShowingInstance().getModelEditor().refresh();
            }

            // This runs whenever a refresh is asked for and assumes a recorder frame exists.
            TestCaseEditor.getCurrentRecorderFrame().revalidate();
        }
    }

    /**
     * Perform Text check on some text from prior recorded action in
     * Recorder
     *
     * @param owner Frame
     * @param tc Source TestCaseInfo
     * @param n Source TestNodeInfo
     * @param thisText aka &quot;contains&quot;, to search for
     * @return AssertControllerBase
     */
    public static AssertControllerBase genCheckResultContains(Component owner, TestCaseInfo tc, TestNodeInfo n, String thisText) {
        GenAssertContainsStringPanel genass = GenAssertContainsStringPanel.doDialog(owner, tc, thisText);
        // Cancelling the dialog gives null, and callers must handle that.
        if (genass == null) {
            return null;
        }

        return genCheckResultContains(n, genass.isAssertTrue(), genass.getAssert(), genass.getAssertNode());
    }

    /**
     * Generate Text check on some text from prior recorded action in
     * Recorder
     *
     * @param n Source TestNodeInfo
     * @param assertTrue true or false
     * @param thisText aka &quot;contains&quot;, to search for
     * @param thenNodeName assert Then do if false
     * @return AssertControllerBase
     */
    public static AssertControllerBase genCheckResultContains(TestNodeInfo n, boolean assertTrue, String thisText, String thenNodeName) {
        AssertControllerBase ri = new DefaultAssertController();
        ri.setEditorTarget(n.getTestCaseInfo(), n);
        // setType is called before setCustomParameters, so the parameters built here replace the
        // type defaults.
        ri.setType(CheckResultContains.class.getName());
        ri.assertTrue = assertTrue;
        ParameterList pl = new ParameterList();
        Parameter p = new Parameter(CheckResultContains.PARAM_DESC, "param", thisText);
        pl.addParameter(p);
        ri.setCustomParameters(pl);
        ri.then = thenNodeName;

        return ri;
    }

    /**
     * Generate RegEx check on some text from prior recorded action in
     * Recorder
     *
     * @param n Source TestNodeInfo
     * @param assertTrue true or false
     * @param thisText regular expression
     * @param thenNodeName assert Then do if false
     * @return new Generation Controller
     */
    public static AssertControllerBase genCheckResultRegEx(TestNodeInfo n, boolean assertTrue, String thisText, String thenNodeName) {
        AssertControllerBase ri = new DefaultAssertController();
        ri.setEditorTarget(n.getTestCaseInfo(), n);
        ri.setType(CheckResultRegEx.class.getName());
        ri.assertTrue = assertTrue;
        ParameterList pl = new ParameterList();
        Parameter p = new Parameter(ModuleLegacy.resources.get("test.crregex.regexparam"), "param", thisText);
        pl.addParameter(p);

        ri.setCustomParameters(pl);
        ri.then = thenNodeName;

        return ri;
    }

    /**
     * Generate a match on property value.
     *
     * @param n Source TestNodeInfo
     * @param propKey prop to check
     * @param expression RegEx
     * @param assertTrue true or false
     * @param thenNodeName assert Then do if false
     * @return new Generation Controller
     */
    public static AssertControllerBase generateAssertPropertyExpression(TestNodeInfo n, String propKey, String expression, boolean assertTrue, String thenNodeName) {
        AssertControllerBase ri = new DefaultAssertController();
        ri.setEditorTarget(n.getTestCaseInfo(), n);

        ri.setType(CheckResultPropRegEx.class.getName());

        ParameterList pl = new ParameterList();

        pl.addParameter(new Parameter(CheckResultPropRegEx.PROP_DESC, "prop", propKey));
        pl.addParameter(new Parameter(CheckResultPropRegEx.PARAM_DESC, "param", expression));

        ri.setCustomParameters(pl);

        ri.assertTrue = assertTrue;
        ri.then = thenNodeName;

        return ri;
    }

    /**
     * Generate an assertion on a screen element value.
     *
     * @param n Source TestNodeInfo
     * @param thenNodeName assert Then do if false
     * @return new Generation Controller
     */
    public static AssertControllerBase generateAssertScreenValue(TestNodeInfo n, String thenNodeName) {
        AssertControllerBase ri = new DefaultAssertController();
        ri.setEditorTarget(n.getTestCaseInfo(), n);
        // The type is given by name because the class is loaded through the environment class
        // loader at runtime.
        ri.setType("com.obvelor.lisa.mobile.AssertScreenElementValue");
        ri.then = thenNodeName;
        ri.setName("Assert Screen Value");
        return ri;
    }

    /**
     * Add a SimpleWebAssertion to the assertions for this TCI.
     *
     * @param tci destination
     * @param onErrorNodeName step to go to on error
     */
    public static void addSimpleWebAssertion(TestCaseInfo tci, String onErrorNodeName) {
        // At most one SimpleWebAssertion is kept per test case. A second request only logs and
        // returns.
        if (hasAssertionOfTypeAlready(tci, "com.obvelor.lisa.test.SimpleWebAssertion")) {
            cat.debug("We already have a SimpleWebAssertion defined for this Test Case.");
            return;
        }

        ParameterList pl = new ParameterList();
        // The value is declared as a TestNode reference, so it names a step.
        pl.addParameter(new Parameter( SimpleWebAssertion.DEFFILTERTHENNODE_DESC, "onErrorNode", onErrorNodeName, TestNode.class));

        AssertControllerBase ai = new DefaultAssertController();
        ai.setType("com.obvelor.lisa.test.SimpleWebAssertion");
        ai.setCustomParameters(pl);

        tci.assertions.add(ai);
    }

    /**
     * Add an assertion of type {@link CheckInvocationEx} if it isn't
     * already included.<br>
     *
     * @param n target node
     * @return true if action on node's asserts: added
     */
    public static boolean addInvocationAssert(TestNodeInfo n) {
        return addInvocationAssert(n, false);
    }

    /**
     * Add an assertion of type {@link CheckInvocationEx} if it isn't
     * already included.<br>
     *
     * @param n target node
     * @param force add asserts even if this is a migrated node.
     * @return true if action on node's asserts: added
     */
    public static boolean addInvocationAssert(TestNodeInfo n, boolean force) {
        if (!force) {
            // Migrated nodes are left alone unless force is set.
            if (n.isMigrated()) {
                return false;
            }
        }
        Iterator i = n.results.iterator();

        while (i.hasNext()) {
            AssertControllerBase ri = (AssertControllerBase)i.next();
            // The type is matched by exact class name, so subclasses of CheckInvocationEx count as
            // absent.
            if (ri.getType().equals(CheckInvocationEx.class.getName())) {
                return false;
            }
        }

        CheckInvocationEx chie = CheckInvocationEx.makeDefault();
        AssertControllerBase ri = new DefaultAssertController();

        ri.setEditorTarget(n.getTestCaseInfo(), n);
        // migrate runs after setEditorTarget. It copies the default assertion's fields without
        // touching the target.
        ri.migrate(chie);
        n.results.add(ri);
        // The pushed event reports the new assertion, and the showing editor is then refreshed.
        n.evMgr.pushEvent(ri);
        if (TestCaseEditor.getShowingInstance() != null) {
           TestCaseEditor.getShowingInstance().getModelEditor().refresh();
        }
        return true;
    }

    /**
     * Set assertTrue value.
     *
     * @param selected the new value
     */
    public void setAssertTrue(boolean selected) {
        this.assertTrue = selected;
    }

    /**
     * Get the raw assertTrue value.
     *
     * @return if true then expect a match to advance in flow, else a
     *         miss-match will advance.
     */
    public boolean isAssertTrue() {
        return assertTrue;
    }

    public boolean isScopeLocal() {
        return isScopeLocal;
    }

    public boolean isScopeGlobal() {
        return isScopeGlobal;
    }

    /**
     * Is there one already?
     *
     * @param tci TestCaseInfo
     * @param type String
     * @return true if yes
     */
    public static boolean hasAssertionOfTypeAlready(TestCaseInfo tci, String type) {
        return hasAssertionOfTypeAlready(tci.assertions, type);
    }

    private static boolean hasAssertionOfTypeAlready(List assertions, String type) {
        // A null or empty list means no match.
        if (assertions == null || assertions.size() == 0) {
            return false;
        }

        boolean    found = false;
        Iterator i     = assertions.iterator();

        while ( !found && i.hasNext()) {
            AssertControllerBase f = (AssertControllerBase)i.next();
            // getType must not be null for any element in the list.
            if (f.getType().equals(type)) {
                found = true;
            }
        }

        return found;
    }

    public static Collection<Controller> getAllTestCaseAssertions( TestCaseInfo tc ) {
        // Test-case-level assertions come first, then each node's assertions in node order. Null
        // lists are skipped.
        Collection<Controller> assertControllers = new ArrayList<Controller>();

        if( tc != null ) {
            if( tc.assertions != null ) {
                assertControllers.addAll( tc.assertions );
            }

              // get all the node assertions
            if( tc.getNodes() != null ) {
                for( TestNodeInfo node : tc.getNodes() ) {
                    if( node.getAssertions() != null ) {
                        assertControllers.addAll( node.getAssertions() );
                    }
                }
            }
        }

        return assertControllers;
    }

}
