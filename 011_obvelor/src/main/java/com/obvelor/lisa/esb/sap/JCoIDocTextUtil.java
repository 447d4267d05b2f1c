/*
 * Turns flat, fixed-width SAP IDoc text into an IDocDocument built with the JCo IDoc factory, and
 * offers a syntax check on the result. toIDoc reads the text line by line. The first non-empty
 * line is the control record, and its structure name picks the data-record structure used for
 * every later line. parse cuts each line into fields by metadata length, and each field's type
 * code decides how its text is converted before it is set. Data lines become segments placed in
 * the tree by hierarchy level or parent segment number, tracked through two maps and the last
 * segment added.
 */
package com.obvelor.lisa.esb.sap;

import com.obvelor.lisa.annotations.NonNls;
import com.sap.conn.idoc.IDocDocument;
import com.sap.conn.idoc.IDocException;
import com.sap.conn.idoc.IDocFactory;
import com.sap.conn.idoc.IDocIllegalTypeException;
import com.sap.conn.idoc.IDocMetaDataUnavailableException;
import com.sap.conn.idoc.IDocRecordMetaData;
import com.sap.conn.idoc.IDocRepository;
import com.sap.conn.idoc.IDocSegment;
import com.sap.conn.idoc.IDocSyntaxException;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRecordMetaData;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JCoIDocTextUtil {
    /**
     * Canned copyright statement.
     */
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";

    protected static Log cat = LogFactory.getLog("com.obvelor.lisa.esb.sap.JCoIDocTextUtil");
    /**
     * Six-character zero template: the fill for type-3 fields, and the default SEGNUM/PSGNUM; a
     * PSGNUM equal to it or empty counts as "no parent".
     */
    private static String ZERO_String = "000000";
    /**
     * When the first line starts with this name, the data lines are read as DATA_STRUCT_NAME_4;
     * any other control name selects DATA_STRUCT_NAME_3.
     */
    private static String CONTROL_STRUCT_NAME_4 = "EDI_DC40";
    private static String DATA_STRUCT_NAME_4 = "EDI_DD40";
    private static String DATA_STRUCT_NAME_3 = "EDI_DD";
    private static String IDOC_TYPE_FIELD_NAME = "IDOCTYP";
    private static String CIM_TYPE_FIELD_NAME = "CIMTYP";
    private static String SEGMENT_NAME_FIELD_NAME = "SEGNAM";
    private static String SEGMENT_NUMBER_FIELD_NAME = "SEGNUM";
    private static String PARENT_SEGMENT_NUMBER_FIELD_NAME = "PSGNUM";
    private static String HIERARCHY_LEVEL_FIELD_NAME = "HLEVEL";
    private static String SDATA_FIELD_NAME = "SDATA";

    /**
     * Builds an IDoc document from the content of SAP IDoc text.
     *
     * @param iDocFactory SAP IDoc factory
     * @param iDocRepository SAP IDoc repository
     * @param destination SAP destination
     * @param sendMessage The content of SAP IDoc text
     *
     * @return The SAP IDoc document
     */
    public static IDocDocument toIDoc(IDocFactory iDocFactory, IDocRepository iDocRepository, JCoDestination destination, String sendMessage) throws IOException, JCoException, IDocException {
        // True only until the first non-empty line, which is taken as the control record; every
        // later line is a data record.
        boolean        first = true;
        JCoRecordMetaData data = null;
        IDocDocument   doc = null;
        IDocSegment    lastSegment = null;
        int            lastSegmentLevel = 0;
        // segmentMap finds a parent by its SEGNUM, and a repeated number replaces the earlier
        // entry; levelMap holds the most recent segment at each hierarchy level.
        Map<String, IDocSegment>  segmentMap = new HashMap<String, IDocSegment>();
        Map<Integer, IDocSegment> levelMap = new HashMap<Integer, IDocSegment>();
        // getBytes and InputStreamReader both use UTF-8, so the round trip keeps every character
        // of the text.
        InputStream    is = new ByteArrayInputStream(sendMessage.getBytes("UTF-8"));
        BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        // The loop ends when readLine returns null at the end of the text; blank lines are skipped
        // and never change `first`.
        for (String s = br.readLine(); br != null && s != null; s = br.readLine()) {
            if (s.isEmpty()) {
                continue;
            }
            if (first) {
                first = false;
                // The structure name is the first eight characters, trimmed; a shorter line is
                // used whole.
                String tabnam = s.substring(0, Math.min(8, s.length())).trim();
                JCoRecordMetaData structureDefinition = destination.getRepository().getStructureDefinition(tabnam);
                // The data-record metadata is fetched once here and reused for every later line.
                data = destination.getRepository().getStructureDefinition(tabnam.equals(CONTROL_STRUCT_NAME_4) ? DATA_STRUCT_NAME_4 : DATA_STRUCT_NAME_3);
                Map<String, JCoTblMetaData> items = parse(structureDefinition, s);
                // A missing field becomes an empty string; an empty CIMTYP creates the document
                // without an extension.
                String idoctyp = items.get(IDOC_TYPE_FIELD_NAME) != null ? items.get(IDOC_TYPE_FIELD_NAME).getValue().trim() : "";
                String cimtyp = items.get(CIM_TYPE_FIELD_NAME) != null ? items.get(CIM_TYPE_FIELD_NAME).getValue().trim() : "";
                cat.debug("SAP IDoc type : " + idoctyp + ", IDoc extension : " + cimtyp);
                if (cimtyp.isEmpty()) {
                    doc = iDocFactory.createIDocDocument(iDocRepository, idoctyp);
                } else {
                    doc = iDocFactory.createIDocDocument(iDocRepository, idoctyp, cimtyp);
                }
                // HashMap order is not fixed, so each control field is set independently of the
                // others.
                for (Map.Entry<String,JCoTblMetaData> item : items.entrySet()) {
                    switch (item.getValue().getType()) {
                    case 0:
                    case 6:
                    case 29:
                        doc.setValue(item.getKey(), item.getValue().getValue().trim());
                        break;
                    case 1:
                        doc.setValue(item.getKey(), item.getValue().getValue().trim());
                        break;
                    case 2:
                    case 23:
                    case 24:
                        // Unlike the segment fields below, an empty value here makes the
                        // BigDecimal constructor throw NumberFormatException, which leaves toIDoc.
                        doc.setValue(item.getKey(), new BigDecimal(item.getValue().getValue().trim()));
                        break;
                    case 3:
                        // keep only the digits, written over a six-place zero template
                        StringBuffer t = new StringBuffer(ZERO_String);
                        char[] tc = item.getValue().getValue().trim().toCharArray();
                        // p is the next template position to overwrite: "12:34:56" gives "123456",
                        // "1234" gives "123400", and more than six digits throws
                        // StringIndexOutOfBoundsException.
                        int p = 0;
                        for (int l = 0; l < tc.length; l++) {
                            if (Character.isDigit(tc[l])) {
                                t.setCharAt(p++, tc[l]);
                            }
                        }
                        doc.setValue(item.getKey(), t.toString());
                        break;
                    case 4:
                    case 30:
                        // getBytes() with no argument uses the platform default charset, not
                        // UTF-8.
                        doc.setValue(item.getKey(), item.getValue().getValue().trim().getBytes());
                        break;
                    case 7:
                        // An empty or non-numeric value throws NumberFormatException here, as it
                        // does for the integer case below.
                        double d = Double.valueOf(item.getValue().getValue().trim());
                        doc.setValue(item.getKey(), d);
                        break;
                    case 8:
                    case 9:
                    case 10:
                        int i = Integer.valueOf(item.getValue().getValue().trim());
                        doc.setValue(item.getKey(), i);
                        break;
                    default:
                        // A type not listed is only logged, and that control field is left unset
                        // on the document.
                        cat.error("SAP IDoc parameter type " + item.getValue().getType() + " is not handled.");
                    }
                }
            } else {
                // `data` is always set by this point, because the first non-empty line went
                // through the control branch.
                Map<String, JCoTblMetaData> items = parse(data, s);
                StringBuffer segnam = new StringBuffer(items.get(SEGMENT_NAME_FIELD_NAME) != null ? items.get(SEGMENT_NAME_FIELD_NAME).getValue().trim() : "");
                // A segment name shorter than three characters drops the whole line; the maps and
                // last-segment state stay unchanged.
                if (segnam.length() < 3) {
                    cat.debug("Invalid SAP IDoc segment : " + segnam);
                    continue;
                }
                // Stays null unless the name ends in a three-digit version; when set, it is tried
                // before the full name.
                String altSegmentType = null;
                if (segnam.charAt(1) == '2') {
                    segnam.setCharAt(1, '1'); // Force from version 2 segments (e.g. E2KNA1M) to version 1 (e.g. E1KNA1M)
                }
                if (segnam.length() > 7) {
                    // Fully expanded segment names (e.g. E2EDS01001) are also tried without their
                    // three-digit version suffix (e.g. E2EDS01).
                    boolean hasVer = true;
                    // Checks the last three characters, e.g. E2EDS01001 becomes E1EDS01001 above
                    // and yields E1EDS01 here, while E1KNA1M (seven characters) is never tested.
                    for (char c : segnam.substring(segnam.length()-3).toCharArray()) {
                        if (! Character.isDigit(c)) {
                            hasVer = false;
                            break;
                        }
                    }
                    if (hasVer) {
                        altSegmentType = segnam.substring(0, segnam.length()-3).toString();
                    }
                }
                // A missing SEGNUM or PSGNUM becomes the zero template and a missing HLEVEL
                // becomes 1; a non-numeric HLEVEL throws NumberFormatException.
                String segnum = items.get(SEGMENT_NUMBER_FIELD_NAME) != null ? items.get(SEGMENT_NUMBER_FIELD_NAME).getValue().trim() : ZERO_String;
                String psgnum = items.get(PARENT_SEGMENT_NUMBER_FIELD_NAME) != null ? items.get(PARENT_SEGMENT_NUMBER_FIELD_NAME).getValue().trim() : ZERO_String;
                int hlevel = items.get(HIERARCHY_LEVEL_FIELD_NAME) != null ? Integer.valueOf(items.get(HIERARCHY_LEVEL_FIELD_NAME).getValue().trim()) : 1;
                cat.debug("SAP IDoc segment number : " + segnum + ", parent segment number : " + psgnum + ", hierarchy level : " + hlevel);
                IDocSegment segment = null;
                String[] names = new String[] { altSegmentType, segnam.toString() };
                for (int i = 0; i < names.length; i++) {
                    String name = names[i];
                    if (name == null) {
                        continue;
                    }
                    try {
                        // Levels 1 and 2 always go directly under the root, whatever PSGNUM says.
                        if (hlevel == 1 || hlevel == 2) {
                            segment = doc.getRootSegment().addChild(name);
                        } else if (psgnum.equals(ZERO_String) || psgnum.isEmpty()) {
                            // With no parent number, placement is relative to the last segment.
                            // With a last level of 3: a new level 3 is its sibling, level 4 its
                            // child, and a level 3 after a level 5 follows the last level-3
                            // segment in levelMap. A jump to level 5, or no recorded level above,
                            // throws.
                            if (lastSegmentLevel == 0 || lastSegment == null) {
                                segment = doc.getRootSegment().addChild(name);
                            } else if (hlevel == lastSegmentLevel) {
                                segment = lastSegment.addSibling(name);
                            } else if (hlevel == lastSegmentLevel + 1) {
                                segment = lastSegment.addChild(name);
                            } else if (hlevel < lastSegmentLevel && levelMap.containsKey(hlevel)) {
                                // Moving up: the new segment follows the last one read at its level
                                segment = levelMap.get(hlevel).addSibling(name);
                            } else {
                                cat.error("Missing SAP IDoc hierarchy level above " + hlevel);
                                throw new IDocException(5, "Missing SAP IDoc hierarchy level above " + hlevel); 
                            }
                        } else {
                            // With a parent number, the parent must already be recorded; if it is
                            // not, an IDocException is thrown.
                            IDocSegment pSegment = segmentMap.get(psgnum);
                            if (pSegment == null) {
                                cat.error("Missing SAP IDoc parent segment number : " + psgnum);
                                throw new IDocException(5, "Missing SAP IDoc parent segment number : " + psgnum); 
                            }
                            int plevel = pSegment.getHierarchyLevel();
                            // Walks down through last children until one level above the new
                            // segment, e.g. parent at level 2 and HLEVEL 4: step to the parent's
                            // last child at level 3, then add under it.
                            while (hlevel > plevel + 1) {
                                pSegment = pSegment.getLastChild();
                                plevel = pSegment.getHierarchyLevel();
                            }
                            segment = pSegment.addChild(name);
                        }
                        cat.debug("Add SAP IDoc segment : " + name + ", number of fields : " + segment.getNumFields());
                        // Stops at the first candidate name that adds successfully.
                        break;
                    } catch (IDocMetaDataUnavailableException e) {
                        // A failure on the shortened name is swallowed so the full name is tried;
                        // only the last candidate's failure is rethrown. The hierarchy
                        // IDocExceptions above are not caught here and leave at once.
                        if (i == (names.length - 1)) {
                            cat.error("Caught exception in adding SAP IDoc segment", e);
                            throw e;
                        }
                    } catch (IDocIllegalTypeException e) {
                        if (i == (names.length - 1)) {
                            cat.error("Caught exception in adding SAP IDoc segment", e);
                            throw e;
                        }
                    }
                }
                // Registering the segment here lets later lines find it as a parent by number, as
                // a level anchor, or as lastSegment.
                segmentMap.put(segnum, segment);
                levelMap.put(hlevel, segment);
                lastSegment = segment;
                lastSegmentLevel = hlevel;
                // SDATA is not trimmed, so the metadata offsets still line up with the characters.
                String sdata = items.get(SDATA_FIELD_NAME) != null ? items.get(SDATA_FIELD_NAME).getValue() : "";
                if (!sdata.isEmpty()) {
                    IDocRecordMetaData recMetaData = segment.getRecordMetaData();
                    for (int i = 0; i < recMetaData.getNumFields(); i++) {
                        final String r;
                        int beginIdx = recMetaData.getOffset(i);
                        // The end is clipped by the data length: offset 10, length 5 and
                        // 12-character data give endIdx 15, so the else branch takes
                        // substring(10), two characters; an offset past the end yields "".
                        int endIdx = recMetaData.getOffset(i) + Math.min(recMetaData.getLength(i), sdata.length());
                        if (beginIdx > sdata.length()) {
                            r = "";
                        } else if (endIdx < sdata.length()) {
                            r = sdata.substring(beginIdx, endIdx).trim();
                        } else {
                            r = sdata.substring(beginIdx).trim();
                        }
                        switch (recMetaData.getType(i)) {
                        case 0:
                        case 6:
                        case 29:
                            segment.setValue(recMetaData.getName(i), r);
                            break;
                        case 1:
                            segment.setValue(recMetaData.getName(i), r);
                            break;
                        case 2:
                            // Empty numeric segment fields are skipped rather than parsed, so a
                            // short SDATA never throws for these types.
                            if (!r.isEmpty()) {
                                segment.setValue(recMetaData.getName(i), new BigDecimal(r));
                            }
                            break;
                        case 3:
                            // keep only the digits, written over a six-place zero template
                            StringBuffer t = new StringBuffer(ZERO_String);
                            char[] tc = r.toCharArray();
                            int p = 0;
                            for (int l = 0; l < tc.length; l++) {
                                if (Character.isDigit(tc[l])) {
                                    t.setCharAt(p++, tc[l]);
                                }
                            }
                            segment.setValue(recMetaData.getName(i), t.toString());
                            break;
                        case 4:
                        case 30:
                            // Platform default charset again, as in the control record.
                            segment.setValue(recMetaData.getName(i), r.getBytes());
                            break;
                        case 7:
                            if (!r.isEmpty()) {
                                double d = Double.valueOf(r);
                                segment.setValue(recMetaData.getName(i), d);
                            }
                            break;
                        case 8:
                        case 9:
                        case 10:
                            if (!r.isEmpty()) {
                                int j = Integer.valueOf(r);
                                segment.setValue(recMetaData.getName(i), j);
                            }
                            break;
                        default:
                            // Only logged; the field stays unset on the segment.
                            cat.error("SAP IDoc parameter type " + recMetaData.getType(i) + " is not handled.");
                        }
                    }
                }
            }
        }
        // Null when the text has no non-empty lines, because no document is ever created.
        return doc;
    }

    /**
     * Checks the syntax of IDoc document.
     *
     * @param doc The IDoc document
     */
    public static void checkSyntax(IDocDocument doc) throws IDocMetaDataUnavailableException, IDocSyntaxException {
        // This flag value is passed unchanged to the JCo IDoc checkSyntax call.
        int options = 15; 
        try {
            // Both exception types are logged and rethrown unchanged, so the caller still receives
            // the original exception.
            doc.checkSyntax(options);
        } catch (IDocMetaDataUnavailableException e) {
            cat.error("Caught exception in checking SAP IDoc syntax", e);
            throw e;
        } catch (IDocSyntaxException e) {
            cat.error("Caught exception in checking SAP IDoc syntax", e);
            throw e;
        }
    }

    /**
     * Pairs the raw text cut from one field with its JCo type code, for the conversion switch in
     * toIDoc.
     */
    private static class JCoTblMetaData {
        private String value;
        private int type;
        public String getValue() {
            return value;
        }
        public void setValue(String value) {
            this.value = value;
        }
        public int getType() {
            return type;
        }
        public void setType(int type) {
            this.type = type;
        }
    }

    /**
     * Fields are taken end to end in metadata order, with the offset built from the lengths. For
     * lengths 10, 3 and 5 on a 12-character line: the first field is characters 0 to 9, the second
     * is cut short to two characters, and the third is "". The values are not trimmed, and a
     * repeated field name replaces the earlier entry.
     */
    private static Map<String, JCoTblMetaData> parse(JCoMetaData jCoMetaData, String stmt) throws JCoException {
        Map<String, JCoTblMetaData> items = new HashMap<String, JCoTblMetaData>();
        int offset = 0;
        for (int i = 0; i < jCoMetaData.getFieldCount(); i++) {
            int endIdx = jCoMetaData.getLength(i);
            final String r;
            if (offset >= stmt.length()) {
                r = "";
            } else if (offset+endIdx <= stmt.length()) {
                r = stmt.substring(offset, offset+endIdx);
            } else {
                r = stmt.substring(offset);
            }
            JCoTblMetaData metadata = new JCoTblMetaData();
            metadata.setValue(r);
            metadata.setType(jCoMetaData.getType(i));
            items.put(jCoMetaData.getName(i), metadata);
            offset += endIdx;
        }
        return items;
    }
}
