package com.obvelor.lisa.remote.utils;

import com.obvelor.lisa.remote.plumbing.JMSInvocationException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A collection of utility methods used for manipulating strings.
 */
public class StringUtils 
{
	
	/**
	 * Get the default charset, falling back to file.encoding on older VMs.
	 * 
	 * @return the default charset
	 */
	public static String getDefaultCharset()
	{
		if(VersionUtils.getMinorVersion() > 4)
			return Charset.defaultCharset().name();
		else
		{
			 String cs = System.getProperty("file.encoding", "UTF-8");
			 Charset charset = Charset.forName(cs);
			 return charset.name();
		}
	}

	public static String truncate(String value, int max)
	{
		if(value==null)
			return null;
		else if(value.length()<=max)
			return value;
		else
			return value.substring(0,max-3)+ "...";
	}
	
	public static String truncateToByteLength(String value, int max, String encoding)
	{
		if(value != null && value.length() != 0)
		{
			byte[] bytes = getBytes(value, encoding);
			
			if(bytes.length <= max)
				return value;
			else
			{
				byte[] truncated = new byte[max];
				
				System.arraycopy(bytes, 0, truncated, 0, truncated.length);
				
				String canfix = newString(truncated, encoding);
				
				byte[] canfixes = getBytes(canfix, encoding);
				
				while(canfixes.length > max)
				{
					canfix = canfix.substring(0, Math.max(0, canfix.length()-1));
					canfixes = getBytes(canfix, encoding);
				}
				
				return canfix;
			}
		}
		else
			return value;
	}

	private static byte[] getBytes(String value, String encoding)
	{
		try
		{
			return value.getBytes(encoding);
		}
		catch (UnsupportedEncodingException e)
		{
			return value.getBytes();
		}
	}

	private static String newString(byte[] bytes, String encoding)
	{
		// a character cut at the end of the bytes is dropped, not decoded as a replacement char
		try
		{
			return Charset.forName(encoding).newDecoder().onMalformedInput(CodingErrorAction.IGNORE)
				.onUnmappableCharacter(CodingErrorAction.REPLACE).decode(ByteBuffer.wrap(bytes)).toString();
		}
		catch (Exception e)
		{
			return new String(bytes);
		}
	}

	private static boolean isPairedSurrogate(CharSequence s, int i)
	{
		char c = s.charAt(i);
		if(Character.isHighSurrogate(c))
			return i + 1 < s.length() && Character.isLowSurrogate(s.charAt(i + 1));
		if(Character.isLowSurrogate(c))
			return i > 0 && Character.isHighSurrogate(s.charAt(i - 1));
		return false;
	}
	
	/**
	 * Break a string up into tokens using the specified delimiter.
	 * 
	 * @param s the string to split
	 * @param delim the delimiter
	 * @return a string array of tokens
	 */
	public static String[] split(String s,char delim)
	{
		List tmp=new ArrayList();
		int start=0,end,len=s.length();
		while(start<len)
		{
			end=s.indexOf(delim,start);
			if(end==-1) 
				break;
			tmp.add(s.substring(start,end));
			start=end+1;
		}
		tmp.add(s.substring(start,len));
		
		return (String[])tmp.toArray(new String[0]);
	}
	
	
	/**
	 * Break a string up into tokens using the specified delimiter.  Ignore the delimiter
	 * if inside oppening and closing braces.
	 * 
	 * @param s the string to split
	 * @param delim the delimiter
	 * @param opener the opening brace
	 * @param closer the closing break
	 * @return a string array of tokens
	 */
	public static String[] split(String s,char delim, char opener, char closer)
	{
		List tmp=new ArrayList();
		char[] z = s.toCharArray();
		StringBuffer sb = new StringBuffer();
		int counter = 0;
		for(int i = 0; i < z.length; i++)
		{
			if(z[i] == opener)
				counter++;
			if(z[i] == closer)
				counter--;
			if(z[i] == delim && counter == 0)
			{
				tmp.add(sb.toString());
				sb = new StringBuffer();
				continue;
			}
			else
			{
				sb.append(z[i]);
				continue;
			}
		}
		tmp.add(sb.toString());
		return (String[])tmp.toArray(new String[0]);
	}
	
