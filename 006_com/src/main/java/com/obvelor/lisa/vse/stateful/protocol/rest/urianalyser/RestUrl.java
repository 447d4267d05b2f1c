/*
 * Parses an HTTP request line, a verb followed by a path, into a list of UrlTokens: the verb
 * first, then one token per path segment. The same type holds both raw request URLs and rules
 * whose segments have become parameters. createUrl and createRule clean and check the text before
 * the private constructor splits it. generateCandidateRule, match and renumberParams, called in
 * that order, turn one URL into a rule by comparing it with later URLs. matchesUrl and
 * resolveTokensFrom then test a request against a rule and fill in the parameter values, and
 * compareTo orders rules by verb and by how specific their literals are.
 */
package com.obvelor.lisa.vse.stateful.protocol.rest.urianalyser;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.Rules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestUrl implements Comparable<RestUrl>
{
    @NonNls
    public static final String copyrightNotice = "Copyright 2014 Example Software Ltd.  All rights reserved";
  
    private static final Logger _logger = LoggerFactory.getLogger(RestUrl.class);
    
    /**
     * Index 0 holds the verb and index i for i >= 1 holds the i-th path segment, so two URLs are
     * compared position by position.
     */
    private ArrayList<UrlToken> _tokens = new ArrayList<UrlToken>();
    /**
     * Filled lazily by getParameterList and then kept, so parameter values set on tokens after the
     * first call are not reflected here.
     */
    private HashMap<String, String> _paramNames = null;
    
    private ArrayList<RestUrl> _matchedUrls = null;  // for rules, the urls that match this rule
    /**
     * Tokens before this index must match literally and are never turned into parameters. The
     * field is static, so changing it affects every RestUrl at once.
     */
    private static int _startPosition = 1; 
    private boolean _isRule = false;
    private static String[] HTTPVERBS;

    static
    {
    	// resetConfig only sets the start position, so it can run before HTTPVERBS is assigned.
    	// The array index of each verb is also its rank in compareTo.
    	resetConfig();
    	HTTPVERBS = new String[]{"GET", "POST",  "PUT", "DELETE", "OPTIONS", "PATCH", "HEAD", "TRACE", "CONNECT"};
    }
    
    /**
     * String.split drops trailing empty strings, so "GET /a/" and "GET /a" give the same tokens,
     * while a doubled slash gives an empty token. For example, "GET /a/b" splits into "GET ", "a"
     * and "b", so the verb token keeps the space before the first slash.
     */
    private RestUrl(String url)
    {
  	  String[] toks = url.split("/");
  	  for (String tok : toks) 
  	  {
  		  _tokens.add(new UrlToken(tok));
  	  }
  	  if (_tokens.size() > 0)
  	  {
  		  _tokens.get(0).toUpper();
  	  }
    }
    
    /**
     * Tokens and the parameter map are copied entry by entry, but the matched URL list holds the
     * same RestUrl objects as the source's list.
     */
    public RestUrl(RestUrl srcurl)
    {
  	  _isRule = srcurl._isRule;
  	  for (UrlToken token : srcurl._tokens)
  	  {
  		  _tokens.add(new UrlToken(token));
  	  }
  	  if (srcurl._matchedUrls != null)
  	  {
  		  createMatchedUrlsList();
  		  _matchedUrls.addAll(srcurl._matchedUrls);
  	  }
  	  if (srcurl._paramNames != null)
  	  {
  		  _paramNames = new HashMap<>();
  		  for (Map.Entry<String, String> entry : srcurl._paramNames.entrySet())
  		  {
  			  _paramNames.put(new String(entry.getKey()), new String(entry.getValue()));
  		  }
  	  }
    }
    
    /**
     * Host, protocol, HTTP version and query are stripped before validation; null input or a
     * failed check gives null.
     */
    static public RestUrl createUrl(String url) 
    {
        if (url == null) return null;
        url = cleanUpUrl(url);
        return basicValidation(false, url) ? new RestUrl(url) : null;
    }
    
    static public RestUrl createRule(String rule)
    {
  	  if (rule == null) return null;
  	  rule = cleanUpUrl(rule);
  	  if (!basicValidation(true, rule)) return null;
  	  RestUrl newRule = new RestUrl(rule);
  	  // For example, "GET /" splits into the single token "GET ", so it is rejected.
  	  if (newRule._tokens.size() < 2) return null;  // rule has nothing but the verb
  	  for (UrlToken token : newRule._tokens)
  	  {
  		  // One invalid token rejects the whole rule.
  		  if (!token.validate()) return null;
  	  }
  	  return newRule;
    }
     
    static public boolean basicValidation(boolean isRule, String url)
    {
     	url = url.toUpperCase();
  	  	boolean foundit = false;
  	  	for (int i = 0; i < HTTPVERBS.length; i++)
  	  	{
  	  		if (url.startsWith(HTTPVERBS[i]))
  	  		{
  	  			foundit = true;
  	  			break;
  	  		}
  	  	}
  	  	if (!foundit) return false;
  	  	// With no space, indexOf gives -1 and the scan starts at index 0, which holds a verb
  	  	// letter, so the slash check fails. For "GET   /a" the extra spaces are skipped and the
  	  	// scan stops on the slash.
  	  	int posres = url.indexOf(" ");
  	  	char startChr = 0;
  	  	for (posres++; posres < url.length(); posres++)
  	  	{
  	  		startChr = url.charAt(posres);
  	  		if (startChr != ' ') break;
  	  	}
   	  	if (startChr != '/') return false;
   	  	
  	  	String resource = url.substring(posres);
  	  	// Order matters: only the first two entries are allowed in rules, because rules start the
  	  	// scan at index 2.
  	  	String[] BADCHRS = new String[]{"{", "}", "[", "]", "\\" , " "};
  	  	int starti = isRule ? 2 : 0;  // skip over {/} for rules.
  	  	for (int i = starti; i < BADCHRS.length; i++)
  	  	{
  	  		if (resource.contains(BADCHRS[i])) return false;
  	  	}
        return true;
    }
    
    public void createMatchedUrlsList()
    {
    	if (_matchedUrls == null)
    	{
    		_matchedUrls = new ArrayList<>();
    	}
    }
    
    public void print(String caption)
    {
    	_logger.debug(caption + ": ");
    	print(true);
    }
    
    /**
     * If the tokens print as GET, orders and 12, the result is "GET /orders/12/". The path always
     * ends with a slash, and an empty token list gives an empty string.
     */
    public String getUrl()
    {
    	StringBuffer url = new StringBuffer();
    	if (_tokens.size() > 0)
		{
			url.append(_tokens.get(0) + " ");
			for (int i = 1; i < _tokens.size(); i++)
			{
				url.append("/" + _tokens.get(i));
			}
			url.append("/");
		}
    	return url.toString();
    }
    
    public void print(boolean verbose)
    {
    	_logger.debug(getUrl());
		if (verbose)
		{
			int i=0;
			if (_paramNames != null)
			{
				for (Map.Entry<String, String> entry : _paramNames.entrySet())
				{
					_logger.debug("arg [" + (i++) + "] " + entry.getKey() + " = " + entry.getValue());
				}
			}
			if ((_matchedUrls != null) && (_matchedUrls.size() > 0))
			{
				_logger.debug("\nMatching raw urls:");
				for (RestUrl url : _matchedUrls)
				{
					_logger.debug("   " + url.getUrl());
				}
				_logger.debug("");
			}
		}
    }
    
    public static String cleanUpUrl(String url)
    {
    	if (url == null) return "";
  	  // remove protocol and host
  	  url = url.replaceFirst("http.*://.*?/", "/");
  	  // remove HTTPVERSION if present
  	  url = url.replaceAll(" HTTP/[0-9]\\.[0-9] *$", "");
  	  // remove query string (if present)
        int posQ = url.indexOf("?");
        // The fragment marker is searched for only when there is no question mark.
        if (posQ == -1)  posQ = url.indexOf("#");
        if (posQ != -1) url = url.substring(0, posQ);
        return url.trim();	
    }
    
    /**
     * Called on the URL the candidate rule came from; only rule is changed. Each differing token
     * becomes parameter 0, and renumberParams fixes the numbers afterwards. URLs of another
     * length, or that differ before the start position, leave the rule untouched.
     */
    public void match(RestUrl rule, RestUrl url)
    {
  	  if (rule == null || url == null) return;
  	  if (_logger.isDebugEnabled())
  	  {
  		  _logger.debug("\ncomparing: " + this.getUrl());
  		  _logger.debug("with:      " + url.getUrl());
  	  }
  	  // size must match
  	  if (url._tokens.size() != _tokens.size()) 
  	  { 
  		  _logger.debug("size mismatch"); 
  		  return;  
  	  }
  	  // base and command must match
  	  for (int i = 0; (i <_startPosition) && (i <_tokens.size()); i++)
  	  {
  		  if (!url._tokens.get(i).equals(_tokens.get(i))) 
  		  { 
  			  _logger.debug("cmd or base resource mismatch");
  			  return;
  		  }
  	  }
  	  // tokens which have changed significantly are probably "variable data"
  	  for (int i = _startPosition; i < _tokens.size(); i++)
  	  {
  		  UrlToken token = _tokens.get(i);
  		  if (token.hasChangedSignificantly(url._tokens.get(i)))
  		  {
  			  rule.changeToParameter(i, 0);  // temporarily mark as parameter (will be renumbered later)
  			  rule._isRule = true;
  		  }
  	  }
    }
    
    /**
     * Works on a copy, so this URL stays raw. Tokens from the start position on for which isString
     * is false become parameters and mark the copy as a rule; otherwise the copy stays unmarked
     * until match marks it.
     */
    public RestUrl generateCandidateRule()
    {
  	  RestUrl rule = new RestUrl(this);
  	  for (int i = _startPosition; i < _tokens.size(); i++)
  	  {
  		  UrlToken token = rule._tokens.get(i);
  		  if (!token.isString())
  		  {
  			  token.changeToParameter(0);
  			  rule.setRule();
  		  }
  	  }
  	  return rule;
    }
    
    /**
     * Numbers parameters left to right from 0. For example, parameters at positions 2 and 4 become
     * 0 and 1.
     */
    public void renumberParams()
    {
  	  int paramno = 0;
  	  for (UrlToken token : _tokens)
  	  {
  		  if (token.isParam())
  		  {
  			  token.changeToParameter(paramno++);
  		  }
  	  }
    }
    
    @Override
    public boolean equals(Object o) 
    {
        if (o == this) return true;
        if (!(o instanceof RestUrl)) return false;
        RestUrl url = (RestUrl) o;
        // Two empty token lists are never equal unless they are the same object.
        if ((url._tokens.size() != _tokens.size()) || (_tokens.size() == 0)) return false; 
        for (int i = 0; i < _tokens.size(); i++)
        {
      	  UrlToken token1 = _tokens.get(i);
      	  UrlToken token2 = url._tokens.get(i);
      	  if (!token1.equals(token2))
      	  {
      		  return false;
      	  }
        }
        return true;
    }
    
    public int myhashCode() 
    {
        final int prime = 31;
        return prime + _tokens.hashCode();
    }
    
    /**
     * Uses only the token list, as equals does; the rule flag and matched URLs are ignored by
     * both.
     */
    @Override
	public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((_tokens == null) ? 0 : _tokens.hashCode());
        return result;
    }
    
    /**
     * The url's own matched URLs are added too, so merging a URL into a rule carries its matches
     * one level along.
     */
    public void addMatchedUrl(RestUrl url)
    {
  	  if (url != null)
  	  {
  		  createMatchedUrlsList();
  		  _matchedUrls.add(url);
  		  if (url._matchedUrls != null)
  		  {
  			  _matchedUrls.addAll(url._matchedUrls);
  		  }
  	  }
    }
    
    /**
     * Never returns null; the live list is returned, so a caller's changes to it change this
     * object.
     */
    public ArrayList<RestUrl> getMatchedUrls()
    {
  	  createMatchedUrlsList();
  	   return _matchedUrls;
    }
    
    private String changeToParameter(int index, int pn)
    {
  	  return _tokens.get(index).changeToParameter(pn);
    }
    
    public boolean isRule()
    {
  	  return _isRule;
    }
    
    public void setRule()
    {
  	  _isRule = true;
    }
    
    /**
     * Unlike match, every token including the verb must pass UrlToken.matches, and the lengths
     * must be equal.
     */
    public boolean matchesUrl(RestUrl url)
    {
  	  if (_logger.isDebugEnabled())
  	  {
  		  _logger.debug("Matching: " + url.getUrl());
  		  _logger.debug("to:       " + this.getUrl());
  	  }
  	  // size must match
  	  if (_tokens.size() != url._tokens.size())
  	  {
  		  _logger.debug("different sizes");
  		  return false;
  	  }
  	  // All tokens must also match
  	  for (int i = 0; i < _tokens.size(); i++)
  	  {
  		  UrlToken token = _tokens.get(i);
  		  if (!token.matches(url._tokens.get(i)))
  		  {
  			  _logger.debug("token mismatch: " + token + " vs " + url._tokens.get(i));
  			  return false;
  		  }
  	  }
  	  _logger.debug("match found");
  	  return true;
    }
    
    /**
     * Needs url to have at least as many tokens as this, as after a successful matchesUrl. Group
     * j+1 goes to parameter name j because group 0 is the whole match; a token whose pattern fails
     * keeps its earlier values.
     */
    public void resolveTokensFrom(RestUrl url)
	{
		for (int i = 0; i < _tokens.size(); i++)
		{
			UrlToken tok = _tokens.get(i);
			if (tok.isParam())
			{
				Matcher matcher = tok.getParamPattern().matcher(url.getTokens().get(i).getToken());
				if (matcher.matches())
				{
					for (int j = 0; j < matcher.groupCount(); j++)
					{
						 tok.getParamNames().get(j).setValue(matcher.group(j+1)); 
					}
				}
			}
		}
	}
    
    /**
     * Dropping the list rather than only emptying it means getMatchedUrls or addMatchedUrl later
     * create a fresh one.
     */
    public void clearMatchedUrls()
    {
  	  if (_matchedUrls != null)
  	  {
  		  _matchedUrls.clear();
  		  _matchedUrls = null;
  	  }
    }
    
    /**
     * Zero or a negative value falls back to the default from Rules; resetConfig passes 0 to get
     * exactly that.
     */
    public static void setStartPosition(int pos)
    {
    	_startPosition = (pos > 0) ? pos : Rules.getRestRuleStartPosition();
    }
    
	public static int getStartPosition()
    {
	    return _startPosition;
    }

	public void reset()
	{
		for (UrlToken token : _tokens)
		{
			token.reset();
		}
	}

	/**
	 * Built once from the tokens' current values and then cached, so resolveTokensFrom has to run
	 * before the first call for resolved values to appear.
	 */
	public HashMap<String, String> getParameterList()
	{
	    if (_paramNames == null)
	    {
	    	_paramNames = new HashMap<String, String>();
	    	for (UrlToken token : _tokens)
	    	{
	    		if (token.isParam())
	    		{
	    	 		_paramNames.putAll(token.getParameterValues());
	    		}
	    	}
	    }
		return _paramNames;
	}
	
	public ArrayList<UrlToken> getTokens()
	{
		return _tokens;
	}
	
	@Override
	public String toString() 
	{
		return getUrl();
	}

	public static void resetConfig()
	{
		setStartPosition(0);
	}
	
	@Override
	public int compareTo(RestUrl rule) 
	{
		// First priority: HTTP Verb   ("POST" > "GET")
		// Second priority: literals win over parameters, earlier tokens weigh more

		int verb1 = getHttpVerbPosition(this);
		int verb2 = getHttpVerbPosition(rule);	
		if (verb1 < verb2) return -1;
		if (verb1 > verb2) return 1;
		// Rules of different lengths, or with different literals at the same position, compare as
		// equal, so the stable Collections.sort keeps their existing order.
		if (_tokens.size() != rule._tokens.size())
		{
			return 0; 
		}
		// Starts at 1 because the verb was compared above.
		for (int i = 1; i < _tokens.size(); i++)
		{
			UrlToken token1 = _tokens.get(i);
			UrlToken token2 = rule._tokens.get(i);
			if (!token1.isParam() && !token2.isParam() && !token1.equals(token2)) return 0;
		}
		int score1 = getTokenScore(this);
		int score2 = getTokenScore(rule);	
		if (score1 > score2) return -1;
		if (score1 < score2) return 1;
		return 0;
	}

	/**
	 * Unknown verb text returns -1, which sorts before GET.
	 */
	private int getHttpVerbPosition(RestUrl rule)
	{
		String verb = rule._tokens.get(0).toString();
		for (int i = 0; i < HTTPVERBS.length; i++)
		{
			if (verb.equals(HTTPVERBS[i])) return i;
		}
		return -1;
	}

	private int getTokenScore(RestUrl rule)
	{
		int score = 0;
		// Position 1 weighs 2^(size-2), and each later position weighs half the one before, so an
		// earlier literal outweighs all later ones together. Example: GET, orders, param scores
		// 2+0=2, while GET, param, items scores 0+1=1, so the first rule sorts first.
		int powerof2 = 1 << (rule._tokens.size()-2);
		for (int i = 1; i < rule._tokens.size(); i++)
		{
			if (!rule._tokens.get(i).isParam()) score += powerof2;
			powerof2 /= 2;
		}
		_logger.debug("rule: " + rule.getUrl() + " score: " + score);
		return score;
	}
}
