package com.obvelor.lisa.utils.dateutils;

import com.obvelor.lisa.test.Environment;
import com.obvelor.util.DateUtils;
import com.obvelor.util.text.RegexUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DateChecker
{	
	// Logger
	protected static Log cat = LogFactory.getLog("com.obvelor.util.DateChecker");
	private static Properties dateProperties;
	private static ArrayList<String> datePriorityOrder = new ArrayList<String>();
	private static Map<String,String> patternToRegexMap = new LinkedHashMap<String,String>();
	private static ArrayList<DateFormatInfo> validDateRegExInfo;

	/**
	 * Runs once at class load; if the properties file is missing or empty, the lookup tables stay
	 * empty and validDateRegExInfo stays null, so isDate and getMatchingDateFormatInfo then throw
	 * NullPointerException.
	 */
	static
	{
		String file = Environment.getLisaHomeFile("datePatterns.properties");
		dateProperties = new Properties();
		FileInputStream fs = null;
		try
		{
			fs = new FileInputStream(file);
			dateProperties.load(fs);

		} 
		catch (FileNotFoundException e1) 
		{
			cat.error("Could not find the file datePatterns.properties. ", e1);
		} 
		catch (IOException e) 
		{
			cat.error("Could not load file datePatterns.properties ", e);
		} 
		finally
		{
			try {
				if ( fs != null)
				{
					fs.close();
				}
			} catch (IOException e) {
				cat.error("Could not close FileInputStream ", e);
			}
		}
		// The tables are built only from a loaded file, since every later step reads keys from
		// dateProperties.
		if(dateProperties.size() > 0)
		{
			createPatternToRegexMap();
			createDatePriorityOrderList();
			validDateRegExInfo = getAllValidDatesPatternAndRegEx();
		}
	}

	/**
	 * Keys are the format tokens and values their regex fragments; the LinkedHashMap keeps
	 * insertion order, which is the order replacements are applied in
	 * getAllValidDatesPatternAndRegEx.
	 */
	private static void createPatternToRegexMap()
	{
		//The order in which these are placed here will determine the order they are processed. First in, first out
		patternToRegexMap.put(dateProperties.getProperty("ddmmmformat"), dateProperties.getProperty("ddmmmregEx"));
		patternToRegexMap.put(dateProperties.getProperty("mmmddformat"), dateProperties.getProperty("mmmddregEx"));
		patternToRegexMap.put(dateProperties.getProperty("dayformat"), dateProperties.getProperty("dayregex"));
		patternToRegexMap.put(dateProperties.getProperty("monthalphaformat"), dateProperties.getProperty("monthalpharegex"));
		patternToRegexMap.put(dateProperties.getProperty("monthnumberformat"), dateProperties.getProperty("monthnumberregex"));
		patternToRegexMap.put(dateProperties.getProperty("yearlongformat"), dateProperties.getProperty("yearlongregex"));
		patternToRegexMap.put(dateProperties.getProperty("yearshortformat"), dateProperties.getProperty("yearshortregex"));
		patternToRegexMap.put(dateProperties.getProperty("timeformat"), dateProperties.getProperty("timeregex"));
	}

	/**
	 * Splits the "priorityorder" property on '&' into formats in priority order, so earlier
	 * formats win when a value matches several; a missing property throws NullPointerException
	 * here.
	 */
	private static void createDatePriorityOrderList()
	{
		String pOrder = dateProperties.getProperty("priorityorder").toString();
		StringTokenizer strT = new StringTokenizer(pOrder, "&");
		while(strT.hasMoreTokens())
		{
			String format = strT.nextToken();
			datePriorityOrder.add(format);
		}		
	}


	/**
	 * Returns true on the first regex that matches the whole value, because String.matches anchors
	 * at both ends.
	 */
	public static boolean isDate(String value)
	{
		Iterator<DateFormatInfo> listIter = validDateRegExInfo.iterator();
		while(listIter.hasNext())
		{
			DateFormatInfo formatInfo = listIter.next();
			if(value.matches(formatInfo.getDateRegEx()))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the first format in priority order whose compiled pattern matches, or null when none
	 * does.
	 */
	public static DateFormatInfo getMatchingDateFormatInfo(String value)
	{
		Iterator<DateFormatInfo> listIter = validDateRegExInfo.iterator();
		while(listIter.hasNext())
		{
			DateFormatInfo formatInfo = listIter.next();
			Pattern pattern = formatInfo.getCompiledPattern();
			if(RegexUtil.isMatch(pattern, value))
			{
				return formatInfo;
			}
		}
		return null;
	}

	/**
	 * Builds the list only once: after the static block sets validDateRegExInfo, later calls
	 * return that same list.
	 */
	public static ArrayList<DateFormatInfo> getAllValidDatesPatternAndRegEx()
	{
		if((validDateRegExInfo != null) && (validDateRegExInfo.size() > 0))
		{
			return validDateRegExInfo; 
		}
		
		ArrayList<DateFormatInfo> list = new ArrayList<DateFormatInfo>();
		char[] dateSeparators = dateProperties.getProperty("seperators").toCharArray();
		Iterator<String> iter = datePriorityOrder.iterator();
		while(iter.hasNext())
		{
			//get the string from the properties for a particular pattern and 
			// replace the pattern with the real regex using the patternToregex map
			String datePriorityFormat = iter.next();
			String patternString = new String(datePriorityFormat);
			String regExString = new String(datePriorityFormat);
			
			// When the time token follows a space, the space is removed before tokens are turned
			// into regex; the pattern string keeps it. A time token at index 0 would make
			// charAt(-1) throw.
			int indexTime = regExString.indexOf(dateProperties.getProperty("timeformat"));
			if(indexTime > -1)
			{
				if(regExString.charAt(indexTime-1) == ' ')
				{
					StringBuffer strBuf = new StringBuffer(regExString);
					strBuf.delete(indexTime-1, indexTime);
					regExString = strBuf.toString();
				}				
			}
			
			// Each token is replaced in map order, so a token that occurs inside another must come
			// after the longer one, or it will rewrite part of it first.
			Set<String> patterns = patternToRegexMap.keySet();
			for (String pattern : patterns)
			{
				if(regExString.contains(pattern))
				{					
					regExString = regExString.replace(pattern, patternToRegexMap.get(pattern));
				}							
			}
			
			// A '*' stands for any separator: one entry is made per character in "seperators", for
			// example "dd*MM" with "-/" gives "dd-MM" and "dd/MM".
			if(datePriorityFormat.indexOf('*') != -1)
			{
				//Handle *				
				for(char c : dateSeparators)
				{
					String pattern = patternString.replace('*', c);
					// The separator goes in a character class so that '.' or other regex
					// metacharacters match literally.
					String regEx = regExString.replace("*", "["+c+"]");
					// Word boundaries let the regex match a date inside longer text without
					// splitting a number.
					regEx = "\\b"+regEx+"\\b";
					list.add (new DateFormatInfo(pattern, regEx));
				}				
				
			}
			else
			{
				String regEx = "\\b"+regExString+"\\b";
				list.add (new DateFormatInfo(patternString, regEx));
			}
		}
		return list;
	}

	/**
	 * Strict parsing rejects out-of-range fields such as a 13th month; the parse error is logged
	 * and thrown again.
	 */
	public static int getDeltaFromCurrentDate(String inputDate, String pattern) throws ParseException
	{
		GregorianCalendar cal1 = new GregorianCalendar();
		GregorianCalendar cal2 = new GregorianCalendar();
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(pattern);		 		 
			sdf.setLenient(false);
			Date date2 = sdf.parse(inputDate);
			cal1.setTime(date2);
			cal2.setTime(new Date());			
			return DateUtils.dateDiffDays(cal1, cal2);			
		} catch (ParseException e) {
			cat.error("Could not parse date " + inputDate, e);
			throw e;
		}		
	}
	
	/**
	 * Same as getDeltaFromCurrentDate, but measured from fromDate instead of the current time.
	 */
	public static int getDeltaFromDate(String inputDate, String pattern,Date fromDate) throws ParseException
	{
		GregorianCalendar cal1 = new GregorianCalendar();
		GregorianCalendar cal2 = new GregorianCalendar();
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(pattern);		 		 
			sdf.setLenient(false);
			Date date2 = sdf.parse(inputDate);
			cal1.setTime(date2);
			cal2.setTime(fromDate);			
			return DateUtils.dateDiffDays(cal1, cal2);			
		} catch (ParseException e) {
			cat.error("Could not parse date " + inputDate, e);
			throw e;
		}		
	}


	/**
	 * Returns null instead of throwing when the string does not parse strictly.
	 */
	public static Date getDateFromString(String dateString, String datePattern)
	{
		SimpleDateFormat sdf = new SimpleDateFormat(datePattern);	
		sdf.setLenient(false);
		Date date = null;
		try 
		{
			date = sdf.parse(dateString);
		} 
		catch (ParseException e) 
		{
			cat.error("Error parsing the date." , e);
		}
		return date;
	}

	/**
	 * Compiles regEx on every call and reports whether it occurs anywhere in content,
	 * case-insensitively.
	 */
	public static boolean hasMatch(String content, String regEx)
	{
		Pattern p = Pattern.compile(regEx, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.UNICODE_CASE);
		boolean theEnd = false;
		Matcher m = p.matcher(content);					
		if (!theEnd)
		{
			theEnd = !m.find();
			System.out.println("Match found = " + !theEnd );
			return !theEnd;
		}
		return false;
	}

	public static void main(String[] args) {}
}
