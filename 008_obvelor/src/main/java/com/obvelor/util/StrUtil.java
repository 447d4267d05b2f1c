package com.obvelor.util;

import com.obvelor.util.module.ModuleITKOUtils;
import com.obvelor.util.text.RegexUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Utilities for manipulation, conversion and management of strings.
 *
 */
public abstract class StrUtil {

  private static final Logger log = Logger.getLogger("com.obvelor.util.StrUtil");

  private static final List<ResourceBundle> bundles = new ArrayList<>();
  private static final String ellipsis = "...";

  /**
   * convert 8 bytes at offset to a long; error checking of parameters
   *
   * @param byteArray the array of bytes
   * @param offset the offset inside that array
   * @return the long that resides at that offset in the array
   */
  public static long bytesToLong(byte[] byteArray, int offset) {
    if (byteArray == null) {
      throw new NullPointerException(ModuleITKOUtils.resources.get("autogen.util.StrUtil.str.2"));
    }
    if (offset < 0) {
      throw new IllegalArgumentException(ModuleITKOUtils.resources.get("autogen.util.StrUtil.str.3", offset));
    }
    if (offset + 8 > byteArray.length) {
      throw new IllegalArgumentException(ModuleITKOUtils.resources.get("autogen.util.StrUtil.str.4", offset, byteArray.length));
    }
    return ByteBuffer.wrap(byteArray, offset, 8).getLong();
  }

  /**
   * short version for addBundle to reduce typing
   * @param fullPath full package path to the bundle
   * @throws MissingResourceException if the file cannot be found or loaded
   */
  public static void addBundle(String fullPath) throws MissingResourceException {
    addBundle(fullPath, Locale.getDefault(), StrUtil.class.getClassLoader());
  }

  /**
   * short version for addBundle to reduce typing. Expects the packageName to be in the same package as the class.
   *
   * @param c the class to use
   * @param packageName the package name (must be under same prefix as the class)
   * @throws MissingResourceException if the file cannot be found or loaded
   */
  public static void addBundle(Class<?> c, String packageName) throws MissingResourceException {
    String name = findName(c, packageName);
    addBundle(name, Locale.getDefault(), c.getClassLoader());
  }


  /**
   * adds a bundle
   * @param n the name of the resource
   * @param l the Locale to use
   * @param cl the classloader to use
   * @throws MissingResourceException if the file cannot be found or loaded
   */
  public static void addBundle(String n, Locale l, ClassLoader cl) {
    ResourceBundle bundle = ResourceBundle.getBundle(n, l, cl);
    if (!bundles.contains(bundle))
      bundles.add(bundle);
  }

  /**
   * @param key the key to look up in the added bundles
   * @return the text of the first bundle that has the key, else the key itself
   */
  public static String get(String key) {
    for (ResourceBundle b : new ArrayList<>(bundles)) {
      if (b.containsKey(key)) {
        return b.getString(key);
      }
    }
    return key;
  }

  /**
   * @return the text for the key with {0} replaced by the argument
   */
  public static String get(String key, String arg) {
    return get(key, new Object[] { arg });
  }

  /**
   * @return the text for the key with {0}, {1}, ... replaced by the arguments
   */
  public static String get(String key, Object[] args) {
    String text = get(key);
    return (args == null || args.length == 0) ? text : java.text.MessageFormat.format(text, args);
  }

  private static String findName(Class<?> c, String name) {
    String pref = c.getName();
    int last = pref.lastIndexOf('.');
    if (last >= 0) {
      pref = pref.substring(0, last + 1);
      return pref + name;
    }
    return name;
  }

  /**
   *  This takes a list of values separated by a delimiter (commas for example) and returns an array with the
   *  separate values "trimmed".
   *
   *@param  fullLine The line containing comma separated values
   *@param delimits delimiter string
   *@return  An array of values with spaces trimmed off
   */
  public static String[] makeArrayFromDelimits(String fullLine, String delimits) {
    if (fullLine == null) {
      return new String[0];
    }
    StringTokenizer st = new StringTokenizer(fullLine, delimits, false);
    int i = 0;
    String[] ret = new String[st.countTokens()];
    while (st.hasMoreTokens()) {
      String tok = st.nextToken();
      tok = StrUtil.trimBoth(tok);
      ret[i++] = tok;
    }
    return ret;
  }

  /**
   *  This takes a list of comma separated values and returns an array with the
   *  separate values "trimmed".
   *
   *@param  fullLine The line containing comma separated values
   *@return  An array of values with spaces trimmed off
   */
  public static String[] makeArrayFromCommas(String fullLine) {
    return makeArrayFromDelimits(fullLine, ",");
  }

