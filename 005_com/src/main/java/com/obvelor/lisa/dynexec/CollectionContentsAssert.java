/*
 * Checks whether a value under test, or a named state object, holds a comma-separated set of
 * tokens, matched by equality or by substring, optionally position by position and optionally with
 * no extra elements. The configuration strings are filled by initialize from XML, or set directly
 * as main does, and are read by evaluate. evaluate turns the value into a list with makeList,
 * parses the tokens and flags through the test's state, then compares each token with
 * findTokenInObject or findTokenInList and records a fail or match detail. makeList flattens
 * lists, map values, object and primitive arrays and single objects. When a field name is set, it
 * resolves that field on each element or on the object through ordered strategy lists that share
 * the NO_VALUE_FLAG sentinel.
 */
package com.obvelor.lisa.dynexec;

import com.google.common.primitives.Booleans;
import com.google.common.primitives.Bytes;
import com.google.common.primitives.Chars;
import com.google.common.primitives.Doubles;
import com.google.common.primitives.Floats;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;
import com.google.common.primitives.Shorts;
import com.obvelor.lisa.annotations.Assertion;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.processors.persistence.TestObjectStatus;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.csv.CSVReader;
import com.obvelor.util.properties.PropertyUtils;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Assert to check the contents of a collection of objects, list, or simple object.
 * This assertion takes
 *  a list, a single string, object value, or a collection of Strings,
 *  a comma separated list of some STRING to look for in that list,
 *  a boolean flag that says look for exact match or not, a flag inOrder, meaning look for only in that
 *  particular order in the collection, and a flag noExtras, meaning the collection may hold nothing but the tokens.
 * This assertion basically tells you if this list contains this OR exactly this (based on the flag) possible in this order
 * (based on the flag) or any order.
 *
 */
@Assertion(nameKey = "com.obvelor.lisa.dynexec.CollectionContentsAssert.name",
        descriptionKey = "com.obvelor.lisa.dynexec.CollectionContentsAssert.description",
        moduleKey = "com.obvelor.lisa.core.ModuleCore",
        category = "other",
        controller = "com.obvelor.lisa.editor.DefaultAssertController",
        editor = "com.obvelor.lisa.editor.DefaultAssertEditor",
        status = TestObjectStatus.DEPRECATED)
@Deprecated
@SuppressWarnings({"UnusedDeclaration"})
public class CollectionContentsAssert extends com.obvelor.lisa.test.Assertion {

    private static final Logger log = LoggerFactory.getLogger(CollectionContentsAssert.class);

    // Read once when the class loads, so the per-token dump in evaluate and the class-name log in
    // makeList follow the log level at that moment, not later changes.
    private static final boolean isDebugEnabled = log.isDebugEnabled();

    // initialize and getCustomParameters both use these constants, so changing one renames the XML
    // child element and the parameter key together.
    @NonNls
    private static final String PROPERTY = "prop";  // NOSONAR - nls inspection
    @NonNls
    private static final String FIELD = "field";
    @NonNls
    private static final String TOKENS = "tokens";
    @NonNls
    private static final String EXACT = "exact";
    @NonNls
    private static final String INORDER = "inorder";
    @NonNls
    private static final String NOEXTRAS = "noextras";

    // Identity sentinel meaning the strategy found nothing; it is distinct from null so that a
    // getter that really returns null still ends the strategy search in findValue.
    @NonNls
    private static final Object NO_VALUE_FLAG = new Object(); // NOSONAR - nls inspection

    // Name of a state object that replaces the evaluated value when non-empty; it is used as a key
    // directly and is not passed through parseInState.
    private String prop;
    private String field;
    // Raw comma-separated token text; it is expanded through parseInState and split only at
    // evaluation time, and the raw form is what ends up in the value and match details.
    private String tokens;
    // Flag texts stay unparsed strings here; evaluate converts them and defaults each to false
    // when the text is missing or not a recognised boolean.
    private String exact;
    private String inOrder;
    private String noExtras;

    public String getTypeName() {
        return ModuleCore.resources.get("autogen.dynexec.CollectionContentsAssert.str.6");
    }

