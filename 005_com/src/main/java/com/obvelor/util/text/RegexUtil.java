package com.obvelor.util.text;

import com.obvelor.util.ConcurrentReferenceHashMap;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.collections.map.LRUMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility methods for regular expressions and string to/from regular 
 * expression pattern conversions.
 */
public final class RegexUtil {
    
    private static final Log log;
    private static final boolean traceEnabled;
    
    static {
        log = LogFactory.getLog(RegexUtil.class.getName());
        // The trace level is read once at class load, so a later change to the logger level does
        // not affect isMatch tracing.
        traceEnabled = log.isTraceEnabled();
    }
    
    /**
     * Private constructor
     */
    private RegexUtil() {
    }
    
    /**
     * Map of previously used regular expression patterns. 
     */
    private static final Map<String, Pattern> patternCache = new ConcurrentReferenceHashMap<String, Pattern>(1024, 
        ConcurrentReferenceHashMap.ReferenceType.SOFT, ConcurrentReferenceHashMap.ReferenceType.SOFT);
    
    /**
     * Returns a (possibly) cached regular expression pattern.
     * 
     * @param regex A regular expression
     * @return java.util.regex.Pattern
     * @throws java.util.regex.PatternSyntaxException Invalid pattern syntax
     */
    public static Pattern getPattern(final String regex) throws PatternSyntaxException {
        // Keys and values are held softly, so an entry can vanish under memory pressure and be
        // compiled again; callers may get a different Pattern instance for the same regex.
        Pattern pattern = patternCache.get(regex);
        if (pattern == null) {
                    // if the regex is bad, compile throws before anything is cached
                    pattern = Pattern.compile(regex);
                    // Two threads missing at once may both compile and put; the last put wins, and
                    // both patterns are equivalent.
                    patternCache.put(regex, pattern);
        }
        return pattern;
    }
    
    /**
     * Returns a (possibly) cached regular expression pattern.
     * 
     * @param regex a regular expression
     * @param flags A bit mask expression that may include one or more of:
     * {@link java.util.regex.Pattern#CASE_INSENSITIVE},
     * {@link java.util.regex.Pattern#MULTILINE},
     * {@link java.util.regex.Pattern#DOTALL},
     * {@link java.util.regex.Pattern#UNICODE_CASE},
     * {@link java.util.regex.Pattern#CANON_EQ},
     * {@link java.util.regex.Pattern#UNIX_LINES},
     * {@link java.util.regex.Pattern#LITERAL}, or 
     * {@link java.util.regex.Pattern#COMMENTS}
     * @return java.util.regex.Pattern
     * @throws java.util.regex.PatternSyntaxException Invalid pattern syntax
     * @throws IllegalArgumentException Invalid flags
     */
    public static Pattern getPattern(String regex, final int flags) throws PatternSyntaxException {
        // A zero mask skips the prefix and shares the plain cache entry, so "(?)abc" is never
        // built.
        if (flags != 0) {
            // LITERAL and CANON_EQ have no embedded flag form, so compile directly
            if ((flags & Pattern.LITERAL) != 0 || (flags & Pattern.CANON_EQ) != 0) {
                return Pattern.compile(regex, flags);
            }
            // The other flags become an embedded prefix so the cache key holds them;
            // CASE_INSENSITIVE plus MULTILINE on "a.b" gives the key "(?im)a.b".
            final StringBuilder buffer = new StringBuilder(5);
            buffer.append("(?");
            if ((flags & Pattern.CASE_INSENSITIVE) != 0) {
                buffer.append('i');
            }
            if ((flags & Pattern.COMMENTS) != 0) {
                buffer.append('x');
            }
            if ((flags & Pattern.DOTALL) != 0) {
                buffer.append('s');
            }
            if ((flags & Pattern.MULTILINE) != 0) {
                buffer.append('m');
            }
            if ((flags & Pattern.UNICODE_CASE) != 0) {
                buffer.append('u');
            }
            if ((flags & Pattern.UNIX_LINES) != 0) {
                buffer.append('d');
            }
            // A mask with bits outside the checked ones leaves "(?)" on the front and those bits
            // are dropped.
            buffer.append(')');
            buffer.append(regex);
            regex = buffer.toString();
        }
        return getPattern(regex);
    }
    
    public static boolean isMatch(final String regex, final String target) throws PatternSyntaxException {
        return isMatch(getPattern(regex), target);
    }
    
    /**
     * The LRU map is not thread safe by itself, so it is wrapped; it keeps at most 256 results and
     * evicts the least recently used.
     */
    private static final Map<PatternTargetTuple, Boolean> isMatchCache = Collections.synchronizedMap(new LRUMap(256));
    