  /**
   *  This takes a list of strings and returns the same list with "," between
   *  each value.
   *
   *@param  tokens The list of tokens
   *@return  All tokens joined with "," in between
   */
  public static String makeCommasFromArray(String[] tokens) {
    if ((tokens == null) || (tokens.length == 0)) {
      return "";
    }
    StringBuilder sb = new StringBuilder(128);
    for (int i = 0; i < tokens.length; i++) {
      if (i > 0) {
        sb.append(',');
      }
      sb.append(tokens[i]);
    }
    return sb.toString();
  }

  /**
   *  This compares two strings for equality. Its aware of any NULL values unlike equals method
   *  which will NPE.
   *
   *@param  a One string
   *@param  b The other string
   *@return  if equal
   */
  public static boolean safeEquals(String a, String b) {
    return a == null ? b == null : a.equals(b);
  }

  /**
   *  If the string is null, return default "" otherwise return value
   *
   *@param  s Original string
   *@return  safe string
   */
  public static String safeString(String s) {
    return safeString(s, "");
  }

  /**
   *  If the string is null, return default value otherwise return value
   *
   *@param  s Original string
   *@param  def Default value to use if string is null
   *@return  safe string
   */
  public static String safeString(String s, String def) {
    if (s == null) {
      return def;
    }
    return s;
  }

  /**
   * converts an Object to a String using toString(), return "" if null
   * @param o the object
   * @return  safe string
   */
  public static String safeString(Object o) {
    if (o == null) {
      return "";
    }
    try {
      return o.toString();
    } catch (Throwable tw) {
      return "";
    }
  }

  /**
   * remove the last few characters from a string; returns the string if it null or 'count' is <= 0.
   * @param s the string
   * @param count the number of characters to remove
   * @return the chomped string
   */
  public static String chop(String s, int count) {
    if (s == null || count <= 0) {
      return s;
    }
    if (count >= s.length()) {
      return "";
    }
    return s.substring(0, s.length() - count);
  }

  /**
   * determines if a string starts with a prefix, regardless of case
   * @param s the string
   * @param prefix the prefix we're looking for
   * @return if 's' starts with 'prefix', ignoring case.
   */
  public static boolean startsWithIgnoreCase(String s, String prefix) {
    if (s == null || s.length() == 0) {
      return false;
    }
    if (prefix == null || prefix.length() == 0) {
      return true;
    }
    if (prefix.length() > s.length()) {
      return false;
    }
    String tmp = s.substring(0, prefix.length());
    return prefix.equalsIgnoreCase(tmp);
  }