    // Exposes the current raw settings as editable parameters under the same keys initialize
    // reads; prop uses the optional property parameter type, the flags are typed Boolean.
    public ParameterList getCustomParameters() {
        ParameterList pl = new ParameterList();
        pl.addParameter(new Parameter(ModuleCore.resources.get("autogen.dynexec.CollectionContentsAssert.str.7"), PROPERTY, prop, TestExec.PROPERTY_PARAM_TYPE_OPT));
        pl.addParameter(new Parameter(ModuleCore.resources.get("autogen.dynexec.CollectionContentsAssert.str.8"), FIELD, field, String.class));
        pl.addParameter(new Parameter(ModuleCore.resources.get("autogen.dynexec.CollectionContentsAssert.str.9"), TOKENS, tokens, String.class));
        pl.addParameter(new Parameter(ModuleCore.resources.get("autogen.dynexec.CollectionContentsAssert.str.10"), EXACT, exact, Boolean.class));
        pl.addParameter(new Parameter(ModuleCore.resources.get("autogen.dynexec.CollectionContentsAssert.str.11"), INORDER, inOrder, Boolean.class));
        pl.addParameter(new Parameter(ModuleCore.resources.get("autogen.dynexec.CollectionContentsAssert.str.12"), NOEXTRAS, noExtras, Boolean.class));
        return pl;
    }

