package com.obvelor.lisa.utils.dateutils;

import com.obvelor.util.text.RegexUtil;

import java.util.regex.Pattern;

/**
 * Pairs a date format with its regex; the regex is compiled once, case-insensitively, so month
 * names match in any case.
 */
public class DateFormatInfo
{
	private final String datePattern;
	private final String dateRegEx;
	private final Pattern compiledPattern;
	
	public DateFormatInfo(String datePattern, String dateRegEx)
	{
		this.datePattern = datePattern;
		this.dateRegEx = dateRegEx;
		this.compiledPattern = RegexUtil.getPattern(dateRegEx, Pattern.CASE_INSENSITIVE);
	}
		
	public String getDatePattern()
	{
		return datePattern;
	}
	
	public String getDateRegEx()
	{
		return dateRegEx;
	}
	
	@Override
	public String toString() 
	{
		return datePattern;
	}
	
	public Pattern getCompiledPattern()
	{
		return compiledPattern;
	}
}
