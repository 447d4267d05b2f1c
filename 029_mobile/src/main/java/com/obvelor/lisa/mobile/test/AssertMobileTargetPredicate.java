/*
 * Runs a mobile assertion that polls the active session until an element found by the stored query
 * exists and then satisfies the configured predicate, failing once the timeout is used up.
 * initialize reads Query, Timeout and the predicate settings from the step's parameter list, and
 * writeSubXML puts the current field values back into that same list before the superclass writes
 * it out.
 */
package com.obvelor.lisa.mobile.test;

import com.obvelor.lisa.annotations.Assertion;
import com.obvelor.lisa.mobile.ModuleMobile;
import com.obvelor.lisa.mobile.appium.assets.MobileSession;
import com.obvelor.lisa.mobile.query.MobileQuery;
import com.obvelor.lisa.mobile.query.MobileTargetPredicate;
import com.obvelor.lisa.mobile.utils.MobileSessionUtils;
import com.obvelor.lisa.test.CheckResult;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.ParameterList;

import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;
import org.w3c.dom.Element;

@Assertion(
		nameKey="com.obvelor.lisa.mobile.test.AssertMobileTargetPredicate.name", 
		descriptionKey="com.obvelor.lisa.mobile.test.AssertMobileTargetPredicate.description",
		moduleKey="com.obvelor.lisa.mobile.ModuleMobile",
		category="mobile",
		controller=AssertMobileTargetPredicateController.CLASS,
		editor=AssertMobileTargetPredicateEditor.CLASS)
public class AssertMobileTargetPredicate extends CheckResult {
	
	static final String QUERY_KEY   = "Query";
	static final String TIMEOUT_KEY = "Timeout";
	
	/**
	 * Shared by initialize, readQuery, readTimeout, writeSubXML and getCustomParameters, so they
	 * all read or write this one list.
	 */
	private ParameterList parameters = new ParameterList();
	
	private MobileQuery query = new MobileQuery();
	/**
	 * Stays 0 when no Timeout parameter is given; evaluate then returns false after the first
	 * failed check, without sleeping.
	 */
	private long timeout;
	private MobileTargetPredicate predicate;
	
	public String getTypeName() throws Exception {
		Assertion assertion = getClass().getAnnotation(Assertion.class);
  		return ModuleMobile.resources.get(assertion.nameKey());
	}

	protected boolean evaluate(TestExec ts, Object result) {
		MobileSession session = MobileSessionUtils.getActiveSession(ts);
		// Both loops draw on this one budget, in milliseconds, cut by 2000 before each sleep; e.g.
		// a timeout of 5000 sleeps at 3000 and 1000 remaining, then fails at -1000, so there are
		// at most three checks.
		long execTimout = timeout;
		long sleepDelay = 2000;
		
		// wait for element to be found
		By by = query.by();
		WebElement node;
		// The node found here is kept, and the predicate loop re-checks this same node rather than
		// looking it up again.
		while((node = session.findElement(by)) == null) {
			execTimout -= sleepDelay;
			if(execTimout <= 0) {
				return false;
			}
			
			try {
				Thread.sleep(sleepDelay);
			} catch (InterruptedException e) {
				// An interrupt ends the wait and counts as a failed assertion.
				return false;
			}
		}
		
		// wait for it to match the predicate
		while(!predicate.evaluate(node)) {
			execTimout -= sleepDelay;
			if(execTimout <= 0) {
				return false;
			}
			
			try {
				Thread.sleep(sleepDelay);
			} catch (InterruptedException e) {
				return false;
			}
		}

		return true;
	}
	
	public void initialize(Element e) throws TestDefException {
		ParameterList nparams = new ParameterList(e);
		parameters.addAll(nparams);
		
		// Query and Timeout keep their current values when their parameter is missing or empty.
		readQuery();
		readTimeout();
		predicate = MobileTargetPredicate.fromParameters(parameters);
	}

	private void readQuery() {
		String mobileQueryProp = parameters.get(QUERY_KEY);
		if(!StringUtils.isEmpty(mobileQueryProp)) {
			query.fromString(mobileQueryProp);
		}
	}
	
	private void readTimeout() {
		String timeoutProp = parameters.get(TIMEOUT_KEY);
		if(! StringUtils.isEmpty(timeoutProp)) {
			// Long.parseLong throws NumberFormatException on text that is not a plain integer.
			timeout = Long.parseLong(timeoutProp);
		}
	}

	@Override
	public void writeSubXML(PrintWriter ps) {
		// The list is refreshed from the current fields before the superclass runs, so edits made
		// since initialize are included.
		parameters.put(QUERY_KEY, query.toString());
		parameters.put(TIMEOUT_KEY, Long.toString(timeout));
		predicate.saveToParameterList(parameters);
		super.writeSubXML(ps);
	}

	public ParameterList getCustomParameters() {
		return parameters;
	}

}
