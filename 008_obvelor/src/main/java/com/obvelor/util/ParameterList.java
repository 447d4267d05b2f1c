package com.obvelor.util;

import com.obvelor.lisa.annotations.NonNls;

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

/**
 * Holder for name/value pairs.
 */
public class ParameterList implements CloneImplemented, Serializable, Iterable<Parameter>
{
	/**
	 * Copyright notice constant
	 * 
	 * @stereotype notice
	 */
	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Example Corp. All rights reserved";

	/**
	 * Changing this breaks deserialization of instances stored under the current value.
	 */
	private static final long serialVersionUID = 3484453799097322480L;

	protected static Logger cat = Logger.getLogger("com.obvelor.util.ParameterList");

    Vector<Parameter> terms = new Vector<Parameter>();

	@NonNls
	public static final String DEF_MERGE_DUPE_VALUES_DELIM = "{{|}}";
	@NonNls
	public static final String DEF_MERGE_DUPE_VALUES_DELIM_URLENC = "%7B%7B%7C%7D%7D";

	// by default we allow dups in ParameterLists
	private boolean dupesAllowed = true;

	// do not merge values separated by delims
	private String mergeDupesDelimiter = null;

	@NonNls
	private static final String DEFAULT_DELIMITER = "&";
	private String delimiter = DEFAULT_DELIMITER;

	boolean noDecode = false;

	/**
	 * create empty list
	 */
	public ParameterList()
	{
	}

	/**
	 * create list and populate it from string given
	 * 
	 * @param paramData
	 */
	public ParameterList(String paramData)
	{
		buildParameters(paramData);
	}

	/**
	 * try again but with an allowDupcates parameter
	 * 
	 * @param paramData
	 * @param allowDups
	 */
	public ParameterList(String paramData, boolean allowDups)
	{
		// The dupe setting must be in place before parsing, since buildParameters applies it to
		// each pair as it is added.
		this(allowDups);
		buildParameters(paramData);
	}

	/**
	 * @param encoded
	 *            if true will url decode terms in the given charset before creating them
	 */
	public ParameterList(String paramData, boolean allowDups, boolean encoded, String charset)
	{
		this(allowDups);
		buildParameters(paramData, encoded, charset);
	}

	/**
	 * try again but with an mergeDupesDelim parameter
	 * 
	 * @param paramData
	 * @param mergeDupesDelimiter
	 */
	public ParameterList(String paramData, String mergeDupesDelimiter)
	{
		this(paramData, mergeDupesDelimiter, DEFAULT_DELIMITER);
	}

	/**
	 * try again but with an mergeDupesDelim parameter and delim parameter
	 * 
	 * @param paramData
	 * @param mergeDupesDelimiter
	 * @param delimiter
	 */
	public ParameterList(String paramData, String mergeDupesDelimiter, String delimiter)
	{
		// The delimiter and merge delimiter are set before parsing because buildParameters reads
		// both.
		this.delimiter = delimiter;
		setMergeDupesDelimiter(mergeDupesDelimiter);
		buildParameters(paramData);
	}

	/**
	 * extract the parameters found in the node supplied
	 * 
	 * @param el
	 *            {@link org.w3c.dom.Element} node to read values from
	 */
	public ParameterList(Element el)
	{
		initialize(el);
	}

	/**
	 * extract the parameters found in the node supplied
	 * 
	 * @param el
	 *            {@link org.w3c.dom.Element} node to read values from
	 */
	public void initialize(Element el)
	{
		// Existing terms are cleared even when el is null, so a null element leaves the list
		// empty.
		clear();

		if (el == null) { return; }

		addNodeAttributes(el);
		addChildNodes(el);
	}

	/**
	 * create a list with the ability to turn off dupe checking
	 * 
	 * @param dupesAllowed
	 *            whether or not dupes can be added or not
	 */
	public ParameterList(boolean dupesAllowed)
	{
		this.dupesAllowed = dupesAllowed;
	}

	/**
	 * set whether or not dupkeys are allowed
	 * 
	 * @param ad
	 */
	public void setAllowDupes(boolean ad)
	{
		dupesAllowed = ad;
	}

	/**
	 * get dupekey setting
	 * 
	 * @return boolean the setting
	 */
	public boolean isDupesAllowed()
	{
		return dupesAllowed;
	}

	public void setEncoded(boolean enced)
	{
		noDecode = !enced;
	}

	public boolean isEncoded()
	{
		return !noDecode;
	}

	/**
	 * Substring which specifies how to delineate multiple values for same key
	 * 
	 * @return String the string
	 */
	public String getMergeDupesDelimiter()
	{
		return mergeDupesDelimiter;
	}

	/**
	 * Set the string used to concatenate multiple values for the same key in
	 * string form--see {@link #toString()}
	 * 
	 * @param delim
	 *            String
	 */
	public void setMergeDupesDelimiter(String delim)
	{
		mergeDupesDelimiter = delim;
	}

	/**
	 * get just the delimiter
	 * 
	 * @return the delimiter
	 */
	public String getDelimiter()
	{
		return delimiter;
	}