	/**
	 * Break a string up into tokens using the specified delimiter, ignoring the delimiter
	 * between pairs of the opener/closer character. The opener/closer itself is dropped.
	 */
	public static String[] split2(String s,char delim, char openercloser)
	{
		List tmp=new ArrayList();
		char[] z = s.toCharArray();
		StringBuffer sb = new StringBuffer();
		boolean inside = false;
		for(int i = 0; i < z.length; i ++)
		{
			if(z[i] == openercloser)
			{
				inside = !inside;
			}
			else if(z[i] == delim && !inside)
			{
				tmp.add(sb.toString());
				sb = new StringBuffer();
			}
			else
			{
				sb.append(z[i]);
			}
		}
		tmp.add(sb.toString());
		return (String[])tmp.toArray(new String[0]);
	}
	
	/**
	 * Concatenate a set of objects into a string delimited using the specified delimiter.
	 * 
	 * @param args the objects to be concatenated
	 * @param delimiter the delimiter
	 * @return the objects as a string
	 */
	public static String concat(Object[] args, String delimiter)
	{
		return concat(stringify(args), delimiter);
	}
	
	/**
	 * Concatenate a set of strings delimited using the specified delimiter.
	 * 
	 * @param args the strings
	 * @param delimiter the delimiter
	 * @return the strings as a single string
	 */
	public static String concat(String[] args, String delimiter)
	{
		StringBuffer sb=new StringBuffer();
		for(int i=0;i<args.length;i++)
			sb.append(args[i]).append(i<args.length-1?delimiter:"");
		return sb.toString();
	}

	
	public static String[] stringify(Object[] objs) 
	{
		if(objs == null) return new String[0]; 
		String[] ret = new String[objs.length];
		for(int i = 0; i < objs.length; i++)
		{		    
			try
            {
			    ret[i] = (objs[i] != null)? StringUtils.toSafeString(objs[i]) : null;   
            }
            catch (Throwable e)
            {
                // leave the entry null
            }
		}
		return ret;
	}

	public static String rconcat(Object arg, String delimiter)
	{
		return rconcat(new Object[]{arg}, delimiter);
	}

	public static String rconcat(Object arg1, Object arg2, String delimiter)
	{
		return rconcat(new Object[]{arg1, arg2}, delimiter);
	}

	public static String rconcat(Object arg1, Object arg2, Object arg3, String delimiter)
	{
		return rconcat(new Object[]{arg1, arg2, arg3}, delimiter);
	}
	
	public static String rconcat(Object[] args, String delimiter)
	{
		return rconcat(args, delimiter, false);
	}
	
	public static String rconcat(Object[] args, String delimiter, boolean ignoreDefaults)
	{
		StringBuffer sb=new StringBuffer();
		for(int i=0;i<args.length;i++)
		{
			if(args[i] == null)
				sb.append("null");
			else if(args[i].getClass().isArray() && !args[i].getClass().getComponentType().isPrimitive())
			{
				Object[] o = new Object[Array.getLength(args[i])];
				System.arraycopy(args[i], 0, o, 0, o.length);
				sb.append(rconcat(o, delimiter));				
			} 
			else
			{
				sb.append(new YStream().toXML(args[i]));
			}
			
			sb.append(i<args.length-1?delimiter:"");
		}
		return sb.toString();
	}
	
	public static void main(String[] args)
	{
		System.out.println(truncateToByteLength("\u00e4\u00e4\u00e4\u00e4\u00e4\u00e4", 5, "UTF-8"));
	}

	/**
	 * Test to see if a String is in a list of strings - depending on if checking is to be case sensitive or not
	 * 
	 * @param s the string
	 * @param list the list of strings
	 * @param caseSensitive if comparison should be case sensitive
	 * @return true if string present in the list , false otherwise
	 */
	public static boolean isStringInStrings(String s, String[] list,
			boolean caseSensitive)
	{
		if(s==null||list==null)
			return false;
		for(int i=0;i<list.length;i++)
		{
			if((caseSensitive)&&(s.equals(list[i])))
				return true;
			if(!caseSensitive&&s.equalsIgnoreCase(list[i]))
				return true;
		}
		return false;
		  
	}
	
