package com.obvelor.util;

import com.obvelor.lisa.annotations.NonNls;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Enumeration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * this is a very naive little class that encodes/decodes HTML and URL strings
 * it does not handle edge cases or malformed URLs
 *
 */
public class HtmlUtils {
    /**
     * Copyright.
     */
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Vendor. All rights reserved";

    /**
     * Constant - "1".
     */
    public static final int ENCODE = 1;

    /**
     * Percent-encoded "{{" and "}}", restored after encoding so placeholders stay readable.
     */
    @NonNls
    private static final String OPEN_BRACE_BRACE_ENC = "%7B%7B";
    @NonNls
    private static final String CLOSE_BRACE_BRACE_ENC = "%7D%7D";

    /**
     * Constant - "0".
     */
    public static final int DECODE = 0;

    /**
     * The default URL encoding.
     */
    @NonNls
    public static final String DEF_ENC = "ISO-8859-1";

    // Note URLEncoder escapes the entire thing, including the = and &. So do not use it on a complete "query" or "post"
    // you are fine, on the other hand, encoding and decoding individual parameters (and names)

    /**
     * Logger.
     */
    private static final Log logger = LogFactory.getLog("com.obvelor.util.HtmlUtils");

    private static final String[] OPEN_ANCHORS = { "<A HREF", "<a href", "<A href", "<A Href", "< a href",
            "< A HREF", "< a Href", "< A HRef", "< a HRef", "<A HRef", "<a HRef", "<a CLASS", "<a class",
            "<a Class", "<A CLASS", "<A class", "<A Class" };
    private static final String[] CLOSE_ANCHORS = { "</A>", "</a>", "</A ", "</a " }; // to catch titles that have hrefs in them

    private static int earliestAnchor(String content, int pos, String[] tags) {
        int left = -1;
        for (String tag : tags) {
            int at = content.indexOf(tag, pos);
            if (at != -1 && (left == -1 || at < left)) {
                left = at;
            }
        }
        return left;
    }

    /**
     * Encodes a string for posting, which is where it replaces spaces with
     * "+", and nothing more.
     */
    public static String encodeForPOST(String postBuffer) {
        // Null, or text without spaces, is returned as is. Only spaces change, e.g. "a b c"
        // becomes "a+b+c"; other characters are not escaped.
        if (postBuffer == null || postBuffer.indexOf(' ') == -1) {
            return postBuffer;
        }

        postBuffer = postBuffer.replace(' ', '+');

        return postBuffer;
    }


    /**
     * Decodes a string from posting as UTF-8 URL-encoded text.
     * On failure the input is returned unchanged.
     */
    public static String decodeFromPOST(String postBuffer) {
        return decodeFromPOST(postBuffer, "UTF-8");
    }

    /**
     * Decodes a string from posting as URL-encoded text in the given charset (UTF-8 when null).
     * On failure the input is returned unchanged.
     */
    public static String decodeFromPOST(String postBuffer, String charset) {
        // Null and empty input skip decoding.
        if (postBuffer == null || postBuffer.length() == 0) {
            return postBuffer;
        }

        try {
            // URLDecoder also turns "+" into a space.
            postBuffer = URLDecoder.decode(postBuffer, charset == null ? "UTF-8" : charset);
        } catch (UnsupportedEncodingException | IllegalArgumentException ex) {
            // return the input unchanged
        }

        return postBuffer;
    }


    /**
     * Encodes a string for use in the Url token parsing swithches.
     * It replaces spaces with "+" and ampersands with the pipe character.
     */
    public static String encodeUrlTokenSwitch(String input) {
        // Null becomes an empty string, not null.
        if (input == null) {
            return "";
        }

        String s = input.replace(' ', '+');

        return s.replace('&', '|');
    }

    /**
     * Decodes a string for use in the Url token parsing swithches.
     * It replaces "+" with a space and the pipe character with an ampersand.
     */
    public static String decodeUrlTokenSwitch(String input) {
        if (input == null) {
            return "";
        }

        // Not a full inverse of encodeUrlTokenSwitch: a "+" or "|" already present before encoding
        // comes back as a space or "&".
        String s = input.replace('+', ' ');

        return s.replace('|', '&');
    }


    /**
     * This is an attempt to correctly display props to page. Mostly just header stuff.
     */
    public static String cleanHTMLProps(String s) {
        char sOld = '<';
        String sNew = "&lt;";


        if (s == null) {
            // Null yields a single space, not an empty string.
            return " ";
        }

        int z = s.indexOf(sOld);
        // Without "<" the same instance is returned. Only "<" is escaped, e.g. "<b>" becomes
        // "&lt;b>".
        if (z < 0) {
            return s;
        }

        StringBuilder sb = new StringBuilder();
        char[] ch = s.toCharArray();
        for (int i = 0; i < s.length(); i++) {
            if (ch[i] == sOld) {
                sb.append(sNew);
            } else {
                sb.append(ch[i]);
            }
        }
        return sb.toString();
    }