    /**
     * Tests whether the whole target matches the pattern. Results are kept
     * in a small LRU cache keyed by pattern and target.
     * 
     * @param pattern pattern to match
     * @param target text to test
     * @return true if the entire target matches
     */
    public static boolean isMatch(final Pattern pattern, final String target) {
        // The key pairs the pattern with the whole target text, so large targets are held in
        // memory until evicted.
        final PatternTargetTuple pt = new PatternTargetTuple(pattern, target);
        Boolean cachedResult = isMatchCache.get(pt);
        if (cachedResult == null) {
            final long start = System.currentTimeMillis();
            // matches() requires the entire target to match, unlike findMatch, which accepts any
            // subsequence.
            cachedResult = pattern.matcher(target).matches();
            if (traceEnabled) {
                final long ms = System.currentTimeMillis() - start;
                log.trace("cache miss; regexp " + pattern + " target str len " + target.length() + " ms: " + ms + " match " + cachedResult);
            }
            isMatchCache.put(pt, cachedResult);
        } else {
            if (traceEnabled) {
                log.trace("cache hit; regexp " + pattern + " target str len " + target.length() + " match " + cachedResult);
            }
        }
        // A null target fails in matcher() before anything is cached.
        return cachedResult.booleanValue();
    }
    
    public static String findMatch(final String regex, final String target) throws PatternSyntaxException {
        return findMatch(getPattern(regex), target);
    }
    
    /**
     * Returns the first matching subsequence of the target, or null if there is none.
     */
    public static String findMatch(final Pattern pattern, final String target) {
        final Matcher matcher = pattern.matcher(target);
        if (!matcher.find()) {
            return null;
        }
        return matcher.group();
    }
    
    public static MatchResult findMatchResult(final String regex, final String target) throws PatternSyntaxException {
        return findMatchResult(getPattern(regex), target);
    }
    
    /**
     * Returns the result of the first match in the target, or null if there is none.
     */
    public static MatchResult findMatchResult(final Pattern pattern, final String target) {
        final Matcher matcher = pattern.matcher(target);
        if (!matcher.find()) {
            return null;
        }
        // toMatchResult gives a snapshot that stays valid after the matcher moves on.
        return matcher.toMatchResult();
    }
    
    public static MatchResult[] getMatchResults(final String regex, final String target) throws PatternSyntaxException {
        return getMatchResults(getPattern(regex), target);
    }
    
    /**
     * Returns the results of all successive matches in the target.
     */
    public static MatchResult[] getMatchResults(final Pattern pattern, final String target) {
        final Matcher matcher = pattern.matcher(target);
        final List<MatchResult> list = new LinkedList<MatchResult>();
        // A pattern that can match empty text still ends, because find() steps past a zero-length
        // match.
        while (matcher.find()) {
            list.add(matcher.toMatchResult());
        }
        // No match gives an empty array, never null.
        final MatchResult[] results = new MatchResult[list.size()];
        list.toArray(results);
        return results;
    }
    
    /**
     * Replaces the first match of a regular expression in the target.
     * 
     * @param regex regular expression to look for
     * @param replacement text to replace with
     * @param target string to find text in
     * @return the target with the first match replaced
     */
    public static String replace(final String regex, final String replacement, final String target) throws PatternSyntaxException {
        return replace(getPattern(regex), replacement, target);
    }
    
    /**
     * Replaces the first match of a pattern in the target.
     * 
     * @param pattern pattern to look for
     * @param replacement text to replace with
     * @param target string to find text in
     * @return the target with the first match replaced
     */
    public static String replace(final Pattern pattern, final String replacement, final String target) {
        final Matcher matcher = pattern.matcher(target);
        // In the replacement, $ and backslash are special and refer to groups.
        return matcher.replaceFirst(replacement);
    }
    
    /**
     * Replaces every match of a regular expression in the target.
     */
    public static String replaceAll(final String regex, final String replacement, final String target) throws PatternSyntaxException {
        return replaceAll(getPattern(regex), replacement, target);
    }
    
    /**
     * Replaces every match of a pattern in the target.
     */
    public static String replaceAll(final Pattern pattern, final String replacement, final String target) {
        final Matcher matcher = pattern.matcher(target);
        return matcher.replaceAll(replacement);
    }
    
    /**
     * Clear pattern caches. 
     */
    public static void clearCaches() {
        // Only the caches are cleared; Pattern objects already handed out stay usable.
        patternCache.clear();
        isMatchCache.clear();
    }
}