	/**
	 * set the delimiter
	 * 
	 * @param delimiter
	 *            the delimiter
	 */
	public void setDelimiter(String delimiter)
	{
		this.delimiter = delimiter;
	}

	/**
	 * Encode all the values to unicode
	 */
	public void encodeParamsToUnicode()
	{
		for (Enumeration<Parameter> e = terms(); e.hasMoreElements();)
		{
			Parameter p = e.nextElement();
			p.setKey(XMLUtils.encodeString(p.getKey()));
			p.setValue(XMLUtils.encodeString(p.getValue()));
		}
	}

	/**
	 * Decode all the values from unicode
	 */
	public void decodeParamsFromUnicode()
	{
		for (Enumeration<Parameter> e = terms(); e.hasMoreElements();)
		{
			Parameter p = e.nextElement();
			p.setKey(XMLUtils.decodeString(p.getKey()));
			p.setValue(XMLUtils.decodeString(p.getValue()));
		}
	}

	/**
	 * check to see if there are two or more keys which are the same --not much
	 * point in doing this if duplicate keys are disallowed but there could be
	 * cases
	 * 
	 * @param ignoreCase
	 *            boolean - whether to use Key.equals
	 *            {@link java.lang.String#equals(java.lang.Object)} or
	 *            {@link java.lang.String#equalsIgnoreCase(java.lang.String)}
	 *            when comparing keys
	 * @return boolean true if there is another key just like this one
	 */
	public boolean hasDupeKey(boolean ignoreCase)
	{
		// This compares every pair of terms, which costs n*(n-1)/2 key comparisons, for example 45
		// for 10 terms.
		if (terms.size() < 2) { return false; }

		for (int i = 0; i < terms.size() - 1; i++)
		{
			Parameter p = terms.get(i);
			for (int x = i + 1; x < terms.size(); x++)
			{
				Parameter c = terms.get(x);
				if (ignoreCase && p.getKey().equalsIgnoreCase(c.getKey())) { return true; }
				if (!ignoreCase && p.getKey().equals(c.getKey())) { return true; }
			}
		}
		return false;
	}

	/**
	 * append the parse of the parameters to the existing list
	 * 
	 * @param paramData
	 */
	public void addParameters(String paramData)
	{
		buildParameters(paramData);
	}

	/**
	 * append the parse of the parameters to the existing list
	 * 
	 * @param paramData
	 * @param encoded
	 *            if true will url decode terms on string before creating
	 *            parameterlist
	 */
	public void addParameters(String paramData, boolean encoded)
	{
		buildParameters(paramData, encoded);
	}

	/**
	 * <p>
	 * Read the property file specified by the <code>fname</code> parameter and
	 * create parameters for all encountered properties.
	 * 
	 * @param fname
	 *            a {@link java.lang.String} filename to read from
	 * @throws IOException
	 *             on an I/O error (like Properties)
	 */
	public void readPropertyFile(String fname) throws IOException
	{
        try (InputStream inputStream = StreamHelp.fileOpener(fname)) {
            readPropertyStream(inputStream);
		}
	}

	/**
	 * read contents of stream as properties
	 * 
	 * @param is
	 * @throws IOException
	 */
	public void readPropertyStream(InputStream is) throws IOException
	{
		Properties props = new OrderedProperties();
		props.load(is);
		for (Enumeration<?> e = props.propertyNames(); e.hasMoreElements();)
		{
			String k = (String) e.nextElement();
			String v = props.getProperty(k);
			Parameter p = new Parameter(k, v);
			addParameter(p);
		}
	}

	/**
	 * read a property file decrypting the encrypted keys
	 * 
	 * @param fname
	 * @throws IOException
	 */
	public void readEncryptedPropertyFile(String fname) throws IOException
	{
		Properties props = new OrderedProperties();

        try (InputStream inputStream = StreamHelp.fileOpener(fname)) {
            props.load(inputStream);

            for (Enumeration<?> e = props.propertyNames(); e.hasMoreElements(); ) {
                String k = (String) e.nextElement();
                String v = props.getProperty(k);
                Parameter p = new Parameter(k, v);
                // Keys ending in "_enc" are stored with the suffix removed and the value
                // decrypted, and the term is flagged encrypted so that the write methods can
                // encrypt it again. If decryption fails, the error is logged and the term is added
                // with its original key and value.
                if (k.endsWith("_enc")) {
                    try {
                        p.setValue(AESCrypto.decrypt(v));
                        p.setKey(k.substring(0, k.length() - "_enc".length()));
                        p.setEncrypted(true);
                    } catch (Exception e1) {
                        cat.error("Unable to Decrypt key:" + k, e1);
                    }
                }
                addParameter(p);
            }
        }
    }

	/**
	 * read contents of stream as properties, decrypting the encrypted keys as
	 * readEncryptedPropertyFile does; the stream is not closed
	 * 
	 * @param is
	 * @throws IOException
	 */
	public void readEncryptedPropertyStream(InputStream is) throws IOException
	{
		Properties props = new OrderedProperties();
		props.load(is);
		for (Enumeration<?> e = props.propertyNames(); e.hasMoreElements();)
		{
			String k = (String) e.nextElement();
			String v = props.getProperty(k);
			Parameter p = new Parameter(k, v);
			if (k.endsWith("_enc"))
			{
				try
				{
					p.setValue(AESCrypto.decrypt(v));
					p.setKey(k.substring(0, k.length() - "_enc".length()));
					p.setEncrypted(true);
				}
				catch (Exception e1)
				{
					cat.error("Unable to Decrypt key:" + k, e1);
				}
			}
			addParameter(p);
		}
	}

