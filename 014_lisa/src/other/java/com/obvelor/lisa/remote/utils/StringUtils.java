package com.obvelor.lisa.remote.utils;

import com.obvelor.lisa.remote.plumbing.JMSInvocationException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Static methods that are used to manipulate strings.
 *
 */
public class StringUtils {
  
  
  /**
   * Return the default charset defined for the platform.  If run under 
   * Java 5+ use Charset.defaultCharset() else use the file.encoding
   * property, defaulting to UTF-8 when it is not set.
   * @return String 
   */
  public static String getDefaultCharset() {
	  // A minor version above 4 selects Charset.defaultCharset(). Otherwise the result is
	  // file.encoding, or UTF-8 when that property is not set.
	  if (VersionUtils.getMinorVersion() > 4) {
	    	return Charset.defaultCharset().name();
	  } else {
		  String fileEncoding = System.getProperty("file.encoding", "UTF-8");
	    	return Charset.forName(fileEncoding).name();	  
	  }
  }
  
  /**
   * Truncate a string to a certain number of characters.  If the string is null,
   * null is returned.  If the string is less than or equal to length, then the
   * original string is returned.  Otherwise the original string is returned with
   * the last three characters replaced with "...".
   *
   * @param s         the String to be truncated.
   * @param length    maximum length for the String.
   *
   * @return  the original String or the truncated String.
   */
  public static String truncate(String s, int length) {
    // length must be at least 3 when s is longer than length, because the cut point is length - 3.
    // For "abcdefgh" with length 6, the result is "abc...".
    if (s == null) {
      return null;
    }

    if (s.length() <= length) {
      return s;
    }

    return (s.substring(0, length - 3) + "...");
  }

  /**
   * Splits a string on a single given delimiter.
   * Does not take in account any openers or closers.
   * 
   * @param s     The string to split.
   * @param delim The delimiter to split on.
   * 
   * @return An array of strings that were split.
   */
  public static String[] split(String s, char delim) {
    // Each delimiter closes a token, and the text after the last one is always added, so "a,,b"
    // gives ["a", "", "b"] and "" gives [""].
    List tokens = new ArrayList();
    int start = 0, end = -1;
    int len = s.length();
    while (true) {
      // When the string ends with the delimiter, this exit leaves start equal to len, and the add
      // below appends an empty final token, so "a," gives ["a", ""].
      if (start >= len) break;
      end = s.indexOf(delim, start);
      if (end == -1) {
        break;  // this should only happen once
      }
      tokens.add(s.substring(start, end));
      start = end + 1;
    }
    // This runs on every exit path, so the result always has one more element than the number of
    // delimiters found.
    tokens.add(s.substring(start, len));
    return (String[])tokens.toArray(new String[0]);
  }

  /**
   * Splits a string on a single given delimiter.  Ignores delimiters that
   * occur within brackets.
   * 
   * @param s       The string to split.
   * @param delim   The delimiter to split on.
   * @param opener  The open bracket.
   * @param closer  The close bracket.
   * 
   * @return An array of strings that were split.
   */
  public static String[] split(String s, char delim, char opener, char closer) {
    List tokens = new ArrayList();
    // The bracket depth counts openers minus closers. Delimiters split only at depth 0, and the
    // bracket characters themselves stay in the tokens, so "a,(b,c)" with ',' '(' ')' gives ["a",
    // "(b,c)"].
    char input[] = s.toCharArray();
    StringBuffer sb = new StringBuffer();
    int inBrackets = 0;
    for (int i = 0; i < input.length; i++) {
      if (input[i] == opener) {
        inBrackets++;
      }

      // A closer with no opener before it takes the depth below zero. The delimiters after it then
      // do not split until another opener brings the depth back to 0.
      if (input[i] == closer) {
        inBrackets--;
      }

      if (input[i] == delim && inBrackets == 0) {
        tokens.add(sb.toString());
        sb = new StringBuffer();
      }
      else {
        sb.append(input[i]);
      }
    }
    tokens.add(sb.toString());
    return (String[])tokens.toArray(new String[0]);
  }

