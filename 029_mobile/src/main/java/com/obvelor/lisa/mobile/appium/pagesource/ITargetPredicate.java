package com.obvelor.lisa.mobile.appium.pagesource;

import com.obvelor.lisa.mobile.appium.ScreenXml;

import org.w3c.dom.Element;

/**
 * Interface for target predicate implementations.
 */
public interface ITargetPredicate
{
	/**
	 * Whether the target should be accepted.
	 */
	boolean accept(ScreenXml screenXml,
				   Element target);
}
