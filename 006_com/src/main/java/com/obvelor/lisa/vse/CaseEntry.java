/*
 * Base for one case of a switch-style step: an enabled flag, a name, a delay spec, criteria text
 * and a compare type, all read from and written to a Case XML element. compare expands the
 * criteria against the running test's state and matches the result against the given text
 * according to the compare type. Subclasses write their own child elements between openXMLTag and
 * closeXMLTag, so those two calls must bracket any extra output.
 */
package com.obvelor.lisa.vse;

import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.text.RegexUtil;

import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Element;

public class CaseEntry implements Serializable {
    static final long serialVersionUID = 5623273530282918692L;
    
    protected static final String CASE_ENTRY_TAG = "Case";
    
    private static final String ENABLED_TAG = "enabled";
    private static final String NAME_TAG = "name";
    private static final String DELAY_TAG = "delay";
    private static final String CRITERIA_TAG = "criteria";
    private static final String TYPE_TAG = "compareType";

    private boolean enabled;
    private String name;
    private String delaySpec;
    private String criteria;
    private CompareType compareType;

    public CaseEntry() {
        enabled = true;
        name = ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.GXPPMapDialog.str.3", new String[] {
            });
        // The delay spec is stored and written only as text; nothing in this class parses it.
        delaySpec = "1000-10000";
        criteria = ModuleVSE.resources.get("lookup.value.comparison.default", new String[] {  
            });
        compareType = CompareType.FIND;
    }

    public CaseEntry(Element entry) {
        
        // A missing enabled element is passed to safeBooleanValue with true as the fallback; the
        // other text fields go through safeString.
        enabled = StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(entry, ENABLED_TAG), true);
        name = StrUtil.safeString(XMLUtils.findChildGetItsText(entry, NAME_TAG));
        delaySpec = StrUtil.safeString(XMLUtils.findChildGetItsText(entry, DELAY_TAG));
        criteria = StrUtil.safeString(XMLUtils.findChildGetItsText(entry, CRITERIA_TAG));
        // FIND's name is the fallback for a missing compareType, and valueOf throws
        // IllegalArgumentException for any text that is not an exact constant name.
        compareType = CompareType.valueOf(StrUtil.safeString(XMLUtils.findChildGetItsText(entry, TYPE_TAG), CompareType.FIND.name()));
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDelaySpec() {
        return delaySpec;
    }

    public void setDelaySpec(String delaySpec) {
        this.delaySpec = delaySpec;
    }

    public String getCriteria() {
        return criteria;
    }

    public void setCriteria(String criteria) {
        this.criteria = criteria;
    }

    public CompareType getCompareType() {
        return compareType;
    }

    public void setCompareType(CompareType compareType) {
        // Null is rejected because compare switches on this value and openXMLTag calls name() on
        // it.
        if (compareType == null) {
            throw new NullPointerException(ModuleVSE.resources.get("autogen.vse.CaseEntry.str.3", new String[] {
            }));
        }
        this.compareType = compareType;
    }

    /**
     * A disabled case returns false before any state lookup; textToCompare must not be null, since
     * every branch calls a method on it.
     */
    public boolean compare(TestExec te, String textToCompare) {
        if (!enabled) {
            return false;
        }
        // The criteria is expanded against test state on each call, so the same case can match
        // different text as the state changes.
        String criteria = te.parseInState(this.criteria);
        switch (compareType) {
            case FIND:
                // When the lengths are equal, containment and equality give the same answer, so
                // equality is checked; for example, criteria "abc" matches "xabcx" through
                // contains, while criteria "abd" against text "abc" fails through contentEquals.
                if (criteria.length() == textToCompare.length()) {
                    return criteria.contentEquals(textToCompare);
                }
                return textToCompare.contains(criteria);
            case AT_START:
                return textToCompare.startsWith(criteria);
            case REGEX:
                // The expanded criteria is the pattern and the argument text is the subject.
                return RegexUtil.isMatch(criteria, textToCompare);
            case AT_END:
                return textToCompare.endsWith(criteria);
            case EXACT:
                return criteria.contentEquals(textToCompare);
        }
        return false;
    }

	protected void openXMLTag(PrintWriter pw) {
		XMLUtils.streamOpenTag(pw, CASE_ENTRY_TAG);
        XMLUtils.streamTagAndChild(pw, ENABLED_TAG, String.valueOf(enabled));
        XMLUtils.streamTagAndChild(pw, NAME_TAG, name);
        XMLUtils.streamTagAndChild(pw, DELAY_TAG, delaySpec);
        XMLUtils.streamTagAndChild(pw, CRITERIA_TAG, criteria);
        XMLUtils.streamTagAndChild(pw, TYPE_TAG, compareType.name());
	}
	
	protected void closeXMLTag(PrintWriter pw) {
		XMLUtils.streamCloseTag(pw, CASE_ENTRY_TAG);
	}
    
    
    public enum CompareType {
        FIND, REGEX, AT_START, AT_END, EXACT;
        @Override
		public String toString() {
        	// These labels come from resources for display only; the XML stores name() and reads
        	// it back with valueOf, so changing the labels does not affect saved files.
        	switch (this) {
        	case FIND: return ModuleVSE.resources.get("autogen.vse.CaseEntry.CompareType.str.0", new String[] {  
            	});
        	case REGEX: return ModuleVSE.resources.get("autogen.vse.CaseEntry.CompareType.str.1", new String[] {  
            	});
        	case AT_START: return ModuleVSE.resources.get("autogen.vse.CaseEntry.CompareType.str.2", new String[] {  
            	});
        	case EXACT: return ModuleVSE.resources.get("autogen.vse.CaseEntry.CompareType.str.4", new String[] {  
            	});
        	case AT_END: return ModuleVSE.resources.get("autogen.vse.CaseEntry.CompareType.str.3", new String[] {  
            	});
        	}
        	return name();
        }
    }
}