  /**
   * Splits a string on a single given delimiter.  Ignores delimiters that occur 
   * within one of the individual delimiters (one of the opener/closer that can 
   * either be an opener or closer).
   * 
   * @param s             The string to split.
   * @param delim         The delimiter to split on.
   * @param openercloser  The opener/closer.
   * 
   * @return An array of strings that were split.
   */
  public static String[] split2(String s, char delim, char openercloser) {
    List tokens = new ArrayList();
    char input[] = s.toCharArray();
    StringBuffer sb = new StringBuffer();
    boolean inBrackets = false;
    for (int i = 0; i < input.length; i++) {
      // The quote-like character only toggles the state and is never appended, so "a,'b,c'" with
      // ',' and '\'' gives ["a", "b,c"].
      if (input[i] == openercloser) {
        inBrackets = !inBrackets;
      }
      else if (input[i] == delim && !inBrackets) {
        tokens.add(sb.toString());
        sb = new StringBuffer();
      }
      else {
        sb.append(input[i]);
      }
    }
    tokens.add(sb.toString());
    return (String[])tokens.toArray(new String[0]);
  }

  /**
   * Concantenates all the elements in the given array into a string separated
   * by the delimiter.
   * 
   * @param args      The objects to concat.
   * @param delimiter The separation character for the objects.
   * 
   * @return A string that is the accumulation of the objects.
   */
  public static String concat(Object args[], String delimiter) {
    return concat(stringify(args), delimiter);
  }