	/**
	 * Complement to split.
     * 
     * @param objs the objects to convert to a string
     * @param delim the delimiter
     * @return the delimited string
	 */
	public static String toString(Object[] objs, String delim)
	{
		if(objs==null) return "";
		StringBuffer sb=new StringBuffer();
		for(int i=0;i<objs.length;i++)
			sb.append(objs[i]).append(i<objs.length-1?delim:"");
		return sb.toString();
	}
	
	/**
	 * Complement to split.
     * 
     * @param objs the objects to convert to a string
     * @param delim the delimiter
     * @return the delimited string
	 */
	public static String toString(Collection objs, String delim)
	{
		return toString(objs.toArray(), delim);
	}

	/**
	 * Returns an object's string value, falling back to its class name and identity hash
	 * if toString throws.
	 * 
	 *  @param o the object to convert to a string
	 *  @return the string value or the class name and identity hash
	 */
	public static String toSafeString(Object o)
	{
		try
		{
			return String.valueOf(o);
		}
		catch(Exception e)
		{
			return o.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(o));
		}
	}

	/**
	 * check if "equals" with strings
	 * 
	 * @param s1 first String
	 * @param s2 second String 
	 * @return true s1 equals s2
	 */
	public static boolean safeEquals(String s1, String s2)
	{
		if (s1 == null)
		{
			return s2 == null;
		}
		else
		{
			return s2 == null ? false : s1.equals(s2);
		}
	}
	
    /**
     * Safely convert a Throwable's stack trace to a string.
     * 
     * @param t the Throwable
     * @return the stack trace as a string
     */
	public static String toString(Throwable t) 
	{
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
	
	/**
	 * Return a safe String without checking all the exceptions.
	 * 
	 * @param s the string to check
	 * @return "" if s is null otherwise s
	 */
	public static String safeString(String s)
	{
		return s==null?"":s;
	}
	
    /**
     * Similar to String#isEmpty() but also treats null and whitespace-only strings as empty.
     * 
     * @param s the string to check
     * @return if string is empty or not
     */
	public static boolean isEmpty(String s)
	{
		if(s == null || s.length()==0) return true;
		for(int i=0;i<s.length();i++)
			if(!Character.isWhitespace(s.charAt(i)))
				return false;
			
		return true;
	}
	
    /**
     * Trim objs to String.
     * 
     * @param o the object to trim
     * @return "" if the object was null, otherwise the trimmed toString
     */
	public static String toTruncatedString(Object o)
	{
		return o==null?"":o.toString().trim();
	}

    /**
     * Remove whitespace from a String.
     * 
     * @param s the string to massage
     * @return the whitespace free String
     */
	public static String removeWhitespace(String s)
	{
		StringBuffer buffer = null;
		for(int i=0;i<s.length();i++)
		{
			if(Character.isWhitespace(s.charAt(i)))
			{
				if(buffer==null)
				{
					buffer = new StringBuffer();
					buffer.append(s, 0, i);
				}
			}
			else if(buffer!=null)
				buffer.append(s.charAt(i));
		}
		
		return buffer==null?s:buffer.toString();
	}

    /**
     * Simple byte array to hex string encoder.
     * 
     * @param data a byte array to convert
     * @return the array as a hex string, or null
     */
	public static String toHexString(byte[] data)
	{
		if (data == null)
			return null;
		else
			return toHexString(data, data.length);
	}
	
	/**
	 * Converts given text into an XML-escaped String representation.
	 * <p>
	 * The following characters are replaced:
	 * &lt; becomes &amp;lt;
	 * &gt; becomes &amp;gt;
	 * " becomes &amp;quot;
	 * ' becomes &amp;#039;
	 * &amp; becomes &amp;amp;
	 * </p>
     * 
     * @param anyString the string to transform
     * @return the escaped string
	 */
	public static String toEscapedXMLString(String anyString)
	{
		if (anyString == null)
			return anyString;
		StringBuffer result = new StringBuffer();
		char[] chars = anyString.toCharArray();
		for (int x = 0; x < chars.length; x++)
		{
			if (chars[x] == '<')
				result.append("&lt;");
			else if (chars[x] == '>')
				result.append("&gt;");
			else if (chars[x] == '\"')
				result.append("&quot;");
			else if (chars[x] == '\'')
				result.append("&#039;");
			else if (chars[x] == '&')
				result.append("&amp;");
			else
				result.append(chars[x]);
		}
		return result.toString();
	}

	/**
	 * Converts given text from XML-escaped String into an unescaped representation.
	 * <p>
	 * The following entities are replaced:
	 * &amp;lt; becomes &lt;
	 * &amp;gt; becomes &gt;
	 * &amp;quot; becomes "
	 * &amp;#039; becomes '
	 * &amp;amp; becomes &amp;
	 * </p>
     * 
     * @param anyString the string to transform
     * @return the unescaped string
	 */
	public static String toUnescapedXMLString(String anyString)
	{
		if (anyString == null)
			return anyString;
		StringBuffer result = new StringBuffer();
		char[] chars = anyString.toCharArray();
		for (int x = 0; x < chars.length; x++)
		{
			if (chars[x] == '&')
			{
				if (x < chars.length - 3 && chars[x + 1] == 'l'
						&& chars[x + 2] == 't' && chars[x + 3] == ';')
				{
					result.append("<");
					x += 3;
					continue;
				}
				else if (x < chars.length - 3 && chars[x + 1] == 'g'
						&& chars[x + 2] == 't' && chars[x + 3] == ';')
				{
					result.append(">");
					x += 3;
					continue;
				}
				else if (x < chars.length - 5 && chars[x + 1] == 'q'
						&& chars[x + 2] == 'u' && chars[x + 3] == 'o'
						&& chars[x + 4] == 't' && chars[x + 5] == ';')
				{
					result.append("\"");
					x += 5;
					continue;
				}
				else if (x < chars.length - 5 && chars[x + 1] == '#'
						&& chars[x + 2] == '0' && chars[x + 3] == '3'
						&& chars[x + 4] == '9' && chars[x + 5] == ';')
				{
					result.append("'");
					x += 5;
					continue;
				}
				else if (x < chars.length - 4 && chars[x + 1] == 'a'
						&& chars[x + 2] == 'm' && chars[x + 3] == 'p'
						&& chars[x + 4] == ';')
				{
					result.append("&");
					x += 4;
					continue;
				}
			}
			result.append(chars[x]);
		}
		return result.toString();
	}
	
	/**
	 * Replaces every occurrence of a three-character string with another three-character string.
	 * 
	 * @param s the string to scan
	 * @param from the string to replace
	 * @param to the string to substitute
	 * @return the string with the substitution
	 */
	public static String replace3Chars(String s, String from, String to)
	{
		if(from.length() != to.length())
			throw new IllegalArgumentException("replaceFast requires from and to be of the same length");
		if (s == null)
			return null;
		char val []= s.toCharArray();
		char c[] = to.toCharArray();
		
		int pos = -1;
		
		while((pos = s.indexOf(from, pos+1)) != -1)
		{
			val[pos]=c[0];
			val[pos+1]=c[1];
			val[pos+2]=c[2];
		}
		
		return new String(val);
	}
	
	/**
	 * For outputting methods to a message - converts meaninful but poorly parsed quantities
	 * into less easily mis-parsed values (e.g. "<init>" and "[init]")
	 * 
	 * @param m the string to escape
	 * @return the escaped string
	 */
	public static String escapeMethod(String m)
	{
		if("<init>".equals(m))
			return "[init]";
		return m;
	}
	
	/**
	 * Older techniqueue that does not preserve scripts wrapped in CDATA sections.
	 * 
	 * @param input the string to filter
	 * @return the filtered string
	 */
	public static String toSafeXMLString(String input)
	{
		if(input == null || "".equals(input))
			return input;
		
		if(input.startsWith("$$"))
			return input;
		
		int len = input.length();
		char[] ins = input.toCharArray();
		char[] outs = new char[len];
		int replaced = 0;
		for(int i = 0; i < len; i++)
		{
			char current = ins[i];
			if (  current == 0x9 || current == 0xA || current == 0xD || (current>=0x20 && current<=0xD7FF) || (current>=0xE000 && current<=0xFFFD) || (current>=0x10000 && current<=0x10FFFF) || isPairedSurrogate(input, i))
					outs[i - replaced] = ins[i];
			else
				replaced++;
		}
		
		String out = new String(outs, 0, len - replaced);
		
		return out;
	}
	


	/**
	 * Newer technique preserves CDATA wrapped scripts.
	 * 
	 * @param input the string to filter
	 * @return the filtered string
	 */
	public static String toSafeXMLStringAndReplace(String input)
	{
		if(input == null || "".equals(input))
			return input;
		if(input.startsWith("$$"))
			return input;
		
		int len = input.length();
		char[] ins = input.toCharArray();
		char[] outs = new char[len];
		int replaced = 0;
		for(int i = 0; i < len; i++)
		{
			char current = ins[i];
			// drop characters that are not allowed in XML, e.g. control characters
			if ( current == 0x9 || current == 0xA || current == 0xD || (current>=0x20 && current<=0xD7FF) || (current>=0xE000 && current<=0xFFFD) || (current>=0x10000 && current<=0x10FFFF) || isPairedSurrogate(input, i))
			{
				// "]]>" would end an enclosing CDATA section, so it becomes "}}>"
				if(current == ']' &&
					i < len - 2 && 
					ins[i + 1] == ']' &&
					ins[i + 2] == '>')
				{
					outs[i - replaced] = '}';
					outs[i - replaced + 1] = '}';
					outs[i - replaced + 2] = '>';
					i = i + 2;
				}
				else
					outs[i - replaced] = ins[i];
			}
			else
				replaced++;
		}
		return new String(outs, 0, len - replaced);
	}
	
	/**
	 * 
	 * @param input the string to test
	 * @return true if the string only has allowed unicode characters in it
	 * 
	 * From http://www.w3.org/TR/2000/REC-xml-20001006#NT-Char
	 * <br/>
	 * Char ::=  #x9 | #xA | #xD | [#x20-#xD7FF] | [#xE000-#xFFFD] | [#x10000-#x10FFFF] (any Unicode character, excluding the surrogate blocks, FFFE, and FFFF)
	 */
	public static boolean isSafeXMLString(String input)
	{
		if(input == null || input.length()==0)
			return true;
		for(int i = 0; i < input.length(); i++)
		{
			int current = input.charAt(i);
			if(!((current == 0x9) || (current == 0xA) || (current == 0xD) || (current>=0x20 && current<=0xD7FF) || (current>=0xE000 && current<=0xFFFD) || (current>=0x10000 && current<=0x10FFFF) || isPairedSurrogate(input, i)))
				return false;
		}
		return true;
	}
	
    /**
     * Swap occurrences of a string with a replacment.
     * 
     * @param str the string to operate over
     * @param osd the string to replace
     * @param nw the substitute string
     * @return the string with replacements
     */
	public static String replace(String str, String osd, String nw)
	{
		return replace(str, osd, nw, true);
	}
	
    /**
     * Swap occurrences of a string with a replacment.
     * 
     * @param str the string to operate over
     * @param osd the string to replace
     * @param nw the substitute string
     * @param replaceAll if multiple occurences of osd should be swapped with nw
     * @return the string with replacements
     */
	public static String replace(String str, String osd, String nw, boolean replaceAll)
	{
		if (str == null || osd == null || osd.length() == 0 || nw == null)
			throw new IllegalArgumentException("null or empty String");

		StringBuffer result = new StringBuffer(1024);
		int oldpos = 0;
		int pos = 0;
		do
		{
			pos = str.indexOf(osd, oldpos);
			if (pos < 0)
				break;
			result.append(str.substring(oldpos, pos));
			result.append(nw);
			oldpos = pos + osd.length();
		}
		while (replaceAll);

		if (oldpos == 0)
			return str;

		result.append(str.substring(oldpos));
		return new String(result);
	}
  
    /**
     * Check whether a byte array starts with another byte array.
     * 
     * @param outer the array to check
     * @param inner the prefix to look for
     * @return true if outer starts with inner
     */
	public static boolean startsWith(byte[] outer, byte[] inner)
	{
		return startsWith(outer, 0, outer.length, inner);
	}

    /**
     * Check whether the region of a byte array at offset, length bytes long, starts with another
     * byte array.
     * 
     * @param outer the array to check, may be null
     * @param offset where the region starts
     * @param length the length of the region
     * @param inner the prefix to look for
     * @return true if the region starts with inner
     */
	public static boolean startsWith(byte[] outer, int offset, int length, byte[] inner)
	{
		if(outer == null || length < inner.length)
			return false;
		for(int i = 0; i < inner.length; i++)
			if(outer[offset + i] != inner[i])
				return false;
		return true;
	}
	
    /**
     * Pick out just the message from a JMSInvocationException.
     * 
     * @param e the JMSInvocation
     * @return the safe message
     */
	public static String getCauseMessage(JMSInvocationException e)
	{
		Throwable cause = e.getCause();
		if(cause != null)
		{
			String msg = cause.getMessage();
			if(msg != null)
			{
				int idx = msg.indexOf("\n");
				
				return idx > -1 ? msg.substring(0, idx) : msg;
			}
		}
		
		return null;
	}
	
    /**
     * Given delimiters, find the text between.
     * 
     * @param text the text to search
     * @param startToken the start token
     * @param endToken the end token
     * @param inclusive if the tokens should be included
     * @return the string between the tokens (inclusive or not)
     */
	public static String getTextBetween(String text, String startToken, String endToken, boolean inclusive)
	{
		if(text == null)
			return null;
		
		int s = text.indexOf(startToken);
		int e = text.lastIndexOf(endToken);
		
		if(s < 0 || e < s)
			return null;
		
		if(inclusive)
			e += endToken.length();
		else
			s += startToken.length();
		
		
		return text.substring(s, e);
	}
	
    /**
     * Load a text stream and replace tokens with other tokens.
     * 
     * @param is the input stream
     * @param replaces the replacement strings
     * @return the text
     * @throws IOException
     */
	public static String loadTextFromStream(InputStream is, Map replaces) throws IOException
	{
		if(is != null)
		{
				InputStreamReader isr = new InputStreamReader(new BufferedInputStream(is));
				BufferedReader br = new BufferedReader(isr);
				
				StringBuffer sb = new StringBuffer();
				
				char[] chunk = new char[8192];
				int read = br.read(chunk);
				while(read > 0)
				{
					sb.append(new String(chunk, 0, read));
					read = br.read(chunk);
				}
				
				br.close();
				isr.close();
				
				
				String text = sb.toString();
				
				Iterator i = replaces.entrySet().iterator();
				Map.Entry e;
				while(i.hasNext())
				{
					e = (Map.Entry)i.next();
					text = StringUtils.replace(text, 
							(String)e.getKey(), 
							(String)e.getValue());
				}
				
				return text;
		}
		
		return "";
	}

	public static boolean isNullOrEmpty(String argument, boolean doTrim)
	{
		boolean value = false;
		if (argument == null)
		{
			value = true;
		}
		else
		{
			String s = doTrim ? argument.trim() : argument;
			int l = s.length();
			value = l == 0;
		}
		return value;
	}

	/**
	 * Return the length of the largest common substring
	 * 
	 * @param source the big string to search for the small string
	 * @param target the smaller string to find on the big string
	 * @return the longest number of contiguous characters in in target that are consequetive in source
	 */
	public static int getCommonLength(String source, String target) 
	{
		if(source == null || target == null ||
				source.length()==0 || target.length()==0)
			return 0;

		int maxLen = 0;
		int fl = source.length();
		int sl = target.length();
		int[][] table = new int[fl][sl];

		for(int i = 0; i < fl; i++) 
            for(int j = 0; j < sl; j++)
                if(source.charAt(i) == target.charAt(j)) 
                {
                    if((i == 0) || (j == 0)) 
                    {
                        table[i][j] = 1;
                    } 
                    else 
                    {
                        table[i][j] = table[i - 1][j - 1] + 1;
                    }

                    if(table[i][j] > maxLen) 
                        maxLen = table[i][j];
                }

    return maxLen;
	}

	/**
	 * Java's byte array to a HEX representation.
	 * 
	 * @param input the byte array
	 * @param length the input length
	 * @return the array as hex
	 */
	public static String toHexString(byte[] input, int length)
	{
	    if(input == null)
	        return null;
	    
	    char[] hex = new char[2 * length];
	    for(int i = 0, j = 0; i < length; i++, j+=2)
        {
	        byte b = input[i];
	        hex[j+0] = HEXES.charAt((b & 0xF0) >> 4);
	        hex[j+1] = HEXES.charAt((b & 0x0F)     );
        }
	    return new String(hex);   
	}
	
	private static final String HEXES = "0123456789abcdef";

	/**
	 * Return null if arg is null or just whitespace.
	 * 
	 * @param arg  the string to check
	 * @return null if arg is null or just whitespace 
	 */
	public static String stringOrNullIfEmpty(String arg) 
	{
		if (arg == null)
		{
			return null;
		}
		else
		{
			if (arg.trim().equals(""))
			{
				return null;
			}
			else
			{
				return arg;
			}
		}
	}

	/**
	 * Utility for counting occurrences of a char.
	 * 
	 * @param s the string to check
	 * @param c the char to look for
	 * @return the number of times c occurs in s
	 */
	public static int countOccurrences(String s, char c)
	{
		int cnt = 0;
		for(int i = 0; i < s.length(); i++)
			if(s.charAt(i) == c)
				cnt++;
		
		return cnt;
	}

	/**
	 * If a string starts with a XML header, strip it off.
	 * 
	 * @param xml the XML string
	 * @return the input string or the input string without the &lt;?xml ... ?&gt; header
	 */
	public static String stripXMLInstruction(String xml)
	{
		if (xml != null && xml.startsWith("<?xml"))
		{
			int idx = xml.indexOf("?>");
			if (idx > -1)
			{
				return xml.substring(idx+2);
			}
			else
			{
				return xml;
			}
		}
		else
		{
			return xml;
		}
	}
	
	/**
	 * Loads the contents of a StringReader into memory.
	 * 
	 * @param sr - the StringReader to load from.
	 * 
	 * @return - The contents of the StringReader as a String.
	 */
	public static String read(StringReader sr)
	{
		StringBuffer sb = new StringBuffer();
		
		try
		{
			char[] chunk = new char[256];
			int read = sr.read(chunk, 0, chunk.length);
			while(read > 0)
			{
				sb.append(new String(chunk, 0, read));
				read = sr.read(chunk, 0, chunk.length);
			}
			sr.reset();
		}
		catch(IOException ioe)
		{
			//couldn't help it - StringReader should never throw
		}
		
		return sb.toString();
	}
	
	public static String extract(String input, String marker1, String marker2)
	{
		if(input != null)
		{
			int idx1 = input.indexOf(marker1);
			int idx2 = input.indexOf(marker2, idx1);
			
			
			if(idx1 > -1 && idx2 > -1)
			{
				return input.substring(idx1 + marker1.length(), idx2);
			}
		}
		
		return null;
	}
	
	public static String toBase64(Serializable obj)
	{
		return toBase64(obj, true);
	}
	
	public static String toBase64(Serializable obj, boolean preserveCarriage)
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(obj);

			String ret = Base64.encode(baos.toByteArray());
			
			if(!preserveCarriage)
			{
				ret = ret.replace('\r', '!');
				ret = ret.replace('\n', '$');
			}
			
			return ret;
		}
		catch (IOException e)
		{
			return null;
		}
	}

	public static Serializable fromBase64(String b64)
	{
		try
		{
			b64 = b64.replace('$', '\n');
			b64 = b64.replace('!', '\r');
			
			ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decode(b64));
			ObjectInputStream ois = new ObjectInputStream(bais);
			return (Serializable)ois.readObject();
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}catch (ClassNotFoundException e)
		{
			throw new RuntimeException(e);
		}
	}

}