    // Returns true only when every token is found under the chosen mode; any miss, a missing
    // collection or any Throwable yields false, with a fail detail or warning explaining why.
    public boolean evaluate(TestExec ts, Object oresult) {
        try {
            // A named state object takes priority over the value passed in, and that fetched
            // object is what the finally block later records.
            if (!StrUtil.isEmpty(prop)) {
                oresult = ts.getStateObject(prop);
                log.debug("fetched PropertyToCheck; {}={}", prop, oresult);
            }
            List<?> c = makeList(oresult, field);
            // makeList returns null only for a null value, or for a field that resolves to null on
            // a single object, so this branch covers a missing state object too.
            if (c == null) { // NOSONAR - nls inspection
                log.debug("We do not have a search list; returning false");  //NON-NLS
                ts.warn(ts.getCurrentNodeName(), "Assert " + getName() + ": We do not have a collection to work on"); // NOSONAR - nls inspection
                return false;
            }
            log.debug("list.size={}", c.size());

            String[] tokens = makeTokenArray(ts);
            if (isDebugEnabled) {
                for (int i = 0; i < tokens.length; i++) {
                    log.debug("Token[{}] [{}]", i, tokens[i]);
                }
            }

            // Example: exact text "false" or an empty value both give false here, switching
            // findTokenInObject to substring matching.
            boolean exact = StrUtil.safeBooleanValue(ts.parseInState(this.exact), false);
            boolean inorder = StrUtil.safeBooleanValue(ts.parseInState(inOrder), false);
            boolean noextras = StrUtil.safeBooleanValue(ts.parseInState(noExtras), false);

            // An empty collection with no tokens passes; an empty token array against a non-empty
            // collection also passes below, unless noextras demands equal sizes.
            if (c.size() == 0 && tokens.length == 0) {
                log.debug("TokensToFind is empty and search list is empty"); //NON-NLS
                return true;
            }

            // In in-order mode this check also keeps c.get(i) within bounds. Example: four tokens
            // against three elements fail here whatever the flags are, even in unordered mode
            // where duplicates could otherwise match.
            if (tokens.length > c.size()) {
                log.debug("Number of tokens are more than size of collection");  //NON-NLS
                setFailDetail(ModuleCore.resources.get("autogen.dynexec.CollectionContentsAssert.str.13"));
                return false;
            } else if (noextras && tokens.length != c.size()) {
                log.debug("Number of tokens are not equal to the size of the collections and 'No extra objects' option was set");  //NON-NLS
                setFailDetail(ModuleCore.resources.get("autogen.dynexec.CollectionContentsAssert.str.14"));
                return false;
            } else {
                boolean hit;
                // In unordered mode each token is searched independently, so tokens "a,a" both
                // match a single element "a" and the check passes.
                for (int i = 0; i < tokens.length; i++) {
                    String token = tokens[i];
                    if (inorder) {
                        log.debug("Want items in-order, so calling findTokenInObject");  //NON-NLS

                        // In-order mode compares token i only with element i, so the tokens must
                        // form a prefix of the collection unless noextras forces them to cover it
                        // all.
                        hit = findTokenInObject(token, c.get(i), exact);
                        if (hit) {
                            log.debug("Found token: {}", token);  //NON-NLS
                        } else {
                            log.debug("Token {} not found", token);  //NON-NLS
                        }
                    } else {
                        log.debug("Don't care about order, so calling findTokenInList"); //NON-NLS

                        hit = findTokenInList(token, c, exact);
                        if (hit) {
                            log.debug("Found token: {}", token);    // NOSONAR - nls inspection
                        } else {
                            log.debug("Token {} not found", token);   // NOSONAR - nls inspection
                        }
                    }

                    // The first missing token ends evaluation; the message is chosen from the four
                    // exact/inorder combinations and names the failing token and the checked
                    // value.
                    if (!hit) {
                        final StringBuilder failDet = new StringBuilder();
                        if (exact) {
                            if (inorder) {
                                failDet.append(ModuleCore.resources.get("autogen.dynexec.CollectionContentsAssert.notExactMatchInOrder", token, oresult));
                            } else {
                                failDet.append(ModuleCore.resources.get("autogen.dynexec.CollectionContentsAssert.notExactMatch", token, oresult));
                            }
                        } else {
                            if (inorder) {
                                failDet.append(ModuleCore.resources.get("autogen.dynexec.CollectionContentsAssert.notLikeMatchInOrder", token, oresult));
                            } else {
                                failDet.append(ModuleCore.resources.get("autogen.dynexec.CollectionContentsAssert.notLikeMatch", token, oresult));
                            }
                        }
                        setFailDetail(failDet.toString());
                        return false; // Stop evaluating immediately.
                    }
                }

                // On success the fail detail is still set, to a match message carrying the raw
                // token text and the value, so the assertion log shows what was matched.
                final StringBuilder failDet = new StringBuilder();
                if (exact) {
                    if (inorder) {
                        failDet.append(ModuleCore.resources.get("autogen.dynexec.CollectionContentsAssert.exactMatchInOrder", this.tokens, oresult));
                    } else {
                        failDet.append(ModuleCore.resources.get("autogen.dynexec.CollectionContentsAssert.exactMatch", this.tokens, oresult));
                    }
                } else {
                    if (inorder) {
                        failDet.append(ModuleCore.resources.get("autogen.dynexec.CollectionContentsAssert.likeMatchInOrder", this.tokens, oresult));
                    } else {
                        failDet.append(ModuleCore.resources.get("autogen.dynexec.CollectionContentsAssert.likeMatch", this.tokens, oresult));
                    }
                }
                setFailDetail(failDet.toString());
                return true;
            }
        } catch (Throwable tw) {
            tw.printStackTrace();
            setFailDetail(ModuleCore.resources.get("autogen.dynexec.CollectionContentsAssert.str.24", tw.toString()));
            ts.warn(ts.getCurrentNodeName(), "We had an error processing Assertion " + getLog() // NOSONAR - nls inspection
                    + " of " + tw.getMessage());
            return false;
        } finally {
            // Runs on every return path, so the value detail is set for passes, failures and
            // errors alike.
            setValueDetail(PropertyUtils.getStringForProperty(oresult), this.tokens);
        }
    }

    // Delegates each element to findTokenInObject and stops at the first element that matches, so
    // element order only affects which element is inspected first.
    private boolean findTokenInList(String token, List<?> c, boolean exact) {
        log.debug("(findTokenInList) token={}", token );
        for (Object listItem : c) {
            if (findTokenInObject(token, listItem, exact)) {
                return true;
            }
        }
        return false;
    }