  /**
   * Concantenates all the elements in the given array into a string separated
   * by the delimiter.
   * 
   * @param args      The objects to concat.
   * @param delimiter The separation character for the objects.
   * 
   * @return A string that is the accumulation of the objects.
   */
  public static String concat(String args[], String delimiter) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < args.length; i++) {
      // The delimiter goes only between elements, so three elements with "-" give "x-y-z". A null
      // element is appended as the text "null".
      sb.append(args[i]).append(i < args.length - 1 ? delimiter : "");
    }
    return sb.toString();
  }

  /**
   * Returns an array of stringified versions of the objects in the object array.
   * @param objs the array of objects to be stringified.
   * @return the corresponding string array.
   */
  public static String[] stringify(Object objs[]) {
    // A null array gives an empty array. Null elements stay null in the result.
    if (objs == null) {
      return new String[0];
    }
    String ret[] = new String[objs.length];
    for (int i = 0; i < objs.length; i++) {
      ret[i] = objs[i] != null ? objs[i].toString() : null;
    }
    return ret;
  }

  /**
   * Creates a string of all the elements in the given object in XStream form.
   * 
   * @param arg       The object to create the XStream string out of.
   * @param delimiter The separation character for the objects.
   * 
   * @return A string that is the accumulation of the objects.
   */
  public static String rconcat(Object arg, String delimiter) {
    return rconcat(new Object[]{arg}, delimiter);
  }

  /**
   * Creates a string of all the elements in the given object in XStream form.
   * 
   * @param arg1      The object to create the XStream string out of.
   * @param arg2      The object to create the XStream string out of.
   * @param delimiter The separation character for the objects.
   * 
   * @return A string that is the accumulation of the objects.
   */
  public static String rconcat(Object arg1, Object arg2, String delimiter) {
    return rconcat(new Object[]{arg1, arg2}, delimiter);
  }

  /**
   * Creates a string of all the elements in the given object in XStream form.
   * 
   * @param arg1      The object to create the XStream string out of.
   * @param arg2      The object to create the XStream string out of.
   * @param arg3      The object to create the XStream string out of.
   * @param delimiter The separation character for the objects.
   * 
   * @return A string that is the accumulation of the objects.
   */
  public static String rconcat(Object arg1, Object arg2, Object arg3, String delimiter) {
    return rconcat(new Object[]{arg1, arg2, arg3}, delimiter);
  }

  /**
   * Creates a string of all the elements in the given object in XStream form.
   * 
   * @param args      The objects to create the XStream string out of.
   * @param delimiter The separation character for the objects.
   * 
   * @return A string that is the accumulation of the objects.
   */
  public static String rconcat(Object[] args, String delimiter) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < args.length; i++) {
      // A null element is written as the bare text "null", not as XML.
      if (args[i] == null) {
        sb.append("null");
      }
      else {
        if (args[i].getClass().isArray()) {
          // Array.get boxes elements of primitive arrays, so an int[] is handled the same way as
          // an Object[].
          Object[] array = new Object[Array.getLength(args[i])];
          // element-wise copy so primitive arrays are boxed as well
          for (int j = 0; j < array.length; j++) {
            array[j] = Array.get(args[i], j);
          }
          sb.append(rconcat(array, delimiter));
        }
        else {
          sb.append(new YStream().toXML(args[i]));
        }
      }
      sb.append(i < args.length - 1 ? delimiter : "");
    }
    return sb.toString();
  }
  
    public static void main(String[] args)
    {
        Object[] a1 = { "hello", "world", new Date() };
        Object[] a2 = { "I say", a1 };

        System.out.println(rconcat(a2, "~"));
    }

  /**
   * Determines if the string is found in the array, either case sensitive or not.
   * 
   * @param s               The string to look for
   * @param list            The array to search
   * @param caseSensitive   true iff the compare is to be case sensitive
   * @return true iff one of the items match
   */
  public static boolean isStringInStrings(String s, String[] list, boolean caseSensitive) {
    if (s == null || list == null) {
      return false;
    }
    for (int i = 0; i < list.length; i++) {
      // A null entry in list never matches in either mode, because equals and equalsIgnoreCase
      // return false for null.
      if (caseSensitive && s.equals(list[i])) {
        return true;
      }
      if (!caseSensitive && s.equalsIgnoreCase(list[i])) {
        return true;
      }
    }
    return false;
  }

  /**
   * Creates a string from the objects in the array separated by the given delimiter.
   * 
   * @param objs  The objects that you want combined.
   * @param delim The delimiter that the objects need to be separated by.
   * 
   * @return A String that is the combination of the objects in the array separated by the delimiter.
   */
  public static String toString(Object[] objs, String delim) {
    // A null array gives "". A null element is appended as "null".
    if (objs == null) return "";
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < objs.length; i++) {
      sb.append(objs[i]).append(i < objs.length - 1 ? delim : "");
    }
    return sb.toString();
  }

  /**
   * Creates a string from the objects in the collection separated by the given delimiter.
   * 
   * @param objs  The objects that you want combined.
   * @param delim The delimiter that the objects need to be separated by.
   * 
   * @return A String that is the combination of the objects in the array separated by the delimiter.
   */
  public static String toString(Collection objs, String delim) {
    // objs must not be null here, unlike the array overload.
    return toString(objs.toArray(), delim);
  }
  
  /**
   * Determines if the two strings have the same contents, unlike equals, it does not matter if 
   * one or both of the values are null.
   * 
   * @param s1  String to compare
   * @param s2  String to compare
   * 
   * @return true iff they are equal
   */
  public static boolean safeEquals(String s1, String s2) {
    if (s1 == null) {
      return s2 == null;
    }
    return s2 == null ? false : s1.equals(s2);
  }
  
  /**
   * Returns the throwable as a string
   * @param t the throwable.
   * @return a string that contains the Throwable.toString + the stack trace
   */
  public static String toString(Throwable t) {
    // The stack trace printout includes the throwable's own toString line, and it is prefixed once
    // more here, followed by CRLF.
    StringWriter sw = new StringWriter();
    
    t.printStackTrace(new PrintWriter(sw));
    
    return t+"\r\n"+sw;
  }
  
  /**
   * Returns a string that modified to ensure that it is never null.
   * If the string passed in is null, "" will be returned.
   * @param s The string to check.
   * @return the safe string.
   */
  public static String safeString(String s) {
    if (s == null)
      return "";
    return s;
  }
  
  /**
   * Determines if the string is null, empty or contains only whitespace.
   *
   * @param    s                   a  String
   *
   * @return   true iff the string has no non-whitespace characters
   *
   */
  public static boolean isEmpty(String s) {
    if ((s == null) || (s.length() == 0)) {
      return true;
    }

    for (int i = 0; i < s.length(); i++) {
      if (!Character.isWhitespace(s.charAt(i))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Method remove white space
   *
   * @param    s                   a  String
   *
   * @return   a String
   *
   */
  public static String removeWhitespace(String s) {
    StringBuffer buffer = null;
    // No buffer is made until the first whitespace is seen. That whitespace copies the prefix
    // before it, and only non-whitespace is appended from then on.
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (Character.isWhitespace(c)) {
        if (buffer == null) {
          buffer = new StringBuffer();
          buffer.append(s, 0, i);
        }
      }
      else {
        if (buffer != null) {
          buffer.append(s.charAt(i));
        }
      }
    }
    // When s has no whitespace, the same instance is returned. s must not be null.
    if (buffer == null) {
      return s;
    }
    else {
      return buffer.toString();
    }
  }
  
  /**
   * Returns the hex digits of the bytes, or null for null.
   */
  public static String toHexString(byte[] data) {
    if (data == null) {
      return null;
    }
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < data.length; i++) {
      sb.append(Integer.toHexString((data[i] & 0xff) | 0x100).substring(1));
    }
    return sb.toString();
  }

  public static String toEscapedXMLString(String input) {
    if (input == null) { return input; }

    StringBuffer result = new StringBuffer();

    char[] chars = input.toCharArray();

    for (int i = 0; i < chars.length; i++) {
      // Each character maps on its own in one pass, so the order of these checks does not matter
      // and the output is never escaped twice.
      if (chars[i] == '<') {
        result.append("&lt;");
      } else if (chars[i] == '>') {
        result.append("&gt;");
      } else if (chars[i] == '"') {
        result.append("&quot;");
      } else if (chars[i] == '\'') {
        result.append("&#039;");
      } else if (chars[i] == '&') {
        result.append("&amp;");
      } else  {
        result.append(chars[i]);
      }
    }

    return result.toString();
  }

  public static String toUnescapedXMLString(String input) {
    if (input == null) { return input; }

    StringBuffer result = new StringBuffer();

    char[] chars = input.toCharArray();

    for (int i = 0; i < chars.length; i++) {
      if (chars[i] == '&') {
        // Each bound check makes sure the entity's last index is inside the array before it is
        // read. For "&lt;" at i, i+3 must be at most length-1.
        if (i < chars.length - 3 && chars[i + 1] == 'l' && chars[i + 2] == 't' && chars[i + 3] == ';') {
          result.append("<");
          i += 3;
          continue;
        }
        else if (i < chars.length - 3 && chars[i + 1] == 'g' && chars[i + 2] == 't' && chars[i + 3] == ';') {
          result.append(">");
          i += 3;
          continue;
        }
        else if (i < chars.length - 5 && chars[i + 1] == 'q' && chars[i + 2] == 'u' && chars[i + 3] == 'o' && chars[i + 4] == 't' && chars[i + 5] == ';') {
          result.append("\"");
          i += 5;
          continue;
        }
        else if (i < chars.length - 5 && chars[i + 1] == '#' && chars[i + 2] == '0' && chars[i + 3] == '3' && chars[i + 4] == '9' && chars[i + 5] == ';') {
          result.append("'");
          i += 5;
          continue;
        }
        else if (i < chars.length - 4 && chars[i + 1] == 'a' && chars[i + 2] == 'm' && chars[i + 3] == 'p' && chars[i + 4] == ';') {
          // The scan is a single pass and skips past decoded entities, so "&amp;lt;" becomes
          // "&lt;", not "<".
          result.append("&");
          i += 4;
          continue;
        }
      }
      result.append(chars[i]);
    }
    return result.toString();
  }

  public static String replace3Chars(String s, String from, String to) {
      // This length check runs before the null check, so it applies even when s is null. from must
      // not be null.
      if (from.length() != to.length()) {
          throw new IllegalArgumentException("replaceFast requires from and to be of the same length");
      }
      if (s == null) {
          return null;
      }
      // The search runs on the unchanged s while writes go to val, so earlier replacements never
      // create or hide a later match. Only the first three characters of to are used, so from and
      // to must have length 3 or more.
      char[] val = s.toCharArray();
      char[] newChars = to.toCharArray();
      int pos = -1;
      while (true) {
          // The search restarts one past the last match, so matches that overlap are also
          // rewritten.
          pos = s.indexOf(from, pos + 1);
          if (pos == -1) {
              return new String(val);
          }

          val[pos] = newChars[0];
          val[pos+1] = newChars[1];
          val[pos+2] = newChars[2];
      }
  }
  
  /**
   * Method that escapes the XStream banned methods with text
   * @param m, String
   * @return String
   */
  public static String escapeMethod(String m){
	  // Only the exact name "<init>" is rewritten. Every other name passes through unchanged.
	  if ("<init>".equals(m)) {
    	  return "[init]";
      } else {
    	  return m;
      }
  }
  
  /**
   * Removes all characters that are not allowed in XML.
   * Strings starting with "$$" are returned unchanged.
   * @param input String
   * @return String
   */
  public static String toSafeXMLString(String input){
		if (input == null || "".equals(input) ) {
			return input;
		}
		
		// A "$$" prefix bypasses filtering entirely.
		if (input.startsWith("$$")) {
    	  return input;
      }
		
		
	  		int len = input.length();
            char[] ins = input.toCharArray();
            // Kept characters are compacted left by the number removed so far. The output length
            // is len minus replaced.
            char[] outs = new char[len];
            int replaced = 0;

            for (int i = 0; i < len; i++) {
                final char current = ins[i];
                // These are the XML Char ranges: tab, LF, CR and the listed code ranges. Any other
                // control character is removed.
                if (current == 0x9 || current == 0xA || current == 0xD
                    || current >= 0x20 && current <= 0xD7FF
                    || current >= 0xE000 && current <= 0xFFFD
                    || current >= 0x10000 && current <= 0x10FFFF || isPairedSurrogate(input, i)) {
                    outs[i - replaced] = ins[i];
                } else {
                    replaced++;
                }
            }
            return new String(outs, 0, len - replaced);
	  	

	}

  /**
   * Removes all characters that are not allowed in XML and replaces every
   * "]]>" with "}}>".  Strings starting with "$$" are returned unchanged.
   * @param input String
   * @return String
   */
  public static String toSafeXMLStringAndReplace(String input){
		// Null, "" and "$$"-prefixed input are returned as given.
		if (input == null || "".equals(input) || input.startsWith("$$")) {
			return input;
		}

	  		int len = input.length();
            char[] ins = input.toCharArray();
            char[] outs = new char[len];
            int replaced = 0;

            for (int i = 0; i < len; i++) {
                final char current = ins[i];
                // i < len - 2 keeps i+2 in bounds. The replacement has the same length, so the
                // outs index stays aligned, and the "]]>" check runs before the character filter.
                if (current == ']' && i < len - 2 && ins[i + 1] == ']' && ins[i + 2] == '>') {
                    outs[i - replaced] = '}';
                    outs[i - replaced + 1] = '}';
                    outs[i - replaced + 2] = '>';
                    // Together with the loop's i++, this skips past all three characters of the
                    // replaced sequence.
                    i += 2;
                } else if (current == 0x9 || current == 0xA || current == 0xD
                    || current >= 0x20 && current <= 0xD7FF
                    || current >= 0xE000 && current <= 0xFFFD
                    || current >= 0x10000 && current <= 0x10FFFF || isPairedSurrogate(input, i)) {
                    outs[i - replaced] = ins[i];
                } else {
                    replaced++;
                }
            }
            return new String(outs, 0, len - replaced);
	}

  /**
   * Determines if the string contains only characters that are allowed in XML.
   * Null and empty strings are considered safe.
   * @param input String
   * @return true iff every character is allowed in XML
   */
  public static boolean isSafeXMLString(String input) {
    // Null and empty count as safe, which matches toSafeXMLString returning them unchanged.
    if (input == null || input.length() == 0) {
      return true;
    }
    for (int i = 0; i < input.length(); i++) {
      int current = input.charAt(i);
      if (current == 0x9 || current == 0xA || current == 0xD
          || current >= 0x20 && current <= 0xD7FF
          || current >= 0xE000 && current <= 0xFFFD
          || current >= 0x10000 && current <= 0x10FFFF || isPairedSurrogate(input, i)) {
        continue;
      }
      return false;
    }
    return true;
  }

  /**
   * True if the char at i is one half of a surrogate pair, which together encode an allowed
   * supplementary character.
   */
  private static boolean isPairedSurrogate(String s, int i) {
    char c = s.charAt(i);
    if (Character.isHighSurrogate(c)) {
      return i + 1 < s.length() && Character.isLowSurrogate(s.charAt(i + 1));
    }
    return Character.isLowSurrogate(c) && i > 0 && Character.isHighSurrogate(s.charAt(i - 1));
  }

  /**
   * Replaces all occurrences of o in str with n.
   */
  public static String replace(String str, String o, String n) {
    return replace(str, o, n, true);
  }

  /**
   * Replaces occurrences of o in str with n, either all of them or only the first.
   *
   * @throws IllegalArgumentException if any argument is null or o is empty
   */
  public static String replace(String str, String o, String n, boolean all) {
    // An empty o is rejected because indexOf("") matches at every position and the loop would
    // never advance.
    if (str == null || o == null || o.length() == 0 || n == null) {
      throw new IllegalArgumentException("null or empty String");
    }
    // When all is false, the loop stops after the first replacement.
    StringBuffer result = new StringBuffer(1024);
    int oldpos = 0;
    do {
      int pos = str.indexOf(o, oldpos);
      if (pos < 0) {
        break;
      }
      result.append(str.substring(oldpos, pos));
      result.append(n);
      pos += o.length();
      oldpos = pos;
    } while (all);
    // oldpos stays 0 only when nothing matched, since every match moves it forward by o.length(),
    // which is at least 1. In that case str itself is returned.
    if (oldpos == 0) {
      return str;
    }
    result.append(str.substring(oldpos));
    return new String(result);
  }

  /**
   * Determines if the outer byte array begins with the bytes of the inner one.
   */
  public static boolean startsWith(byte[] outer, byte[] inner) {
    // Arrays of equal length that match give true. An empty inner array always gives true.
    return startsWith(outer, 0, outer.length, inner);
  }

  /**
   * Determines if the region of the outer byte array at offset, length bytes long, begins with the
   * bytes of the inner one. A null outer array gives false.
   */
  public static boolean startsWith(byte[] outer, int offset, int length, byte[] inner) {
    if (outer == null || length < inner.length) {
      return false;
    }
    for (int i = 0; i < inner.length; i++) {
      if (outer[offset + i] != inner[i]) {
        return false;
      }
    }
    return true;
  }
  
  /**
   * Returns the message from the cause of a JMSInvocationException
   */
  public static String getCauseMessage(JMSInvocationException e) {
    Throwable cause = e.getCause();
    if (cause != null) {
      String msg = cause.getMessage();
      if (msg != null) {
        // Only the first line of the cause message is kept. The result is null when there is no
        // cause or the cause has no message.
        int idx = msg.indexOf("\n");
        return idx > -1 ? msg.substring(0, idx) : msg;
      }
    }
    return null;
  }
  
  
}
