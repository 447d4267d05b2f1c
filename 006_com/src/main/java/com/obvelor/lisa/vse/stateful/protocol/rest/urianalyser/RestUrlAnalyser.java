package com.obvelor.lisa.vse.stateful.protocol.rest.urianalyser;

import com.obvelor.lisa.annotations.NonNls;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestUrlAnalyser 
{
    @NonNls
    public static final String copyrightNotice = "Copyright 2014 Example Software Ltd.  All rights reserved";
  
    private static final Logger _logger = LoggerFactory.getLogger(RestUrlAnalyser.class);
    
    private RestUrls _urls = new RestUrls();
    private RestUrls _rules = new RestUrls();
    private boolean _hasGeneratedRules = false;
    

    public void add(String url)
    {
  	  _urls.add(url);
    }
    
    /**
     * With no raw urls but some rules, the existing rules, which may be hand-made, are returned
     * unchanged.
     */
    public RestUrls generateRules()
    {
  	  if ((_urls.size() == 0) && (_rules.size() > 0))
  	  {
  		  // no raw urls, keep the existing rules
  		  return _rules;
  	  }
  	  // Rebuilds from scratch: earlier rules are dropped and token state in the raw urls is reset.
  	  resetRules();
  	  _hasGeneratedRules = true;
  	  for (int i = 0; i < _urls.getUrls().size(); i++)
  	  {
  		  RestUrl cururl = _urls.getUrls().get(i);

  		  if (_logger.isDebugEnabled())
  		  {
  			  _logger.debug("processing: " + cururl.getUrl() + "\n");
  		  }
  		  
  		  // does the current url match an existing rule?
  		  RestUrl rule = _rules.getMatchingRule(cururl);
  		  if (rule == null)   // no it does not
  		  {
  			  _logger.debug("did not match any existing rules");
  			  // generates rule based upon this url
  			  rule = cururl.generateCandidateRule();
  			  if (_logger.isDebugEnabled())
  			  {
  				  _logger.debug("created candidate rule: " + rule.getUrl()); 
  			  }
  			  // analyse other urls to find other that differ in only parameters
  			  for (int j = i+1; j < _urls.getUrls().size(); j++){
  		  		  cururl.match(rule, _urls.getUrls().get(j));
  		  	  }
  		  	  // number the parameters in the candidate rule.
  			  rule.renumberParams();
  			  // all matching urls + this url now matches the candidate rule.
  			  _rules.addRule(rule, cururl);
  		  }
  	  }
  	  _rules.sort();
  	  return _rules;
    }
    
    /* 
     * Returns existing rules if they are up to date, otherwise generates rules
     * before returning them.
     */
    
    public RestUrls getRules()
    {
    	// Regenerates when the rules are not newer than the raw urls. This includes both
    	// timestamps being 0, and the state after resetRules has reset the url timestamp.
    	if (_rules.getTimeStamp() <= _urls.getTimeStamp())
  	  	{
    		generateRules();
  	  	}
    	return _rules;
    }

    /* 
     * Does not regenerate rules.
     */
    
    public RestUrls getRulesNoGen()
    {
    	return _rules;
    }
    
    public void resetRules()
    {
  	  _hasGeneratedRules = false;
  	  if (_rules.size() > 0)
  	  {
  		  _rules = new RestUrls();
  		  _urls.reset();
  	  }
    }

    /**
     * Replaces the lists instead of clearing them, so RestUrls objects handed out earlier keep
     * their contents.
     */
    public void clear()
    {
    	if (_rules.size() > 0)
		{
			_rules = new RestUrls();
		}
		if (_urls.size() > 0)
		{
			_urls = new RestUrls();
		}
		_hasGeneratedRules = false;
    }

	public static void resetConfig()
	{
		UrlToken.resetConfig();
		RestUrl.resetConfig();
	}

	// returns the rule that matches the url
	public RestUrl getMatchingRule(String url)
	{
		getRules();  // update rules if required
		return _rules.getMatchingRule(url);
	}
	
	// returns the ruleString that matches the url
	public String getMatchingRuleString(String url)
	{
		RestUrl rule = getMatchingRule(url);
		return (rule == null) ? "" : rule.getUrl();
	}
	
	public boolean addRule(String rule)
	{
		return _rules.addRule(rule);
	}

	public void deleteRule(String rule)
	{
		_rules.deleteRule(rule);
	}
	
	public boolean updateRule(String oldRule, String newRule)
	{
		return _rules.updateRule(oldRule, newRule);
	}
	
	public static void setMaxChanges(int mxc)
	{
		UrlToken.setMaxChanges(mxc);
	}
	
	public static int getMaxChanges()
	{
		return UrlToken.getMaxChanges();
	}

	public static void setStartPosition(int pos)
	{
		RestUrl.setStartPosition(pos);
	}
	
	public static int getStartPosition()
    {
	    return RestUrl.getStartPosition();
    }

	public int sizeRawUrlList()
    {
	    return _urls.size();
    }

	public static boolean setIdPattern(String pattern)
	{
		return UrlToken.setIdPattern(pattern);
	}

	public static String getIdPattern()
	{
		return UrlToken.getIdPattern();
	}

	public boolean hasGeneratedRules()
    {
	    return _hasGeneratedRules;
    }
	
	public static String getParameterBaseName()
	{
		return UrlToken.getParameterBaseName();
	}

	public static boolean setParameterBaseName(String name)
	{
		return UrlToken.setParameterBaseName(name);
	}

	public boolean moveUp(int index)
    {
	    return _rules.moveUp(index);
    }

	public boolean moveDown(int index)
    {
	    return _rules.moveDown(index);
    }
	
    public void printRules(String caption) 
    {
	    _rules.print(caption, false);
    }

	public boolean gotRawUrls()
    {
	    return _urls.size() > 0;
    }

	public boolean gotRules()
	{
		return _rules.size() > 0;
	}

	/**
	 * Rebuilds from the url strings, so the tokens here are separate from those in analyzer.
	 */
	public void updateRawUrlsFromAnalyzer(RestUrlAnalyser analyzer)
	{
		_urls = new RestUrls();
		for (RestUrl url : analyzer._urls.getUrls())
		{
			_urls.add(url.getUrl());
		}
	}
}
