/*
 * Switch-style step whose cases each carry a response text, and getResponseText returns a case's
 * response with test-state references expanded. Its XML holds the storeResponsesCompressed flag
 * followed by a table element of Case entries, and the flag decides whether responses are read and
 * written as Base64 of compressed bytes or as plain text. initialize reads the flag before the
 * table because readList needs it, and writeSubXML writes the two in the same order.
 */
package com.obvelor.lisa.vse;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;

@Step(nameKey = "com.obvelor.lisa.vse.CaseResponseSelectorStep.name", descriptionKey = "com.obvelor.lisa.vse.CaseResponseSelectorStep.description", moduleKey ="com.obvelor.lisa.vse.ModuleVSE", category = {"utilNodes", "virtServEnvNodes"}, controller = CaseResponseSelectorController.CLASS, editor = CaseResponseSelectorEditor.CLASS, iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.caseselector", iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.caseselector.lg" )
public class CaseResponseSelectorStep extends SwitchCaseStep implements Serializable {
    private static final long serialVersionUID = 2148574453125559167L;
    public static final String NAME = ModuleVSE.resources.get("autogen.vse.CaseResponseSelectorStep.str.0", new String[] {
         });
    
    @NonNls
    private static final String STORE_RESPONSES_COMPRESSED = "storeResponsesCompressed";
    // Defaults to true here, in the constructor, and as the fallback when the XML has no such
    // element.
    private boolean storeResponsesCompressed = true;
    private List<CaseCompareResponse> entries;
    
    public CaseResponseSelectorStep() {
    	storeResponsesCompressed = true;
    	entries = new LinkedList<CaseCompareResponse>();
    }

    public void initialize(TestCase tc, Element element) {
        super.initialize(tc, element);

        storeResponsesCompressed = StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(element, STORE_RESPONSES_COMPRESSED), true);
        Element entryListElement = XMLUtils.findChildElement(element, "table"); //$NON-NLS-1$
        // Without a table element, the list the step already holds is kept, which after
        // construction is an empty list.
        if (entryListElement != null) {
            entries =CaseCompareResponse.readList(entryListElement, storeResponsesCompressed);
        }
    }

    public boolean isStoreResponsesCompressed() {
		return storeResponsesCompressed;
	}
    
    public void setStoreResponsesCompressed(boolean storeResponsesCompressed) {
		this.storeResponsesCompressed = storeResponsesCompressed;
	}
    
    // Returns the live list, so callers that edit it change the step directly.
    public List<CaseCompareResponse> getResponseTable() {
        return entries;
    }

    public void setResponseTable(List<CaseCompareResponse> responseTable) {
        this.entries = responseTable;
    }

    protected List<? extends CaseEntry> getEntries() {
        return entries;
    }

    protected String getResponseText(TestExec te, CaseEntry entry) {
        // The entry is expected to come from this step's list, which holds only
        // CaseCompareResponse objects; state expansion runs again on every call.
        CaseCompareResponse cce = (CaseCompareResponse) entry;
        return te.parseInState(cce.getResponse());
    }

    public void writeSubXML(PrintWriter pw) {
        super.writeSubXML(pw);
        XMLUtils.streamTagAndChild(pw, STORE_RESPONSES_COMPRESSED, String.valueOf(storeResponsesCompressed));
        XMLUtils.streamOpenTag(pw, "table");
        CaseCompareResponse.writeList(pw, entries, storeResponsesCompressed);
        XMLUtils.streamCloseTag(pw, "table");
    }

    public String getTypeName() {
        return NAME;
    }

    public Object clone() throws CloneNotSupportedException {
        try {
            CaseResponseSelectorStep dup = (CaseResponseSelectorStep) super.clone();
            // Gives the copy its own list of cloned entries, so adding or removing cases in one
            // step leaves the other unchanged; each cloned entry still shares its compressed array
            // with the original.
            dup.entries = new LinkedList<CaseCompareResponse>(); 
            for (CaseCompareResponse entry : entries) {
				dup.entries.add((CaseCompareResponse)entry.clone());
			}
            return dup;
        }
        catch (Exception e) {
            // Any failure, including a ClassCastException, is rethrown as
            // CloneNotSupportedException carrying only the message.
            throw new CloneNotSupportedException(e.getMessage());
        }
    }
}