  /**
   * does a string have only white chars?
   * @param s the string
   * @return if empty or has only white chars
   */
  public static boolean isEmpty(String s) {
    if (s == null || s.length() == 0) {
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
   * does a string have any non white chars?
   * @param s the string
   * @return if not empty
   */
  public static boolean isNotEmpty(String s) {
    return !isEmpty(s);
  }

  /**
   * does a string appear in the List
   * @param s the string
   * @param list the list of strings
   * @param caseSensitive if should compare with case sensitivity
   * @return if the string is in the list
   */
  public static boolean isStringInStrings(String s, String[] list, boolean caseSensitive) {
    if (s == null || list == null) {
      return false;
    }
    for (String aList : list) {
      if (caseSensitive && s.equals(aList))
        return true;
      if (!caseSensitive && s.equalsIgnoreCase(aList))
        return true;
    }
    return false;
  }

  /**
   * does a string have any of a list of substrings
   * @param s the string
   * @param subs the list of substrings
   * @return if the string contains any of the substrings
   */
  public static boolean doesStringHaveSubString(String s, String[] subs) {
    if (s == null || subs == null || subs.length == 0) {
      return false;
    }
    for (String sub : subs) {
      if (s.contains(sub)) {
        return true;
      }
    }
    return false;
  }

  /**
 * return the integer value of a string.
 * @param s the string
 * @param defValue value to return if cannot be made
 * @return the integer value of the string or 'defValue'
 */
  public static int safeIntValue(String s, int defValue) {
    try {
      return Integer.parseInt(safeString(s).trim());
    } catch (Throwable th) {
      return defValue;
    }
  }

  /**
 * return the double value of a string.
 * @param s the string
 * @param defValue value to return if cannot be made
 * @return the double value of the string or 'defValue'
 */
  public static double safeDoubleValue(String s, double defValue) {
    try {
      return Double.parseDouble(safeString(s).trim());
    } catch (Throwable th) {
      return defValue;
    }
  }

  /**
 * return the long value of a string.
 * @param s the string
 * @param defValue value to return if cannot be made
 * @return the long value of the string or 'defValue'
 */
  public static long safeLongValue(String s, long defValue) {
    try {
      return Long.parseLong(safeString(s).trim());
    } catch (Throwable th) {
      return defValue;
    }
  }

  /**
 * return the BigInteger value of a string.
 * @param s the string
 * @param defValue value to return if cannot be made
 * @return the BigInteger value of the string or 'defValue'
 */
  public static BigInteger safeBigIntValue(String s, BigInteger defValue) {
    try {
      return new BigInteger(safeString(s).trim());
    } catch (Exception e) {
      return defValue;
    }
  }

  /**
   * return the boolean value of a string. Treats 'Y'&lt;string&gt;, 'y'&lt;string&gt;, 'T'&lt;string&gt;,
   * 't'&lt;string&gt; as true. "ON" upper or lower is also true.
   *
   * @param s the string
   * @param def default value to return
   * @return the boolean value of the string or 'def' if 's' == null
   */
  public static boolean safeBooleanValue(String s, boolean def) {
    if (s == null) {
      return def;
    }
    return s.startsWith("Y") || s.startsWith("y") || s.startsWith("T") || s.startsWith("t") || s.toUpperCase().startsWith("ON");
  }

  /**
 * return the Enum value of a string.
 * @param s the string
 * @param def value to return if cannot be made
 * @param enumClass The class of the enum
 * @return the Enum value of the string or 'def' if cannot be made
 */
  public static <E extends Enum<E>> E safeEnumValue(String s, Class<E> enumClass, E def) {
    if (s != null) {
      try {
        return Enum.valueOf(enumClass, s);
      } catch (IllegalArgumentException e) {
        // eat
      }
    }
    return def;
  }

  /**
   *  Encodes a string in a way that the resulting value should be safe for storing it
   *  in the LDAP or most others.
   *
   *@param  s The string to encode
   *@return  The encoded string
   */
  public static String encodeString(String s) {
    if ((s == null) || isEmpty(s)) {
      return s;
    }
    byte[] bs;
    try {
      bs = s.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      log.error("Encoding error: " + e, e);
      throw new Error(e);
    }

    return new String(org.apache.commons.codec.binary.Base64.encodeBase64(bs));
  }

  /**
   *  Encodes a string in a way that the resulting value should be safe for storing it
   *  in the LDAP or most others.
   *  May also store the resulting string to avoid losing linesep chars.
   *
   *@param  from The string to encode
   *@param  removeLineBreaks if line breaks in the result should be replaced by markers
   *@return  The encoded string
   */
  public static String encodeString(String from, boolean removeLineBreaks) {
    if ((from == null) || isEmpty(from)) {
      return from;
    }
    String result = encodeString(from);
    if (removeLineBreaks) {
      result = replaceString(result, "\n", "--ITKOn--");
      result = replaceString(result, "\r", "--ITKOr--");
    }
    return result;
  }

  /**
   *  Decodes a string that was encoded by the encodeString function.
   *
   *@param  from The encoded string
   *@return  The translated string
   */
  public static String decodeString(String from) throws IOException {
    if ((from == null) || isEmpty(from)) {
      return from;
    }
    byte[] bs = org.apache.commons.codec.binary.Base64.decodeBase64(from.getBytes());
    return new String(bs, "UTF-8");
  }

  /**
   *  Decodes a string that was encoded by the encodeString function.
   *  May also restore line breaks that were replaced by markers.
   *
   *@param  from The encoded string
   *@param  restoreLineBreaks if line break markers should be turned back into line breaks
   *@return  The translated string
   */
  public static String decodeString(String from, boolean restoreLineBreaks) throws IOException {
    if ((from == null) || isEmpty(from)) {
      return from;
    }
    if (restoreLineBreaks) {
      from = replaceString(from, "--ITKOn--", "\n");
      from = replaceString(from, "--ITKOr--", "\r");
    }
    return decodeString(from);
  }

  /**
   *  Changes the case of the 1st character in the string to upper-case.
   *
   *@param  s The string
   *@return  The string
   */
  public static String capFirstLetter(String s) {
    if ((s == null) || (s.length() < 1)) {
      return s;
    }
    return String.valueOf(Character.toUpperCase(s.charAt(0))) + s.substring(1);
  }

  /**
   * translate any String to the appropriate character set
   * @param from the string to convert
   * @param newEncoding the encoding to use
   * @return the string encoded with the desired encoding
   */
  public static String translateStringEncoding(String from, String newEncoding) {
    try {
      return new String(from.getBytes(newEncoding), newEncoding);
    } catch (UnsupportedEncodingException e) {
      log.error("Encoding error: " + e, e);
    }
    return from;
  }

  /**
   * Displays data in a tabular format.  Column titles must be supplied as the last argument to this method.  The number of entries in the titles array must match the number of fields in each List
   * object of the data List parameter..  All items in the data are assumed to be Strings. The "data"
   * parameter cannot be null!
   *
   * @param data the formatted data
   * @param titles the titles for each column
   */
  public static void display(List<List<String>> data, String... titles) {
    int[] widths = new int[titles.length];
    int totalWidth = 0;
    boolean firstRow = true;
    // make array of titles so they can be added into array of column widths
    data.add(0, Arrays.asList(titles));
    // build array of column widths
    for (List<String> row : data) {
      for (int loop = 0; loop < titles.length; loop++) {
        String cell = row.get(loop);
        if (cell != null) {
          widths[loop] = StrictMath.max(widths[loop], row.get(loop).length());
        }
        totalWidth += widths[loop] + 2;
      }

    }
    // display data
    StringBuilder buffer = new StringBuilder(totalWidth);
    for (List<String> row : data) {
      for (int loop = 0; loop < titles.length; loop++)
        buffer.append("  ").append(pad(row.get(loop), widths[loop], ' '));
      System.out.println(buffer);
      buffer.setLength(0);
      if (firstRow) {
        for (int loop = 0; loop < titles.length; loop++)
          buffer.append("  ").append(pad(null, widths[loop], '-'));
        System.out.println(buffer);
        buffer.setLength(0);
        firstRow = false;
      }
    }
  }

  /**
   * space pads a String
   * @param text the String to pad
   * @param length the length to make tho String
   * @return the padded version
   */
  public static String pad(String text, int length) {
    return pad(text, length, ' ');
  }

  /**
   * char pads a String
   * @param text the String to pad
   * @param length the length to make tho String
   * @param ch the char to pad to the String
   * @return the padded version
   */
  public static String pad(String text, int length, char ch) {
    if (text == null || text.length() < length) {
      StringBuilder buffer = new StringBuilder(length);
      if (text != null) {
        buffer.append(text);
      }
      while (buffer.length() < length) {
        buffer.append(ch);
      }
      text = buffer.toString();
    }
    return text;
  }

  /**
   * Trims white characters off the end of the string.
   * @param s the String
   * @return the trimmed string ("tab chars \n " => "tab chars")
   */
  public static String trimTrailing(String s) {
    if (s == null) {
      return null;
    }
    int len = s.length();
    if (len < 1) {
      return s;
    }
    for (int idx = len - 1; idx >= 0; idx--) {
      if (s.charAt(idx) > 32) {
        return s.substring(0, idx + 1);
      }
    }
    return "";
  }

  /**
   * Trims white characters in the front of a string.
   * @param s the String
   * @return the trimmed string (" \n tab chars" => "tab chars")
   */
  public static String trimLeading(String s) {
    if (s == null) {
      return null;
    }
    int len = s.length();
    if (len < 1) {
      return s;
    }
    for (int idx = 0; idx < len; idx++) {
      if (s.charAt(idx) > 32) {
        return s.substring(idx);
      }
    }
    return "";
  }

  /**
   * Trims white characters off the end or beginning of a string.
   * @param s the String
   * @return the trimmed string ("tab chars \n " => "tab chars")
   */
  public static String trimBoth(String s) {
    if (s == null) {
      return s;
    }
    return s.trim();
  }

  /**
   * strips a string of \n and \r and returns the new string
   * @param buff the string to strip
   * @return the new stripped string
   */
  public static String stripNewLines(String buff) {
    StringBuilder sb = new StringBuilder(buff.length());
    for (int i = 0; i < buff.length(); i++) {
      char ch = buff.charAt(i);
      if (ch != '\n' && ch != '\r') {
        sb.append(ch);
      }
    }
    return sb.toString();
  }

  /**
   * converts \r\n or a lone \r to just \n
   * @param in the input String
   * @return the String with the new \n
   */
  public static String normalizeNewLines(String in) {
    if (in == null) {
      return in;
    }
    if (in.indexOf('\r') < 0) {
      return in;
    }
    StringBuilder sb = new StringBuilder(in.length());
    for (int i = 0; i < in.length(); i++) {
      char ch = in.charAt(i);
      if (ch == '\r') {
        if (i + 1 < in.length()) {
          char tmp = in.charAt(i + 1);
          if (tmp == '\n') {
            // skip it
          } else {
            sb.append('\n');
          }
        } else {
          sb.append('\n');
        }
      } else {
        sb.append(ch);
      }
    }
    return sb.toString();
  }

  /**
   *  takes a java object and converts it to report data
   *
   *@param  obj the java object to be converted
   *@return  the encoded form of the object
   */
  public static String serializeToEncodedString(Serializable obj) throws IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
    try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
      oos.writeObject(obj);
    }
    bos.close();
    return new String(org.apache.commons.codec.binary.Base64.encodeBase64(bos.toByteArray()));
  }