    // Compares the element's string form with the token: whole-string equality when exact,
    // substring containment otherwise.
    private boolean findTokenInObject(String token, Object searchItem, boolean exact) {
        log.debug("(findTokenInObject) enter: token=[{}] searchItem={}", token, searchItem);
        String value = StrUtil.safeString(searchItem);
        log.debug("(findTokenInObject) value=[{}]", value);
        // When the string form is null, for example an element that translateList set to null,
        // only an empty token matches.
        if (value == null) {
            return token.length() == 0;
        } else {
            if (exact) {
                return value.equals(token);
            } else {
                return value.contains(token);
            }
        }
    }


    // Expands state references in the token text, then reads it with a comma-separated reader; a
    // single getLine call supplies the tokens.
    private String[] makeTokenArray(TestExec ts) {
        String s = ts.parseInState(tokens);
        CSVReader reader = new CSVReader(new StringReader(s), ",");
        try {
            return reader.getLine();
        } catch (IOException e) {
            log.error(e.toString(), e);
            return new String[0];

        }
    }

    // Each setting is read as the text of the matching child element; the values are stored raw
    // and are interpreted only in evaluate.
    public void initialize(Element rNode) throws TestDefException {
        prop = XMLUtils.findChildGetItsText(rNode, PROPERTY);
        field = XMLUtils.findChildGetItsText(rNode, FIELD);
        tokens = XMLUtils.findChildGetItsText(rNode, TOKENS);
        exact = XMLUtils.findChildGetItsText(rNode, EXACT);
        inOrder = XMLUtils.findChildGetItsText(rNode, INORDER);
        noExtras = XMLUtils.findChildGetItsText(rNode, NOEXTRAS);
    }

    @NonNls
    public static void main(String[] args) throws Throwable {
        // basic obj in state
        TestExec ts = TestExec.makeSimpleTestExec();

        // collection in state
        LinkedList<URL> l = new LinkedList<URL>();
        // Self-check over three URLs; the host field resolves to the bare host names that the
        // tokens list in the same order.
        l.add(new URL("http://www.vendor.example/"));
        l.add(new URL("http://www.google.com/"));
        l.add(new URL("http://www.yahoo.com/"));
        boolean hit;

        CollectionContentsAssert cca = new CollectionContentsAssert();
        // An empty prop keeps the passed list, and with exact, in-order and no-extras set, each
        // host must equal its token position by position.
        cca.prop = "";
        cca.field = "host";
        cca.tokens = "www.vendor.example,www.google.com,www.yahoo.com";
        cca.exact = "yes";
        cca.inOrder = "yes";
        cca.noExtras = "yes";

        // setup / dig directly into object
        hit = cca.evaluate(ts, l);
        if (!hit) {
            throw new Exception("Should have hit");
        }

        // MY_PROP is not yet in state, so evaluate is expected to find no collection and return
        // false.
        cca.prop = "MY_PROP";
        hit = cca.evaluate(ts, l);
        if (hit) {
            throw new Exception("Should not have hit");
        }

        // setup / dig within state
        ts.setStateObject(cca.prop, l);
        // After storing the list under MY_PROP, the state object is used and the host comparison
        // succeeds again.
        hit = cca.evaluate(ts, l);
        if (!hit) {
            throw new Exception("Should have hit");
        }

        // Without a field the URLs themselves are compared, and a full URL string does not equal a
        // bare host under exact matching.
        cca.field = "";
        hit = cca.evaluate(ts, l);
        if (hit) {
            throw new Exception("Should not have hit");
        }

        cca.exact = "false";
        hit = cca.evaluate(ts, l);
        if (!hit) {
            throw new Exception("Should have hit");
        }

        // The list now holds four elements against three tokens, so the no-extras size check is
        // expected to fail.
        l.addFirst(new URL("http://www.other.com/"));
        hit = cca.evaluate(ts, l);
        if (hit) {
            throw new Exception("Should not have hit");
        }

        // Without order or size constraints, each of the three tokens is found somewhere among the
        // four URLs.
        cca.noExtras = "no";
        cca.inOrder = "no";
        hit = cca.evaluate(ts, l);
        if (!hit) {
            throw new Exception("Should have hit");
        }

        cca.tokens = "www.vendor.example,www.other.com,www.google.com,www.yahoo.com";
        cca.inOrder = "yes";
        hit = cca.evaluate(ts, l);
        if (hit) {
            throw new Exception("Should not have hit");
        }

        System.out.println("Done.");
    }

