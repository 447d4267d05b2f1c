/*
 * Pairs a case with the name of a next step, stored as a nextStep child after the CaseEntry fields
 * inside the Case element. readList turns the Case children of a list element into entries, and
 * writeList writes them back in list order.
 */
package com.obvelor.lisa.vse;

import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;

public class CaseStepEntry extends CaseEntry implements Cloneable, Serializable {
    private static final String NEXT_STEP_TAG = "nextStep";
    private static final long serialVersionUID = -7492743825509487973L;
    
    
    private String nextStep;

    public CaseStepEntry() {
    	// A new entry points at the step name "end".
    	nextStep = "end";
    }

    public CaseStepEntry(Element entry) {
        super(entry);
        // Unlike the no-argument constructor, a missing nextStep element yields whatever
        // safeString returns, not "end".
        nextStep = StrUtil.safeString(XMLUtils.findChildGetItsText(entry, NEXT_STEP_TAG));
    }

    public String getNextStep() {
        return nextStep;
    }

    public void setNextStep(String nextStep) {
        this.nextStep = nextStep;
    }
    
    public Object clone() {
        try {
            // Shallow copy; every field is a boolean, a string or an enum, so the copy shares
            // nothing that this class changes in place.
            CaseStepEntry result = (CaseStepEntry) super.clone();
            return result;
        }
        catch (CloneNotSupportedException ignore) {
        }
        return null;
    }

	public void writeXML(PrintWriter pw) {
		// The nextStep child follows the common case fields and comes before the closing Case tag,
		// which is where the constructor looks for it among the children.
		openXMLTag(pw);
        XMLUtils.streamTagAndChild(pw, NEXT_STEP_TAG, nextStep);
		closeXMLTag(pw);
	}
	
    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
    	s.defaultReadObject();
    }
    
    public static void writeList(PrintWriter pw, List<CaseStepEntry> list) {
		for (CaseStepEntry entry : list) {
			entry.writeXML(pw);
		}
	}

	public static List<CaseStepEntry> readList(Element listElement) {
		LinkedList<CaseStepEntry> list = new LinkedList<CaseStepEntry>();
		List<?> itemList = XMLUtils.getChildNodeList(listElement, CASE_ENTRY_TAG, true);
        for (Iterator<?> items = itemList.iterator(); items.hasNext();) {
            Element item = (Element) items.next();
            list.add(new CaseStepEntry(item));
        }
		return list;
	}
}