  /**
   *  takes encoded java object and revives it into an object
   *
   *@param s the encoded serialized version of the object
   *@return  the object
   */
  public static Object decodeStringToObject(String s) throws IOException, ClassNotFoundException {
    if (s == null) {
      return null;
    }
    byte[] bytes = org.apache.commons.codec.binary.Base64.decodeBase64(s.getBytes());
    ObjectInputStream ois = Dependencies.makeObjectInputStream(new ByteArrayInputStream(bytes));
    Object o = ois.readObject();
    ois.close();
    return o;
  }

  /**
   * replaces all instances of 'find' in 'data' with 'replace'
   * @param data the string to modify and return as result
   * @param find the string to match and replace
   * @param replace the string that replaces
   * @return the string with replacements
   */
  public static String replaceString(String data, String find, String replace) {
    if (data == null || find == null || replace == null)
      return data;
    int dataLen = data.length();
    int findLen = find.length();
    int replaceLen = replace.length();
    if (dataLen == 0 || findLen == 0)
      return data;
    // do all this building so when it grows, it starts big enough
    float ratio = Math.max((float) replaceLen / (float) findLen, 1.0f);
    int newDataLen = Math.round(dataLen * ratio + 1);
    StringBuilder result = new StringBuilder(newDataLen);
    char[] dataArr = data.toCharArray();
    int begin = data.indexOf(find, 0);
    int end = 0;
    if (begin == -1) // find is not in data so just return the data
      return data;
    for (; begin != -1; begin = data.indexOf(find, end)) {
      result.append(dataArr, end, begin - end);
      result.append(replace);
      end = begin + findLen;
    }

    // append whatever follows the last match
    if (begin < dataLen)
      result.append(data.substring(end));
    return result.toString();
  }