    // Element-wise field lookup for lists, maps and arrays, tried in this order: declared field,
    // bean property, isX, getX, then a method named exactly like the field.
    private static List<ValueResolutionStrategy> listMapStrategies = new ArrayList<>();
    private static List<ValueResolutionStrategy> objectStrategies;

    static {
        // Listed first, so a declared field with the requested name wins over a getter of the same
        // property on list elements.
        listMapStrategies.add(CollectionContentsAssert::reflectionGetter);
        listMapStrategies.add(CollectionContentsAssert::beanUtilsGetter);
        listMapStrategies.add((o,f) -> invokeGetter(o, f, f2 -> "is" + StrUtil.capFirstLetter(f2)));
        listMapStrategies.add((o,f) -> invokeGetter(o, f, f2 -> "get" + StrUtil.capFirstLetter(f2)));
        listMapStrategies.add((o,f) -> invokeGetter(o, f, f2 -> f2));

        // Single-object lookup, which puts the getX method first and only then falls back to a
        // field, a bean property, isX or the plain method name.
        objectStrategies = new ArrayList<>();
        objectStrategies.add((o,f) -> invokeGetter(o, f, f2 -> "get" + StrUtil.capFirstLetter(f2)));
        objectStrategies.add(CollectionContentsAssert::reflectionGetter);
        objectStrategies.add(CollectionContentsAssert::beanUtilsGetter);
        objectStrategies.add((o,f) -> invokeGetter(o, f, f2 -> "is" + StrUtil.capFirstLetter(f2)));
        objectStrategies.add((o,f) -> invokeGetter(o, f, f2 -> f2));
    }

