package com.obvelor.util.text;

import com.obvelor.util.StrUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Handles generation of Strings according to the String Generator Pattern
 * Language (SGPL). SGPL is a subset of regular expressions.
 * <p>
 * The following pattern language defines a subset of regular expressions used
 * to derive specific terms for generating Strings based on a passed pattern.
 * These are similar to the regular expressions in that the output of the
 * matching patterns would always match the pattern. The opposite is not
 * necessarily true for text matching. It is not guaranteed that a particular
 * matching string will match the pattern from which it was derived.
 * </p>
 * <p>
 * Repeats follow those in regular expressions, with exceptions.  Specifically,
 * neither "?" nor "+" are supported as repetition signifiers.  Repeats are
 * indicated by a pattern consisting of the term "*" followed by a range of two
 * numbers separated by a dash, comma or whitespace, specified in parentheses.
 * Alternatively a single number can be specified indicating an exact length.
 * Supported formats include:
 * <code><pre>
 * *(1)        for exactly one occurrence
 * *(1-1)      for exactly one occurrence
 * *(7-12)     for 7 to 12 occurrences inclusive
 * *(0-1)      not supported (the minimum must be at least 1)
 * *(0)        not supported (ditto)
 * *(3-1)      not supported (the maximum must not be less than the minimum)
 * *(x)        not supported (only decimal numbers are allowed)
 * </pre></code>
 * The first number must be one or greater and the second number must not be
 * less than the first.
 * </p>
 * <p>
 * The following grammar specifies the valid generator patterns:</p>

<table class=TableBlock border="1"  cellspacing="0" cellpadding="5" width="100%">
  <tr><th align="center" class="Information" colspan="3">BNF Grammar for String Generator Pattern Language</th></tr>
  <tr><th>Symbol</th><th>Definition</th><th>Description</th></tr>
  <tr><td align="center">pattern</td><td><tt>(!literal! | range | list | escape)
         [exclude] [repeat]
         (pattern)?</tt></td>
      <td>Represents the entire pattern to generate strings for.</td>
  </tr>
  <tr><td align="center">literal</td><td><tt>!char!+</tt></td><td>
      Represents any single character to be generated.</td></tr>
  <tr><td align="center">range</td><td><tt>"D" | 
   "H" | "h" | "X" | "L" | "l" | 
   "A" | "P" | "."
     </tt></td><td>Generate a single character within the range allowed by the
     following first letter:
     <ul>
       <li>"D" (0,1,2,3,4,5,6,7,8,9) A digit, 0 through 9.</li>
       <li>"H" (0,1,2,3,4,5,6,7,8,9,A,B,C,D,E,F) A hexadecimal digit, 0
            through 9 or A through F.  The letters must be uppercase.</li>
       <li>"h" (0,1,2,3,4,5,6,7,8,9,a,b,c,d,e,f) A hexadecimal digit, 0
            through 9 or a through f.  The letters must be lowercase.</li>
       <li>"X" (0,1,2,3,4,5,6,7,8,9,A,B,C,D,E,F,a,b,c,d,e,f) A hexadecimal
            digit, 0 through 9 or A through F or lower case a through f.
            Either case can be used for the letters.</li>
       <li>"L" (A,B,C,D,E,F,G,H,I,J,K,L,M,N,O,P,Q,R,S,T,U,V,W,X,Y,Z) An
           uppercase letter, A through Z.</li>
       <li>"l" (a,b,c,d,e,f,g,h,i,j,k,l,m,n,o,p,q,r,s,t,u,v,w,x,y,z) A lowercase
           letter, a through z.</li>
       <li>"A" (0,1,2,3,4,5,6,7,8,9,A,B,C,D,E,F,G,H,I,J,K,L,M,N,O,P,Q,R,S,T,U,V,W,X,Y,Z,a,b,c,d,e,f,g,h,i,j,k,l,m,n,o,p,q,r,s,t,u,v,w,x,y,z) A digit
           or letter, 0 through 9, or A through Z, upper or lower case.</li>
       <li>"P" (.,-,\,/) Punctuation, period, comma, hyphen, or backward or
            forward slash.</li>
       <li>"." (all printable ascii characters) Any printable character, anything
           in the display range of character 32 (space) through character 127
           (delete).</li>
     </ul></td></tr>
  <tr><td align="center">list</td><td><tt>"[" char ("," char)* "]"</tt>
            </td><td>Pick a single character from the list of characters.</td>
  </tr>
  <tr><td align="center">repeat</td><td><tt>"*" "(" digit+
                     (("-" | "," | " ") digit+)? ")"</tt></td><td>Defines a repeat
  of patterns in one of the following forms:
  <ul>
     <li>1 (1 and only 1)</li>
     <li>1-1 (1 and only 1)</li>
     <li>7-12 (7 to 12 inclusive)</li>
  </ul>
  The numbers cannot contain a decimal point and can only be in the range, 1 to
  the maximum int value.
  The second number cannot be less than the first one.
  </td></tr>
  <tr><td align="center">escape</td><td><tt>"\" char</tt></td><td>
    This escapes the following character to a literal character, for example
    <tt>\.</tt> generates a period.
  </td>
  </tr>
  <tr><td align="center">exclude</td><td><tt>"{" char ("," char)* "}"</tt></td>
    <td>Excludes the listed characters from the current selection of characters.
    </td></tr>
  </table>
