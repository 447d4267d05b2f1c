/*
 * String helpers for web content: swapping spaces and pluses in POST bodies, a reversible '+'/'|'
 * token swap, escaping '<', stripping anchor tags, and URL-encoding or decoding each parameter
 * value of a URL. All encodeDecodeString overloads fall through to the four-argument form, which
 * uses ISO-8859-1 when no encoding is given and by default turns encoded "{{" and "}}" markers
 * back into plain braces.
 */
package com.obvelor.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Enumeration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HtmlUtils
{
	/**
	 * Any mode other than ENCODE, not only DECODE, takes the decoding branch.
	 */
	public static final int ENCODE = 1;

	private static final String OPEN_BRACE_BRACE_ENC = "%7B%7B";
	private static final String CLOSE_BRACE_BRACE_ENC = "%7D%7D";

	public static final int DECODE = 0;
	public static final String DEF_ENC = "ISO-8859-1";
	public static final String EQUALS = "%3D";

	private static final Log logger = LogFactory.getLog("com.obvelor.util.HtmlUtils");

	/**
	 * Matching is case-exact, so only these spellings are found; "<a HREF", for instance, is not.
	 */
	private static final String[] OPEN_ANCHORS = { "<A HREF", "<a href", "<A href", "<A Href", "< a href",
			"< A HREF", "< a Href", "< A HRef", "< a HRef", "<A HRef", "<a HRef", "<a CLASS", "<a class",
			"<a Class", "<A CLASS", "<A class", "<A Class" };
	/**
	 * The forms ending in a space match closing tags that have whitespace before '>'.
	 */
	private static final String[] CLOSE_ANCHORS = { "</A>", "</a>", "</A ", "</a " };

	/**
	 * Returns the smallest index at or after pos among all tags, or the given left if none is
	 * earlier; for "x<a href='y'>" from 0 it gives 1.
	 */
	private static int earliestAnchor(String content, int pos, int left, String[] tags)
	{
		for (String tag : tags)
		{
			int at = content.indexOf(tag, pos);
			if (at != -1 && at < left) left = at;
		}
		return left;
	}

	public static String encodeForPOST(String postBuffer)
	{
		// Only spaces change; every other character is left unescaped.
		if(postBuffer==null || postBuffer.indexOf(' ')== -1) return postBuffer;


		return postBuffer.replace(' ', '+');
	}

	public static String decodeFromPOST(String postBuffer)
	{
		if(postBuffer==null || postBuffer.length ()==0) return postBuffer;

		try
		{
			// A malformed escape such as "%zz" raises IllegalArgumentException, and the input is
			// then returned unchanged.
			return URLDecoder.decode(postBuffer, "UTF-8");
		}
		catch(UnsupportedEncodingException | IllegalArgumentException e)
		{
			return postBuffer;
		}
	}

	public static String encodeUrlTokenSwitch(String input)
	{
		if( input==null ) return "";



		// "a b&c" becomes "a+b|c" and decodes back, but input already holding '+' or '|' does not
		// round-trip: "a+b" decodes to "a b".
		String s = input.replace(' ', '+');
		return s.replace('&', '|');

	}

	public static String decodeUrlTokenSwitch(String input)
	{
		if( input==null ) return "";


		String s = input.replace('+', ' ');
		return s.replace('|', '&');

	}

	/**
	 * Escapes only '<' as "&lt;". A null input gives a single space rather than null.
	 */
	public static String cleanHTMLProps(String s)
	{
		char sOld = '<';
		String sNew = "&lt;";

		if (s==null)
		{
			return " ";
		}

		int z = s.indexOf(sOld);
		// Without a '<' the same instance is returned and no copy is built.
		if ( z<0 ) return s;

		StringBuilder sb = new StringBuilder();
		char[] ch =s.toCharArray();
		for (int i=0;i<s.length();i++)
		{
			if (ch[i]==sOld) sb.append(sNew);
			else sb.append(ch[i]);
		}
		return sb.toString();
	}

	/**
	 * Two passes: the first removes opening anchor tags (href/class variants in the listed
	 * casings), the second removes closing "</A>"/"</a>" tags. Each tag is dropped up to the next
	 * '>'. A null content throws.
	 */
	public static String removeHrefs(String content) {
		// Removed tags are replaced by this empty string, so only the tags vanish and the link
		// text stays.
		StringBuilder muff = new StringBuilder();
		String propval = "";
		int len = content.length();
		int pos = 0;
		int left;
		int right;
		for (int i = 1; i < 3; i++) {
			// The second pass scans the first pass's output for closing tags.
			if (i == 2) {
				content = muff.toString();
				len = content.length();
				pos = 0;
				muff.setLength(0);
			}
			while (pos < len) {
				// The earliest match of all spellings is taken; with none, left stays at len.
				if ((left = earliestAnchor(content, pos, len, i == 1 ? OPEN_ANCHORS : CLOSE_ANCHORS)) == len) {
					muff.append(content.substring(pos));
					break;
				}
				// A tag with no later '>' is kept, together with everything after it, and the pass
				// ends.
				if ((right = content.indexOf(">", left)) == -1) {
					muff.append(content.substring(pos));
					break;
				}
				// For "see <a href='u'>here</a>." the two passes yield "see here.".
				muff.append(content.substring(pos, left));
				muff.append(propval);
				pos = right + 1;
			}
		}
		return muff.toString();
	}

	public static String encodeDecodeURLString(String url, int mode)
	{
        YouRL l = new YouRL(url);

        // A path parameter list may be null and is then skipped, while the query list is processed
        // without that check.
        ParameterList pl = l.getPathParameterList();
        if (pl != null)
            encodeDecodeParams(pl, mode);

        l.applyPathParameterList(pl);

        pl = l.getQueryParameterList();
        encodeDecodeParams(pl, mode);
        l.applyQueryParameterList(pl);

        return l.toString();
    }

	public static void encodeDecodeParams(ParameterList pl, int mode)
	{
	    Enumeration enumeration = pl.terms();
	    Parameter p;
	    String s;

	    while (enumeration.hasMoreElements())
        {
	        p = (Parameter) enumeration.nextElement();

	        // Parameters for which isSingle() is true keep their value.
	        if (p.isSingle()) continue;
			s = p.getValue();
	        s = encodeDecodeString(s, mode);
	        p.setValue(s);
        }
    }

	public static String encodeDecodeString(String s, int mode)
	{
		return encodeDecodeString(s, mode, null);
	}

	public static String encodeDecodeString(String s, int mode, boolean undecodeSpecial)
	{
		return encodeDecodeString(s, mode, null, undecodeSpecial);
	}

	public static String encodeDecodeString(String s, int mode, String enc)
	{
		return encodeDecodeString(s, mode, enc, true);
	}

	public static String encodeDecodeString(String s, int mode, String enc, boolean undecodeSpecial)
	{
		try
		{
			if (mode == ENCODE)
			{
				// When enc is empty according to StrUtil.isEmpty, DEF_ENC is used instead.
				if (StrUtil.isEmpty(enc))
					s = URLEncoder.encode(s, DEF_ENC);
				else
					s = URLEncoder.encode(s, enc);

				if (undecodeSpecial)
				{

					// "{{|}}" encodes to "%7B%7B%7C%7D%7D", so it is restored whole first, which
					// also restores the '|'; the remaining brace pairs are restored after.
					// Decoding ignores this flag.
					s = StrUtil.replaceString(s, OPEN_BRACE_BRACE_ENC + "%7C" + CLOSE_BRACE_BRACE_ENC, "{{|}}");
					s = StrUtil.replaceString(s, OPEN_BRACE_BRACE_ENC, "{{");
					s = StrUtil.replaceString(s, CLOSE_BRACE_BRACE_ENC, "}}");
				}
			}
			else
			{
				if (StrUtil.isEmpty(enc))
					s = URLDecoder.decode(s, DEF_ENC);
				else
					s = URLDecoder.decode(s, enc);
			}
		}
		catch (Exception e)
		{
			// When encoding or decoding throws, s has not been reassigned, so the input is
			// returned unchanged after logging.
			logger.error(e, e);
		}

		return s;
	}
}