  /**
   * replaces all occurrences of "\" with "\\" except when a "\\" is already
   * present.
   *
   * @param path the path to normalize
   * @return the normalized path, or "" if path is null
   */
  public static String normalizeFileSeparators(String path) {
    if (path == null) {
      return "";
    }
    StringBuilder sb = new StringBuilder(path.length());
    char ch2 = '0';
    for (int i = 0; i < path.length(); i++) {
      char ch = path.charAt(i);
      if (i < path.length() - 1) {
        ch2 = path.charAt(i + 1);
      }

      if (ch == '\\') {
        if (ch2 == '\\') {
          sb.append(ch);
          sb.append(ch2);
          i++;
        } else {
          sb.append(ch);
          sb.append('\\');
        }
      } else {
        sb.append(ch);
      }
    }
    return sb.toString();
  }

  private static final String REGEX_ESCAPES = "[\\^$.|?*+()";

  /**
   * In order to represent a character such as "+" (a special character to regular expressions) used in equations like
   * "2+3" as an equation instead of the regex sign, this puts a backslash in front of such non alpha numeric characters
   * to tell the regex that use it as is. If this method is not used on an equation and for example the user inputs
   * "100 ++ 2" as a search criteria, an error state should be raised.
   *
   * @param token equations as string value
   * @return escaped strings
   */
  public static String escapeRegExToken(String token) {
    StringBuilder sb = new StringBuilder(token);
    for (int i = token.length() - 1; i >= 0; i--)
      if (REGEX_ESCAPES.indexOf(token.charAt(i)) >= 0)
        sb.insert(i, '\\');
    return sb.toString();
  }


  /**
   *  Compresses a String using the 'Flate' algorithm (commonly associated with running 'gzip') and returns the
   *  byte array output using the default character set.
   *
   *@param inputString input String
   *@return output required for the Content-Length header.  This is not thrown back to the caller so that we do not
   *  have calling methods throwing unnecessary exceptions.
   */
  public static byte[] compressZlib(String inputString) {
    try {
      return compressZlib(inputString, EncodingUtils.DEFAULT_CHARSET.name());
    } catch (UnsupportedEncodingException ignore) {
      //can not happen
    }
    return null;
  }

  /**
   * Compresses a String using the 'Flate' algorithm (commonly associated with running 'gzip') and returns the
   * byte array output.
   *
   * @param inputString input String
   * @param charset Name of charset used in conversion from String to byte[]
   * @return output required for the Content-Length header.  This is not thrown back to the caller so that we do not
   * have calling methods throwing unnecessary exceptions.
   * @throws UnsupportedEncodingException the supplied charset is not supported
   */
  public static byte[] compressZlib(String inputString, String charset) throws UnsupportedEncodingException {
    byte[] input = inputString.getBytes(charset);
    return BinaryUtil.compressZlib(input);
  }