	/**
	 * @return true if some parameter has an empty (or blank) key
	 */
	public boolean hasEmptyKey()
	{
		synchronized (terms)
		{
			for (Parameter p : terms)
			{
				if (StrUtil.isEmpty(p.getKey())) { return true; }
			}
		}
		return false;
	}

	/**
	 * remove every parameter whose key is empty (or blank)
	 */
	public void removeParamsWithEmptyKey()
	{
		synchronized (terms)
		{
			for (Iterator<Parameter> i = terms.iterator(); i.hasNext();)
			{
				if (StrUtil.isEmpty(i.next().getKey())) { i.remove(); }
			}
		}
	}

	/**
	 * A copy of this list that shares the parameter objects: later adds and removes on either list
	 * do not show in the other, but a change to a parameter shows in both.
	 * 
	 * @return the copy
	 */
	public ParameterList cloneQuick()
	{
		ParameterList p = new ParameterList();
		p.mergeDupesDelimiter = mergeDupesDelimiter;
		p.dupesAllowed = dupesAllowed;
		p.terms = new Vector<Parameter>(terms);
		return p;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obvelor.util.CloneImplemented#clone()
	 */
	@Override
	public Object clone()
	{
		// A new list starts with the default encoding flag. The merge delimiter, the pair
		// delimiter, the dupe setting and deep copies of the terms are carried over.
		ParameterList p = new ParameterList();
		p.mergeDupesDelimiter = mergeDupesDelimiter;
		p.dupesAllowed = dupesAllowed;
		p.delimiter = delimiter;
		p.terms = new Vector<Parameter>(terms.size());
		for (Enumeration<?> e = terms(); e.hasMoreElements();)
		{
			Parameter t = (Parameter) e.nextElement();
			p.terms.add((Parameter) t.clone());
		}
		return p;
	}

	/**
	 * reset this list to empty
	 */
	public void reset()
	{
		terms.clear();
	}

	/**
	 * tell if we have this key in here or not
	 * 
	 * @param key
	 *            the name to check
	 * @return boolean true if there is such a key
	 */
	public boolean containsKey(String key)
	{
		return getParameter(key) != null;
	}

	/**
	 * Find a parameter matching the specified one
	 * 
	 * @param p
	 *            the parameter to match
	 * @return {@link com.obvelor.util.Parameter} The saved parameter, or null
	 */
	public Parameter getMatchingParameter(Parameter p)
	{
		for (Enumeration<?> e = terms(); e.hasMoreElements();)
		{
			Parameter c = (Parameter) e.nextElement();
			if (c.equals(p)) { return c; }
		}
		return null;
	}

	/**
	 * see if one exists or not
	 * 
	 * @param p
	 *            {@link Parameter} the one to check
	 * @return boolean true if a matching parameter is found
	 */
	public boolean hasMatchingParameter(Parameter p)
	{
		return getMatchingParameter(p) != null;
	}

	/**
	 * sort list on keys
	 */
	public void sortOnKeys()
	{
		sort(true);
	}

	/**
	 * sort list on values (useful in tables)
	 */
	public void sortOnValues()
	{
		sort(false);
	}

	/**
	 * Sorts by collecting only the keys or values, then maps each sorted string back to a term
	 * through a case-insensitive lookup of the first match. It is synchronized, but other methods
	 * are not, so it only excludes another concurrent sort.
	 */
	private synchronized void sort(boolean keys)
	{
		String[] sortOn = null;
		if (keys)
		{
			sortOn = getKeyArray();
		}
		else
		{
			sortOn = getValueArray();
		}

		Arrays.sort(sortOn, new Comparator<Object>()
		{
			@Override
			public int compare(Object o1, Object o2)
			{
				String s1 = StrUtil.safeString(o1);
				String s2 = StrUtil.safeString(o2);
				return s1.compareTo(s2);
			}
		});

		// Each term found is moved from terms into newTerms in sorted order. Terms never picked by
		// a lookup stay in terms and end up ahead of the sorted ones after addAll.
		Vector<Parameter> newTerms = new Vector<Parameter>(terms.size() + 1);
		//add values to the end
        for (int i = 0; i < sortOn.length; i++)
        {
            String s = sortOn[i];
            Parameter p;
            if (keys)
            {
                p = getParameter(s);
            }
            else
            {
                p = getParameterByValue(s);
            }
			newTerms.add(p);
            terms.remove(p);
        }
        terms.addAll(newTerms);
	}

	/**
	 * add a {@link com.obvelor.util.Parameter} object at the specified index
	 * 
	 * @param index
	 *            int where it should be placed
	 * @param t
	 *            {@link com.obvelor.util.Parameter} object to add
	 * @exception ArrayIndexOutOfBoundsException
	 *                on an error
	 */
	public void addParameter(int index, Parameter t) throws ArrayIndexOutOfBoundsException
	{
		terms.add(index, t);
	}

	/**
	 * add a {@link com.obvelor.util.Parameter} object
	 * 
	 * @param t
	 *            {@link com.obvelor.util.Parameter} object to add
	 */
	public void addParameter(Parameter t)
	{
		// check to see if we can or want a duplicate so we need to tell
		// if this key even already exists
		if (!dupesAllowed && containsKey(t.getKey()))
		{
			Parameter toReplace = getParameter(t.getKey());
			int index = terms.indexOf(toReplace);
			terms.set(index, t);
		}
		else if (mergeDupesDelimiter != null && containsKey(t.getKey()))
		{
			Parameter toMerge = getParameter(t.getKey());
			toMerge.setValue(toMerge.getValue() + mergeDupesDelimiter + t.getValue());
		}
		else
		{
			// just append it
			terms.add(t);
		}
	}

	/**
	 * add a Parameter object to list
	 * 
	 * @param t
	 *            the Parameter to add
	 */
	public void addTerm(Parameter t)
	{
        addParameter(t);
	}

	/**
	 * use the newer semantics of put to add a value to the parameter list
	 * 
	 * @param key
	 *            String what to add
	 * @param value
	 *            String the value to add
	 */
	public void put(String key, String value)
	{
		Parameter p = new Parameter(key, value);
		addParameter(p);
	}

	/**
	 * build parameters from list of XML attributes in element
	 * 
	 * @param el
	 *            XML element to use
	 */
	public void addNodeAttributes(Element el)
	{
		NamedNodeMap map = el.getAttributes();
		// The loop has no bound. It stops when item() returns null, which NamedNodeMap does for an
		// index past the end.
		for (int i = 0;; i++)
		{
			Attr a = (Attr) map.item(i);
			if (a == null) { return; } // terminator
			addParameter(new Parameter(a.getName(), a.getValue()));
		}
	}

	/**
	 * build parameters from child nodes
	 * 
	 * @param parent
	 *            Element holder for child nodes
	 */
	public void addChildNodes(Element parent)
	{
		if (!parent.hasChildNodes()) { return; }

		NodeList nl = parent.getChildNodes();
		for (int i = 0;; i++)
		{
			Node n = nl.item(i);
			if (n == null) { return; } // terminator
			int nt = n.getNodeType();
			// Text, comment and other non-element children are skipped.
			if (nt != Node.ELEMENT_NODE) { continue; }
			Element e = (Element) n;
			if (Parameter.isParameterTag(e))
			{
				Parameter np = new Parameter(e);
				addParameter(np);
			}
			else
			{
                // For an ordinary child element, its attributes are added first, then one
                // parameter named after the element whose value is the element's child text.
                addNodeAttributes(e);
                addParameter(new Parameter(e.getNodeName(), XMLUtils.getChildText(e)));
            }
		}
	}

	/**
	 * return number of terms
	 * 
	 * @return number of terms currently in the list
	 */
	public int size()
	{
		return terms.size();
	}

	/**
	 * return the total number of characters in parameter list
	 */
	public int totalWeight()
	{
		int weight = 0;
		for (Parameter p : terms)
		{
			// Counts key and value characters only. Delimiters and '=' are not included.
			weight += (p.getKey().length() + p.getValue().length());
		}
		return weight;
	}

	/**
	 * provide the internal vector of values and give the list of Strings out as
	 * an Enumeration. Since this is enumerated later, the underlying vector
	 * could be changed or re-alloced by a call to this method somewhere in the
	 * process, even after the first call to nextElement() --this means that
	 * fetching and iterating through the keys or elements may be non-standard
	 * or at least non-expected if in a multithreaded environment.
	 * 
	 * @return an {@link java.util.Enumeration}
	 */
	public Enumeration<Parameter> terms()
	{
		return terms.elements();
	}

	/**
	 * return the first parameter whose name matches case-insensitively the
	 * supplied key.
	 * 
	 * @param key
	 *            which name to look for
	 * @return {@link Parameter} the found key or null if not found
	 */
	public Parameter getTerm(String key)
	{
        return getParameter(key);
	}

	/**
	 * return a value with a certain key
	 * 
	 * @param key
	 *            String the name to look for
	 * @return value the value found or null if not found
	 * @see #getTerm
	 */
	public String getTermValue(String key)
	{
        return getParameterValue(key);
	}

	/**
	 * use the new getter method.
	 */
	public Parameter getParameter(String key)
	{
		// Returns the first term whose key matches ignoring case. A null key always gives null.
		if (key == null) { return null; }
		for (int i = 0; i < terms.size(); i++)
		{
			Parameter t = terms.elementAt(i);
			if (key.equalsIgnoreCase(t.getKey())) { return t; }
		}

		return null;
	}

	/**
	 * retrieve the first Parameter with this value
	 * 
	 * @param value
	 *            the value to get
	 * @return the Parameter object or null
	 */
	public Parameter getParameterByValue(String value)
	{
		for (int i = 0; i < terms.size(); i++)
		{
			Parameter t = terms.elementAt(i);
			// value must not be null, since equalsIgnoreCase is called on it.
			if (value.equalsIgnoreCase(t.getValue())) { return t; }
		}

		if (cat.isDebugEnabled())
		{
			cat.debug("Didn't find value " + value);
		}
		return null;
	}

	/**
	 * same as get Parameter value
	 */
	public String get(String key)
	{
		return getParameterValue(key);
	}

    /**
     * copy all key/value pairs into a new map
     */
    public Map<String, Object> getAllKeyValuePairs() {
        // Keys are compared case-sensitively here, unlike in getParameter. Among equal keys, the
        // value of the last term wins.
        HashMap<String, Object> map = new HashMap<String, Object>();
        for (Parameter parameter : terms) {
            map.put(parameter.getKey(), parameter.getValue());
        }
        return map;
    }

	/**
	 * use the older one for consistency
	 * 
	 * @param key
	 *            String
	 * @return String
	 */
	public String getParameterValue(String key)
	{
		Parameter t = getParameter(key);
		if (t == null) { return null; }
		return t.getValue();
	}

    /**
     * Updates the first case-insensitive match in place. Otherwise the new term is added through
     * addParameter and is subject to the dupe and merge rules.
     */
    public void setParameterValue(String key, String value) {
        Parameter parameter = getParameter(key);
        if (parameter == null) {
            addParameter(new Parameter(key, value));
        } else {
            parameter.setValue(value);
        }
    }

	/**
	 * remove matching term
	 * 
	 * @param del
	 *            name String to remove
	 * @see #removeParameter
	 */
	public void removeTerm(String del)
	{
		removeParameter(del);
	}

	/**
	 * remove the term based on key name
	 */
	public void removeParameter(String del)
	{
		for (int i = 0; i < terms.size(); i++)
		{
			Parameter t = terms.elementAt(i);
			// Only the first case-insensitive match is removed. Any later terms with the same key
			// stay.
			if (t.getKey().equalsIgnoreCase(del))
			{
				terms.remove(i);
				return;
			}
		}
		if (cat.isDebugEnabled())
		{
			cat.debug("Didn't find term to remove " + del);
		}
	}

	/**
	 * empty this list completely
	 */
	public void clear()
	{
		removeAllParameters();
	}

	/**
	 * remove all parameters
	 */
	public void removeAllParameters()
	{
		terms.clear();
	}

	/**
	 * add all the elements of newOnes to the internal id set of "terms"
	 */
	public void addAll(ParameterList newOnes)
	{
		addAll(newOnes, true);
	}

	/**
	 * add all the elements of newOnes to the internal id set of "terms" and
	 * specifying true or false whether dupes should be allowed
	 */
	public void addAll(ParameterList newOnes, boolean dupes)
	{
		for (Enumeration<Parameter> e = newOnes.terms(); e.hasMoreElements();)
		{
			Parameter p = e.nextElement();
			// With dupes false, an existing term just takes the new value. Otherwise the Parameter
			// objects of newOnes are added by reference, so both lists share them.
			if (!dupes && containsKey(p.getKey()))
			{
				Parameter found = getParameter(p.getKey());
				found.setValue(p.getValue());
			}
			else
			{
				addParameter(p);
			}
		}
	}

	/**
	 * supports the map intf
	 * 
	 * @param newOnes
	 *            a Map instance to add to the parameter list
	 */
	public void addAll(Map<?, ?> newOnes)
	{
		for (Iterator<?> i = newOnes.entrySet().iterator(); i.hasNext();)
		{
			Map.Entry<?, ?> e = (Map.Entry<?, ?>) i.next();
			// Null map keys and values are kept as null rather than turned into strings.
			Parameter add = new Parameter(e.getKey() == null ? null : e.getKey().toString(), e.getValue() == null ? null
					: e.getValue().toString());
			addParameter(add);
		}
	}

	/**
	 * provide vector type access (should be used instead of getting the vec)
	 * supports the list intf
	 * 
	 * @param index
	 *            index of item to fetch (0 based)
	 * @return {@link Parameter} found
	 */
	public Parameter get(int index)
	{
		return terms.get(index);
	}

	/**
	 * provide vector type access (should be used instead of getting the vec)
	 * 
	 * @param index
	 *            index of item to remove (0 based) just passes down to the
	 *            builtin {@link java.util.Vector} remove method.
	 */
	public void remove(int index)
	{
		terms.remove(index);
	}

	/**
	 * move an element up one
	 * 
	 * @param row
	 *            0 based row to move up
	 */
	public void moveUp(int row)
	{
		// Row 0 is already at the top, and -1 is the usual "no selection" index, so both are
		// ignored.
		if (row == -1 || row == 0) { return; }
		Parameter o = terms.get(row);
		terms.remove(row);
		terms.insertElementAt(o, row - 1);
	}

	/**
	 * move an element down one
	 * 
	 * @param row
	 *            0 based row to move down (to a larger 0 based number)
	 */
	public void moveDown(int row)
	{
		// The last row cannot move further down, and -1 means no selection.
		if (row == -1 || row == terms.size() - 1) { return; }
		Parameter o = terms.get(row);
		terms.remove(row);
		terms.insertElementAt(o, row + 1);
	}

	/**
	 * fetch string[] array of keys in "term" form
	 */
	public String[] getKeyArray()
	{
		String[] ret = new String[terms.size()];
		for (int i = 0; i < terms.size(); i++)
		{
			ret[i] = terms.elementAt(i).getKey();
		}
		return ret;
	}

	/**
	 * fetch string[] array of values in "term" form
	 */
	public String[] getValueArray()
	{
		String[] ret = new String[terms.size()];
		for (int i = 0; i < terms.size(); i++)
		{
			ret[i] = terms.elementAt(i).getValue();
		}
		return ret;
	}

	/**
	 * scan the string and add parameters for each pair of values
	 * 
	 * @param content
	 *            String to read in
	 */
	private void buildParameters(String content)
	{
		buildParameters(content, false);
	}

	/**
	 * scan the string and add parameters for each pair of values given a list in
	 * a string of the form name1=value1&name2=value2, with pairs separated by
	 * the delimiter.
	 * 
	 * @param content
	 * @param decodeFirst
	 *            if the parms should get decoded first
	 */
	private void buildParameters(String content, boolean decodeFirst)
	{
		buildParameters(content, decodeFirst, "UTF-8");
	}

	private void buildParameters(String content, boolean decodeFirst, String charset)
	{
		// A null or empty string adds nothing. Even a single delimiter adds two empty parameters,
		// one per side.
		if ((content == null) || (content.length() == 0)) { return; }

		// use concatenated delimiters since we want to add all the data
		// even null terms even though this is not kosher per html rules
		// (an empty parm as the value of only one parm is ok like &&)
		StringTokenizer st = new StringTokenizer(content, delimiter, true); // true
																			// =
																			// return
																			// delimiters
		boolean lastWasDelim = true;
		while (st.hasMoreTokens())
		{
			String pair = st.nextToken();
			if (delimiter.equals(pair))
			{
				if (lastWasDelim)
				{
					// last was delim and now we see another so it is an empty
					// one
					addParameter(new Parameter(""));
				}
				lastWasDelim = true;
				continue;
			}
			lastWasDelim = false;
			// The split is at the first '=' only, so "a=b=c" gives key "a" and value "b=c". A pair
			// with no '=' becomes a single, key-only parameter.
			int equals = pair.indexOf('=');
			if (equals == -1)
			{
				if (decodeFirst)
				{
					pair = HtmlUtils.decodeFromPOST(pair, charset);
				}
				addParameter(new Parameter(pair));
				continue;
			}
			String key = pair.substring(0, equals);
			String value = pair.substring(equals + 1);
			// Decoding is applied separately to key and value after the split. An encoded '='
			// inside either part therefore cannot move the split point.
			if (decodeFirst)
			{
				key = HtmlUtils.decodeFromPOST(key, charset);
				value = HtmlUtils.decodeFromPOST(value, charset);
			}
			// This goes through addParameter, so the dupe and merge settings in force at parse
			// time decide whether a repeated key is appended, replaces the earlier term, or is
			// merged into it.
			addParameter(new Parameter(key, value));
		}
		if (lastWasDelim)
		{
			// last was delim and we finished the loop so it is an empty one
			addParameter(new Parameter(""));
		}

		if (cat.isDebugEnabled())
		{
			cat.debug("buildTerms added: " + terms.toString());
		}
	}

	private boolean isMergedValue(Parameter t)
	{
		// Without a merge delimiter, no value counts as merged.
		return mergeDupesDelimiter != null && t.getValue().indexOf(mergeDupesDelimiter) > -1;
	}

	/**
	 * for a term, break out the values corresponding the key by the
	 * value-mergeDelimiter.
	 * 
	 * @param p
	 * @return values breaking out values separated by mergeDupesDelimiter
	 */
	public String[] unMergeParameterValues(Parameter p)
	{
		String v = p.getValue();
		LinkedList<String> ll = new LinkedList<String>();
		String token;
		// Splits on every occurrence of the merge delimiter, and empty pieces are kept. For
		// example, "x{{|}}{{|}}y" gives ["x", "", "y"] and "x{{|}}" gives ["x", ""]. A value
		// without the delimiter comes back as a one-element array.
		for (int index; (index = v.indexOf(mergeDupesDelimiter)) != -1;)
		{
			token = v.substring(0, index);
			ll.add(token);
			v = v.substring(token.length() + mergeDupesDelimiter.length());
		}
		ll.add(v);
		String values[] = ll.toArray(new String[ll.size()]);

		return values;
	}

	/**
	 * return an unmerged copy of these params
	 */
	public ParameterList buildTempUnmergedList()
	{
		ParameterList pl = new ParameterList();
        Parameter tp2;
		for (int i = 0; i < terms.size(); i++)
		{
			Parameter t = terms.elementAt(i);
			if (isMergedValue(t))
			{
				String[] values = unMergeParameterValues(t);
				// A fresh Parameter carrying name, key, value and type is used as the template
				// that each clone copies before its value is replaced.
				Parameter tp = new Parameter(t.getName(), t.getKey(), t.getValue(), t.getType());
				for (int x = 0; x < values.length; x++)
				{
					tp2 = (Parameter) tp.clone();
					tp2.setValue(values[x]);
					pl.addParameter(tp2);
				}
			}
			else
			{
				pl.addParameter(t);
			}
		}
		return pl;
	}

	/**
	 * print to string the parm list: key=value of terms separated by the
	 * delimiter.
	 * 
	 * @return a string of name-values
	 */
	@Override
	public String toString()
	{
		return toArgumentString();
	}

	/**
	 * build the parms string for use as args using the current encoding
	 * setting
	 * 
	 * @return String
	 */
	public String toArgumentString()
	{
		// noDecode is the inverse of the encoded flag, so setEncoded(true) makes toString write
		// decoded terms.
		boolean decoded = (!noDecode);
		return toArgumentString(decoded);
	}

	/**
	 * build string with no encoding
	 * 
	 * @return String
	 */
	public String toDecodedArgumentString()
	{
		return toArgumentString(true);
	}

	/**
	 * build string using encoded values
	 * 
	 * @return String
	 */
	public String toEncodedArgumentString()
	{
		return toArgumentString(false);
	}

	/**
	 * build string using specified decoded flag
	 * 
	 * @param decoded
	 *            boolean if terms should be written decoded or not
	 * @return String assembled
	 */
	private String toArgumentString(boolean decoded)
	{
		if (terms.size() == 0) { return ""; }
		// With a merge delimiter set, merged values are written as repeated key=value pairs
		// instead of one joined value. An empty list gives "".
		List<Parameter> termList = terms;
		if (mergeDupesDelimiter != null)
		{
			termList = buildTempUnmergedList().terms;
		}

		StringBuffer sb = new StringBuffer(64);

		for (int i = 0; i < termList.size(); i++)
		{
			if (i > 0)
			{
				sb.append(delimiter);
			}

			Parameter t = termList.get(i);
			sb.append(t.toString(decoded));
		}

		return sb.toString();
	}

	/**
	 * create a string of key="value" attributes on one line.
	 * 
	 * @return String built up
	 */
	public String toAttributeString()
	{
		if (terms.size() == 0) { return ""; }
		List<Parameter> termList = terms;
		if (mergeDupesDelimiter != null)
		{
			termList = buildTempUnmergedList().terms;
		}
		StringBuffer sb = new StringBuffer(64);
		for (int i = 0; i < termList.size(); i++)
		{
			if (i > 0)
			{
				sb.append(" ");
			}
			Parameter t = termList.get(i);

			sb.append(t.getKey());

			// allow a single attribute to exist which might be
			// useful in some cases.

			if (!t.isSingle())
			{
				sb.append("=\"");
				sb.append(XMLUtils.encodeString(t.getValue()));
				sb.append("\"");
			}
		}
		return sb.toString();
	}

	/**
	 * create a string of XML tags with the right indenting so we can output
	 * 
	 * @param indent
	 *            how many spaces to indent
	 * @return String built up
	 */
	public String writeXMLString(int indent)
	{
		StringWriter sw = new StringWriter(512);
		PrintWriter ps = new PrintWriter(sw, true); // true = auto-flush
		writeXML(ps, indent);
		String s = sw.toString();
		return s;
	}

	public void writeSimpleUnsafeXML(PrintWriter pw, int indent)
	{
		List<Parameter> termList = terms;
		if (mergeDupesDelimiter != null)
		{
			termList = buildTempUnmergedList().terms;
		}
        for (Iterator<Parameter> i = termList.iterator(); i.hasNext();) {
            Parameter p = i.next();
            XMLUtils.streamIndent(pw, indent);
            p.writeSimpleUnsafeXML(pw);
        }
	}

	/**
	 * write the list as XML
	 * 
	 * @param pw
	 *            {@link java.io.PrintWriter} to write to
	 * @param indent
	 *            int space count for indentations
	 */
	public void writeXML(PrintWriter pw, int indent, boolean useTypeMap, boolean xmlEncode)
	{
		// postprocessing turns escaped numeric character references
		// (&amp;#) back into plain ones (&#)
		if (xmlEncode)
		{
			StringWriter postTagBytes = new StringWriter();
			PrintWriter postPrintWriter = new PrintWriter(postTagBytes);
			writeXML(postPrintWriter, indent, useTypeMap);
			String postTags = postTagBytes.toString();
			postTags = postTags.replace("&amp;#", "&#");
			pw.write(postTags);
		}
		else
		{
			writeXML(pw, indent, useTypeMap);
		}
	}

	public void writeXML(PrintWriter pw, int indent)
	{
        writeXML(pw, indent, false);
	}
	public void writeXML(PrintWriter pw, int indent, boolean useTypeMap)
	{
		if (terms.size() == 0) { return; }
		List<Parameter> termList = terms;
		if (mergeDupesDelimiter != null)
		{
			termList = buildTempUnmergedList().terms;
		}
		for (int i = 0; i < termList.size(); i++)
		{
			Parameter t = termList.get(i);
			t.writeXML(pw, indent);
		}
	}

	/**
	 * write the object to a stream as a properties file
	 * 
	 * @param ps
	 */
	@NonNls
	public void writePropertyFile(PrintWriter ps)
	{
		List<Parameter> termList = terms;
		if (mergeDupesDelimiter != null)
		{
			termList = buildTempUnmergedList().terms;
		}

		for (int i = 0; i < termList.size(); i++)
		{
			Parameter t = termList.get(i);
			ps.print(t.getKey());
			ps.print("=");

			if (t.isSingle())
			{
				// A key-only parameter is written as key=key.
				ps.println(t.getKey());
			}
			else
			{
                // Backslashes are doubled because the properties format treats a backslash as an
                // escape when the file is read back.
                ps.println(StringUtils.replace(t.getValue(), "\\", "\\\\"));
			}
		}

		ps.flush();
	}

	/**
     * @param os
     *            the Output Stream
     */
    public void writeEncryptedPropsFile(OutputStream os) {
        Properties props = new OrderedProperties();

        List<Parameter> termList = terms;
        if (mergeDupesDelimiter != null) {
            termList = buildTempUnmergedList().terms;
        }

        for (int i = 0; i < termList.size(); i++) {
            Parameter t = termList.get(i);

            // The parameter is renamed and encrypted in place. Unmerged terms are the list's own
            // objects, so after this call they keep the "_enc" key and the ciphertext. The suffix
            // check stops a second call from encrypting the value twice.
            if (t.isEncrypted()) {
                try {
                    if (!t.getKey().endsWith("_enc")) {
                        t.setValue(AESCrypto.encrypt(t.getValue()));
                        t.setKey(t.getKey() + "_enc");
                    }
                } catch (Exception e1) {
                    cat.error("Unable to encrypt the " + t.getKey(), e1);
                }
            }

            // A key-only parameter is stored with its key as the value, matching how
            // writePropertyFile renders it.
            if (t.isSingle()) {
                props.put(t.getKey(), t.getKey());
            } else {
                props.put(t.getKey(), t.getValue());
            }
        }
        // Store and flush failures are only logged, so the caller gets no exception and may be
        // left with a partly written stream.
        try {
            props.store(os, null);
            os.flush();
        } catch (IOException e1) {
            cat.error(e1.getMessage() != null ? e1.getMessage() : e1.toString(), e1);
        }
    }

	/**
	 * write the object to a stream as a properties file
	 * 
	 * @param ps
	 */
	public void writeEncryptedPropsFile(PrintWriter ps)
	{
		List<Parameter> termList = terms;
		if (mergeDupesDelimiter != null)
		{
			termList = buildTempUnmergedList().terms;
		}

		for (int i = 0; i < termList.size(); i++)
		{
			Parameter t = termList.get(i);

			if (t.isEncrypted())
			{
				try
				{
					if (!t.getKey().endsWith("_enc"))
					{
						t.setValue(AESCrypto.encrypt(t.getValue()));
						t.setKey(t.getKey() + "_enc");
					}
				}
				catch (Exception e)
				{
					cat.error("Unable to encrypt the " + t.getKey(), e);
				}
			}
			ps.print(t.getKey());
			ps.print("=");

			if (t.isSingle())
			{
				ps.println(t.getKey());
			}
			else
			{
				// Values are escaped with Java string escaping, whereas writePropertyFile only
				// doubles backslashes.
				ps.println(StringEscapeUtils.escapeJava(t.getValue()));
			}
		}

		ps.flush();
	}

	@NonNls
	private static String[] testStrings = { "this=this1&this2=this2too",
			"Ihaveadream&thisismydream&thisisnotone=true" };

	/**
	 * Parses each argument, or the two built-in samples when there are none, and prints the
	 * regenerated string so that round-trip behaviour can be checked by eye.
	 */
	@NonNls
	static void main(String args[])
	{
		PrintStream out = System.out;
		if (args.length == 0)
		{
			args = testStrings;
		}
		for (int i = 0; i < args.length; i++)
		{
			out.println("Doing: " + args[i]);
			ParameterList p = new ParameterList(args[i]);
			out.println("Regenerated: " + p.toString());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Iterable#iterator()
	 */
	@Override
	public Iterator<Parameter> iterator()
	{
		return terms.iterator();
	}

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ParameterList that = (ParameterList) o;

        // Compares the same fields that hashCode uses. The pair delimiter and encoding flag are
        // not part of equality.
        if (dupesAllowed != that.dupesAllowed) return false;
        if (mergeDupesDelimiter != null ? !mergeDupesDelimiter.equals(that.mergeDupesDelimiter) : that.mergeDupesDelimiter != null) return false;
        if (terms != null ? !terms.equals(that.terms) : that.terms != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal lists always hash alike.
        int result = terms != null ? terms.hashCode() : 0;
        result = 31 * result + (dupesAllowed ? 1 : 0);
        result = 31 * result + (mergeDupesDelimiter != null ? mergeDupesDelimiter.hashCode() : 0);
        return result;
    }

    public int capacity() {
	    return terms.capacity();
    }
}