    /**
     * Kinda naive way to remove hrefs.
     */
    public static String removeHrefs(String content) {
        // Pass 1 removes opening anchor tags, from the matched prefix through the next ">". Pass 2
        // removes "</A>" or "</a>" closing anchor tags from pass 1's output. Text between tags is
        // kept, and null content throws.
        StringBuilder muff = new StringBuilder();
        int len;
        int left;
        int right;
        int pos = 0;
        String propval = "";

        len = content.length();
        for (int i = 1; i < 3; i++) {
            if (i == 2) {    // take 2 passes
                content = muff.toString();
                len = content.length();
                pos = 0;
                muff.setLength(0);
            }

            while (pos < len) {
                // Every prefix is searched, and the earliest match of all is taken.
                left = earliestAnchor(content, pos, i == 1 ? OPEN_ANCHORS : CLOSE_ANCHORS);

                if (left == -1) {
                    muff.append(content.substring(pos));
                    break;
                }

                right = content.indexOf(">", left);
                // A tag with no closing ">" is kept as text, and the pass ends.
                if (right == -1) {
                    muff.append(content.substring(pos));
                    break;
                }

                muff.append(content.substring(pos, left));
                // propval stays "", so each tag is replaced by nothing.
                muff.append(propval);

                pos = right + 1;
            } // while pos

        } // for i

        return muff.toString();
    } // removeHrefs


    /**
     * Encode and decode the parameters of a "standard" encoded URL, the path
     * parameters and the query parameters.  Does not handle post.
     */
    public static String encodeDecodeURLString(String url, int mode) {
        // Path parameters may be absent, but the query list is processed unconditionally.
        YouRL l = new YouRL(url);

        ParameterList pl = l.getPathParameterList();
        if (pl != null) {
            encodeDecodeParams(pl, mode);
        }
        l.applyPathParameterList(pl);

        pl = l.getQueryParameterList();
        encodeDecodeParams(pl, mode);
        l.applyQueryParameterList(pl);

        return l.toString();
    }


    /**
     * Encode and decode the parameters of a parameter list
     */
    public static void encodeDecodeParams(ParameterList pl, int mode) {
        for (Enumeration enumeration = pl.terms(); enumeration.hasMoreElements();) {
            Parameter p = (Parameter) enumeration.nextElement();
            // Parameters reported as single are skipped. Only values are transformed, never names.
            if (p.isSingle()) {
                continue;
            }
            String s = p.getValue();
            s = encodeDecodeString(s, mode);
            p.setValue(s);
        }
    }


    /**
     * Encodes a string that is NOT AN ENTIRE URL.  It is just a part of one.
     * It does not handle double-encoding (correctly).
     */
    public static String encodeURLPart(String s) {
        // Uses DEF_ENC, restores "{{" and "}}", and writes spaces as %20 instead of "+".
        return encodeDecodeString(s, ENCODE, null, true, false, false);
    }


    /**
     * Decodes a string that is NOT AN ENTIRE URL.  It is just a part of one.
     * It does not handle double-encoding (correctly).
     */
    public static String decodeURLPart(String s) {
        return encodeDecodeString(s, DECODE, null, true, false, false);
    }

    /**
     * Defaults: DEF_ENC charset, braces restored, no unicode mode, "+" kept for spaces.
     */
    public static String encodeDecodeString(String s, int mode) {
        return encodeDecodeString(s, mode, null, true);
    }

    public static String encodeDecodeString(String s, int mode, boolean undecodeSpecial) {
        return encodeDecodeString(s, mode, null, undecodeSpecial);
    }

    public static String encodeDecodeString(String s, int mode, String enc) {
        return encodeDecodeString(s, mode, enc, true);
    }

    public static String encodeDecodeString(String s, int mode, String enc, boolean undecodeSpecial) {
        return encodeDecodeString(s, mode, enc, undecodeSpecial, false);
    }

    public static String encodeDecodeString(String s, int mode, String enc, boolean undecodeSpecial, boolean usesUnicode) {
        return encodeDecodeString(s, mode, enc, undecodeSpecial, usesUnicode, true);
    }


    /**
     * Encodes or decodes a string with the given encoding (or the default one).
     * When undecodeSpecial is set, encoded "{{" and "}}" are restored; without
     * xwwwformurlencoded, "+" is written as "%20". On error the string is
     * returned as far as it got.
     */
    public static String encodeDecodeString(String s, int mode, String enc, boolean undecodeSpecial, boolean usesUnicode, boolean xwwwformurlencoded) {
        try {
            if (mode == ENCODE) {
                if (usesUnicode) {
                    s = XMLUtils.encodeString(s);
                } else {
                    if (StrUtil.isEmpty(enc)) {
                        s = URLEncoder.encode(s, DEF_ENC);
                    } else {
                        s = URLEncoder.encode(s, enc);
                    }
                }
                if (undecodeSpecial) {
                    // The combined form must be restored first. If "%7B%7B" were replaced first,
                    // "{{|}}" would become "{{%7C}}" and this match would fail.
                    s = StrUtil.replaceString(s, "%7B%7B%7C%7D%7D", "{{|}}");                    // {{|}}
                    s = StrUtil.replaceString(s, OPEN_BRACE_BRACE_ENC, "{{");               // {{
                    s = StrUtil.replaceString(s, CLOSE_BRACE_BRACE_ENC, "}}");              // }}
                }

                if (!xwwwformurlencoded) {
                    // On the URLEncoder path every "+" here came from a space, because URLEncoder
                    // writes a literal "+" as %2B.
                    s = s.replaceAll("\\+", "%20");
                }
            } else {
                // Decoding ignores undecodeSpecial and xwwwformurlencoded. On the URLDecoder path
                // "+" always becomes a space.
                if (usesUnicode) {
                    s = XMLUtils.decodeString(s);
                } else {
                    if (StrUtil.isEmpty(enc)) {
                        s = URLDecoder.decode(s, DEF_ENC);
                    } else {
                        s = URLDecoder.decode(s, enc);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is logged, and the string is returned as transformed so far.
            logger.error(e, e);
        }

        return s;
    }

}