  /**
   *  Decompresses bytes compressed with the 'Flate' algorithm (commonly associated with running 'gzip') and returns
   *  the String output using the default character set.
   *
   *@param in compressed input
   * @return the decompressed String, or null if the default character set is not supported
   */
  public static String decompressZlib(byte[] in) {
    try {
      return decompressZlib(in, EncodingUtils.DEFAULT_CHARSET.name());
    } catch (UnsupportedEncodingException ignore) {
      // can not happen
    }
    return null;
  }


  /**
   * Decompresses bytes compressed with the 'Flate' algorithm (commonly associated with running 'gzip') and returns
   * the String output using the given character set.
   *
   * @param in compressed input
   * @param charset Name of charset used in conversion from byte[] to String
   * @return the decompressed String
   * @throws UnsupportedEncodingException the supplied charset is not supported
   */
  public static String decompressZlib(byte[] in, String charset) throws UnsupportedEncodingException {
    return new String(BinaryUtil.decompressZlib(in), charset);
  }

  /**
   * Use to compare to strings to see if they are the same exact instance. ie == comparison
   *
   * @param str1 The first String to compare
   * @param str2 The second String to compare
   * @return True if str1 == str2 (both point to same object/instance), false otherwise
   */
  @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "ES", justification = "allow compare string with ==")
  public static boolean sameStringInstance(String str1, String str2) {
    return str1 == str2;
  }

  /**
   * wraps the text of a message to a give number of characters on a
   * word boundary. (will not be useful for full translation)
   * @param text the text to be wrapped
   * @param len the maximum width of the new text
   * @return the text wrapped to the width 'len'
   */
  public static StringBuffer wrapText(String text, int len) {
    return wrapText(text, len, false);
  }

  /**
   * wrap the text
   * @param text the text
   * @param len the length to wrap
   * @param encode encode it with html
   * @return the wrapped text
   */
  public static StringBuffer wrapText(String text, int len, boolean encode) {
    if (text == null)
      return new StringBuffer();
    if (len <= 0)
      return new StringBuffer(text);
    if (text.length() <= len)
      return new StringBuffer(text);

    List<String> lines = new LinkedList<>();
    StringBuilder line = new StringBuilder();
    BreakIterator breakIter = BreakIterator.getLineInstance();
    breakIter.setText(text);
    int start = breakIter.first();
    for (int end = breakIter.next(); end != BreakIterator.DONE; start = end, end = breakIter.next()) {
      String word = text.substring(start, end);
      if (line.length() + word.length() >= len) {
        lines.add(encode ? XMLUtils.encodeString(line.toString()) : line.toString());
        line.setLength(0);
      }
      line.append(word);
    }
    lines.add(encode ? XMLUtils.encodeString(line.toString()) : line.toString());
    StringBuffer ret = new StringBuffer();
    for (String s : lines) {
      if (ret.length() > 0)
        ret.append(encode ? "\n<br>" : "\n");
      ret.append(s);
    }
    if (encode)
      ret.insert(0, "<html>");
    return ret;
  }

  /**
   * Truncate a value according to a max length. If the value is greater than the max length, "..." will be
   * inserted to the resulting string.
   * <br>
   * For example: truncate("qwerty", 4) -&gt; "...y",
   * and: truncate("qwerty", 6) -&gt; "qwerty"
   *
   * @param value The optional string
   * @param maxLength The enforced maximum length, should be at least 4
   * @return The possibly truncated string
   */
  public static String truncate(String value, int maxLength) {
    int ellipsisLength = ellipsis.length();
    if (maxLength < ellipsisLength + 1)
      throw new IllegalArgumentException(ModuleITKOUtils.resources.get("autogen.util.StrUtil.str.12", ellipsisLength + 1)); //There should be atleast 1 elipsis for the maxLength to be meaningful
    if (value != null && value.length() > maxLength)
      value = ellipsis + value.substring(value.length() - maxLength + ellipsisLength);
    return value;
  }

  /**
   * Translate the 4 markup characters ('&amp;', '&lt;', '&gt;', '\"') into html escape sequences.
   * Note that you do not need to translate other markup small chars like single quote into html here, they are better handled
   * via URL blocks ( see xml.urlEncoding.....) in the block in which they are used. ( double quotes within single quotes for example ). Seems
   * counterintuitive, but this is a different context then this method should be used for.
   *
   * @param value - the string to be manipulated
   * @return the new string
   */
  public static String htmlEncode(String value) {
    return value == null ? "" : value.replace("&", "&amp;").replace(">", "&gt;").replace("<", "&lt;").replace("\"", "&quot;");
  }

  /**
   * Decode the 4 markup characters ('&amp;', '&lt;', '&gt;', '\"') from html escape sequences.
   *
   * @param value - the string to be manipulated
   * @return the new string
   */
  public static String htmlDecode(String value) {
    return value == null ? "" : value.replace("&amp;", "&").replace("&gt;", ">").replace("&lt;", "<").replace("&quot;", "\"");
  }

  /**
   * translateCommandLine Breaks a string into command line arguments.
   * Parses a string containing <i>arguments</i> and places each of them in a
   * string array. Commandline formating is assumed.
   *
   * @param toProcess the command line to process.
   * @exception Exception thrown on malformed input
   * @return the command line broken into strings. An empty or null toProcess parameter gives an empty array. <ul>
   * <li>Will return an array the length of the number of command line arguments</li>
   * <li> An argument is delimited by whitespace</li>
   * <li> If a <i>"</i> or a <i>'</i> is encountered, the text up to the matching quote is kept together. </li>
   * <li> If a quote is left unclosed, an exception is thrown. </li>
   * </ul>
   *
   */
  public static String[] translateCommandLine(String toProcess) throws Exception {
    if (toProcess == null || toProcess.length() == 0) {
      // no command? no string
      return new String[0];
    }
    // parse with a simple finite state machine
    final int normal = 0;
    final int inQuote = 1;
    final int inDoubleQuote = 2;
    int state = normal;
    StringTokenizer tok = new StringTokenizer(toProcess, "\"\' ", true);
    Vector<String> v = new Vector<String>();
    StringBuffer current = new StringBuffer();
    boolean lastTokenHasBeenQuoted = false;

    while (tok.hasMoreTokens()) {
      String nextTok = tok.nextToken();
      switch (state) {
        case inQuote:
          if ("\'".equals(nextTok)) {
            lastTokenHasBeenQuoted = true;
            state = normal;
          } else {
            current.append(nextTok);
          }
          break;
        case inDoubleQuote:
          if ("\"".equals(nextTok)) {
            lastTokenHasBeenQuoted = true;
            state = normal;
          } else {
            current.append(nextTok);
          }
          break;
        default:
          switch (nextTok) {
            case "\'":
              state = inQuote;
              break;
            case "\"":
              state = inDoubleQuote;
              break;
            case " ":
              if (lastTokenHasBeenQuoted || current.length() != 0) {
                v.addElement(current.toString());
                current = new StringBuffer();
              }
              break;
            default:
              current.append(nextTok);
              break;
          }
          lastTokenHasBeenQuoted = false;
          break;
      }
    }
    if (lastTokenHasBeenQuoted || current.length() != 0) {
      v.addElement(current.toString());
    }
    if (state == inQuote || state == inDoubleQuote) {
      throw new Exception(ModuleITKOUtils.resources.get("autogen.util.StrUtil.str.14", toProcess));
    }
    String[] args = new String[v.size()];
    v.copyInto(args);
    return args;
  }

  /**
   * Compares the first String to the second treating newlines consistently.
   *
   * @param str1 The first String
   * @param str2 The second String
   * @return true if the strings are the same with consistent formating of new lines.
   */
  public static boolean equalsIgnoreNewlines(String str1, String str2) {
    str1 = RegexUtil.replaceAll("(\r\n|\r)", "\n", str1);
    str2 = RegexUtil.replaceAll("(\r\n|\r)", "\n", str2);
    return str1.equals(str2);
  }

  /**
 * determines if a string ends with a suffix, regardless of case
 * @param nameLower the string
 * @param configFileExtension the suffix we're looking for
 * @return if 'nameLower' ends with 'configFileExtension', ignoring case.
 */
