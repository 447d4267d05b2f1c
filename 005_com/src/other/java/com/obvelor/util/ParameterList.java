/*
 * Keeps an ordered list of key/value Parameter entries in a Vector and converts it to and from
 * several forms: delimiter-separated argument strings, DOM elements, property files (plain, or
 * with values decrypted from keys ending in _enc), and XML or property output. Every input path
 * goes through addParameter, which applies the duplicate policy. With dupes disallowed, a new
 * entry replaces the existing one with the same key. With a merge delimiter set, its value is
 * appended to that entry. Otherwise it is appended to the list. Writers that find a merge
 * delimiter set first expand merged values back into separate entries through
 * buildTempUnmergedList. Key lookups are case-insensitive and return the first match in list
 * order.
 */
package com.obvelor.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ParameterList implements CloneImplemented, Serializable,
        Iterable<Parameter> {
    private static final long serialVersionUID = 3484453799097322480L;

    protected static Logger cat = Logger.getLogger("com.obvelor.util.ParameterList");

    /**
     * Holds the entries in list order. Positional methods such as get(int), remove(int), moveUp
     * and moveDown index straight into it.
     */
    Vector<Parameter> terms = new Vector<Parameter>();

    /**
     * Available for callers to pass as a merge delimiter. It takes effect only when handed to
     * setMergeDupesDelimiter or a constructor.
     */
    public static final String DEF_MERGE_DUPE_VALUES_DELIM = "{{|}}";

    public static final String DEF_MERGE_DUPE_VALUES_DELIM_URLENC = "%7B%7B%7C%7D%7D";

    /**
     * When false, addParameter overwrites an existing entry whose key matches ignoring case
     * instead of appending. It is checked before mergeDupesDelimiter, so it wins when both are
     * set.
     */
    private boolean dupesAllowed = true;

    /**
     * When non-null and dupes are allowed, values for a repeated key are concatenated into the
     * first entry, separated by this text. Null turns merging off.
     */
    private String mergeDupesDelimiter;

    private static final String DEFAULT_DELIMITER = "&";

    /**
     * Used both to split paramData while parsing and to join entries in toArgumentString.
     */
    private String delimiter = DEFAULT_DELIMITER;

    public ParameterList() {
    }

    public ParameterList(String paramData) {
        buildParameters(paramData);
    }

    /**
     * Sets the duplicate policy before parsing, so that policy governs the entries built from
     * paramData.
     */
    public ParameterList(String paramData, boolean allowDups) {
        this(allowDups);
        buildParameters(paramData);
    }

    public ParameterList(String paramData, String mergeDupesDelimiter) {
        this(paramData, mergeDupesDelimiter, DEFAULT_DELIMITER);
    }

    /**
     * Both delimiters are assigned before buildParameters runs, because parsing consults them. For
     * example, ("a=1;a=2", "|", ";") yields one entry a with value 1|2.
     */
    public ParameterList(String paramData, String mergeDupesDelimiter,
            String delimiter) {
        this.delimiter = delimiter;
        setMergeDupesDelimiter(mergeDupesDelimiter);
        buildParameters(paramData);
    }

    public ParameterList(Element parent) {
        initialize(parent);
    }

    /**
     * Clears existing entries first, so a null parent leaves the list empty. The parent's
     * attributes are added before its child elements, which fixes their order in the list.
     */
    public void initialize(Element parent) {
        clear();

        if (parent == null) {
            return;
        }

        addNodeAttributes(parent);
        addChildNodes(parent);

    }

    public ParameterList(boolean dupesAllowed) {
        this.dupesAllowed = dupesAllowed;
    }

    public void setAllowDupes(boolean allowDupes) {
        dupesAllowed = allowDupes;
    }

    public boolean isDupesAllowed() {
        return dupesAllowed;
    }

    public String getMergeDupesDelimiter() {
        return mergeDupesDelimiter;
    }

    public void setMergeDupesDelimiter(String mergeDupesDelimiter) {
        this.mergeDupesDelimiter = mergeDupesDelimiter;
    }

    public String getDelimiter() {
        return delimiter;
    }

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    /**
     * Checks every pair of entries. Unlike getParameter, case counts here unless ignoreCase is
     * true. Fewer than two entries can't hold a duplicate.
     */
    public boolean hasDupeKey(boolean ignoreCase) {
        if (terms.size() < 2) {
            return false;
        }

        for (int i = 0; i < terms.size() - 1; i++) {
            Parameter p = terms.get(i);
            for (int x = i + 1; x < terms.size(); x++) {
                Parameter c = terms.get(x);
                if (ignoreCase && p.getKey().equalsIgnoreCase(c.getKey())) {
                    return true;
                }
                if (!ignoreCase && p.getKey().equals(c.getKey())) {
                    return true;
                }
            }
        }
        return false;
    }

    public void addParameters(String paramData) {
        buildParameters(paramData);
    }

    /**
     * With encoded true, each key and value is passed through HtmlUtils.decodeFromPOST before it
     * is stored.
     */
    public void addParameters(String paramData, boolean encoded) {
        buildParameters(paramData, encoded);
    }

    /**
     * The stream is closed in finally whether or not loading throws.
     */
    public void readPropertyFile(String fname) throws IOException {
        InputStream inputStream = StreamHelp.fileOpener(fname);
        try {
            readPropertyStream(inputStream);
        } finally {
            if (inputStream != null)
                inputStream.close();
        }
    }

    /**
     * Properties keeps no file order, so entries arrive in its internal hash order. Each one still
     * goes through addParameter and its duplicate policy.
     */
    public void readPropertyStream(InputStream inputStream) throws IOException {
        Properties props = new Properties();
        props.load(inputStream);

        for (Enumeration<?> e = props.propertyNames(); e.hasMoreElements();) {
            String k = (String) e.nextElement();
            String v = props.getProperty(k);
            addParameter(new Parameter(k, v));
        }
    }

    /**
     * Keys ending in _enc have their value decrypted with AESCrypto, the suffix stripped and the
     * entry flagged encrypted, so writeEncryptedPropsFile can encrypt it again later.
     */
    public void readEncryptedPropertyFile(String fname) throws IOException {
        Properties props = new Properties();
        InputStream inputStream = StreamHelp.fileOpener(fname);
        try {
            props.load(inputStream);
            for (Enumeration<?> e = props.propertyNames(); e.hasMoreElements();) {
                String k = (String) e.nextElement();
                String v = props.getProperty(k);
                Parameter p = new Parameter(k, v);
                if (k.endsWith("_enc")) {
                    try {
                        // The key is renamed only once decryption succeeds. If decryption fails,
                        // the error is logged and the Parameter is added with its original key
                        // and value.
                        p.setValue(AESCrypto.decrypt(v));
                        // Strips the four-character suffix: for key db_enc, length 6 minus 4
                        // leaves db.
                        p.setKey(k.substring(0, k.length() - "_enc".length()));
                        p.setEncrypted(true);

                    } catch (Exception e1) {
                        cat.error("Unable to Decrypt key:" + k, e1);
                    }
                }
                addParameter(p);
            }
        } finally {
            if (inputStream != null)
                inputStream.close();
        }
    }

    @Override
    public Object clone() {
        ParameterList p = new ParameterList();
        p.mergeDupesDelimiter = mergeDupesDelimiter;
        p.dupesAllowed = dupesAllowed;
        p.delimiter = delimiter;
        p.terms = new Vector<Parameter>(terms.size());
        for (Enumeration<?> e = terms(); e.hasMoreElements();) {
            Parameter t = (Parameter) e.nextElement();
            p.terms.add((Parameter) t.clone());
        }
        return p;
    }

    public void reset() {
        terms.clear();
    }

    public boolean containsKey(String key) {
        return getParameter(key) != null;
    }

    /**
     * Matching uses Parameter.equals, not just the key. The stored instance is returned, not p.
     */
    public Parameter getMatchingParameter(Parameter p) {
        for (Enumeration<?> e = terms(); e.hasMoreElements();) {
            Parameter c = (Parameter) e.nextElement();
            if (c.equals(p)) {
                return c;
            }
        }
        return null;
    }

    public boolean hasMatchingParameter(Parameter p) {
        return getMatchingParameter(p) != null;
    }

    public void sortOnKeys() {
        sort(true);
    }

    public void sortOnValues() {
        sort(false);
    }

    /**
     * Sorts a copy of the keys or values as strings, then maps each sorted string back to an entry
     * with getParameter or getParameterByValue. Both lookups match ignoring case and return the
     * first hit.
     */
    synchronized private void sort(final boolean keys) {
        String[] sortOn;
        if (keys) {
            sortOn = this.getKeyArray();
        } else {
            sortOn = this.getValueArray();
        }

        // Compares with String.compareTo on the StrUtil.safeString forms, so ordering is
        // case-sensitive by UTF-16 code unit: "B" sorts before "a".
        Arrays.sort(sortOn, new Comparator<Object>() {

            public int compare(Object o1, Object o2) {
                String s1 = StrUtil.safeString(o1);
                String s2 = StrUtil.safeString(o2);
                return s1.compareTo(s2);
            }
        });

        Vector<Parameter> newTerms = new Vector<Parameter>(terms.size() + 1);

        for (int i = 0; i < sortOn.length; i++) {
            String s = sortOn[i];
            Parameter p;
            if (keys) {
                p = this.getParameter(s);
            } else {
                p = this.getParameterByValue(s);
            }
            newTerms.add(p);
            // Removing each found entry means a later lookup of the same string finds the next
            // entry with that key or value, not this one. addAll then appends the sorted entries
            // after anything left in terms.
            terms.remove(p);
        }

        terms.addAll(newTerms);

    }

    /**
     * Example with [a=1, B=9]: adding b=2 with dupes disallowed gives [a=1, b=2]. With dupes
     * allowed and merge delimiter "|", it gives [a=1, B=9|2], keeping the stored key's spelling.
     */
    public void addParameter(Parameter t) {
        if (!dupesAllowed && containsKey(t.getKey())) {
            Parameter toReplace = getParameter(t.getKey());
            int index = terms.indexOf(toReplace);
            terms.set(index, t);
        } else if (mergeDupesDelimiter != null && containsKey(t.getKey())) {
            Parameter toMerge = getParameter(t.getKey());
            toMerge.setValue(toMerge.getValue() + mergeDupesDelimiter
                    + t.getValue());
        } else {
            terms.add(t);
        }
    }

    // all convenience methods
    public void addTerm(Parameter t) {
        this.addParameter(t);
    }

    public void put(String key, String value) {
        Parameter p = new Parameter(key, value);
        addParameter(p);
    }

    // get the parameters from a node
    public void addNodeAttributes(Element el) {
        // NamedNodeMap.item returns null for an index past the end, which ends the loop. Each
        // attribute becomes one entry, in map order.
        NamedNodeMap map = el.getAttributes();

        for (int i = 0; true; i++) {
            Attr a = (Attr) map.item(i);
            if (a == null) {
                break;
            }
            addParameter(new Parameter(a.getName(), a.getValue()));
        }
    }

    // get the parameters from a parent node
    public void addChildNodes(Element parent) {

        if (!parent.hasChildNodes()) {
            return;
        }

        NodeList nl = parent.getChildNodes();
        // Same end-of-list test as above. Only element children are used; text, comment and other
        // node types are skipped.
        for (int i = 0; true; i++) {
            Node n = nl.item(i);
            if (n == null) {
                break;
            }

            int nt = n.getNodeType();
            if (nt != Node.ELEMENT_NODE) {
                continue;
            }

            Element e = (Element) n;
            // An element accepted by Parameter.isParameterTag is turned into one entry by the
            // Parameter(Element) constructor. Any other element adds its attributes first, then an
            // entry named after the element whose value is its XMLUtils.getChildText. So <host
            // port="80">x</host> gives port first, then host.
            if (Parameter.isParameterTag(e)) {
                Parameter np = new Parameter(e);
                addParameter(np);
            } else {
                addNodeAttributes(e);
                addParameter(new Parameter(e.getNodeName(), XMLUtils
                        .getChildText(e)));
            }

        }
    }

    public int size() {
        return terms.size();
    }

    public Enumeration<Parameter> terms() {
        return terms.elements();
    }

    public Parameter getTerm(String key) {
        return getParameter(key);
    }

    public String getTermValue(String key) {
        return getParameterValue(key);
    }

    /**
     * Matches keys ignoring case and returns the first in list order. A null key returns null
     * without searching.
     */
    public Parameter getParameter(String key) {
        if (key == null) {
            return null;
        }

        for (int i = 0; i < terms.size(); i++) {
            Parameter t = terms.elementAt(i);
            if (key.equalsIgnoreCase(t.getKey())) {
                return t;
            }
        }

        return null;
    }

    /**
     * Also matches ignoring case and returns the first hit. The value must be non-null, because
     * equalsIgnoreCase is called on it.
     */
    public Parameter getParameterByValue(String value) {
        for (int i = 0; i < terms.size(); i++) {
            Parameter t = terms.elementAt(i);
            if (value.equalsIgnoreCase(t.getValue())) {
                return t;
            }
        }
        if (cat.isDebugEnabled())
            cat.debug("Didn't find value " + value);

        return null;
    }

    public String get(String key) {
        return getParameterValue(key);
    }

    /**
     * A later entry overwrites an earlier one with the identical key. Keys that differ only in
     * case stay as separate map entries, unlike with getParameter.
     */
    public Map<String,Object> getAllKeyValuePairs() {
    	Map<String,Object> map = new HashMap<String,Object>();
    	
    	for(Parameter parameter : terms) {
    		map.put(parameter.getKey(), parameter.getValue());
    	}
    	
    	return map;
    }
    
    public String getParameterValue(String key) {
        Parameter t = getParameter(key);
        if (t == null) {
            return null;
        }
        return t.getValue();
    }

    /**
     * Updates the first case-insensitive match in place. Only when none exists does it go through
     * addParameter, so merging never applies to an existing key here.
     */
    public void setParameterValue(String key, String value) {
        Parameter parameter = getParameter(key);
        if (parameter == null)
            addParameter(new Parameter(key, value));
        else
            parameter.setValue(value);
    }

    public void removeTerm(String key) {
        removeParameter(key);
    }

    /**
     * Removes only the first entry whose key matches ignoring case; any further entries with that
     * key stay.
     */
    public void removeParameter(String key) {
        for (int i = 0; i < terms.size(); i++) {
            Parameter t = terms.elementAt(i);
            if (t.getKey().equalsIgnoreCase(key)) {
                terms.remove(i);
                return;
            }
        }

        if (cat.isDebugEnabled())
            cat.debug("Didn't find term to remove " + key);
    }

    public void clear() {
        removeAllParameters();
    }

    public void removeAllParameters() {
        terms.clear();
    }

    public void addAll(ParameterList newOnes) {
        addAll(newOnes, true);
    }

    /**
     * With allowDupes false, an existing key gets its value overwritten in place, whatever this
     * list's own policy is. Otherwise the same Parameter object is handed to addParameter, so both
     * lists can hold one shared instance.
     */
    public void addAll(ParameterList newOnes, boolean allowDupes) {
        for (Enumeration<Parameter> e = newOnes.terms(); e.hasMoreElements();) {
            Parameter p = e.nextElement();
            if (!allowDupes && containsKey(p.getKey())) {
                getParameter(p.getKey()).setValue(p.getValue());
            } else {
                addParameter(p);
            }
        }
    }

    /**
     * Keys and values must be non-null, since toString is called on both.
     */
    public void addAll(Map<?, ?> newOnes) {
        for (Iterator<?> i = newOnes.entrySet().iterator(); i.hasNext();) {
            Map.Entry<?, ?> e = (Map.Entry<?, ?>) i.next();
            addParameter(new Parameter(e.getKey().toString(), e.getValue()
                    .toString()));
        }
    }

    public Parameter get(int index) {
        return (Parameter) terms.get(index);
    }

    public void remove(int index) {
        terms.remove(index);
    }

    /**
     * Rows 0 and -1 are left alone. For row 2, the entry is removed and reinserted at index 1,
     * swapping it with the entry above.
     */
    public void moveUp(int row) {
        if (row == -1 || row == 0) {
            return;
        }
        Parameter o = terms.get(row);
        terms.remove(row);
        terms.insertElementAt(o, row - 1);
    }

    /**
     * The last row and -1 are left alone. Any other row is removed and reinserted one index
     * higher.
     */
    public void moveDown(int row) {
        if (row == -1 || row == terms.size() - 1) {
            return;
        }
        Parameter o = terms.get(row);
        terms.remove(row);
        terms.insertElementAt(o, row + 1);
    }

    public String[] getKeyArray() {
        String[] ret = new String[terms.size()];
        for (int i = 0; i < terms.size(); i++) {
            ret[i] = ((Parameter) terms.elementAt(i)).getKey();
        }
        return ret;
    }

    public String[] getValueArray() {
        String[] ret = new String[terms.size()];
        for (int i = 0; i < terms.size(); i++) {
            ret[i] = ((Parameter) terms.elementAt(i)).getValue();
        }
        return ret;
    }

    private void buildParameters(String content) {
        buildParameters(content, false);
    }

    private void buildParameters(String content, boolean encoded) {
        if (content == null || content.length() == 0) {
            return;
        }

        // a leading, trailing or repeated delimiter yields an empty parameter
        boolean lastWasDelim = true;
        // With returnDelims true, each delimiter comes back as its own token, which lets the loop
        // spot empty fields. For example, "a=1&&b" gives a=1, an empty entry, then single-form b.
        StringTokenizer st = new StringTokenizer(content, delimiter, true);
        while (st.hasMoreTokens()) {
            String pair = st.nextToken();

            if (delimiter.equals(pair)) {
                if (lastWasDelim) {
                    addParameter(new Parameter(""));
                }
                lastWasDelim = true;
                continue;
            }

            lastWasDelim = false;

            // Splits on the first '=' only, so "k=a=b" gives key k and value a=b. A token without
            // '=' becomes a single-form Parameter.
            int equals = pair.indexOf('=');
            if (equals == -1) {
                if (encoded) {
                    pair = HtmlUtils.decodeFromPOST(pair);
                }
                addParameter(new Parameter(pair));
                continue;
            }

            String key = pair.substring(0, equals);
            String value = pair.substring(equals + 1);

            if (encoded) {
                key = HtmlUtils.decodeFromPOST(key);
                value = HtmlUtils.decodeFromPOST(value);
            }

            addParameter(new Parameter(key, value));

        }

        // Handles a trailing delimiter and delimiter-only input. "&" yields two empty entries: one
        // when the token is read, because lastWasDelim starts true, and one here.
        if (lastWasDelim) {
            addParameter(new Parameter(""));
        }

        if (cat.isDebugEnabled())
            cat.debug("buildTerms added: " + terms.toString());

    }

    /**
     * Treats a value as merged whenever it contains the merge delimiter text, however the value
     * got there.
     */
    private boolean isMergedValue(Parameter t) {
        return mergeDupesDelimiter != null
                && t.getValue().indexOf(mergeDupesDelimiter) > -1;
    }

    /**
     * Splits the value on every occurrence of mergeDupesDelimiter and keeps empty pieces. With
     * "|", "1|2||3" gives [1, 2, "", 3]. A value without the delimiter comes back as a one-element
     * array. mergeDupesDelimiter must be set.
     */
    public String[] unMergeParameterValues(Parameter p) {
        String token;
        String v = p.getValue();
        int index;

        LinkedList<String> ll = new LinkedList<String>();

        while (true) {
            token = v;
            index = v.indexOf(mergeDupesDelimiter);
            if (index == -1) {
                ll.add(token);
                break;
            }

            token = v.substring(0, index);
            ll.add(token);
            v = v.substring(token.length() + mergeDupesDelimiter.length());
        }

        String[] values = ll.toArray(new String[ll.size()]);

        return values;
    }

    /**
     * The new list has default settings, so addParameter just appends as merged entries are
     * expanded into one clone per piece. Entries that weren't merged are added as the same
     * instances.
     */
    public ParameterList buildTempUnmergedList() {
        ParameterList pl = new ParameterList();
        for (int i = 0; i < terms.size(); i++) {
            Parameter t = terms.elementAt(i);
            if (isMergedValue(t)) {
                String[] values = unMergeParameterValues(t);
                // Only name, key, value and type are passed to the template; each piece is a clone
                // of it with the value replaced.
                Parameter tp = new Parameter(t.getName(), t.getKey(), t
                        .getValue(), t.getType());
                for (int x = 0; x < values.length; x++) {
                    Parameter tp2 = (Parameter) tp.clone();
                    tp2.setValue(values[x]);
                    pl.addParameter(tp2);
                }
            } else {
                pl.addParameter(t);
            }
        }
        return pl;

    }

    public String toString() {
        return toArgumentString();
    }

    public String toArgumentString() {
        return toArgumentString(true);
    }

    public String toDecodedArgumentString() {
        return toArgumentString(true);
    }

    public String toEncodedArgumentString() {
        return toArgumentString(false);
    }

    /**
     * decoded is passed to each Parameter.toString. Merged values are expanded first, so one entry
     * holding 1|2 is written as two entries joined by delimiter.
     */
    private String toArgumentString(boolean decoded) {
        if (terms.size() == 0) {
            return "";
        }

        List<Parameter> termList = terms;
        if (mergeDupesDelimiter != null) {
            termList = buildTempUnmergedList().terms;
        }
        StringBuffer sb = new StringBuffer(64);

        for (int i = 0; i < termList.size(); i++) {
            if (i > 0) {
                sb.append(delimiter);
            }
            Parameter t = termList.get(i);
            sb.append(t.toString(decoded));
        }

        return sb.toString();
    }

    /**
     * Writes space-separated key="value" pairs, with values escaped by XMLUtils.encodeString. A
     * single-form entry is written as the bare key.
     */
    public String toAttributeString() {
        if (terms.size() == 0) {
            return "";
        }

        List<Parameter> termList = terms;
        if (mergeDupesDelimiter != null) {
            termList = buildTempUnmergedList().terms;
        }
        StringBuffer sb = new StringBuffer(64);

        for (int i = 0; i < termList.size(); i++) {
            if (i > 0) {
                sb.append(" ");
            }
            Parameter t = termList.get(i);
            sb.append(t.getKey());
            if (t.isSingle()) {
                continue;
            }
            sb.append("=\"");
            sb.append(XMLUtils.encodeString(t.getValue()));
            sb.append("\"");
        }

        return sb.toString();
    }

    public String writeXMLString(int indent) {
        StringWriter sw = new StringWriter(512);
        PrintWriter ps = new PrintWriter(sw, true);
        writeXML(ps, indent);
        String s = sw.toString();
        return s;
    }

    /**
     * Merged values are expanded, then each entry is indented and written by
     * Parameter.writeSimpleUnsafeXML.
     */
    public void writeSimpleUnsafeXML(PrintWriter pw, int indent) {
        List<Parameter> termList = terms;
        if (mergeDupesDelimiter != null) {
            termList = buildTempUnmergedList().terms;
        }
        for (Iterator<Parameter> i = termList.iterator(); i.hasNext();) {
            Parameter p = (Parameter) i.next();
            XMLUtils.streamIndent(pw, indent);
            p.writeSimpleUnsafeXML(pw);
        }
    }

    public void writeXML(PrintWriter pw, int indent) {
        writeXML(pw, indent, false);
    }

    /**
     * Each entry, after merged values are expanded, writes itself through Parameter.writeXML at
     * the given indent. An empty list writes nothing.
     */
    public void writeXML(PrintWriter pw, int indent, boolean writeTypeMap) {
        if (terms.size() == 0) {
            return;
        }

        List<Parameter> termList = terms;
        if (mergeDupesDelimiter != null) {
            termList = buildTempUnmergedList().terms;
        }

        for (int i = 0; i < termList.size(); i++) {
            Parameter t = termList.get(i);
            t.writeXML(pw, indent);
        }
    }

    /**
     * Backslashes are doubled so that Properties.load reads them back as single ones. A
     * single-form entry is written with its key as its value, for example flag=flag.
     */
    public void writePropertyFile(PrintWriter ps) {

        List<Parameter> termList = terms;

        if (mergeDupesDelimiter != null) {
            termList = buildTempUnmergedList().terms;
        }

        for (int i = 0; i < termList.size(); i++) {
            Parameter t = termList.get(i);
            ps.print(t.getKey());
            ps.print("=");
            if (t.isSingle()) {
                ps.println(t.getKey());
            } else {
                ps.println(StringUtils.replace(t.getValue(), "\\", "\\\\"));
            }
        }

        ps.flush();
    }

    /**
     * Encrypted entries whose key lacks _enc get their value encrypted and the suffix added, the
     * reverse of readEncryptedPropertyFile. These changes are made on the Parameter objects
     * themselves, which are this list's own entries unless they were expanded from a merged value.
     */
    public void writeEncryptedPropsFile(OutputStream os) {

        Properties props = new Properties();

        List<Parameter> termList = terms;

        if (mergeDupesDelimiter != null) {
            termList = buildTempUnmergedList().terms;
        }

        for (int i = 0; i < termList.size(); i++) {
            Parameter t = termList.get(i);

            if (t.isEncrypted()) {
                try {
                    // The suffix check stops an entry already renamed by an earlier write from
                    // being encrypted a second time.
                    if (!t.getKey().endsWith("_enc")) {
                        t.setValue(AESCrypto.encrypt(t.getValue()));
                        t.setKey(t.getKey() + "_enc");
                    }
                } catch (Exception e) {
                    cat.error("Unable to encrypt the " + t.getKey(), e);
                }
            }

            if (t.isSingle()) {
                props.put(t.getKey(), t.getKey());
            } else {
                props.put(t.getKey(), t.getValue());
            }
        }

        // Properties.store does the escaping and writes in its own order. An IOException is logged
        // and not rethrown.
        try {
            props.store(os, null);
            os.flush();
        } catch (IOException e) {
            cat.error(e.getMessage() != null ? e.getMessage() : e.toString(), e);
        }
    }

    /**
     * Same encryption step as the OutputStream version, but lines are printed in list order, with
     * values escaped by StringEscapeUtils.escapeJava.
     */
    public void writeEncryptedPropsFile(PrintWriter ps) {

        List<Parameter> termList = terms;

        if (mergeDupesDelimiter != null) {
            termList = buildTempUnmergedList().terms;
        }

        for (int i = 0; i < termList.size(); i++) {
            Parameter t = termList.get(i);

            if (t.isEncrypted()) {
                try {
                    if (!t.getKey().endsWith("_enc")) {
                        t.setValue(AESCrypto.encrypt(t.getValue()));
                        t.setKey(t.getKey() + "_enc");
                    }
                } catch (Exception e) {
                    cat.error("Unable to encrypt the " + t.getKey(), e);
                }
            }

            ps.print(t.getKey());
            ps.print("=");
            if (t.isSingle()) {
                ps.println(t.getKey());
            } else {
                ps.println(StringEscapeUtils.escapeJava(t.getValue()));
            }
        }

        ps.flush();
    }

    private static String[] testStrings = {
            "this=this1&this2=this2too",
            "Ihaveadream&thisismydream&thisisnotone=true" };

    /**
     * Parses each argument, or the built-in samples when none are given, and prints the string
     * rebuilt from the parsed entries.
     */
    static void main(String[] args) {
        PrintStream out = System.out;

        if (0 == args.length) {
            args = testStrings;
        }

        for (int i = 0; i < args.length; i++) {
            out.println("Doing: " + args[i]);
            ParameterList p = new ParameterList(args[i]);
            out.println("Regenerated: " + p.toString());
        }
    }

    public Iterator<Parameter> iterator() {
        return terms.iterator();
    }

    /**
     * Compares dupesAllowed, mergeDupesDelimiter and the entries in order. delimiter is not
     * compared, so lists differing only in delimiter are equal, which matches hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        ParameterList that = (ParameterList) o;

        if (dupesAllowed != that.dupesAllowed)
            return false;
        if (mergeDupesDelimiter != null ? !mergeDupesDelimiter.equals(that.mergeDupesDelimiter) : that.mergeDupesDelimiter != null)
            return false;
        if (terms != null ? !terms.equals(that.terms) : that.terms != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = terms != null ? terms.hashCode() : 0;
        result = 31 * result + (dupesAllowed ? 1 : 0);
        result = 31 * result + (mergeDupesDelimiter != null ? mergeDupesDelimiter.hashCode() : 0);
        return result;
    }

    public int capacity() {
        return terms.capacity();
    }

}
