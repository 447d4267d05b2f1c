/*
 * Defines a switch-case step whose table rows each name the step to jump to when that row matches.
 * The matching itself happens in SwitchCaseStep.execute, which calls getResponseText with the
 * first matching row; that method makes the row's step the next node and returns a message naming
 * it. The rows are read from a "table" child element in initialize and written back inside a
 * "table" tag after the base settings in writeSubXML, so the two methods must stay in step. The
 * editor and controller work on the same list through getStepsTable and setStepsTable.
 */
package com.obvelor.lisa.vse;

import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * The StepSelectorStep selects the next step to execute based on the input.
 *
 *         Steps are selected on the value of the controlContent. A Test region can also be
 *         defined. Then a step is defined to fail to.
 */

@Step(
    nameKey = "com.obvelor.lisa.vse.StepSelectorStep.name",
    descriptionKey = "com.obvelor.lisa.vse.StepSelectorStep.description",
    moduleKey = "com.obvelor.lisa.vse.ModuleVSE",
    category = { "utilNodes", "virtServEnvNodes" },
    controller = "com.obvelor.lisa.vse.StepSelectorStepController",
    editor = "com.obvelor.lisa.vse.StepSelectorStepEditor",
    iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.caseselector",
    iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.caseselector.lg")
public class StepSelectorStep extends SwitchCaseStep implements Serializable {

    private static final long serialVersionUID = 2148574453125559167L;

    /**
     * The human readable name of this TestNode.
     */
    public static final String NAME = ModuleVSE.resources.get("autogen.vse.StepSelectorStep.str.0"); //$NON-NLS-1$

    // Rows are tried in list order and the first match wins. The getter returns this live list, so
    // changes made by the editor or controller alter the step directly.
    private List<CaseStepEntry> entries = new LinkedList<>();

    @Override
    public void initialize(TestCase tc, Element e) {
        // The base class reads the shared control, region, no-match and error settings first.
        super.initialize(tc, e);
        Element t = XMLUtils.findChildElement(e, "table");
        // Without a table child the current list is kept, which is empty for a new step.
        if (t != null) {
            entries = CaseStepEntry.readList(t);
        }
    }

    public List<CaseStepEntry> getStepsTable() {
        return entries;
    }

    public void setStepsTable(List<CaseStepEntry> table) {
        entries = table;
    }

    @Override
    protected List<? extends CaseEntry> getEntries() {
        return entries;
    }

    @Override
    protected String getResponseText(TestExec parent, CaseEntry ate) {
        // The cast holds because getEntries exposes only CaseStepEntry rows. An empty target is
        // passed on unchanged.
        String s = ((CaseStepEntry) ate).getNextStep();
        parent.setNextNode(s);
        String msg = ModuleVSE.resources.get("autogen.vse.StepSelectorStep.str.1", s); //$NON-NLS-1$
        return msg;
    }

    @Override
    public void writeSubXML(PrintWriter w) {
        // Base settings come first and the table follows, in the same order that initialize reads
        // them.
        super.writeSubXML(w);
        XMLUtils.streamOpenTag(w, "table");
        CaseStepEntry.writeList(w, entries);
        XMLUtils.streamCloseTag(w, "table");
    }

    /**
     * Return the type name of the TestNode.
     *
     * @return String
     */
    public String getTypeName() {
        return NAME;
    }

    public Object clone() throws CloneNotSupportedException {
        try {
            StepSelectorStep res = (StepSelectorStep) super.clone();
            // The list reference taken from super.clone is replaced with a new list of cloned
            // rows, so the copy and the original never share rows.
            res.entries = new LinkedList<>();
            for (CaseStepEntry entry : this.entries) {
                res.entries.add((CaseStepEntry) entry.clone());
            }
            return res;
        } catch (Exception ex) {
            // Any failure, including a failing row clone, is rethrown with only its message.
            throw new CloneNotSupportedException(ex.getMessage());
        }
    }

}
