package com.obvelor.lisa.testing;

import com.obvelor.lisa.LisaDocInfo;
import com.obvelor.lisa.LisaDocument;
import com.obvelor.lisa.model.IWriteXML;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Access data about an audit doc &lt;Audit&gt;: the events a test must see, those it must not see,
 * and how long it runs.
 */
public class AuditInfo extends LisaDocInfo implements IWriteXML {

    public static final String AUDIT_TAG = "Audit";
    private static final String NAME_TAG = "Name";
    private static final String RUN_FOR_TAG = "RunFor";
    private static final String SECONDS_ATTR = "seconds";
    private static final String MUST_SEE_TAG = "MustSee";
    private static final String MUST_NOT_SEE_TAG = "MustNotSee";
    private static final String EVENT_ATTR = "event";
    private static final String DESC_ATTR = "desc";

    private String name = "Audit";
    private RunForTerm runForTerm;
    private final List<EventTerm> mustSee = new ArrayList<EventTerm>();
    private final List<EventTerm> mustNotSee = new ArrayList<EventTerm>();

    public AuditInfo() {
        super();
    }

    public AuditInfo(LisaDocument lisaDoc) throws TestDefException {
        this(lisaDoc.getDoc());
        setProjectRoot(lisaDoc.getProjectRoot());
    }

    public AuditInfo(Document doc) throws TestDefException {
        super();
        Element root = doc.getDocumentElement();
        if (root == null || !AUDIT_TAG.equals(root.getTagName())) {
            throw new TestDefException("The document is not an audit document", null);
        }
        String n = XMLUtils.findChildGetItsText(root, NAME_TAG);
        if (!StrUtil.isEmpty(n)) {
            name = n;
        }
        Element runFor = XMLUtils.findChildElement(root, RUN_FOR_TAG);
        if (runFor != null) {
            runForTerm = new RunForTerm(StrUtil.safeIntValue(runFor.getAttribute(SECONDS_ATTR), 0));
        }
        readTerms(root, MUST_SEE_TAG, mustSee);
        readTerms(root, MUST_NOT_SEE_TAG, mustNotSee);
    }

    private static void readTerms(Element root, String tag, List<EventTerm> into) {
        for (Element e : XMLUtils.getChildNodeList(root, tag)) {
            int id = StrUtil.safeIntValue(e.getAttribute(EVENT_ATTR), -1);
            if (id < 0) {
                id = TestEvent.getIDFromName(e.getAttribute(EVENT_ATTR));
            }
            if (id >= 0) {
                into.add(new EventTerm(id, e.getAttribute(DESC_ATTR)));
            }
        }
    }

    /** @return the ids of the events the terms wait for */
    public int[] getEventIdFilter() {
        Set<Integer> ids = new LinkedHashSet<Integer>();
        for (EventTerm et : mustSee) {
            ids.add(et.getEventId());
        }
        for (EventTerm et : mustNotSee) {
            ids.add(et.getEventId());
        }
        int[] filter = new int[ids.size()];
        int i = 0;
        for (Integer id : ids) {
            filter[i++] = id;
        }
        return filter;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public RunForTerm getRunForTerm() { return runForTerm; }
    public void setRunForTerm(RunForTerm runForTerm) { this.runForTerm = runForTerm; }
    public List<EventTerm> getMustSeeEventTerms() { return mustSee; }
    public List<EventTerm> getMustNotSeeEventTerms() { return mustNotSee; }

    @Override
    public void writeXML(PrintWriter ps) {
        ps.println("<?xml version=\"1.0\" ?>");
        ps.println("");
        XMLUtils.streamOpenTag(ps, AUDIT_TAG);
        XMLUtils.streamTagAndChild(ps, NAME_TAG, name);
        if (runForTerm != null) {
            XMLUtils.streamOpenTag(ps, RUN_FOR_TAG, Collections.singletonMap(SECONDS_ATTR, runForTerm.getSeconds()), false);
            ps.println();
        }
        writeTerms(ps, MUST_SEE_TAG, mustSee);
        writeTerms(ps, MUST_NOT_SEE_TAG, mustNotSee);
        XMLUtils.streamCloseTag(ps, AUDIT_TAG);
    }

    private static void writeTerms(PrintWriter ps, String tag, List<EventTerm> terms) {
        for (EventTerm et : terms) {
            Map<String, Object> attrs = new LinkedHashMap<String, Object>();
            attrs.put(EVENT_ATTR, et.getEventId());
            if (et.getShortDesc() != null) {
                attrs.put(DESC_ATTR, et.getShortDesc());
            }
            XMLUtils.streamOpenTag(ps, tag, attrs, false);
            ps.println();
        }
    }
}
