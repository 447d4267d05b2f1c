package com.obvelor.lisa.mobile.appium.pagesource;

/**
 * Page source XML dialects.
 */
public enum PageSourceDialect
{
	/**
	 * One constant per translator dialect returned by getDialect.
	 */
	Android, iOS ,Perfecto, HTML, SelendroidNative
}