    /**
     * Turn a field representation of an object into a List.<br/>
     * If object is a List, the contents are used<br/>
     * If object is a Map, the values are used.<br/>
     * If object is an array, its elements are used.<br/>
     * If object is not a List, Map or array, a single element list containing the object is used.<br/>
     * @param anObject Object to look for.
     * @param field Name of the field to resolve on the object or its elements; may be empty.
     * @return Field as a List
     */
    static List<?> makeList(Object anObject, String field) {
        // A null or empty field means the elements themselves are compared, without any property
        // lookup.
        boolean isField = null != field && !field.isEmpty();
        if (!isField) {
            log.debug("(makeList) object={}", anObject); //NON-NLS
        } else {
            log.debug("(makeList) object={} for field={}", anObject, field); //NON-NLS
        }
        if (anObject == null) {
            return null;
        }
        // A DynObject is unwrapped to its value before the type checks below, so a wrapped list or
        // map is flattened like a plain one.
        if (anObject instanceof DynObject) {
            log.debug("(makeList) object is instance of DynObject"); //NON-NLS
            final DynObject d = (DynObject) anObject;
            try {
                anObject = d.getValue();
            } catch (DynExecEx dee) {
                log.error(dee.toString(), dee);
                // A failed unwrap gives an empty list rather than null, so evaluate reaches its
                // size checks instead of the no-collection warning.
                return new LinkedList();
            }
        }
        if (anObject instanceof List) {
            log.debug("(makeList) object is instance of List"); //NON-NLS
            List<?> listForm = (List<?>) anObject;
            // Without a field the caller's own list instance is returned, not a copy.
            if (!isField)
                return (List<?>) anObject;
            return translateList(listForm, field);
        }

        if (anObject instanceof Map) {
            log.debug("(makeList) object is instance of Map"); //NON-NLS
            final Map<?, ?> m = (Map<?, ?>) anObject;
            // Only map values take part, copied into a new list in the map's iteration order; keys
            // are never compared.
            if (!isField)
                return new ArrayList<Object>(m.values());
            else
                return translateList(m.values(), field);
        }

        Class<?> cls = anObject.getClass();

        if (cls.isArray()) {
            if (log.isDebugEnabled()) {
                log.debug("(makeList) object is instance of Array of {}", cls.getCanonicalName()); //NON-NLS
            }
            List<?> theList;
            // Arrays of any reference type, including arrays of arrays such as int[][], take this
            // branch; only one-dimensional primitive arrays fall through to the Guava wrappers.
            if (Object[].class.isAssignableFrom(cls)) {
                theList = Arrays.asList((Object[])anObject);
            } else {
                // primitive arrays are wrapped by their Guava helper
                String canonicalName = cls.getCanonicalName();
                // Example: an int[] has the canonical name "int[]", so it is wrapped by
                // Ints.asList and each element is boxed as an Integer.
                if (canonicalName.startsWith("int[]")) {
                    theList = Ints.asList((int[])anObject);
                } else if (canonicalName.startsWith("long[]")) {
                    theList = Longs.asList((long[])anObject);
                } else if (canonicalName.startsWith("boolean[]")) {
                    theList = Booleans.asList((boolean[])anObject);
                } else if (canonicalName.startsWith("short[]")) {
                    theList = Shorts.asList((short[])anObject);
                } else if (canonicalName.startsWith("float[]")) {
                    theList = Floats.asList((float[])anObject);
                } else if (canonicalName.startsWith("double[]")) {
                    theList = Doubles.asList((double[])anObject);
                } else if (canonicalName.startsWith("char[]")) {
                    theList = Chars.asList((char[])anObject);
                } else if (canonicalName.startsWith("byte[]")) {
                    theList = Bytes.asList((byte[])anObject);
                } else {
                    throw new IllegalArgumentException("Received an array type that isn't an object or a known primitive type. " + anObject);
                }
            }
            // The array branch translates even when no field is given; the strategies' empty-field
            // checks then return each element unchanged.
            return translateList(theList, field);
        }
        if (isDebugEnabled)
            log.debug("(makeList) object is instance of {}", anObject.getClass().getName()); //NON-NLS
        // A single object with a field is replaced by that field's value, which is then flattened
        // again, so a field holding a list or array yields its elements.
        if (!StrUtil.isEmpty(field)) {
            // get the entry for this field.
            Object result = findValue(anObject, field, objectStrategies);
            // When no strategy resolves the field, the object itself is compared instead of
            // failing.
            if( result instanceof NoSuchMethodError ) {
                if(log.isDebugEnabled()) {
                    log.debug(((NoSuchMethodError)result).getMessage(), result);
                }
                result = anObject;
            }
            // Example: a URL with field "host" resolves through getHost to a String, which the
            // recursive call wraps as a one-element list; a null field value makes makeList return
            // null.
            return makeList(result, null);
        } else {
            // Without a field a non-collection value becomes a one-element list, so a plain string
            // is matched as a single element.
            List<Object> l = new LinkedList<Object>();
            l.add(anObject);
            return l;
        }
    }

    // Maps each element to its field value using the list strategies, producing a new list of the
    // same length and order.
    private static List<?> translateList(Collection<?> list, String field) {
        return list.stream().map(obj -> findValue(obj, field, listMapStrategies))
                .map(v -> v instanceof NoSuchMethodError ? null : v).collect(Collectors.toList());
    }

    // Returns the first result that is not NO_VALUE_FLAG, so strategy order decides which accessor
    // wins when several match, and a null result also stops the search.
    private static Object findValue(Object obj, String field, List<ValueResolutionStrategy> strategies) {
        for (ValueResolutionStrategy strategy : strategies) {
            Object val = strategy.resolveValue(obj, field);
            if (val != NO_VALUE_FLAG) {
                return val;
            }
        }
        // Missing getters are reported as a NoSuchMethodError value, not thrown: translateList
        // replaces it with a null element, which matches only an empty token; the single-object
        // path in makeList swaps it back for the object itself.
        return new NoSuchMethodError(String.format("Found no getter for [%s] in instance [%s]", field, obj));
    }