<p>
  NOTES:<br><ul>
  <li>Each item of a pick list or exclusion list must be a single character.</li>
  <li>Literal characters are recognized because they are not one of the
      pattern match characters above, nor the characters <tt>[</tt> or
      <tt>\</tt>.</li>
  <li>Currently, there is no grouping mechanism available.</li></ul>
  </p>
 * 
 */
public class StringGenerator {
  public static final char ESCAPE = '\\';
  public static final String ESCAPE_STRING = String.valueOf(ESCAPE);

  /** Pattern code for a single, random digit, 0 through 9 */
  public static final char DIGIT = 'D';
  /** Pattern code for hexadecimal capital letters. */
  public static final char UPPER_HEX = 'H';
  /** Pattern code for hexadecimal small letters. */
  public static final char LOWER_HEX = 'h';
  /** Pattern code for hexadecimal capital and small letters. */
  public static final char HEX = 'X';
  /** Pattern code for single upper-case letters, A through Z. */
  public static final char UPPER_LETTER = 'L';
  /** Pattern code for single lower-case letters, a through z. */
  public static final char LOWER_LETTER = 'l';
  /** Pattern code for alphanumeric characters, 0 through 9, A to Z and a to z. */
  public static final char ALPHA_NUM = 'A';
  /** Pattern code for punctuation, like <tt>.,-/\</tt> characters. */
  public static final char PUNCTUATION = 'P';
  /** Pattern code for printable ASCII-character. */
  public static final char PRINTABLE = '.';

  /**
   * Maps a two-code key to the narrowest single code whose characters cover both. It is used when
   * merging patterns.
   */
  private static final Map<String,Character> PROMOTION_MAP =
      new HashMap<String,Character>();
  private static final String DIGITS = "0123456789";
  private static final String UPPERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
  private static final String LOWERS = "abcdefghijklmnopqrstuvwxyz";
  private static final String HEX_DIGITS_LOWERS = DIGITS +
      LOWERS.substring(0, "abcdef".length());
  private static final String HEX_DIGITS_UPPERS = DIGITS +
      UPPERS.substring(0, "ABCDEF".length());
  private static final String HEX_DIGITS = HEX_DIGITS_LOWERS + HEX_DIGITS_UPPERS;
  private static final String LETTERS_AND_DIGITS =
      "0123456789" +
      "ABCDEFGHIJKLMNOPQRSTUVWXYZ" +
      "abcdefghijklmnopqrstuvwxyz";
  private static final String PUNCTUATION_CHARACTERS = ".,-\\/";
  private static final String ESCAPE_THESE = "*{[";
  /**
   * One generator is shared by every instance and term, and it is seeded from the clock.
   */
  private static final Random rng = new Random(System.currentTimeMillis());
  /**
   * Range numbers may be separated by a comma, a dash or whitespace, with optional spaces around
   * the separator. For example, "7 - 12" and "7,12" both split into 7 and 12.
   */
  private static final Pattern NUMBER_SPLITTER =
      Pattern.compile("\\s*[,\\-\\s]\\s*");

  static {
    PROMOTION_MAP.put("HD", Character.valueOf(UPPER_HEX));
    PROMOTION_MAP.put("hD", Character.valueOf(LOWER_HEX));
    PROMOTION_MAP.put("XD", Character.valueOf(HEX));
    PROMOTION_MAP.put("AD", Character.valueOf(ALPHA_NUM));
    PROMOTION_MAP.put("AH", Character.valueOf(ALPHA_NUM));
    PROMOTION_MAP.put("Ah", Character.valueOf(ALPHA_NUM));
    PROMOTION_MAP.put("AX", Character.valueOf(ALPHA_NUM));
    PROMOTION_MAP.put("AL", Character.valueOf(ALPHA_NUM));
    PROMOTION_MAP.put("Al", Character.valueOf(ALPHA_NUM));
    PROMOTION_MAP.put(".D", Character.valueOf(PRINTABLE));
    PROMOTION_MAP.put(".H", Character.valueOf(PRINTABLE));
    PROMOTION_MAP.put(".h", Character.valueOf(PRINTABLE));
    PROMOTION_MAP.put(".X", Character.valueOf(PRINTABLE));
    PROMOTION_MAP.put(".L", Character.valueOf(PRINTABLE));
    PROMOTION_MAP.put(".l", Character.valueOf(PRINTABLE));
    PROMOTION_MAP.put(".A", Character.valueOf(PRINTABLE));
    PROMOTION_MAP.put(".P", Character.valueOf(PRINTABLE));
    PROMOTION_MAP.put("HL", Character.valueOf(ALPHA_NUM));
    PROMOTION_MAP.put("hl", Character.valueOf(ALPHA_NUM));
    PROMOTION_MAP.put("HX", Character.valueOf(HEX));
    PROMOTION_MAP.put("hX", Character.valueOf(HEX));
    PROMOTION_MAP.put("Hh", Character.valueOf(HEX));
    PROMOTION_MAP.put("hL", Character.valueOf(ALPHA_NUM));
    PROMOTION_MAP.put("XL", Character.valueOf(ALPHA_NUM));
    PROMOTION_MAP.put("Hl", Character.valueOf(ALPHA_NUM));
    PROMOTION_MAP.put("Xl", Character.valueOf(ALPHA_NUM));
    PROMOTION_MAP.put("Ll", Character.valueOf(ALPHA_NUM));
    PROMOTION_MAP.put("PD", Character.valueOf(PRINTABLE));
    PROMOTION_MAP.put("PH", Character.valueOf(PRINTABLE));
    PROMOTION_MAP.put("Ph", Character.valueOf(PRINTABLE));
    PROMOTION_MAP.put("PX", Character.valueOf(PRINTABLE));
    PROMOTION_MAP.put("PL", Character.valueOf(PRINTABLE));
    PROMOTION_MAP.put("Pl", Character.valueOf(PRINTABLE));
    PROMOTION_MAP.put("PA", Character.valueOf(PRINTABLE));
    PROMOTION_MAP.put("LD", Character.valueOf(ALPHA_NUM));
    PROMOTION_MAP.put("lD", Character.valueOf(ALPHA_NUM));
  }

  /**
   * Creates a generic pattern to guess the generation pattern needed to
   * create the String provided.
   * @param text String to guess the generation pattern for.
   * @return a <code>String</code> value representing a potential pattern for
   * the String provided.
   */
  public static final String createPatternFrom(final String text) {
    StringBuilder buffer = new StringBuilder(text.length());
    for (int loop = 0; loop < text.length(); loop++) {
      buffer.append(getPatternFor(text.charAt(loop)));
    }
    return buffer.toString();
  }

  private static final String getPatternFor(char ch) {
    char pattern;
    // The order of these tests matters. Digits are checked before hex, and A-F / a-f before the
    // letter ranges, so each character gets the narrowest code. For example, "a1Z-" gives "hDLP".
    if (DIGITS.indexOf(ch) >= 0) {
      pattern = DIGIT;
    } else {
      if (HEX_DIGITS_UPPERS.indexOf(ch) >= 0) {
        pattern = UPPER_HEX;
      } else {
        if (HEX_DIGITS_LOWERS.indexOf(ch) >= 0) {
          pattern = LOWER_HEX;
        } else {
          if (UPPERS.indexOf(ch) >= 0) {
            pattern = UPPER_LETTER;
          } else {
            if (LOWERS.indexOf(ch) >= 0) {
              pattern = LOWER_LETTER;
            } else {
              if (PUNCTUATION_CHARACTERS.indexOf(ch) >= 0) {
                pattern = PUNCTUATION;
              } else {
                pattern = ch;
              }
            }
          }
        }
      }
    }
    // Escapes '*', '{' and '[' when they appear as literals, so that re-parsing the pattern keeps
    // them literal.
    return ESCAPE_THESE.indexOf(pattern) < 0 ?
      String.valueOf(pattern) : ESCAPE_STRING + pattern;
  }

  /**
   * Merges two patterns into one pattern that describes both.  The patterns
   * are merged term for term; if one pattern has more terms than the other,
   * the surplus terms are merged into the last merged term.
   * @param pattern1 First pattern to merge.
   * @param pattern2 Second pattern to merge.
   * @return Merged pattern, representing both patterns merged into one, such
   * that the resulting pattern, if used, would generate all possible Strings
   * that are represented by both patterns.
   */
  public static final String mergePatterns(final String pattern1, final String
      pattern2) {
    // If either pattern is null, the other is returned unchanged.
    if (pattern1 == null) {
      return pattern2;
    } else {
      if (pattern2 == null) {
        return pattern1;
      }
    }
    List<String> list1 = expandPattern(pattern1);
    List<String> list2 = expandPattern(pattern2);
    // If either pattern is empty, size is 0 and last is -1.
    int size = StrictMath.min(list1.size(), list2.size());
    int last = size - 1;
    if (size == 0) {
      return list1.isEmpty() ? pattern2 : pattern1;
    }
    for (int loop = 0; loop < size; loop++) {
      list1.set(loop, merge(list1.get(loop), list2.get(loop)));
    }
    while (list1.size() < list2.size()) {
      // Extra terms of the longer pattern are folded into the last shared term. Merging "DD" with
      // "DDLL" gives "DA", because L merged with D promotes to A.
      list1.set(last, merge(list2.remove(size), list1.get(last)));
    }
    while (list2.size() < list1.size()) {
      list1.set(last, merge(list1.remove(size), list1.get(last)));
    }
    StringBuilder buffer = new StringBuilder(size);
    for (String string : list1) {
      buffer.append(string);
    }
    return buffer.toString();
  }

  private static final List<String> expandPattern(final String pattern) {
    List<String> result = new ArrayList<String>();
    for (int loop = 0; loop < pattern.length(); loop++) {
      String text = null;
      char ch = pattern.charAt(loop);
      int count = 1;
      if (ch == ESCAPE) {
        // The post-increment skips past the escaped character, so the repeat check below looks at
        // the character after it.
        text = pattern.substring(loop++, loop + 1);
      } else {
        if (ch == '[') {
          // Without a closing ']', the '[' is kept as a single term on its own.
          int p = pattern.indexOf(']', loop);
          if (p < 0) {
            text = pattern.substring(loop, loop + 1);
          } else {
            text = pattern.substring(loop, p + 1);
            loop = p;
          }
        } else {
          text = pattern.substring(loop, loop + 1);
        }
      }
      // Only the minimum count of a repeat is expanded into copies. For example, "D*(3-5)" becomes
      // three "D" terms, so the patterns can be merged term for term.
      if ((loop + 2 < pattern.length()) &&
          pattern.substring(loop + 1, loop + 3).equals("*(")) {
        int p = pattern.indexOf(')', loop + 3);
        if (p >= 0) {
          String parms[] =
            parseRangeNumbers(pattern.substring(loop + 3, p));
          count = Integer.parseInt(parms[0]);
          loop = p;
        }
      }
      for (int i = 0; i < count; i++) {
        result.add(text);
      }
    }
    return result;
  }

  private static String[] parseRangeNumbers(String text) {
    String[] numbers = NUMBER_SPLITTER.split(text);
    // Input that starts with a separator splits into a leading empty string. For example, " 3-5"
    // gives ["", "3", "5"], so that entry is dropped to keep the numbers at index 0 and 1.
    if ((numbers.length > 1) && StrUtil.isEmpty(numbers[0])) {
      String[] work = new String[numbers.length - 1];
      System.arraycopy(numbers, 1, work, 0, work.length);
      numbers = work;
    }
    return numbers;
  }

  private static final String merge(final String p1, final String p2) {
    if (p1.equals(p2)) {
      return p1;
    }
    String[] patData = splitOnExcludes(p1);
    String[] mwData = splitOnExcludes(p2);
    String pattern = p1;
    String excludes = null;
    if (!patData[0].startsWith("[") && !mwData[0].startsWith("[")) {
      // The last character is taken so that an escaped code such as "\*" yields '*' rather than
      // the backslash.
      char pat = patData[0].charAt(patData[0].length() - 1);
      char merge = mwData[0].charAt(mwData[0].length() - 1);
      // Each pair of codes is stored in only one order, so the reversed key is tried too. A pair
      // with no entry, such as a literal with a code, widens to PRINTABLE.
      Character map = PROMOTION_MAP.get("" + pat + merge);
      if (map == null) {
        map = PROMOTION_MAP.get("" + merge + pat);
      }
      pat = map == null ? PRINTABLE : map.charValue();
      // '*', '{' and '[' are escaped so the merged pattern does not read them as a repeat, an
      // exclusion list or a pick list.
      pattern = ESCAPE_THESE.indexOf(pat) < 0
        ? String.valueOf(pat) : ESCAPE_STRING + pat;
    } else {
      pattern = doPickListMerge(patData[0], mwData[0]);
    }
    // Exclusions from either side are combined into one list. A term without exclusions leaves the
    // other side's list as it is.
    if ((patData[1] != null) || (mwData[1] != null)) {
      excludes = mergeLists(patData[1], mwData[1], '{', '}');
    }
    return pattern + (excludes == null ? "" : excludes);
  }

  private static final String[] splitOnExcludes(String text) {
    String[] result = new String[2];
    int p = text.indexOf('{');
    // result[1] is null when there is no exclusion list, and the merging code relies on this.
    if (p < 0) {
      result[0] = text;
      result[1] = null;
    } else {
      result[0] = text.substring(0, p);
      result[1] = text.substring(p);
    }
    return result;
  }


  private static final String doPickListMerge(final String pat1,
      final String pat2) {
    if (pat1.equals(pat2)) {
      return pat1;
    }
    String pickList;
    String mergeWith;
    if (pat1.startsWith("[") && pat2.startsWith("[")) {
      return mergeLists(pat1, pat2, '[', ']');
    } else {
      pickList = pat1.startsWith("[") ? pat1 : pat2;
      mergeWith = pat1.startsWith("[") ? pat2 : pat1;
    }
    // Pick-list items are assumed to be single characters separated by commas, as the parser
    // enforces.
    String[] parts = pickList.substring(1, pickList.length() - 1).split(",");
    for (String part : parts) {
      // Each pick-list character is reduced to its class code and then widened against the other
      // term. So [1,a] merged with D becomes h.
      mergeWith = merge(getPatternFor(part.charAt(0)), mergeWith);
    }
    return mergeWith;
  }

  private static final String mergeLists(final String list1, final String list2,
                              char left, char right) {
    if (list1 == null) {
      return list2;
    } else {
      if (list2 == null) {
        return list1;
      }
    }
    String[] p1 = list1.substring(1, list1.length() - 1).split(",");
    String[] p2 = list2.substring(1, list2.length() - 1).split(",");
    // TreeSet removes duplicates and sorts the items, so merging [b,a] with [a,c] gives [a,b,c].
    Set<String> set = new TreeSet<String>();
    for (String s : p1) {
      set.add(s);
    }
    for (String s : p2) {
      set.add(s);
    }
    StringBuilder buffer = new StringBuilder();
    buffer.append(left);
    for (String s : set) {
      if (buffer.length() > 1) {
        buffer.append(',');
      }
      buffer.append(s);
    }
    return buffer.append(right).toString();
  }

  /**
   * Validates whether the pattern is a valid SGPL pattern.
   *
   * @param pattern Pattern to validate.
   * @return <code>true</code> if the pattern is valid SGPL format,
   * <code>false</code> otherwise.
   */
  public static boolean isValidPattern(final String pattern) {
    // Validity is checked by parsing and generating once. Only PatternSyntaxException counts as
    // invalid, and other runtime exceptions pass through to the caller.
    StringGenerator generator = new StringGenerator(pattern);
    try {
      generator.generate();
      return true;
    } catch (PatternSyntaxException pse) {
      return false;
    }
  }

  private String pattern;
  /**
   * Terms are derived from the pattern and are rebuilt on demand, so they are not serialized.
   */
  private transient List<Term> terms = new LinkedList<Term>();
  private transient int maximumSize;

  /**
   * Constructs a generator with a pattern; the pattern is parsed on the first
   * call to {@link #generate()}.
   * @param pattern Pattern from which to generate Strings matching the pattern.
   */
  public StringGenerator( final String pattern ) {
    setPattern( pattern );
  }

  /**
   * @return the internal pattern used to generate the randomized string.
   */
  public String getPattern() {
    return pattern;
  }

  /**
   * @param pattern string in the format of the string generation language.
   * The valid pattern contains A (upper and lower case alphanum), D (digit,
   * 0 to 9), H (upper case hex digits), h (lower case hex digits), X (upper
   * and lower hex digits A-F, a-f, and 0 to 9), L (upper case alpha, A-Z),
   * l (lower case alpha, a-z), . (any printable ascii character),
   * P (Punctuation), $ (or any other literal.)
   * Examples:
   * <UL>
   * <LI> 000-DDDD used to generate "000-" followed by 4 random digits.
   * <LI> LLl generate a 3 character string with the first two upper the
   * last of which is lower case, e.g. BCh.
   * <LI> AA-DD Generates a structured 5 character string.
   * </UL>
   */
  public void setPattern( final String pattern ) {
    this.pattern = pattern;
    terms.clear();
  }

  public String generate() throws PatternSyntaxException {
    // A null or empty pattern yields an empty string without parsing.
    if (StrUtil.isEmpty( pattern )) {
      return "";
    }
    // The parsed terms are built lazily, and only once per pattern. setPattern clears the list so
    // the next generate re-parses.
    synchronized (terms) {
      if (terms.size() == 0) {
        parseThePattern();
      }
    }
    StringBuilder buffer = new StringBuilder(maximumSize);
    for (Term term : terms) {
      term.generate(buffer);
    }
    return buffer.toString();
  }

  private void parseThePattern() {
    Object[] shuttle = new Object[2];
    terms.clear();
    maximumSize = 0;
    for (int index = 0; index < pattern.length(); index++) {
      Term term = null;
      char ch = pattern.charAt(index);
      switch (ch) {
        case DIGIT:
          term = new StringRange(DIGITS);
          break;
        case UPPER_HEX:
          term = new StringRange(HEX_DIGITS_UPPERS);
          break;
        case LOWER_HEX:
          term = new StringRange(HEX_DIGITS_LOWERS);
          break;
        case HEX:
          term = new StringRange(HEX_DIGITS);
          break;
        case ALPHA_NUM:
          term = new StringRange(LETTERS_AND_DIGITS);
          break;
        case UPPER_LETTER:
          term = new StringRange(UPPERS);
          break;
        case LOWER_LETTER:
          term = new StringRange(LOWERS);
          break;
        case PUNCTUATION:
          term = new StringRange(PUNCTUATION_CHARACTERS);
          break;
        case PRINTABLE:
          term = new CharRange(32, 127);
          break;
        case '[':
          parsePickList(shuttle, index);
          term = (Term) shuttle[0];
          index = ((Integer) shuttle[1]).intValue();
          break;
        case ESCAPE:
          // The backslash itself produces nothing, and the next character becomes a literal even
          // if it is a code letter.
          index++; // don't add this anyway
          if (index < pattern.length()) {
            term = new Literal(pattern.charAt(index));
          } else {
            // A trailing backslash has no character to escape, so the error points at the
            // backslash's position.
            throw new PatternSyntaxException("Required character missing" +
                " after escape character \\.", pattern, index - 1);
          }
          break;
        default:
          term = new Literal(ch);
      }
      // Returns the index of the last character the modifiers consumed, so the loop continues
      // after '}' or ')'.
      index = handleModifiers(term, index, shuttle);
      terms.add(term);
    }
  }

  private void parsePickList(Object[] shuttle, int index) {
    parseList(shuttle, index, ']', "pick");
    // The pick list becomes a range of its own characters, so [a,b,c] picks one of a, b or c.
    shuttle[0] = new StringRange(shuttle[0].toString());
  }

  private int handleModifiers(Term term, int index, Object[] shuttle) {
   // A space stands in when the term is the last character. It matches neither '{' nor '*', so no
   // modifier is parsed.
   char ch = (index < pattern.length() - 1) ? pattern.charAt( index + 1 ) : ' ';

   // Exclusions must come before the repeat. After the list is parsed, ch is re-read at the
   // character following '}'.
   if (ch == '{') {
     // we have an exclusion list
     parseList(shuttle, index + 1, '}', "exclusion");
     term.setExclusions(shuttle[0].toString());
     index = ((Integer) shuttle[1]).intValue();
     ch = (index < pattern.length() - 1) ?
       pattern.charAt( index + 1 ) : ' ';
   }
   //2nd modifier - count
   if (ch == '*') {
     // we have a quantifier
     if ( (index < pattern.length() - 2) &&
         (pattern.charAt(index + 2) == '(')) {
       // we have a count range
       int p = pattern.indexOf( ')', index++);
       if (p < 0) {
         // perhaps they ended the string
         throw new PatternSyntaxException(
             "Missing repeater close marker, " + ")" + ".",
             pattern, index);
       }
       // grab the numbers
       String[] numbers = parseRangeNumbers(pattern.substring(index + 2, p));
       // A blank repeat such as "*()" splits into one empty string, which is rejected here along
       // with three or more numbers.
       if ((numbers.length != 1 && numbers.length != 2) ||
           (numbers.length == 1 && numbers[0].trim().length() == 0)) {
         throw new PatternSyntaxException("One or two numbers must be" +
             " specified in the repeater expression.", pattern,
             index);
       }
       try {
         int min = Integer.parseInt(numbers[0]);
         int max = (numbers.length == 1) ? min :
           Integer.parseInt(numbers[1]);
         // A zero minimum or a reversed range is turned into a NumberFormatException so it gets
         // the same syntax error as a non-numeric value.
         if (min < 1 || max < min) {
           throw new NumberFormatException();
         }
         term.setCounts(min, max);
         index = p;
       } catch (NumberFormatException nfe) {
         throw new PatternSyntaxException(
             "Bad number or range specified in the repeater expression.",
             pattern,
             index);
       }
     }
   }
   return index;
  }

  /**
   * Two values are returned through the shuttle: the joined characters in slot 0, and the index of
   * the closing marker in slot 1.
   */
  private void parseList(Object[] shuttle, int index, char ender, String noun) {
    // we have an inclusion/exclusion list
    int end = pattern.indexOf( ender, index );
    if (end < 0) {
      throw new PatternSyntaxException("Missing " + noun + " list" +
          " close marker, " + ender + ".",
          pattern, index);
    }
    // list items are single characters
    String[] elements =
      StrUtil.makeArrayFromCommas(pattern.substring(index + 1, end));
    StringBuilder buffer = new StringBuilder(elements.length);
    for (String element : elements) {
      // Multi-character items are rejected so each list entry maps to exactly one generated or
      // excluded character.
      if (element.length() > 1) {
        throw new PatternSyntaxException("The " + noun + " list item has" +
            " more than one character.", pattern, index);
      }
      buffer.append(element.charAt(0));
    }
    shuttle[0] = buffer.toString();
    shuttle[1] = new Integer(end);
  }

  private static abstract class Term {
    private String exclusions;
    private int min;
    private int max;

    /**
     * A term with no repeat produces exactly one character.
     */
    protected Term() {
      min = 1;
      max = 1;
    }

    void setExclusions(String exclusions) {
      this.exclusions = exclusions;
    }

    void setCounts(int min, int max) {
      this.min = min;
      this.max = max;
    }

    final void generate(StringBuilder buffer) {
      // Picks a count uniformly from min to max inclusive, so *(7-12) gives 7 + nextInt(6), which
      // is 7 through 12. Since min is always at least 1 and max at least min, max - min + 1 stays
      // within 1 and Integer.MAX_VALUE.
      int loops = min + rng.nextInt(max - min + 1);
      for (int count = 0; count < loops; count++) {
        char ch = nextChar();
        if (exclusions != null) {
          // An excluded character is thrown away and a new one is drawn, so exclusions narrow the
          // choice without changing the repeat count.
          while (exclusions.indexOf(ch) >= 0) {
            ch = nextChar();
          }
        }
        buffer.append(ch);
      }
    }

    protected abstract char nextChar();
  }

  private final static class Literal extends Term {
    private char literal;

    Literal(char literal) {
      this.literal = literal;
    }

    protected char nextChar() {
      return literal;
    }
  }

  private final static class StringRange extends Term {
    private String range;

    StringRange(String range) {
      this.range = range;
    }

    protected char nextChar() {
      return range.charAt(rng.nextInt(range.length()));
    }
  }

  private final static class CharRange extends Term {
    private int start;
    private int length;

    CharRange(int start, int end) {
      this.start = start;
      // The range includes both ends. For 32 to 127, that is 96 characters.
      length = end - start + 1;
    }

    protected char nextChar() {
      return (char) (rng.nextInt(length) + start);
    }
  }
}
