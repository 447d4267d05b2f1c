/*
 * Holds an ordered list of RestUrl objects, used either as raw URLs or as rules, and stamps it
 * with the clock on each change so callers can tell which list changed last. String input is
 * parsed through RestUrl.createUrl or createRule, and anything invalid is dropped. Rule lookup
 * returns the first rule in list order that matches, so sort, moveUp and moveDown decide which of
 * several matching rules wins.
 */
package com.obvelor.lisa.vse.stateful.protocol.rest.urianalyser;

import com.obvelor.lisa.annotations.NonNls;

import java.util.ArrayList;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestUrls 
{
    @NonNls
    public static final String copyrightNotice = "Copyright 2014 Example Software Ltd.  All rights reserved";
  
    private static final Logger _logger = LoggerFactory.getLogger(RestUrls.class);

    private ArrayList<RestUrl> _urls = new ArrayList<>();
    /**
     * Milliseconds from System.currentTimeMillis; 0 means nothing has changed since creation or
     * the last reset.
     */
    private long _timeStamp = 0;
    
	/**
	 * Null or invalid text parses to null, which the overload below skips without error.
	 */
	public void add(String url)
	{
		RestUrl newUrl = RestUrl.createUrl(url);
		add(newUrl);
	}

	public void add(RestUrl rule)
	{
		synchronized(_urls) {
			if (rule != null)
			{
				_urls.add(rule);
				setTimeStamp();
			}
		}
	}

	public boolean addRule(String url)
  	{
  	  RestUrl rule = RestUrl.createRule(url);
  	  if (rule == null) 
  	  { 
  		_logger.info("RestUrls.addRule: rejected invalid rule: " + url);
  		return false; 
  	  }
  	  return addRule(rule, null);
  	}
	
	/**
	 * Duplicates are found by RestUrl.equals, which looks only at tokens. A duplicate is not
	 * added; instead the existing rule gains matchingUrl and false is returned. matchingUrl may be
	 * null, which addMatchedUrl ignores.
	 */
	public boolean addRule(RestUrl rule, RestUrl matchingUrl)
	{
	   boolean rc = true;
 	  
 	   if (_logger.isDebugEnabled())
 	   {
 		   _logger.debug("\nadding rule to list: " + rule.getUrl());
 	   }

 	   // check for duplicates
 	   RestUrl existingRule = find(rule);
 	   if (existingRule == null)
 	   {
 		   rule.addMatchedUrl(matchingUrl);
 		   rule.setRule();
 		   _urls.add(rule);
 		   setTimeStamp();
 		   // Appends without reordering the existing rules, so a user-chosen or saved order is kept.
 	   }
 	   else
 	   {
 		   _logger.debug("rule is already in list");
 		   // add the match
 		   existingRule.addMatchedUrl(matchingUrl);
 		   rc = false;
 	   }
 	   return rc;
	}

	/**
	 * Removes the first entry equal to the parsed rule; the stamp changes only when something was
	 * removed.
	 */
	public void deleteRule(String rule)
	{
		RestUrl newRule = RestUrl.createRule(rule);
		if (newRule == null || !_urls.remove(newRule))
		{
			_logger.info("rule not found or could not be removed: " + rule);
		}
		else
		{
			setTimeStamp();
		}
	}
	
	public void sort()
	{
		if (_urls.size() < 2) return;
		print("before", false);
		Collections.sort(_urls);
		print("after", false);
	}
	
	/**
	 * Returns true without any change when both strings parse to the same rule, and false when
	 * either fails to parse or the new rule already exists. Otherwise the new rule replaces the
	 * old one at the same position, or is appended when the old one is absent.
	 */
	public boolean updateRule(String oldRule, String newRule)
	{
		RestUrl theOldRule = RestUrl.createRule(oldRule);
		RestUrl theNewRule = RestUrl.createRule(newRule);
		if (theOldRule == null || theNewRule == null)
		{
			return false;
		}
		if (theOldRule.equals(theNewRule)) 
		{
			return true;
		}
		if (findIndexOf(theNewRule) != -1)
		{
			return false;
		}
		int index = findIndexOf(theOldRule);
		if (index != -1)
		{
			_urls.set(index, theNewRule);
			setTimeStamp();
			return true;
		}
		return addRule(theNewRule, null);
	}

	public ArrayList<RestUrl> getUrls()
	{
		return _urls;
	}

	public RestUrl find(RestUrl url)
	{
		int index = findIndexOf(url);
		if (index != -1) 
		{
			return _urls.get(index);
		}
		return null;
	}
	
	/**
	 * Linear scan by equals; the first equal entry wins.
	 */
	public int findIndexOf(RestUrl url)
	{
		for (int i = 0; i < _urls.size(); i++)
		{
			if (_urls.get(i).equals(url))
			{
				return i;
			}
		}
		return -1;
	}

	public void print(String caption, boolean verbose)
    {
		_logger.debug("\n====== " + caption + ": no. of urls/rules: " + _urls.size() + " ====== \n");
		if (_urls.size() == 0)
		{
			_logger.debug("(no rules)");
		}
		else
		{
			for (RestUrl url : _urls)
			{
				url.print(verbose);
			}
		}
    }

	/**
	 * Checks rules in list order and returns the first that matches.
	 */
	RestUrl getMatchingRule(RestUrl cururl)
    {
		for (RestUrl rule : _urls)
		{
			if (rule.matchesUrl(cururl)) 
			{
				_logger.debug("matched existing rule: " + rule.getUrl());
				return rule;
			}
		}
		_logger.debug("did not match any rule: " + cururl.getUrl());
		return null;
    }

	/**
	 * Resolves parameters on a copy, so values from this request never touch the stored rule, and
	 * the copy's matched list holds only the request.
	 */
	public RestUrl getMatchingRule(String url)
	{
  	  _logger.debug("matching rules to: " + url);
  	  RestUrl theUrl = RestUrl.createUrl(url);
  	  if (theUrl == null){
  		  return null;
  	  }
  	  RestUrl matchingRule = getMatchingRule(theUrl);
  	  if (matchingRule != null)
  	  {
  		  matchingRule = new RestUrl(matchingRule);
  		  matchingRule.resolveTokensFrom(theUrl);
  		  matchingRule.clearMatchedUrls();
  		  matchingRule.addMatchedUrl(theUrl);
  	  }
  	  return matchingRule;
	}

	public int size()
    {
	    return _urls.size();
    }

	/**
	 * Also sets the stamp back to 0, the value of an unchanged list.
	 */
	public void reset()
    {
		for (RestUrl url : _urls)
		{
			url.reset();
		}
		_timeStamp = 0;
    }

	public RestUrl get(int i)
    {
	    return _urls.get(i);
    }

	/**
	 * Valid indices run from 1 to size-1. For example, with 3 entries moveUp(0) returns false and
	 * moveUp(2) swaps entries 1 and 2.
	 */
	public boolean moveUp(int index)
	{
		if ((index >= 1) && (index <= _urls.size()-1))
		{
			_urls.add(index-1, _urls.remove(index));
			setTimeStamp();
			return true;
		}
		return false;
	}

	/**
	 * Valid indices run from 0 to size-2, so the last entry cannot move down.
	 */
	public boolean moveDown(int index)
	{
		if ((index >= 0) && (index <= _urls.size()-2))
		{
			_urls.add(index+1, _urls.remove(index));
			setTimeStamp();
			return true;
		}
		return false;
	}

	/**
	 * Two changes within the same millisecond get the same stamp.
	 */
	private void setTimeStamp()
    {
	    _timeStamp = System.currentTimeMillis();
    }
	
	public long getTimeStamp()
    {
	    return _timeStamp;
    }
}
