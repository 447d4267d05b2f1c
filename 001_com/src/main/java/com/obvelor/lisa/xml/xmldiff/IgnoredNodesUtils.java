/*
 * Builds the list of XPaths that an XML comparison should skip. It joins the XPaths held by an
 * ignored-nodes companion with those already in the options, keeps first-seen order and drops
 * duplicates. The companion is looked up on the running test's design-time info when that is
 * present, and otherwise on its test case. Each merged XPath then goes through the execution's
 * state substitution, and the result is set on a clone of the options.
 */
package com.obvelor.lisa.xml.xmldiff;

import com.obvelor.lisa.editor.CompanionController;
import com.obvelor.lisa.editor.Controller;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.test.CompanionInterface;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.xml.xmldiff.companion.IgnoredNodesCompanion;
import com.obvelor.util.ParameterList;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class IgnoredNodesUtils {

	private static final Logger logger = Logger.getLogger(IgnoredNodesUtils.class);
	
	/**
	 * Returns a not null copy of the passed {@link XMLDiffOptions} whose ignored node XPaths
	 * are merged from the passed {@link TestExec} (or its {@link TestCaseInfo}) companion
	 * and the passed {@link XMLDiffOptions}.
	 * 
	 * @param xmlDiffOptions Not required
	 * @param testExec {@link TestExec} instance, or <tt>null</tt>.
	 * @return A not null {@link XMLDiffOptions} with the merged ignored node XPaths.
	 */
	public static XMLDiffOptions getMergedIgnoredNodeXPaths(XMLDiffOptions xmlDiffOptions,
			TestExec testExec) {
		if (testExec == null) {
			logger.warn("testExec is null");
		}

		// Null options become a fresh default instance, so the returned value is never null.
		XMLDiffOptions clonedOptions = xmlDiffOptions != null ? xmlDiffOptions.clone() : new XMLDiffOptions();

		String[] ignoredNodeXPathsFromCompanion = getIgnoredNodeXPathsFromCompanion(testExec);
		String[] localIgnoredNodeXPaths = clonedOptions.getIgnoredNodeXPaths();

		// Companion XPaths go in before local ones, and a repeated string keeps its first
		// position: companion {"/a","/b"} plus local {"/b","/c"} gives {"/a","/b","/c"}.
		Set<String> ignoredNodeXPathsSet = new LinkedHashSet<String>();
		ignoredNodeXPathsSet.addAll(Arrays.asList(ignoredNodeXPathsFromCompanion));
		ignoredNodeXPathsSet.addAll(Arrays.asList(localIgnoredNodeXPaths));
		
		// Substitution can turn two different XPaths into the same string, and this set collapses
		// them again.
		Set<String> substitutedIgnoredNodeXPathsSet = new LinkedHashSet<String>(ignoredNodeXPathsSet.size());
		// Without an execution there is nothing to substitute from, so the XPaths are kept exactly
		// as written.
		if (testExec != null) {
			for (String ignoredNodeXPath : ignoredNodeXPathsSet) {
				substitutedIgnoredNodeXPathsSet.add(testExec.parseInState(ignoredNodeXPath));
			}
		} else {
			substitutedIgnoredNodeXPathsSet.addAll(ignoredNodeXPathsSet);
		}
		
		clonedOptions.setIgnoredNodeXPaths(substitutedIgnoredNodeXPathsSet.toArray(
				new String[substitutedIgnoredNodeXPathsSet.size()]));
		return clonedOptions;
	}

	/**
	 * If the execution is null, or both of its sources are null, the result is an empty array.
	 */
	private static String[] getIgnoredNodeXPathsFromCompanion(TestExec testExec) {
		// Prefer the design time info when available
		TestCaseInfo testCaseInfo = null;
		if (testExec != null) {
			testCaseInfo = testExec.getDesignTimeInfo();
		}
		if (testCaseInfo != null) {
			return getIgnoredNodeXPathsFromCompanion(testCaseInfo);
		}

		// Otherwise use the test case
		return getIgnoredNodeXPathsFromCompanion(testExec != null ? testExec.getTestCase() : null);
	}
	
	private static String[] getIgnoredNodeXPathsFromCompanion(TestCase testCase) {
		if (testCase != null) {
			List companionsList = testCase.getCompanions();
			// Only the first matching companion is used. The cast assumes every companion
			// implements CompanionInterface.
			for (Object companion : companionsList) {
				CompanionInterface companionInterface = (CompanionInterface) companion;
				if (companionInterface instanceof IgnoredNodesCompanion) {
					IgnoredNodesCompanion ignoredNodesCompanion = ((IgnoredNodesCompanion) companionInterface);
					return ignoredNodesCompanion.getIgnoredXPaths();
				}
			}
		}
		return new String[0];
	}

	private static String[] getIgnoredNodeXPathsFromCompanion(TestCaseInfo testCaseInfo) {
		List<Controller> companionsList = testCaseInfo.companions;
		for (Controller companion : companionsList) {
			CompanionController companionController = (CompanionController) companion;
			// Design-time companions are matched by the stored type name rather than by instance,
			// and the XPaths are read from their custom parameters.
			if (companionController.getType().equals(IgnoredNodesCompanion.class.getName())) {
				ParameterList parameterList = (ParameterList) companionController.getCustomParameters();
				return IgnoredNodesCompanion.getIgnoredXPaths(parameterList);
			}
		}
		// An empty array lets the caller's addAll run without a null check.
		return new String[0];
	}
	
	/**
	 * Private constructor.
	 */
	private IgnoredNodesUtils() {}
	
}
