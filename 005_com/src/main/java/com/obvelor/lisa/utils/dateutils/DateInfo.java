package com.obvelor.lisa.utils.dateutils;

import com.obvelor.util.DateUtils;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Holds a date string and, once set, its format and parsed Date.
 */
public class DateInfo 
{
	private String dateValue;
	private String datePattern;
	private Date date;
	
	public DateInfo(String dateValue)
	{
		this.dateValue = dateValue;
	}
	
	public String getDatePattern() 
	{
		return datePattern;
	}
	
	public void setDatePattern(String datePattern)
	{
		this.datePattern = datePattern;
	}
	
	public Date getDate() 
	{
		return date;
	}
	
	public void setDate(Date date)
	{
		this.date = date;
	}
	
	public String getDateValue() 
	{
		return dateValue;
	}
	
	/**
	 * date must be set first, or setTime throws NullPointerException.
	 */
	public int getDeltaFromCurrentDate()
	{
		GregorianCalendar cal1 = new GregorianCalendar();
		GregorianCalendar cal2 = new GregorianCalendar();
		cal1.setTime(date);
		cal2.setTime(new Date());			
		return DateUtils.dateDiffDays(cal1, cal2);
	}
}
