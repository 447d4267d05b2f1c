package com.obvelor.lisa.utils;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

public final class XPathValidator
{

	/**
	 * Returns <code>true</code> if the passed in XPath statement
	 * passes basic valdiation, <code>false</code> otherwise.
	 * 
	 * @param val the XPath to validate
	 * @return boolean as described above
	 */
	public static boolean validate(String val)
	{
		// This only checks that the expression compiles; namespace prefixes and variables are not
		// resolved against any context.
		boolean isXPathValid = true;

		// A new factory is created on each call, so no XPath object is shared between threads.
		XPathFactory xPathfactory = XPathFactory.newInstance();
		XPath xpath = xPathfactory.newXPath();

		try
		{
			xpath.compile(val);
		}
		catch (XPathExpressionException xee)
		{
			isXPathValid = false;
		}

		return isXPathValid;
	}
}
