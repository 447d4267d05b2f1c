/*
 * Holds one HTTP exchange seen by the recording proxy: the request's method, URL, referer and post
 * arguments, and the response body. A page name is taken from the response's HTML title, then made
 * unique against the other recorded exchanges and the test case's existing nodes. The object can
 * then be written out as a single empty XML element whose attributes hold the request fields. The
 * static counter gives each new instance a default name. The response must be set before
 * parseResponseForName is called, and the response charset before setResponse(byte[], int), since
 * both read that state.
 */
package com.obvelor.lisa.web.recorder;

import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.http.html.HtmlResponseWrapper;
import com.obvelor.lisa.resources.Strings;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Used for the internal HTTP Proxy that is used to record Web trans
 *
 */
public class ProxyTrans {

  private static final String PROXY_TRANS_TAG = "ProxyTrans";
  private static final String NAME_ATTR = "name";
  private static final String USE_DOM_ATTR = "useDom";
  private static final String METHOD_ATTR = "method";
  private static final String REFERER_ATTR = "referer";
  private static final String URL_ATTR = "url";
  private static final String TEXT_HTML_ATTR = "isTestHTML";

  /**
   * The lazy group captures the text of the first title element only; DOTALL lets a title that
   * spans several lines still match.
   */
  public final static Pattern TITLE_PATTERN = Pattern.compile("<\\s*TITLE\\s*>(.*?)</\\s*TITLE\\s*>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

  private static final int MAX_PAGE_NAME_LEN = 30;
  
  /**
   * This counter is shared by every instance, and each constructor takes the next value, so
   * default names run gnode1, gnode2 and on.
   */
  private static int num = 1;  // used for naming

  private int requestId;
  private int responseId;
  
  private String name;
  private boolean useDomEvents;

  public long  ts      = System.currentTimeMillis();
  public boolean  textHTML = false;
  /**
   * toString prints 0 as GET and any other value as POST.
   */
  public int       method  = 0;
  public String   url;  
  public ParameterList postArgs;
  public String   postEnc;
  public String   responseUrl;
  public String   referer;
  private String response;
  private String requestCharset;
  private String responseCharset;
  private List domEvents;
  
  private TestNodeInfo ni; 
  
  public ProxyTrans() {
    this.name = "gnode"+(num++);
  }
  
  public int getRequestId() {
    return requestId;
  }

  public void setRequestId(int requestId) {
    this.requestId = requestId;
  }

  public int getResponseId() {
    return responseId;
  }

  public void setResponseId(int responseId) {
    this.responseId = responseId;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
  
  public boolean isUseDomEvents() {
    return useDomEvents;
  }

  public void setUseDomEvents(boolean useDomEvents) {
    this.useDomEvents = useDomEvents;
  }

  public String getResponse() {
    return response;
  }

  public void setResponse(String response) {
    this.response = response;
  }
  
  /**
   * Keeps the body of the wrapped response.
   */
  public void setResponse(HtmlResponseWrapper wrapper) {
    // A null wrapper clears any response stored earlier.
    this.response = wrapper == null ? null : wrapper.getBody();
  }

  public String getRequestCharset() {
    return requestCharset;
  }

  public void setRequestCharset(String charset) {
    this.requestCharset = charset;
  }

  public String getResponseCharset() {
    return responseCharset;
  }

  public void setResponseCharset(String charset) {
    this.responseCharset = charset;
  }

  public void setResponse(byte[] response, int responseLength) {
    // Decodes with the response charset, or the platform default charset when none is set, and
    // only the first responseLength bytes, so a larger reused buffer is accepted.
    this.response = responseCharset == null ? new String(response, 0, responseLength)
        : new String(response, 0, responseLength, Charset.forName(responseCharset));
  }
  
  public List getDomEvents() {
    return domEvents;
  }

  public void setDomEvents(List domEvents) {
    this.domEvents = domEvents;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder(256);
    sb.append("\nTYPE: "); sb.append(textHTML ? "text/html\n" : "other\n");
    sb.append(method==0 ? "GET ":"POST "); sb.append(url); sb.append("\n");
    if (referer==null)
      sb.append("no referer\n");
    else {
      sb.append("Referer: "); sb.append(referer); sb.append("\n");
    }
    sb.append(postArgs==null ? "<nopost>" : postArgs.toEncodedArgumentString());
    sb.append("\n\n");
    return sb.toString();
  }

  public void parseResponseForName() {
    // When StrUtil.isEmpty reports the response empty, the current name is left unchanged.
    if (StrUtil.isEmpty(response)) return;
    Matcher m = TITLE_PATTERN.matcher(response);
    if (m.find()) {
      // Example: a title of "  My  Page: Home!  " is trimmed and then filtered to "My Page Home".
      String n = pullBadChars(StrUtil.trimBoth(m.group(1)));
      if (n.length()==0)
        n = Strings.get("editor.httpreq.notitleonpage");
      // The 30-character cap also applies to the no-title fallback text, but the fallback used
      // when no title matches is not cut.
      n = n.substring(0, Math.min(n.length(), MAX_PAGE_NAME_LEN));

      setName(n);
    } else setName(Strings.get("editor.httpreq.notitleonpage")); 
  }

  /**
   * make sure only a single space chars together and no weird chars
   */
  private String pullBadChars(String nn) {
    StringBuilder sb = new StringBuilder(nn.length());
    for (int i=0; i<nn.length(); i++) {
      char ch = nn.charAt(i);
      // A space is kept only when it is not first and the previous input character is not a space.
      // Because that check reads the input, not the output, a space after a dropped character such
      // as ':' is still kept.
      if ((ch==' ' && i>0 && nn.charAt(i-1)!=' ') || (ch=='-') || (ch=='.') || Character.isLetterOrDigit(ch))
        sb.append(ch);
    }
    return sb.toString();
  }
  
  /**
   * Make sure the name is unique among the colletction. We also search the name against
   * the existing test nodes.
   */
  public static void ensureNewTransNameUnique(Collection allTrans, ProxyTrans newest, TestCaseInfo tc) {
    // add the "n"
    if (isNameTaken(allTrans, newest, tc)) {
      // Example: if "Home" is taken, "Home2" is tried next, then "Home3", until a free name is
      // found. The suffix is added to the base without re-truncating it, so the name can grow past
      // 30 characters.
      String base = newest.name;
      int n = 2;
      do {
        newest.name = base + (n++);
      } while (isNameTaken(allTrans, newest, tc));
    }
  }

  /**
   * Exact matches only; allTrans may already contain newest, which is skipped. The existing nodes
   * are checked for edit mode, where saves go to the tc directly.
   */
  private static boolean isNameTaken(Collection allTrans, ProxyTrans newest, TestCaseInfo tc) {
    for (Iterator i = allTrans.iterator(); i.hasNext(); ) {
      ProxyTrans pt = (ProxyTrans)i.next();
      // Comparing by reference skips newest itself.
      if (pt != newest && newest.name.equals(pt.name)) return true;
    }
    // Both tc and its node collection must be non-null, or this line throws NullPointerException.
    for (Iterator i = tc.getNodes().iterator(); i.hasNext(); ) {
      if (newest.name.equals(((TestNodeInfo)i.next()).getName())) return true;
    }
    return false;
  }

  public void setTestNodeInfo(TestNodeInfo n) {
    ni = n;
  }

  public TestNodeInfo getTestNodeInfo() {
    return ni;
  }
  
  /**
   * Name, referer and url are left out when null, while the HTML flag, DOM flag and method are
   * always written. Response, post arguments, charsets and DOM events are not written, so the
   * element carries no content.
   */
  public void toXML(PrintWriter pw) {
    Map<String, Object> attrs = new HashMap<String, Object>();
    
    if (getName() != null) {
      attrs.put(NAME_ATTR, getName());
    }
    
    if (referer != null) {
      attrs.put(REFERER_ATTR, referer);
    }
    
    if (url != null) {
      attrs.put(URL_ATTR, url);
    }
      
    attrs.put(TEXT_HTML_ATTR, textHTML);
    attrs.put(USE_DOM_ATTR, isUseDomEvents());
    attrs.put(METHOD_ATTR, method);
    
    XMLUtils.streamOpenTag(pw, PROXY_TRANS_TAG, attrs);
    XMLUtils.streamCloseTag(pw, PROXY_TRANS_TAG);
  }
}