    // With an empty field or a null object it returns the object unchanged; this is how null list
    // elements come out as null after the earlier strategies give up.
    private static Object invokeGetter(Object obj, String field, MethodNameStrategy strategy) {
        if (StrUtil.isEmpty(field) || obj == null) {
            // it's already an object, so return it.
            return obj;
        }
        if (strategy == null) {
            return NO_VALUE_FLAG;
        }
        String methodName = strategy.makeMethodName(field);
        try {
            // getMethods lists public methods, inherited ones included, and the first
            // zero-argument method with the built name is invoked; overloads that take arguments
            // are skipped.
            List<Method> method = Arrays.stream(obj.getClass().getMethods())
                    .filter(m -> m.getName().equals(methodName)
                            && m.getParameterCount() == 0)
                    .collect(Collectors.toList());
            if (method.size() > 0) {
                return method.get(0).invoke(obj);
            }
        } catch (IllegalAccessException | InvocationTargetException ite) {
            log.error("Exception/Failure condition invoking method {} on {}", methodName, obj, ite);
        }
        return NO_VALUE_FLAG;
    }

    // Reads a declared field directly, private ones included; any failure while finding or reading
    // it falls through to the next strategy.
    private static Object reflectionGetter(Object o, String field) {
        if (StrUtil.isEmpty(field)) {
            // it's already an object, so return it.
            return o;
        }
        try {
            Field f = findField(o, field);
            if (f != null) {
                f.setAccessible(true);
                return f.get(o);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return NO_VALUE_FLAG;
    }

    // Searches from the runtime class up through its superclasses, so a subclass field shadows a
    // superclass field with the same name.
    private static Field findField(Object o, String field) {
        Class c = o.getClass();
        while (c != null) {
            Field[] fs = c.getDeclaredFields();
            for (Field f : fs) {
                if (f.getName().equals(field)) {
                    return f;
                }
            }
            c = c.getSuperclass();
        }
        return null;
    }

    // Uses the JavaBeans introspector: an exact property-name match is tried first, then a
    // case-insensitive one, so field "HOST" can still reach a "host" property.
    private static Object beanUtilsGetter(Object o, String field) {
        if (StrUtil.isEmpty(field)) {
            // it's already an object, so return it.
            return o;
        }
        Object m;
        try {
            Class cls = o.getClass();
            PropertyDescriptor[] pds = Introspector.getBeanInfo(cls)
                    .getPropertyDescriptors();
            m = tryCallingMethodOnPropDescriptor(o, field, pds, String::equals);
            if (m == NO_VALUE_FLAG) {
                // hmm. retry with equalsIgnoreCase.
                m = tryCallingMethodOnPropDescriptor(o, field, pds, String::equalsIgnoreCase);
            }
            return m;
        } catch (Exception e) {
            return NO_VALUE_FLAG;
        }

    }

    // Invokes the read method of the first property whose name matches under the given comparison;
    // invocation exceptions propagate to beanUtilsGetter.
    private static Object tryCallingMethodOnPropDescriptor(Object o, String field, PropertyDescriptor[] pds, NameComparisonStrategy comp) throws IllegalAccessException, InvocationTargetException {
        for (PropertyDescriptor pd : pds) {
            if (pd.getReadMethod() != null
                    && pd.getReadMethod().getParameterTypes().length == 0
                    && comp.matches(pd.getName(), field)) {
                Method m = pd.getReadMethod();
                return m.invoke(o);
            }
        }
        return NO_VALUE_FLAG;
    }

    // Builds the accessor method name from the field name, such as "get" plus the capitalised
    // field.
    @FunctionalInterface
    private interface MethodNameStrategy {
        String makeMethodName(String field);
    }

    // Resolves a field on an object, returning NO_VALUE_FLAG when this way of lookup does not
    // apply.
    @FunctionalInterface
    private interface ValueResolutionStrategy {
        Object resolveValue(Object obj, String field);
    }

    // Decides whether a bean property name matches the requested field, letting beanUtilsGetter
    // retry with a looser comparison.
    @FunctionalInterface
    private interface NameComparisonStrategy {
        public boolean matches(String name, String field);
    }

}