public static boolean endsWithIgnoreCase(String nameLower, String configFileExtension)
{
   int length = configFileExtension.length();
   return nameLower.regionMatches( true, nameLower.length() - length, configFileExtension, 0, length);
}

  /** When a companion's message was made: as the test started or as it ended. */
  public enum COMPANION_EXEC_TYPE { STARTING, ENDED }

  /** Longest message text kept in front of the data block of an event's long description. */
  public static final int EVENT_DATA_MAX_LEN = 1024;

  /** Opens the data block of an event's long description. */
  public static final String EVENT_DATA_START = "`{";
  /** Closes the data block of an event's long description. */
  public static final String EVENT_DATA_END = "`}";

  /**
   * Cuts the message text of an event to {@link #EVENT_DATA_MAX_LEN} characters, with "..." at the
   * end when it was cut, so that the data block appended after it stays readable.
   */
  public static String getEventDataInMaxLen(String msg) {
    if (msg == null || msg.length() <= EVENT_DATA_MAX_LEN)
      return msg;
    return msg.substring(0, EVENT_DATA_MAX_LEN - ellipsis.length()) + ellipsis;
  }

  /**
   * The message of an event's long description without its data block ("`{ ... `}"); without a
   * closing marker everything from the opening marker on is dropped.
   */
  public static String getMsgOnlyInEvent(String longDesc) {
    if (longDesc == null)
      return null;
    int start = longDesc.indexOf(EVENT_DATA_START);
    if (start < 0)
      return longDesc;
    int end = longDesc.indexOf(EVENT_DATA_END, start);
    return longDesc.substring(0, start) + (end >= 0 ? longDesc.substring(end + EVENT_DATA_END.length()) : "");
  }

  /**
   * Splits an event's long description: the message before the data block under the key null, and
   * each entry of the data block ("`!" or "`^" before each, "label: value") under its label. An
   * entry without ": " is kept with an empty value.
   */
  public static java.util.Map<String, String> parseEventDataArray(String longDesc) {
    java.util.Map<String, String> map = new java.util.LinkedHashMap<String, String>();
    if (longDesc == null)
      return map;
    int start = longDesc.indexOf(EVENT_DATA_START);
    if (start < 0) {
      map.put(null, longDesc);
      return map;
    }
    map.put(null, longDesc.substring(0, start));
    int end = longDesc.indexOf(EVENT_DATA_END, start);
    String data = longDesc.substring(start + EVENT_DATA_START.length(), end >= 0 ? end : longDesc.length());
    for (String item : data.split("`[!^]")) {
      if (item.length() == 0)
        continue;
      int sep = item.indexOf(": ");
      if (sep < 0)
        map.put(item, "");
      else
        map.put(item.substring(0, sep), item.substring(sep + 2));
    }
    return map;
  }

  /**
   * The text form of an object for messages: arrays element by element, null as "null", anything
   * else by its toString (a list gives e.g. "[/a/b, /c]").
   */
  public static String getObjectAsString(Object o) {
    if (o instanceof Object[])
      return Arrays.deepToString((Object[]) o);
    return String.valueOf(o);
  }

  /**
   * Whether the text can be put into a JSON string as it is: no control characters other than tab,
   * line feed and carriage return, and no unpaired surrogates.
   */
  public static boolean isJsonFriendlyValue(String value) {
    if (value == null)
      return true;
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c < 0x20 && c != '\t' && c != '\n' && c != '\r')
        return false;
      if (Character.isHighSurrogate(c)) {
        if (i + 1 >= value.length() || !Character.isLowSurrogate(value.charAt(i + 1)))
          return false;
        i++;
      } else if (Character.isLowSurrogate(c)) {
        return false;
      }
    }
    return true;
  }

  /**
   * The host names of a JDBC URL, e.g. "jdbc:mysql://db1:3306,db2/x" gives [db1, db2] and
   * "jdbc:oracle:thin:@dbhost:1521:ORCL" gives [dbhost]. A URL with no host (embedded databases)
   * gives an empty list.
   */
  public static List<String> getHostFromDBUrl(String url) {
    List<String> hosts = new ArrayList<String>();
    if (url == null)
      return hosts;
    String rest = null;
    int i = url.indexOf("//");
    if (i >= 0) {
      rest = url.substring(i + 2);
    } else {
      i = url.indexOf('@');
      if (i >= 0)
        rest = url.substring(i + 1);
    }
    if (rest == null)
      return hosts;
    int stop = rest.length();
    for (char c : new char[] { '/', ';', '?' }) {
      int k = rest.indexOf(c);
      if (k >= 0 && k < stop)
        stop = k;
    }
    for (String hp : rest.substring(0, stop).split(",")) {
      String h = hp.trim();
      int at = h.lastIndexOf('@');
      if (at >= 0)
        h = h.substring(at + 1);
      if (h.startsWith("[")) {
        int close = h.indexOf(']');
        h = close > 0 ? h.substring(1, close) : h.substring(1);
      } else {
        int colon = h.indexOf(':');
        if (colon >= 0)
          h = h.substring(0, colon);
      }
      if (h.length() > 0)
        hosts.add(h);
    }
    return hosts;
  }

  public static boolean KEY_MODE = false;
  /** Carriage return constant */
  public static final char CR = 13;
  public static final char LF = 10;
  public static final String CRLF = "\r\n";

  static {
    try {
      addBundle(StrUtil.class, "resources/itko-util");
      String km = System.getProperty("com.obvelor.util.strings.keymode", "false");
      KEY_MODE = Boolean.valueOf(km);
    } catch (Throwable tw) {
      log.error("Could not load itko-util resource file.");
    }
  }
}
